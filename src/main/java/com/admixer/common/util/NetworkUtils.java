/*
 * Reports whether the device has a connected active network. It returns false in three cases:
 * ConnectivityManager is missing, getActiveNetworkInfo throws (logged as a missing
 * ACCESS_NETWORK_STATE permission), or there is no active network. Otherwise it returns
 * NetworkInfo.isConnected().
 */
package com.admixer.common.util;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.admixer.common.Logger;

public class NetworkUtils {

    public static boolean isNetworkConnected(Context context) {

        ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);

        if (manager == null) {
            Logger.writeLog(Logger.LogLevel.Error, "ConnectivityManager Not Provieded");

            return false;
        }

        NetworkInfo info = null;

        try {
            info = manager.getActiveNetworkInfo();
        } catch (Exception e) {
            Logger.writeLog(Logger.LogLevel.Error, "Need android.permission.ACCESS_NETWORK_STATE Permission");
        }

        if (info == null) {
            return false;
        }

        return info.isConnected();
    }

}
