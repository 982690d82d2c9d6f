package com.zalveto.bili;

/**
 * Object helpers.
 */
public final class ObjectUtil {
    private ObjectUtil() {
    }

    /**
     * equals() that accepts nulls: two nulls are equal, a null and an object are not.
     */
    public static boolean areEqual(Object a, Object b) {
        return a == b || (a != null && a.equals(b));
    }
}
