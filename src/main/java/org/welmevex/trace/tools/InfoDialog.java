/*
 * Modal message box built on AbstractTraceinoDialog: a wrapping label above a right-aligned OK
 * button, and pressing that button sets the OK return code and closes the dialog.
 */
package org.welmevex.trace.tools;

import org.eclipse.swt.SWT;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Shell;

/**
 * Modal dialog showing a message and an OK button.
 */
public class InfoDialog extends AbstractTraceinoDialog {

	private final String message;

	/**
	 * A Shell is itself a Control and its getShell returns itself, so the dialog opens on this
	 * shell.
	 */
	public InfoDialog(Shell parent, String title, String message, boolean plainShell, int width, int height) {
		super(parent, title, plainShell, width, height);
		this.message = message;
	}

	/**
	 * Replaces the dialog's whole contents, so no standard button bar is made and this OK button
	 * is the only one.
	 */
	@Override
	protected Control createContents(Composite parent) {
		Composite composite = new Composite(parent, SWT.NONE);
		composite.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true));
		composite.setLayout(new GridLayout(1, false));
		Label messageLabel = new Label(composite, SWT.WRAP);
		messageLabel.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true));
		messageLabel.setText(message);
		Button okButton = new Button(composite, SWT.PUSH);
		okButton.setLayoutData(new GridData(SWT.RIGHT, SWT.BOTTOM, false, false));
		okButton.setText("OK");
		okButton.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent e) {
				okButtonPressed();
			}
		});
		// Lets Enter press OK while the dialog has focus.
		getShell().setDefaultButton(okButton);
		return composite;
	}

	@Override
	public void validate() {
	}

	@Override
	protected void initialize() {
	}

}
