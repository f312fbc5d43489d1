/*
 * Checks MyService's one-second countdown through HostExample's start and tick. Each test seeds
 * energy milliseconds and reminder seconds, steps simulated time, and then asserts three things:
 * the values saved in TimeToNotify, the pushes with id 1 (energy) and 2 (reminder), and whether
 * the service stopped itself. start sets the fields, so every test calls it before any helper that
 * reads them.
 */
package com.melviren.fuelPushManager;

import static com.melviren.fuelPushManager.HostExample.tick;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.Service;
import android.content.Context;
import android.content.SharedPreferences;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;

@RunWith(RobolectricTestRunner.class)
public class MyServiceTest {
    private MyService service;
    private NotificationManager notifications;

    /**
     * Returns the controller for the test that later destroys the first instance.
     */
    private ServiceController<MyService> start(int energy, int reminder) {
        ServiceController<MyService> controller = HostExample.start(energy, reminder);
        service = controller.get();
        notifications = service.getSystemService(NotificationManager.class);
        return controller;
    }

    private void assertSaved(int energy, int reminder) {
        SharedPreferences saved = service.getSharedPreferences("TimeToNotify", Context.MODE_PRIVATE);
        // The default 7 matches no asserted value, so a missing key fails instead of passing as 0
        // in the stop-request test.
        assertEquals(energy, saved.getInt("TimeInMilis", 7));
        assertEquals(reminder, saved.getInt("ReminderCallDuration", 7));
    }

    private Notification push(int id) {
        // Returns null unless a notification with this id is active, which is how the tests check
        // that a push has not come or has not come back.
        return shadowOf(notifications).getNotification(id);
    }

    private boolean stopped() {
        return shadowOf(service).isStoppedBySelf();
    }

    @Test
    public void countsDownAndSavesBothValuesEachSecond() {
        // Each tick takes 1000 off the energy and 1 off the reminder: 5000,10 gives 4000,9, then
        // 3000,8.
        start(5000, 10);
        tick();
        assertSaved(4000, 9);
        tick();
        assertSaved(3000, 8);
    }

    @Test
    public void energyPushComesOnceOnTheTickBelowZero() {
        // Two ticks give 1500 and then 500, still with no push; the third tick gives -500, the
        // first value below zero.
        start(2500, 100);
        tick();
        tick();
        assertNull(push(1));
        tick();
        Notification energy = push(1);
        assertEquals("Your Energy is Full", energy.extras.getCharSequence(Notification.EXTRA_TITLE));
        assertEquals("Its time to kill the Spiders.", energy.extras.getCharSequence(Notification.EXTRA_TEXT));
        assertEquals(android.R.drawable.star_on, energy.icon);
        assertEquals(HostExample.GAME, shadowOf(energy.contentIntent).getSavedIntent().getComponent().getPackageName());
        // Only the auto-cancel bit is required, while defaults must be exactly sound plus vibrate.
        assertEquals(Notification.FLAG_AUTO_CANCEL, energy.flags & Notification.FLAG_AUTO_CANCEL);
        assertEquals(Notification.DEFAULT_SOUND | Notification.DEFAULT_VIBRATE, energy.defaults);
        // The reminder is at 97 here, far from firing.
        assertNull(push(2));
        notifications.cancelAll();
        // After clearing, the tick to -1500 must not post the energy push again.
        tick();
        assertNull(push(1));
    }

    @Test
    public void reminderPushComesOnceWhenItReachesMinusOne() {
        // Reminder 2 counts to 1 and 0 without a push and fires at -1 on the third tick. Energy
        // stays at 97000 or above, so push 1 must not appear.
        start(100000, 2);
        tick();
        tick();
        assertNull(push(2));
        tick();
        assertEquals("Get back Soldier", push(2).extras.getCharSequence(Notification.EXTRA_TITLE));
        assertNull(push(1));
        notifications.cancelAll();
        tick();
        assertNull(push(2));
    }

    @Test
    public void stopsItselfOnlyOnceBothWindowsHavePassed() {
        // Energy falls below zero on the first tick and the reminder reaches -1 on the third, yet
        // the service keeps running until the fourth tick, at -4000,-2.
        start(0, 2);
        for (int second = 1; second <= 3; second++) {
            tick();
            assertFalse(stopped());
        }
        tick();
        assertTrue(stopped());
        // A tick after stopping leaves the saved values unchanged, so the countdown has ended.
        tick();
        assertSaved(-4000, -2);
    }

    @Test
    public void stopRequestZeroesBothValuesAndStopsWithoutPush() {
        // The first tick takes 1000,1 to 0,0. Without the flag, the next tick would reach -1000
        // and -1, where both pushes fire, so no push and unchanged values show the request acted
        // first.
        start(1000, 1);
        tick();
        MyService.StopService = true;
        tick();
        assertTrue(stopped());
        assertSaved(0, 0);
        assertNull(push(1));
        assertNull(push(2));
    }

    @Test
    public void recreatedServiceResumesFromTheSavedValues() {
        ServiceController<MyService> first = start(5000, 10);
        // A direct call with a null intent must still return START_STICKY.
        assertEquals(Service.START_STICKY, service.onStartCommand(null, 0, 2));
        tick();
        tick();
        // Two ticks have saved 3000,8. The first instance is destroyed and its timer stopped so
        // that only the new instance counts from here.
        first.destroy();
        service.stopTimer();
        // The flag is raised before the new instance is created, yet the test expects that
        // instance to count down.
        MyService.StopService = true;
        service = Robolectric.buildService(MyService.class).create().get();
        tick();
        // One tick from the saved 3000,8 gives 2000,7, so the new instance resumed from
        // preferences rather than from the values start seeded.
        assertSaved(2000, 7);
    }
}
