/*
 * Reduces a parameter map to one string with Utils.paraFilter and Utils.createLinkString, then
 * either encrypts it with the configured public key or checks the map's "sign" entry against it,
 * both through RSAUtils.
 */
package com.dorvalor.payclient.encrypt;

import android.util.Log;

import java.util.Map;

public class RSAHelper {

	public static byte[] encryptByPublicKey(Map<String, String> sPara) throws Exception{
		Map<String, String> sParaNew = Utils.paraFilter(sPara);
		String source = Utils.createLinkString(sParaNew);
		Log.e("tag","source length==="+source.length());
		// Bytes are taken in Config.input_charset, so both ends must encode the text the same way.
		byte[]mysign = RSAUtils.encryptByPublicKey(source.getBytes(Config.input_charset),Config.PUBLIC_KEY);  
		return mysign;
	}
	
	/**
	 * 校验签名是否正确
	 * @param m 参数列表
	 * @return 正确返回true,否则返回false
	 * @throws Exception
	 */
	public static boolean verify(Map<String, String> m) throws Exception{
		// sign is read before filtering; which entries paraFilter drops is decided in Utils.
		String sign = m.get("sign");
		System.out.println("签名是：" + sign);
		Map<String, String> sParaNew = Utils.paraFilter(m);
        String source = Utils.createLinkString(sParaNew);
		return RSAUtils.verify(source.getBytes(Config.input_charset), Config.PUBLIC_KEY, sign);
	}
	
}
