package nav.client;

/**
 * Handed to NavHudBridge.bind with the point it is bound to.
 */
public interface PointCallback {
}
