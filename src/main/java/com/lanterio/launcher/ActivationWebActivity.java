package com.lanterio.launcher;

import android.os.Bundle;

import com.lanterio.OtherWebActivity;

/**
 * Shown once after activation: the FAQ page in the plain web screen. However it closes, the
 * launcher goes on with the backup restore.
 */
public class ActivationWebActivity extends OtherWebActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		getIntent().putExtra(getString(com.lanterio.main.R.string.argument_web_info_type_key), InfoType.INFO_FAQ);
		super.onCreate(savedInstanceState);
	}
}
