/*
 * Reads a PHY's MIIM registers through three byte-wide device registers and shows their status.
 * Two bytes at baseAddress hold a word address, and baseAddress+2 holds the 16-bit data. cache
 * reads every MIIM register into a byte image and turns it into a BitSet. get decodes named fields
 * from that BitSet using descriptors loaded from XML. update runs cache and recolours the
 * indicators that makePanel created. init must run before cache, and makePanel before update.
 */
package cbsw.lhcb.chimaera2;

import cbsw.RegisterDescriptor;
import cbsw.RegisterIo;
import cbsw.RegisterIoException;

import java.awt.Color;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.ArrayList;
import java.util.BitSet;
import java.util.HashMap;

import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlElementWrapper;

// The class MiimDepp defines the MIIM module of the Chimaera2 Depp interface.
// An instance of MiimDepp is created during an unmarshall operation.
//

@XmlAccessorType(XmlAccessType.NONE)
public class MiimDepp
{
    RegisterIo io;

    /**
     * Device address of the low address byte; base+1 takes the high byte, and base+2 is the start
     * of the two data bytes.
     */
    @XmlAttribute
    int baseAddress;
    
    /**
     * Size in bytes of the cached image; each MIIM register takes two bytes, so csrSize/2
     * registers are read. With an odd size, the last byte stays zero.
     */
    @XmlAttribute
    int csrSize;
    
    @XmlElement(name = "register")
    @XmlElementWrapper(name = "registers")
    ArrayList<RegisterDescriptor> registerDescriptors;
    
    /**
     * Filled from registerDescriptors by name; if two descriptors share a name, the later one
     * wins.
     */
    HashMap<String, RegisterDescriptor> registerMap;
    
    /**
     * Register i sits at bytes 2i (low byte) and 2i+1 (high byte).
     */
    byte[] csrArray;
    /**
     * BitSet.valueOf puts bit n at bit n%8 of byte n/8, so register i takes bits 16i to 16i+15.
     */
    BitSet csrBitSet;
    
    JButton phyLinkJB;
    JButton phy10JB;
    JButton phy100JB;
    JButton phy1000JB;
    JButton phyFullDuplexJB;
    JButton phyHalfDuplexJB;
    JLabel modeSelectJL;

    public
    void init(RegisterIo io)
    {
        this.io = io;
        
        // Sized from csrSize, which JAXB must already have set, and starts as all zeros.
        csrArray = new byte[csrSize];

        // Make a register map for fast lookup

        registerMap = new HashMap<String, RegisterDescriptor>();

        for (RegisterDescriptor registerDescriptor: registerDescriptors)
            registerMap.put(registerDescriptor.getName(), registerDescriptor);
    }

    public void
    cache()
    {
        byte[] data;
        
        // Example: for i=3, address 3 is written, then its data bytes go into csrArray[6] and
        // csrArray[7].
        for (int i=0; i<csrSize/2; ++i)
        {
            putMiimAddress(i);
            data = getMiimData();
            csrArray[2*i] = data[0];
            csrArray[2*i+1] = data[1];
        }
        
        // A fresh BitSet replaces the old one on each call; trailing zero bytes are dropped, but
        // reading past its length still gives false.
        csrBitSet = BitSet.valueOf(csrArray);
    }

    void
    update()
    {
        cache();
        
        String text;
        
        // When auto-negotiation is selected, the duplex and speed bits are not read. The speed
        // bits (msb, lsb) map as follows: (1,1) Reserved, (1,0) 1000Mb/s, (0,1) 100Mb/s, (0,0)
        // 10Mb/s.
        if (get("phy.select.auto-negotiation").equals("01"))
        {
            text = "Requested mode: Auto";
        }
        else
        {
            String dup;
            
            if (get("phy.select.duplex").equals("01"))
                dup = "Requested mode: Full duplex";
            else
                dup = "Requested mode: Half duplex";

            if (get("phy.select.speed.msb").equals("01"))
            {
                if (get("phy.select.speed.lsb").equals("01"))
                    text = dup + ", Reserved";
                else
                    text = dup + ", 1000Mb/s";
            }
            else
            {
                if (get("phy.select.speed.lsb").equals("01"))
                    text = dup + ", 100Mb/s";
                else
                    text = dup + ", 10Mb/s";
            }
        }
        
        modeSelectJL.setText(text);
        
        if (get("phy.link-status").equals("01"))
            phyLinkJB.setBackground(Color.green);
        else
            phyLinkJB.setBackground(Color.lightGray);

        // Exactly one of the two duplex buttons is green at any time.
        if (get("phy.duplex").equals("01"))
        {
            phyFullDuplexJB.setBackground(Color.green);
            phyHalfDuplexJB.setBackground(Color.lightGray);      
        }
        else
        {
            phyFullDuplexJB.setBackground(Color.lightGray);
            phyHalfDuplexJB.setBackground(Color.green);      
        }
        
        if (get("phy.10baset").equals("01"))
            phy10JB.setBackground(Color.green);
        else
            phy10JB.setBackground(Color.lightGray);      

        if (get("phy.100basetx").equals("01"))
            phy100JB.setBackground(Color.green);
        else
            phy100JB.setBackground(Color.lightGray);      

        if (get("phy.1000baset").equals("01"))
            phy1000JB.setBackground(Color.green);
        else
            phy1000JB.setBackground(Color.lightGray);      
    }
    
    public String
    get(String name)
    {
        // Needs cache to have run first; a name missing from the map gives a null descriptor and a
        // NullPointerException.
        return registerMap.get(name).get(csrBitSet);
    }

    public void
    putMiimAddress(int pa)
    {
        ByteBuffer byteBuffer = ByteBuffer.wrap(new byte[1]);
        byteBuffer.order(ByteOrder.LITTLE_ENDIAN);

        // The address is shifted left one bit before it is split into bytes. For pa=200,
        // tmp=400=0x190, so base gets 0x90 and base+1 gets 0x01.
        int tmp = pa << 1;

        try
        {
            // The one-byte buffer is reused, so clear and flip before each put limit every write
            // to the single byte just stored.
            byteBuffer.clear();
            byteBuffer.put((byte) tmp);
            byteBuffer.flip();
            io.put(baseAddress, byteBuffer);
            
            byteBuffer.clear();
            byteBuffer.put((byte) (tmp >> 8));
            byteBuffer.flip();
            io.put(baseAddress + 1, byteBuffer);
        }
        catch (RegisterIoException e)
        {
            System.err.println("MiimDepp.putMiimAddress(): RegisterIo exception:" + e.getMessage());
        }
    }

    public void
    putMiimData(int data)
    {
        ByteBuffer byteBuffer = ByteBuffer.wrap(new byte[2]);
        byteBuffer.order(ByteOrder.LITTLE_ENDIAN);

        try
        {
            byteBuffer.clear();
            // Only the low 16 bits of data are sent, low byte first.
            byteBuffer.putShort((short) data);
            byteBuffer.flip();
            io.put(baseAddress + 2, byteBuffer);
        }
        catch (RegisterIoException e)
        {
            System.err.println("MiimDepp.putMiimData(): RegisterIo exception:" + e.getMessage());
        }
    }

    public byte[]
    getMiimData()
    {
        byte[] data = new byte[2];

        try
        {
            // On failure the error is only logged and the array is still returned; any byte not
            // filled stays zero.
            io.get(baseAddress + 2, data);
        }
        catch (RegisterIoException e)
        {
            System.err.println("MiimDepp.getMiimData(): RegisterIo exception:" + e.getMessage());
        }

        return data;
    }

    public void
    writeRegister(int pa, int data)
    {
        // The address has to be written first, since the data register at base+2 works on the word
        // last addressed.
        putMiimAddress(pa);
        putMiimData(data);
    }
    
    public String
    readRegister(int pa)
    {
        putMiimAddress(pa);
        
        byte[] out = getMiimData();
        
        // Prints the high byte first. For out = {0x34, 0x12}, the result is "1234"; negative bytes
        // print as their unsigned value, for example "AB".
        return String.format("%02X%02X", out[1], out[0]);
    }

    public JPanel
    makePanel()
    {
        // The buttons are disabled, so they act only as lamps, which update colours green or light
        // grey.
        JPanel jp = new JPanel();
        
        modeSelectJL = new JLabel("Requested mode: Unknown");
        jp.add(modeSelectJL);
        
        phyLinkJB = new JButton("Link");
        phyLinkJB.setEnabled(false);
        jp.add(phyLinkJB);

        phyFullDuplexJB = new JButton("Full Duplex");
        phyFullDuplexJB.setEnabled(false);
        jp.add(phyFullDuplexJB);

        phyHalfDuplexJB = new JButton("Half Duplex");
        phyHalfDuplexJB.setEnabled(false);
        jp.add(phyHalfDuplexJB);
        
        phy10JB = new JButton("10Base-T");
        phy10JB.setEnabled(false);
        jp.add(phy10JB);
        
        phy100JB = new JButton("100Base-TX");
        phy100JB.setEnabled(false);
        jp.add(phy100JB);
        
        phy1000JB = new JButton("1000Base-T");
        phy1000JB.setEnabled(false);
        jp.add(phy1000JB);
        
        return jp;
    }
}
