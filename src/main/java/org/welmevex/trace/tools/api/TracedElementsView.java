package org.welmevex.trace.tools.api;

import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.ui.part.ViewPart;

/**
 * Tree view providing information about elements being traced to/from the
 * selected model element.
 * 
 */
public class TracedElementsView extends ViewPart {

	/**
	 * The view ID, as a string, is what the workbench uses to look up this view.
	 */
	public static final String ID = "org.welmevex.trace.tools.views.TracedElementsView";

	public TracedElementsView() {
		super();
	}

	public void createPartControl(Composite parent) {
		parent.setLayout(new GridLayout(1, false));
		// The composite sets its own fill layout data, so none is set here.
		new TracedElementsComposite(parent, SWT.NONE);
	}

	/**
	 * Focus is not passed to any control.
	 */
	public void setFocus() {
	}

}
