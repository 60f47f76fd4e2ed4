package stubs;

import android.content.Context;

import com.google.android.gms.auth.blockstore.Blockstore;
import com.google.android.gms.auth.blockstore.BlockstoreClient;
import com.google.android.gms.auth.blockstore.DeleteBytesRequest;
import com.google.android.gms.auth.blockstore.RetrieveBytesRequest;
import com.google.android.gms.auth.blockstore.RetrieveBytesResponse;
import com.google.android.gms.auth.blockstore.StoreBytesData;
import com.google.android.gms.common.api.Api;
import com.google.android.gms.common.api.internal.ApiKey;
import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.Resetter;

/**
 * Stand-in for Google Play services' Block Store, which the machine lacks: a Robolectric shadow of
 * Blockstore.getClient whose client keeps the default entry's bytes in memory (store, retrieve,
 * delete). Use with @Config(shadows = ShadowBlockstore.class, instrumentedPackages =
 * "com.google.android.gms.auth.blockstore").
 */
@Implements(Blockstore.class)
public class ShadowBlockstore {
    private static byte[] bytes = new byte[0];

    @Implementation
    protected static BlockstoreClient getClient(Context context) {
        return new BlockstoreClient() {
            @Override
            public Task<Integer> storeBytes(StoreBytesData data) {
                synchronized (ShadowBlockstore.class) {
                    bytes = data.getBytes().clone();
                    return Tasks.forResult(bytes.length);
                }
            }

            @Override
            public Task<byte[]> retrieveBytes() {
                synchronized (ShadowBlockstore.class) {
                    return Tasks.forResult(bytes.clone());
                }
            }

            @Override
            public Task<RetrieveBytesResponse> retrieveBytes(RetrieveBytesRequest request) {
                throw new UnsupportedOperationException("keys are not kept apart");
            }

            @Override
            public Task<Boolean> deleteBytes(DeleteBytesRequest request) {
                synchronized (ShadowBlockstore.class) {
                    bytes = new byte[0];
                    return Tasks.forResult(true);
                }
            }

            @Override
            public Task<Boolean> isEndToEndEncryptionAvailable() {
                return Tasks.forResult(false);
            }

            @Override
            public ApiKey<Api.ApiOptions.NoOptions> getApiKey() {
                return null;
            }
        };
    }

    /** What the default entry holds now. */
    public static synchronized byte[] stored() {
        return bytes.clone();
    }

    public static synchronized void store(byte[] data) {
        bytes = data.clone();
    }

    @Resetter
    public static synchronized void reset() {
        bytes = new byte[0];
    }
}
