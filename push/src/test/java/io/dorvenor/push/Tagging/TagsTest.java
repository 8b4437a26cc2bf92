/*
 * Robolectric tests that drive the DorvenorPush tag calls against the Backend rule's server, then
 * check both what the callbacks recorded and the tags the server stored for this device. Each test
 * initializes the library with credentials and issues its calls. It then blocks in Backend.await
 * until a condition on the recorded calls or the server log holds, and only then asserts. Callback
 * turns each callback into a string in a synchronized list, so the test thread and the library's
 * thread can share it.
 */
package io.dorvenor.push.Tagging;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.app.Application;

import io.dorvenor.push.Backend;
import io.dorvenor.push.DeviceIDManager;
import io.dorvenor.push.Facade.DorvenorPush;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class TagsTest {
    private final Application context = RuntimeEnvironment.getApplication();

    @Rule
    public final Backend backend = new Backend();

    /** Keeps what the library calls back with; it calls from its background thread. */
    static class Callback implements TagRequestCallback {
        /**
         * Entries keep arrival order, so assertions compare whole lists such as ["failure",
         * "failure"].
         */
        final List<String> calls = Collections.synchronizedList(new ArrayList<String>());

        @Override
        public void onSuccess() {
            calls.add("success");
        }

        @Override
        public void onFailure() {
            calls.add("failure");
        }

        @Override
        public void onTagsReceived(ArrayList<String> tags) {
            calls.add("tags " + tags);
        }
    }

    @Test
    public void addRemoveAndGetTags() throws Exception {
        DorvenorPush.initialize(context, Backend.APP_ID, Backend.APP_SECRET);
        Callback callback = new Callback();

        DorvenorPush.addTags(context, "news", "sports");
        DorvenorPush.removeTagsAsync(context, callback, "sports");
        DorvenorPush.getTagsAsync(context, callback);

        // Waits for the first recorded call; the assertion then requires it to be the tags list,
        // with "sports" already gone, and no entry for the remove.
        Backend.await(() -> callback.calls.size() == 1);
        assertEquals(Collections.singletonList("tags [news]"), callback.calls);
        // The server keys tags by the first element of DeviceIDManager.getDeviceID, the same id
        // the library sends.
        assertEquals(Collections.singleton("news"), backend.server.tags.get(DeviceIDManager.getDeviceID(context).first));
    }

    @Test
    public void refusedAndUnreachableRequestsReachOnFailure() throws Exception {
        // A wrong secret makes the server refuse every request, so each async call must end in
        // onFailure.
        DorvenorPush.initialize(context, Backend.APP_ID, "not-the-secret");
        Callback callback = new Callback();

        DorvenorPush.addTagsAsync(context, callback, "news");
        DorvenorPush.getTagsAsync(context, callback);

        Backend.await(() -> callback.calls.size() == 2);
        assertEquals(Arrays.asList("failure", "failure"), callback.calls);
        // The refused add left no tag set at all for this device.
        assertNull(backend.server.tags.get(DeviceIDManager.getDeviceID(context).first));

        // With the server stopped, the request cannot connect, and that must also reach onFailure.
        backend.server.stop();
        DorvenorPush.getTagsAsync(context, callback);
        Backend.await(() -> callback.calls.size() == 3);
        assertEquals("failure", callback.calls.get(2));
    }

    @Test
    public void emptyInputSendsNothing() throws Exception {
        DorvenorPush.initialize(context, Backend.APP_ID, Backend.APP_SECRET);
        Callback callback = new Callback();

        // Empty varargs and an empty list return null and must send no request.
        assertNull(DorvenorPush.addTags(context));
        assertNull(DorvenorPush.removeTags(context, new ArrayList<String>()));
        DorvenorPush.addTagsAsync(context, callback, (String[]) null);
        DorvenorPush.removeTagsAsync(context, callback);
        // A null callback is allowed; nothing can be reported for this empty call.
        DorvenorPush.getTagsAsync(context, null);
        DorvenorPush.addTagsAsync(context, null, "last");

        // Only the final add reaches the server, even though it has no callback; the five calls
        // before it send nothing.
        Backend.await(() -> backend.server.log.size() == 1);
        assertEquals(Collections.singleton("last"), backend.server.tags.get(DeviceIDManager.getDeviceID(context).first));
        // None of the empty-input calls reported success or failure to the callback.
        assertEquals(Collections.emptyList(), callback.calls);
    }
}
