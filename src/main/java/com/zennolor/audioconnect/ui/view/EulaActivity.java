package com.zennolor.audioconnect.ui.view;

import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.zennolor.audioconnect.R;
import com.zennolor.audioconnect.data.DataStore;
import com.zennolor.audioconnect.lorvevel.ui.view.settings.LicenceFragment;
import com.zennolor.audioconnect.manager.DataUploadManager;
import com.zennolor.audioconnect.ui.manager.LogEulaParentActivity;
import com.zennolor.audioconnect.ui.manager.StartupViewManager;
import com.zennolor.audioconnect.util.MyLogger;

/**
 * Shows the terms of use (EULA) on first start, and again when the EULA version rises. Back
 * presses are swallowed, so the start-up goes on only after Agree.
 */
public class EulaActivity extends LogEulaParentActivity {

    private DataStore dataStore;
    private Button buttonAgree;
    /**
     * Guards Agree against a double tap, so the agreement is stored and uploaded once.
     */
    private boolean isClick = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        MyLogger.getInstance().debugLog(10, getClass().getSimpleName() + " onCreate:");
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_eula);
        ActionBar actionBar = getSupportActionBar();
        FragmentManager fm = getSupportFragmentManager();
        FragmentTransaction ft = fm.beginTransaction();
        // The terms page is the licence page of the settings, shown in this screen's container.
        ft.replace(R.id.fragmentEulaContainer, LicenceFragment.getInstance());
        ft.commit();
        actionBar.setDisplayHomeAsUpEnabled(false);
        actionBar.setDisplayOptions(ActionBar.DISPLAY_SHOW_CUSTOM);
        actionBar.setCustomView(R.xml.custom_actionbar);
        TextView myActionbar = findViewById(R.id.tvTitle);
        myActionbar.setText(R.string.title_eula);
        myActionbar.setTextColor(getResources().getColor(R.color.AccentTechnicsColor));
        dataStore = new DataStore(this);

        buttonAgree = findViewById(R.id.btn_eula_agree);
        buttonAgree.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (isClick) {
                    return;
                }
                isClick = true;
                MyLogger.getInstance().debugLog(10, "EulaActivity onclick: buttonAgree");
                // The version is stored first: a failed upload is retried by SplashActivity only
                // while the stored version equals the current one.
                dataStore.setEulaAgreed(true);
                new DataUploadManager(EulaActivity.this).startEulaAgreeDataUpload();
                moveToNextView();
            }
        });
    }

    /**
     * Intentionally empty, so the user cannot leave without agreeing.
     */
    @Override
    public void onBackPressed() {
        // The back button is ignored on this screen.
    }

    @Override
    public void onResume() {
        MyLogger.getInstance().debugLog(10, getClass().getSimpleName() + " onResume:");
        super.onResume();
    }

    @Override
    public void onDestroy() {
        MyLogger.getInstance().debugLog(10, getClass().getSimpleName() + " onDestroy:");
        super.onDestroy();
    }

    /**
     * Move to next view.
     */
    private void moveToNextView() {
        MyLogger.getInstance().debugLog(10, getClass().getSimpleName() + " moveToNextView:");
        StartupViewManager startupViewManager = new StartupViewManager();
        startupViewManager.SetLaunchByFwPushFlag(getIntent().getBooleanExtra("LaunchByFwPush", false));
        startupViewManager.showNextViewFromEula(this);
    }
}
