/*
 * Handles OK in the new-folder prompt by creating the named directory in the owner's currentDir
 * and reporting it to the owner's listener.
 */
package app.board;

import android.content.DialogInterface;
import android.widget.EditText;
import android.widget.Toast;

import java.io.File;

import nl.evmera.gridmaster.R;

public class NewFolderListener implements DialogInterface.OnClickListener {
    public final EditText nameInput;
    public final FilePicker owner;

    public NewFolderListener(FilePicker owner, EditText nameInput) {
        this.owner = owner;
        this.nameInput = nameInput;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        String newFolderName = nameInput.getText().toString();
        // An empty name does nothing.
        if (newFolderName.length() > 0) {
            final File newFolder = new File(owner.currentDir, newFolderName);
            if (!newFolder.exists()) {
                newFolder.mkdir();
            }
            // Any existing entry with that name, even a plain file, is reported; only a failed
            // mkdir shows the access-denied toast.
            if (newFolder.exists()) {
                owner.listener.onFileSelected(newFolder);
            } else {
                Toast.makeText(owner.activity, R.string.AccessDenied, Toast.LENGTH_LONG).show();
            }
        }
    }
}
