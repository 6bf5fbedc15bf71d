/*
 * Null-tolerant string checks: null and "" count as empty, while whitespace such as " " does not.
 */
package com.fenvitix.foundation;

public class EmptyUtils {
    public static boolean isEmpty(String value) {
        return value == null || value.isEmpty();
    }

    public static boolean isNonEmpty(String value) {
        return !isEmpty(value);
    }
}
