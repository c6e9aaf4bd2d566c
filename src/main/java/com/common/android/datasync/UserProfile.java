package com.common.android.datasync;

/**
 * The user's data as the backup database keeps it, with the time it was saved.
 */
public class UserProfile {
    private String profile;
    /**
     * A Long, so it is null for a profile built with the empty constructor.
     */
    private Long timestamp;

    public UserProfile() {
    }

    public UserProfile(String profile, Long timestamp) {
        this.profile = profile;
        this.timestamp = timestamp;
    }

    public String getProfile() {
        return profile;
    }

    public Long getTimestamp() {
        return timestamp;
    }
}
