/*
 * Shows a device's version name, version date and channel, each taken from an extra of the
 * launching intent and formatted through a string resource. A field is filled only when its extra
 * holds a value; otherwise the layout's default text stays.
 */
package com.mibetro.dashcam.ui.activity;

import android.os.Bundle;
import android.text.TextUtils;
import android.widget.TextView;

import com.mibetro.dashcam.R;

import java.text.SimpleDateFormat;
import java.util.Date;

public class AboutActivity extends BaseDeviceActivity {

    private TextView versionNameView;
    private TextView versionDateView, channelView;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.dc_activity_about);
        setTitle(R.string.dc_about_title);

        versionNameView = (TextView) findViewById(R.id.version_name);
        versionDateView = (TextView) findViewById(R.id.version_date);
        channelView = (TextView) findViewById(R.id.channel);
        String version = getIntent().getStringExtra("version");
        // A missing extra reads as 0, which the checks below treat as absent; the same holds for
        // the channel.
        Long versionDate = getIntent().getLongExtra("versionDate", 0);
        Long channel = getIntent().getLongExtra("channel", 0);
        if (!TextUtils.isEmpty(version)) {
            versionNameView.setText(getString(R.string.version, version));
        }
        if (versionDate != null && versionDate > 0) {
            // Formats the epoch milliseconds as four-digit year, month and day joined by dots, in
            // the phone's default time zone.
            SimpleDateFormat sdf = new SimpleDateFormat("yyyy.MM.dd");
            versionDateView.setText(getString(R.string.dc_device_version_date, sdf.format(new Date(versionDate))));
        }
        if (channel != null && channel > 0) {
            channelView.setText(getString(R.string.dc_channel, String.valueOf(channel)));
        }
    }
}
