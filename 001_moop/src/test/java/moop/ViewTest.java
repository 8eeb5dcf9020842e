/*
 * Tests of moop.View's own code in an SWT Shell, with a proxy view site that serves the handler
 * service the view asks for: settings reach the recorder, the memento round trip, the
 * equal-channel confirmation, and the greying of unassigned controller labels.
 */
package moop;

import static org.junit.Assert.*;

import java.io.PrintStream;
import java.lang.reflect.Proxy;

import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.*;
import org.eclipse.ui.IViewSite;
import org.eclipse.ui.XMLMemento;
import org.eclipse.ui.handlers.IHandlerService;
import org.junit.After;
import org.junit.Test;

import sl6w.midi.loop.MidiLoopRecorder;

public class ViewTest {
	Display display = Display.getDefault();
	Shell shell = new Shell(display);
	/**
	 * The original streams, kept so that close() can put them back after each test.
	 */
	PrintStream out = System.out, err = System.err;
	/**
	 * Set by the handler-service proxy when the view activates a handler for the about command,
	 * and checked by controlsSetTheRecorder.
	 */
	Object aboutHandler;

	View open(XMLMemento memento) throws Exception {
		// Every call on this service returns null, including activateHandler, so the view has to
		// cope with a null activation; the only side effect is recording the handler passed for
		// the about command id.
		IHandlerService handlers = (IHandlerService) Proxy.newProxyInstance(getClass().getClassLoader(),
				new Class[] {IHandlerService.class}, (p, m, a) -> {
					if (m.getName().equals("activateHandler") && a[0].equals("org.eclipse.ui.help.aboutAction")) aboutHandler = a[1];
					return null;
				});
		// Any getService call gets the handler service whatever key is asked for, getShell gets
		// the test shell, and every other site method returns null.
		IViewSite site = (IViewSite) Proxy.newProxyInstance(getClass().getClassLoader(), new Class[] {IViewSite.class},
				(p, m, a) -> m.getName().equals("getService") ? handlers : m.getName().equals("getShell") ? shell : null);
		View view = new View();
		// init runs before createPartControl, the order the workbench uses; a null memento leaves
		// every control at its default.
		view.init(site, memento);
		view.createPartControl(new Composite(shell, SWT.NONE));
		return view;
	}

	static void select(Widget w) {
		// select() and setSelection() on a widget do not fire listeners, so each change in the
		// tests is followed by this call to reach the view's Selection listener.
		w.notifyListeners(SWT.Selection, new Event());
	}

	@After
	public void close() {
		System.setOut(out);
		System.setErr(err);
		// Disposing the shell also disposes the view's controls, so the next test builds a fresh
		// view.
		shell.dispose();
	}

	@Test
	public void controlsSetTheRecorder() throws Exception {
		View view = open(null);
		assertTrue(aboutHandler instanceof AboutHandler);
		view.midiOutput.select(5);
		select(view.midiOutput);
		view.midiInput.select(7);
		select(view.midiInput);
		view.undoController.setSelection(42);
		select(view.undoController);
		view.transposeKey.select(7);
		select(view.transposeKey);
		view.transposeSteps.setSelection(3);
		select(view.transposeSteps);
		// These settings are static on MidiLoopRecorder, so they outlive the view and carry over
		// into later tests.
		assertEquals(5, MidiLoopRecorder.OUTPUT_CHANNEL);
		assertEquals(7, view.loopRecorder.getInputChannel());
		assertEquals(42, MidiLoopRecorder.LOOP_UNDO_CNTRL);
		assertEquals(7, view.loopRecorder.getTranspose().getKey());
		assertEquals(3, view.loopRecorder.getTranspose().getTransposition());
		assertTrue(view.loopRecorder.getTranspose().isEnabled());
	}

	@Test
	public void mementoRoundTrip() throws Exception {
		View view = open(null);
		// No selection events are fired here, so the asserts below pass only if saveState reads
		// the controls themselves.
		view.recordPgm.setSelection(false);
		view.midiOutput.select(9);
		view.redoController.setSelection(77);
		view.transposeKey.select(4);
		view.transposeSteps.setSelection(-2);
		XMLMemento memento = XMLMemento.createWriteRoot("view");
		view.saveState(memento);
		// Overwriting the statics makes the restored values provably come from the memento, not
		// from the first view.
		MidiLoopRecorder.RECORD_PGMS = true;
		MidiLoopRecorder.OUTPUT_CHANNEL = 1;
		MidiLoopRecorder.LOOP_REDO_CNTRL = 10;
		View restored = open(memento);
		assertFalse(restored.recordPgm.getSelection() || MidiLoopRecorder.RECORD_PGMS);
		assertEquals(9, restored.midiOutput.getSelectionIndex());
		assertEquals(9, MidiLoopRecorder.OUTPUT_CHANNEL);
		assertEquals(77, restored.redoController.getSelection());
		assertEquals(77, MidiLoopRecorder.LOOP_REDO_CNTRL);
		assertEquals(4, restored.loopRecorder.getTranspose().getKey());
		assertEquals(-2, restored.loopRecorder.getTranspose().getTransposition());
	}

	/** Picks the input channel equal to the output and answers the confirmation with the button. */
	void pickEqualInput(View view, int button) {
		// The confirmation dialog blocks inside select() below; this timer runs in its event loop
		// 300 ms later and presses the chosen button on the shell titled Warning.
		display.timerExec(300, () -> {
			for (Shell s : display.getShells())
				if ("Warning".equals(s.getText())) answer(s, button == SWT.OK ? "OK" : "Cancel");
		});
		// Combo index and channel number agree, as controlsSetTheRecorder asserts, so this index
		// picks the output channel.
		view.midiInput.select(MidiLoopRecorder.OUTPUT_CHANNEL);
		select(view.midiInput);
	}

	static boolean answer(Composite c, String label) {
		for (Control k : c.getChildren())
			if (k instanceof Button && ((Button) k).getText().replace("&", "").equals(label)) { select(k); return true; }
			else if (k instanceof Composite && answer((Composite) k, label)) return true;
		return false;
	}

	@Test
	public void equalChannelsAskForConfirmation() throws Exception {
		View view = open(null);
		int input = view.loopRecorder.getInputChannel();
		pickEqualInput(view, SWT.CANCEL);
		// After Cancel, both the recorder and the combo must keep the previous input; after OK the
		// equal channel is applied.
		assertEquals(input, view.loopRecorder.getInputChannel());
		assertEquals(input, view.midiInput.getSelectionIndex());
		pickEqualInput(view, SWT.OK);
		assertEquals(MidiLoopRecorder.OUTPUT_CHANNEL, view.loopRecorder.getInputChannel());
	}

	@Test
	public void unassignedControllerLabelIsGreyed() throws Exception {
		View view = open(null);
		// A controller of -1 greys and italicises its label; 0 counts as assigned and restores
		// black.
		view.rateController.setSelection(-1);
		select(view.rateController);
		assertEquals(view.gray, view.rateCntrlLabel.getForeground());
		assertEquals(SWT.ITALIC, view.rateCntrlLabel.getFont().getFontData()[0].getStyle());
		view.rateController.setSelection(0);
		select(view.rateController);
		assertEquals(view.black, view.rateCntrlLabel.getForeground());
	}
}
