/**
 * Replaces the maker's library cbsw.gui: panels whose fields keep their values in Java
 * preferences, the preferences menu, a colour grid and JFreeChart plots saved as SVG.
 */
module cbsw.gui {
    requires transitive java.desktop;
    requires transitive java.prefs;
    requires jfreechart;
    requires org.jfree.svg;

    exports cbsw.gui;
}
