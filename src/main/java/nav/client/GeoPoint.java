/*
 * A positioned point with latitude and longitude, plus empty Tag and Token types.
 */
package nav.client;

import d.f.a.i.Positioned;

public interface GeoPoint extends Positioned {

    public interface Tag {
    }

    public interface Token {
    }

    double getLatitude();

    double getLongitude();
}
