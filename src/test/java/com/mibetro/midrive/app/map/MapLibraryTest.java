/*
 * Runs a reverse geocode of one coordinate and a keyword place search through LocationHelper's
 * factories against the test application. Each callback records its result into a list, and after
 * the main looper drains, the test checks the first address and the first place found.
 */
package com.mibetro.midrive.app.map;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.mibetro.midrive.app.map.callback.RegeoCallback;
import com.mibetro.midrive.app.map.callback.SearchCallback;
import com.mibetro.midrive.app.map.model.AddressInfo;
import com.mibetro.midrive.app.map.model.PoiEntity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;

/**
 * M16: the map library's entry points, as its callers reach them, over the AMap stand-ins and
 * stubs/places.txt.
 */
@RunWith(RobolectricTestRunner.class)
public class MapLibraryTest {

    @Test
    public void reverseGeocodeAndPoiSearchFindThePlaceBook() {
        List<AddressInfo> addresses = new ArrayList<>();
        List<PoiEntity> pois = new ArrayList<>();
        // The coordinate is passed as latitude first, then longitude.
        LocationHelper.createReverseGeocoder(RuntimeEnvironment.getApplication()).reverseGeocode(31.2304, 121.4737, new RegeoCallback() {
            @Override
            public void onAddressResolved(AddressInfo addressInfo) {
                addresses.add(addressInfo);
            }
        });
        LocationHelper.createPoiSearchApi(RuntimeEnvironment.getApplication()).searchPoi("Museum", new SearchCallback() {
            @Override
            public void onPoiResult(String keyword, List<PoiEntity> found) {
                pois.addAll(found);
            }

            @Override
            public void onPoiError(String keyword, int errorCode) {
                // Throwing here fails the test if the search reports an error instead of a result.
                throw new AssertionError("error " + errorCode);
            }
        });
        // Replies are delivered through the main looper, so neither list fills until the looper is
        // idled here.
        shadowOf(Looper.getMainLooper()).idle();
        // If a callback never arrived, get(0) throws IndexOutOfBoundsException, which also fails
        // the test.
        assertTrue(addresses.get(0).isSuccess());
        assertEquals("People's Square", addresses.get(0).getName());
        assertEquals("Shanghai Museum", pois.get(0).getName());
    }
}
