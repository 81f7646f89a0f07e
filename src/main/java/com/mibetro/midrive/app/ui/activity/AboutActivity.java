/*
 * Shows the about screen: the version name passed in by the caller, a provider credit line with
 * two inline icons, and a hidden unlock triggered by tapping the title bar's next button. Five
 * taps within three seconds set a one-way flag, and showVersion then adds the channel code from
 * the application object under the version. showVersion runs once from initViews and again when
 * the flag flips, so both renders build the text from versionName and the flag.
 */
package com.mibetro.midrive.app.ui.activity;

import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.SystemClock;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.TextUtils;
import android.text.style.ImageSpan;
import android.view.View;
import android.widget.TextView;

import com.mibetro.midrive.app.R;
import com.mibetro.midrive.app.ui.BaseActivity;
import com.mibetro.midrive.base.BaseApplication;

public class AboutActivity extends BaseActivity implements View.OnClickListener {

    private String versionName;
    /**
     * Sliding window of the last five tap times in uptime milliseconds, oldest at index 0; a zero
     * marks a slot not yet filled.
     */
    long[] clickTimestamps;
    /**
     * Once set it stays set for this activity's life, and later taps are ignored.
     */
    private boolean eggUnlocked;

    public AboutActivity(){
        clickTimestamps = new long[5];
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Registers this activity as the next button's listener; the label is only spaces, so the
        // button shows no text but still gets taps.
        setNextButton("  ", this);
        setContentView(R.layout.activity_about);
        setTitle(R.string.about);
        // The extra key is read exactly as spelled here, so the caller must use the same string.
        versionName = getIntent().getStringExtra("verisonName");
        initViews();
    }

    private void initViews() {
        showVersion();
        TextView tvWeatherProvider = (TextView) findViewById(R.id.weather_provider);
        if (tvWeatherProvider != null) {
            Drawable drawable1 = getResources().getDrawable(R.mipmap.ic_china_weather);
            Drawable drawable2 = getResources().getDrawable(R.mipmap.ic_duocai_weather);
            // ImageSpan draws its drawable at the drawable's bounds, so each icon is sized to its
            // intrinsic size before wrapping.
            drawable1.setBounds(0, 0, drawable1.getIntrinsicWidth(), drawable1.getIntrinsicHeight());
            drawable2.setBounds(0, 0, drawable2.getIntrinsicWidth(), drawable2.getIntrinsicHeight());
            String text = getString(R.string.weather_caiyun_provider);
            ImageSpan span1 = new ImageSpan(drawable1, ImageSpan.ALIGN_BASELINE);
            ImageSpan span2 = new ImageSpan(drawable2, ImageSpan.ALIGN_BASELINE);
            SpannableString spannableString = new SpannableString(text);
            // The text should hold the marker " xx " twice, and each span covers the two
            // characters after the marker's leading space: in "A xx B xx C" the first marker is at
            // 1, so the span covers 2 to 4; lastIndexOf finds 6, so the second covers 7 to 9.
            int firstIndex = text.indexOf(" xx ");
            spannableString.setSpan(span1, firstIndex + 1, firstIndex + 3,
                    Spannable.SPAN_INCLUSIVE_EXCLUSIVE);
            int secondIndex = text.lastIndexOf(" xx ");
            spannableString.setSpan(span2, secondIndex + 1, secondIndex + 3,
                    Spannable.SPAN_INCLUSIVE_EXCLUSIVE);
            tvWeatherProvider.setText(spannableString);
        }
    }

    /**
     * 尝试打开小彩蛋
     */
    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.title_bar_next) {
            if (!eggUnlocked) {
                // Shifts every entry one slot left, dropping the oldest, and puts the new tap in
                // the last slot, so index 0 holds the tap four taps back.
                System.arraycopy(clickTimestamps, 1, clickTimestamps, 0, clickTimestamps.length - 1);
                clickTimestamps[clickTimestamps.length - 1] = SystemClock.uptimeMillis();
                // Unlocks when the oldest of the five taps is no more than 3000 ms old: taps at
                // 1000, 1500, 2000, 2500 and 3200 pass, since 1000 >= 3200 - 3000.
                if (clickTimestamps[0] >= SystemClock.uptimeMillis() - 3000) {
                    eggUnlocked = true;
                    showVersion();
                    // Clears the window after unlocking.
                    for (int i = 0; i < clickTimestamps.length; i++) {
                        clickTimestamps[i] = 0;
                    }
                }
            }
        }
    }

    private void showVersion() {
        String versionNameShow = versionName;
        if (!TextUtils.isEmpty("")) {
            versionNameShow += ".";
        }
        if (eggUnlocked) {
            // The channel code goes on its own line below the version.
            versionNameShow += "\n" + BaseApplication.fromContext(this).getChannelCode();
        }
        TextView versionNameView = ((TextView) findViewById(R.id.version_name));
        versionNameView.setText(versionNameShow);
    }
}
