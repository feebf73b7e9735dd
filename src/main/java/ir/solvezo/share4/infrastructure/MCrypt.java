/*
 * Encrypts text with AES in CBC mode and decrypts hex text back to bytes, using a fixed IV and a
 * settable key. Each call builds a new Cipher from the current key, so setSecretKey affects only
 * later calls. encrypt returns raw bytes, and callers pass them through bytesToHex before decrypt
 * can read them.
 */
package ir.solvezo.share4.infrastructure;

import java.util.Arrays;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * AES in CBC mode. Encrypted data travels as hex text.
 */
public class MCrypt {
	private String iv = "fs4InitVector16b";
	private String SecretKey = "fs6RxoosjIvx87kq";

	public void setSecretKey(String secretKey) {
		SecretKey = secretKey;
	}

	private Cipher GetCipher(int mode) throws Exception {
		// Arrays.copyOf cuts or pads the key bytes to 16, the AES-128 key length.
		byte[] key = Arrays.copyOf(SecretKey.getBytes("UTF-8"), 16);
		Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
		cipher.init(mode, new SecretKeySpec(key, "AES"), new IvParameterSpec(iv.getBytes("UTF-8")));
		return cipher;
	}

	public byte[] encrypt(String text) throws Exception {
		return GetCipher(Cipher.ENCRYPT_MODE).doFinal(text.getBytes("UTF-8"));
	}

	public byte[] decrypt(String code) throws Exception {
		return GetCipher(Cipher.DECRYPT_MODE).doFinal(hexToBytes(code));
	}

	public static String bytesToHex(byte[] data) {
		StringBuilder str = new StringBuilder();
		for (byte b : data)
			str.append(String.format("%02x", b & 0xff));
		return str.toString();
	}

	private static byte[] hexToBytes(String str) {
		// Two hex digits make one byte; an odd final digit is dropped.
		byte[] buffer = new byte[str.length() / 2];
		for (int i = 0; i < buffer.length; i++)
			buffer[i] = (byte) Integer.parseInt(str.substring(i * 2, i * 2 + 2), 16);
		return buffer;
	}
}
