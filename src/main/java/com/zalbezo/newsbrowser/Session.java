/*
 * Keeps app state in one private SharedPreferences file. The state covers a first-open flag, a
 * menu-hint counter, a version string, an int counter, a JSON array of read news, and page bodies
 * cached by URL next to a matching "url###date" timestamp. getFromCache decides between the stored
 * body and a fresh fetch through getContent, which makes a blocking OkHttp call on a shared client
 * built on first use. increaseNewsReadCount and getFavoriteList share the same JSON array, and the
 * first rewrites it whole on each call. Every write here uses commit(), and clearSavedSession
 * wipes all these keys together.
 */
package com.zalbezo.newsbrowser;

import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;
import android.util.Log;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Session {

    /**
     * Name of the preferences file that every accessor opens; the other constants are keys inside
     * it.
     */
    private static final String KEY = "news-browser-session";
    private static final String VERSION = "version";
    private static final String APP_MENU_OPENED_COUNT = "appMenuOpenCount";
    private static final String COUNTER = "counter";
    private static final String APP_FIRST_OPEN = "firstopen";
    private static final String APP_NEWS_FAVORITE = "appNewsFavorite";


    /**
     * commit() writes synchronously on the calling thread and returns whether the write succeeded.
     */
    private static boolean save(Context context, String text, String key) {
        SharedPreferences.Editor editor = context.getSharedPreferences(KEY, Context.MODE_PRIVATE).edit();
        editor.putString(key, text);
        return editor.commit();
    }

    private static String getString(Context context, String key) {
        SharedPreferences prefs = context.getSharedPreferences(KEY, Context.MODE_PRIVATE);
        return prefs.getString(key, null);
    }

    private static boolean saveLong(Context context, long value, String key) {
        SharedPreferences.Editor editor = context.getSharedPreferences(KEY, Context.MODE_PRIVATE).edit();
        editor.putLong(key, value);
        return editor.commit();
    }

    /**
     * A missing key reads as 0, so callers treat 0 as never set.
     */
    private static long getLong(Context context, String key) {
        SharedPreferences prefs = context.getSharedPreferences(KEY, Context.MODE_PRIVATE);
        return prefs.getLong(key, 0);
    }


    /**
     * Returns true only on the first call after install or after clearSavedSession, because it
     * stores 1 before returning; later calls read 1 and return false.
     */
    public static boolean isFirstOpen(Context context)
    {
        long save = getLong(context, APP_FIRST_OPEN);
        if(save > 0)
        {
            return false;
        }
        saveLong(context, 1, APP_FIRST_OPEN);
        return true;
    }

    /**
     * Counts calls in the stored value and returns true once it exceeds 3. The first four calls
     * read 0, 1, 2 and 3, store 1 to 4 and return false; the fifth and later calls return true
     * without writing.
     */
    public static boolean isUserLearnedMenu(Context context)
    {

        long menuCount = getLong(context, APP_MENU_OPENED_COUNT);

        if(menuCount > 3)
        {
            return true;
        }

        saveLong(context, ++menuCount, APP_MENU_OPENED_COUNT);
        return false;
    }

    /**
     * Returns the body for url. It refetches when forceRefresh is set, when the stored timestamp
     * is more than 6 whole hours old, or when the stored body is empty or missing. A null url
     * returns null without touching storage.
     */
    public static String getFromCache(Context context, String url, boolean forceRefresh) {

        if (url == null) {
            return null;
        }
        boolean isNeedRefresh = true;
        long now = System.currentTimeMillis();

        if (!forceRefresh) {
            long lastRefreshDate = getLong(context, url + "###date");
            // Integer division truncates to whole hours, so an age of 6h59m gives diff 6 and the
            // cache is still used. A missing timestamp reads as 0, which makes diff huge and
            // forces a fetch.
            long diff = (now - lastRefreshDate) / (1000 * 60 * 60);
            isNeedRefresh = diff > 6;
        }


        if (isNeedRefresh) {
            String text = getFromServer(url);
            // The timestamp is saved even when the fetch returned null. A call within the next 6
            // hours then finds an empty body and refetches through the branch below.
            save(context, text, url);
            saveLong(context, now, url + "###date");
            return text;
        } else {
            String text = getString(context, url);
            // Inside this branch isNeedRefresh is false, so the empty-text test alone decides
            // whether to refetch.
            if (!isNeedRefresh && TextUtils.isEmpty(text)) {
                text = getFromServer(url);
                save(context, text, url);
                saveLong(context, now, url + "###date");
                return text;
            }
            return text;
        }

    }

    /**
     * Goes straight to the network with no caching and blocks the calling thread.
     */
    public static String getFromServer(String url) {
        return getContent(url);
    }

    public static void clearSavedSession(Context context) {
        SharedPreferences.Editor editor = context.getSharedPreferences(KEY, Context.MODE_PRIVATE).edit();
        editor.clear();
        editor.commit();
    }

    public static boolean setVersion(String version, Context context) {
        SharedPreferences.Editor editor = context.getSharedPreferences(KEY, Context.MODE_PRIVATE).edit();
        editor.putString(VERSION, version);
        return editor.commit();
    }

    public static String getVersion(Context context) {
        SharedPreferences prefs = context.getSharedPreferences(KEY, Context.MODE_PRIVATE);
        String restoredText = prefs.getString(VERSION, null);
        return restoredText == null ? "" : restoredText;
    }

    /**
     * Reads the current value before writing, so an unset counter becomes 1 and a stored 4 becomes
     * 5.
     */
    public static void incCounter(Context context) {

        SharedPreferences.Editor editor = context.getSharedPreferences(KEY, Context.MODE_PRIVATE).edit();
        int count = getCounter(context);
        editor.putInt(COUNTER, ++count);
        editor.commit();
    }

    public static void setCounter(Context context, int val) {

        SharedPreferences.Editor editor = context.getSharedPreferences(KEY, Context.MODE_PRIVATE).edit();
        editor.putInt(COUNTER, val);
        editor.commit();
    }

    public static int getCounter(Context context) {
        SharedPreferences prefs = context.getSharedPreferences(KEY, Context.MODE_PRIVATE);
        return prefs.getInt(COUNTER, 0);
    }

    /**
     * Keeps one entry per link in the stored JSON array and raises its readCount by one. A link
     * not yet present is appended with its count incremented. If the stored string is not valid
     * JSON, the method returns without saving anything.
     */
    public static void increaseNewsReadCount(Context context, News news) {

        String jsonString = getString(context, APP_NEWS_FAVORITE);

        if (jsonString == null) {

            try {

                JSONArray arr = new JSONArray();
                // The caller's object is changed before it is serialised, so its readCount shows
                // the increment as well.
                news.readCount++;
                JSONObject jsonObject = news.toJson();
                arr.put(jsonObject);
                save(context, arr.toString(), APP_NEWS_FAVORITE);

            } catch (JSONException e) {
                e.printStackTrace();
            }

        } else {

            JSONArray arr = null;
            try {
                arr = new JSONArray(jsonString);
            } catch (JSONException e) {
                e.printStackTrace();
                return;
            }


            List<News> newsList = new ArrayList<>();
            boolean haveNews = false;

            for (int i = 0; i < arr.length(); i++) {

                try {
                    // An entry that fails to parse is logged and left out of newsList, so it is
                    // dropped when the array is rewritten below.
                    News tNews = News.fromJson(arr.getJSONObject(i));

                    // Matching uses the link alone; if several stored entries share a link, each
                    // one is incremented.
                    if (tNews.link.equals(news.link)) {
                        tNews.readCount++;
                        haveNews = true;
                    }

                    newsList.add(tNews);

                } catch (JSONException e) {
                    e.printStackTrace();
                }

            }

            // New links go to the end, so the array keeps first-read order.
            if (!haveNews) {
                news.readCount++;
                newsList.add(news);
            }


            arr = new JSONArray();

            for (News tNews : newsList) {

                try {
                    arr.put(tNews.toJson());
                } catch (JSONException e) {
                    e.printStackTrace();
                }

            }

            Log.v("JSON", arr.toString());

            save(context, arr.toString(), APP_NEWS_FAVORITE);
        }

    }

    /**
     * Returns null both when nothing has been stored yet and when the stored JSON or any entry
     * fails to parse. Callers must therefore handle null as well as an empty list.
     */
    public static List<News> getFavoriteList(Context context) {

        List<News> newsList = new ArrayList<>();
        String jsonString = getString(context, APP_NEWS_FAVORITE);
        if (jsonString == null) {
            return null;
        }

        try {
            JSONArray arr = new JSONArray(jsonString);
            for (int i = 0; i < arr.length(); i++) {
                newsList.add(News.fromJson(arr.getJSONObject(i)));
            }
        } catch (JSONException e) {
            e.printStackTrace();
            return null;
        }

        return newsList;
    }


    private static OkHttpClient okHttpClient;

    /**
     * The client is created once and reused; its 3 s connect and 5 s read timeouts bound how long
     * getContent blocks.
     */
    private static OkHttpClient getClient() {

        if (okHttpClient == null) {
            okHttpClient = new OkHttpClient.Builder()
                    .connectTimeout(3, TimeUnit.SECONDS)
                    .readTimeout(5, TimeUnit.SECONDS)
                    .build();
        }

        return okHttpClient;
    }

    /**
     * Performs a blocking GET and returns the body text whatever the HTTP status, so an error page
     * comes back like any other. Only an IOException, such as a timeout, yields null.
     */
    public static String getContent(String url) {

        OkHttpClient client = getClient();
        Request request = new Request.Builder()
                .url(url)
                .build();
        try {
            Response response = client.newCall(request).execute();
            return response.body().string();
        } catch (IOException e) {
            Log.e("NewsBrowser", "getContent failure :", e);
        }
        return null;
    }
}
