/*
 * Declares an empty final class with no fields or methods.
 */
package com.vellario.android.catchloc.libs;

public final class ErrorCodes {}
