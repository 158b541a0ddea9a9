/*
 * Converts GPS-tagged fixes inside a fixed longitude and latitude box into "GCJ02" fixes and
 * returns all other fixes unchanged.
 */
package com.solvizo.sharepoints;

/** Converts WGS-84 GPS fixes inside the China bounding box to GCJ-02. */
final class LocationCoordinates {
    static DeviceLocation.Fix nearby(DeviceLocation.Fix source) {
        // Fixes not tagged "GPS", or outside the box, are returned as the same object.
        if (!"GPS".equals(source.system) || source.longitude < 72.004
                || source.longitude > 137.8347
                || source.latitude < 0.8293 || source.latitude > 55.8271) {
            return source;
        }
        // Offsets from longitude 105 and latitude 35 feed two polynomial-plus-sine series that
        // give raw latitude and longitude shifts.
        double dx = source.longitude - 105;
        double dy = source.latitude - 35;
        double lat = -100 + 2 * dx + 3 * dy + .2 * dy * dy + .1 * dx * dy
                + .2 * Math.sqrt(Math.abs(dx));
        lat += (20 * Math.sin(6 * dx * Math.PI)
                + 20 * Math.sin(2 * dx * Math.PI)) * 2 / 3;
        lat += (20 * Math.sin(dy * Math.PI)
                + 40 * Math.sin(dy / 3 * Math.PI)) * 2 / 3;
        lat += (160 * Math.sin(dy / 12 * Math.PI)
                + 320 * Math.sin(dy * Math.PI / 30)) * 2 / 3;
        double lon = 300 + dx + 2 * dy + .1 * dx * dx + .1 * dx * dy
                + .1 * Math.sqrt(Math.abs(dx));
        lon += (20 * Math.sin(6 * dx * Math.PI)
                + 20 * Math.sin(2 * dx * Math.PI)) * 2 / 3;
        lon += (20 * Math.sin(dx * Math.PI)
                + 40 * Math.sin(dx / 3 * Math.PI)) * 2 / 3;
        lon += (150 * Math.sin(dx / 12 * Math.PI)
                + 300 * Math.sin(dx / 30 * Math.PI)) * 2 / 3;
        // The shifts are turned into degrees by dividing by latitude-dependent scales built from
        // the two constants, and then added to the source position.
        double radians = source.latitude / 180 * Math.PI;
        double magic = 1 - .00669342162296594323 * Math.sin(radians)
                * Math.sin(radians);
        double root = Math.sqrt(magic);
        lat = lat * 180 / ((6378245.0 * (1 - .00669342162296594323))
                / (magic * root) * Math.PI);
        lon = lon * 180 / (6378245.0 / root * Math.cos(radians) * Math.PI);
        return new DeviceLocation.Fix(source.longitude + lon,
                source.latitude + lat, "GCJ02");
    }
}
