/*
 * Subscribes with a string, an int and a GeoPoint.Tag.
 */
package nav.client;

public interface StatusListener {
    void subscribe(String str, int i, GeoPoint.Tag tag);
}
