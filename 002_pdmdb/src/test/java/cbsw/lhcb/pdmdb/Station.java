/*
 * Builds the application once for the whole test run and provides the helpers the tests share. get
 * first starts TesterTester on a daemon thread and waits for its server channel. It then points
 * the station at port 7999 and the data root and builds the frame on the event thread. Only after
 * get has run is depp set, which read, preset and clear need. The other helpers find components by
 * type or button text, click and edit on the event thread, capture System.out, answer modal
 * dialogs, and run a main class in a JVM of its own.
 */
package cbsw.lhcb.pdmdb;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import cbsw.adept.JniAdeptDepp;
import cbsw.gui.GuiJPanel;

import java.awt.Component;
import java.awt.Container;
import java.awt.Window;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;
import java.util.prefs.Preferences;

import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JFileChooser;
import javax.swing.JFrame;
import javax.swing.JOptionPane;
import javax.swing.SwingUtilities;

/**
 * The station as JPDMDBDepp.main builds it, once for all the tests of a run: TesterTester
 * listening on port 7999 first, the stand-in device, the test data under target/.
 */
class Station {
    static JPDMDBDepp station;
    static JFrame mainFrame;
    static JniAdeptDepp depp;
    /**
     * The same preferences node the application reads, so values the tests put here change what it
     * does.
     */
    static Preferences prefs = Preferences.userNodeForPackage(JPDMDBDepp.class).node("JPDMDBDepp");
    static Path dataRoot = Path.of("target", "ModuleTestData").toAbsolutePath();

    /**
     * Synchronized, so concurrent first calls build only one station.
     */
    static synchronized JPDMDBDepp get() throws Exception {
        if (station == null) {
            Thread tester = new Thread(() -> TesterTester.main(new String[0]));
            tester.setDaemon(true);
            tester.start();
            // Waits for the socket before the station is built, so the station finds port 7999
            // listening.
            while (TesterTester.serverSocketChannel == null) {
                Thread.sleep(10);
            }
            // The device property and preferences are set before the station is constructed, which
            // is when they are read.
            System.setProperty("adept.device", "PDMDB,target/no-presets");
            prefs.put("mtb.socket", "http://:7999");
            prefs.put("chooser.tester.dir", dataRoot.toString());
            SwingUtilities.invokeAndWait(() -> {
                station = new JPDMDBDepp();
                mainFrame = GuiJPanel.makeFrame(station.makePanel(), "JPDMDBDepp");
                mainFrame.getJMenuBar().add(station.makeMainMenu("Main"));
                mainFrame.pack();
            });
            // The device handle exists only once the station has been constructed.
            depp = JniAdeptDepp.depp;
        }
        return station;
    }

    /**
     * Depth-first in component order, including nested containers. Callers that take get(0) or
     * get(1) depend on this order.
     */
    static <T extends Component> List<T> all(Container c, Class<T> type) {
        List<T> list = new ArrayList<>();
        for (Component child : c.getComponents()) {
            if (type.isInstance(child)) {
                list.add(type.cast(child));
            }
            if (child instanceof Container) {
                list.addAll(all((Container) child, type));
            }
        }
        return list;
    }

    static JButton button(Container c, String text) {
        return all(c, JButton.class).stream().filter(b -> text.equals(b.getText())).findFirst().orElseThrow();
    }

    static void click(Container c, String text) throws Exception {
        JButton b = button(c, text);
        // invokeAndWait returns only when the action has finished. An exception thrown by the
        // action comes back wrapped, with the original as its cause.
        SwingUtilities.invokeAndWait(b::doClick);
    }

    static void edt(Runnable r) throws Exception {
        SwingUtilities.invokeAndWait(r);
    }

    static byte[] read(int base, int offset, int length) throws Exception {
        byte[] b = new byte[length];
        depp.get(base, offset, b);
        return b;
    }

    static void preset(int base, int offset, int... values) throws Exception {
        byte[] b = new byte[values.length];
        for (int i = 0; i < b.length; i++) {
            // Values are cut to their low 8 bits; for example, 0x3e8 would become 0xe8.
            b[i] = (byte) values[i];
        }
        depp.put(base, offset, b);
    }

    /** Clears a block of the device. */
    static void clear(int base, int length) throws Exception {
        // Zeroes length bytes starting at offset 0 of the block.
        depp.put(base, 0, new byte[length]);
    }

    interface Action {
        void run() throws Exception;
    }

    /** What r prints on System.out. */
    static String out(Action r) throws Exception {
        PrintStream old = System.out;
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        System.setOut(new PrintStream(bytes, true));
        try {
            r.run();
        } finally {
            // System.out is restored even when r throws.
            System.setOut(old);
        }
        return bytes.toString();
    }

    /** Clicks the button, whose action opens a modal dialog, and answers that dialog. */
    static void clickAndAnswer(Container c, String text, File file, String input) throws Exception {
        JButton b = button(c, text);
        // invokeLater is used because a modal dialog blocks the event thread until it is answered,
        // and invokeAndWait would never return.
        SwingUtilities.invokeLater(b::doClick);
        answer(file, input);
    }

    /** Approves file in the file chooser that shows, or gives input to the input dialog. */
    static void answer(File file, String input) throws Exception {
        // Polls every 20 ms for at most 10 seconds. A file chooser is answered in preference to an
        // option pane in the same dialog.
        long end = System.currentTimeMillis() + 10000;
        while (System.currentTimeMillis() < end) {
            for (Window w : Window.getWindows()) {
                if (w instanceof JDialog && w.isShowing()) {
                    List<JFileChooser> choosers = all((Container) w, JFileChooser.class);
                    List<JOptionPane> panes = all((Container) w, JOptionPane.class);
                    if (!choosers.isEmpty()) {
                        edt(() -> {
                            choosers.get(0).setSelectedFile(file);
                            choosers.get(0).approveSelection();
                        });
                        return;
                    }
                    if (!panes.isEmpty()) {
                        edt(() -> {
                            panes.get(0).setInputValue(input);
                            // The input value is set and the dialog disposed without pressing any
                            // of its buttons.
                            w.dispose();
                        });
                        return;
                    }
                }
            }
            Thread.sleep(20);
        }
        throw new AssertionError("no dialog showed");
    }

    /** Runs mainClass of this module in a JVM of its own, the test classes patched in. */
    static String run(String mainClass, String... properties) throws Exception {
        // The child JVM keeps its preferences under target/prefs, apart from this run's.
        List<String> command = new ArrayList<>(List.of(new File(System.getProperty("java.home"), "bin/java").getPath(),
            "-Djava.util.prefs.userRoot=" + new File("target/prefs").getAbsolutePath()));
        command.addAll(List.of(properties));
        // Reuses this JVM's module path and patches the test classes into the module.
        command.addAll(List.of("-p", System.getProperty("jdk.module.path"), "--patch-module",
            "cbsw.lhcb.pdmdb=target/test-classes", "-m", "cbsw.lhcb.pdmdb/cbsw.lhcb.pdmdb." + mainClass));
        Process p = new ProcessBuilder(command).redirectErrorStream(true).start();
        // Fails unless the child exits with 0 within 60 seconds. Its output, with stderr merged
        // in, is read after it exits.
        assertTrue(p.waitFor(60, TimeUnit.SECONDS));
        assertEquals(0, p.exitValue());
        return new String(p.getInputStream().readAllBytes());
    }
}
