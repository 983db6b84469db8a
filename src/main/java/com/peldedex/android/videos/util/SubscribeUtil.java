/*
 * Unsubscribes from the video service. unSubscribe turns on the action-bar progress indicator when
 * given an AppCompatActivity, then starts a background task that sends a GET to unSubscribeURL
 * through HttpUtil. Back on the main thread the task shows the reply or error message in a toast,
 * closes an Activity context when the reply is not an error, reports the result to analytics and
 * hides the indicator.
 */
package com.peldedex.android.videos.util;

import android.app.Activity;
import android.content.Context;
import android.os.AsyncTask;
import android.support.v7.app.AppCompatActivity;
import android.widget.Toast;

public class SubscribeUtil {
    private static boolean finish;
    private static int retryCount = 0;
    /**
     * These endpoints are public and static, so they can be reassigned before a request starts.
     */
    public static String checkURL = "http://subscribe.example/subscribe/videos/check";
    public static String subscribeURL = "http://subscribe.example/subscribe/videos/subscribe";
    public static String unSubscribeURL = "http://subscribe.example/subscribe/videos/unsubscribe";

    public static void unSubscribe(Context context) {
        retryCount = 0;
        finish = true;
        if (context instanceof AppCompatActivity) {
            ((AppCompatActivity) context).setSupportProgressBarIndeterminateVisibility(true);
        }
        UnSubscribeTask task = new UnSubscribeTask(context);
        task.execute();
    }

    private static class UnSubscribeTask extends AsyncTask {
        /**
         * The task holds the context until it completes, so the activity stays referenced for the
         * whole request.
         */
        Context context;

        UnSubscribeTask(Context context) {
            this.context = context;
        }

        @Override
        protected Object doInBackground(Object[] objects) {
            // Returning the exception instead of throwing moves the failure to onPostExecute,
            // which runs on the main thread where a toast can be shown.
            Object o;
            try {
                o = new HttpUtil(context).doGet(unSubscribeURL);
            } catch (Exception e) {
                o = e;
                e.printStackTrace();
            }
            return o;
        }

        @Override
        public void onPostExecute(Object result) {
            // A null reply shows no toast and leaves the activity open, but it is still reported
            // to analytics as "null".
            if (result != null) {
                if (result instanceof Exception) {
                    Toast.makeText(context, ((Exception) result).getMessage(), Toast.LENGTH_LONG).show();
                } else {
                    Toast.makeText(context, result.toString(), Toast.LENGTH_LONG).show();
                    if (context instanceof Activity) {
                        ((Activity) context).finish();
                    }
                }
            }
            AnalyticsUtils.sendEvent(context, "videos", "unsubscribe", result != null ? result.toString() : "null");
            if (context instanceof AppCompatActivity) {
                ((AppCompatActivity) context).setSupportProgressBarIndeterminateVisibility(false);
            }
        }
    }
}
