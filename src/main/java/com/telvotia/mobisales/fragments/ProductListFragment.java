/*
 * Shows the stored product categories that have products as an expandable list, and turns the
 * quantities and amounts held on those products into an order. onCreateView loads the categories,
 * setProductItem groups the catalog products under them, and setAdapter gives the resulting list
 * and map to a ProductListAdapter, which holds those same objects. The submit button runs
 * generateOrder, which reads the products back out of that shared map and passes the chosen ones
 * to OrderManager. Scrolling slides the search header out and back in, and expanding a group
 * collapses the group expanded before it.
 */
package com.telvotia.mobisales.fragments;

import android.animation.Animator;
import android.animation.ValueAnimator;
import android.annotation.SuppressLint;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.AutoCompleteTextView;
import android.widget.Button;
import android.widget.ExpandableListView;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.telvotia.mobisales.R;
import com.telvotia.mobisales.activities.MainFragmentActivity;
import com.telvotia.mobisales.adapters.ProductListAdapter;
import com.telvotia.mobisales.entities.CustomerEntity;
import com.telvotia.mobisales.entities.ProductCategoryEntity;
import com.telvotia.mobisales.entities.ProductEntity;
import com.telvotia.mobisales.managers.OrderManager;
import com.telvotia.mobisales.managers.ProductsManager;
import com.telvotia.mobisales.uitility.CustomToast;
import com.telvotia.mobisales.uitility.Global;
import com.telvotia.mobisales.uitility.Prefs;
import com.flurry.android.FlurryAgent;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class ProductListFragment extends Fragment implements AdapterView.OnItemClickListener, TextWatcher, AdapterView.OnItemSelectedListener, View.OnClickListener, ExpandableListView.OnGroupExpandListener {
    // Keep track of the last expanded position (initialized to -1, since no group is expanded)
    private static int lastExpandedIndex = -1;

    private ProductListAdapter productsAdapter;
    private ExpandableListView productListView;
    private ImageView imgSearch, emptyView;
    private View mView;
    private View bottomFooterView;
    private List<String> nameList;
    /**
     * productList holds every category read from storage and is what getList, getNameList and
     * setProductItem search; productListTemp holds only the categories setProductItem found
     * products for, in the same order, and backs the list view.
     */
    private List<ProductCategoryEntity> productList, productListTemp;

    private AutoCompleteTextView mEditSearch;
    private RelativeLayout llHeaderView;
    private Button mBtnSubmit;
    /**
     * productListChild is rebuilt on every setProductItem call, while productListChildTemp is
     * created once and only has entries added; the adapter and generateOrder both read the Temp
     * map.
     */
    private HashMap<ProductCategoryEntity, List<ProductEntity>> productListChild; //Product List Child
    private HashMap<ProductCategoryEntity, List<ProductEntity>> productListChildTemp; //Product List Child Temp

    /**
     * isHeaderRunning is true while a header animation plays and blocks new ones; isHeaderShowing
     * records the state the last started animation moves to, set at its start so repeated scroll
     * events do not ask again.
     */
    private boolean isHeaderRunning = false;
    private boolean isHeaderShowing = true;

    private boolean isFooterRunning;
    private boolean isFooterShowing;

    /**
     * First visible row at the last scroll event that moved it; onScroll compares against it to
     * tell the scroll direction.
     */
    protected int currentFirstVisibleItem = 0;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        nameList = new ArrayList<>();
        productListTemp = new ArrayList<>();
        productList = new ArrayList<>();
        mView = inflater.inflate(R.layout.products_item, container, false);

        productListView = (ExpandableListView) mView.findViewById(R.id.productsListView);
        mEditSearch = (AutoCompleteTextView) mView.findViewById(R.id.editSearch);
        emptyView = (ImageView) mView.findViewById(R.id.imageViewEmpty);
        imgSearch = (ImageView) mView.findViewById(R.id.imgSearch);
        mBtnSubmit = (Button) mView.findViewById(R.id.btnSubmit);
        llHeaderView = (RelativeLayout) mView.findViewById(R.id.rlSearchPanel);
        bottomFooterView = mView.findViewById(R.id.lnrBottomContainer);
        try {
            // Categories are read from storage under "listProductCategory"; setProductItem runs
            // only when this read does not throw.
            productList = (List) Global.readList("listProductCategory");
            // A missing stored list is treated as no categories, and so is one that cannot be
            // read, since productList then keeps the empty list set above.
            if (productList == null) {
                productList = new ArrayList<>();
            }
            productListTemp.addAll(productList);

            // setProductItem replaces the copy just made with a new list of only the categories
            // that have products and fills productListChildTemp, so both must be ready before
            // setAdapter below.
            setProductItem();
        } catch (ClassNotFoundException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }
        // nameList gets every category name, including those hidden for having no products.
        nameList.addAll(getList());

        mEditSearch.addTextChangedListener(this);
        mEditSearch.setOnItemSelectedListener(this);

        imgSearch.setOnClickListener(this);
        mBtnSubmit.setOnClickListener(this);

        // Registered before the adapter is set so every expansion passes through onGroupExpand.
        productListView.setOnGroupExpandListener(this);
        setAdapter();

        productListView.setEmptyView(emptyView);

        // A scroll that moves the first visible row down, say from 3 to 5, hides the header; one
        // that moves it up, from 5 to 4, shows it again; events where the first row is unchanged
        // do nothing.
        productListView.setOnScrollListener(new AbsListView.OnScrollListener() {
            @Override
            public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
                // Keep track of the last seen first visible item in the list
                // If we scroll up, we will re-show the menu
                if (firstVisibleItem > currentFirstVisibleItem) {
                    currentFirstVisibleItem = firstVisibleItem;

                    if (isHeaderShowing) {
                        setMenuVisiblity(false);
                    }
                    if (!isFooterShowing) {
                        setBottomMenuVisiblity(true);
                    }
                } else if (firstVisibleItem < currentFirstVisibleItem) {
                    currentFirstVisibleItem = firstVisibleItem;

                    if (!isHeaderShowing) {
                        setMenuVisiblity(true);
                    }
                    if (isFooterShowing) {
                        setBottomMenuVisiblity(false);
                    }
                }
            }

            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState) {

            }
        });
        return mView;
    }

    /**
     * Returns the names of all loaded categories in list order, duplicates included; an empty
     * productList gives an empty list.
     */
    public List<String> getList() {
        List<String> list = new ArrayList<>();
        for (ProductCategoryEntity row : productList) {
            list.add(row.name);
        }
        return list;
    }

    // This method is used to set the adapter
    public void setAdapter() {

        if (productListTemp == null) {
            productListTemp = new ArrayList<>();
        }

        // The adapter is created once for each list view and keeps the list and map references.
        // Later calls only notify it, so contents must be changed in place, because assigning a
        // new list would not reach the adapter. A list view made anew gets an adapter of the
        // lists onCreateView has just built.
        if (productsAdapter == null || productListView.getExpandableListAdapter() == null) {
            productsAdapter = new ProductListAdapter(getActivity(), productListTemp, productListChildTemp, this);
            productsAdapter.notifyDataSetChanged();
            productListView.setAdapter(productsAdapter);
        } else {
            productsAdapter.notifyDataSetChanged();
        }
    }

    @Override
    public void onResume() {
        super.onResume();

        // Both are enabled again each time the fragment comes back to the foreground, so taps work
        // again after returning from the screen onItemClick opens.
        mBtnSubmit.setEnabled(true);
        productListView.setEnabled(true);

        ((MainFragmentActivity) getActivity()).addCartItem();
        ((MainFragmentActivity) getActivity()).changeTitle(getString(R.string.title_select_product), "", "cart");

    }

    @Override
    public void onItemClick(AdapterView<?> parent, View arg1, int position, long arg3) {

        ((MainFragmentActivity) getActivity()).hideSoftKeyboard();
        // The adapter must return a ProductCategoryEntity at this position or the cast throws.
        ProductCategoryEntity selectedUserItem = (ProductCategoryEntity) (parent.getItemAtPosition(position));
        // Disabling the tapped list stops a second tap from opening another screen before this one
        // loads.
        parent.setEnabled(false);
        int id;
        String name;
        id = selectedUserItem.id;
        name = selectedUserItem.name;
        // The new screen receives the category id and name plus the stored "fromActivity" value.
        AddProductFragment addProductFragment = new AddProductFragment();

        ((MainFragmentActivity) getActivity()).loadFragment("newOrdersFragment", addProductFragment,
                id, name, Prefs.getKey("fromActivity"));

    }

    /**
     * Collects every category whose name equals the argument exactly, case and spacing included,
     * from the full productList; no match gives an empty list.
     */
    public List<ProductCategoryEntity> getNameList(String name) {
        List<ProductCategoryEntity> list = new ArrayList<>();
        for (ProductCategoryEntity row : productList) {
            if (row.name.equals(name)) {
                list.add(row);
            }
        }
        return list;
    }

    @Override
    public void afterTextChanged(Editable e) {

    }

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {
    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {
        // Each change refilters the adapter with the whole current text, then updates the search
        // icon.
        productsAdapter.getFilter().filter(s);
        CheckForEmptySearch();

    }

    private void CheckForEmptySearch() {

        // Whitespace-only text counts as empty and shows the search icon; any other text shows the
        // cross, which onClick uses to clear the field.
        if (mEditSearch.getText().toString().trim().length() == 0)
            imgSearch.setImageResource(R.drawable.ic_search);
        else
            imgSearch.setImageResource(R.drawable.ic_cross);
    }

    @Override
    public void onItemSelected(AdapterView<?> arg0, View arg1, int position, long arg3) {

    }

    @Override
    public void onNothingSelected(AdapterView<?> arg0) {

    }

    /**
     * Looks up the customer whose id equals the int preference "CurrentOrder" and returns its
     * retailer flag. It returns false when the customer list is missing or cannot be read, but
     * null when the list is read and no customer matches, so a caller unboxing the result must
     * allow for null.
     */
    public Boolean getIsRetailerOrNot() {
        List<CustomerEntity> customerList = null;
        Boolean isRetailer = null;
        try {
            customerList = (List) Global.readList("listCustomers");
        } catch (ClassNotFoundException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }

        if (customerList != null) {
            for (int i = 0; i < customerList.size(); i++) {
                if (customerList.get(i).getId() == Prefs.getKey_int(getActivity(), "CurrentOrder")) {
                    if (customerList.get(i).getIsRetailer())
                        isRetailer = true;
                    else
                        isRetailer = false;
                    // Stops at the first match, so with duplicate ids the earliest customer
                    // decides.
                    break;
                }
            }
        } else
            isRetailer = false;

        return isRetailer;
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.imgSearch:
                // Clearing the text fires onTextChanged, which resets the filter and restores the
                // search icon; blank text is left as it is.
                if (mEditSearch.getText().toString().trim().length() != 0)
                    mEditSearch.setText("");
                break;
            case R.id.btnSubmit:
                ((MainFragmentActivity) getActivity()).hideSoftKeyboard();
                generateOrder();
                // After ordering, the group last recorded by onGroupExpand is collapsed.
                productListView.collapseGroup(lastExpandedIndex);
                break;
            default:
                break;
        }
    }

    /**
     * Builds one new ProductCategoryEntity per shown category holding its qualifying products, and
     * passes the resulting list to the current order.
     */
    public void generateOrder() {
        ArrayList<ProductCategoryEntity> orderItemList = new ArrayList<>();
        ProductCategoryEntity orderItem = new ProductCategoryEntity();
        for (int j = 0; j < productListTemp.size(); j++) {

            // Categories with no map entry or an empty product list are skipped.
            if (productListChildTemp.get(productListTemp.get(j)) != null && productListChildTemp.get(productListTemp.get(j)).size() > 0) {

                orderItem = new ProductCategoryEntity();

                boolean isOrdered = false;

                for (int i = 0; i < productListChildTemp.get(productListTemp.get(j)).size(); i++) {
                    int quantity = productListChildTemp.get(productListTemp.get(j)).get(i).getQuantiy();
                    double price = productListChildTemp.get(productListTemp.get(j)).get(i).getMyPrice();
                    double amt = productListChildTemp.get(productListTemp.get(j)).get(i).getAmount();
                    String notes = "";

                    // A product needs both a quantity and an existing amount above zero; its
                    // amount is then recomputed as quantity times price, so quantity 3 at price
                    // 2.5 becomes 7.5, narrowed to float. The change is made on the product object
                    // inside productListChildTemp, and that same object goes into the order.
                    if (quantity > 0 && amt > 0) {
                        productListChildTemp.get(productListTemp.get(j)).get(i).setAmount((float) (quantity * price));

                        if (notes.length() > 0) {
                            productListChildTemp.get(productListTemp.get(j)).get(i).setNotes(notes);
                        }
                        isOrdered = true;
                        orderItem.productList.add(productListChildTemp.get(productListTemp.get(j)).get(i));
                        orderItem.id = productListTemp.get(j).id;
                        orderItem.name = productListTemp.get(j).name;
                    }
                }
                // A category enters the order only if at least one of its products qualified.
                if (isOrdered) {
                    orderItemList.add(orderItem);
                }
            }
        }
        if (orderItemList.size() > 0) {
            // Only the last entry carries the count of categories collected, so two qualifying
            // categories give it a cart value of 2.
            orderItemList.get(orderItemList.size() - 1).cart = orderItemList.size();
            // After handing over the items it refreshes the activity's cart, shows a success toast
            // and logs an analytics event with the stored user name.
            OrderManager.getInstance().addItemToCurrentOrder(orderItemList);
            ((MainFragmentActivity) getActivity()).addCartItem();
            CustomToast.makeToast(getActivity(), CustomToast.SUCCSESS, getString(R.string.item_added));
            HashMap<String, String> newOrderEvent = new HashMap<>();
            newOrderEvent.put("Username", Prefs.getKey("Name"));
            FlurryAgent.logEvent(getString(R.string.new_order_event), newOrderEvent);

            new Handler().postDelayed(new Runnable() {

                @Override
                public void run() {
                }
            }, 2500);
        } else {
            // With nothing ordered the submit button is enabled again and an error toast says no
            // item was added.
            mBtnSubmit.setEnabled(true);
            CustomToast.makeToast(getActivity(), CustomToast.ERROR,
                    getString(R.string.no_item_added));
        }

    }

    /**
     * Slides the search header up out of view or back down over 300 ms by animating its negative
     * top margin. Requests made while an animation runs are dropped, and before Honeycomb, where
     * ValueAnimator does not exist, nothing happens.
     */
    @SuppressLint("NewApi")
    public void setMenuVisiblity(final boolean show) {

        if (!isHeaderRunning && Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
            ValueAnimator anim;
            if (!show) {
                isHeaderRunning = true;
                isHeaderShowing = false;

                // Hiding counts from 0 to the header height, so for a 120-pixel header the top
                // margin goes from 0 to -120 and the panel moves fully above its parent's top
                // edge.
                anim = ValueAnimator.ofInt(0, llHeaderView.getHeight());
            } else {
                isHeaderShowing = true;
                isHeaderRunning = true;

                anim = ValueAnimator.ofInt(llHeaderView.getHeight(), 0);
            }

            // The header must sit in a RelativeLayout for this cast; the same params object is
            // changed on each frame and requestLayout applies it.
            final RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) llHeaderView.getLayoutParams();

            anim.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {

                @Override
                public void onAnimationUpdate(ValueAnimator valueAnimator) {

                    int val = (Integer) valueAnimator.getAnimatedValue();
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
                    // Clearing this flag is what lets the next header animation start.
                    isHeaderRunning = false;
                }

                @Override
                public void onAnimationCancel(Animator animation) {

                }
            });

            anim.setDuration(300);
            anim.start();
        }
    }

    @SuppressLint("NewApi")
    public void setBottomMenuVisiblity(final boolean show) {
        if (isFooterRunning || Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB) {
        }
    }

    //List of filtered category wise Product
    public void setProductItem() {

        // Groups the catalog products under the loaded categories. With categories of ids 1 and 2
        // and products whose categoryId values are 1, 1 and 3, category 1 gets two products,
        // category 2 is dropped for having none, and the third product is left out.
        productListChild = new HashMap<>();

        List<ProductEntity> list = ProductsManager.getInstance().getAllProductItem();

        List<ProductCategoryEntity> productcategoryList = new ArrayList<>();
        // Each category scans the whole product list, so the work grows with categories times
        // products.
        for (int j = 0; j < productList.size(); j++) {
            List<ProductEntity> productItemListTemp = new ArrayList<>();
            for (int i = 0; i < list.size(); i++) {
                if (list.get(i).categoryId == productList.get(j).id) {
                    productItemListTemp.add(list.get(i));
                }
            }

            if (productItemListTemp.size() > 0) {
                productListChild.put(productList.get(j), productItemListTemp);
                productcategoryList.add(productList.get(j));
            }
        }

        // Created only on the first call, so later calls add to the entries already held rather
        // than replace them.
        if (productListChildTemp == null) {
            productListChildTemp = new HashMap<>();
        }

        productListChildTemp.putAll(productListChild);

        // A new list object is assigned, so this must run before setAdapter creates the adapter
        // for the list view to show it.
        productListTemp = productcategoryList;
    }

    @Override
    public void onGroupExpand(int groupPosition) {
        if (lastExpandedIndex != -1 // -1 is the default "no indexes expanded". So no collapsing is necessary.
                && lastExpandedIndex != groupPosition) {
            // Keeps at most one group open: expanding 5 while 2 is open collapses 2, and expanding
            // the already open group collapses nothing.
            productListView.collapseGroup(lastExpandedIndex);
        }
        lastExpandedIndex = groupPosition;
    }
}
