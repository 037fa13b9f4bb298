/*
 * Sets the system sans-serif family on each TextView passed in; the result does not depend on the
 * Context given to the constructor.
 */
package com.norbelor.second.utils;

import android.content.Context;
import android.graphics.Typeface;
import android.widget.TextView;

/** Applies the app's one typeface, a system family: the app ships no font file. */
public class TypefaceFormatter {

    public TypefaceFormatter(Context context) {
    }

    public void setTypeface(TextView view) {
        view.setTypeface(Typeface.SANS_SERIF);
    }
}
