/*
 * Shows product offers in a list, one line of text per product, and reports the item count to a
 * required listener whenever the list is refreshed.
 */
package com.telvotia.mobisales.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.telvotia.mobisales.R;
import com.telvotia.mobisales.entities.ProductEntity;

import java.util.List;

public class OffersAdapter extends BaseAdapter {
	List<ProductEntity> data;
	Context mContext;
	public setValueListener listener;

	public OffersAdapter(List<ProductEntity> products, Context con, setValueListener listener) {
		data = products;
		mContext = con;
		this.listener = listener;
	}
	
	@Override
	public void notifyDataSetChanged() {
		super.notifyDataSetChanged();
		// The listener is called without a null check, so the constructor must be given one.
		listener.SetValue(getCount());
	}

	@Override
	public int getCount() {
		return data.size();
	}

	@Override
	public ProductEntity getItem(int position) {
		return data.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		// Each call inflates a fresh row and ignores convertView.
		View row = LayoutInflater.from(mContext).inflate(R.layout.offers_row_layout, null);
		TextView mTxtOffer = ((TextView) row.findViewById(R.id.txtOffer));

		// With 1 free, 10 ordered and the name Rice, the line reads "1 <kg_free_on_buy_of text>
		// 10kg Rice".
		String offer = getItem(position).offerFreeQuantity + " " + mContext.getResources().getString(R.string.kg_free_on_buy_of) + " " + getItem(position).offerOrderedQuantity + "kg " + getItem(position).name;
		mTxtOffer.setText(offer);

		return row;
	}

	public interface setValueListener {
		public void SetValue(int value);
	}
}
