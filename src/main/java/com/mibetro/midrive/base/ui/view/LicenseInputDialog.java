/*
 * Plate-entry dialog. bindWindow wires the edit field and both buttons from dialog_license_input
 * and opens the keyboard. Either button closes the dialog, but the right button first requires a
 * non-blank plate and then passes it to the listener.
 */
package com.mibetro.midrive.base.ui.view;

import android.content.Context;
import android.text.InputFilter;
import android.text.TextUtils;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.EditText;

import com.mibetro.midrive.base.R;

/**
 * Number-plate entry for a vehicle (a licence plate, not a software licence). The plate is typed
 * in upper case and handed to the listener trimmed when confirmed.
 */
public class LicenseInputDialog extends BaseDialog implements View.OnClickListener {

    private static final int MAX_LENGTH = 8;

    private EditText editText;
    private LicenseInputListener listener;

    public LicenseInputDialog(Context context) {
        super(context);
    }

    @Override
    public void bindWindow(Window window) {
        editText = (EditText) window.findViewById(R.id.edit);
        // AllCaps upper-cases text as it is entered, and LengthFilter rejects input beyond 8
        // characters. Both filters act on typed and pasted text alike.
        editText.setFilters(new InputFilter[]{new InputFilter.AllCaps(), new InputFilter.LengthFilter(MAX_LENGTH)});
        window.findViewById(R.id.btn_left).setOnClickListener(this);
        window.findViewById(R.id.btn_right).setOnClickListener(this);
        showKeyboardFor(editText);
    }

    @Override
    public int getLayoutId() {
        return R.layout.dialog_license_input;
    }

    @Override
    public void onClick(View v) {
        String plate = editText.getText().toString().trim();
        // A right-button tap with blank or whitespace-only text does nothing and leaves the dialog
        // open. The left button always closes it without calling the listener.
        if (v.getId() == R.id.btn_right && TextUtils.isEmpty(plate)) {
            return;
        }
        hideKeyboard(editText);
        dismiss();
        if (v.getId() == R.id.btn_right && listener != null) {
            listener.onLicenseInput(plate);
        }
    }

    public void setLicenseInputListener(LicenseInputListener listener) {
        this.listener = listener;
    }

    public interface LicenseInputListener {
        void onLicenseInput(String license);
    }
}
