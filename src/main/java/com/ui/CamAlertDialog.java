/*
 * Gathers dialog settings in a Builder and turns them into one AlertDialog when show is called.
 * create applies each setting only when it was given, so a dialog without message, view or buttons
 * simply lacks them. A new Builder starts cancelable and not an error.
 */
package com.ui;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.view.View;

/**
 * The app's alert dialog: a title, a message or a custom view, and up to two buttons. An error
 * dialog carries the alert icon.
 */
public class CamAlertDialog extends AlertDialog {

	/**
	 * Protected, so dialogs come from the Builder, which as a nested class can still call it.
	 */
	protected CamAlertDialog(Context context) {
		super(context);
	}

	public static class Builder {
		private final Context context;
		private String title;
		private String message;
		private View view;
		private boolean cancelable = true;
		private boolean isError = false;
		private String positiveText;
		private DialogInterface.OnClickListener positiveListener;
		private String negativeText;
		private DialogInterface.OnClickListener negativeListener;

		public Builder(Context context) {
			this.context = context;
		}

		public Builder setTitle(String title) {
			this.title = title;
			return this;
		}

		public Builder setMessage(String message) {
			this.message = message;
			return this;
		}

		public Builder setView(View view) {
			this.view = view;
			return this;
		}

		public Builder setCancelable(boolean cancelable) {
			this.cancelable = cancelable;
			return this;
		}

		public Builder setIsError(boolean isError) {
			this.isError = isError;
			return this;
		}

		public Builder setPositiveButton(String text, DialogInterface.OnClickListener listener) {
			positiveText = text;
			positiveListener = listener;
			return this;
		}

		public Builder setNegativeButton(String text, DialogInterface.OnClickListener listener) {
			negativeText = text;
			negativeListener = listener;
			return this;
		}

		/**
		 * Private, so show is the only way out and every built dialog is also shown. The title is
		 * set even when null; a button appears only when its text was set, and its listener may be
		 * null.
		 */
		private CamAlertDialog create() {
			CamAlertDialog dialog = new CamAlertDialog(context);
			dialog.setTitle(title);
			if (message != null) {
				dialog.setMessage(message);
			}
			if (view != null) {
				dialog.setView(view);
			}
			if (isError) {
				dialog.setIcon(android.R.drawable.ic_dialog_alert);
			}
			dialog.setCancelable(cancelable);
			if (positiveText != null) {
				dialog.setButton(BUTTON_POSITIVE, positiveText, positiveListener);
			}
			if (negativeText != null) {
				dialog.setButton(BUTTON_NEGATIVE, negativeText, negativeListener);
			}
			return dialog;
		}

		/**
		 * Each call builds a new dialog from the current settings, so one Builder can show
		 * several.
		 */
		public CamAlertDialog show() {
			CamAlertDialog dialog = create();
			dialog.show();
			return dialog;
		}
	}
}
