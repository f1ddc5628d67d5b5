/*
 * Shows an Ecore resource as a single-column tree and keeps the tree's selection in step with the
 * element it is asked to show. createContents must run first: it builds the TreeViewer inside the
 * base class's composite and sets up the pieces around it. These are a content provider, a filter
 * that defers to filterObject, a label comparator and a label provider. A selection listener hands
 * the user's picks to setSelectedElement. showElement then reuses that viewer, and it reloads the
 * input only when the element comes from a different resource than the one last shown.
 */
package org.welmevex.trace.tools.model.api;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.eclipse.emf.ecore.EObject;
import org.eclipse.emf.ecore.resource.Resource;
import org.eclipse.jface.layout.TreeColumnLayout;
import org.eclipse.jface.viewers.ColumnLabelProvider;
import org.eclipse.jface.viewers.ColumnWeightData;
import org.eclipse.jface.viewers.ISelection;
import org.eclipse.jface.viewers.ISelectionChangedListener;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.jface.viewers.SelectionChangedEvent;
import org.eclipse.jface.viewers.StructuredSelection;
import org.eclipse.jface.viewers.TreeViewer;
import org.eclipse.jface.viewers.TreeViewerColumn;
import org.eclipse.jface.viewers.Viewer;
import org.eclipse.jface.viewers.ViewerFilter;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.widgets.Composite;
import org.welmevex.trace.tools.model.EcoreModelElementsComparator;
import org.welmevex.trace.tools.model.EcoreModelTreeContentProvider;
import org.welmevex.traceino.core.api.model.AbstractModelElementViewer;

/**
 * Default viewer for ecore models.
 * 
 */

public class DefaultEcoreModelElementViewer extends AbstractModelElementViewer {
	
	/**
	 * Resource whose first root object is the current tree input; it is null until the first
	 * showElement call, so that call always loads the tree.
	 */
	private Resource resource;
	private TreeViewer modelElementsTreeViewer;
	
	public DefaultEcoreModelElementViewer() {
	}
	
	@Override
	public void showElement(EObject element) {
		// Reference comparison: while elements come from the same resource, the input is not
		// reset, so the tree keeps its expansion and only the selection moves.
		if(element.eResource() != resource){
			resource = element.eResource();
			List<EObject> contents = resource.getContents();
			// With no contents the tree keeps its previous input, and only the first root object
			// is ever passed as input.
			if(!contents.isEmpty()){
				EObject rootElement = contents.get(0);
				modelElementsTreeViewer.setInput(rootElement);
				modelElementsTreeViewer.expandAll();
			}
		}
		StructuredSelection selection = new StructuredSelection(element);
		// A programmatic selection also reaches the listener added in createContents, which passes
		// the element on to setSelectedElement.
		modelElementsTreeViewer.setSelection(selection);
	}
	
	public void createContents() {
		Composite treeComposite = new Composite(getComposite(), SWT.NONE);
		treeComposite.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true));

		// SWT.SINGLE keeps at most one row selected, which matches the selection listener reading
		// only the first element.
		modelElementsTreeViewer = new TreeViewer(treeComposite, SWT.SINGLE | SWT.BORDER | SWT.V_SCROLL
				| SWT.FULL_SELECTION);
		modelElementsTreeViewer.getTree().setHeaderVisible(false);
		modelElementsTreeViewer.getTree().setLayoutData(
				new GridData(SWT.FILL, SWT.FILL, true, true));
		modelElementsTreeViewer.setContentProvider(new EcoreModelTreeContentProvider());
		// Rows that are not EObjects always pass, while EObjects are kept only when the base
		// class's filterObject returns true.
		modelElementsTreeViewer.addFilter(new ViewerFilter(){
			@Override
			public boolean select(Viewer viewer, Object parentElement,
					Object element) {
				boolean select = true;
				if(element instanceof EObject){
					select = filterObject((EObject) element);
				}
				return select;
			}
		});
		// The comparator starts on column 0 in descending order, so labels are shown in reverse
		// order until the column is clicked.
		final EcoreModelElementsComparator comparator = new EcoreModelElementsComparator();
		modelElementsTreeViewer.setComparator(comparator);
		final TreeViewerColumn columnElement = new TreeViewerColumn(
				modelElementsTreeViewer, SWT.LEFT);
		columnElement.getColumn().setText("Element");
		columnElement.getColumn().setMoveable(true);

		// With one column of weight 80, the TreeColumnLayout gives that column the whole width of
		// the composite.
		TreeColumnLayout tableColumnLayout = new TreeColumnLayout();
		treeComposite.setLayout(tableColumnLayout);

		tableColumnLayout.setColumnData(columnElement.getColumn(),
				new ColumnWeightData(80));

		// One options map, built once, is passed unchanged to the base class's label provider for
		// every row.
		final Map<String, Object> displayOptions = new HashMap<String, Object>();
		displayOptions.put("includeType", true);
		
		columnElement.setLabelProvider(new ColumnLabelProvider() {
			@Override
			public String getText(Object element) {
				return getLabelProvider().getLabel((EObject) element, displayOptions);
			}
			@Override
			public Image getImage(Object element) {
				return getLabelProvider().getImage((EObject) element);
			}
		});
		// Because the comparator already sits on column 0, the first click toggles direction from
		// 1 to 0 (ascending, SWT.UP), and each later click alternates again.
		columnElement.getColumn().addSelectionListener(new SelectionAdapter() {
			public void widgetSelected(SelectionEvent e) {
				comparator.setColumn(0);
				modelElementsTreeViewer.getTree().setSortDirection(comparator.getDirection());
				modelElementsTreeViewer.getTree().setSortColumn(columnElement.getColumn());
				// The refresh re-sorts the rows with the new direction.
				modelElementsTreeViewer.refresh();
			}
		});
		modelElementsTreeViewer.addSelectionChangedListener(new ISelectionChangedListener(){
			@Override
			public void selectionChanged(SelectionChangedEvent event) {
				ISelection selection = event.getSelection();
				// Non-structured and empty selections are ignored, so setSelectedElement only
				// receives an element, cast on the assumption that rows are EObjects.
				if(!(selection instanceof IStructuredSelection)){
					return;
				}
				IStructuredSelection structSelection = (IStructuredSelection) selection;
				if(structSelection.isEmpty()){
					return;
				}
				setSelectedElement((EObject) structSelection.getFirstElement());
			}
		});
	}

}
