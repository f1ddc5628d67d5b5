/*
 * Builds and queries a tree of EMF elements for a view, grouped either by the location of each
 * element's resource or, for a single trace, by the trace's references. The root is a node named
 * "root" with no parent. Intermediate levels are ElementTreeNode instances and leaves are
 * ElementTreeItem wrappers around elements. The queries walk the tree recursively and collect only
 * leaves, so looking up an element only works for items that one of the two factory methods placed
 * under nodes.
 */
package org.welmevex.trace.tools.views.elements;

import java.util.Collection;
import java.util.HashSet;
import java.util.Set;

import org.eclipse.emf.common.util.URI;
import org.eclipse.emf.ecore.EObject;
import org.eclipse.emf.ecore.ETypedElement;
import org.eclipse.emf.ecore.resource.Resource;
import org.welmevex.model.tcore.TReference;
import org.welmevex.model.tcore.TTrace;
import org.welmevex.traceino.core.api.util.TraceinoUtil;

public class TraceableElementsTree extends ElementTreeNode {

	public TraceableElementsTree() {
		super("root",null);
	}

	/**
	 * The HashSet removes duplicates, so an element that appears under several paths is returned
	 * once, in no defined order.
	 */
	public Set<EObject> getAllElements() {
		Set<AbstractElementTreeItem> items = getAllItems();
		
		Set<EObject> elements = new HashSet<EObject>();
		for (AbstractElementTreeItem item : items) {
			if (item instanceof ElementTreeItem) {
				elements.add(((ElementTreeItem) item).getElement());
			}
		}
		
		return elements;
	}
	
	/**
	 * Compares by identity, not equals. It returns the first match in HashSet iteration order, or
	 * null when the element is not in the tree.
	 */
	public ElementTreeItem findItemByElement(EObject element) {
		for (AbstractElementTreeItem item : getAllItems()) {
			if (item instanceof ElementTreeItem) {
				EObject currentElement = ((ElementTreeItem) item).getElement();
				if (currentElement == element) {
					return (ElementTreeItem) item;
				}
			}
		}
		
		return null;
	}

	public Set<AbstractElementTreeItem> getAllItems() {
		Set<AbstractElementTreeItem> items = new HashSet<AbstractElementTreeItem>();
		addItemsToSet(this, items);
		return items;
	}

	/**
	 * Anything that is not an ElementTreeItem is treated as a node and recursed into, so nodes
	 * themselves never reach the set.
	 */
	private void addItemsToSet(ElementTreeNode node,
			Set<AbstractElementTreeItem> items) {
		for (AbstractElementTreeItem item : node.getChildren()) {
			if (item instanceof ElementTreeItem) {
				items.add(item);
			} else {
				addItemsToSet((ElementTreeNode) item, items);
			}
		}
	}

	public static TraceableElementsTree createFromElementsList(EObject[] elements) {
		TraceableElementsTree tree = new TraceableElementsTree();
		
		// An empty array yields only the bare root. Otherwise the address node of the first
		// element's resource is created up front, and addToModel looks nodes up by that name
		// before creating another.
		if (elements.length > 0) {
			Resource firstResource = elements[0].eResource();
			URI uri = firstResource.getURI();
			String root = getURIAddress(uri);
			new ElementTreeNode(root, tree);
			for (EObject element : elements) {
				addToModel(tree, element);
			}		
			return tree;
		} else {
			return tree;
		}
	}
	
	public static TraceableElementsTree createFromTrace(EObject trace, boolean validateReferenceSettings) {
		TraceableElementsTree tree = new TraceableElementsTree();
		if (trace == null) {
			return tree;
		}
		
		// The cast requires the trace's EClass to be a TTrace. Each reference that class declares
		// becomes one child of a root node named after the class.
		Set<TReference> references = TraceinoUtil.getAllTraceReferences((TTrace) trace.eClass());	

		ElementTreeNode rootItem = new ElementTreeNode(trace.eClass().getName(), tree);
		rootItem.setRelatedObject(trace);
		for (TReference reference : references) {
			StringBuilder referenceLabelBuilder = new StringBuilder();
			referenceLabelBuilder.append(reference.getName());
			referenceLabelBuilder.append(" (");
			referenceLabelBuilder.append("min: " + reference.getLowerBound());
			referenceLabelBuilder.append(", max: ");
			int upperBound = reference.getUpperBound();
			// An unbounded upper bound is shown as "*", giving labels such as "source (min: 1, max: *)
			// ...OK".
			if (upperBound != ETypedElement.UNBOUNDED_MULTIPLICITY) {
				referenceLabelBuilder.append(upperBound);
			} else {
				referenceLabelBuilder.append("*");
			}
			referenceLabelBuilder.append(")");
			
			// Completeness is checked only when validation is requested. An incomplete reference
			// simply gets no suffix.
			if (validateReferenceSettings) {
				boolean referenceComplete = TraceinoUtil.isTraceReferenceComplete(trace, reference);
				if (referenceComplete) {
					referenceLabelBuilder.append(" ...OK");
				}
			}
			ElementTreeNode referenceNode = new ReferenceNode(referenceLabelBuilder.toString(), rootItem, reference);
			referenceNode.setRelatedObject(reference);
			
			// Each element linked through this reference becomes a leaf under the reference node,
			// so an element linked by two references appears twice.
			Collection<EObject> linkedElements = TraceinoUtil.getTraceReferenceLinkedElements(trace, reference);
			for (EObject linkedElement : linkedElements) {
				new ElementTreeItem(linkedElement, referenceNode);	
			}
		}
		
		return tree;
	}

	/**
	 * Uses every segment, including the file name. For platform:/resource/proj/m.xmi the segments
	 * are resource, proj, m.xmi, and start 1 skips resource, so the element lands under Workspace,
	 * proj, m.xmi. Each level is looked up by name before a new node is made.
	 */
	private static ElementTreeItem addToModel(TraceableElementsTree tree, EObject element) {
		URI resourceURI = element.eResource().getURI();
		String[] segments = resourceURI.segments();
		int start = 0;
		if (resourceURI.isPlatform()) {
			start = 1;
		}

		String nodeNameAtLevel1 = getURIAddress(resourceURI);
		ElementTreeNode node = (ElementTreeNode) tree.getChild(nodeNameAtLevel1);
		if (node == null) {
			node = new ElementTreeNode(nodeNameAtLevel1, tree);
		}
		for (int i = start; i < segments.length; ++i) {
			String segment = segments[i];
			AbstractElementTreeItem item = node.getChild(segment);
			if (item == null) {
				item = new ElementTreeNode(segment, node);
			}
			node = (ElementTreeNode) item;
		}
		ElementTreeItem modelItem = new ElementTreeItem(element, node);
		return modelItem;
	}

	private static String getURIAddress(URI uri) {
		if (uri.isPlatform()) {
			return "Workspace";
		} else {
			return uri.scheme() + "://" + uri.host();
		}
	}

}
