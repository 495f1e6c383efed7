/**
 * Stand-in for the Digilent Adept DEPP device: register blocks kept in memory.
 */
module cbsw.adept {
    requires transitive cbsw;

    exports cbsw.adept;
}
