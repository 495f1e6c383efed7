/*
 * Holds an SCA controller, a PDMDB controller and lists of EC and DTM controllers read from XML
 * through JAXB, wires them to one register interface, and builds the Swing panel that hosts their
 * panels plus CLARO file and SPI test controls. After unmarshalling, init must run before
 * makePanel or the file actions, because init hands the SCA, already bound to the RegisterIo, to
 * every other controller. Saving writes each CLARO's bytes by walking ecList and each EC's CLARO
 * list in order, and loading passes the chosen file to every CLARO in that same walk. The SPI test
 * runs in a SwingWorker that rereads the static loop flag set by the Loop checkbox after every
 * pass.
 */
package cbsw.lhcb.pdmdb;

import cbsw.Cbsw;
import cbsw.RegisterIo;
import cbsw.gui.GuiJPanel;

import java.awt.Color;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.prefs.Preferences;

import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JLabel;
import javax.swing.JTabbedPane;
import javax.swing.JTextField;
import javax.swing.SwingConstants;
import javax.swing.SwingWorker;
import javax.swing.filechooser.FileNameExtensionFilter;
import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;

/**
 * With access type NONE only the four annotated fields below are bound to XML; io, the static
 * instance and the GUI fields are left out.
 */
@XmlRootElement(name = "pdmdb")
@XmlAccessorType(XmlAccessType.NONE)
public class PdmdbMaster {

    @XmlElement(name = "sca")
    ScaDepp sca;

    @XmlElement(name = "db")
    PdmdbControl pdmdb;

    /**
     * The order of the ec and dtm elements in the XML sets the tab order in makePanel and the
     * order in which CLARO bytes are saved.
     */
    @XmlElement(name = "ec")
    List<EcControl> ecList;

    @XmlElement(name = "dtm")
    List<DtmControl> dtmList;

    static PdmdbMaster pdmdbMaster;

    RegisterIo io;

    JTextField claroTF;

    JButton spiTestButton;
    JCheckBox spiTestLoopCB;
    JTextField spiTestTF;
    
    /**
     * Written on the Swing thread by the Loop checkbox and read by the SPI test worker after each
     * pass; volatile lets the worker see the change without other locking.
     */
    public static volatile boolean loop=false;

    public PdmdbMaster() {
    }

    /**
     * Order matters: the SCA gets the register interface first and is published as
     * ScaControl.staticSca, and only then are the PDMDB, DTM and EC controllers initialised with
     * that same SCA.
     */
    public void init(RegisterIo io) {
        this.io = io;
        
        // Make SCA aware of itself
        sca.init(io);
        ScaControl.staticSca = sca;

        // cascade initialisation
        pdmdb.init(sca);
        
        for(DtmControl dtm : dtmList) {
            dtm.init(sca);
        }

        for (EcControl ec : ecList) {
            ec.init(sca);
        }
    }

    public GuiJPanel makePanel() {
        // Panel preferences live under the SCA child of this package's user node.
        GuiJPanel panel = new GuiJPanel(Preferences.userNodeForPackage(PdmdbMaster.class).node("SCA"), "");
        panel.setLayout(new GridBagLayout());
        GridBagConstraints gridBagConstraints = new GridBagConstraints();

        // General settings for all GUI elements
        gridBagConstraints.anchor = GridBagConstraints.CENTER;
        gridBagConstraints.insets = new Insets(1, 1, 1, 1);
        gridBagConstraints.weightx = 1.0e0;
        gridBagConstraints.weighty = 1.0e0;
        gridBagConstraints.fill = GridBagConstraints.BOTH;

        // SCA GUI always on top
        gridBagConstraints.gridwidth = GridBagConstraints.REMAINDER;
        panel.add(sca.makePanel(), gridBagConstraints);

        // Save CLARO configuration file
        JButton saveClaroB = new JButton("Save CLARO file");
        saveClaroB.addActionListener((ActionEvent e) -> {
            saveClaroConfigurationFile();
        });
        // Second row: the save button takes one cell, the choose button the next-to-last cell, and
        // the file name field ends the row.
        gridBagConstraints.gridwidth = 1;
        panel.add(saveClaroB, gridBagConstraints);

        // Choose CLARO configuration file
        JButton chooseClaroB = new JButton("Choose CLARO file");
        chooseClaroB.addActionListener((ActionEvent e) -> {
            chooseConfigurationFile();
        });
        gridBagConstraints.gridwidth = GridBagConstraints.RELATIVE;
        panel.add(chooseClaroB, gridBagConstraints);
        
        // File name feedback
        claroTF = new JTextField(Preferences.userNodeForPackage(ClaroControl.class).node("SCA").get("claro.filename", "claro.spi"));
        // The field only shows the stored CLARO path, with claro.spi as fallback; it changes only
        // through chooseConfigurationFile.
        claroTF.setEditable(false);
        gridBagConstraints.gridwidth = GridBagConstraints.REMAINDER;
        panel.add(claroTF, gridBagConstraints);        
        
        // CLARO SPI (Serial Peripheral Interface) test.
        
        // button
        spiTestButton = new JButton("CLARO SPI test");
        // The button turns yellow while the test runs; done() sets its final colour.
        spiTestButton.addActionListener((ActionEvent ev) -> {
            ( (JButton) ev.getSource()).setBackground(Color.yellow);
            // One test at a time: the button stays disabled until the test is done.
            spiTestButton.setEnabled(false);
            (new SpiTestTask()).execute();
        });        
        gridBagConstraints.gridwidth = 1;
        panel.add(spiTestButton, gridBagConstraints);
        
        // loop enable checkbox
        spiTestLoopCB = new JCheckBox("Loop", false);
        // The worker reads this flag after each pass. With Loop unchecked the test runs one pass;
        // unchecking Loop ends the test after the current pass.
        spiTestLoopCB.addActionListener((ActionEvent ev) -> {
            loop = spiTestLoopCB.isSelected();
        });  
        gridBagConstraints.gridwidth = 1;
        panel.add(spiTestLoopCB, gridBagConstraints);        
        
        // test result text field
        gridBagConstraints.gridwidth = GridBagConstraints.RELATIVE;
        // The third row ends with a Status label and the field where process() shows the trial and
        // error counts.
        panel.add(new JLabel("Status", SwingConstants.RIGHT), gridBagConstraints);
        
        spiTestTF = new JTextField(10);
        spiTestTF.setEditable(false);
        gridBagConstraints.gridwidth = GridBagConstraints.REMAINDER;
        panel.add(spiTestTF, gridBagConstraints);

        gridBagConstraints.gridwidth = GridBagConstraints.REMAINDER;
        // Below the control rows come the PDMDB panel, then one tab per EC and one tab per DTM,
        // each spanning the full width.
        panel.add(pdmdb.makePanel(), gridBagConstraints);

        JTabbedPane ecTabbedPane = new JTabbedPane();
        for (EcControl ec : ecList) {
            ecTabbedPane.add(ec.makePanel());
        }
        gridBagConstraints.gridwidth = GridBagConstraints.REMAINDER;
        panel.add(ecTabbedPane, gridBagConstraints);
        
        JTabbedPane dtmTabbedPane = new JTabbedPane();
        for (DtmControl dtm : dtmList) {
            dtmTabbedPane.add(dtm.makePanel());
        }
        gridBagConstraints.gridwidth = GridBagConstraints.REMAINDER;
        panel.add(dtmTabbedPane, gridBagConstraints);
        
        return panel;
    }

    /**
     * Stores the chosen file's folder as the next starting folder and its absolute path as the
     * current file, then loads it at once; cancelling leaves the preferences and the CLARO
     * settings untouched.
     */
    public void chooseConfigurationFile() {
        Preferences prefs = Preferences.userNodeForPackage(ClaroControl.class).node("SCA");
        File claroFile = Cbsw.chooseFile(prefs.get("claro.dir", "."),
                new FileNameExtensionFilter("CLARO configuration (SPI)", "spi"));
        if (claroFile == null) {
            return;
        }
        
        prefs.put("claro.dir", claroFile.getParent());
        prefs.put("claro.filename", claroFile.getAbsolutePath());
        claroTF.setText(prefs.get("claro.filename", "claro.spi"));
        
        loadClaroConfiguration();
    }

    /**
     * Reads the path from preferences, not from the text field, and passes the same File to every
     * CLARO of every EC; the default claro.spi is resolved against the working directory.
     */
    public void loadClaroConfiguration() {
        Preferences prefs = Preferences.userNodeForPackage(ClaroControl.class).node("SCA");
        String claroFileName = prefs.get("claro.filename", "claro.spi");
        File claroFile = new File(claroFileName);

        for (EcControl ec : ecList) {
            for (Claro claro : ec.claro.claros) {
                claro.set(claroFile);
            }
        }
    }

    public void saveClaroConfigurationFile() {
        File configurationFile;
        String directoryName = Preferences.userNodeForPackage(ClaroControl.class).node("SCA").get("claro.dir", ".");

        configurationFile = Cbsw.chooseFile(directoryName, new FileNameExtensionFilter("CLARO configuration (SPI)", "spi"));

        if (configurationFile == null) {
            return;
        }
        // The chosen file is overwritten with the concatenated byte arrays of all CLAROs, EC by
        // EC; an I/O error is only printed.
        try (FileOutputStream fileOutputStream = new FileOutputStream(configurationFile)) {
            // save all SPIs
            for (EcControl ec : ecList) {
                for (Claro claro : ec.claro.claros) {
                    fileOutputStream.write(claro.toByteArray());
                }
            }
        } catch (IOException exception) {
            System.err.println("PdmdbMaster.saveClaroConfigurationFile(): " + exception.toString());

        }
    }
    
    /**
     * Runs the CLARO SPI check off the Swing thread, publishes progress text for the status field
     * and hands a Boolean pass or fail to done().
     */
    class SpiTestTask extends SwingWorker<Boolean, String> {
        
        // test time progress publisher
        @Override
        protected Boolean doInBackground() {   

            // Once a verification and its retry both fail, the result stays false for the rest of
            // the run.
            boolean testResult = true;

            int trial = 0;
            int errors = 0;
            
            // one byte expanded on EC lanes
            int b;

            // here proper testing loop
            do {
                
                // random byte            
                b = (int) (0xFFL & Math.round( 0x100 * Math.random()));
                
                // Math.round of 0x100 times a value in [0,1) gives 0 to 256, and the mask folds
                // 256 to 0, so b is 0 to 255; for example 0.999 gives 255.744, rounded to 256,
                // masked to 0. Every enabled EC in one pass gets the same b.
                for(EcControl ec : ecList) {                   
                    
                    // ECs whose test is not enabled are skipped; if none is enabled a pass sends
                    // nothing and the result stays true.
                    if ( ! ec.claro.testEnable) continue;
                    
                    ArrayList<Claro> claros = ec.claro.claros;                
                    for(Claro claro : claros) { claro.setRandom(b); }
                    // Ten bytes of transmit and receive space per CLARO, for example 40 for four
                    // CLAROs, are allocated before the CLAROs prepare their SPI frames, which
                    // putBytes then sends.
                    sca.allocateTxRxBuffers(10*claros.size());
                    for(Claro claro : claros) { claro.prepareSpi(true); }
                    sca.putBytes(0, true);
                    
                    // A first failed check counts one error and is checked again without
                    // resending; only a second failure marks the test failed.
                    if( ! ClaroControl.verify(sca, claros)) { 
                        errors++;
                        System.err.println("PdmdbMaster.doInBackground(): verification failed for trial "+trial+" retrying...");
                        if ( ! ClaroControl.verify(sca, claros)) { 
                            testResult = false;
                            System.err.println("PdmdbMaster.doInBackground(): retry failed");
                        } else{
                            System.err.println("PdmdbMaster.doInBackground(): retry OK");                            
                        }
                    }
                    // trial counts tested ECs, not passes, and is checked before it is
                    // incremented, so status appears at trials 0, 10, 20 and so on.
                    if(trial%10 == 0) {
                        publish(String.format("Trials: %d Errors: %d", trial, errors));
                    }
                    trial++;
                }
            } while(loop);
            return testResult;
        }
        
        // signal completition, regardless of result
        @Override
        protected void done() {
            // Runs on the Swing thread; the button is enabled again whatever the outcome, so a new
            // test can start.
            spiTestButton.setEnabled(true);
            // If the test threw, the button turns red and the exception is printed.
            try {
                boolean testResult = get();
                // Green for a pass, orange when some verification failed twice.
                if(testResult) {
                    spiTestButton.setBackground(Color.GREEN);
                } else {
                    spiTestButton.setBackground(Color.ORANGE);
                }
            } catch (Exception e) {
                spiTestButton.setBackground(Color.RED);
                System.err.println("PdmdbMaster.done(): " + e);
            }    
        }
        
        // report progress for each message
        @Override
        protected void process(List<String> messages) {
            // Each message overwrites the previous one, so only the latest count in a batch stays
            // visible.
            for(String message : messages) {
                spiTestTF.setText(message);
            }
        }
    }
    
}
