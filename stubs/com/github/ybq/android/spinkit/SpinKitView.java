/*
 * Stand-in for Android-SpinKit's SpinKitView, which no registry reached here serves.
 * It is a plain indeterminate ProgressBar: the ProgressBar does the spinning.
 */
package com.github.ybq.android.spinkit;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ProgressBar;

public class SpinKitView extends ProgressBar {

    /**
     * Style and colour attributes are ignored; the real view draws a styled sprite.
     */
    public SpinKitView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
