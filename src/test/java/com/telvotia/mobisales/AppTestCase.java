package com.telvotia.mobisales;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.NetworkInfo.DetailedState;
import android.os.AsyncTask;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import com.telvotia.mobisales.app.MobiSalesApp;
import com.telvotia.mobisales.managers.ApplicationManager;
import com.telvotia.mobisales.managers.CustomerManager;
import com.telvotia.mobisales.managers.OrderManager;
import com.telvotia.mobisales.managers.ProductsManager;
import com.telvotia.mobisales.uitility.Global;
import com.telvotia.mobisales.uitility.Prefs;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowToast;

import java.lang.reflect.Field;
import java.util.concurrent.FutureTask;
import java.util.concurrent.TimeUnit;

import erpserver.ErpServer;

/**
 * Base of the job tests: the ERP server stand-in runs in this JVM on the port of
 * R.string.server_port, and each test starts from an empty cache and no signed-in user.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestCase {

    protected static ErpServer server;

    @BeforeClass
    public static void startServer() throws Exception {
        // The port is the app's R.string.server_port; another test run holding it is waited for.
        for (int tries = 0; server == null; tries++) {
            try {
                server = ErpServer.start(8069, "stubs/erp-server/erpserver/seed.txt");
            } catch (java.net.BindException busy) {
                if (tries == 300) throw busy;
                Thread.sleep(1000);
            }
        }
    }

    @Before
    public void cleanState() throws Exception {
        // Robolectric makes a new Application for each test; in the app's one process these
        // contexts, taken once at class load, are that process's application.
        for (Class<?> owner : new Class<?>[] {Global.class, OrderManager.class}) {
            Field context = owner.getDeclaredField("context");
            context.setAccessible(true);
            context.set(null, app());
        }
        for (Field field : Global.class.getFields()) {
            if (field.getName().startsWith("LIST_") || field.getName().equals("ORDER_CONFIRMATION_LIST")) {
                Global.removeFile((String) field.get(null));
            }
        }
        Prefs.clear(app());
        CustomerManager.getInstance().setCurrent_customer_id(-1);
        OrderManager.getInstance().placeOrderCusId = -1;
        OrderManager.getInstance().placeOrderCusName = null;
    }

    protected static Context app() {
        return MobiSalesApp.getAppContext();
    }

    /** The server settings LoginActivity stores once it finds the configured database. */
    protected static void storeServerSettings() {
        Prefs.addKey(app(), "ServerAddress", "http://127.0.0.1:8069/xmlrpc/");
        Prefs.addKey(app(), "DatabaseName", "mobisales");
    }

    /** Signs the stand-in's sales user in as LoginActivity does, and loads the managers. */
    protected static void signIn() {
        storeServerSettings();
        Prefs.addKey(app(), "UserId", 2);
        Prefs.addKey(app(), "Password", "sales123");
        Prefs.addKey(app(), "Name", "sales");
        Prefs.addKey(app(), "IsUserLoggedIn", true);
        MobiSalesApp application = (MobiSalesApp) app();
        application.initApplicationManager();
        application.initCustomerManager();
        application.initProductsManager();
        application.initOrderManager();
    }

    protected static void setOnline(boolean online) {
        ConnectivityManager cm = (ConnectivityManager) app().getSystemService(Context.CONNECTIVITY_SERVICE);
        shadowOf(cm).setActiveNetworkInfo(online ? ShadowNetworkInfo.newInstance(DetailedState.CONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED) : null);
    }

    /** Waits for the AsyncTasks started so far, then runs what they posted to the main thread. */
    protected static void settle() throws Exception {
        for (int i = 0; i < 4; i++) {
            FutureTask<Void> marker = new FutureTask<Void>(() -> null);
            AsyncTask.SERIAL_EXECUTOR.execute(marker);
            marker.get(30, TimeUnit.SECONDS);
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    protected static <T extends Activity> T launch(Class<T> type, Intent intent) throws Exception {
        ActivityController<T> controller = Robolectric.buildActivity(type, intent).setup();
        settle();
        return controller.get();
    }

    /** The activity that the given one started last, as Android would launch it. */
    protected static Intent nextStarted(Activity activity) {
        return shadowOf(activity).getNextStartedActivity();
    }

    protected static String toastText() {
        Toast toast = ShadowToast.getLatestToast();
        return toast == null ? null
                : ((TextView) toast.getView().findViewById(R.id.txtToastMessage)).getText().toString();
    }

    protected static String text(View root, int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }
}
