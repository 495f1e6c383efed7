/*
 * Starts a desktop tool that connects to the first connected device, loads a muDaq controller and
 * a tester sequence from XML, and builds frames for them and for an FPGA programmer. The
 * constructor must finish before makePanel and makeMainMenu run, because both read the fields it
 * sets. The menu only shows frames that were built up front. A "fusing-expiry" preference holds a
 * timestamp that the panel shows and that two buttons move forward or back.
 */
package cbsw.lhcb.pdmdb;

import cbsw.Cbsw;
import cbsw.adept.JniAdeptDepp;
import cbsw.adept.xilinx.XilinxDjtg;
import cbsw.gui.GuiJPanel;
import cbsw.gui.GuiPreferences;

import java.awt.Color;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.time.LocalDateTime;
import java.util.prefs.Preferences;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JFrame;
import javax.swing.JMenu;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JTextField;
import javax.swing.UIManager;

public class JPDMDBDepp {
	JniAdeptDepp jniDepp;      
	MuDaq       muDaq;
	JFrame      programJF;
	JFrame      muDaqJF;
	TesterSequence testerSequence;
	JFrame      testerJF;
	Preferences prefs;
	JTextField  fusingTF;

	public JPDMDBDepp() {
		prefs = Preferences.userNodeForPackage(JPDMDBDepp.class).node("JPDMDBDepp");
		String deviceAndSerial[] = JniAdeptDepp.selectConnectedDevice();
		// The process exits before any window is built when no device is listed or the returned
		// array lacks the serial at index 1.
		if(null==deviceAndSerial || deviceAndSerial.length<2) { System.err.println("No connected device found. Exiting..."); System.exit(0);}
		System.out.println("Connecting to "+deviceAndSerial[1]);
		jniDepp = new JniAdeptDepp(deviceAndSerial[1]);
		// A failed open or enable is only logged, so construction goes on and the later steps
		// receive a connection that may be unusable.
		try {
			jniDepp.open();
			JniAdeptDepp.depp.enable();
		} catch (Exception e) {
			System.err.println("JPDMDBDepp.JPDMDBDepp(): "+e);
		}
		
		muDaq = (MuDaq) Cbsw.unmarshal(prefs.get("unmarshal.xml", "https://www.physics-lab.example/lhcb/muDAQ/xml/mudaq.xml"), MuDaq.class);
		// The instance is published through the static field before init, so any code that reads
		// MuDaq.muDaq from then on sees this same controller.
		MuDaq.muDaq = muDaq;
		muDaq.init(jniDepp, prefs);
		// The muDaq frame is built and packed here but stays hidden until its menu item is chosen.
		muDaqJF = GuiJPanel.makeFrame(muDaq.makePanel(), "muDaq");
		muDaqJF.pack();
		
		testerSequence = ((TesterSequence) Cbsw.unmarshal("https://www.physics-lab.example/lhcb/PDMDB/xml/testerSequence.xml", TesterSequence.class));

		XilinxDjtg djtg = new XilinxDjtg(1, 0);
		// The programmer shares the already opened connection rather than opening its own.
		djtg.setConnectedDevice(jniDepp);
		programJF = GuiJPanel.makeFrame(djtg.makePanel(), "Xilinx programmer");
		programJF.pack();
	}

	public JPanel makePanel() {
		JPanel mainPanel = new JPanel();
		mainPanel.setLayout(new GridBagLayout());
		GridBagConstraints constraints = new GridBagConstraints();
		constraints.fill   = GridBagConstraints.VERTICAL;
		constraints.anchor = GridBagConstraints.CENTER;    
		constraints.insets = new Insets(2,2,2,2);
		constraints.weightx = 1.0;
		constraints.fill = GridBagConstraints.BOTH;
		
		JPanel fusingPanel = new JPanel();
		fusingPanel.setBorder(BorderFactory.createTitledBorder("Fusing token"));
		// The field shows the stored expiry as LocalDateTime text and is read-only, so only the
		// two buttons below can change it.
		fusingTF = new JTextField(prefs.get("fusing-expiry", "2000-01-01T12:00:00"));
		fusingTF.setEditable(false);
		fusingPanel.add(fusingTF);
		JButton bFusingExtend = new JButton("Extend"); 
		bFusingExtend.addActionListener(e->{extendFusingToken();}); 
		fusingPanel.add(bFusingExtend);
		JButton bFusingDiscard = new JButton("Discard"); 
		bFusingDiscard.addActionListener(e->{discardFusingToken();}); 
		fusingPanel.add(bFusingDiscard);
		constraints.gridwidth=GridBagConstraints.REMAINDER;
		mainPanel.add(fusingPanel, constraints);
		
		constraints.gridwidth=GridBagConstraints.REMAINDER;
		mainPanel.add(testerSequence.makePanel(), constraints);
		return mainPanel;
	}

	public void extendFusingToken() {
		// The expiry becomes nine hours after the current time, so extending at 08:00 stores 17:00
		// of the same day.
		prefs.put("fusing-expiry",LocalDateTime.now().plusHours(9).toString());
		// The text is read back from the preferences rather than taken from the value just
		// computed, so the field shows what was stored.
		fusingTF.setText(prefs.get("fusing-expiry", "2000-01-01T12:00:00"));
	}

	public void discardFusingToken() {
		// The expiry is set one hour before the current time, so the stored value already lies in
		// the past.
		prefs.put("fusing-expiry",LocalDateTime.now().minusHours(1).toString());
		fusingTF.setText(prefs.get("fusing-expiry", "2000-01-01T12:00:00"));
	}

	ActionListener socketUrlAL = new ActionListener() {
	    public void actionPerformed(ActionEvent evt) {
	    	// The dialog offers the stored socket text as its starting value, and cancelling
	    	// returns null, which leaves the preference unchanged.
	    	String s = JOptionPane.showInputDialog("Please enter socket URL", prefs.get("mtb.socket", "http://:7999"));
	    	if(s!=null) prefs.put("mtb.socket", s);
	    }
	};
	
	/**
	 * Most items only make visible frames that were built earlier, and the muDaq ones use frames
	 * held by the controller after init.
	 */
	public JMenu makeMainMenu(String name) {
		JMenu mainMenu = new JMenu(name);
		GuiPreferences.addMenuItems(mainMenu);
		mainMenu.addSeparator();

		JMenuItem mi = new JMenuItem("MuDaq..."); mi.addActionListener(e->{muDaqJF.setVisible(true);}); mainMenu.add(mi);
		JMenuItem miStat = new JMenuItem("MuDaq status..."); miStat.addActionListener(e->{muDaq.statusFrame.setVisible(true);}); mainMenu.add(miStat);
		JMenuItem miMaster = new JMenuItem("Master GBTX..."); miMaster.addActionListener(e->{muDaq.masterConfigurationJF.setVisible(true);}); mainMenu.add(miMaster);
		JMenuItem miMasterI2c = new JMenuItem("Master GBTX (I2C)..."); miMasterI2c.addActionListener(e->{muDaq.masterI2cConfigurationJF.setVisible(true);}); mainMenu.add(miMasterI2c);
		JMenuItem miMLink = new JMenuItem("Master link..."); miMLink.addActionListener(e->{muDaq.masterLinkJF.setVisible(true);}); mainMenu.add(miMLink);
		JMenuItem miTester = new JMenuItem("Tester commands..."); miTester.addActionListener(e->{muDaq.testerJF.setVisible(true);}); mainMenu.add(miTester);
		mainMenu.addSeparator();

		JMenuItem miProg = new JMenuItem("Program FPGA..."); miProg.addActionListener(e->{programJF.setVisible(true);}); mainMenu.add(miProg);
		mainMenu.addSeparator();

		JMenuItem miMtbSocket = new JMenuItem("Set MTB socket..."); miMtbSocket.addActionListener(socketUrlAL); mainMenu.add(miMtbSocket);
		mainMenu.addSeparator();

		JMenuItem miExit = new JMenuItem("Exit"); miExit.addActionListener(e->{System.exit(0);}); mainMenu.add(miExit);
		return mainMenu;
	}

	public static void main(String args[]) {
		try {Thread.sleep(1000);} catch (Exception e) {System.err.println("JPDMDBDepp.main(): "+e);}
		// The look and feel and colour overrides are set before any component is created, so every
		// frame built below picks them up.
		String lookAndFeel = UIManager.getCrossPlatformLookAndFeelClassName();
		try {UIManager.setLookAndFeel(lookAndFeel);} catch (Exception e) {System.err.println("Error loading "+lookAndFeel+": "+e);}
		
		UIManager.put("Button.background",      new Color(220, 220, 220));
		UIManager.put("TextField.background",   new Color(240, 240, 240));
		UIManager.put("TextArea.background",    new Color(240, 240, 240));
		UIManager.put("Table.background",       new Color(240, 240, 240));
		 
		// This call may end the process if no device is connected.
		JPDMDBDepp jpDb = new JPDMDBDepp();
		
		JFrame f = GuiJPanel.makeFrame(jpDb.makePanel(), "JPDMDBDepp");
		// The menu is appended to the menu bar of the frame that makeFrame returned.
		f.getJMenuBar().add(jpDb.makeMainMenu("Main"));

		f.setDefaultCloseOperation(JFrame.EXIT_ON_CLOSE);
		f.pack();
		f.setVisible(true);
	}

}
