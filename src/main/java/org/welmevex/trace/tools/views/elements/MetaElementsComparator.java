package org.welmevex.trace.tools.views.elements;

import java.util.Comparator;

import org.eclipse.jface.viewers.Viewer;
import org.eclipse.jface.viewers.ViewerComparator;
import org.eclipse.swt.SWT;
import org.welmevex.model.tcore.TReference;

/**
 * The class <code>MetaElementsComparator</code> allows for sorting of table
 * rows in the <code>MetaElementsView</code>.
 * 
 * The class is an extended <code>ViewerComparator</code>.
 * 
 */

public class MetaElementsComparator extends ViewerComparator {

	/**
	 * Column 0 sorts by the reference's type name, and column 1 by the package name of its
	 * containing class. Any other index leaves rows equal.
	 */
	private int propertyIndex;
	private static final int DESCENDING = 1;
	private int direction = DESCENDING;

	public MetaElementsComparator() {
		this.propertyIndex = 0;
		direction = DESCENDING;
	}

	public MetaElementsComparator(Comparator comparator) {
		super(comparator);
	}

	/**
	 * Every row must be a TReference, or the casts fail.
	 */
	public int compare(Viewer viewer, Object e1, Object e2) {
		int rc = 0;
		TReference refLeft = (TReference) e1;
		TReference refRight = (TReference) e2;
		switch (this.propertyIndex) {
		case 0:
			rc = refLeft.getEType().getName()
					.compareTo(refRight.getEType().getName());
			break;
		case 1:
			rc = refLeft.getEContainingClass().getEPackage().getName()
					.compareTo(refRight.getEContainingClass().getEPackage().getName());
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

	/**
	 * direction is 1 for descending and 0 for ascending, and 1 - direction swaps them. A newly
	 * chosen column always starts descending.
	 */
	public void setColumn(int column) {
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
