/*
 * Backs the order confirmation screen: an expandable list whose groups are product categories and
 * whose children are products with editable quantity and price fields. Edits flow from a focused
 * field through one of two shared TextWatchers. These write quantity, price and amount back into
 * the product named by the field's EditPriceTag and then recompute the totals. Totals reach the
 * ValueRetListener through returnValues after each edit, each child bind, each removal and at
 * construction. Tax must be computed before the amount, because calculateTotalTax stores TaxPrice,
 * which calculateTotalAmount adds; every returnValues call keeps that order, since Java evaluates
 * arguments left to right.
 */
package com.telvotia.mobisales.adapters;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;
import android.widget.EditText;
import android.widget.ExpandableListView;
import android.widget.ImageView;
import android.widget.TextView;

import com.telvotia.mobisales.R;
import com.telvotia.mobisales.activities.MainFragmentActivity;
import com.telvotia.mobisales.entities.ProductCategoryEntity;
import com.telvotia.mobisales.entities.ProductEntity;
import com.telvotia.mobisales.managers.OrderManager;
import com.telvotia.mobisales.uitility.CustomToast;
import com.telvotia.mobisales.uitility.Global;

import java.text.DecimalFormat;
import java.util.HashMap;
import java.util.List;

public class OrderConfirmationAdapter extends BaseExpandableListAdapter {
	Context mContext;
	List<ProductCategoryEntity> data;
	/**
	 * Holds the last tax total stored by calculateTotalTax, which calculateTotalAmount adds in; it
	 * stays 0 until the first tax calculation.
	 */
	float TaxPrice = 0.00f;
	ValueRetListener mListener;

	/**
	 * Tags of the price and quantity fields that last took focus; the shared watchers read the
	 * positions and the amount view from these.
	 */
	private EditPriceTag editPriceTag, editQtyTag;
	private TextWatcher priceEditWatcher, quantityEditWatcher;
	private int lastFocussedPosition = -1, lastFocussedQtyPosition = -1;
	DecimalFormat format;

	/**
	 * The listener gets totals before the constructor returns, so it must be non-null and ready to
	 * receive them.
	 */
	public OrderConfirmationAdapter(List<ProductCategoryEntity> products, Context con, ValueRetListener listener) {
		data = products;
		mContext = con;
		mListener = listener;
		format = new DecimalFormat("#0.00");
		priceEditWatcher = new TextWatcher() {
			
			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {}
			
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {}
			
			@Override
			public void afterTextChanged(Editable s) {
				// Empty text leaves price and amount unchanged. A lone "." is read as "0.", which
				// parses to 0.0.
				if(s.toString().length() > 0) {
					int childPosition = editPriceTag.childPosition;
					int groupPosition = editPriceTag.groupPosition;
					TextView txt = editPriceTag.txt;
					String price = s.toString().equals(".") ? "0." : s.toString();
						
					// Example: quantity 4 and a typed price of 2.5 give amount 10.0, shown as
					// "10.00". Text that Float.parseFloat cannot read throws NumberFormatException
					// here.
					data.get(groupPosition).productList.get(childPosition).setMyPrice(Float.parseFloat(price));
					data.get(groupPosition).productList.get(childPosition).setAmount(data.get(groupPosition).productList.get(childPosition).getQuantiy() * Float.parseFloat(price));
					mListener.returnValues(calculateTotalTax(), calculateTotalAmount(), calculateTotalKg());
					txt.setText(format.format(data.get(groupPosition).productList.get(childPosition).getAmount()));
				}
			}
		};
		
		quantityEditWatcher = new TextWatcher() {
			
			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {}
			
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {}
			
			@Override
			public void afterTextChanged(Editable s) 
			{
				// Positions come from the tag of the quantity field that last gained focus, set by
				// its focus listener in getChildView.
				int childPosition =  editQtyTag.childPosition;
				int groupPosition =  editQtyTag.groupPosition;
				TextView txt = editQtyTag.txt;
				if(s.length() > 0)
				{		
					// Example: typing 3 with price 12.5 sets quantity 3 and amount 37.5, shown as
					// "37.50".
					data.get(groupPosition).productList.get(childPosition).setQuantiy(Integer.parseInt(s.toString()));
					data.get(groupPosition).productList.get(childPosition).setAmount(Integer.parseInt(s.toString()) * data.get(groupPosition).productList.get(childPosition).getMyPrice());
												
					txt.setText(format.format(data.get(groupPosition).productList.get(childPosition).getAmount()));
					mListener.returnValues(calculateTotalTax(), calculateTotalAmount(), calculateTotalKg());
				
				}else 
				{
					// Clearing the field counts as quantity 0, so the product adds nothing to the
					// totals; here the amount view shows "0.0" rather than the two-decimal format.
					data.get(groupPosition).productList.get(childPosition).setQuantiy(0);
					data.get(groupPosition).productList.get(childPosition).setAmount(0f);
					mListener.returnValues(calculateTotalTax(), calculateTotalAmount(), calculateTotalKg());
					txt.setText(String.valueOf(0f));
				}				
			}
		};
		
		mListener.returnValues(calculateTotalTax(), calculateTotalAmount(), calculateTotalKg());
	}

	@Override
	public Object getChild(int groupPosition, int childPosition) {
		return null;
	}

	@Override
	public long getChildId(int groupPosition, int childPosition) {
		return childPosition;
	}

	@Override
	public int getChildrenCount(int groupPosition) {
		return data.get(groupPosition).productList.size();
	}

	@Override
	public ProductCategoryEntity getGroup(int groupPosition) {
		return data.get(groupPosition);
	}

	@Override
	public int getGroupCount() {
		return data.size();
	}

	@Override
	public long getGroupId(int groupPosition) {
		return groupPosition;
	}

	@Override
	public boolean hasStableIds() {
		return false;
	}

	/**
	 * Zeroes the product's quantity and amount, and also its free quantity unless an offer is
	 * enabled. If it is the category's only product, the whole category is removed and cart is not
	 * decremented; otherwise only the product is removed and cart drops by one. Then totals are
	 * resent, the list refreshes, the activity updates its cart and the listener's removeItem
	 * runs. mContext must be a MainFragmentActivity for the cast.
	 */
	public void removeChild(int groupPosition, int childPosition) {
		
		data.get(groupPosition).productList.get(childPosition).setQuantiy(0);
		data.get(groupPosition).productList.get(childPosition).setAmount(0f);
		
		if (!data.get(groupPosition).productList.get(childPosition).isOfferEnabled) {
			data.get(groupPosition).productList.get(childPosition).setOfferFreeQuantity(0);
		}
		
		if (data.get(groupPosition).productList.size() == 1) {
			removeGroup(groupPosition);			
		}
		else {
			data.get(groupPosition).productList.remove(childPosition);			
			data.get(groupPosition).cart = data.get(groupPosition).cart - 1;						
		}	
				
		CustomToast.makeToast(mContext, CustomToast.SUCCSESS, mContext.getString(R.string.msg_item_deleted));			
		mListener.returnValues(calculateTotalTax(), calculateTotalAmount(), calculateTotalKg());
		notifyDataSetChanged();
		((MainFragmentActivity) mContext).addCartItem();
		mListener.removeItem();
	}

	/**
	 * Removes a whole category by index and refreshes the list; it does not resend totals.
	 */
	public void removeGroup(int groupPosition) {
		data.remove(groupPosition);
		notifyDataSetChanged();
	}

	@Override
	public boolean isChildSelectable(int groupPosition, int childPosition) {
		return false;
	}

	
	@Override
	public View getChildView(final int groupPosition, final int childPosition, boolean isLastChild, View convertView, ViewGroup parent) {
		View row = convertView;
		final ChildViewHolder vh;

		if (row == null) {
			row = LayoutInflater.from(mContext).inflate(R.layout.order_confiramtion_row_layout_second, null);
			vh = new ChildViewHolder();

			vh.mEditItem = (EditText) row.findViewById(R.id.editItemQty);
			vh.mEditAddProductPerKg = (EditText) row.findViewById(R.id.txtAddProductPerKg);
			vh.mTxtAddProductAmount = (TextView) row.findViewById(R.id.txtAddProductAmount);
			vh.mTxtGrams = (TextView) row.findViewById(R.id.txtGrams);
			vh.mImgDelete = (ImageView) row.findViewById(R.id.imgDelete);
			vh.imgProduct = (ImageView) row.findViewById(R.id.imgProduct);

			// On focus, the field's current tag becomes the one the shared price watcher writes
			// through, and the watcher is attached. Losing focus detaches it, so typing elsewhere
			// does not change this product.
			vh.mEditAddProductPerKg.setOnFocusChangeListener(new View.OnFocusChangeListener() {				
				@Override
				public void onFocusChange(View v, boolean hasFocus)
				{
					if (hasFocus) {
						editPriceTag = (EditPriceTag) v.getTag();
						vh.mEditAddProductPerKg.addTextChangedListener(priceEditWatcher);
					} else {
						vh.mEditAddProductPerKg.removeTextChangedListener(priceEditWatcher);
						lastFocussedPosition = -1;
					}
				}
			});
			
			// Quantity works the same way: the tag saved here tells the quantity watcher which
			// product to update.
			vh.mEditItem.setOnFocusChangeListener(new View.OnFocusChangeListener() {
				
				@Override
				public void onFocusChange(View v, boolean hasFocus) {
					
					if (hasFocus) {
						editQtyTag = (EditPriceTag) v.getTag();
						vh.mEditItem.addTextChangedListener(quantityEditWatcher);
					}
					else {
						vh.mEditItem.removeTextChangedListener(quantityEditWatcher);
						lastFocussedQtyPosition = -1;
					}
				}
			});
			row.setTag(vh);
		} else {
			vh = (ChildViewHolder) row.getTag();
		}
		
		ExpandableListView mainList = (ExpandableListView) parent;

		// Lets the EditText fields inside the rows take focus instead of the list itself.
		mainList.setDescendantFocusability(ExpandableListView.FOCUS_AFTER_DESCENDANTS);

		// Totals are resent on every child bind, so the listener is called each time a row is
		// drawn.
		mListener.returnValues(calculateTotalTax(), calculateTotalAmount(), calculateTotalKg());

		vh.mImgDelete.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				
				// The positions captured at bind time are used when OK is pressed; Cancel only
				// closes the dialog.
				AlertDialog.Builder alertDialog = new AlertDialog.Builder(mContext);

				alertDialog.setTitle(mContext.getString(R.string.delete_item_title));
				alertDialog.setMessage(mContext.getString(R.string.alert_delete_item));

				alertDialog.setPositiveButton("OK", new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						removeChild(groupPosition, childPosition);
						((MainFragmentActivity) mContext).hideSoftKeyboard();
					}
				});

				alertDialog.setNegativeButton("Cancel", null);
				alertDialog.create().show();
			}
		});
		
		// A focused field keeps its watcher while its row is rebound, maybe to another product,
		// so the watchers come off while this row's values are set and go back on at the end.
		vh.mEditItem.removeTextChangedListener(quantityEditWatcher);
		vh.mEditAddProductPerKg.removeTextChangedListener(priceEditWatcher);
		 if(getGroup(groupPosition).productList.get(childPosition).getQuantiy() == 0) {
			 vh.mEditItem.setText("");
		 }else {
			 vh.mEditItem.setText(String.valueOf(getGroup(groupPosition).productList.get(childPosition).getQuantiy()));
		 }
			
		
		// Watchers are attached only while a field has focus and are off while the row is bound,
		// so these setText calls do not write back to the product.
		vh.mEditAddProductPerKg.setText(String.valueOf(getGroup(groupPosition).productList.get(childPosition).getMyPrice()));
		vh.mTxtAddProductAmount.setText(String.valueOf(getGroup(groupPosition).productList.get(childPosition).getAmount()));

		// Drops the category name from the product name: product "Rice 5kg" in category "Rice"
		// shows " 5kg". A name equal to the category name, ignoring case, is shown whole.
		String variant = getGroup(groupPosition).productList.get(childPosition).getName();
		if (variant != null && variant.length() > 0 && (getGroup(groupPosition).name != null)) {
			if (!variant.equalsIgnoreCase(getGroup(groupPosition).name))
			{
				variant = variant.replace(getGroup(groupPosition).name, "");
			}

			vh.mTxtGrams.setText(variant);
		} else {
			// The name is shown as it is (empty for none), so a recycled row does not keep the
			// previous product's variant.
			vh.mTxtGrams.setText(variant);
		}
		
		EditPriceTag qtyTag;
		 
		 // The tag objects are reused across binds and updated in place, so a field's focus
		 // listener always reads the positions of the product now bound to its row.
		 if(vh.mEditItem.getTag() == null) {
		 qtyTag = new EditPriceTag();
		 }else {
		 qtyTag = (EditPriceTag) vh.mEditItem.getTag();
		 }
		 qtyTag.childPosition = childPosition;
		 qtyTag.groupPosition = groupPosition;
		 qtyTag.isPrice = false;
		 qtyTag.txt = vh.mTxtAddProductAmount;
		 qtyTag.editText = vh.mEditItem;
		 
		 vh.mEditItem.setTag(qtyTag);

		EditPriceTag priceTag;
		if (vh.mEditAddProductPerKg.getTag() == null) {
			priceTag = new EditPriceTag();
		} else {
			priceTag = (EditPriceTag) vh.mEditAddProductPerKg.getTag();
		}
		priceTag.childPosition = childPosition;
		priceTag.groupPosition = groupPosition;
		priceTag.isPrice = true;
		qtyTag.editText = vh.mEditAddProductPerKg;
		priceTag.txt = vh.mTxtAddProductAmount;
		vh.mEditAddProductPerKg.setTag(priceTag);
		// Replaces the unformatted amount set above with the two-decimal form, so 7.5 becomes
		// "7.50".
		vh.mTxtAddProductAmount.setText(format.format(getGroup(groupPosition).productList.get(childPosition).getAmount()));
				
		vh.imgProduct.setImageBitmap(data.get(groupPosition).productList.get(childPosition).getImage_medium());
		// Only a field that already has focus gets its watcher back; the others get it when they
		// gain focus.
		if (vh.mEditItem.hasFocus())
			vh.mEditItem.addTextChangedListener(quantityEditWatcher);
		if (vh.mEditAddProductPerKg.hasFocus())
			vh.mEditAddProductPerKg.addTextChangedListener(priceEditWatcher);
		
		return row;
	}
	
	@Override
	public View getGroupView(int groupPosition, boolean isExpanded, View convertView, ViewGroup parent) {
		View row = convertView;
		GroupViewHolder vh;

		if (row == null) {
			row = LayoutInflater.from(mContext).inflate(R.layout.order_confiramtion_row_layout_first, null);
			vh = new GroupViewHolder();
			vh.mTxtItemName = (TextView) row.findViewById(R.id.txtItemName);
			vh.imgGroupIndicator = (ImageView) row.findViewById(R.id.imgGroupIndicator);
			row.setTag(vh);
		} else {
			vh = (GroupViewHolder) row.getTag();
		}
		vh.mTxtItemName.setText(getGroup(groupPosition).name);

		if (isExpanded) {
			vh.imgGroupIndicator.setBackgroundResource(R.drawable.arrow_opened);
		} else {
			vh.imgGroupIndicator.setBackgroundResource(R.drawable.arrow_closed);
		}

		return row;
	}

	public static class GroupViewHolder {
		TextView mTxtItemName;
		ImageView imgGroupIndicator;
	}

	public static class ChildViewHolder {
		EditText mEditItem;
		EditText mEditAddProductPerKg;
		TextView mTxtAddProductAmount, mTxtGrams;
		ImageView mImgDelete, mImgAddItem, mImgRemoveItem;
		ImageView imgProduct;
	}

	/**
	 * Sums every product's amount and adds TaxPrice, the tax from the last calculateTotalTax call.
	 * The sum goes through Global.formatFloatValue and is parsed back to float.
	 */
	public float calculateTotalAmount() {
		float total = 0;

		for (ProductCategoryEntity entity : data) {
			for (ProductEntity pEntity : entity.productList) {
				total += pEntity.getAmount();
			}
		}
		return Float.valueOf(Global.formatFloatValue(total + TaxPrice));
	}

	/**
	 * Weight is kg per unit times quantity, so 0.5 kg times 4 units adds 2.0.
	 */
	public float calculateTotalKg() {
		float total = 0;

		for (ProductCategoryEntity entity : data) {
			for (ProductEntity pEntity : entity.productList) {
				total += pEntity.kg * pEntity.getQuantiy();
			}
		}
		return Float.valueOf(Global.formatFloatValue(total));
	}

	/**
	 * For each product with a positive amount, each of its tax ids found in the OrderManager tax
	 * map adds amount times that rate; ids not in the map add nothing. Example: amount 100 with
	 * rates 0.05 and 0.1 gives 15.0. The result is stored in TaxPrice for calculateTotalAmount.
	 */
	public float calculateTotalTax() {
		float totalTax = 0;

		HashMap<Integer, Double> all_tax = OrderManager.getInstance().getTaxMap();

		for (ProductCategoryEntity productCategoryEntity : data) {

			for (ProductEntity entiy : productCategoryEntity.productList) {

				float totalTaxPerEntity = 0;

				if (entiy.getAmount() > 0) {
					for (Object tax : entiy.get_taxes()) {

						if (all_tax.containsKey((Integer) tax)) {

							double tax_value = all_tax.get((Integer) tax);
							totalTaxPerEntity = (float) (totalTaxPerEntity + (entiy.getAmount() * tax_value));
						}
					}

					totalTax += totalTaxPerEntity;
				}
			}
		}
		totalTax = Float.valueOf(Global.formatFloatValue(totalTax));
		TaxPrice = totalTax;
		return totalTax;
	}
	
	/**
	 * Binds an edit field to the product it edits; the watchers read groupPosition, childPosition
	 * and txt, the amount view to update.
	 */
	class EditPriceTag {
		int childPosition;
		boolean isPrice;
		int groupPosition;
		EditText editText;
		TextView txt;
	}

	/**
	 * Receives the totals as tax, amount and kg after each change, and removeItem after a product
	 * is deleted.
	 */
	public interface ValueRetListener {
		public void returnValues(float tax, float amount, float Kg);
		public void removeItem();
	}
}
