/*
 * Holds the good-read feedback choices as three groups of public mutable fields. By default sound
 * is on, vibration is off and the LED is on. requireNonNull rejects a null object, a null group, a
 * null usage type or a null sound file path.
 */
package com.mellerix.bhtsdk.barcode;

import java.util.Objects;

/**
 * How the terminal tells of a good read: a sound, a vibration, the LED.
 */
public class NotificationSettings {
    /**
     * getId returns the id declared for each usage, not its position in the list.
     */
    public enum UsageType {
        RINGTONE(0), MEDIA(1), ALARM(2);

        private final int id;

        UsageType(int id) {
            this.id = id;
        }

        public int getId() {
            return id;
        }
    }

    public static class Sound {
        public boolean enabled = true;
        public UsageType usageType = UsageType.RINGTONE;
        /** The sound file played on a good read; "" for the standard one. */
        public String goodDecodeFilePath = "";
    }

    public static class Vibrate {
        public boolean enabled = false;
    }

    public static class Led {
        public boolean enabled = true;
    }

    public Sound sound = new Sound();
    public Vibrate vibrate = new Vibrate();
    public Led led = new Led();

    static NotificationSettings requireNonNull(NotificationSettings settings) {
        Objects.requireNonNull(settings, "notification must not be null.");
        // sound is checked before its own fields are read, so a null sound gets a named message
        // rather than an unlabelled NullPointerException.
        Objects.requireNonNull(settings.sound, "notification.sound must not be null.");
        Objects.requireNonNull(settings.sound.usageType, "notification.sound.usageType must not be null.");
        // The path may be empty but not null.
        Objects.requireNonNull(settings.sound.goodDecodeFilePath, "notification.sound.goodDecodeFilePath must not be null.");
        Objects.requireNonNull(settings.vibrate, "notification.vibrate must not be null.");
        Objects.requireNonNull(settings.led, "notification.led must not be null.");
        return settings;
    }
}
