/*
 * Stand-in for GameCircle's AmazonGamesCallback: told whether the service is ready.
 */
package com.amazon.ags.api;

public interface AmazonGamesCallback {
    void onServiceNotReady(AmazonGamesStatus status);

    void onServiceReady(AmazonGamesClient client);
}
