/*
 * Validates the strings the metrics client accepts as app names, versions, service names, topics
 * and dimension keys. Each check method returns null when the string passes and otherwise an error
 * message for the first problem found, so callers test for non-null. Checks run in a fixed order:
 * null or empty, then length against the caller's max_len, then each character, then rules on the
 * first or last character. Letters, digits and '_' are accepted everywhere, and each check adds
 * its own extra characters through an allowed string.
 */
package com.duowan.sysop.hawk.metrics.client2;

public final class NameVerifier {
	// chars never allowed in an identifier
	static final String Never_Allowed_CharSet = "|:";
	// extra chars allowed in app names, versions and service names
	static final String Allowed_CharSet1 = "-.";

	static boolean isNeverAllowed(char c) {
		if (Never_Allowed_CharSet.indexOf(c) != -1) return true;
		return false;
	}

	static boolean isAllowed(char c) {
		if (isNeverAllowed(c)) return false;
		if (c >= 'a' && c <= 'z' || c >= 'A' && c <= 'Z' || c >= '0' && c <= '9' || c == '_')
			return true;
		return false;
	}

	/**
	 * Unlike the one-argument overload, this one skips the never-allowed test, so a ':' listed in
	 * allowed is accepted, as checkDimension relies on.
	 */
	static boolean isAllowed(char c,  String allowed) {
		if (c >= 'a' && c <= 'z' || c >= 'A' && c <= 'Z' || c >= '0' && c <= '9' || c == '_')
			return true;
		if (allowed.indexOf(c) != -1) return true;
		return false;
	}

	/**
	 * No length limit is applied here; callers check length first. Example: "1.2-beta" passes with
	 * allowed "-.".
	 */
	static String checkChars(String name,  String allowed) {
		if (name == null || name.length() == 0)
			return "name is empty string";

		for (int i = 0; i < name.length(); i++) {
			char c = name.charAt(i);
			if (!isAllowed(c, allowed))
				return "'" + c + "' is invalid char, avalid charset is [0-9a-zA-Z_+"
						+ allowed + "]";
		}
		return null;
	}

	 /**
	  * max_len is inclusive. Digits and '-' or '.' may lead or trail a version, unlike service
	  * names.
	  */
	 public static String checkVersion( String ver,  int max_len) {
		if (ver == null || ver.length() == 0)
			return "version string should not be empty, and not more than "
					+ max_len + " char";
		if (ver.length() > max_len)
			return "version string should not more than " + max_len + " char";
		return checkChars(ver, Allowed_CharSet1);
	}

	static String checkIdentifier( String name,  int max_len) {
		if (name == null || name.length() == 0)
			return "name is empty string";

		if (name.length() > max_len)
			return "string is too long, at most " + max_len;

		for (int i = 0; i < name.length(); i++) {
			char c = name.charAt(i);
			if (!isAllowed(c))
				return "'" + c
						+ "' is invalid char, avalid charset is [0-9a-zA-Z_]";
		}
		// Only the first character is tested for a digit, so "a1" passes and "1a" fails.
		if (name.charAt(0) >= '0' && name.charAt(0) <= '9')
			return "start with or end with digital, is not allowed";
		return null;
	}

	// 允许-.
	 static String checkIdentifier2( String name, int max_len) {
		if (name == null || name.length() == 0)
			return "name is empty string";

		if (name.length() > max_len)
			return "string is too long, at most " + max_len;

		for (int i = 0; i < name.length(); i++) {
			char c = name.charAt(i);
			if (!isAllowed(c, Allowed_CharSet1))
				return "'" + c
						+ "' is invalid char, avalid charset is [0-9a-zA-Z_"
						+ Allowed_CharSet1 + "]";
		}
		if (name.charAt(0) >= '0' && name.charAt(0) <= '9')
			return "start with or end with digital, is not allowed";
		// '-' or '.' at either end fails, e.g. "svc." or "-svc".
		if (Allowed_CharSet1.indexOf(name.charAt(0)) != -1
				|| Allowed_CharSet1.indexOf(name.charAt(name.length() - 1)) != -1)
			return "start with or end with [" + Allowed_CharSet1
					+ "], is not allowed";
		return null;
	}
	
	static String checkAppName( String name,  int max_len) {
		if (name == null || name.length() == 0)
			return "name is empty string";

		if (name.length() > max_len)
			return "string is too long, at most " + max_len;
		return checkChars(name, Allowed_CharSet1);
	}

	static String checkServiceName(String name, int max_len) {
		String err = null;
		// Once checkIdentifier2 passes, name is non-null and non-empty, so the charAt calls below
		// stay in range.
		if ((err = checkIdentifier2(name, max_len)) != null)
			return err;

		// first char & last char '_' prohibit
		if (name.charAt(0) == '_' || name.charAt(name.length() - 1) == '_')
			return "start with or end with '_', is not allowed";
		return null;
	}

	/**
	 * Unlike the other checks, the empty string passes here and only null is rejected. A negative
	 * max_len rejects every key.
	 */
	static String checkDimension( String dim,  int max_len) {
		if (dim == null)  return "null is not allowed";
		if (max_len < 0 || dim.length() > max_len)
			return "string is too long, at most " + max_len;
		if(dim.length()==0) return null;

		for (int i = 0; i < dim.length(); i++) {
			char c = dim.charAt(i);
			if (!isAllowed(c, "/.:"))
				return "'" + c + "' is invalid char, avalid charset is [0-9a-zA-Z_/.]";
		}
		// split drops trailing empty strings, so "a/" would pass the segment loop; this check is
		// what rejects a leading or trailing '/'.
		if (dim.charAt(0) == '/' || dim.charAt(dim.length() - 1) == '/')
			return "should not start with '/' and end with '/'";

		// Doubled slashes give an empty segment, e.g. "a//b" splits to ["a", "", "b"] and fails.
		String[] ss = dim.split("/");
		for (String s : ss) {
			 s = s.trim();
			if( s.length() ==0) return "// is not allowed";
		}
		return null;
	}
}
