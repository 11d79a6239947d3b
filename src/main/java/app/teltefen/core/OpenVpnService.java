/*
 * Runs the VPN as an Android service: each start command finds a profile by UUID, closes any
 * running connection and starts a Tunnel thread for that profile's server. The Tunnel connects,
 * sets up an interface that takes all traffic, and relays bytes both ways, counting them in
 * rxBytes and txBytes. Its state and error are applied on the main thread, which then runs the
 * listeners that bound connectors keep in mListeners.
 */
package app.teltefen.core;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.net.VpnService;
import android.os.Binder;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.ParcelFileDescriptor;

import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import app.teltefen.VPNManager;

public class OpenVpnService extends VpnService {

    // 1 connecting to the server, 4 setting up the tunnel, 5 connected, 6 disconnected. Changed on
    // the main thread only, each change reported at once to the bound connectors.
    public static int mConnectionState = 6;
    volatile long rxBytes, txBytes;
    final List<Runnable> mListeners = new ArrayList<>();
    private final Handler mHandler = new Handler(Looper.getMainLooper());
    private Tunnel mTunnel;
    /**
     * Set by every state change of the current tunnel, so a later attempt's null clears an error
     * not yet shown; startActiveDialog also clears it.
     */
    private String mError;
    private AlertDialog mDialog;

    public class LocalBinder extends Binder {
        public OpenVpnService getService() {
            return OpenVpnService.this;
        }
    }

    @Override
    public IBinder onBind(Intent intent) {
        if (SERVICE_INTERFACE.equals(intent.getAction())) {
            return super.onBind(intent);
        }
        return new LocalBinder();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // The UUID extra must name a profile made by ProfileManager.create; an unknown one gives
        // null, and reading its address throws.
        ProfileManager profile = ProfileManager.mProfiles.get(intent.getStringExtra("app.openconnect.UUID"));
        stopVPN();
        mTunnel = new Tunnel(profile.mServerAddress);
        mTunnel.start();
        return START_NOT_STICKY;
    }

    public int getConnectionState() {
        return mConnectionState;
    }

    public void stopVPN() {
        if (mTunnel != null) {
            // Only signals; the tunnel thread then fails out of its read and reports state 6
            // later.
            mTunnel.close();
        }
    }

    // Shows the last connection's error once, in a dialog on the given screen.
    public void startActiveDialog(Context context) {
        if (mError != null) {
            mDialog = new AlertDialog.Builder(context).setMessage(mError).setPositiveButton(android.R.string.ok, null).show();
            mError = null;
        }
    }

    public void stopActiveDialog() {
        if (mDialog != null) {
            mDialog.dismiss();
            mDialog = null;
        }
    }

    /**
     * Scales by 1000 (SI) or 1024 and picks the prefix by exponent: 1500000 with si gives exp 2
     * and 1500000 / 1000² = 1.5, so "1.5 MB"; 1536 without si gives exp 1, so "1.5 KiB"; anything
     * below one unit stays in bytes.
     */
    public static String humanReadableByteCount(long bytes, boolean si) {
        int unit = si ? 1000 : 1024;
        if (bytes < unit) {
            return bytes + " B";
        }
        int exp = (int) (Math.log(bytes) / Math.log(unit));
        String prefix = (si ? "kMGTPE" : "KMGTPE").charAt(exp - 1) + (si ? "" : "i");
        return String.format(Locale.US, "%.1f %sB", bytes / Math.pow(unit, exp), prefix);
    }

    // One connection: the thread that runs it relays the server's bytes into the tunnel interface,
    // a second one the interface's packets to the server.
    private class Tunnel extends Thread {
        private final String mServer;
        private final Socket mSocket = new Socket();
        private ParcelFileDescriptor mInterface;
        /**
         * Set before the streams are closed, so the failures that closing causes are not reported
         * as errors.
         */
        private volatile boolean mClosed;

        Tunnel(String server) {
            mServer = server;
        }

        /**
         * May run on the main thread and on both relay threads, more than once; if closing the
         * socket throws, the interface stays open.
         */
        void close() {
            mClosed = true;
            try {
                mSocket.close();
                if (mInterface != null) {
                    mInterface.close();
                }
            } catch (IOException e) {
            }
        }

        // A connection that another one has replaced no longer changes the state.
        private void setState(final int state, final String error) {
            mHandler.post(new Runnable() {
                @Override
                public void run() {
                    if (mTunnel == Tunnel.this) {
                        mConnectionState = state;
                        mError = error;
                        for (Runnable listener : mListeners) {
                            listener.run();
                        }
                    }
                }
            });
        }

        @Override
        public void run() {
            String error = null;
            try {
                setState(1, null);
                mSocket.connect(new InetSocketAddress(mServer, VPNManager.VPN_PORT), 5000);
                // Keeps this socket's own traffic out of the tunnel, which otherwise takes every
                // route and would loop the relayed packets back in.
                protect(mSocket);
                setState(4, null);
                mInterface = new Builder().addAddress(InetAddress.getByName("10.8.0.2"), 32)
                        .addRoute(InetAddress.getByName("0.0.0.0"), 0).setSession(mServer).establish();
                if (mInterface == null) {
                    throw new IOException("the VPN interface could not be set up");
                }
                rxBytes = 0;
                txBytes = 0;
                setState(5, null);
                // Both reads block, so uploads need a thread of their own; this thread keeps the
                // download side.
                new Thread() {
                    @Override
                    public void run() {
                        sendPackets();
                    }
                }.start();
                InputStream in = mSocket.getInputStream();
                FileOutputStream out = new FileOutputStream(mInterface.getFileDescriptor());
                byte[] packet = new byte[32767];
                int length;
                // Stops when the server ends the stream (read gives -1) or close() makes the read
                // throw; bytes pass on as read, not split at packet borders.
                while ((length = in.read(packet)) > 0) {
                    out.write(packet, 0, length);
                    rxBytes += length;
                }
            } catch (Exception e) {
                // An error caused by close() stays null, so a requested disconnect shows no
                // dialog.
                if (!mClosed) {
                    error = mServer + ": " + e.getMessage();
                }
            }
            close();
            setState(6, error);
        }

        private void sendPackets() {
            try {
                FileInputStream in = new FileInputStream(mInterface.getFileDescriptor());
                OutputStream out = mSocket.getOutputStream();
                byte[] packet = new byte[32767];
                while (!mClosed) {
                    int length = in.read(packet);
                    if (length > 0) {
                        out.write(packet, 0, length);
                        txBytes += length;
                    } else {
                        // When a read brings no bytes, the pause keeps the loop from spinning
                        // until mClosed is set.
                        Thread.sleep(100);
                    }
                }
            } catch (Exception e) {
                close();
            }
        }
    }
}
