/*
 * Runs the app from its launch intent the way Android would, one activity at a time. Each screen
 * is launched and settled, and the start it records picks the next screen. The loop stops when a
 * screen starts nothing, and then the last screen's visible text and the latest toast are printed.
 */
package com.telvotia.mobisales;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import com.telvotia.mobisales.activities.SplashActivity;

import org.junit.Test;
import org.robolectric.Robolectric;

/**
 * The README's start: launches the app as Android does from its launcher (MobiSalesApp, then
 * SplashActivity), follows each activity it starts while its tasks finish, and prints the screen
 * it reaches. With -Duser=... -Dpassword=... it also signs in on the login screen. Run only on
 * request (-Dtest=Launch); the ERP server stand-in runs in-process.
 */
public class Launch extends AppTestCase {

    @Test
    public void start() throws Exception {
        Activity screen = launch(SplashActivity.class, new Intent(Intent.ACTION_MAIN));
        for (Intent next; (next = nextStarted(screen)) != null; ) {
            screen = launch(Class.forName(next.getComponent().getClassName()).asSubclass(Activity.class), next);
            // Signs in only when a user is given and the screen has the login button. The
            // submitted login then records the next start for the loop to follow.
            if (System.getProperty("user") != null && screen.findViewById(R.id.btnlogin) != null) {
                ((EditText) screen.findViewById(R.id.edtTxtUserName)).setText(System.getProperty("user"));
                ((EditText) screen.findViewById(R.id.edtTxtPassword)).setText(System.getProperty("password"));
                screen.findViewById(R.id.btnlogin).performClick();
                settle();
            }
        }
        System.out.println("== " + screen.getClass().getSimpleName());
        print(screen.getWindow().getDecorView());
        if (toastText() != null) System.out.println("toast: " + toastText());
    }

    private static void print(View view) {
        // A hidden view hides its whole subtree, since its children are skipped too.
        if (view.getVisibility() != View.VISIBLE) return;
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            System.out.println("  " + ((TextView) view).getText());
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) print(((ViewGroup) view).getChildAt(i));
        }
    }
}
