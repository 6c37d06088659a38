package com.mellerix.bhtsdk;

import android.os.Binder;
import android.os.IBinder;
import android.os.Parcel;
import android.os.RemoteException;

/** A binder of another process: no local interface, so callers reach it through their Proxy. */
public class RemoteBinder extends Binder {
    private final IBinder target;

    public RemoteBinder(IBinder target) {
        this.target = target;
    }

    @Override
    protected boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
        return target.transact(code, data, reply, flags);
    }
}
