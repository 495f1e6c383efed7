/*
 * Selects each of eight SPI slave lines in turn by the bit mask 1<<i, runs SPISLAVELINES, skips
 * one response and appends the fourth field of the next.
 */
package cbsw.lhcb.pdmdb;

public class PdmdbTests 
{


	public static String testSpiSlaveLines(String[] args) {
		StringBuffer sb=new StringBuffer();
		for (int i=0; i<8; i++) {
			PdmdbMaster.pdmdbMaster.sca.allocateTxRxBuffers(1);
			PdmdbMaster.pdmdbMaster.sca.infoTx("SPI_W_SS",1<<i);
			PdmdbMaster.pdmdbMaster.sca.putBytes(0, true);
			PdmdbModuleTester.exec("SPISLAVELINES");
			PdmdbModuleTester.rxSeq++;
			PdmdbModuleTester.readResponse(3000);
			sb.append("|"+PdmdbModuleTester.readResponse(3000)[3]);
		}
		return "OK|PdmdbTests.testSpiSlaveLines"+sb;
	}
}
