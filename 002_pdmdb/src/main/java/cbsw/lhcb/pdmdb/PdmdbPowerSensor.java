/*
 * Reads one named ADC channel of an SCA; init must be called first, as it stores the ScaDepp and
 * clears that channel's current source.
 */
package cbsw.lhcb.pdmdb;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAttribute;

@XmlAccessorType(XmlAccessType.NONE)
class PdmdbPowerSensor {
	ScaDepp sca;
	@XmlAttribute(name="id")
	String name;
	@XmlAttribute(name="adc")
	int adc;

	public void init(ScaDepp sca) {
		this.sca = sca;
		sca.adcCurrentSource.clear(adc);
	}

	public String getName() {
		return name;
	}

	public PdmdbPowerSensor() {
	}

	public int getAdc() {
		return sca.getAdc(adc);
	}

}
