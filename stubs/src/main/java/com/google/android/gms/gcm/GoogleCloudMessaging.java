// Stand-in for the GCM client's GoogleCloudMessaging (play-services-gcm, which no registry serves):
// only the scope name that the library asks a token for.
package com.google.android.gms.gcm;

public class GoogleCloudMessaging {
    public static final String INSTANCE_ID_SCOPE = "GCM";
}
