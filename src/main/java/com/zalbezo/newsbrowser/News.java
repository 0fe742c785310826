package com.zalbezo.newsbrowser;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A news item as Session stores it: matched by link, with how often it was read.
 */
public class News {

    public String link;
    public int readCount;

    public JSONObject toJson() throws JSONException {
        JSONObject json = new JSONObject();
        json.put("link", link);
        json.put("readCount", readCount);
        return json;
    }

    /**
     * Throws JSONException for an entry without a link.
     */
    public static News fromJson(JSONObject json) throws JSONException {
        News news = new News();
        news.link = json.getString("link");
        news.readCount = json.getInt("readCount");
        return news;
    }
}
