package org.welmevex.trace.tools;

import org.eclipse.emf.ecore.resource.Resource;
import org.eclipse.jface.viewers.Viewer;
import org.eclipse.jface.viewers.ViewerComparator;
import org.eclipse.swt.SWT;

/**
 * Sorts trace models by URI, ascending until the URI column is chosen, which toggles the direction.
 */
public class TraceModelComparator extends ViewerComparator {

	private int direction = SWT.UP;

	@Override
	public int compare(Viewer viewer, Object e1, Object e2) {
		int rc = ((Resource) e1).getURI().toString().compareTo(((Resource) e2).getURI().toString());
		return direction == SWT.DOWN ? -rc : rc;
	}

	/**
	 * The table has only the URI column, so choosing it again always toggles the direction.
	 */
	public void setColumn(int column) {
		direction = direction == SWT.UP ? SWT.DOWN : SWT.UP;
	}

	public int getDirection() {
		return direction;
	}

}
