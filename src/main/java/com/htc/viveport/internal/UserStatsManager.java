package com.htc.viveport.internal;

import android.content.Context;
import android.text.TextUtils;
import android.util.Log;

import com.htc.viveport.Api;
import com.htc.viveport.Api.StatusCallback;
import com.htc.viveport.UserStats.Locale;
import com.htc.viveport.UserStats.RankingItem;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * All state is static and shared by every caller: the downloaded stats and achievements, and the
 * last leaderboard page fetched.
 */
public class UserStatsManager {

    private static final String TAG = "UserStatsManager";

    private static final String STATS = "stats";
    private static final String ACHIEVEMENTS = "achievements";
    private static final String LEADERBOARD_NAME = "leaderboard_name";
    private static final String START = "start";
    private static final String END = "end";
    public static final String TIME_RANGE = "time_range";
    public static final String DATA_REQUEST_TYPE = "data_request_type";
    private static final String SCORE = "score";
    private static final String APPID = "app_id";

    private static final int MSG_USERSTATS_ISREADY = 200000;
    private static final int MSG_GET_LEADERBOARD = 200001;
    private static final int MSG_SET_LEADERBOARD = 200002;
    private static final int MSG_GET_STATS = 200003;
    private static final int MSG_SET_STATS = 200004;
    private static final int MSG_POST_ACH = 200005;

    /**
     * Return values of the achievement setters and of getAchievementUnlockTime. There an unknown
     * name yields 50007 rather than 0.
     */
    static final int GET_DATA_ERROR = 50007;
    static final int SUCCESS = 1;

    /**
     * Written only by GetLeaderboardCallback. rankingData stays null until a leaderboard reply
     * with inner status 0 arrives.
     */
    private static int displayType;
    private static int leaderboardCount;
    private static int sortType;
    static ArrayList<RankingItem> rankingData;

    /**
     * Stat values are kept as strings, both when downloaded and when set locally, and the getters
     * parse them. Every key in myStats has an entry in myStatsDirty, because every write shown
     * puts into both. uploadStats relies on this.
     */
    private static HashMap<String, String> myStats = new HashMap<>();
    private static HashMap<String, Achievement> myAchievement = new HashMap<>();
    private static HashMap<String, Boolean> myStatsDirty = new HashMap<>();

    /**
     * Maps the server's language keys to Locale. A key not listed maps to null, so its text is
     * stored under a null key that no Locale lookup matches.
     */
    private static final Map<String, Locale> myLangMap;
    static {
        Map<String, Locale> aMap = new HashMap<>();
        aMap.put("en_us", Locale.US);
        aMap.put("de_de", Locale.DE);
        aMap.put("ja_jp", Locale.JP);
        aMap.put("ko_kr", Locale.KR);
        aMap.put("ru_ru", Locale.RU);
        aMap.put("zh_cn", Locale.CN);
        aMap.put("zh_tw", Locale.TW);
        aMap.put("fr_fr", Locale.FR);
        myLangMap = Collections.unmodifiableMap(aMap);
    }

    /**
     * The callback receives the transport code and raw reply, with no unwrapping.
     */
    public static void isReady(Context ctx, StatusCallback callback) {
        JSONObject jsonObject = new JSONObject();
        try {
            jsonObject.put(APPID, Identity.getInstance().getAppId())
                    .put("component_name", "viveport_api_android")
                    .put("component_version", Api.version());
        } catch (JSONException e) {
            e.printStackTrace();
        }
        Message.create().setId(MSG_USERSTATS_ISREADY).setContent(jsonObject.toString()).setStatusCallback(callback).enqueue(ctx);
    }

    /**
     * Get the ranking data.
     *
     * @param ctx                Application or Activity.
     * @param callback           callback to handle the result.
     * @param leaderboard_name   leaderboard API info
     * @param start              the range of rank
     * @param end                the range of rank
     * @param time_range         the time range of the ranking
     * @param datarequest_type   the type of ranking data requested
     */
    public static void getLeaderboard(Context ctx, StatusCallback callback, String leaderboard_name, int start, int end, int time_range, int datarequest_type) {
        JSONObject jsonObject = new JSONObject();
        try {
            jsonObject.put(APPID, Identity.getInstance().getAppId())
                    .put(LEADERBOARD_NAME, leaderboard_name)
                    .put(START, start)
                    .put(END, end)
                    .put(TIME_RANGE, time_range)
                    .put(DATA_REQUEST_TYPE, datarequest_type)
                    .put("component_name", "viveport_api_android")
                    .put("component_version", Api.version());
        } catch (JSONException e) {
            e.printStackTrace();
        }

        // GetLeaderboardCallback updates the static ranking fields before calling callback, so the
        // getters below are current inside callback.
        Message.create().setId(MSG_GET_LEADERBOARD).setContent(jsonObject.toString()).setStatusCallback(new GetLeaderboardCallback(callback)).enqueue(ctx);
    }

    /**
     * Set ranking data.
     *
     * @param ctx                Application or Activity.
     * @param callback           callback to handle the result.
     * @param leaderboard_name   leaderboard API info
     * @param score              the score that player got.
     */
    public static void setLeaderboard(Context ctx, StatusCallback callback, String leaderboard_name, int score) {
        JSONObject jsonObject = new JSONObject();
        try {
            jsonObject.put(APPID, Identity.getInstance().getAppId())
                    .put(LEADERBOARD_NAME, leaderboard_name)
                    .put(SCORE, String.valueOf(score))
                    .put("component_name", "viveport_api_android")
                    .put("component_version", Api.version());
        } catch (JSONException e) {
            e.printStackTrace();
        }

        Message.create().setId(MSG_SET_LEADERBOARD).setContent(jsonObject.toString()).setStatusCallback(new SetLeaderboardCallback(callback)).enqueue(ctx);
    }

    /**
     * Get current ranking data.
     */
    public static RankingItem getLeaderboardScore(int index) {
        // Reads the last downloaded page. Before any successful getLeaderboard rankingData is null
        // and this throws NullPointerException. An index outside 0..getLeaderboardScoreCount()-1
        // throws IndexOutOfBoundsException.
        return rankingData.get(index);
    }

    public static int getLeaderboardSortType() {
        return sortType;
    }

    public static int getLeaderboardDisplayType() {
        return displayType;
    }

    public static int getLeaderboardScoreCount() {
        return leaderboardCount;
    }

    /**
     * Downloads latest stats from the server.
     *
     * @param ctx                Application or Activity.
     * @param callback           callback to handle the result.
     */
    public static void downloadStats(Context ctx, StatusCallback callback) {
        JSONObject jsonObject = new JSONObject();
        try {
            jsonObject.put(APPID, Identity.getInstance().getAppId())
                    .put("component_name", "viveport_api_android")
                    .put("component_version", Api.version());
        } catch (JSONException e) {
            e.printStackTrace();
        }

        // The reply replaces myStats and myStatsDirty entirely, discarding any local changes not
        // yet uploaded.
        Message.create().setId(MSG_GET_STATS).setContent(jsonObject.toString()).setStatusCallback(new GetStatsCallback(callback)).enqueue(ctx);

    }

    /**
     * Gets the stats value from the HashMap.
     *
     * @param api_name           the API name of stat.
     * @param defaultValue       default value if no stats value.
     * @return float             the value of specified stat.
     */
    public static float getStats(String api_name, float defaultValue) {
        if (myStats.containsKey(api_name))
            try {
                return Float.parseFloat(myStats.get(api_name));
            } catch (NumberFormatException e) {
                e.printStackTrace();
                return defaultValue;
            }
        else
            return defaultValue;

    }

    /**
     * Gets the stats value from the HashMap.
     *
     * @param api_name           The API name of stat.
     * @param defaultValue       The default value if no stats value.
     * @return                   The value of specified stat.
     */
    public static int getStats(String api_name, int defaultValue) {
        // Parses as float and truncates toward zero: "3.7" → 3, "-2.5" → -2. Values beyond int
        // range saturate to Integer.MAX_VALUE or MIN_VALUE.
        if (myStats.containsKey(api_name)) {
            float result;
            try {
                result = Float.parseFloat(myStats.get(api_name));
            } catch (NumberFormatException e) {
                e.printStackTrace();
                return defaultValue;
            }
            return (int)result;
        }
        else
            return defaultValue;

    }

    /**
     * Sets the stats value and put into HashMap.
     *
     * Use `uploadStats` to update the stats from HashMap to server.
     *
     * @param api_name           The API name of stat.
     * @param value              The new value of specified stat.
     *
     */
    public static void setStats(String api_name, int value) {
        if (myStats.containsKey(api_name)) {
            // The stored text may be a decimal string, e.g. "2.5" from the server or the float
            // setter, so it is compared numerically.
            double oldVal = Double.parseDouble(myStats.get(api_name));
            // The stat is marked dirty only when the value changes or the stat is new, so setting
            // an equal value does not cause an upload.
            if (oldVal != value) {
                myStats.put(api_name, String.valueOf(value));
                myStatsDirty.put(api_name, true);
            }
        } else {
            myStats.put(api_name, String.valueOf(value));
            myStatsDirty.put(api_name, true);
        }

    }

    /**
     * Sets the stats value and put into HashMap.
     *
     * Use `uploadStats` to update the stats from HashMap to server.
     *
     * @param api_name           The API name of stat.
     * @param value              The new value of specified stat.
     *
     */
    public static void setStats(String api_name, float value) {
        if (myStats.containsKey(api_name)) {
            float oldVal = Float.valueOf(myStats.get(api_name));

            // Compares numerically, so stored "3" equals 3.0f and is not marked dirty. A new value
            // is stored as String.valueOf(value), e.g. 3.5f → "3.5".
            if (oldVal != value) {
                myStats.put(api_name, String.valueOf(value));
                myStatsDirty.put(api_name, true);
            }
        } else {
            myStats.put(api_name, String.valueOf(value));
            myStatsDirty.put(api_name, true);
        }
    }

    /**
     * Uploads the stats from HashMap to server. Nothing is uploaded if there are no stats and no
     * achievements.
     *
     * @param ctx                Application or Activity.
     * @param callback           callback to handle the result.
     */
    public static void uploadStats(Context ctx, StatusCallback callback) {
        //If there are no stats and no achievements, report success without uploading.
        if (myStats.size() == 0 && myAchievement.size() == 0) {
            JSONObject jsonObject = new JSONObject();
            try {
                jsonObject.put("statusCode", 0);
                jsonObject.put("message", "stats is empty.");
            } catch (JSONException e) {
                e.printStackTrace();
            }
            callback.onResult(0, jsonObject.toString());
            return;
        }
        // update the stats if it's modified.
        JSONArray jsonStatsArray = new JSONArray();
        // Only stats flagged dirty are sent. A key with no myStatsDirty entry would fail the
        // Boolean unboxing here.
        for (Object key : myStats.keySet()) {
            if (myStatsDirty.get(key)) {
                try {
                    JSONObject obj = new JSONObject();
                    obj.put("stat", key);
                    obj.put("value", myStats.get(key));
                    jsonStatsArray.put(obj);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        }

        JSONArray jsonArray = new JSONArray();

        // Every known achievement is sent with its current unlock flag, changed or not.
        // achievedTimes is never sent.
        for (Object key : myAchievement.keySet()) {
            JSONObject obj = new JSONObject();
            try {
                obj.put("api_name", key);
                obj.put("unlock", myAchievement.get(key).isAchieved);
                jsonArray.put(obj);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        JSONObject jsonObject = new JSONObject();
        try {
            jsonObject.put(APPID, Identity.getInstance().getAppId());
            // Both arrays are embedded as JSON-encoded strings, not as nested arrays.
            jsonObject.put(STATS, jsonStatsArray.toString());
            jsonObject.put(ACHIEVEMENTS, jsonArray.toString());
            jsonObject.put("component_name", "viveport_api_android")
                .put("component_version", Api.version());
        } catch (JSONException e) {
            e.printStackTrace();
        }
        // Dirty flags are not reset after upload; only downloadStats clears them.
        Message.create().setId(MSG_SET_STATS).setContent(jsonObject.toString()).setStatusCallback(new UploadStatsCallback(callback)).enqueue(ctx);

    }

    /**
     * Gets the unlock state of an achievement.
     *
     * @param api_name           the API name of stat.
     * @return                   If `true` indicates that you already achieved the goal.
     */
    public static boolean getAchievement(String api_name) {
        if (myAchievement.containsKey(api_name)) {
            return myAchievement.get(api_name).isAchieved;
        } else {
            return false;
        }
    }

    /**
     * Use `uploadStats` to update the achievement from HashMap to server.
     *
     * @param api_name           the API name of stat.
     * @return                   1 on success, 50007 if the achievement is unknown.
     */
    public static int setAchievement(String api_name) {
        if (myAchievement.containsKey(api_name)) {
            // Changes only the local copy until uploadStats. An unknown name is not created.
            myAchievement.get(api_name).isAchieved = true;
            return SUCCESS;
        } else {
            return GET_DATA_ERROR;
        }
    }

    /**
     * Use `uploadStats` to update the achievement from HashMap to server.
     *
     * @param api_name           the API name of stat.
     * @return                   1 on success, 50007 if the achievement is unknown.
     */
    public static int clearAchievement(String api_name) {
        if (myAchievement.containsKey(api_name)) {
            // achievedTimes is reset only locally, because uploadStats sends just the unlock flag.
            myAchievement.get(api_name).isAchieved = false;
            myAchievement.get(api_name).achievedTimes = 0;
            return SUCCESS;
        } else {
            return GET_DATA_ERROR;
        }
    }

    /**
     * Gets the times the achievement was unlocked.
     *
     * @param api_name           the API name of stat.
     * @return                   How many times you unlock the Achievement.
     */
    public static int getAchievementUnlockTime(String api_name) {
        if (myAchievement.containsKey(api_name)) {
            return myAchievement.get(api_name).achievedTimes;
        } else {
            return GET_DATA_ERROR;
        }
    }

    /**
     * Gets the Achievement's name for display.
     *
     * @param api_name           the API name of stat.
     * @return                   The displayed achievement's name.
     */
    public static String getAchievementName(String api_name, Locale system_language) {
        Locale fallback_lang = Locale.US;
        // An unknown api_name gives "". A locale with no entry falls back to US, and if US is also
        // missing the result is null.
        if (!myAchievement.containsKey(api_name)) return "";

        if (!myAchievement.get(api_name).displayNames.containsKey(system_language))
            system_language = fallback_lang;
        return myAchievement.get(api_name).displayNames.get(system_language);
    }

    /**
     * Gets the Achievement's description for display.
     *
     * @param api_name           the API name of stat.
     * @return                   The description of the achievement.
     */
    public static String getAchievementDescription(String api_name, Locale system_language) {
        Locale fallback_lang = Locale.US;
        if (!myAchievement.containsKey(api_name)) return "";

        Achievement achievement = myAchievement.get(api_name);
        // No descriptions at all gives "" rather than null.
        if (achievement.descriptions.size() == 0) return "";

        if (!achievement.descriptions.containsKey(system_language))
            system_language = fallback_lang;
        return achievement.descriptions.get(system_language);
    }

    /**
     * Gets the Achievement's icon address for download the displayed icon.
     *
     * @param api_name           the API name of stat.
     * @return                   The icon address of this achievement.
     */
    public static String getAchievementIcon(String api_name) {
        if (!myAchievement.containsKey(api_name)) return "";

        Achievement achievement = myAchievement.get(api_name);
        // Follows the local unlock state, so the icon changes right after setAchievement, before
        // any upload.
        return achievement.isAchieved ? achievement.achievedIcon : achievement.unachievedIcon;
    }

    /**
     * A transport code of 0 is replaced by the body's "statusCode". An unparsable body is reported
     * as 50012 with "e:" plus the parser message. A non-zero transport code is forwarded unchanged
     * with the raw result.
     */
    private static class UploadStatsCallback implements StatusCallback {
        private int mStatusCode = -1;
        private String mResult = "";
        private StatusCallback mCallback;

        UploadStatsCallback(StatusCallback callback) {
            this.mCallback = callback;
        }

        @Override
        public void onResult(int code, String result) {
            Log.d(TAG, "UploadStatsCallback statusCode:" + code +", result:" + result);
            mStatusCode = code;
            if (code == 0) {
                try {
                    JSONObject jsonObject = new JSONObject(result);
                    mStatusCode = jsonObject.getInt("statusCode");
                } catch (JSONException e) {
                    e.printStackTrace();
                    mCallback.onResult(50012, "e:" + e.getMessage());
                    return;
                }
            }
            mCallback.onResult(mStatusCode, result);
        }

        int getStatusCode() {
            return mStatusCode;
        }

        String getResult() {
            return mResult;
        }
    }

    private static class GetStatsCallback implements StatusCallback {

        private Api.StatusCallback mCallback;
        private int mStatusCode = -1;
        private String mResult = "";

        GetStatsCallback(StatusCallback callback) {
            this.mCallback = callback;
        }

        @Override
        public void onResult(int code, String result) {
            Log.d(TAG, "GetStatsCallback statusCode:" + code +", result:" + result);
            mStatusCode = -1;
            // Stats are cleared before the code is checked, so a failed download leaves no stats
            // and the getters return their defaults. myAchievement is not cleared; entries are
            // only added or replaced by api_name.
            myStats.clear();
            myStatsDirty.clear();
            if (code == 0) {
                try {
                    JSONObject jsonObject = new JSONObject(result);
                    mStatusCode = jsonObject.getInt("statusCode");
                    if (mStatusCode >= 0) {
                        String messageStr = jsonObject.getString("message");
                        // When "message" is empty, the callback receives "" as the result.
                        if(!TextUtils.isEmpty(messageStr)){
                            JSONObject message = new JSONObject(messageStr);
                            if (message.has("stats")) { // stats
                                // A missing level on the path stats → success → stats throws and
                                // ends parsing with 50009. Stats stored before that point stay.
                                JSONArray statsArray = message.getJSONObject("stats").getJSONObject("success").getJSONArray("stats");
                                for (int i = 0; i < statsArray.length(); i++) {
                                    Log.d(TAG, "stat name:" + statsArray.getJSONObject(i).getString("stat"));
                                    Log.d(TAG, "stat value:" + statsArray.getJSONObject(i).getString("value"));
                                    myStats.put(statsArray.getJSONObject(i).getString("stat"), statsArray.getJSONObject(i).getString("value"));
                                    // Downloaded values start clean, so they are not re-uploaded
                                    // unless changed.
                                    myStatsDirty.put(statsArray.getJSONObject(i).getString("stat"), false);
                                }
                            }
                            if (message.has("achievement")) { // achievement
                                JSONArray achievementArray = message.getJSONObject("achievement").getJSONArray("achievements");
                                for (int i = 0; i < achievementArray.length(); i++) {
                                    myAchievement.put(achievementArray.getJSONObject(i).getString("api_name"), new Achievement(achievementArray.getJSONObject(i)));
                                }
                            }
                        }
                        else {
                            result = jsonObject.getString("message");
                        }
                    } else {
                        result = jsonObject.getString("message");
                    }

                } catch (JSONException e) {
                    e.printStackTrace();
                    // Any parse failure, including one from the Achievement constructor, is
                    // reported as 50009 with "e:" plus the message. Data parsed before the failure
                    // is kept.
                    mStatusCode = 50009;
                    result = "e:" + e.getMessage();
                }
            }
            mCallback.onResult(mStatusCode, result);
        }

        int getStatusCode() {
            return mStatusCode;
        }

        String getResult() {
            return mResult;
        }
    }

    private static class SetLeaderboardCallback implements StatusCallback {

        private Api.StatusCallback mCallback;
        private int mStatusCode = -1;
        private String mResult = "";

        SetLeaderboardCallback(StatusCallback callback) {
            this.mCallback = callback;
        }

        @Override
        public void onResult(int code, String result) {
            // Forwards the raw reply. If the body can't be parsed, the transport code 0 is kept.
            mStatusCode = code;
            if (code == 0) {
                try {
                    JSONObject jsonObject = new JSONObject(result);
                    mStatusCode = jsonObject.getInt("statusCode");
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
            if (mCallback != null) {
                mCallback.onResult(mStatusCode, result);
            }
        }

        int getStatusCode() {
            return mStatusCode;
        }

        String getResult() {
            return mResult;
        }
    }

    private static class GetLeaderboardCallback implements StatusCallback {

        private Api.StatusCallback mCallback;
        private int mStatusCode = -1;
        private String mResult = "";

        GetLeaderboardCallback(StatusCallback callback) {
            this.mCallback = callback;
        }

        @Override
        public void onResult(int code, String result) {
            mStatusCode = code;
            if (code == 0) {
                try {
                    JSONObject jsonObject = new JSONObject(result);
                    mStatusCode = jsonObject.getInt("statusCode");
                    // Only on inner status 0 is the ranking list replaced by a new one. Otherwise
                    // the previous page and meta values stay.
                    if (mStatusCode == 0) {
                        String messageStr = jsonObject.getString("message");
                        jsonObject = new JSONObject(messageStr);
                        JSONArray rankingArray = jsonObject.getJSONArray("ranking");
                        JSONObject metaObj = jsonObject.getJSONObject("meta");
                        sortType = metaObj.getInt("sort_type");
                        displayType = metaObj.getInt("data_type");
                        leaderboardCount = rankingArray.length();
                        rankingData = new ArrayList<>();

                        for (int i=0;  i<rankingArray.length();i++) {
                            RankingItem item = new RankingItem();
                            item.uid = rankingArray.getJSONObject(i).getString("uid");
                            item.name = rankingArray.getJSONObject(i).getString("name");
                            item.score = rankingArray.getJSONObject(i).getInt("value");
                            item.rank = rankingArray.getJSONObject(i).getInt("rank");
                            rankingData.add(item);
                        }
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
            if (mCallback != null) {
                mCallback.onResult(mStatusCode, result);
            }
        }

        int getStatusCode() {
            return mStatusCode;
        }

        String getResult() {
            return mResult;
        }
    }


    /**
     * Built from a server achievement object. A missing required field throws JSONException, which
     * GetStatsCallback turns into 50009.
     */
    private static class Achievement {
        String achievementId;
        String apiName;
        Boolean isAchieved;
        int achievedTimes;
        String achievedIcon;
        String unachievedIcon;
        HashMap<Locale,String> displayNames = new HashMap<Locale,String>();
        HashMap<Locale,String> descriptions = new HashMap<Locale,String>();

        public Achievement(String achievementId, String apiname, Boolean isAchieved, int achievedTimes, String achievedIcon, String unachievedIcon) {
            this.achievementId = achievementId;
            this.apiName= apiname;
            this.isAchieved = isAchieved;
            this.achievedTimes = achievedTimes;
            this.achievedIcon = achievedIcon;
            this.unachievedIcon = unachievedIcon;
        }

        public Achievement(JSONObject obj) throws JSONException {
            achievementId = obj.getString("achievement_id");
            apiName = obj.getString("api_name");
            isAchieved = obj.getBoolean("is_achieved");
            achievedTimes = obj.getInt("achieved_times");
            achievedIcon = obj.getString("achieved_icon");
            unachievedIcon = obj.getString("unachieved_icon");

            if(obj.has("display_name")) {
                // "display_name" holds a JSON object encoded as a string, keyed by language codes
                // like "en_us". Unlike "description", a malformed value here throws and aborts the
                // whole download parse.
                JSONObject displayNamesJSON = new JSONObject(obj.getString("display_name"));
                for(Iterator<String> iter = displayNamesJSON.keys();iter.hasNext();) {
                    String lang = iter.next();
                    displayNames.put(myLangMap.get(lang), displayNamesJSON.getString(lang));
                }
            }
            if(obj.has("description")) {
                // A description that fails to parse is skipped, and descriptions may be left
                // partly filled.
                try{
                    JSONObject descriptionsJSON = new JSONObject(obj.getString("description"));
                    for(Iterator<String> iter = descriptionsJSON.keys();iter.hasNext();) {
                        String lang = iter.next();
                        descriptions.put(myLangMap.get(lang), descriptionsJSON.getString(lang));
                    }
                }
                catch(JSONException e){
                    // an unreadable description is ignored
                }
            }
        }
    }
}
