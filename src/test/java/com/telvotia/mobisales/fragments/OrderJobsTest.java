/*
 * Drives order taking end to end against the ERP server. It fills quantities and prices in the
 * new-order product list and the category screen, and works the cart's totals, edits, deletes and
 * confirm dialog. It also checks offline confirmation into the pending and kept order files, and
 * PlaceOrderService sending queued orders. Rows are filled through enter and type, which find the
 * drawn row by product name and set its text with focus, so the adapters compute the amounts
 * themselves. The tall h900dp screen keeps the rows laid out as list children, which getChildAt
 * needs. cartOf builds one fixed order used by several tests: 2 Orange Juice at 45 and 3 Potato
 * Chips at 20, 150.00 before tax.
 */
package com.telvotia.mobisales.fragments;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.content.Intent;
import android.database.DataSetObserver;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.ExpandableListView;
import android.widget.ListView;
import android.widget.TextView;

import com.telvotia.mobisales.AppTestCase;
import com.telvotia.mobisales.R;
import com.telvotia.mobisales.activities.MainFragmentActivity;
import com.telvotia.mobisales.entities.ErpSalesOrder;
import com.telvotia.mobisales.entities.ErpSalesOrderLine;
import com.telvotia.mobisales.managers.CustomerManager;
import com.telvotia.mobisales.managers.OrderManager;
import com.telvotia.mobisales.services.PlaceOrderService;
import com.telvotia.mobisales.uitility.Global;
import com.telvotia.mobisales.uitility.Prefs;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.FileOutputStream;
import java.io.OutputStream;
import java.time.Duration;
import java.time.LocalDate;
import java.util.List;
import java.util.Map;

/** Build an order, cart and confirm, offline order, background send. */
@Config(qualifiers = "h900dp")
public class OrderJobsTest extends AppTestCase {

    @Test
    public void newOrderFiltersAmountsAndSubmitsToCart() throws Exception {
        MainFragmentActivity main = openNewOrder();
        ExpandableListView list = (ExpandableListView) main.findViewById(R.id.productsListView);
        // Submitting before any quantity is entered only shows a toast.
        main.findViewById(R.id.btnSubmit).performClick();
        assertEquals(main.getString(R.string.no_item_added), toastText());
        // Groups are categories: Beverages with 3 products, then a second group with 2.
        assertEquals("Beverages", list.getExpandableListAdapter().getGroup(0));
        assertEquals(3, list.getExpandableListAdapter().getChildrenCount(0));
        assertEquals(2, list.getExpandableListAdapter().getChildrenCount(1));

        ((EditText) main.findViewById(R.id.editSearch)).setText("CHIPS");
        // "CHIPS" matches "Potato Chips", so the filter ignores case and leaves one Snacks
        // product. It runs asynchronously, hence waitUntil.
        assertTrue(waitUntil(() -> list.getExpandableListAdapter().getGroupCount() == 1));
        assertEquals("Snacks", list.getExpandableListAdapter().getGroup(0));
        assertEquals(1, list.getExpandableListAdapter().getChildrenCount(0));
        // The search icon brings both groups back.
        main.findViewById(R.id.imgSearch).performClick();
        assertTrue(waitUntil(() -> list.getExpandableListAdapter().getGroupCount() == 2));

        // With no price typed, the product's own price is used: 2 × 45 = 90.00.
        View juice = enter(list, 0, "Orange Juice 1L", "2", null);
        assertEquals("90.00", text(juice, R.id.txtAddProductAmount));
        // A typed price replaces it: 3 × 20 = 60.00.
        View chips = enter(list, 1, "Potato Chips 100g", "3", "20");
        assertEquals("60.00", text(chips, R.id.txtAddProductAmount));
        main.findViewById(R.id.btnSubmit).performClick();
        assertEquals(main.getString(R.string.item_added), toastText());
        // The cart badge counts the two products added.
        assertEquals("2", text(main.getWindow().getDecorView(), R.id.txtCartCount));
        assertEquals(2, OrderManager.getInstance().getCurrentOrders().size());
    }

    @Test
    public void filteredRowEditsItsProductAndOrderedRowsBindOnce() throws Exception {
        MainFragmentActivity main = openNewOrder();
        ExpandableListView list = (ExpandableListView) main.findViewById(R.id.productsListView);
        ((EditText) main.findViewById(R.id.editSearch)).setText("CHIPS");
        assertTrue(waitUntil(() -> list.getExpandableListAdapter().getGroupCount() == 1));
        // Row 0 of the filtered list is Potato Chips, product 4, at its own price: 3 × 25 = 75.00.
        // The quantity must land on product 4, not on product 1.
        assertEquals("75.00", text(enter(list, 0, "Potato Chips 100g", "3", null), R.id.txtAddProductAmount));
        main.findViewById(R.id.btnSubmit).performClick();
        assertEquals(3, OrderManager.getInstance().getProductEntityFromCurrentOrder(4).getQuantiy());
        assertNull(OrderManager.getInstance().getProductEntityFromCurrentOrder(1));

        // A one-element array lets the anonymous observer keep a count.
        int[] changes = {0};
        list.getExpandableListAdapter().registerDataSetObserver(new DataSetObserver() {
            @Override
            public void onChanged() {
                changes[0]++;
            }
        });
        // Expanding shows a row that already holds an ordered quantity. Binding it must not send
        // any change notification within a second.
        list.expandGroup(0);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertEquals(0, changes[0]);
    }

    @Test
    public void newOrderWithAnUnreadableCategoryListShowsNoCategories() throws Exception {
        signIn();
        // Overwrites the cached category file with text that cannot be read as a list; mode 0 is
        // MODE_PRIVATE.
        try (FileOutputStream out = app().openFileOutput(Global.LIST_PRODUCT_CATEGORY, 0)) {
            out.write("cut short".getBytes()); // a cached list that cannot be read
        }
        MainFragmentActivity main = openFromHome(R.id.btnNewOrder);
        ExpandableListView list = (ExpandableListView) main.findViewById(R.id.productsListView);
        // The unreadable list gives no groups instead of a crash, and submit still reports that
        // nothing was added.
        assertEquals(0, list.getExpandableListAdapter().getGroupCount());
        main.findViewById(R.id.btnSubmit).performClick();
        assertEquals(main.getString(R.string.no_item_added), toastText());
    }

    @Test
    public void categoryScreenAddsItsProductsToTheOrder() throws Exception {
        MainFragmentActivity main = openNewOrder();
        // Cleared so the product added below is the order's first.
        OrderManager.getInstance().clearCurrentOrderList();
        AddProductFragment add = new AddProductFragment();
        main.loadFragment("newOrdersFragment", add, 2, "Snacks", "");
        shadowOf(Looper.getMainLooper()).idle();
        // The first drawn row is Potato Chips, as asserted below.
        type(((ListView) add.getView().findViewById(R.id.addProductListView)).getChildAt(0), R.id.editItem, "3");
        add.getView().findViewById(R.id.btnSubmit).performClick();
        assertEquals(main.getString(R.string.item_added), toastText());
        assertEquals("Potato Chips 100g", OrderManager.getInstance().getCurrentOrders().get(0).productList.get(0).name);
        assertEquals("1", text(main.getWindow().getDecorView(), R.id.txtCartCount));
        main.onBackPressed(); // leaves before the screen switches on
        // Idling three seconds runs any delayed work posted by the submit after the activity has
        // left. The test passes only if that does not throw.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
    }

    @Test
    public void categoryTapOnTheCategoryListOpensTheCategoryScreen() throws Exception {
        MainFragmentActivity main = openNewOrder();
        ProductsFragment categories = new ProductsFragment();
        main.loadFragment("newOrdersFragment", categories, "");
        shadowOf(Looper.getMainLooper()).idle();
        ExpandableListView list = (ExpandableListView) categories.getView().findViewById(R.id.productsListView);
        // Clicking the first category row opens AddProductFragment for Beverages, whose 3 products
        // are listed.
        list.performItemClick(list.getChildAt(0), 0, 0);
        shadowOf(Looper.getMainLooper()).idle();
        AddProductFragment add = (AddProductFragment) main.getSupportFragmentManager().findFragmentById(R.id.fragmentContent);
        assertEquals(3, ((ListView) add.getView().findViewById(R.id.addProductListView)).getAdapter().getCount());
    }

    @Test
    public void cartShowsTotalsAndConfirmCreatesTheSaleOrder() throws Exception {
        MainFragmentActivity main = cartOf(true);
        View cart = main.getWindow().getDecorView();
        ExpandableListView list = (ExpandableListView) main.findViewById(R.id.orderConfirmationListView);
        // Rows alternate between category header and product: 0 Beverages, 1 juice, 2 Snacks, 3
        // chips.
        assertEquals("Beverages", ((TextView) list.getChildAt(0).findViewById(R.id.txtItemName)).getText());
        assertEquals("90.00", text(list.getChildAt(1), R.id.txtAddProductAmount));
        assertEquals("Snacks", ((TextView) list.getChildAt(2).findViewById(R.id.txtItemName)).getText());
        assertEquals("14.7", text(cart, R.id.txtTaxOrder));
        // 90 + 60 = 150, plus 14.7 tax, gives 164.7.
        assertEquals("164.7", text(cart, R.id.txtAmOrder));
        assertEquals("Bright Stores", text(cart, R.id.txtBillingName));

        List<Map<String, Object>> before = server.records("sale.order");
        main.findViewById(R.id.btnConfirm).performClick();
        // clickOk presses the positive button of the confirm dialog.
        clickOk();
        settle();
        List<Map<String, Object>> orders = server.records("sale.order");
        assertEquals(before.size() + 1, orders.size());
        Map<String, Object> order = orders.get(orders.size() - 1);
        // The order is for customer 2, set by cartOf, by user 2, and dated today.
        assertEquals(2, order.get("partner_id"));
        assertEquals(2, order.get("user_id"));
        assertEquals(LocalDate.now().toString(), order.get("date_order"));
        StringBuilder lines = new StringBuilder();
        for (Map<String, Object> line : server.records("sale.order.line"))
            if (order.get("id").equals(line.get("order_id")))
                lines.append(line.get("product_id")).append('x').append(line.get("product_uom_qty")).append('@')
                        .append(line.get("price_unit")).append(line.get("tax_id")).append(' ');
        // Each line reads product x quantity @ unit price, then its tax ids: juice is product 1 at
        // 45 with tax 1, and chips is product 4 at 20 with taxes 1 and 2.
        assertEquals("1x2.0@45.0[1] 4x3.0@20.0[1, 2] ", lines.toString());
        assertEquals("Order Placed Successfully", toastText());
        // Two seconds let the delayed clearing and finishing run.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        assertTrue(OrderManager.getInstance().getCurrentOrders().isEmpty());
        assertTrue(main.isFinishing());
    }

    @Test
    public void confirmOfflineKeepsTheOrderForLater() throws Exception {
        MainFragmentActivity main = cartOf(true);
        // Counted before, to show that nothing is sent while offline.
        int sent = server.records("sale.order").size();
        setOnline(false);
        main.findViewById(R.id.btnConfirm).performClick();
        clickOk();
        settle();
        assertEquals("Order will be placed when Network is available", toastText());
        assertEquals(sent, server.records("sale.order").size());
        // Offline, the order goes both to the pending queue and to the kept list, which share the
        // same random id.
        List<ErpSalesOrder> pending = (List<ErpSalesOrder>) Global.readList("listPendingOrders");
        List<ErpSalesOrder> kept = (List<ErpSalesOrder>) Global.readList("listGetOrders");
        assertEquals(1, pending.size());
        assertEquals(1, kept.size());
        ErpSalesOrder order = pending.get(0);
        assertEquals(kept.get(0).get_random_id(), order.get_random_id());
        assertEquals(2, order.get_partner_id());
        assertEquals(2, order.getSalesOrderLine().size());
        // The total 90 + 60 = 150 excludes tax, which is kept apart as 14.7.
        assertEquals(150.0, order.getAmountTotal(), 0.001);
        assertEquals(14.7, order.get_amountTax(), 0.001);
        MainFragmentActivity myOrders = openFragment("myOrdersFragment");
        // My Orders counts the kept order and shows its 150.0 total as billed today.
        assertEquals("1", text(myOrders.getWindow().getDecorView(), R.id.txtNoOrders));
        assertEquals("150.0", text(myOrders.getWindow().getDecorView(), R.id.txtNoOrdersBilledToday));
    }

    @Test
    public void offlineOrderKeepsTheQueuedOrdersWhenTheKeptListIsUnreadable() throws Exception {
        MainFragmentActivity main = cartOf(true);
        // An older order for customer 3 is queued before the kept list is damaged.
        OrderManager.getInstance().addSalesOrderToLocalStorage(pendingOrder(3, 5), 0.0);
        try (OutputStream out = app().openFileOutput("listGetOrders", 0)) {
            out.write("damaged".getBytes());
        }
        setOnline(false);
        main.findViewById(R.id.btnConfirm).performClick();
        clickOk();
        settle();
        List<ErpSalesOrder> pending = (List<ErpSalesOrder>) Global.readList("listPendingOrders");
        // The older order stays first, and the new one follows it.
        assertEquals(2, pending.size());
        assertEquals(3, pending.get(0).get_partner_id());
    }

    @Test
    public void cartEditsDeletesClearsAndAsksForCustomer() throws Exception {
        MainFragmentActivity main = cartOf(false);
        View cart = main.getWindow().getDecorView();
        ExpandableListView list = (ExpandableListView) main.findViewById(R.id.orderConfirmationListView);
        // With no customer, the billing line shows the no-customer text, and confirm only shows a
        // toast and opens no dialog.
        assertEquals(main.getString(R.string.no_customer_selected), text(cart, R.id.txtBillingName));
        main.findViewById(R.id.btnConfirm).performClick();
        assertEquals(main.getString(R.string.select_customer), toastText());
        assertNull(ShadowAlertDialog.getLatestAlertDialog());

        // Child 1 is the juice row: 4 × 45 = 180.00, and the total becomes 180 + 60 + 19.2 tax =
        // 259.2.
        type(list.getChildAt(1), R.id.editItemQty, "4");
        assertEquals("180.00", text(list.getChildAt(1), R.id.txtAddProductAmount));
        assertEquals("19.2", text(cart, R.id.txtTaxOrder));
        assertEquals("259.2", text(cart, R.id.txtAmOrder));
        // A lone "." is no number, and the chips amount falls to 0.00 without failing.
        type(list.getChildAt(3), R.id.txtAddProductPerKg, ".");
        assertEquals("0.00", text(list.getChildAt(3), R.id.txtAddProductAmount));
        // Chips at 10: 3 × 10 = 30.00, and the total is 180 + 30 + 14.1 = 224.1.
        type(list.getChildAt(3), R.id.txtAddProductPerKg, "10");
        assertEquals("30.00", text(list.getChildAt(3), R.id.txtAddProductAmount));
        assertEquals("14.1", text(cart, R.id.txtTaxOrder));
        assertEquals("224.1", text(cart, R.id.txtAmOrder));

        // Deleting the juice row after OK leaves only Snacks, and the tax drops to 5.1, the 30.00
        // chips line's share.
        list.getChildAt(1).findViewById(R.id.imgDelete).performClick();
        clickOk();
        assertEquals(main.getString(R.string.msg_item_deleted), toastText());
        assertEquals(1, list.getExpandableListAdapter().getGroupCount());
        assertEquals("1", text(cart, R.id.txtCartCount));
        assertEquals("5.1", text(cart, R.id.txtTaxOrder));

        // Clearing empties the order and hides the main layout, so confirm then reports that there
        // is nothing to place.
        main.findViewById(R.id.btnClearOrder).performClick();
        clickOk();
        assertTrue(OrderManager.getInstance().getCurrentOrders().isEmpty());
        assertEquals(View.GONE, main.findViewById(R.id.mainLayout).getVisibility());
        main.findViewById(R.id.btnConfirm).performClick();
        assertEquals(main.getString(R.string.no_item_added2), toastText());
        // Add Item leaves the empty cart, and the cart badge is then hidden.
        main.findViewById(R.id.btnAddItem).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(View.INVISIBLE, main.findViewById(R.id.txtCartCount).getVisibility());
    }

    @Test
    public void placeOrderServiceSendsTheFirstPendingOrderOnceOnline() throws Exception {
        signIn();
        // Two orders are queued: first customer 3 with product 5, then customer 4 with product 3.
        OrderManager.getInstance().addSalesOrderToLocalStorage(pendingOrder(3, 5), 0.0);
        ErpSalesOrder second = pendingOrder(4, 3);
        OrderManager.getInstance().addSalesOrderToLocalStorage(second, 0.0);
        int sent = server.records("sale.order").size();
        setOnline(false);
        // Offline, the service sends nothing.
        startService();
        assertEquals(sent, server.records("sale.order").size());
        setOnline(true);
        // Online, one start sends only the head of the queue and drops it, leaving the second
        // order queued.
        startService();
        List<Map<String, Object>> orders = server.records("sale.order"), lines = server.records("sale.order.line");
        assertEquals(sent + 1, orders.size());
        Map<String, Object> order = orders.get(orders.size() - 1), line = lines.get(lines.size() - 1);
        assertEquals(3, order.get("partner_id"));
        assertEquals(order.get("id"), line.get("order_id"));
        assertEquals(5, line.get("product_id"));
        List<ErpSalesOrder> pending = (List<ErpSalesOrder>) Global.readList("listPendingOrders");
        assertEquals(1, pending.size());
        assertEquals(second.get_random_id(), pending.get(0).get_random_id());
    }

    private static void clickOk() {
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static ErpSalesOrder pendingOrder(int partner, int product) {
        // A new order for the partner from getNewOrder, with one line for the given product.
        ErpSalesOrder order = OrderManager.getInstance().getNewOrder(partner);
        order.addSalesOrderLine(new ErpSalesOrderLine(0, "", product, 1, 40f));
        return order;
    }

    private static void startService() throws Exception {
        // The service's static running flag is reset before every start, so an earlier start does
        // not carry over.
        PlaceOrderService.isAddCustomerServiceRunning = false;
        // startCommand runs onStartCommand with flags 0 and start id 1, and settle then waits for
        // the send.
        Robolectric.buildService(PlaceOrderService.class, new Intent(app(), PlaceOrderService.class)).create().startCommand(0, 1);
        settle();
    }

    /** Builds the job-10 order, chooses customer 2 the way the customer picker does (or none), opens the cart. */
    private MainFragmentActivity cartOf(boolean withCustomer) throws Exception {
        MainFragmentActivity main = openNewOrder();
        ExpandableListView list = (ExpandableListView) main.findViewById(R.id.productsListView);
        enter(list, 0, "Orange Juice 1L", "2", null);
        enter(list, 1, "Potato Chips 100g", "3", "20");
        main.findViewById(R.id.btnSubmit).performClick();
        if (withCustomer) {
            // Customer 2 is Bright Stores, the name the cart's billing line shows.
            CustomerManager.getInstance().setCurrent_customer_id(2);
            Prefs.addKey(main, "CurrentOrder", 2);
            Prefs.addKey(main, "CustomerName", "Bright Stores");
        }
        main.findViewById(R.id.btnCart).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        return main;
    }

    private MainFragmentActivity openNewOrder() throws Exception {
        signIn();
        return openFromHome(R.id.btnNewOrder);
    }

    /** Expands the group, types the quantity (and price) into the product's row as a user does. */
    private static View enter(ExpandableListView list, int group, String product, String qty, String price) {
        // Expanding first makes the group's product rows drawn children of the list.
        list.expandGroup(group);
        shadowOf(Looper.getMainLooper()).idle();
        View row = null;
        // Only drawn children are searched. The last row whose name matches is used, and a product
        // that is not drawn leaves row null.
        for (int i = 0; i < list.getChildCount(); i++) {
            TextView name = (TextView) list.getChildAt(i).findViewById(R.id.txtGrams);
            if (name != null && name.getText().toString().equals(product))
                row = list.getChildAt(i);
        }
        type(row, R.id.editItem, qty);
        if (price != null)
            type(row, R.id.txtAddProductPerKg, price);
        return row;
    }

    private static void type(View row, int id, String text) {
        EditText edit = (EditText) row.findViewById(id);
        // The field is focused before its text changes, as with typing, and idling afterwards lets
        // the row's amount update.
        edit.requestFocus();
        edit.setText(text);
        shadowOf(Looper.getMainLooper()).idle();
    }
}
