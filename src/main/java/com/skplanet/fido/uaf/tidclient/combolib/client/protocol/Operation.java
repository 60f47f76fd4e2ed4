/*
 * The operation kinds an OperationHeader can name; RequestValidator refuses a header without one.
 */
package com.skplanet.fido.uaf.tidclient.combolib.client.protocol;

/** The UAF operations. */
public enum Operation {
    Reg, Auth, Dereg
}
