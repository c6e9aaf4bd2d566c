package com.common.android.datasync;

/**
 * How often a user id was restored by hand: at most MAX_RESTORE_COUNT times within a week of the
 * first restore.
 */
public class ManualRestroeInfo {
    public static final int MAX_RESTORE_COUNT = 3;
    /**
     * 7 days in milliseconds: 604,800,000.
     */
    public static final long ONE_WEEK = 7L * 24 * 60 * 60 * 1000;
    private long firstrstoretime;
    private int restorecount;

    public ManualRestroeInfo() {
    }

    public long getFirstrstoretime() {
        return firstrstoretime;
    }

    public void setFirstrstoretime(long firstrstoretime) {
        this.firstrstoretime = firstrstoretime;
    }

    public int getRestorecount() {
        return restorecount;
    }

    public void setRestorecount(int restorecount) {
        this.restorecount = restorecount;
    }

    /**
     * With firstrstoretime still 0, this is true, so a user id that was never restored may always
     * be restored.
     */
    public boolean overOneWeek() {
        return System.currentTimeMillis() - firstrstoretime > ONE_WEEK;
    }

    /**
     * Once a week has passed since the first restore the count no longer limits. Before that,
     * restores 1 to 3 pass and the 4th is refused.
     */
    public boolean canRestore() {
        return overOneWeek() || restorecount < MAX_RESTORE_COUNT;
    }
}
