package com.mellerix.bhtsdk.keyremap;

/**
 * The key remap library. KeyRemapInvoker calls the key remap service for it.
 */
public class KeyRemapLibrary {

    /**
     * Hears that the key remap service is connected and the remap calls work.
     */
    public interface KeyRemapListener {
        void onKeyRemapCreated();
    }
}
