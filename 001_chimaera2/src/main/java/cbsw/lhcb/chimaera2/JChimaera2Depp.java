/*
 * Builds a register-monitoring window for the first connected Adept device that
 * selectConnectedDevice reports. main opens the device, then finds a local XML description, or
 * downloads it when no local copy is readable. JAXB turns that description into an instance of
 * this class: a list of register tables and an optional MIIM block. init binds those parts to the
 * open device and starts a one-second timer that refreshes the MIIM indicators. makePanel and
 * makeMainMenu then fill the frame.
 */
package cbsw.lhcb.chimaera2;

import cbsw.RegisterIo;
import cbsw.RegisterIoTable;
import cbsw.adept.JniAdeptDepp;
import cbsw.gui.GuiJPanel;

import java.awt.BorderLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.File;
import java.io.InputStream;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.prefs.Preferences;

import javax.swing.JButton;
import javax.swing.JFrame;
import javax.swing.JMenu;
import javax.swing.JMenuItem;
import javax.swing.JPanel;
import javax.swing.Timer;
import javax.swing.UIManager;
import javax.swing.UnsupportedLookAndFeelException;
import javax.xml.bind.JAXBContext;
import javax.xml.bind.Unmarshaller;
import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlElementWrapper;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.helpers.DefaultValidationEventHandler;

@XmlRootElement(name = "deppGui")
@XmlAccessorType(XmlAccessType.NONE)
public class JChimaera2Depp
{
    /**
     * Fires every second on the Swing event thread to refresh the MIIM panel; it stays null when
     * the description has no miim element.
     */
    Timer timer;

    /**
     * Filled by JAXB from the deppTable elements inside deppTables; each table is bound to the
     * device in init.
     */
    @XmlElementWrapper(name = "deppTables")
    @XmlElement(name = "deppTable")
    ArrayList<RegisterIoTable> tableList;
    
    /**
     * Optional: stays null when the XML has no miim element, and init and makePanel both check for
     * that.
     */
    @XmlElement(name = "miim")
    MiimDepp miim;
        
    public RegisterIo io;
    
    JButton phyLinkJB;
    JButton phy10JB;
    JButton phy100JB;
    JButton phy1000JB;
    JButton phyFullDuplexJB;
    JButton phyHalfDuplexJB;

    public
    void init(RegisterIo io)
    {
        // Kept so the Exit menu item can close the device.
        this.io = io;
        
        for (RegisterIoTable table: tableList)
            table.init(io);
        
        try
        {
            // If miim is null, this call throws, the catch below swallows it, and no timer is
            // created, so the register tables still work without a MIIM block.
            miim.init(io);
            
            // update writes to the label and buttons that miim.makePanel creates, so makePanel
            // must run before the first tick.
            timer = new Timer(1000, new ActionListener()
            {
                public void actionPerformed(ActionEvent ae)
                {
                    if (miim != null)
                        miim.update();
                }
            });
            
            timer.setInitialDelay(1000);
            // With coalescing off, Swing queues every tick separately rather than merging them,
            // even when a refresh runs longer than a second.
            timer.setCoalesce(false);
            timer.start();
        }
        catch (NullPointerException npe) {}
    }

    public
    JMenu makeMainMenu(String label)
    {
        JMenu mainMenu = new JMenu(label);
        
        JMenuItem exitMI = new JMenuItem("Exit");
        // The device is closed before the JVM exits.
        exitMI.addActionListener(e ->
        {
            io.close();
            System.exit(0);
        });
        
        mainMenu.add(exitMI);
        
        return mainMenu;
    }

    public
    JPanel makePanel(String hostName)
    {
        JPanel jp = new JPanel();
        
        jp.setLayout(new BorderLayout());
        // The register tables go at the top and the MIIM indicators, when present, at the bottom.
        jp.add(RegisterIoTable.makePanel(tableList), BorderLayout.NORTH);
        if (miim != null)
            jp.add(miim.makePanel(), BorderLayout.SOUTH);
        
        return jp;
    }

    public static
    void main(String[] args)
    {
        try
        {
            // Pauses one second before any setup; an interruption is only logged.
            Thread.sleep(1000);
        }
        catch (Exception e)
        {
            System.err.println("JChimaera2Depp.main(): " + e);
        }
        
        String sysLAF = UIManager.getSystemLookAndFeelClassName();

        try
        {   
            UIManager.setLookAndFeel(sysLAF);
        }
        catch (UnsupportedLookAndFeelException e)
        {
            System.err.println("JChimaera2Depp.main(): UnsupportedLookAndFeel: " + sysLAF);
        }
        catch (Exception e)
        {
            System.err.println("JChimaera2Depp.main(): Error loading " + sysLAF + ": " + e);
        }

            // Connect to the selected connected device.

        String[] selectList = JniAdeptDepp.selectConnectedDevice();

        // Element 0 names the device type and picks the XML file; element 1 is the name used to
        // connect. For {"X", "Y"}, the code connects to Y and reads chimaera2-X.xml.
        if (selectList == null || selectList.length < 2)
        {   
            System.out.println("No connected device found. Exiting...");
            System.exit(0);
        }
        
        System.out.println("Connecting to " + selectList[1]);
                
        JniAdeptDepp depp = new JniAdeptDepp(selectList[1]);

        try
        {
            depp.open();
            // A failure to open or enable is only logged, and the program goes on to build the
            // GUI.
            JniAdeptDepp.depp.enable();
        }
        catch (Exception e)
        {
            System.err.println("JChimaera2Depp.main(): " + e);
        }
        
        // The key unmarshall.xml under this node, when set, replaces the default download URL.
        Preferences prefs = Preferences.userNodeForPackage(JChimaera2Depp.class).node("JChimaera2Depp");

        // Obtain the name of the XML file

        String xmlFile = "chimaera2-" + selectList[0];
        File source = new File(xmlFile + ".xml");
        
        // A readable local file takes priority. Otherwise the file is downloaded to
        // www-chimaera2-X.xml, replacing any earlier copy. If the download fails, that www- path
        // is still used, so an older downloaded copy is read if one exists.
        if (!source.canRead())
        {
            try
            {
                String defaultUrl = "https://www.xml-server.example/lhcb/Chimaera2/xml/" + selectList[0] + ".xml";
                URL source2 = new URL(prefs.get("unmarshall.xml", defaultUrl));
            
                System.err.println("Unmarshal (URL): " + source2);
                
                try (InputStream in = source2.openStream())
                {
                    Files.copy(in, Paths.get("www-" + xmlFile + ".xml"), StandardCopyOption.REPLACE_EXISTING);
                }
                
            }
            catch (Exception e)
            {
                System.err.println("JChimaera2Depp.main(): " + e);
            }
            
            source = new File("www-" + xmlFile + ".xml");
        }

        // Now unmarshall the xml file to create a JChimaera2Depp object

        try
        {
            Unmarshaller unmrs = JAXBContext.newInstance(JChimaera2Depp.class).createUnmarshaller();
        
            // With this handler, any error or fatal error stops unmarshalling and lands in the
            // catch below, while warnings pass.
            unmrs.setEventHandler(new DefaultValidationEventHandler());
                
            System.err.println("Unmarshal (local): " + source.getAbsolutePath());
            JChimaera2Depp chimaera = (JChimaera2Depp) unmrs.unmarshal(source);
            
            // init must come before makePanel so the tables are bound to the device before their
            // panel is built.
            chimaera.init(depp);
                        
            JFrame jf = GuiJPanel.makeFrame(chimaera.makePanel(selectList[0]), "JChimaera2Depp");
 
            jf.getJMenuBar().add(chimaera.makeMainMenu("Main"));
      
            jf.setDefaultCloseOperation(JFrame.EXIT_ON_CLOSE);
            jf.pack();
            jf.setVisible(true);
        }
        catch (Exception e)
        {
            System.err.println("JChimaera2Depp.main(): " + e);
            e.printStackTrace();
        }
    }
}
