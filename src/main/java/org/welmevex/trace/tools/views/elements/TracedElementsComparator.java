/*
 * Sorts rows of the traced-element tree by name (column 0) or by number of related traces (column
 * 1). setColumn either switches the column or flips the direction.
 */
package org.welmevex.trace.tools.views.elements;

import java.util.Comparator;

import org.eclipse.jface.viewers.Viewer;
import org.eclipse.jface.viewers.ViewerComparator;
import org.eclipse.swt.SWT;

/**
 * Viewer comparator for traced elements
 */
public class TracedElementsComparator extends ViewerComparator {
	private int propertyIndex;
	/**
	 * direction is 1 for descending and 0 for ascending; 1 - direction toggles between the two.
	 */
	private static final int DESCENDING = 1;
	private int direction = DESCENDING;

	public TracedElementsComparator() {
		this.propertyIndex = 0;
		direction = DESCENDING;
	}
	
	public TracedElementsComparator(Comparator comparator) {
		super(comparator);
	}
	
	@Override
	public int compare(Viewer viewer, Object e1, Object e2) {
		int rc = 0;

		switch (propertyIndex) {
		case 0:
			AbstractTracedElementTreeItem item1 = (AbstractTracedElementTreeItem)e1;
			AbstractTracedElementTreeItem item2 = (AbstractTracedElementTreeItem)e2;			
			rc = item1.getName().compareTo(item2.getName());
			break;
		case 1:
			// Rows that are not both TracedElementTreeItem, such as group nodes, compare as equal.
			if (e1 instanceof TracedElementTreeItem && e2 instanceof TracedElementTreeItem) {				
				int traceCount1 = ((TracedElementTreeItem)e1).getRelatedTraces().size();
				int traceCount2 = ((TracedElementTreeItem)e2).getRelatedTraces().size();				
				rc = Integer.compare(traceCount1, traceCount2);
			}
			break;
		default:
			rc = 0;
		}
		
		// The natural order is inverted when descending. Names a and b give a negative rc, which
		// is flipped to positive, so b sorts first.
		if (direction == DESCENDING) {
			rc = rc * -1;
		}
		return rc;
	}

	/**
	 * Choosing the current column again toggles the direction; a new column always starts
	 * descending.
	 */
	public void setColumn(int column) {
		if (column == this.propertyIndex) {
			direction = 1 - direction;
		} else {
			this.propertyIndex = column;
			direction = DESCENDING;
		}
	}
	
	/**
	 * Maps direction to SWT.DOWN or SWT.UP, the constants a column sort indicator takes.
	 */
	public int getDirection() {
		return direction == DESCENDING ? SWT.DOWN : SWT.UP;
	}
	
}
