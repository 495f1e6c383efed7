/*
 * Drives the Master link window's SCA, CLARO, power, EC and DTM tabs on the device from get(),
 * checking the SCA frames written to transmit block 4 and presetting replies in block 5. A
 * transfer is a 4-byte header and then 16-byte frame slots; slot, reply and data read and place a
 * frame's fields and its 32-bit value, whose bytes the frame stores out of order. clearBlocks
 * zeroes both blocks before each test, so stale frames or replies can't satisfy an assertion.
 * Recorder and jtag replay the JTAG frames of an FPGA programming run through a TAP state machine
 * and turn them into a list of instructions, shifted data and idle clocks to compare.
 */
package cbsw.lhcb.pdmdb;

import static cbsw.lhcb.pdmdb.Station.*;
import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import cbsw.RegisterIo;
import cbsw.RegisterIoException;

import java.awt.Color;
import java.awt.Container;
import java.awt.Window;
import java.io.File;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JFrame;
import javax.swing.JPanel;
import javax.swing.JSpinner;
import javax.swing.JTabbedPane;
import javax.swing.JTextArea;
import javax.swing.JTextField;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/**
 * The Master link window: SCA, CLARO, power, EC and DTM tabs (JOBS.md jobs 14-18), and the SCA
 * frames they send.
 */
class MasterLinkTest {
    /** The SCA's transmit and receive blocks, as mudaq.xml has them. */
    static final int TX = 4, RX = 5;
    /**
     * The Master link window's content pane, shared by all tests.
     */
    static Container window;
    static PdmdbMaster master;

    @BeforeAll
    static void start() throws Exception {
        get();
        window = MuDaq.muDaq.masterLinkJF.getContentPane();
        master = PdmdbMaster.pdmdbMaster;
    }

    @BeforeEach
    void clearBlocks() throws Exception {
        clear(TX, 4096);
        clear(RX, 4096);
    }

    /** Frame k of the last transfer: length, address, control, id, channel, length, code, data. */
    static byte[] slot(int k) throws Exception {
        // Frame k starts at 4 + 16k, after the 4-byte transfer header.
        return read(TX, 4 + 16 * k, 11);
    }

    /** Presets the 32-bit reply of slot k, placed as the reply descriptors have it. */
    static void reply(int k, int value) throws Exception {
        // Reply slots have no header and start at 16k; the value's bytes go from byte 6 as bits
        // 8-15, 0-7, 24-31, 16-23, so 0x561234 becomes 12 34 00 56.
        preset(RX, 16 * k + 6, value >> 8, value, value >> 24, value >> 16);
    }

    static int data(byte[] frame) {
        // Undoes the byte order of reply: frame bytes 7-10 = 12 34 00 56 give 0x34 | 0x12<<8 |
        // 0x56<<16 = 0x561234.
        return (frame[8] & 0xff) | (frame[7] & 0xff) << 8 | (frame[10] & 0xff) << 16 | (frame[9] & 0xff) << 24;
    }

    static JPanel tab(int pane, int index) {
        // pane counts JTabbedPanes in traversal order; 0 holds the EC tabs and 1 the DTM tabs.
        return (JPanel) all(window, JTabbedPane.class).get(pane).getComponentAt(index);
    }

    @Test
    void scaConnectResetAndSetup() throws Exception {
        click(window, "Connect");
        assertArrayEquals(new byte[] {17, 0, 0, (byte) 0x80, 0x18, 0, 0x2f}, read(TX, 0, 7));
        click(window, "Reset");
        assertArrayEquals(new byte[] {0x18, 0, (byte) 0x8f}, read(TX, 4, 3));
        // Setup enables the interfaces (6 frames), then sets up GPIO, SPI and I2C (8 frames).
        click(window, "Setup");
        // The header's first two bytes are 16 times the frame count plus one, low byte first: 129
        // for these 8 frames, 12*16+1 for the 12 I2C frames below.
        assertArrayEquals(new byte[] {(byte) 129, 0, 0, (byte) 0x80}, read(TX, 0, 4));
        int[][] channelCode = {{2, 0x10}, {2, 0x20}, {1, 0x40}, {1, 0x50}, {1, 0x60}, {3, 0x30}, {4, 0x30}, {5, 0x30}};
        for (int k = 0; k < 8; k++) {
            byte[] f = slot(k);
            // Byte 0 of every setup frame is 11 << 3 = 88.
            assertEquals(11 << 3, f[0] & 0xff);
            assertEquals(channelCode[k][0], f[4], "channel " + k);
            assertEquals(channelCode[k][1], f[6] & 0xff, "code " + k);
            // Sequence numbers go on from the six enable frames, modulo 8, in bits 5-7 and 1-3.
            int seq = (6 + k) % 8;
            assertEquals((seq << 5 | seq << 1) & 0xff, f[2] & 0xff);
            // Transaction ids go on from the enable frames, so the first setup frame has id 7.
            assertEquals(7 + k, f[3], "transaction id");
        }
        assertEquals(19, data(slot(3)), "SPI divider for 1000 kHz");
        assertEquals(0x17, data(slot(1)) & 0x3f, "EC 0 drives write enable, FEB enables and ALDO enable");
        // With the enables read back, configure gives the chip ID.
        preset(RX, 48 + 7, 0x3e);
        preset(RX, 80 + 7, 0x38);
        // The chip ID reply in slot 0 is shown as hex with a 0x prefix.
        reply(0, 0x561234);
        assertEquals("0x561234", master.sca.configure());
    }

    @Test
    void scaExpertSendSendRawAndText() throws Exception {
        click(window, "Expert");
        // The expert window is found among all open windows by its title.
        JFrame expert = (JFrame) Arrays.stream(Window.getWindows()).filter(w -> w instanceof JFrame
            && "SCA expert panel".equals(((JFrame) w).getTitle())).findFirst().orElseThrow();
        Container c = expert.getContentPane();
        List<JComboBox> boxes = all(c, JComboBox.class);
        // Picking each group must fill the command list.
        for (String group : new String[] {"NC", "I2C", "SPI", "GPIO", "JTAG", "DAC", "ADC"}) {
            edt(() -> boxes.get(0).setSelectedItem(group));
            assertTrue(boxes.get(1).getItemCount() > 0, group);
        }
        edt(() -> {
            boxes.get(0).setSelectedItem("I2C");
            boxes.get(1).setSelectedItem("I2C_W_CTRL");
            boxes.get(2).setSelectedItem("0x07");
            all(c, JTextField.class).get(0).setText("0x48");
            // The check box is clicked again at the end of the test, which puts it back as it was.
            all(c, JCheckBox.class).get(0).doClick();
        });
        assertEquals(16, boxes.get(2).getItemCount(), "sixteen I2C channels");
        click(c, "Send");
        byte[] f = slot(0);
        // The channel byte is the chosen channel, 0x07, shown in the log as I2C bus 4.
        assertEquals(7, f[4], "channel 0x07 is I2C bus 4");
        assertEquals(0x30, f[6]);
        assertEquals(0x48, f[8], "D0");
        JTextArea text = all(c, JTextArea.class).get(0);
        assertTrue(text.getText().contains(" I2C_W_CTRL/4 [seq,ch,code,crc]=["), text.getText());
        // The log shows the CRC of frame bytes 1-10 as four hex digits.
        assertTrue(text.getText().contains(String.format("%04x]", master.sca.crc(Arrays.copyOfRange(f, 1, 11)))));
        edt(() -> all(c, JTextField.class).get(4).setText("0102ab"));
        click(c, "Send raw");
        // Send raw writes the hex text as a single-frame transfer: header 17 (one frame), then the
        // frame.
        assertArrayEquals(new byte[] {17, 0, 0, 0, 0x20, 1, 2, (byte) 0xab}, read(TX, 0, 8));
        edt(() -> {
            all(c, JCheckBox.class).get(0).doClick();
            expert.setVisible(false);
        });
    }

    @Test
    void frameCrcIsCrc16WithThe0x1021PolynomialReflected() {
        // 0x6f91 is the known check value of this CRC over the ASCII digits 1-9; empty input
        // returns the initial value 0xffff.
        assertEquals(0x6f91, master.sca.crc("123456789".getBytes(StandardCharsets.US_ASCII)));
        assertEquals(0xffff, master.sca.crc(new byte[0]));
    }

    @Test
    void i2cTransfersGoInChunks() throws Exception {
        ScaDepp sca = master.sca;
        byte[] data = new byte[20];
        for (int i = 0; i < data.length; i++) {
            data[i] = (byte) (0x10 + i);
        }
        // A write: up to 14 data bytes a chunk after the two register-address bytes.
        sca.putI2c(1, 0x20, 2, data, 0x100);
        assertEquals(12 * 16 + 1, read(TX, 0, 1)[0] & 0xff);
        // Slot 0 of the first chunk gives the length 16: the two address bytes plus 14 data bytes.
        assertEquals(0x42, slot(0)[8], "16 bytes at speed 2");
        assertEquals(0x11100100, data(slot(1)), "register 0x100, then data 0 and 1");
        assertEquals(0x20, slot(5)[8] & 0xff, "I2C_M_7B_W to address 0x20");
        assertEquals(0x22, slot(6)[8], "8 bytes");
        // The second chunk starts at register 0x100 + 14 = 0x10e, with data bytes 14 and 15 (0x1e,
        // 0x1f).
        assertEquals(0x1f1e010e, data(slot(7)), "register 0x10e, then data 14 and 15");
        for (int k = 0; k < 12; k++) {
            assertEquals(4, slot(k)[4], "I2C bus 1 is channel 4");
        }
        // A read: 16 bytes a read, each from DAT3 down to DAT0.
        reply(5, 0x03020100);
        reply(10, 0x13121110);
        byte[] back = new byte[20];
        sca.getI2c(1, 0x20, 2, back, 0x100);
        assertEquals(14 * 16 + 1, read(TX, 0, 1)[0] & 0xff);
        assertArrayEquals(new byte[] {0, 1, 2, 3}, Arrays.copyOf(back, 4));
        // The second read supplies bytes 16-19 of the 20.
        assertArrayEquals(new byte[] {0x10, 0x11, 0x12, 0x13}, Arrays.copyOfRange(back, 16, 20));
    }

    @Test
    void claroChooseSaveConfigureVerifySetAndTest() throws Exception {
        byte[] spi = new byte[1024];
        for (int i = 0; i < spi.length; i++) {
            // Each 16-byte CLARO image has its last three bytes zero; 1024 bytes cover 64 CLAROs.
            spi[i] = (byte) (i % 16 < 13 ? i : 0);
        }
        File file = new File("target/test.spi").getAbsoluteFile();
        Files.write(file.toPath(), spi);
        clickAndAnswer(window, "Choose CLARO file", file, null);
        Thread.sleep(300);
        Claro claro = master.ecList.get(1).claro.claros.get(9);
        // Each EC takes 256 bytes, each FEB 128 and each CLARO 16, so EC 1, FEB 1, CLARO 1 starts
        // at 400 and is claros.get(9), at 8 CLAROs a FEB.
        assertArrayEquals(Arrays.copyOfRange(spi, 256 + 128 + 16, 256 + 128 + 32), claro.toByteArray(), "EC 1, FEB 1, CLARO 1");
        File saved = new File("target/saved.spi").getAbsoluteFile();
        clickAndAnswer(window, "Save CLARO file", saved, null);
        Thread.sleep(300);
        assertArrayEquals(spi, Files.readAllBytes(saved.toPath()));

        JPanel ec1 = tab(0, 1);
        click(ec1, "CLARO Configure");
        // Ten frames a CLARO: the MOSI frames carry its image.
        assertEquals(10 * 16 * 16 + 1, (read(TX, 0, 2)[0] & 0xff | read(TX, 0, 2)[1] << 8));
        // CLARO 9's frames begin at slot 90; slot 94 carries image bytes 4-7 as a little-endian
        // int.
        assertEquals(java.nio.ByteBuffer.wrap(claro.toByteArray()).order(java.nio.ByteOrder.LITTLE_ENDIAN).getInt(4),
            data(slot(10 * 9 + 4)), "MOSI1 of CLARO 9");
        // Verify is green when every CLARO's MISO reads back its image, else orange.
        JButton verify = button(ec1, "CLARO Verify");
        click(ec1, "CLARO Verify");
        // RX was cleared before the test, so nothing reads back and Verify turns orange.
        assertEquals(Color.orange, verify.getBackground());
        List<Claro> claros = master.ecList.get(1).claro.claros;
        for (int n = 0; n < claros.size(); n++) {
            java.nio.ByteBuffer image = java.nio.ByteBuffer.wrap(claros.get(n).toByteArray()).order(java.nio.ByteOrder.LITTLE_ENDIAN);
            for (int i = 0; i < 4; i++) {
                // Replies in slots 10n+6 to 10n+9 return CLARO n's image as four little-endian
                // ints.
                reply(10 * n + 6 + i, image.getInt(4 * i));
            }
        }
        click(ec1, "CLARO Verify");
        assertEquals(Color.green, verify.getBackground());

        edt(() -> {
            all(ec1, JComboBox.class).get(0).setSelectedItem("ch.*.threshold");
            // The value field is the editable one that still shows "0"; 2a goes into it.
            all(ec1, JTextField.class).stream().filter(t -> "0".equals(t.getText()) && !(t.getParent() instanceof JComboBox)).findFirst().orElseThrow().setText("2a");
        });
        click(ec1, "Set");
        // The regex matches the threshold of all eight channels, checked here on CLARO 15.
        for (int ch = 0; ch < 8; ch++) {
            assertEquals("2a", Claro.map.get("ch." + ch + ".threshold").get(claros.get(15).csrBits));
        }

        // SPI test over an enabled EC whose CLAROs don't read back: without Loop one pass sends
        // the frames and fails; with Loop it counts errors until Loop is cleared.
        JButton test = button(window, "CLARO SPI test");
        // Enables EC 1, the one the SPI test runs over.
        edt(() -> all(ec1, JCheckBox.class).get(0).doClick());
        // Only the header is cleared, so the frame count read below comes from this test run.
        clear(TX, 4);
        clear(RX, 4096);
        click(window, "CLARO SPI test");
        waitForColour(test, Color.ORANGE);
        assertEquals(10 * 16 * 16 + 1, (read(TX, 0, 2)[0] & 0xff | read(TX, 0, 2)[1] << 8));
        // A failed single pass shows 0 trials and 1 error.
        assertEquals("Trials: 0 Errors: 1", master.spiTestTF.getText());
        JCheckBox loop = all(window, JCheckBox.class).stream().filter(b -> b.getText().equals("Loop")).findFirst().orElseThrow();
        edt(loop::doClick);
        click(window, "CLARO SPI test");
        // One test at a time: the button is off until the test ends.
        assertTrue(!test.isEnabled());
        Thread.sleep(300);
        edt(loop::doClick);
        waitForColour(test, Color.ORANGE);
        assertTrue(test.isEnabled());
        assertTrue(master.spiTestTF.getText().matches("Trials: \\d+ Errors: \\d+"), master.spiTestTF.getText());
        edt(() -> all(ec1, JCheckBox.class).get(0).doClick());
    }

    /**
     * Waits up to 200 × 20 ms = 4 s for the colour, then asserts it.
     */
    static void waitForColour(JButton b, Color c) throws Exception {
        for (int i = 0; i < 200 && !c.equals(b.getBackground()); i++) {
            Thread.sleep(20);
        }
        assertEquals(c, b.getBackground());
    }

    @Test
    void powerAndEcSensorsAndDac() throws Exception {
        click(window, "On");
        assertEquals(0x20, slot(0)[6], "GPIO_W_DIRECTION");
        assertEquals(0, data(slot(0)) >> 24 & 1, "power enable (GPIO 24) not driven");
        click(window, "Off");
        // Off drives GPIO 24, so its direction bit becomes 1.
        assertEquals(1, data(slot(0)) >> 24 & 1);
        // The ADC conversion is the third frame of each read.
        reply(2, 0x123);
        click(window, "Read Power Sensors");
        assertTrue(all(window, JTextField.class).stream().anyMatch(t -> t.getText().equals("i2v5: 291")));

        JPanel ec2 = tab(0, 2);
        // The DAC field is the one showing "00"; only the low byte 0xff of 0x1ff appears in the
        // frame.
        edt(() -> all(ec2, JTextField.class).stream().filter(t -> t.getText().equals("00")).findFirst().orElseThrow().setText("1ff"));
        click(ec2, "Set DAC");
        assertEquals(0x15, slot(0)[4]);
        assertEquals(0x30, slot(0)[6], "DAC C for EC 2");
        assertEquals((byte) 0xff, slot(0)[8]);
        click(ec2, "Read ADCs");
        // Slot 2 still holds 0x123 from the earlier reply, so the reading is again 291.
        assertEquals("ec2.pt1000.0: 291", all(ec2, JSpinner.class).get(0).getValue());
        assertEquals(13, data(slot(1)), "multiplexer on the EC's second PT1000");
        assertEquals(3, data(slot(0)) >> 12 & 3, "current sources on for both PT1000s");
        click(ec2, "Read SEU Sensors");
        assertTrue(all(ec2, JTextField.class).stream().anyMatch(t -> t.getText().equals("ec2.seu.1: 291")));
        assertEquals(0, data(slot(0)) >> 15 & 1, "no current source for an SEU sensor");
    }

    @Test
    void dtmHoldResetGbtxPanelsAndFpgaCsr() throws Exception {
        JPanel dtm1 = tab(1, 1);
        DtmControl dtm = master.dtmList.get(1);
        click(dtm1, "Hold all reset");
        // Both bits, 27 and 28, read 1.
        assertEquals(3, data(slot(0)) >> 27 & 3, "GPIOs 27 and 28 drive both GBTX resets");

        // The FPGA's registers over I2C bus 1, with two address bytes.
        edt(() -> {
            dtm.csrOffsetTF.setText("1a");
            dtm.writeValueTF.setText("c3");
        });
        click(dtm1, "Write");
        assertEquals(0x0e, slot(0)[8], "3 bytes at option 2");
        // Offset 1a and 00 as two address bytes, then the value c3.
        assertEquals(0xc3001a, data(slot(1)));
        assertEquals(16, slot(5)[8], "to the FPGA's address");
        reply(5, 0x5a);
        click(dtm1, "Read");
        // The reply byte in slot 5 is shown as upper-case hex.
        assertEquals("5A", dtm.readValueTF.getText());

        // A DTM GBTX panel configures its chip over the SCA's I2C; with GBLD, it programs and
        // reads back the GBLD too.
        GbtxControl gbtx = dtm.gbtxList.get(0);
        // The panel of one GBTX is found by its component name.
        JPanel panel = all(dtm1, JPanel.class).stream().filter(p -> "dtm1.gbtx0".equals(p.getName())).findFirst().orElseThrow();
        // Turned on for this Configure and turned off again before Verify.
        edt(gbtx.gbldCB::doClick);
        String printed = out(() -> click(panel, "Configure"));
        assertTrue(printed.contains("GBLD registers for DTM1.GBTX0\n0x"), printed);
        assertEquals(4, slot(0)[4], "I2C bus 1");
        edt(gbtx.gbldCB::doClick);
        clear(RX, 4096);
        click(panel, "Verify");
        String verify = gbtx.verify();
        assertTrue(verify.startsWith("OK|0x00000000|reset|"), verify);
    }

    /** Passes the SCA's transfers on to the device, keeping each one sent. */
    static class Recorder implements RegisterIo {
        /**
         * Copies each buffer up to its limit before passing it on, so later reuse of the buffer
         * can't change what was recorded; only this overload records.
         */
        List<byte[]> sent = new ArrayList<>();

        public void put(int base, ByteBuffer buffer) throws RegisterIoException {
            sent.add(Arrays.copyOf(buffer.array(), buffer.limit()));
            depp.put(base, buffer);
        }

        public void put(int base, int offset, byte[] data) throws RegisterIoException {
            depp.put(base, offset, data);
        }

        public void get(int base, byte[] data) throws RegisterIoException {
            depp.get(base, data);
        }

        public void get(int base, int offset, byte[] data) throws RegisterIoException {
            depp.get(base, offset, data);
        }

        public void close() {
        }
    }

    /** JTAG TAP states, and the next state for TMS 0 and 1. */
    enum Tap {
        TLR, RTI, SEL_DR, CAP_DR, SH_DR, EX1_DR, PAU_DR, EX2_DR, UPD_DR, SEL_IR, CAP_IR, SH_IR, EX1_IR, PAU_IR, EX2_IR, UPD_IR;

        /**
         * NEXT is indexed by ordinal, so its rows must stay in the order of the constants; for
         * example, SH_DR with TMS 1 goes to EX1_DR.
         */
        static final String[][] NEXT = {{"RTI", "TLR"}, {"RTI", "SEL_DR"}, {"CAP_DR", "SEL_IR"}, {"SH_DR", "EX1_DR"},
            {"SH_DR", "EX1_DR"}, {"PAU_DR", "UPD_DR"}, {"PAU_DR", "EX2_DR"}, {"SH_DR", "UPD_DR"}, {"RTI", "SEL_DR"},
            {"CAP_IR", "TLR"}, {"SH_IR", "EX1_IR"}, {"SH_IR", "EX1_IR"}, {"PAU_IR", "UPD_IR"}, {"PAU_IR", "EX2_IR"},
            {"SH_IR", "UPD_IR"}, {"RTI", "SEL_DR"}};

        Tap next(boolean tms) {
            return valueOf(NEXT[ordinal()][tms ? 1 : 0]);
        }
    }

    /**
     * What the JTAG frames sent do to a TAP: "IR xx" for each instruction, "DR" and the bytes
     * shifted (first bit as the most significant), "RTI n" for n clocks idle, "TLR" for a reset.
     */
    static List<String> jtag(List<byte[]> transfers) {
        List<String> events = new ArrayList<>();
        Tap state = Tap.TLR;
        StringBuilder shifted = new StringBuilder();
        int idle = 0;
        for (byte[] t : transfers) {
            int length = 0;
            int[] tms = new int[4], tdo = new int[4];
            // Walks every whole 11-byte frame slot in the transfer.
            for (int k = 0; 4 + 16 * k + 11 <= t.length; k++) {
                byte[] f = Arrays.copyOfRange(t, 4 + 16 * k, 4 + 16 * k + 11);
                int code = f[6] & 0xff;
                // Skips frames not on channel 0x13 and empty slots.
                if (f[4] != 0x13 || f[0] == 0) {
                    continue;
                }
                if (code == 0x80) {
                    // The control write sets the bit count, with 0 meaning 128, as in
                    // XilS7Control.send.
                    length = data(f) & 0x7f;
                    length = length == 0 ? 128 : length;
                } else if ((code & 0x0f) == 0 && code < 0x80) {
                    (code >= 0x40 ? tms : tdo)[(code >> 4) & 3] = data(f);
                } else if (code == 0xa2) {
                    // 0xa2 runs the TAP through length clocks, bit i coming from word i/32, bit
                    // i%32, bit 0 first.
                    for (int i = 0; i < length; i++) {
                        boolean m = (tms[i / 32] >> (i % 32) & 1) == 1;
                        if (state == Tap.SH_DR || state == Tap.SH_IR) {
                            // A TDO bit counts as shifted only on clocks taken in a Shift state,
                            // including the last one, which leaves it.
                            shifted.append(tdo[i / 32] >> (i % 32) & 1);
                        }
                        Tap next = state.next(m);
                        // Idle clocks are summed and logged only when the TAP leaves RTI; JSTART's
                        // Update-IR step plus 2048 start-up clocks gives "RTI 2049".
                        if (next == Tap.RTI) {
                            idle++;
                        } else if (idle > 0) {
                            events.add("RTI " + idle);
                            idle = 0;
                        }
                        if (next == Tap.UPD_IR) {
                            // The first bit shifted becomes the least significant, so CFG_IN gives
                            // "IR 05".
                            events.add(String.format("IR %02x", Integer.parseInt(shifted.reverse().toString(), 2)));
                        } else if (next == Tap.UPD_DR) {
                            StringBuilder bytes = new StringBuilder("DR");
                            for (int b = 0; b + 8 <= shifted.length(); b += 8) {
                                // Data is grouped in 8-bit bytes, first bit as the most
                                // significant, matching how program sends each byte.
                                bytes.append(String.format(" %02x", Integer.parseInt(shifted.substring(b, b + 8), 2)));
                            }
                            events.add(bytes.toString());
                        } else if (next == Tap.TLR && state != Tap.TLR) {
                            events.add("TLR");
                        }
                        if (next == Tap.UPD_IR || next == Tap.UPD_DR) {
                            shifted.setLength(0);
                        }
                        state = next;
                    }
                }
            }
        }
        return events;
    }

    @Test
    void fpgaPanelProgramsTheBitstreamThroughJtagAndShowsTheStatus() throws Exception {
        // The sync word aa 99 55 66 starts at byte 11; the logged DR must start there.
        byte[] bit = {0, 9, 0x0f, (byte) 0xf0, 0x61, 0, 3, 'x', 0, (byte) 0xff, (byte) 0xff, (byte) 0xaa, (byte) 0x99, 0x55, 0x66,
            0x30, 0x00, (byte) 0x80, 0x01, 0x00, 0x00, 0x00, 0x07};
        File file = new File("target/test.bit").getAbsoluteFile();
        Files.write(file.toPath(), bit);
        JPanel dtm1 = tab(1, 1);
        clickAndAnswer(dtm1, "Choose...", file, null);
        Thread.sleep(300);
        assertEquals(file.getPath(), master.dtmList.get(1).xilS7.prefs.get("dtm1.fpga.bit-file", ""));
        Recorder recorder = new Recorder();
        // Recorder is swapped in for the program run and depp put back in finally, so later tests
        // use the device again.
        master.sca.init(recorder);
        try {
            click(dtm1, "Program");
        } finally {
            master.sca.init(depp);
        }
        // JPROGRAM, CFG_IN with the bitstream from its sync word, JSTART with the start-up clocks.
        assertEquals(List.of("RTI 1", "IR 0b", "RTI 1", "IR 05", "RTI 1", "DR aa 99 55 66 30 00 80 01 00 00 00 07", "RTI 1",
            "IR 0c", "RTI 2049", "TLR"), jtag(recorder.sent));

        // Status: the instruction capture, shifted out while BYPASS goes in (bits 10-15 of TDI).
        reply(11, 0x35 << 10);
        click(dtm1, "Status");
        String shown = all(dtm1, JTextField.class).stream().map(JTextField::getText).filter(t -> t.contains("ir-capture")).findFirst().orElseThrow();
        assertTrue(shown.contains("done=true") && shown.contains("init-complete=true") && shown.contains("isc-enabled=false")
            && shown.contains("ir-capture=0x35"), shown);
    }

    @Test
    void programFpgaCommandWritesTheFpgaStatusToTheSummary() throws Exception {
        TesterSequence.prepareTests(null);
        java.nio.file.Path summary = TesterSequence.testDirectory.resolve("TestSummary.xml");
        // 0x2d sets bits 5 and 3, so done and isc-enabled are true and init-complete is false.
        reply(11, 0x2d << 10);
        // The bit file does not exist, so program sends nothing; the command still returns OK and
        // writes the FPGA status to the summary.
        assertEquals("OK|TesterSequence.programFpga", TesterSequence.programFpga(new String[] {"2", "target/missing.bit"}));
        TesterSequence.endOfTests(null);
        String xml = Files.readString(summary);
        assertTrue(xml.contains("<fpga testerModule=\"dtm2\" ") && xml.contains("done=\"true\"") && xml.contains("isc-enabled=\"true\"")
            && xml.contains("init-complete=\"false\""), xml);
        assertEquals("target/missing.bit", master.dtmList.get(2).xilS7.prefs.get("dtm2.fpga.bit-file", ""));
    }
}
