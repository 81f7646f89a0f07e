/*
 * Wraps each subclass's content in a shared layout that also holds a full-screen error view, and
 * adds a cancelable circular progress dialog and a message handler that holds the fragment weakly.
 * onCreateView inflates the shared frame and passes its content container to createView. The error
 * methods inflate the error view from its ViewStub on first use and reuse it afterwards.
 * onDestroyView dismisses the progress dialog and drops the error view reference. mSafeHandler
 * exists only after onCreate.
 */
package com.mibetro.midrive.base.ui;

import android.content.DialogInterface;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewStub;
import android.widget.FrameLayout;
import android.widget.RelativeLayout;

import com.mibetro.midrive.base.R;
import com.mibetro.midrive.base.ui.helpers.DialogCancelWrapper;
import com.mibetro.midrive.base.ui.view.CircleProgressDialog;
import com.mibetro.midrive.base.ui.view.FullscreenErrorView;

import java.lang.ref.WeakReference;

public abstract class BaseFragment extends Fragment {

    /**
     * Set in onCreateView; initErrorViews searches it, so no error method may run before the view
     * is created.
     */
    private FrameLayout mRoot;
    private FullscreenErrorView mFullscreenErrorView;
    public Handler mSafeHandler;

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mSafeHandler = new FragmentHandler(this);
    }

    @Nullable
    @Override
    public final View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // With a null parent, the root's own layout parameters from XML are not applied; the
        // fragment manager attaches the returned frame to the container.
        mRoot = (FrameLayout) inflater.inflate(R.layout.fragment_base, null);
        // Subclasses must add their views to this RelativeLayout rather than to the container
        // passed to onCreateView.
        createView(inflater, (RelativeLayout) mRoot.findViewById(R.id.fragment_content), savedInstanceState);
        return mRoot;
    }

    public abstract void createView(LayoutInflater inflater, ViewGroup root, Bundle savedInstanceState);

    /**
     * A netError of 0 selects the network error with the net_error text; any other value, for
     * example 1, selects the empty state with net_empty. Both use the same icon.
     */
    public void showFullScreenError(int netError) {
        if(netError ==0){
            showFullScreenNetError(getResources().getDrawable(R.mipmap.ic_base_net_error),getString(R.string.net_error),null);
        }else{
            showFullScreenEmptyError(getResources().getDrawable(R.mipmap.ic_base_net_error),getString(R.string.net_empty),null,null,null);
        }

    }

    public void showFullScreenError(int netError, @NonNull String message) {

        if(netError ==0){
            showFullScreenNetError(getResources().getDrawable(R.mipmap.ic_base_net_error),message,null);
        }else{
            showFullScreenEmptyError(getResources().getDrawable(R.mipmap.ic_base_net_error),message,null,null,null);
        }
    }

    public void showFullScreenError(Drawable d, @NonNull String message) {
        showFullScreenNetError(d,message,null);
    }

    public void showFullScreenNetError(Drawable d, @NonNull String message, View.OnClickListener clickListener) {
        if (mFullscreenErrorView == null) {
            initErrorViews();
        }
        mFullscreenErrorView.showNetError(d, message, clickListener);
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        hideCircleProgress();
        // Only the reference is cleared. The next view built by onCreateView has a fresh stub, and
        // initErrorViews finds that stub again.
        if (mFullscreenErrorView != null) {
            mFullscreenErrorView = null;
        }
    }

    public void showFullScreenEmptyError(Drawable d, @NonNull String message, String buttonText, String uelText, View.OnClickListener clickListener) {
        if (mFullscreenErrorView == null) {
            initErrorViews();
        }
        mFullscreenErrorView.showEmptyError(d, message, buttonText ,uelText ,clickListener );
    }

    /**
     * First use finds the ViewStub and inflates it. Later calls find no stub and fall back to the
     * already inflated fullscreen_error_root.
     */
    private void initErrorViews() {
        ViewStub vs = mRoot.findViewById(R.id.fragment_error_container);

        // Inflating replaces the stub in the hierarchy, so later lookups of
        // fragment_error_container return null and take the else branch.
        if (vs != null) { // first use
            mFullscreenErrorView = (FullscreenErrorView) vs.inflate().findViewById(R.id.fullscreen_error_root);
        } else {
            View v = mRoot.findViewById(R.id.fullscreen_error_root);
            if (v != null && v instanceof FullscreenErrorView) {
                mFullscreenErrorView = (FullscreenErrorView) v;
            } else {
                // Reached only when the layout has neither the stub nor an inflated
                // FullscreenErrorView.
                throw new RuntimeException("cant find error view container in the layout!");
            }
        }
    }

    /**
     * Only hides the view; it stays referenced and is reused by the next show call.
     */
    public void hideFullScreenError() {
        if (mFullscreenErrorView != null) {
            mFullscreenErrorView.setVisibility(View.GONE);
        }
    }

    public boolean isFullScreenErrorShowing() {
        return mFullscreenErrorView != null && mFullscreenErrorView.getVisibility() == View.VISIBLE;
    }

    public View getFullScreenErrorContainer(){
        return mFullscreenErrorView;
    }

    /**
     * True from showCircleProgress until hideCircleProgress, which onDestroyView also calls.
     */
    private boolean mLoading;
    CircleProgressDialog progressDialog;

    public void showCircleProgress() {
        showCircleProgress(null);
    }

    /**
     * Any dialog already showing is dismissed first, so at most one is kept. Cancelling the new
     * dialog finishes the host activity.
     */
    public void showCircleProgress(String message) {
        mLoading = true;
        if (progressDialog != null) {
            progressDialog.dismiss();
            progressDialog = null;
        }
        progressDialog = new CircleProgressDialog(getContext());
        DialogCancelWrapper cancelWrapper = DialogCancelWrapper.wrap(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                getActivity().finish();
            }
        });
        progressDialog.setOnCancelListener(cancelWrapper);
        // A null or empty message leaves the dialog's default text.
        if (!TextUtils.isEmpty(message)) {
            progressDialog.setMessage(message);
        }
        progressDialog.show();
        cancelWrapper.attachTo(progressDialog);
    }

    public void hideCircleProgress() {
        mLoading = false;
        if (progressDialog != null) {
            progressDialog.dismiss();
            progressDialog = null;
        }
    }

    public boolean isLoading() {
        return mLoading;
    }

    public void handleMessage(Message msg) {
    }

    /**
     * Holds the fragment weakly so queued messages do not keep it alive. A message is dropped
     * unless the fragment still exists, has an activity, and that activity is not finishing.
     */
    private static class FragmentHandler extends Handler {
        WeakReference<BaseFragment> activityRef;

        private FragmentHandler(BaseFragment smartHandlerFragment) {
            this.activityRef = new WeakReference<>(smartHandlerFragment);
        }

        @Override
        public void handleMessage(Message msg) {
            if (activityRef != null) {
                BaseFragment smartFragment = activityRef.get();
                if (smartFragment != null &&smartFragment.getActivity()!=null && !smartFragment.getActivity().isFinishing()) {
                    smartFragment.handleMessage(msg);
                }
            }
        }
    }
}
