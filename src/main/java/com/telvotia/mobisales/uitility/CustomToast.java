/*
 * Shows a full-screen short toast built from the custom_toast layout, with a green background and
 * the done image for SUCCSESS, or a red background and the cross image for ERROR, plus the given
 * message. Each call inflates a fresh view and swaps it into one shared static Toast before
 * showing it.
 */
package com.telvotia.mobisales.uitility;

import android.content.Context;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.telvotia.mobisales.R;

public class CustomToast {

	public static int SUCCSESS = 1;
	public static int ERROR = 2;

	/**
	 * Set on the first makeToast call and never cleared, so every later call reuses the same
	 * Toast.
	 */
	public static Toast toast = null;

	public static void makeToast(Context context, int type, String message) {
		LayoutInflater inflater = (LayoutInflater) context
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		View layout = inflater.inflate(R.layout.custom_toast, null);

		// Any other type value leaves the layout's own background and image as inflated.
		if (type == SUCCSESS) {
			layout.findViewById(R.id.toast_layout_root)
					.setBackgroundColor(
							context.getResources().getColor(R.color.green));
			((ImageView) layout.findViewById(R.id.image))
					.setBackgroundResource(R.drawable.done);
		} else if (type == ERROR) {
			layout.findViewById(R.id.toast_layout_root)
					.setBackgroundColor(
							context.getResources().getColor(R.color.red));
			((ImageView) layout.findViewById(R.id.image))
					.setBackgroundResource(R.drawable.cross);
		}

		TextView text = (TextView) layout.findViewById(R.id.txtToastMessage);
		text.setText(message);

		// One Toast is created on the first call and reused afterwards, on the application's
		// context so that it holds no screen that has closed.
		if (toast == null) {
			toast = new Toast(context.getApplicationContext());
		}

		// Gravity.FILL with zero offsets stretches the toast across the whole screen.
		toast.setGravity(Gravity.FILL, 0, 0);
		toast.setDuration(Toast.LENGTH_SHORT);
		toast.setView(layout);
		toast.show();

	}
}
