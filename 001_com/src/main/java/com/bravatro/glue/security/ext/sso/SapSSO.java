/*
 * Wraps a lazily created Triple DES cipher keyed by the KEYSTORE_PASSWORD property for hex-encoded
 * string encryption, reads the portal user id through SAPSingleSignOn, and decodes the "_mesid"
 * cookie. encrypt and decrypt share the one cipher instance and getCookieId decrypts with it, so
 * values are only readable with the key they were written with.
 */
package com.bravatro.glue.security.ext.sso;

import Nets.Security.TripleDes.TripleDESCrypt;

import com.zentalin.glue.PosException;
import com.zentalin.glue.util.log.PosLog;
import com.zentalin.glue.util.log.PosLogFactory;
import com.sap.portal.ticket.SAPSingleSignOn;

import javax.servlet.ServletContext;
import javax.servlet.http.Cookie;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public class SapSSO {

	/**
	 * Created on the first encrypt or decrypt call from the property value at that moment; later
	 * changes to the property are not picked up.
	 */
	static TripleDESCrypt crypt = null;
	
	public static String 
	encrypt(String str) {
		if (crypt == null)
			crypt = new TripleDESCrypt(System.getProperty("KEYSTORE_PASSWORD"), "UTF-8");
		return crypt.hexEncrypt(str, "UTF-8");
	}
	
	public static String 
	decrypt(String str) {
		if (crypt == null)
			crypt = new TripleDESCrypt(System.getProperty("KEYSTORE_PASSWORD"), "UTF-8");
		return crypt.hexDecrypt(str, "UTF-8");
	}
	
	public static String
	getSSOId(HttpServletRequest req, HttpServletResponse res) {
		String Referer = "";

		Referer  = (req.getHeader("Referer") == null) ? "" : req.getHeader("Referer");

		String RefererHost = (req.getParameter("RefererHost") == null) ? "" : req.getParameter("RefererHost");

		String signerFileDir = System.getProperty("KEYSTORE_PATH");
		String signerPassword = System.getProperty("KEYSTORE_PASSWORD");
		String sapEpUserId = null;

		try {
			// getSession() creates a session if none exists, so a servlet context is always
			// available here.
			ServletContext servletContext = req.getSession().getServletContext();
			SAPSingleSignOn sso = new SAPSingleSignOn(servletContext, signerFileDir, signerPassword);
			sapEpUserId = sso.getSapEpUserId(req);
			return sapEpUserId;

		} catch(Exception ex) {
			// Any SSO failure is logged and rethrown as an unchecked PosException carrying the
			// original message and cause.
			ex.printStackTrace();
			PosLog logger = PosLogFactory.getLogger("SapSSO");

			logger.logError("SSO ID 가져오는 중 에러 발생 : "+ex.getMessage());
			throw new PosException(ex.getMessage(), ex);
		}
	}

	public static String
	getCookieId(HttpServletRequest req) {
		// Returns null when the request has no cookies or none named "_mesid"; the first matching
		// cookie decides the result even if later ones exist.
		Cookie cookies[] = req.getCookies();
		int cSize;

		if (cookies == null)
			return null;

		cSize = cookies.length;
		//Loop로 돌면서 cookie 이름이 일치한는지 체크함..
		for (int i = 0;i < cSize;i++){
			if ("_mesid".equals(cookies[i].getName())) {
				String cookieValue = decrypt(cookies[i].getValue());

				if (cookieValue != null)
					return (cookieValue);
				else
					return null;
			}
		}
		return null;
	}

}
