/*
 * Stand-in for the Facebook SDK's DialogError (a dialog that could not load). The stand-in's
 * dialogs are local, so it raises none.
 */
package com.facebook.android;

public class DialogError extends Throwable {
}
