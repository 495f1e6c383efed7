/*
 * Holds the XML-configured settings of one transceiver and copies its stored settings into a
 * shared register image, which is then written out. init must run first: it creates the preference
 * node for this id, keeps the register io and image, and loads the stored state. The panel edits
 * the preferences. Its Send button loads them into the image again and writes the "gt.<id>" block
 * through io.
 */
package cbsw.lhcb.pdmdb;

import cbsw.Csr;
import cbsw.RegisterIo;
import cbsw.gui.GuiJPanel;

import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.prefs.Preferences;

import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JTextField;
import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAttribute;

/**
 * Only annotated members are bound from XML, so io, prefs and cfg never come from the file and are
 * set in init.
 */
@XmlAccessorType(XmlAccessType.NONE)

public class MGTControl implements ActionListener {
	RegisterIo    io;
	Preferences   prefs;
	Csr           cfg;
	/**
	 * The id keys both the preference node and the register prefix: for id 3, the keys are
	 * "gt.3.rxon", "gt.3.txon" and so on.
	 */
	@XmlAttribute(name = "id")                        int iMGT;
	@XmlAttribute(name = "txInvertPolarity")          boolean txInvertPolarity;
	@XmlAttribute(name = "rxInvertPolarity")          boolean rxInvertPolarity;

	public int getId() {return iMGT;}
	
	/**
	 * Needs prefs from init, and the keys it gives the controls ("rxon", "precursor",
	 * "bitslip.enable" and others) are the ones setStateFromPreferences reads.
	 */
	public GuiJPanel makePanel() {
		GuiJPanel gjpMain = new GuiJPanel(prefs, ""); gjpMain.setLayout(new GridBagLayout());
		GridBagConstraints constraints = new GridBagConstraints();
		constraints.anchor = GridBagConstraints.CENTER;    constraints.insets = new Insets(0,0,0,0); constraints.fill = GridBagConstraints.NONE;
		constraints.weightx = 1.0; constraints.weighty = 1.0;

		JCheckBox cRxOn = gjpMain.makeCheckBox("rxon", "rxOn", false, true); constraints.gridwidth=1; gjpMain.add(cRxOn, constraints); 
		JCheckBox cRxReset = gjpMain.makeCheckBox("rxreset", "rxReset", false, true); constraints.gridwidth=GridBagConstraints.REMAINDER; gjpMain.add(cRxReset, constraints);

		JCheckBox cTxOn = gjpMain.makeCheckBox("txon", "txOn", false, true); constraints.gridwidth=1; gjpMain.add(cTxOn, constraints); 
		JCheckBox cTxReset = gjpMain.makeCheckBox("txreset", "txReset", false, true); constraints.gridwidth=GridBagConstraints.REMAINDER; gjpMain.add(cTxReset, constraints);

		// The container holding each text field is added instead of the bare field.
		JTextField tfPreCur = gjpMain.makeTF("precursor", "5", 6, "Precursor", "Precursor", true);     constraints.gridwidth=1; gjpMain.add(tfPreCur.getParent(), constraints);
		JTextField tfPostCur = gjpMain.makeTF("postcursor", "5", 6, "Postcursor", "Postcursor", true);     constraints.gridwidth=1; gjpMain.add(tfPostCur.getParent(), constraints);
		JTextField tfDiffCtrl = gjpMain.makeTF("diffctrl", "0", 6, "Diff ctrl", "Differential control", true);     constraints.gridwidth=GridBagConstraints.REMAINDER; gjpMain.add(tfDiffCtrl.getParent(), constraints);

		JCheckBox cLoopback = gjpMain.makeCheckBox("loopback", "Loopback", false, true); constraints.gridwidth=1; gjpMain.add(cLoopback, constraints); 
		JCheckBox cBitslipEnable = gjpMain.makeCheckBox("bitslip.enable", "Bitslip enable", true, true); constraints.gridwidth=GridBagConstraints.REMAINDER; gjpMain.add(cBitslipEnable, constraints); 
		
		JButton bSend = new JButton("Send"); bSend.addActionListener(this); bSend.setActionCommand("send"); constraints.gridwidth=1; gjpMain.add(bSend, constraints); 

		return gjpMain;
	}
	
	public void init(RegisterIo io, Csr cfg) {
		// Each transceiver gets its own node "gt.<id>" under "MuDaq", so settings of different ids
		// never overwrite each other.
		prefs = Preferences.userNodeForPackage(MGTControl.class).node("MuDaq").node("gt."+iMGT);
		this.io=io;
		this.cfg=cfg;
		setStateFromPreferences();
	}

	/**
	 * Asserts both resets and clears both enables, but changes only the register image, and the
	 * hardware is untouched until cfg.put runs.
	 */
	public void setStateOff() {
		cfg.set("gt."+iMGT+".rxreset",        true);
		cfg.set("gt."+iMGT+".txreset",        true);
		cfg.set("gt."+iMGT+".rxon",        false);
		cfg.set("gt."+iMGT+".txon",        false);
	}
	
	/**
	 * Polarities come from the XML attributes rather than preferences, so the panel cannot change
	 * them. The fallback values match the panel's defaults: precursor and postcursor 5, diffctrl 0
	 * and bitslip on.
	 */
	public void setStateFromPreferences() {
		cfg.set("gt."+iMGT+".rxreset",        prefs.getBoolean("rxreset",      false));
		cfg.set("gt."+iMGT+".txreset",        prefs.getBoolean("txreset",      false));
		cfg.set("gt."+iMGT+".rxon",        prefs.getBoolean("rxon",      false));
		cfg.set("gt."+iMGT+".txon",        prefs.getBoolean("txon",      false));
		cfg.set("gt."+iMGT+".rxpolarity",  rxInvertPolarity);
		cfg.set("gt."+iMGT+".txpolarity",  txInvertPolarity);
		cfg.set("gt."+iMGT+".bitslip.enable",          prefs.getBoolean("bitslip.enable",      true));
		cfg.set("gt."+iMGT+".loopback",          prefs.getBoolean("loopback",      false));
		cfg.set("gt."+iMGT+".precursor",          prefs.get("precursor",      "5"));
		cfg.set("gt."+iMGT+".postcursor",          prefs.get("postcursor",      "5"));
		cfg.set("gt."+iMGT+".diffctrl",          prefs.get("diffctrl",      "0"));
	}
	
	@Override
	public void actionPerformed(ActionEvent e) {
		// Any action command other than "send" is ignored.
		if( e.getActionCommand().equals("send") ) {
			// The preferences are loaded again first, so edits made in the panel since init reach
			// the image before it is written.
			setStateFromPreferences();
			// A failed write is only printed, and the image keeps the new values even though they
			// did not reach the hardware.
			try {cfg.put("gt."+iMGT, io);} catch (Exception ex) { System.out.println("MGTControl.actionPerformed(): "+ex.toString()); }
		} 
	}

}
