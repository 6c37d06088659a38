/*
 * Opens sessions at a point and registers GeoPoint.Token listeners.
 */
package nav.client;

public interface NavListener {

    public interface Marker {
    }

    void openSession(GeoPoint geoPoint, String str, Marker marker);

    void registerListener(GeoPoint.Token token);
}
