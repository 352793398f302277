/*
 * Starts MainService whenever any broadcast reaches this receiver, because the action is never
 * checked. The intent names both the package and the component, so it targets that one service.
 */
package com.calroza.extend;

import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;

public class BootReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        Intent service = new Intent();
        service.setPackage("com.calroza.extend");
        service.setAction("com.calroza.extend.service");
        service.setComponent(new ComponentName("com.calroza.extend", "com.calroza.extend.MainService"));
        context.startService(service);
    }
}
