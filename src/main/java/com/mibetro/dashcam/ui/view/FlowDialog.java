/*
 * Shows a queue of steps one at a time in one dialog window, replacing the root layout's content
 * for each step. Binding the window shows the first step. Each cancel or dismiss releases the
 * current step and shows the next one instead of closing, so the dialog only closes when the queue
 * is empty or through clearAndDismiss. A step added while another is showing is shown after it.
 */
package com.mibetro.dashcam.ui.view;

import android.content.Context;
import android.content.DialogInterface;
import android.view.View;
import android.view.Window;
import android.widget.LinearLayout;

import com.mibetro.dashcam.R;
import com.mibetro.midrive.base.ui.view.BaseDialog;

import java.util.ArrayList;
import java.util.List;

public class FlowDialog extends BaseDialog {

    private LinearLayout rootLayout;
    /**
     * First-in, first-out queue: steps are appended here and taken from index 0.
     */
    private List<FlowStep> pendingSteps = new ArrayList<>();
    /**
     * Step whose view is currently in rootLayout; it is released before the next one is shown.
     */
    private FlowStep currentStep;

    public FlowDialog(Context context) {
        super(context);
    }

    public FlowDialog(Context context, int themeResId) {
        super(context, themeResId);
    }

    public FlowDialog(Context context, int themeResId, int gravity, int animationResId) {
        super(context, themeResId, gravity, animationResId);
    }

    public FlowDialog(Context context, boolean cancelable, DialogInterface.OnCancelListener cancelListener) {
        super(context, cancelable, cancelListener);
    }

    public FlowDialog(Context context, boolean cancelable, DialogInterface.OnCancelListener cancelListener, int gravity, int animationResId) {
        super(context, cancelable, cancelListener, gravity, animationResId);
    }


    public void addStep(FlowStep step) {
        pendingSteps.add(step);
    }

    public boolean isQueueEmpty() {
        return pendingSteps == null || pendingSteps.size() <= 0;
    }

    @Override
    public void cancel() {
        // Cancel advances the flow like dismiss does; the real cancel, and its listener, only runs
        // once no step is left.
        if (!showNextStep()) {
            super.cancel();
        }
    }

    @Override
    public void bindWindow(Window window) {
        // The root must be found before showNextStep, because showStep adds views to it. With
        // nothing queued, the dismiss call goes back through showNextStep, finds the queue empty
        // and closes the dialog.
        rootLayout = (LinearLayout) window.findViewById(R.id.dialog_root);
        if (!showNextStep()) {
            this.dismiss();
        }
    }

    @Override
    public void dismiss() {
        if (!showNextStep()) {
            super.dismiss();
        }
    }

    /**
     * Empties the queue and closes without going through showNextStep, so the current step's
     * onRelease is not called here.
     */
    public void clearAndDismiss() {
        currentStep = null;
        pendingSteps.clear();
        super.dismiss();
    }

    // Releases the current step and shows the next queued one; false when the queue is empty
    private boolean showNextStep() {
        if (currentStep != null) {
            currentStep.onRelease();
            currentStep = null;
        }
        if (!isQueueEmpty()) {
            showStep(pendingSteps.remove(0));
            return true;
        }
        return false;
    }

    /**
     * The previous step's view is removed first, so only one step is on screen; the show listener
     * runs after the new view is added.
     */
    private void showStep(FlowStep step) {
        currentStep = step;
        rootLayout.removeAllViews();
        rootLayout.addView(step.createView(this));
        if (step.getOnShowListener() != null) {
            step.getOnShowListener().onShow(this);
        }
    }


    @Override
    public int getLayoutId() {
        return R.layout.dialog_flow_container;
    }

    /**
     * A step builds a fresh view each time it is shown and gets onRelease when another step
     * replaces it or when cancel or dismiss closes the dialog.
     */
    public interface FlowStep {
        View createView(FlowDialog dialog);

        DialogInterface.OnShowListener getOnShowListener();

        void setOnShowListener(DialogInterface.OnShowListener onShowListener);

        void onRelease();
    }
}
