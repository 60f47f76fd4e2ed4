/*
 * Mutable result record with public fields. It starts as a failure with an empty code and message
 * and zero flags.
 */
package com.vellario.android.catchloc.libs;

public class ApiResult {
	public boolean success = false;
	public String code = "";
	public int flags = 0;
	public String message = "";
}
