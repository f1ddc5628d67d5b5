/*
 * Stacks a trace selector above a read-only trace properties panel, built with a null dialog. The
 * composite observes the SelectionDispatcher singleton and, on each selected-trace notification,
 * hands the dispatcher's trace to the properties panel. The selector writes the selection into the
 * dispatcher, and this class reads it back from there.
 */
package org.welmevex.trace.tools;

import java.util.Observable;
import java.util.Observer;

import org.eclipse.emf.ecore.EObject;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.DisposeEvent;
import org.eclipse.swt.events.DisposeListener;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.welmevex.trace.tools.api.SelectionDispatcher;

public class TracesPropertiesComposite extends Composite implements Observer {
    private TraceSelectComposite traceSelectComposite;
    private TracePropertiesComposite tracePropertiesComposite;

    public TracesPropertiesComposite(Composite parent, int style) {
        super(parent, style);
        createControls();
    }

    private void createControls() {
        // One column: the selector on top, the properties panel taking the remaining height.
        setLayout(new GridLayout(1, false));

        // the trace selection combo composite
        traceSelectComposite = new TraceSelectComposite(this, SWT.NONE);
        traceSelectComposite.setLayoutData(new GridData(SWT.FILL, SWT.TOP, true, false));

        // the trace properties composite
        tracePropertiesComposite = new TracePropertiesComposite(null, this, SWT.NONE);
        tracePropertiesComposite.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true));

        // Unregistered in dispose() and in the dispose event, as in TraceSelectComposite.
        SelectionDispatcher.getInstance().addObserver(this);
        // A composite disposed with its parent, as when its view closes, gets no dispose() call,
        // only this event.
        addDisposeListener(new DisposeListener() {
            @Override
            public void widgetDisposed(DisposeEvent e) {
                SelectionDispatcher.getInstance().deleteObserver(TracesPropertiesComposite.this);
            }
        });
    }

    @Override
    public void update(Observable obs, Object obj) {
        // Only selected-trace notifications are handled.
        if (!obj.equals(SelectionDispatcher.SELECTED_TRACE)) {
            return;
        }

        System.out.println("UPDATE TRACES PROPERTIES");

        // May be null after a deletion or an empty selection. setTrace(null) then empties the
        // tree, the description and the graph.
        EObject trace = SelectionDispatcher.getInstance().getSelectedTrace();

        if (trace != null) {
            // Can be called on the notifier's thread, because setTrace posts its widget updates to
            // the display thread.
            tracePropertiesComposite.setTrace(trace);
        } else {
            tracePropertiesComposite.setTrace(null);
        }
    }

    @Override
    public void dispose() {
        super.dispose();
        SelectionDispatcher.getInstance().deleteObserver(this);
    }
}
