package org.welmevex.trace.tools.model;

import java.util.Comparator;

import org.eclipse.emf.ecore.EObject;
import org.eclipse.jface.viewers.Viewer;
import org.eclipse.jface.viewers.ViewerComparator;
import org.eclipse.swt.SWT;
import org.welmevex.traceino.core.api.util.TraceinoUtil;

/**
 * The class <code>EcoreModelElementsComparator</code> allows for sorting of
 * model elements by their labels.
 * 
 * The class is an extended <code>ViewerComparator</code>.
 * 
 */

public class EcoreModelElementsComparator extends ViewerComparator {

	/**
	 * Only index 0, the element label, is a sort key. Any other index makes all elements compare
	 * equal.
	 */
	private int propertyIndex;
	private static final int DESCENDING = 1;
	private int direction = DESCENDING;

	public EcoreModelElementsComparator() {
		this.propertyIndex = 0;
		direction = DESCENDING;
	}

	public EcoreModelElementsComparator(Comparator comparator) {
		super(comparator);
	}

	/**
	 * Both elements must be EObjects or the casts fail. Labels are compared as String.compareTo
	 * does, so case matters.
	 */
	public int compare(Viewer viewer, Object e1, Object e2) {
		int rc = 0;
		switch (this.propertyIndex) {
		case 0:
			rc = TraceinoUtil.getElementLabel((EObject) e1, true, false)
					.compareTo(
							TraceinoUtil.getElementLabel((EObject) e2, true,
									false));
			break;
		default:
			rc = 0;
		}
		// If descending order, flip the direction
		if (direction == DESCENDING) {
			rc = rc * -1;
		}
		return rc;
	}

	public void setColumn(int column) {
		// direction is either 1 (descending) or 0 (ascending), and 1 - direction swaps them. The
		// comparator starts on column 0 descending, so the first call with 0 gives ascending.
		if (column == this.propertyIndex) {
			// Same column as last sort; toggle the direction
			direction = 1 - direction;
		} else {
			// New column; do a descending sort
			this.propertyIndex = column;
			direction = DESCENDING;
		}
	}
	
	public int getDirection() {
		return direction == DESCENDING ? SWT.DOWN : SWT.UP;
	}
	
}
