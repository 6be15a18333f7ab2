/*
 * Shows an about screen whose description text, taken from the layout, is revealed a few
 * characters at a time by a Runnable that reposts itself on a main-thread Handler until the whole
 * text is shown. showActionbar installs a custom header view that onCreate then reads back, so it
 * must run first. The home image finishes the activity, and onContact opens the URL held in string
 * resources.
 */
package com.telvotia.mobisales.activities;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.actionbarsherlock.app.ActionBar;
import com.actionbarsherlock.app.SherlockFragmentActivity;
import com.telvotia.mobisales.R;

public class AboutUs extends SherlockFragmentActivity {

	private ImageView mBtnHome;
	private Runnable characterAdder;
	/**
	 * Milliseconds between reveal steps; each step adds up to three characters.
	 */
	long mDelay = 1; 
	int mIndex;
	CharSequence mText;

	private ImageView btnAddNew;
	private FrameLayout btnCart;
	private TextView txtDescription;
	private TextView txtCartCount,txtHeader;

	@Override
		protected void onCreate(Bundle savedInstanceState) {
			super.onCreate(savedInstanceState);
			setContentView(R.layout.about_us);
			showActionbar();
			getSupportActionBar().show();

			txtHeader = (TextView) getSupportActionBar().getCustomView().findViewById(R.id.txtHeading);
			txtDescription = (TextView) findViewById(R.id.txtDescription);
			mBtnHome = (ImageView) findViewById(R.id.btnHome);
			btnAddNew = (ImageView) findViewById(R.id.btnAddNew);
			btnCart = (FrameLayout) findViewById(R.id.btnCart);
			txtCartCount = (TextView) findViewById(R.id.txtCartCount);

			txtHeader.setText("About Us");
			btnAddNew.setVisibility(View.INVISIBLE);
			btnCart.setVisibility(View.INVISIBLE);
			txtCartCount.setVisibility(View.INVISIBLE);



			mBtnHome.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					finish();
				}});

			// The full text is captured here before the view is emptied below, so the animation
			// keeps its source.
			mText = txtDescription.getText();
			// Initialize values for animation 
			mIndex = 0;
			// Create handler and runnable to update the TextView 
			// at specific intervals 
			final Handler mHandler = new Handler();
			characterAdder = new Runnable() { 
				@Override 
				public void run() { 
					// Advances three characters but clamps at the end: for a 7-character text
					// mIndex goes 0, 3, 6, then 7 because 6+3 exceeds 7; an empty text gives 0 and
					// no repost.
					if(mIndex+3 > mText.length()){
						mIndex = mText.length();
					}
					else {
					mIndex = mIndex+3;
					}
					txtDescription.setText(mText.subSequence(0, mIndex));
					// Reposts only while characters remain, so the chain stops once the full text
					// is shown.
					if(mIndex < mText.length()){
						mHandler.postDelayed(characterAdder, mDelay); 
					}
				}
			}; 

			txtDescription.setText("");
			mHandler.removeCallbacks(characterAdder);
			mHandler.postDelayed(characterAdder, mDelay); 
		}

	public void showActionbar() {
		// Hidden while the custom header is installed; onCreate shows it again afterwards.
		getSupportActionBar().hide();
		final LayoutInflater inflater = (LayoutInflater)getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		final View actionBarView = inflater.inflate(R.layout.header, null);
		getSupportActionBar().setCustomView(actionBarView);

		txtHeader = (TextView) actionBarView.findViewById(R.id.txtHeading);
		txtHeader.setText("About Us");

		final ActionBar actionBar = getSupportActionBar();
		actionBar.setDisplayHomeAsUpEnabled(false);
		actionBar.setDisplayShowHomeEnabled(false);
		actionBar.setDisplayShowCustomEnabled(true);
		actionBar.setDisplayShowTitleEnabled(false);

	}

	/**
	 * The (View) parameter is the form a layout onClick attribute requires.
	 */
	public void onContact(View view) {
		Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(getString(R.string.url)));
		startActivity(intent);
	}


}
