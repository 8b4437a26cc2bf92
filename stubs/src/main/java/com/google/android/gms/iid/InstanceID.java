// Stand-in for the GCM client's InstanceID (play-services-iid, which no registry serves). Google's
// servers are not rebuilt: a token is made here from this app instance's id, the sender and the
// scope, so each sender and scope gets its own token.
package com.google.android.gms.iid;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;

import java.io.IOException;
import java.util.UUID;

public class InstanceID {
    private final String id;

    private InstanceID(String id) {
        this.id = id;
    }

    /** The instance id is made once and kept in the app's preferences, as the real one is. */
    public static InstanceID getInstance(Context context) {
        SharedPreferences preferences = context.getSharedPreferences("com.google.android.gms.iid", Context.MODE_PRIVATE);
        String id = preferences.getString("id", null);
        if (id == null) {
            id = UUID.randomUUID().toString();
            preferences.edit().putString("id", id).commit();
        }
        return new InstanceID(id);
    }

    /** Fails, as GCM does, for an empty sender. */
    public String getToken(String authorizedEntity, String scope, Bundle extras) throws IOException {
        if (authorizedEntity == null || authorizedEntity.isEmpty()) {
            throw new IOException("INVALID_SENDER");
        }
        return id + ":" + UUID.nameUUIDFromBytes((id + authorizedEntity + scope).getBytes());
    }
}
