/*
 * Shows the privacy policy page in a WebView and, depending on the host activity, lets the user
 * record agreement or disagreement with it. onViewCreated looks up the views and, only for the two
 * settings activities, calls refreshView, which picks one of three button layouts (or none) from
 * isFromLogAcceptDialog and network availability. Each choice is either written straight to
 * DataStore (the China-specific path) or sent through DataUploadManager, whose complete and failed
 * LiveData signals are observed only while an upload is in flight. The stored result then either
 * redraws the layout or sends the user back. onResume reloads the policy URL each time the
 * fragment resumes.
 */
package com.zennolor.audioconnect.lorvevel.ui.view.settings;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;
import androidx.lifecycle.Observer;

import com.zennolor.audioconnect.R;
import com.zennolor.audioconnect.data.Constants;
import com.zennolor.audioconnect.data.DataStore;
import com.zennolor.audioconnect.manager.DataUploadManager;
import com.zennolor.audioconnect.ui.manager.DownloadingIndicatorManager;
import com.zennolor.audioconnect.ui.view.PrivacyPolicyActivity;
import com.zennolor.audioconnect.util.MyLogger;
import com.zennolor.audioconnect.util.NetworkEnableCheck;

public class PrivacyPolicyFragment extends Fragment implements View.OnClickListener {

    /**
     * Shows the policy URL as a tappable link; a tap opens it in an external app via onClick and
     * gotoWebPage.
     */
    TextView textViewUrl;
    /**
     * Null until the first onResume, so gotoWebPage does nothing before then.
     */
    String showUrl;

    WebView webViewPrivacyPolicy;

    private LinearLayout layoutRadioButton;
    private LinearLayout layoutButtonAgree;
    private LinearLayout layoutButtonOk;
    private RadioButton radioButtonAgree;
    private RadioButton radioButtonDisagree;
    private Button buttonAgree;
    private Button buttonDisagree;
    private Button buttonOk;
    private TextView textViewAnnotation_radio;
    private TextView textViewAnnotation_button;

    DownloadingIndicatorManager indicatorManager;
    DataUploadManager dataUploadManager;
    DataStore dataStore;
    /**
     * Must be set through setIsFromLogAcceptDialog before onViewCreated runs, because refreshView
     * reads it there to choose the button layout.
     */
    boolean isFromLogAcceptDialog = false;
    /**
     * Decides which result handling completeUpload and failedUpload apply; only radioButton and
     * agreeButton layouts start uploads.
     */
    ButtonLayoutType buttonLayoutType = ButtonLayoutType.none;

    /**
     * Mirrors the stored agreement, but agreeDataUpload sets it before the upload finishes;
     * refreshView reads it back from DataStore, which restores it after a failed upload.
     */
    boolean isAgree = false;

    /**
     * Layout shown below the page: radioButton for an open settings screen, agreeButton or
     * okButton when reached from the log-accept dialog, none offline outside that dialog.
     */
    enum ButtonLayoutType{
        radioButton,
        agreeButton,
        okButton,
        none
    }

    public static Fragment getInstance() {
        return new PrivacyPolicyFragment();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                         Bundle savedInstanceState) {
        MyLogger.getInstance().debugLog(10, this.getClass().getSimpleName() + " onCreateView:");
        return inflater.inflate(R.layout.fragment_privacy_policy, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        MyLogger.getInstance().debugLog(10, this.getClass().getSimpleName() + " onViewCreated:");
        super.onViewCreated(view, savedInstanceState);

        Activity activity = getActivity();
        // The custom action bar is set up only in the two settings hosts; PrivacyPolicyActivity
        // keeps its own bar.
        if (activity instanceof SettingsActivity ||
                activity instanceof com.zennolor.audioconnect.gaia.ui.SettingsActivity) {
            ActionBar actionBar =  ((AppCompatActivity)activity).getSupportActionBar();
            actionBar.setDisplayOptions(ActionBar.DISPLAY_SHOW_CUSTOM);
            actionBar.setCustomView(R.xml.custom_actionbar);
            TextView ActionBarTitle = activity.findViewById(R.id.tvTitle);
            ActionBarTitle.setText(R.string.title_privacy_policy);
            ActionBarTitle.setTextSize(18);
            // Converts 4 dp to pixels for the current screen, e.g. 8 px at a density of 2.0.
            actionBar.setElevation(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 4,
                    this.getContext().getResources().getDisplayMetrics()));
            actionBar.setDisplayHomeAsUpEnabled(true);
            actionBar.setHomeButtonEnabled(true);
        }

        // Views are looked up in the activity's hierarchy rather than the fragment's own view, so
        // these IDs must be unique within the host activity.
        textViewUrl = getActivity().findViewById(R.id.textViewUrl);
        textViewUrl.setOnClickListener(this);

        webViewPrivacyPolicy = getActivity().findViewById(R.id.webViewPrivacyPolicy);
        webViewPrivacyPolicy.getSettings().setUseWideViewPort(true);
        webViewPrivacyPolicy.getSettings().setLoadWithOverviewMode(true);
        webViewPrivacyPolicy.getSettings().setBuiltInZoomControls(true);
        webViewPrivacyPolicy.getSettings().setDisplayZoomControls(false);
        // The page is loaded in this WebView; a plain WebViewClient keeps link navigation inside
        // the view instead of handing it to a browser.
        webViewPrivacyPolicy.getSettings().setJavaScriptEnabled(true);
        webViewPrivacyPolicy.setWebViewClient(new WebViewClient());

        layoutRadioButton = getActivity().findViewById(R.id.layout_privacy_radiobutton_fragment);
        layoutButtonAgree = getActivity().findViewById(R.id.layout_privacy_agree_fragment);
        layoutButtonOk = getActivity().findViewById(R.id.layout_privacy_ok_fragment);

        radioButtonAgree = getActivity().findViewById(R.id.radio_privacy_agree);
        radioButtonDisagree = getActivity().findViewById(R.id.radio_privacy_disagree);
        buttonAgree = getActivity().findViewById(R.id.btn_privacy_agree);
        buttonDisagree = getActivity().findViewById(R.id.btn_privacy_disagree);
        buttonOk = getActivity().findViewById(R.id.btn_privacy_ok);
        textViewAnnotation_radio = getActivity().findViewById(R.id.tv_privacy_annotation_fragment_radio);
        textViewAnnotation_button = getActivity().findViewById(R.id.tv_privacy_annotation_fragment_button);

        String annotationText =  getString(R.string.id_00988) + getString(R.string.id_02195);
        textViewAnnotation_radio.setText(annotationText);
        textViewAnnotation_button.setText(annotationText);

        // Created for every host, but dataUploadManager is only created in refreshView, so upload
        // paths exist only under the settings activities.
        dataStore = new DataStore((getActivity()));

        if (getActivity() instanceof SettingsActivity) {
            refreshView();
        } else if(getActivity() instanceof com.zennolor.audioconnect.gaia.ui.SettingsActivity) {
            refreshView();
        } else if (getActivity() instanceof PrivacyPolicyActivity) {
            // Inside PrivacyPolicyActivity the page is read-only: all three button layouts are
            // hidden and refreshView is never called.
            getActivity().findViewById(R.id.layout_privacy_radiobutton_fragment).setVisibility(View.GONE);
            getActivity().findViewById(R.id.layout_privacy_agree_fragment).setVisibility(View.GONE);
            getActivity().findViewById(R.id.layout_privacy_ok_fragment).setVisibility(View.GONE);
        }
    }

    @Override
    public void onStart() {
        MyLogger.getInstance().debugLog(10, this.getClass().getSimpleName() + " onStart:");
        super.onStart();
    }

    @Override
    public void onResume() {
        MyLogger.getInstance().debugLog(10, this.getClass().getSimpleName() + " onResume:");
        super.onResume();

        // Loading here rather than in onViewCreated refreshes the page each time the fragment
        // returns to the foreground.
        int id = R.string.privacy_policy_url;
        showUrl = getString(id);
        textViewUrl.setText(showUrl);
        webViewPrivacyPolicy.loadUrl(showUrl);
    }

    @Override
    public void onPause() {
        MyLogger.getInstance().debugLog(10, this.getClass().getSimpleName() + " onPause:");
        super.onPause();
    }

    @Override
    public void onStop() {
        MyLogger.getInstance().debugLog(10, this.getClass().getSimpleName() + " onStop:");
        super.onStop();
    }

    @Override
    public void onDestroy() {
        MyLogger.getInstance().debugLog(10, this.getClass().getSimpleName() + " onDestroy:");
        super.onDestroy();
    }

    @Override
    public void onClick(View view) {
        // Touches on the whole window are blocked while the click is handled and re-enabled at the
        // end, which keeps a second tap out while the intent is being launched.
        Window window = null;
        Activity activity = getActivity();
        if (activity != null) {
            window = activity.getWindow();
            window.addFlags(WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE);
        }

        if (view.getId() == R.id.textViewUrl) {
            // The dialog is built on every tap but shown only if gotoWebPage finds no app that can
            // open the URL.
            AlertDialog dialog = new AlertDialog.Builder(getActivity(), R.style.AlertDialogStyle)
                    .setMessage(R.string.text_no_browser)
                    .setPositiveButton(R.string.button_ok, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                        }
                    })
                    .setCancelable(false)
                    .create();

            gotoWebPage(dialog);
        }

        if (window != null) {
            window.clearFlags(WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE);
        }
    }

    /**
     * Opens showUrl with ACTION_VIEW; if no installed app handles it, the passed dialog is shown
     * instead.
     */
    public void gotoWebPage(AlertDialog dialog) {
        if (showUrl == null || showUrl.isEmpty()) {
            MyLogger.getInstance().debugLog(40,"gotoWebPage showUrl is empty.");
            return;
        }

        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(showUrl));
        try {
            startActivity(intent);
        } catch (ActivityNotFoundException e) {
            MyLogger.getInstance().debugLog(10,this.getClass().getSimpleName() + "ActivityNotFoundException");
            dialog.show();
        }
    }

    public void webViewReload() {
        MyLogger.getInstance().debugLog(10,this.getClass().getSimpleName() + "webViewReload:");
        webViewPrivacyPolicy.reload();
    }

    public void setIsFromLogAcceptDialog(boolean arguments) {
        MyLogger.getInstance().debugLog(10,this.getClass().getSimpleName() + " setIsFromLogAcceptDialog: arguments was " + arguments);
        isFromLogAcceptDialog = arguments;
    }

    /**
     * Rereads the stored agreement, replaces dataUploadManager with a new instance, then shows
     * exactly one button layout and wires its listeners. Any observers still attached to the
     * previous manager are not moved over, so they must be removed before this runs.
     */
    private void refreshView() {
        MyLogger.getInstance().debugLog(10,this.getClass().getSimpleName() + " refreshView:");

        isAgree = dataStore.isPrivacyPolicyAgreed();
        dataUploadManager = new DataUploadManager(getContext());

        setButtonLayoutType();

        switch (buttonLayoutType) {
            case radioButton:
                layoutRadioButton.setVisibility(View.VISIBLE);
                layoutButtonAgree.setVisibility(View.GONE);
                layoutButtonOk.setVisibility(View.GONE);

                initRadioButton();
                break;

            case agreeButton:
                layoutRadioButton.setVisibility(View.GONE);
                layoutButtonAgree.setVisibility(View.VISIBLE);
                layoutButtonOk.setVisibility(View.GONE);

                initButtonAgree();
                break;

            case okButton:
                layoutRadioButton.setVisibility(View.GONE);
                layoutButtonAgree.setVisibility(View.GONE);
                layoutButtonOk.setVisibility(View.VISIBLE);

                initButtonOk();
                break;

            // Offline outside the log-accept dialog nothing can be chosen; the page is only
            // reloaded.
            case none:
                layoutRadioButton.setVisibility(View.GONE);
                layoutButtonAgree.setVisibility(View.GONE);
                layoutButtonOk.setVisibility(View.GONE);

                webViewReload();
                break;

            default:
                break;
        }
    }

    /**
     * Two inputs give four layouts: from the dialog online gives agreeButton, from the dialog
     * offline gives okButton, not from the dialog online gives radioButton, and not from the
     * dialog offline gives none.
     */
    private void setButtonLayoutType() {
        MyLogger.getInstance().debugLog(10,this.getClass().getSimpleName() + " setButtonLayoutType:");
        MyLogger.getInstance().debugLog(10,this.getClass().getSimpleName() + " setButtonLayoutType: isFromLogAcceptDialog was " + isFromLogAcceptDialog);
        MyLogger.getInstance().debugLog(10,this.getClass().getSimpleName() + " setButtonLayoutType: isEnableNetwork was " + NetworkEnableCheck.isEnableNetwork());
        if (isFromLogAcceptDialog) {
            if (NetworkEnableCheck.isEnableNetwork()) {
                buttonLayoutType = ButtonLayoutType.agreeButton;
            } else {
                buttonLayoutType = ButtonLayoutType.okButton;
            }
        } else {
            if (NetworkEnableCheck.isEnableNetwork()) {
                buttonLayoutType = ButtonLayoutType.radioButton;
            } else {
                buttonLayoutType = ButtonLayoutType.none;
            }
        }
        MyLogger.getInstance().debugLog(10,this.getClass().getSimpleName() + " setButtonLayoutType: buttonLayoutType was " + buttonLayoutType);
    }

    private void initRadioButton() {
        MyLogger.getInstance().debugLog(10,this.getClass().getSimpleName() + " initRadioButton:");

        // setChecked does not fire the OnClickListeners set below, so restoring the stored state
        // never starts an upload.
        if (isAgree) {
            radioButtonAgree.setChecked(true);
        } else {
            radioButtonDisagree.setChecked(true);
        }

        radioButtonAgree.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                MyLogger.getInstance().debugLog(10,"PrivacyPolicyFragmentZui radioButtonAgree onClick:");
                // Tapping the option that is already in effect does nothing; only a change is
                // stored or uploaded.
                if (isAgree) {
                    // do nothing
                } else {
                    // On the China-specific path the choice is only stored locally, with isRefresh
                    // true so the radio layout stays on screen.
                    if (Constants.isSupportForChinaSpecific(getContext())) {
                        setDataStoreOnly(true, true);
                    } else {
                        agreeDataUpload(true);
                    }
                }
            }
        });

        radioButtonDisagree.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                MyLogger.getInstance().debugLog(10,"PrivacyPolicyFragmentZui radioButtonDisagree onClick:");
                if (isAgree) {
                    if (Constants.isSupportForChinaSpecific(getContext())) {
                        setDataStoreOnly(false, true);
                    } else {
                        agreeDataUpload(false);
                    }
                } else {
                    // do nothing
                }
            }
        });
    }

    private void initButtonAgree() {
        MyLogger.getInstance().debugLog(10,this.getClass().getSimpleName() + " initButtonAgree:");

        buttonAgree.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                MyLogger.getInstance().debugLog(10,"PrivacyPolicyFragmentZui buttonDisagree onClick:");
                // If the user has already agreed, the agree button just leaves the screen;
                // otherwise agreement is stored locally or uploaded, and either way the screen
                // closes once it is saved.
                if (isAgree) {
                    if (getActivity() != null) {
                        getActivity().onBackPressed();
                    }
                } else {
                    if (Constants.isSupportForChinaSpecific(getContext())) {
                        setDataStoreOnly(true, false);
                    } else {
                        agreeDataUpload(true);
                    }
                }
            }
        });

        buttonDisagree.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                MyLogger.getInstance().debugLog(10,"PrivacyPolicyFragmentZui buttonDisagree onClick:");
                // Disagreeing only does work when agreement is currently stored; otherwise it just
                // leaves the screen.
                if (isAgree) {
                    if (Constants.isSupportForChinaSpecific(getContext())) {
                        setDataStoreOnly(false, false);
                    } else {
                        agreeDataUpload(false);
                    }
                } else {
                    if (getActivity() != null) {
                        getActivity().onBackPressed();
                    }
                }
            }
        });
    }

    private void initButtonOk() {
        MyLogger.getInstance().debugLog(10,this.getClass().getSimpleName() + " initButtonOk:");

        // Offline from the log-accept dialog nothing can be uploaded, so OK simply leaves the
        // screen.
        buttonOk.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                MyLogger.getInstance().debugLog(10,"PrivacyPolicyFragmentZui buttonOk onClick:");
                if (getActivity() != null) {
                    getActivity().onBackPressed();
                }
            }
        });

    }

    /**
     * The null check prevents a second progress dialog while one is open; dismissIndicator clears
     * the field so the next upload can show a new one.
     */
    private void showIndicator() {
        MyLogger.getInstance().debugLog(10,this.getClass().getSimpleName() + " showIndicator:");

        if (indicatorManager == null) {
            if (getActivity() != null) {
                indicatorManager = new DownloadingIndicatorManager();
                indicatorManager.showDownloadingDialog(getActivity(), R.string.id_00700);
            } else {
                MyLogger.getInstance().debugLog(10,this.getClass().getSimpleName() + " showIndicator: Activity was null");
            }
        } else {
            MyLogger.getInstance().debugLog(10,this.getClass().getSimpleName() + " showIndicator: indicatorManager was not null");
        }
    }

    private void dismissIndicator() {
        MyLogger.getInstance().debugLog(10,this.getClass().getSimpleName() + " dismissIndicator:");

        if (indicatorManager != null) {
            indicatorManager.closeDownloadingDialog();
            indicatorManager = null;
        } else {
            MyLogger.getInstance().debugLog(10,this.getClass().getSimpleName() + " dismissIndicator: indicatorManager was null");
        }
    }

    /**
     * Sets isAgree first so completeUpload stores the right value, then registers observers and
     * shows progress before the upload starts, so its result signal is not missed.
     */
    private void agreeDataUpload(boolean arguments) {
        MyLogger.getInstance().debugLog(10,this.getClass().getSimpleName() + " agreeDataUpload:");
        isAgree = arguments;
        setUploadResultObserver();
        showIndicator();
        dataUploadManager.startPrivacyPolicyAgreeDataUpload(isAgree);
    }

    // Stores the choice locally without uploading; isRefresh keeps the screen open instead of going back.
    private void setDataStoreOnly(boolean arguments, boolean isRefresh) {
        MyLogger.getInstance().debugLog(10,this.getClass().getSimpleName() + " setDataStoreOnly:");
        isAgree = arguments;
        dataStore.setPrivacyPolicyAgree(arguments);

        if (isRefresh) {
            // Disagreeing from the radio layout also withdraws log agreement, but only if such a
            // key is already stored; agreeing leaves it unchanged.
            if (!arguments && dataStore.hasLogAgreedKey()) {
                dataStore.setLogAgreed(false);
            }
            refreshView();
        } else {
            // From the agree-button layout, log agreement always follows the policy choice.
            dataStore.setLogAgreed(arguments);
            if (getActivity() != null) {
                getActivity().onBackPressed();
            }
        }
    }

    /**
     * Runs when the upload reports success; null or false values are ignored. Observers are
     * removed before refreshView because refreshView replaces dataUploadManager, and removal on
     * the new instance would miss these registrations.
     */
    private Observer<Boolean> completeUpload = new Observer<Boolean>() {
        @Override
        public void onChanged(Boolean aBoolean) {
            if (aBoolean != null && aBoolean) {
                MyLogger.getInstance().debugLog(10,"PrivacyPolicyFragmentZui completeUpload:");
                removeUploadResultObserver();
                dismissIndicator();

                MyLogger.getInstance().debugLog(10,"PrivacyPolicyFragmentZui completeUpload: buttonLayoutType was " + buttonLayoutType);
                MyLogger.getInstance().debugLog(10,"PrivacyPolicyFragmentZui completeUpload: isAgree was " + isAgree);
                switch (buttonLayoutType) {
                    // Mirrors the local radio path: store the choice, withdraw log agreement on
                    // disagree if a key exists, and redraw.
                    case radioButton:
                        dataStore.setPrivacyPolicyAgree(isAgree);
                        if (!isAgree && dataStore.hasLogAgreedKey()) {
                            dataStore.setLogAgreed(false);
                        }
                        refreshView();
                        break;

                    // Both policy and log agreement take the uploaded value, then the screen
                    // closes.
                    case agreeButton:
                        dataStore.setPrivacyPolicyAgree(isAgree);
                        dataStore.setLogAgreed(isAgree);
                        if (getActivity() != null) {
                            getActivity().onBackPressed();
                        }
                        break;

                    default:
                        break;
                }
            }
        }
    };

    /**
     * On failure nothing is stored; refreshView rereads DataStore, so isAgree and the checked
     * radio button return to the last saved choice.
     */
    private Observer<Boolean> failedUpload = new Observer<Boolean>() {
        @Override
        public void onChanged(Boolean aBoolean) {
            if (aBoolean != null && aBoolean) {
                MyLogger.getInstance().debugLog(10,"PrivacyPolicyFragmentZui failedUpload:");
                removeUploadResultObserver();
                dismissIndicator();
                switch (buttonLayoutType) {
                    case radioButton:
                    case agreeButton:
                        webViewPrivacyPolicy.reload();
                        refreshView();
                        break;

                    default:
                        break;
                }
            }
        }
    };

    /**
     * Bound to this fragment's lifecycle, so signals are delivered only while it is at least
     * started and the observers are dropped when it is destroyed.
     */
    private void setUploadResultObserver() {
        MyLogger.getInstance().debugLog(10,this.getClass().getSimpleName() + " setUploadResultObserver:");
        dataUploadManager.getCompleteLogUpload().observe(this, completeUpload);
        dataUploadManager.getFailedLogUpload().observe(this, failedUpload);
    }

    /**
     * Uses the current dataUploadManager, so it must run before refreshView replaces that
     * instance.
     */
    private void removeUploadResultObserver() {
        MyLogger.getInstance().debugLog(10,this.getClass().getSimpleName() + " removeUploadResultObserver:");
        dataUploadManager.getCompleteLogUpload().removeObserver(completeUpload);
        dataUploadManager.getFailedLogUpload().removeObserver(failedUpload);
    }
}
