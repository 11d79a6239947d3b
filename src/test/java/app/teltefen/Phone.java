/*
 * One Phone per test: the constructor starts a VpnServer on the given loopback addresses and hands
 * every bind to OpenVpnService the binder of one service instance, which the screen and the test
 * then share. Robolectric starts no services by itself, so waitFor delivers the app's start
 * commands to that instance while running the main looper. close stops the tunnel and waits for
 * state 6 before closing the server.
 */
package app.teltefen;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.widget.ImageView;
import android.widget.TextView;

import com.bumptech.glide.Glide;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowLooper;

import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import app.teltefen.core.OpenVpnService;
import stand_in.VpnServer;

// The phone: opens the launcher, gives the VPN consent, runs the service and the stand-in server, lets time pass.
class Phone implements AutoCloseable {
    final Application app = RuntimeEnvironment.getApplication();
    final ServiceController<OpenVpnService> service = Robolectric.buildService(OpenVpnService.class).create();
    private final VpnServer server;
    ActivityController<? extends Activity_Base> screen;

    Phone(String... serverAddresses) throws Exception {
        server = new VpnServer(VPNManager.VPN_PORT, serverAddresses);
        shadowOf(app).setComponentNameAndServiceForBindService(
                new ComponentName(app, OpenVpnService.class), service.get().onBind(new Intent()));
    }

    Activity_Base open() throws Exception {
        Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        // Builds the activity the launch intent names, which must extend Activity_Base, and takes
        // it through setup to resumed.
        screen = Robolectric.buildActivity(Class.forName(launch.getComponent().getClassName())
                .asSubclass(Activity_Base.class), launch).setup();
        // The server name is filled in after setup.
        waitFor(() -> !text(R.id.location_view).isEmpty());
        return screen.get();
    }

    void consent(int result) {
        // The screen must have started the consent activity for result; otherwise there is no
        // intent and this throws.
        shadowOf(screen.get()).receiveResult(shadowOf(screen.get()).getNextStartedActivityForResult().intent, result, null);
    }

    String text(int id) {
        return ((TextView) screen.get().findViewById(id)).getText().toString();
    }

    int flag() {
        return shadowOf(((ImageView) screen.get().findViewById(R.id.img_flg)).getDrawable()).getCreatedFromResId();
    }

    // Robolectric records the bindService intents among the started ones; those carry no extras.
    Intent nextStart() {
        Intent started;
        // Skipped intents are consumed, and so is the one returned.
        while ((started = shadowOf(app).getNextStartedService()) != null && started.getExtras() == null) {
        }
        return started;
    }

    // Lets up to 20 s pass on the phone until the condition holds.
    void waitFor(BooleanSupplier condition) throws InterruptedException {
        // Each pass delivers pending start commands, runs 100 ms of main looper time and sleeps 10
        // ms so the tunnel and server threads get real time.
        for (int i = 0; i < 200 && !condition.getAsBoolean(); i++) {
            Intent started;
            while ((started = nextStart()) != null) {
                service.withIntent(started).startCommand(0, 1);
            }
            ShadowLooper.idleMainLooper(100, TimeUnit.MILLISECONDS);
            Thread.sleep(10);
        }
        if (!condition.getAsBoolean()) {
            throw new AssertionError("the phone waited in vain");
        }
    }

    void waitForStatus(String status) throws InterruptedException {
        waitFor(() -> text(R.id.location_view1).equals(status));
    }

    @Override
    public void close() throws Exception {
        try {
            service.get().stopVPN();
            // mConnectionState is static, so waiting for 6 leaves the next test starting
            // disconnected.
            waitFor(() -> OpenVpnService.mConnectionState == 6);
        } finally {
            server.close();
            Glide.tearDown();
        }
    }
}
