/*
 * Subclasses implement onUpdate. The constructor binds at once, and the local binder hands back
 * the service instance. One runnable, mUpdate, serves as both the listener registered with the
 * service and the one-second timer, and it copies the service's byte counters into newStats just
 * before each onUpdate.
 */
package app.teltefen.core;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;

// Binds to OpenVpnService and calls onUpdate on the main thread: once bound, on every state change
// and otherwise once a second, until unbind.
public abstract class VPNConnector {

    public static class Stats {
        public long rxBytes, txBytes;
    }

    public OpenVpnService service;
    public final Stats newStats = new Stats();
    private final Context mContext;
    private final Handler mHandler = new Handler(Looper.getMainLooper());

    private final Runnable mUpdate = new Runnable() {
        @Override
        public void run() {
            newStats.rxBytes = service.rxBytes;
            newStats.txBytes = service.txBytes;
            onUpdate(service);
            // Dropping pending copies first keeps a single timer when a state change runs the
            // update between ticks.
            mHandler.removeCallbacks(this);
            mHandler.postDelayed(this, 1000);
        }
    };

    private final ServiceConnection mConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder binder) {
            service = ((OpenVpnService.LocalBinder) binder).getService();
            service.mListeners.add(mUpdate);
            // The first update comes right away and starts the timer.
            mUpdate.run();
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            mHandler.removeCallbacks(mUpdate);
            service = null;
        }
    };

    // The flag is not used.
    public VPNConnector(Context context, boolean unused) {
        mContext = context;
        context.bindService(new Intent(context, OpenVpnService.class), mConnection, Context.BIND_AUTO_CREATE);
    }

    public abstract void onUpdate(OpenVpnService service);

    public void stopActiveDialog() {
        if (service != null) {
            service.stopActiveDialog();
        }
    }

    public void unbind() {
        mHandler.removeCallbacks(mUpdate);
        if (service != null) {
            service.mListeners.remove(mUpdate);
            service = null;
        }
        // unbindService throws IllegalArgumentException for a connection that is not bound, so
        // call unbind once per connector.
        mContext.unbindService(mConnection);
    }
}
