/*
 * Inflates the card layout into this snapshot view and hands its clicks to a TouchClickDispatcher,
 * which the owner reaches through dispatchTouch and hasTargetAt. Data arrives through update from
 * whatever observable setCallbacks installs. The unread count fills or hides the count text, and
 * the first message in the page is converted and shown with its text cut at a separator. The card
 * tap starts the notification list, and the close tap runs the stored action.
 */
package com.mibetro.midrive.app.ui.view;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import com.mibetro.midrive.app.R;
import com.mibetro.midrive.app.config.NotifyMsgConverter;
import com.mibetro.midrive.app.model.NotifyPage;
import com.mibetro.midrive.app.ui.activity.NotifyMsgActivity;
import com.mibetro.midrive.app.util.AppUtils;
import com.mibetro.midrive.base.callback.ThrowingAction;
import com.mibetro.midrive.base.model.NotifyMsg;
import com.mibetro.midrive.base.ui.helpers.ServiceObservable;
import com.mibetro.midrive.base.ui.helpers.TouchClickDispatcher;
import com.mibetro.midrive.base.ui.helpers.TouchTarget;
import com.mibetro.midrive.base.ui.view.DeviceSnapshotView;
import com.mibetro.midrive.base.util.CommonUtils;

import java.util.Observable;

/**
 * The home stream's notification card: how many notifications are unread and the newest one's
 * text. A tap opens the notification list; close runs the action the adapter gives, which drops
 * the card.
 */
public class HomeStreamNotifyView extends DeviceSnapshotView implements TouchTarget {

    private TextView countView;
    private TextView contentView;
    private ThrowingAction closeAction;
    /**
     * Maps touch coordinates to the click listeners registered on it; both touch queries below
     * delegate to it.
     */
    private TouchClickDispatcher viewHelper;

    public HomeStreamNotifyView(Context context) {
        super(context);
        viewHelper = new TouchClickDispatcher(context, this);
        LayoutInflater.from(context).inflate(R.layout.home_stream_notify_layout, this);
        countView = (TextView) findViewById(R.id.notify_count);
        contentView = (TextView) findViewById(R.id.notify_content);

        // These listeners are reached only through the dispatcher, not through the views' own
        // click handling.
        viewHelper.setClickListener(R.id.notify_card, new OnClickListener() {
            @Override
            public void onClick(View v) {
                CommonUtils.startActivity(getContext(), NotifyMsgActivity.class, null);
            }
        });
        viewHelper.setClickListener(R.id.notify_close, new OnClickListener() {
            @Override
            public void onClick(View v) {
                // A card without callbacks ignores the close tap.
                if (closeAction != null) {
                    try {
                        closeAction.run();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }
        });
    }

    /**
     * Follows the shared observable and keeps the close action; both replace earlier ones.
     */
    public void setCallbacks(ServiceObservable observable, ThrowingAction onClose) {
        this.closeAction = onClose;
        setObservable(observable);
    }

    @Override
    public void update(Observable observable, Object data) {
        // Any other payload is ignored, and the card keeps its current text.
        if (!(data instanceof NotifyPage)) {
            return;
        }
        NotifyPage page = (NotifyPage) data;
        if (page.getCount() > 0) {
            // The count fills the string's placeholder, e.g. 3; a count of zero or less hides the
            // count view.
            countView.setText(getContext().getString(R.string.home_stream_notify_count, page.getCount()));
            countView.setVisibility(VISIBLE);
        } else {
            countView.setVisibility(GONE);
        }
        // The newest unread message is shown through its handler, as in the notification list.
        if (page.getNotifyMsgList() != null && page.getNotifyMsgList().size() > 0) {
            NotifyMsg msg = page.getNotifyMsgList().get(0);
            // The converter runs on the message before its handler is asked for the display text.
            NotifyMsgConverter.getInstance(getContext()).convertMessage(msg);
            contentView.setText(AppUtils.stripSuffixAfterSeparator(msg.getNotifyMsgHandler().getMessage(getContext())));
        } else {
            // With no messages in the page, a fixed empty text replaces the previous one.
            contentView.setText(R.string.home_stream_notify_empty);
        }
    }

    @Override
    public boolean dispatchTouch(float x, float y) {
        // The owning list asks both touch questions with card-local coordinates, and the
        // dispatcher answers them.
        return viewHelper.dispatchTouch(x, y);
    }

    @Override
    public boolean hasTargetAt(float x, float y) {
        return viewHelper.hasTargetAt(x, y);
    }
}
