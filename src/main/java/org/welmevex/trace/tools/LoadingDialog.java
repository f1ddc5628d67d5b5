/*
 * Non-blocking message window: open returns at once, and with no buttons it is the caller that
 * opened it that closes it when its work is done.
 */
package org.welmevex.trace.tools;

import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Label;

/**
 * Shows a message while the caller works; open returns at once and the caller closes it.
 */
public class LoadingDialog extends AbstractTraceinoDialog {

	private final String message;

	public LoadingDialog(Control parent, String title, String message, boolean plainShell, int width, int height) {
		super(parent, title, plainShell, width, height);
		this.message = message;
		// Without this, open would run the event loop until the dialog closed, and the caller's
		// work could not start.
		setBlockOnOpen(false);
	}

	@Override
	protected Control createContents(Composite parent) {
		Composite composite = new Composite(parent, SWT.BORDER);
		composite.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true));
		composite.setLayout(new GridLayout(1, false));
		// The label fills the width and is centred both ways.
		Label messageLabel = new Label(composite, SWT.WRAP | SWT.CENTER);
		messageLabel.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, true));
		messageLabel.setText(message);
		return composite;
	}

	@Override
	public void validate() {
	}

	@Override
	protected void initialize() {
	}

}
