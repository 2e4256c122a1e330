/*
 * Static equality check: a null first argument equals only null; otherwise its equals method
 * decides.
 */
package com.cynelor.laguratihpurwasih;

/**
 * Null-safe comparisons.
 */
final class ObjectUtils {
    private ObjectUtils() {
    }

    static boolean equal(Object a, Object b) {
        return a == null ? b == null : a.equals(b);
    }
}
