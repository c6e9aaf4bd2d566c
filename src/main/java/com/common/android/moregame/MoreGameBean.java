/*
 * Gson model of the more-games JSON. A game missing a key leaves that field null, and a missing
 * games list leaves games null, which MoreGames refuses.
 */
package com.common.android.moregame;

import com.google.gson.annotations.SerializedName;

import java.util.List;

/**
 * The more-games JSON: {"games": [{"name", "pkg", "image", "url"}, ...]}.
 */
public class MoreGameBean {
    @SerializedName("games") public List<Game> games;

    public static class Game {
        @SerializedName("name") public String name;
        @SerializedName("pkg") public String pkg;
        @SerializedName("image") public String image;
        @SerializedName("url") public String url;
    }
}
