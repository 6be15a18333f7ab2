/*
 * Keeps its own product list, filled by setEntity, which must run before the view is created
 * because setAdapter builds the ProductsAdapter only once. That adapter shows the same entity
 * objects and receives the customer's retailer flag, and its returnValues callback updates the
 * total and tax labels. On submit, generateOrder reads quantities and amounts back from those
 * entities and sends one category item to OrderManager. After a confirmation toast, it switches to
 * NewOrdersFragment.
 */
package com.telvotia.mobisales.fragments;

import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.telvotia.mobisales.R;
import com.telvotia.mobisales.activities.MainFragmentActivity;
import com.telvotia.mobisales.adapters.ProductsAdapter;
import com.telvotia.mobisales.entities.CustomerEntity;
import com.telvotia.mobisales.entities.ProductCategoryEntity;
import com.telvotia.mobisales.entities.ProductEntity;
import com.telvotia.mobisales.managers.OrderManager;
import com.telvotia.mobisales.uitility.CustomToast;
import com.telvotia.mobisales.uitility.Global;
import com.telvotia.mobisales.uitility.Prefs;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/**
 * Shows the products of one category and takes quantities for them. On submit it builds a cart
 * item from the rows that have a quantity and an amount, and adds it to the current order.
 */
public class AddProductFragment extends Fragment implements View.OnClickListener,ProductsAdapter.ValueReturnListener {

	private View mView;
	private TextView mTxtItemName, mTxtTax, mTxtAm, mTxtTotalKg;
	private ImageView mImgNotes,mImgOffersRibbon;
	private EditText mEditNotes;
	private Button mBtnSubmit;
	private RelativeLayout  layerNote;
	private List<ProductEntity> productList;
	boolean isDraft = false;
	private ProductsAdapter productsAdapter;
	private String itemName = "";
	private ListView addProductListView;
	/**
	 * The category id from setEntity; it is copied onto the order item built in generateOrder.
	 */
	private int id;

	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		mView = inflater.inflate(R.layout.add_product_item, container, false);
		addProductListView = (ListView) mView
				.findViewById(R.id.addProductListView);

		mTxtItemName = (TextView) mView.findViewById(R.id.txtItemName);
		mTxtTax = (TextView) mView.findViewById(R.id.txtTax);
		
		mImgNotes = (ImageView) mView.findViewById(R.id.imgNotes);
		
		mEditNotes = (EditText) mView.findViewById(R.id.editNotes);
		layerNote=(RelativeLayout)mView.findViewById(R.id.layerNote);
	
		mBtnSubmit = (Button) mView.findViewById(R.id.btnSubmit);
		mTxtAm = (TextView) mView.findViewById(R.id.txtAm);
		mTxtTotalKg = (TextView) mView.findViewById(R.id.txtTotalKg);
		mImgOffersRibbon=(ImageView)mView.findViewById(R.id.imgOffersRibbon);
		
		mBtnSubmit.setOnClickListener(this);
		mImgNotes.setOnClickListener(this);		
		setAdapter();
		// Hide the keyboard when the product list is touched
		addProductListView.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                if (getActivity().getCurrentFocus() != null) {
                	getActivity().getCurrentFocus().clearFocus();
                	((MainFragmentActivity)getActivity()).hideSoftKeyboard();
                }
                return false;
            }
        });
		
		return mView;
	}
	
	/**
	 * The first call creates the adapter with the current itemName and retailer flag. Later calls
	 * only tell it the data changed, so a new name or flag takes effect only with a new fragment.
	 */
	public void setAdapter() {
		if (productList == null) {
			productList = new ArrayList<ProductEntity>();
		}
		if (productsAdapter == null) {
			productsAdapter = new ProductsAdapter(productList, getActivity(),itemName,getIsRetailerOrNot(),AddProductFragment.this);
			productsAdapter.notifyDataSetChanged(); 
			addProductListView.setAdapter(productsAdapter);
		} else {
			productsAdapter.notifyDataSetChanged();
		}
	}

	// Returns false when the current order's customer is not in the stored list, as when no
	// customer is chosen yet
	public Boolean getIsRetailerOrNot()
	{
		Boolean isRetailer=false;
		List<CustomerEntity> list=null;
		// A failed read is printed and leaves the list null, which gives false.
		try {
			list = (List<CustomerEntity>) Global.readList("listCustomers");
		} catch (ClassNotFoundException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}
		if(list != null)
		{
			for(int i=0;i<list.size();i++)
			{
				// Compares each stored customer's id with the int saved under "CurrentOrder", and
				// the first match decides the result.
				if(list.get(i).getId() == Prefs.getKey_int(getActivity(),"CurrentOrder") )
				{
					if(list.get(i).getIsRetailer())
					{
						isRetailer = true;
					}
					else
					{
						isRetailer = false;
					}
					break;
				}
				
			}
		}
		else
		{
			isRetailer = false;
		}
		return isRetailer;
	}

	@Override
	public void onResume() {
		// Re-enables submit, which onClick turns off while an order is being built.
		mBtnSubmit.setEnabled(true);		
		super.onResume();
		((MainFragmentActivity) getActivity()).changeTitle(
				getString(R.string.title_select_product), "", "");
		mTxtItemName.setText(itemName);
		// The offers ribbon shows if at least one product has its offer enabled; for example,
		// three products with one offer show it.
		boolean isOffer=false;
		if(productList!=null){
			for(ProductEntity entity:productList){
				if(entity.isOfferEnabled){
					isOffer=true;
					break;
				}
			}
		}
		
		if(isOffer) mImgOffersRibbon.setVisibility(View.VISIBLE);
		else mImgOffersRibbon.setVisibility(View.GONE);
	
	}

	/**
	 * Replaces any earlier list with clones of the given entities, so the adapter works on copies.
	 */
	public void setEntity(List<ProductEntity> list, int id, String name) {
		productList = new ArrayList<ProductEntity>();
		for (ProductEntity entity : list) {
			productList.add(entity.clone());
		}
		itemName = name;
		this.id = id;

	}

	@Override
	public void onClick(View view) {
		switch (view.getId()) {
		case R.id.imgNotes:
			if (layerNote.getVisibility() == View.VISIBLE) {
				layerNote.setVisibility(View.GONE);
			} else {
				layerNote .setVisibility(View.VISIBLE);
			}
			break;

		case R.id.btnSubmit:
			// Disabled against repeat taps. generateOrder turns it back on when nothing is added.
			mBtnSubmit.setEnabled(false);
			((MainFragmentActivity) getActivity()).hideSoftKeyboard();
			generateOrder();
			break;
		}
	}

	public void generateOrder() {
		ProductCategoryEntity orderItem = new ProductCategoryEntity();
		orderItem.id = id;
		orderItem.name = itemName;

		if (productList != null || productList.size() > 0) {
			for (int i = 0; i < productList.size(); i++) {
				int quantity = productList.get(i).getQuantiy();
				double price = productList.get(i).getMyPrice();
				double amt = productList.get(i).getAmount();
				// The same notes text is put on every product row that is added.
				String notes = mEditNotes.getText().toString();
				
				// A row is taken only when both its quantity and its amount are above zero. Its
				// amount is then recomputed as quantity times price, cast to float; for example, 3
				// × 12.5 gives 37.5.
				if (quantity > 0 && amt > 0) {
					productList.get(i).setAmount((float) (quantity * price));
					if (notes.length() > 0) {
						productList.get(i).setNotes(notes);
					}
					orderItem.productList.add(productList.get(i));
				}
			}
		}

		if (orderItem.productList.size() > 0) {
			// cart holds the count of product rows added; for example, two rows give 2.
			orderItem.cart = orderItem.productList.size();
			ArrayList<ProductCategoryEntity> orderItemList = new ArrayList<ProductCategoryEntity>();
			orderItemList.add(orderItem);
			OrderManager.getInstance().addItemToCurrentOrder(orderItemList);
			((MainFragmentActivity) getActivity()).addCartItem();
			CustomToast.makeToast(getActivity(), CustomToast.SUCCSESS,
					getString(R.string.item_added));

			// The delayed switch runs on the thread that created this Handler, which is the UI
			// thread inside onClick.
			Handler h = new Handler();
			// The screen switches to NewOrdersFragment 2500 ms after the confirmation toast, unless
			// the user has left this screen by then.
			h.postDelayed(new Runnable() {

				@Override
				public void run() {
					if (isAdded())
						((MainFragmentActivity) getActivity()).loadFragment(
								"newOrdersFragment",
								new NewOrdersFragment(), "");

				}
			}, 2500);
		} else {
			mBtnSubmit.setEnabled(true);
			CustomToast.makeToast(getActivity(), CustomToast.ERROR,
					getString(R.string.no_item_added));
		}
	}

	
	
	/**
	 * Rounds the values with Global.formatFloatValue. amt goes to the tax label and totalAmt to
	 * the amount label.
	 */
	public void setReturnValue(float amt, float totalAmt,
			float totalKg) {
		
		float amount = Global.formatFloatValue(totalAmt);
		float tax = Global.formatFloatValue(amt);
		
		mTxtAm.setText(String.valueOf(amount));
		mTxtTax.setText(String.valueOf(tax));
	}

	/**
	 * Called by ProductsAdapter through ValueReturnListener when totals change, and fills the same
	 * two labels as setReturnValue.
	 */
	@Override
	public void returnValues(float amt, float totalAmt, float totalKg) {
		float amount = Global.formatFloatValue(totalAmt);
		float tax = Global.formatFloatValue(amt);
		float ttlKg = Global.formatFloatValue(totalKg);
		mTxtAm.setText(String.valueOf(amount));
		mTxtTax.setText(String.valueOf(tax));
	}
}
