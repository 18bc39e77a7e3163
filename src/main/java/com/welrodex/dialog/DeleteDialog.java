/*
 * Shows a confirm/cancel dialog from a layout and passes the user's choice, together with the
 * integer given at construction, to a listener when the dialog is dismissed. Each button sets the
 * flag and then dismisses.
 */
package com.welrodex.dialog;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;

import com.welrodex.air55drone.R;

public class DeleteDialog extends Dialog {

	private DeleteDialogListener m_listener;
	private LayoutInflater inflater;
	private Activity m_context;
	/**
	 * Read by dismiss, so each button sets it before calling dismiss; it stays false unless
	 * confirm was pressed.
	 */
	private boolean state = false;
	/**
	 * Returned unchanged to the listener as its value argument.
	 */
	private int out_value;
	private boolean m_model;

	public DeleteDialog(Activity context, DeleteDialogListener listener,
			int in_value, boolean model) {
		super(context, R.style.Dialog);
		setTitle("");
		m_listener = listener;
		m_context = context;
		inflater = (LayoutInflater) m_context
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		View view = inflater.inflate(R.layout.delete_dialog, null, false);
		out_value = in_value;
		setContentView(view);
		m_model = model;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Button sure = (Button) findViewById(R.id.sure);
		// When true, the confirm button is relabelled for deleting a video.
		if (m_model) {
			sure.setText("DELETE VIDEO");
		}
		sure.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				state = true;
				dismiss();
			}
		});
		Button cancel = (Button) findViewById(R.id.cancel);
		cancel.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				state = false;
				dismiss();
			}
		});
	}

	@Override
	public void dismiss() {
		super.dismiss();
		// Runs on every dismissal, after the window closes, so the listener must not be null.
		m_listener.on_delete_dialog_listener(state, out_value);
	}

	public interface DeleteDialogListener {
		void on_delete_dialog_listener(boolean state, int value);
	}
}
