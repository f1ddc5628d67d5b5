/*
 * Builds a small metamodel in memory and checks how the three view trees arrange what they are
 * given. The metamodel has a Part class with a name attribute and a Link trace type whose
 * many-valued target reference points at parts. The models tree groups resources by URI, first by
 * workspace folder and then by host. The elements tree puts each element under its resource and
 * finds items by object identity. The traced-elements tree merges elements that have the same
 * label and counts the traces that link them.
 */
package org.welmevex.trace.tools;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.eclipse.emf.common.util.URI;
import org.eclipse.emf.ecore.EAttribute;
import org.eclipse.emf.ecore.EClass;
import org.eclipse.emf.ecore.EObject;
import org.eclipse.emf.ecore.EPackage;
import org.eclipse.emf.ecore.EcoreFactory;
import org.eclipse.emf.ecore.EcorePackage;
import org.eclipse.emf.ecore.resource.Resource;
import org.eclipse.emf.ecore.resource.impl.ResourceImpl;
import org.eclipse.emf.ecore.util.EcoreUtil;
import org.junit.jupiter.api.Test;
import org.welmevex.model.tcore.TReference;
import org.welmevex.model.tcore.TTrace;
import org.welmevex.model.tcore.TcorePackage;
import org.welmevex.trace.tools.views.elements.AbstractElementTreeItem;
import org.welmevex.trace.tools.views.elements.AbstractTracedElementTreeItem;
import org.welmevex.trace.tools.views.elements.ElementTreeNode;
import org.welmevex.trace.tools.views.elements.TraceableElementsTree;
import org.welmevex.trace.tools.views.elements.TracedElementTreeItem;
import org.welmevex.trace.tools.views.elements.TracedElementTreeNode;
import org.welmevex.trace.tools.views.elements.TracedElementsTree;
import org.welmevex.trace.tools.views.models.AbstractModelTreeItem;
import org.welmevex.trace.tools.views.models.ModelTreeNode;
import org.welmevex.trace.tools.views.models.TraceableModelsTree;

class TreesTest {

	/**
	 * Element class; its name attribute gives item labels such as "Part one", which the trees use
	 * as path segments and as merge keys.
	 */
	private static final EClass PART;

	/**
	 * Trace type; the traced tree is expected to list its target elements under a "Targets" node.
	 */
	private static final TTrace LINK;

	static {
		// Both classifiers are added to this package at the end of the block, so each of them has
		// an owning package with a namespace URI.
		EPackage ePackage = EcoreFactory.eINSTANCE.createEPackage();
		ePackage.setNsURI("urn:trees-test");
		PART = EcoreFactory.eINSTANCE.createEClass();
		PART.setName("Part");
		EAttribute name = EcoreFactory.eINSTANCE.createEAttribute();
		name.setName("name");
		name.setEType(EcorePackage.Literals.ESTRING);
		PART.getEStructuralFeatures().add(name);
		// Creates a new instance of the TTrace metaclass, which is a trace type in its own right,
		// not a trace object.
		LINK = (TTrace) EcoreUtil.create(TcorePackage.TTRACE);
		LINK.setName("Link");
		TReference target = (TReference) EcoreUtil.create(TcorePackage.TREFERENCE);
		target.setName("target");
		target.setEType(PART);
		target.setUpperBound(-1);
		LINK.getEStructuralFeatures().add(target);
		ePackage.getEClassifiers().add(PART);
		ePackage.getEClassifiers().add(LINK);
	}

	/**
	 * A bare resource that belongs to no resource set; only its URI matters to the trees.
	 */
	private static Resource resource(String uri) {
		return new ResourceImpl(URI.createURI(uri));
	}

	/**
	 * Adding the part to the resource's contents gives it that resource, and the elements tree
	 * groups elements by their resource.
	 */
	private static EObject part(String name, Resource resource) {
		EObject part = EcoreUtil.create(PART);
		part.eSet(PART.getEStructuralFeature("name"), name);
		resource.getContents().add(part);
		return part;
	}

	/**
	 * Keeps the children's order, so the assertions below also check the order in which the tree
	 * builds nodes.
	 */
	private static List<String> names(AbstractModelTreeItem[] items) {
		List<String> names = new ArrayList<String>();
		for (AbstractModelTreeItem item : items) {
			names.add(item.getName());
		}
		return names;
	}

	@Test
	void modelsAreGroupedByWorkspaceFoldersAndByHost() {
		TraceableModelsTree tree = TraceableModelsTree.createFromModelsList(new Resource[] { resource("platform:/resource/p/dir/a.xmi"),
				resource("platform:/resource/p/b.xmi"), resource("http://host/x/c.xmi"), resource("platform:/resource/p/dir/d.xmi") });
		assertEquals(Arrays.asList("Workspace", "http://host"), names(tree.getChildren()));
		ModelTreeNode p = (ModelTreeNode) ((ModelTreeNode) tree.getChild("Workspace")).getChild("p");
		// dir comes before b.xmi because a.xmi created it first; d.xmi then joins the existing dir
		// node instead of creating a second one.
		assertEquals(Arrays.asList("dir", "b.xmi"), names(p.getChildren()));
		assertEquals(Arrays.asList("a.xmi", "d.xmi"), names(((ModelTreeNode) p.getChild("dir")).getChildren()));
		// A model leaf's path is the full URI of its resource.
		assertEquals("http://host/x/c.xmi", ((ModelTreeNode) ((ModelTreeNode) tree.getChild("http://host")).getChild("x")).getChildren()[0].getPath());
		assertEquals(4, tree.getAllModels().size());
	}

	@Test
	void elementsAreGroupedByTheirResourcesAndFoundByIdentity() {
		Resource a = resource("platform:/resource/p/a.xmi");
		EObject one = part("one", a);
		EObject two = part("two", a);
		EObject three = part("three", resource("http://host/b.xmi"));
		TraceableElementsTree tree = TraceableElementsTree.createFromElementsList(new EObject[] { one, two, three });
		ElementTreeNode aNode = (ElementTreeNode) ((ElementTreeNode) ((ElementTreeNode) tree.getChild("Workspace")).getChild("p")).getChild("a.xmi");
		assertEquals(2, aNode.getChildren().length);
		// An element's path is its resource URI, a slash, then its label.
		assertEquals("http://host/b.xmi/Part three", ((ElementTreeNode) ((ElementTreeNode) tree.getChild("http://host")).getChild("b.xmi")).getChildren()[0].getPath());
		assertSame(two, tree.findItemByElement(two).getElement());
		// A new part with the same name in the same resource is a different object, so it is not
		// found; the tree was also built before that part existed.
		assertNull(tree.findItemByElement(part("two", a)));
		assertEquals(3, tree.getAllElements().size());
		// No elements at all give a tree with no roots.
		AbstractElementTreeItem[] roots = TraceableElementsTree.createFromElementsList(new EObject[0]).getChildren();
		assertEquals(0, roots.length);
	}

	@Test
	void tracedElementsWithEqualLabelsAreMergedAndCountTheirTraces() {
		Resource a = resource("platform:/resource/p/a.xmi");
		EObject one = part("one", a);
		EObject otherOne = part("one", resource("platform:/resource/p/b.xmi"));
		EObject two = part("two", a);
		EObject first = EcoreUtil.create(LINK);
		EObject second = EcoreUtil.create(LINK);
		TReference target = (TReference) LINK.getEStructuralFeature("target");
		first.eSet(target, Arrays.asList(one, two));
		second.eSet(target, Arrays.asList(otherOne));
		TracedElementsTree tree = TracedElementsTree.createFromTracesList(new EObject[] { first, second });

		TracedElementTreeNode targets = (TracedElementTreeNode) tree.getChild("Targets");
		AbstractTracedElementTreeItem[] items = targets.getChildren();
		assertEquals(2, items.length);
		// one and otherOne both carry the label "Part one" but sit in different resources. They
		// merge into a single item that keeps the first element it met, and that item holds both
		// traces: first and second.
		TracedElementTreeItem merged = (TracedElementTreeItem) targets.getChild("Part one");
		assertSame(one, merged.getElement());
		assertEquals(2, merged.getRelatedTraces().size());
		assertEquals(1, ((TracedElementTreeItem) targets.getChild("Part two")).getRelatedTraces().size());
	}

}
