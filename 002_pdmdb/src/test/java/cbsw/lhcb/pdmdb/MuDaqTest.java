/*
 * Drives the MuDaq window and its status window through the Swing event thread, then checks what
 * each action left in the device's 48-byte configuration block, in the configuration image
 * MuDaq.cfg, in the preferences and in the files it wrote. start builds the shared station once
 * through Station.get and keeps the window's content pane and the block's base address for every
 * test. Most tests clear the block before acting, so the assertions see only that action's writes.
 * Preferences a test puts are removed at its end, because the node and MuDaq.cfg are shared by all
 * tests of the run.
 */
package cbsw.lhcb.pdmdb;

import static cbsw.lhcb.pdmdb.Station.*;
import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import cbsw.gui.ColorArray;

import java.awt.Color;
import java.awt.Container;
import java.awt.image.BufferedImage;
import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.BitSet;
import java.util.List;

import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JPanel;
import javax.swing.JTabbedPane;
import javax.swing.JTextArea;
import javax.swing.JTextField;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * The MuDaq window and its status window (JOBS.md jobs 8-12), on the stand-in device.
 */
class MuDaqTest {
    static Container window;
    static int cfgBase;

    @BeforeAll
    static void start() throws Exception {
        get();
        window = station.muDaqJF.getContentPane();
        cfgBase = MuDaq.cfg.getBaseAddress();
    }

    /** Bit b of the configuration block on the device. */
    static boolean bit(int b) throws Exception {
        // Bit b lives in byte b / 8 at position b % 8; for example, bit 11 is bit 3 of byte 1.
        return (read(cfgBase, b / 8, 1)[0] >> (b % 8) & 1) == 1;
    }

    @Test
    void configurationSetWritesEveryRegisterTheRegexMatches() throws Exception {
        @SuppressWarnings("unchecked")
        JComboBox<String> names = all(window, JComboBox.class).stream().filter(c -> c.getItemCount() == 2).findFirst().orElseThrow();
        JTextField value = all((Container) names.getParent(), JTextField.class).stream().filter(t -> t.getParent() == names.getParent()).findFirst().orElseThrow();
        // Clearing the block first means every set bit checked below was written by Set.
        clear(cfgBase, 48);
        edt(() -> {
            names.setSelectedItem("tfc.*");
            value.setText("1");
        });
        click(window, "Set");
        // tfc.enable, tfc-trigger, -sync, -tp, -bxreset, and the 4-bit tfctog-enable and tfc-d.
        for (int b : new int[] {3, 8, 9, 10, 11, 24, 28}) {
            assertTrue(bit(b), "bit " + b);
        }
        // Bits 24 and 28 are bits 0 and 4 of byte 3, so value 1 written into both 4-bit fields
        // reads back as 0x11.
        assertEquals(0x11, read(cfgBase, 3, 1)[0]);
        assertEquals(0, read(cfgBase, 2, 1)[0], "daq.latency-compensation does not match");
    }

    @Test
    void initAndShutdownWriteTheWholeConfigurationImage() throws Exception {
        // The preference is hex, so "2a" should reach byte 2 as 42.
        prefs.put("daq.latency-compensation", "2a");
        clear(cfgBase, 48);
        click(window, "Init");
        assertArrayEquals(MuDaq.cfg.toByteArray(4), read(cfgBase, 0, 48));
        assertEquals(0x2a, read(cfgBase, 2, 1)[0]);
        assertTrue(bit(3) && bit(4), "tfc.enable and dcms.enable");
        click(window, "Shutdown");
        assertArrayEquals(MuDaq.cfg.toByteArray(4), read(cfgBase, 0, 48));
        assertTrue(!bit(3) && !bit(4));
        // Every MGT held in reset and off: gt.N.rxreset, txreset set, rxon, txon clear.
        for (int n = 0; n < 8; n++) {
            // MGT n has a 4-byte slot starting at byte 16 + 4n, for example byte 24 for gt.2. Its
            // low nibble 3 is binary 0011: the two reset bits set and the two on bits clear.
            assertEquals(3, read(cfgBase, 16 + 4 * n, 1)[0] & 0x0f, "gt." + n);
        }
        // Removing the preference keeps it from reaching the Init of later tests.
        prefs.remove("daq.latency-compensation");
    }

    @Test
    void controlButtonsPulseAndToggleTheirRegisters() throws Exception {
        clear(cfgBase, 48);
        click(window, "Enable");
        assertTrue(bit(5) && bit(6), "ttc.enable and the gbtbuf-reset pulse");
        // "00" in the image with the bit still set on the device is the pulse pattern: the bit is
        // written once and then dropped from the image.
        assertEquals("00", MuDaq.cfg.get("daq.gbtbuf-reset"));
        click(window, "Disable");
        assertTrue(!bit(5));
        // Setting daq-reset in the image beforehand makes Reset visibly release it.
        MuDaq.cfg.set("daq-reset", true);
        click(window, "Reset");
        assertTrue(!bit(0) && !bit(1) && !bit(2), "resets released");
        // Trigger and the four TFC buttons raise their bit on the device, and clear it in the
        // image, so the next write to the byte ends the pulse.
        int[] bits = {7, 8, 9, 10, 11};
        String[] names = {"trigger-tog", "tfc-trigger", "tfc-sync", "tfc-tp", "tfc-bxreset"};
        // The buttons are taken in container order and matched by position against bits and names.
        // Two buttons can match "Trigger", so this only lines up if the window lays them out in
        // the same order as the arrays.
        javax.swing.JButton[] buttons = all(window, javax.swing.JButton.class).stream()
            .filter(b -> List.of("Trigger", "SYNC", "Test pulse", "BX reset").contains(b.getText())).toArray(javax.swing.JButton[]::new);
        for (int i = 0; i < bits.length; i++) {
            edt(buttons[i]::doClick);
            assertTrue(bit(bits[i]), names[i]);
            assertEquals("00", MuDaq.cfg.get(names[i]));
        }
        // Pulse: count and delay from the preferences (hex), then go.
        prefs.put("pulser.count", "20");
        // Count 0x20 lands at bytes 4 and 5, and delay 0x3e8 lands low byte first as e8 03 at
        // bytes 6 and 7.
        prefs.put("pulser.delay", "3e8");
        click(window, "Pulse");
        assertArrayEquals(new byte[] {0x20, 0, (byte) 0xe8, 3}, read(cfgBase, 4, 4));
        assertTrue(bit(13) && !bit(12), "pulser-go raised, pulser.reset released");
        assertEquals("00", MuDaq.cfg.get("pulser-go"));
        prefs.remove("pulser.count");
        prefs.remove("pulser.delay");
    }

    @Test
    void efuseRunsTheFusingOfTheMasterGbtxWithTheProgramPulse() throws Exception {
        GbtxDepp gbtx = MuDaq.muDaq.gbtxI2c;
        // minimal() fills csrBitSet, so a fresh set captures only its bits, and the saved set is
        // put back afterwards.
        BitSet saved = gbtx.csrBitSet;
        gbtx.csrBitSet = new BitSet();
        gbtx.minimal();
        byte[] image = gbtx.csrBitSet.toByteArray();
        gbtx.csrBitSet = saved;
        // BitSet.toByteArray is little-endian, so the first non-zero byte is the lowest register
        // that minimal() sets.
        int first = 0;
        while (image[first] == 0) {
            first++;
        }
        // The read-back of the fuse registers agrees for the first byte only.
        preset(gbtx.rxBaseAddress, 1, first, first >> 8, image[first]);
        clear(cfgBase, 48);
        // Efuse is expected to stop at a later byte. invokeAndWait wraps that failure, so the
        // message is read from the cause.
        try {
            click(window, "Efuse");
        } catch (Exception e) {
            assertTrue(e.getCause().getMessage().contains("Fuse address LSB error"), e.getCause().getMessage());
        }
        assertTrue(bit(14), "gbtx.efuse-program pulsed for the first byte");
        assertEquals("00", MuDaq.cfg.get("gbtx.efuse-program"));
    }

    @Test
    void mgtTabKeepsEditsAndSendWritesItsRegisters() throws Exception {
        JTabbedPane tabs = all(window, JTabbedPane.class).get(0);
        JPanel mgt2 = (JPanel) tabs.getComponentAt(2);
        assertEquals("MGT.2", mgt2.getName());
        JCheckBox rxOn = all(mgt2, JCheckBox.class).get(0);
        JTextField precursor = all(mgt2, JTextField.class).get(0);
        edt(() -> {
            // Deselecting first makes the following click always leave rxon selected, whatever the
            // persisted state is.
            if (rxOn.isSelected()) {
                rxOn.doClick();
            }
            rxOn.doClick();
            precursor.setText("7");
        });
        assertTrue(java.util.prefs.Preferences.userNodeForPackage(MGTControl.class).node("MuDaq/gt.2").getBoolean("rxon", false));
        clear(cfgBase, 48);
        click(mgt2, "Send");
        // gt.2 starts at byte 24 (16 + 4·2), and rxon is its bit 2, value 4.
        assertEquals(4, read(cfgBase, 24, 1)[0] & 4, "gt.2.rxon");
        assertEquals(7, read(cfgBase, 25, 1)[0]);
        // Byte 28 is gt.3's slot, so Send writes only this tab's MGT.
        assertEquals(0, read(cfgBase, 28, 1)[0], "gt.3 untouched");
        // A final click leaves rxon deselected for later runs.
        edt(rxOn::doClick);
    }

    @Test
    void scanButtonsWriteADataFileForEachGbtx() throws Exception {
        prefs.putInt("scan.step", 2);
        prefs.putInt("scan.begin", 0);
        prefs.putInt("scan.end", 63);
        prefs.put("scan.fileName", "scan.%d.%d.dat");
        JTextField progress = MuDaq.muDaq.scanControl.progressTF;
        for (String[] scan : new String[][] {{"Scan DAC", "dac-", "32"}, {"Scan phase", "phase-", "15"}}) {
            edt(() -> progress.setText(""));
            click(window, scan[0]);
            // Polls for at most 600 × 50 ms, that is 30 seconds.
            for (int i = 0; i < 600 && !progress.getText().equals("Scan complete"); i++) {
                Thread.sleep(50);
            }
            for (int dtm = 0; dtm < 3; dtm++) {
                for (int g = 0; g < 2; g++) {
                    File file = new File(scan[1] + "scan." + dtm + "." + g + ".dat");
                    // Each record takes 4 + 512·14 = 7172 bytes. The DAC scan runs from 0 to 63 in
                    // steps of 2, which gives 32 records, or 229504 bytes.
                    assertEquals(Integer.parseInt(scan[2]) * (4 + 512 * 14), file.length(), file.getName());
                    file.delete();
                }
            }
        }
    }

    @Test
    void dacAndPhaseScansInASequenceWriteHeatMaps() throws Exception {
        TesterSequence.prepareTests(null);
        Path directory = TesterSequence.testDirectory;
        try {
            assertEquals("OK|TesterSequence.doDacScan()", TesterSequence.doDacScan(null));
            assertEquals("OK|TesterSequence.doPhaseScan()", TesterSequence.doPhaseScan(null));
        } finally {
            // endOfTests runs even when an assertion fails, so the sequence is always closed.
            TesterSequence.endOfTests(null);
        }
        for (String scan : new String[] {"DacScanData/dacScan", "PhaseScanData/phaseScan"}) {
            // Here the DAC file holds 64 records and the phase file 15, each 7172 bytes.
            assertEquals(scan.startsWith("Dac") ? 64 * 7172 : 15 * 7172, Files.size(directory.resolve(scan + ".2.1.dat")));
            Path svg = directory.resolve(scan.substring(0, scan.indexOf('/')) + "/gbtx5.svg");
            assertTrue(Files.readString(svg).contains("<svg"), svg.toString());
        }
    }

    @Test
    void drpReadWriteAndEyeScan() throws Exception {
        DrpPanel drp = DrpPanel.staticThis;
        // With address 0010 the data field shows the bytes at offset 0x20 high byte first, "1234";
        // Write stores them back low byte first.
        preset(drp.deppBase, 0x20, 0x34, 0x12);
        edt(() -> drp.addrTF.setText("0010"));
        click(window, "Read");
        assertEquals("1234", drp.dataTF.getText());
        edt(() -> drp.dataTF.setText("abcd"));
        click(window, "Write");
        assertArrayEquals(new byte[] {(byte) 0xcd, (byte) 0xab}, read(drp.deppBase, 0x20, 2));

        // Acquisition done, 0x100 counted (times 8 for prescale 2), errors as given.
        preset(drp.deppBase, 0x29e, 0, 0, 0, 1, 1, 0);
        edt(() -> drp.drpSelectTF.setText("5"));
        click(window, "EyeScan");
        assertEquals(5, read(drp.deppConfigBase, 0xa4, 1)[0], "MGT lane selected");
        // Zero errors paints black, 0x10 errors paints blue, and 0xffff is shown as white.
        assertEquals(Color.black, cell(drp.ca));
        preset(drp.deppBase, 0x29e, 0x10, 0);
        click(window, "EyeScan");
        assertEquals(Color.blue, cell(drp.ca));
        preset(drp.deppBase, 0x29e, 0xff, 0xff);
        click(window, "EyeScan");
        assertEquals(Color.white, cell(drp.ca), "cadence error");

        // In a sequence the scan is written as data and an SVG, and graded by its clean points.
        TesterSequence.prepareTests(null);
        Path directory = TesterSequence.testDirectory;
        // The 0xffff error count is still preset, so no point is clean and the scan gives
        // Quality=0 and FAIL.
        assertEquals("FAIL|TesterSequence.doEyeScan({5,2})|Quality=0", TesterSequence.doEyeScan(new String[] {"5", "2", "900"}));
        // With zero errors, this scan counts 1024 bins without errors.
        preset(drp.deppBase, 0x29e, 0, 0);
        assertEquals("OK|TesterSequence.doEyeScan({6,2})|Quality=1024", TesterSequence.doEyeScan(new String[] {"6", "2", "900"}));
        TesterSequence.endOfTests(null);
        assertTrue(Files.readString(directory.resolve("EyeScanData/eyeScan-6.txt")).startsWith("eye6\n0,0,2048,0\n"));
        assertTrue(Files.readString(directory.resolve("eye6.svg")).contains("<svg"));
        assertTrue(Files.readString(directory.resolve("TestSummary.xml")).contains("<eye id=\"eye6\" binsWithoutErrors=\"1024\" />"));
    }

    /** The colour of the colour array's first cell. */
    static Color cell(ColorArray ca) throws Exception {
        // The array is laid out at its preferred size and painted into an image on the event
        // thread. The bottom-left pixel is taken as the first cell.
        BufferedImage image = new BufferedImage(ca.getPreferredSize().width, ca.getPreferredSize().height, BufferedImage.TYPE_INT_RGB);
        edt(() -> {
            ca.setSize(ca.getPreferredSize());
            ca.paint(image.getGraphics());
        });
        return new Color(image.getRGB(0, image.getHeight() - 1));
    }

    @Test
    void statusWindowReadsTheBlocksAndDecodes() throws Exception {
        Container status = MuDaq.muDaq.statusFrame.getContentPane();
        // Status bytes 0x05 and 0x10 at offset 0 should read back as the hex row "05 10 00" and
        // decode as the header and bitflips fields.
        preset(MuDaq.status.getBaseAddress(), 0, 0x05, 0x10);
        click(status, "Read");
        JTextArea statusTable = all(status, JTextArea.class).get(0);
        assertTrue(statusTable.getText().startsWith("05 10 00"), statusTable.getText());
        String decoded = out(() -> click(status, "Decode"));
        assertTrue(decoded.contains("gbt.0.mgt.rx.header: 05\ngbt.0.egroup.0.elink.0.bitflips: 10\n"), decoded);
        // The second table's Decode prints the configuration image.
        javax.swing.JButton configDecode = all(status, javax.swing.JButton.class).stream().filter(b -> b.getText().equals("Decode")).toList().get(1);
        String config = out(() -> configDecode.doClick());
        assertTrue(config.startsWith("daq-reset: ") && config.contains("gt.7.diffctrl: "), config);
    }
}
