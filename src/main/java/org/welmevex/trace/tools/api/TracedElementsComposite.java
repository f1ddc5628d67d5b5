package org.welmevex.trace.tools.api;

import java.util.HashMap;
import java.util.Map;
import java.util.Observable;
import java.util.Observer;
import java.util.Set;

import org.eclipse.emf.common.util.URI;
import org.eclipse.emf.ecore.EObject;
import org.eclipse.jface.layout.TreeColumnLayout;
import org.eclipse.jface.viewers.ColumnLabelProvider;
import org.eclipse.jface.viewers.ColumnWeightData;
import org.eclipse.jface.viewers.DoubleClickEvent;
import org.eclipse.jface.viewers.IDoubleClickListener;
import org.eclipse.jface.viewers.ISelection;
import org.eclipse.jface.viewers.ISelectionChangedListener;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.jface.viewers.SelectionChangedEvent;
import org.eclipse.jface.viewers.TreeViewer;
import org.eclipse.jface.viewers.TreeViewerColumn;
import org.eclipse.jface.viewers.Viewer;
import org.eclipse.jface.viewers.ViewerFilter;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.DisposeEvent;
import org.eclipse.swt.events.DisposeListener;
import org.eclipse.swt.events.FocusEvent;
import org.eclipse.swt.events.FocusListener;
import org.eclipse.swt.events.KeyAdapter;
import org.eclipse.swt.events.KeyEvent;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Text;
import org.welmevex.trace.tools.TraceinoUI;
import org.welmevex.trace.tools.views.elements.AbstractTracedElementTreeItem;
import org.welmevex.trace.tools.views.elements.TracedElementTreeItem;
import org.welmevex.trace.tools.views.elements.TracedElementTreeNode;
import org.welmevex.trace.tools.views.elements.TracedElementsComparator;
import org.welmevex.trace.tools.views.elements.TracedElementsTree;
import org.welmevex.trace.tools.views.elements.TracedElementsViewContentProvider;
import org.welmevex.traceino.core.api.model.IModelLabelProvider;
import org.welmevex.traceino.core.api.model.ModelElementViewerFactory;
import org.welmevex.traceino.core.api.trace.support.AbstractTraceSupportProvider;
import org.welmevex.traceino.core.api.trace.support.ITraceSupportProviderListener;
import org.welmevex.traceino.core.api.trace.support.TraceException;
import org.welmevex.traceino.core.api.trace.support.TraceSupportProviderFactory;
import org.welmevex.traceino.core.api.util.TraceinoUtil;

/**
 * Composite containing a tree viewer presenting the elements traced to the
 * selected model element, grouped by their EClasses, together with the number
 * of related traces.
 *
 */
public class TracedElementsComposite extends Composite implements Observer,
		ITraceSupportProviderListener {
	private static final String LOAD_RESOURCE_PREFIX = "Loading resource: ";

	private static final String DEFAULT_FILTER_ELEMENT_TEXT = "type filter text";

	private TreeViewer tracedElementsTreeViewer;

	/** Label used for displaying status such as 'Loading <model URL>' */
	private Label statusLabel;

	/**
	 * The last known selected element in an editor. Used for
	 * excluding the source element from trace results.
	 */
	private EObject selectedElement;

	/**
	 * Display options passed to the label providers
	 */
	private final Map<String, Object> displayOptions = new HashMap<String, Object>();

	private static final String LOAD_ELEMENTS_LABEL = "Loading...";

	/**
	 * Composite used to display traces between a selected model element and
	 * elements of other models, bounded by given traces
	 */
	public TracedElementsComposite(Composite parent, int style) {
		super(parent, style);
		// These display options are passed with every label request in the Element column.
		displayOptions.put("includeType", Boolean.FALSE);
		createControls();
	}

	private void createControls() {
		GridLayout layout = new GridLayout(1, false);
		layout.marginWidth = 0;
		layout.marginHeight = 0;
		this.setLayout(layout);
		this.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true));

		// retrieve the last known selected element
		this.selectedElement = SelectionDispatcher.getInstance()
				.getSelectedElement();

		final Text txtFilterText = new Text(this, SWT.BORDER);
		txtFilterText.setLayoutData(new GridData(SWT.FILL, SWT.TOP, true, false));
		// The placeholder also means "no filter". The filter treats it like an empty field, so
		// typing exactly this text shows everything.
		txtFilterText.setText(DEFAULT_FILTER_ELEMENT_TEXT);

		// Swaps the placeholder out on focus and back in when the field is left empty.
		txtFilterText.addFocusListener(new FocusListener() {

			public void focusLost(FocusEvent e) {
				String filterText = txtFilterText.getText();
				if ("".equals(filterText)) {
					txtFilterText.setText(DEFAULT_FILTER_ELEMENT_TEXT);
				}
			}

			public void focusGained(FocusEvent e) {
				String filterText = txtFilterText.getText();
				if (DEFAULT_FILTER_ELEMENT_TEXT.equals(filterText)) {
					txtFilterText.setText("");
				}
			}

		});

		// Refilters after every key release. The filter reads the text field directly.
		txtFilterText.addKeyListener(new KeyAdapter() {

			public void keyReleased(KeyEvent e) {
				tracedElementsTreeViewer.refresh();
			}

		});

		// put tree viewer in separate composite so that its layout can be
		// set to a TreeColumnLayout
		Composite treeComposite = new Composite(this, SWT.NONE);
		treeComposite.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true,
				true));

		tracedElementsTreeViewer = new TreeViewer(treeComposite, SWT.BORDER
				| SWT.SINGLE | SWT.V_SCROLL | SWT.FULL_SELECTION);
		tracedElementsTreeViewer.getTree().setHeaderVisible(true);
		tracedElementsTreeViewer.getTree().setLayoutData(
				new GridData(SWT.FILL, SWT.FILL, true, true));
		tracedElementsTreeViewer
				.setContentProvider(new TracedElementsViewContentProvider());
		// A single comparator is shared by both columns; each header click switches its column
		// index.
		final TracedElementsComparator comparator = new TracedElementsComparator();
		tracedElementsTreeViewer.setComparator(comparator);
		tracedElementsTreeViewer.addFilter(new ViewerFilter() {

			@Override
			public boolean select(Viewer viewer, Object parentElement,
					Object element) {
				// see whether the element label matches wildcard pattern
				// configured in the filter text field
				AbstractTracedElementTreeItem item = (AbstractTracedElementTreeItem) element;
				if (item instanceof TracedElementTreeItem) {
					// Identity check: only the very same instance as the selected element is
					// hidden, not an equal copy.
					if (((TracedElementTreeItem) item).getElement() == TracedElementsComposite.this.selectedElement) {
						// exclude the source element from the trace display
						// results
						return false;
					}
					String filterText = txtFilterText.getText();
					// Null, empty, the placeholder and "*" all mean show every item. Any other
					// text is matched against the item name as a wildcard pattern.
					if ((filterText == null)
							|| ("".equals(filterText))
							|| (DEFAULT_FILTER_ELEMENT_TEXT.equals(filterText))
							|| ("*".equals(filterText))) {
						return true;
					}
					return TraceinoUtil.matchesUsingWildcard(
							((TracedElementTreeItem) item).getName(),
							filterText);
				} else if (item instanceof TracedElementTreeNode) {
					// The loading node has no element children and would otherwise be hidden by
					// the count below.
					if (isLoadingTreeNode((TracedElementTreeNode) item)) {
						// should keep this info item always in the tree
						return true;
					}
					// filter out empty EClass node (leaving only the one
					// which contain non-selected elements)
					AbstractTracedElementTreeItem[] children = ((TracedElementTreeNode) item)
							.getChildren();
					// Only element items other than the source element count. A node holding just
					// the source element counts 0 and is hidden. The filter text does not affect
					// nodes, so a node stays even when all its items fail the text match.
					int otherElementCount = 0;
					for (AbstractTracedElementTreeItem child : children) {
						if (!(child instanceof TracedElementTreeItem)) {
							continue;
						}
						if (((TracedElementTreeItem) child).getElement() != TracedElementsComposite.this.selectedElement) {
							otherElementCount++;
						}
					}
					if (otherElementCount > 0) {
						return true;
					}
					return false;
				}
				// Items of any other type are always shown.
				return true;
			}

		});
		tracedElementsTreeViewer
				.addSelectionChangedListener(new ISelectionChangedListener() {

					public void selectionChanged(SelectionChangedEvent event) {
						ISelection selection = event.getSelection();
						if (selection instanceof IStructuredSelection) {
							IStructuredSelection structSelection = (IStructuredSelection) selection;
							// An empty selection, or a selected node, leaves the dispatcher's
							// trace set unchanged.
							if (!structSelection.isEmpty()) {
								AbstractTracedElementTreeItem item = (AbstractTracedElementTreeItem) structSelection
										.getFirstElement();
								if (item instanceof TracedElementTreeItem) {
									Set<EObject> traces = ((TracedElementTreeItem) item)
											.getRelatedTraces();
									// trigger the set of related traces to a
									// selected element in model editor(s)
									SelectionDispatcher.getInstance()
											.setSelectedTraceSet(traces);
								}
							}
						}
					}

				});

		tracedElementsTreeViewer
				.addDoubleClickListener(new IDoubleClickListener() {

					public void doubleClick(DoubleClickEvent event) {
						ISelection selection = event.getSelection();
						// Double-clicking a node does nothing; only items whose adapted element is
						// an EObject trigger navigation.
						if (!(selection.isEmpty())
								&& (selection instanceof IStructuredSelection)) {
							IStructuredSelection structSelection = (IStructuredSelection) selection;
							Object firstElement = structSelection
									.getFirstElement();
							if (firstElement instanceof TracedElementTreeItem) {
								Object relatedObject = ((TracedElementTreeItem) firstElement)
										.getAdaptedElement();
								if (relatedObject instanceof EObject) {
									EObject relatedEObject = (EObject) relatedObject;
									// trigger the event to the model editor(s)
									// in order
									// to navigate to the given element
									SelectionDispatcher.getInstance()
											.setDoubleClickElement(
													relatedEObject);
								}
							}
						}
					}

				});

		// Create the first column for the element type name
		final TreeViewerColumn columnElement = new TreeViewerColumn(
				tracedElementsTreeViewer, SWT.LEFT);
		columnElement.getColumn().setText("Element");
		columnElement.getColumn().setMoveable(true);

		// add table layout to the composite with the tree where it was created
		// to and using properly bound column data
		TreeColumnLayout tableColumnLayout = new TreeColumnLayout();
		treeComposite.setLayout(tableColumnLayout);
		// Weights 80 and 20 split the tree width 80% to 20% between the two columns.
		tableColumnLayout.setColumnData(columnElement.getColumn(),
				new ColumnWeightData(80));

		columnElement.setLabelProvider(new ColumnLabelProvider() {

			private final Image eClassImage = TraceinoUtil
					.getImage("/org/welmevex/trace/tools/icons/EClass.gif",
							TracedElementsComposite.class);

			private final Image loadingImage = TraceinoUtil.getImage(
					"/org/welmevex/trace/tools/icons/refresh.gif",
					TracedElementsComposite.class);

			private IModelLabelProvider getLabelProvider(EObject eObj) {
				// The element must be in a resource. The provider is chosen by the file extension
				// and used without a null check.
				URI resURI = eObj.eResource().getURI();
				// fetch the label provider for the resource URI from the
				// factory (for any supported model)
				IModelLabelProvider labelProvider = ModelElementViewerFactory
						.getInstance().getLabelProvider(resURI.fileExtension());
				return labelProvider;
			}

			public String getText(Object element) {
				AbstractTracedElementTreeItem item = (AbstractTracedElementTreeItem) element;
				EObject eObj = item.getAdaptedElement();
				if (eObj != null) {
					return getLabelProvider(eObj).getLabel(eObj,
							displayOptions);
				}
				// use default name from non-EObject elements (e.g. EClass or
				// loading labels)
				return item.getName();
			}

			@Override
			public Image getImage(Object element) {
				if (element instanceof IModelElementAdapter) {
					EObject eObj = ((IModelElementAdapter) element)
							.getAdaptedElement();
					if (eObj != null) {
						return getLabelProvider(eObj).getImage(eObj);
					} else if (element instanceof TracedElementTreeNode) {
						if (isLoadingTreeNode((TracedElementTreeNode) element)) {
							return loadingImage;
						} else {
							return this.eClassImage;
						}
					}
				}
				return super.getImage(element);
			}

		});
		// alternative selection listener needed for comparator switch
		columnElement.getColumn().addSelectionListener(new SelectionAdapter() {

			public void widgetSelected(SelectionEvent e) {
				// The tree's sort indicator mirrors the comparator's current direction after the
				// column switch.
				comparator.setColumn(0);
				int dir = comparator.getDirection();
				tracedElementsTreeViewer.getTree().setSortDirection(dir);
				tracedElementsTreeViewer.getTree().setSortColumn(
						columnElement.getColumn());
				tracedElementsTreeViewer.refresh();
			}

		});

		// Create the second column for the reference count of an element to
		// selected trace sets
		final TreeViewerColumn columnTraceCount = new TreeViewerColumn(
				tracedElementsTreeViewer, SWT.LEFT);
		columnTraceCount.getColumn().setText("Reference Count");
		columnTraceCount.getColumn().setMoveable(true);
		// for a table layout to work, the column data need to be also set
		tableColumnLayout.setColumnData(columnTraceCount.getColumn(),
				new ColumnWeightData(20));

		columnTraceCount.setLabelProvider(new ColumnLabelProvider() {

			public String getText(Object element) {
				AbstractTracedElementTreeItem item = (AbstractTracedElementTreeItem) element;
				if (item instanceof TracedElementTreeItem) {
					// The count is the number of related traces of the item. Nodes show an empty
					// cell.
					return String.valueOf(((TracedElementTreeItem) item)
							.getRelatedTraces().size());
				}
				return "";
			}

		});
		// alternative selection listener needed for comparator switch
		columnTraceCount.getColumn().addSelectionListener(
				new SelectionAdapter() {

					public void widgetSelected(SelectionEvent e) {
						comparator.setColumn(1);
						int dir = comparator.getDirection();
						tracedElementsTreeViewer.getTree().setSortDirection(
								dir);
						tracedElementsTreeViewer.getTree().setSortColumn(
								columnTraceCount.getColumn());
						tracedElementsTreeViewer.refresh();
					}

				});

		// Hash lookup makes the viewer rely on the items' equals and hashCode to find them.
		tracedElementsTreeViewer.setUseHashlookup(true);
		// auto-expand first two levels (up to EClasses of model elements)
		tracedElementsTreeViewer.setAutoExpandLevel(2);

		statusLabel = new Label(this, SWT.NONE);
		statusLabel.setLayoutData(new GridData(SWT.FILL, SWT.TOP, true, false));

		// register as an observer and trace support listener
		SelectionDispatcher.getInstance().addObserver(this);
		TraceSupportProviderFactory.getInstance().createTraceSupportProvider()
				.addListener(this);
		// A composite disposed with its parent, as when its view closes, gets no dispose() call,
		// only this event.
		addDisposeListener(new DisposeListener() {
			@Override
			public void widgetDisposed(DisposeEvent e) {
				SelectionDispatcher.getInstance().deleteObserver(TracedElementsComposite.this);
			}
		});
	}

	/**
	 * The loading node is recognized only by its label. Any node named the same is treated as a
	 * loading node.
	 */
	private static boolean isLoadingTreeNode(TracedElementTreeNode node) {
		return LOAD_ELEMENTS_LABEL.equals(node.getName());
	}

	/**
	 * Reloads the traced elements whenever the element selected in an editor
	 * changes; other selection notifications are ignored.
	 */
	@Override
	public void update(Observable obs, Object obj) {
		// Only a change of the editor selection reloads the tree; trace and trace set changes are
		// ignored.
		if (!obj.equals(SelectionDispatcher.SELECTED_EDITOR_ELEMENT)) {
			return;
		}
		/**
		 * Launch the loader as a queued operation in order not to block the
		 * UI while loading the traces.
		 */
		this.selectedElement = SelectionDispatcher.getInstance()
				.getSelectedElement();
		if (this.selectedElement != null) {
			// The loading tree and the final tree are posted to the same display in that order, so
			// the loading label appears before the results replace it.
			Runnable loadThread = new Runnable() {

				/**
				 * Loads the traces to the selected element and hands the
				 * results over to the UI thread.
				 */
				public void run() {
					// The field is read once, when the runnable runs, so a selection made while it
					// was queued is the one loaded. A selection cleared meanwhile has already
					// emptied the tree.
					final EObject element = selectedElement;
					if (element == null) {
						return;
					}
					/**
					 * Show loading label in the tree in the UI thread and
					 * clear the trace selection in the dispatcher since at
					 * the moment no trace is selected.
					 */
					TraceinoUI.runAsync(getDisplay(),
							new Runnable() {

								public void run() {
									/**
									 * First set the proxy loading tree to the
									 * viewer to show a loading label until the
									 * traces are loaded. After that reload the
									 * tree with concrete traces.
									 */
									tracedElementsTreeViewer
											.setInput(createProxyLoadingTree());
									/**
									 * Reset selection in order not to display
									 * outdated traces in e.g. browsing view
									 */
									SelectionDispatcher.getInstance()
											.setSelectedTraceSet(null);
								}

							});
					AbstractTraceSupportProvider traceProvider = TraceSupportProviderFactory
							.getInstance().createTraceSupportProvider();
					try {
						// A failure here is printed and loading continues.
						traceProvider.getTraceLinks(element.eClass());
					} catch (TraceException e) {
						e.printStackTrace();
					}
					/**
					 * Store the value returned by the call since it is final
					 * and cannot be re-initialized within the action to be
					 * executed in the UI thread.
					 */
					final EObject[] traces;
					try {
						traces = traceProvider.getTracesToElement(element);
					} catch (TraceException e) {
						// A failure leaves the loading tree in place and ends this runnable with
						// the exception.
						throw new RuntimeException(e);
					}
					TraceinoUI.runAsync(
							getDisplay(),
							new Runnable() {

								public void run() {
									tracedElementsTreeViewer
											.setInput(TracedElementsTree
													.createFromTracesList(traces));
									// The trace set was already cleared when the loading tree was
									// shown. This call only notifies if something set a new set in
									// between, because null to null is ignored.
									if (traces.length == 0) {
										// no traces to a selected element -
										// clear
										// selection and trigger the trace view
										// in order not to display the outdated
										// traces
										SelectionDispatcher.getInstance()
												.setSelectedTraceSet(null);
									}
								}

							});
				}

			};
			TraceinoUI.enqueueUIOperation(loadThread);
		} else {
			/**
			 * If no element is selected then simply set the input of this
			 * viewer to null
			 */
			TraceinoUI.runAsync(getDisplay(), new Runnable() {

				public void run() {
					tracedElementsTreeViewer.setInput(null);
					// clear the selection observed by other parts
					SelectionDispatcher.getInstance().setSelectedTraceSet(null);
				}
			});
		}
	}

	private static TracedElementsTree createProxyLoadingTree() {
		// populate the viewer with a single loading node shown until the
		// traces are loaded
		TracedElementsTree tree = new TracedElementsTree();
		// The node reference is not kept. Passing the tree to the constructor is what adds it to
		// the tree.
		new TracedElementTreeNode(LOAD_ELEMENTS_LABEL, tree);
		return tree;
	}

	/**
	 * Unregisters itself from the selection dispatcher.
	 */
	@Override
	public void dispose() {
		super.dispose();
		// Unregistering stops selection events from reaching this disposed composite's viewer.
		SelectionDispatcher.getInstance().deleteObserver(this);
	}

	/**
	 * Should display information that some resource is being loaded in the UI
	 */
	public void notifyResourceLoad(final URI resourceURI) {
		// may be called from different than UI thread
		if ((this.statusLabel == null) || (statusLabel.isDisposed())) {
			return;
		}
		// For example, the text "Loading resource: " followed by the resource URI string.
		final String statusText = LOAD_RESOURCE_PREFIX + resourceURI.toString();
		TraceinoUI.runAsync(getDisplay(),
				new Runnable() {

					public void run() {
						statusLabel.setText(statusText);
						statusLabel.setToolTipText(statusText);
					}

				});
	}

	public void notifyResourceLoaded(final URI resourceURI) {
		// may be called from different than UI thread
		if ((this.statusLabel == null) || (statusLabel.isDisposed())) {
			return;
		}
		TraceinoUI.runAsync(getDisplay(),
				new Runnable() {

					public void run() {
						// Any load finishing clears the label, even if another load's text is
						// showing.
						statusLabel.setText("");
						statusLabel.setToolTipText("");
					}

				});
	}

}
