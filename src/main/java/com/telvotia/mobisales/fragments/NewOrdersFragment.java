/*
 * Shows the customer list for picking the customer of a new order, with a spinner of names that
 * narrows it, a search box that filters it, and a header that slides away while scrolling.
 * onCreateView loads customers and street names from CustomerManager, copies the customers into
 * customerListTemp, which backs CustomerAdapter, and builds the spinner entries with "All" first.
 * Spinner choices and search text both refill or filter that adapter, and setValues updates the
 * "Showing x of y" label with a count it receives. Tapping a customer stores it as the current
 * order's customer in CustomerManager and Prefs, asking first when a non-empty cart belongs to
 * another customer.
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

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;

public class NewOrdersFragment extends Fragment implements AdapterView.OnItemClickListener,
		AdapterView.OnItemSelectedListener,TextWatcher,CustomerAdapter.SetValueListener,View.OnClickListener {
	
	private View mView;
	private ListView customerListView;
	/**
	 * Full customer list from CustomerManager; this class only copies from it or scans it, never
	 * changes it.
	 */
	private List<CustomerEntity> customerlist;
	/**
	 * Working list passed to CustomerAdapter once; later updates clear and refill this same object
	 * instead of assigning a new list.
	 */
	private List<CustomerEntity> customerListTemp;
	private CustomerAdapter customerAdapter;
	private List<StreetNames> streetList;
	private List<String> nameList;
	private ArrayAdapter<String> adapter;
	private Spinner spinner;
	private EditText mEditInputSearch;
	private TextView mTxtShowing,mTxtSelectedName;
	/**
	 * Total shown after "of" in the count label; only getCityList's "All" branch sets it, so it
	 * keeps the last full count while a city is chosen.
	 */
	private int totalCustomerCount = 0;
	private ImageView emptyView,imgSearch;
	private RelativeLayout llHeaderView;
	/**
	 * Current spinner entry, reused to restore the list when the search text is cleared.
	 */
	private String selectedCity="All";
	/**
	 * isRunning blocks new header animations until the current one ends; isShowing records which
	 * way the header last animated.
	 */
	private boolean isRunning=false,isShowing=true;
	/**
	 * First visible row at the previous scroll callback, compared with the new one to tell the
	 * scroll direction.
	 */
	protected int currentFirstVisibleItem=0;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		mView = inflater.inflate(R.layout.new_orders_item, container, false);
		customerlist = new ArrayList<CustomerEntity>();
		customerListTemp = new ArrayList<CustomerEntity>();
		streetList = new ArrayList<StreetNames>();
		nameList = new ArrayList<String>();
		mTxtShowing=(TextView)mView.findViewById(R.id.txtShowing);
		mTxtSelectedName = (TextView) mView.findViewById(R.id.txtSelectedName);
		customerListView = (ListView) mView.findViewById(R.id.newOrderListView);
		// Replaces the empty list made above; the null check below leaves customerListTemp and
		// nameList empty if the manager returns no list.
		customerlist = CustomerManager.getInstance().getCustomersList();
		streetList=CustomerManager.getInstance().getStreetList();
		spinner = (Spinner) mView.findViewById(R.id.spnNewOrder);
		mEditInputSearch = (EditText) mView.findViewById(R.id.editInputSearch);
		emptyView = (ImageView) mView.findViewById(R.id.imageViewEmpty);
		imgSearch	= (ImageView) mView.findViewById(R.id.imgSearch);
		
		llHeaderView = (RelativeLayout) mView.findViewById(R.id.rel_header);
		if(customerlist!=null)
		{
			customerListTemp.addAll(customerlist);
			nameList.addAll(getNameList());
		}
		
		adapter=new ArrayAdapter<String>(getActivity(), R.layout.spinner_item_text ,nameList);
		spinner.setPrompt(" ");
		spinner.setAdapter(adapter);
		spinner.setPrompt(" ");
		
		customerListView.setOnItemClickListener(this);
		spinner.setOnItemSelectedListener(this);
		mEditInputSearch.addTextChangedListener(this);
		imgSearch.setOnClickListener(this);
		// onItemSelected and afterTextChanged both call into customerAdapter, which is created
		// here.
		setAdapter();
		customerListView.setEmptyView(emptyView);
		
		/**
		 * Hides the header when scrolling down the customer list and shows it when scrolling up.
		 * */
		customerListView.setOnScrollListener(new AbsListView.OnScrollListener() {
			
			@Override
			public void onScrollStateChanged(AbsListView view, int scrollState) {
				
			}
			
			@Override
			public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount,int totalItemCount) {

				// Only the first visible row is compared, so moving from row 3 to row 5 hides the
				// header and moving back to row 2 shows it; an unchanged row leaves it as it is.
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
	public void setMenuVisiblity(boolean show)
	{
		// Calls made while an animation is running, or on versions before Honeycomb, do nothing;
		// because isShowing is then unchanged, the scroll listener calls again on a later scroll.
		if (!isRunning && (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) )
		{
			int from_y, to_y;
	         
			ValueAnimator anim;
			if (!show) {
				isRunning = true;
				isShowing = false;
				from_y = 0; 
				// Hiding animates from 0 to the header's height, e.g. 0 to 120 pixels for a
				// 120-pixel header; showing runs the same range backwards.
				to_y = llHeaderView.getHeight(); 
				anim = ValueAnimator.ofInt(from_y, to_y);
			} else {
				isShowing = true;
				isRunning = true;
				from_y = llHeaderView.getHeight(); 
				to_y = 0; 
				anim = ValueAnimator.ofInt(from_y, to_y);
			}
			final RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) llHeaderView.getLayoutParams();
			
				anim.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
	            @Override
	            public void onAnimationUpdate(ValueAnimator valueAnimator) {
	                int val = (Integer) valueAnimator.getAnimatedValue();
	                // A negative top margin pulls the header up out of view by the animated
	                // amount; requestLayout applies the changed params.
	                params.topMargin = -val;
	                llHeaderView.requestLayout();
	            }
			});
			
			
			anim.addListener(new Animator.AnimatorListener() {
			    @Override
			    public void onAnimationStart(Animator animator) {
			    }

			    @Override
			    public void onAnimationEnd(Animator animator) {
			        // Clearing isRunning here lets the next call to setMenuVisiblity start a new
			        // animation.
			        isRunning = false;
			    }

			    @Override
			    public void onAnimationCancel(Animator animator) {
			    }

			    @Override
			    public void onAnimationRepeat(Animator animator) {
			    }
			});
			anim.setDuration(300);
			anim.start();
		}

	}
	
	/**
	 * Builds CustomerAdapter on the first call and attaches it to the list; later calls only tell
	 * the existing adapter that its data changed.
	 */
	public void setAdapter()
	{
		if(customerListTemp==null)
		customerListTemp = new ArrayList<CustomerEntity>();

			if(customerAdapter==null)
			{
			customerAdapter=new CustomerAdapter(customerListTemp, getActivity(),this);
			customerAdapter.notifyDataSetChanged();
			customerListView.setAdapter(customerAdapter);
			}
			else
			{
				customerAdapter.notifyDataSetChanged();
			}
	}
	
	/**
	 * Reloads customers and street names from CustomerManager, refilling customerListTemp in place
	 * and rebuilding the spinner adapter on the refilled nameList; each half runs only if its
	 * adapter already exists, so a call before onCreateView does nothing.
	 */
	public void refershData()
	{
		if(customerAdapter!=null)
		{
			customerlist=CustomerManager.getInstance().getCustomersList();
			customerListTemp.clear();
			customerListTemp.addAll(customerlist);
			customerAdapter.notifyDataSetChanged();
		}
		
		if(adapter!=null)
		{
			streetList=CustomerManager.getInstance().getStreetList();
			nameList.clear();
			nameList.addAll(getNameList());
			adapter=new ArrayAdapter<String>(getActivity(), R.layout.spinner_item_text ,nameList);
			spinner.setAdapter(adapter);
		}
		
	}
	
	@Override
	public void onResume() {
		super.onResume();
		// Re-enables the list in case it is still disabled from a tap in onItemClick.
		customerListView.setEnabled(true);
		((MainFragmentActivity) getActivity()).changeTitle(
				getString(R.string.title_neworders), "add_customer",
				"");
		((MainFragmentActivity) getActivity()).addCartItem();
	}
	
	/**
	 * Collects the street names, drops duplicates through a HashSet, passes the rest to
	 * Global.sortListAlphabatically and puts "All" at index 0; e.g. Oak, Elm, Oak gives "All"
	 * followed by the two distinct names.
	 */
	public List<String> getNameList()
	{
		List<String> list=new ArrayList<String>();
		
		for (StreetNames streetNames : streetList) {
			list.add(streetNames.name);
		}
		
		HashSet hs = new HashSet();
		hs.addAll(list);
		list.clear();
		list.addAll(hs);
		
		   Global.sortListAlphabatically(list);
		   list.add(0, new String("All"));
		
		return list;
	}
	
	
	/**
	 * Returns a new list holding every customer for "All", or otherwise the customers whose city
	 * equals the trimmed title ignoring case, so " park" matches "Park".
	 */
	public List<CustomerEntity> getCityList(String title)
	{
		List<CustomerEntity> list=new ArrayList<CustomerEntity>();
		
		if(title.equals("All"))
		{
			list.addAll(customerlist);
	        totalCustomerCount = list.size();
		}
		else
		{
		for (CustomerEntity customer : customerlist) {
			if(customer.city.equalsIgnoreCase(title.trim()))
			{   
				list.add(customer);
			}
		}
	  }
		return list;
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View arg1, int position,
			long arg3) {
		
		// Disables the list and re-enables it 1000 ms later through a Handler, so taps during that
		// second are not handled as item clicks.
		customerListView.setEnabled(false);
		Handler handler=new Handler();
		Runnable runable=new Runnable() {
			@Override
			public void run() {
				customerListView.setEnabled(true);
			}
		};
		handler.postDelayed(runable, 1000);
		
		CustomerEntity entity = (CustomerEntity) parent.getItemAtPosition(position);
		// An empty stored name means no customer is tied to the cart yet.
		String setCustomer=Prefs.getKey("CustomerName");
		
		((MainFragmentActivity) getActivity()).hideSoftKeyboard();
		
		if(((MainFragmentActivity) getActivity()).getCartCount()>0)
		{
			// With items in the cart, the tapped customer is taken directly only if no name is
			// stored or it matches the stored name ignoring case; any other customer needs
			// confirmation.
			if(setCustomer.equalsIgnoreCase("") || entity.getDisplayName().equalsIgnoreCase(setCustomer))
			{
				((MainFragmentActivity) getActivity()).addCartItem();
				CustomerManager.getInstance().setCurrent_customer_id(entity.getId());
				Prefs.addKey(getActivity(), "CurrentOrder", entity.getId());
				Prefs.addKey(getActivity(), "CustomerName", entity.getDisplayName());
				((MainFragmentActivity) getActivity()).onBackPressed();
			}
			else
			{
				ShowCustomerChangeDialog(entity, setCustomer);
			}
			
		}
		else
		{
			((MainFragmentActivity) getActivity()).addCartItem();
			// An empty cart can be given to any customer without asking.
			CustomerManager.getInstance().setCurrent_customer_id(entity.getId());
			Prefs.addKey(getActivity(), "CurrentOrder", entity.getId());
			Prefs.addKey(getActivity(), "CustomerName", entity.getDisplayName());
			((MainFragmentActivity) getActivity()).onBackPressed();
		}
		
		
	}
	
	/**
	 * Asks before moving a pending order to another customer, showing the stored name in red
	 * through an HTML font tag and Html.fromHtml; OK stores the new customer and opens
	 * ProductListFragment, while Cancel only closes the dialog.
	 */
	public void ShowCustomerChangeDialog(final CustomerEntity entity,String customerAlreadySet)
	{
		AlertDialog.Builder alertDialogChangeCustomer = new AlertDialog.Builder(getActivity());
		alertDialogChangeCustomer.setTitle("Change Customer");
			String msg="Unsent Order for  ";
			String customer_name="<font color='#ff0000'>"+customerAlreadySet+"</font>";
			String last_msg=" is pending.<br/> Are you sure you want to change the customer?";
			String TextToshow=msg+customer_name+last_msg;
		
			alertDialogChangeCustomer.setMessage(Html.fromHtml(TextToshow));
		alertDialogChangeCustomer.setPositiveButton("OK", new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface d, int which) {
				((MainFragmentActivity) getActivity()).addCartItem();
				CustomerManager.getInstance().setCurrent_customer_id(entity.getId());
				Prefs.addKey(getActivity(), "CurrentOrder", entity.getId());
				((MainFragmentActivity) getActivity()).loadFragment("newOrdersFragment", new ProductListFragment(), "");
				Prefs.addKey(getActivity(), "CustomerName", entity.getDisplayName());
			}
		});
		alertDialogChangeCustomer.setNegativeButton("Cancel", null);
		alertDialogChangeCustomer.create().show();
	}

	@Override
	public void onItemSelected(AdapterView<?> arg0, View arg1, int arg2,
			long arg3) {
		
		// Clearing the search triggers afterTextChanged, whose empty-text branch reloads the
		// previous entry's customers before the new entry's list replaces them below.
		mEditInputSearch.setText("");
		selectedCity=spinner.getSelectedItem().toString();
		customerListTemp.clear();
		mTxtSelectedName.setText(spinner.getSelectedItem().toString());
		((MainFragmentActivity) getActivity()).hideSoftKeyboard();
		customerAdapter.notifyDataSetChanged();
		customerAdapter.addDataToList(getCityList(spinner.getSelectedItem().toString()));
	}

	@Override
	public void onNothingSelected(AdapterView<?> arg0) {
		
	}

	@Override
	public void afterTextChanged(Editable s) {
		// Non-empty text goes to the adapter's filter; empty text restores the full list for the
		// selected spinner entry.
		if(!s.toString().equals("")){
			customerAdapter.getFilter().filter(s);
		} else {
			customerAdapter.addDataToList(getCityList(selectedCity));
		}
	}

	@Override
	public void beforeTextChanged(CharSequence s, int start, int count,
			int after) {
		
	}

	@Override
	public void onTextChanged(CharSequence s, int start, int before, int count) {
		CheckForEmptySearch();
	}
	
	private void CheckForEmptySearch()
    {
		// Whitespace-only text counts as empty and keeps the search icon; other text shows the
		// cross icon, which onClick uses to clear the search.
		if (mEditInputSearch.getText().toString().trim().length() == 0)
			imgSearch.setImageResource(R.drawable.ic_search);
		else
			imgSearch.setImageResource(R.drawable.ic_cross);

    }

	@Override
	public void setValues(int currentCount) {
		// For example, 12 rows out of 40 customers reads "Showing 12 of 40".
		String str = "Showing " + currentCount + " of "
				+ totalCustomerCount;
		mTxtShowing.setText(str);
	}

	@Override
	public void onClick(View v) {
		// Clearing non-empty text restores the unfiltered list through afterTextChanged and
		// switches the icon back through onTextChanged.
		if(mEditInputSearch.getText().toString().trim().length() != 0)
			mEditInputSearch.setText("");
		
	}
}
