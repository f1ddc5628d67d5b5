package org.welmevex.trace.tools;

import org.eclipse.emf.ecore.resource.Resource;
import org.eclipse.jface.viewers.Viewer;
import org.eclipse.jface.viewers.ViewerComparator;

/**
 * Sorts trace models by URI.
 */
public class TraceModelComparator extends ViewerComparator {

	@Override
	public int compare(Viewer viewer, Object e1, Object e2) {
		return ((Resource) e1).getURI().toString().compareTo(((Resource) e2).getURI().toString());
	}

}
