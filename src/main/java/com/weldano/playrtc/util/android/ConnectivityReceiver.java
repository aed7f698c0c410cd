/*
 * Receives system connectivity-change broadcasts and reports each one to a listener as a network
 * type plus availability and connection flags. It also offers stateless static checks for Wi-Fi,
 * mobile and 4G connection and for the operator name. A caller registers with a context, gets
 * callbacks through onReceive, then unregisters. The registered flag keeps unregister from calling
 * the system without a prior register.
 */
package com.weldano.playrtc.util.android;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.telephony.TelephonyManager;

public final class ConnectivityReceiver extends BroadcastReceiver {
    private ConnectivityListener listener = null;
    private Intent stickyIntent = null;
    private boolean registered = false;

    /**
     * Availability and connection are reported only for Wi-Fi or mobile types; for any other
     * active type both flags stay false.
     */
    public interface ConnectivityListener {
        void onConnectivityChanged(int networkType, boolean isAvailable, boolean isConnected);
    }

    public ConnectivityReceiver(final ConnectivityListener listener) {
        this.listener = listener;
    }

    public final void register(final Context context) {
        final IntentFilter intentFilter = new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION);
        // registerReceiver returns the last sticky connectivity broadcast, or null, so registration
        // is marked apart from it.
        stickyIntent = context.registerReceiver(this, intentFilter);
        registered = true;
    }

    public final void unregister(final Context context) {
        // The receiver is unregistered only after register; the mark is cleared, so a repeated call
        // does nothing.
        if (registered) {
            context.unregisterReceiver(this);
        }
        // Both fields are reset even when nothing was registered, leaving the receiver ready for a
        // fresh register.
        registered = false;
        stickyIntent = null;
    }

    @Override
    public final void onReceive(Context context, Intent intent) {
        // Any other action is ignored and no callback fires.
        if (intent.getAction().equals(ConnectivityManager.CONNECTIVITY_ACTION)) {
            NetworkInfo networkInfo = ((ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE)).getActiveNetworkInfo();

            // 2 is reported when there is no active network
            int networkType = 2;
            boolean isAvailable = false;
            boolean isConnected = false;

            // With no active network the listener is still called, with both flags false.
            if (networkInfo != null) {
                networkType = networkInfo.getType();

                if ((networkType == ConnectivityManager.TYPE_WIFI) || (networkType == ConnectivityManager.TYPE_MOBILE)) {
                    isAvailable = networkInfo.isAvailable();
                    isConnected = networkInfo.isConnected();
                }
            }

            if (listener != null) {
                listener.onConnectivityChanged(networkType, isAvailable, isConnected);
            }
        }
    }

    /**
     * False both when the system has no entry for that network type and when the entry is not
     * connected.
     */
    public static boolean isWifiConnected(final Context context) {
        NetworkInfo wifiInfo = getConnectivityManager(context).getNetworkInfo(ConnectivityManager.TYPE_WIFI);
        return (wifiInfo == null ? false : wifiInfo.isConnected());
    }

    public static boolean isMobileConnected(final Context context) {
        NetworkInfo mobileInfo = getConnectivityManager(context).getNetworkInfo(ConnectivityManager.TYPE_MOBILE);
        return (mobileInfo != null ? mobileInfo.isConnected() : false);
    }

    /**
     * A WiMAX entry, when present, decides the result alone by its connection state, so the mobile
     * network is checked only when no WiMAX entry exists.
     */
    public static boolean isFourGConnected(final Context context) {
        boolean isFourGConnected = false;

        ConnectivityManager connectivityManager = getConnectivityManager(context);
        NetworkInfo networkInfo = connectivityManager.getNetworkInfo(ConnectivityManager.TYPE_WIMAX);

        if (networkInfo != null) {
            isFourGConnected = networkInfo.isConnected();
        } else {
            networkInfo = connectivityManager.getNetworkInfo(ConnectivityManager.TYPE_MOBILE);

            // The mobile fallback needs an LTE subtype on a connected network.
            if ((networkInfo != null) && networkInfo.isConnected() && (networkInfo.getSubtype() == TelephonyManager.NETWORK_TYPE_LTE)) {
                isFourGConnected = true;
            }
        }

        return isFourGConnected;
    }

    /**
     * Returns an empty string when the telephony service is unavailable. Otherwise it maps some
     * operator names to fixed short labels and returns other names unchanged.
     */
    public static String getCarrierName(Context context) {
        String carrierName = "";

        TelephonyManager telephonyManager = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);

        if (telephonyManager != null) {
            String nameOfCarrier = telephonyManager.getNetworkOperatorName();

            // Checks run in order and the first match wins. Two exact names share one label, and
            // any name matched by the regular expression gets another.
            if (nameOfCarrier.equals("WeldaNo")) {
                carrierName = "SKT";
            } else if ((nameOfCarrier.equals("KT")) || (nameOfCarrier.equals("olleh"))) {
                carrierName = "KT";
            } else if (nameOfCarrier.matches(".*LG.*")) {
                carrierName = "LG";
            } else if (nameOfCarrier != null) {
                carrierName = nameOfCarrier;
            }
        }

        return carrierName;
    }

    private static ConnectivityManager getConnectivityManager(final Context context) {
        return (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
    }
}
