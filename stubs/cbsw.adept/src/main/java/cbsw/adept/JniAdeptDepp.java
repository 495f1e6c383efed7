package cbsw.adept;

import cbsw.RegisterIo;
import cbsw.RegisterIoException;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.HashMap;

/**
 * Stand-in for the Digilent Adept DEPP device and its native runtime, which are not here. Each
 * base address is a block of bytes held in memory, zero at first; nothing else answers. The
 * connected device is named by the system property adept.device as "board,device". Where a file
 * named device exists, its lines "base offset byte byte ..." (hex) preset the blocks, so a run
 * can give the device what a board would hold.
 */
public class JniAdeptDepp implements RegisterIo {

    /** Thrown by the single-transfer calls. */
    public static class DeppException extends RegisterIoException {
        public DeppException(String message) {
            super(message);
        }
    }

    /** The device opened last. */
    public static JniAdeptDepp depp;

    String device;
    HashMap<Integer, byte[]> blocks = new HashMap<>();

    public JniAdeptDepp(String device) {
        this.device = device;
    }

    /**
     * {board, device} from adept.device; null when it is unset.
     */
    public static String[] selectConnectedDevice() {
        String selected = System.getProperty("adept.device");
        return selected == null ? null : selected.split(",", 2);
    }

    public void open() throws IOException {
        depp = this;
        Path preset = Path.of(device);
        if (Files.isReadable(preset)) {
            for (String line : Files.readAllLines(preset)) {
                String[] t = line.trim().split("\\s+");
                if (t.length < 3 || t[0].startsWith("#")) {
                    continue;
                }
                byte[] data = new byte[t.length - 2];
                for (int i = 0; i < data.length; i++) {
                    data[i] = (byte) Integer.parseInt(t[i + 2], 16);
                }
                write(Integer.parseInt(t[0], 16), Integer.parseInt(t[1], 16), data);
            }
        }
    }

    public void enable() {
    }

    @Override
    public void close() {
    }

    byte[] block(int base, int end) {
        byte[] block = blocks.getOrDefault(base, new byte[0]);
        if (block.length < end) {
            block = Arrays.copyOf(block, end);
            blocks.put(base, block);
        }
        return block;
    }

    void write(int base, int offset, byte[] data) {
        System.arraycopy(data, 0, block(base, offset + data.length), offset, data.length);
    }

    void read(int base, int offset, byte[] data) {
        System.arraycopy(block(base, offset + data.length), offset, data, 0, data.length);
    }

    /**
     * Writes the buffer's bytes up to its limit, from offset 0 of the block.
     */
    @Override
    public void put(int base, ByteBuffer buffer) throws RegisterIoException {
        write(base, 0, Arrays.copyOf(buffer.array(), buffer.limit()));
    }

    @Override
    public void put(int base, int offset, byte[] data) throws RegisterIoException {
        write(base, offset, data);
    }

    @Override
    public void get(int base, byte[] data) throws RegisterIoException {
        read(base, 0, data);
    }

    @Override
    public void get(int base, int offset, byte[] data) throws RegisterIoException {
        read(base, offset, data);
    }

    public void put1(int base, int offset, byte[] data) throws DeppException {
        write(base, offset, data);
    }

    public void getBytes(int base, int offset, byte[] data) throws DeppException {
        read(base, offset, data);
    }
}
