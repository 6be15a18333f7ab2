/*
 * Shows an animated splash screen while the application's managers load in the background, then
 * routes to the home or login screen and closes itself. onCreate installs a process-wide uncaught
 * exception handler and exits at once when started with a true "Exception" extra. Otherwise it
 * starts InitializeMangersAsyncTask and the frame animation. The task always initialises the
 * application manager, and also the customer, product and order managers when a logged-in flag is
 * stored; its Boolean result picks the next screen. checkNetworkData is a separate login probe
 * against the server that only reports failures.
 */
package com.telvotia.mobisales.activities;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.graphics.drawable.AnimationDrawable;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.StrictMode;
import android.util.Log;
import android.widget.ImageView;

import com.telvotia.mobisales.R;
import com.telvotia.mobisales.app.MobiSalesApp;
import com.telvotia.mobisales.uitility.CustomToast;
import com.telvotia.mobisales.uitility.DefaultExceptionHandler;
import com.telvotia.mobisales.uitility.Prefs;
import com.telvotia.mobisales.xmlrpc.XMLRPCDuplexCall;
import com.telvotia.mobisales.xmlrpc.XMLRPCDuplexCallBack;
import com.flurry.android.FlurryAgent;

import java.util.ArrayList;

public class SplashActivity extends Activity {

    private InitializeMangersAsyncTask initializeManagersAsyncTaskObj;

    private ImageView iv;

    ArrayList<Drawable> splashDrawable = new ArrayList<Drawable>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.splash);
        StrictMode.ThreadPolicy policy = new StrictMode.ThreadPolicy.Builder().permitAll().build();
        StrictMode.setThreadPolicy(policy);
        // Replaces the default handler for every thread that lacks its own, so later uncaught
        // exceptions go to DefaultExceptionHandler.
        Thread.setDefaultUncaughtExceptionHandler(new DefaultExceptionHandler(this));
        Log.e("CRASH ", "called SplashActivity");
        // With the "Exception" extra set to true, the activity finishes before starting the task,
        // so no managers load and no next screen opens; a false or missing extra continues
        // normally.
        if(getIntent().hasExtra("Exception")){
            if(getIntent().getBooleanExtra("Exception",false)){
                Log.e("CRASH ", "FInish");
                this.finish();
                return;
            }
        }

        initializeManagers();
        // Clears any stored customer name on each normal launch.
        Prefs.removeKey(this, "CustomerName");
        iv = (ImageView) findViewById(R.id.imageAnimation);
        StartAnimation();
    }


    /**
     * The ImageView's drawable must be an AnimationDrawable from the layout, or this cast throws.
     */
    private void StartAnimation() {
        AnimationDrawable frameAnimation = (AnimationDrawable) iv.getDrawable();
        frameAnimation.start();
    }

    @Override
    protected void onStart() {
        /*
         * Param 1 - Flurry API KEY
         */
        FlurryAgent.setCaptureUncaughtExceptions(true);
        FlurryAgent.onStartSession(this, "YOUR_FLURRY_API_KEY");
        super.onStart();
    }

    @Override
    protected void onStop() {
        FlurryAgent.onEndSession(this);
        super.onStop();
    }


    private void initializeManagers() {

        // Starts a new task unless one is still RUNNING, since an AsyncTask instance can run only
        // once.
        if (initializeManagersAsyncTaskObj == null || initializeManagersAsyncTaskObj.getStatus() != AsyncTask.Status.RUNNING) {
            initializeManagersAsyncTaskObj = new InitializeMangersAsyncTask();
            initializeManagersAsyncTaskObj.execute();
        }
    }


    /**
     * The result has three states: true when logged in with managers loaded, false when not logged
     * in, and null when loading a manager threw.
     */
    private class InitializeMangersAsyncTask extends AsyncTask<Boolean, Boolean, Boolean> {
        public ProgressDialog pd = new ProgressDialog(SplashActivity.this);

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }

        @Override
        protected Boolean doInBackground(Boolean... arg0) {
            ((MobiSalesApp) getApplication()).initApplicationManager();
            // Read only after initApplicationManager, which always runs first whatever the login
            // state.
            boolean isUserLoggedIn = Prefs.getKey_boolean(getApplicationContext(), "IsUserLoggedIn");
            if (isUserLoggedIn) {
                try {
                    ((MobiSalesApp) getApplication()).initCustomerManager();
                    ((MobiSalesApp) getApplication()).initProductsManager();
                    ((MobiSalesApp) getApplication()).initOrderManager();
                } catch (Exception e) {
                    // null signals that loading the managers failed
                    return null;
                }
            }
            return isUserLoggedIn;
        }

        @Override
        protected void onPostExecute(Boolean result) {
            super.onPostExecute(result);
            // Both null and false lead to LoginActivity, so a failed manager load sends the user
            // back to log in.
            if (result == null) {
                startActivity(new Intent(MobiSalesApp.getAppContext(), LoginActivity.class));
            } else {
                if (result) {
                    startActivity(new Intent(MobiSalesApp.getAppContext(), HomeActivity.class));
                } else {
                    startActivity(new Intent(MobiSalesApp.getAppContext(), LoginActivity.class));
                }
            }

            // Finishing removes the splash from the back stack, so Back does not return here.
            finish();
        }
    }


    /**
     * Sends the stored database name, user name and password to the server's "login" method at
     * "ServerAddress" with "common" appended. A successful reply is ignored; only an error result
     * shows a toast.
     */
    public void checkNetworkData() {

        String address = Prefs.getKey(this, "ServerAddress") + "common";

        Object[] params = new Object[3];

        params[0] = Prefs.getKey(this, "DatabaseName");
        params[1] = Prefs.getKey("Name");
        params[2] = Prefs.getKey("Password");

        XMLRPCDuplexCall rpccall;
        try {
            rpccall = new XMLRPCDuplexCall(address, "login", params, new XMLRPCDuplexCallBack() {
                @Override
                public void callFinished(final Object result) {
                    if (result instanceof Exception) {
                        @SuppressWarnings("unused")
                        Exception exception = (Exception) result;
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                CustomToast.makeToast(getApplicationContext(), CustomToast.ERROR, "Server cannot be reached");
                            }
                        });

                    }


                }
            });
            rpccall.call();
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

}
