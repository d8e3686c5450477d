/*
 * A TextView that styles itself with the bold asset font and black text in every constructor, so
 * layouts need no extra attributes.
 */
package com.elnozo.ofertasparati.Utils;

import android.content.Context;
import android.graphics.Typeface;
import android.support.v4.content.ContextCompat;
import android.util.AttributeSet;
import android.widget.TextView;

import com.elnozo.ofertasparati.R;

public class MyTextBold extends TextView {

    public MyTextBold(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init();
    }

    public MyTextBold(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public MyTextBold(Context context) {
        super(context);
        init();
    }

    private void init()
    {
        // In the layout editor's preview this styling is skipped, and the view keeps its default
        // font and color.
        if(!isInEditMode()) {
            Typeface tf = Typeface.createFromAsset(getContext().getAssets(), "Bold.otf");
            setTypeface(tf);
            // Since init runs after the superclass constructor, this black replaces any textColor
            // given in the layout XML.
            setTextColor(ContextCompat.getColor(getContext(),R.color.black));
        }
    }
}
