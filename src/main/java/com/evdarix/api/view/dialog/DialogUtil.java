/*
 * Builds and shows a platform AlertDialog with a single OK button. The null listener means the
 * button only dismisses the dialog.
 */
package com.evdarix.api.view.dialog;

import android.app.AlertDialog;
import android.content.Context;

public class DialogUtil
{
	/**
	 * Shows a modal alert with the message and an OK button that closes it. Call on the UI thread.
	 */
	public static void alert(Context context, String message)
	{
		new AlertDialog.Builder(context)
			.setMessage(message)
			.setPositiveButton(android.R.string.ok, null)
			.show();
	}
}
