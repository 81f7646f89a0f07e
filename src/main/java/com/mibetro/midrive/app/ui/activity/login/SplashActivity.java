package com.mibetro.midrive.app.ui.activity.login;

import android.content.Intent;
import android.os.Bundle;

import com.mibetro.midrive.app.R;
import com.mibetro.midrive.base.ui.CustomActivity;

/**
 * The launcher: shows the splash and hands over to LoginActivity, which opens the login form or,
 * with a saved login, the home screen.
 */
public class SplashActivity extends CustomActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_splash);
        startActivity(new Intent(this, LoginActivity.class));
        finish();
    }
}
