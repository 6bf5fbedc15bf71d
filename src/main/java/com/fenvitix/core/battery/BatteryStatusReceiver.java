/*
 * Tracks battery level and charging state in static fields fed by a broadcast receiver on
 * ACTION_BATTERY_CHANGED. startBatteryListener registers the one shared receiver on the
 * application context, and stopBatteryListener unregisters it. The sIsRegister flag turns a repeat
 * call of either method into a logged no-op. The getters return whatever the last broadcast
 * stored, or 0 before any broadcast arrives.
 */
package com.fenvitix.core.battery;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.BatteryManager;
import android.os.Build;

import com.fenvitix.foundation.INTLLog;

public class BatteryStatusReceiver {
    private static int mBatteryLevel;
    private static int mBatteryState;

    /**
     * Set only after registerReceiver succeeds and cleared only after unregisterReceiver succeeds,
     * so a failed call leaves the flag unchanged.
     */
    private static boolean sIsRegister;

    private  static BroadcastReceiver sReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // A missing level extra is stored as -1. The value is stored as received and is not
            // converted to a percentage.
            mBatteryLevel = intent.getIntExtra("level", -1);
            int status = intent.getIntExtra("status", BatteryManager.BATTERY_STATUS_UNKNOWN);
            // 1 表示充电中或已充满，0 表示未充电
            if (status == BatteryManager.BATTERY_STATUS_CHARGING || status == BatteryManager.BATTERY_STATUS_FULL) {
                setBatteryListenerStatus(1);
            } else {
                setBatteryListenerStatus(0);
            }
            INTLLog.d("battery level = " + mBatteryLevel + ", battery status = " + mBatteryState);
        }
    };

    public static void startBatteryListener(Context context) {
        if (context == null) {
            INTLLog.d("startBatteryListener context is null");
            return;
        }
        if (sIsRegister) {
            INTLLog.d("startBatteryListener BroadcastReceiver registered");
            return;
        }
        try {
            // Android 14 及以上注册时需指定导出标志
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE) {
                // Battery changes are a sticky broadcast, so registering delivers the latest
                // intent at once and the fields fill soon after start.
                context.getApplicationContext().registerReceiver(sReceiver, new IntentFilter(Intent.ACTION_BATTERY_CHANGED), Context.RECEIVER_EXPORTED);
            } else {
                context.getApplicationContext().registerReceiver(sReceiver, new IntentFilter(Intent.ACTION_BATTERY_CHANGED));
            }
            sIsRegister = true;
        } catch (Exception e) {
            INTLLog.e("BatteryListener startBatteryListener: " + e.getMessage());
        }
    }

    public static int getBatteryListenerLevel() {
        return mBatteryLevel;
    }

    public static int getBatteryListenerStatus() {
        return  mBatteryState;
    }

    private static void setBatteryListenerStatus(int status) {
        mBatteryState = status;
    }

    public static void stopBatteryListener(Context context){
        if (context == null) {
            INTLLog.d("unregisterReceiver context is null");
            return;
        }
        if (!sIsRegister) {
            INTLLog.d("BroadcastReceiver unregistered");
            return;
        }
        try {
            // Both register and unregister go through the application context, so a receiver
            // registered through one context can be removed through another context from the same
            // app.
            context.getApplicationContext().unregisterReceiver(sReceiver);
            sIsRegister = false;
        } catch (Exception e) {
            INTLLog.e("BatteryListener unregisterReceiver: " + e.getMessage());
        }
    }
}
