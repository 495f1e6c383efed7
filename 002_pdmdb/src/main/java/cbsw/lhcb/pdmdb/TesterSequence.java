package cbsw.lhcb.pdmdb;

import cbsw.gui.GuiJPanel;
import cbsw.gui.Histogram2D;

import java.awt.Color;
import java.awt.Font;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.GridLayout;
import java.awt.Insets;
import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardOpenOption;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.time.temporal.ChronoUnit;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.BitSet;
import java.util.HashMap;
import java.util.List;
import java.util.ListIterator;
import java.util.prefs.Preferences;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JFileChooser;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.JTextField;
import javax.swing.SwingWorker;
import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;

/**
 * List of tester commands.
 * This is a container for an ordered list of Command objects which describe tests and other behaviour of the module tester.
 * The iterations field counts the remaining passes of a goTo loop in the command list.
 */
// For unmarshalling as part of starting program.
@XmlAccessorType(XmlAccessType.NONE)
@XmlRootElement(name="testerSequence")
public class TesterSequence {
  private Preferences prefs;
  
  /**
   * With XmlAccessType.NONE only this annotated list is bound; every other field is left out of
   * the XML.
   */
  @XmlElement(name="command")
  private ArrayList<Command> commandList;
  /**
   * Zero means no goTo loop is active.
   */
  private int iterations;
  private ListIterator<Command> it;
  private volatile boolean suspend=false;
  private TestTask task;
    
  private JTextField cmdTF;
  static JTextArea textArea;
  private JScrollPane textSP;
  private JButton recordingButton;
  private boolean recording=false;
  
  public TesterSequence() {
    prefs=Preferences.userNodeForPackage(TesterSequence.class).node("JPDMDBDepp");
    // goTo and the other static commands reach the list through this, so the most recently
    // constructed instance is the one they use.
    staticThis=this;
  }
  
  /**
   * Prepare the Command objects in the command list to be executed.
   */
  public void prepare() {
    // Clears every status and rewinds to the first command; the goTo counter is left as it is.
    for(Command command:commandList) {command.clearStatus(); }
    it=commandList.listIterator();
  }
  
  public void pause() {
    suspend=true;
  }
  
  /**
   * Continue from the point at which prepare was run or from the current position if paused.
   * A run that is still going carries on, and no second one starts.
   */
  public void resume() {
    suspend=false;
    if(task==null || task.isDone()) (task=new TestTask()).execute();
  }
  
  public void recording() {
    recording=!recording;
    // Requires makePanel() first, since the button is created there.
    if(recording) recordingButton.setBackground(Color.RED); else recordingButton.setBackground(new Color(220, 220, 220));
  }
  
  /**
   * Run the next Command object in the command list. If required construct and start the iterator.
   */
  public void step() {
    // The iterator is created on first use, so step() works without prepare().
    if (null==it) it=commandList.listIterator();
    // next() has already advanced when go() throws, so the following step moves on to the next
    // command.
    try { if(it.hasNext()) it.next().go(); } catch(Exception e) {
      PdmdbModuleTester.readFlush();
      textArea.append("TesterSequence.step(): "+e+"\n");
    }
  }
  
  /**
   * Run through the command list.
   */
  public void go() {
    for(Command command:commandList) { command.clearStatus(); }
    // The first exception stops the remaining commands.
    try { for(Command command:commandList) { command.go(); } } catch(Exception e) {
      PdmdbModuleTester.readFlush();
      textArea.append("TesterSequence.go(): "+e+"\n");
    }
  }
  
  public void launch() {
    new TestTask().execute();
  }
  
  static JTextField rootDirectoryTF;
  static String testSubdirectory;
  static Path testDirectory;
  static BufferedWriter commandResponseFile;
  static BufferedWriter testSummaryXml;
  static Path eyeScanDataDirectory;
  
  public JPanel makePanel() {
    JPanel tp=new JPanel();
    
    tp.setLayout(new GridBagLayout());
    GridBagConstraints gridbc=new GridBagConstraints();
    gridbc.fill=GridBagConstraints.BOTH; gridbc.anchor=GridBagConstraints.CENTER; gridbc.insets=new Insets(1, 1, 1, 1);
    gridbc.weightx=1.0; gridbc.weighty=1.0; // Allow this panel to fill its container.
    
    JPanel dataRootPanel=new JPanel();
    dataRootPanel.setBorder(BorderFactory.createTitledBorder("Test data root"));
    rootDirectoryTF=new JTextField(prefs.get("chooser.tester.dir", "ModuleTestData"));
    rootDirectoryTF.setEditable(false);
    dataRootPanel.add(rootDirectoryTF);
    JButton changeButton=new JButton("Change");
    changeButton.addActionListener(event -> chooseDataDirectory());
    dataRootPanel.add(changeButton);
    gridbc.gridwidth=GridBagConstraints.REMAINDER;
    tp.add(dataRootPanel, gridbc);
    
    JPanel buttonsPanel=new JPanel();
    buttonsPanel.setLayout(new GridLayout(0, 3)); // Arrange the buttons in three columns.
    for(Command command:commandList) {
      JButton button=new JButton(command.label);
      button.addActionListener(event -> {
        try { command.go(); } catch(Exception e) {
          PdmdbModuleTester.readFlush();
          textArea.append("TesterSequence.makePanel(): "+e+"\n");
        }
      });
      buttonsPanel.add(button);
      JTextField statusTF=new JTextField(60);
      statusTF.setEditable(false);
      statusTF.setFont(new Font(Font.MONOSPACED, 0, 12));
      command.setStatusTextField(statusTF);
      command.setButton(button);
    }
    gridbc.gridwidth=GridBagConstraints.REMAINDER;
    tp.add(buttonsPanel, gridbc);
    
    cmdTF=new JTextField(80);
    cmdTF.addActionListener(event->{
      PdmdbModuleTester.exec(cmdTF.getText());
    });
    cmdTF.setFont(new Font(Font.MONOSPACED, 0, 12));
    gridbc.gridwidth=GridBagConstraints.REMAINDER;
    tp.add(GuiJPanel.addBorder(cmdTF, "Command"), gridbc);
    
    textArea=new JTextArea(10, 10);
    textArea.setEditable(false);
    textArea.setFont(new Font(Font.MONOSPACED, 0, 12));
    textSP=new JScrollPane(textArea);
    gridbc.gridwidth=GridBagConstraints.REMAINDER;
    // The constraints object is reused, so HORIZONTAL fill also applies to the controls panel
    // added after this.
    gridbc.fill=GridBagConstraints.HORIZONTAL;
    tp.add(textSP, gridbc);
    
    JPanel controlsPanel=new JPanel();
    JButton playButton=new JButton("Play");
    playButton.addActionListener(event->{
      prepare(); resume();
    });
    controlsPanel.add(playButton);
    JButton pauseButton=new JButton("Pause");
    pauseButton.addActionListener(event->{
      pause();
    });
    controlsPanel.add(pauseButton);
    JButton resumeButton=new JButton("Resume");
    resumeButton.addActionListener(event->{
      resume();
    });
    controlsPanel.add(resumeButton);
    recordingButton=new JButton("Record");
    recordingButton.addActionListener(event->{
      recording();
    });
    controlsPanel.add(recordingButton);
    JButton firstStepButton=new JButton("First step");
    firstStepButton.addActionListener(event->{
      prepare(); step();
    });
    controlsPanel.add(firstStepButton);
    JButton stepButton=new JButton("Step");
    stepButton.addActionListener(event->{
      step();
    });
    controlsPanel.add(stepButton);
    JButton flushButton=new JButton("Flush RX pipe");
    flushButton.addActionListener(event->{
      PdmdbModuleTester.readFlush();
    });
    controlsPanel.add(flushButton);
    gridbc.gridwidth=GridBagConstraints.REMAINDER;
    tp.add(controlsPanel, gridbc);
    
    return tp;
  }
  
  public void chooseDataDirectory() {
    JFileChooser fc=new JFileChooser(prefs.get("chooser.tester.dir", "ModuleTestData"));
    fc.setFileSelectionMode(JFileChooser.DIRECTORIES_ONLY);
    if (JFileChooser.APPROVE_OPTION!=fc.showOpenDialog(null)) { return; }
    if (!fc.getSelectedFile().isDirectory()) { return; }
    // The new root is used by the next prepareTests; a test directory already open is not moved.
    prefs.put("chooser.tester.dir", fc.getSelectedFile().getAbsolutePath());
    rootDirectoryTF.setText(prefs.get("chooser.tester.dir", "ModuleTestData"));
  }
  
  static TesterSequence staticThis;
  
  public static void logMessage(CharSequence msg) {
    // The text area is always written, so makePanel() must have run first; the file is written
    // only while test output is open.
    textArea.append(msg.toString());
    if (null==testDirectory) return;
    if (null==commandResponseFile) return;
    try {
      commandResponseFile.write(msg.toString()); commandResponseFile.flush();
    } //
    catch(IOException e) { throw new RuntimeException("TesterSequence.logMessage()|"+e); }
  }
  
  /**
   * Prepare test output directory.
   */
  public static String prepareTests(String[] args) {
    // Same preference node and key as the instance methods, so the chooser's choice is what this
    // reads.
    Preferences rootPrefs=Preferences.userNodeForPackage(TesterSequence.class).node("JPDMDBDepp");
    String root=rootPrefs.get("chooser.tester.dir", "ModuleTestData");
    try {
      // Pattern letter A is milli-of-day, so 12:34:56.789 gives "TestData-yyyyMMdd-45296789"; two
      // calls within the same millisecond resolve to the same directory.
      testSubdirectory="TestData-"+LocalDateTime.now().format(DateTimeFormatter.ofPattern("yyyyMMdd-A"));
      testDirectory=Files.createDirectories(Path.of(root+File.separator+testSubdirectory));
      System.err.println("Test output directory is "+testDirectory.toString());
      // CREATE_NEW fails if the file already exists, and that IOException is rethrown as a
      // RuntimeException.
      commandResponseFile= //
      Files.newBufferedWriter(testDirectory.resolve(Path.of("CommandResponse.txt")), StandardOpenOption.CREATE_NEW, StandardOpenOption.WRITE);
      testSummaryXml=Files.newBufferedWriter(testDirectory.resolve(Path.of("TestSummary.xml")), StandardOpenOption.CREATE_NEW, StandardOpenOption.WRITE);
      testSummaryXml.write("<?xml version=\"1.0\" encoding=\"UTF-8\" standalone=\"yes\"?>\n");
      // Opens the root element; endOfTests writes the matching close, so every xml() call in
      // between lands inside <test>.
      testSummaryXml.write("<test xmlns:xsi=\"http://www.w3.org/2001/XMLSchema-instance\">\n");
      eyeScanDataDirectory=Files.createDirectories(testDirectory.resolve(Path.of("EyeScanData")));
      return "OK|TesterSequence.prepareTests";
    } catch(IOException e) { throw new RuntimeException("TesterSequence.prepareTests()|"+e); }
  }
  
  /**
   * Finalise test output.
   */
  public static String endOfTests(String[] args) {
    // Must follow prepareTests; with the writers null the close calls throw a
    // NullPointerException, which is not caught here.
    try {
      // Clearing testDirectory first makes xml() and logMessage() ignore further output straight
      // away.
      testDirectory=null; eyeScanDataDirectory=null;
      commandResponseFile.close(); commandResponseFile=null;
      // Written directly because xml() would now drop it.
      testSummaryXml.write("</test>\n");
      testSummaryXml.close(); testSummaryXml=null;
      return "OK|TesterSequence.endOfTests";
    } catch(IOException e) { throw new RuntimeException("TesterSequence.endOfTests()|"+e); }
  }
  
  public static void xml(CharSequence s) {
    // A no-op outside a prepareTests/endOfTests window; each write is flushed so the file is
    // complete up to the last call.
    if (null==testDirectory) return;
    if (null==testSummaryXml) return;
    try {
      testSummaryXml.write(s.toString()); testSummaryXml.flush();
    } catch(IOException e) { throw new RuntimeException("TesterSequence.xml(): "+e); }
  }
  
  /**
   * Configure the specified DTM, train its E-ports and reset the MGT receivers of its GBTXs.
   */
  public static String configureDtm(String[] args) {
    try {
      StringBuffer sB=new StringBuffer();
      int dtm=Integer.decode(args[0]);
      DtmControl dtmControl=PdmdbMaster.pdmdbMaster.dtmList.get(dtm);
      dtmControl.configure();
      Thread.sleep(1000);
      for(GbtxControl gc:dtmControl.gbtxList) {
        gc.trainEports();
        System.err.println("Resetting MGT "+gc.mgt);
        // Writing true then false pulses the receiver reset of this MGT.
        MuDaq.cfg.put("gt."+gc.mgt+".rxreset", true, MuDaq.muDaq.io);
        MuDaq.cfg.put("gt."+gc.mgt+".rxreset", false, MuDaq.muDaq.io);
      }
      // Refreshes the status cache so the header values read below reflect the state after the
      // resets.
      MuDaq.status.cache(MuDaq.muDaq.io);
      // Holds one entry per GBTX index, so gc.gbtx must be 0 or 1.
      String[] rv=new String[2];
      // DTM name, GBTX id and state all concatenated in the return value.
      // "gbtHeader" is added to help explain failures.
      sB.append(String.format("<dtm testerModule=\"dtm%d\"", dtmControl.dtm));
      for(GbtxControl gc:dtmControl.gbtxList) {
        String gbtHeader=MuDaq.status.get("gbt."+gc.mgt+".mgt.rx.header");
        String verify=gc.verify();
        rv[gc.gbtx]="DTM"+dtmControl.dtm+".GBTX"+gc.gbtx+"|"+verify+"|gbtHeader="+gbtHeader;
        String[] val=verify.split("\\|");        
        // val[1] and val[2] are read below regardless, so a verify result with fewer than three
        // '|' fields makes the whole command FAIL.
        if(val.length>1) if(val[0].equals("OK")) PdmdbModuleTester.dtmGbtxId[dtmControl.dtm][0]=val[1]; // Update, but leave the parity as it was.      
        sB.append(String.format(" gbtx%dId=\"%s\"", gc.gbtx, val[1]));
        sB.append(String.format(" gbtx%dState=\"%s\"", gc.gbtx, val[2]));
      }
      sB.append(" />\n");
      xml(sB.toString());
      return "OK|TesterSequence.configureDtm|"+rv[0]+"|"+rv[1];
    } catch(Exception e) { return "FAIL|TesterSequence.configureDtm()|"+e; }
  }
  
  /**
   * Train and save the E-port sampling phases for each GBTX of one DTM.
   * The phases of E-ports 0 and 4 of each of the seven E-groups are written to the summary, as the lower nibble.
   */
  public static String trainEports(String[] args) {
    try {
      int dtm=Integer.decode(args[0]);
      DtmControl dtmControl=PdmdbMaster.pdmdbMaster.dtmList.get(dtm);
      
      MuDaq.cfg.put("tfctog-enable", "0", MuDaq.muDaq.io);
      MuDaq.cfg.put("tfc-d", "A", MuDaq.muDaq.io);
      // The first byte is 1 during training and set back to 0 afterwards, so training is bracketed
      // by this write and the one below.
      byte[] tfc=new byte[] { 1, (byte)0xaa, (byte)0xaa };
      dtmControl.put(tfc, 0);
      
      for(GbtxParent gc:dtmControl.gbtxList) {
        byte[] phases=gc.trainEports();
        
        StringBuffer sB=new StringBuffer();
        sB.append("<eportPhase testerModule=\"dtm"+dtmControl.dtm+"\" gbtx=\""+gc.gbtx+"\" ");
        sB.append("timestamp=\""+LocalDateTime.now().format(DateTimeFormatter.ofPattern("yyyyMMdd-A"))+"\" ");
        for(int egroup=0;egroup<7;egroup++) {
          // Egroup 3 reports phases[12] and phases[14]; only the low 4 bits are kept, and the
          // array needs at least 27 entries.
          sB.append(String.format("egroup"+egroup+"Eport0=\"%d\" egroup"+egroup+"Eport4=\"%d\" ", phases[4*egroup]&0xf, phases[4*egroup+2]&0xf));
        }
        sB.append(String.format("/>\n"));
        xml(sB);
        
      }
      
      // Clear the first byte again and write it back.
      tfc[0]=0;
      dtmControl.put(tfc, 0);

      return "OK|TesterSequence.trainEports";
    } catch(Exception e) { return "FAIL|TesterSequence.trainEports()|"+e; }
  }
  
  /**
   * PD signal test.
   * Put the given data, then write all zeroes and read back, then write all ones and read back.
   * Returns something like: OK|TesterSequence.pdSignalTest()|<second read-back>|<first read-back>
   */
  public static String pdSignalTest(String[] args) {
    StringBuffer sB=new StringBuffer();
    try {
      int dtm=Integer.decode(args[0]);
      DtmControl dtmControl=PdmdbMaster.pdmdbMaster.dtmList.get(dtm);
      String[] dataS=args[1].split(","); // Data specified as comma-separated values.
      // All read-backs have as many bytes as there are comma-separated values.
      byte[] tfc=new byte[dataS.length];
      ByteBuffer bB=ByteBuffer.wrap(tfc);
      // Integer.decode accepts "0x" or "#" hex and leading-zero octal ("010" is 8); the byte cast
      // keeps the low 8 bits, so "0x1ff" becomes 0xff.
      for(String s:dataS) bB.put((byte)(int)Integer.decode(s));
      dtmControl.put(tfc, 0x10);

      tfc=new byte[tfc.length]; // All zeroes.
      dtmControl.put(tfc, 0x20);

      try { Thread.sleep(100); } catch(InterruptedException e) {}
      
      byte[] tfcScu=new byte[tfc.length];
      dtmControl.get(tfcScu, 0x11A);
      // insert(0, …) prepends, so the last byte read comes first; bytes {0x01,0x02} give "0201".
      for(byte data:tfcScu) {sB.insert(0, String.format("%02x", data)); }
      
      // Set a different pattern.
      for(int i=0;i<tfc.length;i++) tfc[i]=(byte)0xff;
      dtmControl.put(tfc, 0x20);

      try { Thread.sleep(100); } catch(InterruptedException e) {}
      
      dtmControl.get(tfcScu, 0x10C);
      // The second read-back goes in front of the first, giving "<second>|<first>".
      sB.insert(0, "|");
      for(byte data:tfcScu) {sB.insert(0, String.format("%02x", data)); }
    } catch(Exception e) { return "FAIL|TesterSequence.pdSignalTest()|"+e; }
    return "OK|TesterSequence.pdSignalTest()|"+sB;
  }
  
  /**
   * Download an FPGA bit-file to the DTM.
   * The FPGA status is logged into TestSummary.xml.
   */
  public static String programFpga(String[] args) {
    // No try block here, so exceptions go to the caller instead of a FAIL string.
    int dtm=Integer.decode(args[0]);
    DtmControl dtmControl=PdmdbMaster.pdmdbMaster.dtmList.get(dtm);
    XilS7Control xilS7Control=dtmControl.xilS7;
    // An optional second argument is passed to prefsSetFilename before programming.
    if(1<args.length) xilS7Control.prefsSetFilename(args[1]);
    xilS7Control.program();
    HashMap<String,String> status=xilS7Control.getStatus();
    StringBuffer sB=new StringBuffer();
    
    sB.append("<fpga testerModule=\"dtm"+dtmControl.dtm+"\" ");
    // HashMap iteration order decides the attribute order.
    status.forEach((key, value) -> sB.append(key+"=\""+value+"\" "));
    sB.append("/>");
    xml(sB);
    
    return "OK|TesterSequence.programFpga";
  }
  
  /**
   * Configure the mu DAQ module from preferences and reset it.
   */
  public static String configureMuDaq(String[] args) {
    // MGT states are loaded before setStateConfigure and the register write, and the reset follows
    // the write.
    for(MGTControl mgtControl:MuDaq.muDaq.mgts) mgtControl.setStateFromPreferences(); // Load up the MGT states from preferences.
    MuDaq.muDaq.setStateConfigure();
    try {
      MuDaq.muDaq.io.put(MuDaq.cfg.getBaseAddress(), 0, MuDaq.cfg.toByteArray(4));
    } //
    catch(Exception e) {
      System.err.println("Mudaq.configure(): "+e);
      // The message names MuDaq.configure rather than this method.
      return "FAIL|MuDaq.configure";
    }
    MuDaq.muDaq.reset();
    try { Thread.sleep(100); } catch (InterruptedException e) {}
    return "OK|TesterSequence.configureMuDaq";    
  }
  
  /**
   * Reset the mu DAQ interface.
   */
  public static String resetMuDaq(String[] args) {
    try {
      MuDaq.muDaq.reset();
      return "OK|TesterSequence.resetMuDaq()";
    } catch(Exception e) { return "FAIL|TesterSequence.resetMuDaq()|"+e; }
  }
  
  /**
   * Switch the MGT transmitter and receiver on or off.
   */
  public static String setMgtOnOff(String[] args) {
    try {
      int mgt=Integer.decode(args[0]);
      // Only the value 1 switches on; any other number switches off.
      boolean txon=(1==Integer.decode(args[1]));
      boolean rxon=(1==Integer.decode(args[2]));
      MuDaq.cfg.put("gt."+mgt+".rxon", rxon, MuDaq.muDaq.io);
      MuDaq.cfg.put("gt."+mgt+".txon", txon, MuDaq.muDaq.io);
      return "OK|TesterSequence.setMgtOnOff()";
    } catch(Exception e) { throw new RuntimeException("TesterSequence.setMgtOnOff(): "+e); }
  }
  
  /**
   * Reset the MGT transmitter and receiver.
   */
  public static String setMgtReset(String[] args) {
    try {
      int mgt=Integer.decode(args[0]);
      boolean txon=(1==Integer.decode(args[1]));
      boolean rxon=(1==Integer.decode(args[2]));
      // Levels are written as given, not pulsed, so a second call with 0 is needed to release the
      // reset.
      MuDaq.cfg.put("gt."+mgt+".rxreset", rxon, MuDaq.muDaq.io);
      MuDaq.cfg.put("gt."+mgt+".txreset", txon, MuDaq.muDaq.io);
      return "OK|TesterSequence.setMgtReset()";
    } catch(Exception e) { throw new RuntimeException("TesterSequence.setMgtReset(): "+e); }
  }
  
  /**
   * Setup a GBTX on the mu DAQ module.
   * Used to read its fuse serial number in testing TCMs.
   * @return The fuse serial number read back.
   */
  public static String configureMasterLink(String[] args) {
    try {
      GbtxParent gbtx=args[0].equals("i2c") ? MuDaq.muDaq.gbtxI2c : MuDaq.muDaq.gbtx;
      gbtx.readConfigurationFile();
      gbtx.configure();
      // Wait only when not configuring through I2C.
      if(!args[0].equals("i2c")) {
        Thread.sleep(500);
      }
      gbtx.verify();
      
      // Stored before the checks, so a failing run still records the fuse ID and state in the
      // summary.
      PdmdbModuleTester.tcmGbtxId=gbtx.get("fuse.serial");
      
      String state=gbtx.get("powerup-fsm-state"); // This is a string that represents two hex. digits
      String a5=gbtx.get("a5");
      xml(String.format("<tcm testerModule=\"tcm\" gbtxId=\"%s\" gbtxState=\"%s\" />\n", PdmdbModuleTester.tcmGbtxId, state));
      
      if(!a5.equals("a5")) { return "FAIL|TesterSequence.configureMasterLink()|a5!="+a5; }
      // Any FSM state other than "18" is reported as NOT_IDLE.
      if(!state.equals("18")) { return "FAIL|TesterSequence.configureMasterLink()|NOT_IDLE|FSM="+state; }
      
      Thread.sleep(500);
      MuDaq.status.cache(MuDaq.muDaq.io);
      if(!MuDaq.status.get("gbt.0.mgt.rx.header").equals("05")) {
        return "FAIL|TesterSequence.configureMasterLink()|HEADER_INVALID";
      }
        
      // Return the GBTX fuse ID.
      return "OK|TesterSequence.configureMasterLink()|TCM.GBTX|0x"+PdmdbModuleTester.tcmGbtxId;
    } catch(Exception e) {
      System.err.println("TesterSequence.configureMasterLink(): "+e);
      return "FAIL|TesterSequence.configureMasterLink()|Exception";
    }
  }
  
  /**
   * Program the fuses of the I2C GBTX of the mu DAQ module.
   * @param args args[0] is "enable" or "force" for actual fusing to take place, provided the fusing token has not expired. Otherwise nothing is fused.
   */
  public static String fuseMasterGbtx(String[] args) {
    try {
      MuDaq.muDaq.gbtxI2c.verify(); // Read in all the GBTX registers.
      BitSet a5BitSet=MuDaq.muDaq.gbtxI2c.rdBitSet;
      String a5=Gbtx.get("a5").get(a5BitSet);
      if(!a5.equals("a5")) { // The value at this bit position is what was read.
        return "FAIL|TesterSequence.fuseMasterGbtx()|a5!="+a5;
      }
      if(MuDaq.muDaq.gbtxI2c.gbtxReadBuf.length<367) { // Be safe.
        return "FAIL|TesterSequence.fuseMasterGbtx()|Wrong register buffer length";
      }
      // Reads byte 366, hence the length check above.
      byte efuseEnableUpdateEnable=MuDaq.muDaq.gbtxI2c.gbtxReadBuf[366];
      // A value of 7 returns OK without fusing unless "force" is given; 0, or 7 with "force", goes
      // on; any other value fails.
      if((7==efuseEnableUpdateEnable)&&!args[0].equals("force")) {
        return "OK|TesterSequence.fuseMasterGbtx()|efuse.update.enable="+efuseEnableUpdateEnable;
      }
      // Check if fuses can be enabled.
      else if((0==efuseEnableUpdateEnable)||(7==efuseEnableUpdateEnable)) {} // Do nothing. It's actually OK to go ahead.
      else return "FAIL|TesterSequence.fuseMasterGbtx()|efuse.update.enable="+efuseEnableUpdateEnable; // Some other value.
      Runnable toggleEfuseProgram=()->MuDaq.muDaq.toggle("gbtx.efuse-program");
      // The default expiry lies in the past, so fusing stays off until a "fusing-expiry"
      // preference is stored.
      LocalDateTime expiry=LocalDateTime.parse(Preferences.userNodeForPackage(TesterSequence.class).node("JPDMDBDepp").get("fusing-expiry", "2000-01-01T12:00:00"));
      // until() truncates to whole hours, so an expiry 59 minutes ahead gives 0 and counts as
      // expired.
      long hours=LocalDateTime.now().until(expiry, ChronoUnit.HOURS);
      if(args[0].equals("enable")||args[0].equals("force")) {
        if(hours<=0) return "FAIL|TesterSequence.fuseMasterGbtx()|Fusing skipped. Fusing token has expired.";
        MuDaq.cfg.put("gbtx.efuse-power-enable", "1", MuDaq.muDaq.io);
        // The e-fuse power goes off again even when fusing fails.
        try { MuDaq.muDaq.gbtxI2c.fuse(toggleEfuseProgram); }
        finally { MuDaq.cfg.put("gbtx.efuse-power-enable", "0", MuDaq.muDaq.io); }
        return "OK|TesterSequence.fuseMasterGbtx()|Fusing done.";
      } else { return "OK|TesterSequence.fuseMasterGbtx()|Fusing skipped. Not enabled."; } // Option not supplied or different. This is an "OK" because nothing was fused.
    } catch(Exception e) {
      System.err.println("TesterSequence.fuseMasterGbtx(): "+e);
      return "FAIL|TesterSequence.fuseMasterGbtx()|Exception during fusing";
    }
  }
  
  /**
   * Configure the SCA.
   * @return The SCA identity.
   */
  public static String setupSca(String[] args) {
    try {
      String id=ScaDepp.staticThis.configure();
      xml(String.format("<sca id=\"%s\"/>\n", id));
      return "OK|TesterSequence.setup()|scaId="+id;
    } catch(Exception e) { return "FAIL|TesterSequence.setupSca()|"+e; }
  }
  /**
   * Set a DAC of the SCA.
   * args[0] selects the DAC, args[1] is the 8-bit DAC value.
   */
   public static String setDac(String[] args) {
    // The byte cast keeps the low 8 bits, so 256 sets 0.
    ScaDepp.staticThis.setDac(Integer.decode(args[0]), (byte)(int)Integer.decode(args[1]));
    return "OK|TesterSequence.setDac";
  }
  
  /**
   * Set a selected GPIO pin high or low.
   */
  public static String setGpio(String[] args) { ScaDepp.staticThis.setGpio(Integer.decode(args[0]), Integer.decode(args[1])); return "OK|TesterSequence.setGpio"; }
  
  /**
   * Set the direction of a specific GPIO pin.
   * args[0] is the GPIO pin number.
   * args[1] is the direction.
   */
  public static String setGpioDirection(String[] args) { ScaDepp.staticThis.setGpioDirection(Integer.decode(args[0]), Integer.decode(args[1])); return "OK|TesterSequence.setGpioDirection"; }
  
  /**
   * Get the values of digital inputs.
   * args[0] is the test name and expected value, like testName:0.
   * Each further argument is something like 2:0 and starts with the GPIO pin number.
   * The response is OK{|<actual>} in the order of the pin arguments.
   */
  public static String gpioControl(String[] args) {
    
    // Only the pin arguments are passed on; the test name is used just for the summary.
    String[] params=Arrays.copyOfRange(args, 1, args.length);
    ScaDepp.staticThis.gpioControl(params);
    
    try { Thread.sleep(30); } catch(InterruptedException e) {}
    BitSet pinBitSet=ScaDepp.staticThis.getGpioState();
    StringBuffer sB=new StringBuffer("OK|TesterSequence.gpioControl");
    boolean result=true;
    // args[0] must contain ':' or testIdAV[1] throws.
    String[] testIdAV=args[0].split(":"); // Might be like "emergency-cooling:0"
    for(String pp:params) {
      String[] pv=pp.split(":");
      // Expected "0" fails on any high pin and expected "1" on any low pin; any other value never
      // fails. The response always starts with OK; the pass flag goes only to the summary.
      if(pinBitSet.get(Integer.decode(pv[0]))) { if(testIdAV[1].equals("0")) result=false; sB.append("|1"); } else {
        if(testIdAV[1].equals("1")) result=false; sB.append("|0");
        
      }
    }
    xml(String.format("<gpio test=\"%s\" pass=\"%b\" />\n", testIdAV[0], result));
    return sB.toString();
  }
  
  /**
   * Set the ADC current source.
   */
  public static String setAdcCurrentSource(String[] args) { ScaDepp.staticThis.setAdcCurrentSource(Integer.decode(args[0]), Integer.decode(args[1])); return "OK|TesterSequence.setAdcCurrentSource"; }
  
  /**
   * Get all ADC values for the SCA ADCs.
   * The arguments are the number of samples, the DAC setting, an offset, a step, an unused value and the plot flag.
   * This writes a CSV file for plot() when output is active.
   */
  public static String getAdc(String[] args) {
    int samples=0, dacSetting=0;
    double offset=0, step=0; boolean plot=false;
    try {
      samples=Integer.decode(args[0]); dacSetting=Integer.valueOf(args[1]);
      offset=Double.valueOf(args[2]); step=Double.valueOf(args[3]);
      Double.valueOf(args[4]);
      // Boolean.valueOf gives true only for "true" in any case; anything else disables the plot.
      plot=Boolean.valueOf(args[5]);
    } catch(RuntimeException e) { return "FAIL|TesterSequence.getAdc()|Invalid argument"; }
    if(samples<1) { return "FAIL|TesterSequence.getAdc()|Invalid argument"; }
    // Milli-of-day in the name; two calls in the same millisecond collide on CREATE_NEW and return
    // FAIL.
    String filenameTimestamp=LocalDateTime.now().format(DateTimeFormatter.ofPattern("yyyyMMdd-A"));
    try {
      StringBuffer sB=new StringBuffer();
      sB.append(String.format("%d,%f,%f\n", dacSetting, offset, step));
      for(int channel=0; channel<31; channel++) { sB.append(String.format("adc%d,", channel)); }
      // Use a shortcut for the last element.
      sB.append(String.format("adc31\n"));
      // Each sample is one row of 32 readings; samples=2 gives a file of four lines, two header
      // rows and two data rows.
      for(int i=0; i<samples; i++) {
        for(int channel=0;channel<31;channel++) {
          int voltage=ScaDepp.staticThis.getAdc(channel);
          sB.append(String.format("%d,", voltage));
        }
        int voltage=ScaDepp.staticThis.getAdc(31);
        sB.append(String.format("%d\n", voltage));
      }
      // The ADCs are read even when output is off, but nothing is saved or plotted then.
      if(null!=testDirectory) {
        BufferedWriter bw=Files.newBufferedWriter(testDirectory.resolve(Path.of("adc-"+filenameTimestamp+".dat")), StandardOpenOption.CREATE_NEW, StandardOpenOption.WRITE);
        bw.write(sB.toString());
        // Closed before reopening so the plot reads the complete file.
        bw.close();
        BufferedReader br=Files.newBufferedReader(testDirectory.resolve(Path.of("adc-"+filenameTimestamp+".dat")));
        PdmdbModuleTester.plot(br, plot, "adc");
      }
      return "OK|TesterSequence.getAdc()";
    } catch(IOException e) { return "FAIL|TesterSequence.getAdc()|"+e; }    
  }
  
  /**
   * Configure the Claros of the selected element of the ecList.
   */
  public static String configureClaros(String[] args) {
    int claroIndex=Integer.decode(args[0]); return "OK|TesterSequence.configureClaros|Verify:"+MuDaq.muDaq.pdmdbMaster.ecList.get(claroIndex).claro.configure();
  }

  /**
   * Run the eye scan for just one mgt.
   * args[0] is the mgt number, args[1] is passed to the eye scan (limited to 0-31), args[2] is the lowest acceptable quality.
   * @return The quality which is the number of measurements without errors.
   */
  public static String doEyeScan(String[] args) {
    // parseInt takes decimal only, unlike Integer.decode used elsewhere.
    int mgt=Integer.parseInt(args[0]); // For the log file name.
    int prescale=Integer.parseInt(args[1]);
    // Clamps the prescale to 0–31.
    if(prescale>31) prescale=31; if(prescale<0) prescale=0;
    int lowerQuality=Integer.parseInt(args[2]);
    int quality=0;
    String rv="OK|TesterSequence.doEyeScan({"+args[0]+","+args[1]+"})";
    try {
      StringBuffer eyeBuffer=new StringBuffer();
      eyeBuffer.append(String.format("eye%d\n", mgt));
      DrpPanel.staticThis.eyeScanPrepare(mgt);
      for(int hCount=0; hCount<32; hCount++) {
        for(int vCount=0; vCount<32; vCount++) {
          ArrayList<Integer> eyeScanVH=DrpPanel.staticThis.eyeScanDo(hCount, vCount, prescale);
          // A result without exactly two values ends only the current vCount column; the next
          // hCount still runs.
          if(2!=eyeScanVH.size()) break;
          // Counts clean points out of 32×32=1024, so quality ranges from 0 to 1024.
          if(0==eyeScanVH.get(1)) quality++;
          eyeBuffer.append(String.format("%d,%d,%d,%d\n", hCount, vCount, eyeScanVH.get(0), eyeScanVH.get(1)));
        }
      }
      // Write out the eye-scan data to the test data directory, then read it back and plot it to an SVG.
      if((null!=testDirectory)&&(null!=eyeScanDataDirectory)) {
        // CREATE_NEW means a second scan of the same MGT in one test directory throws and is
        // reported as an IO failure.
        BufferedWriter bw=Files.newBufferedWriter(eyeScanDataDirectory.resolve(Path.of("eyeScan-"+mgt+".txt")), StandardOpenOption.CREATE_NEW, StandardOpenOption.WRITE);
        bw.write(eyeBuffer.toString());
        bw.close();
        // Load the data from the file. Generate a plot. Save the plot.
        BufferedReader br=Files.newBufferedReader(eyeScanDataDirectory.resolve(Path.of("eyeScan-"+mgt+".txt")));
        Histogram2D histogram2D=new Histogram2D("");
        histogram2D.setPaintScale(-5.5D, 1.5D, 1.4D);
        // An EOFException from readStream is ignored so whatever was read is still saved.
        try { histogram2D.readStream(br); } catch(Histogram2D.EOFException e) {}
        br.close();
        histogram2D.saveAsSVG(testDirectory.resolve(Path.of("eye"+mgt+".svg")).toFile());
      }
      xml("<eye id=\"eye"+mgt+"\" binsWithoutErrors=\""+quality+"\" />\n");
      rv="OK|TesterSequence.doEyeScan({"+args[0]+","+args[1]+"})|Quality="+quality;
      System.err.println("TesterSequence.doEyeScan(): "+quality+" samples without errors");
    } //
    catch(IOException e) { // This counts as a fail rather than a Java error.
      System.err.println("TesterSequence.doEyeScan(): "+e); rv="FAIL|TesterSequence.doEyeScan({"+args[0]+","+args[1]+"})|IO exception";
    }
    // Applied last, so a low quality replaces both the OK and the IO failure message; lowerQuality
    // 900 with 850 clean points gives FAIL with Quality=850.
    if(quality<lowerQuality) rv="FAIL|TesterSequence.doEyeScan({"+args[0]+","+args[1]+"})|Quality="+quality;
    return rv;
  }
  
  /**
   * DAC Scan.
   * This takes all of the GBTXs on the system and does a DAC scan from 0 to 63 inclusive.
   * Output files of the form dacScan.%d.%d.dat are written to the DacScanData subdirectory of the testDirectory.
   */
  public static String doDacScan(String[] args) {
    // Returns OK without scanning when no test output is open.
    if(testDirectory==null) return "OK|TesterSequence.doDacScan()|No scan - output not enabled";
    Path dacScanDirectory;
    try { dacScanDirectory=Files.createDirectories(testDirectory.resolve(Path.of("DacScanData"))); }
    catch(Exception e) { return "FAIL|TesterSequence.doDacScan()|"+e; }
    List<GbtxControl> gcList=new ArrayList<>();
    for(DtmControl dc:PdmdbMaster.pdmdbMaster.dtmList) { gcList.addAll(dc.gbtxList); }
    try {
      // DAC scan uses tfc-d "0" with tfctog-enable "8", while the phase scan uses "A" with "0";
      // 0–63 in steps of 1 is 64 settings.
      MuDaq.cfg.put("tfc-d", "0", ScanControl.staticThis.io);
      MuDaq.cfg.put("tfctog-enable", "8", ScanControl.staticThis.io);
      // The two %d fields are filled in by scan(), one file per setting and GBTX.
      String fp=dacScanDirectory.toString()+"/dacScan.%d.%d.dat";
      if(!ScanControl.staticThis.scan(ScanControl.ScanMode.DAC_SCAN, 0, 63, 1, gcList, fp)) return "FAIL|TesterSequence.doDacScan()|Scan stopped";
    } catch(Exception e) { return "FAIL|TesterSequence.doDacScan()|"+e; }
    ScanControl.makeDacScanPlots(dacScanDirectory);
    return "OK|TesterSequence.doDacScan()";
  }
  
  /**
   * Phase Scan.
   * This takes all of the GBTXs on the system and does a phase scan from 0 to 14 inclusive.
   * Output files of the form phaseScan.%d.%d.dat are written to the PhaseScanData subdirectory of the testDirectory.
   */
  public static String doPhaseScan(String[] args) {
    if(testDirectory==null) return "OK|TesterSequence.doPhaseScan|No scan - output not enabled";
    Path phaseScanDirectory;
    try { phaseScanDirectory=Files.createDirectories(testDirectory.resolve(Path.of("PhaseScanData"))); }
    catch(Exception e) { return "FAIL|TesterSequence.doPhaseScan()|"+e; }
    String fp=phaseScanDirectory.toString()+"/phaseScan.%d.%d.dat";
    List<GbtxControl> gcList=new ArrayList<>();
    for(DtmControl dc:PdmdbMaster.pdmdbMaster.dtmList) { gcList.addAll(dc.gbtxList); }
    try {
      MuDaq.cfg.put("tfctog-enable", "0", ScanControl.staticThis.io);
      MuDaq.cfg.put("tfc-d", "A", ScanControl.staticThis.io);
      // 0–14 in steps of 1 is 15 settings.
      if(!ScanControl.staticThis.scan(ScanControl.ScanMode.PHASE_SCAN, 0, 14, 1, gcList, fp)) return "FAIL|TesterSequence.doPhaseScan()|Scan stopped";
    } catch(Exception e) { return "FAIL|TesterSequence.doPhaseScan()|"+e; }
    ScanControl.makePhaseScanPlots(phaseScanDirectory);
    return "OK|TesterSequence.doPhaseScan()";
  }
  
  /**
   * Prepare the mu DAQ module for a bit error count.
   */
  public static String prepareBER(String[] args) {
    MuDaq.muDaq.prepareBER();
    return "OK|TesterSequence.prepareBER";
  }
  
  /**
   * Read the bit error counts.
   * Report the counts in .xml format.
   */
  public static String getBER(String[] args) {
    ByteBuffer bb=MuDaq.muDaq.getBER();
    writeBERCounterXml(bb);
    return "OK|TesterSequence.getBER";
  }
  
  /**
   * countBitErrors
   * This calls prepareBER, waits for 500 ms and then reads the bit error
   * counts and writes them to the summary.
   */
  public static String countBitErrors(String[] args) {
    try {
      MuDaq.muDaq.prepareBER();
      // The counters accumulate for 500 ms between prepare and read.
      Thread.sleep(500);
      ByteBuffer bb=MuDaq.muDaq.getBER();
      writeBERCounterXml(bb);
      return "OK|TesterSequence.countBitErrors()";
    } catch(Exception e) { return "FAIL|TesterSequence.countBitErrors()|"+e; }
  }
  
  private static void writeBERCounterXml(ByteBuffer bb) {
    List<GbtxControl> gcList=new ArrayList<>();
    for(DtmControl dc:PdmdbMaster.pdmdbMaster.dtmList) { gcList.addAll(dc.gbtxList); }
    try {
      for(GbtxControl gc:gcList) {
        // Each block is 14 shorts (28 bytes) plus 4 skipped bytes, 32 in all; MGT 2 starts at byte
        // 0 and MGT 5 at byte 96, so gc.mgt must be at least 2.
        bb.position((gc.mgt-2)*2*16); // Each MGT has a 32-byte block of counters.
        // One element is built from three xml() calls, each flushed separately.
        xml(String.format("<bitErrors testerModule=\"dtm%d\" gbtx=\"%d\" ", gc.dtm, gc.gbtx));
        StringBuffer sB=new StringBuffer();
        for(int eGroup=0; eGroup<7; eGroup++) {
          for(int eLink=0; eLink<2; eLink++) {
            short value=bb.getShort();
            sB.append(String.format("eport%d=\"%d\" ", eGroup*2+eLink, value));
          }
        }
        bb.getInt(); // Skip the remaining four bytes of the block.
        xml(sB.toString());
        String timestamp=LocalDateTime.now().format(DateTimeFormatter.ofPattern("yyyyMMdd-A"));
        xml(String.format("timestamp=\"%s\" />\n", timestamp));
      }
    } catch(Exception e) { throw new RuntimeException("TesterSequence.writeBERCounterXml(): "+e); }
  }
  
  /**
   * Prepare and run the SPI test.
   * @see Claro#prepareSpi(boolean)
   */
  public static String spiTest(String[] args) {
    
    ArrayList<Claro> eccList=MuDaq.muDaq.pdmdbMaster.ecList.get(0).claro.claros;
    ScaDepp scaDepp=PdmdbMaster.pdmdbMaster.sca;
    
    PdmdbModuleTester.exec("TEST_SPI|11111111");
    ++PdmdbModuleTester.rxSeq;
    // Wait for the acknowledgement.
    PdmdbModuleTester.readResponse(3000);
    
    try { Thread.sleep(1000); } catch(InterruptedException e) {}
    
    // Ten bytes of buffer per Claro.
    scaDepp.allocateTxRxBuffers(10*eccList.size());
    for(Claro eccClaro:eccList) {
      eccClaro.prepareSpi(false);
    }
    scaDepp.putBytes(0, true); // Run the SPI test.
    String[] responseLines=PdmdbModuleTester.readResponse(15_000);
    // Interpret the response lines.
    if(responseLines.length>2) { // More than two response lines.
      xml("<spi>\n");
      for(String rl:responseLines) {
        if(rl.startsWith("SS")) { // This is part of the SPI test response. Report the index, toggles and clocks.
          int claroNumber=Integer.parseInt(rl.substring(2, 3));
          String[] cols=rl.split("[:,=]");
          // Splitting on ':', ',' and '=' turns "SS3:toggles=12,clocks=40" into SS3, toggles, 12,
          // clocks, 40; the index is the single character after "SS", so only 0–9 fit.
          xml("  <ss index=\""+claroNumber+"\" toggles=\""+cols[2]+"\" clocks=\""+cols[4]+"\" />\n");
        }
      }
      xml("</spi>\n");
    }
    return "OK|TesterSequence.spiTest";
  }
  
  /**
   * Summarise the numbers of bit flips for each ELink.
   * 14 numbers separated by commas in the order 0.0, 0.1, 1.0, 1.1 ... 6.0, 6.1 (egroup.elink) for each GBTX.
   */
  public static String bitflipSummary(String[] args) {
    try {
      MuDaq.status.cache(MuDaq.muDaq.io);
      List<GbtxControl> gcList=new ArrayList<>();
      for(DtmControl dc:PdmdbMaster.pdmdbMaster.dtmList) { gcList.addAll(dc.gbtxList); }
      xml("<bitflips>\n");
      for(GbtxControl gc:gcList) {
        xml(String.format("<gbtx dtm=\"%d\" gbtx=\"%d\" flips=\"", gc.dtm, gc.gbtx));
        for(int eLink=0;eLink<14;eLink++) {
          // eLink 5 maps to egroup 2, elink 1.
          String bitFlipsS=MuDaq.status.get("gbt."+gc.mgt+".egroup."+(eLink/2)+".elink."+(eLink%2)+".bitflips");
          try { Integer bitFlips=Integer.valueOf(bitFlipsS, 16); xml(bitFlips.toString()); } //
          catch(NumberFormatException e) { xml("ovfl"); }
          if(eLink<13) xml(",");
        }
        xml("\" />\n");
      }
      xml("</bitflips>\n");
      return "OK|TesterSequence.bitflipSummary()";
    } catch (Exception e) { throw new RuntimeException("TesterSequence.bitflipSummary()|"+e); }    
  }
  
  /**
   * Process a list of clock measurements into XML format.
   * TCM_CLK[0-5], DTM[0-2]_FPGA_CLK and DTM[0-2]_GBTX1_CLK_OUT are read.
   */
  public static String clockSummary(String[] args) {
    if(args.length<19) throw new RuntimeException("TesterSequence.clockSummary()|Insufficient data in response");
    xml(String.format("<clocks>\n"));
    for(String response:args) { // Only interpret lines that begin with TCM_CLK[0-5], DTM[0-2]_FPGA_CLK or DTM[0-2]_GBTX1_CLK_OUT.
      String[] cols=response.split("[:,=]");
      if(cols.length>=2) {
        // Twelve clock ids are accepted; other lines are skipped.
        if(cols[0].matches("TCM_CLK[012345]")||cols[0].matches("DTM[012]_FPGA_CLK")||cols[0].matches("DTM[012]_GBTX1_CLK_OUT")) {
          xml(String.format("<clock id=\"%s\" frequency=\"%s\" />\n", cols[0].toLowerCase(), cols[1]));
        }
      }
    }
    xml(String.format("</clocks>\n"));
    return "OK|TesterSequence.clockSummary()";
  }
  
  /**
   * Process a list of power measurements into XML format.
   * The I1V5 and I2V5 values of the TCM and each DTM are reported.
   */
  public static String powerSummary(String[] args) {
    if(args.length<7) throw new RuntimeException("TesterSequence.powerSummary()|Insufficient data in response");
    for(String response:args) { // Only interpret lines that begin with TCM or DTM[012]
      String cols[]=response.split("[:,=]");
      if(cols.length>=5) {
        if(cols[0].matches("DTM[012]")||cols[0].equals("TCM")) {
          String timestamp=LocalDateTime.now().format(DateTimeFormatter.ofPattern("yyyyMMdd-A"));
          // "DTM1:I1V5=0.5,I2V5=0.7" splits into DTM1, I1V5, 0.5, I2V5, 0.7, giving i1v5="0.5" and
          // i2v5="0.7".
          xml(String.format("<power testerModule=\"%s\" i1v5=\"%s\" i2v5=\"%s\" timestamp=\"%s\" />\n", cols[0].toLowerCase(), cols[2], cols[4], timestamp));
        }
      }
    }
    return "OK|TesterSequence.powerSummary()";
  }
  
  /**
   * Process a list of temperature readings into XML format.
   * There is one reading for the TCM and one for each DTM.
   */
  public static String temperatureSummary(String[] args) {
    if(args.length<7) throw new RuntimeException("TesterSequence.temperatureSummary()|Insufficient data in response");
    for(String response:args) { // Only interpret lines that begin with TCM or DTM[012]
      // Commas are not separators here, so they stay inside the reading.
      String[] cols=response.split("[:=]");
      if(cols.length>=2) {
        if(cols[0].matches("DTM[012]")||cols[0].equals("TCM")) {
          String timestamp=LocalDateTime.now().format(DateTimeFormatter.ofPattern("yyyyMMdd-A"));
          xml(String.format("<temperature testerModule=\"%s\" reading=\"%s\" timestamp=\"%s\" />\n", cols[0].toLowerCase(), cols[1], timestamp));
        }
      }
    }
    return "OK|TesterSequence.temperatureSummary()";
  }
  
  /**
   * Mimic a do{...} while() Java structure in the Commands list.
   * args[0] is the index (from zero) of the top of the loop.
   * args[1] is the number of times to iterate the loop.
   * args[2] is the period in seconds to wait between iterations.
   */
  public static String goTo(String[] args) {
    try {
      if(args.length<3) throw new RuntimeException("TesterSequence.goTo()|Insufficient data in command");
      // Jumps happen through the shared iterator `it`, so goTo only steers runs driven by TestTask
      // or step(); go() and the panel buttons iterate on their own. With args[1]=3 the first pass
      // sets the count and jumps back at once. The next passes decrement 3→2→1 and jump, then 1→0
      // falls through, so the loop body runs four times in all.
      if(0==staticThis.iterations) {
        // Initialise the iterator because it's the first time this has been run.
        staticThis.it=staticThis.commandList.listIterator(Integer.valueOf(args[0]));
        staticThis.iterations=Integer.valueOf(args[1]);
      } //
      else if(1==staticThis.iterations) { // Decrement iterations and let the loop finish.
        Thread.sleep(Integer.valueOf(args[2])*1000);
        staticThis.iterations--;
      } else {
        staticThis.it=staticThis.commandList.listIterator(Integer.valueOf(args[0]));
        Thread.sleep(Integer.valueOf(args[2])*1000);
        staticThis.iterations--;
      }
      return "OK|TesterSequence.goTo()";
    } catch(Exception e) { throw new RuntimeException("TesterSequence.goTo(): "+e); }    
  }
  
  class TestTask extends SwingWorker<Boolean, Integer> {
    @Override
    protected Boolean doInBackground() {
      boolean result=true;
      try {
        // Repeats the whole list until paused, clearing every status and the text area at the
        // start of each pass.
        while(!suspend) {
          for(Command c:commandList) { c.clearStatus(); }
          textArea.setText("");
          // The field `it` is read again on every pass, so a goTo command that replaces the
          // iterator redirects this loop.
          while(it.hasNext()) {
            it.next().go();
            // Pause only takes effect once the running command has returned.
            if(suspend) break;
          }
          if(!suspend) it=commandList.listIterator(); // Rewind the iterator for the beginning of the next loop.
        }
      } //
      catch(Exception e) { textArea.append("TesterSequence.TestTask.doInBackground(): "+e+"\n"); }
      return result;
    }

    @Override
    protected void done() {
    }

    @Override
    protected void process(List<Integer> chunks) {
    }
    
  } // End of TestTask.
  
} // End of class TesterSequence
