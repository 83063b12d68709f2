package com.fenvilio.android.activities;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;

/**
 * Finishes its activity on the "CropAndUploadSuccess" broadcast that CropActivity sends once the
 * upload is done, so the user lands back on the event's videos. The activity unregisters it in
 * onDestroy.
 */
class UploadSuccessReceiver extends BroadcastReceiver {
    private final Activity activity;

    private UploadSuccessReceiver(Activity activity) {
        this.activity = activity;
    }

    static UploadSuccessReceiver register(Activity activity) {
        UploadSuccessReceiver receiver = new UploadSuccessReceiver(activity);
        IntentFilter filter = new IntentFilter("CropAndUploadSuccess");
        if (Build.VERSION.SDK_INT >= 33) {
            activity.registerReceiver(receiver, filter, Context.RECEIVER_NOT_EXPORTED);
        } else {
            activity.registerReceiver(receiver, filter);
        }
        return receiver;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        activity.finish();
    }
}
