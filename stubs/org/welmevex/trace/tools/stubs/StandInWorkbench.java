/*
 * STAND-IN for the Eclipse workbench, which cannot run here. It does the host's part: it
 * registers what EMF and other plug-ins would contribute (the XMI resource factory, the model
 * element viewers, the stand-in model editor and its browser, the JEXL constraint language, the
 * sample property filter) and opens one window with the stand-in model editor on the left and the
 * plug-in's two views on the right.
 * Usage: StandInWorkbench [workspace folder, default stubs/workspace]
 */
package org.welmevex.trace.tools.stubs;

import org.eclipse.emf.ecore.resource.Resource;
import org.eclipse.emf.ecore.resource.ResourceSet;
import org.eclipse.emf.ecore.xmi.impl.XMIResourceFactoryImpl;
import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.SashForm;
import org.eclipse.swt.layout.FillLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Shell;
import org.welmevex.trace.tools.api.TracedElementsView;
import org.welmevex.trace.tools.api.TracesView;
import org.welmevex.trace.tools.model.api.DefaultEcoreModelElementViewer;
import org.welmevex.trace.tools.model.api.DefaultGraphModelElementViewer;
import org.welmevex.traceino.core.api.browsing.ModelElementBrowserFactory;
import org.welmevex.traceino.core.api.editor.ToolAdapterFactory;
import org.welmevex.traceino.core.api.evaluation.constraint.ConstraintEvaluatorFactory;
import org.welmevex.traceino.core.api.evaluation.custom.CustomPropertyFilterFactory;
import org.welmevex.traceino.core.api.model.ModelElementViewerFactory;
import org.welmevex.traceino.core.api.trace.support.TraceSupportProviderFactory;
import org.welmevex.traceino.core.api.trace.support.WorkspaceTraceSupportProvider;

public class StandInWorkbench {

	public static final String TITLE = "Traceability - stand-in workbench";

	public static void main(String[] args) {
		System.setProperty("traceino.workspace", args.length > 0 ? args[0] : "stubs/workspace");
		Display display = new Display();
		Shell shell = open(display, new StandInModelEditor());
		while (!shell.isDisposed()) {
			if (!display.readAndDispatch()) {
				display.sleep();
			}
		}
		display.dispose();
	}

	/**
	 * Registers the contributions and opens the window; the editor is installed before the views
	 * create the selection dispatcher.
	 */
	public static Shell open(Display display, StandInModelEditor editor) {
		// the EMF plug-ins register this for every resource set of the workbench
		Resource.Factory.Registry.INSTANCE.getExtensionToFactoryMap().put(Resource.Factory.Registry.DEFAULT_EXTENSION, new XMIResourceFactoryImpl());
		ModelElementViewerFactory.getInstance().registerViewer(null, DefaultEcoreModelElementViewer.class);
		ModelElementViewerFactory.getInstance().registerViewer("graph", DefaultGraphModelElementViewer.class);
		ToolAdapterFactory.getInstance().installModelEditor("stand-in editor", editor);
		ConstraintEvaluatorFactory.getInstance().registerEvaluator(JexlConstraintEvaluator.LANGUAGE, JexlConstraintEvaluator.class);
		CustomPropertyFilterFactory.getInstance().registerFilter("Requirement", new MinimumPriorityFilter());

		Shell shell = new Shell(display);
		shell.setText(TITLE);
		shell.setLayout(new FillLayout());
		SashForm sashForm = new SashForm(shell, SWT.HORIZONTAL);
		Composite editorArea = new Composite(sashForm, SWT.NONE);
		editorArea.setLayout(new FillLayout());
		SashForm viewsArea = new SashForm(sashForm, SWT.VERTICAL);
		new TracedElementsView().createPartControl(new Composite(viewsArea, SWT.NONE));
		new TracesView().createPartControl(new Composite(viewsArea, SWT.NONE));
		sashForm.setWeights(new int[] { 1, 2 });

		shell.setSize(1280, 800);
		shell.open();

		// the editor opens on the workspace in the background, so that the views, which listen to
		// the provider, show its loading
		final WorkspaceTraceSupportProvider provider = (WorkspaceTraceSupportProvider) TraceSupportProviderFactory.getInstance().createTraceSupportProvider();
		new Thread(() -> {
			ResourceSet resourceSet = provider.getResourceSet();
			display.asyncExec(() -> {
				for (Resource resource : resourceSet.getResources()) {
					if (!"ecore".equals(resource.getURI().fileExtension())) {
						ModelElementBrowserFactory.getInstance().registerBrowser(resource.getURI().fileExtension(), editor);
					}
				}
				editor.createControl(editorArea, resourceSet);
				editorArea.layout();
			});
		}, "stand-in editor").start();
		return shell;
	}

}
