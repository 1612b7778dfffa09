/*
 * Fans out connectivity-change broadcasts to registered listeners. Callers register a
 * NetChangeListener through the static addListener. Each onReceive whose action matches the
 * connectivity action then calls onNetChange on every listener, in the order they were added. The
 * list is static, so all receiver instances share it, and a listener stays registered until
 * removeListener is called.
 */
package com.cyraren.smart.common.network;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import java.util.ArrayList;
import java.util.Iterator;

/**
 * 用户网络连接改变接收广播
 */
public class NetBroadcastReceiver extends BroadcastReceiver {
    /**
     * Duplicates are kept, so a listener added twice is notified twice per broadcast.
     */
    private static ArrayList listeners = new ArrayList();
    private static String connectivityAction = "android.net.conn.CONNECTIVITY_CHANGE";

    public NetBroadcastReceiver() {
    }

    public static void addListener(NetBroadcastReceiver.NetChangeListener listener) {
        if (listener != null) {
            listeners.add(listener);
        }
    }

    public static void removeListener(NetBroadcastReceiver.NetChangeListener listener) {
        if (listener != null) {
            listeners.remove(listener);
        }
    }

    @Override
    public void onReceive(final Context context, Intent intent) {
        if (intent.getAction().equals(connectivityAction)) {
            if (listeners.size() > 0){
                Iterator iterator = listeners.iterator();
                while (iterator.hasNext()) {
                    NetBroadcastReceiver.NetChangeListener listener = (NetBroadcastReceiver.NetChangeListener) iterator.next();
                    listener.onNetChange();
                }
            }
        }
    }

    public interface NetChangeListener {
        void onNetChange();
    }
}
