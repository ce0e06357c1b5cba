/*
 * Tests IDNA from gnu.inet.encoding. The first test converts a name with a non-ASCII label and an
 * ideographic full stop to its ASCII form and back, and passes through a label that does not
 * decode. The second checks the exception message for a non-LDH character, a leading hyphen and an
 * empty label.
 */
package gnu.inet.encoding;

import static org.junit.Assert.*;

import org.junit.Test;

public class IDNATest {

    @Test
    public void nonAsciiNameRoundTrips() throws Exception {
        // U+3002 separates labels like '.', and the capital B comes back lowercase in the reverse
        // conversion.
        assertEquals("xn--bcher-kva.example", IDNA.toASCII("B\u00fccher\u3002example"));
        assertEquals("b\u00fccher.example", IDNA.toUnicode("xn--bcher-kva.example"));
        assertEquals("a label that does not decode comes back as given", "xn--bcher-k!a", IDNA.toUnicode("xn--bcher-k!a"));
    }

    @Test
    public void badLabelsAreRefused() {
        String[][] cases = {{"under_score.example", IDNAException.CONTAINS_NON_LDH},
                {"-lead.example", IDNAException.CONTAINS_HYPHEN}, {"a..example", IDNAException.TOO_LONG}};
        for (String[] c : cases) {
            try {
                IDNA.toASCII(c[0]);
                fail(c[0]);
            } catch (IDNAException e) {
                // The first element of each case doubles as the assertion message, naming the
                // failing input.
                assertEquals(c[0], c[1], e.getMessage());
            }
        }
    }
}
