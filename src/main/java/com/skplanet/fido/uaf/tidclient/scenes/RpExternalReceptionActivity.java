package com.skplanet.fido.uaf.tidclient.scenes;

/** The app-to-app screen under the name other apps start. */
public class RpExternalReceptionActivity extends BaseAppToAppProcessActivity {
}
