/*
 * Runs a dialog that collects a new customer's details and saves them through CustomerManager in
 * the background. The area field can be typed or filled from a spinner of distinct street names.
 * The Done button checks every field, then starts an AddCustomer task that shows a progress
 * dialog, builds an ErpCustomer and hands it to CustomerManager. When the task ends the dialog
 * closes, and onDismiss asks the target fragment to reload its data. The addCustomer field keeps
 * one task running at a time, and isFirstTime marks the spinner's first selection callback.
 */
package com.telvotia.mobisales.fragments;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.text.TextUtils;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.Toast;

import com.telvotia.mobisales.R;
import com.telvotia.mobisales.entities.ErpCustomer;
import com.telvotia.mobisales.entities.StreetNames;
import com.telvotia.mobisales.managers.CustomerManager;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

@SuppressLint("ShowToast")
public class AddCustomerDialogFragment extends DialogFragment implements
		View.OnClickListener, AdapterView.OnItemSelectedListener {

	private Button mBtnDone;
	DialogFragment dialogFragment;
	private EditText mEditTxtAddress;
	private EditText mEditTxtArea;
	private EditText mEditTxtContactName;
	private EditText mEditTxtContactNumber;
	private Spinner mSpinnerArea;
	private EditText mEditTxtShopName;
	private EditText mEditTxtEmailAddress;
	/**
	 * The last task started; onClick checks its status so that a second tap while it runs starts
	 * no new task.
	 */
	private AddCustomer addCustomer;
	private CheckBox mCheckBoxIsRetailer;
	private List<String> areaNameList;
	private ArrayAdapter<String> adapter;
	private Context mContext;
	private List<StreetNames> streetList;
	/**
	 * Makes the first onItemSelected call after the adapter is set clear the area field instead of
	 * copying the selected entry into it.
	 */
	private boolean isFirstTime = true;

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
		View view = getActivity().getLayoutInflater().inflate(
				R.layout.add_customer, null);
		dialogFragment = this;
		// Kept for the toast in onNothingSelected and for the CustomerManager call made from the
		// task's worker thread.
		mContext = getActivity();
		builder.setView(view);
		builder.setCancelable(true);

		mEditTxtShopName = (EditText) view.findViewById(R.id.edtTxtShopName);
		mEditTxtContactName = (EditText) view
				.findViewById(R.id.edtTxtContactName);
		mEditTxtContactNumber = (EditText) view
				.findViewById(R.id.edtTxtContactNumber);
		mEditTxtAddress = (EditText) view.findViewById(R.id.edtTxtAddress);
		mEditTxtArea = (EditText) view.findViewById(R.id.edtTxtArea);
		mEditTxtEmailAddress = (EditText) view
				.findViewById(R.id.edtTxtEmailAddress);
		mSpinnerArea = (Spinner) view.findViewById(R.id.spnArea);
		mCheckBoxIsRetailer = (CheckBox) view
				.findViewById(R.id.chkBoxIsRetailer);
		areaNameList = new ArrayList<String>();
		// The spinner lists each distinct street name once, built from CustomerManager's street
		// list, after a blank first entry that stands selected when the dialog opens, so picking
		// any street is a change of selection.
		areaNameList.add("");
		areaNameList.addAll(getNameList());
		adapter = new ArrayAdapter<String>(getActivity(),R.layout.spinner_item_text,areaNameList);
		mSpinnerArea.setAdapter(adapter);
		mSpinnerArea.setPrompt(" ");
		mSpinnerArea.setOnItemSelectedListener(this);
		
		mBtnDone = (Button) view.findViewById(R.id.btnDone);
		mBtnDone.setOnClickListener(this);
		mSpinnerArea.setSelection(-1);
		setErrorText();

		return builder.create();
	}

	/**
	 * Collects the name of each street from CustomerManager, then passes the names through a
	 * HashSet so that each appears once. The order then follows the set, not the manager's list:
	 * for example, "Main", "Park", "Main" gives two entries in no set order.
	 */
	public List<String> getNameList() {
		streetList = new ArrayList<StreetNames>();
		streetList = CustomerManager.getInstance().getStreetList();
		List<String> mList = new ArrayList<String>();
		for (StreetNames streets : streetList) {
			mList.add(streets.name);
		}
		// Remove duplicate area names
		Set<String> hs = new HashSet<>();
		hs.addAll(mList);
		mList.clear();
		mList.addAll(hs);
		return mList;
	}

	private boolean isValidMail(String email) {
		String EMAIL_STRING = "^[_A-Za-z0-9-\\+]+(\\.[_A-Za-z0-9-]+)*@[A-Za-z0-9-]+(\\.[A-Za-z0-9]+)*(\\.[A-Za-z]{2,})$";
		Pattern pattern = Pattern.compile(EMAIL_STRING);
		Matcher matcher = pattern.matcher(email);
		boolean check = matcher.matches();
		if (!check) {
			mEditTxtEmailAddress.setError(getString(R.string.invalid_email));
		}
		return check;
	}

	/**
	 * Re-sets the prompt text only on fields that are empty and already carry an error.
	 */
	private void setErrorText() {
		if (TextUtils.isEmpty(mEditTxtAddress.getText().toString())) {
			if (mEditTxtAddress.getError() != null)
				mEditTxtAddress.setError(getString(R.string.enter_address));
		}
		if (TextUtils.isEmpty(mEditTxtArea.getText().toString())) {
			if (mEditTxtArea.getError() != null)
				mEditTxtArea.setError(getString(R.string.enter_area));
		}
		if (TextUtils.isEmpty(mEditTxtContactName.getText().toString())) {
			if (mEditTxtContactName.getError() != null)
				mEditTxtContactName
						.setError(getString(R.string.enter_contact_name));
		}
		if (TextUtils.isEmpty(mEditTxtContactNumber.getText().toString())) {
			if (mEditTxtContactNumber.getError() != null)
				mEditTxtContactNumber
						.setError(getString(R.string.enter_contact_number));
		}
		if (TextUtils.isEmpty(mEditTxtEmailAddress.getText().toString())) {
			if (mEditTxtEmailAddress.getError() != null)
				mEditTxtEmailAddress.setError(getString(R.string.enter_email));
		}
		if (TextUtils.isEmpty(mEditTxtShopName.getText().toString())) {
			if (mEditTxtShopName.getError() != null)
				mEditTxtShopName.setError(getString(R.string.enter_shop_name));
		}
	}

	/**
	 * Checks every field before deciding, so all failing fields show their errors at once. Shop
	 * name, contact name, number and area are required, so their defaults never reach the task.
	 * Address may be left empty. Email may be empty, but if it is given it must pass isValidMail.
	 */
	@Override
	public void onClick(View v) {
		String address = "";
		String name = "Name";
		String area = "Area";
		String number = "";
		String email = "";
		String contact_person_name = "name";
		if (v.getId() == R.id.btnDone) {
			boolean isError = false;
			if (!TextUtils.isEmpty(mEditTxtAddress.getText().toString())) {
				address = mEditTxtAddress.getText().toString();
			} 
			if (!TextUtils.isEmpty(mEditTxtShopName.getText().toString())) {
				name = mEditTxtShopName.getText().toString();
			} else {
				mEditTxtShopName.setError(getString(R.string.enter_shop_name));
				isError = true;
			}
			if (!TextUtils.isEmpty(mEditTxtContactName.getText().toString())) {
				contact_person_name = mEditTxtContactName.getText().toString();
			} else {
				mEditTxtContactName
						.setError(getString(R.string.enter_contact_name));
				isError = true;
			}
			if (!TextUtils.isEmpty(mEditTxtContactNumber.getText().toString())) {
				// A trimmed number of up to 10 characters is accepted. "98765 43210" is 11
				// characters, so it fails.
				if (!(mEditTxtContactNumber.getText().toString().trim()
						.length() > 10))
					number = mEditTxtContactNumber.getText().toString().trim();
				else {
					mEditTxtContactNumber.setError("Enter valid number");
					isError = true;
				}
			} else {
				mEditTxtContactNumber
						.setError(getString(R.string.enter_contact_number));
				isError = true;
			}
			if (!TextUtils.isEmpty(mEditTxtArea.getText().toString())) {

				area = mEditTxtArea.getText().toString();
			} else {
				mEditTxtArea.setError(getString(R.string.enter_area));
				isError = true;
			}
			if (!TextUtils.isEmpty(mEditTxtEmailAddress.getText().toString())) {
				email = mEditTxtEmailAddress.getText().toString();
				if (!isValidMail(email))
					isError = true;
			}
			if (isError == false) {
				// A new task starts only if none exists or the previous one is no longer running.
				if (addCustomer == null
						|| addCustomer.getStatus() != AsyncTask.Status.RUNNING) {
					addCustomer = new AddCustomer(name, contact_person_name,
							number, address, area, email,
							mCheckBoxIsRetailer.isChecked());
					addCustomer.execute();

				}
			}
		}
	}

	@Override
	public void dismiss() {
		super.dismiss();
	}

	@Override
	public void onDismiss(DialogInterface dialog) {
		super.onDismiss(dialog);
		// A dialog closed because its screen is being destroyed refreshes nothing: its target
		// has gone with the screen, and the recreated one reads the lists anew.
		if (!isAdded())
			return;
		// Any target that is not a CustomersFragment is cast to NewOrdersFragment.
		Fragment f = getTargetFragment();
		if (f instanceof CustomersFragment) {
			((CustomersFragment) f).refershData();
		} else
			((NewOrdersFragment) f).refershData();

	}

	/**
	 * Carries a copy of the form values to the worker thread. The progress dialog is created with
	 * the activity when the task is built, and it is handed to CustomerManager.addCustomer along
	 * with the customer.
	 */
	public class AddCustomer extends AsyncTask<Void, Void, Void> {
		ProgressDialog pd = new ProgressDialog(getActivity());
		String name, address, number, area, email, person_name;
		Boolean isRetailer;

		public AddCustomer(String name, String person_name, String number,
				String address, String area, String email, Boolean isRetailer) {
			super();
			this.name = name;
			this.number = number;
			this.address = address;
			this.area = area;
			this.email = email;
			this.person_name = person_name;
			this.isRetailer = isRetailer;
		}

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			pd.setMessage("Adding Customer..");
			// Not cancelable, so the user cannot dismiss the progress dialog while the save runs.
			pd.setCancelable(false);
			pd.show();
		}

		@Override
		protected Void doInBackground(Void... arg0) {

			// The ErpCustomer is built off the UI thread from the values captured in the
			// constructor, and the manager is called with the fragment's stored context.
			ErpCustomer newCustomer = new ErpCustomer();
			newCustomer.name = name;
			newCustomer.contact_person_name = person_name;
			newCustomer.address = address;
			newCustomer.area = area;
			newCustomer.mobile = number;
			newCustomer.email = email;
			newCustomer.isRetailer = isRetailer;
			CustomerManager.getInstance()
					.addCustomer(mContext, newCustomer, pd);

			return null;
		}

		@Override
		protected void onPostExecute(Void result) {
			super.onPostExecute(result);
			// Closes this dialog, which triggers onDismiss and the refresh of the target fragment.
			// Closing the dialog itself lets onDismiss remove the fragment allowing state loss,
			// so a screen whose state is saved still closes; a screen that has gone is left.
			if (isAdded())
				getDialog().dismiss();
			// Done stays disabled after a finished save, so this dialog adds no second customer.
			mBtnDone.setEnabled(false);
		}
	}

	@Override
	public void onItemSelected(AdapterView<?> parent, View view, int position,
			long id) {
		if (isFirstTime) {
			mEditTxtArea.setText("");
			isFirstTime = false;
			mSpinnerArea.setSelection(-1);
		}
		else{
			// Copies the picked street into the area field, which the user can still edit by hand;
			// the blank first entry clears it.
			mEditTxtArea.setText(mSpinnerArea.getSelectedItem().toString());
		}
	}

	/**
	 * When the spinner loses its selection, the area field is cleared.
	 */
	@Override
	public void onNothingSelected(AdapterView<?> parent) {
		
		Toast.makeText(mContext, "NO sleectc", 1000).show();
		mEditTxtArea.setText("");
	}

}
