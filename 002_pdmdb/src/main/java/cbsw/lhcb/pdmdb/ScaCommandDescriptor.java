/*
 * Holds one SCA command read from XML; the Code element goes through setCodeString, which stores
 * only the decoded byte.
 */
package cbsw.lhcb.pdmdb;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;

/**
 * Describes a command exchanged with an SCA.
 * 
 */
@XmlAccessorType(XmlAccessType.NONE)
public class ScaCommandDescriptor {
	@XmlElement(name = "Description")
	String description;
	@XmlElement(name = "Command")
	String name;
	@XmlElement(name = "Group")
	String group;
	@XmlElement(name = "Direction")
	String direction;
	@XmlElement(name = "Channel")
	String channel;
	@XmlElement(name = "Length")
	byte length;
	String codeString;
	byte code;

	@XmlElement(name = "Data")
	String data;
	public String getDescription() {
		return description;
	}

	public String getName() {
		return name;
	}

	public String getGroup() {
		return group;
	}

	public String getDirection() {
		return direction;
	}

	public String getChannel() {
		return channel;
	}

	@XmlElement(name = "Code")
	public void setCodeString(String codeString) {
		// Integer.decode takes decimal, 0x hex or leading-zero octal; the mask keeps the low eight
		// bits, so "0x1F" gives 31 and "0x1FF" gives (byte)0xFF, which is -1.
		this.code = (byte)(Integer.decode(codeString) & 0xFF) ;
	}

	public byte getCode() {
		return code;
	}

	public String getData() {
		return data;
	}

	/**
	 * Widens the signed byte to int.
	 */
	public int getLength() {
		return length;
	}
}
