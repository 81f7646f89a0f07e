/*
 * Shows one platform device's bind ability and lets the user bind it to the device's account car,
 * or unbind it. The device and the abilityUsed flag come from saved state or the launching intent
 * and are saved again on recreation. A tap runs toggleBinding, which looks up the device's plugin
 * in MiDrive's plugin map. Binding while abilityUsed is set first asks for confirmation, then
 * applyBinding runs. A successful call updates the device's bind type and the button text and sets
 * RESULT_OK with the updated device, but the screen stays open.
 */
package com.mibetro.midrive.app.ui.activity.vehicle;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.mibetro.midrive.app.MiDrive;
import com.mibetro.midrive.app.R;
import com.mibetro.midrive.app.ui.BaseActivity;
import com.mibetro.midrive.base.callback.ThrowingBiConsumer;
import com.mibetro.midrive.base.service.IPlatformPlugin;
import com.mibetro.midrive.base.service.PlatformDevice;
import com.mibetro.midrive.base.ui.view.MessageDialog;

import java.util.Map;

public class VehicleDeviceAblityActivity extends BaseActivity {

    public static final String EXTRA_DEVICE = "device";
    /**
     * Key shared by the launching intent and saved state.
     */
    public static final String EXTRA_ABILITY_USED = "ablityUsed";
    private PlatformDevice device;
    private boolean abilityUsed;
    private TextView nameView;
    private TextView bindView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_vehicle_device_ablity);
        if (savedInstanceState != null) {
            device = savedInstanceState.getParcelable(EXTRA_DEVICE);
            abilityUsed = savedInstanceState.getBoolean(EXTRA_ABILITY_USED, false);
        } else {
            device = getIntent().getParcelableExtra(EXTRA_DEVICE);
            abilityUsed = getIntent().getBooleanExtra(EXTRA_ABILITY_USED, false);
        }
        // The device must be present in the intent or saved state; it is dereferenced without a
        // null check here and in every handler.
        setTitle(device.getName());

        nameView = (TextView) findViewById(R.id.name);
        bindView = (TextView) findViewById(R.id.bind);
        nameView.setText(device.getBindAblityName());
        // The text names the action the next tap will take: unbind when bound, bind otherwise.
        bindView.setText(isBound() ? R.string.vehicle_device_debind_ablity : R.string.vehicle_device_bind_ablity);
        bindView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                toggleBinding();
            }
        });
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putParcelable(EXTRA_DEVICE, device);
        outState.putBoolean(EXTRA_ABILITY_USED, abilityUsed);
    }

    private void toggleBinding() {
        final Map plugins = MiDrive.getInstance(this).getPlatformPlugins();
        // With no plugin map, or no plugin registered for this device, the tap does nothing and
        // shows no message.
        if (plugins == null || plugins.get(device.getPlugin()) == null) {
            return;
        }
        if (isBound()) {
            applyBinding(false, (IPlatformPlugin) plugins.get(device.getPlugin()));
        } else {
            // Only binding can ask for confirmation; unbinding always goes straight to
            // applyBinding.
            if (abilityUsed) {
                final MessageDialog dialog = new MessageDialog(this);
                dialog.setMessage(getString(R.string.vehicle_bind_ablity_already_used));
                dialog.setRightButton(getString(R.string.confirm), new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        applyBinding(true, (IPlatformPlugin) plugins.get(device.getPlugin()));
                    }
                });
                dialog.setLeftButton(getString(R.string.cancel), null);
                dialog.show();
            } else {
                applyBinding(true, (IPlatformPlugin) plugins.get(device.getPlugin()));
            }
        }
    }

    /**
     * Bound means the current bind type equals this device's bind ability. A null bind type counts
     * as unbound, and an unbind writes 0.
     */
    private boolean isBound() {
        return device.getBindType() != null && device.getBindType().equals(device.getBindAblity());
    }

    private void applyBinding(final boolean bind, final IPlatformPlugin plugin) {
        showLoading();
        // Sends the ability code to bind and 0 to unbind.
        plugin.deviceBindVehicle(device.getAccountCarId(), device, bind ? device.getBindAblity() : 0,
                new ThrowingBiConsumer<Boolean, String>() {
                    @Override
                    public void accept(Boolean paramBoolean, String errmsg) throws Exception {
                        hideLoadingDialog();
                        if (paramBoolean) {
                            // Cleared after every successful call, whether bind or unbind, so a
                            // later bind on this screen skips the confirmation.
                            abilityUsed = false;
                            device.setBindType(bind ? device.getBindAblity() : 0);
                            bindView.setText(bind ? R.string.vehicle_device_debind_ablity : R.string.vehicle_device_bind_ablity);
                            showToast(!bind ? getString(R.string.vehicle_device_debind_ablity_success) : getString(R.string.vehicle_device_bind_ablity_success));
                            Intent intent = new Intent();
                            intent.putExtra(EXTRA_DEVICE, device);
                            // The result is replaced after each success while the activity stays
                            // open, so the caller receives the device as it was after the last
                            // successful change.
                            setResult(RESULT_OK, intent);
                        } else {
                            // On failure the device, the flag and the button text keep their
                            // previous state.
                            showToast(errmsg);
                        }
                    }
                });
    }
}
