/*
 * Holds a JAXB-bound description of the readout board (register tables, MGT channels, master link,
 * GBTX over I2C and IC, DRP block) and builds the Swing control and status windows for it.
 * Unmarshalling fills the annotated fields. init must then run before makePanel or any menu item,
 * because it binds each table and sub-controller to the board connection and creates the frames
 * the menus open. Register access goes through the static cfg and status descriptor sets, whose
 * XML locations are read from user preferences when the class loads. Buttons write named cfg
 * fields, many as a true-then-false pulse, and Init/Shutdown write the whole cfg image in one
 * block.
 */
package cbsw.lhcb.pdmdb;

import cbsw.Csr;
import cbsw.RegisterDescriptor;
import cbsw.RegisterIo;
import cbsw.RegisterIoException;
import cbsw.RegisterIoTable;
import cbsw.adept.JniAdeptDepp;
import cbsw.gui.GuiJPanel;

import java.awt.Font;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionListener;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.ArrayList;
import java.util.List;
import java.util.prefs.BackingStoreException;
import java.util.prefs.Preferences;
import java.util.stream.Collectors;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JMenu;
import javax.swing.JMenuBar;
import javax.swing.JMenuItem;
import javax.swing.JPanel;
import javax.swing.JTabbedPane;
import javax.swing.JTextField;
import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlElementWrapper;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.adapters.XmlJavaTypeAdapter;

@XmlRootElement(name = "mudaq")
@XmlAccessorType(XmlAccessType.NONE)
public class MuDaq {
	/**
	 * Preference node given to init; it is the GuiJPanel root in makePanel and the source read by
	 * setStateFromPreferences and the Pulse button.
	 */
	Preferences prefs;
	JniAdeptDepp depp;
	RegisterIo io;

	@XmlElementWrapper(name = "deppTables")
	@XmlElement(name = "deppTable")
	ArrayList<RegisterIoTable> tableList;

	@XmlElement(name = "mgt")
	ArrayList<MGTControl> mgts;

	@XmlElement(name = "pdmdb")
	PdmdbMaster pdmdbMaster;

	@XmlElement(name = "gbtxI2c")
	GbtxDepp gbtxI2c;

	@XmlElement(name = "gbtx")
	@XmlJavaTypeAdapter(GbtxAdapter.class)
	GbtxParent gbtx;

	@XmlElement(name = "drp")
	DrpPanel drp;

	private JComboBox<String> regNameCB;
	private JTextField regValueTF;

	JFrame masterI2cConfigurationJF;
	JFrame masterConfigurationJF;
	JFrame masterLinkJF;
	PdmdbModuleTester tester;
	JFrame testerJF;
	private JMenuBar menuBar;

	private GuiJPanel jP;

	/**
	 * Only read as muDaq.cfg in buttonAL; cfg is static, so that access resolves through the class
	 * whether or not this field is set.
	 */
	static MuDaq muDaq;
	
	ScanControl scanControl = new ScanControl();

	JFrame statusFrame;

	/**
	 * Configuration register map shared by all instances, loaded once at class initialization from
	 * the location stored under key csr-xml of the JPDMDBDepp preference node, or from the
	 * built-in default.
	 */
	static Csr cfg = Csr.unmarshall(
			Preferences.userNodeForPackage(JPDMDBDepp.class).node("JPDMDBDepp").get("csr-xml", "https://daq-host.example/xml/mudaq-csr-config.xml"));
	static Csr status = Csr.unmarshall(
			Preferences.userNodeForPackage(JPDMDBDepp.class).node("JPDMDBDepp").get("status-xml", "https://daq-host.example/xml/mudaq-csr-status.xml"));

	/**
	 * Lays out one tab per MGT channel above the ControlPanel. Call it after init, since jP is
	 * built on prefs and the ControlPanel embeds the scan and DRP panels that init prepares. jP
	 * must be assigned before ControlPanel.makePanel runs, because its pulser fields are made
	 * through jP.makeTF.
	 */
	public GuiJPanel makePanel() {
		jP = new GuiJPanel(prefs, "");
		jP.setLayout(new GridBagLayout());
		GridBagConstraints gbc = new GridBagConstraints();
		gbc.fill = GridBagConstraints.NONE;
		gbc.anchor = GridBagConstraints.CENTER;
		gbc.insets = new Insets(1, 1, 1, 1);
		gbc.weightx = 1.0;
		gbc.weighty = 1.0;

		// --- Tabs for MGT panels
		{
			JTabbedPane jTP = new JTabbedPane();
			for (MGTControl c : mgts) {
				GuiJPanel p = c.makePanel();
				// JTabbedPane.add(Component) takes the component name as the tab title, so each
				// tab reads "MGT." plus the channel id.
				p.setName("MGT." + c.getId());
				jTP.add(p);
			}
			gbc.gridwidth = 2;
			jP.add(jTP, gbc);
		}
		// --- Control blocks
		{
			gbc.gridwidth = 2;
			{
				ControlPanel cP = new ControlPanel();
				jP.add(cP.makePanel(), gbc);
			}
		}

		return jP;
	}

	/**
	 * Stores the board connection as both depp and io, then initializes each register table, the
	 * master link, each MGT channel against cfg, both GBTX controllers, the DRP block and the scan
	 * control, building the status, GBTX, master-link and tester frames along the way.
	 */
	public void init(JniAdeptDepp depp, Preferences gPrefs) {
		this.depp = depp;
		io = depp;
		this.prefs = gPrefs;
		for (RegisterIoTable table : tableList) {
			table.init(io);
		}
		StatusPanel statusPanel = new StatusPanel();
		statusFrame = GuiJPanel.makeFrame(statusPanel.makePanel(), "Status");
		statusFrame.pack();
		pdmdbMaster.init(io);
		// Publishes this master in a static field so other classes reach the same instance.
		PdmdbMaster.pdmdbMaster = pdmdbMaster;
		for (MGTControl c : mgts) {
			c.init(io, cfg);
		}
		// Name and preference root are set before makePanel so the panel is built with them in
		// place.
		gbtxI2c.setName("tcm.gbtx.i2c");
		gbtxI2c.setPreferencesRoot(Preferences.userNodeForPackage(JPDMDBDepp.class).node("JPDMDBDepp"));
		masterI2cConfigurationJF = GuiJPanel.makeFrame(gbtxI2c.makePanel(),"TCM GBTX I2C");
		masterI2cConfigurationJF.pack();
		gbtxI2c.init(io);
		
		gbtx.setName("tcm.gbtx");
		gbtx.setPreferencesRoot(Preferences.userNodeForPackage(JPDMDBDepp.class).node("JPDMDBDepp"));
		masterConfigurationJF = GuiJPanel.makeFrame(gbtx.makePanel(),"TCM GBTX IC");
		masterConfigurationJF.pack();
		gbtx.init(io);
		drp.init(depp);
		scanControl.init(io);
		masterLinkJF = GuiJPanel.makeFrame(pdmdbMaster.makePanel(), "Master Link");
		masterLinkJF.pack();
		tester = new PdmdbModuleTester();
		tester.init(gPrefs);
		testerJF = GuiJPanel.makeFrame(tester.makePanel(), "Tester commands");
		testerJF.pack();
	}

	/**
	 * Both items only show frames created in init, so the menu works only after init has run.
	 */
	public JMenu makeMasterLinkMenu(String title) {
		JMenu jM = new JMenu(title);

		JMenuItem masterLinkJMI = new JMenuItem("Master configuration (I2C)...");
		masterLinkJMI.addActionListener(event -> masterI2cConfigurationJF.setVisible(true));
		jM.add(masterLinkJMI);

		masterLinkJMI = new JMenuItem("Master configuration...");
		masterLinkJMI.addActionListener(event -> masterConfigurationJF.setVisible(true));
		jM.add(masterLinkJMI);

		return jM;
	}

	/**
	 * Pulses each reset bit by writing true then false, in order: DAQ, counters, then all GBT
	 * links. Any failure becomes a RuntimeException carrying the original message text.
	 */
	public void reset() {
		try {
			cfg.put("daq-reset", true, io);
			cfg.put("daq-reset", false, io);
			cfg.put("counter-reset", true, io);
			cfg.put("counter-reset", false, io);
			cfg.put("gbt.reset-all", true, io);
			cfg.put("gbt.reset-all", false, io);
		} catch (Exception e) {
			throw new RuntimeException("MuDaq.reset(): " + e);
		}
	}

	/**
	 * Loads stored settings into cfg and then enables TFC and DCMS. cfg.set takes no io, so these
	 * values reach the board when the Init button writes the whole cfg image.
	 */
	void setStateConfigure() {
		setStateFromPreferences();
		cfg.set("tfc.enable", true);
		cfg.set("dcms.enable", true);
	}

	/**
	 * Clears TFC and DCMS in cfg and turns every MGT channel off; the Shutdown button then writes
	 * the cfg image.
	 */
	void setStateShutdown() {
		cfg.set("tfc.enable", false);
		cfg.set("dcms.enable", false);
		for (MGTControl c : mgts) {
			c.setStateOff();
		}
	}

	public void setStateFromPreferences() {
		System.out.println("MuDaq.setStateFromPreferences(): Setting state from prefs path " + prefs.absolutePath());
		try {
			// sync picks up values written to the backing store since the node was loaded; a
			// failure is only printed, and the values already held are used.
			prefs.sync();
		} catch (BackingStoreException e) {
			e.printStackTrace();
		}
		cfg.set("daq.latency-compensation",prefs,"1b");
		cfg.set("tfctog-enable",prefs,"f");
		for (MGTControl c:mgts) {
			c.setStateFromPreferences();
		}
		cfg.set("pulser.count",prefs,80);
		cfg.set("pulser.delay",prefs,1000);
		cfg.set("gt.txpattern",prefs,"AA");
	}

	/**
	 * Hands GbtxDepp.fuse a callback that pulses gbtx.efuse-program, leaving it to fuse to decide
	 * when in its sequence the pulse happens.
	 */
	public void fuseGbtx() {
		Runnable r = () -> toggle("gbtx.efuse-program");
		gbtxI2c.fuse(r);
	}

	/**
	 * The true value is written through io at once, while false is only set in cfg, so a later
	 * write of cfg carries the cleared bit to the board.
	 */
	public void toggle(String name) {
		try {
			cfg.put(name, true, io);
			cfg.set(name, false);
		} catch (Exception e) {
			throw new RuntimeException("GbtxDepp.write(): " + e);
		}
	}

	/**
	 * Prepares for getBER: turns off the TFC toggle, sets tfc-d to A, and pulses counter-reset
	 * last so the counters clear after the TFC settings have changed.
	 */
	public void prepareBER() {
		try {
			cfg.put("tfctog-enable", "0", io);
			cfg.put("tfc-d", "A", io);
			cfg.put("counter-reset", true, io);
			cfg.put("counter-reset", false, io);
		} catch (Exception e) {
			String pre = "MuDaq.prepareBER";
			throw new RuntimeException(pre + "|" + e);
		}
	}

	/**
	 * Reads 192 bytes (24 × 8) starting at offset 0x100 of the status block and returns them
	 * little-endian at position 0, so a caller can take 24 consecutive 64-bit values with getLong.
	 */
	public ByteBuffer getBER() {
		try {
			byte[] ba = new byte[24*8];
			io.get(status.getBaseAddress(),0x100,ba);
			ByteBuffer bb = ByteBuffer.wrap(ba);
			bb.order(ByteOrder.LITTLE_ENDIAN);
			return bb;
		} catch (Exception e) {
			String pre = "MuDaq.getBER";
			throw new RuntimeException(pre + "|" + e);
		}
	}

	//////////////////////////////// inner classes ////////////////

	public class ControlPanel {
		/**
		 * REMAINDER ends each row, so the rows are: register setter; Shutdown/Init/Enable/Disable;
		 * Reset/Efuse/Trigger; then pulser, scan, TFC and DRP each on its own row.
		 */
		public JPanel makePanel() {
			JPanel jP = new JPanel();
			jP.setLayout(new GridBagLayout());
			GridBagConstraints gbc = new GridBagConstraints();
			gbc.fill = GridBagConstraints.VERTICAL;
			gbc.anchor = GridBagConstraints.CENTER;
			gbc.insets = new Insets(2, 2, 2, 2);
			gbc.weightx = 1.0;
			gbc.weighty = 1.0;
			gbc.fill = GridBagConstraints.BOTH;

			JPanel configJP = new JPanel();
			configJP.setBorder(BorderFactory.createTitledBorder("Configuration"));
			regNameCB = new JComboBox<String>();
			// Editable so any name or pattern can be typed; set() uses the text as a regular
			// expression.
			regNameCB.setEditable(true);
			regNameCB.addItem("daq.latency-compensation");
			regNameCB.addItem("tfctog-enable");
			gbc.gridwidth = 1;
			configJP.add(regNameCB, gbc);
			regValueTF = new JTextField(8);
			gbc.gridwidth = 1;
			configJP.add(regValueTF, gbc);
			JButton setJB = new JButton("Set");
			setJB.addActionListener(event -> set());
			gbc.gridwidth = GridBagConstraints.REMAINDER;
			configJP.add(setJB, gbc);

			gbc.gridwidth = GridBagConstraints.REMAINDER;
			jP.add(configJP, gbc);

			JButton jB;
			jB = new JButton("Shutdown");
			// buttonAL dispatches on this component name, so it must match the string compared
			// there.
			jB.setName("shutdown");
			jB.addActionListener(buttonAL);
			gbc.gridwidth = 1;
			jP.add(jB, gbc);

			jB = new JButton("Init");
			jB.setName("init");
			jB.addActionListener(buttonAL);
			gbc.gridwidth = 1;
			jP.add(jB, gbc);

			jB = new JButton("Enable");
			jB.setName("enable");
			jB.addActionListener(buttonAL);
			gbc.gridwidth = 1;
			jP.add(jB, gbc);

			jB = new JButton("Disable");
			jB.setName("disable");
			jB.addActionListener(buttonAL);
			gbc.gridwidth = GridBagConstraints.REMAINDER;
			jP.add(jB, gbc);
			
			jB = new JButton("Reset");
			jB.addActionListener(event -> reset());
			gbc.gridwidth = 1;
			jP.add(jB, gbc);
			
			jB = new JButton("Efuse");
			jB.addActionListener(event -> fuseGbtx());
			gbc.gridwidth = 1;
			jP.add(jB, gbc);
			
			jB = new JButton("Trigger");
			jB.addActionListener(event -> toggle("trigger-tog"));
			gbc.gridwidth = GridBagConstraints.REMAINDER;
			jP.add(jB, gbc);
			
			JPanel pulsePanel = new JPanel();
			pulsePanel.setBorder(BorderFactory.createTitledBorder("Pulser"));
			pulsePanel.add(new JLabel("Count"));
			// Made through the outer jP, keyed pulser.count, with "100" as the initial text.
			JTextField pulseCountTF = MuDaq.this.jP.makeTF("pulser.count", "100", 10, "Pulser count", "Pulser count", true); 
			pulseCountTF.setFont(new Font(Font.MONOSPACED,Font.PLAIN,11));
			pulsePanel.add(pulseCountTF);
			pulsePanel.add(new JLabel("Delay"));
			JTextField pulseDelayTF = MuDaq.this.jP.makeTF("pulser.delay", "10000", 10, "Pulser delay", "Pulser delay", true);
			pulseDelayTF.setFont(new Font(Font.MONOSPACED,Font.PLAIN,11));
			pulsePanel.add(pulseDelayTF);
			JButton pulsePB = new JButton("Pulse");
			pulsePB.setName("pulse");
			pulsePB.addActionListener(buttonAL);
			pulsePanel.add(pulsePB);
			gbc.gridwidth = GridBagConstraints.REMAINDER;
			jP.add(pulsePanel, gbc);
			
			gbc.gridwidth = GridBagConstraints.REMAINDER;
			// scanControl was bound to io in init, so its buttons need init to have run first.
			jP.add(scanControl.makePanel(), gbc);
			
			JPanel tfcJP = new JPanel();
			tfcJP.setBorder(BorderFactory.createTitledBorder("TFC"));
			JButton tfcJB = new JButton("Trigger");
			tfcJB.addActionListener(event -> toggle("tfc-trigger"));
			tfcJP.add(tfcJB);

			JButton sJB;
			sJB = new JButton("SYNC");
			sJB.addActionListener(event -> toggle("tfc-sync"));
			tfcJP.add(sJB);

			sJB = new JButton("Test pulse");
			sJB.addActionListener(event -> toggle("tfc-tp"));
			tfcJP.add(sJB);

			sJB = new JButton("BX reset");
			sJB.addActionListener(event -> toggle("tfc-bxreset"));
			tfcJP.add(sJB);

			gbc.gridwidth = GridBagConstraints.REMAINDER;
			jP.add(tfcJP, gbc);
			
			JPanel drpJP = new JPanel();
			drpJP.setBorder(BorderFactory.createTitledBorder("DRP"));
			drpJP.add(drp.makePanel());
			gbc.gridwidth = GridBagConstraints.REMAINDER;
			jP.add(drpJP, gbc);

			return jP;
		}

		/**
		 * Writes the text-field value to every cfg descriptor whose whole name matches the combo
		 * text as a regex. For example, "daq\..*" hits every field starting with "daq.", and a
		 * plain name's dot also matches any character. A RegisterIoException on one descriptor
		 * does not stop the others; other exceptions, such as a null selection, become a
		 * RuntimeException.
		 */
		public void set() {
			try {
				String p = (String) regNameCB.getSelectedItem();
				List<RegisterDescriptor> dL = MuDaq.cfg.getDescriptors().stream()
						.filter(desc -> desc.getName().matches(p)).collect(Collectors.toList());
				dL.forEach(desc -> {
					try {
						MuDaq.cfg.put(desc.getName(), regValueTF.getText(), io);
					} catch (RegisterIoException e) {
					}
				});
			} catch (Exception e) {
				throw new RuntimeException("MuDaq.set(): " + e);
			}
		}

		/**
		 * Dispatches on the source button's name; names with no branch do nothing. Init and
		 * Shutdown change cfg in memory and then write cfg.toByteArray(4) at offset 0 of the cfg
		 * base address in one put. Pulse writes count and delay from prefs, pulses pulser.reset,
		 * then raises pulser-go.
		 */
		private ActionListener buttonAL = event -> {
			JButton source = (JButton) event.getSource();
			String name = source.getName();
			try {
				if (name.equals("enable")) {
					cfg.put("ttc.enable", true, io);
					cfg.put("daq.gbtbuf-reset", true, io);
					// Cleared only in cfg, like toggle, so the board sees the reset bit drop on
					// the next cfg write.
					cfg.set("daq.gbtbuf-reset", false);
				} else if (name.equals("disable")) {
					cfg.put("ttc.enable", false, io);
				} else if (name.equals("init")) {
					setStateConfigure();
					// One block write sends every field changed by setStateConfigure to the board
					// together.
					io.put(muDaq.cfg.getBaseAddress(), 0, muDaq.cfg.toByteArray(4));	
				} else if (name.equals("shutdown")) {
					setStateShutdown();
					io.put(muDaq.cfg.getBaseAddress(), 0, muDaq.cfg.toByteArray(4));	
				} else if (name.equals("pulse")) {
					cfg.put("pulser.count", prefs, "80", io);
					cfg.put("pulser.delay", prefs, "1000", io);
					cfg.put("pulser.reset",true,io);
					cfg.put("pulser.reset",false,io);
					cfg.put("pulser-go",true,io);
					cfg.set("pulser-go",false);
				}
			} catch (Exception e) {
				throw new RuntimeException("MuDaq.buttonAL: "+ e);
			}
		};
	}

	public class StatusPanel {
		JPanel statusPanel;

		public JPanel makePanel() {
			statusPanel = new JPanel();
			statusPanel.setLayout(new GridBagLayout());
			GridBagConstraints gbc = new GridBagConstraints();
			gbc.fill = GridBagConstraints.VERTICAL;
			gbc.anchor = GridBagConstraints.CENTER;
			gbc.insets = new Insets(2, 2, 2, 2);
			gbc.weightx = 1.0;
			gbc.weighty = 1.0;
			gbc.fill = GridBagConstraints.BOTH;
			gbc.gridwidth = GridBagConstraints.REMAINDER;
			statusPanel.add(RegisterIoTable.makePanel(tableList), gbc);
			// tableList must hold at least two tables, or get(i+1) throws when the status window
			// is built.
			int i = 0;
			// First table decodes the status registers, second the configuration
			tableList.get(i).addDecodeAction(event -> {
				try {
					// Status is re-read from the board before decoding, while the configuration
					// action below decodes cfg as held in memory, with no board read. A read error
					// is printed and that decode is skipped.
					status.cache(io);
					status.decode();
				} catch (RegisterIoException e) {
					System.err.println("MuDaq: " + e);
				}
			});
			tableList.get(i+1).addDecodeAction(event -> {
				cfg.decode();
			});

			return statusPanel;
		}
	}
}
