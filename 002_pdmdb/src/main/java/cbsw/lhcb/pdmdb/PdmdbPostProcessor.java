/*
 * Reads a test summary XML document into this object through JAXB and shows it in a Swing window.
 * The root's child elements fill one list per section, except a single tcm element; each nested
 * type binds only its annotated attributes, kept as strings. main unmarshals the file before
 * building the panel, so the fields are filled before any button is pressed. A button's text picks
 * a section, and list turns its elements into text by reflection.
 */
package cbsw.lhcb.pdmdb;

import cbsw.Cbsw;
import cbsw.gui.GuiJPanel;

import java.awt.Component;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.GridLayout;
import java.awt.Insets;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;
import java.util.prefs.Preferences;

import javax.swing.JButton;
import javax.swing.JFrame;
import javax.swing.JMenu;
import javax.swing.JMenuItem;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlElementWrapper;
import javax.xml.bind.annotation.XmlRootElement;

@XmlRootElement(name = "test")
@XmlAccessorType(XmlAccessType.NONE)
public class PdmdbPostProcessor {
	/**
	 * Preferences node below this package's user node; it is not bound to XML, since the class
	 * binds only annotated members.
	 */
	Preferences prefs =  Preferences.userNodeForPackage(PdmdbPostProcessor.class).node("JPDMDBDepp");
	@XmlElement(name = "index")
	ArrayList<Index> indices;
	@XmlElement
	Tcm tcm;
	@XmlElement(name="eye")
	ArrayList<Eye> eyes;
	@XmlElement(name="adc")
	ArrayList<Adc> adcs;
	@XmlElement(name="dac")
	ArrayList<Dac> dacs;
	/**
	 * The clock elements sit inside a clocks wrapper element, as the ss elements sit inside spi.
	 */
	@XmlElementWrapper(name="clocks")
	@XmlElement(name="clock")
	ArrayList<Clock> clocks;
	@XmlElementWrapper(name="spi")
	@XmlElement(name="ss")
	ArrayList<SpiClock> spiClocks;
	@XmlElement(name = "dtm")
	ArrayList<Dtm> dtms;
	@XmlElement(name="power")
	ArrayList<Power> powers;

	@XmlAccessorType(XmlAccessType.NONE)
	public static class Index {
		@XmlAttribute
		String testerModule;
		@XmlAttribute
		String code;

		@XmlAttribute
		String directory;
	}

	@XmlAccessorType(XmlAccessType.NONE)
	public static class Tcm {
		@XmlAttribute
		String testerModule;
		@XmlAttribute
		String gbtxId;
		@XmlAttribute
		String gbtxState;
	}

	@XmlAccessorType(XmlAccessType.NONE)
	public static class Eye {
		@XmlAttribute
		String id;
		@XmlAttribute
		String binsWithoutErrors;
	}

	@XmlAccessorType(XmlAccessType.NONE)
	public static class Adc {
		@XmlAttribute
		String id;
		@XmlAttribute
		String mean;
		@XmlAttribute
		String rms;
	}

	@XmlAccessorType(XmlAccessType.NONE)
	public static class Dac {
		@XmlAttribute
		String id;
		@XmlAttribute
		String mean;
		@XmlAttribute
		String rms;
	}

	@XmlAccessorType(XmlAccessType.NONE)
	public static class Clock {
		@XmlAttribute
		String  id;
		@XmlAttribute
		String frequency;
	}

	@XmlAccessorType(XmlAccessType.NONE)
	public static class SpiClock {
		@XmlAttribute
		String index;
		@XmlAttribute
		String toggles;
		@XmlAttribute
		String clocks;
	}

	@XmlAccessorType(XmlAccessType.NONE)
	public static class Dtm {
		@XmlAttribute
		String testerModule;
		@XmlAttribute
		String gbtx0Id;
		@XmlAttribute
		String gbtx0State;
		@XmlAttribute
		String gbtx1Id;
		@XmlAttribute
		String gbtx1State;
	}

	@XmlAccessorType(XmlAccessType.NONE)
	public static class Power {
		@XmlAttribute
		String testerModule;
		@XmlAttribute(name="i1v5")
		String i1v5;
		@XmlAttribute(name="i2v5")
		String i2v5;
	}

	public JPanel makePanel() {
		JPanel p2 = new JPanel();
		p2.setLayout(new GridBagLayout());
		GridBagConstraints gc = new GridBagConstraints()	;
		gc.fill=GridBagConstraints.VERTICAL;
		gc.anchor=GridBagConstraints.CENTER;
		gc.insets=new Insets(2,2,2,2);
		gc.weightx=1;
		gc.fill=GridBagConstraints.BOTH;
		JPanel pc=new JPanel();
		// Zero rows with ten columns lets the grid add rows as needed; the nine buttons fill one
		// row.
		pc.setLayout(new GridLayout(0,10));
		pc.add(new JButton("ID"));
		pc.add(new JButton("TCM"));
		pc.add(new JButton("DTM"));
		pc.add(new JButton("Power"));
		pc.add(new JButton("Clocks"));
		pc.add(new JButton("ADC"));
		pc.add(new JButton("DAC"));
		pc.add(new JButton("SPI"));
		pc.add(new JButton("Links"));
		// Zero is GridBagConstraints.REMAINDER, so each component ends its row and the text area
		// goes below the buttons.
		gc.gridwidth=0;
		p2.add(pc,gc);
		// Each button lists its section of the summary below the buttons.
		JTextArea textArea=new JTextArea(20,100);
		textArea.setEditable(false);
		// Every component of pc is a button added above, so the cast holds; each listener reads
		// its own button's text when fired.
		for(Component c:pc.getComponents()) {
			JButton b=(JButton) c;
			b.addActionListener(e -> textArea.setText(list(b.getText())));
		}
		p2.add(new JScrollPane(textArea),gc);
		return p2;
	}

	/**
	 * The elements of the section that a button names, an element a line with its attributes.
	 */
	String list(String section) {
		// A null list, such as a section absent from the document, yields an empty string.
		List<?> elements=switch(section) {
			case "ID" -> indices;
			// The single tcm element is wrapped as a one-item list; List.of rejects null, hence
			// the check.
			case "TCM" -> tcm==null ? null : List.of(tcm);
			case "DTM" -> dtms;
			case "Power" -> powers;
			case "Clocks" -> clocks;
			case "ADC" -> adcs;
			case "DAC" -> dacs;
			case "SPI" -> spiClocks;
			// Links, and any other text, lists the eye elements.
			default -> eyes;
		};
		StringBuilder sb=new StringBuilder();
		if(elements!=null) for(Object element:elements) {
			// An adc element gives a line like id="1" mean="2.0" rms="0.1", and an unset attribute
			// prints null; field order is whatever getDeclaredFields returns.
			for(Field field:element.getClass().getDeclaredFields()) {
				try {
					sb.append(field.getName()+"=\""+field.get(element)+"\" ");
				} catch (IllegalAccessException e) {}
			}
			sb.append("\n");
		}
		return sb.toString();
	}

	/**
	 * The menu's only item, Exit, ends the JVM with status zero.
	 */
	public JMenu makeMainMenu(String title) {
		JMenu processorsMenu=new JMenu(title);
		JMenuItem exit = new JMenuItem("Exit");
		exit.addActionListener((event) -> {System.exit(0);});
		processorsMenu.add(exit);

		return processorsMenu;
	}

	/**
	 * Shows the TestSummary.xml named by args[0].
	 */
	public static void main(String[] args) {
		// args[0] names the XML file; without it an ArrayIndexOutOfBoundsException is thrown
		// before any window is made.
		PdmdbPostProcessor postProcessor=(PdmdbPostProcessor) Cbsw.unmarshal(args[0], PdmdbPostProcessor.class);
		JFrame frame=GuiJPanel.makeFrame(postProcessor.makePanel(), "PdmdbPostProcessor");
		frame.getJMenuBar().add(postProcessor.makeMainMenu("Main"));
		frame.setDefaultCloseOperation(JFrame.EXIT_ON_CLOSE);
		frame.pack();
		frame.setVisible(true);
	}
}
