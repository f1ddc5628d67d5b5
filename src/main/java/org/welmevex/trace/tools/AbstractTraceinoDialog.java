package org.welmevex.trace.tools;

import org.eclipse.jface.dialogs.Dialog;
import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Shell;

/**
 * Dialog on the shell of a parent control, with a title, an optional plain shell (no trim) and an
 * optional fixed size. The constructor calls initialize, so subclasses can be given input before
 * they open.
 */
public abstract class AbstractTraceinoDialog extends Dialog implements ITraceinoDialog {

	private final String title;

	private final int width;

	private final int height;

	public AbstractTraceinoDialog(Control parent, String title, boolean plainShell, int width, int height) {
		super(parent.getShell());
		this.title = title;
		this.width = width;
		this.height = height;
		if (plainShell) {
			setShellStyle(SWT.NO_TRIM | SWT.APPLICATION_MODAL);
		}
		initialize();
	}

	@Override
	protected void configureShell(Shell shell) {
		super.configureShell(shell);
		shell.setText(title);
	}

	@Override
	protected Point getInitialSize() {
		if (width > 0 && height > 0) {
			return new Point(width, height);
		}
		return super.getInitialSize();
	}

	@Override
	protected abstract Control createContents(Composite parent);

	public abstract void validate();

	protected abstract void initialize();

	protected void okButtonPressed() {
		setReturnCode(OK);
		close();
	}

}
