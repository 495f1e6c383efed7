package cbsw;

import java.awt.BorderLayout;
import java.awt.Font;
import java.awt.GridLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.ArrayList;
import java.util.List;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JPanel;
import javax.swing.JTextArea;
import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAttribute;

/**
 * Replaces the maker's library: a table of the bytes of one register block, bound from a
 * deppTable element, shown in hex, sixteen bytes a line.
 */
@XmlAccessorType(XmlAccessType.NONE)
public class RegisterIoTable {

    @XmlAttribute
    String name;

    @XmlAttribute
    int base;

    /** Size in bytes. */
    @XmlAttribute
    int size;

    RegisterIo io;
    JTextArea textArea;
    List<ActionListener> decodeActions = new ArrayList<>();

    public void init(RegisterIo io) {
        this.io = io;
    }

    public void addDecodeAction(ActionListener action) {
        decodeActions.add(action);
    }

    /**
     * One panel a table, each with Read, Write and Decode.
     */
    public static JComponent makePanel(List<RegisterIoTable> tables) {
        JPanel panel = new JPanel(new GridLayout(0, 1));
        for (RegisterIoTable table : tables) {
            panel.add(table.makePanel());
        }
        return panel;
    }

    JPanel makePanel() {
        JPanel panel = new JPanel(new BorderLayout());
        panel.setBorder(BorderFactory.createTitledBorder(name));
        textArea = new JTextArea((size + 15) / 16, 48);
        textArea.setFont(new Font(Font.MONOSPACED, Font.PLAIN, 12));
        show(new byte[size]);
        panel.add(textArea, BorderLayout.CENTER);

        JPanel buttons = new JPanel();
        JButton button = new JButton("Read");
        button.addActionListener(e -> read());
        buttons.add(button);
        button = new JButton("Write");
        button.addActionListener(e -> write());
        buttons.add(button);
        button = new JButton("Decode");
        button.addActionListener(e -> decodeActions.forEach(a -> a.actionPerformed(e)));
        buttons.add(button);
        panel.add(buttons, BorderLayout.SOUTH);
        return panel;
    }

    void show(byte[] bytes) {
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < bytes.length; i++) {
            sb.append(String.format("%02x", bytes[i])).append(i % 16 == 15 ? "\n" : " ");
        }
        textArea.setText(sb.toString().trim());
    }

    /**
     * Shows what the device holds.
     */
    public void read() {
        byte[] bytes = new byte[size];
        try {
            io.get(base, 0, bytes);
        } catch (RegisterIoException e) {
            System.err.println("RegisterIoTable.read(): " + name + ": " + e.getMessage());
        }
        show(bytes);
    }

    /**
     * Writes the bytes shown back to the device.
     */
    public void write() {
        String[] tokens = textArea.getText().trim().split("\\s+");
        byte[] bytes = new byte[Math.min(size, tokens.length)];
        for (int i = 0; i < bytes.length; i++) {
            bytes[i] = (byte) Integer.parseInt(tokens[i], 16);
        }
        try {
            io.put(base, 0, bytes);
        } catch (RegisterIoException e) {
            System.err.println("RegisterIoTable.write(): " + name + ": " + e.getMessage());
        }
    }
}
