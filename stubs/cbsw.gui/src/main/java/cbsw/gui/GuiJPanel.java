package cbsw.gui;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.event.ItemEvent;
import java.text.Format;
import java.util.prefs.Preferences;

import javax.swing.BorderFactory;
import javax.swing.JCheckBox;
import javax.swing.JComponent;
import javax.swing.JFormattedTextField;
import javax.swing.JFrame;
import javax.swing.JMenuBar;
import javax.swing.JPanel;
import javax.swing.JTextField;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;

/**
 * Replaces the maker's library: a panel whose fields show and keep their values in a preferences
 * node, each under the panel's key prefix plus the field's key.
 */
public class GuiJPanel extends JPanel {

    Preferences prefs;
    String keyPrefix;

    public GuiJPanel(Preferences prefs, String keyPrefix) {
        this.prefs = prefs;
        this.keyPrefix = keyPrefix;
    }

    /**
     * A frame around content, with an empty menu bar for the caller's menus.
     */
    public static JFrame makeFrame(Component content, String title) {
        JFrame frame = new JFrame(title);
        frame.setJMenuBar(new JMenuBar());
        frame.getContentPane().add(content, BorderLayout.CENTER);
        return frame;
    }

    /**
     * The component in a panel with a titled border.
     */
    public static JComponent addBorder(JComponent component, String title) {
        JPanel panel = new JPanel(new BorderLayout());
        panel.setBorder(BorderFactory.createTitledBorder(title));
        panel.add(component, BorderLayout.CENTER);
        return panel;
    }

    /**
     * A text field showing the stored value (or defaultValue), in a titled panel that is its
     * parent; an edit is stored at once.
     */
    public JTextField makeTF(String key, String defaultValue, int columns, String title, String toolTip, boolean editable) {
        return setUp(new JTextField(), key, defaultValue, columns, title, toolTip, editable);
    }

    public JTextField makeTF(Format format, String key, String defaultValue, int columns, String title, String toolTip, boolean editable) {
        return setUp(new JFormattedTextField(format), key, defaultValue, columns, title, toolTip, editable);
    }

    JTextField setUp(JTextField field, String key, String defaultValue, int columns, String title, String toolTip, boolean editable) {
        field.setText(prefs.get(keyPrefix + key, defaultValue));
        field.setColumns(columns);
        field.setToolTipText(toolTip);
        field.setEditable(editable);
        field.getDocument().addDocumentListener(new DocumentListener() {
            public void insertUpdate(DocumentEvent e) {
                prefs.put(keyPrefix + key, field.getText());
            }

            public void removeUpdate(DocumentEvent e) {
                prefs.put(keyPrefix + key, field.getText());
            }

            public void changedUpdate(DocumentEvent e) {
            }
        });
        addBorder(field, title);
        return field;
    }

    /**
     * A check box showing the stored flag (or defaultValue); a change is stored at once.
     */
    public JCheckBox makeCheckBox(String key, String label, boolean defaultValue, boolean enabled) {
        JCheckBox checkBox = new JCheckBox(label, prefs.getBoolean(keyPrefix + key, defaultValue));
        checkBox.setEnabled(enabled);
        checkBox.addItemListener(e -> prefs.putBoolean(keyPrefix + key, e.getStateChange() == ItemEvent.SELECTED));
        return checkBox;
    }
}
