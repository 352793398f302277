/*
 * Listens for camera-view, mute and ignition broadcasts from several senders and turns the camera
 * ones into calls on one broadcastListener: open front view, open right view or close front view.
 * The constructor registers the receiver at runtime with the given context, so it hears the listed
 * actions from then until unregisterReceiver is called on the same object. Each broadcast is
 * matched first by action, then by its extras. Mute, unmute and ignition broadcasts are only
 * logged. Until setOnBroadcastListener supplies a listener, matching camera broadcasts are logged
 * and otherwise dropped.
 */
package com.calroza.extend;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.util.Log;

public class Broadcast360 extends BroadcastReceiver {
    final String Tag = "Douyun_Broadcast360";

    final String PJL_360_ACTION = "com.percherry.roundadas.ALLROUND_LOOKING_3D"; //PJL360广播
    /**
     * Possible values of the "audioControl" extra carried by PJL_360_ACTION. onReceive compares
     * them with String.equals, so matching is exact and case-sensitive.
     */
    final String FRONT_VIEW = "frontView";
    final String CLOSE_FRONT = "closeFrontView";
    final String BEHIND_VIEW = "rearView";
    final String LEFT_VIEW = "leftView";
    final String RIGHT_VIEW = "rightView";
    final String ALL_VIEW = "allView";
    final String OPEN_360 = "open360";
    final String CLOSE_360 = "close360";
    final String NARROW_VIEW = "narrowView";
    final String CAMERA_FRONT = "cameraFront";
    final String CAMERA_REAR = "cameraRear";


    /**
     * Mute and unmute actions. Their int extras "call" and "reverse" are read and logged.
     */
    public static final String BORADCAST_DO_MUTE = "com.unisound.intent.action.DO_MUTE";
    public static final String BORADCAST_DO_UNMUTE = "com.unisound.intent.action.DO_UNMUTE";

    final String txz360Action = "com.txznet.adapter.send"; //txz 360广播
    /**
     * Extra keys and values for txz360Action: the string "action" extra is compared with these
     * names.
     */
    final String txz_key_type = "key_type";
    final String txz_action = "action";
    final String txzopenfrontcam = "open_front_camera";
    final String txzclosefrontcam = "close_front_camera";
    final String txzopenrearcam = "open_rear_camera";
    final String txzcloserearcamera = "close_rear_camera";
    final String txzopenrightcam = "open_right_camera";
    final String txzcloserightcam = "close_right_camera";

    public final String NWD_OPEN_FRONT_ACTION = "com.nwd.ACTION_360_SWITCH_FRONT"; //NWD发起
    public final String NWD_OPEN_REAR_ACTION = "com.nwd.ACTION_360_SWITCH_BACK";//NWD发起
    public final String NWD_CLOSE_360_ACTION = "com.nwd.ACTION_STOP_PREVIEW_360";//NWD发起
    public final String nwd_speakText = "speakText";//NWD参数
    public final String nwd_keyword = "keyword";//NWD参数
    public static final String ACTION_ACC_ON = "xy.android.acc.on";  //钥匙上电
    public static final String ACTION_ACC_OFF = "xy.android.acc.off";  //钥匙断电

    /**
     * Enter and leave actions whose int extra NWD_EXTRA selects a view. onReceive reacts only to
     * view 0.
     */
    final String NWD_360ACTION_IN = "com.nwd.action.360.activity.in"; //360广播
    final String NWD_360ACTION_OUT = "com.nwd.action.360.activity.out"; //360广播
    final String NWD_EXTRA = "extra_view";

    Context mContext;
    /**
     * Single callback target, replaced by setOnBroadcastListener. Every call site checks it for
     * null first.
     */
    broadcastListener BroadListener;

    public Broadcast360(Context context){
        mContext=context;

        IntentFilter filter = new IntentFilter();
        filter.addAction(PJL_360_ACTION);
        filter.addAction(BORADCAST_DO_MUTE);
        filter.addAction(BORADCAST_DO_UNMUTE);
        filter.addAction(txz360Action);
        filter.addAction(NWD_OPEN_FRONT_ACTION);
        filter.addAction(NWD_360ACTION_IN);
        filter.addAction(NWD_CLOSE_360_ACTION);
        filter.addAction(NWD_360ACTION_OUT);
        filter.addAction(ACTION_ACC_ON);
        filter.addAction(ACTION_ACC_OFF);
        // Because registration happens in the constructor, broadcasts can arrive before a listener
        // is set, and those reach only the log.
        context.registerReceiver(this, filter);
    }


    @Override
    public void onReceive(Context context, Intent intent) {
        // A missing "audioControl" extra yields null, which matches no constant because each
        // comparison calls equals on the constant. frontView opens the front view and rightView
        // opens the right view. close360 and closeFrontView both close the front view.
        if (intent.getAction().equals(PJL_360_ACTION)) {   //PJL360广播
            Log.e(Tag, "PJL360 broadcast------------------->>>>>>broadcast audioControl get = " + intent.getStringExtra("audioControl"));
            if (FRONT_VIEW.equals(intent.getStringExtra("audioControl"))) {
                if (BroadListener!=null)
                    BroadListener.openFrontView();
            } else if (BEHIND_VIEW.equals(intent.getStringExtra("audioControl"))) {

            } else if (LEFT_VIEW.equals(intent.getStringExtra("audioControl"))) {

            } else if (RIGHT_VIEW.equals(intent.getStringExtra("audioControl"))) {
                if (BroadListener!=null)
                    BroadListener.openRightView();
            } else if (ALL_VIEW.equals(intent.getStringExtra("audioControl"))) {

            } else if (OPEN_360.equals(intent.getStringExtra("audioControl"))) {

            } else if (CLOSE_360.equals(intent.getStringExtra("audioControl"))) {
                if (BroadListener!=null)
                    BroadListener.closeFrontView();

            } else if (NARROW_VIEW.equals(intent.getStringExtra("audioControl"))) {

            } else if (CAMERA_FRONT.equals(intent.getStringExtra("audioControl"))) {

            } else if (CAMERA_REAR.equals(intent.getStringExtra("audioControl"))) {

            } else if (CLOSE_FRONT.equals(intent.getStringExtra("audioControl"))) {
                if (BroadListener!=null)
                    BroadListener.closeFrontView();

            }
        } else if (intent.getAction().equals(BORADCAST_DO_MUTE)) {
            // Both extras default to 0 when absent. So a mute broadcast without "reverse" logs
            // reverse = 0 and skips the reverse-entry line.
            int call = intent.getIntExtra("call", 0);
            int reverse = intent.getIntExtra("reverse", 0);

            Log.e(Tag, "BORADCAST_DO_MUTE-------------------reverse = " + reverse + "   call=" + call);

            if (reverse == 1) {

                Log.e(Tag, "BORADCAST_DO_MUTE------------------进入倒车");
            }

        } else if (intent.getAction().equals(BORADCAST_DO_UNMUTE)) {
            int call = intent.getIntExtra("call", 0);
            int reverse = intent.getIntExtra("reverse", 0);

            Log.e(Tag, "BORADCAST_DO_UNMUTE-------------------reverse = " + reverse + "   call=" + call);
            // With the default of 0, an unmute broadcast that lacks "reverse" still logs the
            // reverse-exit line.
            if (reverse == 0) {

                Log.e(Tag, "BORADCAST_DO_MUTE------------------退出倒车");
            }
        } else if (intent.getAction().equals(txz360Action)) { //txz 360广播
            // key_type defaults to -1 and is only logged; the "action" string alone decides. For
            // example, open_front_camera opens the front view and close_front_camera closes it.
            // The rear and right camera values, or a missing extra, do nothing.
            int key_type = intent.getIntExtra(txz_key_type, -1);
            String action = intent.getStringExtra(txz_action);
            Log.e(Tag, "txz360Action===============================key_type=" + key_type + " action=" + action);
            if (txzopenfrontcam.equals(action)) {
                if (BroadListener!=null)
                    BroadListener.openFrontView();
            } else if (txzclosefrontcam.equals(action)) {
                if (BroadListener!=null)
                    BroadListener.closeFrontView();
            }
        } else if (intent.getAction().equals(NWD_OPEN_FRONT_ACTION)) { //NWD360广播
            // speakText and keyword are read only for the log, and the front view opens whether or
            // not they are present.
            String speaktext = intent.getStringExtra(nwd_speakText);
            Log.e(Tag, "NWD_OPEN_FRONT_ACTION===============speaktext=" + speaktext);
            String keyword = intent.getStringExtra(nwd_keyword);
            Log.e(Tag, "NWD_OPEN_FRONT_ACTION===============keyword=" + keyword);
            if (BroadListener!=null)
                BroadListener.openFrontView();
        } else if (intent.getAction().equals(NWD_CLOSE_360_ACTION)) {
            String speaktext = intent.getStringExtra(nwd_speakText);
            Log.e(Tag, "===============================speaktext=" + speaktext);
            String keyword = intent.getStringExtra(nwd_keyword);
            Log.e(Tag, "===============================keyword=" + keyword);
            if (BroadListener!=null)
                BroadListener.closeFrontView();
        } else if (intent.getAction().equals(NWD_360ACTION_IN)) { //NWD360广播
            // extra_view defaults to -1. For example, view 0 calls openFrontView, while view 1 or
            // a missing extra is only logged.
            int view = intent.getIntExtra(NWD_EXTRA, -1);
            Log.e(Tag, "NWD_360ACTION_IN================" + view);
            if (view == 0) {
                if (BroadListener!=null)
                    BroadListener.openFrontView();
            }
        } else if (intent.getAction().equals(NWD_360ACTION_OUT)) { //NWD360广播
            int view = intent.getIntExtra(NWD_EXTRA, -1);
            Log.e(Tag, "NWD_360ACTION_OUT================" + view);
            if (view == 0) {
                if (BroadListener!=null)
                    BroadListener.closeFrontView();
            }
        } else if (intent.getAction().equals(ACTION_ACC_ON)) {   //钥匙上电
            Log.e(Tag, "ACTION_ACC_ON================");
        } else if (intent.getAction().equals(ACTION_ACC_OFF)) { //钥匙断电
            Log.e(Tag, "ACTION_ACC_OFF================");
        }
    }

    /**
     * Context.unregisterReceiver throws IllegalArgumentException for a receiver that is not
     * registered. So this must be called once, after the constructor's registration.
     */
    public void unregisterReceiver(){
        mContext.unregisterReceiver(this);
    }

    /**
     * Passing null turns the callbacks off, and a later call replaces the earlier listener.
     */
    public void setOnBroadcastListener(broadcastListener listener) {
        BroadListener = listener;
    }


    /**
     * A receiver registered without a Handler gets onReceive on the main thread, so these
     * callbacks run there.
     */
    public interface broadcastListener{
        void openFrontView();
        void openRightView();
        void closeFrontView();
    }


}
