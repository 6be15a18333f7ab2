/*
 * Checks the Settings, Price List, Offers and About Us screens and the offline cache under
 * Robolectric. PDF paths reach the app through a simulated file picker: pickFile clicks a settings
 * row, reads the GET_CONTENT intent that was started and returns a file Uri through receiveResult,
 * and the tests then read the paths back through Prefs. Opening a PDF is checked through the next
 * ACTION_VIEW intent started. Cached lists are written, damaged or read through Global's list
 * files to see what the screens show from them.
 */
package com.telvotia.mobisales.fragments;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ExpandableListAdapter;
import android.widget.ExpandableListView;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import com.telvotia.mobisales.AppTestCase;
import com.telvotia.mobisales.R;
import com.telvotia.mobisales.activities.AboutUs;
import com.telvotia.mobisales.activities.HomeActivity;
import com.telvotia.mobisales.activities.LoginActivity;
import com.telvotia.mobisales.activities.MainFragmentActivity;
import com.telvotia.mobisales.activities.SplashActivity;
import com.telvotia.mobisales.entities.ProductEntity;
import com.telvotia.mobisales.uitility.Global;
import com.telvotia.mobisales.uitility.Prefs;

import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

/** Settings, price list, offers, about us, offline data. */
public class SettingsOffersJobsTest extends AppTestCase {

    /**
     * The toast expected, line break included, when no path is stored for the PDF a button opens.
     */
    private static final String NOT_SET = "Path not set\nPlease go to settings to configure path";

    private static File pdf(String name) throws Exception {
        // Makes an empty file in the app's files directory. Only its path and Uri matter, since no
        // test reads its content.
        File file = new File(app().getFilesDir(), name);
        new FileOutputStream(file).close();
        return file;
    }

    private static void assertViews(Activity a, File file) {
        Intent view = nextStarted(a);
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals(Uri.fromFile(file), view.getData());
        assertEquals("application/pdf", view.getType());
    }

    /** Picks a file as the picker returns it: a file:// Uri in the result's data. */
    private static void pickFile(MainFragmentActivity a, int layer, File file) {
        screen(a).findViewById(layer).performClick();
        Intent picker = nextStarted(a);
        assertEquals(Intent.ACTION_GET_CONTENT, picker.getAction());
        assertEquals("file/*", picker.getType());
        // receiveResult delivers the result to the activity the way the picker would, with the
        // file's Uri as data.
        shadowOf(a).receiveResult(picker, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(file)));
    }

    @Test
    public void settingsStoresPickedPdfPathsAndConfigurationSignsOut() throws Exception {
        signIn();
        File price = pdf("price.pdf"), offers = pdf("offers.pdf");
        MainFragmentActivity a = openFromHome(R.id.btnSettings);
        pickFile(a, R.id.layerPriceListPdf, price);
        pickFile(a, R.id.layerOffersPdf, offers);
        // The stored values are plain file paths, taken from the Uri's path, not the Uri string
        // itself.
        assertEquals(price.getPath(), Prefs.getKey(app(), "PricePdfUri"));
        assertEquals(offers.getPath(), Prefs.getKey(app(), "OffersPdfUri"));

        screen(a).findViewById(R.id.layerConfiguration).performClick();
        Intent config = nextStarted(a);
        // Configuration starts an intent flagged fromActivity. Launching LoginActivity with that
        // intent must sign the user out and start LoginActivity again, and the stored server
        // address then reads loopback port 8069, where ErpServer.main listens by default.
        assertTrue(config.getBooleanExtra("fromActivity", false));
        LoginActivity login = launch(LoginActivity.class, config);
        assertEquals(LoginActivity.class.getName(), nextStarted(login).getComponent().getClassName());
        assertFalse(Prefs.getKey_boolean(app(), "IsUserLoggedIn"));
        assertEquals("http://127.0.0.1:8069/xmlrpc/", Prefs.getKey(app(), "ServerAddress"));
    }

    @Test
    public void priceListOpensTheStoredPdfFromHomeAndItsScreen() throws Exception {
        signIn();
        File price = pdf("price.pdf");
        Prefs.addKey(app(), "PricePdfUri", price.getPath());
        HomeActivity home = launch(HomeActivity.class, new Intent());
        // The Price List button on Home and the price list screen must both open the same stored
        // path.
        home.findViewById(R.id.btnPriceList).performClick();
        assertViews(home, price);

        assertViews(openFragment("priceListFragment"), price);
    }

    @Test
    public void offersListsCachedOffersByCategoryAndOpensTheOffersPdf() throws Exception {
        signIn();
        // No product of the stand-in is an offer: the cached offer list is empty.
        View root = screen(openFragment("offersFragment"));
        assertEquals("Showing 0 of 0", text(root, R.id.txtShowing));
        Spinner spinner = (Spinner) root.findViewById(R.id.spnNewOrder);
        // The category spinner has three entries, with Beverages second, even while no offer
        // exists, so its entries do not come from the offer list.
        assertEquals(3, spinner.getCount());
        assertEquals("Beverages", spinner.getItemAtPosition(1));

        List<ProductEntity> offers = new ArrayList<>();
        // Products 1 and 4 from the cached product list become offers of 2 free for every 10
        // ordered. They are saved as the offers cache, which the newly opened fragment reads.
        for (ProductEntity p : (List<ProductEntity>) Global.readList(Global.LIST_PRODUCT)) {
            if (p.id == 1 || p.id == 4) {
                p.isOfferEnabled = true;
                p.offerOrderedQuantity = 10;
                p.offerFreeQuantity = 2;
                offers.add(p);
            }
        }
        Global.writeList(Global.LIST_OFFERS, offers);
        File offersPdf = pdf("offers.pdf");
        Prefs.addKey(app(), "OffersPdfUri", offersPdf.getPath());
        MainFragmentActivity a = openFragment("offersFragment");
        root = screen(a);
        assertEquals("Showing 2 of 2", text(root, R.id.txtShowing));
        spinner = (Spinner) root.findViewById(R.id.spnNewOrder);
        // Position 2 keeps one of the two offers, and "Showing 1 of 2" counts what is shown
        // against the total. The offer text gives the free quantity, the ordered quantity and the
        // product name, in that order.
        spinner.setSelection(2);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("Showing 1 of 2", text(root, R.id.txtShowing));
        ListView list = (ListView) root.findViewById(R.id.newOrderListView);
        assertEquals("2 kg free on buy of 10kg Potato Chips 100g",
                text(list.getAdapter().getView(0, null, list), R.id.txtOffer));

        View pdfButton = a.findViewById(R.id.btnOpenPdf);
        assertEquals(View.VISIBLE, pdfButton.getVisibility());
        pdfButton.performClick();
        assertViews(a, offersPdf);

        // Mode 0 overwrites the offers file. Bytes that are not a saved list must leave the screen
        // at 0 of 0 rather than keep it from opening.
        try (FileOutputStream out = app().openFileOutput(Global.LIST_OFFERS, 0)) {
            out.write("cut short".getBytes()); // a cached list that cannot be read
        }
        assertEquals("Showing 0 of 0", text(screen(openFragment("offersFragment")), R.id.txtShowing));
    }

    @Test
    public void aboutUsTypesTheDescriptionAndContactOpensTheUrl() throws Exception {
        AboutUs about = openFromHome(R.id.btnAboutUs);
        TextView description = (TextView) about.findViewById(R.id.txtDescription);
        // The description is typed out over time. Just after opening it holds fewer than 100
        // characters, and after ten seconds of main-looper time it holds the whole text.
        assertTrue(description.getText().length() < 100);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(10));
        assertTrue(description.getText().toString().startsWith("MobiSales lets"));
        assertTrue(description.getText().toString().endsWith("offers PDFs."));

        ((ViewGroup) description.getParent()).getChildAt(1).performClick();
        // The contact view is the description's next sibling, and its intent opens the url string.
        // The test fetches that address and expects HTTP 200, so a server must answer there, as
        // ErpServer does for any path outside /xmlrpc/.
        Intent contact = nextStarted(about);
        assertEquals(Intent.ACTION_VIEW, contact.getAction());
        assertEquals(Uri.parse(about.getString(R.string.url)), contact.getData());
        HttpURLConnection page = (HttpURLConnection) new URL(contact.getDataString()).openConnection();
        assertEquals(200, page.getResponseCode());
    }

    @Test
    public void offlineScreensShowWhatTheLastOnlineRunCached() throws Exception {
        signIn();
        createOrder(3, 0);
        // Counts the Orders rows while online, after placing one more order, so that the offline
        // count has something to match.
        int online = ((ListView) screen(openFromHome(R.id.btnOrders))
                .findViewById(R.id.newOrderListView)).getAdapter().getCount();
        assertTrue(online > 0);

        // With the network off, Splash must still route to Home. Customers, New Order and Orders
        // must show what the online run stored: 4 customers, 5 products in 2 categories, and the
        // same number of orders.
        setOnline(false);
        SplashActivity splash = launch(SplashActivity.class, new Intent());
        assertEquals(HomeActivity.class.getName(), nextStarted(splash).getComponent().getClassName());
        View customers = screen(openFromHome(R.id.btnCustomers));
        assertEquals("Showing 4 of 4", text(customers, R.id.txtShowing));
        ExpandableListAdapter products = ((ExpandableListView) screen(openFromHome(R.id.btnNewOrder))
                .findViewById(R.id.productsListView)).getExpandableListAdapter();
        assertEquals(2, products.getGroupCount());
        assertEquals(5, products.getChildrenCount(0) + products.getChildrenCount(1));
        View orders = screen(openFromHome(R.id.btnOrders));
        assertEquals(online, ((ListView) orders.findViewById(R.id.newOrderListView)).getAdapter().getCount());
    }

    @Test
    public void cachedListIsReadOnlyUnderItsOwnName() throws Exception {
        // Lists are kept by name. Saving LIST_PRODUCT_CATEGORY must not make anything readable
        // under LIST_PRODUCT, which this test never writes, so readList gives null.
        Global.writeList(Global.LIST_PRODUCT_CATEGORY, new ArrayList<ProductEntity>());
        assertNull(Global.readList(Global.LIST_PRODUCT));
    }

    @Test
    public void missingPdfSaysPathNotSetAndCancelledPickKeepsPath() throws Exception {
        signIn();
        HomeActivity home = launch(HomeActivity.class, new Intent());
        home.findViewById(R.id.btnPriceList).performClick();
        // No price list path is stored, so both entry points toast instead of starting a viewer.
        // ShadowToast.reset() clears Home's toast so that the second check sees the fragment's
        // own.
        assertEquals(NOT_SET, toastText());
        assertNull(nextStarted(home));
        ShadowToast.reset();
        MainFragmentActivity a = openFragment("priceListFragment");
        assertEquals(NOT_SET, toastText());
        assertNull(nextStarted(a));

        a = openFragment("settingsFragment");
        Prefs.addKey(app(), "PricePdfUri", "/kept.pdf");
        screen(a).findViewById(R.id.layerPriceListPdf).performClick();
        // A cancelled pick returns RESULT_CANCELED with no data, and the path set before the click
        // must survive it.
        shadowOf(a).receiveResult(nextStarted(a), Activity.RESULT_CANCELED, null);
        assertEquals("/kept.pdf", Prefs.getKey(app(), "PricePdfUri"));
    }
}
