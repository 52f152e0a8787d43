/*
 * Reads the advertising id and the limit-ad-tracking flag from Google Play services'
 * advertising-id service, over its binder. Blocks the calling thread, so callers use a worker
 * thread; throws when the service can't be bound or answers nothing.
 */
package com.velverel.lib;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.IBinder;
import android.os.Parcel;
import android.os.RemoteException;

import java.io.IOException;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

/**
 * Reads the advertising id and the limit-ad-tracking flag. getAdvertisingIdInfo binds to the Play
 * services service with an explicit intent, then waits up to 10 seconds on the Connection's latch
 * for the binder. It then makes two raw binder transactions on that binder, one for the id string
 * and one for the flag, and packs both into an AdInfo. The binder is written by
 * onServiceConnected, which Android delivers on the main thread, and read by the waiting thread
 * once the latch opens. Called on the main thread, the wait would hold up the very callback it
 * waits for and end in the 10-second IOException.
 */
public class AdvertisingIdClient {
    private static final String DESCRIPTOR = "com.google.android.gms.ads.identifier.internal.IAdvertisingIdService";

    public static final class AdInfo {
        private final String advertisingId;
        private final boolean limitAdTrackingEnabled;

        AdInfo(String advertisingId, boolean limitAdTrackingEnabled) {
            this.advertisingId = advertisingId;
            this.limitAdTrackingEnabled = limitAdTrackingEnabled;
        }

        public String getId() {
            return advertisingId;
        }

        public boolean isLimitAdTrackingEnabled() {
            return limitAdTrackingEnabled;
        }
    }

    private static final class Connection implements ServiceConnection {
        private final CountDownLatch connected = new CountDownLatch(1);
        private IBinder binder;

        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            binder = service;
            connected.countDown();
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
        }

        IBinder getBinder() throws InterruptedException, IOException {
            // await returns false when 10 seconds pass without onServiceConnected. Either way the
            // caller gets an IOException, and the finally in getAdvertisingIdInfo still unbinds.
            if (!connected.await(10, TimeUnit.SECONDS) || binder == null) {
                throw new IOException("Advertising id service did not connect");
            }
            return binder;
        }
    }

    public static AdInfo getAdvertisingIdInfo(Context context) throws Exception {
        Intent intent = new Intent("com.google.android.gms.ads.identifier.service.START");
        intent.setPackage("com.google.android.gms");
        Connection connection = new Connection();
        // bindService returns false when nothing answers the intent. Nothing is bound then, so
        // this throws before the try whose finally unbinds.
        if (!context.bindService(intent, connection, Context.BIND_AUTO_CREATE)) {
            throw new IOException("Google Play services is not available");
        }
        try {
            IBinder binder = connection.getBinder();
            return new AdInfo(readId(binder), readLimitAdTracking(binder));
        } finally {
            // The service is unbound whether both reads succeed or one of them throws.
            context.unbindService(connection);
        }
    }

    private static String readId(IBinder binder) throws RemoteException {
        Parcel data = Parcel.obtain();
        Parcel reply = Parcel.obtain();
        try {
            // The service checks this token against its interface before answering, so both reads
            // write it first.
            data.writeInterfaceToken(DESCRIPTOR);
            // FIRST_CALL_TRANSACTION is the service's first method, the one that returns the id.
            binder.transact(IBinder.FIRST_CALL_TRANSACTION, data, reply, 0);
            // This turns an exception written by the service into a thrown one before the payload
            // is read.
            reply.readException();
            return reply.readString();
        } finally {
            reply.recycle();
            data.recycle();
        }
    }

    private static boolean readLimitAdTracking(IBinder binder) throws RemoteException {
        Parcel data = Parcel.obtain();
        Parcel reply = Parcel.obtain();
        try {
            data.writeInterfaceToken(DESCRIPTOR);
            data.writeInt(1);
            // FIRST_CALL_TRANSACTION + 1 is the interface's second method. Any non-zero int in the
            // reply counts as true.
            binder.transact(IBinder.FIRST_CALL_TRANSACTION + 1, data, reply, 0);
            reply.readException();
            return reply.readInt() != 0;
        } finally {
            reply.recycle();
            data.recycle();
        }
    }
}
