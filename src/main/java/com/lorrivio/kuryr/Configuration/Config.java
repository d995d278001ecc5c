/*
 * Gathers string constants used as key names and settings, and resolves the delivery API address
 * from a JVM system property with a fixed fallback.
 */
package com.lorrivio.kuryr.Configuration;

/**
 * As compile-time constants, these strings are copied into the classes that use them, so changing
 * one requires recompiling those classes.
 */
public class Config {
    // Main parametres

    public final static String USER_LOGIN_STRING = "user_login";
    public final static String USER_PASS_HASHED_STRING = "user_pass";
    public final static String USER_ID = "logged_user_id";
    public final static String IS_LOGGED_BOOL = "loggedin";
    public final static String BUTTON_SIZE_INT = "button_size";
    public final static String FLOAT_BUTTON_X_INT = "float_button_x";
    public final static String FLOAT_BUTTON_Y_INT = "float_button_y";
    public final static String REST_NAME_STRING = "rest_name";
    public final static String REST_PHONE_STRING = "rest_phone";
    public final static String REST_GEO_LAT_FLOAT = "rest_geo_lat";
    public final static String REST_GEO_LNG_FLOAT = "rest_geo_lng";
    public final static String REST_USERS_LIST_JSON_STRING = "rest_users_list";
    public final static String APP_VER_LATEST = "app_ver_latest";

    // Dismiss update alert
    public final static String UPDATE_DISMISSED_CODE = "update_dismissed_code";
    public final static String UPDATE_DISMISSED_DATE = "update_dismissed_date";

    public final static String NAVIGATOR = "google";
    public final static String NAVIGATOR_PREF = "navigator";
    public final static String INITIAL_SETUP_DONE = "initial_setup_done";

    // Delivery API: the JVM system property kuryr.api points the app at another server
    public final static String API_URL_PROPERTY = "kuryr.api";
    public final static String API_URL_DEFAULT = "https://www.delivery.example/api/v1/mobile/delivery";

    /**
     * Reads the property on every call, so a value set at runtime takes effect on the next call;
     * when the property is unset, the default is returned.
     */
    public static String apiUrl() {
        return System.getProperty(API_URL_PROPERTY, API_URL_DEFAULT);
    }
}
