/*
 * Defers a LoadingDialog: open schedules its creation on the display after DELAY_MILLIS and
 * returns OK at once. close closes the dialog if it was shown, or otherwise cancels the pending
 * timer.
 */
package org.welmevex.trace.tools;

import org.eclipse.jface.window.Window;
import org.eclipse.swt.widgets.Control;

/**
 * Shows a LoadingDialog only if it is not closed within a short delay, so that quick operations
 * show none.
 */
public class LoadingDialogProxy implements ITraceinoDialog {

	private static final int DELAY_MILLIS = 500;

	private final Control parent;

	private final String title;

	private final String message;

	private final boolean plainShell;

	private final int width;

	private final int height;

	private LoadingDialog dialog;

	private boolean closed;

	private final Runnable showDialog = new Runnable() {
		@Override
		public void run() {
			// Skipped if close came first or the parent is disposed, so no dialog appears after
			// the work ends.
			if (!closed && !parent.isDisposed()) {
				dialog = new LoadingDialog(parent, title, message, plainShell, width, height);
				dialog.open();
			}
		}
	};

	public LoadingDialogProxy(Control parent, String title, String message, boolean plainShell, int width, int height) {
		this.parent = parent;
		this.title = title;
		this.message = message;
		this.plainShell = plainShell;
		this.width = width;
		this.height = height;
	}

	@Override
	public int open() {
		parent.getDisplay().timerExec(DELAY_MILLIS, showDialog);
		return Window.OK;
	}

	@Override
	public boolean close() {
		closed = true;
		if (dialog != null) {
			return dialog.close();
		}
		// A negative delay cancels the pending run of showDialog.
		parent.getDisplay().timerExec(-1, showDialog);
		return true;
	}

}
