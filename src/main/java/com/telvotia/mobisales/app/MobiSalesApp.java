/*
 * Application subclass that, when the process starts, keeps the application Context in a static
 * field and schedules PlaceOrderService to run again and again through AlarmManager. Each init
 * method only calls init on one singleton manager. Nothing in this class calls those methods, so
 * the caller decides when each manager is set up. getAppContext returns null until onCreate has
 * run.
 */
package com.telvotia.mobisales.app;

import android.app.AlarmManager;
import android.app.Application;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;

import com.telvotia.mobisales.managers.ApplicationManager;
import com.telvotia.mobisales.managers.CustomerManager;
import com.telvotia.mobisales.managers.OrderManager;
import com.telvotia.mobisales.managers.ProductsManager;
import com.telvotia.mobisales.services.PlaceOrderService;

import java.util.Calendar;

public class MobiSalesApp extends Application {

    private static Context context;

    public void onCreate() {
        super.onCreate();
        // Kept in a static field so code that has no Context of its own can reach one through
        // getAppContext; the application context lasts as long as the process.
        MobiSalesApp.context = getApplicationContext();
        startAppService();
    }

    public static Context getAppContext() {
        return (MobiSalesApp.context);
    }

    private String TAG = this.getClass().getSimpleName();

    public void initApplicationManager() {
        ApplicationManager.getInstance().init();
    }

    /**
     * Initializes Customer Manager
     */
    public synchronized void initCustomerManager() {
        CustomerManager.getInstance().init();
    }

    public synchronized void initProductsManager() {
        ProductsManager.getInstance().init();
    }

    public synchronized void initOrderManager() {
        OrderManager.getInstance().init();
    }

    private void startAppService() {
        Calendar cal = Calendar.getInstance();
        Intent intent = new Intent(this, PlaceOrderService.class);
        // Request code 0 with flags 0 means a later call with an equal Intent gets back a matching
        // PendingIntent, not a separate one.
        PendingIntent pintent = PendingIntent.getService(this, 0,
                intent, 0);

        // RTC_WAKEUP counts wall-clock time and wakes the device; the start time is the current
        // time from cal, so the first run is due at once.
        AlarmManager alarm = (AlarmManager) getSystemService(Context.ALARM_SERVICE);
        // Start every 10 seconds
        alarm.setRepeating(AlarmManager.RTC_WAKEUP, cal.getTimeInMillis(),
                10 * 1000, pintent);
    }
}
