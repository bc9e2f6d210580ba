/*
 * Settings for RSAHelper: the charset for turning parameter text into bytes, and the public key
 * text handed to RSAUtils.
 */
package com.dorvalor.payclient.encrypt;

public class Config {
      
    
	/**
	 * Not final, so any code can change it for later calls.
	 */
	public static String input_charset = "utf-8";

	public static final String PUBLIC_KEY = "MIGfMA0GCSqGSIb3DQEBAQUAA4GNADCBiQKBgQCgl2odnwYhiJ8ouaaPgmz5m48bju781fOiDkuJEgzpUPYrNyISJRKdOgcIceBzgTyaA3Ilr6EW9KDSBNcZHsHVMAwR1w4soTuu86Ln07q+Y3VWmhMKe859Kz3U+pd15SW6R4PUYlRqm9h6Ew3W0X02sgOPIK19bDPtQ30le/XeZQIDAQAB";
}
