/*
 * Package-wide tables of beacon UUID strings and vendor codes, plus one shared mutable
 * DefaultConfig that other code reaches through Constants.config.
 */
package com.vellario.android.catchloc.libs;

final class Constants {

    static final String[] beaconUuids = {
        "7FE50C68-6698-4406-A533-0964848892A3",
        "2E7713C8-209E-11E6-BBA7-40F2E9CC23A2",
        "2E7713C8-209E-11E6-BBA7-40F2E9CC23A2",
    };

    static final String[] vendorCodes = {
        "CXB",
        "GPER",
        "KEYCO",
    };

    static DefaultConfig config = new DefaultConfig();
}
