/*
 * Stand-in for the Facebook SDK's FacebookError (an error the service answered). The stand-in
 * has no service, so it raises none.
 */
package com.facebook.android;

public class FacebookError extends RuntimeException {
}
