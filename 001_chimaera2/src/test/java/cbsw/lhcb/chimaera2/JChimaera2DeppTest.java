/*
 * Builds the board window the way main does, against a JniAdeptDepp opened with "no-presets", and
 * checks the register tables, the PHY status panel and MIIM register access by presetting and
 * reading the device's memory. build runs before each test, so each test gets its own device and
 * window and no writes carry over between tests. The last two tests instead start main in a
 * separate JVM through run, and judge it by its printed output and exit code.
 */
package cbsw.lhcb.chimaera2;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import cbsw.adept.JniAdeptDepp;

import java.awt.Color;
import java.awt.Component;
import java.awt.Container;
import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextArea;
import javax.swing.SwingUtilities;
import javax.xml.bind.JAXBContext;
import javax.xml.bind.Unmarshaller;
import javax.xml.bind.helpers.DefaultValidationEventHandler;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/**
 * The board window as main builds it: the shipped chimaera2-v1.xml unmarshalled, init with the
 * stand-in device, makePanel.
 */
class JChimaera2DeppTest {

    /**
     * The device under the board object; tests write to and read from it directly, to feed what
     * the board code reads and to see what it wrote.
     */
    JniAdeptDepp depp;
    JChimaera2Depp chimaera;
    JPanel panel;

    @BeforeEach
    void build() throws Exception {
        depp = new JniAdeptDepp("no-presets");
        depp.open();
        // With DefaultValidationEventHandler, an error in the XML ends unmarshalling with an
        // exception instead of being passed over.
        Unmarshaller unmrs = JAXBContext.newInstance(JChimaera2Depp.class).createUnmarshaller();
        unmrs.setEventHandler(new DefaultValidationEventHandler());
        // The path is relative, so the shipped XML is read from the directory the tests run in.
        chimaera = (JChimaera2Depp) unmrs.unmarshal(new File("chimaera2-v1.xml"));
        // init gets the device before makePanel runs, in the same order as main.
        chimaera.init(depp);
        // invokeAndWait builds the Swing components on the event thread, and panel is assigned
        // before any test body starts.
        SwingUtilities.invokeAndWait(() -> panel = chimaera.makePanel("v1"));
    }

    /**
     * Collects matches depth-first, each parent before its children and in component order; the
     * index-based lookups in the tests depend on this order.
     */
    static <T extends Component> List<T> all(Container c, Class<T> type) {
        List<T> list = new ArrayList<>();
        for (Component child : c.getComponents()) {
            if (type.isInstance(child)) {
                list.add(type.cast(child));
            }
            // Every Swing component is a Container, so the search also looks inside components
            // that already matched.
            if (child instanceof Container) {
                list.addAll(all((Container) child, type));
            }
        }
        return list;
    }

    static JButton button(Container c, String text, int index) {
        // Returns the index-th button whose text is exactly text; it throws
        // IndexOutOfBoundsException when there are fewer such buttons.
        return all(c, JButton.class).stream().filter(b -> b.getText().equals(text)).toList().get(index);
    }

    /** The MIIM data register, low byte first, as the stand-in returns it for every register. */
    void phy(int value) throws Exception {
        // Writes offset 0 of register baseAddress + 2, low byte first; for example, 0x1004 is
        // stored as 04 10.
        depp.put(chimaera.miim.baseAddress + 2, 0, new byte[] {(byte) value, (byte) (value >> 8)});
    }

    String mode() {
        // The first label in traversal order is taken to be the requested-mode line.
        return all(panel, JLabel.class).get(0).getText();
    }

    Color lamp(String text) {
        // A lamp is a button whose background shows its state: green when lit, lightGray when off.
        return button(panel, text, 0).getBackground();
    }

    @Test
    void startShowsTablesAndPhyPanelWhoseTimerFollowsTheDevice() throws Exception {
        // The two register tables are the panel's only text areas.
        assertEquals(2, all(panel, JTextArea.class).size());
        assertEquals("Requested mode: Unknown", mode());
        // Every MIIM register reads 0x1004: control bit 12 (auto-negotiation) gives Auto, and
        // status bit 2 (link) lights Link.
        phy(0x1004);
        // No update call is made here; the 1.6 s wait relies on the panel's own timer reading the
        // device.
        Thread.sleep(1600);
        assertEquals("Requested mode: Auto", mode());
        assertEquals(Color.green, lamp("Link"));
    }

    @Test
    void registerTablesReadWhatTheDeviceHoldsAndWriteEditsBack() throws Exception {
        JTextArea control = all(panel, JTextArea.class).get(0);
        // The device's bytes 12 ab at address 0 should show up as the first bytes of the first
        // table after Read.
        depp.put(0, 0, new byte[] {0x12, (byte) 0xab});
        SwingUtilities.invokeAndWait(() -> button(panel, "Read", 0).doClick());
        assertTrue(control.getText().startsWith("12 ab 00"), control.getText());
        SwingUtilities.invokeAndWait(() -> {
            // The edit and Write run in one event-thread task, so Write sends the edited text.
            control.setText(control.getText().replaceFirst("12 ab", "34 cd"));
            button(panel, "Write", 0).doClick();
        });
        byte[] back = new byte[2];
        depp.get(0, 0, back);
        assertArrayEquals(new byte[] {0x34, (byte) 0xcd}, back);
    }

    @Test
    void phyStatusShowsRequestedModeAndIndicators() throws Exception {
        // Manual, full duplex: speed bits msb (0.6) and lsb (0.13) give the rate.
        int[][] cases = {{0x0140, 0}, {0x2100, 1}, {0x2040, 2}, {0x0000, 3}};
        String[] texts = {"Full duplex, 1000Mb/s", "Full duplex, 100Mb/s", "Half duplex, Reserved", "Half duplex, 10Mb/s"};
        for (int[] c : cases) {
            phy(c[0]);
            // update is called directly, so the labels change at once and the timer is not waited
            // on.
            SwingUtilities.invokeAndWait(chimaera.miim::update);
            assertEquals("Requested mode: " + texts[c[1]], mode());
        }
        // Status register bits 3-6: duplex, 10, 100, 1000; link is 1.2.
        phy(0x0008 | 0x0020);
        SwingUtilities.invokeAndWait(chimaera.miim::update);
        assertEquals(Color.lightGray, lamp("Link"));
        assertEquals(Color.green, lamp("Full Duplex"));
        assertEquals(Color.lightGray, lamp("Half Duplex"));
        assertEquals(Color.green, lamp("100Base-TX"));
        assertEquals(Color.lightGray, lamp("10Base-T"));
        assertEquals(Color.lightGray, lamp("1000Base-T"));
        // Bits 4 and 6 light 10 and 1000, and with bit 3 clear the Half Duplex lamp comes on.
        phy(0x0010 | 0x0040);
        SwingUtilities.invokeAndWait(chimaera.miim::update);
        assertEquals(Color.green, lamp("Half Duplex"));
        assertEquals(Color.green, lamp("10Base-T"));
        assertEquals(Color.green, lamp("1000Base-T"));
    }

    @Test
    void miimWriteAndReadRegisterGoThroughAddressAndDataRegisters() throws Exception {
        int base = chimaera.miim.baseAddress;
        // Register 0x85 ends up as 0x0a in the address register and 0x01 in the next one; the data
        // goes to base + 2 as 34 12, low byte first.
        chimaera.miim.writeRegister(0x85, 0x1234);
        byte[] b = new byte[2];
        depp.get(base, 0, b);
        assertEquals(0x0a, b[0]);
        depp.get(base + 1, 0, b);
        assertEquals(0x01, b[0]);
        depp.get(base + 2, 0, b);
        assertArrayEquals(new byte[] {0x34, 0x12}, b);
        // readRegister gives the data register as four hex digits with no prefix.
        assertEquals("1234", chimaera.miim.readRegister(0x85));
    }

    /** Runs mainClass of this module in a JVM of its own, the test classes patched in. */
    static String run(String mainClass, String... properties) throws Exception {
        // The child uses the same Java installation, and its preferences are rooted under
        // target/prefs, so a run doesn't write to the user's own tree.
        List<String> command = new ArrayList<>(List.of(new File(System.getProperty("java.home"), "bin/java").getPath(),
            "-Djava.util.prefs.userRoot=" + new File("target/prefs").getAbsolutePath()));
        command.addAll(List.of(properties));
        // The module path is taken from the test JVM; --patch-module adds target/test-classes to
        // the module, so ExitProbe can be started inside it.
        command.addAll(List.of("-p", System.getProperty("jdk.module.path"), "--patch-module",
            "cbsw.lhcb.chimaera=target/test-classes", "-m", "cbsw.lhcb.chimaera/cbsw.lhcb.chimaera2." + mainClass));
        // stderr is merged into stdout, so the returned text holds both.
        Process p = new ProcessBuilder(command).redirectErrorStream(true).start();
        // Fails if the child is still running after 60 s; the exit code must then be 0.
        assertTrue(p.waitFor(60, TimeUnit.SECONDS));
        assertEquals(0, p.exitValue());
        return new String(p.getInputStream().readAllBytes());
    }

    @Test
    void withoutDeviceMainSaysSoAndExits() throws Exception {
        // With no adept.device property given, main finds no device, prints this line and exits
        // normally.
        assertTrue(run("JChimaera2Depp").contains("No connected device found. Exiting..."));
    }

    @Test
    void mainMenuExitEndsTheProgram() throws Exception {
        String out = run("ExitProbe", "-Dadept.device=v1,no-presets");
        assertTrue(out.contains("Started: true Main"), out);
        // ExitProbe prints "Still running" only if the JVM is still alive 5 s after Exit was
        // clicked.
        assertTrue(!out.contains("Still running"), out);
    }
}
