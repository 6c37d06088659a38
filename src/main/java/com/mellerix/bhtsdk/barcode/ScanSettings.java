/*
 * Holds four scanner modes as public mutable enum fields, each starting at its id-0 constant.
 * requireNonNull rejects a null object or a null mode and returns the same object.
 */
package com.mellerix.bhtsdk.barcode;

import java.util.Objects;

/**
 * How the scanner reads: its trigger, its light, its aiming marker and its side light.
 */
public class ScanSettings {
    /**
     * The ids come from the constructor argument, not from position; here they run 0 to 5 in
     * declaration order.
     */
    public enum TriggerMode {
        AUTO_OFF(0), MOMENTARY(1), ALTERNATE(2), CONTINUOUS(3), TRIGGER_RELEASE(4), ONE_SHOT(5);

        private final int id;

        TriggerMode(int id) {
            this.id = id;
        }

        public int getId() {
            return id;
        }
    }

    public enum LightMode {
        AUTO(0), ALWAYS_ON(1), OFF(2);

        private final int id;

        LightMode(int id) {
            this.id = id;
        }

        public int getId() {
            return id;
        }
    }

    public enum MarkerMode {
        NORMAL(0), AHEAD(1), OFF(2);

        private final int id;

        MarkerMode(int id) {
            this.id = id;
        }

        public int getId() {
            return id;
        }
    }

    public enum SideLightMode {
        OFF(0), ON(1);

        private final int id;

        SideLightMode(int id) {
            this.id = id;
        }

        public int getId() {
            return id;
        }
    }

    /**
     * The object is replaced only by assigning the field; the defaults give automatic trigger-off,
     * automatic light, normal marker and side light off.
     */
    public TriggerMode triggerMode = TriggerMode.AUTO_OFF;
    public LightMode lightMode = LightMode.AUTO;
    public MarkerMode markerMode = MarkerMode.NORMAL;
    public SideLightMode sideLightMode = SideLightMode.OFF;

    /**
     * Checks the object first so that the four field reads below cannot throw an unlabelled
     * NullPointerException. Each message names the field that is null.
     */
    static ScanSettings requireNonNull(ScanSettings settings) {
        Objects.requireNonNull(settings, "scan must not be null.");
        Objects.requireNonNull(settings.triggerMode, "scan.triggerMode must not be null.");
        Objects.requireNonNull(settings.lightMode, "scan.lightMode must not be null.");
        Objects.requireNonNull(settings.markerMode, "scan.markerMode must not be null.");
        Objects.requireNonNull(settings.sideLightMode, "scan.sideLightMode must not be null.");
        return settings;
    }
}
