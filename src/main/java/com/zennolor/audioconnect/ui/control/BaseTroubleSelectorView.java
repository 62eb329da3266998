/*
 * Base for a selectable row built around a radio button. Subclasses inflate a layout that contains
 * R.id.radio_content and then call initializeContents to bind it. After that, a click listener and
 * the stored target URI and topic ARN strings can be attached to the row.
 */
package com.zennolor.audioconnect.ui.control;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.RadioButton;
import android.widget.RelativeLayout;

import com.zennolor.audioconnect.R;

/**
 * Base view of a selectable trouble item holding a radio button.
 */
public class BaseTroubleSelectorView extends RelativeLayout {

    private SelectorTapListener mListener;
    String mTargetUri;
    String mTopicArn;
    RadioButton mRadioButton;

    public BaseTroubleSelectorView(Context context) {
        this(context, null);
    }

    public BaseTroubleSelectorView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * Must run after a subclass has inflated its layout; before that, findViewById finds nothing
     * and mRadioButton stays null.
     */
    protected void initializeContents() {
        mRadioButton = findViewById(R.id.radio_content);
    }

    /**
     * Clicks are attached to the radio button only, not to the whole row.
     */
    public void setListener(SelectorTapListener listener) {
        mRadioButton.setOnClickListener(listener);
    }

    public interface SelectorTapListener extends View.OnClickListener{

    }

    public RadioButton getRadioButton(){
        return mRadioButton;
    }

    public String getTargetUri() {
        return mTargetUri;
    }

    public void setTargetUri(String targetUri){
        this.mTargetUri = targetUri;
    }

    public String getTopickArn() {
        return mTopicArn;
    }

    public void setTopickArn(String topickArn) {
        this.mTopicArn = topickArn;
    }
}
