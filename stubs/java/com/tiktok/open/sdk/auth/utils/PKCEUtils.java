// Stand-in for TikTok's Open SDK's PKCE helper (not served here): a random code verifier and its
// S256 challenge.
package com.tiktok.open.sdk.auth.utils;

import android.util.Base64;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;

public class PKCEUtils {
    public static final PKCEUtils INSTANCE = new PKCEUtils();
    private static final int FLAGS = Base64.URL_SAFE | Base64.NO_PADDING | Base64.NO_WRAP;

    public String generateCodeVerifier() {
        byte[] bytes = new byte[32];
        new SecureRandom().nextBytes(bytes);
        return Base64.encodeToString(bytes, FLAGS);
    }

    public static String codeChallenge(String codeVerifier) {
        try {
            return Base64.encodeToString(MessageDigest.getInstance("SHA-256").digest(codeVerifier.getBytes()), FLAGS);
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }
}
