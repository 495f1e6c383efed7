package cbsw.lhcb.pdmdb;

import cbsw.RegisterIoException;

import java.nio.ByteBuffer;

/**
 * Register access to one GBTx. The address-less put and get forms pick their own start. In the
 * implementations here, put(ByteBuffer) writes from register 0. Only close() declares no
 * exception.
 */
public interface GbtxIo {

  /**
   * Writes the byte[] into the GBTx registers.
   *
   * @param bytes The bytes.
   * @throws RegisterIoException
   */
  void put(int address, byte[] bytes) throws RegisterIoException;

  /**
   * Writes the buffer contents into the GBTx registers.
   *
   * @param buffer The buffer.
   * @throws RegisterIoException
   */
  void put(ByteBuffer buffer) throws RegisterIoException;

  /**
   * Reads the bytes from the GBTx into the byte[] buffer.
   *
   * @param address The starting address.
   * @param bytes The bytes.
   * @throws RegisterIoException
   */
  void get(int address, byte[] bytes) throws RegisterIoException;

  /**
   * Reads the bytes from the GBTx into the byte[] buffer.
   *
   * @param bytes The bytes.
   * @throws RegisterIoException
   */
  void get(byte[] bytes) throws RegisterIoException;

  /**
   * Closes the GBTx.
   */
  void close();
}
