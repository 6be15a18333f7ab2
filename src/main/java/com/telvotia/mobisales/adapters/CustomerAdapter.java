/*
 * Feeds a list of customers to an Android list view, showing each one's display name, city and
 * medium image, and narrows the shown rows by a name search. Two list fields work together: data
 * holds every customer and dataTemp holds the rows on screen. getCount, getItem and getView all
 * read dataTemp. addDataToList refills data and points dataTemp back at it, while the filter
 * replaces only dataTemp. Each refresh through notifyDataSetChanged reports the shown count to the
 * optional listener.
 */
package com.telvotia.mobisales.adapters;

import android.content.Context;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Filter;
import android.widget.Filterable;
import android.widget.ImageView;
import android.widget.TextView;

import com.telvotia.mobisales.R;
import com.telvotia.mobisales.entities.CustomerEntity;

import java.util.ArrayList;
import java.util.List;

public class CustomerAdapter extends BaseAdapter implements Filterable {
	Context mContext;
	List<CustomerEntity> data;
	List<CustomerEntity> dataTemp;

	public interface SetValueListener {
		public void setValues(int value);
	}
	
	SetValueListener listener;
	/**
	 * Both lists start as the caller's own list object, so addDataToList later clears and refills
	 * that same object.
	 */
	public CustomerAdapter(List<CustomerEntity> customers, Context con, SetValueListener listener) {
		data = customers;
		mContext = con;
		dataTemp = customers;
		this.listener = listener;
	}
	
	/**
	 * Reports the shown count, not the full count: after a search that matches 3 of 20 customers,
	 * the listener gets 3. A null listener is skipped.
	 */
	@Override
	public void notifyDataSetChanged() {
		super.notifyDataSetChanged();
		if (listener != null) {
			listener.setValues(getCount());
		}
	}

	@Override
	public int getCount() {
		return dataTemp.size();
	}
	

	/**
	 * Replaces the rows the filter searches and shows them all. On null the list is left empty,
	 * with no refresh and no count sent to the listener.
	 */
	public void addDataToList(List<CustomerEntity> data) {
		// Pointing dataTemp back at data first ends any earlier search, so all the new rows are
		// shown.
		dataTemp = this.data;
		dataTemp.clear();
		if (data != null) {
			dataTemp.addAll(data);
			notifyDataSetChanged();
		}
	}

	@Override
	public CustomerEntity getItem(int position) {
		return dataTemp.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		View row = convertView;
		ViewHolder vh;
		// A new row is inflated only when no recycled view is given; the holder stored in its tag
		// saves the view lookups on reuse.
		if (row == null) {
			row = LayoutInflater.from(mContext).inflate(R.layout.customer_row_layout, null);
			vh = new ViewHolder();
			vh.mTxtProductName = ((TextView) row.findViewById(R.id.txtProductName));
			vh.mTxtStreet = (TextView) row.findViewById(R.id.txtStreet);
			vh.mImageViewCustomer = (ImageView) row.findViewById(R.id.imgCustomer);
			row.setTag(vh);
		} else {
			vh = (ViewHolder) row.getTag();
		}
		vh.mTxtProductName.setText(dataTemp.get(position).displayName);
		vh.mTxtStreet.setText(dataTemp.get(position).city);
		vh.mImageViewCustomer.setImageBitmap(dataTemp.get(position).getImage_medium());

		return row;
	}
	
	
	@Override
	public Filter getFilter() {
		// The filter searches a copy taken here, on the UI thread, because the UI thread may
		// refill data while performFiltering runs.
		final List<CustomerEntity> source = new ArrayList<CustomerEntity>(data);
		Filter filter = new Filter() 
		{
			@Override
			protected void publishResults(CharSequence constraint, FilterResults results) {
				// Only the shown rows are replaced, so data keeps every customer for later searches.
				dataTemp = (List<CustomerEntity>) results.values;
				notifyDataSetChanged();
			}

			@Override
			protected FilterResults performFiltering(CharSequence constraint) {

				FilterResults results = new FilterResults();
				ArrayList<CustomerEntity> FilteredArrayNames = new ArrayList<CustomerEntity>();

				// Lowercasing both sides makes the match ignore case, so "ANN" matches "Joanna".
				// An empty search matches every customer, since every string contains the empty
				// string.
				constraint = constraint.toString().toLowerCase();
				for (CustomerEntity data : source) {
					
					String dataNames = data.displayName;
					
					if (dataNames.toLowerCase().contains(constraint.toString()))  {
						FilteredArrayNames.add(data);
					}
				}

				results.count = FilteredArrayNames.size();
				results.values = FilteredArrayNames;
				Log.e("VALUES", results.values.toString());
				return results;
			}
		};

		return filter;
	}

	

	static class ViewHolder {
		TextView mTxtProductName;
		TextView mTxtStreet;
		ImageView mImageViewCustomer;
	}

}
