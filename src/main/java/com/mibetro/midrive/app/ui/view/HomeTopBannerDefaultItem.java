package com.mibetro.midrive.app.ui.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.DecelerateInterpolator;
import android.view.animation.TranslateAnimation;
import android.widget.FrameLayout;

import com.mibetro.midrive.app.R;
import com.mibetro.midrive.app.ui.adapter.BannerAdapter;

/**
 * One page of the home banner. Without an advert it shows the default car picture; with one, the
 * advert image is its background. Taps are told apart from double taps, which go to their own
 * listeners.
 */
public class HomeTopBannerDefaultItem extends FrameLayout {

    private View carView;
    private OnClickListener gestureClickListener;
    private BannerAdapter.OnBannerDoubleClickListener gestureDoubleClickListener;
    private final GestureDetector gestureDetector;

    public HomeTopBannerDefaultItem(Context context) {
        this(context, null);
    }

    public HomeTopBannerDefaultItem(Context context, AttributeSet attrs) {
        super(context, attrs);
        gestureDetector = new GestureDetector(context, new GestureDetector.SimpleOnGestureListener() {
            @Override
            public boolean onDown(MotionEvent e) {
                // Taking the down keeps the rest of the gesture coming, which double taps need.
                return true;
            }

            @Override
            public boolean onSingleTapConfirmed(MotionEvent e) {
                if (gestureClickListener != null) {
                    gestureClickListener.onClick(HomeTopBannerDefaultItem.this);
                    return true;
                }
                return false;
            }

            @Override
            public boolean onDoubleTap(MotionEvent e) {
                if (gestureDoubleClickListener != null) {
                    gestureDoubleClickListener.onDoubleClick(HomeTopBannerDefaultItem.this);
                    return true;
                }
                return false;
            }
        });
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        carView = findViewById(R.id.banner_car);
    }

    public void showCar() {
        carView.setVisibility(VISIBLE);
    }

    public void hideCar() {
        carView.clearAnimation();
        carView.setVisibility(GONE);
    }

    /**
     * The car slides in from the right edge.
     */
    public void animateIn() {
        TranslateAnimation animation = new TranslateAnimation(
                Animation.RELATIVE_TO_PARENT, 1f, Animation.RELATIVE_TO_SELF, 0f,
                Animation.RELATIVE_TO_SELF, 0f, Animation.RELATIVE_TO_SELF, 0f);
        animation.setDuration(600L);
        animation.setInterpolator(new DecelerateInterpolator());
        carView.startAnimation(animation);
    }

    /**
     * A null listener leaves taps unanswered.
     */
    public void setGestureClickListener(OnClickListener listener) {
        this.gestureClickListener = listener;
    }

    public void setGestureDoubleClickListener(BannerAdapter.OnBannerDoubleClickListener listener) {
        this.gestureDoubleClickListener = listener;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        return gestureDetector.onTouchEvent(event);
    }
}
