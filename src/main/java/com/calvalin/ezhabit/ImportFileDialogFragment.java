/*
 * Shows a dialog listing the .ezh files in the public Downloads directory. Choosing a file
 * restores the database from it through EzHabitDatabase.restore. Success or failure is reported
 * with a toast, and success also asks the daily widget to refresh.
 */
package com.calvalin.ezhabit;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.DialogInterface;
import android.os.Bundle;
import android.os.Environment;
import android.widget.Toast;

import java.io.File;
import java.io.FilenameFilter;

public class ImportFileDialogFragment extends DialogFragment {
	File[] mFiles;
	
	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		File path = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS);
        mFiles = path.listFiles(new FilenameFilter() {
			@Override
			public boolean accept(File dir, String name) {
				// Lowercasing first means names ending in ".EZH" or any other mix of case are
				// listed too.
				return name.toLowerCase().endsWith(".ezh");
			}
        });
        // listFiles returns null when the directory is missing or unreadable
        if (mFiles == null) {
        	mFiles = new File[0];
        }
        String filters[] = new String[mFiles.length];
        for (int i = 0; i < mFiles.length; i++) {
        	filters[i] = mFiles[i].getName();
        }
		
		AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
		builder.setTitle(getResources().getString(R.string.dialog_file_chooser_name))
		.setItems(filters, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				
            	// The list items were built from mFiles in the same order, so which picks the
            	// matching file.
            	File file = mFiles[which];
    			// The restore opens a new database helper from the hosting activity.
    			EzHabitDatabase db = new EzHabitDatabase(getActivity());
        		boolean isRestored = db.restore(file);
				if (isRestored) {
					Toast.makeText(getActivity(), getResources().getString(R.string.msg_db_restored),
							Toast.LENGTH_LONG).show();
					// Update All Widget
	            	DailyWidgetProvider.sendUpdateWidget(getActivity());
				} else {
					Toast.makeText(getActivity(), getResources().getString(R.string.msg_db_restore_failed),
							Toast.LENGTH_LONG).show();
				}
			}
		});
		return builder.create();
	}
}
