// Stand-in for the Facebook Android SDK's DialogError: an error shown by a dialog.
package com.facebook.android;

public class DialogError extends Throwable {
	public DialogError(String message) {
		super(message);
	}
}
