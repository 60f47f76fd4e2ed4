/*
 * Contract for a request started for an activity result. Callers set the request code, call
 * execute, and later pass onActivityResult's values to setResult.
 */
package com.skplanet.fido.uaf.tidclient.operataion;

import android.content.Intent;

/** A UAF client request started for a result; the host activity hands the result back. */
public interface Operation {
    boolean execute();

    Operation setRequestCode(int code);

    void setResult(int requestCode, int resultCode, Intent intentData);
}
