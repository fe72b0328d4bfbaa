/*
 * Checks two small rules: TimeFormatter's conversion of milliseconds to clock text, and
 * ParentChecker's test that a screen names a parent class that exists.
 */
package com.caldarix.syakir.hosting_web;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class BaseRulesTest {

    @Test
    public void timeFormatterWritesMinutesAndHours() {
        assertEquals("0:00", TimeFormatter.format(0));
        assertEquals("0:59", TimeFormatter.format(59999));
        // 605000 ms is 605 s, or 10 min 5 s, hence "10:05"; 59999 ms truncates to 59 s.
        assertEquals("10:05", TimeFormatter.format(605000));
        assertEquals("1:00:00", TimeFormatter.format(3600000));
        // From one hour on, hours lead and minutes take two digits: 3725 s is 1 h 2 min 5 s.
        assertEquals("1:02:05", TimeFormatter.format(3725000));
    }

    @Test
    public void parentIsReachableOnlyWhenANamedClassExists() {
        AndromoActivity.ParentChecker checker = new AndromoActivity.ParentChecker();
        assertFalse(checker.isReachable(new Screen(), "material"));
        assertFalse(checker.isReachable(new Screen("com.example.Missing"), "material"));
        // No names, or only a missing class, is unreachable; one loadable name among the names is
        // enough.
        assertTrue(checker.isReachable(new Screen("com.example.Missing", Audio499980.class.getName()), "material"));
    }

    /** The app's screen with the parent names a test gives it. */
    static class Screen extends Audio499980 {
        /**
         * Returned as given by getParentClassNamesArray; it is an empty array when Screen is built
         * with no arguments.
         */
        private final String[] parents;

        Screen(String... parents) {
            this.parents = parents;
        }

        @Override
        public String[] getParentClassNamesArray() {
            return parents;
        }
    }
}
