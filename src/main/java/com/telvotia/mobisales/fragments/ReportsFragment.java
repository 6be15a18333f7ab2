/*
 * Reuses the My Orders screen unchanged and only sets a different title on each resume.
 */
package com.telvotia.mobisales.fragments;

import com.telvotia.mobisales.R;
import com.telvotia.mobisales.activities.MainFragmentActivity;

/**
 * Reports: the signed-in user's orders placed and billed per period, as My Orders works them
 * out, under its own title.
 */
public class ReportsFragment extends MyOrdersFragment {

	@Override
	public void onResume() {
		// super runs first, so this title is set after MyOrdersFragment's own resume work.
		super.onResume();
		((MainFragmentActivity) getActivity()).changeTitle(getString(R.string.title_reports), "", "");
	}
}
