/*
 * Keeps one wrapper around the MoreGames instance and forwards download calls to it. setup must
 * run first, because getInstance returns null before it. A later setup replaces the wrapper but
 * wraps the same MoreGames, whose store code stays as first given.
 */
package com.common.android.moregame;

import android.content.Context;

/**
 * Cocos2d-x side of MoreGames.
 */
public class MoreGamesJni {
    private static MoreGamesJni instance;
    private final MoreGames moreGames;

    private MoreGamesJni(MoreGames moreGames) {
        this.moreGames = moreGames;
    }

    public static synchronized void setup(Context context, int storeCode) {
        instance = new MoreGamesJni(MoreGames.getInstance(context, storeCode));
    }

    public static MoreGamesJni getInstance() {
        return instance;
    }

    public void download(int type) {
        moreGames.download(type);
    }
}
