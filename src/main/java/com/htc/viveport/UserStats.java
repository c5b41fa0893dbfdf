package com.htc.viveport;

public class UserStats {

    /**
     * Languages of the achievements' display names and descriptions.
     */
    public enum Locale {
        US,
        DE,
        JP,
        KR,
        RU,
        CN,
        TW,
        FR
    }

    /**
     * One entry of a downloaded leaderboard page.
     */
    public static class RankingItem {
        /**
         * These are plain fields without checks. A new item holds nulls and zeros.
         */
        public String uid;
        public String name;
        public int score;
        public int rank;
    }
}
