package com.zenvatra.rdfmapping.util;

import java.nio.charset.StandardCharsets;
import java.util.regex.Pattern;

/**
 * Encoding and escaping of IRIs and their parts.
 */
public class IRIUtil {
    private static final Pattern FULL_IRI = Pattern.compile("[A-Za-z][A-Za-z0-9+.-]*:\\S+");
    private static final String NOT_IN_IRI = "<>\"{}|\\^`";
    private static final String LOCAL_NAME_ESCAPED = "~.-!$&'()*+,;=/?#@%";

    /**
     * Percent-encodes, as UTF-8 bytes, the characters that an IRI may not hold: spaces, control
     * characters and {@code <>"{}|\^`}. Every other character is kept.
     */
    public static String encodeIri(String value) {
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < value.length(); i++) {
            char c = value.charAt(i);
            // Covers space and the controls up to 0x20, DEL and the listed characters, all ASCII.
            // Each therefore encodes to one byte, e.g. "a b" gives "a%20b" and "{" gives "%7B".
            if (c <= 0x20 || c == 0x7f || NOT_IN_IRI.indexOf(c) >= 0) {
                for (byte b : String.valueOf(c).getBytes(StandardCharsets.UTF_8)) {
                    // The mask keeps a negative byte from sign-extending into more than two hex
                    // digits.
                    sb.append('%').append(String.format("%02X", b & 0xff));
                }
            } else {
                sb.append(c);
            }
        }
        return sb.toString();
    }

    /**
     * @return whether the value is an absolute IRI: a scheme, a colon and more, with no spaces
     */
    public static boolean looksLikeFullIri(String value) {
        return FULL_IRI.matcher(value).matches();
    }

    /**
     * Backslash-escapes the characters that a SPARQL local name must escape. A percent sign that
     * starts a percent-encoded byte is kept, as SPARQL takes those as they are.
     */
    public static String escapeLocalNameForSPARQL(String localName) {
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < localName.length(); i++) {
            char c = localName.charAt(i);
            // For example, "a/b%20c" gives "a\/b%20c", while "%zz" gives "\%zz".
            if (LOCAL_NAME_ESCAPED.indexOf(c) >= 0 && !(c == '%' && isPercentEncoded(localName, i))) {
                sb.append('\\');
            }
            sb.append(c);
        }
        return sb.toString();
    }

    private static boolean isPercentEncoded(String s, int i) {
        // Needs two characters after the percent sign, both hex digits; a percent near the end of
        // the string never counts.
        return i + 2 < s.length() && Character.digit(s.charAt(i + 1), 16) >= 0 && Character.digit(s.charAt(i + 2), 16) >= 0;
    }
}
