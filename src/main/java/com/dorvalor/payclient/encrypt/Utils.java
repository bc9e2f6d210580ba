package com.dorvalor.payclient.encrypt;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class Utils {

	/**
	 * Drops the empty values and the signature fields, which are not part of the signed text.
	 */
	public static Map<String, String> paraFilter(Map<String, String> sArray) {
		Map<String, String> result = new HashMap<String, String>();
		// Null input gives an empty map.
		if (sArray == null) {
			return result;
		}
		for (String key : sArray.keySet()) {
			Object value = sArray.get(key);
			// sign and sign_type are matched without regard to case.
			if (value == null || "".equals(value.toString())
					|| key.equalsIgnoreCase("sign") || key.equalsIgnoreCase("sign_type")) {
				continue;
			}
			result.put(key, value.toString());
		}
		return result;
	}

	/**
	 * Joins the parameters as key=value pairs in key order, separated by "&".
	 */
	public static String createLinkString(Map<String, String> params) {
		List<String> keys = new ArrayList<String>(params.keySet());
		// Natural String order, by char value, puts upper case before lower case. For example
		// {b=2, a=1} gives a=1&b=2. Values are not encoded.
		Collections.sort(keys);
		StringBuilder sb = new StringBuilder();
		for (String key : keys) {
			if (sb.length() > 0) {
				sb.append('&');
			}
			sb.append(key).append('=').append(params.get(key));
		}
		return sb.toString();
	}
}
