/*
 * Main VPN screen. At startup it builds one profile per configured server address and lets the
 * user pick a server from a full-screen list. It then starts the VPN service for the chosen index
 * and redraws the button, status text and traffic counters whenever the service connector reports
 * an update. The picked index lives in SpinerIndex and is persisted under "spiner_index". onResume
 * creates a connector whose first update restores or resets that index, and onPause unbinds it.
 * Connecting first goes through VpnService.prepare, whose consent screen answers in
 * onActivityResult. Banner and interstitial ads load alongside, and Back shows a rating dialog
 * until the rating marker is stored.
 */
package app.teltefen;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.Dialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.net.VpnService;
import android.os.Build;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import app.teltefen.core.OpenVpnService;
import app.teltefen.core.ProfileManager;
import app.teltefen.core.VPNConnector;
import app.teltefen.fragments.FeedbackFragment;

import com.bumptech.glide.Glide;
import com.google.android.gms.ads.AdError;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.FullScreenContentCallback;
import com.google.android.gms.ads.LoadAdError;
import com.google.android.gms.ads.MobileAds;
import com.google.android.gms.ads.initialization.InitializationStatus;
import com.google.android.gms.ads.initialization.OnInitializationCompleteListener;
import com.google.android.gms.ads.interstitial.InterstitialAd;
import com.google.android.gms.ads.interstitial.InterstitialAdLoadCallback;

/**
 * Activity whose fields hold the views found in onCreate, dialogs built once and reused, and the
 * connection state UpdateUI last drew.
 */
public class Activity_Base extends Activity {

    public static final String TAG = "OpenConnect";
    private VPNConnector mConn;
    private TextView LocView, DownInfo, UpInfo, TimeInfo;
    TextView Status_connection, vpnCatchit;
    private PrefManager prefManager;
    private int mLastTab;
    private Dialog LocationDialog, DisconnectDialog, LoadingDialog, RateDialog;
    private ImageView Status, Status2, Img_Flg, PlayBut, board;
    private Animation PlayButAnim;
    /**
     * Last state drawn by UpdateUI. Because it starts at 6, a first update that reports 6 skips
     * the redraw block and only zeroes the counters, leaving the initial layout as inflated.
     */
    private int mConnectionState = 6;
    String SelectedUUID = "";
    /**
     * Index shared by VPNManager.Server_IPS, Server_NameS and FlagIds, so one value selects the
     * address, label and flag together; those arrays must stay the same length and order.
     */
    private int SpinerIndex = 0;
    private String[] FlagIds;
    public static Activity_Base mainActivity;
    private AdView adView;
    private InterstitialAd interstitialAd;
    private RecyclerView RV;
    private boolean ConnectCommand = false;
    /**
     * OnOpen stays true only until the connector's first update after onCreate, which uses it to
     * pick the starting server index.
     */
    private Boolean ActiveAnimation, OnOpen = false;
    private OpenVpnService OpenService;
    FrameLayout Dis_FrameLayout;
    Button Dis_Cancel;
    Button disconnect_VP;
    RelativeLayout selectFastCountry;
    Boolean check = false;
    private int RateIndex = 0;
    private int OpenCount;
    private Boolean CanClose = false;
    RelativeLayout relBut;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_base);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            Window window = this.getWindow();
            window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
            window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
            window.setStatusBarColor(ContextCompat.getColor(this, R.color.my_statusbar_color));
            window.setNavigationBarColor(ContextCompat.getColor(this, R.color.black_overlay));
        }
        // The interstitial is only requested when the service reports state 6 at creation;
        // otherwise interstitialAd stays null and UpdateUI's connecting branch never shows an ad.
        if (OpenVpnService.mConnectionState == 6) {
            MobileAds.initialize(this, new OnInitializationCompleteListener() {
                @Override
                public void onInitializationComplete(InitializationStatus initializationStatus) {

                }
            });
            LoadADS();
        }
        // LoadingDialog has to exist before any update can reach showInterstitial, which shows it
        // first thing.
        LoadDialog();
        adView = findViewById(R.id.adView);
        AdRequest adRequest = new AdRequest.Builder().build();
        adView.loadAd(adRequest);
        selectFastCountry = findViewById(R.id.selectcountry);
        // Static reference to the most recently created instance of this screen.
        mainActivity = this;
        OnOpen = true;
        DisplayMetrics metrics = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(metrics);
        MobileAds.initialize(this, new OnInitializationCompleteListener() {
            @Override
            public void onInitializationComplete(InitializationStatus initializationStatus) {
            }
        });
        Status_connection = findViewById(R.id.location_view1);
        vpnCatchit = findViewById(R.id.location_view2);
        relBut = findViewById(R.id.btnRel);
        PlayBut = findViewById(R.id.play);
        Status = findViewById(R.id.img_stts);
        Status2 = findViewById(R.id.imageView6);
        DownInfo = findViewById(R.id.textView7);
        UpInfo = findViewById(R.id.textView22);
        LocView = findViewById(R.id.location_view);
        Img_Flg = findViewById(R.id.img_flg);
        board = findViewById(R.id.imageView7);
        // The location list and disconnect dialog are built here, before any click handler below
        // can open them.
        InitiateLocationWindow();
        InitiateDisconnectDialog();
        ActivityManager actManager = (ActivityManager) this.getSystemService(Context.ACTIVITY_SERVICE);
        ActivityManager.MemoryInfo memInfo = new ActivityManager.MemoryInfo();
        actManager.getMemoryInfo(memInfo);
        // totalMem is in bytes, so dividing by 1024 twice yields MiB; for example 2147483648 bytes
        // gives 2048, which is above the 1024 threshold.
        long totalMemory = memInfo.totalMem / 1024 / 1024;
        if (totalMemory <= 1024) {
            ActiveAnimation = false;
        } else {
            ActiveAnimation = true;
        }
        ActiveAnimation = false;
        // The static profile list is cleared and then refilled with one new profile per server
        // address. Each UUID is stored at the same index in Server_UUIDS, which is sized to
        // Server_IPS.
        ProfileManager.mProfiles.clear();
        VPNManager.Server_UUIDS = new String[VPNManager.Server_IPS.length];
        for (int i = 0; i < VPNManager.Server_IPS.length; i++) {
            FeedbackFragment.recordProfileAdd(this.getBaseContext());
            ProfileManager profile = ProfileManager.create(VPNManager.Server_IPS[i]);
            VPNManager.Server_UUIDS[i] = profile.getUUID().toString();
        }
        // Started only after Server_UUIDS has been filled.
        new BackTask(this).execute();

        // The country row, the flag and the board image all open the same location list.
        selectFastCountry.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                ShowLocationsWindow();
            }
        });

        Img_Flg.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                ShowLocationsWindow();
            }
        });
        board.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                ShowLocationsWindow();
            }
        });
        PlayBut.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // In state 5 (drawn as Connected) the button opens the confirmation dialog instead
                // of stopping at once; any other state starts the connect path.
                if (OpenVpnService.mConnectionState == 5) {
                    Disconnect();
                } else {
                    ConnectCommand = true;
                    Toast.makeText(getBaseContext(), "Wait Connecting!", Toast.LENGTH_LONG).show();
                    startVPN();
                }
            }
        });
        // Values are read through a read-mode PrefManager, then a new edit-mode one replaces it
        // for writing; "open_count" is written back with the value just read.
        prefManager = new PrefManager(getBaseContext(), "app_data", "read");
        OpenCount = prefManager.ReadInt("open_count");
        RateIndex = prefManager.ReadInt("rate_index");
        prefManager = new PrefManager(getBaseContext(), "app_data", "edit");
        prefManager.SaveIntData("open_count", OpenCount);
    }

    /**
     * Builds the server list once, giving the adapter index-aligned names and flag ids. A row
     * click saves the index, updates the label and flag, then connects at once and closes the
     * list.
     */
    public void InitiateLocationWindow() {
        LocationDialog = new Dialog(Activity_Base.this, android.R.style.Theme_Black_NoTitleBar_Fullscreen);
        LocationDialog.setContentView(R.layout.location_screen);
        RV = LocationDialog.findViewById(R.id.rv);
        RV.setLayoutManager(new LinearLayoutManager(Activity_Base.this));
        Location_Adapter adapter = new Location_Adapter(VPNManager.Server_NameS, VPNManager.FlagIds, new Location_Adapter.OnItemListener() {
            @Override
            public void OnItemClick(int Index) {
                // Each click makes a fresh edit-mode PrefManager and stores it in the shared
                // field.
                prefManager = new PrefManager(getBaseContext(), "app_data", "edit");
                SpinerIndex = Index;
                prefManager.SaveIntData("spiner_index", SpinerIndex);
                LocView.setText(VPNManager.Server_NameS[SpinerIndex]);
                Img_Flg.setImageResource(VPNManager.FlagIds[SpinerIndex]);
                ConnectCommand = true;
                Toast.makeText(getBaseContext(), "Wait Connecting!", Toast.LENGTH_LONG).show();
                check = true;
                startVPN();
                LocationDialog.dismiss();
            }
        });
        RV.setAdapter(adapter);

    }

    public void ShowLocationsWindow() {
        LocationDialog.show();
    }

    /**
     * Opens the app's store page through a market URI. If no installed app handles that scheme,
     * ActivityNotFoundException triggers the fallback to the web page.
     */
    public void Rate() {
        String packageName = getPackageName();
        try {
            startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + packageName)));
        } catch (ActivityNotFoundException e) {
            startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=" + packageName)));
        }
    }

    /**
     * Builds a new dialog on every call, so each Back press before rating creates a fresh one.
     * Rating stores 420 both under "rate_index" and in RateIndex, after which onBackPressed lets
     * Back through. "Later" closes the activity without storing anything.
     */
    public void InitiateRateDialog() {
        RateDialog = new Dialog(this);
        RateDialog.setContentView(R.layout.rating_dialog);
        TextView RatingBtn = RateDialog.findViewById(R.id.btn_rt);
        TextView Privacy = RateDialog.findViewById(R.id.textView14);
        TextView laterBtn = RateDialog.findViewById(R.id.btn_later);
        RatingBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                prefManager = new PrefManager(getBaseContext(), "app_data", "edit");
                prefManager.SaveIntData("rate_index", 420);
                RateIndex = 420;
                RateDialog.dismiss();
                Rate();
            }
        });
        laterBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                RateDialog.dismiss();
                finish();
            }
        });
        // Cancelable, so closing it by Back or an outside tap leaves both the activity and the
        // unset marker as they were.
        RateDialog.setCancelable(true);
        RateDialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        RateDialog.show();
    }


    /**
     * Built once in onCreate and reused by Disconnect(). It is not cancelable, so only its two
     * buttons close it.
     */
    public void InitiateDisconnectDialog() {
        DisconnectDialog = new Dialog(this);
        DisconnectDialog.setContentView(R.layout.disconnect_screen);
        disconnect_VP = DisconnectDialog.findViewById(R.id.btn_dscnt);
        Dis_Cancel = DisconnectDialog.findViewById(R.id.btn_cncl);
        TextView Privacy = DisconnectDialog.findViewById(R.id.textView12);
        Dis_FrameLayout = DisconnectDialog.findViewById(R.id.dscnt_ad);
        disconnect_VP.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Relies on the connector created in onResume holding a bound service when the
                // button is pressed.
                mConn.service.stopVPN();
                DisconnectDialog.dismiss();
            }
        });
        Dis_Cancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                DisconnectDialog.dismiss();
            }
        });
        DisconnectDialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        DisconnectDialog.setCancelable(false);
    }

    public void Disconnect() {
        DisconnectDialog.show();

    }

    /**
     * Called from every connector update. The icon, label and enabled states change only when
     * newState differs from mConnectionState, but the traffic counters refresh on every call while
     * connected. For example, after the initial 6, updates 4 then 5 draw Connecting (possibly with
     * an ad) and then Connected with byte counts.
     */
    public void UpdateUI(OpenVpnService service) {
        int newState = service.getConnectionState();
        // Handed this activity on every update, not only when the state changes.
        service.startActiveDialog(Activity_Base.this);
        if (mConnectionState != newState) {
            if (newState == 6) {
                Glide.with(this).load(R.drawable.disconnect).into(PlayBut);
                Status_connection.setText("Disconnected");
                PlayBut.setEnabled(true);
                if (!ActiveAnimation) {
                    LocView.setEnabled(true);
                }
                Img_Flg.setEnabled(true);
                Img_Flg.setImageAlpha(255);
            } else if (newState == 5) {
                Glide.with(this).load(R.drawable.connected).into(PlayBut);
                Status_connection.setText("Connected");
                PlayBut.setEnabled(true);

            } else if (newState == 1 || newState == 4) {
                PlayBut.setEnabled(false);
                Status2.setEnabled(false);
                Glide.with(this).load(R.drawable.connecting).into(PlayBut);
                Status_connection.setText("Connecting");
                LocView.setEnabled(false);
                if (interstitialAd != null) {
                    showInterstitial();
                }
                Img_Flg.setEnabled(false);
            }
            // States other than 1, 4, 5 and 6 draw nothing but are still recorded, so a later
            // change back is redrawn.
            mConnectionState = newState;
        }
        if (newState == 5) {
            // Formats the received and sent byte totals from the connector's latest stats.
            DownInfo.setText(OpenVpnService.humanReadableByteCount(mConn.newStats.rxBytes, false));
            UpInfo.setText(OpenVpnService.humanReadableByteCount(mConn.newStats.txBytes, false));
        } else if (mConnectionState == 6) {
            DownInfo.setText("0 mbs");
            UpInfo.setText("0 mbs");
        }
    }

    public void toast(String msg) {
        Toast.makeText(getApplicationContext(), msg, Toast.LENGTH_SHORT).show();
    }

    /**
     * VpnService.prepare returns a consent intent when this app is not yet the approved VPN, or
     * null when it already is; null goes straight to onActivityResult with RESULT_OK. An exception
     * from prepare, or from launching the consent screen, ends the attempt silently.
     */
    private void startVPN() {

        Intent intent;
        try {
            intent = VpnService.prepare(Activity_Base.this);
        } catch (Exception e) {
            return;
        }

        if (intent != null) {
            try {
                startActivityForResult(intent, 0);
            } catch (Exception e) {
            }
        } else {

            onActivityResult(0, Activity.RESULT_OK, null);
        }

    }

    @Override
    protected void onActivityResult(int request, int result, Intent data) {
        super.onActivityResult(request, result, data);
        // Passes the consent outcome on as this activity's own result.
        setResult(result);

        // On approval the profile list is rebuilt with one profile for the selected server, and
        // its UUID goes to the service as an extra. SpinerIndex must be a valid index into
        // Server_IPS here.
        if (result == RESULT_OK) {
            ProfileManager.mProfiles.clear();
            ProfileManager profile = ProfileManager.create(VPNManager.Server_IPS[SpinerIndex]);
            Intent newService = new Intent(getBaseContext(), OpenVpnService.class);
            newService.putExtra("app.openconnect.UUID", profile.getUUID().toString());
            startService(newService);
        } else if (ActiveAnimation) {

        }
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Saves the last tab under "active_tab" in the state bundle.
        outState.putInt("active_tab", mLastTab);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // A new connector is created on each resume and paired with stopActiveDialog and unbind in
        // onPause.
        mConn = new VPNConnector(Activity_Base.this, false) {

            @Override
            public void onUpdate(OpenVpnService service) {
                OpenService = service;

                // On the first update after onCreate, a live connection (state 5) restores the
                // saved index so the label matches the tunnel; any other state resets the index to
                // 0 and stores it. For example, with 3 saved and state 5 the screen shows
                // Server_NameS[3], otherwise Server_NameS[0] and 0 is written.
                if (OnOpen) {
                    if (OpenService.getConnectionState() == 5) {
                        prefManager = new PrefManager(getBaseContext(), "app_data", "read");
                        SpinerIndex = prefManager.ReadInt("spiner_index");
                        check = true;
                    } else {
                        prefManager = new PrefManager(getBaseContext(), "app_data", "edit");
                        SpinerIndex = 0;
                        check = false;
                        prefManager.SaveIntData("spiner_index", SpinerIndex);
                    }
                    LocView.setText(VPNManager.Server_NameS[SpinerIndex]);
                    Img_Flg.setImageResource(VPNManager.FlagIds[SpinerIndex]);
                    OnOpen = false;
                }
                UpdateUI(service);
            }
        };
        if (adView != null) {
            adView.resume();
        }
    }


    @Override
    protected void onDestroy() {
        if (adView != null) {
            adView.destroy();
        }
        if (interstitialAd != null) {
            // Clears the reference so a pending timer finish sees null and skips showing the ad.
            interstitialAd = null;
        }
        super.onDestroy();
    }

    @Override
    protected void onPause() {
        // Teardown has to happen here because onResume creates a new connector each time.
        mConn.stopActiveDialog();
        mConn.unbind();
        if (adView != null) {
            adView.pause();
        }
        super.onPause();
    }


    @Override
    public void onBackPressed() {
        // Until the app is rated, Back opens the rating dialog instead of closing the screen, and
        // only "later" finishes the activity.
        if (RateIndex == 420) {
            // Reached only after the rating button has set RateIndex to 420, either in this
            // session or loaded from preferences.
            super.onBackPressed();
        } else {
            InitiateRateDialog();
        }
    }

    public void LoadDialog() {
        LoadingDialog = new Dialog(this);
        LoadingDialog.setContentView(R.layout.wait_ads);
        LoadingDialog.setCancelable(false);
        LoadingDialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
    }

    /**
     * Shows the waiting dialog, then after 1200 ms (the 50 ms ticks do nothing) shows the
     * interstitial if it is still loaded and the activity isn't finishing. When the activity is
     * already destroyed, onFinish returns before touching the ad or the dialog.
     */
    private void showInterstitial() {
        LoadingDialog.show();
        if (interstitialAd != null) {
            new CountDownTimer(1200, 50) {
                public void onTick(long millisUntilFinished) {

                }

                public void onFinish() {
                    if (isDestroyed()) {
                        return;
                    }
                    if (interstitialAd != null && !isFinishing()) {
                        interstitialAd.show(Activity_Base.this);
                    }
                    LoadingDialog.dismiss();
                }
            }.start();

        } else {
            LoadingDialog.dismiss();
        }
    }

    /**
     * Requests one interstitial and stores it in the field when loaded. The field is cleared when
     * the ad is dismissed or fails to show, so one loaded ad is shown at most once; this method
     * loads no replacement.
     */
    public void LoadADS() {
        AdRequest adRequest = new AdRequest.Builder().build();
        InterstitialAd.load(this, getString(R.string.interstitial_ad), adRequest, new InterstitialAdLoadCallback() {
            @Override
            public void onAdLoaded(InterstitialAd interstitialAd) {
                Activity_Base.this.interstitialAd = interstitialAd;
                Log.i(TAG, "onAdLoaded");
                interstitialAd.setFullScreenContentCallback(new FullScreenContentCallback() {
                    @Override
                    public void onAdDismissedFullScreenContent() {
                        Activity_Base.this.interstitialAd = null;
                        Log.d("TAG", "The ad was dismissed.");
                    }

                    @Override
                    public void onAdFailedToShowFullScreenContent(AdError adError) {
                        Activity_Base.this.interstitialAd = null;
                        Log.d("TAG", "The ad failed to show.");
                    }

                    @Override
                    public void onAdShowedFullScreenContent() {
                        Log.d("TAG", "The ad was shown.");
                    }
                });

            }

            @Override
            public void onAdFailedToLoad(LoadAdError loadAdError) {
                Log.i(TAG, loadAdError.getMessage());
                // Here interstitialAd refers to the activity's field, since this callback has no
                // parameter of that name.
                interstitialAd = null;
            }
        });
    }
}
