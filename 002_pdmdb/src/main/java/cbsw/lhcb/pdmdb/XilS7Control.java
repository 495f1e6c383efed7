package cbsw.lhcb.pdmdb;

import cbsw.Cbsw;

import java.io.File;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.BitSet;
import java.util.HashMap;
import java.util.prefs.Preferences;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JPanel;
import javax.swing.JTextField;
import javax.swing.filechooser.FileNameExtensionFilter;
import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAttribute;

/**
 * Programs the Xilinx 7-series FPGA of a DTM, and reads its status, through the JTAG channel of
 * the GBT-SCA. Bound from a tap element; the bit file's path is kept in the preferences under the
 * tap's name.
 *
 * <p>A JTAG sequence is built as TMS and TDO bits, bit 0 first, and sent 128 bits per JTAG_GO.
 */
@XmlAccessorType(XmlAccessType.NONE)// Required
class XilS7Control {
	/** 7-series instructions, irLength bits long */
	static final int irLength=6;
	static final int CFG_IN=0x05, JPROGRAM=0x0B, JSTART=0x0C, BYPASS=0x3F;
	/** The configuration sync word: the bitstream starts here, after the .bit file's header */
	static final byte[] syncWord={(byte) 0xAA, (byte) 0x99, 0x55, 0x66};
	/** JTAG_W_CTRL bit that sends bit 0 of TDO0 first */
	static final int lsbFirst=0x0800;
	/** TCK = 20 MHz/(divider+1) */
	static final int frequencyDivider=19;

	ScaDepp sca;
	Preferences prefs=Preferences.userNodeForPackage(XilS7Control.class).node("FPGA");
	@XmlAttribute(name="name")
	String name;

	/** The sequence being built */
	BitSet tms=new BitSet();
	BitSet tdo=new BitSet();
	int nBits=0;

	private JTextField fileTF;
	private JTextField statusTF;

	public void init(ScaDepp sca) {
		this.sca=sca;
	}

	public JPanel makePanel() {
		JPanel p=new JPanel();
		p.setBorder(BorderFactory.createTitledBorder("FPGA "+name));
		fileTF=new JTextField(prefs.get(name+".bit-file", "fpga.bit"), 30);
		fileTF.setEditable(false);
		p.add(fileTF);
		JButton b=new JButton("Choose...");
		b.addActionListener(e -> {
			File file=Cbsw.chooseFile(prefs.get("bit.dir", "."), new FileNameExtensionFilter("FPGA configuration (BIT)", "bit"));
			if(file==null) return;
			prefs.put("bit.dir", file.getParent());
			prefsSetFilename(file.getAbsolutePath());
		});
		p.add(b);
		b=new JButton("Program");
		b.addActionListener(e -> program());
		p.add(b);
		b=new JButton("Status");
		b.addActionListener(e -> getStatus());
		p.add(b);
		statusTF=new JTextField(40);
		statusTF.setEditable(false);
		p.add(statusTF);
		return p;
	}

	/** Store the path of the bit file that program() loads */
	public void prefsSetFilename(String fileName) {
		prefs.put(name+".bit-file", fileName);
		if(fileTF!=null) fileTF.setText(fileName);
	}

	/**
	* Load the bit file: JPROGRAM clears the configuration, CFG_IN takes the bitstream, each byte
	* most significant bit first, and JSTART with the start-up clocks starts the device.
	* A file that cannot be read is reported and nothing is sent.
	*/
	public void program() {
		byte[] bit;
		try {
			bit=Files.readAllBytes(Path.of(prefs.get(name+".bit-file", "fpga.bit")));
		} catch (IOException e) {
			System.err.println("XilS7Control.program(): "+e);
			return;
		}
		int start=0;
		while(start+syncWord.length<=bit.length && !(bit[start]==syncWord[0] && bit[start+1]==syncWord[1]
				&& bit[start+2]==syncWord[2] && bit[start+3]==syncWord[3])) start++;
		if(start+syncWord.length>bit.length) {
			System.err.println("XilS7Control.program(): no sync word in the bit file");
			return;
		}
		tapReset();
		instruction(JPROGRAM);
		send(false);
		try {
			// Time for the device to clear its configuration memory
			Thread.sleep(100);
		} catch (InterruptedException e) {}
		instruction(CFG_IN);
		// Select-DR, Capture-DR, Shift-DR
		move(0b001, 3);
		BitSet data=new BitSet();
		for(int i=start; i<bit.length; i++) {
			for(int j=0; j<8; j++) {
				if((bit[i]&(0x80>>j))!=0) data.set(8*(i-start)+j);
			}
		}
		shift(data, 8*(bit.length-start));
		// Update-DR, Run-Test/Idle
		move(0b01, 2);
		instruction(JSTART);
		// Start-up clocks in Run-Test/Idle
		move(0, 2048);
		tapReset();
		send(false);
	}

	/**
	* Read the instruction register capture, shifted out while BYPASS is shifted in.
	* @return done, init-complete, isc-enabled and the raw capture
	*/
	public HashMap<String, String> getStatus() {
		tapReset();
		int capture=nBits+4;
		instruction(BYPASS);
		int ir=(send(true)>>capture)&((1<<irLength)-1);
		HashMap<String, String> status=new HashMap<>();
		status.put("done", String.valueOf((ir&0x20)!=0));
		status.put("init-complete", String.valueOf((ir&0x10)!=0));
		status.put("isc-enabled", String.valueOf((ir&0x08)!=0));
		status.put("ir-capture", String.format("0x%02x", ir));
		if(statusTF!=null) statusTF.setText(status.toString());
		return status;
	}

	/** Any state to Run-Test/Idle */
	void tapReset() {
		move(0b011111, 6);
	}

	/** Run-Test/Idle to Run-Test/Idle through Shift-IR, loading the instruction */
	void instruction(int code) {
		// Select-DR, Select-IR, Capture-IR, Shift-IR
		move(0b0011, 4);
		BitSet ir=BitSet.valueOf(new long[] {code});
		shift(ir, irLength);
		// Update-IR, Run-Test/Idle
		move(0b01, 2);
	}

	/** count clocks with TMS taken from the bits of pattern, bit 0 first */
	void move(int pattern, int count) {
		for(int i=0; i<count; i++) {
			tms.set(nBits, i<32 && ((pattern>>i)&1)!=0);
			nBits++;
		}
	}

	/** Shift length bits of data out on TDO, leaving the shift state on the last one */
	void shift(BitSet data, int length) {
		for(int i=0; i<length; i++) {
			tdo.set(nBits, data.get(i));
			tms.set(nBits, i==length-1);
			nBits++;
		}
	}

	/**
	* Send the sequence built so far through the SCA, 128 bits per JTAG_GO, and start a new one.
	* @param read also read back TDI0 after the last JTAG_GO
	* @return the first 32 TDI bits of the last JTAG_GO, bit 0 first, or 0 if not read
	*/
	int send(boolean read) {
		int tdi=0;
		for(int i=0; i<nBits; i+=128) {
			boolean last=i+128>=nBits;
			sca.allocateTxRxBuffers(read && last ? 12 : 11);
			// A length of 0 stands for 128 bits
			sca.infoTx("JTAG_W_CTRL", lsbFirst|(Math.min(128, nBits-i)&0x7f));
			sca.infoTx("JTAG_W_FREQ", frequencyDivider);
			for(int w=0; w<4; w++) {
				sca.infoTx("JTAG_W_TMS"+w, tms.get(i+32*w, i+32*w+32));
				sca.infoTx("JTAG_W_TDO"+w, tdo.get(i+32*w, i+32*w+32));
			}
			sca.infoTx("JTAG_GO", 0);
			if(read && last) sca.infoTx("JTAG_R_TDI0", 0);
			sca.putBytes(0, true);
			if(read && last) {
				sca.cache();
				tdi=ByteBuffer.wrap(sca.getResponseBytes("JTAG_R_TDI0")).order(ByteOrder.LITTLE_ENDIAN).getInt();
			}
		}
		tms.clear();
		tdo.clear();
		nBits=0;
		return tdi;
	}
}
