/*
 * Checks the server configuration, then logs the user in over XML-RPC. On creation a background
 * task asks the server's db endpoint for its database list; if the configured database is listed,
 * the server address, port and database name are stored in Prefs. The login button checks both
 * fields, then a second background task calls "login" at the stored ServerAddress plus "common".
 * Login depends on ServerAddress and DatabaseName having been stored by the configuration step
 * first. An Integer result is taken as the user id: it is stored with the credentials, the app
 * managers are set up and HomeActivity opens, while failures appear as toasts posted to the UI
 * thread.
 */
package com.telvotia.mobisales.activities;

import android.annotation.SuppressLint;
import android.app.ProgressDialog;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.StrictMode;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;

import com.telvotia.mobisales.R;
import com.telvotia.mobisales.app.MobiSalesApp;
import com.telvotia.mobisales.uitility.CustomToast;
import com.telvotia.mobisales.uitility.NetworkStatus;
import com.telvotia.mobisales.uitility.Prefs;
import com.telvotia.mobisales.xmlrpc.XMLRPCDuplexCall;
import com.telvotia.mobisales.xmlrpc.XMLRPCDuplexCallBack;
import com.flurry.android.FlurryAgent;

import java.util.HashMap;
import java.util.Vector;

public class LoginActivity extends BaseActivity implements View.OnClickListener {
	private Button next, btnSignUp;
	private EditText txtUserName, txtPassword;
	/**
	 * When true, onResume skips setText, and a successful configuration check restarts this
	 * activity and clears the stored login.
	 */
	private boolean isFromSettings = false;
	/**
	 * Both task references are kept so that a new task is not started while the previous one is
	 * still RUNNING.
	 */
	private LoginAsyncTask loginAsyncTaskObj;
	XMLRPCDuplexCall rpccall;
	/**
	 * Holds the raw result of the login call; only an Integer counts as a successful login.
	 */
	private Object user_id;
	private ConfigAsyncTask configAsyncTaskObj;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.login);
		StrictMode.ThreadPolicy policy = new StrictMode.ThreadPolicy.Builder()
				.permitAll().build();
		StrictMode.setThreadPolicy(policy);

		Bundle bundle = getIntent().getExtras();
		if (bundle != null) {
			// Only a true extra is copied; a missing or false extra leaves the default of false.
			if (bundle.getBoolean("fromActivity")) {
				isFromSettings = bundle.getBoolean("fromActivity");
			}
		}

		next = (Button) findViewById(R.id.btnlogin);
		btnSignUp = (Button) findViewById(R.id.btnSignUp);
		txtUserName = (EditText) findViewById(R.id.edtTxtUserName);
		txtPassword = (EditText) findViewById(R.id.edtTxtPassword);
		next.setOnClickListener(this);
		btnSignUp.setOnClickListener(this);
		// The configuration check starts on every onCreate, so a recreated activity checks the
		// server again.
		callDoneBtn();
	}

	@Override
	protected void onStart() {
		FlurryAgent.setCaptureUncaughtExceptions(true);
		// Starts an analytics session that onStop ends, so each start is paired with a stop.
		FlurryAgent.onStartSession(this, "YOUR_FLURRY_API_KEY");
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
		if (!isFromSettings) {
			setText();
		}
	}

	private void callDoneBtn() {
		// The empty branch ignores the request while a configuration task is running; otherwise a
		// new task runs only when connected, and a toast is shown when offline.
		if (configAsyncTaskObj != null
				&& configAsyncTaskObj.getStatus() == AsyncTask.Status.RUNNING) {

		} else {
			configAsyncTaskObj = new ConfigAsyncTask();
			if (NetworkStatus.isConnected())
				configAsyncTaskObj.execute();
			else
				CustomToast.makeToast(this, CustomToast.ERROR,
						getString(R.string.no_internet));
		}

	}

	private void setText() {
		// Re-applies the message only to a field that is empty and already shows an error; a field
		// with no error is left unmarked.
		if (TextUtils.isEmpty(txtPassword.getText().toString())) {
			if (txtPassword.getError() != null)
				txtPassword.setError(getString(R.string.enter_password));
		}
		if (TextUtils.isEmpty(txtUserName.getText().toString())) {
			if (txtUserName.getError() != null)
				txtUserName.setError(getString(R.string.enter_username));
		}
	}

	public void login() {

		
		String address = Prefs.getKey(this, "ServerAddress")
				+ "common";
		// The server receives its parameters in this order: database, username, password; the
		// username is trimmed but the password is sent as typed.
		Object[] params = new Object[] {
				Prefs.getKey(this, "DatabaseName"),
				txtUserName.getText().toString().trim(),
				txtPassword.getText().toString() };
		try {
			rpccall = new XMLRPCDuplexCall(address, "login", params, new XMLRPCDuplexCallBack() {
							@Override
							public void callFinished(Object result) {
								// An Exception result means the call itself failed, so the toast
								// points at the server settings rather than the credentials.
								if (result instanceof Exception) {
									
									runOnUiThread(new Runnable() {
													public void run() {
														CustomToast.makeToast(
																getApplicationContext(),
																CustomToast.ERROR,
																"Check Server Configuration");
														setText();
													}												
									});
								} else {
									
									user_id = result;									
									// Any non-Integer result, such as a boolean, falls to the
									// invalid-credentials toast.
									if (user_id instanceof Integer) {									
										int user_id_int = (Integer) user_id;
										Prefs.addKey(MobiSalesApp.getAppContext(), "UserId",user_id_int);
										Prefs.addKey(MobiSalesApp.getAppContext(),"Password",txtPassword.getText().toString());
										Prefs.addKey(MobiSalesApp.getAppContext(),"IsUserLoggedIn",	true);
										Prefs.addKey(LoginActivity.this,"Name",txtUserName.getText().toString());
										Prefs.addKey(LoginActivity.this,"LoginClickedFrom","loginFromStart");
										((MobiSalesApp) getApplication()).initCustomerManager();
										((MobiSalesApp) getApplication()).initProductsManager();
										((MobiSalesApp) getApplication()).initOrderManager();
										// Finishing after HomeActivity starts means Back does not
										// return to this screen.
										startActivity(new Intent(MobiSalesApp.getAppContext(),HomeActivity.class));
										finish();
									} else {
										runOnUiThread(new Runnable() {
														public void run() {
															CustomToast.makeToast(getApplicationContext(), CustomToast.ERROR,"Invalid Username or Password ");
															setText();
														}
										});
									}
								}

							}
				});
			
			// Runs from LoginAsyncTask.doInBackground, so the request is made off the UI thread.
			rpccall.call();

		} catch (Exception e) {
			e.printStackTrace();
			runOnUiThread(new Runnable() {
							public void run() {
								CustomToast.makeToast(getApplicationContext(), CustomToast.ERROR, "Check Server Configuration");
							}
			});
		}
	}
	
	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.btnlogin:
			boolean isError = false;
			// An empty username marks the username, and the password too if it is empty, then
			// breaks before any request; an empty password alone marks only the password.
			if (TextUtils.isEmpty(txtUserName.getText().toString())) {
				if (TextUtils.isEmpty(txtPassword.getText().toString())) {
					txtUserName.setError(getString(R.string.enter_username));
					txtPassword.setError(getString(R.string.enter_password));
				} else {
					txtUserName.setError(getString(R.string.enter_username));
				}
				break;
			} else {	
				if (TextUtils.isEmpty(txtPassword.getText().toString())) {
					txtPassword.setError(getString(R.string.enter_password));
					break;
				}
			}
			if (!isError) {
				// Same guard as callDoneBtn: a tap while a login task is RUNNING does nothing.
				if (loginAsyncTaskObj != null
						&& loginAsyncTaskObj.getStatus() == AsyncTask.Status.RUNNING) {

				} else {
					loginAsyncTaskObj = new LoginAsyncTask();
					// Only the username is attached to the analytics event.
					HashMap<String, String> myHash = new HashMap<String, String>();			  
					myHash.put("Username", txtUserName.getText().toString());
					FlurryAgent.logEvent(getString(R.string.login_event),myHash);				
					if (NetworkStatus.isConnected())
						loginAsyncTaskObj.execute();
					else
						CustomToast.makeToast(this, CustomToast.ERROR,
								getString(R.string.no_internet));
				     }
			}
			break;

		case R.id.btnSignUp:
			Intent intent = new Intent(LoginActivity.this,
					SignUpActivity.class);
			startActivity(intent);
			break;
		}
	}

	@Override
	protected void onPostCreate(Bundle savedInstanceState) {
		super.onPostCreate(savedInstanceState);
	}

	public class LoginAsyncTask extends AsyncTask<Void, Void, Void> {
		/**
		 * Built with the task instance and made non-cancelable in onPreExecute, so the user cannot
		 * dismiss it while the login call runs.
		 */
		public ProgressDialog pd = new ProgressDialog(LoginActivity.this);

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			pd.setMessage("Connecting To Server");
			pd.show();
			pd.setCancelable(false);
		}

		@Override
		protected Void doInBackground(Void... params) {
			login();
			return null;
		}

		@Override
		protected void onPostExecute(Void result) {
			super.onPostExecute(result);
			pd.dismiss();
			// Sets LoginClickedFrom again after the background work finishes, whatever the login
			// result was.
			Prefs.addKey(LoginActivity.this, "LoginClickedFrom",
					"loginFromStart");
		}
	}

	public interface LoginTaskListener {
		public void onTaskCompleteListener();
	}

	// fetching database name and validating
	private void getDatabse() {
		final String server = getString(R.string.server_address).toString().trim();
		final String server_port = getString(R.string.server_port).toString().trim();
		final String server_address = "http://" + server + ":"
				+ server_port + "/xmlrpc/db";
		final String databaseName = getString(R.string.server_database).toString().trim();
		
		Vector<Object> param = new Vector<Object>();
		try{
		XMLRPCDuplexCall rpccall = new XMLRPCDuplexCall(server_address,"list", param.toArray(), new XMLRPCDuplexCallBack() {
						@Override
						@SuppressLint("InlinedApi")
						public void callFinished(Object result) {
							if (!(result instanceof Exception)) {
								// The result is cast to Object[], and each element's toString is
								// compared with the configured name; the loop stops at the first
								// match.
								String[] dbList = new String[((Object[]) result).length];
								boolean isMatched = false;
								for (int i = 0; i < dbList.length; i++) {
									dbList[i] = ((Object[]) result)[i]
											.toString();
									if (dbList[i].equals(databaseName
											.toString().trim())) {
										isMatched = true;
										break;
									}
								}
								if (isMatched) {
									String port = server_port.toString();
									Prefs.addKey(LoginActivity.this,
											"Port", port);
									Prefs.addKey(LoginActivity.this, "Server", server);
									// The stored address ends in "/xmlrpc/" so that login can
									// append "common" to it.
									String server_address = "http://"
											+ server
											+ ":"
											+ port
											+ "/xmlrpc/";
									
									Prefs.addKey(LoginActivity.this, "ServerAddress",server_address);

									Prefs.addKey(LoginActivity.this,
											"DatabaseName",
											databaseName.toString());

									// When reached from settings, the activity is restarted in a
									// fresh task, and the stored user id, password and login flag
									// are removed, so the user must log in again.
									if (isFromSettings) {
										Intent intentMain = new Intent(
												MobiSalesApp.getAppContext(),
												LoginActivity.class);
										intentMain
												.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK
														| Intent.FLAG_ACTIVITY_CLEAR_TASK);
										startActivity(intentMain);
										Prefs.removeKeys(
												MobiSalesApp.getAppContext(),
												new String[] {	"UserId",	"Password",	"IsUserLoggedIn" });
									}

								} else {
									// With no matching database nothing is stored, and any earlier
									// Prefs values stay in place.
									runOnUiThread(new Runnable() {
														public void run() {
															CustomToast.makeToast(getApplicationContext(),CustomToast.ERROR,"Invalid Database");
															setText();
														}
									});
									return;
								}
							} else {
								runOnUiThread(new Runnable() {
														public void run() {
															CustomToast.makeToast(getApplicationContext(),CustomToast.ERROR,"Invalid IP or Port Address");
															setText();
														}
								});
								return;
							}
						}
			});
			rpccall.call();
			}
			catch(Exception e){
				runOnUiThread(new Runnable() {
								public void run() {
									CustomToast.makeToast(getApplicationContext(),CustomToast.ERROR,"Invalid IP or Port Address");
								}
				});
			}
	}

	private class ConfigAsyncTask extends AsyncTask<Void, Void, Void> {
		/**
		 * Created in onPreExecute rather than as a field initializer.
		 */
		public ProgressDialog pd;

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			pd = new ProgressDialog(LoginActivity.this);
			pd.setMessage("Wait...");
			pd.show();
			pd.setCancelable(false);
		}

		@Override
		protected Void doInBackground(Void... params) {
			getDatabse();
			return null;
		}

		@Override
		protected void onPostExecute(Void result) {
			super.onPostExecute(result);
			// Dismissed once getDatabse returns.
			pd.dismiss();
		}
	}

}
