/*
 * Drives MyService on Robolectric as a standalone run. It installs a package under the game's
 * name, seeds the two countdown values in the TimeToNotify preferences, starts the service, and
 * then advances the main looper one second at a time. After each second it prints every active
 * push with its title, its text and the package its tap opens, then clears them, until the service
 * stops itself. At the end it prints the two saved values. MyServiceTest shares the start and tick
 * helpers and calls start before any tick.
 */
package com.melviren.fuelPushManager;

import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.os.Looper;
import android.service.notification.StatusBarNotification;
import java.time.Duration;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowPackageManager;

/** The start: plays MyService's host app on Robolectric; the README gives its command. */
@RunWith(RobolectricTestRunner.class)
public class HostExample {
    /**
     * Package name the tests expect each push's tap intent to point at. start registers it as an
     * installed app with a launcher activity.
     */
    static final String GAME = "com.tgb.monster.spidershooting3d";

    /** Installs the game that the pushes open, saves the two times and starts the service. */
    static ServiceController<MyService> start(int energy, int reminder) {
        // Everything below must exist before the service is created and started on the last line,
        // so the package is installed and the preferences are written first.
        Context context = RuntimeEnvironment.getApplication();
        PackageInfo game = new PackageInfo();
        game.packageName = GAME;
        game.applicationInfo = new ApplicationInfo();
        game.applicationInfo.packageName = GAME;
        // The energy-push test expects the push icon to equal this value.
        game.applicationInfo.icon = android.R.drawable.star_on;
        // The shadow package manager makes the package resolvable. The MAIN/LAUNCHER filter on
        // GAME.Main gives it a launchable activity, whose package the tests read back from each
        // push's tap intent.
        ShadowPackageManager packages = shadowOf(context.getPackageManager());
        packages.installPackage(game);
        ComponentName main = new ComponentName(GAME, GAME + ".Main");
        packages.addActivityIfNotPresent(main);
        IntentFilter launcher = new IntentFilter(Intent.ACTION_MAIN);
        launcher.addCategory(Intent.CATEGORY_LAUNCHER);
        packages.addIntentFilterForActivity(main, launcher);
        // commit writes synchronously, so both values are stored before the service is built. The
        // tests' one-second steps of 1000 and 1 show that TimeInMilis holds milliseconds and
        // ReminderCallDuration holds seconds.
        context.getSharedPreferences("TimeToNotify", Context.MODE_PRIVATE).edit()
                .putInt("TimeInMilis", energy).putInt("ReminderCallDuration", reminder).commit();
        // Creates the service and delivers one start command with flags 0 and start id 1.
        return Robolectric.buildService(MyService.class).create().startCommand(0, 1);
    }

    static void tick() {
        // Runs the main-looper work due within the next second of simulated time; each call is one
        // step of the service's countdown.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
    }

    @Test
    public void run() {
        // System properties set the run. energy and reminder default to 0, and stop defaults to
        // -1, which the second counter (starting at 1) never equals, so without it the loop ends
        // only when the service stops itself.
        int stop = Integer.getInteger("stop", -1);
        MyService service = start(Integer.getInteger("energy", 0), Integer.getInteger("reminder", 0)).get();
        NotificationManager notifications = service.getSystemService(NotificationManager.class);
        int second = 0;
        while (!shadowOf(service).isStoppedBySelf()) {
            tick();
            second++;
            for (StatusBarNotification push : notifications.getActiveNotifications()) {
                Notification n = push.getNotification();
                System.out.println("second " + second + ": push " + push.getId() + " \""
                        + n.extras.getCharSequence(Notification.EXTRA_TITLE) + "\" \""
                        + n.extras.getCharSequence(Notification.EXTRA_TEXT) + "\", tap opens "
                        + shadowOf(n.contentIntent).getSavedIntent().getComponent().getPackageName());
            }
            // Clearing after printing makes each push show only on the second it was posted
            // instead of on every later second.
            notifications.cancelAll();
            if (second == stop) {
                // Raises the service's static stop flag; the stop-request test expects the service
                // to stop itself on the next tick without posting a push.
                MyService.StopService = true;
            }
        }
        SharedPreferences saved = service.getSharedPreferences("TimeToNotify", Context.MODE_PRIVATE);
        System.out.println("second " + second + ": service stopped; TimeInMilis=" + saved.getInt("TimeInMilis", 0)
                + " ReminderCallDuration=" + saved.getInt("ReminderCallDuration", 0));
    }
}
