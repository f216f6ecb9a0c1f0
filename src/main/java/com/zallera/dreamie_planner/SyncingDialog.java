package com.zallera.dreamie_planner;

import android.app.AlertDialog;
import android.app.Dialog;
import android.os.Bundle;
import android.view.LayoutInflater;

import androidx.fragment.app.c_2;

/**
 * Shows the syncing layout in an AlertDialog with no title or buttons of its own.
 */
public class SyncingDialog extends c_2 {

	@Override
	public Dialog Q1(Bundle savedInstanceState) {
		AlertDialog.Builder builder = new AlertDialog.Builder(n());
		// Get the layout inflater
		LayoutInflater inflater = r1().getLayoutInflater();
		// Inflate and set the layout for the dialog
		builder.setView(inflater.inflate(R.layout.fragment_syncing_dialog, null));

		S1(false);

		return builder.create();
	}
}
