/*
 * Lock owned by a Thread object rather than a monitor, so a thread can test or release it on
 * behalf of another. Acquiring again as the current owner succeeds without any count, and a single
 * release by the owner frees it. While the lock is held, a watcher thread joins the owner and
 * clears ownership if the owner ends without releasing; release interrupts that watcher.
 */
package com.milerel.kclientlibv50;

public class ThreadOwnerLock {
    Object lock = new Object();
    boolean held = false;
    Thread owner = null;
    Thread watcher = null;

    private void stopWatcher() {
        if (watcher != null)
            watcher.interrupt();
        watcher = null;
    }

    private void startWatcher(final Thread expectedOwner) {
        // start watcher thread to reset owner if owner dies
        watcher = new Thread(new Runnable(){
            @Override
            public void run() {
                try {
                    expectedOwner.join();
                    synchronized(lock) {
                        // ensure owner did not already release
                        if ((held == true) && (owner == expectedOwner)) {
                            held = false;
                            owner = null;
                        }
                    }
                } catch (Exception ex) {
                }
            }
        });
        watcher.start();
    }

    /**
     * After a failed first try, it polls every 50 ms. A timeoutMillis of 0 or below waits forever.
     * Otherwise, for example, 120 gives up once 120 ms have passed on the tick count, checked
     * before each try.
     */
    boolean acquire(Thread ownerObj, long timeoutMillis) {
        // Attempt to acquire lock. Return true if successful; false otherwise.
        synchronized(lock) {
            if ((held == false) || (owner == ownerObj)) {
                // A watcher starts only on a fresh acquire, so a repeat acquire by the owner keeps
                // the existing watcher.
                if (held == false)
                    startWatcher(ownerObj);
                held = true;
                owner = ownerObj;
                return true;
            }
        }

        // Wait indefinitely if timeoutMillis <= 0; otherwise until timeoutMillis elapses
        long start = CUtil.tickCount();
        long now = CUtil.tickCount();
        for (;;) {
            if ((timeoutMillis > 0) && ((now - start) >= timeoutMillis))
                return false;

            // loop around and acquire
            synchronized(lock) {
                if ((held == false) || (owner == ownerObj)) {
                    if (held == false)
                        startWatcher(ownerObj);
                    held = true;
                    owner = ownerObj;
                    return true;
                }
            }

            CUtil.sleep(50);

            if (timeoutMillis > 0)
                now = CUtil.tickCount();
        }
    }

    boolean isHeldByOther(Thread ownerObj) {
        synchronized (lock) {
            if ((held == true) && (owner != ownerObj))
                return true;
        }
        return false;
    }

    /**
     * Does nothing unless expecting is the current owner.
     */
    void release(Thread expecting) {
        synchronized(lock) {
            if ((held == true) && (owner == expecting)) {
                if (held == true)
                    stopWatcher();
                held = false;
                owner = null;
            }
        }
    }

}
