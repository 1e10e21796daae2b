package com.talronia.textenApp;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.LinearLayout;

// LinearLayout that tells when the soft keyboard shows or hides, from the change of its own height
public class SoftKeyboardHandledLinearLayout extends LinearLayout {

	public interface SoftKeyboardVisibilityChangeListener {
		void onSoftKeyboardShow();
		void onSoftKeyboardHide();
	}

	private SoftKeyboardVisibilityChangeListener listener;

	public SoftKeyboardHandledLinearLayout(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public void setOnSoftKeyboardVisibilityChangeListener(SoftKeyboardVisibilityChangeListener listener) {
		this.listener = listener;
	}

	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh) {
		super.onSizeChanged(w, h, oldw, oldh);
		// the window shrinks when the keyboard shows and grows back when it hides
		if (listener == null || oldh == 0 || w != oldw) {
			return;
		}
		if (h < oldh) {
			listener.onSoftKeyboardShow();
		} else if (h > oldh) {
			listener.onSoftKeyboardHide();
		}
	}
}
