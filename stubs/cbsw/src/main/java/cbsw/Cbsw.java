package cbsw;

import java.io.File;
import java.net.URL;

import javax.swing.JFileChooser;
import javax.swing.filechooser.FileFilter;
import javax.xml.bind.JAXBContext;

/**
 * Replaces the maker's library: loading of XML descriptions and the file chooser.
 */
public class Cbsw {

    /**
     * Unmarshals source with JAXB. A copy shipped on the class path under the source's file name
     * is taken first; otherwise the source is read as a URL, or as a file relative to the working
     * directory. A failure is printed and gives null.
     */
    public static Object unmarshal(String source, Class<?>... classes) {
        try {
            URL url = Cbsw.class.getClassLoader().getResource(source.substring(source.lastIndexOf('/') + 1));
            if (url == null) {
                url = new URL(new File(".").toURI().toURL(), source);
            }
            System.err.println("Cbsw.unmarshal(): " + url);
            return JAXBContext.newInstance(classes).createUnmarshaller().unmarshal(url);
        } catch (Exception e) {
            System.err.println("Cbsw.unmarshal(): " + source + ": " + e);
            return null;
        }
    }

    /**
     * Lets the user pick a file in directory; null when cancelled.
     */
    public static File chooseFile(String directory, FileFilter filter) {
        JFileChooser chooser = new JFileChooser(directory);
        chooser.setFileFilter(filter);
        return chooser.showOpenDialog(null) == JFileChooser.APPROVE_OPTION ? chooser.getSelectedFile() : null;
    }
}
