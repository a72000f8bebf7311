/*
 * An entry activity that waits for stored privacy consent and then hands off to MainActivity; it
 * also holds static geometry helpers. If MainActivity already exists, it only forwards an
 * ACTION_VIEW URI to it and closes. Otherwise it checks the package signature and creates
 * mainHandler. Each onResume either launches UserGuideActivity for a consent result or posts
 * message 1, and an accepted result posts message 1 as well. Message 1 starts analytics when
 * enabled, opens MainActivity with any viewed URI and finishes this activity. The static helpers
 * convert GPS points to GCJ-02, measure great-circle distance and fit an image rectangle into a
 * space.
 */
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

import androidx.activity.result.ActivityResult;
import androidx.activity.result.ActivityResultCallback;
import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;

import com.umeng.analytics.MobclickAgent;
import com.umeng.commonsdk.UMConfigure;

import app.track.AppGlobals;
import app.track.AppUtils;
import app.track.SignatureVerifier;

import java.util.Objects;

public class good8chenyang extends AppCompatActivity {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_good8chenyang);
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.hide();
        }

        if (AppGlobals.mainActivity != null)
        {
            // MainActivity already exists: pass a viewed track on to it and close this activity.
            Intent intent = getIntent();
            if (Intent.ACTION_VIEW.equals(intent.getAction())) {
                // The viewed URI travels through AppGlobals.fileUri, which is set before
                // importTrack is called. A VIEW intent without data just closes this activity.
                AppGlobals.fileUri = intent.getData();
                if (AppGlobals.fileUri != null) {
                    AppGlobals.mainActivity.importTrack();
                }
            }
            finish();
            return;
        }

        // On a failed check, onCreate returns before creating the handler and does not finish, so
        // nothing set up here leads on to MainActivity.
        if (!SignatureVerifier.verifySignature(this, "com.nortedex.chenyang.sharetrack", this.getApplicationContext().getPackageResourcePath()))
        {
            return;
        }

        // Message 1 initialises analytics if enabled and then opens MainActivity.
        mainHandler = new Handler(Looper.getMainLooper()) {
            @Override
            public void handleMessage(Message msg) {
                // The accepted-consent result and the onResume that follows it both post message 1; only the
                // first opens MainActivity.
                if (msg.what == 1 && !isFinishing())
                {
                    if (AppGlobals.analyticsEnabled) {
                        // The IDFV string stored in First.ini becomes the device id, or "n" when
                        // none is stored.
                        AppGlobals.deviceId = AppGlobals.appContext.getSharedPreferences("First.ini", Context.MODE_PRIVATE).getString("IDFV", "n");
                        try {
                            // Any init failure sets AppGlobals.analyticsEnabled to false, which turns
                            // analytics off for later checks.
                            if (!UMConfigure.isInit) {
                                try {
                                    UMConfigure.init(good8chenyang.this,"YOUR_UMENG_APP_KEY","tcent",UMConfigure.DEVICE_TYPE_PHONE,"");
                                    MobclickAgent.setPageCollectionMode(MobclickAgent.PageMode.MANUAL);
                                } catch (Exception e) {
                                    AppGlobals.analyticsEnabled = false;
                                }
                            }
                        } catch (Exception e) {
                            AppGlobals.analyticsEnabled = false;
                        }
                    }

                    Intent intent2 = new Intent(good8chenyang.this, MainActivity.class);
                    Intent intent1 = getIntent();

                    if (intent1 != null) {
                        String Action = intent1.getAction();
                        // Only a VIEW intent that carries data is passed on. setFlags replaces
                        // intent2's flags with the read grant, so MainActivity can open the same
                        // content URI.
                        if (Intent.ACTION_VIEW.equals(Action) && intent1.getDataString() != null) {
                            intent2.setAction(Action);
                            intent2.setData(intent1.getData());
                            intent2.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                        }
                    }

                    startActivity(intent2);
                    // Finishing here makes isFinishing() true, which turns any later message 1
                    // into a no-op.
                    finish();
                }
                super.handleMessage(msg);
            }
        };

    }

    @Override
    public void onDestroy() {
        // Unregistering drops the launcher's callback, which refers back to this activity.
        if (userGuideLauncher != null) {
            userGuideLauncher.unregister();
        }
        super.onDestroy();
    }

    /**
     * The launcher is registered in a field initializer, so registration happens before the
     * activity starts, as registerForActivityResult requires.
     */
    public final ActivityResultLauncher<Intent> userGuideLauncher = registerForActivityResult(new ActivityResultContracts.StartActivityForResult(), new ActivityResultCallback<ActivityResult>() {
        @Override
        public void onActivityResult(ActivityResult result) {
            Objects.requireNonNull(result);
            {
                // Results other than RESULT_OK, such as the user backing out, change nothing here.
                // The next onResume checks the stored flag again.
                if (result.getResultCode() == Activity.RESULT_OK)
                {
                    // The choice comes from AppGlobals.policyAccepted, not from the result's data,
                    // so that global's value when the result arrives decides between accept and
                    // decline.
                    if (AppGlobals.policyAccepted)
                    {
                        // Consent is stored first, then message 1 is posted 50 ms later to open
                        // MainActivity.
                        AppUtils.setPrivacyPolicyAccepted(good8chenyang.this);
                        if (mainHandler != null) {
                            Message message = new Message();
                            message.what = 1;
                            mainHandler.sendMessageDelayed(message, 50);
                        }
                    }
                    else //deny
                    {
                        // A decline is stored and this activity closes without opening
                        // MainActivity.
                        AppUtils.setPrivacyPolicyDeclined(good8chenyang.this);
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

        // onResume already runs on the main thread, so runOnUiThread runs this body at once rather
        // than queueing it.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                SharedPreferences preferences = getSharedPreferences("First.ini", MODE_PRIVATE);
                String firstVisit = preferences.getString("NeedShowPrivatePolicy", "yes");
                // A missing key reads as "yes", so a first run counts as not accepted. Any other
                // stored string counts as accepted.
                AppGlobals.policyAccepted = !(firstVisit.compareTo("yes") == 0);
                if(!AppGlobals.policyAccepted) {
                    Intent intent = new Intent(good8chenyang.this, UserGuideActivity.class);
                    intent.putExtra("WinType", 3);
                    userGuideLauncher.launch(intent, null);
                }
                else
                {
                    // mainHandler is null only if no onCreate has created it, for example after a
                    // failed signature check.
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

    /**
     * GCJ-02 (map) latitude of a GPS (WGS-84) point; points outside China are returned unchanged.
     */
    public static double getMapLat(double latTrans, double lngTrans) {
        return outOfChina(latTrans, lngTrans) ? latTrans : latTrans + gcjOffset(latTrans, lngTrans)[0];
    }

    /**
     * GCJ-02 (map) longitude of a GPS (WGS-84) point; points outside China are returned unchanged.
     */
    public static double getMapLong(double latTrans, double lngTrans) {
        return outOfChina(latTrans, lngTrans) ? lngTrans : lngTrans + gcjOffset(latTrans, lngTrans)[1];
    }

    /** The GCJ-02 offset {dLat, dLng} in degrees of a GPS (WGS-84) point. */
    private static double[] gcjOffset(double lat, double lng) {
        // magic becomes 1 - e²·sin²(lat). dLat divides by the meridian radius a(1-e²)/magic^1.5
        // and dLng by the parallel radius a/√magic·cos(lat), each converted to degrees. At lat 35,
        // lng 105 the transforms give -100 and 300, so dLat is about -0.00090° and dLng about
        // +0.00329°.
        double radLat = lat / 180.0 * Math.PI;
        double magic = Math.sin(radLat);
        magic = 1 - GCJ_EE * magic * magic;
        double sqrtMagic = Math.sqrt(magic);
        double dLat = (transformLat(lng - 105.0, lat - 35.0) * 180.0) / ((GCJ_A * (1 - GCJ_EE)) / (magic * sqrtMagic) * Math.PI);
        double dLng = (transformLng(lng - 105.0, lat - 35.0) * 180.0) / (GCJ_A / sqrtMagic * Math.cos(radLat) * Math.PI);
        return new double[]{dLat, dLng};
    }

    /**
     * Fits an image of imgWidth x imgHeight into a space of spaceWidth x spaceHeight keeping its
     * aspect ratio: right and bottom are the fitted width and height as fractions of the space (left and
     * top 0), e.g. 200x100 into 400x400 gives right 1.0 and bottom 0.5.
     */
    public static RectF fitRect(int imgWidth, int imgHeight, int spaceWidth, int spaceHeight) {
        // Any non-positive size returns the whole space, which also keeps the divisions below from
        // dividing by zero.
        if (imgWidth <= 0 || imgHeight <= 0 || spaceWidth <= 0 || spaceHeight <= 0) {
            return new RectF(0f, 0f, 1f, 1f);
        }
        // Taking the smaller ratio makes the image fit both ways, so at least one side of the
        // result is exactly 1.
        float scale = Math.min((float) spaceWidth / imgWidth, (float) spaceHeight / imgHeight);
        return new RectF(0f, 0f, imgWidth * scale / spaceWidth, imgHeight * scale / spaceHeight);
    }

    /**
     * Great-circle distance in kilometres between (x_1 latitude, y_1 longitude) and (x_2, y_2).
     */
    public static double calDistnace(double x_1, double y_1, double x_2, double y_2) {
        double lat1 = Math.toRadians(x_1);
        double lat2 = Math.toRadians(x_2);
        double dLat = lat2 - lat1;
        double dLng = Math.toRadians(y_2 - y_1);
        // h is the haversine term. For (0,0) to (0,1) it is sin²(0.5°) ≈ 7.615e-5, and
        // 2·6371.0088·asin(0.0087266) gives about 111.2 km.
        double h = Math.sin(dLat / 2) * Math.sin(dLat / 2)
                + Math.cos(lat1) * Math.cos(lat2) * Math.sin(dLng / 2) * Math.sin(dLng / 2);
        // Rounding can push √h slightly above 1 for nearly opposite points; clamping keeps asin
        // from returning NaN.
        return 2 * EARTH_RADIUS_KM * Math.asin(Math.min(1.0, Math.sqrt(h)));
    }

    // the GCJ-02 offset: Krasovsky 1940 ellipsoid, the published transform
    private static final double GCJ_A = 6378245.0;
    private static final double GCJ_EE = 0.00669342162296594323;
    private static final double EARTH_RADIUS_KM = 6371.0088;

    private static boolean outOfChina(double lat, double lng) {
        // A latitude/longitude rectangle, not the country's border, so points inside the box but
        // outside China are still shifted.
        return lng < 72.004 || lng > 137.8347 || lat < 0.8293 || lat > 55.8271;
    }

    /**
     * gcjOffset passes x = lng - 105 and y = lat - 35, so the terms are centred on that point; x =
     * y = 0 gives -100. Math.abs keeps the square root real for negative x.
     */
    private static double transformLat(double x, double y) {
        double ret = -100.0 + 2.0 * x + 3.0 * y + 0.2 * y * y + 0.1 * x * y + 0.2 * Math.sqrt(Math.abs(x));
        ret += (20.0 * Math.sin(6.0 * x * Math.PI) + 20.0 * Math.sin(2.0 * x * Math.PI)) * 2.0 / 3.0;
        ret += (20.0 * Math.sin(y * Math.PI) + 40.0 * Math.sin(y / 3.0 * Math.PI)) * 2.0 / 3.0;
        ret += (160.0 * Math.sin(y / 12.0 * Math.PI) + 320 * Math.sin(y * Math.PI / 30.0)) * 2.0 / 3.0;
        return ret;
    }

    /**
     * The longitude counterpart of transformLat, with the same centring; x = y = 0 gives 300.
     */
    private static double transformLng(double x, double y) {
        double ret = 300.0 + x + 2.0 * y + 0.1 * x * x + 0.1 * x * y + 0.1 * Math.sqrt(Math.abs(x));
        ret += (20.0 * Math.sin(6.0 * x * Math.PI) + 20.0 * Math.sin(2.0 * x * Math.PI)) * 2.0 / 3.0;
        ret += (20.0 * Math.sin(x * Math.PI) + 40.0 * Math.sin(x / 3.0 * Math.PI)) * 2.0 / 3.0;
        ret += (150.0 * Math.sin(x / 12.0 * Math.PI) + 300.0 * Math.sin(x / 30.0 * Math.PI)) * 2.0 / 3.0;
        return ret;
    }

    /**
     * A static handle set in onCreate and read by the consent callback and onResume, both of which
     * skip posting while it is null.
     */
    public static Handler mainHandler = null;
}
