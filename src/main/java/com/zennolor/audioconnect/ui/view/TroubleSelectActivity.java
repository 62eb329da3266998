/*
 * Shows a single-choice list of trouble questions for one device model and, once the user confirms
 * a choice, opens that choice's support link in a browser. onCreate reads the model, version and
 * token from the launching intent. It builds one selector row per question that has a link for the
 * model and keeps the rows in contentList. onClick keeps only the tapped row checked and moves
 * keyboard focus to match. The solve button reads the checked row, builds its URI, starts a log
 * upload, opens the browser and schedules two follow-up alarms before finishing with RESULT_OK,
 * while cancel and the back key finish with RESULT_CANCELED.
 */
package com.zennolor.audioconnect.ui.view;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.zennolor.audioconnect.R;
import com.zennolor.audioconnect.lorvevel.data.trouble.ContentModel;
import com.zennolor.audioconnect.lorvevel.data.trouble.LinkModel;
import com.zennolor.audioconnect.lorvevel.data.trouble.TroubleContentsModel;
import com.zennolor.audioconnect.lorvevel.data.trouble.TroubleLocateInfoModel;
import com.zennolor.audioconnect.data.DataStore;
import com.zennolor.audioconnect.manager.DataUploadManager;
import com.zennolor.audioconnect.manager.TroubleInfoManager;
import com.zennolor.audioconnect.ui.control.BaseTroubleSelectorView;
import com.zennolor.audioconnect.ui.control.TroubleSelectorEditView;
import com.zennolor.audioconnect.ui.control.TroubleSelectorTextView;
import com.zennolor.audioconnect.ui.manager.BaseActivity;
import com.zennolor.audioconnect.util.CommonUtil;
import com.zennolor.audioconnect.util.MyLogger;

import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * 故障箇所選択画面
 */
public class TroubleSelectActivity extends BaseActivity implements
        BaseTroubleSelectorView.SelectorTapListener{
    /**
     * Model whose links are shown; taken from the MODELID extra, or replaced by the most recently
     * registered model when that extra is missing or empty, before any row is built.
     */
    private String modelId;
    /**
     * Device version from the VERSION extra, read only by startLogUploadSelected to fill the
     * upload record.
     */
    private String version;
    /**
     * Selector rows in display order; both the solve handler and onClick walk it, and it holds
     * only questions that found a link for modelId.
     */
    private List contentList = new ArrayList();
    /**
     * Token from the TOKEN extra, passed only to the upload in startLogUploadSelected.
     */
    private String token;
    /**
     * Defaults to true when the extra is absent; copied into DataStore right before the upload
     * starts.
     */
    private boolean toastDisplay;
    @Override
    protected void onCreate(Bundle savedInstanceState) {

        MyLogger.getInstance().debugLog(10, this.getClass().getSimpleName() + " " + "onCreate:");

        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_trouble_select);
        final DataStore dataStore = new DataStore(this);

        Intent intent = this.getIntent();
        version = intent.getStringExtra("VERSION");
        modelId = intent.getStringExtra("MODELID");
        token = intent.getStringExtra("TOKEN");
        modelList = intent.getStringArrayListExtra("MODELLIST");
        toastDisplay = intent.getBooleanExtra("toast_display", true);   // データアップロード処理に係るトースト表示フラグ

        Button btnCancel = findViewById(R.id.button_no_solve);
        btnCancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // キーボードを隠す
                InputMethodManager imm = (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);
                imm.hideSoftInputFromWindow(v.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);

                Intent intent = new Intent();
                setResult(RESULT_CANCELED, intent);
                finish();
            }
        });

        Button btnSolved = findViewById(R.id.button_solve);
        btnSolved.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // targetUri stays empty when no row is checked (for example when contentList is
                // empty), which sends control to the network-error dialog below; selectedId
                // becomes the checked row's question text and is sent as the upload's selected
                // value.
                String targetUri = "";
                String selectedId = "";

                Iterator iter = contentList.iterator();
                while (iter.hasNext()) {
                    BaseTroubleSelectorView troubleSelector = (BaseTroubleSelectorView) iter.next();
                    if (troubleSelector.getRadioButton().isChecked()) {
                        selectedId = (String)troubleSelector.getRadioButton().getText();
                        if(troubleSelector instanceof TroubleSelectorTextView) {
                            targetUri = troubleSelector.getTargetUri();
                        } else if(troubleSelector instanceof TroubleSelectorEditView){
                            String text = ((TroubleSelectorEditView) troubleSelector).getText();
                            // An empty entry is replaced with a full-width space (U+3000) so the
                            // format argument is never empty; it URL-encodes to %E3%80%80.
                            if(text.equals("")){
                                text = "\u3000";  //全角スペースに置き換え
                            }
                            // Reset to null first so that a failed encode or format leaves null,
                            // which the check below routes to the error dialog rather than the
                            // browser.
                            targetUri = null;
                            try{
                                // The row's target URI acts as a format pattern whose specifier
                                // receives the URL-encoded text, so the user's typed text becomes
                                // part of the link.
                                targetUri = String.format(troubleSelector.getTargetUri(), URLEncoder.encode(text, "UTF-8"));
                            } catch (Exception e) {
                                // URLEncode実施時の例外ハンドリング
                                // UnsupportedEncodingException
                                // NullPointerException
                            }
                        }
                        troubleSelector.getTopickArn();
                        // Only the first checked row found is used.
                        break;
                    }
                }

                // URI設定
                if( targetUri != null && !targetUri.isEmpty() ) {
                    MyLogger.getInstance().debugLog(10, this.getClass().getSimpleName() + " " + "onCreate:URI ⇒" + targetUri);
                    // The toast flag and the upload are handled before the browser launch, so the
                    // selection is logged even when no browser can open the link.
                    new DataStore(TroubleSelectActivity.this).setToastDisplay(toastDisplay);
                    startLogUploadSelected(selectedId);

                    try {
                        Uri uri = Uri.parse(targetUri);
                        Intent intent = new Intent(Intent.ACTION_VIEW, uri);
                        // If no activity can handle the URI, ActivityNotFoundException skips both
                        // alarms and RESULT_OK and goes to the dialog instead.
                        startActivity(intent);
                        // dimiss当日通知用(10分後)
                        Bundle confirmDissmissBundle = new Bundle();
                        confirmDissmissBundle.putBoolean("is_confirm_solved", true);
                        // 600 and 3600 match the 10- and 60-minute intervals named in the
                        // comments; each alarm has its own request code and its own boolean extra.
                        TroubleInfoManager.getInstance().registerAlarm(getApplicationContext(),
                                TroubleInfoManager.ALARM_REQUEST_CODE_CONFIRM_SOLVED,
                                600, confirmDissmissBundle);
                        // dimiss解除後通知用(60分後)
                        Bundle confirmNotificationBundle = new Bundle();
                        confirmNotificationBundle.putBoolean("is_confirm_solved_release", true);
                        TroubleInfoManager.getInstance().registerAlarm(getApplicationContext(),
                                TroubleInfoManager.ALARM_REQUEST_CODE_CONFIRM_SOLVED_RELEASE,
                                3600, confirmNotificationBundle);
                        Intent resultIntent = new Intent();
                        setResult(RESULT_OK, resultIntent);
                        finish();
                    } catch (ActivityNotFoundException exception) {
                        //機種情報が不適切などでブラウザ起動が失敗した場合(クリア)本アプリで処理を完結させる。
                        AlertDialog.Builder alertDialog = new AlertDialog.Builder(TroubleSelectActivity.this);
                        alertDialog.setMessage(R.string.text_no_browser);
                        alertDialog.setPositiveButton(R.string.button_ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.dismiss();
                                Intent resultIntent = new Intent();
                                setResult(RESULT_CANCELED, resultIntent);
                                finish();
                            }
                        });
                        // Not cancelable, so OK is the only way out and this path always finishes
                        // with RESULT_CANCELED.
                        alertDialog.setCancelable(false);
                        alertDialog.show();
                    }
                } else {
                    //通信失敗
                    TroubleInfoManager.getInstance().showNetworkDialog(TroubleSelectActivity.this,
                            new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    dialog.dismiss();
                                    Intent resultIntent = new Intent();
                                    // This error path finishes with RESULT_OK, the same result a
                                    // successful browser launch returns.
                                    setResult(RESULT_OK, resultIntent);
                                    finish();
                                }
                            });
                }
            }
        });

        // Cleared before building so the list matches exactly the rows added to mainLayout in this
        // call.
        contentList.clear();
        TextView troubleTitle = findViewById(R.id.textViewTroubleTitle);
        LinearLayout mainLayout = findViewById(R.id.layout_main);

        // When no model was passed in, the device list is sorted and then the last registered
        // model ID is used.
        if (CommonUtil.isEmptyTrim(modelId)){
            // modelIdが未選択:登録済デバイス最新のID使用
            dataStore.setDevicesSort();
            modelId = dataStore.getLastRegistrationModelId();
        }
        MyLogger.getInstance().debugLog(10, this.getClass().getSimpleName() + " " + "target modelId -> " + modelId);
        // Counts only rows actually shown, so it serves both as the trigger that checks the first
        // row and as each row's tag.
        int questionNo = 0;
        String targetLocate = TroubleInfoManager.getInstance().getLocate(getApplicationContext());
        TroubleLocateInfoModel targetLocaleInfoModel = null;
        TroubleContentsModel troubleContentsModel = null;
        try {
            troubleContentsModel = TroubleInfoManager.getInstance().getContentData();
            targetLocaleInfoModel = TroubleInfoManager.getInstance().selectTargetLocateInfoModel(
                    troubleContentsModel, targetLocate);
        } catch (Exception e) {
            //詳細は parseTroubleContentsModel ログ参照
            MyLogger.getInstance().debugLog(10, this.getClass().getSimpleName() + " " + "onCreate:failed parseTroubleContentsModel");
            // A failure while loading or selecting leaves targetLocaleInfoModel null, as does a
            // null result from selectTargetLocateInfoModel; both take the error branch below.
            troubleContentsModel = null;
        }
        if(targetLocaleInfoModel != null) {
            String troubleId = troubleContentsModel.troubleId;
            // The locale's support URI is stored in TroubleInfoManager and the locale's title is
            // shown at the top.
            TroubleInfoManager.getInstance().setSupportUri(targetLocaleInfoModel.supportUri);
            troubleTitle.setText(targetLocaleInfoModel.title);
            for (ContentModel contentModel : targetLocaleInfoModel.content) {
                //日本語時は全件表示する
                if(!targetLocate.startsWith("ja_JP") && contentModel.isTextInput){
                    continue;
                }
                BaseTroubleSelectorView selectorView = chooseSelectorView(contentModel.isTextInput);
                LinkModel linkModel = contentModel.searchLink(modelId);
                // Questions with no link for modelId are skipped. Example: content A without a
                // link, then B and C with links, gives B tag 0 and checked, and C tag 1.
                if (linkModel != null) {
                    if (questionNo == 0) selectorView.getRadioButton().setChecked(true);
                    selectorView.getRadioButton().setText(contentModel.question);
                    selectorView.getRadioButton().setTag(questionNo);
                    questionNo++;
                    selectorView.setTargetUri(linkModel.csUri);
                    selectorView.setTopickArn(contentModel.topicArn);
                    selectorView.setListener(this);
                    contentList.add(selectorView);
                    mainLayout.addView(selectorView, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
                }
            }
        }else{
            //Json Parse失敗
            TroubleInfoManager.getInstance().showNetworkDialog(TroubleSelectActivity.this,
                    new DialogInterface.OnClickListener(){
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                            Intent resultIntent = new Intent();
                            setResult(RESULT_OK, resultIntent);
                            finish();
                        }});
            // Both buttons are hidden so the dialog's OK is the normal exit; the back key still
            // reaches the cancel listener through callOnClick.
            findViewById(R.id.button_no_solve).setVisibility(View.GONE);
            findViewById(R.id.button_solve).setVisibility(View.GONE);
        }
    }

    /**
     * 選択肢のビューを選択する
     *     true  : テキスト入力あり
     *     false : テキスト入力無し
     * @return ビュー
     */
    private BaseTroubleSelectorView chooseSelectorView(boolean isTextInput){
        BaseTroubleSelectorView selectorView;
        // A row without text input gets TroubleSelectorTextView, whose URI is used as is; with
        // text input it gets TroubleSelectorEditView, whose URI is filled with the typed text.
        if(!isTextInput) {
            selectorView = new TroubleSelectorTextView(this);
        }else{
            selectorView = new TroubleSelectorEditView(this);
        }
        return selectorView;
    }

    @Override
    public void onClick(View view) {
        Iterator iter = contentList.iterator();
        while (iter.hasNext()) {
            BaseTroubleSelectorView troubleSelector = (BaseTroubleSelectorView) iter.next();
            Object childId = view.getTag();
            // Rows are matched by tag identity between the tapped view's tag and each radio
            // button's tag, the row index set in onCreate; a matching row keeps its state, and
            // every other row is unchecked.
            if (childId == troubleSelector.getRadioButton().getTag()) {
                //選択された場合
                if (troubleSelector instanceof TroubleSelectorEditView){
                    // For an edit row the EditText is made focusable and focused before
                    // showSoftInput, so the keyboard opens for that field.
                    InputMethodManager imm = (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);
                    if(imm != null){
                        EditText edt = ((TroubleSelectorEditView) troubleSelector).getEditText();
                        edt.setFocusable(true);
                        edt.setFocusableInTouchMode(true);
                        edt.requestFocus();
                        imm.showSoftInput(edt, 0);
                    }
                }else{
                    InputMethodManager imm = (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);
                    imm.hideSoftInputFromWindow(view.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
                    // For a plain row the keyboard is hidden and focus moves to the title so no
                    // EditText keeps it.
                    TextView troubleTitle = findViewById(R.id.textViewTroubleTitle);
                    troubleTitle.setFocusable(true);
                    troubleTitle.setFocusableInTouchMode(true);
                    troubleTitle.requestFocus();
                }
            } else {
                //選択されなかった場合
                troubleSelector.getRadioButton().setChecked(false);
            }
        }
    }

    /**
     * 故障選択画面の選択肢でアップロード処理起動
     * @param selectedText 選択肢
     */
    private void startLogUploadSelected(String selectedText) {
        MyLogger.getInstance().debugLog(10, this.getClass().getSimpleName() + " " + "startLogUpload():");
        // Stays empty if any setter or getLogJSONString throws NullPointerException;
        // startLogUpload is still called, with the empty string.
        String uploadEventDateJSONString = "";
        DataUploadManager dataUploadManager = new DataUploadManager(this);
        try{
            dataUploadManager.setUploadDate();
            dataUploadManager.setDeviceVersion(version);
            dataUploadManager.setModelName(modelId);
            dataUploadManager.setDeviceToken(token);
            uploadEventDateJSONString = dataUploadManager.getLogJSONString("selected",
                    modelList, 0, selectedText, false);
        } catch( NullPointerException e ) {
            MyLogger.getInstance().debugLog(10, this.getClass().getSimpleName() + " " +
                    "startLogUpload():" + e.getLocalizedMessage());
        }

        dataUploadManager.startLogUpload(uploadEventDateJSONString, "selected");
    }

    /**
     * バックキー処理
     */
    @Override
    public void onBackPressed() {
        MyLogger.getInstance().debugLog(10, this.getClass().getSimpleName() + " " + "onBackPressed:");

        Button btnCancel = findViewById(R.id.button_no_solve);
        // Routes the back key through the cancel listener, so it hides the keyboard and finishes
        // with RESULT_CANCELED exactly as the cancel button does.
        btnCancel.callOnClick();
    }
}
