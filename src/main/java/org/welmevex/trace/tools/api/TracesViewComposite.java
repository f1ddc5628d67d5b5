package org.welmevex.trace.tools.api;

import java.util.Observable;
import java.util.Observer;

import org.eclipse.emf.ecore.EObject;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.DisposeEvent;
import org.eclipse.swt.events.DisposeListener;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.welmevex.trace.tools.TracePropertiesComposite;
import org.welmevex.trace.tools.TraceSelectComposite;

/**
 * Composite containing the trace selection and the properties of the
 * selected trace.
 * 
 */
public class TracesViewComposite extends Composite implements Observer {

	private TraceSelectComposite traceSelectComposite;

	private TracePropertiesComposite tracePropertiesComposite;

	public TracesViewComposite(Composite parent, int style) {
		super(parent, style);
		createControls();
	}

	private void createControls() {
		this.setLayout(new GridLayout(1, false));
		traceSelectComposite = new TraceSelectComposite(this, SWT.NONE);
		traceSelectComposite.setLayoutData(new GridData(SWT.FILL, SWT.TOP,
				true, false));
		// The properties composite fills the remaining space below the trace selection.
		tracePropertiesComposite = new TracePropertiesComposite(null, this,
				SWT.NONE);
		tracePropertiesComposite.setLayoutData(new GridData(SWT.FILL,
				SWT.FILL, true, true));

		// register as an observer
		SelectionDispatcher.getInstance().addObserver(this);
		// A composite disposed with its parent, as when its view closes, gets no dispose() call,
		// only this event.
		addDisposeListener(new DisposeListener() {
			@Override
			public void widgetDisposed(DisposeEvent e) {
				SelectionDispatcher.getInstance().deleteObserver(TracesViewComposite.this);
			}
		});
	}

	/**
	 * Intercepts traces selection event in order to request showing given trace
	 * properties in the trace properties composite.
	 */
	@Override
	public void update(Observable obs, Object obj) {
		// Only trace selection changes matter here; other selection notifications are ignored.
		if (!obj.equals(SelectionDispatcher.SELECTED_TRACE)) {
			return;
		}
		EObject trace = SelectionDispatcher.getInstance().getSelectedTrace();
		// Unresolved proxy traces are not shown. A null or proxy trace clears the properties
		// composite.
		if ((trace != null) && (!trace.eIsProxy())) {
			this.tracePropertiesComposite.setTrace(trace);
		} else {
			// no usable trace selected - clear the properties composite
			this.tracePropertiesComposite.setTrace(null);
		}
	}

	/**
	 * Unregisters itself from the selection dispatcher.
	 */
	@Override
	public void dispose() {
		// Unregistering stops trace notifications from reaching this disposed composite.
		super.dispose();
		SelectionDispatcher.getInstance().deleteObserver(this);
	}

}
