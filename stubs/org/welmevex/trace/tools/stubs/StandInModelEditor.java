/*
 * STAND-IN for a host model editor (such as an Ecore tree editor in the Eclipse workbench). It shows
 * every loaded model other than metamodels and trace models as a JFace tree, publishes its
 * selection as the editor's selection and, as the browser of those models, selects and reveals
 * the element it is asked to navigate to.
 */
package org.welmevex.trace.tools.stubs;

import java.util.ArrayList;
import java.util.List;

import org.eclipse.emf.ecore.EObject;
import org.eclipse.emf.ecore.EPackage;
import org.eclipse.emf.ecore.resource.Resource;
import org.eclipse.emf.ecore.resource.ResourceSet;
import org.eclipse.jface.viewers.ArrayContentProvider;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.jface.viewers.ITreeContentProvider;
import org.eclipse.jface.viewers.LabelProvider;
import org.eclipse.jface.viewers.StructuredSelection;
import org.eclipse.jface.viewers.TreeViewer;
import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Composite;
import org.welmevex.trace.tools.model.EcoreModelTreeContentProvider;
import org.welmevex.traceino.core.api.browsing.IModelElementBrowser;
import org.welmevex.traceino.core.api.editor.AbstractModelEditor;
import org.welmevex.traceino.core.api.util.TraceinoUtil;

public class StandInModelEditor extends AbstractModelEditor implements IModelElementBrowser {

	private TreeViewer treeViewer;

	public void createControl(Composite parent, ResourceSet resourceSet) {
		treeViewer = new TreeViewer(parent, SWT.SINGLE | SWT.BORDER | SWT.V_SCROLL);
		final EcoreModelTreeContentProvider elementContent = new EcoreModelTreeContentProvider();
		treeViewer.setContentProvider(new ITreeContentProvider() {
			@Override
			public Object[] getElements(Object input) {
				return ArrayContentProvider.getInstance().getElements(input);
			}

			@Override
			public Object[] getChildren(Object parentElement) {
				return elementContent.getChildren(parentElement);
			}

			@Override
			public Object getParent(Object element) {
				return elementContent.getParent(element);
			}

			@Override
			public boolean hasChildren(Object element) {
				return elementContent.hasChildren(element);
			}
		});
		treeViewer.setLabelProvider(new LabelProvider() {
			@Override
			public String getText(Object element) {
				return TraceinoUtil.getElementLabel((EObject) element, true, false);
			}
		});
		treeViewer.addSelectionChangedListener(event -> {
			Object selected = ((IStructuredSelection) event.getSelection()).getFirstElement();
			setSelectedElement((EObject) selected);
		});

		List<EObject> roots = new ArrayList<EObject>();
		for (Resource resource : resourceSet.getResources()) {
			for (EObject root : resource.getContents()) {
				if (!(root instanceof EPackage) && !TraceinoUtil.isTrace(root)) {
					roots.add(root);
				}
			}
		}
		treeViewer.setInput(roots);
		treeViewer.expandAll();
	}

	public TreeViewer getTreeViewer() {
		return treeViewer;
	}

	@Override
	public void navigateToElement(EObject element) {
		treeViewer.setSelection(new StructuredSelection(element), true);
	}

}
