package com.dorvalor.payclient.encrypt;

import android.util.Base64;

import java.io.ByteArrayOutputStream;
import java.security.KeyFactory;
import java.security.Signature;
import java.security.interfaces.RSAPublicKey;
import java.security.spec.X509EncodedKeySpec;

import javax.crypto.Cipher;

/**
 * RSA with a Base64 public key: block-wise encryption and SHA1withRSA verification.
 */
public class RSAUtils {

	private static final String SIGNATURE_ALGORITHM = "SHA1withRSA";

	private static RSAPublicKey getPublicKey(String publicKey) throws Exception {
		// The key text is the Base64 of an X.509 SubjectPublicKeyInfo encoding.
		byte[] keyBytes = Base64.decode(publicKey, Base64.DEFAULT);
		KeyFactory keyFactory = KeyFactory.getInstance("RSA");
		return (RSAPublicKey) keyFactory.generatePublic(new X509EncodedKeySpec(keyBytes));
	}

	/**
	 * Encrypts the data with the Base64 X.509 public key, block by block (PKCS#1 padding leaves
	 * 11 bytes of each block for itself).
	 */
	public static byte[] encryptByPublicKey(byte[] data, String publicKey) throws Exception {
		RSAPublicKey key = getPublicKey(publicKey);
		Cipher cipher = Cipher.getInstance("RSA/ECB/PKCS1Padding");
		cipher.init(Cipher.ENCRYPT_MODE, key);
		// For example, a 1024-bit modulus gives 128 - 11 = 117 data bytes per block. Each block
		// encrypts to 128 bytes, so 200 bytes become 256.
		int maxBlock = key.getModulus().bitLength() / 8 - 11;
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		// Empty data gives an empty array, because the loop never runs.
		for (int offset = 0; offset < data.length; offset += maxBlock) {
			out.write(cipher.doFinal(data, offset, Math.min(maxBlock, data.length - offset)));
		}
		return out.toByteArray();
	}

	/**
	 * Checks the Base64 signature of the data against the public key.
	 */
	public static boolean verify(byte[] data, String publicKey, String sign) throws Exception {
		Signature signature = Signature.getInstance(SIGNATURE_ALGORITHM);
		signature.initVerify(getPublicKey(publicKey));
		signature.update(data);
		return signature.verify(Base64.decode(sign, Base64.DEFAULT));
	}
}
