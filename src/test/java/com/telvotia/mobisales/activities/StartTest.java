/*
 * Launches the splash screen under three start conditions and checks where it leads. Signed out,
 * it starts the login screen and schedules a repeating alarm for PlaceOrderService. Signed in, it
 * fills the cached customer, product, category and tax lists and starts home. Started with the
 * crash extra, it only finishes. Each test launches through the inherited launch helper and reads
 * the next started intent from the splash activity.
 */
package com.telvotia.mobisales.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.content.Context;
import android.content.Intent;

import com.telvotia.mobisales.AppTestCase;
import com.telvotia.mobisales.services.PlaceOrderService;
import com.telvotia.mobisales.uitility.Global;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlarmManager.ScheduledAlarm;

import java.util.List;

/** The launcher start, logged out and logged in. */
public class StartTest extends AppTestCase {

    @Test
    public void loggedOutStartOpensLogin() throws Exception {
        // No signed-in user is stored before this launch, so the splash takes the signed-out path.
        SplashActivity splash = launch(SplashActivity.class, new Intent());
        Intent next = nextStarted(splash);
        assertNotNull(next);
        assertEquals(LoginActivity.class.getName(), next.getComponent().getClassName());
        AlarmManager alarms = (AlarmManager) app().getSystemService(Context.ALARM_SERVICE);
        ScheduledAlarm alarm = shadowOf(alarms).getNextScheduledAlarm();
        // The alarm repeats every 10 * 1000 ms, ten seconds, and its pending intent targets
        // PlaceOrderService, so queued orders are retried in the background from the first start.
        assertEquals(10 * 1000, alarm.getIntervalMs());
        assertEquals(PlaceOrderService.class.getName(),
                shadowOf(alarm.operation).getSavedIntent().getComponent().getClassName());
    }

    @Test
    public void loggedInStartLoadsDataAndOpensHome() throws Exception {
        // The user is stored before launch so the splash takes the loading path: 4 customers, 5
        // products and 2 categories, all read back from the saved list files below.
        storeSignedInUser();
        SplashActivity splash = launch(SplashActivity.class, new Intent());
        assertEquals(HomeActivity.class.getName(), nextStarted(splash).getComponent().getClassName());
        // The list files were removed before the test, so these come from this start
        assertEquals(4, ((List<?>) Global.readList(Global.LIST_CUSTOMERS)).size());
        assertEquals(5, ((List<?>) Global.readList(Global.LIST_PRODUCT)).size());
        assertEquals(2, ((List<?>) Global.readList(Global.LIST_PRODUCT_CATEGORY)).size());
        assertEquals(2, ((List<?>) Global.readList(Global.LIST_TAXES)).size()); // the sale taxes only
    }

    @Test
    public void restartAfterACrashOnlyFinishes() throws Exception {
        // A true "Exception" extra marks a restart after a crash. The splash must finish and start
        // nothing, so nextStarted gives null.
        SplashActivity splash = launch(SplashActivity.class, new Intent().putExtra("Exception", true));
        assertTrue(splash.isFinishing());
        assertNull(nextStarted(splash));
    }
}
