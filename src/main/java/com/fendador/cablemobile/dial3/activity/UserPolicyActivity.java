/*
 * Shows a web page in a WebViewFragment; the toolbar title and page url come from the base's
 * getPageTitle and getPageUrl, which look for the license extra set by the settings screen.
 */
package com.fendador.cablemobile.dial3.activity;

import android.app.FragmentTransaction;
import android.os.Bundle;
import android.view.MenuItem;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.webkit.WebViewFragment;

import androidx.appcompat.widget.Toolbar;
import androidx.core.content.ContextCompat;

import com.fendador.cablemobile.dial3.R;

import app.phone.AnalyticsTracker;

public class UserPolicyActivity extends BasePermissionActivity {

    /**
     * The url must be assigned before the activity-created step, because that step loads it; it is
     * empty by default.
     */
    public static class PolicyFragment extends WebViewFragment {
        String url = "";

        @Override
        public void onActivityCreated(Bundle savedInstanceState) {
            super.onActivityCreated(savedInstanceState);
            WebView webView = getWebView();
            // A plain WebViewClient keeps link navigation inside this view instead of handing it
            // to a browser.
            webView.setWebViewClient(new WebViewClient());
            webView.loadUrl(this.url);
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_user_policy);
        Toolbar toolbar = (Toolbar) findViewById(R.id.policy_toolbar);
        // Without the license extra, the title is empty.
        toolbar.setTitle(getPageTitle(getIntent()));
        toolbar.setTitleTextColor(ContextCompat.getColor(this, R.color.colorWhite));
        setSupportActionBar(toolbar);
        // A recreated screen gets its fragment back from the saved state: it is given the url
        // again, and no second fragment is added
        PolicyFragment restored = (PolicyFragment) getFragmentManager().findFragmentById(R.id.user_policy_body);
        PolicyFragment fragment = restored != null ? restored : new PolicyFragment();
        // Assigned before the commit; the transaction runs later, so the fragment loads the url
        // that is already set.
        fragment.url = getPageUrl(getIntent());
        if (restored == null) {
            FragmentTransaction transaction = getFragmentManager().beginTransaction();
            transaction.add(R.id.user_policy_body, fragment);
            transaction.commit();
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        int itemId = item.getItemId();
        if (itemId == android.R.id.home) finish();
        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Like the settings screen, this refreshes station data on each resume.
        fetchStationList();
        AnalyticsTracker.resumeSession();
    }
}
