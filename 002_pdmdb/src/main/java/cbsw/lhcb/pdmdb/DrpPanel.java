/*
 * Swing panel that reads and writes 16-bit registers over a DEPP link and runs a 32 by 32 eye scan
 * on one MGT lane, drawing the result as a grid of colours. init must hand over the JniAdeptDepp
 * before any button is pressed. makePanel must run before the actions, since they read the text
 * fields it creates. The EyeScan button drives eyeScan: it selects the lane once through
 * eyeScanPrepare, calls eyeScanDo for every grid point, then turns the returned counts into
 * colours in a second pass. Register offsets given to the DEPP calls are byte offsets, twice the
 * 16-bit word address.
 */
package cbsw.lhcb.pdmdb;

import cbsw.RegisterIoException;
import cbsw.adept.JniAdeptDepp;
import cbsw.gui.ColorArray;
import cbsw.gui.GuiJPanel;

import java.awt.Color;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.util.ArrayList;
import java.util.prefs.Preferences;

import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JTextField;
import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAttribute;

//---------------------------------------------------------------------------//
//---------------------------------------------------------------------------//
@XmlAccessorType(XmlAccessType.NONE)
public class DrpPanel {

    /**
     * Set by each constructor call, so it refers to the most recently constructed instance.
     */
    static DrpPanel staticThis;
    JniAdeptDepp depp;

    /**
     * Base passed with every register access in drpRead, drpWrite, deppPutShort and eyeScanDo.
     */
    @XmlAttribute(name = "deppBase")
    int deppBase;

    /**
     * Base used only by eyeScanPrepare, for the lane-select write.
     */
    @XmlAttribute(name = "deppConfigBase")
    int deppConfigBase;

    JTextField addrTF, dataTF, drpSelectTF, drpPrescaleTF;
    ColorArray ca;
    /**
     * eyeScan uses index 0 for points with no errors, the last entry for cadence errors, and
     * indices 1 to length-2 (blue to pink) for error ratios.
     */
    Color[] colorMap = {
        Color.black, Color.blue, Color.cyan, Color.green,
        Color.yellow, Color.orange, Color.red, Color.magenta,
        Color.pink, Color.white
    };

    public DrpPanel() {

        staticThis = this;

    }
    //-----------------------------------------------------------------------//
    //-----------------------------------------------------------------------//
    public GuiJPanel makePanel() {

        //---------------------------------------------------------------------------//
        // DRP Panel
        GuiJPanel panel = new GuiJPanel(
                Preferences.userNodeForPackage(DrpPanel.class).node("DRP"),
                "");
        panel.setLayout(new GridBagLayout());
        GridBagConstraints c = new GridBagConstraints();
        c.fill = GridBagConstraints.NONE;
        c.anchor = GridBagConstraints.CENTER;
        c.insets = new Insets(1, 1, 1, 1);
        c.weightx = 1.0;
        c.weighty = 1.0;

        //row 0
        c.gridwidth = 1;
        panel.add(new JLabel("Address"), c);
        addrTF = new JTextField("0000");
        c.gridwidth = 1;
        panel.add(addrTF, c);

        c.gridwidth = 1;
        panel.add(new JLabel("Data"), c);
        dataTF = new JTextField("0000");
        c.gridwidth = 1;
        panel.add(dataTF, c);

        JButton b = new JButton("Read");
        b.addActionListener(e -> {
            drpRead();
        });
        c.gridwidth = 1;
        panel.add(b, c);
        b = new JButton("Write");
        b.addActionListener(e -> {
            drpWrite();
        });
        // REMAINDER ends row 0 after the Write button, so the MGT label starts a new row.
        c.gridwidth = GridBagConstraints.REMAINDER;
        panel.add(b, c);

        //row 1
        c.gridwidth = 1;
        panel.add(new JLabel("MGT"), c);
        drpSelectTF = new JTextField("5");
        c.gridwidth = 1;
        panel.add(drpSelectTF, c);
        c.gridwidth = 1;
        panel.add(new JLabel("Prescale"), c);
        drpPrescaleTF = new JTextField("2", 2);
        c.gridwidth = 1;
        panel.add(drpPrescaleTF, c);
        b = new JButton("EyeScan");
        b.addActionListener(e -> {
            eyeScan();
        });
        c.gridwidth = 1;
        panel.add(b, c);

        //row 2
        ca = new ColorArray(panel, 32, 32, 4, 4);
        c.gridwidth = GridBagConstraints.REMAINDER;
        panel.add(ca, c);

        return panel;

    }

    public void init(JniAdeptDepp _depp) {

        depp = _depp;

    }

    public void drpRead() {

        try {
            // The field holds a hex word address, and the shift turns it into the byte offset the
            // DEPP call takes, so "003c" becomes 0x78.
            int addr = Integer.parseInt(addrTF.getText(), 16) << 1;
            byte[] data = new byte[2];
            depp.getBytes(deppBase, addr, data);
            // data[0] is the low byte, so the high byte is printed first to show the word in
            // normal order, e.g. {0x34, 0x12} shows as "1234".
            dataTF.setText(String.format("%1$02x%2$02x", data[1], data[0]));
        } catch (JniAdeptDepp.DeppException e) {
            System.err.println("DrpPanel.drpRead(): " + e);
        }

    }

    public void drpWrite() {

        try {
            int addr = Integer.parseInt(addrTF.getText(), 16) << 1;
            // Parsed as hex, but only the low 16 bits are sent, low byte first, so "1ab34" writes
            // 0xab34.
            int data = Integer.parseInt(dataTF.getText(), 16);
            byte[] da = {
                (byte) data,
                (byte) (data >> 8)
            };
            depp.put1(deppBase, addr, da);
        } catch (JniAdeptDepp.DeppException e) {
            System.err.println("DrpPanel.drpWrite(): " + e);
        }

    }

    //------------------------------------------------------------------------//
    // writes a 16 bit value, low byte first, to the word address addr
    public void deppPutShort(int addr, short data) {

        byte[] da = {
            (byte) data,
            (byte) (data >> 8)
        };
        try {
            // Example: addr 0x3c goes out as byte offset 0x78, the same offset eyeScanDo writes
            // the horizontal coordinate to directly.
            depp.put1(deppBase, addr << 1, da);
        } catch (JniAdeptDepp.DeppException e) {
            System.err.println("DrpPanel.deppPutShort(): " + e);
        }

    }

    public void eyeScanPrepare(int mgt) {

        // setup to do one acquisition
        try {
            // Five bytes are written from offset 0xa0. Only the last carries data, the lane number
            // reduced to its low three bits, so 5 stays 5 and 9 becomes 1.
            byte[] data = {
                0x0, 0x0, 0x0, 0x0,
                (byte) (mgt & 0x7)
                //select which MGT lane to use
            };
            depp.put(deppConfigBase, 0xa0, data);
        } catch (RegisterIoException e) {
            System.err.println("DrpPanel.eyeScanPrepare(): " + e);
        }

    }

    public ArrayList<Integer> eyeScanDo(int x, int y, int prescale) {

        ArrayList<Integer> ret = new ArrayList<>();
        byte[] data = new byte[2];

        try {
            // x runs 0 to 31, giving offsets from -32 to 30 in steps of 2. x = 0 gives -32, whose
            // two's complement 0xffe0 is sent as low byte 0xe0 plus high nibble 0xf, a 12-bit
            // signed value.
            int hOffset = 2 * (x - 16);
            //horizontal coordinate
            data[0] = (byte) hOffset;
            //bits 12-15 are unused
            data[1] = (byte) (hOffset >> 8 & 0xf);
            depp.put1(deppBase, 0x78, data);

            // y runs 0 to 31, giving -127 to 121 in steps of 8, always odd. y = 0 gives -127, sent
            // as magnitude 0x7f with the sign bit, 0xff; y = 16 gives 1.
            int vOffset = 8 * (y - 16) + 1;
            //bit 0 must be set to latch horizontal coordinate
            //vertical coordinate as magnitude with sign in bit 7
            data[0] = (byte) (Math.abs(vOffset) & 0x7f);
            data[0] = (byte) (vOffset < 0 ? data[0] | 0x80 : data[0]);
            //prescale in bits 15..11
            data[1] = (byte) ((prescale & 0x1f) << 3 | 0x1);
            // The high byte carries the prescale in bits 3 to 7 with bit 0 set, so prescale 2
            // gives 0x11.
            depp.put1(deppBase, 0x76, data);

            // activate acquisition
            depp.getBytes(deppBase, 0x7a, data);
            // Read-modify-write sets only bit 0 of the register and keeps its other bits as read.
            data[0] = (byte) (data[0] | 0x1);
            depp.put1(deppBase, 0x7a, data);

            // wait for acquisition to complete
            depp.getBytes(deppBase, 0x2a2, data);
            // Polls the status register every 20 ms until bit 0 reads as 1. An interrupt during
            // the sleep is ignored and polling goes on.
            while ((data[0] & 0x1) != 0x1) {
                //Sleep, yield, or simply busy-wait.
                try {
                    Thread.sleep(20);
                } catch (InterruptedException e) {
                }
                depp.getBytes(deppBase, 0x2a2, data);
            }

            // get count
            depp.getBytes(deppBase, 0x2a0, data);
            // The two bytes form an unsigned 16-bit count. The next line multiplies it by 2 to the
            // power prescale+1, since + binds tighter than <<, so a raw 1000 with prescale 2
            // becomes 8000.
            int countTotal = data[1] << 8 & 0xffff | data[0] & 0xff;
            // apply prescale factor to get actual count
            countTotal = countTotal * (1 << prescale + 1);

            depp.getBytes(deppBase, 0x29e, data);
            int countError = data[1] << 8 & 0xffff | data[0] & 0xff;
            // no need to apply prescale factor to errors

            // clear acquire bit to turn off acquisition
            depp.getBytes(deppBase, 0x7a, data);
            // Clearing bit 0 with the same read-modify-write ends this point's acquisition before
            // eyeScanDo returns.
            data[0] = (byte) (data[0] & ~0x1);
            depp.put1(deppBase, 0x7a, data);

            ret.add(countTotal);
            ret.add(countError);
        } catch (JniAdeptDepp.DeppException e) {
            System.err.println("DrpPanel.eyeScanDo(): " + e);
        }

        // Holds the total count then the error count on success. A DEPP error leaves it empty,
        // which eyeScan checks for.
        return ret;

    }

    public void eyeScan() {

        double countTminC = 0;  //minimum ratio counter
        double[][] count2D = new double[32][32];
        Color[][] color2D = new Color[32][32];

        // clamp prescale to its valid range
        int prescale = Integer.parseInt(drpPrescaleTF.getText());
        // Clamped to 0..31 because eyeScanDo keeps only five bits of it.
        if (prescale > 31) {
            prescale = 31;
        }
        if (prescale < 0) {
            prescale = 0;
        }

        // Lane selection is done once for the whole scan, before any point is acquired.
        eyeScanPrepare(Integer.parseInt(drpSelectTF.getText()));

        for (int x = 0; x < 32; x++) {
            for (int y = 0; y < 32; y++) {

                ArrayList<Integer> count = eyeScanDo(x, y, prescale);

                // break leaves only the y loop, so the rest of this column stays unscanned and the
                // scan goes on with the next x.
                if (count.size() != 2) {
                    break;
                }

                //account for cadence errors
                if (count.get(1) == 0xffff || count.get(0) == 0) {
                    //Cadence error, set special color
                    color2D[x][y] = colorMap[colorMap.length - 1];
                } else if (count.get(1) == 0) {
                    //If count is zero then set color to black.
                    color2D[x][y] = colorMap[0];
                } else {
                    //get log ratio and determine smallest value
                    count2D[x][y] = Math.log10((double)count.get(1) / count.get(0));
                    // The ratio errors/total is at most 1 when errors do not exceed the total, so
                    // its log is 0 or below. The most negative value seen, the cleanest point,
                    // becomes countTminC, which starts at 0.
                    if (count2D[x][y] < countTminC) {
                        countTminC = count2D[x][y];
                    }
                }

            }
        }

        // A second pass is needed because the scale depends on countTminC, which is known only
        // after every point is read.
        for (int x = 0; x < 32; x++) {
            for (int y = 0; y < 32; y++) {
                if (color2D[x][y] == null) {
                    // Cells still null hold a log ratio. The cleanest point (value equal to
                    // countTminC) maps to index 1, blue, and values nearer 0 map to higher
                    // indices. With countTminC = -6 and a value of -3, (1 - 0.5) * 8 + 1 = 5,
                    // orange.
                    long cMapIdx
                            = Math.round((1 - count2D[x][y] / countTminC)
                                    * (colorMap.length - 2)) + 1;
                    //ensure the index is within the bounds of colorMap
                    if (cMapIdx < 1) {
                        cMapIdx = 1;
                    }
                    // A value of 0 would give 9, the cadence colour, so the top is clamped to
                    // length-2, pink.
                    if (cMapIdx > colorMap.length - 2) {
                        cMapIdx = colorMap.length - 2;
                    }
                    color2D[x][y] = colorMap[(int)cMapIdx];
                }
            }
        }

        // Hands the whole 32 by 32 grid to the ColorArray created in makePanel.
        ca.setColor(color2D);

    }

}
