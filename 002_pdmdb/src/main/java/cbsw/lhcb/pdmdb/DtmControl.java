package cbsw.lhcb.pdmdb;

import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.List;

import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextField;
import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlElement;

//---------------------------------------------------------------------------//
//---------------------------------------------------------------------------//
@XmlAccessorType(XmlAccessType.NONE)
class DtmControl implements ActionListener {

    /**
     * Set by init; put, get and the contained controls all use it.
     */
    ScaDepp sca;

    @XmlAttribute(name = "id")
    int dtm;

    @XmlAttribute(name = "i2cBus")
    int i2cBus;

    @XmlElement(name = "tap")
    XilS7Control xilS7;

    @XmlElement(name = "gbtx")
    List<GbtxControl> gbtxList;

    @XmlElement(name = "fpgaI2cSlaveAddress")
    int fpgaI2cSlaveAddress;

    JTextField csrOffsetTF, readValueTF, writeValueTF;

    public DtmControl() {

    }
    //-----------------------------------------------------------------------//
    //-----------------------------------------------------------------------//

    public JPanel makePanel() {

        JPanel panel = new JPanel();
        // Named "DTM." plus the id from the XML.
        panel.setName("DTM." + dtm);

        panel.setLayout(new GridBagLayout());
        GridBagConstraints c = new GridBagConstraints();
        // natural width, maximum height
        c.fill = GridBagConstraints.VERTICAL;
        // centre each control
        c.anchor = GridBagConstraints.CENTER;
        c.insets = new Insets(1, 1, 1, 1);
        c.weightx = 1.0;
        c.weighty = 1.0;

        // hold reset: asserts the reset of all gbtx's
        c.fill = GridBagConstraints.BOTH;
        JButton b = new JButton("Hold all reset");
        b.addActionListener(e -> {
            // call holdReset method when button is pressed
            holdAllReset();
        });
        // The lambda calls holdAllReset directly, and actionPerformed never checks this command.
        b.setActionCommand("holdReset");
        c.gridwidth = GridBagConstraints.REMAINDER;
        panel.add(b, c);

        // This loop creates a block of panels, one for each of the gbtx
        // components connected to the DTM.
        for (GbtxControl gc : gbtxList) {
            // work out whether this is the last element of a row. If so, set
            // gridwidth to REMAINDER, else set to 2
            c.gridwidth = gc.gbtx < 1 ? 2 : GridBagConstraints.REMAINDER;
            // The GBTX with id 0 takes two columns and leaves the row open, so it shares a row
            // with the next one. Every other GBTX ends its row.
            panel.add(gc.makePanel(), c);
        }

        c.gridwidth = GridBagConstraints.REMAINDER;
        panel.add(xilS7.makePanel(), c);

        // Bottom panel
        c.gridwidth = 1;
        panel.add(new JLabel("FPGA CSR"), c);
        csrOffsetTF = new JTextField("0", 10);
        c.gridwidth = 1;
        panel.add(csrOffsetTF, c);
        b = new JButton("Read");
        b.addActionListener(this);
        b.setActionCommand("readFpga");
        c.gridwidth = 1;
        panel.add(b, c);
        readValueTF = new JTextField("0", 10);
        readValueTF.setEditable(false);
        c.gridwidth = 1;
        panel.add(readValueTF, c);
        b = new JButton("Write");
        b.addActionListener(this);
        b.setActionCommand("writeFpga");
        c.gridwidth = 1;
        panel.add(b, c);
        writeValueTF = new JTextField("0", 10);
        c.gridwidth = GridBagConstraints.REMAINDER;
        panel.add(writeValueTF, c);

        return panel;

    }

    @Override
    public void actionPerformed(ActionEvent e) {

        String actionCommand = e.getActionCommand();

        if (actionCommand.equals("readFpga")) {
            //get the FPGA register offset to read from and read the remote
            //FPGA CSR.
            int offset = Integer.parseInt(csrOffsetTF.getText(), 16);
            // Reads one byte at the hex offset. %X shows it unsigned, so 0xff displays as "FF".
            byte[] value = new byte[1];
            get(value, offset);
            //update the gui display
            readValueTF.setText(String.format("%1$X", value[0]));
        } else if (actionCommand.equals("writeFpga")) {
            // get the FPGA register offset to write to
            int offset = Integer.parseInt(csrOffsetTF.getText(), 16);
            //extract and parse the data to write
            int value = Integer.parseInt(writeValueTF.getText(), 16);
            byte[] data = new byte[1];
            // Only the low 8 bits are written, so "1FF" writes 0xFF.
            data[0] = (byte) value;
            put(data, offset);
        }

    }

    /**
     * Must run before put, get or configure. Each GBTX is given this DTM's id and I2C bus.
     */
    public void init(ScaDepp ds) {

        sca = ds;

        // initialise all contained components
        gbtxList.forEach((gc) -> {
            gc.init(sca, dtm, i2cBus);
        });
        xilS7.init(sca);

    }
    //-----------------------------------------------------------------------//
    //------------------------ DTM FPGA line card peripherals ---------------//
    //-----------------------------------------------------------------------//

    public void put(byte[] data, int offset) {

        // access using 2 byte addresses
        sca.putI2c(i2cBus, fpgaI2cSlaveAddress, 2, data, offset);

    }

    /**
     * Like put, the 2 is the register address width in bytes on the FPGA I2C slave.
     */
    public void get(byte[] data, int offset) {

        // access using 2 byte addresses
        sca.getI2c(i2cBus, fpgaI2cSlaveAddress, 2, data, offset);

    }

    //-----------------------------------------------------------------------//
    //------------------------ GBTX ------------------------------------------//
    //-----------------------------------------------------------------------//
    public void holdAllReset() {

        // tell each GbtxControl instance to assert the reset on the remote
        // gbtx
        gbtxList.forEach((g) -> {
            g.assertReset();
        });

    }

    /**
     * All GBTXs are held in reset first. Then each is reset and configured in list order, with a
     * one-second pause after each, so n GBTXs take at least n seconds.
     */
    public void configure() {

        // Make sure all GBTXs are held in reset first
        holdAllReset();
        for (GbtxControl g : gbtxList) {
            g.reset();
            g.configure();
            // pause before configuring the next GBTX
            try {
                Thread.sleep(1000);
            } catch (InterruptedException ex) {
            }
        }

    }

}
