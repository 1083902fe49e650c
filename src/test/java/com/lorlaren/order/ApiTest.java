/*
 * Checks Api's pure formatting helpers and the favourites that it keeps per retailer. The money
 * cases show rounding to paise, and paise dropped when they round to zero. The favourites case
 * switches sessions to show which saved value the set follows.
 */
package com.lorlaren.order;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

import java.util.Collections;

public class ApiTest extends AppTestBase {

    @Test
    public void moneyShowsWholeRupeesAndPaise() {
        assertEquals("₹1,250", Api.money(1250));
        // 1250.004 rounds to 1250.00, so no paise are shown; 56.749 rounds up to 56.75.
        assertEquals("₹1,250", Api.money(1250.004));
        assertEquals("₹1,250.50", Api.money(1250.5));
        assertEquals("₹56.75", Api.money(56.749));
        assertEquals("₹0", Api.money(0));
    }

    @Test
    public void qtyDropsAPointlessFraction() {
        assertEquals("20", Api.qty(20.0));
        assertEquals("3.5", Api.qty(3.5));
    }

    @Test
    public void prettyDateFormatsDatesAndKeepsOtherText() {
        assertEquals("Tue, 05 Mar 2024", Api.prettyDate("2024-03-05"));
        assertEquals("soon", Api.prettyDate("soon"));
        assertEquals("", Api.prettyDate(""));
    }

    @Test
    public void favouritesAreKeptPerRetailer() {
        Api.saveSession(app, "t1", "Shop One");
        // toggleFavourite returns true when it adds an id and false when it removes one. Ids come
        // back as strings.
        assertTrue(Api.toggleFavourite(app, 7));
        assertTrue(Api.toggleFavourite(app, 9));
        assertFalse(Api.toggleFavourite(app, 7));
        assertEquals(Collections.singleton("9"), Api.favourites(app));

        Api.saveSession(app, "t2", "Shop Two");
        assertTrue(Api.favourites(app).isEmpty());
        // A new token with the earlier name brings back {"9"}, so the set follows the saved name
        // rather than the token.
        Api.saveSession(app, "t3", "Shop One");
        assertEquals(Collections.singleton("9"), Api.favourites(app));
    }
}
