/*
 * Describes one tester response bound from XML attributes by JAXB; with access type NONE, only the
 * annotated fields are mapped, and only timeout and opcode have getters.
 */
package cbsw.lhcb.pdmdb;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAttribute;

@XmlAccessorType(XmlAccessType.NONE)
public class TesterResponse {
    @XmlAttribute(name = "opcode")
    String opcode;

    @XmlAttribute(name = "timeout")
    int timeout;

    @XmlAttribute(name = "data")
    String data;

    @XmlAttribute(name = "incrementSequenceNumber")
    boolean incrementSequenceNumber;
    
    @XmlAttribute(name = "postProcessor")
    String postProcessor;

    public int getTimeout() {
        return timeout;
    }

    public String getOpcode() {
        return opcode;
    }
}
