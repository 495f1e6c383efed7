/*
 * Turns a GbtxType read from XML into a concrete GbtxParent. Type "i2c" yields a GbtxDepp and any
 * other type a GbtxIcDepp, both built from the same id, mgt, slave address and TX and RX base
 * addresses. marshal returns null, so nothing is written back.
 */
package cbsw.lhcb.pdmdb;

import javax.xml.bind.annotation.adapters.XmlAdapter;

//---------------------------------------------------------------------------//
//---------------------------------------------------------------------------//
/**
 * This class implements a custom adapter for the Gbtx class.
 */
public final class GbtxAdapter extends XmlAdapter<GbtxType, GbtxParent> {

    @Override
    public GbtxParent unmarshal(GbtxType g) throws Exception {
        if (g.type.equals("i2c")) {
            return new GbtxDepp(g.id, g.mgt, g.slaveAddress,
                    g.txBaseAddress, g.rxBaseAddress);
        } else {
            return new GbtxIcDepp(g.id, g.mgt, g.slaveAddress,
                    g.txBaseAddress, g.rxBaseAddress);
        }
    }

    @Override
    public GbtxType marshal(GbtxParent g) throws Exception {
        return null;
    }
}
