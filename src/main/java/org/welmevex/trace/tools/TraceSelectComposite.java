/*
 * Offers a drop-down of the traces now selected through the SelectionDispatcher singleton, plus
 * buttons to edit the chosen trace or create a new one. The composite observes the dispatcher. A
 * trace-set change refills the combo and selects its first entry. An editor-element change enables
 * or disables New. Picking a combo entry goes through setSelectedTrace, which records the trace
 * and passes it back to the dispatcher. Notifications first go through the TraceinoUI operation
 * queue and then reach the display thread.
 */
package org.welmevex.trace.tools;

import java.util.HashSet;
import java.util.Observable;
import java.util.Observer;
import java.util.Set;

import org.eclipse.emf.common.util.TreeIterator;
import org.eclipse.emf.common.util.URI;
import org.eclipse.emf.ecore.EObject;
import org.eclipse.emf.ecore.resource.Resource;
import org.eclipse.emf.ecore.resource.ResourceSet;
import org.eclipse.jface.dialogs.Dialog;
import org.eclipse.jface.viewers.ArrayContentProvider;
import org.eclipse.jface.viewers.ComboViewer;
import org.eclipse.jface.viewers.ISelection;
import org.eclipse.jface.viewers.ISelectionChangedListener;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.jface.viewers.LabelProvider;
import org.eclipse.jface.viewers.SelectionChangedEvent;
import org.eclipse.jface.viewers.StructuredSelection;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.DisposeEvent;
import org.eclipse.swt.events.DisposeListener;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.welmevex.trace.tools.api.SelectionDispatcher;
import org.welmevex.traceino.core.api.editor.AbstractModelEditor;
import org.welmevex.traceino.core.api.util.TraceinoUtil;

public class TraceSelectComposite extends Composite implements Observer {
    /**
     * Disabled until a non-empty trace set arrives through setTraces.
     */
    private ComboViewer tracesComboViewer;
    /**
     * Mirrors the trace last sent to the dispatcher. The Edit button works on it.
     */
    private EObject selectedTrace;
    private Button editTraceButton;
    private Button newTraceButton;

    public TraceSelectComposite(Composite parent, int style) {
        super(parent, style);
        createControls();
    }

    private void createControls() {
        setLayoutData(new GridData(SWT.FILL, SWT.TOP, true, false, 1, 1));
        GridLayout traceSelectCompositeGridLayout = new GridLayout(4, false);
        traceSelectCompositeGridLayout.marginWidth = 0;
        traceSelectCompositeGridLayout.marginHeight = 0;
        setLayout(traceSelectCompositeGridLayout);

        tracesComboViewer = new ComboViewer(this, SWT.DROP_DOWN | SWT.READ_ONLY);
        tracesComboViewer.getCombo().setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false, 1, 1));
        tracesComboViewer.setContentProvider(ArrayContentProvider.getInstance());
        tracesComboViewer.setLabelProvider(new LabelProvider() {
            @Override
            public String getText(Object element) {
                if (element instanceof EObject) {
                    EObject trace = (EObject) element;
                    return TraceinoUtil.getTraceLabel(trace);
                } else {
                    return super.getText(element);
                }
            }
        });
        tracesComboViewer.addSelectionChangedListener(new ISelectionChangedListener() {
            @Override
            public void selectionChanged(SelectionChangedEvent event) {
                ISelection selection = event.getSelection();

                if (selection instanceof IStructuredSelection) {
                    // An empty selection yields null, which is passed on to the dispatcher too.
                    EObject trace = (EObject) ((IStructuredSelection) selection).getFirstElement();
                    setSelectedTrace(trace);
                }
            }
        });
        tracesComboViewer.getCombo().setEnabled(false);

        editTraceButton = new Button(this, SWT.NONE);
        editTraceButton.setText("Edit...");
        // Enabled only by setTraces, and only when it receives at least one trace.
        editTraceButton.setEnabled(false);
        editTraceButton.addSelectionListener(new SelectionAdapter() {
            @Override
            public void widgetSelected(SelectionEvent e) {
                TraceEditDialog editTraceDialog = new TraceEditDialog(getShell(), "Trace Properties", 800, 600);
                // A null reference lets the dialog open without starting at any particular
                // reference.
                editTraceDialog.setInput(selectedTrace, null);

                // The resource URI and resource set are taken before the dialog runs. If the trace
                // turns into a proxy, they are what locates it again.
                URI resourceURI = selectedTrace.eResource().getURI();
                ResourceSet rs = selectedTrace.eResource().getResourceSet();

                int result = editTraceDialog.open();

                if (result == Dialog.OK) {
                    EObject origTraceEdited = selectedTrace;

                    // After editing, a proxy trace is found again as follows. The active editor is
                    // refreshed, the resource is fetched by URI with loading allowed, and its
                    // contents are scanned for a trace that tracesEqual matches. If no match is
                    // found, nothing is reselected.
                    if (origTraceEdited.eIsProxy()) {
                        // proxy should be resolved => refresh editor
                        AbstractModelEditor editor = SelectionDispatcher.getInstance().getActiveEditor();
                        if (editor != null) {
                            editor.refreshSelection();
                        }

                        // get the (now resolved) selected trace
                        Resource newResource = rs.getResource(resourceURI, true);
                        TreeIterator<EObject> contentsIt = newResource.getAllContents();
                        while (contentsIt.hasNext()) {
                            EObject current = contentsIt.next();

                            if (TraceinoUtil.isTrace(current) && TraceinoUtil.tracesEqual(origTraceEdited, current)) {
                                // current represents the new and resolved
                                // trace
                                // inform the dispatcher about the new
                                // trace
                                Set<EObject> singleElementSet = new HashSet<EObject>();
                                singleElementSet.add(current);
                                // The dispatcher receives a set holding only the resolved trace,
                                // replacing the proxy.
                                SelectionDispatcher.getInstance().setSelectedTraceSet(singleElementSet);
                                // select the trace in trace select combo
                                // viewer
                                selectTrace(current);
                                // Stops at the first equal trace, even if later contents would
                                // also match.
                                return;
                            }
                        }
                    } else {
                        // Selecting the unchanged object again still passes it through
                        // setSelectedTrace to the dispatcher.
                        selectTrace(origTraceEdited);
                    }
                }
            }
        });

        newTraceButton = new Button(this, SWT.NONE);
        newTraceButton.setText("New...");
        // The initial state follows the dispatcher's current editor element. Later changes arrive
        // through update.
        newTraceButton.setEnabled(SelectionDispatcher.getInstance().getSelectedElement() != null);
        newTraceButton.addSelectionListener(new SelectionAdapter() {
            @Override
            public void widgetSelected(SelectionEvent e) {
                TraceEditDialog newTraceDialog = new TraceEditDialog(getShell(), "New Traceability Link", 800, 600);
                // A null trace and reference open the dialog for a new trace. Its result is not
                // used here.
                newTraceDialog.setInput(null, null);
                newTraceDialog.open();
            }
        });

        // The observer is removed either by dispose() or by the dispose event. Removing an
        // observer that is already gone does nothing in java.util.Observable.
        SelectionDispatcher.getInstance().addObserver(this);
        // A composite disposed with its parent, as when its view closes, gets no dispose() call,
        // only this event.
        addDisposeListener(new DisposeListener() {
            @Override
            public void widgetDisposed(DisposeEvent e) {
                SelectionDispatcher.getInstance().deleteObserver(TraceSelectComposite.this);
            }
        });
    }

    /**
     * Runs on the display thread. An empty array clears the combo and disables it and Edit, but
     * leaves selectedTrace unchanged.
     */
    private void setTraces(final EObject[] traces) {
        TraceinoUI.runAsync(getDisplay(), new Runnable() {
            @Override
            public void run() {
                TraceSelectComposite.this.tracesComboViewer.setInput(traces);
                TraceSelectComposite.this.tracesComboViewer.getCombo().setEnabled(traces.length > 0);
                TraceSelectComposite.this.editTraceButton.setEnabled(traces.length > 0);

                if (traces.length > 0) {
                    // The first trace is selected automatically, which also informs the
                    // dispatcher.
                    selectTrace(traces[0]);
                }
            }
        });
    }

    private void setSelectedTrace(EObject trace) {
        // sync with dispatcher
        selectedTrace = trace;
        SelectionDispatcher.getInstance().setSelectedTrace(trace);
    }

    private void selectTrace(EObject trace) {
        // Shows the trace in the combo, then records it and sends it to the dispatcher.
        tracesComboViewer.setSelection(new StructuredSelection(trace));
        setSelectedTrace(trace);
    }

    @Override
    public void update(Observable obs, final Object obj) {
        // Only trace-set and editor-element notifications are handled; all others are ignored.
        if (!obj.equals(SelectionDispatcher.SELECTED_TRACE_SET) && !obj.equals(SelectionDispatcher.SELECTED_EDITOR_ELEMENT)) {
            return;
        }

        // The work is handed to TraceinoUI's queue. Both branches then reach the widgets through
        // runAsync: setTraces does so itself, and the editor branch posts its own runnable.
        Runnable updateOperation = new Runnable() {
            @Override
            public void run() {
                if (obj.equals(SelectionDispatcher.SELECTED_TRACE_SET)) {
                    Set<EObject> selectedTraces = SelectionDispatcher.getInstance().getSelectedTraceSet();

                    // A null set is treated like an empty one: the combo is cleared and disabled.
                    if (selectedTraces != null) {
                        setTraces(selectedTraces.toArray(new EObject[selectedTraces.size()]));
                    } else {
                        setTraces(new EObject[0]);
                    }
                } else if (obj.equals(SelectionDispatcher.SELECTED_EDITOR_ELEMENT)) {
                    TraceinoUI.runAsync(getDisplay(), new Runnable() {
                        @Override
                        public void run() {
                            newTraceButton.setEnabled(SelectionDispatcher.getInstance().getSelectedElement() != null);
                        }
                    });
                }
            }
        };

        TraceinoUI.enqueueUIOperation(updateOperation);
    }

    @Override
    public void dispose() {
        super.dispose();
        SelectionDispatcher.getInstance().deleteObserver(this);
    }
}
