package gnu.inet.encoding;

/**
 * Implementation of the Internationalized Domain Names in
 * Applications (IDN/A) standard for representing the labels
 * of domain names using a subset of ASCII.
 *
 */
public class IDNA {

	/**
	 * The ASCII Compatible Encoding (ACE) prefix, "xn--".
	 */
	public static final String ACE_PREFIX = "xn--";

	/**
	 * Convert a list of labels potentially containing Unicode characters
	 * to an ASCII equivalent.
	 */
	public static String toASCII(String s)
			throws IDNAException {
		StringBuffer buf = new StringBuffer();
		StringBuffer label = new StringBuffer();
		for (int i = 0; i < s.length(); i++) {
			char c = s.charAt(i);
			// 3.1 Dots
			if (c == '.' || c == '\u3002'
					|| c == '\uFF0E' || c == '\uFF61') {
				String s2 = label.toString();
				// Each label uses STD3 rules with unassigned code points refused; an empty label,
				// as in "a..b" or a trailing dot, throws TOO_LONG.
				s2 = toASCII(s2, false, true);
				buf.append(s2);
				// Any of the four dot forms is written out as an ASCII '.'.
				buf.append('.');
				label = new StringBuffer();
			} else {
				label.append(c);
			}
		}
		String s2 = label.toString();
		s2 = toASCII(s2, false, true);
		buf.append(s2);
		return buf.toString();
	}

	/**
	 * Convert a domain label potentially containing Unicode characters
	 * to an ASCII equivalent.
	 */
	public static String toASCII(String s, boolean allowUnassigned, boolean useStd3ASCIIRules)
			throws IDNAException {

                // if s is all ASCII then skip nameprep
                boolean onlyASCII = true;
                // All-ASCII labels skip nameprep, so their letter case is kept as given.
                for(int i = 0; i < s.length(); ++i ) {
                if(s.charAt(i) > 0x7f) {
                onlyASCII = false;
                break;
                }
                }

                if(!onlyASCII) {
		try {
			s = Stringprep.nameprep(s, allowUnassigned);
		} catch (StringprepException e) {
			throw new IDNAException(e);
		}
                }

		// 4. ToASCII

		// The input to ToASCII is a sequence of code points.
		char[] c = s.toCharArray();

		// A. If all the code points in the sequence are in the ASCII range,
		//    then skip to step 3
		boolean asciiRange = true;
		for (int i = 0; i < c.length; i++) {
			if (c[i] > 0x7f) {
				asciiRange = false;
				break;
			}
		}

		// B. Verify the absence of non-LDH ASCII code points
		for (int i = 0; i < c.length; i++) {
			if (useStd3ASCIIRules) {
				// Everything below 0x80 except letters, digits and '-' (0x2D) is rejected; code
				// points above 0x7F are not checked here.
				if (c[i] <= 0x2C || (c[i] >= 0x2E && c[i] <= 0x2F)
						|| (c[i] >= 0x3A && c[i] <= 0x40)
						|| (c[i] >= 0x5B && c[i] <= 0x60)
						|| (c[i] >= 0x7B && c[i] <= 0x7F)) {
					throw new IDNAException(IDNAException.CONTAINS_NON_LDH);
				}
			}
		}

		// C. Verify that the sequence neither begins or ends with a hyphen.
		if (useStd3ASCIIRules) {
			if (s.startsWith("-") || s.endsWith("-")) {
				throw new IDNAException(IDNAException.CONTAINS_HYPHEN);
			}
		}

		// 5. If ASCII range, then step 8.

		// 6. If the sequence contains the ACE prefix, abort.
                if(!asciiRange) {
		    // Only non-ASCII labels are checked, so an all-ASCII label already starting with
		    // "xn--" passes unchanged.
		    if (s.startsWith(ACE_PREFIX)) {
                       throw new IDNAException(IDNAException.CONTAINS_ACE_PREFIX);
                    }

		    // 7. Punycode the label and prepend the ACE prefix.
		    try {
			String s2 = Punycode.encode(s);
			s = ACE_PREFIX + s2;
		    } catch (PunycodeException e) {
			throw new IDNAException(e);
		    }
		}

		// 8. If the sequence is empty, abort.
		// Checks for both empty string and too-long.
		if(s.length() < 1 || s.length() > 63) {
                   throw new IDNAException(IDNAException.TOO_LONG);
                }

		return s;
	}

	/**
	 * Convert a list of labels to a possible Unicode equivalent.
	 * Does not throw exceptions on errors, returns ASCII.
	 */
	public static String toUnicode(String s) {
		StringBuffer buf = new StringBuffer();
		StringBuffer label = new StringBuffer();
		for (int i = 0; i < s.length(); i++) {
			char c = s.charAt(i);
			// 3.1 Dots
			if (c == '.' || c == '\u3002'
					|| c == '\uFF0E' || c == '\uFF61') {
				String s2 = label.toString();
				s2 = toUnicode(s2, false, true);
				// The original separator is kept, unlike toASCII, which always writes '.'.
				buf.append(s2).append(c);
				label = new StringBuffer();
			} else {
				label.append(c);
			}
		}
		String s2 = label.toString();
		s2 = toUnicode(s2, false, true);
		buf.append(s2);

		return buf.toString();
	}

	/**
	 * Convert a domain label potentially containing ACE-prefixed
	 * elements to a Unicode equivalent.
	 * Does not throw exceptions on errors, but returns input String.
	 */
	public static String toUnicode(String s, boolean allowUnassigned, boolean useStd3ASCIIRules) {

                // if s is all ASCII then skip nameprep
                boolean onlyASCII = true;
                for(int i = 0; i < s.length(); ++i ) {
                if(s.charAt(i) > 0x7f) {
                onlyASCII = false;
                break;
                }
                }

                String prepped = s;
                if(!onlyASCII) {
		try {
			prepped = Stringprep.nameprep(s, allowUnassigned);
		} catch (StringprepException e) {
			return s;
		}
                }

		// Labels without the prefix come back as given, not nameprepped.
		if (!prepped.startsWith(ACE_PREFIX)) {
			return s;
		}

		String s2 = prepped.substring(ACE_PREFIX.length());
		try {
			s2 = Punycode.decode(s2);
		} catch (PunycodeException e) {
			return s;
		}

		try {
			String check = toASCII(s2, allowUnassigned, useStd3ASCIIRules);
			// Round-trip check: the decoded label must re-encode to the prepped input, ignoring
			// case, or the input is returned unchanged.
			if (!check.equalsIgnoreCase(prepped)) {
				return s;
			}
		} catch (IDNAException e) {
			return s;
		}

		// The decoded label, without the prefix.
		return s2;
	}

}
