package com.lantalix.graph;

/**
 * Server roots. The API, auth and sync endpoints are all built from APP_SPOT, not HOST.
 * The system property "lantalix.server" points APP_SPOT and GOOGLE_APIS at one other root (a local server).
 */
public class Settings {
    private static final String SERVER = System.getProperty("lantalix.server");
    public static final String HOST = "https://www.service.example";
    public static final String MAIN_SERVER = "https://www.service.example";
    public static final String DEV_SERVER = "https://dev.service.example";
    public static final String APP_SPOT = SERVER != null ? SERVER : "https://backend.service.example";
    public static final String GOOGLE_APIS = SERVER != null ? SERVER : "https://maps.googleapis.com";
    public static final String API_URL = APP_SPOT + "/_api";
    public static final String AUTH_URL = APP_SPOT + "/_auth";
    public static final String SYNC_API = APP_SPOT + "/_sync";
}
