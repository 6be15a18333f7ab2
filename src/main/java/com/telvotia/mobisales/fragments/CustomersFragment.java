/*
 * Lists the customers held by CustomerManager, lets the user narrow them by city with a spinner
 * and by text with a search box, and opens a customer's detail screen when a row is tapped.
 * customerlist holds every customer loaded, and customerListTemp is the list the CustomerAdapter
 * shows; the spinner, the search box and refershData all refill or notify that adapter. The
 * adapter reports its visible count back through setValues to build the "Showing x of y" line.
 * Scrolling the list slides the header out of view and back with an animation, and a tap on a
 * customer checks the cart and the stored customer name before it switches customers.
 */
package com.telvotia.mobisales.fragments;

import android.animation.Animator;
import android.animation.ValueAnimator;
import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.text.Editable;
import android.text.Html;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.Spinner;
import android.widget.TextView;

import com.telvotia.mobisales.R;
import com.telvotia.mobisales.activities.MainFragmentActivity;
import com.telvotia.mobisales.adapters.CustomerAdapter;
import com.telvotia.mobisales.entities.CustomerEntity;
import com.telvotia.mobisales.entities.StreetNames;
import com.telvotia.mobisales.managers.CustomerManager;
import com.telvotia.mobisales.uitility.Global;
import com.telvotia.mobisales.uitility.Prefs;
import com.flurry.android.FlurryAgent;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;

public class CustomersFragment extends Fragment implements AdapterView.OnItemClickListener, AdapterView.OnItemSelectedListener, TextWatcher, CustomerAdapter.SetValueListener, View.OnClickListener {

	private View mView;
	private TextView mTxtShowing, mTxtSelectedName;
	private Spinner spinner;
	private ListView customerListView;
	private ArrayAdapter<String> adapter;
	private EditText mEditInputSearch;
	private CustomerAdapter customerAdapter;
	private List<CustomerEntity> customerlist, customerListTemp;
	private List<StreetNames> streetList;
	private ImageView emptyView;
	private ImageView imgSearch;
	private List<String> nameList;
	
	/**
	 * Last first-visible row seen by the scroll listener, used to tell scrolling down from
	 * scrolling up.
	 */
	protected int currentFirstVisibleItem = 0;
	/**
	 * isRunning keeps a second header animation from starting while one is still playing;
	 * isShowing records whether the header is currently in view.
	 */
	private boolean isRunning = false, isShowing = true;
	RelativeLayout llHeaderView;
	
	/**
	 * Set only when the "All" city list is built, and used as the total in the "Showing" text.
	 */
	private int totalCustomerCount = 0;
	/**
	 * Spinner value reused when the search box is cleared, so the list goes back to the city
	 * chosen last.
	 */
	private String selectedCity = "All"; 
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		mView = inflater.inflate(R.layout.new_orders_item, container, false);
		customerlist = new ArrayList<CustomerEntity>();
		customerListTemp = new ArrayList<CustomerEntity>();
		streetList = new ArrayList<StreetNames>();
		nameList = new ArrayList<String>();
		mTxtShowing = (TextView) mView.findViewById(R.id.txtShowing);
		mTxtSelectedName = (TextView) mView.findViewById(R.id.txtSelectedName);
		customerListView = (ListView) mView.findViewById(R.id.newOrderListView);
		// get List From Manager
		streetList = CustomerManager.getInstance().getStreetList();
		// Set View to View
		spinner = (Spinner) mView.findViewById(R.id.spnNewOrder);
		mEditInputSearch = (EditText) mView.findViewById(R.id.editInputSearch);
		emptyView = (ImageView) mView.findViewById(R.id.imageViewEmpty);
		imgSearch = (ImageView) mView.findViewById(R.id.imgSearch);
		llHeaderView = (RelativeLayout) mView.findViewById(R.id.rel_header);
		// Show Blank Screen When No Data

		customerListView.setEmptyView(emptyView);

		// Get Data's
		
		customerlist = CustomerManager.getInstance().getCustomersList();
		// If the manager returns null, both lists and the spinner names stay empty, and
		// customerlist is an empty list for the city and search filters.
		if (customerlist != null) {
			customerListTemp.addAll(customerlist);
			// The spinner names come from the street list read above, so that list must be loaded
			// before this line.
			nameList.addAll(getNameList());
		} else {
			customerlist = new ArrayList<CustomerEntity>();
		}

		// Set values to adapter
		adapter = new ArrayAdapter<String>(getActivity(), R.layout.spinner_item_text, nameList);
		spinner.setAdapter(adapter);

		// Set Click Action
		customerListView.setOnItemClickListener(CustomersFragment.this);
		spinner.setOnItemSelectedListener(CustomersFragment.this);
		mEditInputSearch.addTextChangedListener(this);
		imgSearch.setOnClickListener(this);

		// Set Adapter
		setAdapter();

		((MainFragmentActivity) getActivity()).hideSoftKeyboard();

		// Hide the header while scrolling down, show it again while scrolling up
		customerListView.setOnScrollListener(new AbsListView.OnScrollListener() {

			@Override
			public void onScrollStateChanged(AbsListView view, int scrollState) {
			}

			@Override
			public void onScroll(AbsListView view, int firstVisibleItem,
					int visibleItemCount, int totalItemCount) {

				// A larger first row means scrolling down, for example 3 to 5, and hides the
				// header; a smaller one shows it again; an equal value changes nothing.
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
	public void setMenuVisiblity(boolean show){
		// A call made while an animation is running is dropped, so the header may stay in the
		// state it was in.
		if (!isRunning) {
			// Below Honeycomb nothing animates and the header stays where it is.
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
				ValueAnimator anim;
				if (!show) {
					isRunning = true;
					isShowing = false;
					// Animates from 0 to the header height; the listener below applies each value
					// as a negative top margin, so the header slides up out of view.
					anim = ValueAnimator.ofInt(0, llHeaderView.getHeight());
				} else {
					isShowing = true;
					isRunning = true;
					// The reverse run brings the top margin back from minus the header height to
					// 0.
					anim = ValueAnimator.ofInt(llHeaderView.getHeight(), 0);
				}

				anim.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
					RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) llHeaderView
							.getLayoutParams();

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
						// Only the end of an animation releases the guard.
						isRunning = false;
					}

					@Override
					public void onAnimationCancel(Animator animation) {
					}
				});
				// Each slide takes 300 ms.
				anim.setDuration(300);
				anim.start();
			}
		}
	}
	@Override
	public void onResume() {
		super.onResume();
		((MainFragmentActivity) getActivity()).hideSoftKeyboard();
		// Restores the list in case the one-second tap lock was still on when the fragment was
		// left.
		customerListView.setEnabled(true);
		((MainFragmentActivity) getActivity()).changeTitle(getString(R.string.title_customers), "add_customer", "");
	}

	/**
	 * Data Refersh on all List and Objects<br>
	 * After Insert,Delete,Update You Must Call This method to reflect changed data
	 */
	public void refershData() {

		// Each half runs only after onCreateView has built its adapter, so calling this earlier
		// does nothing.
		if (customerAdapter != null) {
			customerlist = CustomerManager.getInstance().getCustomersList();
			// A manager with no list yet counts as no customers.
			if (customerlist == null)
				customerlist = new ArrayList<CustomerEntity>();

			customerListTemp.clear();
			customerListTemp.addAll(customerlist);
			customerAdapter.notifyDataSetChanged();
		}

		if (adapter != null) {
			streetList = CustomerManager.getInstance().getStreetList();
			nameList.clear();
			nameList.addAll(getNameList());
			// A new spinner adapter is set so the rebuilt city names show up.
			adapter = new ArrayAdapter<String>(getActivity(), R.layout.spinner_item_text, nameList);
			spinner.setAdapter(adapter);
		}
	}

	/**
	 * Adapter Set or Reflect modified data
	 */
	public void setAdapter() {
		// Guard for a call made before onCreateView has created the list.
		if (customerListTemp == null) {
			customerListTemp = new ArrayList<CustomerEntity>();
		}
		if (customerAdapter == null) {
			// The adapter keeps customerListTemp itself, so later changes to that list show up
			// after a notify.
			customerAdapter = new CustomerAdapter(customerListTemp, getActivity(), this);
			customerListView.setAdapter(customerAdapter);
		} else {
			customerAdapter.notifyDataSetChanged();
		}
		mTxtShowing.setFocusable(true);
	}

	/**
	 * 
	 * @return Name List of Street
	 */
	public List<String> getNameList() {

		List<String> list = new ArrayList<String>();

		// Gathers each street's name field as a city name.
		for (StreetNames names : streetList) {
			list.add(names.name);
		}

		// Remove duplicate names
		HashSet<String> hs = new HashSet<>();
		// The HashSet drops repeats but loses the order, so the list is sorted afterwards.
		hs.addAll(list);
		list.clear();
		list.addAll(hs);

		/*
		 * To sort all the city alphabetically
		 */
		Global.sortListAlphabatically(list);
		// "All" always comes first, above the sorted names, and getCityList treats it as every
		// customer.
		list.add(0, new String("All"));
		return list;
	}

	/**
	 * 
	 * @param city
	 * @return customers of the given city, or all customers for "All"
	 */
	public List<CustomerEntity> getCityList(String city) {
		List<CustomerEntity> list = new ArrayList<CustomerEntity>();
		
		// Only this branch updates totalCustomerCount, so picking a city keeps the previous "All"
		// total.
		if(city.equals("All")){
			list.addAll(customerlist);
			totalCustomerCount = list.size();
		}
		else{
		for (CustomerEntity entity : customerlist) {
			// Matches case-insensitively against the trimmed spinner text; a customer whose city
			// is null would throw here.
			if (entity.city.equalsIgnoreCase(city.trim())) {
				list.add(entity);
			}
		}
		}
		return list;
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View arg1,
			int position, long arg3) {
		
		// Block repeated taps for a second
		customerListView.setEnabled(false);
		
		// The list is disabled for 1000 ms after a tap so a quick second tap cannot open a second
		// detail screen.
		Handler handler = new Handler();
		Runnable runable = new Runnable() {
			
			@Override
			public void run() {
				customerListView.setEnabled(true);
			}
		};
		handler.postDelayed(runable, 1000);
		((MainFragmentActivity) getActivity()).hideSoftKeyboard();
		CustomerEntity entity = (CustomerEntity) parent.getItemAtPosition(position);
		
		String setCustomer = Prefs.getKey("CustomerName");
		
		// With items in the cart, the stored customer name must be empty or match the tapped
		// customer; otherwise the user is asked before switching.
		if(((MainFragmentActivity) getActivity()).getCartCount() > 0){
			if((setCustomer.equalsIgnoreCase(""))||(entity.getDisplayName().equalsIgnoreCase(setCustomer))){
				Prefs.addKey(getActivity(), "CustomerName", entity.getDisplayName());
				CustomerManager.getInstance().setCurrent_customer_id(entity.id);
				((MainFragmentActivity) getActivity()).loadFragment("customersFragment", new CustomerDetailFragment(), entity);
			}
			else{
				ShowCustomerChangeDialog(entity,setCustomer);
			}
		}
		else{
			Prefs.addKey(getActivity(), "CustomerName", entity.getDisplayName());
			CustomerManager.getInstance().setCurrent_customer_id(entity.id);
			((MainFragmentActivity) getActivity()).loadFragment("customersFragment", new CustomerDetailFragment(), entity);
		}
		// The event is logged after every tap, whether the detail screen opened or the dialog was
		// shown.
		Date date = new Date();
		SimpleDateFormat sdf = new SimpleDateFormat("dd-MMM-yyyy");
		HashMap<String, String> customerDetailEvent = new HashMap<String, String>();
		customerDetailEvent.put("Username", Prefs.getKey("Name"));
		customerDetailEvent.put("Date", sdf.format(date));
		FlurryAgent.logEvent(getString(R.string.customer_detail_event), customerDetailEvent);
	}
	
	/**
	 * Lists the name of the customer who already has items in the cart; OK stores the new customer
	 * and opens its detail screen, and Cancel keeps everything as it was.
	 */
	public void ShowCustomerChangeDialog(final CustomerEntity entity, String customerAlreadySet){
        AlertDialog.Builder alertDialogChangeCustomer = new AlertDialog.Builder(getActivity());
        alertDialogChangeCustomer.setTitle("Change Customer");
        String msg = "Unsent Order for  ";
        String customer_name = "<font color='#ff0000'>" + customerAlreadySet +"</font>";
        String last_msg =" is pending.\n Are you sure you want to change the customer?";
        String textToShow = msg + customer_name + last_msg;
        alertDialogChangeCustomer.setMessage(Html.fromHtml(textToShow));
        alertDialogChangeCustomer.setPositiveButton("OK", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                	Prefs.addKey(getActivity(), "CustomerName", entity.getDisplayName());
                	CustomerManager.getInstance().setCurrent_customer_id(entity.id);
            		((MainFragmentActivity) getActivity()).loadFragment("customersFragment", new CustomerDetailFragment(), entity);
                    }
                });
        alertDialogChangeCustomer.setNegativeButton("Cancel",null);
        alertDialogChangeCustomer.create().show();
    }

	@Override
	public void onItemSelected(AdapterView<?> arg0, View arg1, int arg2,
			long arg3) {
		// Clearing the search fires afterTextChanged, which reloads the city chosen before this
		// one; the addDataToList call below then loads the new city.
		mEditInputSearch.setText("");
		customerListTemp.clear();
		selectedCity = spinner.getSelectedItem().toString();
		((MainFragmentActivity) getActivity()).hideSoftKeyboard();
		mTxtSelectedName.setText(spinner.getSelectedItem().toString());
		customerAdapter.addDataToList(getCityList(spinner.getSelectedItem().toString()));
	}

	@Override
	public void onNothingSelected(AdapterView<?> arg0) {
	}

	@Override
	public void afterTextChanged(Editable s) {
		if (!s.toString().equals("")) {
			// A non-empty text filters the list the adapter holds now; an empty one rebuilds the
			// list for selectedCity.
			customerAdapter.getFilter().filter(s);
		}else{
			customerAdapter.addDataToList(getCityList(selectedCity));
		}
	}

	@Override
	public void beforeTextChanged(CharSequence s, int start, int count,
			int after) {
	}

	@Override
	public void onTextChanged(CharSequence s, int start, int before, int count) {
		// Switches the search icon to a cross while there is text, so a tap on it clears the box.
		CheckForEmptySearch();
	}
	
	private void CheckForEmptySearch(){
		if(mEditInputSearch.getText().toString().trim().length() == 0)
			imgSearch.setImageResource(R.drawable.ic_search);
		else
			imgSearch.setImageResource(R.drawable.ic_cross);
	}

	@Override
	public void setValues(int currentCount) {

		// For example, 12 customers after filtering out of 40 in "All" gives "Showing 12 of 40".
		String str = "Showing " + currentCount + " of " + totalCustomerCount;
		mTxtShowing.setText(str);
	}

	@Override
	public void onClick(View v){
		// Clearing the text runs afterTextChanged, which restores the selected city's list.
		if(mEditInputSearch.getText().toString().trim().length() != 0)
			mEditInputSearch.setText("");
	}
	
}
