/*
 * Checks off the main thread whether any VPN server accepts a TCP connection on the VPN port, and
 * toasts the owning screen only when none does.
 */
package app.teltefen;

import android.os.AsyncTask;

import java.net.InetSocketAddress;
import java.net.Socket;

// Tries each server on the VPN port and tells the user when none answers.
public class BackTask extends AsyncTask<Void, Void, Boolean> {
    private final Activity_Base activity;

    public BackTask(Activity_Base activity) {
        this.activity = activity;
    }

    @Override
    protected Boolean doInBackground(Void... voids) {
        for (String ip : VPNManager.Server_IPS) {
            try (Socket socket = new Socket()) {
                // Up to 2 s per address; any failure, refusal or timeout, moves on to the next.
                socket.connect(new InetSocketAddress(ip, VPNManager.VPN_PORT), 2000);
                return true;
            } catch (Exception e) {
            }
        }
        return false;
    }

    @Override
    protected void onPostExecute(Boolean answered) {
        if (!answered) {
            activity.toast("No server answers");
        }
    }
}
