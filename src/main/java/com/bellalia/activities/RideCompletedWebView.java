/*
 * Shows an invoice, given as HTML inside the Extras parcel, in a JavaScript-enabled web view; any
 * back action moves to HomeActivity with the stored FleetInfo.
 */
package com.bellalia.activities;

import android.os.Bundle;
import android.view.View;
import android.webkit.WebView;

import com.bellalia.HomeActivity;
import com.bellalia.R;
import com.bellalia.appdata.Dependencies;
import com.bellalia.model.Extras;
import com.bellalia.model.FleetInfo;
import com.bellalia.structure.BaseActivity;
import com.bellalia.utility.Transition;
import com.bellalia.utility.Utils;

public class RideCompletedWebView extends BaseActivity implements View.OnClickListener {

    private final int iBack = R.id.rlBack;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_ride_completed_web_view);

        WebView webViewInvoice = (WebView) findViewById(R.id.webViewInvoice);
        webViewInvoice.getSettings().setJavaScriptEnabled(true);

        Extras extras = getIntent().getExtras().getParcelable(Extras.class.getName());
        // The HTML is loaded from a string with a null base URL, so relative links in it have no
        // real page to resolve against.
        webViewInvoice.loadDataWithBaseURL(null, extras.getInvoice_html(), "text/html", "utf-8", null);

        Utils.setOnClickListener(this, findViewById(iBack));
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case iBack:
                performBackAction();
                break;
        }
    }

    private void performBackAction() {
        Bundle backpack = new Bundle();
        // FleetInfo comes from Dependencies rather than from this screen's intent, so the home
        // screen receives the stored profile.
        backpack.putParcelable(FleetInfo.class.getName(), Dependencies.getFleetInfo(this));
        Transition.transit(this, HomeActivity.class, true, backpack);
    }

    @Override
    public void onBackPressed() {
        performBackAction();
    }
}
