/*
 * Symmetric string encryption. encrypt puts a fresh random IV in front of the cipher text, and
 * decrypt splits the decoded bytes back apart at offset 16.
 */
package com.torlarex.app;

import android.util.Base64;

import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.Arrays;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * AES-128/CBC with a key derived from the seed (the first 16 bytes of its SHA-256); the output is
 * the random IV and the cipher text, in Base64.
 */
final class AESEncryptor {
	private static final String CIPHER = "AES/CBC/PKCS5Padding";

	private AESEncryptor() {
	}

	public static String encrypt(String seed, String cleartext) throws Exception {
		byte[] iv = new byte[16];
		new SecureRandom().nextBytes(iv);
		Cipher cipher = Cipher.getInstance(CIPHER);
		cipher.init(Cipher.ENCRYPT_MODE, key(seed), new IvParameterSpec(iv));
		// PKCS5 padding rounds up to whole 16-byte blocks: 5 bytes of text become 16, so the
		// output is 32 bytes, or 44 Base64 characters.
		byte[] body = cipher.doFinal(cleartext.getBytes("UTF-8"));
		byte[] out = Arrays.copyOf(iv, iv.length + body.length);
		System.arraycopy(body, 0, out, iv.length, body.length);
		return Base64.encodeToString(out, Base64.NO_WRAP);
	}

	public static String decrypt(String seed, String encrypted) throws Exception {
		byte[] in = Base64.decode(encrypted, Base64.NO_WRAP);
		Cipher cipher = Cipher.getInstance(CIPHER);
		// Input shorter than 16 bytes, a wrong seed or damaged bytes all throw; neither method
		// catches.
		cipher.init(Cipher.DECRYPT_MODE, key(seed), new IvParameterSpec(in, 0, 16));
		return new String(cipher.doFinal(in, 16, in.length - 16), "UTF-8");
	}

	private static SecretKeySpec key(String seed) throws Exception {
		byte[] hash = MessageDigest.getInstance("SHA-256").digest(seed.getBytes("UTF-8"));
		return new SecretKeySpec(hash, 0, 16, "AES");
	}
}
