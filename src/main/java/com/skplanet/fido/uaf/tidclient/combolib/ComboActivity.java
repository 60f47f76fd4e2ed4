package com.skplanet.fido.uaf.tidclient.combolib;

import com.skplanet.fido.uaf.tidclient.combolib.client.client.ClientActivity;

/** The UAF client screen under the name the RP side starts. */
public class ComboActivity extends ClientActivity {
}
