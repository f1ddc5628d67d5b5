/*
 * Walks the user through creating or editing one trace object on up to four pages: pick a trace
 * reference type and a trace model, pick models and filter options, check the elements to link,
 * then review the trace's properties. The Next and Back handlers dispose the current page's
 * widgets and build the neighbouring page, chosen by currentPageIndex. Each page builder sets that
 * index and the button states itself. The pages share the trace, the selected reference and its
 * type, the elementsfilterOptions map and the elementsToTrace list. Every model change runs
 * through TraceinoUtil.executeOperationOnResourceSet, OK stores the trace through the trace
 * support provider, and closing without OK undoes the dialog's changes.
 */
package org.welmevex.trace.tools;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Observable;
import java.util.Observer;
import java.util.Set;

import org.eclipse.emf.common.util.URI;
import org.eclipse.emf.ecore.EClass;
import org.eclipse.emf.ecore.EClassifier;
import org.eclipse.emf.ecore.EObject;
import org.eclipse.emf.ecore.EPackage;
import org.eclipse.emf.ecore.EStructuralFeature;
import org.eclipse.emf.ecore.ETypedElement;
import org.eclipse.emf.ecore.resource.Resource;
import org.eclipse.emf.ecore.resource.ResourceSet;
import org.eclipse.emf.ecore.resource.impl.ResourceSetImpl;
import org.eclipse.emf.ecore.util.EcoreUtil;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.jface.layout.TableColumnLayout;
import org.eclipse.jface.viewers.ArrayContentProvider;
import org.eclipse.jface.viewers.CellLabelProvider;
import org.eclipse.jface.viewers.CheckStateChangedEvent;
import org.eclipse.jface.viewers.CheckboxTreeViewer;
import org.eclipse.jface.viewers.ColumnLabelProvider;
import org.eclipse.jface.viewers.ColumnWeightData;
import org.eclipse.jface.viewers.ICheckStateListener;
import org.eclipse.jface.viewers.ISelection;
import org.eclipse.jface.viewers.ISelectionChangedListener;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.jface.viewers.SelectionChangedEvent;
import org.eclipse.jface.viewers.StructuredSelection;
import org.eclipse.jface.viewers.TableViewer;
import org.eclipse.jface.viewers.TableViewerColumn;
import org.eclipse.jface.viewers.Viewer;
import org.eclipse.jface.viewers.ViewerCell;
import org.eclipse.jface.viewers.ViewerComparator;
import org.eclipse.jface.viewers.ViewerFilter;
import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.SashForm;
import org.eclipse.swt.events.DisposeEvent;
import org.eclipse.swt.events.DisposeListener;
import org.eclipse.swt.events.ExpandEvent;
import org.eclipse.swt.events.ExpandListener;
import org.eclipse.swt.events.FocusEvent;
import org.eclipse.swt.events.FocusListener;
import org.eclipse.swt.events.KeyAdapter;
import org.eclipse.swt.events.KeyEvent;
import org.eclipse.swt.events.MouseAdapter;
import org.eclipse.swt.events.MouseEvent;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.graphics.Font;
import org.eclipse.swt.graphics.FontData;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.layout.FillLayout;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Combo;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.ExpandBar;
import org.eclipse.swt.widgets.ExpandItem;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Link;
import org.eclipse.swt.widgets.Table;
import org.eclipse.swt.widgets.Text;
import org.welmevex.model.tcore.TReference;
import org.welmevex.model.tcore.TTrace;
import org.welmevex.trace.tools.api.SelectionDispatcher;
import org.welmevex.trace.tools.views.elements.AbstractElementTreeItem;
import org.welmevex.trace.tools.views.elements.ElementTreeItem;
import org.welmevex.trace.tools.views.elements.ElementTreeNode;
import org.welmevex.trace.tools.views.elements.ElementsTreeContentProvider;
import org.welmevex.trace.tools.views.elements.MetaElementsComparator;
import org.welmevex.trace.tools.views.elements.MetaElementsViewContentProvider;
import org.welmevex.trace.tools.views.elements.TraceableElementsTree;
import org.welmevex.trace.tools.views.models.AbstractModelTreeItem;
import org.welmevex.trace.tools.views.models.ModelTreeItem;
import org.welmevex.trace.tools.views.models.ModelTreeNode;
import org.welmevex.trace.tools.views.models.ModelsTreeContentProvider;
import org.welmevex.trace.tools.views.models.ModelsTreeLabelProvider;
import org.welmevex.trace.tools.views.models.TraceableModelsTree;
import org.welmevex.traceino.core.api.evaluation.EvaluationException;
import org.welmevex.traceino.core.api.evaluation.EvaluationProblem;
import org.welmevex.traceino.core.api.evaluation.constraint.ConstraintEvaluationException;
import org.welmevex.traceino.core.api.evaluation.constraint.ConstraintEvaluatorFactory;
import org.welmevex.traceino.core.api.evaluation.constraint.IConstraintEvaluator;
import org.welmevex.traceino.core.api.evaluation.constraint.IExpression;
import org.welmevex.traceino.core.api.evaluation.custom.AbstractCustomPropertyFilter;
import org.welmevex.traceino.core.api.evaluation.custom.CustomPropertyFilterFactory;
import org.welmevex.traceino.core.api.model.AbstractModelElementViewer;
import org.welmevex.traceino.core.api.model.ModelElementViewerFactory;
import org.welmevex.traceino.core.api.trace.support.AbstractTraceSupportProvider;
import org.welmevex.traceino.core.api.trace.support.TraceException;
import org.welmevex.traceino.core.api.trace.support.TraceSupportProviderFactory;
import org.welmevex.traceino.core.api.util.TraceinoUtil;

/**
 * All pages are built as children of the one viewComposite, which survives page switches, while
 * the Back, Next and OK buttons below it are created once in createContents and only enabled or
 * disabled by the page builders.
 */
public class TraceEditDialog extends AbstractTraceinoDialog {

	private static final long serialVersionUID = 6204325106570544165L;
	/**
	 * Placeholder texts for the three filter fields. Each field clears the placeholder on focus
	 * gain and puts it back on focus loss when left empty. Each filter treats the placeholder, an
	 * empty string or "*" as no filter, so all rows are shown.
	 */
	private static final String DEFAULT_FILTER_TYPE_TEXT = "type filter text";
	private static final String DEFAULT_FILTER_MODEL_TEXT = "type filter text";
	private static final String DEFAULT_FILTER_ELEMENTS_TEXT = "type filter text";

	/**
	 * Values of currentPageIndex. The Next and Back handlers switch on them, and each
	 * createTraceView method stores its own value before building widgets. The reference list
	 * built by createTraceViewForReferenceSelection sets no index, because its links jump straight
	 * to page 1.
	 */
	private static final int PAGE_TRACE_TYPE = 0;
	private static final int PAGE_TRACE_FILTER = 1;
	private static final int PAGE_TRACE_ELEMENT = 2;
	private static final int PAGE_TRACE_PROPERTIES = 3;

	/**
	 * Keys of elementsfilterOptions. The two FILTER_BY flags hold Booleans. FILTER_MODELS holds a
	 * Resource array and is present only while at least one model is checked.
	 * FILTER_PROPERTY_VALUES holds a map from a custom filter's class name to the value entered
	 * for it.
	 */
	private static final String FILTER_BY_PROPERTIES = "filterByProperties";
	private static final String FILTER_BY_CONSTRAINT = "filterByConstraint";
	private static final String FILTER_MODELS = "filterModels";
	private static final String FILTER_PROPERTY_VALUES = "filterPropertyValues";

	/**
	 * Parent of every page's widgets. clearViewComposite disposes only its children, so its
	 * dispose listener, which frees headlineFont, runs only when the dialog's contents go away.
	 */
	private Composite viewComposite;
	private int currentPageIndex = 0;

	/**
	 * Element selected in the active view when initialize ran. Its class preselects rows on page
	 * 0, its resource set receives trace models made with New..., and a newly created trace links
	 * it through a reference other than the one being edited.
	 */
	private EObject selectedElement;

	/**
	 * Always the EType of selectedTraceReference cast to EClass, or null together with it;
	 * setTraceReference keeps the two in step.
	 */
	private EClass selectedTraceReferenceType;
	private TReference selectedTraceReference;
	/**
	 * Trace being edited. It comes from setInput, or it is created on the first Next from page 0.
	 * Page 2 writes links into it and OK saves it.
	 */
	private EObject trace;
	// The trace this wizard created and added to a trace model, until OK stores it.
	private EObject createdTrace;
	// The trace given to setInput and a copy of it as given, restored unless OK stores the trace.
	private EObject givenTrace;
	private EObject givenTraceCopy;
	/**
	 * Resource into which a newly created trace is put. It is the last non-empty selection in the
	 * page 0 model table, or the resource made with New...
	 */
	private Resource traceModel;

	public TraceEditDialog(Control parent, String title) {
		this(parent, title, -1, -1);
	}

	public TraceEditDialog(Control parent, String title, int width, int height) {
		super(parent, title, false, width, height);
	}

	/**
	 * Sets the trace and reference to edit, and loads the elements the reference already links. It
	 * may be called again, as switchToReferenceDialog does with the same trace. The snapshot is
	 * taken only once and never for the trace this dialog created, so close restores the values as
	 * first given. setElementsToTrace refills the list that initialize creates.
	 */
	public void setInput(EObject traceObject, TReference traceReference) {
		trace = traceObject;
		if (traceObject != null && givenTrace == null && traceObject != createdTrace) {
			givenTrace = traceObject;
			givenTraceCopy = EcoreUtil.copy(traceObject);
		}
		setTraceReference(traceReference);
		if (traceReference != null) {
			// Loading the current links lets page 2 show them checked, and lets setTraceReferences
			// keep them when the user toggles other items.
			setElementsToTrace(TraceinoUtil.getTraceReferenceLinkedElements(traceObject, traceReference));
		}
	}

	/**
	 * @see org.welmevex.trace.tools.AbstractTraceinoDialog#createContents(org.eclipse.swt.widgets.Composite)
	 */
	@Override
	protected Control createContents(final Composite parent) {
		headlineFont = new Font(parent.getDisplay(), new FontData("Segoe UI", 9, SWT.BOLD));
		viewComposite = new Composite(parent, SWT.NULL);
		// The headline font is a native resource owned here. Freeing it with viewComposite ties
		// its lifetime to the pages that use it.
		viewComposite.addDisposeListener(new DisposeListener() {

			@Override
			public void widgetDisposed(DisposeEvent e) {
				headlineFont.dispose();
			}
		});
		GridLayout cntGridLayout = new GridLayout(1, false);
		cntGridLayout.marginTop = 5;
		cntGridLayout.verticalSpacing = 0;
		viewComposite.setLayout(cntGridLayout);
		viewComposite.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true));

		// Three columns hold Back, Next and OK in that order at the bottom right. All three start
		// disabled, except that page builders turn them on as choices become valid.
		Composite buttonsComposite = new Composite(parent, SWT.NULL);
		GridLayout buttonsCompositeGridLayout = new GridLayout(3, false);
		buttonsCompositeGridLayout.marginWidth = 0;
		buttonsCompositeGridLayout.marginHeight = 3;
		buttonsComposite.setLayout(buttonsCompositeGridLayout);
		buttonsComposite.setLayoutData(new GridData(SWT.RIGHT, SWT.CENTER, false, false));

		backButton = new Button(buttonsComposite, SWT.NULL);
		backButton.setEnabled(false);
		GridData backButtonGridData = new GridData(SWT.LEFT, SWT.CENTER, false, false);
		backButtonGridData.widthHint = 80;
		backButton.setLayoutData(backButtonGridData);
		backButton.addSelectionListener(backButtonHandler);
		backButton.setText("< Back");

		nextButton = new Button(buttonsComposite, SWT.NULL);
		GridData nextButtonGridData = new GridData(SWT.LEFT, SWT.CENTER, false, false);
		nextButtonGridData.widthHint = 80;
		nextButton.setLayoutData(nextButtonGridData);
		nextButton.addSelectionListener(nextButtonHandler);
		nextButton.setText("Next >");
		nextButton.setEnabled(false);

		okButton = new Button(buttonsComposite, SWT.NULL);
		okButton.setEnabled(false);
		GridData createButtonGridData = new GridData(SWT.LEFT, SWT.CENTER, false, false);
		createButtonGridData.widthHint = 80;
		okButton.setLayoutData(createButtonGridData);
		okButton.setText("OK");
		okButton.setEnabled(false);
		okButton.addSelectionListener(new SelectionAdapter() {

			private static final long serialVersionUID = -1479763704335671546L;

			@Override
			public void widgetSelected(SelectionEvent e) {
				// The finally block closes the busy dialog even after the error return. Only a
				// successful save closes the dialog; after an error it stays open for another try.
				if (trace != null) {
					// OK stays disabled while storing and is enabled again only when the save
					// fails, so a second click cannot start another save meanwhile.
					okButton.setEnabled(false);
					ITraceinoDialog loadingDialog = TraceinoUI.showBusyMessage(viewComposite, "Storing trace...", 200, 80);
					try {
						TraceSupportProviderFactory.getInstance().createTraceSupportProvider().saveTrace(trace);
					} catch (TraceException e1) {
						MessageDialog.openError(getShell(), "Error while Storing Trace", e1.getMessage());
						okButton.setEnabled(true);
						return;
					} finally {
						if (loadingDialog != null) {
							loadingDialog.close();
						}
					}
					okButtonPressed();
				}
			}
		});

		// Picks the first page. A trace with a reference opens the filter page (1) directly. A
		// trace without a reference lists its references as links. No trace starts at the element
		// type page (0).
		if (trace != null) {
			if (selectedTraceReference != null) {
				createTraceViewFilterSettings();
			} else {
				createTraceViewForReferenceSelection();
			}
		} else {
			createTraceViewForElementType();
		}
		return viewComposite;
	}

	/**
	 * Disposes the current page's widgets, builds the following page for currentPageIndex and lays
	 * out again. The builder it calls updates currentPageIndex, so the next click moves one page
	 * further. Page 3 has no following page. On page 0 a second listener, added by
	 * createTraceViewForElementType, runs after this one.
	 */
	private final SelectionAdapter nextButtonHandler = new SelectionAdapter() {

		private static final long serialVersionUID = -6702230359720234218L;

		/**
		 * @see org.eclipse.swt.events.SelectionAdapter#widgetSelected(org.eclipse.swt.events.SelectionEvent)
		 */
		@Override
		public void widgetSelected(SelectionEvent e) {
			clearViewComposite();
			switch (currentPageIndex) {
				case PAGE_TRACE_TYPE: {
					createTraceViewFilterSettings();
					break;
				}
				case PAGE_TRACE_FILTER: {
					createTraceViewForElements();
					break;
				}
				case PAGE_TRACE_ELEMENT: {
					createTraceViewForProperties();
					break;
				}
				case PAGE_TRACE_PROPERTIES: {
					// should not happen
					System.out.println("this should not happen");
					break;
				}
			}
			layoutViewComposite();
		}
	};

	/**
	 * Mirror of the Next handler: each case rebuilds the preceding page. Going back to page 0
	 * rebuilds it and registers a fresh trace-creating Next listener. createTraceViewForProperties
	 * disables Back on page 3.
	 */
	private final SelectionAdapter backButtonHandler = new SelectionAdapter() {

		private static final long serialVersionUID = 2154478434163518451L;

		/**
		 * @see org.eclipse.swt.events.SelectionAdapter#widgetSelected(org.eclipse.swt.events.SelectionEvent)
		 */
		@Override
		public void widgetSelected(SelectionEvent e) {
			clearViewComposite();
			switch (currentPageIndex) {
				case PAGE_TRACE_FILTER: {
					createTraceViewForElementType();
					break;
				}
				case PAGE_TRACE_ELEMENT: {
					createTraceViewFilterSettings();
					break;
				}
				case PAGE_TRACE_PROPERTIES: {
					createTraceViewForElements();
					break;
				}
				case PAGE_TRACE_TYPE: {
					// should not happen
					System.out.println("this should not happen");
					break;
				}
			}
			layoutViewComposite();
		}
	};
	private Button nextButton;
	private Button backButton;
	private Button okButton;
	private Font headlineFont;
	/**
	 * Checkbox tree of models on page 1. Its filter, check and key listeners read this field, so
	 * it must point at the tree of the page on screen.
	 */
	private CheckboxTreeViewer modelsTreeViewer;
	private Map<String, Object> elementsfilterOptions;
	/**
	 * Checkbox tree of candidate elements on page 2. getModelElementLabel and
	 * refreshElementsTreeCheckedState read its input and label provider, so both need this page to
	 * have been built.
	 */
	private CheckboxTreeViewer elementsCheckBoxTreeViewer;
	/**
	 * Elements the edited reference should link. The list object is created once in initialize and
	 * only refilled by setElementsToTrace. The page 2 check listener reads it through
	 * TraceEditDialog.this because a local variable shadows the name.
	 */
	private List<EObject> elementsToTrace;
	/**
	 * Constraint text sent to the element query when constraint filtering is on. Each build of
	 * page 1 resets it to "self", and key releases in the text field copy the current text into
	 * it.
	 */
	private String constraintValue;
	/**
	 * Trace model table on page 0. The reference-type listener hands its content provider the
	 * trace metamodel's namespace URI and refreshes it.
	 */
	private TableViewer modelTableViewer;
	/**
	 * Constraint language sent to the element query. Page 1 sets it to the first available
	 * language and the combo updates it on change.
	 */
	protected String constraintLanguage;

	/**
	 * @see org.welmevex.trace.tools.AbstractTraceinoDialog#validate()
	 */
	@Override
	public void validate() {
	}

	/**
	 * @see org.welmevex.trace.tools.AbstractTraceinoDialog#initialize()
	 */
	@Override
	protected void initialize() {
		// Reuses the existing map and list when called again, emptying them. Both filter flags
		// then start false, so page 1 starts with its checkboxes cleared and its filter options
		// collapsed.
		if (elementsfilterOptions == null) {
			elementsfilterOptions = new HashMap<String, Object>();
		} else {
			elementsfilterOptions.clear();
		}
		elementsfilterOptions.put(FILTER_BY_PROPERTIES, Boolean.FALSE);
		elementsfilterOptions.put(FILTER_BY_CONSTRAINT, Boolean.FALSE);

		if (elementsToTrace == null) {
			elementsToTrace = new ArrayList<EObject>();
		} else {
			elementsToTrace.clear();
		}

		// get selected element from active view
		selectedElement = SelectionDispatcher.getInstance().getSelectedElement();
	}

	/**
	 * Lists every reference of the trace's class, sorted by name, as a link. A link calls
	 * switchToReferenceDialog, which replaces this list with page 1 for that reference. The
	 * trace's EClass is cast to TTrace, which the trace model classes are expected to be.
	 */
	private void createTraceViewForReferenceSelection() {
		Label selectTypeLabel = new Label(viewComposite, SWT.NONE);
		selectTypeLabel.setFont(headlineFont);
		selectTypeLabel.setText("Select Trace Reference to Modify");

		// getAllTraceReferences returns a Set, so it is copied into a list before sorting.
		List<TReference> references = new ArrayList<TReference>(TraceinoUtil.getAllTraceReferences((TTrace) trace.eClass()));
		Collections.sort(references, new Comparator<TReference>() {

			@Override
			public int compare(TReference left, TReference right) {
				return left.getName().compareTo(right.getName());
			}
		});
		for (final TReference reference : references) {
			Link editReferenceLink = new Link(viewComposite, SWT.NONE);
			editReferenceLink.setText("\n<a>Change Linked " + TraceinoUtil.createPluralLabel(reference.getName(), true) + "...</a>");
			editReferenceLink.addSelectionListener(new SelectionAdapter() {

				private static final long serialVersionUID = -5879098289772559730L;

				@Override
				public void widgetSelected(SelectionEvent e) {
					switchToReferenceDialog(reference);
				}
			});
		}
	}

	/**
	 * Builds page 0. The upper table lists trace references; choosing one sets the reference and
	 * type and loads the matching trace models into the lower table. Choosing or creating a trace
	 * model enables Next. The first Next then creates the trace if needed.
	 */
	private void createTraceViewForElementType() {
		currentPageIndex = 0;
		if (backButton != null) {
			backButton.setEnabled(false);
			nextButton.setEnabled(false);
			okButton.setEnabled(false);
		}
		Label selectTypeLabel = new Label(viewComposite, SWT.NONE);
		selectTypeLabel.setFont(headlineFont);
		selectTypeLabel.setText("Select Element Type");

		final Text txtFilterText = new Text(viewComposite, SWT.BORDER);
		txtFilterText.setLayoutData(new GridData(SWT.FILL, SWT.TOP, true, false));
		txtFilterText.setText(DEFAULT_FILTER_TYPE_TEXT);
		txtFilterText.addFocusListener(new FocusListener() {

			private static final long serialVersionUID = 7778367743464213278L;

			@Override
			public void focusLost(FocusEvent e) {
				String filterText = txtFilterText.getText();
				if ("".equals(filterText)) {
					txtFilterText.setText(DEFAULT_FILTER_TYPE_TEXT);
				}
			}

			@Override
			public void focusGained(FocusEvent e) {
				String filterText = txtFilterText.getText();
				if (DEFAULT_FILTER_TYPE_TEXT.equals(filterText)) {
					txtFilterText.setText("");
				}
			}
		});

		Composite tableComposite = new Composite(viewComposite, SWT.NULL);
		tableComposite.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true));
		final TableViewer metaElementsTableViewer = new TableViewer(tableComposite, SWT.FULL_SELECTION | SWT.BORDER | SWT.V_SCROLL | SWT.SINGLE);

		metaElementsTableViewer.getTable().setHeaderVisible(true);

		Table metaElementsTable = metaElementsTableViewer.getTable();
		metaElementsTable.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true));

		// Each key release re-runs the viewer filter below against the current text.
		txtFilterText.addKeyListener(new KeyAdapter() {

			private static final long serialVersionUID = 7106743516353451963L;

			@Override
			public void keyReleased(KeyEvent e) {
				metaElementsTableViewer.refresh();
			}
		});

		EClass selectedElementType = null;
		if (selectedElement != null) {
			selectedElementType = selectedElement.eClass();
		}
		metaElementsTableViewer.setContentProvider(new MetaElementsViewContentProvider(selectedElementType));

		final MetaElementsComparator comparator = new MetaElementsComparator();
		metaElementsTableViewer.setComparator(comparator);
		// Shows a row when its reference type's name matches the text through
		// TraceinoUtil.matchesUsingWildcard. An empty field, the placeholder or "*" shows every
		// row.
		metaElementsTableViewer.addFilter(new ViewerFilter() {

			private static final long serialVersionUID = 7603377707875850148L;

			@Override
			public boolean select(Viewer viewer, Object parentElement, Object element) {
				TReference tReference = (TReference) element;
				EClassifier eClassifier = tReference.getEType();
				String filterText = txtFilterText.getText();
				if (filterText != null && !"".equals(filterText) && !DEFAULT_FILTER_TYPE_TEXT.equals(filterText) && !"*".equals(filterText)) {
					return TraceinoUtil.matchesUsingWildcard(eClassifier.getName(), filterText);
				}
				return true;
			}
		});
		// Clears the reference first, so an empty selection or a row whose type is not an EClass
		// leaves none selected. Otherwise setTraceReference's EClass cast would fail. The
		// namespace URI of the package at the root of the reference's resource then filters the
		// trace model table.
		metaElementsTableViewer.addSelectionChangedListener(new ISelectionChangedListener() {

			@Override
			public void selectionChanged(SelectionChangedEvent event) {
				// reset trace reference type
				setTraceReference(null);

				ISelection selection = event.getSelection();
				if (selection instanceof IStructuredSelection) {
					IStructuredSelection structSelection = (IStructuredSelection) selection;
					if (!structSelection.isEmpty()) {
						TReference tReference = (TReference) structSelection.getFirstElement();
						EClassifier refType = tReference.getEType();
						if (refType instanceof EClass) {
							setTraceReference(tReference);
						}
						Resource res = tReference.eResource();
						List<EObject> contents = res.getContents();
						if (!contents.isEmpty()) {
							EObject rootElement = contents.get(0);
							if (rootElement instanceof EPackage) {
								final String traceMetaModelURI = ((EPackage) rootElement).getNsURI();
								TraceinoUI.runAsync(getShell().getDisplay(), new Runnable() {

									@Override
									public void run() {
										((TraceModelViewContentProvider) modelTableViewer.getContentProvider()).setTraceMetaModelURI(traceMetaModelURI);
										modelTableViewer.refresh();
										if (modelTableViewer.getTable().getItemCount() > 0) {
											// Selecting the first trace model fires the model
											// table's selection listener, which sets traceModel,
											// so a type choice alone can enable Next when a model
											// exists.
											modelTableViewer.setSelection(new StructuredSelection(modelTableViewer.getElementAt(0)), true);
											if (nextButton != null) {
												nextButton.setEnabled(selectedTraceReferenceType != null);
											}
										}
									}
								});
							}

						}
					}
				}
			}
		});
		// Column widths are shared by weight: 15, 20, 30 and 35 make 100, so a 600 pixel wide
		// table gives 90, 120, 180 and 210 pixels.
		TableColumnLayout tableColumnLayout = new TableColumnLayout();
		tableComposite.setLayout(tableColumnLayout);

		TableViewerColumn columnTypeRole = new TableViewerColumn(metaElementsTableViewer, SWT.LEFT);
		columnTypeRole.getColumn().setText("Role");
		columnTypeRole.getColumn().setMoveable(true);

		tableColumnLayout.setColumnData(columnTypeRole.getColumn(), new ColumnWeightData(15));
		columnTypeRole.setLabelProvider(new ColumnLabelProvider() {

			private static final long serialVersionUID = 1520181545141421402L;

			@Override
			public String getText(Object element) {
				TReference tReference = (TReference) element;
				return TraceinoUtil.upperCaseFirst(tReference.getName());
			}
		});
		columnTypeRole.getColumn().addSelectionListener(new SelectionAdapter() {

			private static final long serialVersionUID = -3455840880074408532L;

			@Override
			public void widgetSelected(SelectionEvent e) {
				// determine new sort column and direction
				comparator.setColumn(0);
				metaElementsTableViewer.getTable().setSortDirection(comparator.getDirection());
				metaElementsTableViewer.getTable().setSortColumn(columnTypeRole.getColumn());
				metaElementsTableViewer.refresh();
			}
		});

		TableViewerColumn columnTypeName = new TableViewerColumn(metaElementsTableViewer, SWT.LEFT);
		columnTypeName.getColumn().setText("Type");
		columnTypeName.getColumn().setMoveable(true);

		tableColumnLayout.setColumnData(columnTypeName.getColumn(), new ColumnWeightData(20));
		columnTypeName.setLabelProvider(new ColumnLabelProvider() {

			private static final long serialVersionUID = 349387489945529122L;

			@Override
			public String getText(Object element) {
				TReference tReference = (TReference) element;
				EClassifier eclassifier = tReference.getEType();
				return eclassifier.getName();
			}
		});
		columnTypeName.getColumn().addSelectionListener(new SelectionAdapter() {

			private static final long serialVersionUID = 3457719099250856543L;

			@Override
			public void widgetSelected(SelectionEvent e) {
				// determine new sort column and direction
				comparator.setColumn(1);
				metaElementsTableViewer.getTable().setSortDirection(comparator.getDirection());
				metaElementsTableViewer.getTable().setSortColumn(columnTypeName.getColumn());
				metaElementsTableViewer.refresh();
			}
		});

		TableViewerColumn columnMetaModel = new TableViewerColumn(metaElementsTableViewer, SWT.LEFT);
		columnMetaModel.getColumn().setText("Package");
		columnMetaModel.getColumn().setMoveable(true);

		tableColumnLayout.setColumnData(columnMetaModel.getColumn(), new ColumnWeightData(30));
		columnMetaModel.setLabelProvider(new ColumnLabelProvider() {

			private static final long serialVersionUID = -2986184233942778640L;

			@Override
			public String getText(Object element) {
				// Shows the package name with its namespace URI in parentheses to tell apart
				// packages of the same name.
				EPackage pkg = ((TReference) element).getEType().getEPackage();
				return pkg.getName() + " (" + pkg.getNsURI() + ")";
			}
		});
		columnMetaModel.getColumn().addSelectionListener(new SelectionAdapter() {

			private static final long serialVersionUID = 6215908238843803557L;

			@Override
			public void widgetSelected(SelectionEvent e) {
				// determine new sort column and direction
				comparator.setColumn(2);
				metaElementsTableViewer.getTable().setSortDirection(comparator.getDirection());
				metaElementsTableViewer.getTable().setSortColumn(columnMetaModel.getColumn());
				metaElementsTableViewer.refresh();
			}
		});

		TableViewerColumn columnTraceRelations = new TableViewerColumn(metaElementsTableViewer, SWT.LEFT);
		columnTraceRelations.getColumn().setText("Related Trace Type");
		columnTraceRelations.getColumn().setMoveable(true);

		tableColumnLayout.setColumnData(columnTraceRelations.getColumn(), new ColumnWeightData(35));
		// Tooltip shows the containing trace's description, offset 15 by 15 pixels, appearing
		// after 1000 ms and shown for 5000 ms.
		columnTraceRelations.setLabelProvider(new CellLabelProvider() {

			@Override
			public String getToolTipText(Object element) {
				TReference tReference = (TReference) element;
				TTrace trace = (TTrace) tReference.eContainer();
				return trace.getDescription();
			}

			@Override
			public Point getToolTipShift(Object object) {
				return new Point(15, 15);
			}

			@Override
			public int getToolTipDisplayDelayTime(Object object) {
				return 1000;
			}

			@Override
			public int getToolTipTimeDisplayed(Object object) {
				return 5000;
			}

			private static final long serialVersionUID = 1370062247357937207L;

			@Override
			public void update(ViewerCell cell) {
				cell.setText(getText(cell.getElement()));
			}

			// Shows the containing trace's name followed by the type names of all its references
			// joined by " - ". A trace named T with references typed A and B shows as T (A - B).
			private String getText(Object element) {
				TReference tReference = (TReference) element;
				TTrace trace = (TTrace) tReference.eContainer();
				Set<TReference> tReferences = TraceinoUtil.getAllTraceReferences(trace);
				List<String> referenceTypeNames = new ArrayList<String>();
				for (TReference reference : tReferences) {
					EClassifier eType = reference.getEType();
					referenceTypeNames.add(eType.getName());
				}
				return trace.getName() + " (" + TraceinoUtil.joinStringCollection(referenceTypeNames, " - ") + ")";
			}
		});
		columnTraceRelations.getColumn().addSelectionListener(new SelectionAdapter() {

			private static final long serialVersionUID = 5735372238555962222L;

			@Override
			public void widgetSelected(SelectionEvent e) {
				// determine new sort column and direction
				comparator.setColumn(3);
				metaElementsTableViewer.getTable().setSortDirection(comparator.getDirection());
				metaElementsTableViewer.getTable().setSortColumn(columnTraceRelations.getColumn());
				metaElementsTableViewer.refresh();
			}
		});

		metaElementsTableViewer.setUseHashlookup(true);
		metaElementsTableViewer.setInput(new ArrayContentProvider());

		// When Back rebuilds this page, reselecting the kept reference runs the selection listener
		// again and refills the trace model table.
		if (selectedTraceReferenceType != null) {
			metaElementsTableViewer.setSelection(new StructuredSelection(selectedTraceReference));
		}

		Label lblTraceModel = new Label(viewComposite, SWT.NONE);
		lblTraceModel.setText("Trace Model");

		Composite traceModelComposite = new Composite(viewComposite, SWT.NONE);
		traceModelComposite.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, false));
		traceModelComposite.setLayout(new GridLayout(2, false));

		Composite modelTableComposite = new Composite(traceModelComposite, SWT.NONE);
		GridLayout modelTableCompositeLayout = new GridLayout(2, false);
		modelTableCompositeLayout.marginTop = 5;
		modelTableCompositeLayout.marginWidth = 0;
		modelTableCompositeLayout.marginHeight = 0;
		traceModelComposite.setLayout(modelTableCompositeLayout);
		GridData modelTableCompositeLayoutData = new GridData(SWT.FILL, SWT.FILL, true, true);
		// Height hint of 120 pixels keeps the trace model table small beside the type table, which
		// takes the remaining space.
		modelTableCompositeLayoutData.heightHint = 120;
		modelTableComposite.setLayoutData(modelTableCompositeLayoutData);

		modelTableViewer = new TableViewer(modelTableComposite, SWT.FULL_SELECTION | SWT.BORDER);

		modelTableViewer.getTable().setHeaderVisible(true);
		modelTableViewer.getTable().setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true));

		final TraceModelViewContentProvider traceModelContentProvider = new TraceModelViewContentProvider();
		modelTableViewer.setContentProvider(traceModelContentProvider);
		final TraceModelComparator modelComparator = new TraceModelComparator();
		modelTableViewer.setComparator(modelComparator);
		// traceModel keeps the last non-empty selection, since an empty selection does not clear
		// it. Next needs both a reference type and a trace model.
		modelTableViewer.addSelectionChangedListener(new ISelectionChangedListener() {

			@Override
			public void selectionChanged(SelectionChangedEvent event) {
				ISelection selection = event.getSelection();
				if (selection instanceof IStructuredSelection) {
					IStructuredSelection structSelection = (IStructuredSelection) selection;
					if (!structSelection.isEmpty()) {
						traceModel = ((Resource) structSelection.getFirstElement());
					}
				}
				if (nextButton != null) {
					nextButton.setEnabled(selectedTraceReferenceType != null && traceModel != null);
				}
			}
		});

		TableViewerColumn columnModelURI = new TableViewerColumn(modelTableViewer, SWT.LEFT);
		columnModelURI.getColumn().setText("URI");
		columnModelURI.getColumn().setMoveable(true);

		TableColumnLayout modelTableColumnLayout = new TableColumnLayout();
		modelTableComposite.setLayout(modelTableColumnLayout);
		// Single URI column with weight 100 takes the whole table width.
		modelTableColumnLayout.setColumnData(columnModelURI.getColumn(), new ColumnWeightData(100));
		columnModelURI.setLabelProvider(new ColumnLabelProvider() {

			private static final long serialVersionUID = 6731273838800724130L;

			@Override
			public String getText(Object element) {
				Resource res = (Resource) element;
				return res.getURI().toString();
			}
		});
		columnModelURI.getColumn().addSelectionListener(new SelectionAdapter() {

			private static final long serialVersionUID = 5365592385276592230L;

			@Override
			public void widgetSelected(SelectionEvent e) {
				// determine new sort column and direction
				modelComparator.setColumn(0);
				modelTableViewer.getTable().setSortDirection(modelComparator.getDirection());
				modelTableViewer.getTable().setSortColumn(columnModelURI.getColumn());
				modelTableViewer.refresh();
			}
		});

		modelTableViewer.setInput(ArrayContentProvider.getInstance());

		Button newTraceModelButton = new Button(traceModelComposite, SWT.NONE);
		newTraceModelButton.setLayoutData(new GridData(SWT.LEFT, SWT.TOP, false, false));
		newTraceModelButton.setText("New...");
		// The new trace model goes into the selected element's resource set, and the new trace
		// links that element, so New needs one.
		newTraceModelButton.setEnabled(selectedElement != null);
		// Reacts to mouse release only, not to keyboard activation. Any result other than OK from
		// the dialog leaves everything unchanged.
		newTraceModelButton.addMouseListener(new MouseAdapter() {

			private static final long serialVersionUID = -2110865715079188231L;

			@Override
			public void mouseUp(MouseEvent e) {
				// get URI from user
				NewTraceModelDialog newTraceModelDialog = new NewTraceModelDialog(viewComposite, "New Trace Model", 400, 150);
				int status = newTraceModelDialog.open();
				// Only OK goes on to create the resource.
				if (status == OK) {
					URI traceModelURI = newTraceModelDialog.getTraceModelURI();

					// check for existence of resource
					ResourceSet rs = selectedElement.eResource().getResourceSet();
					// An existing resource with the same URI is rejected with an error message and
					// the dialog stays as it is.
					if (TraceinoUtil.resourceSetContainsResourceWithURI(rs, traceModelURI)) {
						TraceinoUI.showErrorMessage(getShell(), "Resource with URI '" + traceModelURI.toString() + "' already exists.");
						return;
					}

					// create resource
					traceModel = selectedElement.eResource().getResourceSet().createResource(traceModelURI);
					traceModelContentProvider.addCreateTraceModel(traceModel);
					modelTableViewer.refresh();
					modelTableViewer.setSelection(new StructuredSelection(traceModel));
					// A trace model now exists, so only the reference type decides whether Next is
					// enabled.
					nextButton.setEnabled(selectedTraceReferenceType != null);
				}
			}
		});

		// Runs on the first activation of Next after page 0 is built, by mouse or keyboard, right
		// after the handler that builds page 1, then removes itself. Later activations do not
		// create a second trace. Rebuilding page 0 via Back registers a fresh listener.
		SelectionAdapter nextClickListener = new SelectionAdapter() {

			private static final long serialVersionUID = 7497721556117539610L;

			@Override
			public void widgetSelected(SelectionEvent e) {
				// drop a trace that belongs to a different trace type
				if (trace != null) {
					// A trace kept from setInput is dropped when the chosen reference belongs to a
					// different trace class, and one this wizard created is also taken out of its
					// trace model. A new one is then created below.
					if (selectedTraceReference.eContainer() != trace.eClass()) {
						if (trace == createdTrace) {
							removeCreatedTrace();
						}
						trace = null;
					}
				}

				// create a new trace instance if there is none
				if (trace == null) {
					// Without a trace model a RuntimeException stops the trace from being created.
					if (traceModel == null) {
						throw new RuntimeException("No trace model for storing the trace specified.");
					}
					// Creates an instance of the trace class that owns the chosen reference and
					// adds it to traceModel. It is recorded as createdTrace so that close without
					// OK, or a later type change, removes it again.
					trace = EcoreUtil.create((EClass) selectedTraceReference.eContainer());
					addEObjectToResource(traceModel, trace);
					createdTrace = trace;

					// set selected element to trace
					Set<TReference> refsToSelectedElementType = TraceinoUtil.getTraceReferencesOfType((TTrace) selectedTraceReference.eContainer(), selectedElement.eClass());
					refsToSelectedElementType.remove(selectedTraceReference);
					if (refsToSelectedElementType.isEmpty()) {
						throw new RuntimeException("Reference type for selected element type not found.");
					}
					if (refsToSelectedElementType.size() > 1) {
						System.out
								.println("WARNING: More than one trace reference found to use for selected element. Using first one!");
					}
					TReference refToSelectedElementType = refsToSelectedElementType.iterator().next();
					// A many-valued reference takes a list holding just the element, a
					// single-valued one the element itself.
					if (refToSelectedElementType.isMany()) {
						List<EObject> elementsToSet = new ArrayList<EObject>();
						elementsToSet.add(selectedElement);
						setFeature(trace, refToSelectedElementType, elementsToSet);
					} else {
						setFeature(trace, refToSelectedElementType, selectedElement);
					}
				}

				nextButton.removeSelectionListener(this);
			}
		};
		nextButton.addSelectionListener(nextClickListener);
	}

	/**
	 * Builds page 1: a models tree in the upper sash pane and collapsible filter options in the
	 * lower one. It needs selectedTraceReferenceType, whose resource's models come from the trace
	 * support provider. A TraceException there is rethrown as a RuntimeException. Checked models
	 * go to FILTER_MODELS through setModelsToFilter, which also controls Next.
	 */
	private void createTraceViewFilterSettings() {
		currentPageIndex = 1;
		if (backButton != null) {
			backButton.setEnabled(true);
			nextButton.setEnabled(false);
			okButton.setEnabled(false);
		}
		Label headlineLabel = new Label(viewComposite, SWT.NONE);
		GridData headlineLabelLayoutData = new GridData(SWT.LEFT, SWT.TOP, false, false);
		headlineLabelLayoutData.heightHint = 20;
		headlineLabel.setLayoutData(headlineLabelLayoutData);
		headlineLabel.setFont(headlineFont);
		headlineLabel.setText("Select Element Location and Filter Properties");

		final SashForm sashForm = new SashForm(viewComposite, SWT.VERTICAL);
		sashForm.setSashWidth(2);
		sashForm.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true));

		// models
		Composite modelsOuterComposite = new Composite(sashForm, SWT.NONE);
		GridLayout modelsCompositeOuterLayout = new GridLayout(1, false);
		modelsCompositeOuterLayout.marginHeight = 0;
		modelsCompositeOuterLayout.marginWidth = 0;
		modelsOuterComposite.setLayout(modelsCompositeOuterLayout);

		Label modelsLabel = new Label(modelsOuterComposite, SWT.NONE);
		modelsLabel.setLayoutData(new GridData(SWT.LEFT, SWT.TOP, false, false));
		modelsLabel.setText("Models:");

		final Text filterInput = new Text(modelsOuterComposite, SWT.BORDER);
		filterInput.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false));
		filterInput.setText(DEFAULT_FILTER_MODEL_TEXT);
		filterInput.addFocusListener(new FocusListener() {

			private static final long serialVersionUID = 5030605202121343592L;

			@Override
			public void focusLost(FocusEvent e) {
				String filterText = filterInput.getText();
				if ("".equals(filterText)) {
					filterInput.setText(DEFAULT_FILTER_MODEL_TEXT);
				}
			}

			@Override
			public void focusGained(FocusEvent e) {
				String filterText = filterInput.getText();
				if (DEFAULT_FILTER_MODEL_TEXT.equals(filterText)) {
					filterInput.setText("");
				}
			}
		});

		filterInput.addKeyListener(new KeyAdapter() {

			private static final long serialVersionUID = -3379567826009433134L;

			@Override
			public void keyReleased(KeyEvent e) {
				// Expanding after each refresh makes matches inside collapsed branches visible.
				modelsTreeViewer.refresh();
				modelsTreeViewer.expandAll();
			}
		});

		Composite modelsComposite = new Composite(modelsOuterComposite, SWT.NONE);
		modelsComposite.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true));
		GridLayout modelsCompositeLayout = new GridLayout(2, false);
		modelsCompositeLayout.marginHeight = 0;
		modelsCompositeLayout.marginWidth = 0;
		modelsComposite.setLayout(modelsCompositeLayout);

		modelsTreeViewer = new CheckboxTreeViewer(modelsComposite, SWT.BORDER);

		modelsTreeViewer.getTree().setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true));

		AbstractTraceSupportProvider traceProvider = TraceSupportProviderFactory.getInstance().createTraceSupportProvider();
		Resource metaModelResource = selectedTraceReferenceType.eResource();
		Resource[] models;
		try {
			models = traceProvider.getModels(metaModelResource);
		} catch (TraceException e2) {
			throw new RuntimeException(e2);
		}

		modelsTreeViewer.setContentProvider(new ModelsTreeContentProvider());
		modelsTreeViewer.setLabelProvider(new ModelsTreeLabelProvider());
		// Keeps an item whose name matches the text, or a node with any matching descendant,
		// searched depth-first by the helper. A leaf model whose name does not match is hidden. A
		// node named x containing a model m stays visible for the text m.
		modelsTreeViewer.addFilter(new ViewerFilter() {

			private static final long serialVersionUID = -3852356613890232520L;

			private boolean findItemByNameInBranch(AbstractModelTreeItem[] itemsBranch, String filterText) {
				for (AbstractModelTreeItem child : itemsBranch) {
					if (TraceinoUtil.matchesUsingWildcard(child.getName(), filterText)) {
						return true;
					}
					if (child instanceof ModelTreeNode) {
						boolean select = findItemByNameInBranch(((ModelTreeNode) child).getChildren(), filterText);
						if (select) {
							return true;
						}
					}
				}
				return false;
			}

			@Override
			public boolean select(Viewer viewer, Object parentElement, Object element) {
				AbstractModelTreeItem treeItem = (AbstractModelTreeItem) element;
				String filterText = filterInput.getText();
				if (filterText != null && !"".equals(filterText) && !DEFAULT_FILTER_MODEL_TEXT.equals(filterText) && !"*".equals(filterText)) {
					boolean select = TraceinoUtil.matchesUsingWildcard(treeItem.getName(), filterText);
					if (select) {
						return true;
					}
					if (treeItem instanceof ModelTreeItem) {
						return false;
					} else {
						AbstractModelTreeItem[] children = ((ModelTreeNode) treeItem).getChildren();
						return findItemByNameInBranch(children, filterText);
					}
				}
				return true;
			}
		});

		modelsTreeViewer.addCheckStateListener(new ICheckStateListener() {

			@Override
			public void checkStateChanged(CheckStateChangedEvent event) {
				// Checking or unchecking an item applies to its whole subtree. The stored models
				// are then rebuilt from the resources of every checked leaf, so checked inner
				// nodes add nothing themselves.
				modelsTreeViewer.setSubtreeChecked(event.getElement(), event.getChecked());
				Object[] checkedElements = modelsTreeViewer.getCheckedElements();
				Set<Resource> resourcesToFilter = new HashSet<Resource>();
				for (Object checkedElement : checkedElements) {
					if (checkedElement instanceof ModelTreeItem) {
						resourcesToFilter.add(((ModelTreeItem) checkedElement).getResource());
					}
				}
				setModelsToFilter(resourcesToFilter);
			}
		});

		final TraceableModelsTree treeModel = TraceableModelsTree.createFromModelsList(models);

		modelsTreeViewer.setComparator(new ViewerComparator() {

			private static final long serialVersionUID = -5048046472308504266L;

			@Override
			public int compare(Viewer viewer, Object e1, Object e2) {
				AbstractModelTreeItem item1 = (AbstractModelTreeItem) e1;
				AbstractModelTreeItem item2 = (AbstractModelTreeItem) e2;
				return item1.getName().compareTo(item2.getName());
			}
		});
		modelsTreeViewer.setUseHashlookup(true);
		modelsTreeViewer.setInput(treeModel);
		modelsTreeViewer.expandAll();

		// restore / filter states
		Resource[] modelsToFilter = getModelsToFilter();
		if (modelsToFilter.length <= 0) {
			// select all items
			AbstractModelTreeItem[] items = treeModel.getChildren();
			for (AbstractModelTreeItem item : items) {
				modelsTreeViewer.setSubtreeChecked(item, true);
			}
			setModelsToFilter(treeModel.getAllModels());
		} else {
			Set<AbstractModelTreeItem> items = treeModel.getAllItems();
			if (!items.isEmpty()) {
				List<AbstractModelTreeItem> itemsToCheck = new ArrayList<AbstractModelTreeItem>();
				for (AbstractModelTreeItem item : items) {
					if (item instanceof ModelTreeItem) {
						URI resourceURI = ((ModelTreeItem) item).getResource().getURI();
						for (Resource model : modelsToFilter) {
							if (resourceURI.equals(model.getURI())) {
								itemsToCheck.add(item);
								break;
							}
						}
					}
				}
				// setCheckedElements checks only the listed leaves, and replaces every earlier
				// check in the tree.
				modelsTreeViewer.setCheckedElements(itemsToCheck.toArray(new AbstractModelTreeItem[itemsToCheck.size()]));
				nextButton.setEnabled(true);
			}
		}

		// Select All and Deselect All act on each top-level item's subtree. Select All stores all
		// models; Deselect All removes FILTER_MODELS, which disables Next.
		Composite selectButtonsComposite = new Composite(modelsComposite, SWT.NONE);
		selectButtonsComposite.setLayout(new FillLayout(SWT.VERTICAL));
		selectButtonsComposite.setLayoutData(new GridData(SWT.LEFT, SWT.TOP, false, false));
		Button selectAllButton = new Button(selectButtonsComposite, SWT.NONE);
		selectAllButton.setText("Select All");
		selectAllButton.addSelectionListener(new SelectionAdapter() {

			private static final long serialVersionUID = -7493696054794124380L;

			@Override
			public void widgetSelected(SelectionEvent e) {
				// select all
				AbstractModelTreeItem[] items = treeModel.getChildren();
				for (AbstractModelTreeItem item : items) {
					modelsTreeViewer.setSubtreeChecked(item, true);
				}
				setModelsToFilter(treeModel.getAllModels());
			}
		});
		Button unselectAllButton = new Button(selectButtonsComposite, SWT.NONE);
		unselectAllButton.setText("Deselect All");
		unselectAllButton.addSelectionListener(new SelectionAdapter() {

			private static final long serialVersionUID = 1498404304531974873L;

			@Override
			public void widgetSelected(SelectionEvent e) {
				// deselect all
				AbstractModelTreeItem[] items = treeModel.getChildren();
				for (AbstractModelTreeItem item : items) {
					modelsTreeViewer.setSubtreeChecked(item, false);
				}
				setModelsToFilter(null);
			}
		});

		// filter options
		ExpandBar bar = new ExpandBar(sashForm, SWT.V_SCROLL);
		bar.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, true));
		bar.setFont(headlineFont);
		bar.setBackground(viewComposite.getBackground());

		final Composite filterComposite = new Composite(bar, SWT.NONE);
		filterComposite.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true));
		filterComposite.setLayout(new GridLayout(2, true));

		// filter by properties
		final Button checkboxFilterProperties = new Button(filterComposite, SWT.CHECK);
		checkboxFilterProperties.addSelectionListener(new SelectionAdapter() {

			private static final long serialVersionUID = -2730179831602752884L;

			@Override
			public void widgetSelected(SelectionEvent e) {
			}
		});
		checkboxFilterProperties.setText("Filter by Property");
		// Both checkboxes start from the stored flags, so a Back and Next round trip keeps the
		// choice.
		checkboxFilterProperties.setSelection(Boolean.TRUE.equals(elementsfilterOptions.get(FILTER_BY_PROPERTIES)));

		// filter by constraint
		final Button checkboxFilterConstraint = new Button(filterComposite, SWT.CHECK);
		checkboxFilterConstraint.setText("Filter by Constraint Expression");
		checkboxFilterConstraint.setSelection(Boolean.TRUE.equals(elementsfilterOptions.get(FILTER_BY_CONSTRAINT)));

		final Composite propertiesFilterComposite = new Composite(filterComposite, SWT.NONE);
		// Stores the flag and enables or disables every child of the properties composite, labels
		// included, so disabled fields show that their values are not sent.
		checkboxFilterProperties.addSelectionListener(new SelectionAdapter() {

			private static final long serialVersionUID = -275777243048155752L;

			@Override
			public void widgetSelected(SelectionEvent e) {
				elementsfilterOptions.put(FILTER_BY_PROPERTIES, checkboxFilterProperties.getSelection());
				Control[] widgets = propertiesFilterComposite.getChildren();
				for (Control widget : widgets) {
					widget.setEnabled(checkboxFilterProperties.getSelection());
				}

			}
		});
		propertiesFilterComposite.setLayoutData(new GridData(SWT.FILL, SWT.TOP, true, true));
		propertiesFilterComposite.setLayout(new GridLayout(2, false));

		// Custom property filters for the reference type. Each build of this page puts a fresh
		// empty value map, so values entered on an earlier visit are not carried over.
		AbstractCustomPropertyFilter[] filters = CustomPropertyFilterFactory.getInstance().getCustomPropertyFiltersForType(selectedTraceReferenceType);
		if (filters.length > 0) {
			elementsfilterOptions.put(FILTER_PROPERTY_VALUES, new HashMap<String, Object>());
			for (final AbstractCustomPropertyFilter filter : filters) {
				Label propLabel = new Label(propertiesFilterComposite, SWT.NONE);
				propLabel.setLayoutData(new GridData(SWT.LEFT, SWT.CENTER, false, false));
				propLabel.setText(filter.getPropertyName() + ":");
				propLabel.setEnabled(Boolean.TRUE.equals(elementsfilterOptions.get(FILTER_BY_PROPERTIES)));

				Control propControl = null;
				// Per the inline comments in the focus handler: type 1 is a boolean shown as a
				// checkbox, 3 a number and 2 a text, both in text fields. Any other type throws a
				// RuntimeException.
				switch (filter.getPropertyType()) {
					case 1: {
						// checkbox
						final Button checkboxField = new Button(propertiesFilterComposite, SWT.CHECK);
						propControl = checkboxField;
						break;
					}
					case 3: {
						// text input
						final Text txtField = new Text(propertiesFilterComposite, SWT.BORDER);
						propControl = txtField;
						txtField.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false));
						break;
					}
					case 2: {
						// text input
						final Text txtField = new Text(propertiesFilterComposite, SWT.BORDER);
						propControl = txtField;
						txtField.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false));
						break;
					}
					default: {
						throw new RuntimeException("Invalid property type for custom filter.");
					}
				}
				propControl.setEnabled(Boolean.TRUE.equals(elementsfilterOptions.get(FILTER_BY_PROPERTIES)));
				// Stores a value only when its control loses focus, keyed by the filter's class
				// name, so two filters of one class share an entry. The text "42" for type 3
				// stores Integer 42. The text "4x" shows an error and stores nothing, leaving any
				// earlier value.
				propControl.addFocusListener(new FocusListener() {

					private static final long serialVersionUID = 2327837635188276402L;

					@Override
					public void focusGained(FocusEvent e) {

					}

					@Override
					public void focusLost(FocusEvent e) {
						Object value = null;
						switch (filter.getPropertyType()) {
							case 1: {
								// boolean property
								value = ((Button) e.getSource()).getSelection();
								break;
							}
							case 3: {
								// number property
								String numberString = ((Text) e.getSource()).getText();
								try {
									Integer numberValue = Integer.valueOf(numberString);
									value = numberValue;
								} catch (NumberFormatException e1) {
									MessageDialog.openError(propertiesFilterComposite.getShell(), "Validation error", numberString + " is not a number.");
								}
								break;
							}
							case 2: {
								// text property
								value = ((Text) e.getSource()).getText();
								break;
							}
							default: {
								throw new RuntimeException("Invalid property type for custom filter.");
							}
						}
						if (value != null) {
							System.out.println("Filter setting: " + filter.getClass().getName() + ":" + value);
							@SuppressWarnings("unchecked")
							Map<String, Object> propertyFilterOptions = (Map<String, Object>) elementsfilterOptions
									.get(FILTER_PROPERTY_VALUES);
							propertyFilterOptions.put(filter.getClass().getName(), value);
						}
					}
				});
			}
		} else {
			// Without custom filters a single label spans both grid columns, and no value map is
			// put into the options.
			Label noPropsLabel = new Label(propertiesFilterComposite, SWT.NONE);
			GridData noPropsLayoutData = new GridData(SWT.LEFT, SWT.CENTER, false, false);
			noPropsLayoutData.horizontalSpan = 2;
			noPropsLabel.setLayoutData(noPropsLayoutData);
			noPropsLabel.setText("No properties available.");
			noPropsLabel.setEnabled(Boolean.TRUE.equals(elementsfilterOptions.get(FILTER_BY_PROPERTIES)));
		}

		// filter by constraint composite

		final Composite constraintFilterComposite = new Composite(filterComposite, SWT.NONE);
		constraintFilterComposite.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true));
		constraintFilterComposite.setLayout(new GridLayout(1, false));

		// The read-only combo lists the languages known to ConstraintEvaluatorFactory. The first
		// is preselected and copied to constraintLanguage, so a language is set even if the combo
		// is never touched.
		final Combo constraintLangCombo = new Combo(constraintFilterComposite, SWT.READ_ONLY);
		constraintLangCombo.setLayoutData(new GridData(SWT.FILL, SWT.TOP, true, false));
		constraintLangCombo.setEnabled(Boolean.TRUE.equals(elementsfilterOptions.get(FILTER_BY_CONSTRAINT)));
		constraintLangCombo.addSelectionListener(new SelectionAdapter() {

			private static final long serialVersionUID = 6100121395465455341L;

			@Override
			public void widgetSelected(SelectionEvent e) {
				String selectedLanguage = constraintLangCombo.getText();
				if (selectedLanguage == null || selectedLanguage.isEmpty()) {
					throw new RuntimeException("No constraint language selected.");
				}
				constraintLanguage = constraintLangCombo.getText();
			}
		});
		Set<String> avLanguages = ConstraintEvaluatorFactory.getInstance().getAvailableLanguages();
		for (String avLanguage : avLanguages) {
			constraintLangCombo.add(avLanguage);
		}
		if (!avLanguages.isEmpty()) {
			constraintLangCombo.select(0);
			constraintLanguage = constraintLangCombo.getText();
		}

		final Text constraintTextField = new Text(constraintFilterComposite, SWT.BORDER);
		GridData constraintTextFieldLayoutData = new GridData(SWT.FILL, SWT.FILL, true, true);
		constraintTextFieldLayoutData.heightHint = 150;
		constraintTextField.setLayoutData(constraintTextFieldLayoutData);
		constraintValue = "self";
		constraintTextField.setText(constraintValue);
		constraintTextField.setEnabled(Boolean.TRUE.equals(elementsfilterOptions.get(FILTER_BY_CONSTRAINT)));
		constraintTextField.addKeyListener(new KeyAdapter() {

			private static final long serialVersionUID = -7938399181871365084L;

			@Override
			public void keyReleased(KeyEvent e) {
				constraintValue = constraintTextField.getText();
			}
		});

		final Button parseButton = new Button(constraintFilterComposite, SWT.PUSH);
		parseButton.setText("Validate Syntax");
		parseButton.setEnabled(Boolean.TRUE.equals(elementsfilterOptions.get(FILTER_BY_CONSTRAINT)));
		// Checks the expression by evaluating it on a throwaway instance. An abstract reference
		// type uses the first non-abstract subclass TraceinoUtil knows, and an error is shown if
		// there is none. Evaluator problems are listed one per line; any other exception is
		// printed and shown. It reads the text field directly and reacts to mouse release only.
		parseButton.addMouseListener(new MouseAdapter() {

			private static final long serialVersionUID = -2741443384157905678L;

			@Override
			public void mouseUp(MouseEvent e) {
				try {
					EClass instanceClass = null;
					if (selectedTraceReferenceType.isAbstract()) {
						Set<EClass> subClasses = TraceinoUtil.getAllKnownSubclasses(selectedTraceReferenceType);
						EClass subClass = null;
						for (EClass currentSubClass : subClasses) {
							if (!currentSubClass.isAbstract()) {
								subClass = currentSubClass;
								break;
							}
						}
						if (subClass == null) {
							MessageDialog.openError(viewComposite.getShell(), "Constraint Parsing Result", "No instance class found for: "
									+ selectedTraceReferenceType.getName());
							return;
						}
						instanceClass = subClass;
					} else {
						instanceClass = selectedTraceReferenceType;
					}
					EObject testInstance = EcoreUtil.create(instanceClass);
					{
						// The new resource set keeps the test instance apart from every model the
						// dialog edits.
						ResourceSet rs = new ResourceSetImpl();
						Resource r = rs.createResource(URI.createURI("http://something"));
						r.getContents().add(testInstance);
						try {
							IConstraintEvaluator evaluator = ConstraintEvaluatorFactory.getInstance().createEvaluator(constraintLanguage);
							IExpression expression = evaluator.createExpression(selectedTraceReferenceType, constraintTextField.getText());
							evaluator.evaluateExpression(expression, testInstance, true);
							MessageDialog.openInformation(viewComposite.getShell(), "Constraint Parsing Result", "No errors were detected.");
						} catch (ConstraintEvaluationException exc) {
							String problemMessage = "";
							EvaluationProblem[] problems = exc.getProblems();
							if (problems != null) {
								for (EvaluationProblem problem : problems) {
									problemMessage += problem.getProblem() + "\n";
								}
							} else {
								problemMessage += exc.getMessage();
							}
							MessageDialog.openError(viewComposite.getShell(), "Constraint Parsing Error", "The following parse error(s) occured:\n" + problemMessage);
						}
					}
				} catch (Exception e1) {
					e1.printStackTrace();
					MessageDialog.openError(viewComposite.getShell(), "Constraint Parsing Error", e1.toString());
				}
			}
		});

		// Stores the flag and enables the language combo, the expression field and the validate
		// button together.
		checkboxFilterConstraint.addSelectionListener(new SelectionAdapter() {

			private static final long serialVersionUID = 7254169738999563037L;

			@Override
			public void widgetSelected(SelectionEvent e) {
				elementsfilterOptions.put(FILTER_BY_CONSTRAINT, checkboxFilterConstraint.getSelection());
				boolean filterByConstraint = checkboxFilterConstraint.getSelection();
				constraintLangCombo.setEnabled(filterByConstraint);
				constraintTextField.setEnabled(filterByConstraint);
				parseButton.setEnabled(filterByConstraint);
			}
		});

		// The filter options start expanded only when one of the filters is already on. Their
		// height is the filter composite's preferred height.
		ExpandItem item0 = new ExpandItem(bar, SWT.NONE, 0);
		boolean filtersExpanded = (checkboxFilterConstraint.getSelection() || checkboxFilterProperties.getSelection());
		item0.setExpanded(filtersExpanded);
		item0.setText("Filter Options");
		item0.setHeight(filterComposite.computeSize(SWT.DEFAULT, SWT.DEFAULT).y);
		item0.setControl(filterComposite);

		// compute weights
		int sashFormHeight = getShell().getSize().y;
		// remove "allowance" for expand item header
		int topCompositeHeight = sashFormHeight - 40;
		int topCompositeWeight = (topCompositeHeight * 100) / sashFormHeight;
		bar.addExpandListener(new ExpandListener() {

			private static final long serialVersionUID = 8240988648285708501L;

			@Override
			public void itemExpanded(ExpandEvent e) {
				sashForm.setWeights(new int[] { 1, 1 });
			}

			@Override
			public void itemCollapsed(ExpandEvent e) {
				sashForm.setWeights(new int[] { topCompositeWeight, 100 - topCompositeWeight });
			}
		});

		if (filtersExpanded) {
			sashForm.setWeights(new int[] { 1, 1 });
		} else {
			sashForm.setWeights(new int[] { topCompositeWeight, 100 - topCompositeWeight });
		}
	}

	/**
	 * Writes elementsToTrace into the selected reference of the trace. A many-valued reference
	 * gets all elements in list order. A single-valued one gets the first, and is left unchanged
	 * when the list is empty. With elements [a, b], a single reference is set to a.
	 */
	private void setTraceReferences() {
		if (selectedTraceReference.isMany()) {
			List<EObject> elementsToSet = new ArrayList<EObject>();
			elementsToSet.addAll(elementsToTrace);
			setFeature(trace, selectedTraceReference, elementsToSet);
		} else if (elementsToTrace != null && !elementsToTrace.isEmpty()) {
			setFeature(trace, selectedTraceReference, elementsToTrace.get(0));
		}
	}

	/**
	 * Builds page 2. It queries candidate elements for the reference, restricted to the checked
	 * models and the enabled filters. They are shown as a checkbox tree beside a model element
	 * viewer. Check changes update elementsToTrace and are written into the trace at once, within
	 * the reference's bounds.
	 */
	private void createTraceViewForElements() {
		currentPageIndex = 2;
		if (backButton != null) {
			backButton.setEnabled(true);
			// Next starts enabled only for an optional reference, whose lower bound is 0.
			// Otherwise a valid check change enables it.
			nextButton.setEnabled(selectedTraceReference.getLowerBound() == 0);
			okButton.setEnabled(false);
		}

		// apply model element filter
		Resource[] models = (Resource[]) elementsfilterOptions.get(FILTER_MODELS);

		// get filter options
		Map<String, Object> options = new HashMap<String, Object>();

		// get properties filter options
		if (Boolean.TRUE.equals(elementsfilterOptions.get(FILTER_BY_PROPERTIES))) {
			// Options reach the trace support provider under its own keys, and only for filters
			// switched on in page 1.
			options.put("filterCProperties", elementsfilterOptions.get(FILTER_PROPERTY_VALUES));
		}

		// get constraint filter options
		if (Boolean.TRUE.equals(elementsfilterOptions.get(FILTER_BY_CONSTRAINT))) {
			options.put("filterConstraintLang", constraintLanguage);
			options.put("filterConstraint", constraintValue);
		}

		EObject[] elements;
		// A busy message is shown during the element query and closed in finally, even when the
		// query fails. An EvaluationException is rethrown as a RuntimeException.
		ITraceinoDialog loadingDialog = TraceinoUI.showBusyMessage(viewComposite, "Determining Model Elements...", 200, 80);
		try {
			AbstractTraceSupportProvider traceProvider = TraceSupportProviderFactory.getInstance().createTraceSupportProvider();
			elements = traceProvider.getModelElements(selectedTraceReference, models, options);
		} catch (EvaluationException e1) {
			throw new RuntimeException(e1);
		} finally {
			if (loadingDialog != null) {
				loadingDialog.close();
			}
		}

		Label selectElementsLabel = new Label(viewComposite, SWT.NONE);
		GridData selectElementsLabelLayoutData = new GridData(SWT.LEFT, SWT.TOP, true, false);
		selectElementsLabelLayoutData.heightHint = 20;
		selectElementsLabel.setLayoutData(selectElementsLabelLayoutData);
		selectElementsLabel.setFont(headlineFont);
		selectElementsLabel.setText("Select Element(s) to Add to the Trace");

		// Two equal columns: labels in the first row, the filter field and element tree on the
		// left, and the model element viewer on the right spanning two rows.
		Composite elementsContainer = new Composite(viewComposite, SWT.NONE);
		elementsContainer.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true));
		GridLayout elementsContainerLayout = new GridLayout(2, true);
		elementsContainerLayout.marginHeight = 0;
		elementsContainerLayout.marginWidth = 0;
		elementsContainer.setLayout(elementsContainerLayout);

		Label elementLabel = new Label(elementsContainer, SWT.NONE);
		elementLabel.setText("Available Elements");
		Label modelLabel = new Label(elementsContainer, SWT.NONE);
		modelLabel.setText("Model");

		// left side
		Composite elementsInnerContainer = new Composite(elementsContainer, SWT.NONE);
		elementsInnerContainer.setLayoutData(new GridData(SWT.FILL, SWT.FILL, false, false));
		GridLayout elementsInnerContainerLayout = new GridLayout(1, false);
		elementsInnerContainerLayout.marginWidth = 0;
		elementsInnerContainerLayout.verticalSpacing = 0;
		elementsInnerContainerLayout.marginHeight = 0;
		elementsInnerContainer.setLayout(elementsInnerContainerLayout);

		final Text filterLabelTextField = new Text(elementsInnerContainer, SWT.BORDER);
		filterLabelTextField.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, false));
		filterLabelTextField.setText(DEFAULT_FILTER_ELEMENTS_TEXT);
		filterLabelTextField.addFocusListener(new FocusListener() {

			private static final long serialVersionUID = -818780542364060661L;

			@Override
			public void focusLost(FocusEvent e) {
				String filterText = filterLabelTextField.getText();
				if ("".equals(filterText)) {
					filterLabelTextField.setText(DEFAULT_FILTER_ELEMENTS_TEXT);
				}
			}

			@Override
			public void focusGained(FocusEvent e) {
				String filterText = filterLabelTextField.getText();
				if (DEFAULT_FILTER_ELEMENTS_TEXT.equals(filterText)) {
					filterLabelTextField.setText("");
				}
			}
		});

		filterLabelTextField.addKeyListener(new KeyAdapter() {

			private static final long serialVersionUID = -1372610837197294829L;

			@Override
			public void keyReleased(KeyEvent e) {
				// After filtering, check marks are set again from elementsToTrace, so the tree's
				// checks follow the stored list.
				elementsCheckBoxTreeViewer.refresh();
				elementsCheckBoxTreeViewer.expandAll();

				// restore checked state
				refreshElementsTreeCheckedState();
			}
		});

		// right side (insert model element viewer here)
		Composite modelViewerComposite = new Composite(elementsContainer, SWT.NONE);
		GridData modelViewerCompositeLayoutData = new GridData(SWT.FILL, SWT.FILL, true, true);
		modelViewerCompositeLayoutData.verticalSpan = 2;
		modelViewerComposite.setLayoutData(modelViewerCompositeLayoutData);
		modelViewerComposite.setLayout(new GridLayout(1, false));

		// The viewer is chosen by the first model's file extension. The extension is null when no
		// model or a null first model is given.
		String fileExtension = null;
		if (models.length > 0) {
			Resource firstModel = models[0];
			if (firstModel != null) {
				fileExtension = firstModel.getURI().fileExtension();
			}
		}

		final AbstractModelElementViewer elementViewer = ModelElementViewerFactory.getInstance().createViewer(fileExtension);
		elementViewer.setComposite(modelViewerComposite);

		final Label elementInfoLabel = new Label(modelViewerComposite, SWT.WRAP);
		elementInfoLabel.setLayoutData(new GridData(SWT.FILL, SWT.TOP, true, false));
		final Map<String, Object> labelDisplayOptions = new HashMap<String, Object>();
		labelDisplayOptions.put("includeType", true);
		// Whenever the viewer notifies its observers, the label shows the selected element's
		// qualified name including its type. A null selection leaves the previous text.
		elementViewer.addObserver(new Observer() {

			@Override
			public void update(Observable observable, Object data) {
				EObject selectedElement = elementViewer.getSelectedElement();
				if (selectedElement == null) {
					return;
				}

				String qualifiedName = elementViewer.getLabelProvider().getQualifiedName(selectedElement, labelDisplayOptions);
				elementInfoLabel.setText(qualifiedName);
				elementInfoLabel.setToolTipText(qualifiedName);
			}
		});

		// end model element viewer

		elementsCheckBoxTreeViewer = new CheckboxTreeViewer(elementsContainer, SWT.BORDER);

		elementsCheckBoxTreeViewer.getTree().setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true));

		elementsCheckBoxTreeViewer.setContentProvider(new ElementsTreeContentProvider());

		Map<String, Object> displayOptions = new HashMap<String, Object>();
		displayOptions.put("includeType", false);
		// Tree labels come from the viewer's label provider without the type, while the info label
		// above includes it. getModelElementLabel relies on this provider class.
		elementsCheckBoxTreeViewer.setLabelProvider(new AdaptingCustomLabelProvider(elementViewer.getLabelProvider(), displayOptions));

		// Same scheme as the models tree filter, but it matches the displayed label from
		// getModelElementLabel, not the item name.
		elementsCheckBoxTreeViewer.addFilter(new ViewerFilter() {

			private static final long serialVersionUID = 4242056217382657023L;

			private boolean findItemByNameInBranch(AbstractElementTreeItem[] itemsBranch, String filterText) {
				for (AbstractElementTreeItem child : itemsBranch) {
					String itemLabel = getModelElementLabel(child);
					if (TraceinoUtil.matchesUsingWildcard(itemLabel, filterText)) {
						return true;
					}
					if (child instanceof ElementTreeNode) {
						boolean select = findItemByNameInBranch(((ElementTreeNode) child).getChildren(), filterText);
						if (select) {
							return true;
						}
					}
				}
				return false;
			}

			@Override
			public boolean select(Viewer viewer, Object parentElement, Object element) {
				AbstractElementTreeItem treeItem = (AbstractElementTreeItem) element;
				String filterText = filterLabelTextField.getText();
				if (filterText != null && !"".equals(filterText) && !DEFAULT_FILTER_ELEMENTS_TEXT.equals(filterText) && !"*".equals(filterText)) {
					String itemLabel = getModelElementLabel(treeItem);
					boolean select = TraceinoUtil.matchesUsingWildcard(itemLabel, filterText);
					if (select) {
						return true;
					}
					if (treeItem instanceof ElementTreeItem) {
						return false;
					} else {
						AbstractElementTreeItem[] children = ((ElementTreeNode) treeItem).getChildren();
						return findItemByNameInBranch(children, filterText);
					}
				}
				return true;
			}
		});
		// Red message row spanning both columns; the check listener writes bound errors into it.
		Label messageLabel = new Label(elementsContainer, SWT.NONE);
		GridData messageLabelLayoutData = new GridData(SWT.FILL, SWT.TOP, true, false);
		messageLabelLayoutData.horizontalSpan = 2;
		messageLabel.setLayoutData(messageLabelLayoutData);
		messageLabel.setForeground(getShell().getDisplay().getSystemColor(SWT.COLOR_RED));
		// Only leaf items carry an element, so selecting an inner node does not change the viewer.
		elementsCheckBoxTreeViewer.addSelectionChangedListener(new ISelectionChangedListener() {

			@Override
			public void selectionChanged(SelectionChangedEvent event) {
				if (event.getSelection() instanceof IStructuredSelection) {
					IStructuredSelection selection = (IStructuredSelection) event.getSelection();
					if (!selection.isEmpty()) {
						AbstractElementTreeItem selectedElement = (AbstractElementTreeItem) selection.getFirstElement();
						if (selectedElement instanceof ElementTreeItem) {
							elementViewer.showElement(((ElementTreeItem) selectedElement).getElement());
						}
					}
				}
			}
		});

		elementsCheckBoxTreeViewer.addCheckStateListener(new ICheckStateListener() {

			@Override
			public void checkStateChanged(CheckStateChangedEvent event) {
				// Expands the toggle to the whole subtree, then rebuilds the element set. It keeps
				// the previously traced elements except those of the toggled item or subtree. Only
				// when the checked count fits the reference bounds are all checked leaves added. An
				// upper bound of -1 means unbounded. Out of bounds, the stored set is just the old
				// elements minus the toggled ones.
				elementsCheckBoxTreeViewer.setSubtreeChecked(event.getElement(), event.getChecked());
				Object[] checkedElements = elementsCheckBoxTreeViewer.getCheckedElements();
				int lowerBound = selectedTraceReference.getLowerBound();
				int upperBound = selectedTraceReference.getUpperBound();

				// create set of elements to trace
				Set<EObject> elementsToTrace = new HashSet<EObject>();
				if (TraceEditDialog.this.elementsToTrace != null) {
					for (EObject element : TraceEditDialog.this.elementsToTrace) {
						// A toggled node stands for every element below it.
						AbstractElementTreeItem item = ((TraceableElementsTree) elementsCheckBoxTreeViewer.getInput()).findItemByElement(element);
						// Walks up from the element's item. The element is dropped when the
						// toggled item is that item or an ancestor, or when it is not in the tree.
						// Toggling node N over leaves a and b with old elements [a, c] keeps only
						// c.
						while (item != null && item != event.getElement()) {
							item = item.getParent();
						}
						if (item == null) {
							elementsToTrace.add(element);
						}
					}
				}

				boolean selectionOK = true;
				String errorMessage = "";
				// The count covers every checked item, inner nodes included, while only leaves are
				// added. Checking a node with two leaves makes three checked items, so an upper
				// bound of 2 rejects it.
				if (upperBound != ETypedElement.UNBOUNDED_MULTIPLICITY && checkedElements.length > upperBound) {
					// only one element may be traced
					if (upperBound == 1) {
						errorMessage = "Only a single instance of " + selectedTraceReferenceType.getName() + " can be traced.";
					} else {
						errorMessage = "Only " + upperBound + " instances of " + selectedTraceReferenceType.getName() + " can be traced.";
					}
					selectionOK = false;
				}

				// Below the lower bound the selection is refused without a message. With lower
				// bound 1 and nothing checked, only Next is disabled.
				if (checkedElements.length < lowerBound) {
					selectionOK = false;
				}

				if (selectionOK) {
					for (Object checkedElement : checkedElements) {
						if (checkedElement instanceof ElementTreeItem) {
							elementsToTrace.add(((ElementTreeItem) checkedElement).getElement());
						}
					}
					messageLabel.setText("");
				} else {
					messageLabel.setText(errorMessage);
				}
				// store selected elements
				setElementsToTrace(elementsToTrace);

				// Must come after setElementsToTrace, which may enable Next for an optional
				// reference or a non-empty set.
				if (!selectionOK) {
					nextButton.setEnabled(false);
				}
				// Writes into the trace immediately, before OK. close without OK restores the
				// given trace or removes the created one.
				setTraceReferences();
			}
		});

		TraceableElementsTree elementsTree = TraceableElementsTree.createFromElementsList(elements);

		elementsCheckBoxTreeViewer.setComparator(new ViewerComparator() {

			private static final long serialVersionUID = 2989461193816024845L;

			@Override
			public int compare(Viewer viewer, Object e1, Object e2) {
				AbstractElementTreeItem item1 = (AbstractElementTreeItem) e1;
				AbstractElementTreeItem item2 = (AbstractElementTreeItem) e2;
				String item1Label = getModelElementLabel(item1);
				String item2Label = getModelElementLabel(item2);
				return item1Label.compareTo(item2Label);
			}
		});
		elementsCheckBoxTreeViewer.setInput(elementsTree);
		elementsCheckBoxTreeViewer.expandAll();

		// Checks the elements already in elementsToTrace, such as those setInput loaded, once the
		// tree has its input.
		refreshElementsTreeCheckedState();
	}

	/**
	 * Sets the check marks to exactly the leaves of elements in elementsToTrace. Elements missing
	 * from the candidate tree stay in the list unchecked. Inner nodes are never checked here.
	 */
	private void refreshElementsTreeCheckedState() {
		// restore checked state
		if (elementsToTrace != null) {
			List<ElementTreeItem> itemsToCheck = new ArrayList<ElementTreeItem>();
			TraceableElementsTree elementsTree = (TraceableElementsTree) elementsCheckBoxTreeViewer.getInput();
			for (EObject element : elementsToTrace) {
				ElementTreeItem treeItem = elementsTree.findItemByElement(element);
				if (treeItem != null) {
					itemsToCheck.add(treeItem);
				}
			}
			elementsCheckBoxTreeViewer.setCheckedElements(itemsToCheck.toArray(new ElementTreeItem[itemsToCheck.size()]));
		} else {
			elementsCheckBoxTreeViewer.setCheckedElements(new Object[0]);
		}
	}

	/**
	 * Returns the label of the item from the tree's label provider, or the item's name if there is none.
	 */
	private String getModelElementLabel(AbstractElementTreeItem item) {
		// The cast relies on the AdaptingCustomLabelProvider set in createTraceViewForElements
		// before the filter or comparator first call this.
		AdaptingCustomLabelProvider labelProvider = (AdaptingCustomLabelProvider) elementsCheckBoxTreeViewer.getLabelProvider();
		String itemLabel = labelProvider.getText(item);
		if (itemLabel != null) {
			return itemLabel;
		}
		return item.getName();
	}

	/**
	 * Builds page 3. Back and Next are disabled, and OK is enabled only when
	 * TraceinoUtil.isTraceComplete accepts the trace. The properties composite is given this
	 * dialog and the trace.
	 */
	private void createTraceViewForProperties() {
		currentPageIndex = 3;
		if (backButton != null) {
			backButton.setEnabled(false);
			nextButton.setEnabled(false);
			okButton.setEnabled(TraceinoUtil.isTraceComplete(trace));
		}

		TracePropertiesComposite propertiesComposite = new TracePropertiesComposite(this, viewComposite, SWT.NONE);
		propertiesComposite.setTrace(trace);
	}

	/**
	 * Never returns null: an absent key gives an empty array, which page 1 reads as no previous
	 * choice.
	 */
	private Resource[] getModelsToFilter() {
		if (elementsfilterOptions.containsKey(FILTER_MODELS)) {
			return (Resource[]) elementsfilterOptions.get(FILTER_MODELS);
		}
		return new Resource[0];
	}

	/**
	 * A null or empty set removes the key and disables Next; otherwise the models are stored as an
	 * array and Next is enabled.
	 */
	private void setModelsToFilter(Set<Resource> resourcesToFilter) {
		if (resourcesToFilter != null && !resourcesToFilter.isEmpty()) {
			elementsfilterOptions.put(FILTER_MODELS, resourcesToFilter.toArray(new Resource[resourcesToFilter.size()]));
			nextButton.setEnabled(true);
		} else {
			elementsfilterOptions.remove(FILTER_MODELS);
			nextButton.setEnabled(false);
		}
	}

	/**
	 * Replaces the list contents instead of the list, since other code keeps using the same list
	 * object. Next is enabled for an optional reference or a non-empty set. Lower bound 1 with no
	 * elements disables it.
	 */
	private void setElementsToTrace(Collection<EObject> elements) {
		elementsToTrace.clear();
		elementsToTrace.addAll(elements);
		if (nextButton != null) {
			nextButton.setEnabled(selectedTraceReference.getLowerBound() == 0 || !elements.isEmpty());
		}
	}

	/**
	 * Disposes only the page's widgets, so viewComposite and its font listener stay in place for
	 * the next page.
	 */
	private void clearViewComposite() {
		if (viewComposite != null) {
			for (Control child : viewComposite.getChildren()) {
				child.dispose();
			}
		}
	}

	/**
	 * layout(true) discards cached sizes, so the widgets of a freshly built page are measured
	 * anew.
	 */
	private void layoutViewComposite() {
		if (viewComposite != null) {
			viewComposite.layout(true);
		}
	}

	/**
	 * The cast requires the reference's EType to be an EClass, which the page 0 selection listener
	 * checks before calling this.
	 */
	private void setTraceReference(TReference reference) {
		selectedTraceReference = reference;
		if (reference != null) {
			selectedTraceReferenceType = (EClass) reference.getEType();
		} else {
			selectedTraceReferenceType = null;
		}
	}

	/**
	 * Clears the model choice first, so page 1 checks all models again for the new reference.
	 * setInput with the kept trace reloads the elements the new reference links, then page 1 is
	 * built directly.
	 */
	public void switchToReferenceDialog(TReference reference) {
		// reset output
		setModelsToFilter(null);

		// switch to new reference
		setInput(trace, reference);
		clearViewComposite();
		createTraceViewFilterSettings();
		layoutViewComposite();
	}

	/**
	 * Gives subclasses and other code in this package the trace as it stands, possibly created on
	 * page 0 and not yet stored.
	 */
	protected EObject getTrace() {
		return trace;
	}

	/**
	 * Closed without OK, the dialog takes the trace it created out of its trace model again and
	 * gives the trace it was given back its values, so that no later save stores the changes.
	 */
	@Override
	public boolean close() {
		if (getReturnCode() != OK) {
			removeCreatedTrace();
			if (givenTrace != null) {
				// Every changeable, non-derived feature is set from the copy. Links set on page 2
				// go back to their earlier values; references from the trace to elements outside
				// it point at the originals, as EcoreUtil.copy keeps such references.
				for (EStructuralFeature feature : givenTrace.eClass().getEAllStructuralFeatures()) {
					if (feature.isChangeable() && !feature.isDerived()) {
						setFeature(givenTrace, feature, givenTraceCopy.eGet(feature));
					}
				}
			}
		}
		return super.close();
	}

	/**
	 * Clears createdTrace before removing it, so later calls do nothing. EcoreUtil.remove takes
	 * the trace out of its container or resource inside a resource-set operation. Any exception is
	 * rethrown as a RuntimeException.
	 */
	private void removeCreatedTrace() {
		if (createdTrace != null) {
			final EObject removedTrace = createdTrace;
			createdTrace = null;
			try {
				TraceinoUtil.executeOperationOnResourceSet(removedTrace.eResource().getResourceSet(), new Runnable() {

					@Override
					public void run() {
						EcoreUtil.remove(removedTrace);
					}
				});
			} catch (Exception e) {
				throw new RuntimeException(e);
			}
		}
	}

	/**
	 * Adds the object to the resource's contents inside a resource-set operation, rethrowing any
	 * exception as a RuntimeException. The resource needs a resource set.
	 */
	private void addEObjectToResource(final Resource resource, final EObject eObject) {
		try {
			TraceinoUtil.executeOperationOnResourceSet(resource.getResourceSet(), new Runnable() {

				@Override
				public void run() {
					resource.getContents().add(eObject);
				}
			});
		} catch (Exception e) {
			throw new RuntimeException(e);
		}
	}

	/**
	 * Sets one feature inside a resource-set operation on the object's resource set, so the object
	 * must already be in a resource. Many-valued features are given a list. Exceptions are
	 * rethrown as RuntimeException.
	 */
	private void setFeature(final EObject eObject, final EStructuralFeature feature, final Object value) {
		try {
			TraceinoUtil.executeOperationOnResourceSet(eObject.eResource().getResourceSet(), new Runnable() {

				@Override
				public void run() {
					eObject.eSet(feature, value);
				}
			});
		} catch (Exception e) {
			throw new RuntimeException(e);
		}
	}
}
