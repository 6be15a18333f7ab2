/*
 * Shows one sales order's header totals and its lines in an expandable list, and slides the header
 * out of view as the list scrolls down and back in as it scrolls up. The order must be handed in
 * through setEntity before the view is created, because onCreateView calls setData, which reads
 * it. It then calls setAdapter, which binds the list that setData filled. Scroll callbacks compare
 * the first visible position with the last one seen, and setMenuVisiblity animates the header's
 * top margin, using isRunning to drop requests while an animation plays and isShowing to record
 * which way the header last moved.
 */
package com.telvotia.mobisales.fragments;

import android.animation.Animator;
import android.animation.ValueAnimator;
import android.annotation.SuppressLint;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.ExpandableListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.telvotia.mobisales.R;
import com.telvotia.mobisales.activities.MainFragmentActivity;
import com.telvotia.mobisales.adapters.OrderDetailAdapter;
import com.telvotia.mobisales.entities.ErpSalesOrder;
import com.telvotia.mobisales.entities.ProductCategoryEntity;
import com.telvotia.mobisales.managers.OrderManager;
import com.telvotia.mobisales.uitility.Global;
import com.telvotia.mobisales.uitility.Prefs;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

@SuppressLint("NewApi")
public class OrderDetailFragment extends Fragment {

    private TextView mTxtOrderTitle;
    private TextView mTxtOrderDate;

    private TextView mTxtTotalKg;
    private TextView mTxtTotalAmount;
    private TextView mTxtTax;
    private TextView mTxtGrandTotalAmount;

    private ExpandableListView mSalesOrderListView;
    private View mView;

    /**
     * Last first-visible position seen by the scroll listener; starting at 0 means the first move
     * past item 0 counts as a downward scroll.
     */
    protected int currentFirstVisibleItem = 0;
    /**
     * True from the start of a header animation until onAnimationEnd; while set, setMenuVisiblity
     * does nothing.
     */
    private boolean isRunning = false;
    /**
     * Starts true because the header is laid out visible; flipped as soon as an animation in the
     * other direction begins.
     */
    private boolean isShowing = true;

    private OrderDetailAdapter orderDetailAdapter;
    private List<ProductCategoryEntity> orderList;
    private RelativeLayout llHeaderView;
    /**
     * Set only by setEntity and dereferenced by setData during onCreateView, so it must be
     * non-null by then.
     */
    private ErpSalesOrder data;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        mView = inflater.inflate(R.layout.sales_orders_item, container, false);
        mTxtOrderTitle = (TextView) mView.findViewById(R.id.txtOrderTitle);
        mTxtOrderDate = (TextView)mView.findViewById(R.id.txtOrderDate);
        mTxtTotalAmount = (TextView) mView.findViewById(R.id.txtTotalAmount);
        mTxtTax = (TextView) mView.findViewById(R.id.txtTAX);
        mTxtGrandTotalAmount = (TextView)mView.findViewById(R.id.txtAm);
        mTxtTotalKg = (TextView) mView.findViewById(R.id.txtTotalKg);
        mSalesOrderListView = (ExpandableListView) mView.findViewById(R.id.salesOrderListView);
        llHeaderView = (RelativeLayout) mView.findViewById(R.id.layerOne);
        setData();
        setAdapter();

        mSalesOrderListView.setOnScrollListener(new AbsListView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState) {

            }

            @Override
            public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {

                // Equal positions, as when scrolling within one item, change nothing; e.g. going
                // from 3 to 5 hides the header, then going from 5 to 4 shows it again.
                if (firstVisibleItem > currentFirstVisibleItem) {

                    currentFirstVisibleItem = firstVisibleItem;

                    // ... down

                    if (isShowing == true) {
                        // The isShowing check keeps repeated downward scroll events from
                        // requesting another hide.
                        setMenuVisiblity(false);
                    }

                } else if (firstVisibleItem < currentFirstVisibleItem) {

                    currentFirstVisibleItem = firstVisibleItem;

                    // ... up

                    if (isShowing == false) {

                        setMenuVisiblity(true);

                    }
                }

            }
        });


        return mView;
    }

    /*
     * Slides the header view out of or back into view
     */

    public void setMenuVisiblity(boolean isMenuVisible) {

        final ValueAnimator anim;
        // A dropped request leaves isShowing unchanged, so the next scroll event in the same
        // direction asks again.
        if (!isRunning) {

            // ValueAnimator needs API 11, so on older devices the header simply stays where it is
            // and no flag changes.
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB) {
                return;
            } else {
                if (isMenuVisible == false) {
                    isRunning = true;
                    isShowing = false;
                    // Runs 0 up to the header height; with topMargin set to the negative value, a
                    // 120 px header ends at margin -120, fully above its parent's top.
                    anim = ValueAnimator.ofInt(0, llHeaderView.getHeight());

                } else {
                    isShowing = true;
                    isRunning = true;

                    anim = ValueAnimator.ofInt(llHeaderView.getHeight(), 0);
                }
                final RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) llHeaderView
                        .getLayoutParams();

                anim.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
                    @Override
                    public void onAnimationUpdate(ValueAnimator valueAnimator) {
                        int val = (Integer) valueAnimator.getAnimatedValue();

                        // requestLayout is needed for the changed margin in the shared params
                        // object to take effect on each frame.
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
                        // Clearing the flag here is what lets the next show or hide request
                        // through.
                        isRunning = false;
                    }

                    @Override
                    public void onAnimationCancel(Animator animation) {

                    }
                });

                // Both directions take 300 ms.
                anim.setDuration(300);
                anim.start();

            }

        }

    }


    public void setAdapter() {
        // setData can leave orderList null when reading the saved list fails; an empty list lets
        // the adapter build with no groups.
        if (orderList == null) {
            orderList = new ArrayList<ProductCategoryEntity>();
        }

        // A recreated view has a list view without an adapter, so one is built from the list just
        // loaded.
        if (mSalesOrderListView.getExpandableListAdapter() == null) {
            orderDetailAdapter = new OrderDetailAdapter(orderList,
                    getActivity());
            orderDetailAdapter.notifyDataSetChanged();
            mSalesOrderListView.setAdapter(orderDetailAdapter);
        }else{
            // The adapter is already attached, so the existing one is told its list may have
            // changed.
            orderDetailAdapter.notifyDataSetChanged();
        }
        // kg starts at zero and nothing in this method adds to it, so the label shows the
        // formatted zero followed by " Kg".
        Double kg = 0d;
        mTxtTotalKg.setText(Global.formatDoubleValue(kg) + " Kg");
    }

   @Override
    public void onResume() {
        super.onResume();
        ((MainFragmentActivity) getActivity()).changeTitle(getString(R.string.title_sales_orders),"", "");
    }

    public void setData() {

        // Orders carrying lines are converted by OrderManager; otherwise the list saved under
        // "listOrderLines" is read, and on failure the stack trace is printed and orderList keeps
        // its previous value.
        if(data.getSalesOrderLine().size()>0) {

            orderList = OrderManager.getInstance().getProductCategoryEntityFromErpSalesOrder(data);
        }else
        {
            try {

                orderList = (List<ProductCategoryEntity>) Global.readList("listOrderLines");

            } catch (ClassNotFoundException e) {
                e.printStackTrace();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }

        String msg = data.getOrderName() +" - ";
        String customer_name;
        // A partner name that is blank after trimming falls back to the CustomerName preference.
        if (data.getPartnerName().toString().trim().equals("")) {
            customer_name = "<font color='#000000'>"+Prefs.getKey(getActivity(), "CustomerName")+"</font>";
            mTxtOrderTitle.setText(String.valueOf(data.getOrderName() + " - " +Prefs.getKey("CustomerName")));
        }else{
            customer_name = "<font color='#000000'>" + data.getPartnerName() + "</font>";
            mTxtOrderTitle.setText(String.valueOf(data.getOrderName() + " - " +data.getPartnerName()));
        }
        String textToShow = msg + customer_name;
        // The HTML title replaces the plain text set just above, giving "name - " followed by the
        // customer in a black font tag.
        mTxtOrderTitle.setText(Html.fromHtml(textToShow));
        String orderDate = data.getOrderDate();
        mTxtOrderDate.setText(Global.convertDateFromMMddtoddMM(orderDate));
        // amount_total includes the tax, so the total before tax is the total less the tax.
        mTxtTotalAmount.setText(String.valueOf(Global.formatDoubleValue(data.getAmountTotal() - data.get_amountTax())));
        // Grand total and tax are shown unformatted, while the pre-tax figure goes through
        // formatDoubleValue; e.g. a total of 118.0 with tax of 18.0 shows the formatted 100, then
        // 118.0, then 18.0.
        mTxtGrandTotalAmount.setText(String.valueOf(data.getAmountTotal()));
        mTxtTax.setText(String.valueOf(data.get_amountTax()));

    }

    public void setEntity(ErpSalesOrder entity) {
        // Stores the reference only; call before the view is created.
        data = entity;
    }

}
