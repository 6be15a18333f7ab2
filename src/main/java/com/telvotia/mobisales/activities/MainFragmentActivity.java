/*
 * Hosts the app's sections as fragments stacked in one container, with a separate static stack of
 * fragments for each section so that back navigation inside a section reveals the previous screen.
 * The launching intent's "fragmentName" extra picks the section. onCreate builds the custom
 * header, and on a first launch Load adds that section's root fragment. When a loadFragment
 * overload picks a stack, it pauses and hides that stack's top, pushes the new fragment and adds
 * it in one transaction. onBackPressed reverses this, or leaves the activity once a single screen
 * remains. The stored "fromActivity" preference sends some screens onto the customers stack. The
 * header also carries a cart badge built from OrderManager's current orders, a PDF opener and the
 * add-customer button.
 */
package com.telvotia.mobisales.activities;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.inputmethod.InputMethodManager;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.actionbarsherlock.app.ActionBar;
import com.actionbarsherlock.app.SherlockFragmentActivity;
import com.telvotia.mobisales.R;
import com.telvotia.mobisales.app.MobiSalesApp;
import com.telvotia.mobisales.entities.CustomerEntity;
import com.telvotia.mobisales.entities.ErpSalesOrder;
import com.telvotia.mobisales.entities.ProductCategoryEntity;
import com.telvotia.mobisales.fragments.AddCustomerDialogFragment;
import com.telvotia.mobisales.fragments.AddProductFragment;
import com.telvotia.mobisales.fragments.CustomerDetailFragment;
import com.telvotia.mobisales.fragments.CustomersFragment;
import com.telvotia.mobisales.fragments.MyOrdersFragment;
import com.telvotia.mobisales.fragments.OffersFragment;
import com.telvotia.mobisales.fragments.OrderConfirmationFragment;
import com.telvotia.mobisales.fragments.OrderDetailFragment;
import com.telvotia.mobisales.fragments.OrdersFragment;
import com.telvotia.mobisales.fragments.OrdersHistoryFragment;
import com.telvotia.mobisales.fragments.PriceListFragment;
import com.telvotia.mobisales.fragments.ProductListFragment;
import com.telvotia.mobisales.fragments.ProductsFragment;
import com.telvotia.mobisales.fragments.ReportsFragment;
import com.telvotia.mobisales.fragments.SettingsFragment;
import com.telvotia.mobisales.managers.OrderManager;
import com.telvotia.mobisales.managers.ProductsManager;
import com.telvotia.mobisales.uitility.CustomToast;
import com.telvotia.mobisales.uitility.DefaultExceptionHandler;
import com.telvotia.mobisales.uitility.NetworkStatus;
import com.telvotia.mobisales.uitility.Prefs;
import com.flurry.android.FlurryAgent;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Stack;

/**
 * The activity is its own click listener only for btnAddNew; the other header buttons get
 * anonymous listeners in onCreate.
 */
public class MainFragmentActivity extends SherlockFragmentActivity implements
		OnClickListener {

	/**
	 * Header controls bound in onCreate; changeTitle looks btnAddNew up again from the action
	 * bar's custom view each time it runs.
	 */
	private ImageView mBtnHome, btnAddNew;

	private FrameLayout btnCart;

	private TextView txtHeader, txtCartCount;

	private ImageView mBtnOpenPdf;

	/**
	 * Comes only from the intent's "fragmentName" extra and chooses the stack that both Load and
	 * onBackPressed work on.
	 */
	private String mFragmentName;

	/**
	 * Set when the activity is recreated from saved state, which stops onCreate from calling Load.
	 */
	private boolean isFromResume;



	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.main_layout);

		// Replaces the process-wide default handler, so uncaught exceptions on any thread without
		// its own handler go to DefaultExceptionHandler.
		Thread.setDefaultUncaughtExceptionHandler(new DefaultExceptionHandler(
				this));

		if (getIntent().getExtras() != null) {
			mFragmentName = getIntent().getStringExtra("fragmentName");
		}
		// A non-null bundle means the system is recreating the activity. A fresh launch instead
		// resets every section stack to empty.
		if (savedInstanceState != null) {
			isFromResume = true;
		} else {
			newOrdersStack = new Stack<Fragment>();
			customersStack = new Stack<Fragment>();
			offersStack = new Stack<Fragment>();
			ordersStack = new Stack<Fragment>();
			priceListStack = new Stack<Fragment>();
			settingsStack = new Stack<Fragment>();
			myOrdersStack = new Stack<Fragment>();
			reportStack = new Stack<Fragment>();

		}
		// The stacks are static, so on recreation they keep their contents if the process
		// survived. If the process was restarted they are null, and this creates them empty.
		if (newOrdersStack == null) {
			newOrdersStack = new Stack<Fragment>();
			customersStack = new Stack<Fragment>();
			offersStack = new Stack<Fragment>();
			ordersStack = new Stack<Fragment>();
			priceListStack = new Stack<Fragment>();
			settingsStack = new Stack<Fragment>();
			myOrdersStack = new Stack<Fragment>();
			reportStack = new Stack<Fragment>();
		}
		// This runs before the lookups below. btnAddNew lives in the header view installed here,
		// as changeTitle's lookup shows. Transactions committed by Load run later, after these
		// views are bound. On a restore the fragment manager brings the screens back, so Load
		// runs only on a first launch.
		showActionbar();
		if (!isFromResume)
			Load();
		mBtnHome = (ImageView) findViewById(R.id.btnHome);
		btnAddNew = (ImageView) findViewById(R.id.btnAddNew);

		mBtnOpenPdf = (ImageView) findViewById(R.id.btnOpenPdf);
		btnCart = (FrameLayout) findViewById(R.id.btnCart);
		txtCartCount = (TextView) findViewById(R.id.txtCartCount);
		// Home clears the section stacks and hands the press to the base class's back handling,
		// skipping the per-section logic in onBackPressed.
		mBtnHome.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				callBackPress();
				popFromAllStacks();
			}
		});
		mBtnOpenPdf.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				openPDF("offers");
			}
		});

		btnAddNew.setOnClickListener(this);

		// The cart screen goes through the "newOrdersFragment" branch, so it lands on the
		// new-orders stack, or on the customers stack when fromActivity names
		// CustomerDetailFragment.
		btnCart.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				hideSoftKeyboard();
				loadFragment("newOrdersFragment",
						new OrderConfirmationFragment(), CUSTOMER_TAG);

			}
		});

	}



	private static int OFFERS_RESULT_CODE = 1;
	private static int PRICE_RESULT_CODE = 2;

	private final int ADD_CUSTMER_REQUEST_CODE = 200;
	/**
	 * Fragments added with this tag are the ones onClick can find by tag and make the target of
	 * the add-customer dialog.
	 */
	private String CUSTOMER_TAG = "Customer";

	/**
	 * The analytics session opens before the base onStart and closes in onStop, so it spans the
	 * visible period.
	 */
	@Override
	protected void onStart() {
		FlurryAgent.setCaptureUncaughtExceptions(true);
		FlurryAgent.onStartSession(this, "YOUR_FLURRY_API_KEY");
		super.onStart();
	}

	@Override
	protected void onStop() {
		FlurryAgent.onEndSession(this);
		super.onStop();
	}

	/**
	 * Refreshes the badge on every return to the foreground, since orders may have changed
	 * elsewhere.
	 */
	@Override
	protected void onResume() {
		super.onResume();
		addCartItem();
	}

	/**
	 * Empties the stacks that popFromAllStacks clears and removes the fromActivity key, then calls
	 * the base onBackPressed directly, bypassing this class's override.
	 */
	public void callBackPress() {
		popFromAllStacks();
		super.onBackPressed();

	}

	/**
	 * Static, so they outlive any one activity instance. The top of each stack is the visible
	 * fragment of its section, and the ones below are hidden but still added.
	 */
	private static Stack<Fragment> newOrdersStack;
	private static Stack<Fragment> customersStack;
	private static Stack<Fragment> offersStack;
	private static Stack<Fragment> ordersStack;
	private static Stack<Fragment> priceListStack;
	private static Stack<Fragment> settingsStack;
	private static Stack<Fragment> myOrdersStack;
	private static Stack<Fragment> reportStack;

	/**
	 * Example: newOrdersStack holds [ProductListFragment] and OrderConfirmationFragment arrives
	 * under "newOrdersFragment". The list is paused and hidden, the confirmation is pushed (size
	 * 2) and added with the tag. An unmatched fragName adds the fragment without pushing it
	 * anywhere.
	 */
	public void loadFragment(String fragName, Fragment fragment, String tag) {
		FragmentManager fm;
		FragmentTransaction ft;

		fm = getSupportFragmentManager();

		ft = fm.beginTransaction();
		// This slide animation applies to any section whenever the new-orders stack is non-empty.
		// The new-orders branch sets it regardless.
		if (newOrdersStack!=null &&newOrdersStack.size()>0)
			ft.setCustomAnimations(R.anim.slide_in_left, R.anim.slide_out_left);
		if (fragName.equals("newOrdersFragment")) {

			ft.setCustomAnimations(R.anim.slide_in_left, R.anim.slide_out_left);
			// When the order flow was opened from a customer's detail screen, its screens go onto
			// the customers stack, so back navigation in the customers section unwinds them.
			if (Prefs.getKey("fromActivity").equalsIgnoreCase(
					CustomerDetailFragment.class.getSimpleName())) {
				if (customersStack.size() == 0) {
					customersStack.push(fragment);
				} else {
					// onPause is called here as a plain method. The fragment stays added and is
					// only hidden, so later showing it must be paired with a direct onResume call,
					// as onBackPressed does.
					customersStack.lastElement().onPause();
					ft.hide(customersStack.lastElement());
					customersStack.push(fragment);
				}
			} else {
				if (newOrdersStack.size() == 0) {
					newOrdersStack.push(fragment);
				} else {
					newOrdersStack.lastElement().onPause();
					ft.hide(newOrdersStack.lastElement());
					newOrdersStack.push(fragment);
				}
			}

		} else if (fragName.equals("customersFragment")) {
			if (customersStack.size() == 0) {
				customersStack.push(fragment);
			} else {
				customersStack.lastElement().onPause();
				ft.hide(customersStack.lastElement());
				customersStack.push(fragment);
			}
		}

		else if (fragName.equals("offersFragment")) {
			if (offersStack.size() == 0) {
				offersStack.push(fragment);
			} else {
				offersStack.lastElement().onPause();
				ft.hide(offersStack.lastElement());
				offersStack.push(fragment);
			}

		} else if (fragName.equals("ordersFragment")) {
			if (ordersStack.size() == 0) {
				ordersStack.push(fragment);
			} else {
				ordersStack.lastElement().onPause();
				ft.hide(ordersStack.lastElement());
				ordersStack.push(fragment);
			}

		} else if (fragName.equals("settingsFragment")) {
			if (settingsStack.size() == 0) {
				settingsStack.push(fragment);
			} else {
				settingsStack.lastElement().onPause();
				ft.hide(settingsStack.lastElement());
				settingsStack.push(fragment);
			}
		} else if (fragName.equals("priceListFragment")) {
			if (priceListStack.size() == 0) {
				priceListStack.push(fragment);
			} else {
				priceListStack.lastElement().onPause();
				ft.hide(priceListStack.lastElement());
				priceListStack.push(fragment);
			}

		} else if (fragName.equals("myOrdersFragment")) {
			if (myOrdersStack.size() == 0) {
				myOrdersStack.push(fragment);
			} else {
				myOrdersStack.lastElement().onPause();
				ft.hide(myOrdersStack.lastElement());
				myOrdersStack.push(fragment);
			}

		} else if (fragName.equals("reportFragment")) {
			if (reportStack.size() == 0) {
				reportStack.push(fragment);
			} else {
				reportStack.lastElement().onPause();
				ft.hide(reportStack.lastElement());
				reportStack.push(fragment);
			}

		}

		// Hide and add go into the same commit, so the old screen disappears as the new one slides
		// in.
		ft.add(R.id.fragmentContent, fragment, tag);
		ft.commit();
	}

	/**
	 * Pushes only when fromActivity names CustomerDetailFragment. Otherwise the fragment is added
	 * but tracked by no stack.
	 */
	public void loadFragmentX(String fragName, Fragment fragment,
			String fromActivity) {
		FragmentManager fm;
		FragmentTransaction ft;

		fm = getSupportFragmentManager();
		ft = fm.beginTransaction();
		ft.setCustomAnimations(R.anim.slide_in_left, R.anim.slide_out_left);

		ft.add(R.id.fragmentContent, fragment);
		if (fromActivity.equalsIgnoreCase(CustomerDetailFragment.class
				.getSimpleName())) {
			if (customersStack.size() == 0) {
				customersStack.push(fragment);
			} else {
				customersStack.lastElement().onPause();
				ft.hide(customersStack.lastElement());
				customersStack.push(fragment);
			}
		}

		ft.commit();
	}

	/**
	 * The fragment must be an AddProductFragment, or the cast throws ClassCastException before any
	 * transaction is committed.
	 */
	public void loadFragment(String fragName, Fragment fragment, int id,
			String name, String from) {
		FragmentManager fm;
		FragmentTransaction ft;

		fm = getSupportFragmentManager();
		ft = fm.beginTransaction();
		ft.setCustomAnimations(R.anim.slide_in_left, R.anim.slide_out_left);
		// The products mapped to category id are handed to the AddProductFragment before it is
		// shown. The target stack is chosen from the "from" argument, not from the stored
		// preference.
		((AddProductFragment) fragment).setEntity(ProductsManager.getInstance().fetchMapedProduct(id), id, name);

		ft.add(R.id.fragmentContent, fragment);
		if (from.equalsIgnoreCase(CustomerDetailFragment.class.getSimpleName())) {
			if (customersStack.size() == 0) {
				customersStack.push(fragment);
			} else {
				customersStack.lastElement().onPause();
				ft.hide(customersStack.lastElement());
				customersStack.push(fragment);
			}
		} else {
			if (newOrdersStack.size() == 0) {
				newOrdersStack.push(fragment);
			} else {
				newOrdersStack.lastElement().onPause();
				ft.hide(newOrdersStack.lastElement());
				newOrdersStack.push(fragment);
			}
		}

		ft.commit();
	}
	
	/**
	 * The fragment must be a CustomerDetailFragment. It is pushed only for "customersFragment" and
	 * otherwise only added.
	 */
	public void loadFragment(String fragName, Fragment fragment,CustomerEntity entity) {
		FragmentManager fm;
		FragmentTransaction ft;

		fm = getSupportFragmentManager();
		ft = fm.beginTransaction();
		ft.setCustomAnimations(R.anim.slide_in_left, R.anim.slide_out_left);
		((CustomerDetailFragment)fragment).setEntity(entity);

		ft.add(R.id.fragmentContent, fragment);
		if (fragName.equals("customersFragment")) {
			if (customersStack.size() == 0) {
				customersStack.push(fragment);
			} else {
				customersStack.lastElement().onPause();
				ft.hide(customersStack.lastElement());
				customersStack.push(fragment);
			}

		} 
		ft.commit();
	}

	/**
	 * The fragment must be an OrdersHistoryFragment. For "ordersFragment" it is pushed onto the
	 * customers stack, not the orders stack, so only back handling in the customers section
	 * removes it.
	 */
	public void loadFragment(String fragName, Fragment fragment,int id) {
		FragmentManager fm;
		FragmentTransaction ft;

		fm = getSupportFragmentManager();
		ft = fm.beginTransaction();
		ft.setCustomAnimations(R.anim.slide_in_left, R.anim.slide_out_left);
		((OrdersHistoryFragment)fragment).setEntity(id);

		ft.add(R.id.fragmentContent, fragment);
		if (fragName.equals("ordersFragment")) {
			if (customersStack.size() == 0) {
				customersStack.push(fragment);
			} else {
				customersStack.lastElement().onPause();
				ft.hide(customersStack.lastElement());
				customersStack.push(fragment);
			}

		} 
		ft.commit();
	}

	/**
	 * The fragment must be an OrderDetailFragment. The stored fromActivity preference, not
	 * fragName, picks between the customers stack and the orders stack.
	 */
	public void loadFragment(String fragName, Fragment fragment,ErpSalesOrder entity) {
		FragmentManager fm;
		FragmentTransaction ft;

		fm = getSupportFragmentManager();
		ft = fm.beginTransaction();
		ft.setCustomAnimations(R.anim.slide_in_left, R.anim.slide_out_left);
		((OrderDetailFragment)fragment).setEntity(entity);

		ft.add(R.id.fragmentContent, fragment);
			if (Prefs.getKey("fromActivity").equalsIgnoreCase(CustomerDetailFragment.class.getSimpleName())) {
				if (customersStack.size() == 0) {
					customersStack.push(fragment);
				} else {
					customersStack.lastElement().onPause();
					ft.hide(customersStack.lastElement());
					customersStack.push(fragment);
				}
		
			} else {
				
				if (ordersStack.size() == 0) {
					ordersStack.push(fragment);
				} else {
					ordersStack.lastElement().onPause();
					ft.hide(ordersStack.lastElement());
					ordersStack.push(fragment);
				}
				
		}
		

		ft.commit();
	}
	/**
	 * Example: changeTitle(getString(R.string.title_offers), "", "") sets the heading, hides add
	 * and cart, and shows the PDF button. "add_customer" also stores AddNewButton so onClick knows
	 * what the button does.
	 */
	public void changeTitle(String title, String type, String cart) {
		getSupportActionBar().show();
		txtHeader = (TextView) getSupportActionBar().getCustomView()
				.findViewById(R.id.txtHeading);

		txtHeader.setText(title);
		btnAddNew = (ImageView) getSupportActionBar().getCustomView()
				.findViewById(R.id.btnAddNew);
		if (type.equals("add_customer")) {
			btnAddNew.setVisibility(View.VISIBLE);

			btnAddNew.setBackgroundResource(R.drawable.add_customer_selector);
			Prefs.addKey(this, "AddNewButton", "add_customer");

		} else {
			btnAddNew.setVisibility(View.GONE);
		}
		// Depends on btnCart having been bound in onCreate; only the add button is looked up again
		// here.
		if (cart.equals("cart")) {
			btnCart.setVisibility(View.VISIBLE);
			Prefs.addKey(this, "CartButton", "cart");

		} else {
			btnCart.setVisibility(View.GONE);
		}

		
		if(title.equalsIgnoreCase(getString(R.string.title_offers))){
			mBtnOpenPdf.setVisibility(View.VISIBLE);
		}else{
			mBtnOpenPdf.setVisibility(View.GONE);
		}
	}

	/**
	 * The bar stays hidden until the first changeTitle shows it. "Set" is only the heading until a
	 * screen sets its title.
	 */
	public void showActionbar() {

		getSupportActionBar().hide();

		LayoutInflater inflator = (LayoutInflater) this
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		View v = inflator.inflate(R.layout.header, null);

		getSupportActionBar().setCustomView(v);
		txtHeader = (TextView) v.findViewById(R.id.txtHeading);
		txtHeader.setText("Set");
		ActionBar actionBar = getSupportActionBar();
		actionBar.setDisplayHomeAsUpEnabled(false);
		actionBar.setDisplayShowHomeEnabled(false);
		actionBar.setDisplayShowCustomEnabled(true);
		actionBar.setDisplayShowTitleEnabled(false);
	}

	/**
	 * Maps the section key to its root fragment. A key matching none of these adds nothing,
	 * leaving the container empty.
	 */
	public void Load() {
		if (mFragmentName.equals("customersFragment")) {
			loadFragment(mFragmentName, new CustomersFragment(), CUSTOMER_TAG);
		} else if (mFragmentName.equals("newOrdersFragment")) {
			loadFragment(mFragmentName, new ProductListFragment(), CUSTOMER_TAG);
		} else if (mFragmentName.equals("offersFragment")) {
			loadFragment(mFragmentName, new OffersFragment(), "");
		} else if (mFragmentName.equals("ordersFragment")) {
			loadFragment(mFragmentName, new OrdersFragment(), "");
		} else if (mFragmentName.equals("priceListFragment")) {
			loadFragment(mFragmentName, new PriceListFragment(), "");
		} else if (mFragmentName.equals("settingsFragment")) {
			loadFragment(mFragmentName, new SettingsFragment(), "");
		} else if (mFragmentName.equals("myOrdersFragment")) {
			loadFragment(mFragmentName, new MyOrdersFragment(), "");
		}else if (mFragmentName.equals("cartFragment")) {
			// Commit runs the transaction later, so hideCus is already set before the confirmation
			// fragment is created.
			loadFragment("newOrdersFragment", new OrderConfirmationFragment(),
					"Customer");
			OrderConfirmationFragment.hideCus = true;
		}else if (mFragmentName.equals("reportFragment")) {
			loadFragment(mFragmentName, new ReportsFragment(), "");
		}
		
		

	}

	static int cartVal = 0;

	/**
	 * Example: customersStack is [CustomersFragment, CustomerDetailFragment]. Back removes the
	 * detail and resumes and shows the list. Back again, with one left, leaves through
	 * callBackPress. The stack is chosen by mFragmentName, not by where the top screen was pushed.
	 */
	@Override
	public void onBackPressed() {
		FragmentManager fm;
		FragmentTransaction ft;

		fm = getSupportFragmentManager();
		ft = fm.beginTransaction();
		ft.setCustomAnimations(R.anim.slide_in_right, R.anim.slide_out_right);

		if (mFragmentName.equals("customersFragment")) {
			if (customersStack.size() > 1) {
				ft.remove(customersStack.pop());
				customersStack.lastElement().onResume();
				ft.show(customersStack.lastElement());
				ft.commit();
			} else {
				callBackPress();
			}
		} else if (mFragmentName.equals("newOrdersFragment")) {
			if (newOrdersStack.size() > 1) {
				ft.remove(newOrdersStack.pop());
				// Popping a screen in the order flow may follow cart changes, so the badge is
				// recounted.
				addCartItem();
				newOrdersStack.lastElement().onResume();
				ft.show(newOrdersStack.lastElement());
				ft.commit();
			} else {
				callBackPress();
			}
		} else if (mFragmentName.equals("offersFragment")) {
			if (offersStack.size() > 1) {
				ft.remove(offersStack.pop());
				offersStack.lastElement().onResume();
				ft.show(offersStack.lastElement());
				ft.commit();
			} else {
				callBackPress();
			}
		} else if (mFragmentName.equals("ordersFragment")) {
			if (ordersStack.size() > 1) {
				ft.remove(ordersStack.pop());
				ordersStack.lastElement().onResume();
				ft.show(ordersStack.lastElement());
				ft.commit();
			} else {
				callBackPress();
			}
		} else if (mFragmentName.equals("priceListFragment")) {
			if (priceListStack.size() > 1) {
				ft.remove(priceListStack.pop());
				priceListStack.lastElement().onResume();
				ft.show(priceListStack.lastElement());
				ft.commit();
			} else {
				callBackPress();
			}
		} else if (mFragmentName.equals("settingsFragment")) {
			if (settingsStack.size() > 1) {
				ft.remove(settingsStack.pop());
				settingsStack.lastElement().onResume();
				ft.show(settingsStack.lastElement());
				ft.commit();
			} else {
				callBackPress();
			}
		} else if (mFragmentName.equals("myOrdersFragment")) {
			if (myOrdersStack.size() > 1) {
				ft.remove(myOrdersStack.pop());
				myOrdersStack.lastElement().onResume();
				ft.show(myOrdersStack.lastElement());
				ft.commit();
			} else {
				callBackPress();
			}
		}

		else if (mFragmentName.equals("cartFragment")) {
			if (newOrdersStack.size() > 1) {
				ft.remove(newOrdersStack.pop());
				addCartItem();
				newOrdersStack.lastElement().onResume();
				ft.show(newOrdersStack.lastElement());
				ft.commit();
			} else {
				callBackPress();
			}
		} 
		else if (mFragmentName.equals("reportFragment")) {
			if (reportStack.size() > 1) {
				ft.remove(reportStack.pop());
				addCartItem();
				reportStack.lastElement().onResume();
				ft.show(reportStack.lastElement());
				ft.commit();
			} else {
				callBackPress();
			}
		}
	}

	/**
	 * Drops only the references held in the stacks; fragments already added to the manager are not
	 * removed here. Removing fromActivity sends later loads back to the section stacks.
	 */
	public void popFromAllStacks() {
		while (!newOrdersStack.isEmpty()) {
			newOrdersStack.pop();
		}
		while (!settingsStack.isEmpty()) {
			settingsStack.pop();
		}
		while (!customersStack.isEmpty()) {
			customersStack.pop();
		}
		while (!offersStack.isEmpty()) {
			offersStack.pop();
		}
		while (!ordersStack.isEmpty()) {
			ordersStack.pop();
		}
		while (!priceListStack.isEmpty()) {
			priceListStack.pop();
		}
		while (!myOrdersStack.isEmpty()) {
			myOrdersStack.pop();
		}
		Prefs.removeKey(this, "fromActivity");
	}

	/**
	 * Counts the entries in each category's productList across the current orders. For example,
	 * lists of 3 and 2 give "5". Copying into a fresh list makes a null order list count as 0.
	 * INVISIBLE keeps the badge's layout space.
	 */
	public void addCartItem() {
		int val = 0;
		List<ProductCategoryEntity> list = new ArrayList<ProductCategoryEntity>();
		if (OrderManager.getInstance() != null
				&& OrderManager.getInstance().getCurrentOrders() != null)
			list.addAll(OrderManager.getInstance().getCurrentOrders());
		for (ProductCategoryEntity entity : list) {
			val = val + entity.productList.size();
		}
		if (val > 0) {
			txtCartCount.setVisibility(View.VISIBLE);
			txtCartCount.setText(String.valueOf(val));
		}

		else {
			txtCartCount.setVisibility(View.INVISIBLE);
		}
	}

	/**
	 * Sums each category's cart field instead of counting productList entries, so it can differ
	 * from the badge. A null order list gives 0.
	 */
	public int getCartCount() {
		int val = 0;
		List<ProductCategoryEntity> list = new ArrayList<ProductCategoryEntity>();
		if (OrderManager.getInstance() != null
				&& OrderManager.getInstance().getCurrentOrders() != null)
			list = OrderManager.getInstance().getCurrentOrders();
		for (ProductCategoryEntity entity : list) {
			val = val + entity.cart;
		}
		return val;
	}

	/**
	 * True if any fragment in the relevant stack, including hidden ones, is a ProductsFragment. An
	 * empty stack gives false.
	 */
	public boolean checkWhetherMenuIsOpen() {
		boolean isMenuOpen = false;
		if (Prefs.getKey("fromActivity").equalsIgnoreCase(
				CustomerDetailFragment.class.getSimpleName())) {
			if (customersStack.size() >= 0) {
				for (Fragment frg : customersStack) {
					if (frg instanceof ProductsFragment) {
						isMenuOpen = true;
						break;
					}
				}
			}
		} else {
			if (newOrdersStack.size() >= 0) {
				for (Fragment frg : newOrdersStack) {
					if (frg instanceof ProductsFragment) {
						isMenuOpen = true;
						break;
					}
				}
			}
		}
		return isMenuOpen;
	}

	/**
	 * Any type other than "offers" reads the price-list path. A missing file shows an error toast
	 * pointing the user to settings.
	 */
	public void openPDF(String type) {

		String path;
		int code;
		if (type.equals("offers")) {
			path = Prefs.getKey(this, "OffersPdfUri");
			code = OFFERS_RESULT_CODE;
		} else {
			path = Prefs.getKey(this, "PricePdfUri");
			code = PRICE_RESULT_CODE;
		}
		File file = new File(path);
		if (file.exists()) {
			pdfListener.open(path);

		} else {
			CustomToast.makeToast(this, CustomToast.ERROR,
					"Path not set\nPlease go to settings to configure path");
		}

	}
	
	
	interface PdfOpenerListener {
		void open(String path);
	}

	/**
	 * Checks the file again before starting. ACTION_VIEW with the PDF type lets an installed
	 * viewer open it, and FLAG_ACTIVITY_NO_HISTORY keeps that viewer out of the task's history
	 * once the user leaves it.
	 */
	public PdfOpenerListener pdfListener = new PdfOpenerListener() {

		@Override
		public void open(String path) {
			File file = new File(path);
			if (file.exists()) {
				Intent intent = new Intent(Intent.ACTION_VIEW);
				intent.setDataAndType(Uri.fromFile(file), "application/pdf");
				intent.setFlags(Intent.FLAG_ACTIVITY_NO_HISTORY);
				startActivity(intent);
			}
		}
	};

	/**
	 * Does nothing when no view has focus, because the window token comes from the focused view.
	 */
	public void hideSoftKeyboard() {
		if (getCurrentFocus() != null) {
			InputMethodManager inputMethodManager = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
			inputMethodManager.hideSoftInputFromWindow(getCurrentFocus()
					.getWindowToken(), 0);
		}
	}

	/**
	 * Acts only when changeTitle last stored "add_customer" and the device is online. The dialog's
	 * target is the fragment tagged CUSTOMER_TAG, with request code 200. If no such fragment
	 * exists, the lookup returns null.
	 */
	@Override
	public void onClick(View v) {
		if (Prefs.getKey(MobiSalesApp.getAppContext(), "AddNewButton").equals(
				"add_customer")) {
			if (NetworkStatus.isConnected()) {
				AddCustomerDialogFragment dialogFragment = new AddCustomerDialogFragment();
				dialogFragment.show(getSupportFragmentManager(),
						"addCustomer");
				Fragment f = getSupportFragmentManager()
						.findFragmentByTag(CUSTOMER_TAG);
				dialogFragment.setTargetFragment(f, ADD_CUSTMER_REQUEST_CODE);

			} else {
				CustomToast.makeToast(this, CustomToast.ERROR,
						getResources().getString(R.string.no_internet));
			}

		}

	}

}
