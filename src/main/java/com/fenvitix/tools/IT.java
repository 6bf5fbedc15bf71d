package com.fenvitix.tools;

/**
 * The SDK core's tools for plug-ins.
 */
public class IT {
    public static String getRetMsg(int retCode) {
        switch (retCode) {
            case 0:
                return "success";
            case 2:
                return "cancel";
            case 11:
                return "invalid argument";
            case 12:
                return "permission denied";
            case 13:
                return "permission always denied";
            case 15:
                return "app not installed";
            case 1000:
                return "not initialized";
            case 9999:
                return "third party error";
            default:
                return "error " + retCode;
        }
    }
}
