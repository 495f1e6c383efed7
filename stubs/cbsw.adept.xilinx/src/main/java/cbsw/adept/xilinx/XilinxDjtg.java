package cbsw.adept.xilinx;

import cbsw.adept.JniAdeptDepp;

import java.io.File;
import java.nio.file.Files;

import javax.swing.JButton;
import javax.swing.JFileChooser;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextField;

/**
 * Stand-in for the Adept JTAG programmer of the board's Xilinx FPGA, which is not here. Program
 * hands the .bit file's bytes to the connected device in one write, to offset 0 of the block at
 * the port given to the constructor, and shows how many went.
 */
public class XilinxDjtg {

    int port;
    JniAdeptDepp depp;

    public XilinxDjtg(int port, int chainIndex) {
        this.port = port;
    }

    public void setConnectedDevice(JniAdeptDepp depp) {
        this.depp = depp;
    }

    public JPanel makePanel() {
        JPanel panel = new JPanel();
        JTextField fileTF = new JTextField(30);
        JLabel status = new JLabel(" ");
        JButton choose = new JButton("Choose...");
        choose.addActionListener(e -> {
            JFileChooser chooser = new JFileChooser(fileTF.getText());
            if (chooser.showOpenDialog(panel) == JFileChooser.APPROVE_OPTION) {
                fileTF.setText(chooser.getSelectedFile().getAbsolutePath());
            }
        });
        JButton program = new JButton("Program");
        program.addActionListener(e -> {
            try {
                byte[] bits = Files.readAllBytes(new File(fileTF.getText()).toPath());
                depp.put(port, 0, bits);
                status.setText(bits.length + " bytes programmed");
            } catch (Exception ex) {
                status.setText("Failed: " + ex.getMessage());
            }
        });
        panel.add(fileTF);
        panel.add(choose);
        panel.add(program);
        panel.add(status);
        return panel;
    }
}
