/*
 * Stand-in for GameCircle's AmazonGamesFeature: the features a game asks for.
 */
package com.amazon.ags.api;

public enum AmazonGamesFeature {
    Achievements
}
