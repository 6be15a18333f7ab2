/*
 * Shows how many sales orders were placed and how much was billed over a chosen period, with a
 * spinner of period presets and a custom range whose ends are picked in DatePickerFragment. On
 * creation getTodaysOrders loads today's orders in the background; spinner selections and accepted
 * picked dates start a SetData task for a from/to range instead. Both tasks replace the shared
 * orderList in doInBackground, then onPostExecute sums it with getTotalBilled and writes the
 * count, user name and total into the same text views. The static DATE field tells returnDate
 * which field the open picker edits, so showDialog must run first.
 */
package com.telvotia.mobisales.fragments;

import android.app.ProgressDialog;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;

import com.telvotia.mobisales.R;
import com.telvotia.mobisales.activities.MainFragmentActivity;
import com.telvotia.mobisales.entities.ErpSalesOrder;
import com.telvotia.mobisales.managers.OrderManager;
import com.telvotia.mobisales.uitility.CustomToast;
import com.telvotia.mobisales.uitility.Global;
import com.telvotia.mobisales.uitility.Prefs;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

public class MyOrdersFragment extends Fragment
		implements View.OnClickListener, DatePickerFragment.DatePickerFragmentListener,
		AdapterView.OnItemSelectedListener {

	private TextView mTxtNoOrders;
	private TextView mTxtName;
	private TextView mTxtNoOrdersBilledToday;
	private TextView mTxtOrderPlacedLabel;
	private TextView mTxtOrderBilledLabel;
	private LinearLayout mLayerStartDate, mLayerEndDate;
	private EditText mEditStartDate, mEditEndDate;
	private ImageView mImgStart, mImgEnd;
	private LinearLayout mDateLayer;
	/**
	 * Static, so shared by every instance: 0 means the start field is being picked, 1 the end
	 * field; set in showDialog and read back in returnDate.
	 */
	private static int DATE = 0;

	/**
	 * Written on background threads by both tasks and read on the UI thread; a failed SetData
	 * leaves it null.
	 */
	private List<ErpSalesOrder> orderList;
	private ArrayAdapter<String> adapter;
	private Spinner spinner;

	private View mView;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

		mView = inflater.inflate(R.layout.my_orders_item, container, false);
		mTxtNoOrders = (TextView) mView.findViewById(R.id.txtNoOrders);
		mTxtName = (TextView) mView.findViewById(R.id.txtName);
		mTxtNoOrdersBilledToday = (TextView) mView.findViewById(R.id.txtNoOrdersBilledToday);
		mTxtOrderPlacedLabel = (TextView) mView.findViewById(R.id.txtOrderPlacedLabel);
		mTxtOrderBilledLabel = (TextView) mView.findViewById(R.id.txtOrderBilledLabel);

		mLayerStartDate = (LinearLayout) mView.findViewById(R.id.layerStartDate);
		mLayerEndDate = (LinearLayout) mView.findViewById(R.id.layerEndDate);

		mEditStartDate = (EditText) mView.findViewById(R.id.editStartDate);
		mEditEndDate = (EditText) mView.findViewById(R.id.editEndDate);
		mImgStart = (ImageView) mView.findViewById(R.id.imgStart);
		mImgEnd = (ImageView) mView.findViewById(R.id.imgEnd);
		mDateLayer = (LinearLayout) mView.findViewById(R.id.layerOne);

		spinner = (Spinner) mView.findViewById(R.id.spnMyOrder);

		// onItemSelected computes fixed ranges for positions 0 to 3 of this array and treats
		// position 4 as the custom range.
		adapter = new ArrayAdapter<String>(getActivity(), R.layout.spinner_item_text,
				getActivity().getResources().getStringArray(R.array.action_items));
		spinner.setAdapter(adapter);

		spinner.setOnItemSelectedListener(this);

		mLayerStartDate.setOnClickListener(this);
		mLayerEndDate.setOnClickListener(this);
		mImgStart.setOnClickListener(this);
		mImgEnd.setOnClickListener(this);

		orderList = new ArrayList<ErpSalesOrder>();

		// Runs after every view is bound, because its onPostExecute writes into these text views.
		new getTodaysOrders().execute();

		return mView;
	}

	/**
	 * Orders with a null amount are skipped rather than counted as zero; for example amounts
	 * 100.5, null and 20 give 120.5. Callers make sure orderList is not null first.
	 */
	public float getTotalBilled() {
		float total = 0;
		for (ErpSalesOrder entity : orderList) {
			if (entity.getAmountTotal() != null) {
				total = total + entity.getAmountTotal().floatValue();
			}
		}
		return total;
	}

	@Override
	public void onResume() {
		super.onResume();
		((MainFragmentActivity) getActivity()).changeTitle(getString(R.string.title_myorders), "", "");
	}

	/**
	 * Today is built by formatting the current time and parsing it back, and each order date goes
	 * through the same parser; an order is kept only when the two Date values compare equal.
	 */
	public List<ErpSalesOrder> getDateList() {
		List<ErpSalesOrder> list = new ArrayList<ErpSalesOrder>();

		Calendar cal = Calendar.getInstance();
		Date Today = Global.convertIndianStringToDate(Global.convertDateToString(cal.getTime()));

		for (ErpSalesOrder entity : orderList) {
			Date EntityDate = Global.convertIndianStringToDate(entity.getOrderDate());
			Log.e("OrdersFragment", entity.getOrderName().toString());

			if (Today.compareTo(EntityDate) == 0) {
				Log.e("OrdersFragment- Selected", entity.getOrderName().toString());
				list.add(entity);
			}
		}
		return list;
	}

	@Override
	public void onClick(final View v) {

		switch (v.getId()) {
		case R.id.layerStartDate:
			showDialog(0);
			break;
		case R.id.imgStart:
			showDialog(0);
			break;
		case R.id.layerEndDate:
			showDialog(1);
			break;
		case R.id.imgEnd:
			showDialog(1);
			break;
		default:
			break;
		}
	}

	/**
	 * Seeds the picker with the date currently in the chosen field, so that field must hold text
	 * the parser accepts; the month is Calendar's zero-based value.
	 */
	private void showDialog(int i) {
		DATE = i;

		Bundle args = new Bundle();
		Date date;
		if (DATE == 0) {
			date = Global.convertIndianStringToDate(mEditStartDate.getText().toString());
		} else {
			date = Global.convertIndianStringToDate(mEditEndDate.getText().toString());
		}
		Calendar c = Calendar.getInstance();
		c.setTime(date);
		args.putInt("day", c.get(Calendar.DAY_OF_MONTH));
		args.putInt("month", c.get(Calendar.MONTH));
		args.putInt("year", c.get(Calendar.YEAR));
		DatePickerFragment picker = new DatePickerFragment();
		picker.setArguments(args);
		picker.registerListener(this);
		picker.show(getFragmentManager(), "datePicker");
	}

	/**
	 * Whole days from end to start, truncated toward zero, so a start before the end gives a
	 * negative number: start 90 days before end gives -90.
	 */
	private int dateDifference(Date startDate, Date endDate) {
		return (int) ((startDate.getTime() - endDate.getTime()) / (1000 * 60 * 60 * 24));
	}

	/**
	 * The dialog is created with the task, so the fragment must be attached to its activity when
	 * the task is constructed.
	 */
	public class getTodaysOrders extends AsyncTask<Void, Void, Integer> {

		public ProgressDialog pd = new ProgressDialog(getActivity());

		@Override
		protected void onPreExecute() {
			super.onPreExecute();

			pd.setMessage("Getting Order...");
			pd.show();
			pd.setCancelable(false);
		}

		@Override
		protected Integer doInBackground(Void... params) {
			Calendar cal = Calendar.getInstance();
			String todayStr = Global.convertIndianDateToString(cal.getTime());
			// getTodayOrders fills the manager's state first; only then does getMyOrders return
			// that day's list.
			OrderManager.getInstance().getTodayOrders(todayStr);
			orderList = OrderManager.getInstance().getMyOrders();

			// Both a null and an empty list report 0.
			return (orderList != null) ? orderList.size() : 0;
		}

		@Override
		protected void onPostExecute(Integer result) {
			super.onPostExecute(result);

			pd.dismiss();
			pd = null;

			if (result != null) {

				// A null list is swapped for an empty one so getTotalBilled can iterate it.
				if (result == 0) {
					orderList = new ArrayList<ErpSalesOrder>();
				}

				float billed = getTotalBilled();
				mTxtNoOrders.setText("" + result);
				mTxtName.setText(Prefs.getKey(getActivity(), "Name"));
				mTxtNoOrdersBilledToday.setText("" + billed);

			}
		}
	}

	@Override
	public void onItemSelected(AdapterView<?> arg0, View arg1, int position, long arg3) {

		if (position == 4) {
			mDateLayer.setVisibility(View.VISIBLE);
			mLayerStartDate.setOnClickListener(this);
			mLayerEndDate.setOnClickListener(this);
			mImgStart.setOnClickListener(this);
			mImgEnd.setOnClickListener(this);
			Date startDate = Global.convertIndianStringToDate(mEditStartDate.getText().toString());
			Date endDate = Global.convertIndianStringToDate(mEditEndDate.getText().toString());
			String dateFrom = Global.convertIndianDateToString(startDate);
			String dateTo = Global.convertIndianDateToString(endDate);
			mEditStartDate.setText(dateFrom);
			mEditEndDate.setText(dateTo);
			new SetData(dateFrom, dateTo, position).execute();
		} else {

			Date startDate = new Date();
			Date endDate = new Date();
			String dateStart = Global.convertIndianDateToString(startDate);
			String dateEnd = Global.convertIndianDateToString(endDate);
			mEditStartDate.setText(dateStart);
			mEditEndDate.setText(dateEnd);
			mDateLayer.setVisibility(View.VISIBLE);

			mLayerEndDate.setOnClickListener(null);
			mLayerStartDate.setOnClickListener(null);
			mImgEnd.setOnClickListener(null);
			mImgStart.setOnClickListener(null);

			String dateTo = null, dateFrom = null;
			Calendar cal = Calendar.getInstance();
			if (position == 0) {
				dateFrom = Global.convertIndianDateToString(cal.getTime());
				dateTo = dateFrom;
			} else if (position == 1) {
				// Yesterday is a one-day range: from and to are both the day before today.
				cal.add(Calendar.DAY_OF_MONTH, -1);
				dateFrom = Global.convertIndianDateToString(cal.getTime());
				dateTo = dateFrom;
			}

			else if (position == 2) {
				// The week is taken to start on Monday whatever the locale, so a Sunday belongs to
				// the week that began six days before. The range is that Monday plus 6 days.
				cal.setFirstDayOfWeek(Calendar.MONDAY);
				cal.set(Calendar.DAY_OF_WEEK, Calendar.MONDAY);
				dateFrom = Global.convertIndianDateToString(cal.getTime());
				cal.add(Calendar.DATE, 6);
				dateTo = Global.convertIndianDateToString(cal.getTime());
			} else if (position == 3) {
				// From day 1 to the month's last day; getActualMaximum gives 28 to 31, so a 30-day
				// month runs 1 to 30.
				cal.set(Calendar.DAY_OF_MONTH, 1);
				dateFrom = Global.convertIndianDateToString(cal.getTime());
				cal.set(Calendar.DAY_OF_MONTH, cal.getActualMaximum(Calendar.DAY_OF_MONTH));
				dateTo = Global.convertIndianDateToString(cal.getTime());
			}
			mEditStartDate.setText(dateFrom);
			mEditEndDate.setText(dateTo);
			new SetData(dateFrom, dateTo, position).execute();
		}
	}

	@Override
	public void onNothingSelected(AdapterView<?> arg0) {
	}

	@Override
	public void returnDate(String date) {
		// The returned date and both fields are parsed with this pattern; a field in another
		// format raises ParseException.
		SimpleDateFormat dateFormat = new SimpleDateFormat("MM/dd/yyyy");
		String dateFrom;
		String dateTo;
		try {
			boolean isError = false;
			if (DATE == 0) {
				Date startDate1 = dateFormat.parse(date.toString());
				Date endDate1 = dateFormat.parse(mEditEndDate.getText().toString());

				if (startDate1.before(endDate1) || startDate1.compareTo(endDate1) == 0) {
					int dateDiff = dateDifference(startDate1, endDate1);
					if (dateDiff > -90) {
						mEditStartDate.setText(date);
					} else {
						isError = true;
						Calendar cal = Calendar.getInstance();
						cal.setTime(endDate1);
						cal.add(Calendar.DATE, -90);
						mEditStartDate.setText(Global.convertIndianDateToString(cal.getTime()));
					}
				} else {
					isError = true;
					CustomToast.makeToast(getActivity(), CustomToast.ERROR,
							"Start date must be less than or equal to end date");
				}
			} else {
				Date startDate1 = dateFormat.parse(mEditStartDate.getText().toString());
				Date endDate1 = dateFormat.parse(date.toString());
				if (startDate1.before(endDate1) || startDate1.compareTo(endDate1) == 0) {
					int dateDiff = dateDifference(startDate1, endDate1);
					if (dateDiff > -90) {
						mEditEndDate.setText(date);
					} else {
						isError = true;
						Calendar cal = Calendar.getInstance();
						cal.setTime(startDate1);
						cal.add(Calendar.DATE, 90);
						mEditEndDate.setText(Global.convertIndianDateToString(cal.getTime()));
					}
				} else {
					isError = true;
					CustomToast.makeToast(getActivity(), CustomToast.ERROR,
							"End date must be greater than or equal to start date");
				}
			}
			// Reloads only when the picked date was taken as is; a clamped date or a rejected
			// order of dates is shown or reported without a fetch.
			if (!isError) {

				Date startDate = dateFormat.parse(mEditStartDate.getText().toString());
				Date endDate = dateFormat.parse(mEditEndDate.getText().toString());

				dateFrom = Global.convertIndianDateToString(startDate);
				dateTo = Global.convertIndianDateToString(endDate);

				// Position 4 matches none of the label cases, so the labels end with an empty
				// suffix.
				new SetData(dateFrom, dateTo, 4).execute();
			}
		} catch (ParseException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Fetches orders between dateFrom and dateTo and refreshes the count, total and period labels;
	 * selectedPosition only chooses the label wording.
	 */
	public class SetData extends AsyncTask<Void, Void, Void> {
		ProgressDialog pd;
		String dateFrom;
		String dateTo;
		int selectedPosition;

		public SetData(String dateFrom, String dateTo, int selectedPosition) {
			this.dateFrom = dateFrom;
			this.dateTo = dateTo;
			this.selectedPosition = selectedPosition;
		}

		@Override
		protected void onPreExecute() {
			super.onPreExecute();

			pd = new ProgressDialog(getActivity());
			pd.setMessage("Loading ");
			pd.setCancelable(false);
			pd.show();
		}

		@Override
		protected Void doInBackground(Void... params) {

			// Any exception is only printed and leaves orderList null, so the previous period's
			// figures and label stay as they were.
			try {
				// The manager call fills its state, and getOrderList below reads it back, so the
				// two must run in this order.
				OrderManager.getInstance().getCutomersOrders(null, dateFrom, dateTo);

				if (orderList == null)
					orderList = new ArrayList<ErpSalesOrder>();

				orderList = OrderManager.getInstance().getOrderList();

			} catch (Exception e) {
				e.printStackTrace();
				orderList = null;
			}
			return null;

		}

		@Override
		protected void onPostExecute(Void result) {
			super.onPostExecute(result);

			pd.dismiss();

			if (orderList != null) {

				float billed = getTotalBilled();
				mTxtNoOrders.setText("" + orderList.size());
				mTxtName.setText(Prefs.getKey(getActivity(), "Name"));
				mTxtNoOrdersBilledToday.setText("" + billed);

				// Positions 0 to 3 name the preset period; any other position leaves the suffix
				// empty.
				String labelString = "";
				if (selectedPosition == 0) {
					labelString = "today";
				} else if (selectedPosition == 1) {
					labelString = "yesterday";
				} else if (selectedPosition == 2) {
					labelString = "this week";
				} else if (selectedPosition == 3) {
					labelString = "this month";
				}
				mTxtOrderBilledLabel.setText("Billed " + labelString);
				mTxtOrderPlacedLabel.setText("Orders placed " + labelString);
			}
		}

	}

}
