/*
 * Lists the WX pickup history records held by the embedded list fragment and lets the user delete
 * all of them from the title bar. onCreate hides the more button and asks the fragment to load,
 * and the delete-all button appears only once showDeleteAllButton is called. Confirming the dialog
 * collects every loaded record id and calls the delete service. On success it empties the fragment
 * and shows its empty state.
 */
package com.mibetro.smartmirror.ui.activity;

import android.os.Bundle;
import android.view.View;

import com.mibetro.midrive.base.service.callback.ResultCallback;
import com.mibetro.midrive.base.ui.view.MessageDialog;
import com.mibetro.smartmirror.R;
import com.mibetro.smartmirror.model.WXJierenHistory;
import com.mibetro.smartmirror.navigation.DeleteWechatHistoryService;
import com.mibetro.smartmirror.ui.BaseActivity;
import com.mibetro.smartmirror.ui.fragment.FragmentWXJieRen;

import java.util.List;

public class WXJieRenHistoryActivity extends BaseActivity {
    FragmentWXJieRen listFragment;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.setTitle(R.string.sm_wx_jieren_history);
        hideMoreButton();
        setContentView(R.layout.activity_wx_jieren_history);
        // The fragment is declared in the layout, so it can only be looked up after
        // setContentView.
        listFragment = (FragmentWXJieRen)getSupportFragmentManager().findFragmentById(R.id.list_fragment);
        listFragment.loadHistories();
    }

    /**
     * Created once and reused each time showDeleteAllButton installs the title-bar action.
     */
    private View.OnClickListener deleteAllClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            deleteHistory();
        }
    };

    private void deleteHistory() {
        final MessageDialog dialog = new MessageDialog(this);
        dialog.setMessage(getResources().getString(R.string.sm_wx_jieren_list_delete_confrim));
        dialog.setLeftButton(getString(R.string.cancel), new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
            }
        });
        dialog.setRightButton(getString(R.string.confirm), new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Ids come from whatever the fragment holds at the moment of confirming; an empty
                // list still sends a zero-length array to the service.
                List<WXJierenHistory> mData = listFragment.getHistories();
                long[] jobIds = new long[mData.size()];
                for (int i = 0; i < mData.size(); i++) {
                    jobIds[i] = mData.get(i).getId();
                }
                showLoading();
                new DeleteWechatHistoryService(WXJieRenHistoryActivity.this, new ResultCallback<Boolean>() {
                    @Override
                    public void onSuccess(Boolean data) {
                        // Both outcomes dismiss the loading dialog that was opened just before the
                        // request.
                        hideLoadingDialog();
                        showToast(getString(R.string.delete_success));
                        //清空数据，刷新RV
                        showEmptyState();
                    }

                    @Override
                    public void onError(int code, String msg) {
                        // On failure the list is left untouched and the service's message is shown
                        // as it is.
                        hideLoadingDialog();
                        showToast(msg);
                    }
                }).deleteWechatHistory(jobIds);
            }
        });
        dialog.show();
    }

    private void showEmptyState() {
        listFragment.clearHistories();
        listFragment.showFullScreenError(getResources().getDrawable(R.mipmap.ic_weixinjieren_message_empty), getString(R.string.sm_wx_jieren_list_message_null));
        // Hiding the button again keeps delete-all out of reach while there is nothing left to
        // delete.
        hideMoreButton();
    }

    public void resetToolbar(){
        hideMoreButton();
    }

    public void showDeleteAllButton() {
        setMoreButton(R.drawable.btn_list_deleteall, deleteAllClickListener);
    }

}
