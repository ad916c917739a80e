package com.belvavik.application;

import android.text.SpannableStringBuilder;

/**
 * The editable of InputConnectionAccomodatingLatinIMETypeNullIssues. It is never empty: new text
 * takes the place of what it holds, and once emptied it holds ONE_UNPROCESSED_CHARACTER again, so a
 * keyboard always sees a character it can delete.
 */
public class EditableAccomodatingLatinIMETypeNullIssues extends SpannableStringBuilder {
	/**
	 * A character that the virtual key map types with one key, so its key-down carries it and
	 * EngineGLJNIView.onKeyDown drops it.
	 */
	public static final String ONE_UNPROCESSED_CHARACTER = "/";

	public EditableAccomodatingLatinIMETypeNullIssues() {
		super(ONE_UNPROCESSED_CHARACTER);
	}

	@Override
	public SpannableStringBuilder replace(int start, int end, CharSequence tb, int tbstart, int tbend) {
		if (tbend > tbstart) {
			return super.replace(0, length(), tb, tbstart, tbend);
		}
		super.replace(start, end, tb, tbstart, tbend);
		if (length() == 0) {
			super.replace(0, 0, ONE_UNPROCESSED_CHARACTER, 0, 1);
		}
		return this;
	}
}
