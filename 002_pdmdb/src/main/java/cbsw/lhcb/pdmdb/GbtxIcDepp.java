package cbsw.lhcb.pdmdb;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;

@XmlAccessorType(XmlAccessType.NONE)
public class GbtxIcDepp extends GbtxParent {

  /**
   * Empty constructor.
   */
  public GbtxIcDepp() {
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
  public GbtxIcDepp(int gbtx, int mgt, int smbSlaveAddress, int txBaseAddress, int rxBaseAddress) {
    super(gbtx, mgt, txBaseAddress, rxBaseAddress);
  }

  /**
   * Writes the byte array into the GBTx registers through DEPP interface.
   *
   * @param bytes The bytes.
   */
  @Override
  public void put(int address, byte[] bytes) {
    // 2 length, 2 destination, type, command, register count, 2 byte count, 2 address, n data and
    // 1 checksum give 12 + n.
    ByteBuffer hdr = ByteBuffer.allocate(12 + bytes.length);
    hdr.order(ByteOrder.LITTLE_ENDIAN);
    hdr.putShort((short) (8 + bytes.length));                  // Message length.
    hdr.putShort((short) 0);                                   // Destination ID.
    hdr.put((byte) 0);                                         // Type.
    hdr.put((byte) 2);                                         // Command: IC Write.
    hdr.put((byte) 1);                                         // Number of registers.
    hdr.putShort((short) bytes.length);                        // Number of bytes.
    hdr.putShort((short) (0xFFFF & address));                  // Address.
    hdr.put(bytes);                                            // Bytes.
    // Calculate checksum.
    byte csum = 0;
    // The XOR starts at byte 6 (register count) and skips length, destination, type and command.
    // Writing 0x5A to address 0 gives 1^1^0^0^0^0x5A = 0x5A.
    for (int i = 6; i < hdr.position(); i++) {
      csum ^= hdr.get(i);
    }
    hdr.put(csum);                                             // Checksum.
    try {
      io.put(txBaseAddress, hdr);
    } catch (Exception e) {
      throw new RuntimeException("GbtxIcDepp::put(): " + e.toString());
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
    try {
      // Send IC read address command.
      ByteBuffer hdr = ByteBuffer.allocate(12);
      hdr.order(ByteOrder.LITTLE_ENDIAN);
      hdr.putShort((short) 8);                                 // Message length.
      hdr.putShort((short) 0);                                 // Destination ID.
      hdr.put((byte) 0);                                       // Type.
      hdr.put((byte) 3);                                       // Command: IC Address Read
      hdr.put((byte) 1);                                       // Number of registers.
      hdr.putShort((short) bytes.length);                      // Number of bytes.
      hdr.putShort((short) (0xFFFF & address));                // Address.
      // Calculate checksum.
      byte csum = 0;
      for (int i = 6; i < hdr.position(); i++) {
        csum ^= hdr.get(i);
      }
      hdr.put(csum);                                           // Checksum.
      io.put(txBaseAddress, hdr);
      // Wait until the data reception is complete.
      Thread.sleep(200);
      // Read DEPP stream.
      byte[] rxBytes = new byte[512];
      // Reply data starts at offset 7 of this 512-byte read, so bytes.length above 505 makes the
      // copy throw.
      io.get(rxBaseAddress, 0, rxBytes);
      // Extract interesting part.
      System.arraycopy(rxBytes, 7, bytes, 0, bytes.length);
    } catch (Exception e) {
      throw new RuntimeException("GbtxIcDepp.get(): " + e.toString());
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
}
