/*
 * Tests TesterSequence by building small sequences from XML and clicking their panels, by calling
 * its static commands directly, and through the module tester's window and the PdmdbPostProcessor
 * viewer. Panel tests poll the shared TesterSequence.textArea for the lines a command writes, and
 * read the newest run directory under Station.dataRoot for the log and TestSummary.xml. Direct
 * tests call prepareTests before any summary command and endOfTests after the last one, since the
 * summary path comes from testDirectory, which prepareTests gives. Sequence numbers cmdSeq and
 * rxSeq are shared by all tests, so tests that talk to the tester call readFlush first.
 */
package cbsw.lhcb.pdmdb;

import static cbsw.lhcb.pdmdb.Station.*;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import cbsw.Cbsw;

import java.awt.Color;
import java.awt.Container;
import java.awt.Frame;
import java.io.File;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

import javax.swing.JButton;
import javax.swing.JFrame;
import javax.swing.JPanel;
import javax.swing.JTextArea;
import javax.swing.JTextField;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * The tester sequence, the module tester's window and the summary viewer (JOBS.md jobs 19, 20,
 * 24, 26), with TesterTester answering.
 */
class TesterSequenceTest {

    /**
     * Runs once before any test; every test then reads station, prefs or MuDaq.
     */
    @BeforeAll
    static void start() throws Exception {
        get();
    }

    /**
     * Tests that build their own sequence may leave another one current; this points
     * TesterSequence.staticThis back at the station's shipped sequence before the next test.
     */
    @AfterEach
    void restore() {
        TesterSequence.staticThis = station.testerSequence;
    }

    static Object field(Object o, String name) throws Exception {
        // getDeclaredField looks only at the runtime class, so a field declared in a superclass
        // throws NoSuchFieldException here.
        Field f = o.getClass().getDeclaredField(name);
        f.setAccessible(true);
        return f.get(o);
    }

    /** A sequence of the given commands, with its panel, as JPDMDBDepp builds the shipped one. */
    static JPanel sequence(String name, String commands) throws Exception {
        // Absolute, so unmarshal gets a full path; a second call with the same name overwrites the
        // file.
        Path file = Path.of("target", name + ".xml").toAbsolutePath();
        Files.writeString(file, "<testerSequence>" + commands + "</testerSequence>");
        TesterSequence sequence = (TesterSequence) Cbsw.unmarshal(file.toString(), TesterSequence.class);
        // One-element array, so the lambda can hand makePanel's result back out.
        JPanel[] panel = new JPanel[1];
        edt(() -> panel[0] = sequence.makePanel());
        return panel[0];
    }

    /**
     * Splits "Class.method" at the dot; a target without one throws
     * ArrayIndexOutOfBoundsException. Values are not escaped, so callers write &gt; themselves,
     * and more must close the element. Example: ("DAC", "TesterSequence.setDac", "0|5", "/>")
     * gives <command label="DAC" targetClass="TesterSequence" targetMethod="setDac" data="0|5"/>.
     */
    static String command(String label, String target, String data, String more) {
        String[] t = target.split("\\.");
        return "<command label=\"" + label + "\" targetClass=\"" + t[0] + "\" targetMethod=\"" + t[1] + "\""
            + (data == null ? "" : " data=\"" + data + "\"") + more;
    }

    static String waitFor(JTextArea text, String part) throws Exception {
        // Polls every 20 ms, at most 300 times (about 6 s); the returned text may already hold
        // more than part.
        for (int i = 0; i < 300 && !text.getText().contains(part); i++) {
            Thread.sleep(20);
        }
        assertTrue(text.getText().contains(part), text.getText());
        return text.getText();
    }

    @Test
    void shippedSequenceNamesOnlyCommandsThatRun() throws Exception {
        @SuppressWarnings("unchecked")
        List<Command> commands = (List<Command>) field(station.testerSequence, "commandList");
        // The shipped sequence must keep exactly 38 commands.
        assertEquals(38, commands.size());
        for (Command c : commands) {
            // Each target must be a public static method taking String[] and returning String.
            Method m = Class.forName("cbsw.lhcb.pdmdb." + field(c, "targetClass")).getMethod((String) field(c, "targetMethod"), String[].class);
            assertTrue(Modifier.isStatic(m.getModifiers()) && m.getReturnType() == String.class, m.toString());
            @SuppressWarnings("unchecked")
            List<TesterResponse> responses = (List<TesterResponse>) field(c, "responseList");
            // A command with no responses has a null responseList, read here as empty.
            for (TesterResponse r : responses == null ? List.<TesterResponse>of() : responses) {
                assertEquals("ACK_OK", r.getOpcode());
                if (r.postProcessor != null) {
                    TesterSequence.class.getMethod(r.postProcessor, String[].class);
                }
            }
            if ("goTo".equals(field(c, "targetMethod"))) {
                // The first |-field of goTo's data is a command index; it must point at a
                // countBitErrors command.
                assertEquals("countBitErrors", field(commands.get(Integer.parseInt(((String) field(c, "data")).split("\\|")[0])), "targetMethod"));
            }
        }
    }

    @Test
    void playRunsToTheFailThatStopsAndGoToLoops() throws Exception {
        // Indexes run Prepare 0, Ping 1 … DAC 4, Loop 5; Loop's "4|2|0" jumps back to DAC, and
        // Stop, with stopOnFail, ends the run.
        JPanel panel = sequence("flow",
            command("Prepare", "TesterSequence.prepareTests", null, " stopOnFail=\"true\"/>")
            + command("Ping", "PdmdbModuleTester.exec", "PING", "><response opcode=\"ACK_OK\" timeout=\"3000\" incrementSequenceNumber=\"true\"/></command>")
            + command("No samples", "TesterSequence.getAdc", "0|0|0|1|0|false", "/>")
            + command("Bad data", "TesterSequence.getAdc", "x", "/>")
            + command("DAC", "TesterSequence.setDac", "0|5", "/>")
            + command("Loop", "TesterSequence.goTo", "4|2|0", "/>")
            + command("Shell", "Command.shell", "sh|-c|ls &gt; files.txt; printf OK", "/>")
            + command("End", "TesterSequence.endOfTests", null, "/>")
            + command("Stop", "TesterSequence.getAdc", "0|0|0|1|0|false", " stopOnFail=\"true\"/>"));
        // Leftover replies from earlier tests would otherwise show as out of sequence.
        PdmdbModuleTester.readFlush();
        click(panel, "Play");
        String text = waitFor(TesterSequence.textArea, "TesterSequence.TestTask.doInBackground(): java.lang.Exception: Command.go(): "
            + "java.lang.RuntimeException: FAIL|TesterSequence.getAdc()|Invalid argument for getAdc[0|0|0|1|0|false]");
        // Green marks the answered Ping; yellow marks the failing stopOnFail command.
        assertEquals(Color.GREEN, button(panel, "Ping").getBackground());
        assertEquals(Color.YELLOW, button(panel, "Stop").getBackground());
        // Takes the greatest directory name as this run's directory.
        Path directory = Files.list(Station.dataRoot).max(Path::compareTo).orElseThrow();
        String log = Files.readString(directory.resolve("CommandResponse.txt"));
        // Splitting and subtracting one counts occurrences: three OK setDac lines, one pass plus
        // two goTo repeats.
        assertEquals(3, log.split("OK\\|TesterSequence.setDac").length - 1, "goTo ran the DAC command twice more");
        assertEquals(2, log.split("FAIL\\|TesterSequence.getAdc\\(\\)\\|Invalid argument").length - 1);
        // The shell's &gt; reaches the command, and the log, as >.
        assertTrue(log.contains("|ACK_OK") && log.contains("Command.shell(sh|-c|ls > files.txt; printf OK)\n<["), log);
        // files.txt, written by ls through the shell, lists TestSummary.xml, so the shell ran in
        // the run directory.
        assertTrue(Files.readString(directory.resolve("files.txt")).contains("TestSummary.xml"));
        // endOfTests ran, closing the summary with </test>.
        assertTrue(Files.readString(directory.resolve("TestSummary.xml")).endsWith("</test>\n"));
        assertTrue(text.contains("OK|TesterSequence.goTo()"));
    }

    @Test
    void stepRecordFlushCommandFieldAndChange() throws Exception {
        JPanel panel = sequence("steps",
            command("DAC", "TesterSequence.setDac", "0|1", "/>")
            + command("Unexpected", "PdmdbModuleTester.exec", "A", "><response opcode=\"ACK_OK\" timeout=\"3000\"/></command>")
            + command("GPIO", "TesterSequence.setGpio", "30|1", "/>"));
        PdmdbModuleTester.readFlush();
        // Runs the first command only, DAC.
        click(panel, "First step");
        assertEquals(Color.GREEN, button(panel, "DAC").getBackground());
        // The exec response has no incrementSequenceNumber, so its reply counts as out of sequence
        // and the step fails.
        click(panel, "Step");
        assertTrue(TesterSequence.textArea.getText().contains("TesterSequence.step(): java.lang.Exception: Command.go(): "
            + "java.lang.RuntimeException: Out-of-sequence response to targetMethod exec"), TesterSequence.textArea.getText());
        assertEquals(PdmdbModuleTester.cmdSeq, PdmdbModuleTester.rxSeq, "flushed after the failure");
        // The step after the failure goes on with GPIO.
        click(panel, "Step");
        assertEquals(Color.GREEN, button(panel, "GPIO").getBackground());

        JButton record = button(panel, "Record");
        click(panel, "Record");
        assertEquals(Color.RED, record.getBackground());
        click(panel, "Record");
        // A second click turns Record off, back to grey 220.
        assertEquals(new Color(220, 220, 220), record.getBackground());

        // The first editable text field is the command field.
        JTextField command = all(panel, JTextField.class).stream().filter(JTextField::isEditable).findFirst().orElseThrow();
        edt(() -> {
            command.setText("HELLO");
            command.postActionEvent();
        });
        assertTrue(TesterSequence.textArea.getText().contains(PdmdbModuleTester.cmdSeq + "|HELLO"));
        // The reply to HELLO is not read yet, so rxSeq lags cmdSeq until the flush.
        assertNotEquals(PdmdbModuleTester.cmdSeq, PdmdbModuleTester.rxSeq);
        click(panel, "Flush RX pipe");
        assertEquals(PdmdbModuleTester.cmdSeq, PdmdbModuleTester.rxSeq);

        // Saved so the test can put the user's chooser directory back at the end.
        String root = prefs.get("chooser.tester.dir", "");
        File other = new File("target").getAbsoluteFile();
        clickAndAnswer(panel, "Change", other, null);
        // Gives the chooser's answer time to reach the preference and the field.
        Thread.sleep(300);
        assertEquals(other.getPath(), prefs.get("chooser.tester.dir", ""));
        assertEquals(other.getPath(), TesterSequence.rootDirectoryTF.getText());
        // Puts the saved preference back.
        prefs.put("chooser.tester.dir", root);
    }

    @Test
    void pauseStopsThePlayingLoopAndResumeGoesOnFromThere() throws Exception {
        JPanel panel = sequence("loop", command("First", "TesterSequence.countBitErrors", "first", "/>")
            + command("DAC", "TesterSequence.setDac", "0|1", "/>")
            + command("Last", "TesterSequence.countBitErrors", "last", "/>"));
        click(panel, "Play");
        // Pause while the first command runs: it ends, and the next one doesn't start.
        waitFor(TesterSequence.textArea, "countBitErrors(first)");
        click(panel, "Pause");
        String paused = waitFor(TesterSequence.textArea, "OK|TesterSequence.countBitErrors");
        // Text unchanged 300 ms after the first OK: no next command started.
        Thread.sleep(300);
        assertEquals(paused, TesterSequence.textArea.getText());
        // Resume goes on with the second command, and Pause during the last one ends the run
        // there.
        click(panel, "Resume");
        String resumed = waitFor(TesterSequence.textArea, "countBitErrors(last)");
        click(panel, "Pause");
        // Resume went on from DAC and did not run the first command again.
        assertTrue(resumed.contains("OK|TesterSequence.setDac") && !resumed.contains("(first)"), resumed);
        Thread.sleep(800);
        // The run ended on the last command's OK line.
        assertTrue(TesterSequence.textArea.getText().endsWith("OK|TesterSequence.countBitErrors()\n"), TesterSequence.textArea.getText());
        assertTrue(!TesterSequence.textArea.getText().contains("(first)"), TesterSequence.textArea.getText());
    }

    @Test
    void testerCommandsWindowTalksToTheModuleTester() throws Exception {
        Container window = MuDaq.muDaq.testerJF.getContentPane();
        JTextField command = all(window, JTextField.class).get(0);
        JTextArea answers = all(window, JTextArea.class).get(0);
        // Flush first, so the HELLO reply gets the current cmdSeq.
        PdmdbModuleTester.readFlush();
        edt(() -> {
            command.setText("HELLO");
            command.postActionEvent();
        });
        // The reply is the last line: sequence number, then ACK_OK.
        assertTrue(answers.getText().endsWith(PdmdbModuleTester.cmdSeq + "|ACK_OK\n"), answers.getText());
        // The socket button asks for the socket and connects again.
        clickAndAnswer(window, "MTB socket...", null, "http://:7999");
        // Gives the reconnect time before the field's HELLO is sent again.
        Thread.sleep(300);
        edt(command::postActionEvent);
        assertTrue(answers.getText().endsWith(PdmdbModuleTester.cmdSeq + "|ACK_OK\n"), answers.getText());
    }

    @Test
    void bitflipCountsAreReadAsHex() throws Exception {
        // gbt.2 is DTM 0's GBTX 0: its header byte, then a count a link.
        preset(MuDaq.status.getBaseAddress(), 2 * 16 + 1, 0x08, 0x10, 0xff);
        // Gives testDirectory, so the summary path is read after this call.
        TesterSequence.prepareTests(null);
        Path summary = TesterSequence.testDirectory.resolve("TestSummary.xml");
        TesterSequence.bitflipSummary(null);
        TesterSequence.endOfTests(null);
        assertTrue(Files.readString(summary).contains("<gbtx dtm=\"0\" gbtx=\"0\" flips=\"8,16,255,0,0,0,0,0,0,0,0,0,0,0\" />"));
    }

    @Test
    void configureMasterLinkChecksA5ThenTheIdleState() throws Exception {
        // The stand-in gives every IC read the same reply byte.
        clear(MuDaq.muDaq.gbtx.rxBaseAddress, 16);
        // Byte 7 of the reply holds the value checked against a5, so 0x18 fails with a5!=18.
        preset(MuDaq.muDaq.gbtx.rxBaseAddress, 7, 0x18);
        assertEquals("FAIL|TesterSequence.configureMasterLink()|a5!=18", TesterSequence.configureMasterLink(new String[] {"ic"}));
        preset(MuDaq.muDaq.gbtx.rxBaseAddress, 7, 0xa5);
        // With a5 the first check passes and the FSM state 25 fails as NOT_IDLE.
        assertEquals("FAIL|TesterSequence.configureMasterLink()|NOT_IDLE|FSM=25", TesterSequence.configureMasterLink(new String[] {"ic"}));
    }

    @Test
    void postProcessorListsEachSectionOfATestSummary() throws Exception {
        TesterSequence.prepareTests(null);
        Path summary = TesterSequence.testDirectory.resolve("TestSummary.xml");
        TesterSequence.xml("<index testerModule=\"tcm\" code=\"4RXCAMDBTC0001\" directory=\"d\" />\n");
        TesterSequence.xml("<dtm testerModule=\"dtm0\" gbtx0Id=\"0x1\" gbtx0State=\"idle\" gbtx1Id=\"0x2\" gbtx1State=\"idle\" />\n");
        TesterSequence.xml("<dac id=\"dac0\" mean=\"1.00\" rms=\"0.00\" timestamp=\"t\"/>\n<spi>\n  <ss index=\"3\" toggles=\"12\" clocks=\"40\" />\n</spi>\n");
        clear(MuDaq.muDaq.gbtx.rxBaseAddress, 16);
        preset(MuDaq.muDaq.gbtx.rxBaseAddress, 7, 0xa5);
        // Adds the TCM line expected below: gbtxId 000000a5, gbtxState 25.
        TesterSequence.configureMasterLink(new String[] {"ic"});
        List<String> clocks = new ArrayList<>(List.of("1", "ACK_OK"));
        // Reply "1", "ACK_OK", then 17 values: TCM_CLK0 to TCM_CLK5 at 40.08 and OTHER6 to OTHER16
        // at 0.
        for (int i = 0; i < 17; i++) {
            clocks.add(i < 6 ? "TCM_CLK" + i + "=40.08" : "OTHER" + i + "=0");
        }
        // A reply with no clock values throws.
        assertThrows(RuntimeException.class, () -> TesterSequence.clockSummary(new String[] {"1", "ACK_OK"}));
        TesterSequence.clockSummary(clocks.toArray(new String[0]));
        // "TCM:I1V5=0.5,I2V5=0.7" becomes testerModule="tcm" i1v5="0.5" i2v5="0.7".
        TesterSequence.powerSummary(new String[] {"1", "ACK_OK", "TCM:I1V5=0.5,I2V5=0.7", "DTM0:I1V5=0.4,I2V5=0.6", "x", "x", "x"});
        // Every conversion reads 0x123 (the third frame of each ADC read).
        preset(MasterLinkTest.RX, 2 * 16 + 6, 0x01, 0x23, 0, 0);
        // Every sample reads 0x123 = 291, so adc31 gets mean 291.00 and rms 0.00.
        TesterSequence.getAdc(new String[] {"2", "0", "0", "1", "0", "false"});
        preset(DrpPanel.staticThis.deppBase, 0x29e, 0, 0, 0, 1, 1, 0);
        TesterSequence.doEyeScan(new String[] {"3", "0", "0"});
        TesterSequence.endOfTests(null);

        PdmdbPostProcessor.main(new String[] {summary.toString()});
        // reduce((a, b) -> b) keeps the last visible PdmdbPostProcessor frame that getFrames
        // lists.
        JFrame frame = (JFrame) java.util.Arrays.stream(Frame.getFrames()).filter(f -> f.getTitle().equals("PdmdbPostProcessor") && f.isVisible())
            .reduce((a, b) -> b).orElseThrow();
        JTextArea text = all(frame.getContentPane(), JTextArea.class).get(0);
        String[][] sections = {{"ID", "testerModule=\"tcm\" code=\"4RXCAMDBTC0001\" directory=\"d\" \n"},
            {"TCM", "testerModule=\"tcm\" gbtxId=\"000000a5\" gbtxState=\"25\" \n"},
            {"DTM", "testerModule=\"dtm0\" gbtx0Id=\"0x1\" gbtx0State=\"idle\" gbtx1Id=\"0x2\" gbtx1State=\"idle\" \n"},
            {"Power", "testerModule=\"tcm\" i1v5=\"0.5\" i2v5=\"0.7\" \ntesterModule=\"dtm0\" i1v5=\"0.4\" i2v5=\"0.6\" \n"},
            {"Clocks", "id=\"tcm_clk0\" frequency=\"40.08\" \n"},
            {"ADC", "id=\"adc31\" mean=\"291.00\" rms=\"0.00\" \n"},
            {"DAC", "id=\"dac0\" mean=\"1.00\" rms=\"0.00\" \n"},
            {"SPI", "index=\"3\" toggles=\"12\" clocks=\"40\" \n"},
            {"Links", "id=\"eye3\" binsWithoutErrors=\"1024\" \n"}};
        for (String[] s : sections) {
            click(frame.getContentPane(), s[0]);
            // Start or end, since a section such as Power holds more than one line.
            assertTrue(text.getText().startsWith(s[1]) || text.getText().endsWith(s[1]), s[0] + ": " + text.getText());
        }
        // Hidden, so a later run's lookup only finds its own visible frame.
        edt(() -> frame.setVisible(false));
    }
}
