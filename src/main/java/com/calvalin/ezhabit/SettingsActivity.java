/*
 * Provides the settings screen: the activity only swaps in SettingsFragment, which loads the
 * preferences XML and attaches click handlers to three entries. The contact entry opens an email
 * chooser, export backs up the database and shares the file as a content URI, and import asks for
 * confirmation before opening ImportFileDialogFragment. The fragment's EzHabitDatabase instance,
 * created in onCreate, is used by the export handler.
 */
package com.calvalin.ezhabit;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Resources;
import android.net.Uri;
import android.os.Bundle;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceFragment;
import android.support.v4.content.FileProvider;
import android.widget.Toast;

import java.io.File;

public class SettingsActivity extends PreferenceActivity {
    
    // Fragment Tag for ImportFileDialogFragment
    private static final String TAG_IMPORT_FILE = "importfile";
    // Email address
    private static final String EMAIL_ADDR = "feedback@contact.example";

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Replacing android.R.id.content puts the preference fragment in the activity's whole
        // content area, without a layout file.
        getFragmentManager().beginTransaction().replace(android.R.id.content, new SettingsFragment()).commit();
    }

    public static class SettingsFragment extends PreferenceFragment {

        private EzHabitDatabase mDatabase;

        @Override
        public void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            addPreferencesFromResource(R.xml.preferences);
            // Created once per fragment and reused by every export click.
            mDatabase = new EzHabitDatabase(getActivity());

            // pref_contact
            Preference prefContact = getPreferenceScreen().findPreference(getResources().getString(R.string.pref_contact_key));
            
            prefContact.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
                @Override
                public boolean onPreferenceClick(Preference preference) {
                    Resources res = getResources();

                    // ACTION_SENDTO with a mailto URI limits the chooser to apps that handle
                    // email, with the subject prefilled from resources.
                    Intent emailIntent = new Intent(Intent.ACTION_SENDTO, Uri.fromParts("mailto", EMAIL_ADDR, null));
                    emailIntent.putExtra(Intent.EXTRA_SUBJECT, res.getString(R.string.contact_email_subject));

                    startActivity(Intent.createChooser(emailIntent, res.getString(R.string.contact_email_chooser)));

                    return true;
                }
            });

            // pref_export
            Preference prefExport = getPreferenceScreen().findPreference(getResources().getString(R.string.pref_exportData_key));
            
            prefExport.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
                @Override
                public boolean onPreferenceClick(Preference preference) {
                    // A null result means the backup failed; the user gets a toast and nothing is
                    // shared.
                    File file = mDatabase.backup();

                    if (file == null) {
                        // Export Error Message
                        Toast.makeText(getActivity(), getResources().getString(R.string.msg_export_fail), Toast.LENGTH_LONG).show();
                    } else {
                        // FileProvider turns the backup file into a content URI for the receiving
                        // app; the authority string has to match a FileProvider configured with
                        // it, or getUriForFile throws.
                        Uri contentUri =  FileProvider.getUriForFile(getActivity(), "com.calvalin.ezhabit.backupfile", file);

                        Intent intent = new Intent(Intent.ACTION_SEND);
                        // The share intent carries the file as EXTRA_STREAM plus a subject and
                        // body text, offered through a chooser.
                        intent.setType("text/plain");
                        intent.putExtra(Intent.EXTRA_SUBJECT, getResources().getString(R.string.backup_subject));
                        intent.putExtra(Intent.EXTRA_TEXT, getResources().getString(R.string.backup_text));
                        intent.putExtra(Intent.EXTRA_STREAM, contentUri);

                        startActivity(Intent.createChooser(intent, getResources().getString(R.string.backup_chooser)));
                    }
                    return true;
                }
            });

            // pref_import
            Preference prefImport = getPreferenceScreen().findPreference(getResources().getString(R.string.pref_importData_key));
            
            prefImport.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
                @Override
                public boolean onPreferenceClick(Preference preference) {
                    // Restore OK Dialog
                    AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
                    // The file picker opens only after the user confirms; the cancel button has no
                    // listener and just dismisses the dialog.
                    builder.setMessage(R.string.msg_restore_ok)
                            .setPositiveButton(R.string.label_ok, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
                            ImportFileDialogFragment newFragment = new ImportFileDialogFragment();
                            newFragment.show(getFragmentManager(), TAG_IMPORT_FILE);
                        }
                    })
                            .setNegativeButton(R.string.label_cancel, null);
                    builder.create().show();
                    return true;
                }
            });
        }
    }
}
