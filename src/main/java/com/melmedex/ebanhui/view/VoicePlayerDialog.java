/*
 * A plain Dialog that just forwards its context and theme to the superclass.
 */
package com.melmedex.ebanhui.view;

import android.app.Dialog;
import android.content.Context;

public class VoicePlayerDialog extends Dialog {

	public VoicePlayerDialog(Context context, int theme) {
		super(context, theme);
	}
}
