/*
 * Keeps the sales-order state for the app in one shared instance and talks to an XML-RPC server's
 * "execute" method, sending the database name, user id and password from Prefs before a model, a
 * method and its arguments. When NetworkStatus reports a connection it searches and then reads
 * taxes, orders and order lines. Otherwise it works from lists saved with Global.writeList and
 * read back with Global.readList. Placing an order creates a sale.order first, then one
 * sale.order.line for each of its lines; each line that succeeds drops the order from
 * "listPendingOrders", the list that addSalesOrderToLocalStorage appends to. Server results are
 * filled in inside XMLRPCDuplexCallBack.callFinished, so ordersList, myOrders, vlines and the
 * cache files change when those callbacks run. init must run before the order-list and cart
 * methods, because it creates ordersList and currentOrder.
 */
package com.telvotia.mobisales.managers;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.util.Log;

import com.telvotia.mobisales.R;
import com.telvotia.mobisales.activities.MainFragmentActivity;
import com.telvotia.mobisales.app.MobiSalesApp;
import com.telvotia.mobisales.entities.CategoryNames;
import com.telvotia.mobisales.entities.ErpSalesOrder;
import com.telvotia.mobisales.entities.ErpSalesOrderLine;
import com.telvotia.mobisales.entities.ErpTaxes;
import com.telvotia.mobisales.entities.ProductCategoryEntity;
import com.telvotia.mobisales.entities.ProductEntity;
import com.telvotia.mobisales.entities.SalesOrderLineHistory;
import com.telvotia.mobisales.services.PlaceOrderService;
import com.telvotia.mobisales.uitility.CustomToast;
import com.telvotia.mobisales.uitility.Global;
import com.telvotia.mobisales.uitility.NetworkStatus;
import com.telvotia.mobisales.uitility.Prefs;
import com.telvotia.mobisales.xmlrpc.XMLRPCClient;
import com.telvotia.mobisales.xmlrpc.XMLRPCDuplexCall;
import com.telvotia.mobisales.xmlrpc.XMLRPCDuplexCallBack;
import com.telvotia.mobisales.xmlrpc.XMLRPCException;
import com.telvotia.mobisales.xmlrpc.XMLRPCFault;
import com.flurry.android.FlurryAgent;

import java.io.IOException;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Vector;

/**
 * Suppresses the lint hint to use SparseArray in place of the Integer-keyed taxMap. The class is
 * used as a singleton, and its mutable fields are shared by every caller and every server
 * callback.
 */
@SuppressLint("UseSparseArrays")
public class OrderManager {

    /**
     * Created eagerly when the class loads; getInstance returns this same object.
     */
    public static final OrderManager instance = new OrderManager();
    /**
     * Holds the order most recently built by getNewOrder; each call replaces it.
     */
    public ErpSalesOrder _newSaleOrder;
    /**
     * The cart, grouped by product category. It stays null until init runs, and
     * addItemToCurrentOrder can replace it with the caller's own list.
     */
    public List<ProductCategoryEntity> currentOrder;
    public int placeOrderCusId = -1;
    public String placeOrderCusName = null;
    /**
     * Shared by placeOrder and placeOrderNew: each successful order create replaces it with a copy
     * of that order's lines, and the per-line loop reads it by index.
     */
    static Vector<ErpSalesOrderLine> lines;
    /**
     * Replaced by each online showOrderDetail call and filled in that call's read callback before
     * it is written to "listOrderLinesFetched".
     */
    static Vector<SalesOrderLineHistory> vlines;
    /**
     * Maps tax id to its amount. getTaxes only puts entries and never clears the map, so a later
     * call overwrites amounts for ids it sees again and keeps ids it no longer sees.
     */
    HashMap<Integer, Double> taxMap = new HashMap<Integer, Double>();
    private String ORDER_ID_PREFIX = "RT-";
    /**
     * Taken from MobiSalesApp once, when the class loads; showOrderDetail reads the server address
     * through it.
     */
    private static Context context = MobiSalesApp.getAppContext();
    /**
     * Set only by placeOrderNew to the calling Activity. Its callbacks use it for toasts, and
     * clearCurrentOrderList casts it to MainFragmentActivity, so it must be one when that method
     * runs.
     */
    Context mContext;
    /**
     * placeOrderNew sets this to false before creating the order. Line callbacks set it to true or
     * false, and placeOrderNew reads it once xmlrpc.call() returns.
     */
    boolean orderStatus;
    /**
     * Receives the results of getCutomersOrders and getTodayOrders; init creates it, and
     * getOrderList hands out this same object.
     */
    private List<ErpSalesOrder> ordersList;

    /**
     * Created once and never reassigned in this file, so a reference taken from getMyOrders stays
     * current as getTodayOrders clears and refills it.
     */
    private List<ErpSalesOrder> myOrders = new ArrayList<ErpSalesOrder>();
    private List<ErpTaxes> erpTaxes;

    /**
     * Returns the live map, so entries added by later getTaxes calls show up through it.
     */
    public HashMap<Integer, Double> getTaxMap() {
        return taxMap;
    }

    public static OrderManager getInstance() {
        return instance;
    }

    /**
     * Resets the order list, the cart and the tax list, then loads taxes. getTaxes makes its
     * server calls in line, so init returns only after the tax lookup has finished or failed.
     */
    public void init() {
        ordersList = new ArrayList<ErpSalesOrder>();
        currentOrder = new ArrayList<ProductCategoryEntity>();
        erpTaxes = new ArrayList<ErpTaxes>();
        getTaxes();
    }

    public List<ErpTaxes> getAllTaxes() {
        return erpTaxes;
    }

    /**
     * Online, runs two server calls, a search for tax ids and a read of those ids. Each record
     * becomes an ErpTaxes and a taxMap entry, and the list is cached as "listTax". Offline, the
     * cached list replaces erpTaxes and taxMap is rebuilt from it. synchronized keeps two callers
     * from appending to erpTaxes at the same time.
     */
    private synchronized void getTaxes() {
        if (NetworkStatus.isConnected()) {
            String address = Prefs.getKey(MobiSalesApp.getAppContext(), "ServerAddress") + "object";
            XMLRPCClient client = new XMLRPCClient(address);

            Vector queryVector = new Vector();
            // The server treats the domain as a list of terms that must all hold. This first term
            // matches any id, and the next two narrow the search to percent-type taxes for sales.
            Object[] searchQuery = {"id", "!=", -1};
            queryVector.addElement(searchQuery);

            Object[] searchQuery1 = {"type_tax_use", "=", "sale"};
            queryVector.addElement(searchQuery1);

            Object[] searchQuery2 = {"type", "=", "percent"};
            queryVector.addElement(searchQuery2);

            // Positional arguments for execute: database, user id, password, model, method, then
            // the method's own arguments. Every call in this class uses the same order.
            Vector<Object> params1 = new Vector<Object>();
            params1.add(Prefs.getKey(MobiSalesApp.getAppContext(), "DatabaseName"));
            params1.add(Prefs.getKey_int(MobiSalesApp.getAppContext(), "UserId"));
            params1.add(Prefs.getKey(MobiSalesApp.getAppContext(), "Password"));
            params1.add("account.tax");
            params1.add("search");
            params1.add(queryVector);

            try {
                // callEx returns the answer directly, so the ids are available to the read call
                // right below.
                Object[] tax_ids = (Object[]) client.callEx("execute", params1.toArray());

                String[] fields = {"name", "type_tax_use", "type", "amount", "active", "price_include"};

                // The same vector is cleared and reused for the read, which takes the found ids
                // and the field names to return.
                params1.clear();
                params1.add(Prefs.getKey(MobiSalesApp.getAppContext(), "DatabaseName"));
                params1.add(Prefs.getKey_int(MobiSalesApp.getAppContext(), "UserId"));
                params1.add(Prefs.getKey(MobiSalesApp.getAppContext(), "Password"));
                params1.add("account.tax");
                params1.add("read");
                params1.add(tax_ids);
                params1.add(fields);

                Object[] result = (Object[]) client.callEx("execute", params1.toArray());

                // Each element is one tax record as a map; the record id comes back along with the
                // requested fields.
                for (int i = 0; i < result.length; i++) {
                    HashMap<String, Object> temp = (HashMap<String, Object>) result[i];
                    ErpTaxes tax = new ErpTaxes();
                    tax.setId((Integer) temp.get("id"));
                    tax.setName((String) temp.get("name"));
                    tax.setAmount((Double) temp.get("amount"));
                    tax.setActive((Boolean) temp.get("active"));

                    // Amounts are keyed by tax id, so a line's tax ids can be turned into amounts
                    // without scanning erpTaxes.
                    taxMap.put((Integer) temp.get("id"), (Double) temp.get("amount"));

                    erpTaxes.add(tax);
                }
                // The cache is written only when at least one tax came back, so an empty answer
                // leaves the earlier "listTax" file in place.
                if ((erpTaxes != null) && (erpTaxes.size() > 0))
                    try {
                        Global.writeList("listTax", erpTaxes);
                    } catch (IOException e) {
                        e.printStackTrace();
                    }


            } catch (XMLRPCException e) {
                // On a server error, the taxes already added stay in erpTaxes and taxMap, and
                // nothing is written to the cache.
                Log.e("Exception" , e.toString());
            }
        } else {
            try {
                // Offline, the cached list replaces the one init created; a missing cache yields
                // an empty list instead of null.
                erpTaxes = (List<ErpTaxes>) Global.readList("listTax");
                if (erpTaxes == null) erpTaxes = new ArrayList<ErpTaxes>();

                for (ErpTaxes et : erpTaxes) {
                    taxMap.put(et.getId(), et.getAmount());
                }

            } catch (ClassNotFoundException e) {
                e.printStackTrace();
            } catch (IOException e) {
                e.printStackTrace();
            }

        }

    }

    /**
     * Resets every product in the cart to quantity 0 and amount 0. Free quantity is cleared only
     * for products without an enabled offer, so offer products keep their free quantity.
     * currentOrder must not be null, so init has to run first.
     */
    public void clearAllEntity() {
        for (ProductCategoryEntity entity : currentOrder) {
            for (ProductEntity productEntity : entity.productList) {
                productEntity.setQuantiy(0);
                productEntity.setAmount(0);
                if (!productEntity.getIsOfferEnabled())
                    productEntity.setOfferFreeQuantity(0);
            }
        }
    }


    /**
     * Online, searches sale.order and then, in the callback, reads the matches into ordersList and
     * caches them as "listCustomersOrders". Offline, filters the cached orders locally. A null
     * customer_id means any customer. A null date_to means only orders on date_from; otherwise the
     * range from date_from to date_to is taken, both ends included.
     */
    public void getCutomersOrders(Integer customer_id, String date_from, String date_to) {
        if (ordersList != null)
            ordersList.clear();

        if (NetworkStatus.isConnected()) {
            XMLRPCDuplexCallBack callback = new XMLRPCDuplexCallBack() {
                @Override
                public void callFinished(Object result) {
                    // A fault from the search leaves ordersList empty.
                    if (result instanceof XMLRPCFault) {
                    } else {
                        // This read also asks for amount_tax, which getTodayOrders does not
                        // request.
                        String[] fields = {"name", "date_order", "partner_id", "state", "amount_total", "order_line", "amount_tax"};

                        Vector<Object> params = new Vector<Object>();
                        params.add(Prefs.getKey(MobiSalesApp.getAppContext(), "DatabaseName"));
                        params.add(Prefs.getKey_int(MobiSalesApp.getAppContext(), "UserId"));
                        params.add(Prefs.getKey(MobiSalesApp.getAppContext(), "Password"));
                        params.add("sale.order");
                        params.add("read");
                        // The ids returned by the search become the read's argument.
                        params.add(result);
                        params.add(fields);
                        String address = Prefs.getKey(MobiSalesApp.getAppContext(), "ServerAddress") + "object";
                        XMLRPCDuplexCall call = new XMLRPCDuplexCall(address, "execute", params.toArray(), new XMLRPCDuplexCallBack() {

                            @Override
                            public void callFinished(Object result) {

                                // A fault or exception from the read leaves ordersList empty and
                                // the cache file unchanged.
                                if ((result instanceof XMLRPCFault) || (result instanceof XMLRPCException)) {

                                } else {
                                    Object[] data = (Object[]) result;
                                    for (int i = 0; i < data.length; i++) {
                                        HashMap<String, Object> temp = (HashMap<String, Object>) data[i];
                                        ErpSalesOrder _order = new ErpSalesOrder();
                                        Log.e("ordersD", temp.get("name").toString() + " :" + temp.get("amount_total"));
                                        _order.setName(temp.get("name").toString());
                                        _order.setState(temp.get("state").toString());
                                        _order.setSalesOrderId((Integer) temp.get("id"));
                                        // partner_id comes back as a pair, and only its first
                                        // element is kept.
                                        _order.setPartnerId(((Object[]) temp.get("partner_id"))[0]);
                                        // parse(String) stops after the yyyy-MM-dd part, so a
                                        // value with a time after it still parses. A value that
                                        // does not parse leaves the order without a date but still
                                        // adds it.
                                        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");
                                        try {
                                            _order.setOrderDate((sdf.parse(temp.get("date_order").toString())));
                                        } catch (ParseException e) {
                                            e.printStackTrace();
                                        }
                                        // The total is set only when the server sends a Double,
                                        // and the tax below follows the same rule; other types
                                        // leave the order's own defaults.
                                        if (temp.get("amount_total") instanceof Double) {
                                            _order.setAmountTotal((Double) (temp.get("amount_total")));
                                        }
                                        if (temp.get("amount_tax") instanceof Double) {
                                            _order.set_amountTax((Double) (temp.get("amount_tax")));
                                        }
                                        ordersList.add(_order);
                                    }
                                    try {
                                        // Caches the freshly read orders so the offline branch can
                                        // filter them later.
                                        Global.writeList("listCustomersOrders", ordersList);
                                    } catch (IOException e) {
                                        e.printStackTrace();
                                    }
                                }
                            }
                        });
                        call.call();
                    }
                }
            };
            Vector<Object> queryVector = new Vector<Object>();
            Object[] searchQuery = {"id", "!=", -1};
            queryVector.addElement(searchQuery);
            Object[] searchQuery1;
            // With no customer, no partner term is added and orders of all customers match.
            if (customer_id != null) {
                searchQuery1 = new Object[]{"partner_id", "=", customer_id};
                queryVector.add(searchQuery1);
            }
            // A null date_to asks for exact equality with date_from; otherwise two terms bound the
            // range, and both ends are included.
            if (date_to == null) {
                searchQuery1 = new Object[]{"date_order", "=", date_from};
                queryVector.add(searchQuery1);
            } else {
                searchQuery1 = new Object[]{"date_order", ">=", date_from};
                queryVector.add(searchQuery1);
                Object[] searchQuery2 = new Object[]{"date_order", "<=", date_to};
                queryVector.add(searchQuery2);
            }
            // Cancelled orders are left out, and only orders whose user_id is the logged-in user
            // match.
            searchQuery1 = new Object[]{"state", "!=", "cancel"};
            queryVector.addElement(searchQuery1);

            Object[] searchQuery2 = {"user_id", "=", Prefs.getKey_int(MobiSalesApp.getAppContext(), "UserId")};
            queryVector.addElement(searchQuery2);

            Vector<Object> params = new Vector<Object>();
            params.add(Prefs.getKey(MobiSalesApp.getAppContext(), "DatabaseName"));
            params.add(Prefs.getKey_int(MobiSalesApp.getAppContext(), "UserId"));
            params.add(Prefs.getKey(MobiSalesApp.getAppContext(), "Password"));
            params.add("sale.order");
            params.add("search");
            params.add(queryVector);

            String address = Prefs.getKey(MobiSalesApp.getAppContext(), "ServerAddress") + "object";
            XMLRPCDuplexCall call = new XMLRPCDuplexCall(address, "execute", params.toArray(), callback);
            call.call();
        } else {
            try {
                // The last fetched orders and, as in getTodayOrders, the orders kept offline.
                List<ErpSalesOrder> erpSalesOrderList = new ArrayList<ErpSalesOrder>();
                // readList runs twice for each file, once for the null test and once for the data.
                for (String file : new String[]{"listCustomersOrders", "listGetOrders"})
                    if (Global.readList(file) != null)
                        erpSalesOrderList.addAll((List<ErpSalesOrder>) Global.readList(file));
                if (erpSalesOrderList != null) {
                    for (ErpSalesOrder order : erpSalesOrderList) {
                        if (customer_id != null) {
                            if (customer_id.equals(order.get_partner_id())) {
                                // dateDiff parses both strings as MM/dd/yyyy and returns 0 when
                                // either fails to parse, so this single-day test also accepts
                                // dates it cannot read.
                                if ((date_to == null) && (date_from != null) && (dateDiff(date_from, order.getOrderDate()) == 0))
                                    ordersList.add(order);
                                else if ((date_to != null) && (date_from != null) && (dateDiff(date_to, order.getOrderDate()) <= 0) && (dateDiff(date_from, order.getOrderDate()) >= 0)) {
                                    ordersList.add(order);
                                }
                            }
                        } else {
                            if ((date_to == null) && (date_from != null) && (dateDiff(date_from, order.getOrderDate()) == 0))
                                ordersList.add(order);
                            else if ((date_to != null) && (date_from != null) && (dateDiff(date_to, order.getOrderDate()) <= 0) && (dateDiff(date_from, order.getOrderDate()) >= 0)) {
                                ordersList.add(order);
                            }
                        }
                    }
                }
                if (ordersList == null) ordersList = new ArrayList<ErpSalesOrder>();
            } catch (ClassNotFoundException e) {
                e.printStackTrace();
            } catch (IOException e) {
                e.printStackTrace();
            }

        }
    }

    /**
     * Returns the whole days from date1 to date2, negative when date2 is earlier. The millisecond
     * difference is divided by 86,400,000 and truncated toward zero, so 36 hours gives 1 and −36
     * hours gives −1. Any parse failure returns 0.
     */
    private long dateDiff(String date1, String date2) {
        long days = 0;
        long milliDays = 24 * 60 * 60 * 1000;
        SimpleDateFormat format = new SimpleDateFormat("MM/dd/yyyy");
        try {
            Date dateIni = format.parse(date1);
            days = (format.parse(date2).getTime() - dateIni.getTime()) / milliDays;
        } catch (Exception e) {
            e.printStackTrace();
        }
        return days;
    }

    /**
     * Used by the background path: it clears PlaceOrderService.isServiceRunning when the order
     * create fails, when a line create finishes, or at once when offline. Once the order exists,
     * each line is sent as its own create. An order with no lines sends no line calls, stays in
     * the pending list and leaves the flag as it was.
     */
    public void placeOrder(final ErpSalesOrder order) {
        if (NetworkStatus.isConnected()) {
            String address = Prefs.getKey(MobiSalesApp.getAppContext(), "ServerAddress") + "object";

            Vector<Object> params = new Vector<Object>();
            params.add(Prefs.getKey(MobiSalesApp.getAppContext(), "DatabaseName"));
            params.add(Prefs.getKey_int(MobiSalesApp.getAppContext(), "UserId"));
            params.add(Prefs.getKey(MobiSalesApp.getAppContext(), "Password"));
            params.add("sale.order");
            params.add("create");
            params.add(order);

            XMLRPCDuplexCall xmlrpc = new XMLRPCDuplexCall(address, "execute", params.toArray(), new XMLRPCDuplexCallBack() {
                @Override
                public void callFinished(Object result) {
                    if (result instanceof XMLRPCException) {
                        XMLRPCException exception = (XMLRPCException) result;
                        Log.e("Error", "Error in order : " + exception.getLocalizedMessage());
                        PlaceOrderService.isServiceRunning = false;
                    } else {
                        // The server answers a create with the new record id, which is stored on
                        // the order before its lines are sent.
                        order.setSalesOrderId((Integer) result);
                        lines = new Vector<ErpSalesOrderLine>();
                        lines.addAll(order.getSalesOrderLine());

                        // Each line gets its own call and callback. removeOrderFromTheList runs
                        // after every line that succeeds, and runs after the first one find no
                        // match left to remove.
                        for (int i = 0; i < lines.size(); i++) {
                            try {

                                Vector<Object> params = new Vector<Object>();
                                params.add(Prefs.getKey(MobiSalesApp.getAppContext(), "DatabaseName"));
                                params.add(Prefs.getKey_int(MobiSalesApp.getAppContext(), "UserId"));
                                params.add(Prefs.getKey(MobiSalesApp.getAppContext(), "Password"));
                                params.add("sale.order.line");
                                params.add("create");
                                params.add(lines.get(i));
                                String address = Prefs.getKey(MobiSalesApp.getAppContext(), "ServerAddress") + "object";
                                XMLRPCDuplexCall xmlrpcLine = new XMLRPCDuplexCall(address, "execute", params.toArray(), new XMLRPCDuplexCallBack() {
                                    @Override
                                    public void callFinished(Object result) {
                                        if (result instanceof XMLRPCException) {
                                            XMLRPCException exception = (XMLRPCException) result;
                                            Log.e("Error", "Error in order : " + exception.getLocalizedMessage());
                                            PlaceOrderService.isServiceRunning = false;
                                        } else {
                                            removeOrderFromTheList(order);
                                            PlaceOrderService.isServiceRunning = false;
                                        }
                                    }
                                });

                                xmlrpcLine.call();
                            } catch (Exception e) {
                                Log.e("Line Save Error : " + i, e.toString());
                            }
                        }
                    }
                }
            });
            // Set before call(); placeOrderNew uses the same setting and reads orderStatus right
            // after call() returns.
            xmlrpc.waitToComplete = true;
            xmlrpc.call();
        } else
            PlaceOrderService.isServiceRunning = false;
    }

    /**
     * Sends the order from the screen and shows the outcome. The return value only says whether a
     * connection was available, not whether the order was stored. On success the pending entry is
     * removed and an analytics event is logged. When offline, nothing here stores the order, and
     * only a notice is shown.
     */
    public boolean placeOrderNew(final Activity context, final ErpSalesOrder order) {
        boolean networkStatus = false;
        Log.e("CHK", "placeOrderNew ");
        mContext = context;
        if (NetworkStatus.isConnected()) {
            networkStatus = true;
            orderStatus = false;
            String address = Prefs.getKey(MobiSalesApp.getAppContext(), "ServerAddress") + "object";

            Vector<Object> params = new Vector<Object>();
            params.add(Prefs.getKey(MobiSalesApp.getAppContext(), "DatabaseName"));
            params.add(Prefs.getKey_int(MobiSalesApp.getAppContext(), "UserId"));
            params.add(Prefs.getKey(MobiSalesApp.getAppContext(), "Password"));
            params.add("sale.order");
            params.add("create");
            params.add(order);

            XMLRPCDuplexCall xmlrpc = new XMLRPCDuplexCall(address, "execute", params.toArray(), new XMLRPCDuplexCallBack() {
                @Override
                public void callFinished(Object result) {
                    if (result instanceof XMLRPCException) {
                        XMLRPCException exception = (XMLRPCException) result;
                        Log.e("Error", "Error in order : " + exception
                                .getLocalizedMessage());
                        ((Activity) mContext).runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                CustomToast.makeToast(mContext, CustomToast.ERROR, "Order could not be placed due to server error");
                            }
                        });
                        orderStatus = false;
                    } else {
                        order.setSalesOrderId((Integer) result);
                        lines = new Vector<ErpSalesOrderLine>();
                        lines.addAll(order.getSalesOrderLine());

                        // With no lines, orderStatus stays false, so no success toast appears and
                        // the order stays in the pending list even though the server accepted its
                        // header.
                        for (int i = 0; i < lines.size(); i++) {
                            try {

                                Vector<Object> params = new Vector<Object>();
                                params.add(Prefs.getKey(MobiSalesApp.getAppContext(), "DatabaseName"));
                                params.add(Prefs.getKey_int(MobiSalesApp.getAppContext(), "UserId"));
                                params.add(Prefs.getKey(MobiSalesApp.getAppContext(), "Password"));
                                params.add("sale.order.line");
                                params.add("create");
                                params.add(lines.get(i));
                                String address = Prefs.getKey(MobiSalesApp.getAppContext(), "ServerAddress") + "object";
                                Log.e("Order", "Placed Successfully");
                                XMLRPCDuplexCall xmlrpcLine = new XMLRPCDuplexCall(address, "execute", params.toArray(), new XMLRPCDuplexCallBack() {
                                    @Override
                                    public void callFinished(Object result) {
                                        if (result instanceof XMLRPCException) {
                                            XMLRPCException exception = (XMLRPCException) result;
                                            orderStatus = false;
                                            Log.e("Error", "Error in order : " + exception.getLocalizedMessage());
                                            PlaceOrderService.isServiceRunning = false;
                                        } else {

                                            // Each line callback overwrites orderStatus, so its
                                            // value after the loop is the one set by the last
                                            // callback that finished.
                                            orderStatus = true;
                                            removeOrderFromTheList(order);
                                            PlaceOrderService.isServiceRunning = false;
                                        }
                                    }
                                });

                                xmlrpcLine.call();

                            } catch (Exception e) {
                                Log.e("Line Save Error : " + i, e.toString());
                                orderStatus = false;
                            }
                        }
                    }
                }
            });
            xmlrpc.waitToComplete = true;
            xmlrpc.call();
            // Checked right after call() returns. The success toast and event depend on the line
            // callbacks having run by then.
            if (orderStatus) {
                Log.e("CHK", "orderStatus " + orderStatus);
                CustomToast.makeToast(mContext, CustomToast.SUCCSESS, "Order Placed Successfully");

                Date date = new Date();
                SimpleDateFormat sdf = new SimpleDateFormat("dd-MMM-yyyy");
                HashMap<String, String> confirmOrderEvent = new HashMap<String, String>();
                // The event carries the saved user name and today's date in dd-MMM-yyyy form.
                confirmOrderEvent.put("Username", Prefs.getKey("Name"));
                confirmOrderEvent.put("Date", sdf.format(date));
                FlurryAgent.logEvent(context.getString(R.string.confirm_order_event), confirmOrderEvent);
            }

        } else {
            ((Activity) mContext).runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    CustomToast.makeToast(mContext, CustomToast.SUCCSESS, "Order will be placed when Network is available");
                }
            });
        }
        return networkStatus;
    }

    /**
     * Removes from "listPendingOrders" each entry whose random id equals this order's, then writes
     * the list back. Iterator.remove is used so the list can shrink while it is walked. Because
     * matching is by random id, two pending orders that share one are both removed.
     */
    public void removeOrderFromTheList(ErpSalesOrder order) {
        List<ErpSalesOrder> list = new ArrayList<ErpSalesOrder>();
        try {
            list = (List<ErpSalesOrder>) Global.readList("listPendingOrders");
            if (list == null)
                list = new ArrayList<ErpSalesOrder>();
        } catch (ClassNotFoundException e) {
            // An unreadable file is left as it is rather than overwritten with an empty list.
            e.printStackTrace();
            return;
        } catch (IOException e) {
            e.printStackTrace();
            return;
        }

        for (Iterator<ErpSalesOrder> it = list.iterator(); it.hasNext(); ) {
            ErpSalesOrder eOrder = it.next();
            if (order.get_random_id().equals(eOrder.get_random_id())) {
                it.remove();
            }
        }
        try {
            Global.writeList("listPendingOrders", list);
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * Online only; offline it does nothing. Searches the lines of order id, reads their id, name,
     * quantity, unit price and product, turns each into a SalesOrderLineHistory in vlines, caches
     * them as "listOrderLinesFetched", and then rebuilds the grouped list with
     * prepareOrderLineList.
     */
    public void showOrderDetail(int id) {
        if (NetworkStatus.isConnected()) {
            vlines = new Vector<SalesOrderLineHistory>();

            Vector<Object> queryVector = new Vector<Object>();
            Object[] searchQuery = {"order_id", "=", id};
            queryVector.addElement(searchQuery);

            Vector<Object> params = new Vector<Object>();
            params.add(Prefs.getKey(MobiSalesApp.getAppContext(), "DatabaseName"));
            params.add(Prefs.getKey_int(MobiSalesApp.getAppContext(), "UserId"));
            params.add(Prefs.getKey(MobiSalesApp.getAppContext(), "Password"));
            params.add("sale.order.line");
            params.add("search");
            params.add(queryVector);

            // final so the nested callbacks can reuse this address for the read.
            final String address = Prefs.getKey(context, "ServerAddress") + "object";
            XMLRPCDuplexCall getIds = new XMLRPCDuplexCall(address, "execute", params.toArray(), new XMLRPCDuplexCallBack() {
                @Override
                public void callFinished(Object result) {
                    String[] fields = {"id", "name", "product_uom_qty", "price_unit", "product_id"};

                    Vector<Object> params = new Vector<Object>();
                    params.add(Prefs.getKey(MobiSalesApp.getAppContext(), "DatabaseName"));
                    params.add(Prefs.getKey_int(MobiSalesApp.getAppContext(), "UserId"));
                    params.add(Prefs.getKey(MobiSalesApp.getAppContext(), "Password"));
                    params.add("sale.order.line");
                    params.add("read");
                    // The ids from the search are passed straight to the read.
                    params.add(result);
                    params.add(fields);

                    XMLRPCDuplexCall getLines = new XMLRPCDuplexCall(address, "execute", params.toArray(), new XMLRPCDuplexCallBack() {
                        @Override
                        public void callFinished(Object result) {
                            // A failed or null read leaves the cache and the grouped list unchanged.
                            if (result instanceof XMLRPCException)
                                return;
                            Object[] lines = (Object[]) result;
                            if (lines != null) {
                                for (int i = 0; i < lines.length; i++) {
                                    SalesOrderLineHistory orderLine = new SalesOrderLineHistory((HashMap<String, Object>) lines[i]);
                                    vlines.add(orderLine);
                                }
                                try {
                                    // prepareOrderLineList reads this file back, so the write has
                                    // to come first.
                                    Global.writeList("listOrderLinesFetched", vlines);
                                    prepareOrderLineList();

                                } catch (IOException e) {
                                    e.printStackTrace();
                                }
                            }
                        }
                    });
                    getLines.call();
                }
            });
            getIds.call();
        }
    }

    /**
     * Rebuilds "listOrderLines" from three cached lists: the fetched lines, the category names and
     * the products. A read failure leaves the later lists empty, because all three reads share one
     * try block. Unlike getProductCategoryEntityFromErpSalesOrder, it makes one single-line entity
     * for each line and matching category, so two lines in one category yield two entries with the
     * same name.
     */
    public void prepareOrderLineList() {
        List<SalesOrderLineHistory> vLineDummy = new ArrayList<SalesOrderLineHistory>();
        List<ProductCategoryEntity> list = new ArrayList<ProductCategoryEntity>();
        List<CategoryNames> nameList = new ArrayList<CategoryNames>();
        List<ProductEntity> productList = new ArrayList<ProductEntity>();
        Vector<SalesOrderLineHistory> orderLineList = new Vector<SalesOrderLineHistory>();

        try {
            orderLineList.addAll((Vector<SalesOrderLineHistory>) Global.readList("listOrderLinesFetched"));
            nameList.addAll((List<CategoryNames>) Global.readList("listCategoryNames"));
            productList.addAll((List<ProductEntity>) Global.readList("listProduct"));
        } catch (ClassNotFoundException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }

        // Copies category id and product name from the product with the same id; if several
        // products match, the last one wins.
        for (SalesOrderLineHistory entity : orderLineList) {
            for (ProductEntity pEntity : productList) {
                if (entity.getProductId() == pEntity.id) {
                    entity.set_categ_id(pEntity.getCategoryId());
                    entity.setProductName(pEntity.getName());
                }
            }
        }

        // A line whose category id matches no cached name adds nothing to the result.
        for (SalesOrderLineHistory entity : orderLineList) {
            for (CategoryNames names : nameList) {
                ProductCategoryEntity proCatEntity = new ProductCategoryEntity();
                if (names.id == entity.get_categ_id()) {
                    proCatEntity.name = names.name;
                    proCatEntity.orderLines.add(entity);
                    list.add(proCatEntity);

                }
            }
        }
        try {
            Global.writeList("listOrderLines", list);
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * Saves an order made offline. It marks the order unplaced and gives it a random id from 0 to
     * 9999, which removeOrderFromTheList later matches on. The total is recomputed as the sum of
     * quantity × unit price: for example, 3 × 2.5 plus 1 × 4.0 gives 11.5. The tax is stored apart
     * from the total, not added to it. The order is then appended both to "listGetOrders" and to
     * "listPendingOrders".
     */
    public void addSalesOrderToLocalStorage(ErpSalesOrder order, Double tax) {
        double amt = 0.0;
        List<ErpSalesOrder> currentOrderList = new ArrayList<ErpSalesOrder>();
        List<ErpSalesOrder> pendingList = new ArrayList<ErpSalesOrder>();
        order.set_placed(false);
        // Math.random is in [0, 1), so the id runs from 0 to 9999, and two orders can receive the
        // same value.
        int randomInt = (int) (10000 * Math.random());
        order.set_random_id(randomInt);

        for (ErpSalesOrderLine line : order.getSalesOrderLine()) {
            amt += (line.getProductQty() * line.getUnitPrice());
        }

        order.setAmountTotal(amt);
        order.set_amountTax(tax);

        // Each list is read on its own, so an unreadable listGetOrders does not leave the pending
        // orders unread and then overwritten with only this order.
        try {
            currentOrderList = (List<ErpSalesOrder>) Global.readList("listGetOrders");
            if (currentOrderList == null)
                currentOrderList = new ArrayList<ErpSalesOrder>();
        } catch (ClassNotFoundException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }
        try {
            pendingList = (List<ErpSalesOrder>) Global.readList("listPendingOrders");
            if (pendingList == null)
                pendingList = new ArrayList<ErpSalesOrder>();
        } catch (ClassNotFoundException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }

        // The same order object goes into both lists, and each list is written to its own file.
        currentOrderList.add(order);
        pendingList.add(order);
        try {
            Global.writeList("listPendingOrders", pendingList);
        } catch (IOException e) {
            e.printStackTrace();
        }
        try {
            Global.writeList("listGetOrders", currentOrderList);
        } catch (IOException e) {
            e.printStackTrace();
        }

        // Clears the service flag after the save, whether or not the writes succeeded.
        PlaceOrderService.isServiceRunning = false;
    }

    /**
     * Groups an order's lines by product category using the cached products and category names. It
     * also writes each product's name back onto the order's own line objects. Lines whose product
     * is not cached, whose category id is not above 0, or whose category has no name are dropped.
     * For example, lines A and B in category 5 and C in category 7 give two entities, one for
     * category 5 holding A and B and one for category 7 holding C. Categories follow the order in
     * which they first appear.
     */
    public List<ProductCategoryEntity> getProductCategoryEntityFromErpSalesOrder(ErpSalesOrder order) {
        List<ProductCategoryEntity> list = new ArrayList<ProductCategoryEntity>();
        List<CategoryNames> nameList = new ArrayList<CategoryNames>();
        List<ProductEntity> productList = new ArrayList<ProductEntity>();

        try {
            nameList.addAll((List<CategoryNames>) Global.readList("listCategoryNames"));
            productList.addAll((List<ProductEntity>) Global.readList("listProduct"));

        } catch (ClassNotFoundException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }

        for (ErpSalesOrderLine entity : order.getSalesOrderLine()) {
            int catId = 0;
            for (ProductEntity pEntity : productList) {
                if (entity.getProductId() == pEntity.id) {
                    // Only the first product with a matching id is used.
                    catId = pEntity.getCategoryId();
                    entity.setProductName(pEntity.getName());
                    break;
                }
            }
            // catId stays 0 when no product matched, so such lines are skipped.
            if (catId > 0) {
                for (CategoryNames names : nameList) {
                    if (names.id == catId) {
                        SalesOrderLineHistory orderLineHistory = new SalesOrderLineHistory();
                        orderLineHistory.set_categ_id(catId);
                        orderLineHistory.setOrderId(entity.get_order_line_id());
                        orderLineHistory.setProductId(entity.getProductId());
                        orderLineHistory.setProductName(entity.getProductName());
                        orderLineHistory.setProductQty(entity.getProductQty());
                        orderLineHistory.setUnitPrice(entity.getUnitPrice());
                        boolean categoryFound = false;
                        // An existing entity for this category gets the line; otherwise a new
                        // entity is added with its name and id.
                        for (ProductCategoryEntity oProductCategoryEntity : list) {
                            if (names.id == oProductCategoryEntity.id) {
                                oProductCategoryEntity.orderLines.add(orderLineHistory);
                                categoryFound = true;
                            }
                        }
                        if (!categoryFound) {
                            ProductCategoryEntity proCatEntity = new ProductCategoryEntity();
                            proCatEntity.name = names.name;
                            proCatEntity.id = names.id;
                            proCatEntity.orderLines.add(orderLineHistory);
                            list.add(proCatEntity);
                        }
                        break;
                    }
                }
            }
        }
        return list;
    }


    /**
     * Returns the live list that the order fetches fill, possibly after this call returns.
     */
    public List<ErpSalesOrder> getOrderList() {
        return ordersList;
    }

    /**
     * Merges one pick into the cart. The loop's list expression runs once per product, always with
     * orderNumber 0, so only the pick's first category is compared. Any cart category holding one
     * of its product ids is dropped whole. Next, cart entry i is compared with pick entry i; on an
     * id match the pick's products are appended to it. With no match, the cart becomes the pick
     * list itself. Example: cart [cat 3: product 10] and pick [cat 3: product 10] drops cat 3,
     * then the cart becomes the pick.
     */
    public void addItemToCurrentOrder(ArrayList<ProductCategoryEntity> item) {
        boolean sameCategory = false;
        List<ProductCategoryEntity> removedEntities = new ArrayList<ProductCategoryEntity>();
        for (ProductCategoryEntity entity : currentOrder) {
            for (ProductEntity productEntity : entity.productList) {
                int orderNumber = 0;
                for (ProductEntity itemProductEntity : item.get(orderNumber++).productList) {
                    if (productEntity.id == itemProductEntity.id)
                        removedEntities.add(entity);
                }
            }
        }
        currentOrder.removeAll(removedEntities);
        // counter advances with each cart entry that does not match, so item needs at least as
        // many entries as the cart entries checked before a match.
        int counter = 0;
        for (ProductCategoryEntity productCategoryEntity : currentOrder) {
            if (productCategoryEntity.id == item.get(counter).id) {
                productCategoryEntity.productList.addAll(item.get(counter).productList);
                // cart holds the number of products now in that category.
                productCategoryEntity.cart = productCategoryEntity.productList.size();
                sameCategory = true;
                break;
            } else
                counter++;
        }

        if (!sameCategory) {
            // The cart now shares the caller's list object, so categories held before this call
            // are gone and later changes to that list also change the cart.
            currentOrder = item;

        }
        try {
            // Saves the cart as "listOrdered" after every change made here, including the replace
            // case.
            Global.writeList("listOrdered", currentOrder);
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * Returns the live cart, which addItemToCurrentOrder may since have replaced.
     */
    public List<ProductCategoryEntity> getCurrentOrders() {
        return currentOrder;
    }

    /**
     * Zeroes every product first, then empties the cart. The cart view is refreshed only when
     * placeOrderNew has already stored an Activity in mContext.
     */
    public void clearCurrentOrderList() {
        if (currentOrder != null) {
            clearAllEntity();
            currentOrder.clear();

        }
        if (mContext != null)
            ((MainFragmentActivity) mContext).addCartItem();
    }

    /**
     * Moves the stored order sequence forward, starting it first when "SequenecNo" reads 0. Then
     * builds a new order for the partner with the current time and "/" as its name, and keeps it
     * in _newSaleOrder before returning it.
     */
    public ErpSalesOrder getNewOrder(int partner_id) {

        if (Prefs.getKey_int(MobiSalesApp.getAppContext(), "SequenecNo") == 0)
            Prefs.InitOrderSequenceNumber(MobiSalesApp.getAppContext());
        Prefs.IncrementOrderSequenceNumber(MobiSalesApp.getAppContext());


        Date todayDate = new Date();
        SimpleDateFormat simpleDateFormat = new SimpleDateFormat("LLL-yy");
        simpleDateFormat.format(todayDate);

        simpleDateFormat = new SimpleDateFormat("HHmmss");
        simpleDateFormat.format(todayDate);

        String tempSalesOrderID = "/";
        _newSaleOrder = new ErpSalesOrder(partner_id, Calendar.getInstance().getTime(), tempSalesOrderID);
        return _newSaleOrder;

    }

    /**
     * Returns the first cart product with that id, searching category by category, or null when
     * there is none.
     */
    public ProductEntity getProductEntityFromCurrentOrder(int item_id) {
        for (ProductCategoryEntity productCategoryEntity : currentOrder) {
            for (ProductEntity entity : productCategoryEntity.productList) {
                if (entity.id == item_id)
                    return entity;
            }
        }
        return null;
    }

    /**
     * Clears ordersList first, so init must have run. Online, it searches the logged-in user's
     * orders dated date that are not cancelled, reads them into ordersList, then copies them into
     * myOrders and caches them as "listMyOrders". Offline, ordersList stays empty and myOrders
     * becomes the locally saved orders followed by the last fetched ones, without filtering by
     * date.
     */
    public void getTodayOrders(String date) {
        ordersList.clear();

        if (NetworkStatus.isConnected()) {
            XMLRPCDuplexCallBack callback = new XMLRPCDuplexCallBack() {
                @Override
                public void callFinished(Object result) {
                    // A fault from the search leaves ordersList empty and myOrders unchanged.
                    if (result instanceof XMLRPCFault) {
                    } else {
                        String[] fields = {"name", "date_order", "partner_id", "state", "amount_total", "order_line"};

                        Vector<Object> params = new Vector<Object>();
                        params.add(Prefs.getKey(MobiSalesApp.getAppContext(), "DatabaseName"));
                        params.add(Prefs.getKey_int(MobiSalesApp.getAppContext(), "UserId"));
                        params.add(Prefs.getKey(MobiSalesApp.getAppContext(), "Password"));
                        params.add("sale.order");
                        params.add("read");
                        params.add(result);
                        params.add(fields);
                        String address = Prefs.getKey(MobiSalesApp.getAppContext(), "ServerAddress") + "object";
                        XMLRPCDuplexCall call = new XMLRPCDuplexCall(address, "execute", params.toArray(), new XMLRPCDuplexCallBack() {

                            @Override
                            public void callFinished(Object result) {
                                // A failed read leaves ordersList empty and myOrders as it was.
                                if (result instanceof XMLRPCException)
                                    return;
                                Object[] data = (Object[]) result;
                                for (int i = 0; i < data.length; i++) {
                                    HashMap<String, Object> temp = (HashMap<String, Object>) data[i];
                                    ErpSalesOrder _order = new ErpSalesOrder();
                                    _order.setName(temp.get("name").toString());
                                    _order.setState(temp.get("state").toString());
                                    _order.setSalesOrderId((Integer) temp.get("id"));
                                    // As in getCutomersOrders, only the partner id from the
                                    // returned pair is kept; this read does not request
                                    // amount_tax.
                                    _order.setPartnerId(((Object[]) temp.get("partner_id"))[0]);
                                    SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");
                                    try {
                                        _order.setOrderDate((sdf.parse(temp.get("date_order").toString())));
                                    } catch (ParseException e) {
                                        e.printStackTrace();
                                    }
                                    if (temp.get("amount_total") instanceof Double) {
                                        _order.setAmountTotal((Double) (temp.get("amount_total")));
                                    }
                                    ordersList.add(_order);
                                }
                                try {
                                    // myOrders is refilled before the file write, so a failed
                                    // write still leaves it current.
                                    myOrders.clear();
                                    myOrders.addAll(ordersList);
                                    Global.writeList("listMyOrders", ordersList);
                                } catch (IOException e) {
                                    e.printStackTrace();
                                }
                            }
                        });
                        call.call();
                    }
                }
            };
            Vector<Object> queryVector = new Vector<Object>();
            Object[] searchQuery = {"id", "!=", -1};
            queryVector.addElement(searchQuery);

            Object[] searchQuery1 = {"user_id", "=", Prefs.getKey_int(MobiSalesApp.getAppContext(), "UserId")};
            queryVector.addElement(searchQuery1);

            Object[] searchQuery2 = {"state", "!=", "cancel"};
            queryVector.addElement(searchQuery2);

            Object[] searchQuery3 = {"date_order", "=", date};
            queryVector.add(searchQuery3);

            Vector<Object> params = new Vector<Object>();
            params.add(Prefs.getKey(MobiSalesApp.getAppContext(), "DatabaseName"));
            params.add(Prefs.getKey_int(MobiSalesApp.getAppContext(), "UserId"));
            params.add(Prefs.getKey(MobiSalesApp.getAppContext(), "Password"));
            params.add("sale.order");
            params.add("search");
            params.add(queryVector);

            String address = Prefs.getKey(MobiSalesApp.getAppContext(), "ServerAddress") + "object";
            XMLRPCDuplexCall call = new XMLRPCDuplexCall(address, "execute", params.toArray(), callback);
            call.call();
        } else {
            // Each file can be missing, which gives an empty list, so either list alone still
            // fills myOrders.
            List<ErpSalesOrder> listLocalOrders = null;
            List<ErpSalesOrder> listMyOrders = null;
            try {
                if (Global.readList("listGetOrders") != null)
                    listLocalOrders = (List) Global.readList("listGetOrders");

                if (Global.readList("listMyOrders") != null)
                    listMyOrders = (List) Global.readList("listMyOrders");

                if (listLocalOrders == null)
                    listLocalOrders = new ArrayList<ErpSalesOrder>();

                if (listMyOrders == null)
                    listMyOrders = new ArrayList<ErpSalesOrder>();

                // Offline, myOrders holds the orders from "listGetOrders" followed by those from
                // "listMyOrders"; an order found in both files appears twice.
                myOrders.clear();
                myOrders.addAll(listLocalOrders);
                myOrders.addAll(listMyOrders);
            } catch (ClassNotFoundException e) {
                e.printStackTrace();
            } catch (IOException e) {
                e.printStackTrace();
            }

        }

    }

    /**
     * Always the same list object, refilled in place by getTodayOrders.
     */
    public List<ErpSalesOrder> getMyOrders() {
        return myOrders;
    }

}
