/*
 * Sets the network info of the shadowed ConnectivityManager for Wi-Fi and mobile and checks the
 * number NetworkTypeUtils.getNetworkType returns. The expected result is 1 while Wi-Fi is
 * connected, 2 with only mobile connected, and 0 with neither connected.
 */
package com.cyraren.smart.common.network;

import static org.junit.Assert.assertEquals;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNetworkInfo;

import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class NetworkTypeUtilsTest {

    /**
     * Replaces the info for one network type and leaves the other as it was set before, so each
     * step below changes a single network; the detailed state follows the plain state, and the
     * network is marked available.
     */
    private void setState(int type, NetworkInfo.State state) {
        Context context = RuntimeEnvironment.getApplication();
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        shadowOf(cm).setNetworkInfo(type, ShadowNetworkInfo.newInstance(
                state == NetworkInfo.State.CONNECTED ? NetworkInfo.DetailedState.CONNECTED : NetworkInfo.DetailedState.DISCONNECTED,
                type, 0, true, state));
    }

    @Test
    public void wifiWinsOverMobileAndDisconnectedGivesZero() {
        Context context = RuntimeEnvironment.getApplication();
        setState(ConnectivityManager.TYPE_WIFI, NetworkInfo.State.CONNECTED);
        setState(ConnectivityManager.TYPE_MOBILE, NetworkInfo.State.CONNECTED);
        assertEquals(1, NetworkTypeUtils.getNetworkType(context));

        setState(ConnectivityManager.TYPE_WIFI, NetworkInfo.State.DISCONNECTED);
        assertEquals(2, NetworkTypeUtils.getNetworkType(context));

        setState(ConnectivityManager.TYPE_MOBILE, NetworkInfo.State.DISCONNECTED);
        assertEquals(0, NetworkTypeUtils.getNetworkType(context));
    }

    @Test
    public void wifiOnlyDeviceWithWifiDownGivesZero() {
        Context context = RuntimeEnvironment.getApplication();
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        // With no mobile info at all and Wi-Fi down, the expected result is still 0.
        shadowOf(cm).setNetworkInfo(ConnectivityManager.TYPE_MOBILE, null);
        setState(ConnectivityManager.TYPE_WIFI, NetworkInfo.State.DISCONNECTED);
        assertEquals(0, NetworkTypeUtils.getNetworkType(context));
    }
}
