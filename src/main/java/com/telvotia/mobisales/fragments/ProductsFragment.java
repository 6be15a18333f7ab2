/*
 * Lists the stored product categories as a searchable list of groups without children and opens
 * AddProductFragment for the tapped category. onCreateView reads the categories, copies them into
 * productListTemp and gives that list to a ProductsCategoryAdapter. Typing in the search box
 * filters the adapter, and the search icon doubles as a clear button.
 */
package com.telvotia.mobisales.fragments;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.AutoCompleteTextView;
import android.widget.ExpandableListView;
import android.widget.ImageView;

import com.telvotia.mobisales.R;
import com.telvotia.mobisales.activities.MainFragmentActivity;
import com.telvotia.mobisales.adapters.ProductsCategoryAdapter;
import com.telvotia.mobisales.entities.ProductCategoryEntity;
import com.telvotia.mobisales.uitility.Global;
import com.telvotia.mobisales.uitility.Prefs;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

public class ProductsFragment extends Fragment implements AdapterView.OnItemClickListener, TextWatcher, AdapterView.OnItemSelectedListener, View.OnClickListener {

    private ProductsCategoryAdapter productsAdapter;
    private ExpandableListView productListView;
    private ImageView imgSearch, emptyView;
    private View mView;
    private List<String> nameList;
    /**
     * productList keeps the categories as read; productListTemp is a copy that the adapter holds
     * and shows.
     */
    private List<ProductCategoryEntity> productList, productListTemp;

    private AutoCompleteTextView mEditSearch;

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

        try {
            // Read from storage under "listProductCategory", the same key ProductListFragment
            // reads.
            productList = (List) Global.readList("listProductCategory");
            // A missing stored list is treated as no categories, and so is one that cannot be
            // read, since productList then keeps the empty list set above.
            if (productList == null)
                productList = new ArrayList<>();
            productListTemp.addAll(productList);
        } catch (ClassNotFoundException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }
        // nameList gets every category name in list order.
        nameList.addAll(getList());
        mEditSearch.addTextChangedListener(this);
        mEditSearch.setOnItemSelectedListener(this);
        imgSearch.setOnClickListener(this);
        // Category taps are handled by onItemClick below. The expandable list takes group taps
        // itself, so its group click listener passes them on; groups have no children, so the
        // group position is the list position.
        productListView.setOnItemClickListener(this);
        productListView.setOnGroupClickListener(new ExpandableListView.OnGroupClickListener() {
            @Override
            public boolean onGroupClick(ExpandableListView parent, View v, int groupPosition, long id) {
                onItemClick(parent, v, groupPosition, id);
                // Returning true marks the tap as handled, so the list does not try to expand the
                // group.
                return true;
            }
        });
        setAdapter();
        productListView.setEmptyView(emptyView);
        return mView;
    }

    /**
     * Names of all loaded categories in order, duplicates included; empty when no categories
     * loaded.
     */
    public List<String> getList() {
        List<String> list = new ArrayList<>();
        for (ProductCategoryEntity row : productList) {
            list.add(row.name);
        }
        return list;
    }

    //This method is used to set the adapter
    public void setAdapter() {

        if (productListTemp == null) {
            productListTemp = new ArrayList<>();
        }

        // The adapter is created once for each list view and keeps the productListTemp reference,
        // so later calls only notify it of in-place changes.
        if (productsAdapter == null || productListView.getExpandableListAdapter() == null) {
            productsAdapter = new ProductsCategoryAdapter(productListTemp, getActivity());
            productsAdapter.notifyDataSetChanged();
            productListView.setAdapter(productsAdapter);
        } else {
            productsAdapter.notifyDataSetChanged();
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // Re-enables the list that onItemClick disabled, so categories can be tapped again after
        // returning.
        productListView.setEnabled(true);
        ((MainFragmentActivity) getActivity()).addCartItem();
        ((MainFragmentActivity) getActivity()).changeTitle(getString(R.string.title_select_product), "", "cart");
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View arg1, int position, long arg3) {

        ((MainFragmentActivity) getActivity()).hideSoftKeyboard();
        // The cast needs the adapter to return ProductCategoryEntity items at each position.
        ProductCategoryEntity selectedUserItem = (ProductCategoryEntity) (parent.getItemAtPosition(position));
        // Disabling the list stops a second tap from opening another screen before this one loads.
        parent.setEnabled(false);
        int id;
        String name;
        id = selectedUserItem.id;
        name = selectedUserItem.name;
        AddProductFragment addProductFragment = new AddProductFragment();

        ((MainFragmentActivity) getActivity()).loadFragment("newOrdersFragment", addProductFragment,
                id, name, Prefs.getKey("fromActivity"));
    }

    /**
     * Exact, case-sensitive match against the full category list; empty when nothing matches.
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
        // Every change refilters with the whole current text and then updates the icon.
        productsAdapter.getFilter().filter(s);
        CheckForEmptySearch();

    }

    private void CheckForEmptySearch() {

        // Blank or whitespace-only text shows the search icon; anything else shows the cross.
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
     * Only imgSearch is registered with this listener; tapping it clears nonblank text, which
     * fires onTextChanged to reset the filter and icon.
     */
    @Override
    public void onClick(View v) {
        if (mEditSearch.getText().toString().trim().length() != 0)
            mEditSearch.setText("");
    }

}
