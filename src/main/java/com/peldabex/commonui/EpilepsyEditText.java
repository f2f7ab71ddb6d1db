/*
 * Thin subclass of the support library's AppCompatEditText whose three constructors only pass
 * their arguments to the matching superclass constructor, adding no behaviour of their own.
 */
package com.peldabex.commonui;

import android.content.Context;
import android.support.v7.widget.AppCompatEditText;
import android.util.AttributeSet;

public class EpilepsyEditText extends AppCompatEditText {
    public EpilepsyEditText(Context context) {
        super(context);
    }

    public EpilepsyEditText(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public EpilepsyEditText(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }
}
