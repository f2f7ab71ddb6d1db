/*
 * Handles an alarm broadcast: it logs the current time in milliseconds, then passes the context
 * and incoming intent to AppUtils.showNotification, with null as the second argument.
 */
package com.peldabex.home;

import android.content.Context;
import android.content.Intent;
import android.support.v4.content.WakefulBroadcastReceiver;

import com.peldabex.util.AppUtils;
import com.peldabex.util.Logger;

import java.util.Date;

public class AlarmReceiver extends WakefulBroadcastReceiver {

    private final String logTag = "AlarmReceiver";

    @Override
    public void onReceive(Context context, Intent intent) {
        Logger.log(logTag, "onReceive called "+new Date().getTime());
        AppUtils.showNotification(context,null,intent);
    }
}
