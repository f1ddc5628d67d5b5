/*
 * Asks for one workspace path. OK stays disabled until the trimmed text is non-empty, and
 * getTraceModelURI turns the last entered path into a platform resource URI. The shell always has
 * its normal trim.
 */
package org.welmevex.trace.tools;

import org.eclipse.emf.common.util.URI;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Text;

/**
 * Asks for the workspace path of a new trace model, such as /demo/more-links.xmi.
 */
public class NewTraceModelDialog extends AbstractTraceinoDialog {

	/**
	 * Starts empty and follows every edit of the field, trimmed, so it holds the last typed value
	 * even after Cancel.
	 */
	private String path = "";

	public NewTraceModelDialog(Control parent, String title, int width, int height) {
		super(parent, title, false, width, height);
	}

	@Override
	protected Control createContents(Composite parent) {
		Composite composite = new Composite(parent, SWT.NONE);
		composite.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true));
		composite.setLayout(new GridLayout(2, false));

		Label pathLabel = new Label(composite, SWT.NONE);
		pathLabel.setText("Workspace path:");
		final Text pathText = new Text(composite, SWT.BORDER);
		pathText.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false));
		pathText.setMessage("/project/traces.xmi");

		Composite buttonsComposite = new Composite(composite, SWT.NONE);
		// Spans both grid columns, so the buttons sit below the label and field, at the bottom
		// right.
		buttonsComposite.setLayoutData(new GridData(SWT.RIGHT, SWT.BOTTOM, true, true, 2, 1));
		// Equal-width columns give OK and Cancel the same width.
		buttonsComposite.setLayout(new GridLayout(2, true));
		final Button okButton = new Button(buttonsComposite, SWT.PUSH);
		okButton.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false));
		okButton.setText("OK");
		// Disabled at first because the field starts empty.
		okButton.setEnabled(false);
		okButton.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent e) {
				okButtonPressed();
			}
		});
		Button cancelButton = new Button(buttonsComposite, SWT.PUSH);
		cancelButton.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false));
		cancelButton.setText("Cancel");
		cancelButton.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent e) {
				cancelPressed();
			}
		});

		// Each edit stores the trimmed text: "  /demo/a.xmi " is stored as "/demo/a.xmi" and
		// enables OK, while a field of only spaces disables it.
		pathText.addModifyListener(e -> {
			path = pathText.getText().trim();
			okButton.setEnabled(!path.isEmpty());
		});
		return composite;
	}

	public URI getTraceModelURI() {
		// Encodes the path segments; "/demo/a.xmi" gives platform:/resource/demo/a.xmi.
		return URI.createPlatformResourceURI(path, true);
	}

	@Override
	public void validate() {
	}

	@Override
	protected void initialize() {
	}

}
