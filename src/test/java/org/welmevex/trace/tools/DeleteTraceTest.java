/*
 * Through the workbench UI, deletes the "Satisfies" trace selected in the tree opened by
 * showTraces("R1", "C2"), confirms the dialog and checks the saved traces file.
 */
package org.welmevex.trace.tools;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.welmevex.trace.tools.Workbench.*;

import org.eclipse.swt.widgets.Tree;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

class DeleteTraceTest {

	@BeforeAll
	static void openWorkbench() throws Exception {
		open();
	}

	@Test
	void deleteTraceRemovesItFromTheFile() throws Exception {
		Tree properties = showTraces("R1", "C2");
		select(properties, item(properties, "Satisfies"));

		// The script is started before the menu choice, so the OK press is ready when the
		// confirmation dialog opens.
		Script script = new Script().whenShell("Confirm Delete Trace", () -> click(button(shell("Confirm Delete Trace"), "OK")));
		script.start();
		chooseFromMenu(properties, "Delete Trace...");

		script.assertDone();
		String traces = read("traces.xmi");
		// Only the selected trace's description disappears; the other trace linked to R1 stays in
		// the file.
		assertFalse(traces.contains("The pedal sensor also serves R1."), traces);
		assertTrue(traces.contains("The brake controller handles R1 and R2."), traces);
	}

}
