/*
 * Drives the Master GBTX windows, one over IC and one over I2C, on the shared station that get()
 * starts, and checks the frames they leave in the transmit blocks and how they read replies from
 * the receive blocks. gbtFile writes a known configuration, load points the GBTX preferences at it
 * and reads it in, and configure clears the transmit block and presses Configure, so the frame
 * sent can be compared with the image. All tests share MuDaq.muDaq, so the image one test leaves
 * in csrBitSet is what the next one starts with; for that reason the editing test reads the file
 * back in when it ends.
 */
package cbsw.lhcb.pdmdb;

import static cbsw.lhcb.pdmdb.Station.*;
import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.Container;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.BitSet;
import java.util.List;
import java.util.prefs.Preferences;

import javax.swing.JComboBox;
import javax.swing.JTextField;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * The Master GBTX windows, over IC and over I2C (JOBS.md job 13), and the frames that carry
 * their registers.
 */
class GbtxTest {
    /**
     * Both come from the one MuDaq instance that get() creates; they are not rebuilt between
     * tests.
     */
    static GbtxIcDepp ic;
    static GbtxDepp i2c;

    @BeforeAll
    static void start() throws Exception {
        get();
        ic = (GbtxIcDepp) MuDaq.muDaq.gbtx;
        i2c = MuDaq.muDaq.gbtxI2c;
    }

    /** A configuration with input group 0 at rate 2, its ePort 3 on, and phase-shifter clock 5 off. */
    static File gbtFile() throws Exception {
        // The image is built bit by bit through the register map and written as one two-digit hex
        // byte per line.
        BitSet image = new BitSet();
        Gbtx.get("eport.pa.0.rate").set(image, "2");
        Gbtx.get("eport.pa.0.3.enable").set(image, "1");
        for (int n = 0; n < 8; n++) {
            // Clock 5 gets "f" and the others "3"; Decode later shows this as "ps.5.cset: 0f".
            Gbtx.get("ps." + n + ".cset").set(image, n == 5 ? "f" : "3");
        }
        StringBuilder sb = new StringBuilder();
        // toByteArray stops at the highest byte that has a set bit, so copyOf pads the image with
        // zeros to 366 bytes.
        for (byte b : Arrays.copyOf(image.toByteArray(), 366)) {
            sb.append(String.format("%02x\n", b));
        }
        File file = new File("target/test.gbt").getAbsoluteFile();
        Files.writeString(file.toPath(), sb);
        return file;
    }

    /** Points the GBTX at the test configuration and reads it in. */
    static void load(GbtxParent gbtx) throws Exception {
        // readConfigurationFile takes its path from the "<name>.file-name" key in the GBTX
        // preferences node, so this sets the file it reads.
        Preferences.userNodeForPackage(GbtxParent.class).node("GBTX").put(gbtx.name + ".file-name", gbtFile().getPath());
        gbtx.readConfigurationFile();
    }

    /** Loads the test configuration and presses Configure; the image configured. */
    static byte[] configure(Container window, GbtxParent gbtx) throws Exception {
        load(gbtx);
        // The first 400 transmit bytes are cleared first, so bytes that Configure doesn't write
        // read back as zero.
        clear(gbtx.txBaseAddress, 400);
        click(window, "Configure");
        // 367 bytes, one more than the file holds.
        return Arrays.copyOf(gbtx.csrBitSet.toByteArray(), 367);
    }

    static void set(Container window, String name, String value) throws Exception {
        @SuppressWarnings("unchecked")
        JComboBox<String> names = all(window, JComboBox.class).get(0);
        // The value field is the first editable text field that is not inside a combo box; an
        // editable combo box holds a text field of its own as its editor.
        JTextField valueTF = all(window, JTextField.class).stream().filter(t -> t.isEditable() && !(t.getParent() instanceof JComboBox)).findFirst().orElseThrow();
        edt(() -> {
            names.setSelectedItem(name);
            valueTF.setText(value);
        });
        click(window, "Set");
    }

    @Test
    void chooseSaveSetAndMacrosEditTheImage() throws Exception {
        Container window = MuDaq.muDaq.masterConfigurationJF.getContentPane();
        File file = gbtFile();
        clickAndAnswer(window, "Choose file", file, null);
        // The pause gives the chooser's action time to finish before its results are checked.
        Thread.sleep(300);
        // "tcm.gbtx" is the name of the IC GBTX, so this is the preference that load and the
        // chooser both write.
        assertEquals(file.getPath(), ic.prefs.node("/cbsw/lhcb/pdmdb/GBTX").get("tcm.gbtx.file-name", ""));
        assertEquals(List.of("eport.pa.0"), ic.activeInEGroups);
        assertEquals(List.of("eport.pa.0.3"), ic.activeEPorts);
        // Seven of the eight phase-shifter clocks are active, because clock 5 was set to f.
        assertEquals(7, ic.activePSClocks.size());

        File saved = new File("target/saved.gbt").getAbsoluteFile();
        clickAndAnswer(window, "Save As...", saved, null);
        Thread.sleep(300);
        // Save As writes back exactly the text that was read.
        assertEquals(Files.readString(file.toPath()), Files.readString(saved.toPath()));

        // A regex sets every matching register in the image and on the chip.
        set(window, "eport\\.pa\\.[0123456]\\.config", "3");
        for (int n = 0; n < 7; n++) {
            assertEquals("03", Gbtx.get("eport.pa." + n + ".config").get(ic.csrBitSet));
        }
        // Each row holds a macro name, a register it sets, and the hex value expected in the image
        // after it runs.
        String[][] macros = {{"[bypassXpll]", "xpll.frequency-trim", "5d"}, {"[enableXpll]", "xpll.cp", "0b"},
            {"[setGbld]", "gbld.control", "87"}, {"[ecEport]", "eport.pa.ec.config", "0d"}, {"[minimal]", "efuse.update.enable", "01"}};
        for (String[] m : macros) {
            set(window, m[0], "0");
            assertEquals(m[2], Gbtx.get(m[1]).get(ic.csrBitSet), m[0]);
        }
        // [minimal] ran last, and since the rate register is back at 00 from 2, it must have
        // started from a cleared image.
        assertEquals("00", Gbtx.get("eport.pa.0.rate").get(ic.csrBitSet), "[minimal] starts from a clear image");
        set(window, "[clear]", "0");
        assertTrue(ic.csrBitSet.isEmpty());
        // Reloads the test file so the next test starts from the known configuration rather than a
        // cleared image.
        ic.readConfigurationFile();
    }

    @Test
    void configureOverIcThenVerifyAndDecode() throws Exception {
        Container window = MuDaq.muDaq.masterConfigurationJF.getContentPane();
        byte[] image = configure(window, ic);
        // The whole image went out in one IC write from register 0, before the watchdog was
        // enabled again; later writes overwrote the start of the block only.
        byte[] frame = read(ic.txBaseAddress, 0, 12 + 366);
        // Image byte i sits at frame byte i + 11 (image byte 20 at frame byte 31); only bytes
        // 20-199 are compared, because later writes reused the start of the block.
        assertArrayEquals(Arrays.copyOfRange(image, 20, 200), Arrays.copyOfRange(frame, 31, 211));
        assertEquals("01", Gbtx.get("watchdog.enable").get(ic.csrBitSet));

        // The chip answers with the image from byte 7 of its reply: OK; one byte off: FAIL.
        depp.put(ic.rxBaseAddress, 7, image);
        assertTrue(ic.verify().startsWith("OK|"));
        // Flips the low bit of reply byte 50 so Verify finds one mismatch.
        preset(ic.rxBaseAddress, 7 + 50, image[50] ^ 1);
        PrintStream old = System.err;
        ByteArrayOutputStream err = new ByteArrayOutputStream();
        // stderr is captured so the mismatch line can be checked, and it is restored in finally
        // even if an assertion fails.
        System.setErr(new PrintStream(err, true));
        try {
            click(window, "Verify");
            assertTrue(ic.verify().startsWith("FAIL|"));
        } finally {
            System.setErr(old);
        }
        // The mismatch line gives the index as three digits, then the byte read, then "!=" and the
        // byte expected.
        assertTrue(err.toString().contains(String.format("[050] %02X!=%02X", image[50] ^ 1, image[50])), err.toString());
        List<JTextField> fields = all(window, JTextField.class);
        // The window's last text field holds the state line that Verify fills.
        String state = fields.get(fields.size() - 1).getText();
        assertTrue(state.startsWith("[0x00000000] reset xPllLock=00"), state);
        // out captures what Decode prints to stdout.
        String decoded = out(() -> click(window, "Decode"));
        assertTrue(decoded.contains("ps.5.cset: 0f\n") && decoded.contains("a5: "), decoded);
    }

    @Test
    void resetOverIcPulsesThePhaseShifterAndEPorts() throws Exception {
        load(ic);
        click(MuDaq.muDaq.masterConfigurationJF.getContentPane(), "Reset");
        // After Reset, the image holds these register values.
        assertEquals("01", Gbtx.get("ps.0.resetb").get(ic.csrBitSet));
        assertEquals("00", Gbtx.get("eport.pa.0.3.reset").get(ic.csrBitSet));
        assertEquals("01", Gbtx.get("watchdog.startup-timeout-enable").get(ic.csrBitSet));
    }

    @Test
    void configureOverI2cWritesTheImageInOneSmbusWrite() throws Exception {
        Container window = MuDaq.muDaq.masterI2cConfigurationJF.getContentPane();
        byte[] image = configure(window, i2c);
        byte[] frame = read(i2c.txBaseAddress, 0, 7 + 366);
        // Over I2C, image byte i sits at frame byte i + 5.
        assertArrayEquals(Arrays.copyOfRange(image, 20, 200), Arrays.copyOfRange(frame, 25, 205));
        // The two bytes after the 366 image bytes are 00 c0, the same trailer that ends the put
        // frame below.
        assertArrayEquals(new byte[] {0, (byte) 0xc0}, Arrays.copyOfRange(frame, 371, 373));
        // The reply carries the registers from its byte 1; byte 366, which configure doesn't
        // write, takes no part.
        depp.put(i2c.rxBaseAddress, 1, image);
        // Reply byte 367 holds register 366, which is made to differ from the image; Verify still
        // passes because configure doesn't write that register.
        preset(i2c.rxBaseAddress, 1 + 366, 7);
        click(window, "Verify");
        assertTrue(i2c.verify().startsWith("OK|"));
    }

    @Test
    void deppAndIcFramesCarryAddressLengthAndChecksum() throws Exception {
        i2c.put(0x123, new byte[] {1, 2, 3});
        // Address 0x123 appears low byte first as 23 01, followed by the data bytes and the 00 c0
        // trailer.
        assertArrayEquals(new byte[] {5, 0, 2, 0x23, 1, 1, 2, 3, 0, (byte) 0xc0}, read(i2c.txBaseAddress, 0, 10));
        // get copies the reply from its byte 1 on, so 0x77 at byte 0 is dropped and data receives
        // 11 22.
        preset(i2c.rxBaseAddress, 0, 0x77, 0x11, 0x22);
        byte[] data = new byte[2];
        i2c.get(0x10, data);
        assertArrayEquals(new byte[] {2, 0, 2, 0x10, 0, 3, 0x40, 3}, read(i2c.txBaseAddress, 0, 8));
        assertArrayEquals(new byte[] {0x11, 0x22}, data);

        ic.put(0, new byte[] {0x5a});
        // The register address sits low byte first from frame byte 9, and the byte after the data
        // is the checksum that the test name refers to.
        assertArrayEquals(new byte[] {9, 0, 0, 0, 0, 2, 1, 1, 0, 0, 0, 0x5a, 0x5a}, read(ic.txBaseAddress, 0, 13));
        // IC replies carry their data from byte 7, as in verify above.
        preset(ic.rxBaseAddress, 7, 0x33, 0x44);
        ic.get(0x20, data);
        assertArrayEquals(new byte[] {8, 0, 0, 0, 0, 3, 1, 2, 0, 0x20, 0, 0x23}, read(ic.txBaseAddress, 0, 12));
        assertArrayEquals(new byte[] {0x33, 0x44}, data);
        // A register kept in three copies is written once a copy; reads take the first.
        ic.put("xpll.cp", "9");
        // The offsets are bit positions of the three copies, so offsets[2] / 8 is the byte address
        // of the third copy.
        int[] offsets = Arrays.stream(Gbtx.get("xpll.cp").getOffset().split(",")).mapToInt(Integer::parseInt).toArray();
        assertEquals(3, offsets.length);
        // The last frame sent goes to the third copy, so its address low byte is what byte 9 holds
        // afterwards.
        assertEquals(offsets[2] / 8, read(ic.txBaseAddress, 9, 1)[0] & 0xff);
    }
}
