/*
 * Base activity that can ask the user to allow log upload and stores the answer in DataStore.
 * Agreeing sets the log-agreed flag to true and disagreeing sets it to false.
 */
package com.zennolor.audioconnect.ui.manager;

import android.content.DialogInterface;
import android.os.Bundle;

import androidx.appcompat.app.AlertDialog;

import com.zennolor.audioconnect.R;
import com.zennolor.audioconnect.data.DataStore;

public class LogEulaParentActivity extends BaseActivity {

    /**
     * Built at field initialization with this activity as the context, before onCreate runs.
     */
    private DataStore dataStore = new DataStore(this);

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    private void logAgreeDialog() {

        // Not cancelable, so the dialog closes only through one of the two buttons and an answer
        // is always recorded.
        new AlertDialog.Builder(this, R.style.AlertDialogStyle)
                .setTitle(R.string.title_request_to_customers)
                .setMessage(R.string.label_log_upload)
                .setPositiveButton(R.string.button_agree, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dataStore.setLogAgreed(true);
                    }
                })
                .setNegativeButton(R.string.button_disagree, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dataStore.setLogAgreed(false);
                    }
                })
                .setCancelable(false)
                .show();
    }

}
