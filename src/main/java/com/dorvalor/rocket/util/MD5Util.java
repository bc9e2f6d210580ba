/*
 * Hashes a string's UTF-8 bytes with MD5 and spells the 16-byte digest as 32 hex digits;
 * ImageCache uses it to name its disk entries.
 */
package com.dorvalor.rocket.util;

import java.io.UnsupportedEncodingException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

/**
 * MD5 digests as lower-case hex text (cache file names, password hashes).
 */
public class MD5Util {

	public static String getMD5String(String s) {
		try {
			byte[] digest = MessageDigest.getInstance("MD5").digest(s.getBytes("UTF-8"));
			StringBuilder sb = new StringBuilder(digest.length * 2);
			for (byte b : digest) {
				// Masking with 0xf after the shift drops the sign bits of a negative byte; each
				// byte yields exactly two digits, high nibble first, so leading zeros are kept.
				sb.append(Character.forDigit((b >> 4) & 0xf, 16));
				sb.append(Character.forDigit(b & 0xf, 16));
			}
			return sb.toString();
		} catch (NoSuchAlgorithmException e) {
			throw new IllegalStateException(e);
		} catch (UnsupportedEncodingException e) {
			throw new IllegalStateException(e);
		}
	}
}
