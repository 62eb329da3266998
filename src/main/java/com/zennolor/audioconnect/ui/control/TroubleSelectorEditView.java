/*
 * Selectable row whose content is a free-text field. The one-argument constructor inflates the
 * edit layout and binds the radio button. Focusing the text field checks that button and fires its
 * click listener, so typing selects this option just as a tap on the button would.
 */
package com.zennolor.audioconnect.ui.control;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;

import com.zennolor.audioconnect.R;

public class TroubleSelectorEditView extends BaseTroubleSelectorView {

    private EditText mEditView;
    private InputMethodManager inputMethodManager;

    public TroubleSelectorEditView(Context context) {
        this(context, null);
        LayoutInflater.from(getContext()).inflate(R.layout.view_select_content_on_edit, this);
        mEditView = findViewById(R.id.edit_content);
        mEditView.setOnFocusChangeListener(new OnFocusChangeListener() {
            @Override
            public void onFocusChange(View view, boolean b) {
                // Acts only on gaining focus; losing focus leaves the selection as it is.
                if(b){
                    getRadioButton().setChecked(true);
                    // callOnClick runs the listener given to setListener, so it reacts as if the
                    // user had tapped the button.
                    getRadioButton().callOnClick();
                }
            }
        });
        inputMethodManager = (InputMethodManager)getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
        initializeContents();
    }

    public TroubleSelectorEditView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public String getText(){
        return mEditView.getText().toString();
    }

    public EditText getEditText(){
        return mEditView;
    }
}
