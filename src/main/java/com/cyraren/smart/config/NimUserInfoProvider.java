/*
 * Supplies names, avatars and icons to the messaging SDK for UI and notification display, read
 * from the UI kit's in-memory user and team caches. On a cache miss it returns null at once and
 * only starts a remote fetch, so the data shows up on a later call.
 */
package com.cyraren.smart.config;

import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.text.TextUtils;

import com.cyraren.smart.R;
import com.netease.nim.uikit.ImageLoaderKit;
import com.netease.nim.uikit.cache.NimUserInfoCache;
import com.netease.nim.uikit.cache.TeamDataCache;
import com.netease.nimlib.sdk.msg.constant.SessionTypeEnum;
import com.netease.nimlib.sdk.uinfo.UserInfoProvider;
import com.netease.nimlib.sdk.uinfo.model.NimUserInfo;

/**
 * 负责提供用户信息
 * 做UI/通知栏提醒的时候要用。
 * 可以从本地内存缓存，或者读取网易云信的定时同步缓存。
 */
class NimUserInfoProvider implements UserInfoProvider{

    /**
     * Used only to reach resources for the team icon.
     */
    final AppContext appContext;

    NimUserInfoProvider(AppContext appContext) {
        this.appContext = appContext;
    }

    /**
     * 拿用户的信息，从应用层
     * @param account
     * @return
     */
    @Override
    public UserInfo getUserInfo(String account) {
        NimUserInfo user = NimUserInfoCache.getInstance().getUserInfo(account);
        // The fetch gets a null callback and is not awaited; this call still returns null, and
        // getAvatarForMessageNotifier then returns null as well.
        if (user == null) {
            NimUserInfoCache.getInstance().getUserInfoFromRemote(account,null);
        }
        return user;
    }

    /**
     * 拿用户名称
     * @param sessionId
     * @param account
     * @param sessionType
     * @return
     */
    @Override
    public String getDisplayNameForMessageNotifier(String account, String sessionId, SessionTypeEnum sessionType) {
        String nickname = null;
        // Single-chat senders use their alias; team senders prefer their team nickname and fall
        // back to the alias. Any other session type leaves nickname null.
        if (sessionType == SessionTypeEnum.P2P) {
            nickname = NimUserInfoCache.getInstance().getAlias(account);
        } else if (sessionType == SessionTypeEnum.Team) {
            nickname = TeamDataCache.getInstance().getTeamNick(sessionId, account);
            if (TextUtils.isEmpty(nickname)) {
                nickname = NimUserInfoCache.getInstance().getAlias(account);
            }
        }
        // An empty name is turned into null, so the notifier never receives "".
        if (!TextUtils.isEmpty(nickname)) {
            return nickname;
        }
        return null;
    }

    /**
     * 拿用户头像信息
     * @param account
     * @return
     */
    @Override
    public Bitmap getAvatarForMessageNotifier(String account) {
        UserInfo user = getUserInfo(account);
        // The default avatar dimension resource is used for both width and height; a user without
        // an avatar URL gets null.
        return (user != null && !TextUtils.isEmpty(user.getAvatar())) ? ImageLoaderKit.getBitmapFromCache(user.getAvatar(),
                R.dimen.avatar_size_default, R.dimen.avatar_size_default) : null;
    }

    /**
     * 默认头像ID
     * @return
     */
    @Override
    public int getDefaultIconResId() {
        return R.drawable.joy_default_head;
    }

    /**
     * 拿群组的图片
     * @param tid
     * @return
     */
    @Override
    public Bitmap getTeamIcon(String tid) {
        Drawable drawable = appContext.getResources().getDrawable(R.drawable.nim_avatar_group);
        // Only a bitmap-backed drawable can yield a Bitmap; any other drawable type gives null.
        if (drawable instanceof BitmapDrawable) {
            return ((BitmapDrawable) drawable).getBitmap();
        }
        return null;
    }
}
