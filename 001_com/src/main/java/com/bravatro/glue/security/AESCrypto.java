package com.bravatro.glue.security;

import java.nio.ByteBuffer;
import java.security.GeneralSecurityException;
import java.security.InvalidKeyException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.util.Base64;

import javax.crypto.Cipher;
import javax.crypto.spec.GCMParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * AES token of the SSO sources (MYSAPSSO2, EBIZSSO1, MYSYSSSO3).
 * The AES key is derived from the key text ("yyyyMMdd" + secret, any length); the token is
 * URL-safe Base64 without padding of a random 12-byte nonce followed by AES/GCM cipher text,
 * so a token made with another key (another day) does not decrypt.
 */
public class AESCrypto {

	private static final String TRANSFORMATION = "AES/GCM/NoPadding";
	private static final int NONCE_LENGTH = 12;
	private static final int TAG_BITS = 128;
	private static final SecureRandom RANDOM = new SecureRandom();

	public static String encrypt(String plain, String key) throws InvalidKeyException {
		try {
			byte[] nonce = new byte[NONCE_LENGTH];
			RANDOM.nextBytes(nonce);
			Cipher cipher = Cipher.getInstance(TRANSFORMATION);
			cipher.init(Cipher.ENCRYPT_MODE, keyOf(key), new GCMParameterSpec(TAG_BITS, nonce));
			byte[] sealed = cipher.doFinal(plain.getBytes("UTF-8"));
			ByteBuffer token = ByteBuffer.allocate(nonce.length + sealed.length);
			token.put(nonce).put(sealed);
			return Base64.getUrlEncoder().withoutPadding().encodeToString(token.array());
		} catch (InvalidKeyException e) {
			throw e;
		} catch (Exception e) {
			throw new IllegalStateException("AES encryption failed: " + e.getMessage(), e);
		}
	}

	public static String decrypt(String token, String key) throws GeneralSecurityException {
		byte[] raw = Base64.getUrlDecoder().decode(token);
		if (raw.length <= NONCE_LENGTH) {
			throw new GeneralSecurityException("AES token is too short");
		}
		Cipher cipher = Cipher.getInstance(TRANSFORMATION);
		cipher.init(Cipher.DECRYPT_MODE, keyOf(key), new GCMParameterSpec(TAG_BITS, raw, 0, NONCE_LENGTH));
		byte[] plain = cipher.doFinal(raw, NONCE_LENGTH, raw.length - NONCE_LENGTH);
		try {
			return new String(plain, "UTF-8");
		} catch (java.io.UnsupportedEncodingException e) {
			throw new GeneralSecurityException(e.getMessage());
		}
	}

	/** 128-bit AES key from the SHA-256 digest of the key text. */
	private static SecretKeySpec keyOf(String key) throws InvalidKeyException {
		if (key == null) {
			throw new InvalidKeyException("AES key text is null");
		}
		try {
			byte[] digest = MessageDigest.getInstance("SHA-256").digest(key.getBytes("UTF-8"));
			byte[] raw = new byte[16];
			System.arraycopy(digest, 0, raw, 0, raw.length);
			return new SecretKeySpec(raw, "AES");
		} catch (NoSuchAlgorithmException e) {
			throw new InvalidKeyException(e.getMessage());
		} catch (java.io.UnsupportedEncodingException e) {
			throw new InvalidKeyException(e.getMessage());
		}
	}
}
