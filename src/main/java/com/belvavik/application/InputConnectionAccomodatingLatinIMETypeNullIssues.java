package com.belvavik.application;

import android.text.Editable;
import android.text.Selection;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.BaseInputConnection;

/**
 * Input connection for a TYPE_NULL editor. Some keyboards send nothing for Backspace on an empty
 * field, so the field always holds a placeholder character; deleting text before the cursor
 * becomes a KEYCODE_DEL key event. Committed text is sent on as key events by BaseInputConnection.
 */
public class InputConnectionAccomodatingLatinIMETypeNullIssues extends BaseInputConnection {
	private Editable mEditable;

	public InputConnectionAccomodatingLatinIMETypeNullIssues(View targetView, boolean fullEditor) {
		super(targetView, fullEditor);
	}

	@Override
	public Editable getEditable() {
		if (mEditable == null) {
			mEditable = new EditableAccomodatingLatinIMETypeNullIssues();
			Selection.setSelection(mEditable, mEditable.length());
		}
		return mEditable;
	}

	@Override
	public boolean deleteSurroundingText(int beforeLength, int afterLength) {
		if (beforeLength == 0) {
			return super.deleteSurroundingText(beforeLength, afterLength);
		}
		sendKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DEL));
		sendKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_DEL));
		return true;
	}
}
