/*
 * Static helpers for API level checks, device identifiers and the current screen orientation; they
 * share no state.
 */
package com.peldedex.android.videos.util;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.pm.ActivityInfo;
import android.graphics.Point;
import android.os.Build;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.view.Display;
import android.view.Surface;

public class Android {
    public static boolean isHoneycomb(){

        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB;
    }

    /**
     * True when the running API level is at least code; for example, isAPI(11) on API 19 is true.
     */
    public static boolean isAPI(int code){

        return Build.VERSION.SDK_INT >= code;
    }

    public static String getAndroidId(Context ctx){
        return Settings.Secure.getString(ctx.getContentResolver(),
                Settings.Secure.ANDROID_ID);
    }

    /**
     * Reads the identifier reported by the telephony system service.
     */
    public static String getDeviceId(Context ctx) {
        final TelephonyManager tManager = (TelephonyManager) ctx.getSystemService(Context.TELEPHONY_SERVICE);
        return tManager.getDeviceId();
    }
    

    
    
    @SuppressLint("NewApi")
    public static int getScreenOrientation(Activity activity) {
        Display display ;
        int rotation;
        Point size;
        int result;
        
        display = activity.getWindowManager().getDefaultDisplay();
        rotation = display.getRotation();
        // Below API 13 the display size is not read and portrait is assumed
        result = ActivityInfo.SCREEN_ORIENTATION_PORTRAIT;
        size = new Point();
        
        if (isAPI(Build.VERSION_CODES.HONEYCOMB_MR2 )) {
            display.getSize(size);
            if (rotation == Surface.ROTATION_0
                    || rotation == Surface.ROTATION_180) {
                if (size.x > size.y) {
                    if(rotation == Surface.ROTATION_0){
                        result = ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE;
                    }else {
                        result = ActivityInfo.SCREEN_ORIENTATION_REVERSE_LANDSCAPE;
                    }
                } else {
                    if(rotation == Surface.ROTATION_0){
                        result = ActivityInfo.SCREEN_ORIENTATION_PORTRAIT;
                    }else {
                        result = ActivityInfo.SCREEN_ORIENTATION_REVERSE_PORTRAIT;
                    }
                }
            } else {
                // At 90 or 270 degrees, a portrait size means the natural orientation is
                // landscape, so 90 gives REVERSE_PORTRAIT and 270 gives PORTRAIT.
                if (size.x > size.y) {
                    if(rotation == Surface.ROTATION_90){
                        result = ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE;
                    }else {
                        result = ActivityInfo.SCREEN_ORIENTATION_REVERSE_LANDSCAPE;
                    }
                } else {
                    if(rotation == Surface.ROTATION_90){
                        result = ActivityInfo.SCREEN_ORIENTATION_REVERSE_PORTRAIT;
                    }else {
                        result = ActivityInfo.SCREEN_ORIENTATION_PORTRAIT;
                    }
                }
            }
        }

        return result;
    }
}
