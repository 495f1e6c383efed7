/**
 * Replaces the maker's library cbsw: register access, register maps bound with JAXB, the module
 * tester's socket and file helpers.
 */
module cbsw {
    requires transitive java.desktop;
    requires transitive java.prefs;
    requires transitive java.xml.bind;
    requires com.sun.xml.bind;

    exports cbsw;

    // JAXB reads and writes the annotated fields of RegisterDescriptor, Csr and RegisterIoTable.
    opens cbsw to java.xml.bind, com.sun.xml.bind;
}
