package cbsw;

import java.nio.ByteBuffer;

/**
 * Replaces the maker's library: access to blocks of registers, each block named by its base
 * address and its bytes by their offset within it.
 */
public interface RegisterIo {

    /**
     * Writes the buffer's bytes, up to its limit, from offset 0 of the block at base.
     */
    void put(int base, ByteBuffer buffer) throws RegisterIoException;

    void put(int base, int offset, byte[] data) throws RegisterIoException;

    /**
     * Reads data.length bytes from offset 0 of the block at base.
     */
    void get(int base, byte[] data) throws RegisterIoException;

    void get(int base, int offset, byte[] data) throws RegisterIoException;

    void close();
}
