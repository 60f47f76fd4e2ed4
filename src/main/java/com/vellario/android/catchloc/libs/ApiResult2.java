package com.vellario.android.catchloc.libs;

public class ApiResult2 {
	public boolean success = false;
	public String code = "";
	public int flags = 0;
	public String message = "";
}
