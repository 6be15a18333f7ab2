package com.telvotia.mobisales.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.content.Context;
import android.content.Intent;

import com.telvotia.mobisales.AppTestCase;
import com.telvotia.mobisales.managers.CustomerManager;
import com.telvotia.mobisales.managers.ProductsManager;
import com.telvotia.mobisales.services.PlaceOrderService;
import com.telvotia.mobisales.uitility.Global;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlarmManager.ScheduledAlarm;

import java.util.List;

/** Job 1: the launcher start, logged out and logged in. */
public class StartTest extends AppTestCase {

    @Test
    public void loggedOutStartOpensLogin() throws Exception {
        SplashActivity splash = launch(SplashActivity.class, new Intent());
        Intent next = nextStarted(splash);
        assertNotNull(next);
        assertEquals(LoginActivity.class.getName(), next.getComponent().getClassName());
        AlarmManager alarms = (AlarmManager) app().getSystemService(Context.ALARM_SERVICE);
        ScheduledAlarm alarm = shadowOf(alarms).getNextScheduledAlarm();
        assertEquals(10 * 1000, alarm.getIntervalMs());
        assertEquals(PlaceOrderService.class.getName(),
                shadowOf(alarm.operation).getSavedIntent().getComponent().getClassName());
    }

    @Test
    public void loggedInStartLoadsDataAndOpensHome() throws Exception {
        signIn();
        SplashActivity splash = launch(SplashActivity.class, new Intent());
        assertEquals(HomeActivity.class.getName(), nextStarted(splash).getComponent().getClassName());
        assertEquals(4, CustomerManager.getInstance().getCustomersList().size());
        assertEquals(5, ProductsManager.getInstance().getAllProductItem().size());
        assertFalse(((List<?>) Global.readList(Global.LIST_CUSTOMERS)).isEmpty());
    }
}
