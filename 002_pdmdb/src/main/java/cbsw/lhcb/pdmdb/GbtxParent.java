/*
 * Keeps an editable GBTx register image in csrBitSet, loaded from a configuration file named in
 * the preferences, and moves it to and from the device through the byte-offset put/get overloads.
 * setName loads the file and derives the lists of active eGroups, ePorts and phase-shifter clocks,
 * which the reset, ePLL and training sequences use as register-name prefixes. The macro methods
 * and set() change only the in-memory image, while put(name, value) changes the image and writes
 * the affected bytes at once. configure writes the whole image and resets. readConfiguration fills
 * rdBitSet, which showStatus, Decode and verify depend on, so it must run before them.
 */
package cbsw.lhcb.pdmdb;

import cbsw.Cbsw;
import cbsw.Io;
import cbsw.RegisterDescriptor;
import cbsw.RegisterIo;

import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.BitSet;
import java.util.prefs.Preferences;
import java.util.stream.Collectors;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JPanel;
import javax.swing.JTextField;
import javax.swing.filechooser.FileNameExtensionFilter;
import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAttribute;

@XmlAccessorType(XmlAccessType.NONE)
abstract class GbtxParent implements Io {

    /**
     * Set to the GBTX node of this package's user preferences in both constructors, and replaced
     * by setPreferencesRoot.
     */
    Preferences prefs;

    @XmlAttribute (name = "txBaseAddress")
    int txBaseAddress;
    @XmlAttribute (name = "rxBaseAddress")
    int rxBaseAddress;
    /**
     * The XML attribute "id" fills this field.
     */
    @XmlAttribute (name = "id")
    int gbtx;
    @XmlAttribute (name = "mgt")
    int mgt;

    // interface variables
    RegisterIo io;

    /**
     * Used as the panel title and as the prefix of the "<name>.file-name" preference that selects
     * this instance's configuration file.
     */
    String name;

    private JTextField cfgTF;
    private JTextField puStateTF;
    private JComboBox<String> regNameCB;
    private JTextField regValueTF;
    JCheckBox gbldCB;
    /**
     * Raw 436-byte read-back from readConfiguration, of which verify compares the first 366 bytes
     * with the image.
     */
    byte[] gbtxReadBuf;

    /**
     * Register image in which bit n is bit n%8 of byte n/8 (BitSet.valueOf/toByteArray order). It
     * stays null until readConfigurationFile runs, so setName must come before any editing.
     */
    BitSet csrBitSet;
    /**
     * Bit view of gbtxReadBuf, and null until readConfiguration has run.
     */
    BitSet rdBitSet;

    /**
     * Rebuilt from the image on every readConfigurationFile call, and never filled anywhere else.
     */
    ArrayList<String> activeInEGroups;
    ArrayList<String> activeOutEGroups;
    ArrayList<String> activeEPorts;
    ArrayList<String> activePSClocks;

    /**
     * Addresses stay zero. The register image is not loaded until setName is called.
     */
    public GbtxParent() {
        prefs = Preferences.userNodeForPackage(GbtxParent.class).node("GBTX");
        activeInEGroups = new ArrayList<String>();
        activeOutEGroups = new ArrayList<String>();
        activeEPorts = new ArrayList<String>();
        activePSClocks = new ArrayList<String>();
    }

    public GbtxParent(int gbtx, int mgt, int txBaseAddress, int rxBaseAddress) {
        this.gbtx = gbtx;
        this.mgt = mgt;
        this.txBaseAddress = txBaseAddress;
        this.rxBaseAddress = rxBaseAddress;
        prefs = Preferences.userNodeForPackage(GbtxParent.class).node("GBTX");
        activeInEGroups = new ArrayList<String>();
        activeOutEGroups = new ArrayList<String>();
        activeEPorts = new ArrayList<String>();
        activePSClocks = new ArrayList<String>();
    }

    @Override
    public void init(RegisterIo io) {
        this.io = io;
    }

    @Override
    public void setPreferencesRoot(Preferences prefs) {
        this.prefs = prefs;
    }

    @Override
    public void setName(String name) {
        this.name = name;
        readConfigurationFile();
    }

    public abstract void reset();

    /**
     * Each row ends with a component placed with gridwidth REMAINDER, so the layout has a file
     * row, a register-set row, an action row and the status field. Every button calls back into
     * this object.
     */
    public JPanel makePanel() {
        JPanel panel = new JPanel();

        panel.setName(name);
        panel.setBorder(BorderFactory.createTitledBorder(name));
        panel.setLayout(new GridBagLayout());

        GridBagConstraints gc = new GridBagConstraints();
        gc.fill = GridBagConstraints.VERTICAL;
        gc.anchor = GridBagConstraints.CENTER;
        gc.insets = new Insets(1, 1, 1, 1);
        gc.weightx = 1.0;
        gc.weighty = 1.0;
        // This later BOTH setting replaces the VERTICAL fill set above, and it is the one that
        // takes effect.
        gc.fill = GridBagConstraints.BOTH;

        JButton button = new JButton("Save As...");
        // Writes the current in-memory image, including edits not yet sent to the device.
        button.addActionListener(e -> Gbtx.write(csrBitSet));
        gc.gridwidth = 1;
        panel.add(button, gc);
        button = new JButton("Choose file");
        button.addActionListener(e -> chooseConfigurationFile());
        gc.gridwidth = 1;
        panel.add(button, gc);
        Preferences preferences = Preferences.userNodeForPackage(GbtxParent.class).node("GBTX");
        cfgTF = new JTextField(preferences.get(name + ".file-name", "gbtx.gbt"));
        cfgTF.setEditable(false);
        gc.gridwidth = GridBagConstraints.REMAINDER;
        panel.add(cfgTF, gc);

        button = new JButton("Set");
        // The combo text goes to set(). Bracketed entries are macros, and any other text is a
        // regular expression matched against descriptor names.
        button.addActionListener(e -> set((String) regNameCB.getSelectedItem(), regValueTF.getText()));
        gc.gridwidth = 1;
        panel.add(button, gc);
        regNameCB = new JComboBox<>();
        regNameCB.setEditable(true);

        // Here "[0123456]" matches eGroups 0 to 6, so a single Set updates the config register of
        // all seven.
        regNameCB.addItem("eport\\.pa\\.[0123456]\\.config");
        regNameCB.addItem("eport\\.pa\\.[0123456]\\.reset");
        regNameCB.addItem("eport\\.pa\\.[0123456]\\.[04]\\.phase");
        regNameCB.addItem("[bypassXpll]");
        regNameCB.addItem("[enableXpll]");

        regNameCB.addItem("[minimal]");
        regNameCB.addItem("[setGbld]");
        regNameCB.addItem("[ecEport]");
        regNameCB.addItem("[clear]");
        gc.gridwidth = 1;
        panel.add(regNameCB, gc);
        regValueTF = new JTextField("0");
        gc.gridwidth = GridBagConstraints.REMAINDER;
        panel.add(regValueTF, gc);

        button = new JButton("Reset");
        button.addActionListener(e -> reset());
        gc.gridwidth = 1;
        panel.add(button, gc);
        button = new JButton("Configure");
        button.addActionListener(e -> configure());
        gc.gridwidth = 1;
        panel.add(button, gc);
        gbldCB = new JCheckBox("GBLD", false);
        gc.gridwidth = 1;
        panel.add(gbldCB, gc);
        button = new JButton("Decode");
        // Decodes the last read-back, so Verify (which reads the device) must have run at least
        // once.
        button.addActionListener(e -> Gbtx.decode(rdBitSet));
        gc.gridwidth = 1;
        panel.add(button, gc);
        button = new JButton("Verify");
        button.addActionListener(e -> verify());
        gc.gridwidth = GridBagConstraints.REMAINDER;
        panel.add(button, gc);

        // Filled by showStatus, which therefore needs this panel to exist.
        puStateTF = new JTextField(10);
        puStateTF.setEditable(false);
        gc.gridwidth = GridBagConstraints.REMAINDER;
        panel.add(puStateTF, gc);

        return panel;
    }

    /**
     * Puts the value into the image first, and then writes only the bytes that hold the register
     * to the device.
     */
    public void put(String name, String value) {
        RegisterDescriptor descriptor = Gbtx.map.get(name);
        descriptor.set(csrBitSet, value);

        String s = descriptor.getOffset();
        /* GBTx registers can be spread over several bytes. The offset(s) is a comma
         * separated list of bit offsets.
         */
        String[] s1 = s.split(",");
        for (String s2 : s1) {
            int bitOffset = Integer.valueOf(s2);
            byte[] data = descriptor.getBytes(csrBitSet, bitOffset);
            try {
                put(bitOffset / 8, data);
            } catch (Exception e) {
                // Any failure is rethrown unchecked, and only the text of the cause is kept.
                throw new RuntimeException("GbtxParent.put(): " + e);
            }
        }
    }

    /**
     * Reads the register straight from the device, not from the image, and returns it as hex with
     * the most significant byte first. If a register is split over several offsets, only the part
     * at the first offset is read.
     */
    public String get(String regName) {
        RegisterDescriptor descriptor = Gbtx.map.get(regName);
        String s = descriptor.getOffset();
        // get the first offset only
        int bitOffset = Integer.valueOf(s.split(",")[0]);
        int bitLength = descriptor.getLength();
        int byteOffset = bitOffset / 8;
        // This counts the bytes the bit span touches. For example, bitOffset 10 and length 12 give
        // (21/8) - (10/8) + 1 = 2 bytes starting at byte 1.
        int byteLength = (bitOffset + bitLength - 1)/8 - bitOffset/8 + 1;
        byte[] buf = new byte[byteLength];
        try {
            get(byteOffset, buf);
        } catch (Exception e) {
            throw new RuntimeException("GbtxParent.get(): " + e);
        }
        // Get relative bit offset 
        int relBitOffset = bitOffset - 8*byteOffset;
        // Continuing the example, relBitOffset = 10 - 8 = 2, so bits 2 to 13 of the two bytes are
        // taken.
        BitSet bits = BitSet.valueOf(buf).get(relBitOffset, relBitOffset + bitLength);
        StringBuffer sb = new StringBuffer();
        // copyOfRange pads with zeros because toByteArray drops trailing zero bytes, so a 12-bit
        // zero still gives "0000". insert(0) reverses the little-endian byte order, and %02x
        // prints a negative byte as two unsigned digits.
        for(byte b : Arrays.copyOfRange(bits.toByteArray(), 0, (bitLength + 7)/8 ))
        	sb.insert(0, String.format("%02x", b));

        return sb.toString();
    }

    // complex set
    public void set(String regName, String value) {
        if (regName.equals("[bypassXpll]")) {
            bypassXpll();
        } else if (regName.equals("[enableXpll]")) {
            enableXpll();
        } else if (regName.equals("[minimal]")) {
            minimal();
        } else if (regName.equals("[setGbld]")) {
            setGbld();
        } else if (regName.equals("[ecEport]")) {
            ecEport();
        } else if (regName.equals("[clear]")) {
            // Sets every bit of the image to zero.
            csrBitSet.clear();
        } else {
            System.err.println(regName);
            Gbtx.descriptors.stream().filter(x -> x.getName().matches(regName)).collect(Collectors.toList())
            .forEach(x -> x.put(csrBitSet, value, this));
        }
    }

    /**
     * Writes a fixed set of GBLD values into the image only.
     */
    public void setGbld() {
        Gbtx.get("gbld.slave-address").set(csrBitSet, "7E");
        Gbtx.get("gbld.control").set(csrBitSet, "87");
        Gbtx.get("gbld.pre-emphasis.width").set(csrBitSet, "2");
        Gbtx.get("gbld.modulation-current").set(csrBitSet, "20");
        Gbtx.get("gbld.bias-current").set(csrBitSet, "20");
        Gbtx.get("gbld.pre-emphasis.rising-height").set(csrBitSet, "8");
        Gbtx.get("gbld.pre-emphasis.falling-height").set(csrBitSet, "8");
        Gbtx.get("gbld.pre-emphasis.mask").set(csrBitSet, "3");
        Gbtx.get("gbld.modulation-current.mask").set(csrBitSet, "3F");
        Gbtx.get("gbld.bias-current.mask").set(csrBitSet, "FF");
        Gbtx.get("gbld.pre-driver.bias").set(csrBitSet, "4");
    }

    /**
     * Differs from bypassXpll in turning the XPLL and its phase detector on, using cp "B" and
     * leaving frequency-trim unchanged.
     */
    public void enableXpll() {
        Gbtx.get("xpll.enable").set(csrBitSet, true);
        Gbtx.get("xpll.phase-detector.enable").set(csrBitSet, true);
        Gbtx.get("xpll.auto-restart.enable").set(csrBitSet, false);
        Gbtx.get("xpll.control-override").set(csrBitSet, true);
        Gbtx.get("xpll.gm-select").set(csrBitSet, "A");
        Gbtx.get("xpll.cp").set(csrBitSet, "B");
        Gbtx.get("cm.refclk.select").set(csrBitSet, "1");
    }

    /**
     * Turns the XPLL and its phase detector off, sets frequency-trim to "5D" and cp to "0", and
     * keeps the control override and reference-clock selection.
     */
    public void bypassXpll() {
        Gbtx.get("xpll.enable").set(csrBitSet, false);
        Gbtx.get("xpll.phase-detector.enable").set(csrBitSet, false);
        Gbtx.get("xpll.auto-restart.enable").set(csrBitSet, false);
        Gbtx.get("xpll.control-override").set(csrBitSet, true);
        Gbtx.get("xpll.frequency-trim").set(csrBitSet, "5D");
        Gbtx.get("xpll.gm-select").set(csrBitSet, "A");
        Gbtx.get("xpll.cp").set(csrBitSet, "0");
        Gbtx.get("cm.refclk.select").set(csrBitSet, "1");
    }

    /**
     * The image is cleared first, so only these settings and those added by ecEport remain.
     */
    public void minimal() {
        csrBitSet.clear();
        Gbtx.get("watchdog.enable").set(csrBitSet, true);
        Gbtx.get("watchdog.startup-timeout-enable").set(csrBitSet, true);
        Gbtx.get("xpll.control-override").set(csrBitSet, true);
        Gbtx.get("xpll.frequency-trim").set(csrBitSet, "5D");
        Gbtx.get("xpll.gm-select").set(csrBitSet, "A");
        Gbtx.get("cm.refclk.select").set(csrBitSet, "1");
        Gbtx.get("serialiser.lock-time").set(csrBitSet, "6");
        Gbtx.get("serialiser.unlock-time").set(csrBitSet, "3");
        Gbtx.get("serialiser.current").set(csrBitSet, "8");
        Gbtx.get("serialiser.resistor").set(csrBitSet, "2");
        Gbtx.get("tx.select-positive-edge").set(csrBitSet, "1");
        Gbtx.get("deserialiser.resistor").set(csrBitSet, "d");
        Gbtx.get("rx.valid-headers").set(csrBitSet, "f");
        Gbtx.get("rx.max-invalid-headers").set(csrBitSet, "4");
        Gbtx.get("rx.min-valid-headers").set(csrBitSet, "8");
        Gbtx.get("rx.select-i1").set(csrBitSet, "2");
        Gbtx.get("rx.frequency-detector").set(csrBitSet, "2");
        Gbtx.get("rx.phase-detector").set(csrBitSet, "4");
        Gbtx.get("rx.switch.0").set(csrBitSet, "1");
        Gbtx.get("rx.switch.1").set(csrBitSet, "1");
        Gbtx.get("rx.switch.2").set(csrBitSet, "1");
        Gbtx.get("tx.switch.0").set(csrBitSet, "1");
        Gbtx.get("tx.switch.1").set(csrBitSet, "1");
        Gbtx.get("tx.switch.2").set(csrBitSet, "1");
        Gbtx.get("efuse.update.enable").set(csrBitSet, "1");

        // Runs after the clear, so the EC ePort settings are added to the minimal image.
        ecEport();
    }

    public void ecEport() {
        Gbtx.get("eport.pa.ec.config").set(csrBitSet, "d");
        Gbtx.get("eport.pa.ec.enable").set(csrBitSet, "1");
        Gbtx.get("eport.pa.ec.termination").set(csrBitSet, "1");
        Gbtx.get("eport.pa.coarse-lock").set(csrBitSet, "1");
        Gbtx.get("eport.ec.mode").set(csrBitSet, "1");
    }

    /**
     * Saves both the chosen directory and the file path in the GBTX node, then reloads the image,
     * which replaces any unsaved edits.
     */
    public void chooseConfigurationFile() {
        Preferences preferences = Preferences.userNodeForPackage(GbtxParent.class).node("GBTX");
        File file = Cbsw
                .chooseFile(preferences.get("chooser.gbtx.dir", "."),
                        new FileNameExtensionFilter("GBTX config files (GBT)", "gbt"));
        preferences.put("chooser.gbtx.dir", file.getParent());
        preferences.put(name + ".file-name", file.getAbsolutePath());
        cfgTF.setText(preferences.get(name + ".file-name", "gbtx.gbt"));
        readConfigurationFile();
    }

    /**
     * Loads the image and derives the active lists by comparing strings, so the exact text the
     * descriptors return (for example "00", "01", "0f") decides what counts as active.
     */
    public void readConfigurationFile() {
        Preferences preferences = Preferences.userNodeForPackage(GbtxParent.class).node("GBTX");
        System.err.println("GbtxParent.readConfigurationFile(): " + preferences.get(name + ".file-name", "gbtx.gbt"));
        csrBitSet = Gbtx.read(preferences.get(name + ".file-name", "gbtx.gbt"));

        // create arrays of active ports
        activeInEGroups.clear();
        // Input eGroups 0 to 6 count as active when their rate is anything other than "00".
        for (int i = 0; i < 7; i++) {
            String s = "eport.pa." + i;
            if (!Gbtx.get(s + ".rate").get(csrBitSet).equals("00")) activeInEGroups.add(s);
        }
        for (String s : activeInEGroups)
            System.err.println("GbtxParent.readConfigurationFile(): Input eGroup " + s + " is active");

        activeOutEGroups.clear();
        // Output eGroups 0 to 4 follow the same rate rule.
        for (int i = 0; i < 5; i++) {
            String s = "eport." + i;
            if (!Gbtx.get(s + ".rate").get(csrBitSet).equals("00")) activeOutEGroups.add(s);
        }
        for (String s : activeOutEGroups)
            System.err.println("GbtxParent.readConfigurationFile(): Output eGroup " + s + " is active");

        activeEPorts.clear();

        // All 7 × 8 = 56 ePorts are checked, and each one counts as active only when its enable
        // reads exactly "01".
        for (int i = 0; i < 7; i++) {
            for (int j = 0; j < 8; j++) {
                String s = "eport.pa." + i + "." + j;
                if (Gbtx.get(s + ".enable").get(csrBitSet).equals("01")) activeEPorts.add(s);
            }
        }
        for (String s : activeEPorts)
            System.err.println("GbtxParent.readConfigurationFile(): ePort " + s + " is active");

        activePSClocks.clear();
        // Phase-shifter clocks 0 to 7 count as active when their cset is anything other than "0f".
        for (int i = 0; i < 8; i++) {
            String s = "ps." + i;
            if (!Gbtx.get(s + ".cset").get(csrBitSet).equals("0f")) activePSClocks.add(s);
        }
        for (String s : activePSClocks)
            System.err.println("GbtxParent.readConfigurationFile(): PS clock " + s + " is active");
    }

    /**
     * Reads from rdBitSet, so readConfiguration must come first, and it writes into puStateTF, so
     * makePanel must have run. The state value is parsed as hex, and an index outside fsmStates
     * gives "Unknown".
     */
    public String showStatus() {
        // get PU FSM state
        int currState = Integer.parseInt(Gbtx.get("powerup-fsm-state").get(rdBitSet), 16);
        String state;
        try {
            state = Gbtx.fsmStates.get(currState);
        } catch (IndexOutOfBoundsException e) {
            state = "Unknown";
            System.err.println("GbtxParent.showStatus: Unknown state " + currState);
        }
        // get serialNumber
        String serialNumber = Gbtx.get("fuse.serial").get(rdBitSet);
        // get XPLL status
        String xPllLock = Gbtx.get("xpll.locked").get(rdBitSet);
        puStateTF.setText(String.format("[0x%s] %s xPllLock=%s", serialNumber, state, xPllLock));
        // The result has the form "0x<serial>|<state>|<lock>", and verify appends it after OK or
        // FAIL.
        return "0x" + serialNumber + "|" + state + "|" + xPllLock;
    }

    /**
     * Writes exactly 366 bytes from byte 0 in a single put. Zero padding covers an image shorter
     * than that, and any image bytes beyond it are not written here.
     */
    void load() {
        final int i2cSize = 366;
        byte[] tmp = Arrays.copyOfRange(csrBitSet.toByteArray(), 0, i2cSize);
        try {
            put(0, tmp);
        } catch (Exception e) {
            throw new RuntimeException("GbtxParent.load(): " + e);
        }
    }

    /**
     * Because put also updates the image, the image already holds watchdog off when load writes
     * it, so the bulk write does not turn the watchdog back on. It is turned on again only after
     * the soft reset.
     */
    public void configure() {
        System.out.println("GbtxParent.configure(): Writing master GBTX configuration");

        put("watchdog.enable", "0");
        put("watchdog.startup-timeout-enable", "0");
        load();
        softReset();
        put("watchdog.enable", "1");
        put("watchdog.startup-timeout-enable", "1");
    }

    /**
     * Every put here is an immediate device write in the order shown. It ends with reset pulsed 1
     * then 0, after each active output eGroup's rate is set to "3".
     */
    public void configureEpll(String s) {
        put("epll.rx.cp", "b");
        put("epll.rx.resistor", "2");
        put("epll.rx.capacitor", "2");
        put("epll.rx.phase", "FF");
        activeOutEGroups.forEach(x -> put(x + ".rate", "3"));
        put("epll.rx.reset", "1");
        put("epll.rx.reset", "0");
    }

    /**
     * Reads 436 bytes from byte 0 and keeps them both raw and as a BitSet.
     */
    public void readConfiguration() {
        try {
            gbtxReadBuf = new byte[436];
            get(0, gbtxReadBuf);
            rdBitSet = BitSet.valueOf(gbtxReadBuf);
        } catch (Exception e) {
            throw new RuntimeException("GbtxParent.readConfiguration(): " + e);
        }
    }

    // compares the read-back configuration with the loaded one; returns "OK|status" or "FAIL|status"
    public String verify() {
        boolean ok = true;
        try {
            // Reads a fresh copy before comparing, so the result reflects the device right now.
            readConfiguration();
            String status = showStatus();
            final int i2cSize = 366;
            // The comparison covers the 366 bytes that load() writes. Zero-padding makes trailing
            // zero registers take part.
            byte[] tmp = Arrays.copyOfRange(csrBitSet.toByteArray(), 0, i2cSize);
            int i = 0;
            for (byte b : tmp) {
                if (b != gbtxReadBuf[i]) {
                    ok = false;
                    // Each mismatch is printed as [index] read != expected.
                    System.err.println(String.format("[%03d] %02X!=%02X", i, gbtxReadBuf[i], tmp[i]));
                }
                i++;
            }
            i = 0;
            System.err.println("--- Non-zero bytes ---");
            // Lists the non-zero read-back bytes within the compared 366, giving each index in
            // both decimal and hex.
            for (byte b : tmp) {
                if (gbtxReadBuf[i] != 0) System.err.println(String.format("[%03d,%03x] %02X", i, i, gbtxReadBuf[i]));
                i++;
            }
            System.err.println("----------------------");
            return (ok ? "OK" : "FAIL") + "|" + status;
        } catch (Exception e) {
            throw new RuntimeException("GbtxParent.verify(): " + e);
        }
    }

    /**
     * Writes a single zero byte at device byte 388 and then waits 500 ms. An interrupt ends the
     * wait early and is not passed on.
     */
    public void programGBLD() {
        byte[] buf = new byte[1];
        try {
            put(388, buf);
        } catch (Exception e) {
            throw new RuntimeException("GbtxParent.programGBLD(): " + e);
        }
        try {
            Thread.sleep(500);
        } catch (InterruptedException e) {
        }
    }

    /**
     * Same as programGBLD, but the zero byte goes to device byte 389.
     */
    public void readGBLD() {
        byte[] buf = new byte[1];
        try {
            put(389, buf);
        } catch (Exception e) {
            throw new RuntimeException("GbtxParent.readGBLD(): " + e);
        }
        try {
            Thread.sleep(500);
        } catch (InterruptedException e) {
        }
    }

    /**
     * For i from 0 to 4, writes three copies of i at bytes 238 to 240, waits, reads them back and
     * prints each byte that differs. A mismatch is only printed and never thrown.
     */
    public void test() {
        System.err.println("GBTX r/w test");
        try {
            for (byte i = 0; i < 5; i++) {
                put(238, new byte[] {i, i, i});
                try {
                    Thread.sleep(50);
                } catch (InterruptedException e) {
                }
                byte[] buf = new byte[3];
                get(238, buf);
                try {
                    Thread.sleep(50);
                } catch (InterruptedException e) {
                }
                if (buf[0] != i) System.err.println("Fuse address LSB error " + i + " " + buf[0]);
                if (buf[1] != i) System.err.println("Fuse address MSB error " + i + " " + buf[1]);
                if (buf[2] != i) System.err.println("Fuse value error " + i + " " + buf[2]);
            }
        } catch (Exception e) {
            throw new RuntimeException("GbtxParent.test(): " + e);
        }
    }

    /**
     * Order matters here. The PLL and every active clock are driven to 0, then the PLL is
     * released, and after 10 ms the clocks are released.
     */
    public void resetPhaseShifter() {
        put("ps.pll.resetb", "0");
        activePSClocks.forEach(x -> put(x + ".resetb", "0"));
        put("ps.pll.resetb", "1");
        try {
            Thread.sleep(10);
        } catch (InterruptedException e) {
        }
        activePSClocks.forEach(x -> put(x + ".resetb", "1"));
    }

       /**
        * Every active eGroup, ePort and the EC port go to 1. The eGroups and EC are released
        * first, and the ePorts only after 10 ms, so they come out of reset last.
        */
       public void resetEPorts() {
        activeInEGroups.forEach(x -> put(x + ".reset", "1"));
        activeEPorts.forEach(x -> put(x + ".reset", "1"));
        put("eport.pa.ec.reset", "1");
        activeInEGroups.forEach(x -> put(x + ".reset", "0"));
        put("eport.pa.ec.reset", "0");
        try {
            Thread.sleep(10);
        } catch (InterruptedException e) {
        }
        activeEPorts.forEach(x -> put(x + ".reset", "0"));
    }

    /**
     * The phase shifter is reset before the ePorts.
     */
    public void softReset() {
        // reset phase shifter
        resetPhaseShifter();

        // reset ePorts
        resetEPorts();
    }

    /**
     * Pulses train on every active ePort for 200 ms, waits 100 ms, then reads 28 bytes from 399,
     * which is four bytes for each of 7 eGroups. It switches mode back to 0 and writes the
     * measured phases for all seven groups, not only the active ones.
     */
    public byte[] trainEports() {
        put("eport.pa.mode", "1");
        activeEPorts.forEach(x -> put(x + ".train", "1"));
        try {
            Thread.sleep(200);
        } catch (InterruptedException e) {
        }
        activeEPorts.forEach(x -> put(x + ".train", "0"));
        try {
            Thread.sleep(100);
        } catch (InterruptedException e) {
        }

        byte[] buf = new byte[28];
        try {
            get(399, buf);
        } catch (Exception e) {
            throw new RuntimeException("GbtxParent.trainEports(): " + e);
        }
        StringBuffer sb = new StringBuffer();

        sb.append("Phases: ");
        for (int i = 0; i < 7; i++)
            sb.append(String.format("%d.0=%d %d.4=%d ", i, (buf[4*i])&0xf, i, (buf[4*i+2])&0xf));
        sb.append(String.format("\n"));
        System.err.println(sb.toString());

        put("eport.pa.mode", "0");
        for (int i = 0; i < 7; i++) {
            // Channel 0 takes the low nibble of byte 4i, and channel 4 takes byte 4i+2, each
            // reduced mod 8. For example, 0x0B gives 11 % 8 = 3, which is written as "3".
            put("eport.pa." + i + ".0.phase", String.format("%X", ((buf[4 * i]) & 0xf) % 8));
            put("eport.pa." + i + ".4.phase", String.format("%X", ((buf[4 * i + 2]) & 0xf) % 8));
        }
        return buf;
    }
}
