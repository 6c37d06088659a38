package com.milerel.kclientlibv50;

import android.os.Handler;

/**
 * Hands a control's event codes (X1, X6, X8 ...) to the form's script interpreter.
 */
public class EventSender {
    private final Handler handler;
    private final CMyFormDlg dialog;
    /** Set for a run on a worker thread, which must not wait for the UI. */
    public boolean background;

    public EventSender(Handler handler, CMyFormDlg dialog) {
        this.handler = handler;
        this.dialog = dialog;
    }

    /** Runs the event's script now, with vars. */
    public void runEvent(int scope, int controlId, String code, boolean wait, TempVars vars) {
        dialog.interpreter.runEvent(scope, controlId, code, vars);
    }

    /** Runs the event's script after the current UI work. */
    public void fireEvent(final int scope, final int controlId, final String code) {
        handler.post(new Runnable() {
            public void run() {
                dialog.interpreter.runEvent(scope, controlId, code, null);
            }
        });
    }
}
