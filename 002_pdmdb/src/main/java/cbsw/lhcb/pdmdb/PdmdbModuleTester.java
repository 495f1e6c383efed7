/*
 * Drives an external module tester over a text socket: each command goes out as a line made of a
 * sequence number and |-separated fields, and each answer is read back as a |-split array. A
 * static block opens the socket when the class loads, using the mtb.socket preference; most
 * methods are static, return OK|... or FAIL|... strings and log through TesterSequence. scan and
 * scanModule light an indicator, ask the operator to scan each module's code and record it in
 * TesterSequence's XML. readDacs samples DAC readings into a data file, and plot turns that file
 * into per-column statistics and optional SVG plots. The instance part needs init before its
 * socket button is used and offers a command field with a reply log.
 */
package cbsw.lhcb.pdmdb;

import cbsw.SocketTxRx;
import cbsw.gui.Histogram;

import java.awt.BorderLayout;
import java.awt.Color;
import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.IOException;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardOpenOption;
import java.time.LocalDateTime;
import java.time.LocalTime;
import java.time.format.DateTimeFormatter;
import java.util.prefs.Preferences;

import javax.swing.JButton;
import javax.swing.JFrame;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.JTextField;

public class PdmdbModuleTester {

    /**
     * Set by init and used by the socket dialog and button; the static block reads its own
     * preferences node instead.
     */
    Preferences prefs;
    static SocketTxRx txrx;
    boolean threadStopFlag = false;
    JFrame programJF;
    JTextField cmdTF;

    static JTextArea textArea;
    JScrollPane textSP;

    /**
     * cmdSeq numbers every command sent, including a rejected null array; callers advance rxSeq
     * after each exec, and readFlush resets it to cmdSeq.
     */
    static int cmdSeq = 0;
    static int rxSeq = 0;

    /**
     * Module identifiers are copied verbatim into tcm.xml and dtm.xml by xml(); one left unset is
     * written as the text null.
     */
    static String tcmQR;

    static {
        // Runs once at class load, before any instance exists; a bad URL or failed connection is
        // only printed, and makeSocket can connect again later.
        Preferences prefs = Preferences.userNodeForPackage(JPDMDBDepp.class).node("JPDMDBDepp");
        txrx = new SocketTxRx();
        try {
            txrx.makeSocket(new URL(prefs.get("mtb.socket", "http://:7999")));
        } catch (Exception exception) {
            System.err.println("PdmdbModuleTester.PdmdbModuleTester(): " + exception.toString());
        }
    }

    /**
     * A cancelled dialog returns null and keeps the stored URL; the caller reconnects either way.
     */
    private void socketDialog() {
        String answer = JOptionPane.showInputDialog("Please enter socket URL",
                prefs.get("mtb.socket", "http://:7999"));
        if (answer != null) {
            prefs.put("mtb.socket", answer);
        }
    }

    // FIXME hardcoded 3
    static String[] dtmQR = new String[3];
    static String tcmGbtxId;
    /**
     * Indexed by DTM position 0 to 2 and, for dtmGbtxId, by GBTx 0 or 1.
     */
    static String[][] dtmGbtxId = new String[3][2];

    public void init(Preferences prefs) {
        this.prefs = prefs;
        System.err.println("Prefs path: " + prefs.absolutePath());
    }

    /**
     * A typed command goes to the module tester, and its answer is appended to the text area.
     * The socket button asks for the socket URL and reconnects to it.
     */
    public JPanel makePanel() {
        JPanel panel = new JPanel(new BorderLayout());
        cmdTF = new JTextField(60);
        // Each typed line is sent as one field after the sequence number; one reply is then
        // awaited and appended with its fields joined again by |.
        cmdTF.addActionListener(event -> {
            exec(cmdTF.getText());
            rxSeq++;
            String[] response = readResponse(3000);
            if (response != null) {
                textArea.append(String.join("|", response) + "\n");
            }
        });
        panel.add(cmdTF, BorderLayout.NORTH);
        textArea = new JTextArea(10, 60);
        textArea.setEditable(false);
        textSP = new JScrollPane(textArea);
        panel.add(textSP, BorderLayout.CENTER);
        JButton socketButton = new JButton("MTB socket...");
        // Reconnects with whatever URL is stored after the dialog, changed or not; the IOException
        // here can only come from the URL constructor, since makeSocket catches its own errors.
        socketButton.addActionListener(event -> {
            socketDialog();
            try {
                makeSocket(new URL(prefs.get("mtb.socket", "http://:7999")));
            } catch (IOException exception) {
                System.err.println("PdmdbModuleTester.makePanel(): " + exception.toString());
            }
        });
        panel.add(socketButton, BorderLayout.SOUTH);
        return panel;
    }

    /**
     * Returns the reply split on a literal |, escaped because split takes a regex; for example
     * 7|OK|done gives 7, OK and done. Any exception from rx or the logging yields null, so callers
     * must check.
     */
    public static String[] readResponse(int timeout) {
        String response;
        try {
            response = txrx.rx(timeout);
            TesterSequence.logMessage("<[" + LocalTime.now().toString() + "] " + response);
            return response.split("\\|");
        } catch (Exception exception) {
            System.out.println("PdmdbModuleTester.readResponse(): " + exception.toString());
        }
        return null;
    }

    /**
     * Drops any pending input, ignoring errors, and marks all sent commands as answered by setting
     * rxSeq to cmdSeq.
     */
    public static void readFlush() {
        try {
            txrx.rxFlush();
        } catch (Exception exception) {
        }
        rxSeq = cmdSeq;
    }

    /**
     * CREATE_NEW makes a second call in the same test directory end in FAIL; args is not read.
     * dtm.xml gets one element per position 0 to 2, all on a single line.
     */
    static String xml(String[] args) {
        try {

            BufferedWriter tcmWriter = Files.newBufferedWriter(TesterSequence.testDirectory.resolve(Path.of("tcm.xml")),
                    StandardOpenOption.CREATE_NEW, StandardOpenOption.WRITE);
            tcmWriter.write("<tcm qr=\"" + tcmQR + "\" gbtx=\"0x" + tcmGbtxId + "\" />");
            tcmWriter.flush();
            tcmWriter.close();

            BufferedWriter dtmWriter = Files.newBufferedWriter(TesterSequence.testDirectory.resolve(Path.of("dtm.xml")),
                    StandardOpenOption.CREATE_NEW, StandardOpenOption.WRITE);
            for (int idtm = 0; idtm < 3; idtm++) {
                dtmWriter.write("<dtm qr=\"" + dtmQR[idtm] + "\" gbtx0=\"" + dtmGbtxId[idtm][0] + "\" gbtx1=\"" + dtmGbtxId[idtm][1] + "\" position=\"" + idtm + "\" />");
            }
            dtmWriter.flush();
            dtmWriter.close();
        } catch (IOException exception) {
            return "FAIL|PdmdbModuleTester.xml|IO Exception";
        }
        return "OK|PdmdbModuleTester.xml";
    }

    /**
     * Builds seq|arg1|arg2... plus a newline; for example, with cmdSeq at 4 and args {READ_DACS}
     * it sends 5|READ_DACS. The counter advances even when args is null, and a send error prints
     * and gives FAIL.
     */
    public static String exec(String[] args) {
        cmdSeq++;
        if (args == null) {
            return "FAIL|PdmdbModuleTester.exec";
        }
        String line = Integer.toString(cmdSeq);
        for (String arg : args) {
            line += "|" + arg;
        }
        line += "\n";
        TesterSequence.logMessage(">[" + LocalTime.now().toString() + "] " + line);
        try {
            txrx.tx(line);
        } catch (Exception exception) {
            System.err.println("PdmdbModuleTester.exec(String[]): " + exception.toString() + " for " + line);
            return "FAIL|PdmdbModuleTester.exec";
        }
        return "OK|PdmdbModuleTester.exec";
    }

    /**
     * Sends the whole string as the field part, so a caller can embed | separators as in
     * INDICATE|1000; send errors are only printed.
     */
    public static void exec(String args) {
        cmdSeq++;
        String line;
        line = cmdSeq + "|" + args + "\n";
        TesterSequence.logMessage(">[" + LocalTime.now().toString() + "] " + line);
        try {
            txrx.tx(line);
        } catch (Exception exception) {
            System.err.println("PdmdbModuleTester.exec(String): " + exception.toString() + " for " + args);
        }
    }

    /**
     * Two replies are read and discarded after INDICATE, as scan does for both acknowledgements,
     * before the operator dialog opens.
     */
    static String scanModule(String mt, String indicatorCode) {
        exec("INDICATE|" + indicatorCode);
        rxSeq++;
        readResponse(3000);
        readResponse(3000);
        String msg = "Scan " + mt;
        JOptionPane pane = new JOptionPane(msg, JOptionPane.PLAIN_MESSAGE, JOptionPane.DEFAULT_OPTION, null, null);
        pane.setWantsInput(true);
        pane.createDialog(null, mt).setVisible(true);
        String ans = (String) pane.getInputValue();
        // The input is upper-cased and must fully match 4RXCAMDB, then D or T, then T or C, then 0
        // or 1 and three digits; for example 4rxcamdbdt0123 passes as 4RXCAMDBDT0123, and anything
        // else returns the empty string.
        ans = ans.toUpperCase();
        if (ans.matches("^4RXCAMDB[DT][TC][0-1][0-9][0-9][0-9]")) {
            return ans;
        }
        return "";
    }

    /**
     * Modules are scanned in the order DTM0, TCM, DTM1, DTM2, each with its own indicator code; an
     * index element is written right after each good scan, so a later bad scan keeps the earlier
     * entries and returns FAIL with the exception text.
     */
    public static String scan(String[] args) {

        try {

            // DTM1 part 'left' (dtm0)
            String dtm0Code = scanModule("DTM0", "1000");
            if (dtm0Code.equals("")) {
                throw new RuntimeException("Invalid scanned code (DTM0)");
            }
            TesterSequence.xml(String.format("<index testerModule=\"dtm0\" code=\"%s\" directory=\"%s\" />\n", dtm0Code, TesterSequence.testSubdirectory));

            // TCM part
            String tcmCode = scanModule("TCM", "0001");
            if (tcmCode.equals("")) {
                throw new RuntimeException("Invalid scanned code (TCM)");
            }
            TesterSequence.xml(String.format("<index testerModule=\"tcm\" code=\"%s\" directory=\"%s\" />\n", tcmCode, TesterSequence.testSubdirectory));

            // DTM part 2 (dtm1)
            String dtm1Code = scanModule("DTM1", "0100");
            if (dtm1Code.equals("")) {
                throw new RuntimeException("Invalid scanned code (DTM1)");
            }
            TesterSequence.xml(String.format("<index testerModule=\"dtm1\" code=\"%s\" directory=\"%s\" />\n", dtm1Code, TesterSequence.testSubdirectory));

            // DTM part 'right' (dtm2)
            String dtm2Code = scanModule("DTM2", "0010");
            if (dtm2Code.equals("")) {
                throw new RuntimeException("Invalid scanned code (DTM2)");
            }
            TesterSequence.xml(String.format("<index testerModule=\"dtm2\" code=\"%s\" directory=\"%s\" />\n", dtm2Code, TesterSequence.testSubdirectory));

            exec("INDICATE|0000"); // Blank all lights
            rxSeq++;
            readResponse(3000);
            readResponse(3000); // Read both ACK

            return "OK|PdmdbModuleTester.scan|tcm=" + tcmCode + " dtm0=" + dtm0Code + " dtm1=" + dtm1Code + " dtm2=" + dtm2Code;
        } catch (Exception exception) {
            return "FAIL|PdmdbModuleTester.scan|" + exception.toString();
        }
    }

    public static String readDacs(String[] args) {
        int samples, digitLevel;
        double digitStep, maxRegister, evtTCM;
        boolean svg;

        // parse arguments
        try {
            // Arguments in order: sample count (decode also takes 0x hex), digit level, digit
            // step, max register, evtTCM and the SVG flag; a missing argument or unparsable number
            // gives FAIL.
            samples = Integer.decode(args[0]);
            digitLevel = Integer.valueOf(args[1]);
            digitStep = Double.valueOf(args[2]);
            maxRegister = Double.valueOf(args[3]);
            evtTCM = Double.valueOf(args[4]);
            svg = Boolean.valueOf(args[5]);
        } catch (Exception exception) {
            return "FAIL|PdmdbModuleTester.readDacs|" + exception.toString();
        }

        // At least one sample is required.
        if (samples < 1) {
            return "FAIL|PdmdbModuleTester.readDacs|Invalid argument";
        }
        // Date plus the milliseconds of the day (pattern letter A), so runs on the same day get
        // distinct names; CREATE_NEW still fails if the name exists.
        String datestamp = LocalDateTime.now().format(DateTimeFormatter.ofPattern("yyyyMMdd-A"));

        double dataDouble[] = new double[4];

        try (BufferedWriter dataWriter = Files.newBufferedWriter(TesterSequence.testDirectory.resolve(Path.of("dac-" + datestamp + ".dat")),
                StandardOpenOption.CREATE_NEW, StandardOpenOption.WRITE)) {
            // The first line carries the three settings, the second the column names dac0 to dac3,
            // and then each sample adds one comma-separated row of four values.
            dataWriter.write(String.valueOf(digitLevel)+","+String.valueOf(digitStep)+","+String.valueOf(maxRegister));
            dataWriter.newLine();

            for (int i = 0; i < 3; i++) {
                dataWriter.write("dac" + Integer.toString(i) + ",");
            }
            dataWriter.write("dac" + Integer.toString(3));
            dataWriter.newLine();

            for (int i = 0; i < samples; i++) {
                // The first reply after READ_DACS is read and dropped; the second carries
                // DACn=value fields. A null second reply throws in the loop below, which the outer
                // catch turns into FAIL.
                exec("READ_DACS");
                rxSeq++;
                readResponse(3000);
                String[] readDataStrings;

                // Read one way pings, but put values in sequence even if the come out of sequence
                // Note that missing dac values keep their previous value (initially zero).
                readDataStrings = readResponse(3000);
                for (String response : readDataStrings) {

                    String pair[] = response.split("=");
                    if (pair == null) {
                        continue;
                    }
                    if (pair.length != 2) {
                        continue;
                    }
                    if (!pair[0].startsWith("DAC")) {
                        continue;
                    }

                    int dac;
                    // Only the single character after DAC is parsed; for example DAC2=1.5 stores
                    // 1.5 in column 2. A digit above 3 stops reading the rest of that reply, and a
                    // non-digit throws into FAIL.
                    dac = Integer.parseInt(pair[0].substring(3, 4));
                    if ((dac < 0) || (dac > 3)) {
                        break;
                    }
                    dataDouble[dac] = Double.valueOf(pair[1]);
                }

                for (int j = 0; j < 3; j++) {
                    dataWriter.write(Double.toString(dataDouble[j]) + ",");
                }
                dataWriter.write(Double.toString(dataDouble[3]));
                dataWriter.newLine();
            }
            dataWriter.flush();
            dataWriter.close();

            // The finished file is reopened and handed to plot, which closes the reader.
            BufferedReader plotReader = Files.newBufferedReader(TesterSequence.testDirectory.resolve(Path.of("dac-" + datestamp + ".dat")));
            plot(plotReader, svg, "dac");

        } catch (Exception exception) {
            return "FAIL|PdmdbModuleTester.readDacs|" + exception.toString();
        }
        return "OK|PdmdbModuleTester.readDacs";
    }

    /**
     * Reads the data through Histogram until its EOFException, then for each key writes an XML
     * element named by xmlElementName with mean and rms to two decimals and the date-millisecond
     * stamp, plus, if asked, an SVG named after the key in the test directory.
     */
    static void plot(BufferedReader dataReader, boolean writeSVG, String xmlElementName) throws IOException {

        // date stamp
        String datestamp = LocalDateTime.now().format(DateTimeFormatter.ofPattern("yyyyMMdd-A"));

        // histogram to make stats
        try {
            Histogram histogram;
            histogram = new Histogram("");
            try {
                histogram.readStream(dataReader);
            } catch (Histogram.EOFException eofe) {
            }
            dataReader.close();

            histogram.setPaint(new Color(0x3333CC));  // uniform color: blue shade

            for (Comparable name : histogram.keys()) {
                histogram.hide();
                histogram.show(name);

                if (writeSVG) {
                    histogram.saveAsSVG(TesterSequence.testDirectory.resolve(Path.of(name + ".svg")).toFile());
                }

                double mClaro = histogram.mean(name);
                double rmsClaro = histogram.rms(name);

                // xml stats
                TesterSequence.xml(String.format("<%s id=\"%s\" mean=\"%.2f\" rms=\"%.2f\" timestamp=\"%s\"/>\n",
                        xmlElementName,
                        name,
                        mClaro,
                        rmsClaro,
                        datestamp));
            }
        } catch (IOException exception) {
            throw exception; // propagate
        }

    }

    public static int getCmdSeq() {
        return cmdSeq;
    }

    /**
     * Any failure, including one in the flush, is printed with the URL; after a successful
     * connect, stale input is dropped and rxSeq is brought level with cmdSeq.
     */
    public static void makeSocket(URL url) {
        try {
            txrx.makeSocket(url);
            readFlush();
        } catch (Exception exception) {
            System.err.println("PdmdbModuleTester.makeSocket(): [" + url.toString() + "] " + exception.toString());
        }
    }

}
