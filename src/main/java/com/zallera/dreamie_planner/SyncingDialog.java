/*
 * Shows a dialog built from the syncing layout, with no buttons, that the user cannot cancel, so
 * the code that shows it must also dismiss it.
 */
package com.zallera.dreamie_planner;

import android.app.AlertDialog;
import android.app.Dialog;
import android.os.Bundle;
import android.view.LayoutInflater;

import androidx.fragment.app.DialogFragment;

public class SyncingDialog extends DialogFragment {

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
		// Get the layout inflater
		LayoutInflater inflater = requireActivity().getLayoutInflater();
		// Inflate and set the layout for the dialog
		builder.setView(inflater.inflate(R.layout.fragment_syncing_dialog, null));

		// Set on the fragment rather than the builder, because DialogFragment applies its own
		// cancelable flag to the dialog.
		setCancelable(false);

		return builder.create();
	}
}
