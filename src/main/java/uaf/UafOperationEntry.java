/*
 * Exposes the OperationHeader of one UAF protocol message entry through a read-only getter.
 */
package uaf;

import com.skplanet.fido.uaf.tidclient.combolib.client.protocol.OperationHeader;

/** One entry of a UAF protocol message, read for its header. */
public class UafOperationEntry {
    private OperationHeader header;

    public OperationHeader getHeader() {
        return header;
    }
}
