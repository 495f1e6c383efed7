/*
 * Reads one SCA ADC channel, given by the XML adc attribute and labelled by its id. init must run
 * before getAdc: it stores the ScaDepp and sets that channel's bit in sca.adcCurrentSource.
 */
package cbsw.lhcb.pdmdb;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAttribute;

//---------------------------------------------------------------------------//
//---------------------------------------------------------------------------//
@XmlAccessorType(XmlAccessType.NONE)
class EcPt1000 {

    ScaDepp sca;

    @XmlAttribute(name = "id")
    String name;

    @XmlAttribute(name = "adc")
    int adc;

    public void init(ScaDepp ds) {

        sca = ds;
        sca.adcCurrentSource.set(adc);

    }

    public String getName() {
        return name;
    }

    public EcPt1000() {
    }

    public int getAdc() {

        return sca.getAdc(adc);

    }

}
