// Stand-in for the NetEase UI kit's team cache (not served by any registry). The IM stand-in has
// no teams, so no one has a team nickname.
package com.netease.nim.uikit.cache;

public class TeamDataCache {
    private static final TeamDataCache instance = new TeamDataCache();

    public static TeamDataCache getInstance() {
        return instance;
    }

    public String getTeamNick(String tid, String account) {
        return null;
    }
}
