package com.milerel.kclientlibv50;

/**
 * Work to run on the UI thread through CUtil.RunOnUiThread.
 */
public interface UiAction extends Runnable {
}
