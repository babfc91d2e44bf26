/*
 * Shows a static about screen: on creation it inflates the activity_about layout and adds no
 * further behaviour.
 */
package com.studio.loki.speechrecognition.business.about;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;

import com.freeneb.fnasrOnline.R;

public final class AboutActivity extends AppCompatActivity
{
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		this.setContentView(R.layout.activity_about);
	}
}
