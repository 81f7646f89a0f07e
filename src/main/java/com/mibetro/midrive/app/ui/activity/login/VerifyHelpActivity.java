package com.mibetro.midrive.app.ui.activity.login;

import android.os.Bundle;

import com.mibetro.midrive.app.R;
import com.mibetro.midrive.app.ui.BaseActivity;

/**
 * "Didn't get a code?" help: a static page of tips, opened from the verification-code screens.
 */
public class VerifyHelpActivity extends BaseActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_verify_help);
        setTitle(R.string.verify_help);
    }
}
