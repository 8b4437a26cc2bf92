package io.dorvenor.push;

/**
 * Holds static values set by DorvenorPush.initialize. They live only in process memory.
 */
public class PushConfig {
    public static String applicationId = "";
    public static String applicationSecret = "";
    public static String logTag = "Push_Service_GCM";
}
