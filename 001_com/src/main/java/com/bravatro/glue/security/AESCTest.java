/*
 * Round-trips a fixed user id through AESCrypto with a key built by getKey from the KEYSTORE_MYSYS
 * property, then decrypts one fixed ciphertext with the same kind of key. Along the way it prints
 * the three configured key values and each result. Any encryption or decryption failure is
 * rethrown as PosLoginException with the cause attached.
 */
package com.bravatro.glue.security;

import com.zentalin.glue.web.security.exception.PosLoginException;

import java.security.InvalidKeyException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public class AESCTest {
	public static void main(String[] args) {
		String userIdEncryped = null;
		String userId = "12345678";

		// Each key falls back to a placeholder literal when its system property is unset; only the
		// MYSYS key is used below.
		String CAVIS_KEY = System.getProperty("KEYSTORE_CAVIS") == null ? "CAVIS_KEY_PLACEHOLDER" :
			System.getProperty("KEYSTORE_CAVIS");
		String EBIZ_KEY = System.getProperty("KEYSTORE_EBIZ") == null ? "EBIZ_KEY_PLACEHOLDER" :
			System.getProperty("KEYSTORE_EBIZ");
		String MYSYS_KEY = System.getProperty("KEYSTORE_MYSYS") == null ? "MYSYS_KEY_PLACEHOLDER" :
			System.getProperty("KEYSTORE_MYSYS");
		System.out.println("@@@@@@@ AES KEY LIST @@@@@@@");
		System.out.println("KEYSTORE_CAVIS : " + CAVIS_KEY);
		System.out.println("KEYSTORE_EBIZ : " + EBIZ_KEY);
		System.out.println("KEYSTORE_MYSYS : " + MYSYS_KEY);
		System.out.println("@@@@@@@@@@@@@@@@@@@@@@@@@@@@");

		try {
			userIdEncryped = AESCrypto.encrypt(userId, getKey(MYSYS_KEY));
		} catch (InvalidKeyException e) {
			throw new PosLoginException("암호화 예외 발생.", e);
		}
		System.out.println("###mysysBase64 UserID : " + userId + " for MY SYSTEM TEST");
		System.out.println("###mysysBase64 UserID en : " + userIdEncryped + " for MY SYSTEM TEST");

		String userIdDecryped = null;
		try {
			userIdDecryped = AESCrypto.decrypt(userIdEncryped, getKey(MYSYS_KEY));
			System.out.println("###mysysBase64 UserID de : " + userIdDecryped + " for MY SYSTEM TEST");

			String reqUserIdEncryped = "JlDX6ejOMNPhO0jwcprUxVgvCuicWYPSXNixeRxw-YIDsegt0Bw0iL0VTg7O9_y4xN4GNQ";

			System.out.println("###mysysBase64 UserID en : " + reqUserIdEncryped + " for MY SYSTEM REQ");

			// getKey is called afresh here, so this only reproduces the key behind the fixed
			// ciphertext if that ciphertext was made on the same calendar day.
			userIdDecryped = AESCrypto.decrypt(reqUserIdEncryped, getKey(MYSYS_KEY));
			System.out.println("###mysysBase64 UserID de : " + userIdDecryped + " for MY SYSTEM REQ");
		} catch(Exception e) {
			throw new PosLoginException("복호화 예외 발생.", e);
		}
	}

	/**
	 * Prefixes the key with today's date as eight yyyyMMdd digits in the default time zone, so the
	 * derived key changes at local midnight; the encrypt and decrypt calls above share a key only
	 * when run on the same day.
	 */
	private static String getKey(String key) {
		SimpleDateFormat mSimpleDateFormat = new SimpleDateFormat("yyyyMMdd", Locale.KOREA);
		Date currentDate = new Date();
		String strDate = mSimpleDateFormat.format(currentDate);
		return strDate + key;
	}
}
