/*
 * Keeps the GBTX register map in static fields that the XML setters fill when the class loads,
 * then indexes it by name; every instance shares this state. Two static blocks run in textual
 * order: the first unmarshals the XML, which invokes the setters, and the second builds map from
 * descriptors, so it depends on the first. read and write move a configuration between a BitSet
 * and a text file with one hex byte per line. decode prints each register's value from such a
 * BitSet.
 */
package cbsw.lhcb.pdmdb;

import cbsw.Cbsw;
import cbsw.RegisterDescriptor;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.BitSet;
import java.util.Formatter;
import java.util.HashMap;
import java.util.Scanner;

import javax.swing.JFileChooser;
import javax.swing.filechooser.FileNameExtensionFilter;
import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;

//---------------------------------------------------------------------------//
// This class gives tools to describe and decode configuration bits of the
// GBTX chip.
//---------------------------------------------------------------------------//
@XmlAccessorType(XmlAccessType.NONE)
@XmlRootElement(name = "gbtx")
class Gbtx {

    /**
     * Byte length of a configuration, set from the XML csrSize attribute. read and write both size
     * their arrays with it.
     */
    public static int csrSize;

    /**
     * A null BitSet prints nothing. Otherwise each descriptor, in list order, prints its name and
     * what its get returns for csr.
     */
    public static void decode(BitSet csr) {

        if (csr == null) {
            return;
        }

        descriptors.forEach((r) -> {
            System.out.println(r.getName() + ": " + r.get(csr));
        });

    }

    public static BitSet read(String fileName) {

        byte[] bytes = new byte[csrSize];
        int i = 0;
        try (Scanner s = new Scanner(new File(fileName))) {
            while (s.hasNext()) {
                // Each whitespace-separated token is parsed as hex and cast to a byte, so "ff"
                // becomes -1 and keeps its bit pattern.
                bytes[i++] = (byte) s.nextInt(16);
            }
        } catch (IOException | RuntimeException e) {
            System.out.println("Gbtx.read(): " + e.toString());
            // A missing, unreadable or malformed file (a token that isn't hex, or more than
            // csrSize of them) gives an empty BitSet, with every bit clear.
            return new BitSet();
        }

        // BitSet.valueOf puts bit 0 of bytes[0] at index 0. A file shorter than csrSize leaves the
        // remaining bytes zero.
        return BitSet.valueOf(bytes);

    }

    public static void write(BitSet csr) {

        // toByteArray drops trailing zero bytes, and copyOfRange pads back with zeros to csrSize:
        // with csrSize 4 and only bit 0 set, {0x01} becomes {0x01, 0x00, 0x00, 0x00}.
        byte[] bytes = Arrays.copyOfRange(csr.toByteArray(), 0, csrSize);

        JFileChooser jfc = new JFileChooser();
        FileNameExtensionFilter filter
                = new FileNameExtensionFilter("GBTX configuration (GBT)", "gbt");
        jfc.setFileFilter(filter);
        // The user picks the target file in an open dialog; cancelling writes nothing.
        int returnValue = jfc.showOpenDialog(null);

        if (returnValue
                == JFileChooser.APPROVE_OPTION) {
            try {
                Formatter f = new Formatter(jfc.getSelectedFile());
                for (byte b : bytes) {
                    // %02x prints a negative byte as two unsigned hex digits, so -1 is written as
                    // "ff", the form read parses back.
                    f.format("%02x\n", b);
                }
                f.close();
            } catch (IOException e) {
                System.err.println("Gbtx.write(): " + e.toString());
            }

        }

    }

    //---------------------------------------------------------------------------//
    // Data clerk
    public static ArrayList<RegisterDescriptor> descriptors;

    public static ArrayList<String> fsmStates;

    @XmlAttribute
    public void setCsrSize(int csrSize) {
        Gbtx.csrSize = csrSize;
    }

    @XmlElement(name = "register")
    public void setDescriptors(ArrayList<RegisterDescriptor> descriptors) {
        Gbtx.descriptors = descriptors;
    }

    public ArrayList<RegisterDescriptor> getDescriptors() {

        return descriptors;

    }

    @XmlElement(name = "fsmState")
    public void setFsmStates(ArrayList<String> fsmStates) {
        Gbtx.fsmStates = fsmStates;
    }

    public ArrayList<String> getFsmStates() {

        return fsmStates;

    }

    //-----------------------------------------------------------------------//
    static {

        // imports the register descriptor data from the GBTX XML file
        Cbsw.unmarshal(
                "https://config.example/lhcb/PDMDB/xml/gbtx2.xml", Gbtx.class);

    }

    //---------------------------------------------------------------------------//
    // This is a catalogue used to ease access to individual descriptors.
    public static HashMap<String, RegisterDescriptor> map;

    //-----------------------------------------------------------------------//
    static {

        map = new HashMap<>();
        // fill in the catalogue of register descriptors by name
        for (RegisterDescriptor rd : descriptors) {
            // A later descriptor with the same name replaces an earlier one in the catalogue.
            map.put(rd.getName(), rd);
        }

    }

    //-----------------------------------------------------------------------//
    public Gbtx() {
    }

    //-----------------------------------------------------------------------//
    public static RegisterDescriptor get(String name) {

        // Returns null for a name not in the catalogue.
        return map.get(name);

    }

}
