/*
 * Finds the current process's name by scanning ActivityManager's running process list for the
 * entry whose pid equals this process's pid.
 */
package com.cyraren.smart.common.system;

import android.app.ActivityManager;
import android.content.Context;
import android.os.Process;
import android.text.TextUtils;

import java.util.List;

/**
 * 获取当前进程名
 */
public class ProcessUtils {

    public static final String getProcessName(Context context) {
        ActivityManager am = ((ActivityManager)context.getSystemService(Context.ACTIVITY_SERVICE));

        List<ActivityManager.RunningAppProcessInfo> processInfoList = null;
        String processName = null;
        // 一直重试，直到找到当前进程名
        while (true) {
            processInfoList = am.getRunningAppProcesses();
            if (processInfoList != null)
            for (ActivityManager.RunningAppProcessInfo processInfo : processInfoList) {
                if (processInfo.pid == Process.myPid()) {
                    processName = processInfo.processName;
                    break;
                }
            }
            if (!TextUtils.isEmpty(processName)) {
                return processName;
            }
            try {
                Thread.sleep(100);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }
    }
}
