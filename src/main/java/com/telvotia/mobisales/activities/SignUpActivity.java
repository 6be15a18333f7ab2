/*
 * Collects a user name, password, password confirmation, email and contact number, checks them on
 * submit, and creates a user account on the server over XML-RPC. A click runs onClick, which marks
 * each bad field with an error. Only when every check passes and the network is up does it log an
 * analytics event and start SignUpAsyncTask. That task shows a non-cancelable progress dialog and
 * runs signUp on a background thread, which builds the request from the current field values and
 * hands the reply to a callback. The callback dismisses the dialog and, on the UI thread, either
 * closes the activity after a success toast or shows an error and refreshes the field errors
 * through setText.
 */
package com.telvotia.mobisales.activities;

import android.app.ProgressDialog;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.StrictMode;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;

import com.telvotia.mobisales.R;
import com.telvotia.mobisales.uitility.CustomToast;
import com.telvotia.mobisales.uitility.NetworkStatus;
import com.telvotia.mobisales.uitility.Prefs;
import com.telvotia.mobisales.xmlrpc.XMLRPCDuplexCall;
import com.telvotia.mobisales.xmlrpc.XMLRPCDuplexCallBack;
import com.flurry.android.FlurryAgent;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Vector;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class SignUpActivity extends BaseActivity implements View.OnClickListener {

    private Button submit;
    private EditText txtPassword;
    private EditText txtUserName;
    private EditText txtEmail;
    private EditText txtConfirmPassword;
    private EditText txtContact;
    /**
     * Kept across clicks so that a second submit while a sign-up task is RUNNING starts nothing.
     */
    SignUpAsyncTask signUpAsyncTaskObj;
    /**
     * Holds the most recent sign-up request built by signUp.
     */
    private XMLRPCDuplexCall rpccall;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.signup);
        // Lifts the StrictMode checks for the main thread, so disk or network work done there is
        // not flagged or penalised.
        StrictMode.ThreadPolicy policy = new StrictMode.ThreadPolicy.Builder().permitAll().build();
        StrictMode.setThreadPolicy(policy);
        submit = (Button) findViewById(R.id.btnSubmit);
        txtUserName = (EditText) findViewById(R.id.edtTxtUserName);
        txtPassword = (EditText) findViewById(R.id.edtTxtPassword);
        txtEmail = (EditText) findViewById(R.id.edtTxtEmail);
        txtContact = (EditText) findViewById(R.id.edtTxtContact);
        txtConfirmPassword = (EditText) findViewById(R.id.edtTxtConfirmPassword);

        submit.setOnClickListener(this);
    }

    @Override
    protected void onStart() {
        /*
         * Param 1 - Flurry API KEY
         */
        FlurryAgent.setCaptureUncaughtExceptions(true);
        // Paired with onEndSession in onStop; the start and end calls must stay balanced across
        // the activity's visible period.
        FlurryAgent.onStartSession(this, "YOUR_FLURRY_API_KEY");
        super.onStart();
    }

    @Override
    protected void onStop() {
        FlurryAgent.onEndSession(this);
        super.onStop();
    }

    @Override
    public void onClick(View view) {
        // Collects the outcome of every check; the later checks still run after an earlier one
        // fails, so several bad fields can be marked in one click.
        boolean isError = false;

        // With an empty user name, the email error is set here only when the password is also
        // empty. For example, name "", password "abc" and email "" marks only the user name, and
        // the format check further down skips an empty email.
        if (TextUtils.isEmpty(txtUserName.getText().toString())) {
            txtUserName.setError(getString(R.string.enter_username));

            if (TextUtils.isEmpty(txtPassword.getText().toString())) {

                if (TextUtils.isEmpty(txtEmail.getText().toString())) {

                    txtEmail.setError(getString(R.string.enter_email));
                }
                txtPassword.setError(getString(R.string.enter_password));
                isError = true;
            } else {
                txtUserName.setError(getString(R.string.enter_username));
                isError = true;
            }

        } else if (TextUtils.isEmpty(txtPassword.getText().toString())) {
            txtPassword.setError(getString(R.string.enter_password));
            isError = true;

        } else if (TextUtils.isEmpty(txtEmail.getText().toString())) {
            txtEmail.setError(getString(R.string.enter_email));
            isError = true;

        }

        // The contact number is checked on its own, whatever happened in the chain above.
        if (TextUtils.isEmpty(txtContact.getText().toString())) {
            txtContact.setError(getString(R.string.enter_contact_number));
            isError = true;
        }

        // The format is checked only for a non-empty email; isValidMail sets its own error text.
        if (!TextUtils.isEmpty(txtEmail.getText().toString())) {
            if (!isValidMail(txtEmail.getText().toString())) {
                isError = true;
            }
        }

        // A mismatch clears the confirmation field before marking it, so the user must retype it;
        // an empty password with an empty confirmation passes this check.
        if (!txtConfirmPassword.getText().toString().equals(txtPassword.getText().toString())) {
            txtConfirmPassword.setText("");

            txtConfirmPassword.setError("password and confirm password do not match");
            isError = true;
        }
        if (!isError) {
            // A fresh task is created for each attempt because an AsyncTask can be executed only
            // once; the status test drops clicks while one is still running.
            if (signUpAsyncTaskObj == null || signUpAsyncTaskObj.getStatus() != AsyncTask.Status.RUNNING) {
                signUpAsyncTaskObj = new SignUpAsyncTask();
                if (NetworkStatus.isConnected()) {
                    // The analytics event carries the user name, email and contact, but not the
                    // password.
                    HashMap<String, String> SignUpEvent = new HashMap<String, String>();
                    SignUpEvent.put("Username", txtUserName.getText().toString());
                    SignUpEvent.put("Email", txtEmail.getText().toString());
                    SignUpEvent.put("Contact", txtContact.getText().toString());
                    FlurryAgent.logEvent(getString(R.string.signup_event), SignUpEvent);
                    signUpAsyncTaskObj.execute();
                } else {
                    CustomToast.makeToast(this,
                            CustomToast.ERROR,
                            getString(R.string.no_internet));
                }
            }
        }
    }


    private boolean isValidMail(String email) {
        final String EMAIL_STRING = "^[_A-Za-z0-9-\\+]+(\\.[_A-Za-z0-9-]+)*@[A-Za-z0-9-]+(\\.[A-Za-z0-9]+)*(\\.[A-Za-z]{2,})$";

        Pattern p = Pattern.compile(EMAIL_STRING);
        Matcher m = p.matcher(email);
        boolean check = m.matches();

        if (!check) {
            txtEmail.setError(getString(R.string.invalid_email));
        }
        return check;
    }

    /**
     * Runs after a failed sign-up to re-apply the standard "enter" messages. It acts only on
     * fields that are empty and already carry an error, so fields that were never marked stay
     * unmarked.
     */
    private void setText() {

        if (TextUtils.isEmpty(txtPassword.getText().toString()) && txtPassword.getError() != null) {
            txtPassword.setError(getString(R.string.enter_password));
        }

        if (TextUtils.isEmpty(txtUserName.getText().toString()) && txtUserName.getError() != null) {
            txtUserName.setError(getString(R.string.enter_username));
        }

        if (TextUtils.isEmpty(txtEmail.getText().toString()) && txtEmail.getError() != null) {
            txtEmail.setError(getString(R.string.enter_email));
        }
    }

    /**
     * Runs signUp off the UI thread; the dialog it owns is dismissed by signUp's callback or catch
     * block, not by onPostExecute.
     */
    public class SignUpAsyncTask extends AsyncTask<Void, Void, Void> {
        public ProgressDialog pd = new ProgressDialog(SignUpActivity.this);

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            pd.setMessage("Connecting To Server");
            pd.show();
            // Not cancelable, so the dialog stays up until signUp dismisses it.
            pd.setCancelable(false);
        }

        @Override
        protected Void doInBackground(Void... arg0) {
            // signUp reads the EditText contents from this background thread.
            signUp(pd);
            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            super.onPostExecute(result);
        }
    }


    /**
     * Sends an XML-RPC "execute" call to the address stored under "ServerAddress" with "object"
     * appended; the outcome comes back through the callback, not through a return value.
     */
    public void signUp(final ProgressDialog pd) {
        String address = Prefs.getKey(this, "ServerAddress") + "object";


        // Field values for the new user record: name and login both come from the trimmed user
        // name, while password, email and contact are sent untrimmed.
        HashMap<String, Object> params = new HashMap<String, Object>();
        params.put("name", txtUserName.getText().toString().trim());
        params.put("login", txtUserName.getText().toString().trim());
        params.put("password", txtPassword.getText().toString());
        params.put("company_id", 1);
        params.put("lang", "en_US");
        params.put("email", txtEmail.getText().toString());
        params.put("x_contact", txtContact.getText().toString());
        params.put("sel_groups_7_27_8", "7");
        // Positional arguments for execute: the database name, the number 1, an admin password,
        // the model "res.users", the method "create" and the field map. The order matters to the
        // server.
        Vector<Object> params1 = new Vector<Object>();
        params1.add(Prefs.getKey(this, "DatabaseName"));
        params1.add(1);
        params1.add("YOUR_ADMIN_PASSWORD");
        params1.add("res.users");
        params1.add("create");
        params1.add(params);
        try {
            rpccall = new XMLRPCDuplexCall(address, "execute", params1.toArray(), new XMLRPCDuplexCallBack() {

                @Override
                public void callFinished(final Object result) {
                    // Dismissed first so that the dialog closes on both outcomes.
                    pd.dismiss();
                    // A failure arrives as an Exception object in result rather than being thrown.
                    if (result instanceof Exception) {
                        Exception exception = (Exception) result;
                        final String msg = exception.getMessage();
                        HashMap<String, String> SignUpFailureEvent = new HashMap<String, String>();
                        Date d = new Date();
                        // The failure date is written as day, abbreviated month and four-digit
                        // year in the default locale.
                        SimpleDateFormat sdf = new SimpleDateFormat("dd-MMM-yyyy");
                        SignUpFailureEvent.put("Username", txtUserName.getText().toString());
                        SignUpFailureEvent.put("Date", sdf.format(d));
                        SignUpFailureEvent.put("Failure Reason", msg);
                        FlurryAgent.logEvent(getString(R.string.signup_failure_event), SignUpFailureEvent);
                        // Toasts and view errors are posted to the UI thread because this callback
                        // is not assumed to run there.
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                // Only this exact server message, compared ignoring case, maps to
                                // the user-already-exists toast; any other text gets the generic
                                // error.
                                if ("You can not have two users with the same login".equalsIgnoreCase(msg)) {
                                    CustomToast.makeToast(getApplicationContext(), CustomToast.ERROR, getString(R.string.user_already_exists));

                                } else {
                                    CustomToast.makeToast(getApplicationContext(), CustomToast.ERROR, getString(R.string.error_in_signup));

                                }
                                setText();
                            }
                        });

                    } else {
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                CustomToast.makeToast(getApplicationContext(), CustomToast.SUCCSESS, getString(R.string.signup_success));
                                // Closes the sign-up screen once the account is created.
                                finish();

                            }
                        });
                    }
                }
            });
            // Set before call() so that it applies to this request.
            rpccall.waitToComplete = true;
            rpccall.call();
        } catch (Exception e) {
            e.printStackTrace();
            pd.dismiss();
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    CustomToast.makeToast(getApplicationContext(), CustomToast.ERROR, getString(R.string.error_in_signup));
                }
            });
        }
    }
}
