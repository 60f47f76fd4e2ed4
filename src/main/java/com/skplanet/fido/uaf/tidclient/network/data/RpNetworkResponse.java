/*
 * Holds one HTTP response (status code, headers, body and the request's tag) with helpers that
 * return the first value of a header.
 */
package com.skplanet.fido.uaf.tidclient.network.data;

import com.skplanet.fido.uaf.tidclient.util.ObjectStringifier;

import java.util.List;
import java.util.Map;

public class RpNetworkResponse {
	public int code;
	public Map<String, List<String>> headers;
	public String response;
	public Object tag;
	
	public RpNetworkResponse(){
	    
	}
	
	public RpNetworkResponse(int code, Map<String, List<String>> headers, String response, Object tag) {
	    this.code = code;
	    this.headers = headers;
	    this.response = response;
	    this.tag = tag;
	}
	
	/**
	 * Matches the key "set-cookie" exactly, so a map keyed "Set-Cookie" gives ""; with several
	 * cookies only the first is returned. headers must be non-null, which the no-argument
	 * constructor does not ensure.
	 */
	public String getCookies() {
	    List<String> cookies = headers.get("set-cookie");
	    if(cookies == null || cookies.size() == 0) {
	        return "";
	    }
	    return cookies.get(0);
    }
	   
	/**
	 * An absent key or an empty value list gives "" rather than null.
	 */
	public String getHeader(String key) {
	    List<String> header = headers.get(key);
        if(header == null || header.size() == 0) {
            return "";
        }
        return header.get(0);
	}
	
	@Override
	public String toString() {
		return ObjectStringifier.stringify(this);
	}
}
