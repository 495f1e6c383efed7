package cbsw.lhcb.pdmdb;

import java.awt.Color;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.File;
import java.util.ArrayList;
import java.util.prefs.Preferences;

import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JPanel;
import javax.swing.JTextField;
import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;

@XmlAccessorType(XmlAccessType.NONE)// Required

/** For each instance of PdmdbModule, create an instance of this 
 * class to manage all 16 CLAROs associated with it.
 *
 * Optionally provides a Swing control panel.
 */
class ClaroControl implements ActionListener {
	Preferences prefs;
	/** ScaDepp instance used to emit/interpret data.*/
	ScaDepp sca;
	/** Array of CLARO devices controlled by this instance */
	ArrayList<Claro> claros;
	/** Number of FEB cards in the hardware configuration */
	public static final int nFebs=2;
	/** Number of CLARO chips per FEB card in the hardware configuration */
	public static final int nClaros=8;
	
	/** Engine channel number to which these CLAROs are connected */
	int ec;
	/** GPIO bit number used as WRITE_ENABLE i.e. set=write, clear=read */
	@XmlElement
	int writeEnable;
	/** GPIO bit number used as enable for feb1 */
	@XmlElement
	int feb1Enable;
	/** GPIO bit number used as enable for feb2 */
	@XmlElement
	int feb2Enable;
	/** GPIO bit number used as NOT_POR to hold CLAROs in reset */
	@XmlElement
	int npor;
	/** GPIO bit number used as ALDO_ENABLE */
	@XmlElement
	int aldoEnable;
	/** GPIO bit number used as SEU_COUNT_RESET to reset internal SEU counters */
	@XmlElement
	int seud;

	/** Panel widgets */
	private JCheckBox testEnableCB;
	public boolean testEnable=false;
	private JComboBox<String> regNameCB;
	private JTextField regValueTF;

	public ClaroControl() {
		prefs=Preferences.userNodeForPackage(ClaroControl.class).node("SCA");
		claros=new ArrayList<Claro>();
    }

    @Override
    public void actionPerformed(ActionEvent e) {
    	Object source = e.getSource();
    	String action = e.getActionCommand();
    	
        if(action.equals("configure")) {
        	sca.allocateTxRxBuffers(10*claros.size());
        	for(Claro claro : claros) {
    			claro.prepareSpi(true);
    		}
    		sca.putBytes(0, true);
        }
        else if(action.equals("verify")) {
        	JButton b = (JButton)source;
        	b.setBackground(Color.yellow);
        	if(verify(sca, claros)) b.setBackground(Color.green);
        	else b.setBackground(Color.orange);
        }
    }

	/**
	* Initialize fields needed for SCA-based operations
	
	* @param sca ScaDepp instance driving these devices
	* @param ec engine channel number to which these devices are attached
	*/
	public void init(ScaDepp sca, int ec) {
		this.sca=sca;
		this.ec=ec;
		File claroFile=new File(prefs.get("claro.filename", "claro.spi"));
		
		//create 16 Claro objects
		for(int feb=0; feb<nFebs; feb++) {
			for(int claro=0; claro<nClaros; claro++) {
				int enable=feb==0? this.feb1Enable : this.feb2Enable;
				Claro c=new Claro();
				c.init(sca, ec, feb, claro, enable, this.writeEnable);
				c.set(claroFile);
				claros.add(c);
			}
		}
		
		// Initialize CLARO GPIOs
		// write enable
		sca.gpioDirection.set(writeEnable);
		sca.gpioOut.clear(writeEnable);
		// FEB1, FEB2 enables
		sca.gpioDirection.set(feb1Enable);
		sca.gpioOut.clear(feb1Enable);
		sca.gpioDirection.set(feb2Enable);
		sca.gpioOut.clear(feb2Enable);
		// npor clear for reset
		sca.gpioDirection.clear(npor);
		sca.gpioOut.clear(npor);
		// aldo_enable clear
		sca.gpioDirection.set(aldoEnable);
		sca.gpioOut.clear(aldoEnable);
		// seu_count_reset clear
		sca.gpioDirection.clear(seud);
		sca.gpioOut.clear(seud);
	}

	/** 
	* Make a JPanel controlling all Claro modules associated with this instance
	* @return JPanel instance of a standard control panel for this system.
	*/
	public JPanel makePanel() {
		JPanel p=new JPanel();
		p.setLayout(new GridBagLayout());
		GridBagConstraints gc=new GridBagConstraints();
		gc.fill=GridBagConstraints.VERTICAL;
		gc.anchor=GridBagConstraints.CENTER;
		gc.insets=new Insets(1,1,1,1);
		gc.weightx=1.0; gc.weighty=1.0;
		gc.fill=GridBagConstraints.BOTH;
		
		JButton b0;
		b0 = new JButton("CLARO Configure");
        b0.addActionListener(this);
        b0.setActionCommand("configure");
        gc.gridwidth=1; 
        p.add(b0, gc);

		JButton b1;
		b1 = new JButton("CLARO Verify");
        b1.addActionListener(this);
        b1.setActionCommand("verify");
        gc.gridwidth=1; 
        p.add(b1, gc);
                
		testEnableCB=new JCheckBox("Test enable", testEnable);
		testEnableCB.addActionListener(e -> testEnable=testEnableCB.isSelected());
        gc.gridwidth=GridBagConstraints.REMAINDER; 
        p.add(testEnableCB, gc);

        regNameCB=new JComboBox<String>();
		regNameCB.setEditable(true);
		regNameCB.addItem("ch.*.threshold");
		regNameCB.addItem("ch.*.attenuation");
		regNameCB.addItem("ch.*.threshold-offset");
		regNameCB.addItem("ch.*.enable");
		regNameCB.addItem("ch.*.hysteresis-enable");
		regNameCB.addItem("ch.*.testpulse-disable");
		regNameCB.addItem("testpulse-enable");
		regNameCB.addItem("aux-testpulse");
		regNameCB.addItem("internal-correction");
		regNameCB.addItem("seu-count-reset");
		regNameCB.addItem("seu-generate-enable");
		regNameCB.addItem("mux-address");
        gc.gridwidth=1; 
        p.add(regNameCB, gc);
        
        regValueTF=new JTextField("0");
        gc.gridwidth=1; 
        p.add(regValueTF, gc);

		JButton bset = new JButton("Set");
        bset.addActionListener(e -> set());
        gc.gridwidth=GridBagConstraints.REMAINDER; 
        p.add(bset, gc);
	     
        return p;
	}
	
	/** Set the named register in all devices */
	private void set() {
		for(Claro claro : claros) {
			claro.set((String)regNameCB.getSelectedItem(), regValueTF.getText());
		}
	}
	
	/** Configure all Claro modules associated with this instance
  	* @return true for success, false for failure
	*/
	public boolean configure() {
		boolean result=false;
		if(claros.size()>16) return result;
		// Allocate command and response buffers
		sca.allocateTxRxBuffers(10*claros.size());
		for(Claro claro : claros) {
			claro.prepareSpi(true);
		}
		sca.putBytes(0, true);
		result=verify(sca, claros);
		return result;
	}
	
	
	/** Deactivate SPI */
	public void deselectAllCLARO() {
		sca.allocateTxRxBuffers(2);
		// GPIO
		sca.infoTx("GPIO_W_DATAOUT", sca.gpioOut);
		// Deselect slaves
		sca.infoTx("SPI_W_SS", 0);
		sca.putBytes(0, true);
	}
	
	/**
	* Read and verify miso bits match csrBits for all Claro objects currently defined.
	 * This public static method can be called by other modules.
	  * @param depp access to ScaDepp methods
	  * @param claros array of Claro devices to be verified
	  * @return true for success, false for failure
	*/
	public static boolean verify(ScaDepp depp, ArrayList<Claro>claros) {
		boolean result=true;
	    try {
			Thread.sleep(10);
		} catch (InterruptedException e) {
			System.err.println("ClaroControl.verify(): sleep interrupted");
		}
		// Prepare rx data streams to read back miso registers
		depp.allocateTxRxBuffers(10*claros.size());
		for(Claro claro: claros) {
			claro.prepareSpi(false);
		}
		// fire off all commands
		depp.putBytes(0, true);
	    try {
			Thread.sleep(10);
		} catch (InterruptedException e) {
			System.err.println("ClaroControl.verify(): sleep interrupted");
		}
		depp.cache();
		for(Claro claro : claros) {
			byte[] miso=new byte[4*4];
			for(int i=0; i<4; i++) {
				byte[] mi=depp.getResponseBytes("SPI_R_MISO"+i);
				for(int j=0; j<4; j++) miso[4*i+j]=mi[j];
			}
			if(!claro.verify(miso)) {
				System.err.println(String.format("ClaroControl.verify() [EC,FEB,CLARO]=[%d,%d,%d] Verification mismatch", claro.ec, claro.feb, claro.claro));
				result=false;
			}
		}
		return result;
	}
}
