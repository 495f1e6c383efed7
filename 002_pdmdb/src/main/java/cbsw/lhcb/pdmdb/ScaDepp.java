/*
 * Sends command frames to a slow-control chip through a RegisterIo transmit window and reads the
 * replies back from a receive window, with Swing panels for manual use. Each transaction follows
 * one order. allocateTxRxBuffers sizes scaTx for n commands and clears responseList. infoTx or
 * sfTx then fill 16-byte slots, and putBytes pads the buffer, writes a length/address header and
 * sends it. For reads, cache copies 16 bytes per queued command so getResponseBytes can pick
 * replies in queue order. The sequence number, scaId and the GPIO and current-source bit sets
 * persist across calls and are shared by all of them.
 */
package cbsw.lhcb.pdmdb;

import cbsw.RegisterIo;
import cbsw.RegisterIoException;
import cbsw.gui.GuiJPanel;

import java.awt.Font;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.BitSet;
import java.util.prefs.Preferences;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JFrame;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.JTextField;
import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAttribute;

/**
 * With XmlAccessType.NONE only the fields carrying XmlAttribute are filled from XML; io, the
 * counters' runtime state and the GUI fields are not bound.
 */
@XmlAccessorType(XmlAccessType.NONE)
class ScaDepp {
	/**
	 * The constructor overwrites this each time, so it holds the most recently constructed
	 * instance.
	 */
	static ScaDepp staticThis;
	private RegisterIo io;
	
	/**
	 * Receive window base; replies sit there at 16 bytes per queued command.
	 */
	@XmlAttribute(name="deppBaseRx")
	private int deppBaseRx;

	/**
	 * Transmit window base that every putBytes writes to.
	 */
	@XmlAttribute(name="deppBaseTx")
	private int deppBaseTx;

	/**
	 * Three-bit sequence number, wrapped from 8 back to 0 after each information frame; connect
	 * and reset set it to 0.
	 */
	private byte hdlcSeqTx=0;
    
	@XmlAttribute(name="hdlcAddress")
	private byte scaHdlcAddress;
	
	/**
	 * Incremented after each information frame; when the byte wraps to -1 it is set to 1, so -1
	 * and 0 are skipped. reset sets it to 1.
	 */
	@XmlAttribute(name="id")
	private byte scaId;

	/**
	 * Only setup uses it, as the divisor in 20000/spiFrequency-1; a value of 0 makes that integer
	 * division throw ArithmeticException.
	 */
	@XmlAttribute(name="spiFrequency")
	private int spiFrequency;

	/**
	 * Layout: 4-byte header, one 16-byte slot per command, then one final zero byte,
	 * little-endian.
	 */
	ByteBuffer scaTx;
	/**
	 * Command names in the order infoTx queued them; getResponseBytes matches reply slots against
	 * this list by index.
	 */
	private ArrayList<String> responseList;
	
	boolean debug=false;

	private JFrame scaExpertFrame;
	private JComboBox<String> groupCB;
	private JComboBox<String> commandCB;
	private JComboBox<String> channelCB;
	private JTextField[] dataTF;
	private JTextField rawTF;
	private JTextArea textArea;
	private JScrollPane textSP;
	
	/**
	 * Local copies of the output, direction and current-source bits; each setter changes one bit
	 * and then writes the whole set.
	 */
	BitSet gpioOut;
	BitSet gpioDirection;
	BitSet adcCurrentSource;
	
	/**
	 * Filled by cache at 16 bytes per queued command; responseIndex is the next slot
	 * getResponseBytes will inspect.
	 */
	byte[] hdlcrx;
	int responseIndex;

	public ScaDepp() {
		staticThis=this;
		gpioDirection=new BitSet(32);
		gpioOut=new BitSet(32);
		adcCurrentSource=new BitSet(32);
		responseList=new ArrayList<String>();
	}
	public void init(RegisterIo io) {
		this.io=io;
	}
	
	/**
	 * The expert frame is built here too, so the expert combo boxes and text area exist once this
	 * returns. Setup runs enableInterfaces before setup, but ignores its result and does no reset.
	 */
	public GuiJPanel  makePanel() {
		// Make a panel and set it up
		GuiJPanel panel=new GuiJPanel(Preferences.userNodeForPackage(ScaDepp.class).node("SCA"),"");
		scaExpertFrame=GuiJPanel.makeFrame(makeExpertPanel(), "SCA expert panel");
		scaExpertFrame.pack();
		panel.setBorder(BorderFactory.createTitledBorder("GBT-SCA commands"));
		panel.setLayout(new GridBagLayout());
		GridBagConstraints gbc=new GridBagConstraints();
		gbc.fill=GridBagConstraints.VERTICAL;
		gbc.anchor=GridBagConstraints.CENTER;
		gbc.insets=new Insets(1,1,1,1);
		gbc.weightx=1;
		gbc.weighty=1;
		gbc.fill=GridBagConstraints.BOTH;

		JButton b=new JButton("Connect");
		b.addActionListener(e -> connect());
		gbc.gridwidth=1;
		panel.add(b,gbc);

		b=new JButton("Reset");
		b.addActionListener(e -> reset());
		gbc.gridwidth=1;
		panel.add(b,gbc);

		b=new JButton("Setup");
		b.addActionListener(e -> {enableInterfaces();setup();});
		gbc.gridwidth=1;
		panel.add(b,gbc);

		b=new JButton("Expert");
		b.addActionListener(e -> scaExpertFrame.setVisible(!scaExpertFrame.isVisible()));
		gbc.gridwidth=GridBagConstraints.REMAINDER;
		panel.add(b,gbc);

		return panel;
	}
	public GuiJPanel makeExpertPanel() {
		GuiJPanel panel=new GuiJPanel(Preferences.userNodeForPackage(ScaDepp.class).node("SCA"),"");

		panel.setBorder(BorderFactory.createTitledBorder("GBT-SCA expert commands"));
		panel.setLayout(new GridBagLayout());
		GridBagConstraints gbc=new GridBagConstraints();
		gbc.fill=GridBagConstraints.VERTICAL;
		gbc.anchor=GridBagConstraints.CENTER;
		gbc.insets=new Insets(1,1,1,1);
		gbc.weightx=1;
		gbc.weighty=1;
		gbc.fill=GridBagConstraints.BOTH;

		JButton sendButton=new JButton("Send");
		sendButton.addActionListener(e -> sendCommand());
		gbc.gridwidth=1;
		panel.add(sendButton,gbc);

		groupCB=new JComboBox<String>();

		groupCB.addItem("NC");
		groupCB.addItem("I2C");
		groupCB.addItem("SPI");
		groupCB.addItem("GPIO");
		groupCB.addItem("JTAG");
		groupCB.addItem("DAC");
		groupCB.addItem("ADC");
		groupCB.addActionListener(e -> updateCommandCB());
		gbc.gridwidth=1;
		panel.add(GuiJPanel.addBorder(groupCB, "Group"),gbc);

		commandCB=new JComboBox<String>();
		gbc.gridwidth=1;
		panel.add(GuiJPanel.addBorder(commandCB, "Command"),gbc);

		channelCB=new JComboBox<String>();
		gbc.gridwidth=1;
		panel.add(GuiJPanel.addBorder(channelCB, "Channel"),gbc);
		
		// Fills the command and channel lists for the first group before the panel is shown.
		updateCommandCB();

		
		JPanel dataPanel=new JPanel();
		dataPanel.setBorder(BorderFactory.createTitledBorder("D[0..3]"));
		dataTF=new JTextField[4];
		for (int i=0;i<4;i++) {
			dataTF[i]=new JTextField("0x00");
			dataTF[i].setToolTipText("Prefix 0x, 0X or # for hexadecimal, 0 for octal");
			dataPanel.add(dataTF[i]);
		}
		gbc.gridwidth=GridBagConstraints.REMAINDER;
		panel.add(dataPanel,gbc);
		
		rawTF=new JTextField(20);
		gbc.gridwidth=1;
		panel.add(rawTF,gbc);
		JButton sendRawButton=new JButton("Send raw");
		// The raw text is sent as hex character pairs; see sendRaw.
		sendRawButton.addActionListener(e -> sendRaw(rawTF.getText()));
		gbc.gridwidth=1;
		panel.add(sendRawButton,gbc);
		
		JCheckBox debugCB=new JCheckBox("Enable text");
		debugCB.addActionListener(e -> debug=debugCB.isSelected() );
		gbc.gridwidth=GridBagConstraints.REMAINDER;
		panel.add(debugCB,gbc);

		textArea=new JTextArea(4,10);
		textArea.setEditable(false);
		textArea.setFont( new Font(Font.MONOSPACED, Font.PLAIN, 12));
		textSP=new JScrollPane(textArea);
		gbc.gridwidth=GridBagConstraints.REMAINDER;
		gbc.fill=GridBagConstraints.HORIZONTAL;
		panel.add(textSP,gbc);

		return panel;
	}
	/**
	 * Sends the expert panel's selected command alone in a one-slot buffer.
	 */
	private void sendCommand() {
		byte[] d=new byte[4];
		int i=0;
		try {
			for (JTextField tf : dataTF) {
				// Integer.decode accepts 0x, # and leading-0 prefixes; the cast keeps only the low
				// byte, so 0x1ff becomes 0xff.
				d[i++]=(byte)(int) Integer.decode(tf.getText());
			}
			
		} catch (NumberFormatException e) {
			// A field that fails to parse is shown, and nothing is sent.
			showText("ScaDepp.sendCommand(): "+e);
			return;
		}
		String command=commandCB.getSelectedItem().toString();
		allocateTxRxBuffers(1);
		// For I2C commands, the channel entry minus 3 is appended after a slash, giving names such
		// as "I2C_W_CTRL/0"; for example, entry 5 gives "/2".
		if (command.matches("^I2C.*")) {
			int c=Integer.decode(channelCB.getSelectedItem().toString());
			c=c-3;
			infoTx(command+"/"+c, d);
		} else
			infoTx(command, d);
		putBytes(0, true);
	}
	/**
	 * Lists every descriptor name that starts with the selected group, used as a regex prefix. The
	 * first name added becomes the selection, and its comma-separated channel string fills the
	 * channel list.
	 */
	private void updateCommandCB() {
		commandCB.removeAllItems();
		String group=groupCB.getSelectedItem().toString();
		Sca.descriptors.stream().filter((ScaCommandDescriptor d) -> d.getName().matches("^"+group+".*"))
				.forEach((ScaCommandDescriptor d) -> commandCB.addItem(d.getName()) );
		String command=commandCB.getSelectedItem().toString();
		ScaCommandDescriptor x=Sca.map.get(command);
		channelCB.removeAllItems();
		for (String q : x.getChannel().split(",") )
			channelCB.addItem(q);
	}


	/**
	 * Capacity is 4+16n+1; for example, n=8 gives 133, so capacity%16 is 5, as putBytes requires.
	 * Position 4 leaves room for the header putBytes writes last. Clearing responseList and
	 * responseIndex starts a new transaction.
	 */
	public void allocateTxRxBuffers(int nCommands) {
		scaTx=ByteBuffer.allocate(4+nCommands*16+1);
		scaTx.order(ByteOrder.LITTLE_ENDIAN);
		scaTx.position(4);
		responseList.clear();
		responseIndex=0;
	}
	/**
	 * Rewinds to the first slot but keeps responseList and the capacity.
	 */
	public void resetBuffers() {
		scaTx.clear();
		scaTx.position(4);
	}

	
	/**
	 * Falls back to stdout until the expert panel has created textArea.
	 */
	public void showText(String s) {
		if (textArea==null) {
			System.out.println(s);
		} else {
			textArea.append(s+"\n");
		}
	}

	/**
	 * Reads all reply slots from offset 0 of deppBaseRx in one transfer. It makes up to 51
	 * attempts on RegisterIoException, then only logs, so the caller is not told of the failure.
	 */
	public void cache() {
		responseIndex=0;
		hdlcrx=new byte[16*responseList.size()];
		boolean repeat=true;
		int repl=0;
		while (repeat) {
			try {
				io.get(deppBaseRx, 0, hdlcrx);
				repeat=false;
			} catch (RegisterIoException e) {
				repl++;
				if (repl>50) {
					repeat=false;
					System.err.println("ScaDepp.cache(): "+e);
				}
			}

		}
	}

	@Deprecated
	public void getBytes(int base, byte[] buffer) {
		boolean repeat=true;
		int repl=0;
		while (repeat) {
			try {
				io.get(deppBaseRx,base,buffer);
				repeat=false;
			} catch (RegisterIoException e) {
				repl++;
				if (repl>50) {
					repeat=false;
					System.err.println("ScaDepp::getBytes(): "+e);
				}
			}

		}
	}
	
	/**
	 * Dumps the slots to stderr one line per 16 bytes; a line ends at each index where i%16==3,
	 * i.e. 19, 35 and so on.
	 */
	public void showBuffer() {
		byte[] a= scaTx.array();
		StringBuffer sb=new StringBuffer();
		for (int i=4;i<a.length;i++) {
			sb.append(String.format("%1$02x ",a[i]));
			if (i%16==3) {
				System.err.println(sb.toString());
				sb.setLength(0);
			}
		}
	}
	
	/**
	 * Zero-fills from the current position to the end, then writes two little-endian shorts at
	 * offset 0: the payload length (capacity minus 4) and base, with bit 15 set when tx is true.
	 * For one command, capacity 21 gives a length of 17 and an address of 0x8000. The two checks
	 * reject buffers not sized by allocateTxRxBuffers.
	 */
	public void putBytes(int base, boolean tx) {
		int len=scaTx.capacity();
		int pos=scaTx.position();
		for (int i=pos;i<len;i++) {
			scaTx.put((byte) 0);
		}
		scaTx.position(0);
		len=scaTx.capacity()-4;
		scaTx.putShort((short) len);
		if (tx) base|=0x8000;
		scaTx.putShort((short) base);
		byte[] a=scaTx.array();
		if (a.length%16!=5) {
			System.err.println("ScaDepp::putBytes(): Wrong buffer length.");
			return;
		}
		if (a[a.length-1]!=0) {
			System.err.println("ScaDepp::putBytes(): Buffer incorrectly terminated.");
			return;
		}
		boolean repeat=true;
		int repl=0;
		while (repeat) {
			try {
				io.put(deppBaseTx, scaTx);
				repeat=false;
			} catch (RegisterIoException e) {
				repl++;
				// After 11 failed writes it gives up, logging the header values and the buffer.
				if (repl>10) {
					repeat=false;
					System.err.println("ScaDepp::putBytes(): " +e +
							" Base="+deppBaseTx+" Addr="+base+" Length="+a.length);
					showBuffer();
				}
			}
		}
	}

	/**
	 * CRC-16 with polynomial 0x1021 and a start value of 0xffff. Each byte is fed least
	 * significant bit first: the register shifts left, taking the polynomial (low bit set) when
	 * its top bit differs from the data bit. The final 16 bits are then reversed. Within this
	 * class it is only called for the debug lines.
	 */
	public int crc(byte[] buffer) {
		int POLY  = 0x1021;
		int RESET = 0xffff;
		int bit;
		int x=RESET;
		for (int j=0;j<buffer.length;j++) {
			for (bit=0;bit<8;bit++) {
				x=((x&0x8000)!=0)^((buffer[j]&(1<<bit))!=0)?((x<<1)^POLY)|0x0001:(x<<1)&0xfffe;
			}
		}
		// Bit-reverse the 16-bit result
		int y=0;
		for (bit=0;bit<16;bit++) {
			y<<=1;y|=((x&(1<<bit))!=0)?1:0;
		}
		return y & 0xffff;
	}
	/**
	 * The first byte is (1 + number of hex pairs) shifted left 3, followed by each pair parsed as
	 * hex; for example, "0102" gives 0x18 0x01 0x02. An odd trailing character is dropped.
	 * tx=false leaves bit 15 clear, and responseList stays empty.
	 */
	public void sendRaw(String r) {
		allocateTxRxBuffers(1);
		scaTx.put((byte) ((1+r.length()/2)<<3));
		for (int i=0;i<r.length()/2;i++) {
			scaTx.put((byte) Integer.parseInt(r.substring(2*i,2*i+2), 16));
		}
		scaId+=1;
		if (scaId==-1) scaId=1;
		hdlcSeqTx+=1;
		if (hdlcSeqTx==8) hdlcSeqTx=0;
		putBytes(0, false);
	}
	/**
	 * Walks forward from responseIndex to the next queued command whose reply descriptor carries
	 * this name, skipping the others. Each non-'-' character of descriptor.data is a hex digit
	 * naming the output index (mod 4); the byte comes from offset 6+i of that command's slot.
	 * Returns null when no later entry matches, so repeated calls step through repeats in order.
	 */
	public byte[] getResponseBytes(String name) {
		byte[] out=new byte[4];
		boolean innerDescIsFound=false;
		while (responseIndex<responseList.size()) {
			ScaCommandDescriptor descriptor=ScaRx.getDescriptor(responseList.get(responseIndex));
			if (descriptor.name.equals(name)) {
				for (int i=0;i<descriptor.data.length();i++) {
					if (descriptor.data.charAt(i)!='-') {
						out[Integer.parseInt(descriptor.data.substring(i,i+1),16)%4]=hdlcrx[16*responseIndex+6+i];
					}
				}
				innerDescIsFound = true;
				responseIndex++;
				break;
			}
			responseIndex++;
		}

		return innerDescIsFound ? out : null;
	}

	/**
	 * Same byte mapping, but on a caller-given buffer and slot offset, with no search.
	 */
	@Deprecated
	public void getResponseBytes(String name, int offset, byte[] data, byte[] out) {
		ScaCommandDescriptor  descriptor=ScaRx.getDescriptor(name);
		for (int i=0;i<descriptor.data.length();i++) {
			if (descriptor.data.charAt(i)!='-') {
				out[Integer.parseInt(descriptor.data.substring(i,i+1),16)%4]=data[16*offset+6+i];
			}
		}
	}
	/**
	 * Splits d into four bytes, least significant first; for example, 0x38 gives {0x38,0,0,0}.
	 */
	public void infoTx(String command, int d) {
		byte[] data=new byte[4];
		data[0]=(byte) (0xFF&d);
		data[1]=(byte) (0xFF&(d>>8));
		data[2]=(byte) (0xFF&(d>>16));
		data[3]=(byte) (0xFF&(d>>24));
		infoTx(command,data);
	}
	public void infoTx(String command, BitSet d) {
		// toByteArray is little-endian and only as long as the highest set bit, so copyOfRange
		// pads with zeros to four bytes and drops bits above 31; an empty set gives four zeros.
		infoTx(command,Arrays.copyOfRange(d.toByteArray(),0,4));
	}

	/**
	 * Appends one information frame in the next 16-byte slot and records the command for reply
	 * matching.
	 */
	public void infoTx(String command, byte[] data) {
		ScaCommandDescriptor  descriptor=Sca.getDescriptor(command);
		ScaCommandDescriptor  rxDescriptor=ScaRx.getDescriptor(command);
		responseList.add(command);
		// Rounds up to the next slot start: position 4 stays 4, and a frame ending at 15 moves the
		// start to 20, since (15+11)/16*16+4 is 20.
		int position=(scaTx.position()+11)/16*16+4;
		scaTx.position(position);
		// Seven fixed bytes plus the data bytes, stored shifted left 3; for example, 4 data bytes
		// give 11, written as 0x58.
		int length=7+descriptor.data.length();
		scaTx.put((byte) ( length<<3 ));
		scaTx.put(scaHdlcAddress);
		// The sequence number goes into bits 5–7 and bits 1–3; for example, seq 3 gives 0x66.
		int ctrl=( ((hdlcSeqTx&7)<<5)|((hdlcSeqTx&7)<<1) );
		scaTx.put((byte) ctrl);
		scaTx.put(scaId);
		// A channel taken from an I2C name suffix overrides the descriptor's channel field.
		Byte ch=Sca.getI2cChannel(command);
		if (ch==null)
			scaTx.put(Integer.decode(descriptor.channel).byteValue());
		else
			scaTx.put(ch);
		scaTx.put(descriptor.length);
		scaTx.put(descriptor.code);
		if (descriptor.data.length() > 4)  {
			System.err.println("ScaDepp.infoTx(): Invalid tx info descriptor length.");
		}
		// Each character either pads with a zero ('-') or picks data[index%4], so the descriptor
		// sets the byte order on the wire.
		for (int i=0;i<descriptor.data.length();i++) {
			if (descriptor.data.charAt(i)=='-') {
				scaTx.put((byte) 0);
			} else {
				int index=Integer.parseInt(descriptor.data.substring(i,i+1),16);
				scaTx.put(data[index%4]);
			}
		}

		if (rxDescriptor.data.length() > 4) {
			System.err.println("ScaDepp.infoTx(): Invalid rx info descriptor length.");
		}

		// Reads the frame back for the debug line; the position ends right after it, which is
		// where the next infoTx rounds up from.
		byte[] frame=new byte[length];
		scaTx.position(position);
		scaTx.get(frame,0,length);
		if (debug) {
			StringBuffer sb=new StringBuffer();
			for (int i=0;i<length;i++) {
				sb.append(String.format("%1$02x",frame[i]));
			}
			// The CRC covers the frame minus its first length byte.
			sb.append(" "+command+String.format(" [seq,ch,code,crc]=[%1$02x,%2$02x,%3$02x,%4$04x]",frame[3],frame[4],frame[6],crc(Arrays.copyOfRange(frame,1,length))));
			showText(sb.toString());
		}

		scaId+=1;
		if (scaId==-1) scaId=1;
		hdlcSeqTx+=1;
		if (hdlcSeqTx==8) hdlcSeqTx=0;
	}

	/**
	 * Sends a three-byte frame of length, address and control code alone in a fresh one-slot
	 * buffer; it adds nothing to responseList and leaves both counters unchanged.
	 */
	public void sfTx(HdlcControl code) {
		allocateTxRxBuffers(1);
		scaTx.put((byte) (3<<3));
		scaTx.put(scaHdlcAddress);
		scaTx.put(code.code);
		byte[] frame=new byte[3];
		scaTx.position(4);
		scaTx.get(frame,0,frame.length);
		if (debug) {
			StringBuffer sb=new StringBuffer();
			for (int i=0;i<frame.length;i++) {
				sb.append(String.format("%1$02x",frame[i]));
			}
			sb.append(" "+code.name()+String.format(" [crc]=[%1$04x]",crc(Arrays.copyOfRange(frame,1,frame.length))));
			showText(sb.toString());
		}
		putBytes(0, true);
	}


	public void connect() {
		hdlcSeqTx=0;
		sfTx(HdlcControl.UF_SABM);
	}
	public void reset() {
		scaId=1;
		hdlcSeqTx=0;
		sfTx(HdlcControl.UF_RSET);
	}
	/**
	 * Runs reset, interface enabling, setup and the ID read in this order; it throws if the
	 * read-back of the enable registers does not match.
	 */
	public String configure() {
		reset();
		if (!enableInterfaces())
			throw new RuntimeException("FAIL|ScaDepp.configure|Failed to enable interfaces");
		
		setup();
		return readId();
	}
	/**
	 * Queues eight writes into one buffer; the SPI divider is masked to 16 bits, so spiFrequency
	 * 1000 gives 19.
	 */
	public void setup() {
		allocateTxRxBuffers(8);
		infoTx("GPIO_W_DATAOUT", gpioOut);
		infoTx("GPIO_W_DIRECTION", gpioDirection);
		infoTx("SPI_W_CTRL", 0);
		infoTx("SPI_W_FREQ", (20000/spiFrequency-1)&0xffff);
		infoTx("SPI_W_SS", 0);
		infoTx("I2C_W_CTRL/0", 0);
		infoTx("I2C_W_CTRL/1", 0);
		infoTx("I2C_W_CTRL/2", 0);
		putBytes(0, true);
	}
	/**
	 * Writes three control registers and queues their reads, waits 100 ms, then fetches 48 bytes
	 * at offset 48. It compares the bytes at 4k+3 and 4k, for k = 1, 5 and 9, with the values
	 * written.
	 */
	public boolean enableInterfaces() {
		allocateTxRxBuffers(6);
		// Enable interfaces
		infoTx("NC_W_CRB", 0x3e);
		infoTx("NC_W_CRC", 0);
		infoTx("NC_W_CRD", 0x38);
		infoTx("NC_R_CRB", 0);
		infoTx("NC_R_CRC", 0);
		infoTx("NC_R_CRD", 0);
		putBytes(0, true);
		// Wait
		try {
			Thread.sleep(100);
		} catch (InterruptedException e) {}
		byte[] b=new byte[48];
		try {
			io.get(deppBaseRx,48,b);
		} catch (RegisterIoException e) {
			System.err.println("ScaDepp::enableInterfaces(): "+e);
		}
        return b[4*1+3] == 0x3e
            && b[4*1+0] == 0x00
            && b[4*5+3] == 0x00
            && b[4*5+0] == 0x00
            && b[4*9+3] == 0x38
            && b[4*9+0] == 0x00;
	}
	
	public String readId() {
		allocateTxRxBuffers(1);
		infoTx("NC_R_ID", 0);
		putBytes(0, true);
		// Wait
		try {
			Thread.sleep(100);
		} catch (InterruptedException e) {}
		cache();
		byte[] a=getResponseBytes("NC_R_ID");
		// The three low reply bytes are printed most significant first: {0x12,0x34,0x56,…} gives
		// "0x563412".
		return String.format("0x%02x%02x%02x",a[2],a[1],a[0]);
	}
	
	/**
	 * The byte passes through infoTx(String,int), so a negative v sign-extends into data[1..3].
	 */
	public void setDac(int index, byte v) {
		allocateTxRxBuffers(1);
		infoTx("DAC_W_"+index, v);
		putBytes(0, true);
	}
	/**
	 * Any v other than 1 clears the bit.
	 */
	public void setGpio(int pos, int v) {
		if (v==1)
			gpioOut.set(pos);
		else
			gpioOut.clear(pos);
		allocateTxRxBuffers(1);
		infoTx("GPIO_W_DATAOUT", gpioOut);
		putBytes(0, true);
	}
	public void setGpioDirection(int pos, int v) {
		if (v==1)
			gpioDirection.set(pos);
		else
			gpioDirection.clear(pos);
		allocateTxRxBuffers(1);
		infoTx("GPIO_W_DIRECTION", gpioDirection);
		putBytes(0, true);
	}
	public void setAdcCurrentSource(int index, int v) {
		if (v==1)
			adcCurrentSource.set(index);
		else
			adcCurrentSource.clear(index);
		allocateTxRxBuffers(1);
		infoTx("ADC_W_CURR", adcCurrentSource);
		putBytes(0, true);
	}
	/**
	 * Each entry has the form "pin:dir:value"; for example, "0x5:out:1" sets bit 5 in both sets. A
	 * direction other than out, in any case, means input, and a value other than "1" means low.
	 * Direction is written before the data.
	 */
	public void gpioControl(String[] data) {
		for (String pinSetting : data) {
			String[] datum = pinSetting.split(":");
			int pos = Integer.decode(datum[0]);
			if (datum[1].equalsIgnoreCase("out")) {
				gpioDirection.set(pos);
			} else {
				gpioDirection.clear(pos);
			}
			if (datum[2].equals("1")) {
				gpioOut.set(pos);
			} else {
				gpioOut.clear(pos);
			}
		}
		allocateTxRxBuffers(2);
		infoTx("GPIO_W_DIRECTION", gpioDirection);
		infoTx("GPIO_W_DATAOUT", gpioOut);
		putBytes(0, true);
	}
	
	/**
	 * Unlike readId, there is no pause between the send and cache.
	 */
	public BitSet getGpioState() {
		allocateTxRxBuffers(1);
		infoTx("GPIO_R_DATAIN", 0);
		putBytes(0, true);
		cache();
		byte[] gpio=getResponseBytes("GPIO_R_DATAIN");
		return BitSet.valueOf(gpio);
	}
	/**
	 * Queues the current source, the mux selection and the start; the four ADC_GO reply bytes are
	 * read as a little-endian int.
	 */
	public int getAdc(int index) {
		allocateTxRxBuffers(3);
		infoTx("ADC_W_CURR", adcCurrentSource);
		infoTx("ADC_W_MUX", index);
		infoTx("ADC_GO", new byte[]{0x01});
		putBytes(0, true);
		cache();
		ByteBuffer x=ByteBuffer.wrap(getResponseBytes("ADC_GO"));
    	x.order(ByteOrder.LITTLE_ENDIAN);
		return x.getInt(0);
	}

	/**
	 * Splits data into rounds of up to 14 bytes, idmax = ceil(n/14). Each round queues a control
	 * write, four data writes and the write command, six slots in all, to match 6*idmax. Empty
	 * data sends nothing.
	 */
	public void putI2c(int channel, int address, int option, byte[] data, int register) {
		int nBytes=data.length;
		int j=0;
		byte[] b=new byte[4];
		
		int idmax=(nBytes+13)/14;
		if (idmax>0) {
			allocateTxRxBuffers(6*idmax);
			for (int id=0;id<idmax;id++) {
				// k is the chunk size plus 2 register-address bytes, shifted above the option
				// bits; 20 bytes give k = 16 and then 8.
				int k=nBytes-14*id;
				if (k>13) k=14;
				k+=2;
				b[0]=(byte) ((k)<<2);
				b[0]|=option;
				infoTx("I2C_W_CTRL/"+channel,b);
				// The register address, low byte then high, leads each round and advances by 14
				// per round.
				int r=register+14*id;
				b[0]=(byte) (r&0xff);
				b[1]=(byte) (r>>8);
				// Covers the 14 positions after the address bytes, flushing b as DAT0..DAT3 at
				// each fourth index; past the end of the data, b keeps the values it already
				// holds.
				for (int i=2;i<16;i++) {
					if (j<nBytes) b[i%4]=data[j++];
					if (i%4==3) infoTx("I2C_W_DAT"+(i/4)+"/"+channel,b);
				}
				infoTx("I2C_M_7B_W/"+channel,address);
			}
			putBytes(0, true);
		}
	}

	/**
	 * Writes the register address with count field 8 (2<<2, as in putI2c), then switches to
	 * 0x40|option. Each loop pass queues a read command plus reads of DAT3 down to DAT0 and covers
	 * 16 bytes, matching 4+5*ceil(n/16) slots.
	 */
	public void getI2c(int channel, int address, int option, byte[] data, int register) {
		int nBytes=data.length;
		allocateTxRxBuffers(4+5*((nBytes+15)/16));
		infoTx("I2C_W_CTRL/"+channel,8|option);
		infoTx("I2C_W_DAT0/"+channel,register&0xffff);
		infoTx("I2C_M_7B_W/"+channel,address);
		infoTx("I2C_W_CTRL/"+channel,0x40|option);

		int j=0;
		while (j<nBytes)	{
			infoTx("I2C_M_7B_R/"+channel,address);
			for (int i=0;i<4;i++) {
				infoTx("I2C_R_DAT"+(3-i)+"/"+channel,0);
				j+=4;
			}
		}
		putBytes(0, true);
		cache();
		// Copies replies in queue order, four bytes per DAT reply, until data is full or no
		// further DAT reply is found.
		int l=0;
		byte[] x = null;
		do {
			for (int i=0;i<4;i++) {
				x=getResponseBytes("I2C_R_DAT"+(3-i));
				if (x==null || l>data.length-1) break;
				for (int k=0;k<4 && l<data.length;k++) {
					data[l++]=x[k];
				}
			}
		} while (x!=null);
	}
}
