/*
 * Wraps the destination sent to a mirror; the outer class has no fields of its own, and all data
 * sits in the nested bean.
 */
package com.mibetro.smartmirror.model;

/**
 * A destination sent to a mirror (setUsernavigation), nested in the request under
 * "_NavigationserviceNavigationSet".
 */
public class Usernavigation {

    /**
     * Static, so it can be created without an outer Usernavigation instance.
     */
    public static class NavigationserviceNavigationSetBean {
        /**
         * The mirror that receives the destination; it is the only nullable field besides the two
         * text fields.
         */
        private String deviceID;
        /**
         * Primitive int, so an unset value is 0 rather than null.
         */
        private int type;
        /**
         * Primitive double, so an unset destination reads as 0.0, 0.0 rather than null; callers
         * cannot tell it apart from a real point at those coordinates.
         */
        private double destCoordinatesLat;
        private double destCoordinatesLng;
        /**
         * Primitive int, defaulting to 0 when never set.
         */
        private int mapType;
        private String address;
        private String destCoordinatesPoi;

        public String getDeviceID() {
            return deviceID;
        }

        public void setDeviceID(String deviceID) {
            this.deviceID = deviceID;
        }

        public int getType() {
            return type;
        }

        public void setType(int type) {
            this.type = type;
        }

        public double getDestCoordinatesLat() {
            return destCoordinatesLat;
        }

        public void setDestCoordinatesLat(double destCoordinatesLat) {
            this.destCoordinatesLat = destCoordinatesLat;
        }

        public double getDestCoordinatesLng() {
            return destCoordinatesLng;
        }

        public void setDestCoordinatesLng(double destCoordinatesLng) {
            this.destCoordinatesLng = destCoordinatesLng;
        }

        public int getMapType() {
            return mapType;
        }

        public void setMapType(int mapType) {
            this.mapType = mapType;
        }

        public String getAddress() {
            return address;
        }

        public void setAddress(String address) {
            this.address = address;
        }

        public String getDestCoordinatesPoi() {
            return destCoordinatesPoi;
        }

        public void setDestCoordinatesPoi(String destCoordinatesPoi) {
            this.destCoordinatesPoi = destCoordinatesPoi;
        }
    }
}
