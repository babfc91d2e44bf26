/*
 * Stand-in for the AVLoadingIndicatorView library, which no registry here serves: a spinning
 * indeterminate progress bar with the layout constructor and show()/hide() that the app calls.
 */
package com.wang.avi;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ProgressBar;

public class AVLoadingIndicatorView extends ProgressBar
{
	public AVLoadingIndicatorView(Context context, AttributeSet attrs) {
		super(context, attrs);
		setIndeterminate(true);
	}

	public void show() {
		setVisibility(View.VISIBLE);
	}

	public void hide() {
		setVisibility(View.GONE);
	}
}
