package cbsw.lhcb.pdmdb;

import cbsw.Cbsw;

import java.util.ArrayList;
import java.util.HashMap;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;

/**
 * Represents a list of descriptors for SCA commands.
 *
 */
@XmlRootElement(name = "scacommands")
@XmlAccessorType(XmlAccessType.NONE)
class ScaRx {
	static {
		// This must run before the map block below, or descriptors is still null there. It binds
		// the same root name as Sca but fills a separate list.
		Cbsw.unmarshal("https://www.detector-lab.example/lhcb/PDMDB/sca/SCARXCommands.xml", ScaRx.class);
	}

	public static ArrayList<ScaCommandDescriptor> descriptors;
	public static HashMap<String, ScaCommandDescriptor> map;
	static {
		map =new HashMap<>();
		descriptors.forEach(d -> map.put(d.getName(),d));
	}

	@XmlElement(name = "SCACommand")
	public void setDescriptors(ArrayList<ScaCommandDescriptor> descriptors) {
		ScaRx.descriptors = descriptors;
	}

	public ArrayList<ScaCommandDescriptor> getDescriptors() {
		return descriptors;
	}

	public ScaRx() {
	}

	/**
	 * Looks up the descriptor for a command; I2C commands are looked up by the part before the first '/'.
	 *
	 * @param command The command name.
	 * @return The matching descriptor, or null if there is none.
	 */

	public static ScaCommandDescriptor getDescriptor(String command) {
		String[] split=command.split("[_/]");
		String[] splitx = command.split("/");
		ScaCommandDescriptor result;
		// split[0] is the text before the first '_' or '/'. So "I2C_R/2" matches the prefix and is
		// looked up as "I2C_R".
		if (split[0].equals("I2C")) {
			result=map.get(splitx[0]);				
		} else {
			result=map.get(command);
		}
		return result;
	}

	public static void main(String[] args) {
		descriptors.forEach(d -> System.out.println(d.getName()));
	}
}
