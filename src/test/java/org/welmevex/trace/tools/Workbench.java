package org.welmevex.trace.tools;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.function.BooleanSupplier;
import java.util.function.Predicate;
import java.util.stream.Stream;

import org.eclipse.emf.common.util.TreeIterator;
import org.eclipse.emf.ecore.EObject;
import org.eclipse.emf.ecore.EStructuralFeature;
import org.eclipse.emf.ecore.resource.Resource;
import org.eclipse.emf.ecore.resource.ResourceSet;
import org.eclipse.jface.viewers.StructuredSelection;
import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.ExpandBar;
import org.eclipse.swt.widgets.ExpandItem;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Menu;
import org.eclipse.swt.widgets.MenuItem;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Text;
import org.eclipse.swt.widgets.Tree;
import org.eclipse.swt.widgets.TreeItem;
import org.eclipse.swt.widgets.Widget;
import org.welmevex.trace.tools.stubs.StandInModelEditor;
import org.welmevex.trace.tools.stubs.StandInWorkbench;
import org.welmevex.traceino.core.api.trace.support.TraceSupportProviderFactory;
import org.welmevex.traceino.core.api.trace.support.WorkspaceTraceSupportProvider;

/**
 * Test helper: the stand-in workbench on a copy of the sample workspace, and widget lookups and
 * events as a user would cause them.
 */
public final class Workbench {

	public static Display display;

	public static StandInModelEditor editor;

	public static Shell shell;

	public static Path workspace;

	/**
	 * The loading messages the window showed while it opened.
	 */
	public static final List<String> loadingMessages = new ArrayList<String>();

	private Workbench() {
	}

	/**
	 * Copies stubs/workspace to a temporary folder, makes it the workspace and opens the window.
	 */
	public static void open() throws IOException {
		workspace = copyWorkspace();
		System.setProperty("traceino.workspace", workspace.toString());
		display = Display.getDefault();
		editor = new StandInModelEditor();
		shell = StandInWorkbench.open(display, editor);
		waitUntil(() -> {
			for (Label label : findAll(shell, Label.class, l -> l.getText().startsWith("Loading resource: "))) {
				if (!loadingMessages.contains(label.getText())) {
					loadingMessages.add(label.getText());
				}
			}
			return editor.getTreeViewer() != null;
		});
		settle();
	}

	public static Path copyWorkspace() throws IOException {
		Path source = Paths.get("stubs/workspace");
		Path target = Files.createTempDirectory("traceino");
		try (Stream<Path> files = Files.walk(source)) {
			for (Path file : (Iterable<Path>) files::iterator) {
				Files.copy(file, target.resolve(source.relativize(file).toString()), java.nio.file.StandardCopyOption.REPLACE_EXISTING);
			}
		}
		return target;
	}

	public static void pump(long millis) {
		long end = System.currentTimeMillis() + millis;
		while (System.currentTimeMillis() < end) {
			if (!display.readAndDispatch()) {
				sleep();
			}
		}
	}

	/**
	 * Waits until the operations queued so far, and the UI updates they post, have run.
	 */
	public static void settle() {
		for (int i = 0; i < 3; i++) {
			final boolean[] done = { false };
			TraceinoUI.enqueueUIOperation(() -> display.asyncExec(() -> done[0] = true));
			waitUntil(() -> done[0]);
		}
	}

	/**
	 * Keeps the operations queue busy until the returned latch is counted down.
	 */
	public static CountDownLatch blockQueue() {
		CountDownLatch queueBusy = new CountDownLatch(1);
		TraceinoUI.enqueueUIOperation(() -> {
			try {
				queueBusy.await();
			} catch (InterruptedException e) {
				Thread.currentThread().interrupt();
			}
		});
		return queueBusy;
	}

	public static void waitUntil(BooleanSupplier condition) {
		long end = System.currentTimeMillis() + 10000;
		while (!condition.getAsBoolean()) {
			if (System.currentTimeMillis() > end) {
				throw new AssertionError("timed out waiting");
			}
			if (!display.readAndDispatch()) {
				sleep();
			}
		}
	}

	private static void sleep() {
		try {
			Thread.sleep(5);
		} catch (InterruptedException e) {
			Thread.currentThread().interrupt();
		}
	}

	/**
	 * The resource set of the workspace's models.
	 */
	public static ResourceSet resources() {
		return ((WorkspaceTraceSupportProvider) TraceSupportProviderFactory.getInstance().createTraceSupportProvider()).getResourceSet();
	}

	/**
	 * The loaded element whose name attribute has this value.
	 */
	public static EObject element(String name) {
		for (Resource resource : resources().getResources()) {
			TreeIterator<EObject> contents = resource.getAllContents();
			while (contents.hasNext()) {
				EObject object = contents.next();
				EStructuralFeature nameFeature = object.eClass().getEStructuralFeature("name");
				if (nameFeature != null && name.equals(object.eGet(nameFeature))) {
					return object;
				}
			}
		}
		throw new AssertionError("no element " + name);
	}

	/**
	 * Selects the element in the stand-in editor.
	 */
	public static void selectInEditor(String name) {
		editor.getTreeViewer().setSelection(new StructuredSelection(element(name)), true);
		settle();
	}

	public static String read(String fileName) throws IOException {
		return new String(Files.readAllBytes(workspace.resolve("demo").resolve(fileName)), "UTF-8");
	}

	public static <T extends Widget> List<T> findAll(Control root, Class<T> type, Predicate<T> predicate) {
		List<T> found = new ArrayList<T>();
		Deque<Control> controls = new ArrayDeque<Control>();
		controls.add(root);
		while (!controls.isEmpty()) {
			Control control = controls.poll();
			if (type.isInstance(control) && predicate.test(type.cast(control))) {
				found.add(type.cast(control));
			}
			if (control instanceof Composite) {
				for (Control child : ((Composite) control).getChildren()) {
					controls.add(child);
				}
			}
			if (control instanceof ExpandBar) {
				// GTK does not list the controls of expand items as the bar's children
				for (ExpandItem expandItem : ((ExpandBar) control).getItems()) {
					controls.add(expandItem.getControl());
				}
			}
		}
		return found;
	}

	public static <T extends Widget> T find(Control root, Class<T> type, Predicate<T> predicate) {
		List<T> found = findAll(root, type, predicate);
		if (found.isEmpty()) {
			throw new AssertionError("no " + type.getSimpleName() + " found");
		}
		return found.get(0);
	}

	public static Button button(Control root, String text) {
		return find(root, Button.class, b -> text.equals(b.getText()));
	}

	public static final String WIZARD = "New Traceability Link";

	/**
	 * The open trace wizard, or null.
	 */
	public static Shell wizard() {
		return shell(WIZARD);
	}

	/**
	 * The open shell with this title, or null.
	 */
	public static Shell shell(String title) {
		for (Shell candidate : display.getShells()) {
			if (!candidate.isDisposed() && candidate.isVisible() && title.equals(candidate.getText())) {
				return candidate;
			}
		}
		return null;
	}

	/**
	 * A press of the button as the mouse gives it: mouse up, then selection.
	 */
	public static void click(Button button) {
		button.notifyListeners(SWT.MouseUp, new Event());
		if (!button.isDisposed()) {
			button.notifyListeners(SWT.Selection, new Event());
		}
	}

	/**
	 * Shows the context menu of the control and picks the item with this text.
	 */
	public static void chooseFromMenu(Control control, String text) {
		Menu menu = control.getMenu();
		menu.notifyListeners(SWT.Show, new Event());
		for (MenuItem menuItem : menu.getItems()) {
			if (text.equals(menuItem.getText())) {
				menuItem.notifyListeners(SWT.Selection, new Event());
				return;
			}
		}
		throw new AssertionError("no menu item " + text);
	}

	/**
	 * Shows the traces of the element selected in the editor that link the given element, in the
	 * Traces view, and returns its tree of linked elements.
	 */
	public static Tree showTraces(String source, String linked) {
		selectInEditor(source);
		Tree tracedTree = find(shell, Tree.class, t -> t.getColumnCount() == 2);
		TreeItem item = item(tracedTree, "Components", linked);
		select(tracedTree, item);
		settle();
		return find(shell, Tree.class, t -> t.getColumnCount() == 0 && t.getItemCount() == 1 && "Satisfies".equals(t.getItem(0).getText()));
	}

	public static void type(Text text, String value) {
		text.setText(value);
		text.notifyListeners(SWT.KeyUp, new Event());
	}

	public static void select(Tree tree, TreeItem item) {
		tree.setSelection(item);
		Event event = new Event();
		event.item = item;
		tree.notifyListeners(SWT.Selection, event);
	}

	public static void check(Tree tree, TreeItem item, boolean checked) {
		item.setChecked(checked);
		Event event = new Event();
		event.item = item;
		event.detail = SWT.CHECK;
		tree.notifyListeners(SWT.Selection, event);
	}

	/**
	 * The item at this path of labels, e.g. "Components", "C1".
	 */
	public static TreeItem item(Tree tree, String... labels) {
		TreeItem[] items = tree.getItems();
		TreeItem found = null;
		for (String label : labels) {
			found = null;
			for (TreeItem candidate : items) {
				if (label.equals(candidate.getText())) {
					found = candidate;
				}
			}
			if (found == null) {
				return null;
			}
			if (!found.getExpanded()) {
				Event expand = new Event();
				expand.item = found;
				tree.notifyListeners(SWT.Expand, expand);
				found.setExpanded(true);
			}
			items = found.getItems();
		}
		return found;
	}

	public static List<String> labels(TreeItem[] items) {
		List<String> labels = new ArrayList<String>();
		for (TreeItem item : items) {
			labels.add(item.getText());
		}
		return labels;
	}

	/**
	 * Steps run from a timer inside whatever event loop is running (a dialog's included), each
	 * once its condition holds.
	 */
	public static final class Script {

		private final Deque<BooleanSupplier> conditions = new ArrayDeque<BooleanSupplier>();

		private final Deque<Runnable> actions = new ArrayDeque<Runnable>();

		private final long deadline = System.currentTimeMillis() + 20000;

		private Throwable failure;

		public Script when(BooleanSupplier condition, Runnable action) {
			conditions.add(condition);
			actions.add(action);
			return this;
		}

		public Script whenShell(String title, Runnable action) {
			return when(() -> shell(title) != null, action);
		}

		public void start() {
			display.timerExec(30, this::step);
		}

		/**
		 * Fails with the first step's failure, or when steps were left undone.
		 */
		public void assertDone() {
			if (failure != null) {
				throw new AssertionError("script step failed", failure);
			}
			if (!actions.isEmpty()) {
				throw new AssertionError(actions.size() + " script steps not run");
			}
		}

		private static void closeDialogs() {
			for (Shell open : display.getShells()) {
				if (open != shell) {
					open.close();
				}
			}
		}

		private void step() {
			if (actions.isEmpty()) {
				return;
			}
			if (System.currentTimeMillis() > deadline) {
				// give up: close the dialogs so that the test ends and fails
				closeDialogs();
				return;
			}
			// re-armed first: an action may open a dialog and block until it closes
			display.timerExec(30, this::step);
			try {
				if (conditions.peek().getAsBoolean()) {
					conditions.poll();
					actions.poll().run();
				}
			} catch (RuntimeException | AssertionError e) {
				// the dialogs' event loops would swallow it
				failure = failure == null ? e : failure;
				actions.clear();
				closeDialogs();
			}
		}
	}

}
