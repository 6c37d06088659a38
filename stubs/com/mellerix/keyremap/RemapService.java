/*
 * Setting a key code's key drops its shortcut and setting a shortcut drops its key; unset codes
 * give "None" and empty strings.
 */
package com.mellerix.keyremap;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

import java.util.HashMap;
import java.util.Map;

/**
 * Stand-in for the terminal's key remap service (a system service outside this program): it keeps
 * the key or the shortcut set for each key code.
 */
public class RemapService extends Service {
    private final Map<Integer, String> keys = new HashMap<>();
    private final Map<Integer, String> shortcuts = new HashMap<>();

    private final IRemapAPI.Stub binder = new IRemapAPI.Stub() {
        public synchronized void clear(int key) {
            keys.remove(key);
            shortcuts.remove(key);
        }

        public synchronized String getStatus(int key) {
            return keys.containsKey(key) ? "Key" : shortcuts.containsKey(key) ? "Shortcut" : "None";
        }

        public synchronized String getKey(int key) {
            return keys.getOrDefault(key, "");
        }

        public synchronized String getShortcut(int key) {
            return shortcuts.getOrDefault(key, "");
        }

        public synchronized void setKey(int key, String targetKey) {
            shortcuts.remove(key);
            keys.put(key, targetKey);
        }

        public synchronized void setShortcut(int key, String shortcutUri) {
            keys.remove(key);
            shortcuts.put(key, shortcutUri);
        }
    };

    @Override
    public IBinder onBind(Intent intent) {
        return binder;
    }
}
