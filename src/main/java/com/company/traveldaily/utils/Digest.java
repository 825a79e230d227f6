/*
 * md5 and sha256 both go through digest. It hashes the UTF-8 bytes of the string with the named
 * MessageDigest and passes the resulting bytes to Hexer for the text form.
 */
package com.company.traveldaily.utils;

import java.io.UnsupportedEncodingException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

/**
 * Digests of UTF-8 strings as lower-case hex. A null string is digested as "".
 */
public class Digest {

	public static String md5(String s) {
		return digest("MD5", s);
	}

	public static String sha256(String s) {
		return digest("SHA-256", s);
	}

	private static String digest(String algorithm, String s) {
		try {
			MessageDigest md = MessageDigest.getInstance(algorithm);
			return Hexer.encodeHexString(md.digest((s == null ? "" : s).getBytes("UTF-8")));
		} catch (NoSuchAlgorithmException e) {
			// MD5, SHA-256 and UTF-8 are required on every Java platform, so these checked
			// exceptions are rethrown unchecked.
			throw new IllegalStateException(e);
		} catch (UnsupportedEncodingException e) {
			throw new IllegalStateException(e);
		}
	}
}
