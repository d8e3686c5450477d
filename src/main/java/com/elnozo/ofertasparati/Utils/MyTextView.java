/*
 * A TextView whose three constructors all end in one setup step that restyles the text.
 */
package com.elnozo.ofertasparati.Utils;

import android.content.Context;
import android.graphics.Typeface;
import android.support.v4.content.ContextCompat;
import android.util.AttributeSet;
import android.widget.TextView;

import com.elnozo.ofertasparati.R;

public class MyTextView extends TextView {


    public MyTextView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        // Called after super, so the typeface and color it sets replace those the attributes
        // applied.
        init();
    }

    public MyTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public MyTextView(Context context) {
        super(context);
        init();
    }

    /**
     * Shared by all three constructors; each call loads "Regular.otf" again and overrides any XML
     * text color with black.
     */
    private void init()
    {
        // Skipped in the layout editor's preview, which then shows the default font and the XML
        // color.
        if(!isInEditMode()) {
            Typeface tf = Typeface.createFromAsset(getContext().getAssets(), "Regular.otf");
            setTypeface(tf);
            setTextColor(ContextCompat.getColor(getContext(),R.color.black));

        }
    }
}
