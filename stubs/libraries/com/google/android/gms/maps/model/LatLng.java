package com.google.android.gms.maps.model;

/**
 * Stand-in for Google Play services' LatLng: a latitude (clamped to -90..90) and longitude
 * (wrapped to -180..180) in degrees, equal by value.
 */
public final class LatLng {
    public final double latitude;
    public final double longitude;

    public LatLng(double latitude, double longitude) {
        this.latitude = Math.max(-90, Math.min(90, latitude));
        if (longitude >= -180 && longitude < 180) {
            this.longitude = longitude;
        } else {
            this.longitude = ((longitude - 180) % 360 + 360) % 360 - 180;
        }
    }

    @Override
    public boolean equals(Object other) {
        if (!(other instanceof LatLng)) {
            return false;
        }
        LatLng that = (LatLng) other;
        return Double.compare(latitude, that.latitude) == 0
                && Double.compare(longitude, that.longitude) == 0;
    }

    @Override
    public int hashCode() {
        return 31 * Double.hashCode(latitude) + Double.hashCode(longitude);
    }

    @Override
    public String toString() {
        return "lat/lng: (" + latitude + "," + longitude + ")";
    }
}
