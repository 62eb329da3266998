/*
 * Shows the notices for one model code and acts on the one the user taps. TRAN_ID (default 1) and
 * MODEL_CD come from the launching intent, and InformationListManager supplies the items, which
 * InformationListAdapter draws. A tap picks its action by the item's acquisition source. Source 0
 * opens the item's URL through the manager. Source 1 maps the notice id to an app action: firmware
 * update, find me, app update or voice guidance. The item is then marked read both on itself and
 * through the manager, and the list is redrawn. When TRAN_ID is 1, the screen closes if the
 * manager then counts exactly one notice.
 */
package com.zennolor.audioconnect.ui.view;

import android.bluetooth.BluetoothDevice;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;

import com.zennolor.audioconnect.R;
import com.zennolor.audioconnect.manager.InformationListManager;
import com.zennolor.audioconnect.ui.manager.BaseActivity;
import com.zennolor.audioconnect.util.MyLogger;

import java.util.ArrayList;
import java.util.Objects;

/**
 * Information list screen
 */
public class InformationListActivity extends BaseActivity {

    /** model code passed from the previous screen. */
    private String modelCd;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_information_list);
        ActionBar actionBar = getSupportActionBar();
        // Only the custom view is shown, so the screen title comes from the tvTitle text set
        // below, not from the activity label.
        actionBar.setDisplayOptions(ActionBar.DISPLAY_SHOW_CUSTOM);
        actionBar.setCustomView(R.xml.custom_actionbar);

        TextView customTitle = findViewById(R.id.tvTitle);
        customTitle.setText(R.string.info_list_title);
        customTitle.setTextColor(getResources().getColor(R.color.TitleTextColorInformationList));
        actionBar.setElevation(0);

        // TranId
        Intent intent = getIntent();
        Objects.requireNonNull(InformationListManager.getInstance());
        Objects.requireNonNull(InformationListManager.getInstance());
        // A missing TRAN_ID falls back to 1. That is the value that lets a tap close the screen,
        // and in the adapter it hides the unread badges, which only TRAN_ID 2 shows.
        int tranId = intent.getIntExtra("TRAN_ID", 1);
        // Model code
        Intent modelCdIntent = getIntent();
        Objects.requireNonNull(InformationListManager.getInstance());
        // Kept in a field because the click listener needs it to mark notices read and to count
        // them. It is null when the extra is absent.
        modelCd = modelCdIntent.getStringExtra("MODEL_CD");
        final ListView listView1 = findViewById(R.id.notice_list_view);
        // The same tranId goes to the adapter, so badge display follows the transition that opened
        // this screen.
        ArrayList<InformationListItem> informationListItems = InformationListManager.getInstance().getNoticeList(this, tranId, modelCd);
        // Set adapter
        final InformationListAdapter ila = new InformationListAdapter(this, R.layout.view_notice_list_item, informationListItems, tranId);
        listView1.setAdapter(ila);
        // List Tap Listener
        listView1.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                MyLogger.getInstance().
                        debugLog(10, getClass().getSimpleName() + " onItemClick Tap No." + position);
                ListView listView = (ListView) parent;
                // The returned item is the object the adapter holds, so setReadFlag below changes
                // what the adapter draws after notifyDataSetChanged.
                InformationListItem item = (InformationListItem) listView.getItemAtPosition(position);
                int infoAcqSrc = item.getInfoAcqSrc();
                int noticeId = item.getNoticeId();
                String noticeTitle = item.getNoticeTitle();
                String infoUrl = item.getInfoUrl();
                // Generate contents from the acquired information
                Objects.requireNonNull(InformationListManager.getInstance());
                // A server notice is marked read only when showInformationFromServer returns true,
                // so a failed open leaves it unread.
                if (infoAcqSrc == 0) {
                    MyLogger.getInstance().debugLog(10,
                            getClass().getSimpleName() + " onItemClick Server title = " + noticeTitle + " infoUrl = " + infoUrl);
                    if (InformationListManager.getInstance().showInformationFromServer(getBaseActivity(), infoUrl)) {
                        Objects.requireNonNull(InformationListManager.getInstance());
                        item.setReadFlag(1);
                        InformationListManager.getInstance().setNoticeRead(modelCd, infoAcqSrc, noticeId);
                    }
                } else {
                    Objects.requireNonNull(InformationListManager.getInstance());
                    if (infoAcqSrc == 1) {
                        MyLogger.getInstance().debugLog(10,
                                getClass().getSimpleName() + " onItemClick App title = " + noticeTitle + " infoUrl = " + infoUrl);
                        // When valueOf yields null for an id, the item gets no action and is not
                        // marked read.
                        InformationListManager.NoticeIdFromApp noticeIdFromApp = InformationListManager.NoticeIdFromApp.valueOf(noticeId);
                        if (noticeIdFromApp != null) {
                            switch (noticeIdFromApp) {
                                case FW_UPDATE:
                                    /* FW update begins */
                                    InformationListManager.getInstance().showFwUpdate(getBaseActivity());
                                    break;
                                case FIND_ME:
                                    InformationListManager.getInstance().showFindMe(modelCd, noticeId, true, getBaseActivity());
                                    // Only the find-me item is removed from the adapter after its
                                    // action, so it leaves the list. Items for the other actions
                                    // stay and only change their read flag.
                                    ila.remove(item);
                                    break;
                                case APP_UPDATE:
                                    InformationListManager.getInstance().showAppUpdate(getBaseActivity());
                                    break;
                                case VOICE_GUIDANCE:
                                    InformationListManager.getInstance().showVoiceAssistUpdate(getBaseActivity());
                                    break;
                                default:
                                    break;
                            }
                            Objects.requireNonNull(InformationListManager.getInstance());
                            // Every mapped id, including one that falls to the default branch, is
                            // marked read after its action.
                            item.setReadFlag(1);
                            InformationListManager.getInstance().setNoticeRead(modelCd, infoAcqSrc, noticeId);
                        }
                    }
                }
                // Redraws the rows so that a new read flag or a removed find-me item shows at
                // once.
                ila.notifyDataSetChanged();
                // Close the screen when only one notice is counted
                Intent intent = getIntent();
                Objects.requireNonNull(InformationListManager.getInstance());
                Objects.requireNonNull(InformationListManager.getInstance());
                // Reads TRAN_ID again from the intent, with the same default of 1 as in onCreate.
                int tranId = intent.getIntExtra("TRAN_ID", 1);
                Objects.requireNonNull(InformationListManager.getInstance());
                if (1 == tranId) {
                    int noticeCount = InformationListManager.getInstance().getNoticeCount(getBaseActivity(), tranId, modelCd);
                    // The count is asked for after setNoticeRead above, so it already reflects
                    // this tap. Only a count of exactly 1 finishes the screen; 0 or 2 and more
                    // keep it open.
                    if (noticeCount == 1) {
                        finish();
                    }
                }
            }
        });

        // OK button
        final Button bt = findViewById(R.id.notice_list_button_close);
        bt.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // OK Button
                finish();
            }
        });
        bt.setBackgroundResource(R.drawable.button_setting_1_blue);
    }

    @Override
    public void moveToConnectedView(BluetoothDevice device) {
        MyLogger.getInstance().debugLog(10, "InformationListActivity moveToConnectedView:");
        // Adds a debug log, then leaves the move to BaseActivity.
        super.moveToConnectedView(device);
    }

    /**
     * Inside the anonymous listener, this refers to the listener, so the listener calls this
     * method to pass the activity where a BaseActivity is required.
     */
    private BaseActivity getBaseActivity() {
        return this;
    }
}
