/*
 * Drives the customer screens through MainFragmentActivity and checks them against the ERP
 * server's records. It covers the customer list with its city spinner and search, and customer
 * detail with call, mail and place-order actions. It also covers the add-customer dialog with its
 * validation and offline closing, order history over preset and custom date ranges, and picking a
 * customer from the cart. Private helpers read rows from the screen's list by text view id, tap
 * rows, select spinner positions, and build the expected history titles from the server's
 * sale.order records. A list assertion therefore compares what the screen drew with what the
 * server holds. Most tests sign in first and use the inherited settle so posted work finishes
 * before asserting.
 */
package com.telvotia.mobisales.fragments;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.support.v4.app.DialogFragment;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Spinner;

import com.telvotia.mobisales.AppTestCase;
import com.telvotia.mobisales.R;
import com.telvotia.mobisales.activities.MainFragmentActivity;
import com.telvotia.mobisales.app.MobiSalesApp;
import com.telvotia.mobisales.managers.CustomerManager;
import com.telvotia.mobisales.managers.OrderManager;
import com.telvotia.mobisales.uitility.Prefs;

import org.junit.Test;
import org.robolectric.android.controller.ActivityController;

import java.lang.reflect.Field;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import erpserver.ErpServer;

/** Customers, customer detail, add customer, order history, customer picker. */
public class CustomerJobsTest extends AppTestCase {

    /**
     * Parses the month/day/year text that the history date fields show; serverOrders converts it
     * from this form.
     */
    private static final SimpleDateFormat MDY = new SimpleDateFormat("MM/dd/yyyy");

    /** A text of each row of the screen's list, as drawn. */
    private static List<String> rows(View screen, int textId) {
        ListView list = (ListView) screen.findViewById(R.id.newOrderListView);
        List<String> texts = new ArrayList<>();
        // Each row is built through the adapter's getView with no recycled view, so rows off
        // screen are included, in the adapter's order.
        for (int i = 0; i < list.getAdapter().getCount(); i++)
            texts.add(text(list.getAdapter().getView(i, null, list), textId));
        return texts;
    }

    private static void select(View screen, int position) throws Exception {
        ((Spinner) screen.findViewById(R.id.spnNewOrder)).setSelection(position);
        settle();
    }

    private static void tap(View screen, String customer) throws Exception {
        ListView list = (ListView) screen.findViewById(R.id.newOrderListView);
        // The row is found by its name text, so the name must be listed; the row index is passed
        // as both position and id.
        int row = rows(screen, R.id.txtProductName).indexOf(customer);
        list.performItemClick(null, row, row);
        settle();
    }

    private static Dialog dialog(MainFragmentActivity activity, String tag) {
        // The dialog fragment is looked up by tag, so a dialog restored after recreation is found
        // too.
        return ((DialogFragment) activity.getSupportFragmentManager().findFragmentByTag(tag)).getDialog();
    }

    /** Taps "+" in the action bar and returns the add-customer dialog it opens. */
    private static Dialog openAddCustomer(MainFragmentActivity activity) {
        activity.findViewById(R.id.btnAddNew).performClick();
        // Runs the posted work so the dialog fragment is added before it is looked up.
        shadowOf(Looper.getMainLooper()).idle();
        return dialog(activity, "addCustomer");
    }

    /** Titles of the stand-in's orders of the sales user for the partner, dated from..to. */
    private static List<String> serverOrders(int partner, String from, String to, String customer) throws Exception {
        SimpleDateFormat ymd = new SimpleDateFormat("yyyy-MM-dd");
        // Converts the field text to yyyy-MM-dd, the form date_order holds, in which string order
        // equals date order. This lets compareTo below act as an inclusive date range check.
        from = ymd.format(MDY.parse(from));
        to = ymd.format(MDY.parse(to));
        List<String> titles = new ArrayList<>();
        for (Map<String, Object> rec : server.records("sale.order")) {
            String date = (String) rec.get("date_order");
            // Keeps orders of the given partner placed by user 2. The title copies the screen's
            // "name - customer" row text.
            if (Integer.valueOf(partner).equals(rec.get("partner_id")) && Integer.valueOf(2).equals(rec.get("user_id"))
                    && date.compareTo(from) >= 0 && date.compareTo(to) <= 0)
                titles.add(rec.get("name") + " - " + customer);
        }
        return titles;
    }

    /** Home: Customers, City Distributors, View History. */
    private static MainFragmentActivity history() throws Exception {
        // City Distributors is partner 3, which assertListsItsRange and the history tests rely on.
        MainFragmentActivity activity = openFromHome(R.id.btnCustomers);
        tap(screen(activity), "City Distributors");
        screen(activity).findViewById(R.id.btnViewHistory).performClick();
        settle();
        return activity;
    }

    /** The rows are the stand-in's orders in the range the date fields show. */
    private static void assertListsItsRange(View history) throws Exception {
        // The range is read back from the date fields, so the check holds for whichever period is
        // selected.
        assertEquals(serverOrders(3, text(history, R.id.editStartDate), text(history, R.id.editEndDate),
                "City Distributors"), rows(history, R.id.txtOrderTitle));
    }

    @Test
    public void customersAreListedAndFilteredByCityAndSearch() throws Exception {
        signIn();
        MainFragmentActivity activity = openFromHome(R.id.btnCustomers);
        View screen = screen(activity);
        assertEquals(Arrays.asList("Alpha Traders", "Bright Stores", "City Distributors", "Delta Mart"),
                rows(screen, R.id.txtProductName));
        // The street text of each row carries the city, in the same order as the names.
        assertEquals(Arrays.asList("Pune", "Pune", "Nashik", "Mumbai"), rows(screen, R.id.txtStreet));
        Spinner cities = (Spinner) screen.findViewById(R.id.spnNewOrder);
        List<String> names = new ArrayList<>();
        for (int i = 0; i < cities.getCount(); i++) names.add((String) cities.getItemAtPosition(i));
        // The spinner offers All and then the distinct cities in alphabetical order, so position 3
        // is Pune.
        assertEquals(Arrays.asList("All", "Mumbai", "Nashik", "Pune"), names);
        assertEquals("Showing 4 of 4", text(screen, R.id.txtShowing));

        // Pune keeps Alpha Traders and Bright Stores, and the count line shows matches out of the
        // total.
        select(screen, 3);
        assertEquals(Arrays.asList("Alpha Traders", "Bright Stores"), rows(screen, R.id.txtProductName));
        assertEquals("Showing 2 of 4", text(screen, R.id.txtShowing));

        // The spinner goes back to All before searching, so only the search filters.
        select(screen, 0);
        ((EditText) screen.findViewById(R.id.editInputSearch)).setText("ST");
        // The filter is awaited rather than settled. Upper-case "ST" matches "Stores" and
        // "Distributors", so the match ignores case.
        waitUntil(() -> rows(screen, R.id.txtProductName).size() == 2);
        assertEquals(Arrays.asList("Bright Stores", "City Distributors"), rows(screen, R.id.txtProductName));
        assertEquals("Showing 2 of 4", text(screen, R.id.txtShowing));
        ((EditText) screen.findViewById(R.id.editInputSearch)).setText("S");
        // Widening the search to "S" also matches "Traders" but still not Delta Mart.
        waitUntil(() -> rows(screen, R.id.txtProductName).size() == 3);
        assertEquals(Arrays.asList("Alpha Traders", "Bright Stores", "City Distributors"), rows(screen, R.id.txtProductName));
    }

    @Test
    public void customersComeFromTheSavedListWhenTheServerFails() throws Exception {
        signIn();
        // Nothing listens on port 1 of the loopback address, so the device counts as online but
        // every request fails.
        Prefs.addKey(app(), "ServerAddress", "http://127.0.0.1:1/xmlrpc/"); // online, but no server answers
        ((MobiSalesApp) app()).initCustomerManager();
        assertEquals("Showing 4 of 4", text(screen(openFromHome(R.id.btnCustomers)), R.id.txtShowing));
    }

    @Test
    public void customerDetailShowsTheCustomerAndTodaysOrders() throws Exception {
        signIn();
        // Alpha Traders is partner 1. It gets one order today and one yesterday, and only today's
        // count belongs on the View History button.
        createOrder(1, 0);
        createOrder(1, -1);
        // Counts today's server orders for the partner rather than assuming 1. The customer text
        // is empty because only the size is used.
        int today = serverOrders(1, monthDayYear(daysFromToday(0)), monthDayYear(daysFromToday(0)), "").size();
        MainFragmentActivity activity = openFromHome(R.id.btnCustomers);
        tap(screen(activity), "Alpha Traders");
        View detail = screen(activity);
        assertEquals("Alpha Traders", text(detail, R.id.txtName));
        assertEquals("9800000001", text(detail, R.id.txtCallNumber));
        // The address joins the street and the city with a newline.
        assertEquals("12 Market Road\nPune", text(detail, R.id.txtAddress));
        assertEquals("alpha@example.com", text(detail, R.id.txtEmail));
        assertEquals("View History (" + today + ")", text(detail, R.id.btnViewHistory));
        detail.findViewById(R.id.imgCall).performClick();
        // The call icon starts an ACTION_CALL intent whose tel: URI holds the mobile number.
        Intent call = nextStarted(activity);
        assertEquals(Intent.ACTION_CALL, call.getAction());
        assertEquals("tel:9800000001", call.getDataString());

        activity.onBackPressed(); // Delta Mart has no email
        settle();
        tap(screen(activity), "Delta Mart");
        screen(activity).findViewById(R.id.imgMail).performClick();
        assertEquals(activity.getString(R.string.data_unavailable), toastText());

        screen(activity).findViewById(R.id.btnPlaceOrder).performClick(); // an order for this customer
        settle();
        assertTrue(activity.getSupportFragmentManager().findFragmentById(R.id.fragmentContent)
                instanceof ProductListFragment);
        // Place Order stores Delta Mart, id 4, as the order's customer in OrderManager and opens
        // the product list.
        assertEquals(4, OrderManager.getInstance().placeOrderCusId);
        assertEquals("Delta Mart", OrderManager.getInstance().placeOrderCusName);
    }

    @Test
    public void addedCustomerIsCreatedOnTheServerAndListed() throws Exception {
        signIn();
        // Its own stand-in, so other tests keep counting 4 companies
        ErpServer own = null;
        // Tries ports upward from 8070 until one is free. A busy port makes start throw
        // BindException, and ServerAddress is set only after a start succeeds.
        for (int port = 8070; own == null; port++) {
            try {
                own = ErpServer.start(port, "stubs/erp-server/erpserver/seed.txt");
                Prefs.addKey(app(), "ServerAddress", "http://127.0.0.1:" + port + "/xmlrpc/");
            } catch (java.net.BindException busy) { // next port
            }
        }
        try {
            MainFragmentActivity activity = openFromHome(R.id.btnCustomers);
            Dialog dialog = openAddCustomer(activity);
            // Shop name, contact name, number and area are all filled, since the picker test shows
            // empty ones are refused.
            type(dialog, R.id.edtTxtShopName, "Echo Foods");
            type(dialog, R.id.edtTxtContactName, "Neha Joshi");
            type(dialog, R.id.edtTxtContactNumber, "9800000009");
            type(dialog, R.id.edtTxtArea, "Goa");
            type(dialog, R.id.edtTxtEmailAddress, "echo@example.com");
            dialog.findViewById(R.id.btnDone).performClick();
            settle();
            List<Map<String, Object>> partners = own.records("res.partner");
            // The last partner record is the one the dialog created.
            Map<String, Object> added = partners.get(partners.size() - 1);
            assertEquals("Echo Foods", added.get("name"));
            assertEquals("Neha Joshi", added.get("x_contact_person_name"));
            assertEquals("9800000009", added.get("mobile"));
            assertEquals("Goa", added.get("city"));
            // After a successful create, the dialog closes and the list is reloaded with the new
            // customer.
            assertFalse(dialog.isShowing());
            assertTrue(rows(screen(activity), R.id.txtProductName).contains("Echo Foods"));
        } finally {
            // own is never null here, because the loop exits only after a successful start.
            own.stop();
        }
    }

    @Test
    public void pickedAreaFillsTheFieldAndAnOfflineAddClosesAfterTheScreenStops() throws Exception {
        signIn();
        // A controller is used so the test can drive the activity's lifecycle itself.
        ActivityController<MainFragmentActivity> c = buildFragment("customersFragment");
        Dialog dialog = openAddCustomer(c.get());
        Spinner areas = (Spinner) dialog.findViewById(R.id.spnArea);
        int first = 0;
        while (areas.getItemAtPosition(first).toString().isEmpty()) first++;
        areas.setSelection(first);
        shadowOf(Looper.getMainLooper()).idle();
        // Choosing an area copies its text into the area field.
        assertEquals(areas.getItemAtPosition(first), ((EditText) dialog.findViewById(R.id.edtTxtArea)).getText().toString());

        // Offline, Done cannot reach the server. The dialog must still close even though the
        // activity is paused, stopped and has saved its state before the posted work runs.
        setOnline(false);
        type(dialog, R.id.edtTxtShopName, "Echo Foods");
        type(dialog, R.id.edtTxtContactName, "Neha Joshi");
        type(dialog, R.id.edtTxtContactNumber, "9800000009");
        dialog.findViewById(R.id.btnDone).performClick();
        c.pause().stop().saveInstanceState(new android.os.Bundle()); // user leaves the app
        settle();
        assertFalse(dialog.isShowing());
    }

    @Test
    public void customerScreenWithoutTheManagersListSearchesAndRefreshes() throws Exception {
        signIn();
        // The private customerlist field is reached by reflection so it can be cleared and put
        // back.
        Field list = CustomerManager.class.getDeclaredField("customerlist");
        list.setAccessible(true);
        Object loaded = list.get(CustomerManager.getInstance());
        list.set(CustomerManager.getInstance(), null); // a process restored straight into this screen
        try {
            // Opens the customer fragment directly, without passing through Home.
            MainFragmentActivity activity = openFragment("customersFragment");
            EditText search = (EditText) screen(activity).findViewById(R.id.editInputSearch);
            // Typing and then clearing runs the search both ways with no list. Neither may fail,
            // and the count stays at zero.
            search.setText("a");
            search.setText("");
            settle();
            assertEquals("Showing 0 of 0", text(screen(activity), R.id.txtShowing));
            // Cancelling the add dialog must leave the list empty rather than failing.
            openAddCustomer(activity).cancel();
            settle();
            assertTrue(rows(screen(activity), R.id.txtProductName).isEmpty());
        } finally {
            // Puts the list back even when an assertion fails, so the manager is left as sign-in
            // loaded it.
            list.set(CustomerManager.getInstance(), loaded);
        }
    }

    @Test
    public void addDialogAndCustomerDetailAreShownAgainWhenTheScreenIsRecreated() throws Exception {
        signIn();
        ActivityController<MainFragmentActivity> c = buildFragment("customersFragment");
        c.get().findViewById(R.id.btnAddNew).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // Recreation destroys and rebuilds the activity. The add-customer dialog fragment comes
        // back under its tag and shows again.
        c.recreate();
        settle();
        Dialog dialog = dialog(c.get(), "addCustomer");
        assertTrue(dialog.isShowing());
        dialog.cancel();
        settle();

        tap(screen(c.get()), "Alpha Traders");
        c.recreate();
        settle();
        // Looked up through the new activity's decor view, because the old screen's views belong
        // to the destroyed activity.
        assertEquals("Alpha Traders", text(c.get().getWindow().getDecorView(), R.id.txtName));
    }

    @Test
    public void addCustomerFromThePickerRefusesMissingOrBadFields() throws Exception {
        signIn();
        // The picker is opened from the cart's select-customer icon, and its + opens the same
        // add-customer dialog.
        MainFragmentActivity activity = openFromHome(R.id.btnCart);
        screen(activity).findViewById(R.id.imgSelectCustomer).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        Dialog dialog = openAddCustomer(activity);
        // Counted first, so the last assertion shows that no refused form reached the server.
        int partners = server.records("res.partner").size();
        dialog.findViewById(R.id.btnDone).performClick();
        assertEquals(activity.getString(R.string.enter_shop_name), error(dialog, R.id.edtTxtShopName));
        assertEquals(activity.getString(R.string.enter_contact_name), error(dialog, R.id.edtTxtContactName));
        assertEquals(activity.getString(R.string.enter_contact_number), error(dialog, R.id.edtTxtContactNumber));
        assertEquals(activity.getString(R.string.enter_area), error(dialog, R.id.edtTxtArea));
        // An 11-digit number and an address with no dot after the @ are both refused with errors.
        type(dialog, R.id.edtTxtContactNumber, "98000000091");
        type(dialog, R.id.edtTxtEmailAddress, "echo@example");
        dialog.findViewById(R.id.btnDone).performClick();
        settle();
        assertEquals("Enter valid number", error(dialog, R.id.edtTxtContactNumber));
        assertEquals(activity.getString(R.string.invalid_email), error(dialog, R.id.edtTxtEmailAddress));
        assertTrue(dialog.isShowing());
        assertEquals(partners, server.records("res.partner").size());
    }

    private static void type(Dialog dialog, int id, String text) {
        ((EditText) dialog.findViewById(id)).setText(text);
    }

    private static String error(Dialog dialog, int id) {
        // String.valueOf turns an unset error into "null", so an unset error never equals a
        // message.
        return String.valueOf(((EditText) dialog.findViewById(id)).getError());
    }

    @Test
    public void orderHistoryListsTheCustomersOrdersOfEachPeriod() throws Exception {
        signIn();
        // Partner 3 orders for today and yesterday, titled as the history rows show them.
        String today = createOrder(3, 0) + " - City Distributors", yesterday = createOrder(3, -1) + " - City Distributors";
        MainFragmentActivity activity = history();
        View history = screen(activity);
        assertTrue(rows(history, R.id.txtOrderTitle).contains(today));
        // The period the screen opens with excludes yesterday, so only today's order is listed.
        assertFalse(rows(history, R.id.txtOrderTitle).contains(yesterday));
        assertListsItsRange(history);
        // Period 1 ends yesterday, so yesterday's order appears there.
        select(history, 1);
        assertEquals(monthDayYear(daysFromToday(-1)), text(history, R.id.editEndDate));
        assertTrue(rows(history, R.id.txtOrderTitle).contains(yesterday));
        // Periods 1 to 3 must each list exactly the server's orders between the dates the fields
        // show.
        for (int period = 1; period < 4; period++) {
            select(history, period);
            assertListsItsRange(history);
        }
        // After period 3 is selected, the start date is the first day of a month.
        assertTrue(text(history, R.id.editStartDate).matches("\\d\\d/01/\\d{4}"));
    }

    @Test
    public void customRangeKeepsTodayAndRefusesReversedOrLongRanges() throws Exception {
        signIn();
        String today = createOrder(3, 0) + " - City Distributors", yesterday = createOrder(3, -1) + " - City Distributors";
        MainFragmentActivity activity = history();
        View history = screen(activity);
        // Position 4 is the custom range, and it starts as today to today.
        select(history, 4);
        assertEquals(monthDayYear(daysFromToday(0)), text(history, R.id.editStartDate));
        assertEquals(monthDayYear(daysFromToday(0)), text(history, R.id.editEndDate));
        assertTrue(rows(history, R.id.txtOrderTitle).contains(today));


        // Moving the start back one day brings yesterday's order into the list alongside today's.
        pickDate(activity, R.id.layerStartDate, daysFromToday(-1));
        assertEquals(monthDayYear(daysFromToday(-1)), text(history, R.id.editStartDate));
        assertTrue(rows(history, R.id.txtOrderTitle).containsAll(Arrays.asList(today, yesterday)));


        // A start after the end, and an end before the start, are both refused with a toast. The
        // fields keep their last valid dates.
        pickDate(activity, R.id.layerStartDate, daysFromToday(1));
        assertEquals("Start date must be less than or equal to end date", toastText());
        pickDate(activity, R.id.layerEndDate, daysFromToday(-2));
        assertEquals("End date must be greater than or equal to start date", toastText());
        assertEquals(monthDayYear(daysFromToday(-1)), text(history, R.id.editStartDate));
        assertEquals(monthDayYear(daysFromToday(0)), text(history, R.id.editEndDate));


        // A start 120 days back exceeds the limit. The start is set to 90 days before today, which
        // is the end date here.
        pickDate(activity, R.id.layerStartDate, daysFromToday(-120));
        assertEquals("Date range limits exceed...", toastText());
        assertEquals(monthDayYear(daysFromToday(-90)), text(history, R.id.editStartDate));
    }

    @Test
    public void pickedCustomerBecomesTheOrdersCustomer() throws Exception {
        signIn();
        // Emptied first so the cart opens with no items.
        OrderManager.getInstance().clearCurrentOrderList();
        MainFragmentActivity activity = openFromHome(R.id.btnCart);
        View cart = screen(activity);
        cart.findViewById(R.id.imgSelectCustomer).performClick();
        settle();
        tap(screen(activity), "Bright Stores");
        // Tapping a customer in the picker sets the current customer id and the saved
        // CustomerName, then returns to the cart, whose billing line shows the name.
        assertEquals(2, CustomerManager.getInstance().getCurrentCustomerId());
        assertEquals("Bright Stores", Prefs.getKey(app(), "CustomerName"));
        // View does not override equals, so this checks the cart is the very same view, not a new
        // one.
        assertEquals(cart, screen(activity));
        assertEquals("Bright Stores", text(cart, R.id.txtBillingName));
    }
}
