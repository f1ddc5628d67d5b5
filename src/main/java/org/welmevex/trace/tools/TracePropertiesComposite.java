/*
 * Shows one trace as a tree of its linked elements with a description below it, and as a graph on
 * the right that links the trace to each of those elements. A non-null dialog selects edit mode: a
 * bold headline, an editable Text whose key releases write the description back into the model,
 * and a context menu that switches the dialog to a reference. A null dialog gives a read-only
 * Label, and its menu either opens a new edit dialog or deletes a trace. The constructor builds
 * all widgets through createControls. After that, setTrace stores the trace and posts a refresh of
 * the tree, the description and the graph to the display thread.
 */
package org.welmevex.trace.tools;

import java.util.Collection;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

import org.eclipse.emf.ecore.EObject;
import org.eclipse.emf.ecore.EStructuralFeature;
import org.eclipse.jface.action.Action;
import org.eclipse.jface.action.IMenuListener;
import org.eclipse.jface.action.IMenuManager;
import org.eclipse.jface.action.MenuManager;
import org.eclipse.jface.dialogs.Dialog;
import org.eclipse.jface.viewers.ISelection;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.jface.viewers.TreeViewer;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.DisposeEvent;
import org.eclipse.swt.events.DisposeListener;
import org.eclipse.swt.events.KeyAdapter;
import org.eclipse.swt.events.KeyEvent;
import org.eclipse.swt.graphics.Font;
import org.eclipse.swt.graphics.FontData;
import org.eclipse.swt.layout.FillLayout;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Menu;
import org.eclipse.swt.widgets.Text;
import org.welmevex.model.tcore.TReference;
import org.welmevex.model.tcore.TTrace;
import org.welmevex.trace.tools.api.SelectionDispatcher;
import org.welmevex.trace.tools.views.elements.ElementTreeNode;
import org.welmevex.trace.tools.views.elements.ElementsTreeContentProvider;
import org.welmevex.trace.tools.views.elements.ElementsTreeLabelProvider;
import org.welmevex.trace.tools.views.elements.ReferenceNode;
import org.welmevex.trace.tools.views.elements.TraceableElementsTree;
import org.welmevex.traceino.core.api.graph.GraphEdge;
import org.welmevex.traceino.core.api.graph.GraphModel;
import org.welmevex.traceino.core.api.graph.GraphNode;
import org.welmevex.traceino.core.api.graph.GraphViewerFactory;
import org.welmevex.traceino.core.api.graph.IGraphViewer;
import org.welmevex.traceino.core.api.graph.LayoutException;
import org.welmevex.traceino.core.api.trace.support.TraceException;
import org.welmevex.traceino.core.api.trace.support.TraceSupportProviderFactory;
import org.welmevex.traceino.core.api.util.TraceinoUtil;

public class TracePropertiesComposite extends Composite {
    /**
     * Used only when the description control is a Label and the trace has no description; edit
     * mode shows an empty string instead.
     */
    private static final String NO_DESCRIPTION_SET_LABEL = "No description available.";
    /**
     * The trace now shown, or null. Written by setTrace and read by the key listener and by the
     * menu actions.
     */
    private EObject trace;
    /**
     * Decides the mode: which description control is built, whether the headline appears and which
     * menu entries are offered.
     */
    private final TraceEditDialog dialog;
    private TreeViewer linkedElementsTreeViewer;
    /**
     * A Text when dialog is non-null, otherwise a Label. setTrace casts it by testing dialog, so
     * the two must stay in step.
     */
    private Control descriptionControl;
    private Composite graphComposite;
    /**
     * Created once. setTrace replaces its model and lays it out into graphComposite each time.
     */
    private IGraphViewer graphViewer;

    public TracePropertiesComposite(TraceEditDialog dialog, Composite parent, int style) {
        super(parent, style);
        this.dialog = dialog;
        createControls();
    }

    private void createControls() {
        setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true));
        // Two equal-width columns: the tree and description on the left, the graph on the right.
        // The headline spans both columns.
        GridLayout elementsContainerLayout = new GridLayout(2, true);
        elementsContainerLayout.marginHeight = 0;
        elementsContainerLayout.marginWidth = 0;
        setLayout(elementsContainerLayout);

        if (dialog != null) {
            // create label containing text "Trace Properties"
            Label headlineLabel = new Label(this, SWT.NONE);
            // The font is an OS resource the label does not own. The dispose listener frees it
            // with the label; without it, each composite built would leak a font.
            final Font headlineFont = new Font(getDisplay(), new FontData("Segoe UI", 9, SWT.BOLD));
            headlineLabel.setFont(headlineFont);
            headlineLabel.addDisposeListener(new DisposeListener() {
                @Override
                public void widgetDisposed(DisposeEvent e) {
                    headlineFont.dispose();
                }
            });
            headlineLabel.setText("Trace Properties");
            GridData headlineGridData = new GridData();
            headlineGridData.horizontalSpan = 2;
            headlineLabel.setLayoutData(headlineGridData);
        }

        // the left composite which holds the elements tree and the description
        Composite leftComposite = new Composite(this, SWT.NONE);
        leftComposite.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true, 1, 1));
        GridLayout leftCompositeLayout = new GridLayout(1, false);
        leftCompositeLayout.marginHeight = 0;
        leftCompositeLayout.marginWidth = 0;
        leftComposite.setLayout(leftCompositeLayout);

        // the elements tree
        linkedElementsTreeViewer = new TreeViewer(leftComposite, SWT.BORDER);
        linkedElementsTreeViewer.getTree().setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true, 1, 1));
        linkedElementsTreeViewer.setContentProvider(new ElementsTreeContentProvider());
        Map<String, Object> displayOptions = new HashMap<String, Object>();
        // The label provider receives includeType=false through this option map.
        displayOptions.put("includeType", false);
        linkedElementsTreeViewer.setLabelProvider(new ElementsTreeLabelProvider(displayOptions));

        // add context menu
        MenuManager menuMgr = new MenuManager("#PopupMenu");
        // The menu is emptied before each showing, so the listener rebuilds its entries for
        // whatever is selected at that moment.
        menuMgr.setRemoveAllWhenShown(true);
        menuMgr.addMenuListener(new IMenuListener() {
            @Override
            public void menuAboutToShow(final IMenuManager manager) {
                ISelection selection = linkedElementsTreeViewer.getSelection();
                // Stays null when the selection is empty or not structured. Neither instanceof
                // test below then matches, and the menu is empty.
                Object element = null;
                if (selection instanceof IStructuredSelection) {
                    IStructuredSelection structSelection = (IStructuredSelection) selection;
                    if (!structSelection.isEmpty()) {
                        element = structSelection.getFirstElement();
                    }
                }
                // A final copy, so the anonymous actions can capture the element chosen when the
                // menu opened.
                final Object elementRef = element;

                Action editAction = new Action() {
                    @Override
                    public void run() {
                        super.run();

                        // Inside a dialog, the same dialog switches to that reference. Otherwise a
                        // new 800x600 dialog opens on the current trace, starting at the
                        // reference.
                        if (dialog != null) {
                            // The cast holds because editAction is only added when the element is
                            // a ReferenceNode.
                            dialog.switchToReferenceDialog(((ReferenceNode) elementRef).getReference());
                        } else {
                            TraceEditDialog editTraceDialog = new TraceEditDialog(getShell(), "Trace Properties", 800, 600);
                            editTraceDialog.setInput(trace, ((ReferenceNode) elementRef).getReference());
                            int result = editTraceDialog.open();
                            // Only after OK is the edited trace shown here.
                            if (result == Dialog.OK) {
                                setTrace(editTraceDialog.getTrace());
                            }
                        }
                    }
                };
                if (element instanceof ReferenceNode) {
                    editAction.setText("Change Linked " + TraceinoUtil.createPluralLabel(((ReferenceNode) element).getReference().getName(), true) + "...");
                    manager.add(editAction);
                }

                Action deleteAction = new Action() {
                    @Override
                    public void run() {
                        super.run();

                        // A cancelled confirmation returns false, and nothing is deleted.
                        boolean delete = TraceinoUI.showConfirmMessage(getShell(), "Confirm Delete Trace", "Do you really want to delte the trace?");

                        if (!delete) {
                            return;
                        }

                        // The 200x80 busy dialog is closed in the finally block, so it goes away
                        // whether the delete succeeds or throws.
                        ITraceinoDialog deleteMessageDialog = TraceinoUI.showBusyMessage(TracePropertiesComposite.this, "Deleting trace...", 200, 80);
                        try {
                            // deselect trace in traces properties composite
                            SelectionDispatcher.getInstance().setSelectedTrace(null);
                            // The provider comes from the factory singleton and receives the model
                            // object behind the selected tree node.
                            TraceSupportProviderFactory.getInstance().createTraceSupportProvider().deleteTrace(((ElementTreeNode) elementRef).getRelatedObject());
                        } catch (TraceException e) {
                            e.printStackTrace();
                            TraceinoUI.showErrorMessage(getShell(), "Error while deleting trace: " + e.getMessage());
                        } finally {
                            if (deleteMessageDialog != null) {
                                deleteMessageDialog.close();
                            }
                        }
                    }
                };

                // Delete is offered only in read-only mode, and only for ElementTreeNode entries
                // that are not ReferenceNode entries.
                if ((element instanceof ElementTreeNode) && !(element instanceof ReferenceNode) && dialog == null) {
                    deleteAction.setText("Delete Trace...");
                    manager.add(deleteAction);
                }
            }
        });

        // Attaching the menu to the tree widget makes it appear on right-click inside the tree.
        Menu menu = menuMgr.createContextMenu(linkedElementsTreeViewer.getTree());
        linkedElementsTreeViewer.getTree().setMenu(menu);

        // the description
        Label descriptionLabel = new Label(leftComposite, SWT.NONE);
        descriptionLabel.setText("Description:");

        if (dialog != null) {
            descriptionControl = new Text(leftComposite, SWT.BORDER | SWT.WRAP | SWT.MULTI | SWT.V_SCROLL);
            // Every key release writes the whole text into the trace, so the model follows each
            // keystroke.
            descriptionControl.addKeyListener(new KeyAdapter() {
                @Override
                public void keyReleased(KeyEvent e) {
                    // Before setTrace is called, typing changes only the widget.
                    if (trace == null) {
                        return;
                    }

                    final EStructuralFeature descrFeature = TraceinoUtil.getTraceDescriptionFeature(trace);
                    // Trace types without a description feature keep the typed text in the widget
                    // only.
                    if (descrFeature != null) {
                        try {
                            // The write runs inside the runnable passed to TraceinoUtil together
                            // with the trace's resource set. The trace must therefore belong to a
                            // resource that has a resource set.
                            TraceinoUtil.executeOperationOnResourceSet(trace.eResource().getResourceSet(), new Runnable() {
                                @Override
                                public void run() {
                                    trace.eSet(descrFeature, ((Text) descriptionControl).getText());
                                }
                            });
                        } catch (Exception e1) {
                            // Any failure of the model operation surfaces as an unchecked
                            // exception from the key listener.
                            throw new RuntimeException(e1);
                        }
                    }
                }
            });
        } else {
            descriptionControl = new Label(leftComposite, SWT.WRAP);
        }

        GridData descriptionInputGridData = new GridData(SWT.FILL, SWT.FILL, true, false, 1, 1);
        // Fills the width but does not grab vertical space. With a 30 px height hint, the tree
        // takes the rest of the column.
        descriptionInputGridData.heightHint = 30;
        descriptionControl.setLayoutData(descriptionInputGridData);

        // graph composite
        graphComposite = new Composite(this, SWT.NONE);
        graphComposite.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true));
        graphComposite.setLayout(new FillLayout(SWT.VERTICAL));

        // One viewer serves every trace shown. Its layout setting is applied here, before any
        // model is given.
        graphViewer = GraphViewerFactory.getInstance().createViewer();
        graphViewer.setLayout(2);
    }

    public void setTrace(EObject trace) {
        // null is accepted and clears the view. Any EObject that TraceinoUtil does not judge a
        // trace is rejected with a RuntimeException that names it.
        if ((trace != null) && !TraceinoUtil.isTrace(trace)) {
            throw new RuntimeException(new StringBuilder("Element is not a trace: ").append(trace).toString());
        }

        this.trace = trace;

        TraceinoUtil.logTrace(trace);

        // The tree model is built at once on the calling thread. The boolean tells it whether this
        // composite sits in an edit dialog.
        final TraceableElementsTree traceTree = TraceableElementsTree.createFromTrace(this.trace, dialog != null);

        // Widget updates are posted to the display thread and happen later. The runnable uses the
        // trace passed to this call, not any later value of the field.
        TraceinoUI.runAsync(getDisplay(), new Runnable() {
            @Override
            public void run() {
                linkedElementsTreeViewer.setInput(traceTree);
                linkedElementsTreeViewer.expandAll();

                String description = null;

                // The description is read through the feature named "tdescription", which a trace
                // type may not have.
                EStructuralFeature descrFeature = trace != null ? TraceinoUtil.getTraceDescriptionFeature(trace) : null;
                if (descrFeature != null) {
                    description = (String) trace.eGet(descrFeature);
                }

                // For example, a trace without a description shows the no-description text in
                // read-only mode, but an empty box in edit mode, so the user can type into it.
                if (description == null) {
                    if (descriptionControl instanceof Label) {
                        description = NO_DESCRIPTION_SET_LABEL;
                    } else {
                        description = "";
                    }
                }

                if (dialog != null) {
                    ((Text) descriptionControl).setText(description);
                } else {
                    ((Label) descriptionControl).setText(description);
                }

                GraphModel model = new GraphModel();

                if (trace != null) {
                    // Nodes and edges draw ids from one counter, so no two share an id. Trace node
                    // 0, first element node 1, its edge 2, next element node 3, its edge 4.
                    int graphElementsCount = 0;

                    GraphNode traceNode = new GraphNode(graphElementsCount++, new StringBuilder("Trace [")
                            .append(trace.eClass().getName()).append("]").toString(), trace);
                    model.addNode(traceNode);

                    // Casts the trace's EClass to TTrace, so every trace shown here needs a TTrace
                    // class.
                    Set<TReference> references = TraceinoUtil.getAllTraceReferences((TTrace) trace.eClass());

                    for (TReference reference : references) {
                        Collection<EObject> linkedElements = TraceinoUtil.getTraceReferenceLinkedElements(trace, reference);

                        for (EObject linkedElement : linkedElements) {
                            // A node is made for each reference and linked element pair. An
                            // element reached through two references therefore appears as two
                            // nodes.
                            GraphNode elementNode = new GraphNode(graphElementsCount++, TraceinoUtil.getElementLabel(linkedElement, true, false), linkedElement);
                            model.addNode(elementNode);

                            GraphEdge elementEdge = new GraphEdge(graphElementsCount++, reference.getName(), traceNode, elementNode);
                            model.addEdge(elementEdge);
                        }
                    }
                }

                // A null trace leaves the model empty, which clears the graph.
                graphViewer.setModel(model);

                try {
                    // A layout failure is rethrown unchecked from the UI runnable.
                    graphViewer.layout(graphComposite);
                } catch (LayoutException e) {
                    throw new RuntimeException(e);
                }
            }
        });
    }
}
