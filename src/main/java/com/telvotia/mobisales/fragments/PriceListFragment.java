/*
 * Has no view of its own. Creating its view asks the hosting MainFragmentActivity to open the
 * price PDF, and each resume sets the price-list title with empty extra parts.
 */
package com.telvotia.mobisales.fragments;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.telvotia.mobisales.R;
import com.telvotia.mobisales.activities.MainFragmentActivity;

/**
 * Opens the stored price-list PDF in a viewer once, as Home's Price List button does; with no
 * file the activity shows its "Path not set" toast.
 */
public class PriceListFragment extends Fragment {

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		((MainFragmentActivity) getActivity()).openPDF("price");
		// Returning null leaves the fragment without a view, and the PDF opens again whenever the
		// view would be created anew.
		return null;
	}

	@Override
	public void onResume() {
		super.onResume();
		((MainFragmentActivity) getActivity()).changeTitle(getString(R.string.title_price_list), "", "");
	}
}
