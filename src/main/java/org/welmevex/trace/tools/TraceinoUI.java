/*
 * Static helpers for showing dialogs and for deferring UI work. Error dialogs default to a 400x150
 * shell that is not plain. A busy message opens a LoadingDialogProxy when longOperationOnly is
 * true and a LoadingDialog otherwise. There are two ways to defer work: enqueueUIOperation hands a
 * runnable to a lazily started ThreadQueue, and runAsync posts it to a Display.
 */
package org.welmevex.trace.tools;

import org.eclipse.jface.dialogs.Dialog;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Shell;

public class TraceinoUI {
    public static final String LABEL_WORKSPACE = "Workspace";

    /**
     * null until the first call to getThreadQueue.
     */
    private static ThreadQueue queue = null;

    public static Dialog showErrorMessage(Shell shell, String message) {
        return showErrorMessage(shell, false, message);
    }

    public static Dialog showErrorMessage(Shell shell, boolean plainShell, String message) {
        return showErrorMessage(shell, plainShell, message, 400, 150);
    }

    public static Dialog showErrorMessage(Shell shell, boolean plainShell, String message, final int shellWidth, final int shellHeight) {
        InfoDialog dialog = new InfoDialog(shell, "Error", message, plainShell, shellWidth, shellHeight);
        dialog.open();
        return dialog;
    }

    /**
     * Returns true only when the user confirms.
     */
    public static boolean showConfirmMessage(Shell shell, String title, String message) {
        return MessageDialog.openConfirm(shell, title, message);
    }

    public static ITraceinoDialog showBusyMessage(Control parent, String message, final int shellWidth, final int shellHeight, boolean longOperationOnly) {
        ITraceinoDialog dialog;

        if (longOperationOnly) {
            dialog = new LoadingDialogProxy(parent, "Loading", message, true, shellWidth, shellHeight);
        } else {
            dialog = new LoadingDialog(parent, "Loading", message, true, shellWidth, shellHeight);
        }

        // The dialog is already open when returned; the caller must close it.
        dialog.open();
        return dialog;
    }

    public static ITraceinoDialog showBusyMessage(Control parent, String message, final int shellWidth, final int shellHeight) {
        return showBusyMessage(parent, message, shellWidth, shellHeight, false);
    }

    protected static ThreadQueue getThreadQueue() {
        // Creates and starts the queue on first use. Later calls reuse it.
        if (queue == null) {
            queue = new ThreadQueue();
            queue.start();
        }

        return queue;
    }

    public static void enqueueUIOperation(Runnable runnable) {
        // Adds the runnable to the queue's runnablesQueue list.
        getThreadQueue().runnablesQueue.add(runnable);
    }

    public static void runAsync(Display display, Runnable runnable) {
        // Returns at once. The runnable runs later on the display's UI thread.
        display.asyncExec(runnable);
    }
}
