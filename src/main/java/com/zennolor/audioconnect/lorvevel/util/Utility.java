/*
 * Builds a SpannableString for hyoujistr in which clickableSpan covers the last match of urlstr,
 * which is compiled as a regular expression.
 */
package com.zennolor.audioconnect.lorvevel.util;

import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.ClickableSpan;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class Utility {
    public static SpannableString MakeHasURLLinkWordText(String hyoujistr,String urlstr,
                                                         ClickableSpan clickableSpan){
        //汎用
        SpannableString spannableString = new SpannableString( hyoujistr );
        Pattern p = Pattern.compile(urlstr);
        Matcher m = p.matcher( hyoujistr );


        int startspn = 0;
        int endspn = 0;

        // 最後に一致した部分にスパンを設定する
        while(m.find()){

            startspn = m.start();
            endspn = m.end();

        }
        // With no match both indices stay 0, so the span is set with zero length at position 0.
        spannableString.setSpan(clickableSpan,startspn,endspn,
                Spannable.SPAN_INCLUSIVE_INCLUSIVE);
        return spannableString;
    }
}
