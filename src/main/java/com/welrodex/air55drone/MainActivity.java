/*
 * Home screen of the app: on create it reads the current Wi-Fi connection and, when its SSID
 * contains "AIR55_", shows the connect panel with that SSID and sets online. The start, camera and
 * help buttons open their activities only when online is true and otherwise show a toast.
 * connect() logs in to the device through FHSDK using the ip and port in wifiMap, sets the static
 * PlayInfo fields and opens the target activity, or opens it with "online" false. The activity is
 * an API listener of DroidPlannerApp only between onStart and onStop, and it disconnects the drone
 * when destroyed.
 */
package com.welrodex.air55drone;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.View;
import android.view.WindowManager;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import cn.sharesdk.framework.ShareSDK;

import com.fh.lib.FHSDK;
import com.fh.lib.PlayInfo;
import com.fh.util.ActivtyUtil;
import com.fh.util.Common;
import com.valtetor.ViewUtils;
import com.valtetor.view.annotation.ViewInject;
import com.valtetor.view.annotation.event.OnClick;
import com.welrodex.dialog.RxAlbumDialog;
import com.welrodex.dialog.RxHelpDialog;
import com.jaldetra.android.DroidPlannerApp;
import com.wang.avi.AVLoadingIndicatorView;

import java.util.HashMap;
import java.util.concurrent.atomic.AtomicInteger;

import org.droidplanner.services.android.communication.connection.AndroidMavLinkConnection;

public class MainActivity extends Activity implements DroidPlannerApp.ApiListener {

    private RxAlbumDialog albumDialog;

    private static final String TAG = "MainActivity";
    protected DroidPlannerApp dpApp;
    public static final int CONNECTED = 1;
    public static final int DISCONNECTED = 0;
    private final AtomicInteger mConnectionStatus = new AtomicInteger(DISCONNECTED);
    private int handle;
    private AndroidMavLinkConnection conn;

    @ViewInject(R.id.loadingRL)
    private RelativeLayout loadingRL;
    @ViewInject(R.id.main_progress)
    private AVLoadingIndicatorView progress;
    @ViewInject(R.id.m_ssid)
    private TextView m_ssid;
    @ViewInject(R.id.conntectRL)
    private RelativeLayout conntectRL;
    @ViewInject(R.id.noConnectRL)
    private RelativeLayout noConnectRL;
    @ViewInject(R.id.progressBar)
    private ProgressBar progressBar;

    @ViewInject(R.id.main_ll_start)
    private LinearLayout ll_start;
    @ViewInject(R.id.main_ll_route)
    private LinearLayout ll_route;
    @ViewInject(R.id.main_ll_camer)
    private LinearLayout ll_camer;
    @ViewInject(R.id.main_ll_help)
    private LinearLayout ll_help;
    @ViewInject(R.id.main_ll_follow)
    private LinearLayout ll_follw;
    @ViewInject(R.id.main_ll_file)   //文件管理 file manager
    private LinearLayout ll_file;
    @ViewInject(R.id.how_to_btn)
    private TextView how_to_btn;

    private Handler handler;
    /**
     * Set true only by wifi_scan when the SSID matches; gates the start, camera and help buttons.
     */
    private boolean online = false;
    private Handler handler2;

    /**
     * Read by connect for the keys "ip" and "port"; when it is null connect takes the offline
     * path.
     */
    private HashMap<String, String> wifiMap;

    @Override
    protected void onResume() {
        super.onResume();
        System.out.println("main on resume");
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        System.out.println("main on onsaveinstacestate");

    }

    @Override
    protected void onRestart() {
        super.onRestart();
        System.out.println("main on restart");
    }

    @Override
    protected void onPause() {
        super.onPause();
        System.out.println("main on pause");
    }


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Keeps the screen on for as long as this window is shown.
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON,
                WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        setContentView(R.layout.activity_main);
        // Registers this activity with the shared DroidPlannerApp instance.
        DroidPlannerApp.getInstance().addActivity(this);
        dpApp = (DroidPlannerApp) getApplication();
        System.out.println("main on create");
        ShareSDK.initSDK(this, APP_KEY);

        // start_main must run first: it injects the views that wifi_scan then shows or hides.
        start_main();
        wifi_scan();
    }


    @OnClick(R.id.conntectRL)
    private void conntectRLClick (View view){
        Log.e(TAG, "conntectRLClick");
        // Tapping the connect panel logs in and opens the preview screen.
        connect(PreviewActivity1.class);

    }


    private void start_main() {
        // Populates the @ViewInject fields and hooks up the @OnClick methods; both panels stay
        // hidden until wifi_scan picks one.
        ViewUtils.inject(this);
        conntectRL.setVisibility(View.GONE);
        loadingRL.setVisibility(View.GONE);
    }


    /**
     * Logs in to the device and opens the target activity, or opens it offline.
     *
     * @param actvity target activity
     */
    private void connect(Class<?> actvity) {
        if (null != wifiMap) {
            String mIPAddr = wifiMap.get("ip");
            String mUserName = "admin";
            String mPassword = "admin";
            // The port string is converted by Common.strToInt, with 8888 given as its second
            // argument.
            int mPort = Common.strToInt(wifiMap.get("port"), 8888);
            PlayInfo.userID = FHSDK.login(mIPAddr, mPort, mUserName, mPassword);
            // A nonzero user id counts as a successful login; play type 0 and the stored transfer
            // settings are set before the activity opens.
            if (PlayInfo.userID != 0) {
                progressBar.setProgress(100);
                PlayInfo.playType = 0;
                PlayInfo.transMode = getTransMode();
                PlayInfo.frameCacheNum = getFrameCacheNum();
                Intent intent = new Intent(this, actvity);
                startActivity(intent);
            } else {
                ActivtyUtil.openToast(MainActivity.this, "Please clear process to open");
                // A failed login still opens the target, marked with play type 4 and the "online"
                // extra set to false.
                PlayInfo.playType = 4;
                Intent intent = new Intent(this, actvity);
                intent.putExtra("online", false);
                startActivity(intent);
            }
        } else{
            // Without wifiMap there is no login attempt; the same offline setup as a failed login
            // is used.
            PlayInfo.playType = 4;
            Intent intent = new Intent(this, actvity);
            intent.putExtra("online", false);
            startActivity(intent);
        }


    }

    private final static String APP_KEY = "YOUR_SHARESDK_APP_KEY";

    private static boolean is_rx(String ssid) {
        System.out.println("ssid=" + ssid);
        // Returns true when the SSID contains either "RX-" or "RUIXING-" anywhere, not only as a
        // prefix.
        if (ssid.contains("RX-") || ssid.contains("RUIXING-")) {
            return true;
        }
        return false;
    }

    private NetworkInfo gl_wifiInfo;

    private void wifi_scan() {
        WifiManager wifiMgr = (WifiManager) getSystemService(Context.WIFI_SERVICE);
        WifiInfo info = wifiMgr.getConnectionInfo();
        ConnectivityManager connManager = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
        gl_wifiInfo = connManager.getNetworkInfo(ConnectivityManager.TYPE_WIFI);

        // The SSID is checked only when the Wi-Fi network reports connected; otherwise the
        // no-connection panel is shown.
        if (gl_wifiInfo != null && gl_wifiInfo.isConnected()) {
            // Android returns a UTF-8 SSID wrapped in double quotes, so they are removed before
            // matching against "AIR55_".
            String news = info.getSSID().replace("\"", "");
            System.out.println("扫描wifi" + online);
            Log.e(TAG, "------exsit---->>>ssid: " + news);
            if (news.contains("AIR55_")) {
                conntectRL.setVisibility(View.VISIBLE);
                noConnectRL.setVisibility(View.INVISIBLE);
                m_ssid.setText(news);
                online = true;
            } else {
                conntectRL.setVisibility(View.INVISIBLE);
                noConnectRL.setVisibility(View.VISIBLE);
            }
        } else {
            conntectRL.setVisibility(View.INVISIBLE);
            noConnectRL.setVisibility(View.VISIBLE);
        }

    }


    /**
     * get the info of ack the ref to the transFrame video cache
     *
     * @return the ack info
     */
    public int getFrameCacheNum() {
        // Default 3; a stored empty string also gives 3, and any other stored value must parse as
        // an integer or Integer.parseInt throws.
        int mFrameCacheNum = 3;
        SharedPreferences sp = getSharedPreferences("transInfo", MODE_PRIVATE);
        if (sp != null) {
            if ("".equals(sp.getString("mFrameCacheNum", "3")))
                mFrameCacheNum = 3;
            else
                mFrameCacheNum = Integer.parseInt(sp.getString(
                        "mFrameCacheNum", "3"));
        }
        return mFrameCacheNum;
    }

    /**
     * get the info of transFrame  video or photo
     *
     * @return the transmode info
     */

    public int getTransMode() {
        // A stored 1, or no stored value, gives 1; the else branch runs only when the key exists,
        // so its default 0 is never the result.
        int mTransMode = 1;
        SharedPreferences sp = getSharedPreferences("transInfo", MODE_PRIVATE);
        if (sp != null) {
            if (1 == sp.getInt("transMode", 1))
                mTransMode = 1;
            else
                mTransMode = sp.getInt("transMode", 0);
        }
        Log.i(TAG, "TransMode=" + mTransMode);
        return mTransMode;
    }


    @OnClick(R.id.how_to_btn)
    private void howToBtnClick(View v) {
        RxHelpDialog helpDialog = new RxHelpDialog(this);
        helpDialog.show();

    }

    @OnClick(R.id.main_ll_start)
    private void startBtnClick(View v) {

        // Manual control needs a matched device Wi-Fi; online is passed on as an extra.
        if (!online)
        {
            Toast.makeText(this, "Not connect to device", Toast.LENGTH_SHORT).show();
        }
        else
        {
            Intent intent = new Intent(this, ManualCtrlActivity.class);
            intent.putExtra("online", online);
            startActivity(intent);
        }

    }

    @OnClick(R.id.main_ll_file)  //文件管理 file manager
    private void albumBtnClick(View v) {
        System.out.println("+++");
        // A new album dialog is built on each tap, replacing the previous reference.
        albumDialog = new RxAlbumDialog(this);
    }


    @OnClick(R.id.main_ll_camer)
    private void camerClick(View v) {
      // The camera preview opens only when online, with the flag passed as an extra.
      if (!online)
      {
          Toast.makeText(this, "Not connect to device", Toast.LENGTH_SHORT).show();
      }
      else
      {
          Intent intent = new Intent(this, PreviewActivity1.class);
          intent.putExtra("online", online);
          startActivity(intent);
      }



    }


    @OnClick(R.id.main_ll_help)
    private void helpClick(View v) {
         // The help and firmware screen needs the device connection, because its upgrade flow
         // talks to the device.
         if (!online)
        {
            Toast.makeText(this, "Not connect to device", Toast.LENGTH_SHORT).show();
            //必须是联通的，才开
        }
        else
        {
            Intent intent = new Intent(this, HelpActivity.class);
            startActivity(intent);
        }


    }

    @Override
    protected void onStart() {
        super.onStart();
        // Added here and removed in onStop, so callbacks reach this activity only while it is
        // visible.
        dpApp.addApiListener(this);
    }

    @Override
    protected void onStop() {
        super.onStop();
        System.out.println("main on stop");
        dpApp.removeApiListener(this);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        System.out.println("main on destory");
        // Disconnects the drone only when it reports connected.
        if (dpApp.getDrone().isConnected()) {
            dpApp.getDrone().disconnect();
        }
    }


    @Override
    public void onApiConnected() {

    }

    @Override
    public void onApiDisconnected() {

    }


}
