/*
 * Drives the app end to end on Robolectric through Phone: each test opens the launcher screen,
 * taps views by id, answers the VPN consent request and lets the phone run until the status text,
 * toasts or logs show the outcome. Phone's VpnServer answers only on the addresses given to Phone,
 * so a Phone built with none leaves every server silent. tearDown closes the phone after each
 * test, stopping the tunnel and the server.
 */
package app.teltefen;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ResolveInfo;
import android.net.Uri;

import androidx.recyclerview.widget.RecyclerView;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.io.FileOutputStream;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.TimeUnit;

import app.teltefen.core.OpenVpnService;
import app.teltefen.core.ProfileManager;
import stand_in.ShadowVpnBuilder;

@RunWith(RobolectricTestRunner.class)
public class JobsTest {
    private Phone phone;

    @After
    public void tearDown() throws Exception {
        if (phone != null) {
            phone.close();
        }
    }

    private SharedPreferences prefs() {
        return phone.app.getSharedPreferences("app_data", Context.MODE_PRIVATE);
    }

    private List<String> log(String tag) {
        // Messages logged under the tag so far; waiting on them lets a test see the ad callbacks.
        return ShadowLog.getLogsForTag(tag).stream().map(log -> log.msg).toList();
    }

    /**
     * Gives the latest dialog, which is an older one when the click opens none.
     */
    private Dialog tap(int id) {
        phone.screen.get().findViewById(id).performClick();
        return ShadowDialog.getLatestDialog();
    }

    private Dialog choose(int row) throws Exception {
        Dialog locations = tap(R.id.selectcountry);
        RecyclerView list = locations.findViewById(R.id.rv);
        // The rows are laid out while the main looper runs, so wait for all three.
        phone.waitFor(() -> list.getChildCount() == 3);
        list.getChildAt(row).performClick();
        phone.consent(Activity.RESULT_OK);
        return locations;
    }

    /**
     * Plays Server 1, the default row; the toast must show before consent is answered.
     */
    private void connect() throws Exception {
        phone = new Phone("127.0.0.1");
        phone.open();
        tap(R.id.play);
        assertEquals("Wait Connecting!", ShadowToast.getTextOfLatestToast());
        phone.consent(Activity.RESULT_OK);
        phone.waitForStatus("Connected");
    }

    @Test
    public void openShowsTheFirstServerAndMakesAProfilePerServer() throws Exception {
        phone = new Phone();
        Activity_Base screen = phone.open();
        assertEquals("Server 1", phone.text(R.id.location_view));
        assertEquals(R.drawable.flag_1, phone.flag());
        assertEquals("Disconnected 0 mbs", phone.text(R.id.location_view1) + " " + phone.text(R.id.textView22));
        assertEquals(screen.getColor(R.color.my_statusbar_color), screen.getWindow().getStatusBarColor());
        assertEquals("Ad", phone.text(R.id.adView));
        assertTrue(log(Activity_Base.TAG).contains("onAdLoaded"));
        // Every UUID the screen stored must name a profile the service can find.
        assertTrue(ProfileManager.mProfiles.keySet().containsAll(List.of(VPNManager.Server_UUIDS)));
        assertEquals(3, prefs().getInt("profile_adds", 0));
        assertTrue(prefs().contains("open_count"));
        // No address is served, so the probe fails on all three servers and the toast appears.
        phone.waitFor(() -> "No server answers".equals(ShadowToast.getTextOfLatestToast()));
    }

    @Test
    public void choosingAServerSavesShowsAndConnectsToIt() throws Exception {
        phone = new Phone("127.0.0.2");
        phone.open();
        assertTrue(tap(R.id.imageView7).isShowing() && tap(R.id.img_flg).isShowing());
        assertFalse(choose(1).isShowing());
        assertEquals(1, prefs().getInt("spiner_index", 0));
        assertEquals("Server 2", phone.text(R.id.location_view));
        assertEquals(R.drawable.flag_2, phone.flag());
        phone.waitForStatus("Connected");
    }

    @Test
    public void connectShowsTheInterstitialOnce() throws Exception {
        connect();
        // Connecting shows the interstitial; closing it must report the dismissal, and it must
        // never show a second time.
        phone.waitFor(() -> log("TAG").contains("The ad was shown."));
        ShadowDialog.getLatestDialog().dismiss();
        phone.waitFor(() -> log("TAG").contains("The ad was dismissed."));
        assertEquals(1, Collections.frequency(log("TAG"), "The ad was shown."));
    }

    @Test
    public void countersShowTheTunnelTraffic() throws Exception {
        connect();
        // Appending to the file behind the tunnel interface stands for 1500 bytes of outgoing
        // packets.
        try (FileOutputStream device = new FileOutputStream(ShadowVpnBuilder.device, true)) {
            device.write(new byte[1500]);
        }
        // The upload thread sends them, the server echoes them and the download thread writes them
        // back, so both counters reach 1500 / 1024 ≈ 1.46, shown as "1.5 KiB".
        phone.waitFor(() -> (phone.text(R.id.textView7) + phone.text(R.id.textView22)).equals("1.5 KiB1.5 KiB"));
    }

    @Test
    public void disconnectStopsTheTunnelAndCancelKeepsIt() throws Exception {
        connect();
        Dialog dialog = tap(R.id.play);
        dialog.findViewById(R.id.btn_cncl).performClick();
        assertFalse(dialog.isShowing());
        // State 5: cancelling left the tunnel connected.
        assertEquals(5, phone.service.get().getConnectionState());
        tap(R.id.play).findViewById(R.id.btn_dscnt).performClick();
        phone.waitForStatus("Disconnected");
        assertEquals("0 mbs", phone.text(R.id.textView7));
    }

    @Test
    public void reopeningShowsTheSavedServerOnlyWhileConnected() throws Exception {
        phone = new Phone("127.0.0.3");
        phone.open();
        choose(2);
        phone.waitForStatus("Connected");
        phone.screen.pause();
        phone.open();
        assertEquals("Server 3", phone.text(R.id.location_view));
        // Ends the tunnel without the disconnect dialog.
        phone.service.get().stopVPN();
        phone.waitForStatus("Disconnected");
        phone.screen.pause();
        phone.open();
        // Once disconnected, reopening falls back to Server 1 and stores index 0.
        assertEquals("Server 1", phone.text(R.id.location_view));
        assertEquals(0, prefs().getInt("spiner_index", -1));
    }

    @Test
    public void aServerThatDoesNotAnswerIsReportedInADialog() throws Exception {
        phone = new Phone();
        phone.open();
        choose(2);
        // Nothing answers, so the error dialog appears after the failed attempt.
        phone.waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
        // Retried at once; the ad is closed before the retry's delay ends.
        tap(R.id.play);
        phone.consent(Activity.RESULT_OK);
        phone.waitFor(() -> log("TAG").contains("The ad was shown."));
        ShadowDialog.getLatestDialog().dismiss();
        ShadowLooper.idleMainLooper(2, TimeUnit.SECONDS);
        android.app.AlertDialog error = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(shadowOf(error).getMessage().toString().startsWith("127.0.0.3: "));
        assertEquals("Disconnected", phone.text(R.id.location_view1));
        phone.screen.pause();
        // Pausing the screen must close the error dialog.
        assertFalse(error.isShowing());
    }

    @Test
    public void refusedConsentStartsNothing() throws Exception {
        phone = new Phone();
        phone.screen = Robolectric.buildActivity(Activity_Base.class).create();
        tap(R.id.play);
        phone.consent(Activity.RESULT_CANCELED);
        // A refused consent must send no start command with a profile; nextStart skips the binding
        // intents.
        assertNull(phone.nextStart());
    }

    @Test
    public void backOffersRatingThatOpensTheStoreOrItsPage() throws Exception {
        phone = new Phone("127.0.0.1");
        Activity_Base screen = phone.open();
        tap(R.id.play);
        phone.consent(Activity.RESULT_OK);
        // Back while connecting offers a rating; Later finishes the screen, yet the connection
        // completes and no interstitial is shown.
        screen.onBackPressed();
        ShadowDialog.getLatestDialog().findViewById(R.id.btn_later).performClick();
        assertTrue(screen.isFinishing());
        phone.waitForStatus("Connected");
        ShadowLooper.idleMainLooper(2, TimeUnit.SECONDS);
        assertFalse(log("TAG").contains("The ad was shown."));

        screen.onBackPressed();
        ShadowDialog.getLatestDialog().findViewById(R.id.btn_rt).performClick();
        // Rating stores 420 in rate_index and opens the market link.
        assertEquals(420, prefs().getInt("rate_index", 0));
        assertEquals("market://details?id=app.teltefen", shadowOf(phone.app).getNextStartedActivity().getDataString());

        Intent page = new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=app.teltefen"));
        shadowOf(phone.app.getPackageManager()).addResolveInfoForIntent(page, new ResolveInfo());
        // With activity checks on, only the registered web page resolves, so Rate falls back to
        // it.
        shadowOf(phone.app).checkActivities(true);
        screen.Rate();
        assertEquals(page.getData(), shadowOf(phone.app).getNextStartedActivity().getData());
    }

    @Test
    public void byteCountsAreReadable() {
        assertEquals("1.5 MB", OpenVpnService.humanReadableByteCount(1500000, true));
        // 1000 is below 1024, so in binary units it stays in bytes.
        assertEquals("1000 B", OpenVpnService.humanReadableByteCount(1000, false));
    }
}
