/**
 * Stand-in for the Adept JTAG FPGA programmer.
 */
module cbsw.adept.xilinx {
    requires transitive cbsw.adept;

    exports cbsw.adept.xilinx;
}
