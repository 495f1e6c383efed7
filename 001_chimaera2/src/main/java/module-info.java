/**
 * Needs the register, Adept and GUI libraries, Preferences, Swing and JAXB, and opens its package
 * for JAXB reflection.
 */
module cbsw.lhcb.chimaera
{
    requires cbsw;
    requires cbsw.adept;
    requires cbsw.gui;
    
    requires java.prefs;  // Needed by Preferences nodes in JChimaera2Depp.java.
    requires java.desktop;
    
    requires java.xml.bind;
    requires com.sun.xml.bind;
    requires java.activation;
    
    exports cbsw.lhcb.chimaera2;
    
    opens cbsw.lhcb.chimaera2;
}
