/*
 * Parses a recommendations JSON answer into a tree of holders: the response holds one Data, Data a
 * list of Recommend, each Recommend a list of Content, and each Content its contentId, name and
 * list of Poster. Each level reads its child array with optJSONArray, so a missing array leaves an
 * empty list rather than failing. An array element that is not an object makes getJSONObject
 * throw, and that JSONException leaves the outermost constructor, so no partial result is
 * returned. Strings are read with optString, which gives an empty string when a key is absent.
 */
package com.mobile.bean;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;

/**
 * The answer of /api/app-tv/recommends: {"data":{"recommendList":[{"contentList":[{"contentId",
 * "name","posterList":[{"fileUrl"}]}]}]}}.
 */
public class RecommendResponse {
    private final Data data;

    public RecommendResponse(JSONObject json) throws JSONException {
        JSONObject d = json.optJSONObject("data");
        // Callers must null-check getData(): an answer without a "data" object, such as {}, yields
        // null here, not an empty Data.
        this.data = d == null ? null : new Data(d);
    }

    public Data getData() {
        return data;
    }

    public static class Data {
        private final List<Recommend> recommendList = new ArrayList<>();

        Data(JSONObject json) throws JSONException {
            JSONArray list = json.optJSONArray("recommendList");
            // The list != null test in the loop condition ends the loop at once when
            // "recommendList" is missing or not an array, so the list stays empty.
            for (int i = 0; list != null && i < list.length(); i++) {
                recommendList.add(new Recommend(list.getJSONObject(i)));
            }
        }

        public List<Recommend> getRecommendList() {
            return recommendList;
        }
    }

    public static class Recommend {
        private final List<Content> contentList = new ArrayList<>();

        Recommend(JSONObject json) throws JSONException {
            JSONArray list = json.optJSONArray("contentList");
            for (int i = 0; list != null && i < list.length(); i++) {
                contentList.add(new Content(list.getJSONObject(i)));
            }
        }

        public List<Content> getContentList() {
            return contentList;
        }
    }

    public static class Content {
        private final String contentId;
        private final String name;
        private final List<Poster> posterList = new ArrayList<>();

        Content(JSONObject json) throws JSONException {
            // A missing contentId or name becomes "", so consumers never receive null from these
            // getters.
            this.contentId = json.optString("contentId");
            this.name = json.optString("name");
            JSONArray list = json.optJSONArray("posterList");
            for (int i = 0; list != null && i < list.length(); i++) {
                posterList.add(new Poster(list.getJSONObject(i)));
            }
        }

        public String getContentId() {
            return contentId;
        }

        public String getName() {
            return name;
        }

        public List<Poster> getPosterList() {
            return posterList;
        }
    }

    public static class Poster {
        private final String fileUrl;

        Poster(JSONObject json) {
            this.fileUrl = json.optString("fileUrl");
        }

        public String getFileUrl() {
            return fileUrl;
        }
    }
}
