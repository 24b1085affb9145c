/*
 * Logs an FLV byte array and an H.263 byte array at info level, each as spaced hex that toHex may
 * truncate.
 */
package com.norvanix.media.rtp;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class RtpTracer {

	private static Logger logger = LoggerFactory.getLogger("_com.norvanix.media.rtp.Tracer");

	public static void traceFlvAndH263(byte[] flvData, byte[] h263Data, String prefix) {
		StringBuffer sb = new StringBuffer();
		sb.append("\n");
		sb.append(prefix + " [FLV] ");
		// An empty array prints only its label.
		if (flvData.length != 0) {
			sb.append(toHex(flvData));			
		}
		sb.append("\n");
		sb.append(prefix + " [H.263] ");
		if (h263Data.length != 0) {
			sb.append(toHex(h263Data));
		}
		logger.info(sb.toString());
	}

	static final String HEX_DIGITS = "0123456789ABCDEF";

	/**
	 * Each byte becomes two uppercase hex digits and a space; for example, 0x3A gives "3A ".
	 * Output longer than 100 characters (more than 33 bytes) is cut to 100 characters and ends
	 * with "...".
	 */
	private static String toHex(byte[] rawData) {
		if (rawData == null) {
			return null;
		}
		final StringBuilder hex = new StringBuilder(2 * rawData.length);
		for (final byte b : rawData) {
			hex.append(HEX_DIGITS.charAt((b & 0xF0) >> 4)).append(HEX_DIGITS.charAt((b & 0x0F))).append(" ");
		}
		String res = hex.toString();
		if (res.length() > 100) {
			return res.substring(0, 100) + "...";
		} else {
			return res;
		}
	}
}
