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
class Sca {
	static {
		// This block must stay before the one that builds map. Unmarshalling fills descriptors
		// through setDescriptors, and the map block would otherwise iterate a null list.
		Cbsw.unmarshal("https://www.detector-lab.example/lhcb/PDMDB/sca/SCATXCommands.xml", Sca.class);
	}

	public static ArrayList<ScaCommandDescriptor> descriptors;
	public static HashMap<String, ScaCommandDescriptor> map;
	static {
		map =new HashMap<>();
		// Keyed by command name. If two descriptors share a name, the later one in the file wins.
		descriptors.forEach(d -> map.put(d.getName(),d));
	}

	@XmlElement(name = "SCACommand")
	public void setDescriptors(ArrayList<ScaCommandDescriptor> descriptors) {
		Sca.descriptors = descriptors;
	}

	public ArrayList<ScaCommandDescriptor> getDescriptors() {
		return descriptors;
	}

	public Sca() {
	}

	/**
	 * Returns the channel for an I2C command: the number after its last '/' plus 3.
	 *
	 * @param command The command name.
	 * @return The channel, or null if the command is not an I2C command.
	 */

	public static Byte getI2cChannel(String command) {
		String[] split=command.split("[_/]");
		String[] splitx = command.split("/");
		if (split[0].equals("I2C")) {
			// "I2C_W/5" gives 3 + 5 = 8. decode also accepts "0x" hex. A non-numeric last segment
			// throws NumberFormatException.
			byte index = (byte) (3 +Integer.decode(splitx[splitx.length-1]));
			return index;
		}
		return null;
	}

	public static ScaCommandDescriptor getDescriptor(String command) {
		String[] split=command.split("[_/]");
		String[] splitx = command.split("/");
		ScaCommandDescriptor result;
		if (split[0].equals("I2C")) {
			// For "I2C_W/5" the key is "I2C_W". The channel suffix is not part of the stored name.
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
