/*
 * Runs the activity's daily check unless a last check date is stored and falls on the same day as
 * the current time.
 */
package com.cyraren.smart.main.activity;

import android.text.TextUtils;

import com.cyraren.smart.AccountStorage;
import com.netease.nim.uikit.common.util.sys.TimeUtil;

import java.util.Date;

class DailyCheckRunnable implements Runnable {

    final MainActivity activity;
    DailyCheckRunnable(MainActivity active) {
        activity = active;
    }

    @Override
    public void run() {
        String lastTime = AccountStorage.getLastCheckDate();
        //当天尚未执行过则现在执行
        if (TextUtils.isEmpty(lastTime) || !TimeUtil.isSameDay(TimeUtil.StrToDate(lastTime), new Date(TimeUtil.currentTimeMillis()))) {
            activity.runDailyCheck();
        }
    }
}
