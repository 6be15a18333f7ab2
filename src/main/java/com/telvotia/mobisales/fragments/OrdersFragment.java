/*
 * Shows sales orders for a chosen date range in a list, fetching them in the background and
 * labelling each order with its customer's display name. The spinner either picks a fixed range
 * (today, yesterday, this Monday-to-Sunday week, this month) or, at position 4, a custom range
 * whose start and end fields open a date picker. returnDate checks the picked date and starts a
 * reload. Every reload runs SetData, which fetches orders through OrderManager, reads the saved
 * customer list, joins the two in returnListWithName and refills orderListTmp, the list the
 * adapter holds. Tapping an order runs ShowOrderDetail and then opens the detail fragment, unless
 * the device is offline and the order is already placed.
 */
package com.telvotia.mobisales.fragments;

import android.animation.Animator;
import android.animation.ValueAnimator;
import android.annotation.SuppressLint;
import android.app.ProgressDialog;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.text.format.DateUtils;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.MenuItem;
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

import java.io.IOException;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

/**
 * The fragment is its own listener for list taps, date-field clicks, the picker's result and
 * spinner selection, so each handler branches on which view or position fired.
 */
@SuppressLint("NewApi")
public class OrdersFragment extends Fragment implements
		AdapterView.OnItemClickListener, View.OnClickListener,
		DatePickerFragment.DatePickerFragmentListener, AdapterView.OnItemSelectedListener {

	
	private ImageView emptyView;
	private ListView orderListView;
	private OrdersAdapter ordersAdapter;
	/**
	 * Raw orders from OrderManager after the latest load; returnListWithName reads this list, not
	 * the adapter's.
	 */
	private List<ErpSalesOrder> orderList;
	/**
	 * The adapter is built on this exact list, so it must be changed in place with clear and
	 * addAll; assigning a new list would leave the adapter showing the old one.
	 */
	private List<ErpSalesOrder> orderListTmp;
	private Spinner spinner;
	private ArrayAdapter<String> adapter;
	private RelativeLayout llHeaderView;
	/**
	 * First visible row at the previous scroll event; comparing against it gives the scroll
	 * direction.
	 */
	protected int currentFirstVisibleItem=0;
	/**
	 * True while the header animation runs; setMenuVisiblity drops calls until it ends. isShowing
	 * records the header state the last animation moved toward.
	 */
	private boolean isRunning=false;
	private boolean isShowing=true;
	private LinearLayout mDateLayer;
	private LinearLayout mLayerStartDate, mLayerEndDate;
	private EditText mEditStartDate, mEditEndDate;
	private List<CustomerEntity> customerList;
	private ImageView mImgStart, mImgEnd;
	// 0 = start date is being picked, 1 = end date
	private static int DATE=0;
	private View mView;
	private FrameLayout frameShowing;

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		return super.onOptionsItemSelected(item);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,Bundle savedInstanceState) {
		
		mView = inflater.inflate(R.layout.orders_item, container, false);		
		orderList = new ArrayList<ErpSalesOrder>();
		orderListTmp = new ArrayList<ErpSalesOrder>();
		orderListView = (ListView) mView.findViewById(R.id.newOrderListView);
		
		frameShowing = (FrameLayout) mView.findViewById(R.id.layerShowing);
		frameShowing.setVisibility(View.GONE);	
		
		mLayerStartDate = (LinearLayout) mView.findViewById(R.id.layerStartDate);
		mLayerEndDate = (LinearLayout) mView.findViewById(R.id.layerEndDate);
		mEditStartDate = (EditText) mView.findViewById(R.id.editStartDate);
		mEditEndDate = (EditText) mView.findViewById(R.id.editEndDate);
		mImgStart = (ImageView) mView.findViewById(R.id.imgStart);
		mImgEnd = (ImageView) mView.findViewById(R.id.imgEnd);
		
		mDateLayer = (LinearLayout) mView.findViewById(R.id.layerOne);
		emptyView = (ImageView) mView.findViewById(R.id.imageViewEmpty);
		llHeaderView = (RelativeLayout)mView.findViewById(R.id.rel_header);
		spinner = (Spinner) mView.findViewById(R.id.spnNewOrder);
		// The spinner's entries come from the action_items array, and the positions tested in
		// onItemSelected follow that array's order.
		adapter = new ArrayAdapter<String>(getActivity(), R.layout.spinner_item_text, getActivity().getResources().getStringArray(R.array.action_items));
		
		orderListView.setOnItemClickListener(this);		
		mLayerStartDate.setOnClickListener(this);
		mLayerEndDate.setOnClickListener(this);
		
		mImgStart.setOnClickListener(this);
		mImgEnd.setOnClickListener(this);
		
		// Both fields must hold a date before the spinner listener is attached, because the custom
		// range at position 4 parses them.
		setTodayDate();
		setAdapter();
		
		spinner.setAdapter(adapter);
		spinner.setOnItemSelectedListener(this);
		
		// The empty image stays detached until a load finishes; SetData.onPostExecute attaches it
		// so it never flashes during loading.
		orderListView.setEmptyView(null);
		orderListView.setOnScrollListener(new AbsListView.OnScrollListener()
		{
			@Override
			public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) 
			{
			     // Only a change of the first visible row counts, so scrolling within one row
			     // toggles nothing. Example: row 3 to 5 hides the header, then 5 to 4 shows it
			     // again.
			     if (firstVisibleItem > currentFirstVisibleItem) 
			     {
			    	  currentFirstVisibleItem = firstVisibleItem;
			    	 if(isShowing)
			    		setMenuVisiblity(false);
			    	  
			     } else if (firstVisibleItem < currentFirstVisibleItem) 
			     {
			    	 currentFirstVisibleItem = firstVisibleItem;
			    	if(!isShowing)
		    		 setMenuVisiblity(true);
			    	 
			     }
					
			}
			@Override
			public void onScrollStateChanged(AbsListView view, int scrollState) {
				
			}
			});
		
		return mView;
	}
		
	/**
	 * Hides the header by animating its top margin from 0 to minus its height over 300 ms, or
	 * shows it by the reverse. Example: a 120 px header goes from margin 0 to -120 when hidden.
	 */
	public void setMenuVisiblity(boolean show){
		
		if(!isRunning){
			// ValueAnimator exists only from Honeycomb on, so older devices keep the header fixed.
			if(Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB){}
			else{
				
				ValueAnimator anim = null;
				if(!show){
					isRunning = true;
					isShowing=false;
					anim = ValueAnimator.ofInt(0, llHeaderView.getHeight());
				}else{
					isShowing=true;
					isRunning = true;
					anim = ValueAnimator.ofInt(llHeaderView.getHeight(), 0);
				}
				final RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) llHeaderView.getLayoutParams();
				
				  anim.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
				            @Override
				            public void onAnimationUpdate(ValueAnimator valueAnimator) {
				                int val = (Integer) valueAnimator.getAnimatedValue();
				                
				                // The negative margin pushes the header above its parent's top
				                // edge; requestLayout makes the new margin take effect on each
				                // frame.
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
		
		Date todayDate = new Date();
		// Same pattern returnDate uses to parse the fields, so the two stay compatible.
		SimpleDateFormat sdf = new SimpleDateFormat("MM/dd/yyyy");
		String newDate = sdf.format(todayDate);
		
		mEditEndDate.setText(newDate);
		mEditStartDate.setText(newDate);
	}

	/**
	 * Creates the adapter only once, over orderListTmp; later calls just refresh it.
	 */
	public void setAdapter(){
		
		if (orderListTmp == null){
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
		((MainFragmentActivity)getActivity()).changeTitle(getString(R.string.title_orders), "", "");
	}
	
	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		
		ErpSalesOrder entity = (ErpSalesOrder) parent.getItemAtPosition(position);
		
		// Online, any order opens. Offline, only orders not yet placed open; placed ones show a
		// no-connection toast. Disabling the list blocks further taps until ShowOrderDetail
		// re-enables it.
		if (NetworkStatus.isConnected()) {
			
			parent.setEnabled(false);
			new ShowOrderDetail(entity).execute();
		} else {
			
			boolean isPlaced = entity.get_placed();
			if (isPlaced) {
				
				CustomToast.makeToast(MobiSalesApp.getAppContext(), CustomToast.ERROR, getString(R.string.no_Internet_Connection));
			} else {
				
				parent.setEnabled(false);
				new ShowOrderDetail(entity).execute();
			}
		}
	}

	@Override
	public void onClick(View v) {
		
		switch (v.getId()) {
			case R.id.layerStartDate:
				// The field row and its icon open the same picker: 0 for the start date, 1 for the
				// end date.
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
		}
	}
	
	/**
	 * Seeds the picker with the date already in the chosen field. The month is Calendar.MONTH,
	 * which counts from 0, so January is passed as 0.
	 */
	private void showDialog(int type) {
		
		DATE = type;
		
		Bundle args = new Bundle();
		

		Date date;
		if(DATE==0)
		{
			date=Global.convertStringToDate(mEditStartDate.getText().toString());
		}
		else
		{
			date=Global.convertStringToDate(mEditEndDate.getText().toString());
		}
		
		
		Calendar calendar = Calendar.getInstance();
		calendar.setTime(date);
		
		args.putInt("day", calendar.get(Calendar.DAY_OF_MONTH));
        args.putInt("month", calendar.get(Calendar.MONTH));
        args.putInt("year", calendar.get(Calendar.YEAR));
        
        DatePickerFragment picker = new DatePickerFragment();
        picker.setArguments(args);
        picker.registerListener(this);
        picker.show(getFragmentManager(), "datePicker");
	}
	
	/**
	 * Find the difference between two dates in days.
	 * @param date1 date to be compared.
	 * @param date2 date to compare to.
	 * @return integer value of difference.
	 */
	private int dateDifference(Date date1, Date date2) {
	    // Integer division truncates toward zero, so a partial day is dropped, and the result is
	    // negative when date1 is earlier. Example: 01/01 against 01/31, both at midnight, gives
	    // -30.
	    long difference = (date1.getTime() - date2.getTime()) / DateUtils.DAY_IN_MILLIS;
	    
	    return (int) difference;
	}

	@Override
	public void returnDate(String date) {
		SimpleDateFormat dateFormat = new SimpleDateFormat("MM/dd/yyyy");
		
		try {
			
			boolean isError = false;
			int dateDiff;
			
			if (DATE == 0) {
				Date startDate = dateFormat.parse(date.toString());
				Date endDate = dateFormat.parse(mEditEndDate.getText().toString());

				// True only when the start is strictly after the end; equal dates are accepted.
				if (!startDate.before(endDate) && startDate.compareTo(endDate) != 0 ) {
					
					isError = true;
					CustomToast.makeToast(getActivity(), CustomToast.ERROR, "Start date must be less than or equal to end date");
				} else {
					
					dateDiff = dateDifference(startDate, endDate);
					// Accepts a start fewer than 90 days before the end: -89 passes, -90 fails. On
					// failure the start is set to the end minus 90 days but no reload runs.
					// Example: end 06/30 and picked start 03/01 give -121, so the field is reset
					// instead.
					if (dateDiff > -90) {
					
						mEditStartDate.setText(date);
					} else {
						
						isError = true;
						Calendar cal = Calendar.getInstance();
						cal.setTime(endDate);
						cal.add(Calendar.DATE, -90);
						mEditStartDate.setText(Global.convertDateToString(cal.getTime()));					
					}
				}
			} else {
				
				Date startDate = dateFormat.parse(mEditStartDate.getText().toString());
				Date endDate = dateFormat.parse(date.toString());
				
				if (!startDate.before(endDate) && startDate.compareTo(endDate) != 0) {
					
					isError = true;
					CustomToast.makeToast(getActivity(), CustomToast.ERROR, "End date must be greater than or equal to start date");
				} else {
					
					dateDiff = dateDifference(startDate, endDate);
					// Same 90-day limit for the end date; on failure the end field becomes the
					// start plus 90 days and nothing reloads.
					if(dateDiff>-90) {
					
						mEditEndDate.setText(date);
					} else {
						
						isError = true;
						Calendar cal = Calendar.getInstance();
						cal.setTime(startDate);
						cal.add(Calendar.DATE, 90);
						mEditEndDate.setText(Global.convertDateToString(cal.getTime()));					
					}
				}
			}
			
			// Reloads only after a valid pick. The list is cleared first so old orders vanish
			// while loading, and both fields are parsed again so the range uses their current
			// values.
			if (!isError) {
				
				orderListTmp.clear();
				ordersAdapter.notifyDataSetChanged();
				Date startDate = dateFormat.parse(mEditStartDate.getText().toString());
				Date endDate = dateFormat.parse(mEditEndDate.getText().toString());
				
				String dateFrom = Global.convertDateToString(startDate);
				String dateTo = Global.convertDateToString(endDate);
				new SetData(dateFrom,dateTo).execute();//set data various days
		
			}
		  
		} catch (ParseException e) {
			// A date that fails to parse leaves the fields as they were and starts no reload.
			e.printStackTrace();
		} 
	}

	@Override
	public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
		
		// Every selection hides the empty image and empties the list before loading again.
		emptyView.setVisibility(View.GONE);
		orderListView.setEmptyView(null);
		String dateFrom = null, dateTo = null;
		
		if(orderListTmp!=null && ordersAdapter!=null){			
			orderListTmp.clear();
			ordersAdapter.notifyDataSetChanged();
		}
	
		// Custom range: the date fields become clickable again, and their text is sent through
		// Global's conversions before loading.
		if (position == 4) {
			
			mDateLayer.setVisibility(View.VISIBLE);
			mLayerStartDate.setOnClickListener(this);
			mLayerEndDate.setOnClickListener(this);
			
			mImgStart.setOnClickListener(this);
			mImgEnd.setOnClickListener(this);
			
			Date startDate = Global.convertStringToDate(mEditStartDate.getText().toString());
			Date endDate = Global.convertStringToDate(mEditEndDate.getText().toString());
		
			dateFrom = Global.convertDateToString(startDate);
			dateTo = Global.convertDateToString(endDate);
			
			mEditStartDate.setText(dateFrom);
			mEditEndDate.setText(dateTo);
			
			new SetData(dateFrom, dateTo).execute();
			
		}else {
			
			// Fixed ranges: the date fields lose their click listeners so they can't be edited,
			// and they are filled below.
			Date startDate = new Date();
			Date endDate = new Date();
			
			String dateStart = Global.convertDateToString(startDate);
			String dateEnd = Global.convertDateToString(endDate);
			mEditStartDate.setText(dateStart);
			mEditEndDate.setText(dateEnd);
			
			mDateLayer.setVisibility(View.VISIBLE);
			mLayerEndDate.setOnClickListener(null);
			mLayerStartDate.setOnClickListener(null);
			
			mImgEnd.setOnClickListener(null);
			mImgStart.setOnClickListener(null);
			
			Calendar cal = Calendar.getInstance();
			
			if (position == 0) {
				
				dateFrom = Global.convertDateToString(cal.getTime());
				dateTo = dateFrom;
			} else if (position == 1) {
				
				// add rolls over month and year boundaries, so on 03/01 this gives the last day of
				// February.
				cal.add(Calendar.DATE, -1);
				dateFrom = Global.convertDateToString(cal.getTime());
				dateTo = dateFrom;
			} else if (position == 2) {
				
				// The week is taken to start on Monday whatever the locale, so a Sunday maps to
				// the Monday six days before.
				cal.setFirstDayOfWeek(Calendar.MONDAY);
				cal.set(Calendar.DAY_OF_WEEK, Calendar.MONDAY);
				dateFrom = Global.convertDateToString(cal.getTime());
				// Six days after Monday gives that week's Sunday.
				cal.add(Calendar.DATE, 6);
				
				dateTo = Global.convertDateToString(cal.getTime());
				
			} else if (position == 3) {
			
				// getActualMaximum gives this month's real length, from 28 to 31; for example,
				// February in a leap year ends on the 29th.
				cal.set(Calendar.DATE, 1);
				dateFrom = Global.convertDateToString(cal.getTime());
				cal.set(Calendar.DATE, 
						cal.getActualMaximum(Calendar.DATE));
				
				dateTo = Global.convertDateToString(cal.getTime());
				
			}
			
			mEditStartDate.setText(dateFrom);
			mEditEndDate.setText(dateTo);
			new SetData(dateFrom,dateTo).execute();
			
		}
	}
	
	@Override
	public void onNothingSelected(AdapterView<?> parent) {
		
	}
	
	/**
	 * Pairs each order with customers by partner id, compared with equals, and writes the display
	 * name onto the order object itself. An order is added once per matching customer, so orders
	 * without a match are left out of the result.
	 */
	public List<ErpSalesOrder> returnListWithName(){
		
		List<ErpSalesOrder> _list = new ArrayList<ErpSalesOrder>();
		
		for(ErpSalesOrder orderEntity : orderList){
			
			for(CustomerEntity partnerEntity : customerList){
					
					if(orderEntity.get_partner_id().equals(partnerEntity.id)){
						
						orderEntity.setPartnerName(partnerEntity.displayName);
						
						_list.add(orderEntity);
						
					}
				}
			}
			return _list;
	}
	
	/**
	 * Loads orders for one date range behind a progress dialog that can't be cancelled. The
	 * background step fills orderList and customerList, and the UI step copies the joined result
	 * into orderListTmp.
	 */
	public class SetData extends AsyncTask<Void, Void, Void> {
		
		String dateFrom, dateTo;
		ProgressDialog pd;
		List<ErpSalesOrder> named = new ArrayList<ErpSalesOrder>();
		public SetData(String dateFrom, String dateTo){
			this.dateFrom = dateFrom;
			this.dateTo = dateTo;
		}
		
		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			pd = new ProgressDialog(getActivity());
			pd.setMessage("Loading ");
			pd.setCancelable(false);
			pd.show();
			orderListView.setEmptyView(null);
		}
		
		@Override
		protected Void doInBackground(Void... params) {
			try {
				
				// The fetched orders are read right after through getOrderList, so this call must
				// come first.
				OrderManager.getInstance().getCutomersOrders(null, dateFrom,dateTo);
				
				customerList = (List<CustomerEntity>) Global.readList("listCustomers");
					
				if(customerList==null){
					customerList = new ArrayList<CustomerEntity>();
				}
				
				orderList = OrderManager.getInstance().getOrderList();
				
				if(orderList==null){
					orderList = new ArrayList<ErpSalesOrder>();
				}
				// The adapter holds orderListTmp, so onPostExecute refills it in place, on the UI
				// thread, from this list.
				named = returnListWithName();
			} catch (ClassNotFoundException e) {
				// If either exception is thrown, named is still the empty list it started as, so
				// the list shows as empty.
				e.printStackTrace();
			} catch (IOException e) {
				e.printStackTrace();
			}
			return null;
		}
		
		@Override
		protected void onPostExecute(Void result) {
			super.onPostExecute(result);
			pd.dismiss();
			orderListTmp.clear();
			orderListTmp.addAll(named);
			ordersAdapter.notifyDataSetChanged();
			emptyView.setVisibility(View.VISIBLE);
			// Once attached, the ListView shows the empty image only while the adapter has no
			// rows.
			orderListView.setEmptyView(emptyView);
		}
	}
	
	public class ShowOrderDetail extends AsyncTask<Void,Void, Void> {

		/**
		 * The dialog is built when the task is created, so the fragment must be attached to an
		 * activity at that moment.
		 */
		ProgressDialog pd = new ProgressDialog(getActivity());
		ErpSalesOrder entity;
	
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
			// The order id is turned into text and parsed as an int, so it has to be numeric.
			OrderManager.getInstance().showOrderDetail((Integer.parseInt((entity.getSalesOrderId().toString()))));			
			return null;
		}
		
		@Override
		protected void onPostExecute(Void result) {
			super.onPostExecute(result);
			// Re-enables the list disabled in onItemClick, then passes the order to the activity
			// to open the detail fragment.
			orderListView.setEnabled(true);
			pd.dismiss();
			((MainFragmentActivity)getActivity()).loadFragment("ordersFragment", new OrderDetailFragment(), entity);
		}
	}
}
