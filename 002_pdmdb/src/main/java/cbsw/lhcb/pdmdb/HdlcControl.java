/*
 * Five HDLC control codes, each holding its one-byte value in code.
 */
package cbsw.lhcb.pdmdb;

public enum HdlcControl { UF_SABM((byte) 0x2F), UF_RSET((byte) 0x8F), UF_TEST((byte) 0xF3), SF_SREJ((byte) 0x0D), IF_INFO((byte) 0x00);

    byte code;

    private HdlcControl(byte b) { code = b; } }
