package cbsw.lhcb.pdmdb;

import java.nio.ByteBuffer;
import java.util.Arrays;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAttribute;

/**
 * Only annotated fields are bound from XML; sca, dtm and i2cBus stay unset until init() runs.
 */
@XmlAccessorType(XmlAccessType.NONE)
class GbtxControl extends GbtxParent {

  ScaDepp sca;
  int dtm;

  @XmlAttribute(name = "resetGpio")
  int resetGpio;

  int i2cBus;

  @XmlAttribute(name = "i2cSlaveAddress")
  int i2cSlaveAddress;

  @XmlAttribute(name = "i2cSlaveSpeed")
  int i2cSlaveSpeed;

  /**
   * Default constructor.
   */
  public GbtxControl() {
  }

  /**
   * Writes the byte[] into the GBTx registers through I2C interface.
   *
   * @param bytes The bytes.
   */
  @Override
  public void put(int address, byte[] bytes) {
    sca.putI2c(i2cBus, i2cSlaveAddress, i2cSlaveSpeed, bytes, address);
  }

  /**
   * Writes the buffer contents into the GBTx registers starting at address 0.
   *
   * @param buffer The buffer.
   */
  public void put(ByteBuffer buffer) {
    // array() sends the whole backing array and ignores position and limit. It fails for buffers
    // without an accessible array.
    put(0, buffer.array());
  }

  /**
   * Reads the bytes from the GBTx into the byte[] buffer through I2C interface.
   *
   * @param bytes The bytes.
   */
  @Override
  public void get(int address, byte[] bytes) {
    sca.getI2c(i2cBus, i2cSlaveAddress, i2cSlaveSpeed, bytes, address);
  }

  /**
   * Initialize.
   */
  public void init(ScaDepp sca, int dtm, int i2cBus) {
    this.sca = sca;
    this.dtm = dtm;
    this.i2cBus = i2cBus;
    // assertReset() only sets the direction bit, so the output bit must already be cleared here.
    sca.gpioDirection.clear(resetGpio);
    sca.gpioOut.clear(resetGpio);
    // For example, dtm 2 and gbtx 1 give "dtm2.gbtx1".
    setName("dtm" + dtm + ".gbtx" + gbtx);
  }

  @Override
  public void reset() {
    assertReset();
    deassertReset();
  }

  /**
   * Assert reset.
   */
  public void assertReset() {
    // Each toggle sends a single GPIO direction write, so one Tx/Rx slot is enough.
    sca.allocateTxRxBuffers(1);
    sca.gpioDirection.set(resetGpio);
    sca.infoTx("GPIO_W_DIRECTION", sca.gpioDirection);
    sca.putBytes(0, true);
    try {
      // This holds reset for 10 ms. An interrupt is swallowed and can cut the hold short.
      Thread.sleep(10);
    } catch (InterruptedException e) {
    }
  }

  /**
   * Deassert reset.
   */
  public void deassertReset() {
    sca.allocateTxRxBuffers(1);
    sca.gpioDirection.clear(resetGpio);
    sca.infoTx("GPIO_W_DIRECTION", sca.gpioDirection);
    sca.putBytes(0, true);
    try {
      // This allows 100 ms after release before the chip is accessed again.
      Thread.sleep(100);
    } catch (InterruptedException e) {
    }
  }

  /**
   * Applies the CSR contents to the GBTx using I2C.
   */
  @Override
  public void configure() {
    // copyOfRange takes bytes 0..365 and zero-pads when the bitset's byte array is shorter. A
    // cleared high part of the CSR is therefore still written.
    try {
      // Program CSR.
      put(0, Arrays.copyOfRange(csrBitSet.toByteArray(), 0, 366));
      // Program GBLD.
      if (gbldCB.isSelected()) {
        programGBLD();
        readGBLD();
        // Readback final GBLD contents.
        byte[] bytes = new byte[7];
        get(381, bytes);
        System.out.println("GBLD registers for DTM" + dtm + ".GBTX" + gbtx);
        for (byte b : bytes) {
          System.out.println(String.format("0x%02X", b));
        }
      }
    } catch (Exception e) {
      // Every failure becomes unchecked, and only its text is kept, not the cause.
      throw new RuntimeException("GbtxControl.configure(): " + e.toString());
    }
  }
}
