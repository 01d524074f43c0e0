/*
 * A Button subclass adding nothing; its two-argument constructor lets layout XML inflate it.
 */
package com.mobile.brasiltv.view;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.Button;

/**
 * The app's button view.
 */
public class KoocanButton extends Button {
    public KoocanButton(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
