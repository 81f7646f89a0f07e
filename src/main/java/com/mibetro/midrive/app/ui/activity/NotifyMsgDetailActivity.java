/*
 * Shows one notice or message passed as JSON in the "notify_detail" extra. The JSON is parsed into
 * a NotifyMsg with fastjson and passed through NotifyMsgConverter.convertMessage. Title, relative
 * date, content and action name are then filled from the entity's NotifyMsgHandler. The action row
 * is shown and listened to only when the handler's canClick is true, and a tap there goes to
 * handleOnClick.
 */
package com.mibetro.midrive.app.ui.activity;

import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.alibaba.fastjson.JSONObject;
import com.mibetro.midrive.app.R;
import com.mibetro.midrive.app.config.NotifyMsgConverter;
import com.mibetro.midrive.app.ui.BaseActivity;
import com.mibetro.midrive.app.util.AppUtils;
import com.mibetro.midrive.base.model.NotifyMsg;
import com.mibetro.midrive.base.model.NotifyMsgHandler;

import java.text.SimpleDateFormat;

/**
 * 公告、消息详细说明界面
 */
public class NotifyMsgDetailActivity extends BaseActivity implements View.OnClickListener {
    private static final String TAG = "NotifyMsgDetailActivity";
    private TextView titleText, dateText, contentText, actionNameText;
    private View contentContainer, actionContainer;
    private String notifyJson;
    private NotifyMsgConverter notifyMsgRecorder;
    private NotifyMsgHandler msgHandler;
    private SimpleDateFormat dateFormat = new SimpleDateFormat(" HH:mm");

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The raw JSON is kept as a string and parsed only in showMessage.
        notifyJson = getIntent().getStringExtra("notify_detail");
        notifyMsgRecorder = NotifyMsgConverter.getInstance(this);
        setTitle(getString(R.string.notify_msg_detail));
        setContentView(R.layout.activity_notify_msg_detail);
        // Views must be looked up before showMessage fills them.
        initViews();
        showMessage();
    }

    private void initViews() {
        contentContainer = findViewById(R.id.content);
        actionContainer = findViewById(R.id.action_content);
        titleText = (TextView) findViewById(R.id.notify_title);
        dateText = (TextView) findViewById(R.id.notify_date);
        contentText = (TextView) findViewById(R.id.notify_content);
        actionNameText = (TextView) findViewById(R.id.action_name);
    }

    private void showMessage() {
        // A null parse result leaves every field empty and msgHandler null, so clicks then do
        // nothing.
        NotifyMsg msgEntity = JSONObject.parseObject(notifyJson, NotifyMsg.class);
        if (null != msgEntity) {
            // The converter runs on the parsed entity before its handler is read below.
            notifyMsgRecorder.convertMessage(msgEntity);
            msgHandler = msgEntity.getNotifyMsgHandler();
            // The date is shown relative to now through AppUtils.
            dateText.setText(AppUtils.formatRelativeTime(this, msgEntity.getCreateTimeStamp()));
            titleText.setText(msgHandler.getTitle(this));
            // The message text goes through AppUtils.removeSeparator before display.
            contentText.setText(AppUtils.removeSeparator(msgHandler.getMessage(this)));
            actionNameText.setText(msgHandler.getActionName(this));
            // A hidden action row also gets no listener, so onClick only sees taps when canClick
            // was true.
            if (msgHandler.canClick()) {
                actionContainer.setVisibility(View.VISIBLE);
                actionContainer.setOnClickListener(this);
            } else {
                actionContainer.setVisibility(View.GONE);
            }
        }
    }

    @Override
    public void onClick(View v) {
        // msgHandler is null when parsing failed, hence the check below.
        if (v.getId() == R.id.action_content) {
            if (null != msgHandler) {
                msgHandler.handleOnClick(this, v);
            }
        }
    }
}
