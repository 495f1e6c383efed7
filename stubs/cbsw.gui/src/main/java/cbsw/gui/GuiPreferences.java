package cbsw.gui;

import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.prefs.Preferences;

import javax.swing.JFileChooser;
import javax.swing.JMenu;
import javax.swing.JMenuItem;

/**
 * Replaces the maker's library: menu items that export and import the user preferences under
 * /cbsw as an XML file.
 */
public class GuiPreferences {

    public static void addMenuItems(JMenu menu) {
        JMenuItem item = new JMenuItem("Export preferences...");
        item.addActionListener(e -> {
            JFileChooser chooser = new JFileChooser();
            if (chooser.showSaveDialog(null) == JFileChooser.APPROVE_OPTION) {
                try (OutputStream out = new FileOutputStream(chooser.getSelectedFile())) {
                    Preferences.userRoot().node("cbsw").exportSubtree(out);
                } catch (Exception ex) {
                    System.err.println("GuiPreferences.export: " + ex);
                }
            }
        });
        menu.add(item);

        item = new JMenuItem("Import preferences...");
        item.addActionListener(e -> {
            JFileChooser chooser = new JFileChooser();
            if (chooser.showOpenDialog(null) == JFileChooser.APPROVE_OPTION) {
                try (InputStream in = new FileInputStream(chooser.getSelectedFile())) {
                    Preferences.importPreferences(in);
                } catch (Exception ex) {
                    System.err.println("GuiPreferences.import: " + ex);
                }
            }
        });
        menu.add(item);
    }
}
