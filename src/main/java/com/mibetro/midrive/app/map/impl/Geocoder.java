/*
 * Turns coordinates into an AddressInfo through the AMap GeocodeSearch service. reverseGeocodeGps
 * converts GPS coordinates with LocationUtils and passes the result to reverseGeocode.
 * reverseGeocode sends an asynchronous query, builds the AddressInfo in the listener and hands it
 * to the callback. A single lazily created instance holds the application context, and each query
 * gets its own GeocodeSearch object.
 */
package com.mibetro.midrive.app.map.impl;

import android.content.Context;
import android.location.Location;
import android.text.TextUtils;

import com.amap.api.services.core.LatLonPoint;
import com.amap.api.services.geocoder.GeocodeResult;
import com.amap.api.services.geocoder.GeocodeSearch;
import com.amap.api.services.geocoder.RegeocodeQuery;
import com.amap.api.services.geocoder.RegeocodeResult;

import com.mibetro.midrive.app.map.ReverseGeocoder;
import com.mibetro.midrive.app.map.callback.RegeoCallback;
import com.mibetro.midrive.app.map.model.AddressInfo;

public class Geocoder implements ReverseGeocoder {
    private Context context;
    /**
     * Created on the first getInstance call; later calls ignore their context argument.
     */
    private static Geocoder instance;
    public static Geocoder getInstance(Context context){
        if(instance == null){
            instance = new Geocoder(context);
        }
        return instance;
    }

    private Geocoder(Context context){
        // Storing the application context keeps this long-lived singleton from holding on to an
        // Activity.
        this.context = context.getApplicationContext();
    }

    @Override
    public void reverseGeocodeGps(double latitude, double longitude, RegeoCallback callback) {
        // The conversion comes first because reverseGeocode sends its query marked as AMap-type
        // coordinates.
        Location location =  LocationUtils.convert(context, latitude, longitude);
        reverseGeocode(location.getLatitude(), location.getLongitude(), callback);
    }

    @Override
    public void reverseGeocode(double latitude, double longitude, final RegeoCallback callback) {
        // Each call gets a new search object and listener, so concurrent queries each report to
        // their own callback.
        GeocodeSearch search = new GeocodeSearch(context);
        search.setOnGeocodeSearchListener(new GeocodeSearch.OnGeocodeSearchListener() {
            @Override
            public void onRegeocodeSearched(RegeocodeResult regeocodeResult, int i) {
                // success is false only when the result or its address is null. The error code i is
                // not checked.
                AddressInfo addressInfo = new AddressInfo();
                // Name becomes the first non-empty source in this order: building, neighborhood,
                // first AOI name, first POI title, first business area name. For example, an empty
                // building with neighborhood "N" gives "N"; if none of these exist the name is an
                // empty string.
                StringBuilder displayName = new StringBuilder();
                // Address is built by joining city, district, township, road and street number
                // with no separators and skipping empty parts. For example, city "A", empty
                // district, township "B", no road and number "12" give "AB12".
                StringBuilder shortName = new StringBuilder();
                if (regeocodeResult != null && regeocodeResult.getRegeocodeAddress() != null) {
                    addressInfo.setSuccess(true);
                    //------------简要------------
                    //首选building
                    if(!TextUtils.isEmpty(regeocodeResult.getRegeocodeAddress().getBuilding())) {
                        displayName.append(regeocodeResult.getRegeocodeAddress().getBuilding());
                    }
                    else if(!TextUtils.isEmpty(regeocodeResult.getRegeocodeAddress().getNeighborhood())) {
                        displayName.append(regeocodeResult.getRegeocodeAddress().getNeighborhood());
                    }
                    else if(regeocodeResult.getRegeocodeAddress().getAois() != null
                            && regeocodeResult.getRegeocodeAddress().getAois().size() > 0) {
                        displayName.append(regeocodeResult.getRegeocodeAddress().getAois().get(0).getAoiName());
                    }
                    else if(regeocodeResult.getRegeocodeAddress().getPois() != null
                            && regeocodeResult.getRegeocodeAddress().getPois().size() > 0) {
                        displayName.append(regeocodeResult.getRegeocodeAddress().getPois().get(0).getTitle());
                    }
                    else if(regeocodeResult.getRegeocodeAddress().getBusinessAreas() != null
                            && regeocodeResult.getRegeocodeAddress().getBusinessAreas().size() > 0) {
                        displayName.append(regeocodeResult.getRegeocodeAddress().getBusinessAreas().get(0).getName());
                    }

                    addressInfo.setName(displayName.toString());

                    addressInfo.setProvince(regeocodeResult.getRegeocodeAddress().getProvince());
                    // City, district and township are kept in locals because they feed both the
                    // setters and the address string below.
                    final String city = regeocodeResult.getRegeocodeAddress().getCity();
                    addressInfo.setCity(city);

                    final String district = regeocodeResult.getRegeocodeAddress().getDistrict();
                    addressInfo.setDistrict(district);

                    final String township = regeocodeResult.getRegeocodeAddress().getTownship();
                    addressInfo.setTownship(township);

                    // Kept raw, even when empty, for the nearby test below.
                    String building = regeocodeResult.getRegeocodeAddress().getBuilding();
                    // road and streetNumber stay null when absent, which leaves those AddressInfo
                    // fields unset and makes the nearby test treat them as empty.
                    String road = null;
                    String streetNumber = null;
                    if(regeocodeResult.getRegeocodeAddress().getRoads() != null
                            && regeocodeResult.getRegeocodeAddress().getRoads().size() > 0){
                        // Only the first road in the list is used.
                        road = regeocodeResult.getRegeocodeAddress().getRoads().get(0).getName();
                        addressInfo.setStreet(road);
                    }
                    if(regeocodeResult.getRegeocodeAddress().getStreetNumber() != null
                            && !TextUtils.isEmpty(regeocodeResult.getRegeocodeAddress().getStreetNumber().getNumber())){
                        streetNumber = regeocodeResult.getRegeocodeAddress().getStreetNumber().getNumber();
                        addressInfo.setStreetNumber(regeocodeResult.getRegeocodeAddress().getStreetNumber().getNumber());
                    }
                    if(!TextUtils.isEmpty(city)){
                        shortName.append(city);
                    }
                    if(!TextUtils.isEmpty(district)){
                        shortName.append(district);
                    }
                    if(!TextUtils.isEmpty(township)){
                        shortName.append(township);
                    }
                    if(!TextUtils.isEmpty(road)){
                        shortName.append(road);
                    }
                    if(!TextUtils.isEmpty(streetNumber)){
                        shortName.append(streetNumber);
                    }

                    addressInfo.setAddress(shortName.toString());

                    // nearby is true only when there is no road and no street number, building is
                    // not null, and building differs from district. For example, no road or
                    // number, building "" and district "D" give true, while building "D" gives
                    // false.
                    addressInfo.setNearby(TextUtils.isEmpty(road) && TextUtils.isEmpty(streetNumber)
                            && building != null && !district.equals(building));
                    // This is the service's own full address string, kept separately from the
                    // assembled address above.
                    addressInfo.setFormattedAddress(regeocodeResult.getRegeocodeAddress().getFormatAddress());
                }
                else{
                    addressInfo.setSuccess(false);
                }

                callback.onAddressResolved(addressInfo);
            }

            // Forward geocoding is never requested here, so this listener method has nothing to
            // do.
            @Override
            public void onGeocodeSearched(GeocodeResult geocodeResult, int i) {

            }
        });
        // The radius is 200 metres, and GeocodeSearch.AMAP declares the input to be in AMap's
        // coordinate system.
        RegeocodeQuery query = new RegeocodeQuery(new LatLonPoint(latitude, longitude), 200, GeocodeSearch.AMAP);
        // This returns at once; the result arrives later in onRegeocodeSearched.
        search.getFromLocationAsyn(query);
    }
}
