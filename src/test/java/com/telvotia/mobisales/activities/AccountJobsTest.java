/*
 * Drives the account screens against the shared ERP server and checks what they leave behind:
 * preferences, the next started activity, toasts, field errors and server records. Tests that need
 * server settings or a signed-in user store them first. One test stops the server and starts it
 * again.
 */
package com.telvotia.mobisales.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.widget.EditText;

import com.telvotia.mobisales.AppTestCase;
import com.telvotia.mobisales.R;
import com.telvotia.mobisales.managers.CustomerManager;
import com.telvotia.mobisales.uitility.Prefs;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.Map;

/** Server check, log in, sign up, log out. */
public class AccountJobsTest extends AppTestCase {

    private static void type(android.app.Activity activity, int id, String text) {
        ((EditText) activity.findViewById(id)).setText(text);
    }

    /**
     * getError returns the error the screen set on the field, or null when none is shown.
     */
    private static CharSequence error(android.app.Activity activity, int id) {
        return ((EditText) activity.findViewById(id)).getError();
    }

    private static void fillSignUp(SignUpActivity signUp, String userName, String password, String confirmPassword,
            String email, String contact) {
        type(signUp, R.id.edtTxtUserName, userName);
        type(signUp, R.id.edtTxtPassword, password);
        type(signUp, R.id.edtTxtConfirmPassword, confirmPassword);
        type(signUp, R.id.edtTxtEmail, email);
        type(signUp, R.id.edtTxtContact, contact);
    }

    @Test
    public void loginScreenFindsTheConfiguredDatabase() throws Exception {
        launch(LoginActivity.class, new Intent());
        // Launching the login screen alone stores these settings; no button is pressed.
        assertEquals("http://127.0.0.1:8069/xmlrpc/", Prefs.getKey(app(), "ServerAddress"));
        assertEquals("8069", Prefs.getKey(app(), "Port"));
        assertEquals("127.0.0.1", Prefs.getKey(app(), "Server"));
        assertEquals("mobisales", Prefs.getKey(app(), "DatabaseName"));

        // The settings are cleared so the second launch must look the server up again, and the
        // server is stopped so that lookup fails.
        Prefs.clear(app());
        server.stop();
        try {
            launch(LoginActivity.class, new Intent());
            assertEquals("Invalid IP or Port Address", toastText());
            assertEquals("", Prefs.getKey(app(), "ServerAddress"));
        } finally {
            // server must be set to null, because startServer only starts one while the field is
            // null. This runs even when an assertion fails, so later tests still have a server.
            server = null;
            startServer();
        }
    }

    @Test
    public void salesUserLogsIn() throws Exception {
        LoginActivity login = launch(LoginActivity.class, new Intent());
        type(login, R.id.edtTxtUserName, "sales");
        type(login, R.id.edtTxtPassword, "sales123");
        login.findViewById(R.id.btnlogin).performClick();
        settle();
        // Home being started, together with the stored id, password, name and flag, shows the
        // login went through for the sales user.
        assertEquals(HomeActivity.class.getName(), nextStarted(login).getComponent().getClassName());
        assertEquals(2, Prefs.getKey_int(app(), "UserId"));
        assertEquals("sales123", Prefs.getKey(app(), "Password"));
        assertEquals("sales", Prefs.getKey(app(), "Name"));
        assertTrue(Prefs.getKey_boolean(app(), "IsUserLoggedIn"));
        assertEquals(4, CustomerManager.getInstance().getCustomersList().size());
    }

    @Test
    public void loginRefusesWrongPasswordAndEmptyFields() throws Exception {
        LoginActivity login = launch(LoginActivity.class, new Intent());
        login.findViewById(R.id.btnlogin).performClick();
        // Empty fields are checked on the click itself, before any task runs, so no settle is
        // needed.
        assertEquals(login.getString(R.string.enter_username), error(login, R.id.edtTxtUserName));
        assertEquals(login.getString(R.string.enter_password), error(login, R.id.edtTxtPassword));

        type(login, R.id.edtTxtUserName, "sales");
        type(login, R.id.edtTxtPassword, "wrong");
        login.findViewById(R.id.btnlogin).performClick();
        settle();
        // The expected toast text ends with a space, and the comparison needs it exactly.
        assertEquals("Invalid Username or Password ", toastText());
        // A failed login starts nothing and leaves the user signed out.
        assertNull(nextStarted(login));
        assertFalse(Prefs.getKey_boolean(app(), "IsUserLoggedIn"));
    }

    @Test
    public void newUserSignsUpOnceOnly() throws Exception {
        storeServerSettings();
        // The login is unique to this run because the server is shared by the tests of this JVM
        // and may already hold earlier users.
        String login = "rep" + System.nanoTime();
        for (int attempt = 0; attempt < 2; attempt++) {
            SignUpActivity signUp = launch(SignUpActivity.class, new Intent());
            fillSignUp(signUp, login, "secret1", "secret1", "rep@example.com", "9876543210");
            signUp.findViewById(R.id.btnSubmit).performClick();
            settle();
            // The first submit creates the user and closes the screen. The second, with the same
            // login, must be refused and leave the screen open.
            if (attempt == 0) {
                assertEquals(signUp.getString(R.string.signup_success), toastText());
                assertTrue(signUp.isFinishing());
            } else {
                assertEquals(signUp.getString(R.string.user_already_exists), toastText());
                assertFalse(signUp.isFinishing());
            }
        }
        // Counting on the server shows the refused attempt wrote nothing: there is exactly one
        // record with this login, carrying the given email.
        int created = 0;
        for (Map<String, Object> user : server.records("res.users")) {
            if (login.equals(user.get("login"))) {
                created++;
                assertEquals("rep@example.com", user.get("email"));
            }
        }
        assertEquals(1, created);
    }

    @Test
    public void signUpChecksItsFields() throws Exception {
        storeServerSettings();
        SignUpActivity signUp = launch(SignUpActivity.class, new Intent());
        // Submitting an empty form sets an error on each required field at once.
        signUp.findViewById(R.id.btnSubmit).performClick();
        assertEquals(signUp.getString(R.string.enter_username), error(signUp, R.id.edtTxtUserName));
        assertEquals(signUp.getString(R.string.enter_password), error(signUp, R.id.edtTxtPassword));
        assertEquals(signUp.getString(R.string.enter_email), error(signUp, R.id.edtTxtEmail));
        assertEquals(signUp.getString(R.string.enter_contact_number), error(signUp, R.id.edtTxtContact));

        // Second pass: a malformed email and a mismatched confirmation, each of which must block
        // the submit.
        fillSignUp(signUp, "someone", "secret1", "other", "not-an-email", "9876543210");
        signUp.findViewById(R.id.btnSubmit).performClick();
        settle();
        assertEquals(signUp.getString(R.string.invalid_email), error(signUp, R.id.edtTxtEmail));
        // This message is literal text, not a string resource like the others.
        assertEquals("password and confirm password do not match", error(signUp, R.id.edtTxtConfirmPassword));
        assertFalse(signUp.isFinishing());
    }

    @Test
    public void logOutForgetsTheUser() throws Exception {
        signIn();
        HomeActivity home = launch(HomeActivity.class, new Intent());
        home.findViewById(R.id.btnLogOut).performClick();
        // Log out asks first, and only the dialog's positive button signs out.
        AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        settle();
        assertEquals(LoginActivity.class.getName(), nextStarted(home).getComponent().getClassName());
        // The user's id, password and logged-in flag must be removed, not just emptied, so
        // contains is checked.
        assertFalse(Prefs.get(app()).contains("UserId"));
        assertFalse(Prefs.get(app()).contains("Password"));
        assertFalse(Prefs.get(app()).contains("IsUserLoggedIn"));
        assertTrue(home.isFinishing());
    }
}
