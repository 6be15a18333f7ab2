/*
 * Shows the current order as an expandable list of product categories and their products, and lets
 * the user check or pick the customer, clear the order, or confirm and send it. onCreateView binds
 * the views and takes the category list from OrderManager, setAdapter fills the list, and onResume
 * fills in the customer header and totals. The adapter sends recalculated tax, amount and weight
 * back through returnValues, and sends list changes through removeItem. Confirming runs several
 * checks, asks the user, then starts PlaceOrder. PlaceOrder builds an ErpSalesOrder with
 * generateOrder off the UI thread, hands it to OrderManager, and two seconds later clears the
 * order and the current customer.
 */
package com.telvotia.mobisales.fragments;

import android.animation.Animator;
import android.animation.ValueAnimator;
import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.Animation;
import android.view.animation.ScaleAnimation;
import android.view.inputmethod.InputMethodManager;
import android.widget.AbsListView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ExpandableListView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.telvotia.mobisales.R;
import com.telvotia.mobisales.activities.MainFragmentActivity;
import com.telvotia.mobisales.adapters.OrderConfirmationAdapter;
import com.telvotia.mobisales.entities.ErpSalesOrder;
import com.telvotia.mobisales.entities.ErpSalesOrderLine;
import com.telvotia.mobisales.entities.ProductCategoryEntity;
import com.telvotia.mobisales.entities.ProductEntity;
import com.telvotia.mobisales.managers.CustomerManager;
import com.telvotia.mobisales.managers.OrderManager;
import com.telvotia.mobisales.uitility.CustomToast;
import com.telvotia.mobisales.uitility.Global;
import com.telvotia.mobisales.uitility.NetworkStatus;
import com.telvotia.mobisales.uitility.Prefs;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/**
 * Implements the adapter's listener so that row edits can push new totals into the header and
 * update the empty-state layout.
 */
@SuppressLint("NewApi")
public class OrderConfirmationFragment extends Fragment implements View.OnClickListener, OrderConfirmationAdapter.ValueRetListener {

    /**
     * True while a header slide runs; setMenuVisiblity ignores every call until onAnimationEnd
     * sets it back to false, so two slides never change the margin at once.
     */
    private boolean isRunning = false;
    /**
     * Whether the header is shown or slid away; the scroll listener and the customer check read it
     * so they only animate toward the other state.
     */
    private boolean isShowing = true;
    /**
     * First visible row index from the last scroll callback; comparing each new index with it
     * gives the scroll direction.
     */
    protected int currentFirstVisibleItem = 0;
    private TextView mTxtBillingName;
    private TextView mTxtAm;
    private TextView mTxtTaxOrder;
    private TextView mTxtTotalKg;
    private TextView mTxtOrderConfirmDate;
    /**
     * Static flag that onResume reads to hide the Add Item button; onPause resets it, so a value
     * set before this screen opens lasts for one visit.
     */
    public static boolean hideCus = false;
    private View mView;
    private Button mBtnConfirm;
    private Button mBtnAddItem;
    private Button mBtnClearOrder;
    private List<ProductCategoryEntity> orderList;
    private ExpandableListView orderConfirmationListView;
    private OrderConfirmationAdapter orderConfirmationAdapter;
    private RelativeLayout mainRelativeLayout;
    private LinearLayout llHeaderView;
    ImageView imgSelectCustomer;
    private TextView mTxtlblBillingName;
    private ImageView emptyView;

    /**
     * Tax last reported by the adapter in returnValues; it stays null until that callback runs,
     * and generateOrder passes it on when it stores an order offline.
     */
    Double taX;
    Double totalKG;
    /**
     * True between onResume and onPause; the delayed step after placing an order navigates and
     * updates the cart only while this is true.
     */
    private boolean onScreen = false;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        mView = inflater.inflate(R.layout.order_confirmation_item, container, false);
        mainRelativeLayout = (RelativeLayout) mView.findViewById(R.id.mainLayout);
        orderList = new ArrayList<ProductCategoryEntity>();
        orderConfirmationListView = (ExpandableListView) mView.findViewById(R.id.orderConfirmationListView);
        mBtnConfirm = (Button) mView.findViewById(R.id.btnConfirm);
        mBtnAddItem = (Button) mView.findViewById(R.id.btnAddItem);
        mBtnClearOrder = (Button) mView.findViewById(R.id.btnClearOrder);
        mTxtBillingName = (TextView) mView.findViewById(R.id.txtBillingName);
        mTxtAm = (TextView) mView.findViewById(R.id.txtAmOrder);
        mTxtTaxOrder = (TextView) mView.findViewById(R.id.txtTaxOrder);
        mTxtOrderConfirmDate = (TextView) mView.findViewById(R.id.txtOrderConfirmDate);
        mTxtTotalKg = (TextView) mView.findViewById(R.id.txtTotalKgOrder);
        llHeaderView = (LinearLayout) mView.findViewById(R.id.layerOne);
        imgSelectCustomer = (ImageView) mView.findViewById(R.id.imgSelectCustomer);
        mTxtlblBillingName = (TextView) mView.findViewById(R.id.lblBillingName);

        mBtnConfirm.setOnClickListener(this);
        mBtnAddItem.setOnClickListener(this);
        mBtnClearOrder.setOnClickListener(this);
        imgSelectCustomer.setOnClickListener(this);

        // Everything this screen lists and sums comes from this OrderManager result; setAdapter
        // swaps a null result for an empty list.
        orderList = OrderManager.getInstance().getCurrentOrders();

        emptyView = (ImageView) mView.findViewById(R.id.imageViewEmpty);
        orderConfirmationListView.setEmptyView(emptyView);

        orderConfirmationListView.setOnTouchListener(new View.OnTouchListener() {

            @Override
            public boolean onTouch(View v, MotionEvent event) {


                if (getActivity().getCurrentFocus() != null) {

                    getActivity().getCurrentFocus().clearFocus();
                    ((MainFragmentActivity) getActivity()).hideSoftKeyboard();

                }

                return false;
            }
        });

        orderConfirmationListView.setOnGroupCollapseListener(new ExpandableListView.OnGroupCollapseListener() {
            @Override
            public void onGroupCollapse(int groupPosition) {
                clearcCurrentFocus();
            }
        });

        orderConfirmationListView.setOnGroupExpandListener(new ExpandableListView.OnGroupExpandListener() {
            @Override
            public void onGroupExpand(int groupPosition) {
                clearcCurrentFocus();
            }
        });


        orderConfirmationListView.setOnScrollListener(new AbsListView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState) {
                clearcCurrentFocus();
            }

            @Override
            public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {

            }
        });

        setAdapter();
        setDate();

        // On a press, walks the visible rows and takes focus off any focused quantity field, so
        // the keyboard closes when the user touches the list rather than a field.
        orderConfirmationListView.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                int action = event.getAction();
                clearcCurrentFocus();
                if (v.equals(orderConfirmationListView)) {
                    if (action == MotionEvent.ACTION_DOWN) {
                        try {
                            InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
                            // Rows are read with getChildAt, which counts from the first visible
                            // row, so the list position is shifted; e.g. first visible 10 and
                            // index 12 gives child 2.
                            for (int index = orderConfirmationListView.getFirstVisiblePosition(); index <= orderConfirmationListView.getLastVisiblePosition(); index++) {

                                long data = orderConfirmationListView.getExpandableListPosition(index);
                                // Only child rows carry the quantity field; group header rows are
                                // skipped.
                                if (ExpandableListView.getPackedPositionType(data) == ExpandableListView.PACKED_POSITION_TYPE_CHILD) {
                                    if (orderConfirmationListView.getChildAt(index - orderConfirmationListView.getFirstVisiblePosition()) != null) {

                                        EditText edtTxt = (EditText) orderConfirmationListView.getChildAt(index - orderConfirmationListView.getFirstVisiblePosition()).findViewById(R.id.editItemQty);
                                        // After the focused field lets go of focus and the
                                        // keyboard is hidden, the activity's main layout asks for
                                        // focus.
                                        if (edtTxt.hasFocus()) {
                                            edtTxt.clearFocus();
                                            imm.hideSoftInputFromWindow(edtTxt.getApplicationWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
                                            RelativeLayout layout = (RelativeLayout) getActivity().findViewById(R.id.mainLayout);
                                            layout.requestFocus();
                                        }
                                    }
                                }
                            }

                        } catch (Exception e) {}


                    }
                }
                // Returning false passes the event on to the list, so scrolling and expanding
                // still work.
                return false;
            }
        });

        orderConfirmationListView.setOnScrollListener(new AbsListView.OnScrollListener() {

            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState) {
                clearcCurrentFocus();
            }

            @Override
            public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {

                // A growing first visible index means scrolling down: going from row 3 to row 4
                // hides the header, and going back to 3 shows it. Equal indexes change nothing.
                if (firstVisibleItem > currentFirstVisibleItem) {
                    currentFirstVisibleItem = firstVisibleItem;
                    if (isShowing) {
                        //called when scrolling down
                        setMenuVisiblity(false);
                    }
                } else if (firstVisibleItem < currentFirstVisibleItem) {
                    currentFirstVisibleItem = firstVisibleItem;
                    if (!isShowing) {
                        //called when scrolling up
                        setMenuVisiblity(true);
                    }

                }
            }


        });

        return mView;

    }


    /**
     * Slides the header by animating its negative top margin over 300 ms. For a header 120 px
     * tall, hiding moves the margin from 0 to -120 and showing moves it back to 0.
     */
    public void setMenuVisiblity(boolean isVisible) {
        if (!isRunning) {
            // ValueAnimator needs API 11, so on older devices the header stays where it is.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
                ValueAnimator anim;
                if (!isVisible) {
                    // The state flags are set before the animation starts, so scroll callbacks
                    // that arrive during the slide already see the new state.
                    isRunning = true;
                    isShowing = false;
                    anim = ValueAnimator.ofInt(0, llHeaderView.getHeight());
                } else {
                    isShowing = true;
                    isRunning = true;
                    anim = ValueAnimator.ofInt(llHeaderView.getHeight(), 0);
                }


                final RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) llHeaderView.getLayoutParams();

                anim.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
                    public void onAnimationUpdate(ValueAnimator valueAnimator) {
                        int val = (int) valueAnimator.getAnimatedValue();
                        // The value is applied as a negative margin, so the header moves up and
                        // out of the layout instead of shrinking.
                        params.topMargin = -val;
                        llHeaderView.requestLayout();
                    }
                });
                anim.addListener(new Animator.AnimatorListener() {
                    @Override
                    public void onAnimationStart(Animator animation) {
                    }

                    @Override
                    public void onAnimationRepeat(Animator animation) {
                    }

                    @Override
                    public void onAnimationEnd(Animator animation) {
                        // Lets the next show or hide request go through.
                        isRunning = false;
                    }

                    @Override
                    public void onAnimationCancel(Animator animation) {
                    }
                });
                anim.setDuration(300);
                anim.start();
            }
        }
    }

    public void setDate() {
        Date date = new Date();
        // Shows today's date as two-digit day, two-digit month and four-digit year, joined by
        // dashes.
        SimpleDateFormat sdf = new SimpleDateFormat("dd-MM-yyyy");
        mTxtOrderConfirmDate.setText(sdf.format(date));
    }

    /**
     * The keyboard is hidden using the focused view's window token first, because clearing focus
     * afterwards can leave no focused view to take the token from.
     */
    public void clearcCurrentFocus() {
        InputMethodManager inputManager = (InputMethodManager) getActivity().getApplicationContext().getSystemService(Context.INPUT_METHOD_SERVICE);

        if (getActivity().getCurrentFocus() != null) {
            inputManager.hideSoftInputFromWindow(getActivity().getCurrentFocus().getWindowToken(), 0);
            getActivity().getCurrentFocus().clearFocus();
        }
    }

    /**
     * Creates the adapter on first use and only refreshes it after that, so the list keeps one
     * adapter for its lifetime.
     */
    public void setAdapter() {
        if (orderList == null) {
            orderList = new ArrayList<ProductCategoryEntity>();
        }
        if (orderConfirmationAdapter == null) {
            orderConfirmationAdapter = new OrderConfirmationAdapter(orderList, getActivity(), OrderConfirmationFragment.this);
            orderConfirmationListView.setAdapter(orderConfirmationAdapter);

        } else {
            orderConfirmationAdapter.notifyDataSetChanged();
        }

        // Every category is expanded, so all products show without tapping the group headers.
        for (int i = 0; i < orderList.size(); i++) {
            orderConfirmationListView.expandGroup(i);
        }
        // The main layout only appears when there is at least one category; removeItem applies the
        // same rule after later changes.
        if (orderList.size() > 0)
            mainRelativeLayout.setVisibility(View.VISIBLE);
        else
            mainRelativeLayout.setVisibility(View.GONE);
    }

    @Override
    public void onResume() {
        super.onResume();
        onScreen = true;
        // Header source, in order: a customer set on OrderManager fixes the name and the picker
        // can't be tapped; with no current customer a placeholder shows; otherwise the name comes
        // from the stored "CustomerName" preference.
        if (OrderManager.getInstance().placeOrderCusId != -1) {
            mTxtBillingName.setText(OrderManager.getInstance().placeOrderCusName);
            mTxtlblBillingName.setVisibility(View.VISIBLE);
            imgSelectCustomer.setClickable(false);
            // The customer's image replaces the picker icon only when CustomerManager holds one
            // for that id.
            if (CustomerManager.getInstance().customerImage.get(OrderManager.getInstance().placeOrderCusId) != null)
                imgSelectCustomer.setImageBitmap(CustomerManager.getInstance().customerImage.get(OrderManager.getInstance().placeOrderCusId));

        } else if (CustomerManager.getInstance().getCurrentCustomerId() == -1) {
            mTxtBillingName.setText(R.string.no_customer_selected);
            mTxtlblBillingName.setVisibility(View.GONE);
            imgSelectCustomer.setClickable(true);

        } else {
            mTxtBillingName.setText(Prefs.getKey(getActivity(), "CustomerName"));
            mTxtlblBillingName.setVisibility(View.VISIBLE);
            imgSelectCustomer.setClickable(true);
            if (CustomerManager.getInstance().customerImage.get(CustomerManager.getInstance().getCurrentCustomerId()) != null)
                imgSelectCustomer.setImageBitmap(CustomerManager.getInstance().customerImage.get(CustomerManager.getInstance().getCurrentCustomerId()));
        }


        // Turns confirm back on in case an earlier confirm attempt left it disabled before the
        // screen was left.
        mBtnConfirm.setEnabled(true);

        ((MainFragmentActivity) getActivity()).changeTitle(getString(R.string.title_order_confirmation), "", "");
        // Totals are written with String.valueOf(float), so an empty order shows "0.0", which is
        // the exact text the confirm check tests for.
        mTxtAm.setText(String.valueOf(calculateTotalAmount()));
        mTxtTotalKg.setText(String.valueOf(calculateTotalKg()) + " Kg");

        if (hideCus)
            mBtnAddItem.setVisibility(View.GONE);
    }

    /**
     * Adds each product's amount across all categories; e.g. amounts 12.5 and 7.5 give 20.0, shown
     * as "20.0".
     */
    public float calculateTotalAmount() {
        float totalPrice = 0;
        for (ProductCategoryEntity entity : orderList) {
            for (ProductEntity pEntity : entity.productList) {
                totalPrice += pEntity.getAmount();
            }
        }
        Log.e("TotalPrice", String.valueOf(totalPrice));
        return totalPrice;
    }

    /**
     * Sums weight: kg times quantity, e.g. 2.5 kg x 4 = 10.0 kg.
     */
    public float calculateTotalKg() {
        float totalKg = 0;
        for (ProductCategoryEntity entity : orderList) {
            for (ProductEntity pEntity : entity.productList) {
                totalKg += pEntity.kg * pEntity.getQuantiy();
            }
        }
        return totalKg;
    }


    @Override
    public void onClick(View v) {
        // Dispatches by view id for the picker image and the three buttons registered in
        // onCreateView.
        switch (v.getId()) {
            case R.id.imgSelectCustomer:
                ((MainFragmentActivity) getActivity()).loadFragment("newOrdersFragment", new NewOrdersFragment(), "Customer");
                break;
            // Add Item closes the keyboard and leaves this screen through the activity's back
            // handling.
            case R.id.btnAddItem:
                ((MainFragmentActivity) getActivity()).hideSoftKeyboard();
                ((MainFragmentActivity) getActivity()).onBackPressed();
                break;
            case R.id.btnClearOrder:
                // The empty check uses OrderManager's current order rather than the list shown
                // here.
                if (OrderManager.getInstance().currentOrder.size() == 0) {
                    CustomToast.makeToast(getActivity(), CustomToast.ERROR, getActivity().getString(R.string.no_item_added2));
                    return;
                }

                ((MainFragmentActivity) getActivity()).hideSoftKeyboard();

                AlertDialog.Builder alertDialog = new AlertDialog.Builder(getActivity());
                alertDialog.setTitle(getString(R.string.clear_order_title));
                alertDialog.setMessage(getString(R.string.alert_clear_order));
                alertDialog.setPositiveButton("OK", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        // After OrderManager clears the order, the adapter is refreshed and
                        // removeItem hides the main layout if no categories remain.
                        OrderManager.getInstance().clearCurrentOrderList();
                        orderConfirmationAdapter.notifyDataSetChanged();
                        removeItem();
                    }
                });
                alertDialog.setNegativeButton("Cancel", null);

                alertDialog.create().show();
                break;
            case R.id.btnConfirm:
                // Disabled at once so a second tap cannot start a second order. The empty-order,
                // customer and amount checks and the Cancel button turn it back on.
                mBtnConfirm.setEnabled(false);
                if (OrderManager.getInstance().currentOrder.size() == 0) {
                    CustomToast.makeToast(getActivity(), CustomToast.ERROR, getActivity().getString(R.string.no_item_added2));
                    mBtnConfirm.setEnabled(true);
                    return;
                }

                // This check uses only the current customer id; a customer fixed on OrderManager
                // does not satisfy it.
                if (CustomerManager.getInstance().getCurrentCustomerId() == -1) {
                    mBtnConfirm.setEnabled(true);
                    // Brings the header back so the customer picker is visible.
                    if (!isShowing)
                        setMenuVisiblity(true);
                    CustomToast.makeToast(getActivity(), CustomToast.ERROR, getActivity().getString(R.string.select_customer));
                    // Pulses the picker around its centre between 1.2x and 0.5x scale; repeat
                    // count 5 with reverse mode gives 6 passes of 500 ms, about 3 seconds.
                    ScaleAnimation anim = new ScaleAnimation(1.2f, 0.5f, 1.2f, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
                    anim.setDuration(500);
                    anim.setRepeatCount(5);
                    anim.setInterpolator(new AccelerateInterpolator());
                    anim.setRepeatMode(Animation.REVERSE);
                    imgSelectCustomer.startAnimation(anim);
                    return;
                }

                // Compares the displayed text, not a number; it matches only the "0.0" that
                // String.valueOf gives for a float zero.
                if (mTxtAm.getText().toString().trim().equals("0.0")) {
                    CustomToast.makeToast(getActivity(), CustomToast.ERROR, getActivity().getString(R.string.no_item_added2));
                    mBtnConfirm.setEnabled(true);
                    return;
                }

                AlertDialog.Builder alertDialogConfirm = new AlertDialog.Builder(getActivity());
                alertDialogConfirm.setTitle(getString(R.string.confirm_order_title));
                alertDialogConfirm.setMessage(getString(R.string.alert_confirm_order));
                // OK starts the upload while the button stays disabled. Only Cancel turns the
                // button back on.
                alertDialogConfirm.setPositiveButton("OK", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        ((MainFragmentActivity) getActivity()).hideSoftKeyboard();
                        new PlaceOrder().execute();
                    }
                });
                alertDialogConfirm.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        mBtnConfirm.setEnabled(true);
                    }
                });
                alertDialogConfirm.create().show();
                break;
        }

    }

    /**
     * Sends the order. onPreExecute and onPostExecute run on the UI thread, and doInBackground
     * runs on a worker thread.
     */
    public class PlaceOrder extends AsyncTask<Void, Void, Void> {
        /**
         * The dialog is built when the task object is created, using the activity attached at that
         * moment.
         */
        public ProgressDialog pd = new ProgressDialog(getActivity());

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            pd.setMessage("Loading...");
            pd.show();
            // A non-cancelable dialog keeps the user from backing out while the order is sent.
            pd.setCancelable(false);
        }

        @Override
        protected Void doInBackground(Void... params) {
            // generateOrder therefore runs off the UI thread, reading orderList and taX from
            // there.
            ErpSalesOrder order = generateOrder();
            OrderManager.getInstance().placeOrderNew(getActivity(), order);
            Log.e("CHK", "doInBackground");
            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            super.onPostExecute(result);
            pd.dismiss();
            Log.e("CHK", "onPostExecute");
            // A Handler created here posts to the UI thread, so after 2000 ms the runnable can
            // touch views and navigate.
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    // The confirm button is hidden, so the order can't be sent again before the
                    // screen changes.
                    mBtnConfirm.setVisibility(View.INVISIBLE);
                    if (onScreen) {
                        ((MainFragmentActivity) getActivity()).callBackPress();
                        ((MainFragmentActivity) getActivity()).popFromAllStacks();
                    }
                    // Clearing the order and resetting the customer to -1 happen even when this
                    // fragment is no longer shown; only the navigation and cart calls depend on
                    // onScreen.
                    OrderManager.getInstance().clearCurrentOrderList();
                    CustomerManager.getInstance().setCurrent_customer_id(-1);
                    if (onScreen) {
                        ((MainFragmentActivity) getActivity()).addCartItem();
                    }

                }
            }, 2000);

        }
    }


    /**
     * Builds a sales order from the shown categories for the current customer and marks its state
     * "manual". When the device is offline, it also stores the order locally.
     */
    public ErpSalesOrder generateOrder() {

        ErpSalesOrder _newOrder = OrderManager.getInstance().
                getNewOrder(CustomerManager.getInstance().getCurrentCustomerId());

        _newOrder.setState("manual");
        // A customer id set on OrderManager takes priority over the current customer as the
        // order's partner.
        if (OrderManager.getInstance().placeOrderCusId != -1)
            _newOrder.setPartnerId(OrderManager.getInstance().placeOrderCusId);
        else
            _newOrder.setPartnerId(CustomerManager.getInstance().getCurrentCustomerId());

        List<ErpSalesOrderLine> sales_order_line = new ArrayList<ErpSalesOrderLine>();

        for (int j = 0; j < orderList.size(); j++) {

            // Categories with a null or empty product list add no lines.
            if (orderList.get(j).productList != null && orderList.get(j).productList.size() > 0) {

                for (int i = 0; i < orderList.get(j).productList.size(); i++) {

                    int quantity = orderList.get(j).productList.get(i).getQuantiy();
                    float unitPrice = orderList.get(j).productList.get(i).getMyPrice();
                    int productId = orderList.get(j).productList.get(i).getId();
                    String notes = orderList.get(j).productList.get(i).getNotes();
                    // Only products with a positive quantity become lines; e.g. products with
                    // quantities 3, 0 and 2 produce two lines.
                    if (quantity > 0) {
                        ErpSalesOrderLine orderLine = new ErpSalesOrderLine(0, notes, productId, quantity, unitPrice);

                        Object[] taxes = orderList.get(j).productList.get(i).get_taxes();

                        // The product's tax array is wrapped by BuildMany2ManyObject before it is
                        // set on the line.
                        orderLine.setTaxes(BuildMany2ManyObject(taxes));

                        _newOrder.addSalesOrderLine(orderLine);

                        sales_order_line.add(orderLine);

                    }


                }
            }
        }

        // Offline: keep the order locally
        if (!NetworkStatus.isConnected()) {
            // taX holds whatever returnValues last stored; if the adapter never called back, null
            // is passed here.
            OrderManager.getInstance().addSalesOrderToLocalStorage(_newOrder, taX);
        }

        return _newOrder;
    }


    @Override
    public void onPause() {
        // Clearing onScreen stops the delayed post-order step from navigating, and resetting
        // hideCus limits the Add Item hiding to a single visit.
        super.onPause();
        onScreen = false;
        hideCus = false;
    }

    /**
     * Wraps values in a one-element array holding {6, 0, copy}; e.g. taxes {4, 9} become {{6, 0,
     * {4, 9}}}, and an empty array gives {{6, 0, {}}}. A null argument fails at Values.length.
     */
    public Object[] BuildMany2ManyObject(Object[] Values) {
        /*
         * new Object[] { 6, 0, new Object[] { 11, 7, 8 } }
		 */
        Object[] Output = new Object[]{6, 0, null};

        // A new array is filled element by element, so the returned structure doesn't share the
        // caller's array, though it holds the same element objects.
        Object[] OutputValues = new Object[Values.length];

        for (int I = 0; I < Values.length; I++) {

            OutputValues[I] = Values[I];

        }

        Output[2] = OutputValues;

        return new Object[]{Output};

    }

    /**
     * Called by the adapter when row values change. Tax and weight pass through
     * Global.formatFloatValue, while the amount is shown as given, so the "0.0" confirm check
     * still sees the raw float text.
     */
    @Override
    public void returnValues(float taxValue, float totalPrice, float totalKg) {
        float k = Global.formatFloatValue(totalKg);
        float tax = Global.formatFloatValue(taxValue);
        // Kept for generateOrder, which hands it to local storage when offline.
        taX = (double) tax;
        mTxtTaxOrder.setText("" + tax);
        mTxtAm.setText(String.valueOf(totalPrice));
        totalKG = (double) k;
        mTxtTotalKg.setText(String.valueOf(k) + " Kg");
    }

    @Override
    public void removeItem() {
        if (orderList.size() > 0)
            mainRelativeLayout.setVisibility(View.VISIBLE);
        else
            mainRelativeLayout.setVisibility(View.GONE);
    }

}
