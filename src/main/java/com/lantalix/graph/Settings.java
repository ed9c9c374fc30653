package com.lantalix.graph;

/**
 * Server roots. The API, auth and sync endpoints are all built from APP_SPOT, not HOST.
 */
public class Settings {
    public static final String HOST = "https://www.service.example";
    public static final String MAIN_SERVER = "https://www.service.example";
    public static final String DEV_SERVER = "https://dev.service.example";
    public static final String APP_SPOT = "https://backend.service.example";
    public static final String API_URL = APP_SPOT + "/_api";
    public static final String AUTH_URL = APP_SPOT + "/_auth";
    public static final String SYNC_API = APP_SPOT + "/_sync";
}
