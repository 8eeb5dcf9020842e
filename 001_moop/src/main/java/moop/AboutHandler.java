/*
 * Handler for the about command (org.eclipse.ui.help.aboutAction) that View activates on its site:
 * executing it shows Moop's About dialog over the view's Shell.
 */
package moop;

import org.eclipse.core.commands.AbstractHandler;
import org.eclipse.core.commands.ExecutionEvent;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.swt.widgets.Shell;

public class AboutHandler extends AbstractHandler {
	Shell shell;

	public AboutHandler(Shell shell) {
		this.shell = shell;
	}

	public Object execute(ExecutionEvent event) {
		MessageDialog.openInformation(shell, "About Moop", "Moop\n\nConfigures and watches the MIDI loop recorder: "
				+ "record and overdub, play, rate, undo/redo and transposition, driven by MIDI controllers.");
		return null;
	}
}
