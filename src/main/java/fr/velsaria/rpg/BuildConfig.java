package fr.velsaria.rpg;

public final class BuildConfig {
    public static final String APPLICATION_ID = "fr.velsaria.rpg";
    public static final String BUILD_TYPE = "release";
    public static final boolean DEBUG = false;
    public static final int VERSION_CODE = 65;
    public static final String VERSION_NAME = "0.7.47";
    public static final String API_BASE_URL = System.getProperty("velsaria.apiBaseUrl", "https://api.example");
    public static final String APP_ENVIRONMENT = "production";
    public static final String GOOGLE_WEB_CLIENT_ID = "GOOGLE_WEB_CLIENT_ID_PLACEHOLDER.apps.googleusercontent.com";
}
