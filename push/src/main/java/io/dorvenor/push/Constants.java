package io.dorvenor.push;

/**
 * Holds static values set by DorvenorPush.initialize. They live only in process memory.
 */
public class Constants {
    public static String JWT_APPLICATION_ID = "";
    public static String JWT_APPLICATION_SECRET = "";
    public static String DEBUG_TAG = "Push_Service_GCM";
}
