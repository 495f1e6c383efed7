/*
 * Switches one board's power through a ScaDepp GPIO line and shows its power-sensor ADC readings.
 * Unmarshalling supplies the sensor list and the GPIO bit. init must run before the buttons are
 * used: it stores the ScaDepp, initializes each sensor and clears the bit in the direction and
 * output registers. makePanel builds one read-only field per sensor in list order, and
 * actionPerformed fills them.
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
import javax.swing.JTextField;
import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;

@XmlAccessorType(XmlAccessType.NONE)
   class PdmdbControl implements ActionListener {
       ScaDepp sca;
       List<JTextField> pwrTFList;
       @XmlElement(name = "powerSensor")
       List<PdmdbPowerSensor> pwrList;
       /**
        * GPIO bit index used as the power switch by init and both power buttons.
        */
       @XmlElement(name = "powerEnable")
       int powerEnable;
       
       public PdmdbControl() {
           
       }
       
       public void init(ScaDepp sca) {
           this.sca = sca;
           for(PdmdbPowerSensor pwr: pwrList) {
               pwr.init(sca);
           };
           // The On button later writes direction 0 and Off writes 1, with the output bit left at
           // the 0 set here.
           sca.gpioDirection.clear(powerEnable);
           sca.gpioOut.clear(powerEnable);
       }
           
       public JPanel makePanel() {
           JPanel pP = new JPanel();
           pP.setLayout(new GridBagLayout());
           GridBagConstraints gbc = new GridBagConstraints();
           gbc.fill = GridBagConstraints.VERTICAL;
           gbc.anchor = GridBagConstraints.CENTER;
           gbc.insets = new Insets(1, 1, 1, 1);
           gbc.weightx = 1.0;
           gbc.weighty = 1.0;
           gbc.fill = GridBagConstraints.BOTH;
           JButton powerJB = new JButton("On");
           powerJB.addActionListener(event -> sca.setGpioDirection(powerEnable, 0));
           gbc.gridwidth = 1;
           pP.add(powerJB, gbc);
           powerJB = new JButton("Off");
           powerJB.addActionListener(event -> sca.setGpioDirection(powerEnable, 1));
           gbc.gridwidth = 1;
           pP.add(powerJB, gbc);
           powerJB = new JButton("Read Power Sensors");
           powerJB.addActionListener(this);
           powerJB.setActionCommand("adc");
           gbc.gridwidth = 1;
           pP.add(powerJB, gbc);
           // Rebuilt on each call with the same order as pwrList, so actionPerformed can index
           // both lists together; makePanel must run before the first read.
           pwrTFList = new ArrayList<>();
           for(PdmdbPowerSensor pwr: pwrList) {
               JTextField jTF = new JTextField();
               jTF.setEditable(false);
               pwrTFList.add(jTF);
               gbc.gridwidth = 1;
               pP.add(jTF, gbc);
           };
           return pP;
       }
       @Override
       public void actionPerformed(ActionEvent event) {
           // Only the Read Power Sensors button sets this command; matches needs a whole-string
           // match, so only "adc" passes. A sensor named X reading 512 shows "X: 512".
           if(((event.getActionCommand()).matches("adc"))) {
               int i = 0;
               for(PdmdbPowerSensor pwr: pwrList) {
                   int value = pwr.getAdc();
                   pwrTFList.get(i).setText(String.format("%1$s: %2$d", pwr.getName(), value));
                   i++;
               };
           }
       }
   }
