/**
 * Declares the libraries this module needs and opens its package for reflective access.
 */
module cbsw.lhcb.pdmdb {
	requires cbsw;
	requires cbsw.adept;
	requires cbsw.adept.xilinx;
	requires cbsw.gui;
	requires java.prefs;
	requires java.desktop;
	requires java.xml.bind;
	requires com.sun.xml.bind;
	requires java.activation;
	requires jfreechart;
	
	// JAXB reads and writes the package's non-public annotated fields and classes, which needs
	// this opening.
	opens cbsw.lhcb.pdmdb;
}
