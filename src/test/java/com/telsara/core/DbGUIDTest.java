/*
 * Checks 3000 ids from DbGUID.create in a row: each is a 28-digit number with no leading zero, no
 * two are equal, and the last three digits step by one modulo 1000.
 */
package com.telsara.core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import java.util.HashSet;
import java.util.Set;

import org.junit.Test;

/**
 * Ids as DbGUID.main prints them: 28 digits, a 25-digit base and a 3-digit sequence, with a new
 * base after every 1000 ids.
 */
public class DbGUIDTest {

    @Test
    public void ids() {
        Set<String> ids = new HashSet<String>();
        // This first id only seeds the comparison and is not itself checked.
        String previous = DbGUID.create() + "";
        for (int i = 0; i < 3000; i++) {
            String id = DbGUID.create() + "";
            assertTrue(id, id.matches("[1-9][0-9]{27}"));
            assertTrue(id, ids.add(id));

            // For example, a previous sequence of 999 expects 0 here, and the 25-digit base must
            // then differ. Any other step must keep the base.
            int sequence = Integer.parseInt(id.substring(25));
            assertEquals((Integer.parseInt(previous.substring(25)) + 1) % 1000, sequence);
            if (sequence == 0) {
                assertNotEquals(previous.substring(0, 25), id.substring(0, 25));
            } else {
                assertEquals(previous.substring(0, 25), id.substring(0, 25));
            }
            previous = id;
        }
    }
}
