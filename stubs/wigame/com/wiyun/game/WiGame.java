/*
 * Stand-in for the WiYun game service SDK (achievements and leaderboards). The SDK itself is not
 * rebuilt here: this keeps only the two calls DownloadService and MediaPlayerService make, and
 * records what they are given in memory (for tests) and in the log.
 */
package com.wiyun.game;

import android.util.Log;

import java.util.ArrayList;
import java.util.List;

public class WiGame {
    private static final String TAG = "WiGame";

    /** Achievement ids in the order they were unlocked. */
    public static final List<String> sUnlockedAchievements = new ArrayList<String>();

    /** Submitted scores in the order they were submitted. */
    public static final List<Score> sSubmittedScores = new ArrayList<Score>();

    public static class Score {
        public final String leaderboardId;
        public final int score;
        public final byte[] extra;
        public final boolean flag;

        Score(String leaderboardId, int score, byte[] extra, boolean flag) {
            this.leaderboardId = leaderboardId;
            this.score = score;
            this.extra = extra;
            this.flag = flag;
        }
    }

    public static synchronized void unlockAchievement(String achievementId) {
        sUnlockedAchievements.add(achievementId);
        Log.i(TAG, "unlockAchievement " + achievementId);
    }

    public static synchronized void submitScore(String leaderboardId, int score, byte[] extra, boolean flag) {
        sSubmittedScores.add(new Score(leaderboardId, score, extra, flag));
        Log.i(TAG, "submitScore " + leaderboardId + " " + score + " " + flag);
    }
}
