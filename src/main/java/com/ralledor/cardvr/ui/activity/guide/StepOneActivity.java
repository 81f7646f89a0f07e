/*
 * Sets up the first guide screen, whose next button opens the second step, and shows two info
 * texts with icons. Each text is read from resources, wrapped in a span string and given a
 * bottom-aligned image over its tail; the second text gets the Wi-Fi-off image.
 */
package com.ralledor.cardvr.ui.activity.guide;

import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.ImageSpan;
import android.view.View;
import android.widget.TextView;

import com.ralledor.cardvr.R;

public class StepOneActivity extends GuideBaseActivity {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.midrv1_activity_guide_step_one);

        setTitle(R.string.midr_v1_guide_step_one_title);

        findViewById(R.id.next).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startActivity(a(StepTwoActivity.class));
            }
        });

        // The last two characters of each info text are replaced by a Wi-Fi icon
        String info_2 = getString(R.string.midr_v1_guide_step_one_info_2);
        SpannableString spannableString = new SpannableString(info_2);
        Drawable drawable = getResources().getDrawable(R.mipmap.midrv1_ic_wifi);
        // The bounds must be set here because an image span draws the drawable at its bounds, so a
        // drawable with empty bounds would show nothing.
        drawable.setBounds(0, 0, drawable.getIntrinsicWidth(), drawable.getIntrinsicHeight());
        ImageSpan imageSpan  = new ImageSpan(drawable, ImageSpan.ALIGN_BOTTOM);
        // For an 8-character text, the span covers indices 6 to 8; a text shorter than two
        // characters gives a negative start and throws.
        spannableString.setSpan(imageSpan, info_2.length() - 2, info_2.length(), Spannable.SPAN_INCLUSIVE_EXCLUSIVE);
        ((TextView) findViewById(R.id.info_2)).setText(spannableString);

        String info_3 = getString(R.string.midr_v1_guide_step_one_info_3);
        SpannableString spannableString2 = new SpannableString(info_3);
        Drawable drawable2 = getResources().getDrawable(R.mipmap.midrv1_ic_wifi_off);
        drawable2.setBounds(0, 0, drawable2.getIntrinsicWidth(), drawable2.getIntrinsicHeight());
        ImageSpan imageSpan2  = new ImageSpan(drawable2, ImageSpan.ALIGN_BOTTOM);
        // The same two-character rule applies, so this text also needs at least two characters.
        spannableString2.setSpan(imageSpan2, info_3.length() - 2, info_3.length(), Spannable.SPAN_INCLUSIVE_EXCLUSIVE);
        ((TextView) findViewById(R.id.info_3)).setText(spannableString2);
    }
}
