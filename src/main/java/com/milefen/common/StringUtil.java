/*
 * Gathers string helpers: UTF-8 conversion between bytes and text, regex splitting, and integer
 * and hex checks that run on precompiled patterns.
 */
package com.milefen.common;

import java.nio.charset.Charset;
import java.util.regex.Pattern;

public class StringUtil {

	private static final Charset UTF8 = Charset.forName("UTF-8");
	private static final Pattern INTEGER = Pattern.compile("-?\\d+");
	private static final Pattern HEX = Pattern.compile("[0-9a-fA-F]+");

	public static String bytesToStringUTFCustom(byte[] bytes) {
		return new String(bytes, UTF8);
	}

	public static byte[] stringToBytesUTFCustom(String text) {
		return text.getBytes(UTF8);
	}

	/**
	 * The expression is compiled again on every call, so a hot loop pays that cost each time.
	 */
	public static String[] splitRE(String regex, String text) {
		return Pattern.compile(regex).split(text);
	}

	/**
	 * Returns the value, or null when the text is not an integer.
	 */
	public static Integer isInteger(String text) {
		// The pattern lets through only an optional minus and digits, so the catch below is
		// reached only on overflow: "99999999999" matches yet gives null.
		if (text == null || !INTEGER.matcher(text).matches()) return null;
		try {
			return Integer.valueOf(text);
		} catch (NumberFormatException e) {
			return null;
		}
	}

	public static boolean isHex(String text) {
		// True only for one or more hex digits; empty text and a "0x" prefix give false.
		return text != null && HEX.matcher(text).matches();
	}

	/**
	 * Digits only, without parsing.
	 */
	public static boolean isIntegerFast(String text) {
		// Unlike isInteger, a leading minus gives false, and a long run of digits gives true even
		// past the int range.
		if (text == null || text.length() == 0) return false;
		for (int i = 0; i < text.length(); i++) {
			if (!Character.isDigit(text.charAt(i))) return false;
		}
		return true;
	}
}
