/*
 * Builds the control panel for one EC and answers its buttons. Set DAC writes the hex value from
 * the text field to the SCA DAC channel testPulseDac. Read ADCs fills a spinner with one "name:
 * value" entry per EcPt1000. Read SEU Sensors writes each monitor's reading into its own text
 * field. init must hand over the ScaDepp and pass it down to the sensors and the ClaroControl
 * before any button is used. makePanel must also have run, as it creates the fields the actions
 * write to.
 */
package cbsw.lhcb.pdmdb;

import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.ArrayList;
import java.util.List;

import javax.swing.JButton;
import javax.swing.JPanel;
import javax.swing.JSpinner;
import javax.swing.JTextField;
import javax.swing.SpinnerListModel;
import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlElement;

//---------------------------------------------------------------------------//
//---------------------------------------------------------------------------//
@XmlAccessorType(XmlAccessType.NONE)
class EcControl implements ActionListener {

    ScaDepp sca;

    @XmlAttribute(name = "id")
    int ec;

    private JTextField dacTF;
    private JSpinner adcS;
    /**
     * Either list may be absent from the XML and left null, which init and makePanel allow for.
     */
    @XmlElement(name = "pt1000")
    List<EcPt1000> ptList;
    /**
     * Built in makePanel in the same order as seuList, so the index i in actionPerformed pairs
     * each monitor with its field.
     */
    private List<JTextField> seuTFList;

    @XmlElement(name = "seu")
    List<EcSeuMonitor> seuList;
    /**
     * DAC channel number passed to sca.setDac.
     */
    @XmlElement(name = "testPulseDac")
    int testPulseDac;
    /**
     * Used by init and makePanel without a null check, so the XML must supply it.
     */
    @XmlElement(name = "claro")
    ClaroControl claro;

    public EcControl() {

    }

    @Override
    public void actionPerformed(ActionEvent e) {

        // matches takes a regular expression, but these commands are plain words, so each test
        // behaves as a whole-string match.
        String actionCommand = e.getActionCommand();

        //---------------------------------------------------------------------------//
        // set the dac
        if (actionCommand.matches("dac")) {
            // The field is read as hex and cast to a byte, so only the low eight bits are sent:
            // "1ff" sets 0xff.
            int dacValue = Integer.parseInt(dacTF.getText(), 16);
            sca.setDac(testPulseDac, (byte) dacValue);
            //---------------------------------------------------------------------------//
            // read pt1000 voltages
        } else if (actionCommand.matches("adc")) {
            List<String> ptStrings = new ArrayList<>();
            // Each EcPt1000 is read in list order, and the spinner's list is replaced as a whole,
            // so it shows only the latest readings.
            ptList.forEach((pt) -> {
                int value = pt.getAdc();
                ptStrings.add(
                        String.format("%1$s: %2$d", pt.getName(), value)
                );
            });
            ((SpinnerListModel) adcS.getModel()).setList(ptStrings);
            //---------------------------------------------------------------------------//
            // read seu sensor voltages
        } else if (actionCommand.matches("seu")) {
            int i = 0;
            for (EcSeuMonitor seuMonitor : seuList) {
                int value = seuMonitor.getAdc();
                JTextField tf = seuTFList.get(i);
                tf.setText(
                        String.format("%1$s: %2$d", seuMonitor.getName(), value)
                );
                i++;
            }
        }

    }
    //---------------------------------------------------------------------------//

    public void init(ScaDepp ds) {

        // sca is assigned first because it is what each contained component receives.
        sca = ds;

        // initialise all contained components
        if (ptList != null) {
            // Each EcPt1000 sets its channel's bit in sca.adcCurrentSource, while each
            // EcSeuMonitor below clears its own.
            ptList.forEach((pt) -> {
                pt.init(sca);
            });
        }
        if (seuList != null) {
            seuList.forEach((seu) -> {
                seu.init(sca);
            });
        }
        // claro.init also receives the EC id.
        claro.init(sca, ec);

    }
    //-----------------------------------------------------------------------//
    //-----------------------------------------------------------------------//

    public JPanel makePanel() {

        JPanel panel = new JPanel();
        panel.setName("EC." + ec);

        panel.setLayout(new GridBagLayout());
        GridBagConstraints c = new GridBagConstraints();
        // natural width, maximum height
        c.fill = GridBagConstraints.VERTICAL;
        // centre each control
        c.anchor = GridBagConstraints.CENTER;
        c.insets = new Insets(1, 1, 1, 1);
        c.weightx = 1.0;
        c.weighty = 1.0;

        // Control Panel
        c.fill = GridBagConstraints.BOTH;
        c.gridwidth = GridBagConstraints.REMAINDER;
        // REMAINDER puts the Claro panel on a row of its own above the buttons.
        panel.add(claro.makePanel(), c);

        JButton b = new JButton("Set DAC");
        b.addActionListener(this);
        b.setActionCommand("dac");
        c.gridwidth = 1;
        panel.add(b, c);
        dacTF = new JTextField("00");
        c.gridwidth = 1;
        panel.add(dacTF, c);
        b = new JButton("Read ADCs");
        b.addActionListener(this);
        b.setActionCommand("adc");
        c.gridwidth = 1;
        panel.add(b, c);
        adcS = new JSpinner(new SpinnerListModel());
        // The spinner ends the DAC and ADC row, so the SEU button starts a new one.
        c.gridwidth = GridBagConstraints.REMAINDER;
        panel.add(adcS, c);
        ((JSpinner.DefaultEditor) adcS.getEditor())
                .getTextField().setEditable(false);
        b = new JButton("Read SEU Sensors");
        b.addActionListener(this);
        b.setActionCommand("seu");
        c.gridwidth = 1;
        panel.add(b, c);

        //display the sensor name and value
        // create passive JTexts to display seu values
        seuTFList = new ArrayList<>();
        // One read-only field per monitor is added after the SEU button on the same row; with no
        // seuList the list stays empty.
        if (seuList != null) {
            for (EcSeuMonitor s : seuList) {
                JTextField tf = new JTextField();
                tf.setEditable(false);
                seuTFList.add(tf);
                c.gridwidth = 1;
                panel.add(tf, c);

            }
        }

        return panel;

    }
}
