package com.pelverex.musicsearch.util;

import java.security.MessageDigest;

public class HashUtil {

	/**
	 * MD5 of the UTF-8 bytes as lower-case hex (the x-sign digest).
	 */
	public static String hash(String text) {
		try {
			byte[] digest = MessageDigest.getInstance("MD5").digest(text.getBytes("UTF-8"));
			StringBuilder sb = new StringBuilder();
			for (byte b : digest) {
				sb.append(String.format("%02x", b & 0xff));
			}
			return sb.toString();
		} catch (Exception e) {
			throw new IllegalStateException(e);
		}
	}

}
