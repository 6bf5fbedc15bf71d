package com.fenvitix.tools.permission;

public class StringUtils {
    public static boolean checkIsEmpty(String value) {
        return value == null || value.isEmpty();
    }
}
