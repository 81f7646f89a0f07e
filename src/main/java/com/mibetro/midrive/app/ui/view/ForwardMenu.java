/*
 * Routes clicks on three share buttons and a cancel button in the dialog's layout to one onClick.
 * That handler closes the menu and maps the clicked view's id to one of the three type constants.
 * Cancel, or any other id, closes the menu without calling the listener.
 */
package com.mibetro.midrive.app.ui.view;

import android.content.Context;
import android.view.Gravity;
import android.view.View;
import android.view.Window;

import com.mibetro.midrive.app.R;
import com.mibetro.midrive.base.ui.view.BaseDialog;

/**
 * Bottom menu of share targets. The listener gets 0 for WeChat Moments, 1 for a WeChat chat and
 * 2 for Weibo, after the menu closes.
 */
public class ForwardMenu extends BaseDialog implements View.OnClickListener {

    /**
     * These values are what onSelect receives; callers compare against them.
     */
    public static final int WEIXIN_CIRCLE = 0;
    public static final int WEIXIN = 1;
    public static final int WEIBO = 2;

    private ForwardMenuListener listener;

    public ForwardMenu(Context context) {
        super(context);
    }

    public void setListener(ForwardMenuListener listener) {
        this.listener = listener;
    }

    @Override
    public int getLayoutId() {
        return R.layout.forward_menu;
    }

    @Override
    public void bindWindow(Window window) {
        window.setGravity(Gravity.BOTTOM);
        window.findViewById(R.id.forward_wx_circle).setOnClickListener(this);
        window.findViewById(R.id.forward_wx).setOnClickListener(this);
        window.findViewById(R.id.forward_wb).setOnClickListener(this);
        window.findViewById(R.id.forward_cancel).setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        // Dismissed first for every button, cancel included.
        dismiss();
        int type;
        if (v.getId() == R.id.forward_wx_circle) {
            type = WEIXIN_CIRCLE;
        } else if (v.getId() == R.id.forward_wx) {
            type = WEIXIN;
        } else if (v.getId() == R.id.forward_wb) {
            type = WEIBO;
        } else {
            // Cancel ends here after the dismiss, so the listener only hears a real choice.
            return;
        }
        if (listener != null) {
            listener.onSelect(type);
        }
    }

    public interface ForwardMenuListener {
        void onSelect(int type);
    }
}
