/*
 * Shows one customer's sales orders for a chosen date range and opens an order's detail when it is
 * tapped. The spinner picks a range: positions 0 to 3 fill both date fields with a computed range
 * and lock the pickers, and position 4 unlocks them so returnDate can set a custom range. Each
 * range change clears orderListTmp and starts SetData, which loads orders through OrderManager off
 * the UI thread and refills orderListTmp, the list the adapter wraps. customerId comes from
 * setEntity and is read whenever a load starts. Scrolling the list slides the header out of or
 * back into view.
 */
package com.telvotia.mobisales.fragments;

import android.animation.Animator;
import android.animation.ValueAnimator;
import android.annotation.SuppressLint;
import android.app.ProgressDialog;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.Spinner;
import android.widget.TextView;

import com.telvotia.mobisales.R;
import com.telvotia.mobisales.activities.MainFragmentActivity;
import com.telvotia.mobisales.adapters.OrdersAdapter;
import com.telvotia.mobisales.app.MobiSalesApp;
import com.telvotia.mobisales.entities.CustomerEntity;
import com.telvotia.mobisales.entities.ErpSalesOrder;
import com.telvotia.mobisales.managers.OrderManager;
import com.telvotia.mobisales.uitility.CustomToast;
import com.telvotia.mobisales.uitility.Global;
import com.telvotia.mobisales.uitility.NetworkStatus;
import com.telvotia.mobisales.uitility.Prefs;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

public class OrdersHistoryFragment extends Fragment implements
		AdapterView.OnItemClickListener, View.OnClickListener,
		DatePickerFragment.DatePickerFragmentListener, AdapterView.OnItemSelectedListener {

	private ListView orderListView;
	private ImageView emptyView;
	/**
	 * Customer whose orders are loaded; it stays 0 until setEntity is called.
	 */
	private int customerId;
	private OrdersAdapter ordersAdapter;
	/**
	 * orderListTmp is the list object handed to OrdersAdapter, so it is only cleared and refilled,
	 * never replaced; a new list would leave the adapter showing the old one.
	 */
	private List<ErpSalesOrder> orderList, orderListTmp;
	private List<CustomerEntity> customerList;
	private EditText mEditStartDate, mEditEndDate;
	private Spinner spinner;
	private ArrayAdapter<String> adapter;
	private View mView;
	/**
	 * Which field the open date picker edits (0 start, 1 end), set in showDialog and read in
	 * returnDate; being static, it is shared by every instance of this fragment.
	 */
	private static int DATE = 0;
	private LinearLayout mLayerStartDate, mLayerEndDate, mDateLayer;
	private ImageView mImgStart, mImgEnd;
	private TextView mTxtCustomerTitle;
	private LinearLayout mLnrCustContainer;
	private RelativeLayout llHeaderView;
	/**
	 * Last first-visible row seen by onScroll, used to tell scrolling down from scrolling up.
	 */
	protected int currentFirstVisibleItem = 0;
	/**
	 * isRunning blocks a new header animation until the current one ends; isShowing records
	 * whether the header is shown, so each direction triggers only one animation.
	 */
	private boolean isRunning = false;
	private boolean isShowing = true;

	public OrdersHistoryFragment() {
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		// The adapter is built before the spinner listener is attached, because onItemSelected
		// clears orderListTmp and notifies ordersAdapter.
		mView = inflater.inflate(R.layout.orders_item, container, false);
		orderListTmp = new ArrayList<ErpSalesOrder>();
		orderListView = (ListView) mView.findViewById(R.id.newOrderListView);
		mLayerStartDate = (LinearLayout) mView.findViewById(R.id.layerStartDate);
		mLayerEndDate = (LinearLayout) mView.findViewById(R.id.layerEndDate);
		mEditStartDate = (EditText) mView.findViewById(R.id.editStartDate);
		mEditEndDate = (EditText) mView.findViewById(R.id.editEndDate);
		mImgStart = (ImageView) mView.findViewById(R.id.imgStart);
		mImgEnd = (ImageView) mView.findViewById(R.id.imgEnd);
		mDateLayer = (LinearLayout) mView.findViewById(R.id.layerOne);
		emptyView = (ImageView) mView.findViewById(R.id.imageViewEmpty);
		mTxtCustomerTitle = (TextView) mView.findViewById(R.id.txtCustomerTitle);
		mLnrCustContainer = (LinearLayout) mView.findViewById(R.id.lnrCustContainer);
		llHeaderView = (RelativeLayout) mView.findViewById(R.id.rel_header);
		FrameLayout layerShowing = (FrameLayout) mView.findViewById(R.id.layerShowing);
		// The layerShowing frame from this layout is hidden on this screen.
		layerShowing.setVisibility(View.GONE);
		spinner = (Spinner) mView.findViewById(R.id.spnNewOrder);
		adapter = new ArrayAdapter<String>(getActivity(),
				R.layout.spinner_item_text, getActivity().getResources()
						.getStringArray(R.array.action_items));
		orderListView.setOnItemClickListener(this);
		mLayerStartDate.setOnClickListener(this);
		mLayerEndDate.setOnClickListener(this);
		mImgStart.setOnClickListener(this);
		mImgEnd.setOnClickListener(this);
		spinner.setAdapter(adapter);
		setAdapter();
		setTodayDate();
		spinner.setOnItemSelectedListener(this);
		mLnrCustContainer.setVisibility(View.VISIBLE);
		// The header shows the customer name stored under the "CustomerName" preference.
		mTxtCustomerTitle.setText(Prefs.getKey("CustomerName"));

		orderListView.setOnScrollListener(new AbsListView.OnScrollListener() {
			@Override
			public void onScrollStateChanged(AbsListView view, int scrollState) {
			}

			@Override
			public void onScroll(AbsListView view, int firstVisibleItem,
								 int visibleItemCount, int totalItemCount) {
				// Scrolling down hides the header and scrolling up shows it again; an unchanged
				// first row does nothing.
				if (firstVisibleItem > currentFirstVisibleItem) {
					currentFirstVisibleItem = firstVisibleItem;
					if (isShowing) {
						setMenuVisiblity(false);
					}
				} else if (firstVisibleItem < currentFirstVisibleItem) {
					currentFirstVisibleItem = firstVisibleItem;
					if (!isShowing) {
						setMenuVisiblity(true);
					}
				}
			}
		});

		return mView;
	}

	@SuppressLint("NewApi")
	public void setMenuVisiblity(boolean show) {
		// A call made while an animation runs is dropped, so a quick change of direction mid-slide
		// is ignored until onAnimationEnd clears the flag.
		if (!isRunning) {

			ValueAnimator anim = null;

			// Below Honeycomb no animation is built and the header never moves.
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
				if (!show) {

					isRunning = true;
					isShowing = false;
					anim = ValueAnimator
							.ofInt(0, llHeaderView.getHeight());

				} else {
					isShowing = true;
					isRunning = true;
					anim = ValueAnimator
							.ofInt(llHeaderView.getHeight(), 0);

				}
				final RelativeLayout.LayoutParams params = (android.widget.RelativeLayout.LayoutParams) llHeaderView
						.getLayoutParams();
				anim.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {

					@Override
					public void onAnimationUpdate(ValueAnimator valueAnimator) {
						int val = (Integer) valueAnimator.getAnimatedValue();
						// Hiding animates from 0 to the header height, giving a top margin from 0
						// down to minus the height; for a 120 px header the margin ends at -120
						// and the header sits fully above the view.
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

	private void setTodayDate() {
		// assign today's date to start and end date
		Date todayDate= new Date();
		// Both fields start as today in MM/dd/yyyy, the same pattern returnDate parses.
		SimpleDateFormat sdf = new SimpleDateFormat("MM/dd/yyyy");
		String newDate = sdf.format(todayDate);
		mEditEndDate.setText(newDate);
		mEditStartDate.setText(newDate);
	}

	public void setAdapter() {
		// The null checks let this be called again later, in which case it only refreshes the
		// list.
		if (orderListTmp == null) {
			orderListTmp = new ArrayList<ErpSalesOrder>();
		}
		if (ordersAdapter == null) {
			ordersAdapter = new OrdersAdapter(orderListTmp, getActivity());
			ordersAdapter.notifyDataSetChanged();
			orderListView.setAdapter(ordersAdapter);
		} else {
			ordersAdapter.notifyDataSetChanged();
		}
	}

	@Override
	public void onResume() {
		super.onResume();
		((MainFragmentActivity) getActivity()).changeTitle(
				getString(R.string.title_orders), "", "");
	}

	/**
	 * Show Order detail to order list
	 */
	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position,
			long id) {

		final ErpSalesOrder entity = (ErpSalesOrder) parent
				.getItemAtPosition(position);

		// Online, every order opens. Offline, only orders whose _placed flag is false open, and
		// placed orders get a toast instead. The list is disabled until ShowOrderDetail finishes
		// so that a second tap cannot start another load.
		if (NetworkStatus.isConnected()) {
			parent.setEnabled(false);
			new ShowOrderDetail(entity).execute();
		} else if (entity.get_placed()) {
			CustomToast.makeToast(MobiSalesApp.getAppContext(),
					CustomToast.ERROR, "No Internet Connection");

		} else {
			parent.setEnabled(false);
			new ShowOrderDetail(entity).execute();
		}

	}

	public List<ErpSalesOrder> returnListWithName() {
		List<ErpSalesOrder> list = new ArrayList<ErpSalesOrder>();

		// Each order is added once for every customer whose id equals its partner id, with that
		// customer's display name set on it. Orders with no matching customer are left out, and a
		// match on two customers adds the order twice. Both lists must be non-null.
		for (ErpSalesOrder order : orderList) {
			for (CustomerEntity entity : customerList) {
				if (order.get_partner_id().equals(entity.id)) {
					order.setPartnerName(entity.displayName);
					list.add(order);
				}
			}
		}

		return list;
	}

	/**
	 * Show DatePicker Dialog
	 */
	@Override
	public void onClick(View v) {

		switch (v.getId()) {
		case R.id.layerStartDate:
			// Start-date row and icon open the picker for field 0, end-date row and icon for field
			// 1.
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

	private void showDialog(int type) {
		DATE = type;

		Bundle args = new Bundle();

		Date date;
		if (DATE == 0) {
			// The picker opens on the date currently shown in the chosen field.
			date = Global.convertStringToDate(mEditStartDate.getText()
					.toString());
		} else {
			date = Global
					.convertStringToDate(mEditEndDate.getText().toString());
		}

		Calendar c = Calendar.getInstance();
		c.setTime(date);
		args.putInt("day", c.get(Calendar.DAY_OF_MONTH));
		// Calendar.MONTH is zero-based, so March is passed as 2.
		args.putInt("month", c.get(Calendar.MONTH));
		args.putInt("year", c.get(Calendar.YEAR));
		DatePickerFragment picker = new DatePickerFragment();
		picker.setArguments(args);
		picker.registerListener(this);

		// Show DatePicker dialog
		picker.show(getFragmentManager(), "datePicker");

	}

	private int dateDifference(Date startDate, Date endDate) {
		long sDate = startDate.getTime();
		long eDate = endDate.getTime();
		// Start minus end in whole days, truncated toward zero. A start 100 days before the end
		// gives -100, and equal dates give 0.
		long diffDays = (sDate - eDate) / (24 * 60 * 60 * 1000);

		return (int) diffDays;
	}

	/**
	 * return Date from datepicker after user select date
	 */
	@Override
	public void returnDate(String date) {
		SimpleDateFormat df = new SimpleDateFormat("MM/dd/yyyy");
		try {
			boolean isError = false;
			// The new date goes to the start field only if it is not after the end date and the
			// gap is less than 90 days. For a 1 Jan end date, a start 95 days earlier gives -95,
			// so the start field is set to 90 days before the end instead and a toast is shown.
			if (DATE == 0) {
				Date startDate = df.parse(date.toString());
				Date endDate = df.parse(mEditEndDate.getText().toString());
				if (startDate.before(endDate)
						|| startDate.compareTo(endDate) == 0) {
					int dateDiff = dateDifference(startDate, endDate);
					// A gap of exactly 90 days gives -90, which fails this test and takes the
					// clamping branch.
					if (dateDiff > -(90)) {
						mEditStartDate.setText(date);
					} else {
						isError = true;
						CustomToast.makeToast(getActivity(),
								CustomToast.ERROR,
								"Date range limits exceed...");
						Calendar cal = Calendar.getInstance();
						cal.setTime(endDate);
						cal.add(Calendar.DATE, -90);
						mEditStartDate.setText(Global
								.convertIndianDateToString(cal.getTime()));
					}
				} else {
					isError = true;
					CustomToast
							.makeToast(
									getActivity(),
									CustomToast.ERROR,
									"Start date must be less than or equal to end date");
				}
			} else {
				// Mirror of the start case: the end date must not be before the start, and a gap
				// of 90 days or more sets the end field to the start plus 90 days.
				Date startDate = df.parse(mEditStartDate.getText().toString());
				Date endDate = df.parse(date.toString());
				if (endDate.after(startDate)
						|| startDate.compareTo(endDate) == 0) {
					int dateDiff = dateDifference(startDate, endDate);
					if (dateDiff > -(90)) {
						mEditEndDate.setText(date);
					} else {
						isError = true;
						CustomToast.makeToast(getActivity(),
								CustomToast.ERROR,
								"Date range limits exceed...");
						Calendar cal = Calendar.getInstance();
						cal.setTime(startDate);
						cal.add(Calendar.DATE, 90);
						mEditEndDate.setText(Global
								.convertIndianDateToString(cal.getTime()));
					}
				} else {
					isError = true;
					CustomToast
							.makeToast(
									getActivity(),
									CustomToast.ERROR,
									"End date must be greater than or equal to start date");
				}
			}

			// A reload runs only when the picked date was accepted; after a clamp or rejection the
			// fields may have changed, but nothing is loaded until the next valid pick. The reload
			// reads both fields again so it uses the final pair.
			if (!isError) {
				orderListTmp.clear();
				ordersAdapter.notifyDataSetChanged();
				Date startDate = df.parse(mEditStartDate.getText().toString());
				Date endDate = df.parse(mEditEndDate.getText().toString());
				String dateFrom = Global.convertIndianDateToString(startDate);
				String dateTo = Global.convertIndianDateToString(endDate);
				new SetData(customerId, dateFrom, dateTo).execute();
			}
		} catch (ParseException e) {
			e.printStackTrace();
		}

	}

	@Override
	public void onItemSelected(AdapterView<?> parent, View view, int position,
			long id) {

		// The empty image is hidden and the list cleared first, so neither the old results nor the
		// empty state show while the new load runs.
		emptyView.setVisibility(View.GONE);
		orderListView.setEmptyView(null);
		if (orderListTmp != null && ordersAdapter != null) {
			orderListTmp.clear();
			ordersAdapter.notifyDataSetChanged();
		}
		// Custom range: pickers are re-enabled and the current field texts are reformatted through
		// Global before loading.
		if (position == 4) {
			mDateLayer.setVisibility(View.VISIBLE);
			mLayerStartDate.setOnClickListener(this);
			mLayerEndDate.setOnClickListener(this);
			mImgStart.setOnClickListener(this);
			mImgEnd.setOnClickListener(this);
			Date startDate = Global.convertIndianStringToDate(mEditStartDate
					.getText().toString());
			Date endDate = Global.convertIndianStringToDate(mEditEndDate
					.getText().toString());
			String dateFrom = Global.convertIndianDateToString(startDate);
			String dateTo = Global.convertIndianDateToString(endDate);
			mEditStartDate.setText(dateFrom);
			mEditEndDate.setText(dateTo);
			new SetData(customerId, dateFrom, dateTo).execute();
		} else {
			// Preset ranges: both fields are first set to today and the pickers disabled, then the
			// fields are overwritten with the computed range below.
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

			String dateFrom = null, dateTo = null;
			Calendar cal = Calendar.getInstance();

			if (position == 0) { // Today
				dateTo = dateFrom = Global.convertIndianDateToString(cal
						.getTime());

			} else if (position == 1) { // Yesterday
				cal.add(Calendar.DAY_OF_MONTH, -1);
				dateTo = dateFrom = Global.convertIndianDateToString(cal
						.getTime());
			} else if (position == 2) { // This Week
				// Moves to Monday within the current week, taken to start on Monday whatever the
				// locale, so a Sunday keeps the Monday six days before. The range then ends six
				// days later.
				cal.setFirstDayOfWeek(Calendar.MONDAY);
				cal.set(Calendar.DAY_OF_WEEK, Calendar.MONDAY); // get this
																// monday
				dateFrom = Global.convertIndianDateToString(cal.getTime());
				cal.add(Calendar.DAY_OF_MONTH, 6);
				dateTo = Global.convertIndianDateToString(cal.getTime());
			} else if (position == 3) { // This Month
				// The month runs from day 1 to getActualMaximum for that month, for example 1 to
				// 29 for February of a leap year.
				cal.set(Calendar.DAY_OF_MONTH, 1);
				dateFrom = Global.convertIndianDateToString(cal.getTime());
				int monthMaxDays = cal.getActualMaximum(Calendar.DAY_OF_MONTH);
				cal.set(Calendar.DAY_OF_MONTH, monthMaxDays);
				dateTo = Global.convertIndianDateToString(cal.getTime());
			}
			mEditStartDate.setText(dateFrom);
			mEditEndDate.setText(dateTo);
			new SetData(customerId, dateFrom, dateTo).execute();
		}
	}

	@Override
	public void onNothingSelected(AdapterView<?> parent) {

	}

	/**
	 * Must be called before a range is selected for the load to use this customer.
	 */
	public void setEntity(int id) {
		customerId = id;
	}

	/**
	 * Setting data from AsyncTask
	 * 
	 */
	public class SetData extends AsyncTask<Void, Void, Void> {
		/**
		 * This task's own customerId copy is not used by doInBackground, which reads the
		 * fragment's field instead.
		 */
		Integer customerId;
		String dateFrom, dateTo;
		ProgressDialog pd;
		List<ErpSalesOrder> orders;

		public SetData(int id, String dateFrom, String dateTo) {
			this.customerId = id;
			this.dateFrom = dateFrom;
			this.dateTo = dateTo;
		}

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			// The dialog cannot be dismissed by the user; only onPostExecute closes it.
			pd = new ProgressDialog(getActivity());
			pd.setMessage("Loading ");
			pd.setCancelable(false);
			pd.show();
			orderListView.setEmptyView(null);
		}

		@Override
		protected Void doInBackground(Void... params) {
			OrderManager.getInstance().getCutomersOrders(OrdersHistoryFragment.this.customerId, dateFrom,
					dateTo);
			// A copy of the loaded orders; onPostExecute refills orderListTmp in place from it, on
			// the UI thread, and tells the list view.
			orders = new ArrayList<ErpSalesOrder>(OrderManager.getInstance().getOrderList());
			return null;

		}

		@Override
		protected void onPostExecute(Void result) {
			super.onPostExecute(result);
			pd.dismiss();
			orderListTmp.clear();
			orderListTmp.addAll(orders);
			ordersAdapter.notifyDataSetChanged();
			// The empty image is attached only after a load finishes, so it appears only when the
			// finished load returned no orders.
			emptyView.setVisibility(View.VISIBLE);
			orderListView.setEmptyView(emptyView);
		}
	}

	public class ShowOrderDetail extends AsyncTask<Void, Void, Void> {

		ErpSalesOrder entity;
		/**
		 * The dialog is built when the task is constructed, which happens on the UI thread in
		 * onItemClick.
		 */
		ProgressDialog pd = new ProgressDialog(getActivity());

		public ShowOrderDetail(ErpSalesOrder entity) {
			this.entity = entity;
		}

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			pd.setMessage("Loading..");
			pd.setCancelable(false);
			pd.show();
		}

		@Override
		protected Void doInBackground(Void... params) {
			// The order id is parsed from its string form, and a non-numeric id throws
			// NumberFormatException in the background thread.
			OrderManager.getInstance().showOrderDetail(
					Integer.parseInt(entity.getSalesOrderId().toString()));
			return null;
		}

		@Override
		protected void onPostExecute(Void result) {
			super.onPostExecute(result);
			// Re-enables the list disabled in onItemClick, then opens OrderDetailFragment with the
			// tapped order; the detail that showOrderDetail loaded stays with OrderManager.
			orderListView.setEnabled(true);
			pd.dismiss();
			((MainFragmentActivity) getActivity()).loadFragment(
					"ordersFragment", new OrderDetailFragment(), entity);
		}
	}

}
