package com.skplanet.fido.uaf.tidclient.util;

import android.app.Activity;

/** Base of the FIDO screens. */
public class UafBaseActivity extends Activity {
}
