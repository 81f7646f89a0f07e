/*
 * Shows a one-line text input dialog that checks its text as it is typed and, on confirm, hands
 * the trimmed text to OnInputConfirmedListener. Setters must run before bindWindow, which applies
 * the title, hint, input type, initial text and button labels. It then attaches a TextWatcher that
 * rebuilds every edit under the length limit and the alphanumeric and uppercase rules.
 * updateConfirmState enables the confirm button only while the trimmed text is at least minLength
 * long, and it runs after binding and after each edit.
 */
package com.mibetro.midrive.base.ui.view;

import android.content.Context;
import android.text.Editable;
import android.text.InputType;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.mibetro.midrive.base.R;

import java.util.Locale;

public class InputDialog extends BaseDialog implements View.OnClickListener {

    private String title;
    private String confirmText;
    private String text;
    private String hint;
    /**
     * -1 means unset, and bindWindow then uses plain text input.
     */
    private int inputType = -1;
    /**
     * A value of 0 or less means no limit.
     */
    private int maxLength;
    /**
     * The default of 1 means blank or all-space text can't be confirmed. setMinLength ignores
     * values below 1.
     */
    private int minLength = 1;
    private boolean uppercase;
    private boolean alphanumericOnly;

    private Button confirmButton;
    private EditText editText;

    private OnInputConfirmedListener listener;

    public InputDialog(Context context) {
        super(context);
    }

    @Override
    public void bindWindow(Window window) {

        if (!TextUtils.isEmpty(title)) {
            ((TextView) window.findViewById(R.id.title)).setText(title);
        } else {
            window.findViewById(R.id.title).setVisibility(View.GONE);
        }
        editText = (EditText) window.findViewById(R.id.edit);
        if (!TextUtils.isEmpty(hint)) {
            editText.setHint(hint);
        }
        if (inputType >= 0 && inputType != InputType.TYPE_CLASS_TEXT) {
            // 不为空且不为普通文本模式
            editText.setInputType(inputType);
        } else {
            editText.setInputType(InputType.TYPE_CLASS_TEXT);
        }
        if (!TextUtils.isEmpty(text)) {
            // Initial text longer than the limit is cut to that length, and the cursor is placed
            // at its end.
            if (maxLength > 0 && text.length() > maxLength) {
                text = text.substring(0, maxLength);
            }
            editText.setText(text);
            editText.setSelection(text.length());
        }
        Button cancelBtn = (Button) window.findViewById(R.id.btn_left);
        cancelBtn.setText(R.string.cancel);
        cancelBtn.setOnClickListener(this);
        confirmButton = (Button) window.findViewById(R.id.btn_right);
        //如果有自定义确认按钮文字则重新赋值
        if (!TextUtils.isEmpty(confirmText)) {
            confirmButton.setText(confirmText);
        } else {
            confirmButton.setText(R.string.confirm);
        }
        confirmButton.setOnClickListener(this);
        updateConfirmState();
        editText.addTextChangedListener(new TextWatcher() {

            private String beforeText;

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                beforeText = s.toString();
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // 实际原始已经存在的字符数量=原始长度-要被替换的字符长度
                int remainCount = (beforeText == null ? 0 : beforeText.length()) - before;
                // The new text is built from three pieces: the old text before start, the allowed
                // inserted characters, and the old text after the replaced range.
                StringBuilder sb = new StringBuilder();
                if (start > 0) {
                    sb.append(beforeText.substring(0, start));
                }
                //需要添加到文字，最大到光标哪个位置
                int selectionIndex = -1;
                int availableCount = 0;
                // Example with maxLength 5, alphanumericOnly set, old text "abc" and "de-fg"
                // pasted at 3. remainCount is 3, 'd' and 'e' are kept, the limit stops the loop at
                // the third character, and the result is "abcde" with the cursor at 5.
                for (int i = 0; i < count; i++) {
                    if (maxLength > 0 && (remainCount + availableCount >= maxLength)) {
                        //限制了最大长度并且当前长度超出了
                        if (selectionIndex < 0) {
                            selectionIndex = start;
                        }
                        break;
                    }
                    char c = s.charAt(i + start);
                    if (isAllowedChar(c)) {
                        sb.append(c);
                        availableCount++;
                        // The cursor goes right after the last kept character. If a character is
                        // rejected or the limit is hit before anything is kept, the cursor index
                        // is set to start.
                        selectionIndex = start + availableCount;
                    } else {
                        if (selectionIndex < 0) {
                            selectionIndex = start;
                        }
                    }
                }
                if (beforeText != null && start + before < beforeText.length()) {
                    //终点比beforetext少，说明removeRange之后还有剩余的beforetext
                    sb.append(beforeText.substring(start + before));
                }
                String newText = uppercase ? sb.toString().toUpperCase(Locale.ROOT) : sb.toString();
                // Setting the rebuilt text fires this watcher again, but that pass rebuilds the
                // same text and ends at this check, so only one extra round runs.
                if (!newText.equals(s.toString())) {
                    //最终文字不等于目标
                    editText.setText(newText);
                    // selectionIndex stays -1 when nothing was inserted, as in a deletion, and 0
                    // is not applied either. In both cases the cursor stays where setText puts it.
                    if (selectionIndex > 0) {
                        editText.setSelection(selectionIndex);
                    }
                }
                updateConfirmState();
            }

            @Override
            public void afterTextChanged(Editable s) {
            }
        });
        showKeyboardFor(editText);
    }

    public void updateConfirmState() {
        if (editText.getText().toString().trim().length() < minLength) {
            confirmButton.setEnabled(false);
        } else {
            confirmButton.setEnabled(true);
        }
    }

    @Override
    public int getLayoutId() {
        return R.layout.dialog_field_edit;
    }

    @Override
    public void onClick(View v) {
        int viewId = v.getId();
        // The dialog is dismissed first, which also hides the keyboard, and only then is the
        // trimmed text read and passed on. Cancel only dismisses.
        dismiss();
        if (viewId == R.id.btn_right) {
            if (listener != null) {
                listener.onInputConfirmed(editText.getText().toString().trim());
            }
        }
    }

    @Override
    public void dismiss() {
        hideKeyboard(editText);
        super.dismiss();
    }

    /**
     * In alphanumeric mode only ASCII letters and digits pass, so accented letters and other
     * scripts are dropped. Otherwise every character passes.
     */
    public boolean isAllowedChar(char c) {
        if (alphanumericOnly) {
            return ('a' <= c && c <= 'z') || ('A' <= c && c <= 'Z') || ('0' <= c && c <= '9');
        }
        return true;
    }

    /**
     * Applies the same filter as isAllowedChar to a whole string, then uppercases it if asked,
     * using the default locale. Null or empty input gives an empty string, and no length limit is
     * applied here.
     */
    public String sanitize(String input) {
        if (TextUtils.isEmpty(input)) {
            return "";
        }
        final StringBuilder sb = new StringBuilder();
        if (alphanumericOnly) {
            for (int i = 0; i < input.length(); i++) {
                char c = input.charAt(i);
                if (('a' <= c && c <= 'z') || ('A' <= c && c <= 'Z') || ('0' <= c && c <= '9')) {
                    sb.append(c);
                }
            }
        } else {
            sb.append(input);
        }

        final String sanitizedInput = sb.toString();
        final String finalInput = uppercase ? sanitizedInput.toUpperCase() : sanitizedInput;

        return finalInput;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public void setConfirmText(String text) {
        this.confirmText = text;
    }

    public void setText(String text) {
        this.text = text;
    }

    public void setHint(String hint) {
        this.hint = hint;
    }

    public void setInputType(int inputType) {
        this.inputType = inputType;
    }

    public void setMaxLength(int maxLength) {
        this.maxLength = maxLength;
    }

    public void setMinLength(int minLength) {
        if (minLength > 0) {
            this.minLength = minLength;
        }
    }

    /**
     * Uppercase and alphanumeric modes can only be turned on, not off again.
     */
    public void setUppercase() {
        this.uppercase = true;
    }

    public void setAlphanumericOnly() {
        this.alphanumericOnly = true;
    }

    public void setListener(OnInputConfirmedListener l) {
        this.listener = l;
    }

    public interface OnInputConfirmedListener {
        void onInputConfirmed(String input);
    }
}
