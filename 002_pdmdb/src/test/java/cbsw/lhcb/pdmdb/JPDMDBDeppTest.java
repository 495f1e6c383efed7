/*
 * Checks the station's main window after get(): the fusing-token field, each Main menu item
 * opening its frame, the MTB-socket and preferences-export dialogs, and
 * TesterSequence.fuseMasterGbtx gated by the token. Two tests start main in a separate JVM through
 * run and judge it by its output. The tests share the station, so the fusing test discards the
 * token when it ends, and the socket test puts the old preference back.
 */
package cbsw.lhcb.pdmdb;

import static cbsw.lhcb.pdmdb.Station.*;
import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.time.Duration;
import java.time.LocalDateTime;
import java.util.List;

import javax.swing.JFrame;
import javax.swing.JMenu;
import javax.swing.JMenuItem;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * The station's start, its Main menu and the fusing token (JOBS.md jobs 6, 7, 20-25).
 */
class JPDMDBDeppTest {

    @BeforeAll
    static void start() throws Exception {
        get();
    }

    /**
     * Separators show up as null items and are skipped; a missing item fails the test with its
     * text as the message.
     */
    static JMenuItem item(String text) {
        JMenu menu = mainFrame.getJMenuBar().getMenu(0);
        for (int i = 0; i < menu.getItemCount(); i++) {
            if (menu.getItem(i) != null && menu.getItem(i).getText().equals(text)) {
                return menu.getItem(i);
            }
        }
        throw new AssertionError(text);
    }

    @Test
    void startShowsTokenAndSequenceAndEveryMainItemOpensItsWindow() throws Exception {
        // The field shows the stored fusing-expiry, or the default when none is stored.
        assertEquals(prefs.get("fusing-expiry", "2000-01-01T12:00:00"), station.fusingTF.getText());
        assertTrue(all(mainFrame.getContentPane(), javax.swing.JButton.class).stream().anyMatch(b -> b.getText().equals("End of tests")));
        // frames and items go together by index: clicking item i must show frames[i], which is
        // then hidden again on the event thread.
        List<JFrame> frames = List.of(station.muDaqJF, MuDaq.muDaq.statusFrame, MuDaq.muDaq.masterConfigurationJF,
            MuDaq.muDaq.masterI2cConfigurationJF, MuDaq.muDaq.masterLinkJF, MuDaq.muDaq.testerJF, station.programJF);
        String[] items = {"MuDaq...", "MuDaq status...", "Master GBTX...", "Master GBTX (I2C)...", "Master link...",
            "Tester commands...", "Program FPGA..."};
        for (int i = 0; i < items.length; i++) {
            JMenuItem mi = item(items[i]);
            JFrame frame = frames.get(i);
            edt(mi::doClick);
            assertTrue(frame.isVisible(), items[i]);
            edt(() -> frame.setVisible(false));
        }
        // TesterTester, started first, is connected to.
        PdmdbModuleTester.readFlush();
        PdmdbModuleTester.exec("PING");
        // The reply must be the command's sequence number and ACK_OK, and arrive within 3000 ms.
        assertArrayEquals(new String[] {Integer.toString(PdmdbModuleTester.getCmdSeq()), "ACK_OK"}, PdmdbModuleTester.readResponse(3000));
        // rxSeq is advanced by hand once the reply has been read.
        PdmdbModuleTester.rxSeq++;
    }

    @Test
    void fusingTokenGatesFusing() throws Exception {
        MuDaq muDaq = MuDaq.muDaq;
        int tx = muDaq.gbtxI2c.txBaseAddress;
        int rx = muDaq.gbtxI2c.rxBaseAddress;
        // The master GBTX reads back a5 and its e-fuse update enable as 0 (register r at byte r+1).
        clear(rx, 437);
        preset(rx, 436, 0xa5);
        int power = MuDaq.cfg.getBaseAddress();
        // With the token discarded, fusing must stop at the expiry check.
        edt(station::discardFusingToken);
        clear(tx, 16);
        // Power byte 1 is zeroed first, so a nonzero value afterwards would mean the e-fuse power
        // was switched on.
        preset(power, 1, 0);
        assertEquals("FAIL|TesterSequence.fuseMasterGbtx()|Fusing skipped. Fusing token has expired.",
            TesterSequence.fuseMasterGbtx(new String[] {"enable"}));
        // Only the read-back of all registers went out, and the e-fuse power stayed off.
        assertArrayEquals(new byte[] {2, 0, 2, 0, 0}, read(tx, 0, 5));
        assertEquals(0, read(power, 1, 1)[0]);

        edt(station::extendFusingToken);
        LocalDateTime expiry = LocalDateTime.parse(station.fusingTF.getText());
        // Extending puts the expiry about nine hours ahead; a minute's leeway allows for the time
        // the test takes.
        assertTrue(Duration.between(LocalDateTime.now().plusHours(9), expiry).abs().toMinutes() < 1);
        // Fusing runs only when the argument is "enable" or "force"; "no" skips it.
        assertEquals("OK|TesterSequence.fuseMasterGbtx()|Fusing skipped. Not enabled.", TesterSequence.fuseMasterGbtx(new String[] {"no"}));
        // Fusing starts: e-fuse power on (configuration bit 15), the fuse registers 0xEE-0xF0
        // written and read back, which the stand-in fails; the power goes off again.
        assertEquals("FAIL|TesterSequence.fuseMasterGbtx()|Exception during fusing", TesterSequence.fuseMasterGbtx(new String[] {"enable"}));
        assertEquals(0, read(power, 1, 1)[0]);
        assertArrayEquals(new byte[] {(byte) 0xee, 0}, read(tx, 3, 2));

        // Already fused: efuse.update.enable reads 7, and only "force" fuses again.
        preset(rx, 367, 7);
        assertEquals("OK|TesterSequence.fuseMasterGbtx()|efuse.update.enable=7", TesterSequence.fuseMasterGbtx(new String[] {"enable"}));
        preset(rx, 367, 3);
        assertTrue(TesterSequence.fuseMasterGbtx(new String[] {"force"}).endsWith("efuse.update.enable=3"));
        // Discarding the token again leaves it expired for the tests that follow.
        edt(station::discardFusingToken);
    }

    @Test
    void setMtbSocketStoresTheAnswer() throws Exception {
        String old = prefs.get("mtb.socket", "http://:7999");
        // invokeLater, because the dialog blocks the event thread until answer supplies the reply.
        javax.swing.SwingUtilities.invokeLater(item("Set MTB socket...")::doClick);
        answer(null, "http://:7998");
        Thread.sleep(200);
        assertEquals("http://:7998", prefs.get("mtb.socket", ""));
        // Puts back the value this test replaced.
        prefs.put("mtb.socket", old);
    }

    @Test
    void exportPreferencesWritesTheCbswTree() throws Exception {
        File file = new File("target/prefs-export.xml");
        // The old export is deleted so the check can't pass on a file left by an earlier run.
        file.delete();
        javax.swing.SwingUtilities.invokeLater(item("Export preferences...")::doClick);
        answer(file.getAbsoluteFile(), null);
        Thread.sleep(500);
        assertTrue(java.nio.file.Files.readString(file.toPath()).contains("mtb.socket"));
    }

    @Test
    void withoutDeviceMainSaysSoAndExits() throws Exception {
        assertTrue(run("JPDMDBDepp").contains("No connected device found. Exiting..."));
    }

    @Test
    void mainMenuExitEndsTheProgram() throws Exception {
        String out = run("ExitProbe", "-Dadept.device=PDMDB,target/no-presets");
        assertTrue(out.contains("Started: JPDMDBDepp Main"), out);
        assertFalse(out.contains("Still running"), out);
    }

    @Test
    void scaMainsListTheCommands() throws Exception {
        // Each main prints its command names one per line, which is what the "\n" in the check
        // relies on.
        String tx = out(() -> Sca.main(new String[0]));
        String rx = out(() -> ScaRx.main(new String[0]));
        for (String command : List.of("NC_W_CRB", "SPI_GO", "I2C_M_7B_R", "JTAG_R_TDI0", "ADC_GO", "DAC_W_3")) {
            assertTrue(tx.contains(command + "\n") && rx.contains(command + "\n"), command);
        }
    }
}
