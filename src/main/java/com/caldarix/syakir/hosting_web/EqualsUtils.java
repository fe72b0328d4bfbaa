/*
 * Equality that accepts nulls: a null a never calls equals, so no NullPointerException is thrown.
 */
package com.caldarix.syakir.hosting_web;

public class EqualsUtils {
    private EqualsUtils() {
    }

    /** True when both are null or a.equals(b). */
    public static boolean equal(Object a, Object b) {
        return a == b || (a != null && a.equals(b));
    }
}
