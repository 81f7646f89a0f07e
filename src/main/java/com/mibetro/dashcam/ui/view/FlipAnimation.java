/*
 * Rebuilds the view's matrix on each frame from an android.graphics.Camera: it interpolates the
 * angle, pushes the camera along z, rotates about y and moves the pivot to the given centre.
 * initialize must run before the first frame, because it creates the Camera that
 * applyTransformation uses.
 */
package com.mibetro.dashcam.ui.view;

import android.content.Context;
import android.graphics.Camera;
import android.graphics.Matrix;
import android.view.animation.Animation;
import android.view.animation.Transformation;

/**
 * Turns a view about its vertical axis through (centerX, centerY), from fromDegrees to toDegrees,
 * moving it away by depthZ (dp) as it turns; reverse moves it away, otherwise it comes closer.
 */
public class FlipAnimation extends Animation {
    private final float fromDegrees;
    private final float toDegrees;
    private final float centerX;
    private final float centerY;
    private final float depthZ;
    private final boolean reverse;
    private final float density;
    private Camera camera;

    public FlipAnimation(Context context, float fromDegrees, float toDegrees, float centerX, float centerY, float depthZ, boolean reverse) {
        this.fromDegrees = fromDegrees;
        this.toDegrees = toDegrees;
        this.centerX = centerX;
        this.centerY = centerY;
        this.depthZ = depthZ;
        this.reverse = reverse;
        // Kept so that depthZ, given in dp, becomes pixels for the camera translation.
        this.density = context.getResources().getDisplayMetrics().density;
    }

    @Override
    public void initialize(int width, int height, int parentWidth, int parentHeight) {
        super.initialize(width, height, parentWidth, parentHeight);
        camera = new Camera();
    }

    @Override
    protected void applyTransformation(float interpolatedTime, Transformation t) {
        float degrees = fromDegrees + (toDegrees - fromDegrees) * interpolatedTime;
        Matrix matrix = t.getMatrix();
        camera.save();
        // Depth runs from 0 to depthZ when reverse and from depthZ to 0 otherwise; for example,
        // depthZ 100 at density 2 and time 0.25 gives 50 px reversed and 150 px forward.
        camera.translate(0.0f, 0.0f, depthZ * density * (reverse ? interpolatedTime : 1.0f - interpolatedTime));
        camera.rotateY(degrees);
        camera.getMatrix(matrix);
        camera.restore();
        // Moving the pivot to the origin before the turn and back after it makes the view turn
        // about (centerX, centerY) rather than its top-left corner.
        matrix.preTranslate(-centerX, -centerY);
        matrix.postTranslate(centerX, centerY);
    }
}
