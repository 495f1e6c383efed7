package cbsw.lhcb.chimaera2;

import java.awt.Frame;

import javax.swing.JFrame;
import javax.swing.JMenu;
import javax.swing.JMenuItem;
import javax.swing.SwingUtilities;

/**
 * Run by the tests in a JVM of its own: starts JChimaera2Depp as its main does, then picks
 * Main > Exit.
 */
class ExitProbe {

    public static void main(String[] args) throws Exception {
        JChimaera2Depp.main(args);
        for (Frame frame : Frame.getFrames()) {
            JMenu menu = ((JFrame) frame).getJMenuBar().getMenu(0);
            System.out.println("Started: " + frame.isVisible() + " " + menu.getText());
            for (int i = 0; i < menu.getItemCount(); i++) {
                JMenuItem item = menu.getItem(i);
                if (item != null && item.getText().equals("Exit")) {
                    SwingUtilities.invokeAndWait(item::doClick);
                }
            }
        }
        Thread.sleep(5000);
        System.out.println("Still running");
    }
}
