/*
 * Declares an empty final class with no members, which no class can extend.
 */
package com.vellario.android.catchloc.libs;

public final class ResourceIds {}
