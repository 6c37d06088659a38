/*
 * Links a GeoPoint with a PointCallback through one bind method.
 */
package nav.client;

public interface NavHudBridge {
    void bind(GeoPoint geoPoint, PointCallback pointCallback);
}
