/*
 * Plain record filled only from XML attributes, holding one GBTx entry's type, slave address, TX
 * and RX base addresses, id and mgt number.
 */
package cbsw.lhcb.pdmdb;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAttribute;

@XmlAccessorType(XmlAccessType.NONE)
class GbtxType
{

    @XmlAttribute(name = "type")
    String type;
    @XmlAttribute(name = "slaveAddress")
    int slaveAddress;
    @XmlAttribute(name = "txBaseAddress")
    int txBaseAddress;
    @XmlAttribute(name = "rxBaseAddress")
    int rxBaseAddress;
    @XmlAttribute(name = "id")
    int id;
    @XmlAttribute(name = "mgt")
    int mgt;

}
