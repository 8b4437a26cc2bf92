/*
 * Hooks for the success, failure and received tag list of tag requests.
 */
package io.dorvenor.push.Tagging;

import android.support.annotation.Keep;

import java.util.ArrayList;

@Keep
public interface TagRequestCallback {
    void onSuccess();

    void onFailure();

    void onTagsReceived(ArrayList<String> tags);
}
