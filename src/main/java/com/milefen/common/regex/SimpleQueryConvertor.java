/*
 * Turns a simple wildcard query into a Java regular expression.
 */
package com.milefen.common.regex;

import java.util.regex.Pattern;

public class SimpleQueryConvertor {

	/**
	 * "*" matches any text; everything else is matched as written. "ERROR*disk" gives
	 * "\QERROR\E.*\Qdisk\E".
	 */
	public String convertSimpleToRegExp(String simple) {
		StringBuilder result = new StringBuilder();
		// The -1 limit keeps the empty parts at either end, so "ERROR*" still ends in ".*" and "*"
		// alone gives ".*".
		String[] parts = simple.split("\\*", -1);
		for (int i = 0; i < parts.length; i++) {
			if (i > 0) result.append(".*");
			if (parts[i].length() > 0) result.append(Pattern.quote(parts[i]));
		}
		return result.toString();
	}
}
