/*
 * Screen that shows license information in a WebView loaded from a URL string resource.
 * onCreateView only inflates the layout. onResume does the real work each time the screen comes
 * back: it sets a custom action bar title when hosted by SettingsActivity, then configures and
 * loads the WebView, so the page is loaded again on every resume. The other lifecycle methods only
 * log.
 */
package com.zennolor.audioconnect.lorvevel.ui.view.settings;

import android.os.Bundle;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;

import com.zennolor.audioconnect.R;
import com.zennolor.audioconnect.lorvevel.data.DeviceMmi;
import com.zennolor.audioconnect.util.MyLogger;

/**
 * ライセンスフラグメントクラス
 */
public class LicenceFragment extends Fragment {
    private DeviceMmi deviceMmi; // デバイス制御用オブジェクト

    /**
     * Returns a new fragment on each call, with no arguments attached.
     */
    public static Fragment getInstance() {
        return new LicenceFragment();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        MyLogger.getInstance().debugLog(10, getClass().getSimpleName() + " onCreateView:");
        View view = inflater.inflate(R.layout.fragment_licence, container, false);

        return view;
    }

    @Override
    public void onStart() {
        MyLogger.getInstance().debugLog(10, getClass().getSimpleName() + " onStart:");
        super.onStart();
    }

    @Override
    public void onResume() {
        MyLogger.getInstance().debugLog(10, getClass().getSimpleName() + " onResume:");
        super.onResume();

        // The hosting activity must be an AppCompatActivity, or this cast throws.
        AppCompatActivity appCompatActivity = (AppCompatActivity)getActivity();
        ActionBar actionBar = appCompatActivity.getSupportActionBar();
        if (appCompatActivity instanceof SettingsActivity) {
            actionBar.setDisplayOptions(ActionBar.DISPLAY_SHOW_CUSTOM);
            actionBar.setCustomView(R.xml.custom_actionbar);
            // The title view comes from the custom action bar layout set just above, so it must be
            // looked up after setCustomView.
            TextView actionBarTitle = appCompatActivity.findViewById(R.id.tvTitle);
            actionBarTitle.setText(R.string.title_license_info);

            // setTextSize(float) takes scaled pixels, so the title is 18sp.
            actionBarTitle.setTextSize(18);

            // Converts 4dp to pixels for the current screen; at density 2.0 the elevation is 8px.
            actionBar.setElevation(TypedValue.applyDimension(
                    TypedValue.COMPLEX_UNIT_DIP,
                    4,
                    getContext().getResources().getDisplayMetrics()));

            actionBar.setDisplayHomeAsUpEnabled(true);
            actionBar.setHomeButtonEnabled(true);
        }

        // Found through the activity, which works because the fragment's view is attached to the
        // activity by the time onResume runs.
        WebView webView = getActivity().findViewById(R.id.id_licence_webview);
        // A wide viewport with overview mode fits the page to the screen width, and built-in zoom
        // allows pinch zooming with the on-screen zoom buttons hidden.
        webView.getSettings().setUseWideViewPort(true);
        webView.getSettings().setLoadWithOverviewMode(true);
        webView.getSettings().setBuiltInZoomControls(true);
        webView.getSettings().setDisplayZoomControls(false);
        webView.loadUrl(getString(R.string.url_license_info));
    }

    @Override
    public void onPause() {
        MyLogger.getInstance().debugLog(10, getClass().getSimpleName() + " onPause:");
        super.onPause();
    }

    @Override
    public void onStop() {
        MyLogger.getInstance().debugLog(10, getClass().getSimpleName() + " onStop:");
        super.onStop();
    }

    @Override
    public void onDestroy() {
        MyLogger.getInstance().debugLog(10, getClass().getSimpleName() + " onDestroy:");
        super.onDestroy();
    }

}
