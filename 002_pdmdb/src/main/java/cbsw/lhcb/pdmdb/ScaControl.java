/*
 * Holds just a static ScaDepp reference and no methods.
 */
package cbsw.lhcb.pdmdb;

@Deprecated
public class ScaControl {

	static ScaDepp staticSca;

}
