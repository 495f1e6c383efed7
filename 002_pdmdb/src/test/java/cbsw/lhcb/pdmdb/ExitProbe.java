package cbsw.lhcb.pdmdb;

import java.awt.Frame;

import javax.swing.JFrame;
import javax.swing.JMenu;
import javax.swing.JMenuItem;
import javax.swing.SwingUtilities;

/**
 * Run by the tests in a JVM of its own: starts JPDMDBDepp as its main does, then picks
 * Main > Exit of the window it shows.
 */
class ExitProbe {

    public static void main(String[] args) throws Exception {
        JPDMDBDepp.main(args);
        for (Frame frame : Frame.getFrames()) {
            if (frame.isVisible()) {
                JMenu menu = ((JFrame) frame).getJMenuBar().getMenu(0);
                System.out.println("Started: " + frame.getTitle() + " " + menu.getText());
                for (int i = 0; i < menu.getItemCount(); i++) {
                    JMenuItem item = menu.getItem(i);
                    if (item != null && item.getText().equals("Exit")) {
                        SwingUtilities.invokeAndWait(item::doClick);
                    }
                }
            }
        }
        Thread.sleep(5000);
        System.out.println("Still running");
    }
}
