package cbsw.lhcb.pdmdb;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.Arrays;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAttribute;

@XmlAccessorType(XmlAccessType.NONE)
public class GbtxDepp extends GbtxParent {

  @XmlAttribute(name = "smbSlaveAddress")
  int smbSlaveAddress;

  /**
   * Default constructor.
   */
  public GbtxDepp() {
  }

  /**
   * Full constructor.
   *
   * @param gbtx The GBTx id.
   * @param mgt The MGT.
   * @param smbSlaveAddress Slave address.
   * @param txBaseAddress The DEPP Tx address.
   * @param rxBaseAddress The DEPP Rx address.
   */
  public GbtxDepp(int gbtx, int mgt, int smbSlaveAddress, int txBaseAddress, int rxBaseAddress) {
    super(gbtx, mgt, txBaseAddress, rxBaseAddress);
    this.smbSlaveAddress = smbSlaveAddress;
  }

  /**
   * Writes the byte[] into the GBTx registers through DEPP interface.
   *
   * @param bytes The bytes.
   */
  @Override
  public void put(int address, byte[] bytes) {
    // The frame is a 2-byte length, 1 slave byte, a 2-byte register address, the data and a 2-byte
    // opcode, so 7 + n bytes. For n = 3 the buffer is 10 bytes and the length field is 5.
    ByteBuffer hdr = ByteBuffer.allocate(7 + bytes.length);
    hdr.order(ByteOrder.LITTLE_ENDIAN);
    hdr.clear();
    hdr.putShort((short) (2 + bytes.length));                // SMB message length.
    // Clearing bit 0 marks the SMB transfer as a write. Register addresses above 0xFFFF are
    // truncated by the short cast.
    hdr.put((byte) (smbSlaveAddress & 0xFE));                // SMB slave address.
    hdr.putShort((short) address);                       // GBTx register address.
    hdr.put(bytes);                                          // GBTx data.
    hdr.putShort((short) 0xC000);                            // FPGA message opcode.
    hdr.flip();
    try {
      io.put(txBaseAddress, hdr);
    } catch (Exception e) {
      throw new RuntimeException("GbtxDepp.put(): " + e);
    }
  }

  /**
   * Writes the buffer contents into the GBTx registers starting at address 0.
   *
   * @param buffer The buffer.
   */
  public void put(ByteBuffer buffer) {
    put(0, buffer.array());
  }

  /**
   * Reads the bytes from the GBTx into the byte[] buffer through DEPP interface.
   *
   * @param bytes The bytes.
   */
  @Override
  public void get(int address, byte[] bytes) {
    // The reply carries one leading byte before the data, which the copy below drops.
    byte[] rxb = new byte[bytes.length + 1];
    ByteBuffer hdr = ByteBuffer.allocate(8);
    hdr.order(ByteOrder.LITTLE_ENDIAN);
    hdr.clear();
    hdr.putShort((short) 2);                                 // SMB header plus slave address.
    hdr.put((byte) (smbSlaveAddress & 0xFE));                // SMB slave address.
    hdr.putShort((short) address);                       // GBTx register address.
    // The opcode adds the expected reply length, so 3 requested bytes give 0x4000 + 4 = 0x4004.
    hdr.putShort((short) (0x4000 + rxb.length));         // FPGA message opcode.
    hdr.put((byte) (smbSlaveAddress | 0x01));                // I2C address plus read flag. 
    hdr.flip();
    try {
      io.put(txBaseAddress, hdr);
      io.get(rxBaseAddress, rxb);
      // Extract interesting part.
      System.arraycopy(rxb, 1, bytes, 0, bytes.length);
    } catch (Exception e) {
      throw new RuntimeException("GbtxDepp.get(): " + e);
    }
  }

  /**
   * Soft reset.
   */
  @Override
  public void reset() {
    // Disable watchdogs.
    put("watchdog.enable", "0");
    put("watchdog.startup-timeout-enable", "0");
    // The watchdogs are off only around the soft reset. If softReset() throws, they stay disabled.
    softReset();
    put("watchdog.enable", "1");
    put("watchdog.startup-timeout-enable", "1");
  }

  /**
   * Fuses the bitset into e-fuses.
   *
   * @param r The sleeper.
   */
  public void fuse(Runnable r) {
    // Fuse minimal uploadable set of registers.
    csrBitSet.clear();
    // The bitset is rebuilt from the minimal set alone, so any earlier CSR contents are lost.
    minimal();
    byte[] bytes = Arrays.copyOfRange(csrBitSet.toByteArray(), 0, 367);
    // The fuse address equals the byte index, so skipped zero bytes still advance it.
    int fuse = 0;
    System.err.println("--- Fusing non-zero bytes ---");
    try {
      for (byte b : bytes) {
        if (b != 0) {
          // Fuse the non-zero byte.
          put(0xEE, new byte[]{(byte) fuse, (byte) (fuse >> 8), b});
          // Read back and verify the fuse registers.
          byte[] rb = new byte[3];
          get(0xEE, rb);
          // The readback must match before r burns the byte.
          if (rb[0] != (byte) fuse) {
            throw new RuntimeException("Fuse address LSB error");
          }
          if (rb[1] != (byte) (fuse >> 8)) {
            throw new RuntimeException("Fuse address MSB error");
          }
          if (rb[2] != b) {
            throw new RuntimeException("Fuse value error");
          }
          System.err.println(String.format("[%03d,%03x] %02X", fuse, fuse, b));
          try {
            // Exceptions from r and from the sleep are ignored, and fusing continues.
            r.run();
            Thread.sleep(10);
          } catch (Exception e) {
          }
        }
        fuse++;
      }
    } catch (Exception e) {
      // Verification errors are wrapped too, so their text appears nested in this message.
      throw new RuntimeException("GbtxDepp.fuse(): " + e);
    }
  }
}
