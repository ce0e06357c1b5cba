/*
 * Checks Iso2Phone's dialling-code lookup by ISO country code, in either letter case, for a
 * hyphenated code, and null for an unknown code.
 */
package com.lanterio.service;

import static org.junit.Assert.*;

import org.junit.Test;

public class Iso2PhoneTest {

    @Test
    public void isoCodeGivesDiallingCode() {
        assertEquals("852", Iso2Phone.getPhone("hk"));
        assertEquals("44", Iso2Phone.getPhone("GB"));
        assertEquals("1-441", Iso2Phone.getPhone("BM"));
        assertEquals("the national prefix, not a region's", "994", Iso2Phone.getPhone("AZ"));
        assertNull(Iso2Phone.getPhone("XX"));
    }
}
