/*
 * Walks the New trace wizard's filter page with C1 selected in the editor. The test validates a
 * broken constraint and then a valid one, reading each message dialog, and collects the candidates
 * left by the constraint filter. It then goes back, swaps to the property filter with a minimum
 * priority of 3, and collects the candidates again. Helpers locate controls by their layout and
 * style, since the test has no other handle on them.
 */
package org.welmevex.trace.tools;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.welmevex.trace.tools.Workbench.*;

import java.util.Arrays;
import java.util.List;

import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Table;
import org.eclipse.swt.widgets.Text;
import org.eclipse.swt.widgets.Tree;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

class FilterPageTest {

	@BeforeAll
	static void openWorkbench() throws Exception {
		open();
	}

	/**
	 * setSelection on an SWT button fires no event, so a Selection event is sent by hand to make
	 * the page react as if clicked.
	 */
	private static void toggle(String checkbox, boolean selected) {
		Button button = button(wizard(), checkbox);
		button.setSelection(selected);
		button.notifyListeners(SWT.Selection, new Event());
	}

	private static void validate(String constraint) {
		// The constraint field is the Text whose parent's first child is a Combo. Validate Syntax
		// is then pressed with a MouseUp event, the event this test uses for that button.
		type(find(wizard(), Text.class, t -> t.getParent().getChildren()[0] instanceof org.eclipse.swt.widgets.Combo), constraint);
		button(wizard(), "Validate Syntax").notifyListeners(SWT.MouseUp, new Event());
	}

	private static String message(String title) {
		// Labels of one character or less are skipped, and the message is taken as the last label
		// left in the dialog.
		List<Label> labels = findAll(shell(title), Label.class, l -> l.getText().length() > 1);
		return labels.get(labels.size() - 1).getText();
	}

	/**
	 * True only on the elements page: a filled checkbox tree whose container starts with the label
	 * "Available Elements".
	 */
	private static boolean onElementsPage() {
		return !findAll(wizard(), Tree.class, t -> (t.getStyle() & SWT.CHECK) != 0 && t.getItemCount() > 0
				&& "Available Elements".equals(((Label) t.getParent().getChildren()[0]).getText())).isEmpty();
	}

	private static List<String> candidates() {
		Tree elements = find(wizard(), Tree.class, t -> (t.getStyle() & SWT.CHECK) != 0 && t.getItemCount() > 0);
		// Returns the element names listed under demo/requirements.xmi in the workspace group.
		return labels(item(elements, "Workspace", "demo", "requirements.xmi").getItems());
	}

	@Test
	void validateSyntaxReportsAndTheConstraintAndPropertyFilterNarrowTheCandidates() {
		// With C1 as the source, the first type row's second column must read Requirement, and
		// that row is chosen.
		selectInEditor("C1");
		// messages[0] receives the error dialog's text, messages[1] the success dialog's text.
		final String[] messages = new String[2];
		final List<List<String>> found = new java.util.ArrayList<List<String>>();
		Script script = new Script().whenShell(WIZARD, () -> {
			Table types = find(wizard(), Table.class, t -> t.getColumnCount() == 4);
			assertEquals("Requirement", types.getItem(0).getText(1));
			types.select(0);
			types.notifyListeners(SWT.Selection, new Event());
		}).when(() -> button(wizard(), "Next >").isEnabled(), () -> click(button(wizard(), "Next >")))
				.when(() -> !findAll(wizard(), Button.class, b -> "Validate Syntax".equals(b.getText())).isEmpty(), () -> {
					toggle("Filter by Constraint Expression", true);
					// The expression stops after ">", so parsing fails and the error dialog is
					// expected next.
					validate("self.priority >");
				}).whenShell("Constraint Parsing Error", () -> {
					messages[0] = message("Constraint Parsing Error");
					click(button(shell("Constraint Parsing Error"), "OK"));
				}).when(() -> shell("Constraint Parsing Error") == null, () -> validate("self.priority > 1"))
				.whenShell("Constraint Parsing Result", () -> {
					messages[1] = message("Constraint Parsing Result");
					click(button(shell("Constraint Parsing Result"), "OK"));
				}).when(() -> shell("Constraint Parsing Result") == null, () -> click(button(wizard(), "Next >")))
				.when(FilterPageTest::onElementsPage, () -> {
					// found gets one list per pass: first with the constraint filter, then with
					// the property filter.
					found.add(candidates());
					click(button(wizard(), "< Back"));
				}).when(() -> !findAll(wizard(), Button.class, b -> "Validate Syntax".equals(b.getText())).isEmpty(), () -> {
					toggle("Filter by Constraint Expression", false);
					toggle("Filter by Property", true);
					Text minimum = find(wizard(), Text.class, t -> {
						Control first = t.getParent().getChildren()[0];
						return first instanceof Label && "Minimum priority:".equals(((Label) first).getText());
					});
					minimum.setText("3");
					// FocusOut is sent after setText so the page takes the new minimum, as when
					// the user leaves the field.
					minimum.notifyListeners(SWT.FocusOut, new Event());
					click(button(wizard(), "Next >"));
				}).when(FilterPageTest::onElementsPage, () -> {
					found.add(candidates());
					wizard().close();
				});
		script.start();
		// The script runs the steps above in turn, each once its condition holds, after this click
		// opens the wizard from the main shell.
		click(button(shell, "New..."));

		script.assertDone();
		assertTrue(messages[0].startsWith("The following parse error(s) occured:"), messages[0]);
		assertEquals("No errors were detected.", messages[1]);
		// priority > 1 keeps R1 and R3; a minimum priority of 3 keeps only R1.
		assertEquals(Arrays.asList("R1", "R3"), found.get(0));
		assertEquals(Arrays.asList("R1"), found.get(1));
	}

}
