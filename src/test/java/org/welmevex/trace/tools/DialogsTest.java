/*
 * Checks two dialogs against a plain shell on the default display. The busy message should appear
 * only if it stays open past its delay. The new-trace-model dialog should keep OK disabled until a
 * path is typed, then turn that path into a platform resource URI.
 */
package org.welmevex.trace.tools;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.welmevex.trace.tools.Workbench.*;

import org.eclipse.jface.window.Window;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Text;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

class DialogsTest {

	@BeforeAll
	static void display() {
		// display and shell are Workbench's static fields. They are set once here and shared by
		// both tests as the parent.
		display = Display.getDefault();
		shell = new Shell(display);
	}

	@Test
	void busyMessageForLongOperationsOnlyShowsWhenNotClosedSoon() {
		// The message is closed straight after it is created, so after pumping 800 ms no "Loading"
		// shell may exist.
		TraceinoUI.showBusyMessage(shell, "quick", 200, 80, true).close();
		pump(800);
		assertNull(shell("Loading"));

		// This one stays open through the same 800 ms, so its shell must appear, and it must be
		// gone as soon as close returns.
		ITraceinoDialog slow = TraceinoUI.showBusyMessage(shell, "slow", 200, 80, true);
		pump(800);
		assertNotNull(shell("Loading"));
		slow.close();
		assertNull(shell("Loading"));
	}

	@Test
	void newTraceModelNeedsAPathAndGivesItsPlatformURI() {
		NewTraceModelDialog dialog = new NewTraceModelDialog(shell, "New Trace Model", 400, 150);
		// Index 0 records OK's state before any text is typed, index 1 after.
		boolean[] okEnabled = new boolean[2];
		Script script = new Script().whenShell("New Trace Model", () -> {
			Shell dialogShell = shell("New Trace Model");
			okEnabled[0] = button(dialogShell, "OK").isEnabled();
			find(dialogShell, Text.class, t -> true).setText(" /demo/more links.xmi ");
			okEnabled[1] = button(dialogShell, "OK").isEnabled();
			click(button(dialogShell, "OK"));
		});
		// The script is started before open(), because open() only returns once the dialog is
		// closed, so the script's steps must act while it is up.
		script.start();
		assertEquals(Window.OK, dialog.open());
		script.assertDone();
		assertFalse(okEnabled[0]);
		assertTrue(okEnabled[1]);
		// The spaces around the path are dropped and the space inside the name is encoded as %20.
		assertEquals("platform:/resource/demo/more%20links.xmi", dialog.getTraceModelURI().toString());
	}

}
