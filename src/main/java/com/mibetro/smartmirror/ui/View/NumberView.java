/*
 * Shows a number as a horizontal row of digit images, big or small, removing the previous images
 * on each call. setNumber formats the value to one decimal place, picks a slice of that text by
 * where the decimal point falls, and maps each character to an image. setEmpty shows a single
 * placeholder image instead.
 */
package com.mibetro.smartmirror.ui.View;

import android.content.Context;
import android.support.annotation.DrawableRes;
import android.util.AttributeSet;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.mibetro.smartmirror.R;

import java.util.Locale;

public class NumberView extends LinearLayout {
    private Context context;
    private Double value = null;

    public NumberView(Context context) {
        super(context);
        setContext(context);
    }

    public NumberView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setContext(context);

    }

    public NumberView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        setContext(context);
    }

    private void setContext(Context context) {
        this.context = context;
    }

    /**
     * Replaces any digits with one placeholder image whose size follows isBig.
     */
    public void setEmpty(boolean isBig) {
        removeAllViews();
        if(isBig) {
            addImage(R.mipmap.ic_number_big_null);
        } else {
            addImage(R.mipmap.ic_number_small_null);
        }
    }

    public void setNumber(boolean isBig, double number) {
        removeAllViews();
        // Locale.US keeps the separator a period, which lastIndexOf relies on, whatever the device
        // locale.
        String numberText = String.format(Locale.US, "%.1f", number);
        int begin = 0;
        int end = 0;
        int point = numberText.lastIndexOf(".");
        // Only text without a period, such as the formatted NaN or infinity, reaches this branch;
        // at most its last six characters are shown.
        if (point < 0) {
            if (numberText.length() > 6) {
                begin = numberText.length() - 6;
            }
            end = numberText.length() - 1;
        } else {
            // Up to four integer characters: the decimal is kept unless it is zero, so 12.0 shows
            // "12" (end = 1) and 12.5 shows "12.5" (end = 3, point included).
            if (point <= 4) {
                point++;
                if ("0".equals(numberText.substring(point, point + 1))) {
                    end = point - 2;
                } else {
                    end = point;
                }
            } else if (point <= 6) {
                end = point - 1;
            } else {
                // Longer values keep only the last six integer digits: 1234567.8 shows "234567".
                begin = point - 6;
                end = point - 1;
            }
        }

        for (int i = begin; i <= end; i++) {
            addImage(getDigitResource(numberText.substring(i, i + 1), isBig));
        }
    }

    private void addImage(@DrawableRes int res) {
        ImageView imageView = new ImageView(getContext());
        imageView.setImageResource(res);
        LinearLayout.LayoutParams layoutParams = new LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        addView(imageView, layoutParams);
    }

    private @DrawableRes int getDigitResource(String digit, boolean isBig) {
        int integer = -1;
        try {
            integer = Integer.parseInt(digit);
        } catch (Exception e) {
        }

        switch (integer) {
            case 0: {
                return isBig ? R.mipmap.ic_number_big_0 : R.mipmap.ic_number_small_0;
            }
            case 1: {
                return isBig ? R.mipmap.ic_number_big_1 : R.mipmap.ic_number_small_1;
            }
            case 2: {
                return isBig ? R.mipmap.ic_number_big_2 : R.mipmap.ic_number_small_2;
            }
            case 3: {
                return isBig ? R.mipmap.ic_number_big_3 : R.mipmap.ic_number_small_3;
            }
            case 4: {
                return isBig ? R.mipmap.ic_number_big_4 : R.mipmap.ic_number_small_4;
            }
            case 5: {
                return isBig ? R.mipmap.ic_number_big_5 : R.mipmap.ic_number_small_5;
            }
            case 6: {
                return isBig ? R.mipmap.ic_number_big_6 : R.mipmap.ic_number_small_6;
            }
            case 7: {
                return isBig ? R.mipmap.ic_number_big_7 : R.mipmap.ic_number_small_7;
            }
            case 8: {
                return isBig ? R.mipmap.ic_number_big_8 : R.mipmap.ic_number_small_8;
            }
            case 9: {
                return isBig ? R.mipmap.ic_number_big_9 : R.mipmap.ic_number_small_9;
            }
        }
        // Any character that is not a digit, including the point and a minus sign, falls through
        // to the small point image, even when isBig is true.
        return R.mipmap.ic_number_small_point;
    }
}
