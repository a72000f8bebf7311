package com.nortedex.chenyang.sharetrack;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.RectF;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import com.umeng.analytics.MobclickAgent;
import com.umeng.commonsdk.UMConfigure;

import app.track.AppUtils;
import app.track.GlobalState;
import app.track.SignatureVerifier;

import java.util.Objects;

/**
 * Launch screen. It shows the privacy guide until the policy is accepted, then opens MainActivity
 * and passes on any ACTION_VIEW data.
 */
public class good8chenyang extends f.d_2 {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_good8chenyang);
        f.a_2 actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.g();
        }

        if (GlobalState.mainActivity != null)
        {
            // MainActivity already exists: pass a viewed track on to it and close this activity.
            Intent intent = getIntent();
            if (Intent.ACTION_VIEW.equals(intent.getAction())) {
                GlobalState.viewUri = intent.getData();
                if (GlobalState.viewUri != null) {
                    GlobalState.mainActivity.importTrack();
                }
            }
            finish();
        }

        // Returning here skips creating mainHandler, so message 1 only reaches a handler that was
        // already set, if there is one.
        if (!SignatureVerifier.verifySignature(this, "com.nortedex.chenyang.sharetrack", this.getApplicationContext().getPackageResourcePath()))
        {
            return;
        }

        // Message 1 initialises analytics if enabled and then opens MainActivity.
        mainHandler = new Handler(Looper.getMainLooper()) {
            @Override
            public void handleMessage(Message msg) {
                if (msg.what == 1)
                {
                    if (GlobalState.umengEnabled) {
                        // The device id comes from the First.ini key IDFV and is "n" when that key
                        // is absent.
                        GlobalState.deviceId = GlobalState.appContext.getSharedPreferences("First.ini", Context.MODE_PRIVATE).getString("IDFV", "n");
                        try {
                            // Any init failure sets GlobalState.umengEnabled to false, which turns
                            // analytics off for later checks.
                            if (!UMConfigure.isInit) {
                                try {
                                    UMConfigure.init(good8chenyang.this,"YOUR_UMENG_APP_KEY","tcent",UMConfigure.DEVICE_TYPE_PHONE,"");
                                    MobclickAgent.setPageCollectionMode(MobclickAgent.PageMode.MANUAL);
                                } catch (Exception e) {
                                    GlobalState.umengEnabled = false;
                                }
                            }
                        } catch (Exception e) {
                            GlobalState.umengEnabled = false;
                        }
                    }

                    Intent intent2 = new Intent(good8chenyang.this, MainActivity.class);
                    Intent intent1 = getIntent();

                    if (intent1 != null) {
                        String Action = intent1.getAction();
                        // Only a VIEW intent that carries data is forwarded. The read grant lets
                        // MainActivity open the URI, and setFlags replaces any other flags.
                        if (Intent.ACTION_VIEW.equals(Action) && intent1.getDataString() != null) {
                            intent2.setAction(Action);
                            intent2.setData(intent1.getData());
                            intent2.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                        }
                    }

                    startActivity(intent2);
                    // Finishing keeps this screen out of the back stack once MainActivity starts.
                    finish();
                }
                super.handleMessage(msg);
            }
        };

    }

    @Override
    public void onDestroy() {
        if (userGuideLauncher != null) {
            userGuideLauncher.b();
        }
        super.onDestroy();
    }

    public final androidx.activity.result.c_2<Intent> userGuideLauncher = registerForActivityResult(new d.c_2(), new androidx.activity.result.b_2() {
        @Override
        public void a(Object o) {
            androidx.activity.result.a_2 result = (androidx.activity.result.a_2) o;
            Objects.requireNonNull(result);
            {
                // Only RESULT_OK is handled. Any other result leaves this activity open without
                // starting MainActivity.
                if (result.a == Activity.RESULT_OK)
                {
                    if (GlobalState.policyAccepted)
                    {
                        AppUtils.onPolicyAccepted(good8chenyang.this);
                        if (mainHandler != null) {
                            Message message = new Message();
                            message.what = 1;
                            // The 50 ms delay posts the MainActivity launch to the main looper
                            // instead of running it inside this result callback.
                            mainHandler.sendMessageDelayed(message, 50);
                        }
                    }
                    else //deny
                    {
                        AppUtils.onPolicyRejected(good8chenyang.this);
                        finish();
                    }
                }
            }
        }
    });

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
    }

    @Override
    public void onResume() {
        super.onResume();

        // onResume already runs on the main thread, so this Runnable runs at once.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                SharedPreferences preferences = getSharedPreferences("First.ini", MODE_PRIVATE);
                String firstVisit = preferences.getString("NeedShowPrivatePolicy", "yes");
                // A missing key reads as "yes", so a first launch counts as not accepted. Any
                // stored value other than "yes" counts as accepted.
                GlobalState.policyAccepted = !(firstVisit.compareTo("yes") == 0);
                if(!GlobalState.policyAccepted) {
                    Intent intent = new Intent(good8chenyang.this, UserGuideActivity.class);
                    intent.putExtra("WinType", 3);
                    // The guide's result arrives in userGuideLauncher's callback, which either
                    // starts MainActivity or finishes.
                    userGuideLauncher.a(intent, null);
                }
                else
                {
                    if (mainHandler != null) {
                        Message message = new Message();
                        message.what = 1;
                        mainHandler.sendMessageDelayed(message, 50);
                    }
                }
            }
        });
    }

    public static native int CopyDataToMem(byte[] input, int nInputOffset, byte[] pBuffer, int detectionLen, byte[] listArr, int nMaxBuf);
    public static native int getMapLatIni();
    public static native int getMapLongIni();

    public static native double getMapLat(double latTrans, double lngTrans);
    public static native double getMapLong(double latTrans, double lngTrans);
    public static native RectF m(int imgWidth, int imgHeight, int maxInt, int minInt);
    public static native double calDistnace(double x_1, double y_1, double x_2, double y_2);

    /**
     * Because it is static, every instance shares it, and each onCreate that passes the signature
     * check replaces it.
     */
    public static Handler mainHandler = null;
}
