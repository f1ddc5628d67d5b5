/*
 * Eclipse view whose whole content is one TracesViewComposite, laid out in the parent's one-column
 * grid; focus handling is left empty.
 */
package org.welmevex.trace.tools.api;

import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.ui.part.ViewPart;

/**
 * View containing composite for selecting traces and showing trace
 * properties
 * 
 */
public class TracesView extends ViewPart {
	public static final String ID = "org.welmevex.trace.tools.views.TracesView";

	public TracesView() {
		super();
	}

	public void createPartControl(Composite parent) {
		parent.setLayout(new GridLayout(1, false));
		TracesViewComposite propComposite = new TracesViewComposite(
				parent, SWT.NONE);
		// Fill and grab space both ways so the composite takes all the room the view gives it.
		GridData compositeData = new GridData(SWT.FILL, SWT.FILL, true, true);
		propComposite.setLayoutData(compositeData);
	}

	public void setFocus() {
	}

}
