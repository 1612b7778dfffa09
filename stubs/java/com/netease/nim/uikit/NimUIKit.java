// Stand-in for the NetEase UI kit's entry point (not served by any registry): starts Universal
// Image Loader, keeps the signed-in account and opens chat sessions with the IM stand-in.
package com.netease.nim.uikit;

import android.content.Context;

import com.netease.nimlib.sdk.NIMClient;
import com.netease.nimlib.sdk.msg.MsgService;
import com.netease.nimlib.sdk.msg.constant.SessionTypeEnum;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;

public class NimUIKit {
    private static String account;

    public static void init(Context context) {
        if (!ImageLoader.getInstance().isInited()) {
            ImageLoader.getInstance().init(ImageLoaderConfiguration.createDefault(context.getApplicationContext()));
        }
    }

    public static void setAccount(String account) {
        NimUIKit.account = account;
    }

    /**
     * Opens a one-to-one session, which then heads the recent contacts. This stand-in has no chat
     * screen of its own.
     */
    public static void startP2PSession(Context context, String account) {
        NIMClient.getService(MsgService.class).openSession(account, SessionTypeEnum.P2P);
    }
}
