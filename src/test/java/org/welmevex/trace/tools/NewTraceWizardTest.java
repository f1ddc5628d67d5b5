/*
 * Exercises the New trace wizard, opened from the main shell's New... button with an element
 * selected in the editor. The tests cover type-table sorting, keeping the chosen type after Back,
 * Select All and Deselect All over model groups, and storing a trace in traces.xmi or in a newly
 * created model. They also cover keyboard Next, a failed save that keeps the wizard open, and a
 * cancel that leaves no trace. Helpers tell pages apart by shape: the type table has four columns,
 * the model table one, and the element page a checkbox tree. Each test builds a Script, starts it
 * before clicking New..., then calls assertDone and checks the saved files.
 */
package org.welmevex.trace.tools;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.welmevex.trace.tools.Workbench.*;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CountDownLatch;

import org.eclipse.emf.common.util.URI;
import org.eclipse.emf.ecore.resource.Resource;
import org.eclipse.jface.viewers.StructuredSelection;
import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Table;
import org.eclipse.swt.widgets.TableItem;
import org.eclipse.swt.widgets.Text;
import org.eclipse.swt.widgets.Tree;
import org.eclipse.swt.widgets.TreeItem;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.welmevex.traceino.core.api.trace.support.TraceSupportProviderFactory;

class NewTraceWizardTest {

	@BeforeAll
	static void openWorkbench() throws Exception {
		open();
	}

	private static Button next() {
		return button(wizard(), "Next >");
	}

	private static Table modelTable() {
		// The trace-model table is the only one with a single column.
		return find(wizard(), Table.class, t -> t.getColumnCount() == 1);
	}

	private static void chooseComponentRole() {
		chooseRole("Component");
	}

	/**
	 * Selects each row whose first column equals role, then sends Selection, since select() alone
	 * notifies no listener. With no match, the event is still sent and the selection is left as it
	 * was.
	 */
	private static void chooseRole(String role) {
		Table types = find(wizard(), Table.class, t -> t.getColumnCount() == 4);
		for (int i = 0; i < types.getItemCount(); i++) {
			if (role.equals(types.getItem(i).getText(0))) {
				types.select(i);
			}
		}
		types.notifyListeners(SWT.Selection, new org.eclipse.swt.widgets.Event());
	}

	/**
	 * Selects the row whose text ends with /traces.xmi and notifies the page the same way
	 * chooseRole does.
	 */
	private static void chooseTracesModel() {
		Table models = modelTable();
		for (int i = 0; i < models.getItemCount(); i++) {
			if (models.getItem(i).getText().endsWith("/traces.xmi")) {
				models.select(i);
			}
		}
		models.notifyListeners(SWT.Selection, new org.eclipse.swt.widgets.Event());
	}

	/**
	 * Reads column 0 of each row in the order the table currently shows.
	 */
	private static List<String> roles(Table types) {
		List<String> roles = new ArrayList<String>();
		for (TableItem row : types.getItems()) {
			roles.add(row.getText(0));
		}
		return roles;
	}

	@Test
	void elementTypesListOtherEndsAndSortByTypeOnHeaderClicks() {
		selectInEditor("R1");
		List<List<String>> orders = new ArrayList<List<String>>();
		Script script = new Script().whenShell(WIZARD, () -> {
			Table types = find(wizard(), Table.class, t -> t.getColumnCount() == 4);
			orders.add(roles(types));
			// Each Selection on the first column's header re-sorts the table. The orders are taken
			// before any click, after one click and after two.
			types.getColumn(0).notifyListeners(SWT.Selection, new org.eclipse.swt.widgets.Event());
			orders.add(roles(types));
			types.getColumn(0).notifyListeners(SWT.Selection, new org.eclipse.swt.widgets.Event());
			orders.add(roles(types));
			assertEquals(SWT.DOWN, types.getSortDirection());
			wizard().close();
		});
		script.start();
		click(button(shell, "New..."));

		script.assertDone();
		// Refines links two requirements, so both its ends are offered; by type, descending first
		assertEquals(Arrays.asList("Refined", "Refining", "Component"), orders.get(0));
		// The first click flips to ascending, so Component, whose type sorts before Requirement,
		// leads. The second click restores the opening order with direction DOWN.
		assertEquals(Arrays.asList("Component", "Refined", "Refining"), orders.get(1));
		assertEquals(orders.get(0), orders.get(2));
	}

	/**
	 * From the trace model choice to OK: all models, C2 checked, a description.
	 */
	private static Script finishLinkingC2(Script script) {
		// Appends the shared tail to a caller's script and returns the same script. The tail
		// presses Next from the model page, then Next once the Select All page allows it, then
		// checks C2 and presses Next. Last, when OK is enabled and a one-item tree is shown, it
		// types the description and presses OK.
		return script.when(() -> next().isEnabled(), () -> click(next()))
				.when(() -> !findAll(wizard(), Button.class, b -> "Select All".equals(b.getText())).isEmpty() && next().isEnabled(), () -> click(next()))
				.when(() -> !findAll(wizard(), Tree.class, t -> (t.getStyle() & SWT.CHECK) != 0).isEmpty(), () -> {
					Tree elements = find(wizard(), Tree.class, t -> (t.getStyle() & SWT.CHECK) != 0);
					check(elements, item(elements, "Workspace", "demo", "components.xmi", "C2"), true);
				}).when(() -> next().isEnabled(), () -> click(next()))
				.when(() -> button(wizard(), "OK").isEnabled() && !findAll(wizard(), Tree.class, t -> t.getItemCount() == 1).isEmpty(), () -> {
					// The description field is the only multi-line Text, and its value is saved as
					// the trace's tdescription attribute.
					type(find(wizard(), Text.class, t -> (t.getStyle() & SWT.MULTI) != 0), "Sensor link");
					click(button(wizard(), "OK"));
				});
	}

	@Test
	void backToTheTypePageKeepsTheChosenType() {
		selectInEditor("R1");
		List<String> chosen = new ArrayList<String>();
		// Component is chosen, then the script goes to the Select All page and comes back with <
		// Back.
		Script script = new Script().whenShell(WIZARD, NewTraceWizardTest::chooseComponentRole)
				.when(() -> next().isEnabled(), () -> click(next()))
				.when(() -> !findAll(wizard(), Button.class, b -> "Select All".equals(b.getText())).isEmpty(), () -> click(button(wizard(), "< Back")))
				.when(() -> modelTable().getItemCount() > 0 && next().isEnabled(), () -> {
					Table types = find(wizard(), Table.class, t -> t.getColumnCount() == 4);
					chosen.add(types.getSelection()[0].getText(1));
					wizard().close();
				});
		script.start();
		click(button(shell, "New..."));

		script.assertDone();
		assertEquals(Arrays.asList("Component"), chosen);
	}

	@Test
	void deselectAllAndSelectAllSetTheModelsSearched() throws Exception {
		selectInEditor("R1");
		// a model from outside the workspace forms a second group
		Path copy = Files.copy(workspace.resolve("demo/components.xmi"), Files.createTempDirectory("outside").resolve("components.xmi"));
		// Loading the copy into the shared resource set gives the wizard a model outside the
		// workspace to list. It is removed again after the script.
		Resource outside = resources().getResource(URI.createFileURI(copy.toString()), true);
		List<Boolean> nextEnabled = new ArrayList<Boolean>();
		List<String> groupsChecked = new ArrayList<String>();
		List<String> elements = new ArrayList<String>();
		Script script = new Script().whenShell(WIZARD, NewTraceWizardTest::chooseComponentRole)
				.when(() -> next().isEnabled(), () -> click(next()))
				.when(() -> !findAll(wizard(), Button.class, b -> "Select All".equals(b.getText())).isEmpty(), () -> {
					// The two group items are taken before the buttons are pressed, so both
					// readings look at the same items.
					TreeItem[] groups = find(wizard(), Tree.class, t -> (t.getStyle() & SWT.CHECK) != 0).getItems();
					click(button(wizard(), "Deselect All"));
					nextEnabled.add(next().isEnabled());
					groupsChecked.add(groups[0].getChecked() + " " + groups[1].getChecked());
					click(button(wizard(), "Select All"));
					nextEnabled.add(next().isEnabled());
					groupsChecked.add(groups[0].getChecked() + " " + groups[1].getChecked());
					click(next());
				}).when(() -> !findAll(wizard(), Tree.class, t -> (t.getStyle() & SWT.CHECK) != 0).isEmpty(), () -> {
					Tree tree = find(wizard(), Tree.class, t -> (t.getStyle() & SWT.CHECK) != 0);
					// Only the workspace model is read, so C1 and C2 come from
					// demo/components.xmi.
					elements.addAll(labels(item(tree, "Workspace", "demo", "components.xmi").getItems()));
					wizard().close();
				});
		script.start();
		click(button(shell, "New..."));

		script.assertDone();
		// The outside resource is removed before the assertions, so a failing assertion cannot
		// leave it in the shared set for later tests.
		resources().getResources().remove(outside);
		// Deselect All unchecks both groups and turns Next off; Select All checks both and turns
		// it back on.
		assertEquals(Arrays.asList(false, true), nextEnabled);
		assertEquals(Arrays.asList("false false", "true true"), groupsChecked);
		assertEquals(Arrays.asList("C1", "C2"), elements);
	}

	@Test
	void wizardRunToOkStoresTheTraceWithBothEndsInTheTraceModel() throws Exception {
		selectInEditor("R1");
		Script script = new Script().whenShell(WIZARD, NewTraceWizardTest::chooseComponentRole)
				.when(() -> modelTable().getItemCount() > 0, NewTraceWizardTest::chooseTracesModel);
		finishLinkingC2(script).start();
		click(button(shell, "New..."));

		script.assertDone();
		String traces = read("traces.xmi");
		// requirements.0 is R1 and components.1 is C2, by EMF's zero-based fragment index.
		assertTrue(traces.contains("<satisfies:Satisfies tdescription=\"Sensor link\">\n"
				+ "    <requirement href=\"requirements.xmi#//@requirements.0\"/>\n"
				+ "    <component href=\"components.xmi#//@components.1\"/>"), traces);
	}

	@Test
	void newTraceModelRefusesAnExistingPathAndReceivesTheTrace() throws Exception {
		selectInEditor("R2");
		// With R2 selected and one model listed, New... is pressed with MouseUp. The first path
		// names an existing file, so an Error dialog is expected and dismissed before the second
		// attempt.
		Script script = new Script().whenShell(WIZARD, NewTraceWizardTest::chooseComponentRole)
				.when(() -> modelTable().getItemCount() == 1, () -> button(wizard(), "New...").notifyListeners(SWT.MouseUp, new org.eclipse.swt.widgets.Event()))
				.whenShell("New Trace Model", () -> {
					find(shell("New Trace Model"), Text.class, t -> true).setText("/demo/traces.xmi");
					click(button(shell("New Trace Model"), "OK"));
				}).whenShell("Error", () -> click(button(shell("Error"), "OK")))
				.when(() -> shell("Error") == null, () -> button(wizard(), "New...").notifyListeners(SWT.MouseUp, new org.eclipse.swt.widgets.Event()))
				.whenShell("New Trace Model", () -> {
					find(shell("New Trace Model"), Text.class, t -> true).setText("/demo/more-links.xmi");
					click(button(shell("New Trace Model"), "OK"));
				}).when(() -> modelTable().getItemCount() == 2, () -> assertEquals("platform:/resource/demo/more-links.xmi", modelTable().getSelection()[0].getText()));
		finishLinkingC2(script).start();
		click(button(shell, "New..."));

		script.assertDone();
		String created = read("more-links.xmi");
		assertTrue(created.contains("<requirement href=\"requirements.xmi#//@requirements.1\"/>"), created);
		assertTrue(created.contains("<component href=\"components.xmi#//@components.1\"/>"), created);
		// Splitting on the tag and subtracting one counts its occurrences: a text holding it twice
		// splits into three pieces, giving 2. traces.xmi must still hold two, so the new trace
		// went only to more-links.xmi.
		assertEquals(2, read("traces.xmi").split("<satisfies:Satisfies").length - 1);
	}

	@Test
	void keyboardNextCreatesTheTraceAndUncheckingAModelDropsItsElements() throws Exception {
		selectInEditor("R1");
		List<Boolean> nextEnabled = new ArrayList<Boolean>();
		// Next pressed from the keyboard: a selection without any mouse event
		Runnable pressNext = () -> next().notifyListeners(SWT.Selection, new Event());
		// With R1 selected, choosing the Refined role makes the other end a requirement.
		Script script = new Script().whenShell(WIZARD, () -> chooseRole("Refined"))
				.when(() -> modelTable().getItemCount() > 0, NewTraceWizardTest::chooseTracesModel)
				.when(() -> next().isEnabled(), pressNext)
				.when(() -> !findAll(wizard(), Button.class, b -> "Select All".equals(b.getText())).isEmpty() && next().isEnabled(), pressNext)
				.when(() -> !findAll(wizard(), Tree.class, t -> (t.getStyle() & SWT.CHECK) != 0).isEmpty(), () -> {
					Tree elements = find(wizard(), Tree.class, t -> (t.getStyle() & SWT.CHECK) != 0);
					check(elements, item(elements, "Workspace", "demo", "requirements.xmi", "R2"), true);
					// Unchecking the requirements.xmi node drops the just-checked R2 with the rest
					// of its elements, so Next must be off before R3 is checked.
					check(elements, item(elements, "Workspace", "demo", "requirements.xmi"), false);
					nextEnabled.add(next().isEnabled());
					check(elements, item(elements, "Workspace", "demo", "requirements.xmi", "R3"), true);
					pressNext.run();
				}).when(() -> button(wizard(), "OK").isEnabled() && !findAll(wizard(), Tree.class, t -> t.getItemCount() == 1).isEmpty(),
						() -> click(button(wizard(), "OK")));
		script.start();
		click(button(shell, "New..."));

		script.assertDone();
		assertEquals(Arrays.asList(false), nextEnabled);
		// R3 (requirements.2) fills the refined end and the editor's R1 (requirements.0) the
		// refining end.
		assertTrue(read("traces.xmi").contains("<satisfies:Refines>\n"
				+ "    <refined href=\"requirements.xmi#//@requirements.2\"/>\n"
				+ "    <refining href=\"requirements.xmi#//@requirements.0\"/>"), read("traces.xmi"));
	}

	@Test
	void aNewTraceModelBeforeAnElementTypeLeavesNextOff() {
		selectInEditor("R1");
		List<Boolean> nextEnabled = new ArrayList<Boolean>();
		// New... is pressed on the first page before any element type is chosen.
		Script script = new Script().whenShell(WIZARD, () -> button(wizard(), "New...").notifyListeners(SWT.MouseUp, new Event()))
				.whenShell("New Trace Model", () -> {
					find(shell("New Trace Model"), Text.class, t -> true).setText("/demo/early.xmi");
					click(button(shell("New Trace Model"), "OK"));
				}).when(() -> shell("New Trace Model") == null, () -> {
					// Once the New Trace Model shell is gone, Next must still be off, because no
					// type is selected.
					nextEnabled.add(next().isEnabled());
					wizard().close();
				});
		script.start();
		click(button(shell, "New..."));

		script.assertDone();
		assertEquals(Arrays.asList(false), nextEnabled);
	}

	@Test
	void withTheEditorSelectionClearedTheWizardOffersNoNewTraceModel() {
		selectInEditor("R1");
		// the New button is turned off through the queue, which is still busy
		CountDownLatch queueBusy = blockQueue();
		// The selection is cleared while the queue is held, so the queued work for the New button
		// cannot run yet.
		editor.getTreeViewer().setSelection(StructuredSelection.EMPTY);
		List<Boolean> newEnabled = new ArrayList<Boolean>();
		Script script = new Script().whenShell(WIZARD, () -> {
			newEnabled.add(button(wizard(), "New...").isEnabled());
			wizard().close();
		});
		script.start();
		click(button(shell, "New..."));
		// The latch is released only after the click returns, so the queue stays held while the
		// script inspects the wizard.
		queueBusy.countDown();

		script.assertDone();
		assertEquals(Arrays.asList(false), newEnabled);
	}

	@Test
	void aFailedSaveKeepsTheWizardOpenForAnotherTry() {
		selectInEditor("R2");
		List<Boolean> openWithOk = new ArrayList<Boolean>();
		Script script = new Script().whenShell(WIZARD, NewTraceWizardTest::chooseComponentRole)
				.when(() -> modelTable().getItemCount() > 0, () -> button(wizard(), "New...").notifyListeners(SWT.MouseUp, new Event()))
				.whenShell("New Trace Model", () -> {
					// a file stands where its folder would have to be
					find(shell("New Trace Model"), Text.class, t -> true).setText("/demo/traces.xmi/broken.xmi");
					click(button(shell("New Trace Model"), "OK"));
				});
		// After the shared tail presses OK, saving into a path under a file fails, and the storing
		// error dialog is expected and dismissed.
		finishLinkingC2(script).whenShell("Error while Storing Trace", () -> click(button(shell("Error while Storing Trace"), "OK")))
				.when(() -> shell("Error while Storing Trace") == null, () -> {
					// wizard() is checked for null before use; the expected result is that the
					// wizard stays open with OK still enabled.
					openWithOk.add(wizard() != null && button(wizard(), "OK").isEnabled());
					if (wizard() != null) {
						wizard().close();
					}
				}).start();
		click(button(shell, "New..."));

		script.assertDone();
		assertEquals(Arrays.asList(true), openWithOk);
		// Drops the broken.xmi resource from the shared set so later tests do not meet it.
		resources().getResources().removeIf(r -> "broken.xmi".equals(r.getURI().lastSegment()));
	}

	@Test
	void aWizardClosedAfterATypeChangeLeavesNoTraceBehind() throws Exception {
		selectInEditor("R1");
		// Counts R1's traces before the wizard runs, to compare afterwards.
		int traces = TraceSupportProviderFactory.getInstance().createTraceSupportProvider().getTracesToElement(element("R1")).length;
		Script script = new Script().whenShell(WIZARD, NewTraceWizardTest::chooseComponentRole)
				.when(() -> next().isEnabled(), () -> click(next()))
				.when(() -> !findAll(wizard(), Button.class, b -> "Select All".equals(b.getText())).isEmpty(), () -> click(button(wizard(), "< Back")))
				.when(() -> modelTable().getItemCount() > 0 && next().isEnabled(), () -> chooseRole("Refined"))
				.when(() -> next().isEnabled(), () -> click(next()))
				.when(() -> !findAll(wizard(), Button.class, b -> "Select All".equals(b.getText())).isEmpty(), () -> wizard().close());
		script.start();
		click(button(shell, "New..."));

		script.assertDone();
		// An unchanged count means neither the first type nor the switch left a trace behind.
		assertEquals(traces, TraceSupportProviderFactory.getInstance().createTraceSupportProvider().getTracesToElement(element("R1")).length);
	}

}
