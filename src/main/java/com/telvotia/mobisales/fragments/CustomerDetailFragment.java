/*
 * Displays one customer's name, phone, address, email and photo, hiding each row whose value is
 * empty, and counts that customer's orders for today in the background to label the history
 * button. The customer comes from the "customer" argument, so setEntity must run before the
 * fragment's view is created. The place-order button and the change-customer dialog both write the
 * customer into the shared OrderManager and Prefs and open the product list. Call, mail and
 * history taps read back the text the view shows, so the placeholder text set for missing values
 * also blocks those actions.
 */
package com.telvotia.mobisales.fragments;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.telvotia.mobisales.R;
import com.telvotia.mobisales.activities.MainFragmentActivity;
import com.telvotia.mobisales.entities.CustomerEntity;
import com.telvotia.mobisales.entities.ErpSalesOrder;
import com.telvotia.mobisales.managers.OrderManager;
import com.telvotia.mobisales.uitility.CustomToast;
import com.telvotia.mobisales.uitility.Global;
import com.telvotia.mobisales.uitility.Prefs;

import java.util.Calendar;
import java.util.List;

/**
 * Shows one customer passed in through setEntity, which also keeps it in the fragment's arguments,
 * so a fragment recreated by the system shows the same customer.
 */
public class CustomerDetailFragment extends Fragment implements
		View.OnClickListener {

	private View mView;
	private TextView mTxtName, mTxtCallNumber, mTxtAddress, mTxtEmail;
	private ImageView mImageCall, mImageMail, imgCusPhoto;
	private Button mBtnPlaceOrder, mBtnViewHistory;
	private LinearLayout mLinearLayoutName, mLinearLayoutPhoneNumber,
			mLinearLayoutAddress, mLinearLayoutMail;
	/**
	 * Read from the arguments in onCreateView, and used by the background count, the click
	 * handlers and the dialog.
	 */
	private CustomerEntity data;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		mView = inflater.inflate(R.layout.customer_detail_item, container, false);
		mTxtName = (TextView) mView.findViewById(R.id.txtName);
		mTxtCallNumber = (TextView) mView.findViewById(R.id.txtCallNumber);
		mTxtAddress = (TextView) mView.findViewById(R.id.txtAddress);
		mTxtEmail = (TextView) mView.findViewById(R.id.txtEmail);
		mBtnPlaceOrder = (Button) mView.findViewById(R.id.btnPlaceOrder);
		mBtnViewHistory = (Button) mView.findViewById(R.id.btnViewHistory);
		mImageCall = (ImageView) mView.findViewById(R.id.imgCall);
		mImageMail = (ImageView) mView.findViewById(R.id.imgMail);
		mLinearLayoutAddress = (LinearLayout) mView.findViewById(R.id.layerAddress);
		mLinearLayoutMail = (LinearLayout) mView.findViewById(R.id.layerEmail);
		mLinearLayoutPhoneNumber = (LinearLayout) mView.findViewById(R.id.layerContact);
		mLinearLayoutName = (LinearLayout) mView.findViewById(R.id.layerName);
		imgCusPhoto = (ImageView) mView.findViewById(R.id.imgCusPhoto);
		mBtnPlaceOrder.setOnClickListener(CustomerDetailFragment.this);
		mBtnViewHistory.setOnClickListener(CustomerDetailFragment.this);
		mImageMail.setOnClickListener(CustomerDetailFragment.this);
		mImageCall.setOnClickListener(CustomerDetailFragment.this);
		// Throws if setEntity was never called, because getArguments() is then null.
		data = (CustomerEntity) getArguments().getSerializable("customer");
		
		// Show/Hide Displayname
		if(data.displayName != null && data.displayName.trim().length() > 0){
			mLinearLayoutName.setVisibility(View.VISIBLE);
			mTxtName.setText(data.displayName);
		}else{
			mLinearLayoutName.setVisibility(View.GONE);
		}
		
		// ContactNo
		if(data.mobile != null && data.mobile.trim().length() > 0){
			// A mobile value that is the text "false" in any case is treated like a missing number
			// and its row is hidden.
			if(data.mobile.equalsIgnoreCase("false")){
				mLinearLayoutPhoneNumber.setVisibility(View.GONE);
			}else{
				mLinearLayoutPhoneNumber.setVisibility(View.VISIBLE);
				mTxtCallNumber.setText(data.mobile);
			}
		}else{
			mLinearLayoutPhoneNumber.setVisibility(View.GONE);
		}
		
		// Address
		if(data.address != null && data.address.trim().length() > 0){
			mLinearLayoutAddress.setVisibility(View.VISIBLE);
			mTxtAddress.setText(data.address);
		}else{
			mLinearLayoutAddress.setVisibility(View.GONE);
			// The placeholder is set even though the row is hidden; the call handler compares
			// against this same string.
			mTxtAddress.setText(getString(R.string.data_unavailable));
		}
	
		if(data.getImage_medium() != null)
			imgCusPhoto.setImageBitmap(data.getImage_medium());
		
		// Email
		if(data.email != null && data.email.trim().length() > 0){
			if(data.email.equalsIgnoreCase("false")){
				mLinearLayoutMail.setVisibility(View.GONE);
			}else{
				mLinearLayoutMail.setVisibility(View.VISIBLE);
				mTxtEmail.setText(data.email);
			}
		}else{
			// The mail handler refuses to send when the text equals this placeholder.
			mTxtEmail.setText(getString(R.string.data_unavailable));
			mLinearLayoutMail.setVisibility(View.GONE); // Hide EmailView
		}
		
		// Runs the today's-order count off the main thread; the result only changes the history
		// button's label.
		new OrderCountAsync().execute();
		
		// Records this screen's class name under "fromActivity" each time the view is built.
		Prefs.addKey("fromActivity", this.getClass().getSimpleName());
		return mView;
	}
	
	/**
	 * Shows a blocking progress dialog while today's orders for this customer are loaded through
	 * the OrderManager singleton, then writes the count onto the history button.
	 */
	public class OrderCountAsync extends AsyncTask<Void, Void, Integer>{
		
		/**
		 * Built when the task is constructed, so the fragment must already be attached to an
		 * activity at that point.
		 */
		public ProgressDialog pd = new ProgressDialog(getActivity());

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			pd.setMessage("Getting Order count...");
			pd.show();
			pd.setCancelable(false);
		}
		
		@Override
		protected Integer doInBackground(Void... params) {
			final Calendar cal = Calendar.getInstance();
			String todayStr = Global.convertIndianDateToString(cal.getTime());
			// The call fills the manager's order list, which the next line reads back; the count
			// depends on that shared list, not on a return value.
			OrderManager.getInstance().getCutomersOrders(data.id, todayStr, null);
			List<ErpSalesOrder> orders = OrderManager.getInstance().getOrderList();
			// A null list counts as zero, so the button reads "View History (0)".
			return orders != null ? orders.size() : 0;
		}
		
		@Override
		protected void onPostExecute(Integer result) {
			super.onPostExecute(result);
			// For example, a result of 3 gives the label "View History (3)".
			mBtnViewHistory.setText("View History (" + result + ")");
			pd.dismiss();
			pd = null;
		}
		
	}

	@Override
	public void onResume() {
		super.onResume();
		((MainFragmentActivity) getActivity()).addCartItem();
		((MainFragmentActivity) getActivity()).changeTitle(getString(R.string.title_customer_detail), "", "");
	}

	/**
	 * set Customer Details to show on XML
	 * 
	 * @param entity
	 */
	public void setEntity(CustomerEntity entity) {
		// Kept in the arguments as well as the field so a fragment rebuilt from its arguments gets
		// the same customer back.
		this.data = entity;
		Bundle args = new Bundle();
		args.putSerializable("customer", entity);
		setArguments(args);
	}

	/**
	 * Asks before switching the pending order to this customer; the prompt names
	 * customerAlreadySet, wrapped in an HTML font tag so that name is shown in a different color.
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
            	// On OK the order is moved to the fragment's own customer, in the same steps as
            	// the place-order button.
            	Prefs.addKey(getActivity(), "CurrentOrder", data.getId());
    			((MainFragmentActivity) getActivity()).loadFragmentX("newOrdersFragment", new ProductListFragment(), CustomerDetailFragment.this.getClass().getSimpleName());
    			OrderManager.getInstance().placeOrderCusId = data.id;
    			OrderManager.getInstance().placeOrderCusName= data.getDisplayName();
            }
        });
        alertDialogChangeCustomer.setNegativeButton("Cancel",null);
        alertDialogChangeCustomer.create().show();
    }
	
	@Override
	public void onClick(View v) {
		
		// Each tap, whatever the view, stores this customer's display name under "CustomerName".
		Prefs.removeKey(getActivity(), "CustomerName");
		Prefs.addKey(getActivity(), "CustomerName",data.getDisplayName());
		
		switch (v.getId()) {
		case R.id.imgCall:

			String number = mTxtCallNumber.getText().toString().trim();
			// An empty number or the placeholder text shows an error toast instead of dialing.
			if(number.equalsIgnoreCase("") || number.equalsIgnoreCase(getString(R.string.data_unavailable))){
				CustomToast.makeToast(getActivity(), CustomToast.ERROR, getString(R.string.data_unavailable));
			}else{
				// ACTION_CALL dials straight away instead of opening the dialer.
				Intent callIntent = new Intent(Intent.ACTION_CALL);
				callIntent.setData(Uri.parse("tel:" + number));
				getActivity().startActivity(callIntent);
			}
			break;

		case R.id.imgMail:
			String mail = mTxtEmail.getText().toString().trim();
			if(mail.equalsIgnoreCase("") || mail.equalsIgnoreCase(getString(R.string.data_unavailable))){
				CustomToast.makeToast(getActivity(), CustomToast.ERROR, getString(R.string.data_unavailable));
			}else{
				Intent i = new Intent(Intent.ACTION_SEND);
				i.setType("message/rfc822");
				i.putExtra(Intent.EXTRA_EMAIL, new String[] { mail });
				i.putExtra(Intent.EXTRA_SUBJECT, "AcmeTraders");
				try {
				    // The chooser lets the user pick a mail app; when no app can take the intent,
				    // the catch shows an error toast.
				    startActivity(Intent.createChooser(i, "Send mail..."));
				} catch (ActivityNotFoundException ex) {
				    CustomToast.makeToast(getActivity(), CustomToast.ERROR, "There are no email clients installed");
				}
			}
			
			break;
		case R.id.btnPlaceOrder:
			// Another customer already has an unsent order: ask before switching
			if(OrderManager.getInstance().placeOrderCusId != -1){
				if(OrderManager.getInstance().placeOrderCusId != data.id){
					ShowCustomerChangeDialog(data, OrderManager.getInstance().placeOrderCusName);
					return;
				}
			}
			Prefs.addKey(getActivity(), "CurrentOrder", data.getId());
			((MainFragmentActivity) getActivity()).loadFragmentX("newOrdersFragment", new ProductListFragment(), getClass().getSimpleName());
			// The manager's order customer is set after the product list fragment is loaded.
			OrderManager.getInstance().placeOrderCusId  = data.id;
			OrderManager.getInstance().placeOrderCusName = data.getDisplayName();
			break;
		case R.id.btnViewHistory:
			((MainFragmentActivity) getActivity()).loadFragment("ordersFragment", new OrdersHistoryFragment(), data.id);
			break;
		}
	}

	/**
	 * Runs the same order lookup as OrderCountAsync but on the calling thread, and sets the button
	 * label from the list size.
	 */
	public void getTodaysOrder(){
		final Calendar cal = Calendar.getInstance();
		String todayStr = Global.convertDateToString(cal.getTime());
		OrderManager.getInstance().getCutomersOrders(data.id, todayStr, null);
		List<ErpSalesOrder> orders = OrderManager.getInstance().getOrderList();
		mBtnViewHistory.setText("View History (" + orders.size() + ")");
	}
}
