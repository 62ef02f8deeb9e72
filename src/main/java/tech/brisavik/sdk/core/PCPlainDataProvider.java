/*
 * Serves a byte array as one block: getNextDataBlock returns it once and clears it, after which
 * hasMoreData is false.
 */
package tech.brisavik.sdk.core;

public class PCPlainDataProvider extends  PCDataProvider {

    byte[] data;


    public PCPlainDataProvider(byte[] data) {
        this.data = data;
    }

    @Override
    public boolean hasMoreData() {
        return (data != null && data.length > 0);
    }

    @Override
    public byte[] getNextDataBlock() {
        byte[] result = data;
        data = null;
        return result;
    }


}
