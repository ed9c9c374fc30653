/*
 * Holds the token string that Response appends to "access_token=" in the Authorization header.
 */
package com.lantalix.graph;

public class AccessToken {

    private String mToken;

    public AccessToken(String token) {
        mToken = token;
    }

    public String getToken() {
        return mToken;
    }

}
