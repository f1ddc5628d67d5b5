/*
 * Drives the Change Linked Components dialog from the properties tree of a trace. One test moves
 * the check from C1 to C2, presses OK, and checks both the saved traces.xmi and the refreshed
 * tree. The other test flips checks and closes the dialog, then compares the trace with a deep
 * copy taken beforehand. Each Script is started before the menu choice that opens the dialog, and
 * settle() lets pending UI work finish before the assertions.
 */
package org.welmevex.trace.tools;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.welmevex.trace.tools.Workbench.*;

import java.util.Arrays;

import org.eclipse.emf.ecore.EObject;
import org.eclipse.emf.ecore.util.EcoreUtil;
import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Tree;
import org.eclipse.swt.widgets.TreeItem;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.welmevex.trace.tools.api.SelectionDispatcher;

class EditTraceTest {

	@BeforeAll
	static void openWorkbench() throws Exception {
		open();
	}

	@Test
	void changeLinkedComponentsReplacesTheElementAndSaves() throws Exception {
		Tree properties = showTraces("R1", "C1");
		// The component reference row is selected so that the menu command works on that
		// reference.
		select(properties, item(properties, "Satisfies", "component (min: 1, max: 1)"));

		// The steps are: press Next on the first page; on the checkbox tree page move the check
		// from C1 to C2 and press Next; press OK once it is enabled and a one-item tree is shown.
		Script script = new Script().whenShell("Trace Properties", () -> click(button(shell("Trace Properties"), "Next >")))
				.when(() -> !findAll(shell("Trace Properties"), Tree.class, t -> (t.getStyle() & SWT.CHECK) != 0).isEmpty(), () -> {
					Shell dialog = shell("Trace Properties");
					Tree elements = find(dialog, Tree.class, t -> (t.getStyle() & SWT.CHECK) != 0);
					// C1 starts checked because it is the trace's current component.
					assertTrue(item(elements, "Workspace", "demo", "components.xmi", "C1").getChecked());
					check(elements, item(elements, "Workspace", "demo", "components.xmi", "C1"), false);
					check(elements, item(elements, "Workspace", "demo", "components.xmi", "C2"), true);
					click(button(dialog, "Next >"));
				}).when(() -> button(shell("Trace Properties"), "OK").isEnabled()
						&& !findAll(shell("Trace Properties"), Tree.class, t -> t.getItemCount() == 1).isEmpty(),
						() -> click(button(shell("Trace Properties"), "OK")));
		script.start();
		chooseFromMenu(properties, "Change Linked Components...");
		settle();

		script.assertDone();
		// Both requirement references are kept, and the component now points at components.1, the
		// second component (C2) by EMF's zero-based index. The file text is passed as the failure
		// message.
		assertTrue(read("traces.xmi").contains("<satisfies:Satisfies tdescription=\"The brake controller handles R1 and R2.\">\n"
				+ "    <requirement href=\"requirements.xmi#//@requirements.0\"/>\n"
				+ "    <requirement href=\"requirements.xmi#//@requirements.1\"/>\n"
				+ "    <component href=\"components.xmi#//@components.1\"/>"), read("traces.xmi"));
		// After saving, the reference row lists only C2.
		assertEquals(Arrays.asList("C2"), labels(item(properties, "Satisfies", "component (min: 1, max: 1)").getItems()));
	}

	@Test
	void closingTheDialogWithoutOkLeavesTheTraceAsItWas() {
		Tree properties = showTraces("R1", "C2");
		EObject trace = SelectionDispatcher.getInstance().getSelectedTrace();
		// EcoreUtil.copy makes a detached deep copy, while trace stays the live object the dialog
		// works on.
		EObject before = EcoreUtil.copy(trace);
		select(properties, item(properties, "Satisfies", "component (min: 1, max: 1)"));

		Script script = new Script().whenShell("Trace Properties", () -> click(button(shell("Trace Properties"), "Next >")))
				.when(() -> !findAll(shell("Trace Properties"), Tree.class, t -> (t.getStyle() & SWT.CHECK) != 0).isEmpty(), () -> {
					Tree elements = find(shell("Trace Properties"), Tree.class, t -> (t.getStyle() & SWT.CHECK) != 0);
					// Each checkbox is inverted, so the dialog holds a real change that must not
					// reach the trace.
					for (String component : Arrays.asList("C1", "C2")) {
						TreeItem item = item(elements, "Workspace", "demo", "components.xmi", component);
						check(elements, item, !item.getChecked());
					}
					// The dialog is closed through its shell rather than OK; this is the case
					// under test.
					shell("Trace Properties").close();
				});
		script.start();
		chooseFromMenu(properties, "Change Linked Components...");
		settle();

		script.assertDone();
		// EcoreUtil.equals compares features and values in depth, so any change applied without OK
		// fails here.
		assertTrue(EcoreUtil.equals(before, trace));
	}

}
