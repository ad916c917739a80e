/*
 * Stand-in for GameCircle's AchievementsClient: keeps each achievement's progress in memory (a
 * test reads it with getProgress). A released client's updates fail and change nothing.
 */
package com.amazon.ags.api.achievements;

import com.amazon.ags.api.AGResponseHandle;
import com.amazon.ags.api.AmazonGamesClient;

import java.util.Map;
import java.util.TreeMap;

/**
 * Progress sits in one static map for the process, shared by every client and never cleared, not
 * on Amazon's servers.
 */
public class AchievementsClient {
    private static final Map<String, Float> sProgress = new TreeMap<String, Float>();

    private final AmazonGamesClient mClient;

    public AchievementsClient(AmazonGamesClient client) {
        mClient = client;
    }

    public AGResponseHandle<UpdateProgressResponse> updateProgress(String achievementId, float percent) {
        boolean released = AmazonGamesClient.isReleased(mClient);
        if (!released) {
            synchronized (sProgress) {
                sProgress.put(achievementId, percent);
            }
        }
        return new AGResponseHandle<UpdateProgressResponse>(new UpdateProgressResponse(released));
    }

    public static Float getProgress(String achievementId) {
        synchronized (sProgress) {
            return sProgress.get(achievementId);
        }
    }

    public static String getAllProgress() {
        synchronized (sProgress) {
            return sProgress.toString();
        }
    }
}
