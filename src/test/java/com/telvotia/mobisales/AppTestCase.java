/*
 * Lays the shared ground for the Robolectric job tests. The ERP server lives in the static server
 * field and is started only while that field is null. Before each test, cleanState points the
 * app's stored contexts at the new Application and wipes cached lists, preferences and current
 * customer and order picks. The helpers store settings and a signed-in user, set connectivity,
 * launch screens and drive clicks and date picks. settle runs the background tasks and main-thread
 * work these trigger, so assertions see finished results. createOrder writes orders straight to
 * the server over XML-RPC.
 */
package com.telvotia.mobisales;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.DatePickerDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.NetworkInfo.DetailedState;
import android.os.AsyncTask;
import android.os.Looper;
import android.support.v4.app.DialogFragment;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import com.telvotia.mobisales.activities.HomeActivity;
import com.telvotia.mobisales.activities.MainFragmentActivity;
import com.telvotia.mobisales.app.MobiSalesApp;
import com.telvotia.mobisales.managers.ApplicationManager;
import com.telvotia.mobisales.managers.CustomerManager;
import com.telvotia.mobisales.managers.OrderManager;
import com.telvotia.mobisales.managers.ProductsManager;
import com.telvotia.mobisales.uitility.Global;
import com.telvotia.mobisales.uitility.Prefs;
import com.telvotia.mobisales.xmlrpc.XMLRPCClient;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowToast;

import java.lang.reflect.Field;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.FutureTask;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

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
            // Only a BindException is retried, once a second for up to 300 tries. Later test
            // classes skip the loop while server stays non-null.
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
            // Each named class must have a static field called context. It is overwritten so code
            // using it reaches this test's Application rather than an earlier one.
            Field context = owner.getDeclaredField("context");
            context.setAccessible(true);
            context.set(null, app());
        }
        // Only public static String fields named LIST_... or ORDER_CONFIRMATION_LIST are taken as
        // cache file names and removed.
        for (Field field : Global.class.getFields()) {
            if (field.getName().startsWith("LIST_") || field.getName().equals("ORDER_CONFIRMATION_LIST")) {
                Global.removeFile((String) field.get(null));
            }
        }
        Prefs.clear(app());
        // The managers come from getInstance and keep state between tests, so their customer and
        // order picks are reset here.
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

    /** Stores the stand-in's sales user as signed in, as LoginActivity does. */
    protected static void storeSignedInUser() {
        storeServerSettings();
        // User 2 with password sales123 matches what executeAsSalesUser sends, so the app and the
        // test helpers act as the same user.
        Prefs.addKey(app(), "UserId", 2);
        Prefs.addKey(app(), "Password", "sales123");
        Prefs.addKey(app(), "Name", "sales");
        Prefs.addKey(app(), "IsUserLoggedIn", true);
    }

    /** Signs the stand-in's sales user in as LoginActivity does, and loads the managers. */
    protected static void signIn() {
        storeSignedInUser();
        MobiSalesApp application = (MobiSalesApp) app();
        application.initApplicationManager();
        application.initCustomerManager();
        application.initProductsManager();
        application.initOrderManager();
    }

    protected static void setOnline(boolean online) {
        ConnectivityManager cm = (ConnectivityManager) app().getSystemService(Context.CONNECTIVITY_SERVICE);
        // Online installs a connected Wi-Fi network as the active one; offline removes it, so
        // NetworkStatus.isConnected returns false.
        shadowOf(cm).setActiveNetworkInfo(online ? ShadowNetworkInfo.newInstance(DetailedState.CONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED) : null);
    }

    /** Waits for the AsyncTasks started so far, then runs what they posted to the main thread. */
    protected static void settle() throws Exception {
        // Four rounds: when a task's result starts or posts another task, the next round catches
        // it, up to four levels deep.
        for (int i = 0; i < 4; i++) {
            FutureTask<Void> marker = new FutureTask<Void>(() -> null);
            // SERIAL_EXECUTOR runs its tasks one at a time in order, so once the marker has run,
            // every task queued there before it has finished. A task that takes longer than 30 s
            // fails with TimeoutException.
            AsyncTask.SERIAL_EXECUTOR.execute(marker);
            marker.get(30, TimeUnit.SECONDS);
            // The main looper then runs what those tasks posted, such as onPostExecute.
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    protected static <T extends Activity> T launch(Class<T> type, Intent intent) throws Exception {
        // setup drives the activity through create, start and resume before settle lets its
        // startup tasks finish.
        ActivityController<T> controller = Robolectric.buildActivity(type, intent).setup();
        settle();
        return controller.get();
    }

    /** The activity that the given one started last, as Android would launch it. */
    protected static Intent nextStarted(Activity activity) {
        // Each returned start is taken off the record, so once every start has been read, the call
        // gives null.
        return shadowOf(activity).getNextStartedActivity();
    }

    protected static String toastText() {
        Toast toast = ShadowToast.getLatestToast();
        // Returns null when no toast has been shown. Otherwise the text is read from the custom
        // toast layout's txtToastMessage view.
        return toast == null ? null
                : ((TextView) toast.getView().findViewById(R.id.txtToastMessage)).getText().toString();
    }

    protected static String text(View root, int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }

    /** Clicks one of Home's buttons and launches the activity it starts, as Android would. */
    @SuppressWarnings("unchecked")
    protected static <T extends Activity> T openFromHome(int homeButton) throws Exception {
        HomeActivity home = launch(HomeActivity.class, new Intent());
        // The click only records the start; launching the recorded intent is what creates the next
        // activity.
        home.findViewById(homeButton).performClick();
        Intent next = nextStarted(home);
        return (T) launch(Class.forName(next.getComponent().getClassName()).asSubclass(Activity.class), next);
    }

    /** Launches MainFragmentActivity with the "fragmentName" extra, as HomeActivity does. */
    protected static MainFragmentActivity openFragment(String fragmentName) throws Exception {
        return launch(MainFragmentActivity.class, new Intent(app(), MainFragmentActivity.class)
                .putExtra("fragmentName", fragmentName));
    }

    /** As openFragment, keeping the controller, so a test can recreate or stop the activity. */
    protected static ActivityController<MainFragmentActivity> buildFragment(String fragmentName) throws Exception {
        ActivityController<MainFragmentActivity> controller = Robolectric.buildActivity(MainFragmentActivity.class,
                new Intent(app(), MainFragmentActivity.class).putExtra("fragmentName", fragmentName)).setup();
        settle();
        return controller;
    }

    /** The view of the screen shown last. */
    protected static View screen(MainFragmentActivity activity) {
        // Looks up whatever fragment now sits in R.id.fragmentContent, so after a screen change it
        // returns the new screen's view.
        return activity.getSupportFragmentManager().findFragmentById(R.id.fragmentContent).getView();
    }

    /** Today moved by the given number of days (negative: days ago). */
    protected static Calendar daysFromToday(int days) {
        return daysFrom(Calendar.getInstance(), days);
    }

    /** The given day moved by the given number of days. */
    protected static Calendar daysFrom(Calendar day, int days) {
        // Cloned so the caller's Calendar is left unchanged. add rolls across month and year ends,
        // so one day after the 31st of a 31-day month is the 1st of the next.
        Calendar moved = (Calendar) day.clone();
        moved.add(Calendar.DATE, days);
        return moved;
    }

    /** The day as the app's date fields show it and the stand-in takes it: MM/dd/yyyy. */
    protected static String monthDayYear(Calendar day) {
        return new SimpleDateFormat("MM/dd/yyyy").format(day.getTime());
    }

    /** Opens the date picker of a date layer of the shown screen, sets the date and presses OK. */
    protected static void pickDate(MainFragmentActivity activity, int dateLayer, Calendar date) throws Exception {
        // The click opens the picker, and the main looper must run before the dialog fragment
        // tagged datePicker can be found.
        screen(activity).findViewById(dateLayer).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        DatePickerDialog picker = (DatePickerDialog) ((DialogFragment) activity.getSupportFragmentManager()
                .findFragmentByTag("datePicker")).getDialog();
        picker.updateDate(date.get(Calendar.YEAR), date.get(Calendar.MONTH), date.get(Calendar.DAY_OF_MONTH));
        // OK delivers the date through DatePickerFragment.onDateSet as MM/dd/yyyy, and settle then
        // waits for any reload it starts.
        picker.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        settle();
    }

    /** Idles the main looper until the condition holds, for up to 5 s; returns whether it holds. */
    protected static boolean waitUntil(BooleanSupplier condition) throws Exception {
        // Checks every 10 ms for up to 500 rounds. The last check decides the result, so a
        // condition met on the final idle still counts.
        for (int i = 0; i < 500 && !condition.getAsBoolean(); i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
        return condition.getAsBoolean();
    }

    /**
     * Creates a sale.order of the sales user on the stand-in over XML-RPC, dated today plus dayOffset;
     * each line is {product, quantity, price}, taxed 5%. Returns the order's name.
     */
    protected static String createOrder(int partner, int dayOffset, Object[]... lines) throws Exception {
        Map<String, Object> order = new HashMap<>();
        order.put("partner_id", partner);
        order.put("date_order", monthDayYear(daysFromToday(dayOffset)));
        order.put("name", "/");
        Object id = executeAsSalesUser("sale.order", "create", order);
        for (Object[] line : lines) {
            Map<String, Object> values = new HashMap<>();
            values.put("order_id", id);
            values.put("product_id", line[0]);
            values.put("product_uom_qty", line[1]);
            values.put("price_unit", line[2]);
            // The triple 6, 0, [1] sets the line's taxes to exactly tax 1; nested Object arrays go
            // out as XML-RPC arrays.
            values.put("tax_id", new Object[] {new Object[] {6, 0, new Object[] {1}}});
            executeAsSalesUser("sale.order.line", "create", values);
        }
        // The name is looked up in the server's records by the id that create returned. No match
        // raises an AssertionError carrying that id.
        for (Map<String, Object> record : server.records("sale.order"))
            if (record.get("id").equals(id)) return (String) record.get("name");
        throw new AssertionError(id);
    }

    private static Object executeAsSalesUser(String model, String method, Map<String, Object> values) throws Exception {
        // Calls the object endpoint directly with database mobisales and user 2, without the app's
        // screens or preferences.
        return new XMLRPCClient("http://127.0.0.1:8069/xmlrpc/object").callEx("execute",
                new Object[] {"mobisales", 2, "sales123", model, method, values});
    }
}
