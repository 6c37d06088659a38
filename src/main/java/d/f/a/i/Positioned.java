package d.f.a.i;

/**
 * A thing with a place; GeoPoint is one.
 */
public interface Positioned {
}
