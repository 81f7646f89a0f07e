package com.brareza.zxing.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.View;

import com.brareza.zxing.R;
import com.brareza.zxing.camera.CameraManager;

/**
 * Draws over the camera preview: the area outside the framing rectangle is dimmed, the rectangle
 * gets a thin frame, and a laser line sweeps down inside it.
 */
public final class ViewfinderView extends View {

    private static final long ANIMATION_DELAY = 16L;
    private static final int LASER_STEP = 6;

    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final int maskColor;
    private final int frameColor;
    private final int laserColor;
    private int laserTop = -1;

    public ViewfinderView(Context context) {
        this(context, null);
    }

    public ViewfinderView(Context context, AttributeSet attrs) {
        super(context, attrs);
        maskColor = getResources().getColor(R.color.viewfinder_mask);
        frameColor = getResources().getColor(R.color.viewfinder_frame);
        laserColor = getResources().getColor(R.color.viewfinder_laser);
    }

    @Override
    public void onDraw(Canvas canvas) {
        CameraManager manager = CameraManager.get();
        if (manager == null) {
            return;
        }
        Rect frame = manager.getFramingRect();
        int width = getWidth();
        int height = getHeight();

        paint.setColor(maskColor);
        canvas.drawRect(0, 0, width, frame.top, paint);
        canvas.drawRect(0, frame.top, frame.left, frame.bottom + 1, paint);
        canvas.drawRect(frame.right + 1, frame.top, width, frame.bottom + 1, paint);
        canvas.drawRect(0, frame.bottom + 1, width, height, paint);

        paint.setColor(frameColor);
        canvas.drawRect(frame.left, frame.top, frame.right + 1, frame.top + 2, paint);
        canvas.drawRect(frame.left, frame.top + 2, frame.left + 2, frame.bottom - 1, paint);
        canvas.drawRect(frame.right - 1, frame.top, frame.right + 1, frame.bottom - 1, paint);
        canvas.drawRect(frame.left, frame.bottom - 1, frame.right + 1, frame.bottom + 1, paint);

        // The laser starts again at the top once it reaches the bottom of the frame.
        if (laserTop < frame.top || laserTop > frame.bottom - 2) {
            laserTop = frame.top;
        }
        paint.setColor(laserColor);
        canvas.drawRect(frame.left + 2, laserTop, frame.right - 1, laserTop + 2, paint);
        laserTop += LASER_STEP;

        postInvalidateDelayed(ANIMATION_DELAY, frame.left, frame.top, frame.right, frame.bottom);
    }

    /**
     * Redraws the viewfinder, with the laser back at the top of the frame.
     */
    public void drawViewfinder() {
        laserTop = -1;
        invalidate();
    }
}
