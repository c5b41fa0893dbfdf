/*
 * Stand-in for the store's licensing service, which is not part of this library. A bound Service
 * whose Messenger answers every licence check with NOT_LICENSED (response code 1) and empty signed
 * data and signature: it always refuses. The example and the tests register its binder with
 * shadowOf(application).setComponentNameAndServiceForBindService.
 */
package com.htc.store.stub;

import android.app.Service;
import android.content.Intent;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.Message;
import android.os.Messenger;
import android.os.RemoteException;
import android.util.Log;

public class LicensingServiceStub extends Service {

    private static final int NOT_LICENSED = 1;

    private final Messenger mMessenger = new Messenger(new Handler(Looper.getMainLooper()) {
        @Override
        public void handleMessage(Message request) {
            Message reply = Message.obtain();
            reply.getData().putInt("response_code", NOT_LICENSED);
            reply.getData().putString("signed_data", "");
            reply.getData().putString("signature", "");
            try {
                request.replyTo.send(reply);
            } catch (RemoteException e) {
                Log.w("LicensingServiceStub", "reply not sent", e);
            }
        }
    });

    @Override
    public IBinder onBind(Intent intent) {
        return mMessenger.getBinder();
    }
}
