/*
 * Stand-in for GameCircle's AmazonGamesStatus, why the service is not ready. The stand-in is
 * always ready, so it has no values.
 */
package com.amazon.ags.api;

public enum AmazonGamesStatus {
}
