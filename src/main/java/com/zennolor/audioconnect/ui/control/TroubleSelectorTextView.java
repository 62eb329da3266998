/*
 * Selectable row with fixed text: the one-argument constructor inflates the plain content layout
 * and then binds its radio button through initializeContents, which must come after the inflation.
 */
package com.zennolor.audioconnect.ui.control;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;

import com.zennolor.audioconnect.R;

public class TroubleSelectorTextView extends BaseTroubleSelectorView {

    public TroubleSelectorTextView(Context context) {
        this(context, null);
        LayoutInflater.from(getContext()).inflate(R.layout.view_select_content, this);
        initializeContents();
    }

    public TroubleSelectorTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }


}
