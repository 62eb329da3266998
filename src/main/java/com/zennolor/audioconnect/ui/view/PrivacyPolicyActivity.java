/*
 * Shows the privacy policy in a fragment and asks the user to agree or disagree to log upload,
 * with the layout chosen by network availability when the screen is created. With a network, a
 * choice is either saved locally only (when Constants.isSupportForChinaSpecific is true) or
 * uploaded through DataUploadManager. Observers on the upload's completion and failure results
 * then save the choice or fall back to the offline layout. The isClick and isAgree fields carry
 * state from the button taps to those callbacks. Every successful path ends in moveToNextView,
 * which passes control to StartupViewManager.
 */
package com.zennolor.audioconnect.ui.view;

import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;
import androidx.lifecycle.Observer;

import com.zennolor.audioconnect.R;
import com.zennolor.audioconnect.lorvevel.ui.view.settings.PrivacyPolicyFragment;
import com.zennolor.audioconnect.data.Constants;
import com.zennolor.audioconnect.data.DataStore;
import com.zennolor.audioconnect.manager.DataUploadManager;
import com.zennolor.audioconnect.ui.manager.BaseActivity;
import com.zennolor.audioconnect.ui.manager.DownloadingIndicatorManager;
import com.zennolor.audioconnect.ui.manager.StartupViewManager;
import com.zennolor.audioconnect.util.MyLogger;
import com.zennolor.audioconnect.util.NetworkEnableCheck;

import java.util.List;

/**
 * The back button is swallowed, so the screen is left only through moveToNextView.
 */
public class PrivacyPolicyActivity extends BaseActivity {

    DataUploadManager dataUploadManager;
    /**
     * Non-null exactly while the progress dialog is showing; showIndicator and dismissIndicator
     * use null as their flag.
     */
    DownloadingIndicatorManager indicatorManager;
    private Button buttonOk;
    private Button buttonAgree;
    private Button buttonDisagree;
    private TextView textViewAnnotation;
    private DataStore dataStore;
    /**
     * Set on the first tap so repeated taps of any button on the current layout do nothing; each
     * layout setup resets it to false, which re-arms the OK button after a failed upload.
     */
    private boolean isClick;
    /**
     * Holds the tapped choice until the upload observer fires later, because the observer reads
     * the field rather than an argument.
     */
    private boolean isAgree = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        MyLogger.getInstance().debugLog(10, getClass().getSimpleName() + " onCreate:");
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_privacy_policy);
        ActionBar actionBar = getSupportActionBar();
        FragmentManager fm = getSupportFragmentManager();
        FragmentTransaction ft = fm.beginTransaction();
        // The fragment added here is what reloadWebView later looks for as the first fragment.
        ft.replace(R.id.fragmentPrivacyPolicyContainer, new PrivacyPolicyFragment());
        ft.commit();
        actionBar.setDisplayHomeAsUpEnabled(false);
        actionBar.setDisplayOptions(ActionBar.DISPLAY_SHOW_CUSTOM);
        actionBar.setCustomView(R.xml.custom_actionbar);
        // The title view is looked up after the custom action bar view is set, so it can be found
        // by id.
        TextView myActionbar = findViewById(R.id.tvTitle);
        myActionbar.setText(R.string.title_privacy_policy);
        myActionbar.setTextColor(getResources().getColor(R.color.AccentTechnicsColor));
        buttonOk = findViewById(R.id.buttonOk);
        buttonAgree = findViewById(R.id.btn_privacy_agree);
        buttonDisagree = findViewById(R.id.btn_privacy_disagree);
        textViewAnnotation = findViewById(R.id.tv_privacy_annotation);
        // The two strings are joined with no separator between them.
        String textAnnotation = getString(R.string.id_00988) + getString(R.string.id_02195);
        textViewAnnotation.setText(textAnnotation);
        dataStore = new DataStore(this);
        dataUploadManager = new DataUploadManager(this);

        // Network state is checked once, at creation; only a failed upload switches layouts
        // afterwards.
        if (NetworkEnableCheck.isEnableNetwork()) {
            networkEnableLayout();
        } else {
            networkDisableLayout();
        }
    }

    /**
     * Not calling super keeps the activity from finishing on back.
     */
    @Override
    public void onBackPressed() {
        // The back button is ignored on this screen.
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

    /**
     * When the network is available, this layout is visible.
     * User selects whether to agree to the log upload.
     */
    private void networkEnableLayout() {
        MyLogger.getInstance().debugLog(10, getClass().getSimpleName() + " networkEnableView:");
        View viewAgree = findViewById(R.id.layout_privacy_agree);
        viewAgree.setVisibility(View.VISIBLE);
        View viewOk = findViewById(R.id.layout_privacy_ok);
        viewOk.setVisibility(View.GONE);

        // Resetting here lets the agree and disagree buttons accept one tap each time this layout
        // is set up.
        isClick = false;
        buttonAgree.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (!isClick) {
                    MyLogger.getInstance().debugLog(10, "PrivacyPolicyActivity onclick: buttonAgree");
                    isClick = true;
                    // The same check decides both buttons: local save only, or upload and then
                    // save on success.
                    if (Constants.isSupportForChinaSpecific(getApplicationContext())) {
                        setDataStoreOnly(true);
                    } else {
                        agreeDataUpload(true);
                    }
                }
            }
        });


        buttonDisagree.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (!isClick) {
                    MyLogger.getInstance().debugLog(10, "PrivacyPolicyActivity onclick: buttonDisagree");
                    isClick = true;
                    if (Constants.isSupportForChinaSpecific(getApplicationContext())) {
                        setDataStoreOnly(false);
                    } else {
                        agreeDataUpload(false);
                    }
                }
            }
        });
    }

    /**
     * When the network is not available, this layout is visible.
     * User can not select whether to agree to the log upload.
     */
    private void networkDisableLayout() {
        MyLogger.getInstance().debugLog(10, getClass().getSimpleName() + " networkDisableView:");
        View viewAgree = findViewById(R.id.layout_privacy_agree);
        viewAgree.setVisibility(View.GONE);
        View viewOk = findViewById(R.id.layout_privacy_ok);
        viewOk.setVisibility(View.VISIBLE);

        isClick = false;
        buttonOk.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (!isClick) {
                    MyLogger.getInstance().debugLog(10, "PrivacyPolicyActivity onclick: buttonOk");
                    isClick = true;
                    // A choice already stored is kept; disagree values are written only when no
                    // privacy key exists yet.
                    if (!dataStore.hasPrivacyPolicyAgreeKey()){
                        dataStore.setPrivacyPolicyAgree(false);
                        dataStore.setLogAgreed(false);
                    }
                    moveToNextView();
                }
            }
        });
    }

    /**
     * Reloads the WebView of the fragment.
     * Does nothing if the fragment is not a PrivacyPolicyFragment.
     */
    private void reloadWebView() {
        MyLogger.getInstance().debugLog(10, getClass().getSimpleName() + " reloadWebView:");
        FragmentManager fm = getSupportFragmentManager();
        List<Fragment> flist = fm.getFragments();
        // Only the first fragment is checked; any other fragment in that position means no reload
        // and just a log line.
        if (flist.size() > 0 && flist.get(0) instanceof PrivacyPolicyFragment) {
            ((PrivacyPolicyFragment) flist.get(0)).webViewReload();
        } else {
            MyLogger.getInstance().debugLog(10, getClass().getSimpleName() + " reloadWebView: fragment was not PrivacyPolicyFragment");
        }
    }

    /**
     * Starts the agreement data upload based on the user's choice.
     *
     * @param isAgree true=Agree false=Disagree
     */
    private void agreeDataUpload(boolean isAgree) {
        MyLogger.getInstance().debugLog(10, getClass().getSimpleName() + " agreeDataUpload: arguments was " + isAgree);
        this.isAgree = isAgree;
        // Observers are attached before the upload is started, and the dialog is shown after the
        // start call.
        setObserver();
        dataUploadManager.startPrivacyPolicyAgreeDataUpload(isAgree);
        showIndicator();
    }

    /**
     * Saves the user's choice locally without uploading.
     * @param isAgree true=Agree false=Disagree
     */
    private void setDataStoreOnly(boolean isAgree) {
        MyLogger.getInstance().debugLog(10, getClass().getSimpleName() + " setDataStoreOnly:");
        this.isAgree = isAgree;
        // Storing the choice here is immediate, with no network step.
        dataStore.setPrivacyPolicyAgree(isAgree);
        // Agreeing keeps a stored log-agree value of true and deletes the key when it is false;
        // disagreeing writes false only if a log-agree key exists. For example, agree with
        // log-agree false leaves no key, and disagree with no key leaves the key absent.
        if (isAgree) {
            if (!dataStore.isLogAgreed()) {
                dataStore.deleteLogAgreeKey();
            }
        } else {
            if (dataStore.hasLogAgreedKey()) {
                dataStore.setLogAgreed(false);
            }
        }
        moveToNextView();
    }

    /**
     * Set the observer to receive the success or failure of the upload.
     */
    private void setObserver() {
        MyLogger.getInstance().debugLog(10, getClass().getSimpleName() + " setObserver:");

        // Both observers are bound to this activity's lifecycle, and only a non-null true value is
        // acted on.
        dataUploadManager.getCompleteLogUpload().observe(this, new Observer<Boolean>() {
            @Override
            public void onChanged(Boolean aBoolean) {
                if (aBoolean != null && aBoolean) {
                    MyLogger.getInstance().debugLog(10, "PrivacyPolicyActivity completeLogUpload:");
                    // Observers are removed first so a later true value cannot run the save and
                    // navigation a second time.
                    removeObserver();
                    dismissIndicator();
                    // The choice is stored only after the upload reports completion, using the
                    // value kept in isAgree.
                    dataStore.setPrivacyPolicyAgree(isAgree);
                    MyLogger.getInstance().debugLog(10, "PrivacyPolicyActivity completeLogUpload: isAgree was " + isAgree);
                    if (isAgree) {
                        if (!dataStore.isLogAgreed()) {
                            dataStore.deleteLogAgreeKey();
                        }
                    } else {
                        if (dataStore.hasLogAgreedKey()) {
                            dataStore.setLogAgreed(false);
                        }
                    }
                    moveToNextView();
                }
            }
        });

        // On failure nothing is stored; the user continues through the offline layout's OK button
        // instead.
        dataUploadManager.getFailedLogUpload().observe(this, new Observer<Boolean>() {
            @Override
            public void onChanged(Boolean aBoolean) {
                if (aBoolean != null && aBoolean) {
                    removeObserver();
                    dismissIndicator();
                    // Upload failed: reload the page and switch to the offline layout.
                    reloadWebView();
                    // This hides the agree buttons, shows OK and resets isClick, so the OK path
                    // stores false only if no key exists.
                    networkDisableLayout();
                }
            }
        });
    }

    /**
     * Remove the observers of the upload result.
     */
    private void removeObserver() {
        MyLogger.getInstance().debugLog(10, getClass().getSimpleName() + " removeObserver:");
        // Removes every observer this activity owns on each result, including both added in
        // setObserver.
        dataUploadManager.getCompleteLogUpload().removeObservers(this);
        dataUploadManager.getFailedLogUpload().removeObservers(this);
    }

    /**
     * Displays the download indicator dialog
     */
    private void showIndicator() {
        MyLogger.getInstance().debugLog(10, getClass().getSimpleName() + " showIndicator:");
        // A second call while the dialog is up does not open another dialog.
        if (indicatorManager == null) {
            indicatorManager = new DownloadingIndicatorManager();
            indicatorManager.showDownloadingDialog(this, R.string.id_00700);
        } else {
            MyLogger.getInstance().debugLog(10, getClass().getSimpleName() + " showIndicator: indicatorManager was not null");
        }
    }

    /**
     * Closes the download indicator dialog
     */
    private void dismissIndicator() {
        MyLogger.getInstance().debugLog(10, getClass().getSimpleName() + " dismissIndicator:");
        if (indicatorManager != null) {
            indicatorManager.closeDownloadingDialog();
            // Cleared so a later showIndicator call can open a new dialog.
            indicatorManager = null;
        } else {
            MyLogger.getInstance().debugLog(10, getClass().getSimpleName() + " dismissIndicator: indicatorManager was null");
        }
    }

    /**
     * Move to next view.
     */
    private void moveToNextView() {
        MyLogger.getInstance().debugLog(10, getClass().getSimpleName() + " moveToNextView:");
        StartupViewManager startupViewManager = new StartupViewManager();
        // The push-launch flag is taken from this activity's intent as a boolean extra, defaulting
        // to false.
        startupViewManager.SetLaunchByFwPushFlag(getIntent().getBooleanExtra("LaunchByFwPush",false));
        startupViewManager.showNextViewFromPrivacyPolicy(this);
    }

}
