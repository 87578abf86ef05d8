/*
 * Checks KeyMap's table of characters to usages with sample characters and a sweep of all
 * printable ASCII, plus the text normalize returns.
 */
package com.norrafen.btkeyboard;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;

import java.util.HashSet;
import java.util.Set;

import org.junit.Test;

public class KeyMapTest {

    @Test public void lookupGivesUsLayoutUsages() {
        assertArrayEquals(new int[]{0x04, 0}, KeyMap.lookup('a'));
        // 'Z' is 0x04 + 25 = 0x1D, with shift.
        assertArrayEquals(new int[]{0x1D, 1}, KeyMap.lookup('Z'));
        assertArrayEquals(new int[]{0x1E, 0}, KeyMap.lookup('1'));
        assertArrayEquals(new int[]{0x27, 0}, KeyMap.lookup('0'));
        assertArrayEquals(new int[]{0x1F, 1}, KeyMap.lookup('@'));
        assertArrayEquals(new int[]{0x28, 0}, KeyMap.lookup('\n'));
        assertArrayEquals(new int[]{0x2B, 0}, KeyMap.lookup('\t'));
        assertArrayEquals(new int[]{0x2C, 0}, KeyMap.lookup(' '));
        // '|' sits at index 19 of SHIFTED, so its usage is 0x1E + 19 = 0x31.
        assertArrayEquals(new int[]{0x31, 1}, KeyMap.lookup('|'));
        assertArrayEquals(new int[]{0x33, 1}, KeyMap.lookup(':'));
        assertArrayEquals(new int[]{0x38, 0}, KeyMap.lookup('/'));
        // Every printable ASCII character types, each with its own key and shift.
        Set<Integer> keys = new HashSet<>();
        for (char c = ' '; c <= '~'; c++) {
            int[] k = KeyMap.lookup(c);
            assertNotNull(String.valueOf(c), k);
            // Packs key and shift into one int that is unique for each pair. 95 distinct values
            // for ' ' through '~' mean no two characters share both a key and a shift.
            keys.add(k[0] * 2 + k[1]);
        }
        assertEquals(95, keys.size());
        assertNull(KeyMap.lookup('\u00e9'));
        // '\0' fills the unused slots of both tables, so lookup returns null for it before indexOf
        // could match one of those slots.
        assertNull(KeyMap.lookup('\0'));
    }

    @Test public void normalizeMakesTextTypable() {
        assertEquals("", KeyMap.normalize(null));
        assertEquals("a\nb\nc", KeyMap.normalize("a\r\nb\rc"));
        assertEquals("'x' \"y\" - -", KeyMap.normalize("\u2018x\u2019\u00a0\u201cy\u201d \u2013 \u2014"));
    }
}
