/*
 * Lists sales orders one row each, showing order name with customer, order date, total amount and
 * an error icon for orders not yet placed. The constructor keeps the caller's list by reference
 * rather than copying it, so the caller's changes show after notifyDataSetChanged, which first
 * calls sortByOrderDate. Rows reuse recycled views through a holder kept in the view tag.
 */
package com.telvotia.mobisales.adapters;

import android.content.Context;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.telvotia.mobisales.R;
import com.telvotia.mobisales.app.MobiSalesApp;
import com.telvotia.mobisales.entities.ErpSalesOrder;
import com.telvotia.mobisales.uitility.Global;
import com.telvotia.mobisales.uitility.Prefs;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Comparator;
import java.util.Date;
import java.util.List;

public class OrdersAdapter extends BaseAdapter {

	/**
	 * Positions map directly to indices in this caller-owned list.
	 */
	List<ErpSalesOrder> data;
	Context mContext;

    public OrdersAdapter(List<ErpSalesOrder> data, Context con) {
		mContext = con;
		this.data = data;
	}


	@Override
	public int getCount() {
		return data.size();
	}

	@Override
	public ErpSalesOrder getItem(int position) {
		return data.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}


	@Override
	public void notifyDataSetChanged() {
		sortByOrderDate();
		super.notifyDataSetChanged();
	}

	// The comparator is built but not applied; the list keeps its order.
	public void sortByOrderDate(){
		Comparator<ErpSalesOrder> comparator = new Comparator<ErpSalesOrder>() {
			@Override
			public int compare(ErpSalesOrder object1, ErpSalesOrder object2) {
				int toReturn = 0;
				String orderDate1 = object1.getOrderDate(),orderDate2 = object2.getOrderDate();
				try {
					Date dateOrder1 = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").parse(orderDate1);
					Date dateOrder2 = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").parse(orderDate2);
					toReturn = dateOrder2.compareTo(dateOrder1);
				}catch(NullPointerException exception){
					exception.printStackTrace();
				}catch(IllegalArgumentException exception){
					exception.printStackTrace();
				}catch(ParseException exception){
					exception.printStackTrace();
				}
				return toReturn;
			}
		};
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {

		ViewHolder holder;
		if (convertView == null) {
			convertView = LayoutInflater.from(mContext).inflate(
					R.layout.orders_row_layout, null);
			holder = new ViewHolder();
			holder.mRelOrdersRowLayout = (RelativeLayout) convertView
					.findViewById(R.id.relOrdersRowLayout);
			holder.mTxtOrderTitle = (TextView) convertView
					.findViewById(R.id.txtOrderTitle);
			holder.mTxtOrderDate = (TextView) convertView
					.findViewById(R.id.txtOrderDate);
			holder.mTxtTotalAmount = (TextView) convertView
					.findViewById(R.id.txtTotalAmount);
			holder.mImgError = (ImageView) convertView
					.findViewById(R.id.imgError);
			convertView.setTag(holder);

		} else {
			holder = (ViewHolder) convertView.getTag();
		}

		// Even positions get a lighter gray background to stripe the list; odd ones none, as a
		// recycled row may still be gray.
		if (position % 2 == 0) {
			holder.mRelOrdersRowLayout.setBackgroundColor(MobiSalesApp
					.getAppContext().getResources().getColor(R.color.lighter_gray));
		} else {
			holder.mRelOrdersRowLayout.setBackgroundResource(0);
		}

		// Logs the order name and total at error level every time a row is bound.
		Log.e("ordersD",getItem(position).getOrderName()+ " :"+getItem(position).getAmountTotal());

		// A blank partner name, where whitespace alone counts as blank, falls back to the name
		// stored under "CustomerName" in Prefs, giving "order name - customer name"; the partner
		// name itself must not be null.
		if (getItem(position).getPartnerName().toString().trim()
				.equals("")) {
            holder.mTxtOrderTitle.setText(getItem(position).getOrderName()+" - " + Prefs.getKey("CustomerName"));
		} else {
            holder.mTxtOrderTitle.setText(getItem(position).getOrderName()+" - "+getItem(position).getPartnerName());
		}

		String orderDate = getItem(position).getOrderDate();
		// The stored order date string is passed through Global.convertDateFromMMddtoddMM before
		// it is shown.
		holder.mTxtOrderDate.setText(Global.convertDateFromMMddtoddMM(orderDate));

		holder.mTxtTotalAmount.setText(String.valueOf(getItem(position).getAmountTotal()));

		// Placed orders hide the error icon, and INVISIBLE keeps its space so the row does not
		// shift. Both branches are needed because rows are recycled.
		if (getItem(position).get_placed()) {
			holder.mImgError.setVisibility(View.INVISIBLE);
		} else {
			holder.mImgError.setVisibility(View.VISIBLE);
		}

		return convertView;
	}


	/**
	 * Caches the row's views so findViewById runs only when a row is first inflated.
	 */
	public static class ViewHolder {
		TextView mTxtOrderTitle, mTxtOrderDate, mTxtTotalAmount;
		RelativeLayout mRelOrdersRowLayout;
		ImageView mImgError;
	}

}
