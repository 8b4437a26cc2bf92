/*
 * Drives NotificationClickReceiver and NotificationDismissReceiver with the intents
 * NotificationBuilder saved in posted notifications. It checks what each click type starts and
 * which reports reach the backend. post gives each notification the next id, starting at 1. Each
 * click, and each dismiss that carries an id, sends one report, so awaitReports waits for as many
 * reports as notifications were posted. The install helper adds packages with a launcher activity
 * to the package manager shadow, so that launch and app-specific actions can find them.
 */
package io.dorvenor.push.Notification;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

import io.dorvenor.push.Backend;
import io.dorvenor.push.DeviceIDManager;
import io.dorvenor.push.Facade.DorvenorPush;
import io.dorvenor.push.RegistrationService;

import java.util.Collections;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class NotificationReceiversTest {
    private final Application context = RuntimeEnvironment.getApplication();
    /**
     * Counts the notifications posted in the current test. It is both the next notification's id
     * and the number of reports to wait for.
     */
    private int notificationId;

    @Rule
    public final Backend backend = new Backend();

    @Before
    public void setUp() throws Exception {
        // Credentials are set before any receiver runs, so that every report the receivers send is
        // accepted.
        DorvenorPush.initialize(context, Backend.APP_ID, Backend.APP_SECRET);
    }

    /** Every click and dismiss posts one report; each test ends when they have all arrived. */
    @After
    public void awaitReports() throws Exception {
        Backend.await(() -> backend.server.reports.size() == notificationId);
    }

    @Test
    public void clickReportsAndStartsTheActivityWithTheTypedBundle() throws Exception {
        click("start_activity", "android.app.Activity");

        // For start_activity, the target is used as a class name. The typed bundle arrives as
        // plain extras without the type prefix, with "43" converted back to int 43.
        Intent started = shadowOf(context).getNextStartedActivity();
        assertEquals("android.app.Activity", started.getComponent().getClassName());
        assertEquals(43, started.getIntExtra("count", 0));
        assertEquals("Salaam", started.getStringExtra("name"));
        assertEquals(42.67, started.getDoubleExtra("price", 0), 0);
        assertEquals(true, started.getBooleanExtra("paid", false));
        Backend.await(() -> backend.server.reports.size() == 1);
        // A click report names this device and notification 1, the first id post hands out.
        assertEquals(Collections.singletonList("click " + DeviceIDManager.getDeviceID(context).first + " 1"), backend.server.reports);
    }

    @Test
    public void startServiceGetsTheTypedBundle() {
        // For start_service, the target is started as a service and gets the same typed extras as
        // an activity would.
        click("start_service", RegistrationService.class.getName());

        Intent started = shadowOf(context).getNextStartedService();
        assertEquals(RegistrationService.class.getName(), started.getComponent().getClassName());
        assertEquals(43, started.getIntExtra("count", 0));
        assertEquals("Salaam", started.getStringExtra("name"));
    }

    @Test
    public void launchApplicationOpensTheNamedPackageElseTheAppItself() throws Exception {
        install("com.example.shop");
        // The app's own package is installed too, so the fallback launch below has a launcher
        // activity to start.
        install(context.getPackageName());

        click("launch_application", "com.example.shop");
        assertEquals("com.example.shop", shadowOf(context).getNextStartedActivity().getComponent().getPackageName());
        // "com.example.absent" was never installed, so the click opens the app's own package
        // instead.
        click("launch_application", "com.example.absent");
        assertEquals(context.getPackageName(), shadowOf(context).getNextStartedActivity().getComponent().getPackageName());
    }

    @Test
    public void viewActionsOpenTheirAddresses() throws Exception {
        click("open_url", "https://example.com/offer");
        assertEquals("https://example.com/offer", shadowOf(context).getNextStartedActivity().getDataString());

        // Without the messenger package installed, a telegram click starts nothing. It still sends
        // its report.
        click("telegram", "@dorvenor");
        assertNull(shadowOf(context).getNextStartedActivity());
        install("org.telegram.messenger");
        click("telegram", "@dorvenor");
        assertEquals("tg://resolve?domain=dorvenor", shadowOf(context).getNextStartedActivity().getDataString());

        click("instagram", "@dorvenor");
        Intent web = shadowOf(context).getNextStartedActivity();
        // Without the app installed, the name without its @ goes into an instagram.com/_u/ web
        // address, and no package is set on the intent.
        assertEquals("http://instagram.com/_u/dorvenor", web.getDataString());
        assertNull(web.getPackage());
        install("com.instagram.android");
        click("instagram", "dorvenor");
        // After the app is installed, the intent is pinned to com.instagram.android. A name
        // without @ is accepted too.
        assertEquals("com.instagram.android", shadowOf(context).getNextStartedActivity().getPackage());
    }

    @Test
    public void noActionOnlyReports() throws Exception {
        // The empty target is never used: no_action starts nothing, but the click report is still
        // sent and awaited after the test.
        click("no_action", "");

        assertNull(shadowOf(context).getNextStartedActivity());
        assertNull(shadowOf(context).getNextStartedService());
    }

    @Test
    public void dismissReportsTheNotificationAndNothingWithoutAnId() throws Exception {
        // An intent with only the action carries no notification id, so this call sends no report.
        // The single expected report comes from the real dismiss intent.
        new NotificationDismissReceiver().onReceive(context, new Intent("io.dorvenor.push.notification_dismiss"));
        Intent dismiss = shadowOf(post("no_action", "").deleteIntent).getSavedIntent();
        new NotificationDismissReceiver().onReceive(context, dismiss);

        Backend.await(() -> backend.server.reports.size() == 1);
        assertEquals(Collections.singletonList("dismiss " + DeviceIDManager.getDeviceID(context).first + " 1"), backend.server.reports);
    }

    /** Posts a notification and hands its click intent to the receiver, as Android does on a click. */
    private void click(String type, String action) {
        new NotificationClickReceiver().onReceive(context, shadowOf(post(type, action).contentIntent).getSavedIntent());
    }

    private Notification post(String type, String action) {
        notificationId++;
        // Every payload carries BUNDLE, so each click type is tested with the same typed extras
        // available.
        NotificationBuilder.issueNotification(context, "{\"id\": " + notificationId + ", \"title\": \"T\", \"text\": \"X\", \"click_action_type\": \""
                + type + "\", \"click_action\": \"" + action + "\", " + NotificationBuilderTest.BUNDLE + "}");
        NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        return shadowOf(manager).getNotification(notificationId);
    }

    /** Installs a package with a launcher activity. */
    private void install(String packageName) throws Exception {
        // The launcher activity is named <package>.Main. It is registered with a MAIN action and a
        // LAUNCHER category filter.
        ComponentName main = new ComponentName(packageName, packageName + ".Main");
        IntentFilter launcher = new IntentFilter(Intent.ACTION_MAIN);
        launcher.addCategory(Intent.CATEGORY_LAUNCHER);
        shadowOf(context.getPackageManager()).addActivityIfNotPresent(main);
        shadowOf(context.getPackageManager()).addIntentFilterForActivity(main, launcher);
    }
}
