/*
 * Immutable value holder: all four fields are final and set once in the constructor.
 */
package com.fenvitix.wrapper;

/**
 * A web login's session: the OAuth token and secret and the user they belong to.
 */
public class TwitterWrapperSession {
    public final String token;
    public final String secret;
    public final String userId;
    public final String userName;

    public TwitterWrapperSession(String token, String secret, String userId, String userName) {
        this.token = token;
        this.secret = secret;
        this.userId = userId;
        this.userName = userName;
    }

    @Override
    public String toString() {
        // Lists all four fields by name in declaration order; null fields print as "null".
        return "TwitterWrapperSession{token=" + token + ", secret=" + secret + ", userId=" + userId + ", userName=" + userName + "}";
    }
}
