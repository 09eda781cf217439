/*
 * Callback pair: one method receives a selected File, the other takes no argument.
 */
package app.board;

import java.io.File;

public interface FileCallback {
	void onFileSelected(File f);
	void onFinished();
}
