/*
 * Drives the Orders, order detail, My Orders and Reports screens of MainFragmentActivity under
 * Robolectric and checks what they show against orders placed through AppTestCase. Each test signs
 * in, creates its orders with createOrder, opens a screen from a home button and reads views
 * through screen() and text(). createOrder takes a customer and a day offset from today, then
 * lines whose second and third values multiply to the line amount. Period spinners are moved with
 * choose() and custom ranges with pickDate(). Counts the app should show are checked against the
 * ERP server's own sale.order records through countOn().
 */
package com.telvotia.mobisales.fragments;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.support.v4.app.Fragment;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ExpandableListAdapter;
import android.widget.ExpandableListView;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import com.telvotia.mobisales.AppTestCase;
import com.telvotia.mobisales.R;
import com.telvotia.mobisales.activities.MainFragmentActivity;
import com.telvotia.mobisales.adapters.OrdersAdapter;
import com.telvotia.mobisales.entities.ErpSalesOrder;
import com.telvotia.mobisales.uitility.Global;
import com.telvotia.mobisales.uitility.Prefs;

import org.junit.Test;
import org.robolectric.android.controller.ActivityController;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/** Orders, Order detail, My Orders, Reports, and the period rules they rest on. */
public class OrdersJobsTest extends AppTestCase {

    /**
     * Formats dates day first, as the Orders list and detail print them. It uses the default
     * locale, which the comma-locale test changes only inside its own try block.
     */
    private static final SimpleDateFormat DMY = new SimpleDateFormat("dd/MM/yyyy");

    /**
     * Selects a period and lets the screen react. The main looper is idled so that work posted by
     * the selection change runs, then settle() runs before the caller reads any view.
     */
    private static void choose(View root, int spinner, int position) throws Exception {
        ((Spinner) root.findViewById(spinner)).setSelection(position);
        shadowOf(Looper.getMainLooper()).idle();
        settle();
    }

    /** The row of the named order in the Orders list, or null. */
    private static View row(View root, String name) {
        ListView list = (ListView) root.findViewById(R.id.newOrderListView);
        OrdersAdapter adapter = (OrdersAdapter) list.getAdapter();
        // Builds a fresh row from the adapter with no convertView rather than reading laid-out
        // children, so a row is found even if the list was never measured. A null return is how
        // the tests assert that an order falls outside the chosen period.
        for (int i = 0; i < adapter.getCount(); i++)
            if (name.equals(adapter.getItem(i).getOrderName()))
                return adapter.getView(i, null, list);
        return null;
    }

    /** Taps the named order in the Orders list, as a user opens its detail. */
    private static void tapOrder(MainFragmentActivity a, String name) throws Exception {
        ListView list = (ListView) screen(a).findViewById(R.id.newOrderListView);
        OrdersAdapter adapter = (OrdersAdapter) list.getAdapter();
        int pos = 0;
        // The named order must be listed, since this loop stops only on a match.
        while (!name.equals(adapter.getItem(pos).getOrderName()))
            pos++;
        // The position doubles as the row id, and a row built by the adapter serves as the clicked
        // view.
        list.performItemClick(adapter.getView(pos, null, list), pos, pos);
        settle();
    }

    @Test
    public void ordersListsThePeriodsOrdersWithCustomerDateAndTotal() throws Exception {
        signIn();
        String today = createOrder(1, 0, new Object[]{1, 2.0, 45.0});
        String yesterday = createOrder(2, -1, new Object[]{5, 1.0, 40.0});
        String older = createOrder(2, -5, new Object[]{3, 1.0, 20.0});
        MainFragmentActivity a = openFromHome(R.id.btnOrders);
        View root = screen(a);

        // Spinner position 0, the default, shows only today's orders. The 2 x 45.0 line is 90.0
        // and the row shows 94.5, so the listed total includes 5% tax. Yesterday's order is
        // absent.
        View r = row(root, today);
        assertEquals(today + " - Alpha Traders", text(r, R.id.txtOrderTitle));
        assertEquals(DMY.format(daysFromToday(0).getTime()), text(r, R.id.txtOrderDate));
        assertEquals("94.5", text(r, R.id.txtTotalAmount));
        assertNull(row(root, yesterday));

        // Position 1 narrows the list to yesterday and drops today's order.
        choose(root, R.id.spnNewOrder, 1);
        assertEquals(yesterday + " - Bright Stores", text(row(root, yesterday), R.id.txtOrderTitle));
        assertNull(row(root, today));

        // Position 4 is the custom range. Picking five days ago through today brings all three
        // orders in, and yesterday's 1 x 40.0 line shows as 42.0 with the same 5% added.
        choose(root, R.id.spnNewOrder, 4);
        pickDate(a, R.id.layerStartDate, daysFromToday(-5));
        pickDate(a, R.id.layerEndDate, daysFromToday(0));
        assertNotNull(row(root, older));
        assertNotNull(row(root, today));
        assertEquals("42.0", text(row(root, yesterday), R.id.txtTotalAmount));
    }

    @Test
    public void ordersShowFractionalTotalsInACommaDecimalLocale() throws Exception {
        Locale locale = Locale.getDefault();
        // Germany uses a decimal comma, yet the total must still read 94.5 with a dot. The finally
        // block restores the old default so that later tests and DMY are unaffected.
        Locale.setDefault(Locale.GERMANY);
        try {
            signIn();
            String today = createOrder(1, 0, new Object[]{1, 2.0, 45.0});
            assertEquals("94.5", text(row(screen(openFromHome(R.id.btnOrders)), today), R.id.txtTotalAmount));
        } finally {
            Locale.setDefault(locale);
        }
    }

    @Test
    public void tappingAnOrderShowsItsDetailGroupedByCategory() throws Exception {
        signIn();
        // Three lines over two categories give 2 x 45 + 3 x 25 + 1 x 30 = 195.0 untaxed, 5% of
        // that is 9.75 tax, and 204.75 in all.
        String name = createOrder(1, 0, new Object[]{1, 2.0, 45.0}, new Object[]{4, 3.0, 25.0}, new Object[]{2, 1.0, 30.0});
        MainFragmentActivity a = openFromHome(R.id.btnOrders);
        tapOrder(a, name);

        View detail = screen(a);
        assertEquals(name + " - Alpha Traders", text(detail, R.id.txtOrderTitle));
        assertEquals(DMY.format(daysFromToday(0).getTime()), text(detail, R.id.txtOrderDate));
        assertEquals("195.0", text(detail, R.id.txtTotalAmount));
        assertEquals("9.75", text(detail, R.id.txtTAX));
        assertEquals("204.75", text(detail, R.id.txtAm));
        ExpandableListView lines = (ExpandableListView) detail.findViewById(R.id.salesOrderListView);
        ExpandableListAdapter groups = lines.getExpandableListAdapter();
        assertEquals(2, groups.getGroupCount());
        // The order of the groups is not assumed. Each group's child quantities are joined with
        // spaces under its heading, so Beverages holds products 1 and 2 (quantities 2 and 1) and
        // Snacks holds product 4.
        Map<String, String> quantities = new HashMap<>();
        for (int g = 0; g < groups.getGroupCount(); g++) {
            String q = "";
            for (int c = 0; c < groups.getChildrenCount(g); c++)
                q += text(groups.getChildView(g, c, false, null, lines), R.id.editItemQty) + " ";
            quantities.put(text(groups.getGroupView(g, false, null, lines), R.id.txtItemName), q.trim());
        }
        assertEquals("2 1", quantities.get("Beverages"));
        assertEquals("3", quantities.get("Snacks"));
    }

    @Test
    public void myOrdersCountsTheUsersOrdersAndBilledTotal() throws Exception {
        signIn();
        View root = screen(openFromHome(R.id.btnMyOrders));
        // Both figures are read before the new orders exist, so orders that were already there
        // only shift the baseline.
        int count = Integer.parseInt(text(root, R.id.txtNoOrders));
        float billed = Float.parseFloat(text(root, R.id.txtNoOrdersBilledToday));
        createOrder(3, 0, new Object[]{1, 2.0, 45.0});
        createOrder(3, -1, new Object[]{3, 1.0, 20.0});

        // On reopening, the default today period counts only today's new order, adding 1 and 94.5.
        // The order dated yesterday adds nothing.
        root = screen(openFromHome(R.id.btnMyOrders));
        assertEquals("sales", text(root, R.id.txtName));
        assertEquals("Orders placed today", text(root, R.id.txtOrderPlacedLabel));
        assertEquals(count + 1, Integer.parseInt(text(root, R.id.txtNoOrders)));
        assertEquals(billed + 94.5f, Float.parseFloat(text(root, R.id.txtNoOrdersBilledToday)), 0.01);
        // The list cached under LIST_MY_ORDERS ends with the order just placed, and its date is
        // held in the form monthDayYear gives.
        List<ErpSalesOrder> cached = (List<ErpSalesOrder>) Global.readList(Global.LIST_MY_ORDERS);
        assertEquals(monthDayYear(daysFromToday(0)), cached.get(cached.size() - 1).getOrderDate());

        // Position 1 switches to yesterday. The label changes, and the count must equal the
        // server's orders for user 2 dated yesterday.
        choose(root, R.id.spnMyOrder, 1);
        assertEquals("Billed yesterday", text(root, R.id.txtOrderBilledLabel));
        assertEquals(countOn(-1), Integer.parseInt(text(root, R.id.txtNoOrders)));
    }

    @Test
    public void orderDetailAndMyOrdersStillShowWhenTheServerFails() throws Exception {
        signIn();
        String name = createOrder(1, 0, new Object[]{1, 2.0, 45.0});
        MainFragmentActivity a = openFromHome(R.id.btnOrders);
        Prefs.addKey(app(), "ServerAddress", "http://127.0.0.1:1/xmlrpc/"); // online, but no server answers
        // Nothing answers on port 1 of the loopback host, so every server call fails. The detail
        // must still show the order's title, and My Orders must still show the user's name.
        tapOrder(a, name);
        assertEquals(name + " - Alpha Traders", text(screen(a), R.id.txtOrderTitle));
        assertEquals("sales", text(screen(openFromHome(R.id.btnMyOrders)), R.id.txtName));
    }

    /** Orders of the sales user dated today plus offset, as the stand-in holds them. */
    private static int countOn(int offset) {
        // Compares against the form the server stores date_order in (yyyy-MM-dd) and against
        // user_id 2. records() returns copies, so counting cannot change the server's data.
        String d = new SimpleDateFormat("yyyy-MM-dd").format(daysFromToday(offset).getTime());
        int n = 0;
        for (Map<String, Object> r : server.records("sale.order"))
            if (d.equals(r.get("date_order")) && Integer.valueOf(2).equals(r.get("user_id")))
                n++;
        return n;
    }

    @Test
    public void reportsOpensReportsFragmentWithTheOrderFigures() throws Exception {
        signIn();
        createOrder(4, 0, new Object[]{2, 1.0, 30.0});
        MainFragmentActivity a = openFromHome(R.id.btnReports);
        // Reports must open ReportsFragment in fragmentContent, with its heading in the action
        // bar's custom view. Its order count follows the same rule as countOn(0).
        assertTrue(a.getSupportFragmentManager().findFragmentById(R.id.fragmentContent) instanceof ReportsFragment);
        assertEquals("Reports", ((TextView) a.getSupportActionBar().getCustomView()
                .findViewById(R.id.txtHeading)).getText().toString());
        View root = screen(a);
        assertEquals(countOn(0), Integer.parseInt(text(root, R.id.txtNoOrders)));
        assertEquals("Billed today", text(root, R.id.txtOrderBilledLabel));
    }

    @Test
    public void backFromASecondReportScreenReturnsToTheFirst() throws Exception {
        signIn();
        MainFragmentActivity a = openFromHome(R.id.btnReports);
        Fragment first = a.getSupportFragmentManager().findFragmentById(R.id.fragmentContent);
        // A second ReportsFragment is pushed under the same tag. Back must pop it and restore the
        // very first instance instead of finishing the activity.
        a.loadFragment("reportFragment", new ReportsFragment(), "");
        settle();
        a.onBackPressed();
        settle();
        assertFalse(a.isFinishing());
        assertSame(first, a.getSupportFragmentManager().findFragmentById(R.id.fragmentContent));
    }

    @Test
    public void recreatedReportsScreenIsShownOnce() throws Exception {
        signIn();
        ActivityController<MainFragmentActivity> c = buildFragment("reportFragment");
        // recreate() destroys and rebuilds the activity. The container must then hold exactly one
        // child, so the restored fragment is not added twice, and a single back press finishes the
        // activity.
        c.recreate();
        settle();
        assertEquals(1, ((ViewGroup) c.get().findViewById(R.id.fragmentContent)).getChildCount());
        c.get().onBackPressed();
        settle();
        assertTrue(c.get().isFinishing());
    }

    /**
     * Compares the shown start and end fields with the expected calendars in the form monthDayYear
     * gives.
     */
    private static void assertRange(View root, Calendar start, Calendar end) {
        assertEquals(monthDayYear(start), text(root, R.id.editStartDate));
        assertEquals(monthDayYear(end), text(root, R.id.editEndDate));
    }

    /** Week and month ranges, Custom keeping the shown range, the 90-day cap and start after end, on both screens. */
    @Test
    public void periodRangesCapAndOrderOfDates() throws Exception {
        signIn();
        String yesterday = createOrder(1, -1, new Object[]{1, 1.0, 45.0});
        Calendar monday = daysFromToday(0);
        // Monday must be made the first day of the week before moving to it. With a Sunday-first
        // week, setting MONDAY on a Sunday would jump forward one day instead of six days back.
        monday.setFirstDayOfWeek(Calendar.MONDAY);
        monday.set(Calendar.DAY_OF_WEEK, Calendar.MONDAY);
        Calendar first = daysFromToday(0);
        first.set(Calendar.DATE, 1);
        // The last day is the first of the month plus the month's length minus one; for a 31-day
        // month, 1 + 31 - 1 gives the 31st.
        Calendar last = daysFrom(first, first.getActualMaximum(Calendar.DATE) - 1);
        // The same period rules run on Orders and on My Orders. Each pair holds a home button and
        // that screen's period spinner.
        for (int[] s : new int[][]{{R.id.btnOrders, R.id.spnNewOrder}, {R.id.btnMyOrders, R.id.spnMyOrder}}) {
            MainFragmentActivity a = openFromHome(s[0]);
            View root = screen(a);
            // Position 2 is this week, Monday through Sunday, and 3 is this month. Position 4,
            // Custom, keeps the month range that was showing.
            choose(root, s[1], 2);
            assertRange(root, monday, daysFrom(monday, 6));
            choose(root, s[1], 3);
            assertRange(root, first, last);
            choose(root, s[1], 4);
            assertRange(root, first, last);


            // A start 100 days before the end is cut to 90 days before it. A start after the end,
            // or an end before the start, shows a toast and leaves the range unchanged.
            pickDate(a, R.id.layerStartDate, daysFrom(last, -100));
            assertRange(root, daysFrom(last, -90), last);
            pickDate(a, R.id.layerStartDate, daysFrom(last, 1));
            assertEquals("Start date must be less than or equal to end date", toastText());
            pickDate(a, R.id.layerEndDate, daysFrom(last, -91));
            assertEquals("End date must be greater than or equal to start date", toastText());
            assertRange(root, daysFrom(last, -90), last);


            // A one-day custom range on yesterday must pick up yesterday's order on either screen.
            pickDate(a, R.id.layerStartDate, daysFromToday(-1));
            pickDate(a, R.id.layerEndDate, daysFromToday(-1));
            if (s[0] == R.id.btnMyOrders)
                assertEquals(countOn(-1), Integer.parseInt(text(root, R.id.txtNoOrders)));
            else
                assertNotNull(row(root, yesterday));
        }
    }
}
