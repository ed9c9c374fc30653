/*
 * Holds the client id, reg id and access token that Response copies into the client_id, reg_id and
 * Authorization headers of each request.
 */
package com.lantalix.graph;

public class Session {

    private String mClientId;
    private String mRegId;
    private AccessToken mAccessToken;

    public Session(String clientId, String regId, AccessToken accessToken) {
        mClientId = clientId;
        mRegId = regId;
        mAccessToken = accessToken;
    }

    public String getClientId() {
        return mClientId;
    }

    public String getRegId() {
        return mRegId;
    }

    public AccessToken getAccessToken() {
        return mAccessToken;
    }

}
