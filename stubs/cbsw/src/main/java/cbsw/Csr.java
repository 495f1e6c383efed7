package cbsw;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.BitSet;
import java.util.HashMap;
import java.util.prefs.Preferences;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;

/**
 * Replaces the maker's library: a register map bound from a csr element, over a bit image of a
 * block of device registers at baseAddress. Values are hex text, as RegisterDescriptor has them.
 */
@XmlRootElement(name = "csr")
@XmlAccessorType(XmlAccessType.NONE)
public class Csr {

    @XmlAttribute
    int baseAddress;

    @XmlElement(name = "register")
    ArrayList<RegisterDescriptor> descriptors = new ArrayList<>();

    HashMap<String, RegisterDescriptor> map;

    BitSet image = new BitSet();

    public static Csr unmarshall(String source) {
        return (Csr) Cbsw.unmarshal(source, Csr.class);
    }

    /**
     * A Boolean gives "1" or "0", a Number its hex text, anything else its text.
     */
    public static <T> String valueOf(T value) {
        if (value instanceof Boolean) {
            return (Boolean) value ? "1" : "0";
        }
        if (value instanceof Number) {
            return Long.toHexString(((Number) value).longValue());
        }
        return value.toString();
    }

    public ArrayList<RegisterDescriptor> getDescriptors() {
        return descriptors;
    }

    public int getBaseAddress() {
        return baseAddress;
    }

    RegisterDescriptor descriptor(String name) {
        if (map == null) {
            map = new HashMap<>();
            descriptors.forEach(d -> map.put(d.getName(), d));
        }
        return map.get(name);
    }

    public String get(String name) {
        return descriptor(name).get(image);
    }

    public <T> void set(String name, T value) {
        descriptor(name).set(image, valueOf(value));
    }

    /**
     * Sets the value stored under the register's name, read as hex text.
     */
    public void set(String name, Preferences prefs, String defaultValue) {
        set(name, prefs.get(name, defaultValue));
    }

    /**
     * Sets the value stored under the register's name, read as a number.
     */
    public void set(String name, Preferences prefs, int defaultValue) {
        set(name, prefs.getInt(name, defaultValue));
    }

    /**
     * Sets the value, then writes the register's bytes at their offset in the block.
     */
    public <T> void put(String name, T value, RegisterIo io) throws RegisterIoException {
        set(name, value);
        write(descriptor(name), io);
    }

    public void put(String name, Preferences prefs, String defaultValue, RegisterIo io) throws RegisterIoException {
        put(name, prefs.get(name, defaultValue), io);
    }

    /**
     * Writes every register whose name starts with group + ".".
     */
    public void put(String group, RegisterIo io) throws RegisterIoException {
        for (RegisterDescriptor d : descriptors) {
            if (d.getName().startsWith(group + ".")) {
                write(d, io);
            }
        }
    }

    void write(RegisterDescriptor d, RegisterIo io) throws RegisterIoException {
        for (int first : d.offsets()) {
            io.put(baseAddress, first / 8, d.getBytes(image, first));
        }
    }

    /**
     * The whole image, zero-padded to a multiple of the given number of bytes.
     */
    public byte[] toByteArray(int multiple) {
        int bits = 0;
        for (RegisterDescriptor d : descriptors) {
            for (int first : d.offsets()) {
                bits = Math.max(bits, first + d.getLength());
            }
        }
        int bytes = (bits + 7) / 8;
        return Arrays.copyOf(image.toByteArray(), (bytes + multiple - 1) / multiple * multiple);
    }

    /**
     * Reads the image back from the device.
     */
    public void cache(RegisterIo io) throws RegisterIoException {
        byte[] bytes = new byte[toByteArray(4).length];
        io.get(baseAddress, 0, bytes);
        image = BitSet.valueOf(bytes);
    }

    /**
     * Prints each register as "name: value", in file order.
     */
    public void decode() {
        descriptors.forEach(d -> System.out.println(d.getName() + ": " + d.get(image)));
    }
}
