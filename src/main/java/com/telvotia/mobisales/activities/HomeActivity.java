/*
 * Serves as the main menu: one click handler routes each tile, and most tiles start
 * MainFragmentActivity with a "fragmentName" extra naming the screen to show. New order reads and
 * resets the shared customer and order state in the OrderManager and CustomerManager singletons,
 * price list opens a PDF whose path is stored in Prefs, and logout removes stored login keys
 * before returning to LoginActivity. A Flurry session is opened in onStart and closed in onStop,
 * and several taps log an event carrying the stored user name and the formatted current date.
 */
package com.telvotia.mobisales.activities;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.text.Html;
import android.util.Log;
import android.view.View;
import android.widget.RelativeLayout;

import com.telvotia.mobisales.R;
import com.telvotia.mobisales.managers.CustomerManager;
import com.telvotia.mobisales.managers.OrderManager;
import com.telvotia.mobisales.uitility.CustomToast;
import com.telvotia.mobisales.uitility.Prefs;
import com.flurry.android.FlurryAgent;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;

public class HomeActivity extends BaseActivity implements View.OnClickListener {
	private RelativeLayout mBtnPriceList, mBtnMyOrders, mBtnOrders, mBtnCustomers, mBtnSettings,
			mBtnLogOut, mBtnNewOrder,mBtnReports,mbtnAboutUs;
	private RelativeLayout mbtnCart;

	/**
	 * Callback used by openPDF to hand a file path to a viewer.
	 */
	interface PdfOpenerListener{
		void open(String path);
	};
	
	public PdfOpenerListener pdfListener = new PdfOpenerListener() {
		
		@Override
		public void open(String path) {
			// A missing file is ignored silently; openPDF shows the error toast instead.
			File pdfFile = new File(path);
			if (pdfFile.exists())
			{
			    Intent intent = new Intent(Intent.ACTION_VIEW);
			    intent.setDataAndType(Uri.fromFile(pdfFile), "application/pdf");
			    // NO_HISTORY keeps the external viewer out of the back stack once the user leaves
			    // it.
			    intent.setFlags(Intent.FLAG_ACTIVITY_NO_HISTORY);
			    startActivity(intent);
			}
		}
	};
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);	
		setContentView(R.layout.home);
		initViews();
		
	}

	private void initViews() {
		mBtnNewOrder = (RelativeLayout) findViewById(R.id.btnNewOrder);
		mBtnCustomers = (RelativeLayout) findViewById(R.id.btnCustomers);
		mBtnOrders = (RelativeLayout) findViewById(R.id.btnOrders);
		mBtnSettings = (RelativeLayout) findViewById(R.id.btnSettings);
		mBtnPriceList = (RelativeLayout) findViewById(R.id.btnPriceList);
		mBtnMyOrders = (RelativeLayout) findViewById(R.id.btnMyOrders);
		mBtnLogOut = (RelativeLayout) findViewById(R.id.btnLogOut);
		mBtnReports = (RelativeLayout)findViewById(R.id.btnReports);
		mbtnCart = (RelativeLayout) findViewById(R.id.btnCart);
		mbtnAboutUs=(RelativeLayout) findViewById(R.id.btnAboutUs);

		mBtnNewOrder.setOnClickListener(this);
		mbtnCart.setOnClickListener(this);
		mBtnCustomers.setOnClickListener(this);
		mBtnOrders.setOnClickListener(this);
		mBtnSettings.setOnClickListener(this);
		mBtnPriceList.setOnClickListener(this);
		mBtnMyOrders.setOnClickListener(this);
		mBtnLogOut.setOnClickListener(this);
		mBtnReports.setOnClickListener(this);
		mbtnAboutUs.setOnClickListener(this);


	}

	@Override
	protected void onStart() {
		FlurryAgent.setCaptureUncaughtExceptions(true);
		// The session must be open before logEvent below; onStop ends it, so each start and stop
		// of this screen makes one session.
		FlurryAgent.onStartSession(this, "YOUR_FLURRY_API_KEY");

		Date date = new Date();
		// Pattern gives a two-digit day, abbreviated month name and four-digit year, joined by
		// hyphens.
		SimpleDateFormat sdf = new SimpleDateFormat("dd-MMM-yyyy");

		HashMap<String, String> appOpenEvent = new HashMap<String,String>();
		appOpenEvent.put("Username",Prefs.getKey("Name"));
		appOpenEvent.put("Date",sdf.format(date));
		FlurryAgent.logEvent(getString(R.string.app_open_event),appOpenEvent);

		super.onStart();
	}

	@Override
	protected void onStop() {
		FlurryAgent.onEndSession(this);
		super.onStop();
	}

	@Override
	protected void onResume() {
		super.onResume();
	}

	@Override
	public void onClick(View view) {
		// Built once for all cases; tiles that do not navigate through MainFragmentActivity simply
		// ignore it.
		Intent intent = new Intent(this, MainFragmentActivity.class);
		Date date = new Date();
		SimpleDateFormat sdf = new SimpleDateFormat("dd-MMM-yyyy");

		switch (view.getId()) {
		case R.id.btnNewOrder:
			// A pending order means the current list is non-empty and a customer id other than -1
			// is set, and then the user must confirm clearing it first; a non-empty list with id
			// -1 takes the else branch, and the list is not cleared there.
			if((OrderManager.getInstance().getCurrentOrders().size() > 0) && (OrderManager.getInstance().placeOrderCusId != -1)){			
				if(OrderManager.getInstance().placeOrderCusId != -1){
					ShowCustomerChangeDialog(OrderManager.getInstance().placeOrderCusName);
				}
			}else{
				// -1 and null mark no selected customer, so the new order screen starts without
				// one.
				CustomerManager.getInstance().setCurrent_customer_id(-1);
				OrderManager.getInstance().placeOrderCusId = -1;
				OrderManager.getInstance().placeOrderCusName = null;
				intent.putExtra("fragmentName", "newOrdersFragment");
				startActivity(intent);
			}
			break;
		case R.id.btnCart:
			intent.putExtra("fragmentName", "cartFragment");
			startActivity(intent);

			break;

		case R.id.btnCustomers:
			HashMap<String, String> customerEvent = new HashMap<String,String>();
			customerEvent.put("Username",Prefs.getKey("Name"));
			customerEvent.put("Date",sdf.format(date));
			FlurryAgent.logEvent(getString(R.string.customer_event),customerEvent);
			intent.putExtra("fragmentName", "customersFragment");
			startActivity(intent);
			break;

		case R.id.btnOrders:
			intent.putExtra("fragmentName", "ordersFragment");
			startActivity(intent);
			break;

		case R.id.btnSettings:
			intent.putExtra("fragmentName", "settingsFragment");
			startActivity(intent);
			break;

		case R.id.btnPriceList:
			openPDF();
			break;

		case R.id.btnMyOrders:
			HashMap<String, String> dashboardEvent = new HashMap<String,String>();
			dashboardEvent.put("Username",Prefs.getKey("Name"));
			dashboardEvent.put("Date",sdf.format(date));
			FlurryAgent.logEvent(getString(R.string.dashboard_event),dashboardEvent);
			intent.putExtra("fragmentName", "myOrdersFragment");
			startActivity(intent);
			break;
		case R.id.btnReports:
			// Unlike the other logging tiles, this one starts the screen before logging the event;
			// both still run.
			intent.putExtra("fragmentName", "reportFragment");
			startActivity(intent);

			HashMap<String, String> reportEvent = new HashMap<String,String>();
			reportEvent.put("Username",Prefs.getKey("Name"));
			reportEvent.put("Date",sdf.format(date));
			FlurryAgent.logEvent(getString(R.string.report_event),reportEvent);
			Log.e("Flurry Date == ", "Username = "+Prefs.getKey("Name") + "Date = "+sdf.format(date));
			break;
		case R.id.btnLogOut:
			logoutDialog();
			break;
		case R.id.btnAboutUs:
			Intent intentAboutUs = new Intent(this,AboutUs.class);
			startActivity(intentAboutUs);
			break;
		}

	}

	/**
	 * Only the OK button logs out; Cancel just closes the dialog.
	 */
	private void logoutDialog() {
		AlertDialog.Builder logoutAlert = new AlertDialog.Builder(this);
		logoutAlert.setTitle("Log Out");
		logoutAlert.setMessage("Are you sure you want to logout?");
		logoutAlert.setIcon(R.drawable.ico_logout);
		logoutAlert.setPositiveButton("OK", new DialogInterface.OnClickListener() {

			@Override
			public void onClick(DialogInterface dialog, int which) {
				// Clearing the stored credentials and the logged-in flag comes before the flag
				// below is written and the login screen opens.
				removeKeys();
				Prefs.addKey(HomeActivity.this, "LoginClickedFrom", "loginFromStart");
				Intent intent = new Intent(HomeActivity.this, LoginActivity.class);
				startActivity(intent);
				// Finishing the home screen keeps Back on the login screen from returning to it.
				finish();
			}
		});
		logoutAlert.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				// Nothing to do
			}
		});
		logoutAlert.show();
	}

	public void removeKeys() {
		// Only these three keys are removed; other stored values such as Name and PricePdfUri
		// stay.
		String keys[] = { "UserId", "Password", "IsUserLoggedIn" };
		Prefs.removeKeys(this, keys);
	}

	public void openPDF(){
		String pdfPath = Prefs.getKey("PricePdfUri");
		File pdfFile = new File(pdfPath);
		// Existence is checked here to choose between opening and the toast that directs the user
		// to settings.
		if (pdfFile.exists()){
			pdfListener.open(pdfPath);
		} else {
			CustomToast.makeToast(this, CustomToast.ERROR, "Path not set\nPlease go to settings to configure path");
		}
	}
	
	public void ShowCustomerChangeDialog(String cusName) {

		AlertDialog.Builder alertDialogChangeCustomer = new AlertDialog.Builder(this);
		alertDialogChangeCustomer.setTitle("Change Customer");

		String msg = "Unsent Order for  ";
		// The name is wrapped in a red font tag and the whole message goes through Html.fromHtml,
		// so only the customer name shows in red.
		String customer_name = "<font color='#ff0000'>"+cusName+"</font>";
		String last_msg = " is pending.\n Are you sure you want clear cart";

		String textToShow = msg+customer_name+last_msg;

		alertDialogChangeCustomer.setMessage(Html.fromHtml(textToShow));
		alertDialogChangeCustomer.setPositiveButton("OK", new DialogInterface.OnClickListener() {          
			public void onClick(DialogInterface dialog, int which) {
				// Confirming drops the pending items and resets the customer selection to -1 and
				// null, the same reset as the no-pending path in onClick, before opening the new
				// order screen.
				OrderManager.getInstance().clearCurrentOrderList();
				CustomerManager.getInstance().setCurrent_customer_id(-1);
				OrderManager.getInstance().placeOrderCusId = -1;
				OrderManager.getInstance().placeOrderCusName = null;
				Intent intent = new Intent(HomeActivity.this, MainFragmentActivity.class);
				intent.putExtra("fragmentName", "newOrdersFragment");
				startActivity(intent);

			}
		});
		// A null listener just dismisses the dialog and leaves the pending order untouched.
		alertDialogChangeCustomer.setNegativeButton("Cancel", null);
		AlertDialog alert = alertDialogChangeCustomer.create();
		alert.show(); 
	}

}
