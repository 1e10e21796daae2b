/*
 * Only the constructor that layout inflation calls is given, and it sets the font right after the
 * TextView is built.
 */
package com.talronia.textenApp;

import android.content.Context;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.widget.TextView;

// TextView written in Panton-Regular
public class CustomTextView extends TextView {

	public CustomTextView(Context context, AttributeSet attrs) {
		super(context, attrs);
		// Each instance reads the typeface from the app's assets anew.
		setTypeface(Typeface.createFromAsset(context.getAssets(), "fonts/Panton-Regular.otf"));
	}
}
