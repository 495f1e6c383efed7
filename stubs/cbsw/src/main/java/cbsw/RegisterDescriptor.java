package cbsw;

import java.math.BigInteger;
import java.util.Arrays;
import java.util.BitSet;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAttribute;

/**
 * Replaces the maker's library: one named register of a bit image, bound from a register
 * element. The offset is a comma-separated list of bit offsets, one a copy of the register; a
 * set writes every copy, and a get reads the first. Bit b of byte i of the image is index 8*i+b.
 */
@XmlAccessorType(XmlAccessType.NONE)
public class RegisterDescriptor {

    @XmlAttribute
    String name;

    @XmlAttribute
    String offset;

    /** Length in bits. */
    @XmlAttribute
    int length;

    public String getName() {
        return name;
    }

    public String getOffset() {
        return offset;
    }

    public int getLength() {
        return length;
    }

    int[] offsets() {
        return Arrays.stream(offset.split(",")).mapToInt(s -> Integer.parseInt(s.trim())).toArray();
    }

    /**
     * The value of the first copy as hex text, two lowercase digits a byte, most significant byte
     * first: a set 1-bit flag gives "01".
     */
    public String get(BitSet image) {
        int first = offsets()[0];
        byte[] bytes = Arrays.copyOf(image.get(first, first + length).toByteArray(), (length + 7) / 8);
        StringBuilder sb = new StringBuilder();
        for (byte b : bytes) {
            sb.insert(0, String.format("%02x", b));
        }
        return sb.toString();
    }

    /**
     * Sets every copy to the value given as hex text; bits above the length are dropped.
     */
    public void set(BitSet image, String hex) {
        BigInteger value = new BigInteger(hex.trim(), 16);
        for (int first : offsets()) {
            for (int i = 0; i < length; i++) {
                image.set(first + i, value.testBit(i));
            }
        }
    }

    public void set(BitSet image, boolean value) {
        set(image, value ? "1" : "0");
    }

    /**
     * The image bytes from bitOffset/8 through the byte holding the register's last bit there.
     */
    public byte[] getBytes(BitSet image, int bitOffset) {
        int last = (bitOffset + length - 1) / 8;
        return Arrays.copyOfRange(Arrays.copyOf(image.toByteArray(), last + 1), bitOffset / 8, last + 1);
    }

    /**
     * Sets the value, then writes each copy's bytes to the device at byte offset/8. A failed
     * write comes back unchecked.
     */
    public void put(BitSet image, String hex, Io io) {
        set(image, hex);
        for (int first : offsets()) {
            try {
                io.put(first / 8, getBytes(image, first));
            } catch (RegisterIoException e) {
                throw new RuntimeException("RegisterDescriptor.put(): " + name + ": " + e.getMessage());
            }
        }
    }
}
