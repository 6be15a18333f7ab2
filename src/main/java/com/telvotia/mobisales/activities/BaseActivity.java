package com.telvotia.mobisales.activities;

import android.app.Activity;

/**
 * Common base of LoginActivity, SignUpActivity and HomeActivity.
 */
public class BaseActivity extends Activity {
}
