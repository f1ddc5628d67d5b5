/*
 * Regroups the elements linked by a list of traces. There is one group per reference name, shown
 * as a plural label, and within each group one item per element label; each item records every
 * trace that links it. The traces collected on an item supply the count that
 * TracedElementsComparator sorts on.
 */
package org.welmevex.trace.tools.views.elements;

import java.util.Collection;
import java.util.Set;

import org.eclipse.emf.ecore.EObject;
import org.welmevex.model.tcore.TReference;
import org.welmevex.model.tcore.TTrace;
import org.welmevex.traceino.core.api.util.TraceinoUtil;

public class TracedElementsTree extends TracedElementTreeNode {

	public TracedElementsTree() {
		super("root", null);
	}

	public static TracedElementsTree createFromTracesList(EObject[] traces) {
		TracedElementsTree tree = new TracedElementsTree();

		for (EObject trace : traces) {
			// The cast requires each trace's EClass to be a TTrace.
			Set<TReference> references = TraceinoUtil.getAllTraceReferences((TTrace)trace.eClass());	
			for (TReference reference : references) {
				String nodeName = TraceinoUtil.createPluralLabel(reference.getName(), true);
				TracedElementTreeNode group = (TracedElementTreeNode)tree.getChild(nodeName);
				if (group == null) {
					group = new TracedElementTreeNode(nodeName, tree);
				}
				
				Collection<EObject> referencedElements = TraceinoUtil.getTraceReferenceLinkedElements(trace, reference);
				for (EObject referencedElement : referencedElements) {
					String elementLabel = TraceinoUtil.getElementLabel(referencedElement, true, false);
					// Items are matched by label, not identity, so two elements with the same
					// label share the item created for the first one.
					TracedElementTreeItem item = (TracedElementTreeItem)group.getChild(elementLabel);
					if (item == null) {
						item = new TracedElementTreeItem(referencedElement, group);
					} 
					item.addRelatedTrace(trace);					
				}
			}
		}

		return tree;
	}

}
