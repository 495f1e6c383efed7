package cbsw.lhcb.pdmdb;

import cbsw.Cbsw;
import cbsw.Csr;
import cbsw.RegisterDescriptor;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.BitSet;
import java.util.HashMap;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;

@XmlAccessorType(XmlAccessType.NONE)// Required
@XmlRootElement(name="claro")
class Claro{
	/** Reference to the ScaDepp instance on which this CLARO is controlled.*/
	ScaDepp sca;
	public BitSet csrBits=new BitSet();
	
	/** Register length in bytes */
	public static int csrSize;
	/** SPI programming data descriptor */
	public static ArrayList<RegisterDescriptor> descriptors;
	public static HashMap<String, RegisterDescriptor> map;
	
	static {
		String source="https://pdmdb.example/lhcb/PDMDB/xml/claro.xml";
		Cbsw.unmarshal(source, Claro.class);
		map=new HashMap<String, RegisterDescriptor>();
		descriptors.forEach(d -> {
			map.put(d.getName(), d);
		});
	}
	
	/** XML linkage */
	@XmlAttribute
	public void setCsrSize(int size) {
		csrSize=size;
	}
	@XmlElement(name="register")
	public void setDescriptors(ArrayList<RegisterDescriptor> d) {
		descriptors=d;
	}
	public ArrayList<RegisterDescriptor> getDescriptors(){
		return descriptors;
	}
	
	/** Fields used by ClaroControl */
	public int ec;
	public int febEnableGpio;
	public int writeEnableGpio;
	
	/**
	* Primary identifiers for this device
	* feb: [0,1] for feb1 or feb2
	* claro: [0,7] for claro0..7
	*/
	public int feb;
	public int claro;
	
	public Claro() {
		// Required for JAXB unmarshalling
	}

	/**
	* Initialize fields necessary for SCA-based operations
	*
	* @param ec Engine Channel
	* @param febEnableGpio GPIO number
	* @param writeEnableGpio GPIO number
	*/
	public void init(ScaDepp sca, int ec, int feb, int claro, int febEnableGpio, int writeEnableGpio) {
		this.sca=sca;
		this.ec=ec;
		this.feb=feb;
		this.claro=claro;
		this.febEnableGpio=febEnableGpio;
		this.writeEnableGpio=writeEnableGpio;
	}
	
	/**
	* Retrieve this device's configuration from a file
	*
	* @param file the file holding the configurations
	*/
	public void set(File file) {
		byte[] bytes=new byte[csrSize];
		try {
			FileInputStream fis; 
			fis=new FileInputStream(file);
			fis.skip(256*ec+128*feb+16*claro);
			fis.read(bytes);
			fis.close();
		} catch (IOException e) {
			System.out.println("Csr.set(File): IOException"+ e.toString());
			// The configuration held so far stays.
			return;
		}
		csrBits=BitSet.valueOf(bytes);
	}
	
	/**
	* Set a value in the csrBits buffer by name
	* 
	* @param name the register to be set
	* @param value the value to be written
	*/
	public <T> void set(String name, T value) {
		if(name.matches("ch\\.\\*\\..*")) {
			// name was of the form ch.*. used to set the same value for all channels
			for(int i=0; i<8; i++) 
				map.get(name.replace("*", String.valueOf(i))).set(csrBits, Csr.valueOf(value));
		}
		else map.get(name).set(csrBits, Csr.valueOf(value));
	}
	
	/** 
	* Return the first 16 bytes of the configuration
	*/
	public byte[] toByteArray() {
		return Arrays.copyOfRange(csrBits.toByteArray(), 0, 16);
	}
	
	/**
	* Print the decoded value of each register.
	*/
	public static void decode(BitSet csrBits) {
		if(csrBits==null) return;
		descriptors.forEach(d -> {
			System.out.println(d.getName()+": "+d.get(csrBits));
		});
	}
	
	/**
	* Prepare the SPI transfer sequence for a CLARO module

	* @see Claro#doSpi(boolean)
	*/
	public void prepareSpi(boolean nwr) {
		BitSet g=(BitSet) sca.gpioOut.clone();
		// review GPIO
		if(nwr) g.set(writeEnableGpio);
		else g.clear(writeEnableGpio);
		// 
		g.set(febEnableGpio);
		sca.infoTx("GPIO_W_DATAOUT", g);
		int index=0;
		byte[] lsb=Arrays.copyOfRange(csrBits.toByteArray(), 0, 16);
		// Set the control register
		sca.infoTx("SPI_W_CTRL", 0x1000);
		// Set slave select to the desired CLARO
		sca.infoTx("SPI_W_SS", (1<<claro));
		if(nwr) {
			sca.infoTx("SPI_W_MOSI0", Arrays.copyOfRange(lsb, index, index+4)); index+=4;
			sca.infoTx("SPI_W_MOSI1", Arrays.copyOfRange(lsb, index, index+4)); index+=4;
			sca.infoTx("SPI_W_MOSI2", Arrays.copyOfRange(lsb, index, index+4)); index+=4;
			sca.infoTx("SPI_W_MOSI3", Arrays.copyOfRange(lsb, index, index+4)); index+=4;
		}
		// Initiate SPI transfer
		sca.infoTx("SPI_GO", 0);
		// Deselect slaves
		sca.infoTx("SPI_W_SS", 0);
		// revert to previous GPIO, with write enable cleared
		g.clear(febEnableGpio);
		g.clear(writeEnableGpio);
		sca.infoTx("GPIO_W_DATAOUT", g);
		if(!nwr) {
			// Designate for subsequent response
			byte[] dummy=new byte[4];
			sca.infoTx("SPI_R_MISO0", dummy);
			sca.infoTx("SPI_R_MISO1", dummy);
			sca.infoTx("SPI_R_MISO2", dummy);
			sca.infoTx("SPI_R_MISO3", dummy);
		}
	}
	
	/**
	* Perform the SPI transfer as a single sequence for a CLARO module.
	  * This assumes the SCA is in a known state e.g. IDLE
	* @param nwr transfer direction. true for write, false for read
	*/
	public void doSpi(boolean nwr) {
		// Allocate command and response buffers
		sca.allocateTxRxBuffers(10);
		// Load up the command buffer
		prepareSpi(nwr);
		// Perform the transfer
		sca.putBytes(0, true);
	}

	/**
	* Verify miso bits match csrBits
	* @param rxData the received MISO bytes [00-03]=reg0, [04-07]=reg1, ...
	*/
	public boolean verify(byte[] rxData) {
		// Unmarshall received data
		BitSet rxBits=BitSet.valueOf(rxData);
		
		//Enforce csrBits in current csr profile 
		BitSet b=new BitSet();
		b.set(0, 104);
		rxBits.and(b);
		
		boolean equals=rxBits.equals(csrBits);
		if(!equals) {
				System.err.println("csrBits="+csrBits);
				rxBits.xor(csrBits);
				System.err.println("Differences: "+rxBits);
		}
		return equals;
	}
	
	/**
	* Apply random 32-bit value
	*
	* @param u32 random 32bit value
	*/
	public void setRandom(int u32) {
		for(int i=0; i<8; i++) {
			// Set the bitfields of each byte
			set("ch."+i+".threshold", 			(u32>>0) & 0x3f);
			set("ch."+i+".enable", 			    (u32>>0) & 0x1);
			set("ch."+i+".attenuation", 		(u32>>6) & 0x3);
			set("ch."+i+".hysteresis-enable",   (u32>>1) & 0x1);
			set("ch."+i+".threshold-offset",    (u32>>2) & 0x1);
			set("ch."+i+".testpulse-disable",   (u32>>3) & 0x1);
		}
		set("mux-address", 					(u32>>0) & 0x07);
		set("seu-generate-enable", 			(u32>>3) & 0x01);
		set("internal-correction", 			(u32>>4) & 0x01);
		set("aux-testpulse", 				(u32>>5) & 0x01);
		set("testpulse-enable", 			(u32>>6) & 0x01);
		set("seu-count-reset", 				(u32>>7) & 0x01);
	}
}
