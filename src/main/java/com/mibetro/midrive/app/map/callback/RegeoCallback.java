package com.mibetro.midrive.app.map.callback;

import com.mibetro.midrive.app.map.model.AddressInfo;

/**
 * Called once per reverse geocoding request; addressInfo.isSuccess() tells whether an address was
 * found.
 */
public interface RegeoCallback {
    void onAddressResolved(AddressInfo addressInfo);
}
