/*
 * Delegates to EmptyUtils.isEmpty: true for null or an empty string.
 */
package com.fenvitix.tools.permission;

import com.fenvitix.foundation.EmptyUtils;

public class StringUtils {
    public static boolean checkIsEmpty(String value) {
        return EmptyUtils.isEmpty(value);
    }
}
