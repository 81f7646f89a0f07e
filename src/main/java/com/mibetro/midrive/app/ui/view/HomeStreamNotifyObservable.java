package com.mibetro.midrive.app.ui.view;

import com.mibetro.midrive.app.account.UnreadNotifyRequest;
import com.mibetro.midrive.app.model.NotifyPage;
import com.mibetro.midrive.app.ui.activity.MainActivity;
import com.mibetro.midrive.base.service.DeviceSnapshotListener;
import com.mibetro.midrive.base.service.callback.ResultCallback;
import com.mibetro.midrive.base.ui.helpers.ServiceObservable;

/**
 * Feeds the home stream's notify cards: each pass asks for the account's unread notifications and
 * hands the NotifyPage to the cards. All notify cards share one instance.
 */
public class HomeStreamNotifyObservable extends ServiceObservable {

    private MainActivity activity;
    private NotifyPage lastPage;

    public HomeStreamNotifyObservable(MainActivity activity, DeviceSnapshotListener listener) {
        super(listener);
        this.activity = activity;
    }

    @Override
    public void onObserverAdded() {
        super.onObserverAdded();
        // A new card shows the last answer at once instead of waiting for the next pass.
        if (lastPage != null) {
            setChanged();
            notifyObservers(lastPage);
        }
    }

    @Override
    public void run() throws Exception {
        new UnreadNotifyRequest(activity, new ResultCallback<NotifyPage>() {
            @Override
            public void onSuccess(NotifyPage page) {
                lastPage = page;
                setChanged();
                notifyObservers(page);
                startService();
            }

            @Override
            public void onError(int errorCode, String msg) {
                // The cards keep what they show; the next pass tries again.
                startService();
            }
        }).requestUnreadNotify();
    }
}
