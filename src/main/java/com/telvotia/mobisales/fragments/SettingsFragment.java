/*
 * Settings screen with three rows: two let the user pick a file whose path is saved as the offers
 * or price list PDF location, and the third opens LoginActivity with the "fromActivity" extra set.
 * setPath starts the picker with a request code for each type, and onActivityResult uses that code
 * to choose the preference key for the returned path.
 */
package com.telvotia.mobisales.fragments;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;

import com.telvotia.mobisales.R;
import com.telvotia.mobisales.activities.LoginActivity;
import com.telvotia.mobisales.activities.MainFragmentActivity;
import com.telvotia.mobisales.app.MobiSalesApp;
import com.telvotia.mobisales.uitility.Prefs;

public class SettingsFragment extends Fragment implements View.OnClickListener {
    private View mView;
    private RelativeLayout mLayerPriceListPdf;
    private RelativeLayout mLayerOffersPdf;
    private RelativeLayout mLayerConfiguration;
    /**
     * Request codes that tell the two picker results apart in onActivityResult.
     */
    private static int OFFERS_RESULT_CODE = 1;
    private static int PRICE_RESULT_CODE = 2;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        mView = inflater.inflate(R.layout.settings, container, false);
        mLayerPriceListPdf = (RelativeLayout) mView.findViewById(R.id.layerPriceListPdf);
        mLayerOffersPdf = (RelativeLayout) mView.findViewById(R.id.layerOffersPdf);
        mLayerConfiguration = (RelativeLayout) mView.findViewById(R.id.layerConfiguration);
        mLayerPriceListPdf.setOnClickListener(this);
        mLayerOffersPdf.setOnClickListener(this);
        mLayerConfiguration.setOnClickListener(this);
        return mView;
    }

    @Override
    public void onResume() {
        super.onResume();
        ((MainFragmentActivity) getActivity()).changeTitle(getString(R.string.title_settings), "", "");
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.layerPriceListPdf:
                setPath("price");
                break;
            case R.id.layerOffersPdf:
                setPath("offers");
                break;
            case R.id.layerConfiguration:
                Intent intent = new Intent(MobiSalesApp.getAppContext(), LoginActivity.class);
                intent.putExtra("fromActivity", true);
                startActivity(intent);
                break;
            default:
                break;
        }
    }

    /**
     * Deletes the three stored sign-in values in a single Prefs call.
     */
    public void removeKeys() {
        Prefs.removeKeys(MobiSalesApp.getAppContext(), new String[]{
                "UserId", "Password", "IsUserLoggedIn"
        });
    }

    // This method set file path
    public void setPath(String type) {
        Intent xmlIntent = new Intent(Intent.ACTION_GET_CONTENT);
        xmlIntent.setType("file/*");
        if (type.equalsIgnoreCase("offers"))
            startActivityForResult(xmlIntent, OFFERS_RESULT_CODE);
        else
            startActivityForResult(xmlIntent, PRICE_RESULT_CODE);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // A cancelled pick changes nothing.
        if (resultCode == Activity.RESULT_OK) {
            // Any request code other than the offers one is treated as the price list.
            if (requestCode == OFFERS_RESULT_CODE) {
                String path = data.getDataString().replace("file://", "");
                Prefs.addKey(getActivity(), "OffersPdfUri", path);
            } else {
                String path = data.getDataString().replace("file://", "");
                Prefs.addKey(getActivity(), "PricePdfUri", path);
            }
        }
    }
}
