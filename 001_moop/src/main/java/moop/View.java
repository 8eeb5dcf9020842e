/*
 * Builds an Eclipse workbench view that both configures and monitors a MidiLoopRecorder.
 * createPartControl lays out a four-column grid of checkboxes, channel combos and
 * controller-number spinners. It then creates the recorder, subscribes this view as an Observer of
 * the recorder's state, rate and transpose-key objects, routes System.out and System.err into the
 * text pane at the bottom, and restores saved settings. User edits arrive in widgetSelected, which
 * writes most settings straight into static fields of MidiLoopRecorder, so those fields are state
 * shared with the recorder. saveState and restoreState store and reload the same settings under
 * matching memento keys, and update repaints the status labels on the UI thread when the recorder
 * changes.
 */
package moop;

import java.io.PrintStream;
import java.util.Observable;
import java.util.Observer;

import org.eclipse.core.commands.IHandler;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.events.SelectionListener;
import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.graphics.Font;
import org.eclipse.swt.graphics.RGB;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Combo;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Spinner;
import org.eclipse.swt.widgets.Text;
import org.eclipse.ui.IMemento;
import org.eclipse.ui.IViewSite;
import org.eclipse.ui.IWorkbenchPartSite;
import org.eclipse.ui.PartInitException;
import org.eclipse.ui.handlers.IHandlerService;
import org.eclipse.ui.part.ViewPart;

import sl6w.midi.loop.LooperState;
import sl6w.midi.loop.MidiLoopRecorder;
import sl6w.util.gui.SWTBufferedStreamWrapper;

/** Main User Interface
 * 
*/

public class View extends ViewPart implements SelectionListener, Observer {
	public static final String ID = "Moop.view";
	
	/**
	 * Character limit passed to the console stream wrapper for the info pane at the bottom of the
	 * view.
	 */
	public static final int CONSOLE_CHAR_LIMIT = 500;
	
		
	Shell shell;
	/**
	 * Memento kept from init and read later by restoreState; when it is null, restoreState selects
	 * defaults instead.
	 */
	IMemento memento;
	
	/**
	 * Created once in redirectOutputStreams; both replacement System streams write through this
	 * single wrapper into the info pane.
	 */
	SWTBufferedStreamWrapper streamWrapper;
	
	MidiLoopRecorder loopRecorder;
	/**
	 * Last LooperState passed to update; the queued UI runnable reads this field when it runs, so
	 * it sees whichever notification was stored most recently.
	 */
	LooperState state;
	
	Button recordControllers;
	Button recordPgm;	
	
	Combo midiInput;
	Label inputLabel; 
	Combo midiOutput;
	Label outputLabel;

	Spinner recordController;
	Label recCntrlLabel;

	Spinner startController;
	Label startCntrlLabel;

	Spinner rateController;
	Label rateCntrlLabel;
	Label rateLabel;
	Label rateValueLabel;

	Spinner undoController;
	Label undoCntrlLabel;

	Spinner redoController;
	Label redoCntrlLabel;

	Spinner keyTranspose;
	Label keyTransposeLabel;
	Combo transposeKey;
	Label keyLabel;
	Spinner transposeSteps;
	Label transposeLabel;
	
	Text info;
	
	Label playStatus;
	Label recordStatus;
	
	Color blue;
	Color red;
	Color orange;
	Color black;
	Color gray;
	
	Font normalFont;
	Font disabledFont;
	
	/**
	 * Twelve keys plus a final "Chromatic" entry. The combo index is used directly as the key
	 * number, so "EM/C#m" is key 4, and index 12 ("Chromatic", keys.length-1) is handled specially
	 * in setTransposeKey.
	 */
	String[] keys = {"CM/Am","DbM/Bbm","DM/Bm","EbM/Cm","EM/C#m","FM/Dm","GbM/Ebm","GM/Em","AbM/Fm","AM/F#m","BbM/Gm","BM/G#m", "Chromatic"};

	


	public View() {
		super();
	}

	/**
	 * This is a callback that will allow us to create the viewer and initialize it.
	 */
	public void createPartControl(Composite parent) {
		GridData gridData;

		// Kept for the confirmation dialogs in widgetSelected and for the About handler.
		shell = parent.getShell();
		
		// About menu item
		IWorkbenchPartSite site = getSite();
	    // Fetches the handler service for this part's site and registers AboutHandler against the
	    // standard about command id, so that command is served by this view's handler.
	    IHandlerService handlerService = site.getService(IHandlerService.class);

	    IHandler handler = new AboutHandler(shell);
	    handlerService.activateHandler("org.eclipse.ui.help.aboutAction", handler);
	    
	    
		// Colours are allocated on the parent's display; red, orange and blue serve the status
		// labels, and black and gray mark active or unassigned controller labels.
		red = new Color(parent.getDisplay(), new RGB(255, 0, 0));
		blue = new Color(parent.getDisplay(), new RGB(0, 0, 255));
		orange = new Color(parent.getDisplay(), new RGB(255, 140, 0));
		black = new Color(parent.getDisplay(), new RGB(0, 0, 0));
		gray = new Color(parent.getDisplay(), new RGB(80, 80, 80));
	    
		normalFont = parent.getDisplay().getSystemFont();
		// Italic copy of the system font, built from the name and height of its first FontData
		// entry; checkLabelDisable uses it for unassigned controllers.
		disabledFont = new Font(parent.getDisplay(),normalFont.getFontData()[0].getName(),normalFont.getFontData()[0].getHeight(),SWT.ITALIC);

		GridLayout gridLayout = new GridLayout();
		// Every row below adds up to four columns. A label takes one cell, and the GridData
		// created just before it is applied to the widget that follows, so a span of 3 fills the
		// rest of the row.
		gridLayout.numColumns = 4;
		parent.setLayout(gridLayout);
		
		// Controller recording checkbox
		recordControllers = new Button(parent, SWT.CHECK);
		recordControllers.setText("Controllers");
		recordControllers.addSelectionListener(this);

		
		// Program change recording checkbox
		gridData = new GridData();
		// The span of 3 goes on the second checkbox, so "Controllers" (1) plus "Program Changes"
		// (3) make one full row.
		gridData.horizontalSpan = 3;
		recordPgm = new Button(parent, SWT.CHECK);
		recordPgm.setText("Program Changes");
		recordPgm.addSelectionListener(this);
		recordPgm.setLayoutData(gridData);
		
		
		// Index 0 shows "1" and index 15 shows "16"; the zero-based selection index is what gets
		// passed on as the channel, so choosing "10" sends 9.
		String[] midiChannels = {"1","2","3","4","5","6","7","8","9","10","11","12","13","14","15","16"};


		// Midi Input Pane
		gridData = new GridData();
		// Applied to the combo, not the label: the label's 1 column plus the combo's 3 columns
		// fill the row.
		gridData.horizontalSpan = 3;
		inputLabel = new Label(parent, SWT.NONE);
		inputLabel.setText("Input Channel");
		
		midiInput = new Combo(parent, SWT.DROP_DOWN | SWT.READ_ONLY);
		midiInput.setItems(midiChannels);
		midiInput.addSelectionListener(this);
		midiInput.setLayoutData(gridData);

		// Midi Output Pane
		gridData = new GridData();
		gridData.horizontalSpan = 3;
		outputLabel = new Label(parent, SWT.NONE);
		outputLabel.setText("Output Channel");

		midiOutput = new Combo(parent, SWT.DROP_DOWN | SWT.READ_ONLY);
		midiOutput.setItems(midiChannels);
		midiOutput.addSelectionListener(this);		
		midiOutput.setLayoutData(gridData);
		

		//Looper Record Controller Setting Pane
		gridData = new GridData();
		gridData.horizontalSpan = 3;
		recCntrlLabel = new Label(parent, SWT.NONE);
		recCntrlLabel.setText("Record/Overdub Controller  ");
		
		recordController = new Spinner(parent, SWT.NONE);
		// The range is -1 to 255, with -1 meaning unassigned (see checkLabelDisable); a text limit
		// of 3 is just enough to type "255" or "-1". The initial value is read from the recorder's
		// current static field.
		recordController.setMaximum(255);
		recordController.setMinimum(-1);
		recordController.setTextLimit(3);
		recordController.setSelection(MidiLoopRecorder.LOOP_RECORD_CNTRL);
		recordController.setLayoutData(gridData);
		recordController.addSelectionListener(this);


		//  Looper Start Controller Setting Pane
		gridData = new GridData();
		gridData.horizontalSpan = 3;
		startCntrlLabel = new Label(parent, SWT.NONE);
		startCntrlLabel.setText("Start/Stop Controller  ");

		startController = new Spinner(parent, SWT.NONE);
		startController.setMaximum(255);
		startController.setMinimum(-1);
		startController.setTextLimit(3);
		startController.setSelection(MidiLoopRecorder.LOOP_STOP_CNTRL);
		startController.setLayoutData(gridData);
		startController.addSelectionListener(this);
		

		//  Looper Rate Controller Setting Pane
		gridData = new GridData();
		// The rate row is split into four single cells: this label, the spinner, the right-aligned
		// "Rate:" label and the live value label.
		gridData.horizontalSpan = 1;
		rateCntrlLabel = new Label(parent, SWT.NONE);
		rateCntrlLabel.setText("Rate Controller  ");

		rateController = new Spinner(parent, SWT.NONE);
		rateController.setMaximum(255);
		rateController.setMinimum(-1);
		rateController.setTextLimit(3);
		rateController.setSelection(MidiLoopRecorder.LOOP_RATE_CNTRL);
		rateController.setLayoutData(gridData);
		rateController.addSelectionListener(this);

		//  Looper Rate display
		gridData = new GridData();
		gridData.horizontalSpan = 1;
		gridData.horizontalAlignment = GridData.END;
		rateLabel = new Label(parent, SWT.NONE);
		rateLabel.setText("Rate:");
		rateLabel.setLayoutData(gridData);
		rateValueLabel = new Label(parent, SWT.NONE);
		rateValueLabel.setForeground(red);
		// Initial text shown until the first rate notification; after that, update writes the
		// recorder's rate scalar here.
		rateValueLabel.setText("1.00  ");

		//Looper Undo Controller Setting Pane
		gridData = new GridData();
		gridData.horizontalSpan = 3;
		undoCntrlLabel = new Label(parent, SWT.NONE);
		undoCntrlLabel.setText("Undo Controller  ");
		
		undoController = new Spinner(parent, SWT.NONE);
		undoController.setMaximum(255);
		undoController.setMinimum(-1);
		undoController.setTextLimit(3);
		undoController.setSelection(MidiLoopRecorder.LOOP_UNDO_CNTRL);
		undoController.setLayoutData(gridData);
		undoController.addSelectionListener(this);


		//  Looper Redo Controller Setting Pane
		gridData = new GridData();
		gridData.horizontalSpan = 3;
		redoCntrlLabel = new Label(parent, SWT.NONE);
		redoCntrlLabel.setText("Redo Controller  ");

		redoController = new Spinner(parent, SWT.NONE);
		redoController.setMaximum(255);
		redoController.setMinimum(-1);
		redoController.setTextLimit(3);
		redoController.setSelection(MidiLoopRecorder.LOOP_REDO_CNTRL);
		redoController.setLayoutData(gridData);
		redoController.addSelectionListener(this);
		
		
		//  Keyboard Transpose Controller Setting Pane
		gridData = new GridData();
		gridData.horizontalSpan = 3;
		keyTransposeLabel = new Label(parent, SWT.NONE);
		keyTransposeLabel.setText("Keyboard Transpose Toggle  ");

		keyTranspose = new Spinner(parent, SWT.NONE);
		keyTranspose.setMaximum(255);
		keyTranspose.setMinimum(-1);
		keyTranspose.setTextLimit(3);
		keyTranspose.setSelection(MidiLoopRecorder.TRANSPOSE_KEY_CNTRL);
		keyTranspose.setLayoutData(gridData);
		keyTranspose.addSelectionListener(this);
		
		// Key transposition
		gridData = new GridData();
		// Key label 1 column, key combo 2 columns and steps spinner 1 column complete the row.
		gridData.horizontalSpan = 2;
		keyLabel = new Label(parent, SWT.NONE);
		keyLabel.setText("Transposition (Key/Steps)");
	
		transposeKey = new Combo(parent, SWT.DROP_DOWN | SWT.READ_ONLY);
		transposeKey.setItems(keys);
		transposeKey.setLayoutData(gridData);
		transposeKey.addSelectionListener(this);
		
		gridData = new GridData();
		gridData.horizontalSpan = 1;
		transposeSteps = new Spinner(parent, SWT.NONE); 
		// Steps range from -28 to 28; setTranspositionSteps treats 0 as transposition off.
		transposeSteps.setMaximum(28);
		transposeSteps.setMinimum(-28);
		transposeSteps.setTextLimit(3);
		transposeSteps.setSelection(0);
		transposeSteps.setLayoutData(gridData);
		transposeSteps.addSelectionListener(this);
		
		
		
		// Play status (1 column) and record status (3 columns) share one row; update changes their
		// text and colour.
		gridData = new GridData(GridData.HORIZONTAL_ALIGN_FILL);
		gridData.horizontalSpan = 1;
		gridData.horizontalAlignment = GridData.CENTER;
		playStatus = new Label(parent, SWT.NONE);
		playStatus.setForeground(blue);
		playStatus.setText("Stopped");
		playStatus.setLayoutData(gridData);
		
		gridData = new GridData(GridData.HORIZONTAL_ALIGN_FILL);
		gridData.horizontalSpan = 3;
		gridData.horizontalAlignment = GridData.BEGINNING;
		recordStatus = new Label(parent, SWT.NONE);
		recordStatus.setForeground(blue);
		recordStatus.setText("Not Recording");
		recordStatus.setLayoutData(gridData);
		
		
		
		// Status/logging pane
		gridData = new GridData(GridData.HORIZONTAL_ALIGN_FILL);
		gridData.horizontalSpan = 4;
		// Full-width, read-only, multi-line pane that receives the redirected console output.
		gridData.verticalSpan = 5;
		gridData.heightHint = 300;
		gridData.grabExcessVerticalSpace=true;
		info = new Text(parent, SWT.BORDER | SWT.V_SCROLL | SWT.H_SCROLL | SWT.MULTI);
		info.setEditable(false);
		info.setLayoutData(gridData);
				
		parent.pack();

		// Create the midi looper - must occur after the UI elements are
		// created
		// so that they're available when the looper is created
		loopRecorder = new MidiLoopRecorder();
		// Registering here means later changes to these three objects reach update; notifications
		// issued before this point do not.
		loopRecorder.getState().addObserver(this);
		loopRecorder.getRate().addObserver(this);
		loopRecorder.getTransposeKey().addObserver(this);
		
		// Send the console/status output to the Info Pane
		redirectOutputStreams();
		
		// Restore the states from the last session - this must occur
		// after the loop recorder has been created so that the default values
		// are setup
		restoreState();
		
		// Grey out the labels of unassigned controllers
		checkLabelsForDisable();
	}
	
	/**
	 * Sets each controller label's look from the current static controller values. It runs after
	 * restoreState, so restored values, or otherwise the recorder defaults, decide which labels
	 * start grey.
	 */
	void checkLabelsForDisable() {
		checkLabelDisable(recCntrlLabel,MidiLoopRecorder.LOOP_RECORD_CNTRL);
		checkLabelDisable(startCntrlLabel,MidiLoopRecorder.LOOP_STOP_CNTRL);
		checkLabelDisable(rateCntrlLabel,MidiLoopRecorder.LOOP_RATE_CNTRL);
		checkLabelDisable(undoCntrlLabel,MidiLoopRecorder.LOOP_UNDO_CNTRL);
		checkLabelDisable(redoCntrlLabel,MidiLoopRecorder.LOOP_REDO_CNTRL);
		checkLabelDisable(keyTransposeLabel,MidiLoopRecorder.TRANSPOSE_KEY_CNTRL);
	}


	/**
	 * Send the System.out and System.err streams to the bottom of the UI 
	 * Using the text field and our custom output stream to expose it.
	 */
	void redirectOutputStreams() {
		// Both replacement PrintStreams wrap the same wrapper object, so error and normal output
		// interleave in the single info pane, including the messages printed from update.
		streamWrapper = new SWTBufferedStreamWrapper(info,null,CONSOLE_CHAR_LIMIT);
		System.setErr(new PrintStream(streamWrapper));
		System.setOut(new PrintStream(streamWrapper));
	}


	public void setFocus() {
	}
	


	
	public void widgetDefaultSelected(SelectionEvent e) {
	}






	public void widgetSelected(SelectionEvent e) {


		// Each branch matches the event source against one widget and copies its value into the
		// recorder. Most settings go into static fields of MidiLoopRecorder; the input channel is
		// the only one passed through an instance method.
		if (e.getSource().equals(recordPgm)){			
			
			
			if (recordPgm.getSelection()){
				MidiLoopRecorder.RECORD_PGMS = true;
			}
			else {
				MidiLoopRecorder.RECORD_PGMS = false;
			}
		}
		else if (e.getSource().equals(recordControllers)){
			
			
			if (recordControllers.getSelection()){
				MidiLoopRecorder.RECORD_CONTROLLERS = true;
			}
			else {
				MidiLoopRecorder.RECORD_CONTROLLERS = false;
			}
		}
		else if (e.getSource().equals(midiInput)){
			boolean validated = true;
			// Equal input and output channels bring up a confirm dialog. OK applies the new input;
			// Cancel sets the combo back to the recorder's current input. Example: output is index
			// 2 ("3"), the user picks "3" for input and presses Cancel, so the combo returns to
			// the old channel.
			if (MidiLoopRecorder.OUTPUT_CHANNEL == midiInput.getSelectionIndex()) {
				 validated = MessageDialog.openConfirm(shell, "Warning", "Setting your Midi Input Channel and Output Channel to the same value will " +
						 "cause erroneous behavor on looped Midi routings.  See documentation for details.");
			}
			if (validated) {
				loopRecorder.setInputChannel(midiInput.getSelectionIndex());
			}
			else {
				midiInput.select(loopRecorder.getInputChannel());
			}
		}
		else if (e.getSource().equals(midiOutput)){
			boolean validated = true;
			// The same check mirrored for the output: it compares against the recorder's input
			// channel, and Cancel reselects the stored OUTPUT_CHANNEL.
			if (loopRecorder.getInputChannel() == midiOutput.getSelectionIndex()) {
				validated = MessageDialog.openConfirm(shell, "Warning", "Setting your Midi Input Channel and Output Channel to the same value will " +
						 "cause erroneous behavor on looped Midi routings.  See documentation for details.");
			}
			if (validated) {
				MidiLoopRecorder.OUTPUT_CHANNEL = midiOutput.getSelectionIndex();
			}
			else {
				midiOutput.select(MidiLoopRecorder.OUTPUT_CHANNEL);
			}
		}
		else if (e.getSource().equals(recordController)){
			// The spinner value goes straight into the static field, and the label is restyled at
			// once, so picking -1 greys it immediately.
			MidiLoopRecorder.LOOP_RECORD_CNTRL = recordController.getSelection();
			checkLabelDisable(recCntrlLabel,MidiLoopRecorder.LOOP_RECORD_CNTRL);
		}
		else if (e.getSource().equals(startController)){
			MidiLoopRecorder.LOOP_STOP_CNTRL = startController.getSelection();
			checkLabelDisable(startCntrlLabel,MidiLoopRecorder.LOOP_STOP_CNTRL);
		}
		else if (e.getSource().equals(rateController)){
			MidiLoopRecorder.LOOP_RATE_CNTRL = rateController.getSelection();
			checkLabelDisable(rateCntrlLabel,MidiLoopRecorder.LOOP_RATE_CNTRL);
		}
		else if (e.getSource().equals(undoController)){
			MidiLoopRecorder.LOOP_UNDO_CNTRL = undoController.getSelection();
			checkLabelDisable(undoCntrlLabel,MidiLoopRecorder.LOOP_UNDO_CNTRL);
		}
		else if (e.getSource().equals(redoController)){
			MidiLoopRecorder.LOOP_REDO_CNTRL = redoController.getSelection();
			checkLabelDisable(redoCntrlLabel,MidiLoopRecorder.LOOP_REDO_CNTRL);
		}
		else if (e.getSource().equals(keyTranspose)){
			MidiLoopRecorder.TRANSPOSE_KEY_CNTRL = keyTranspose.getSelection();
			checkLabelDisable(keyTransposeLabel,MidiLoopRecorder.TRANSPOSE_KEY_CNTRL);
		}
		else if (e.getSource().equals(transposeKey)){
			setTransposeKey();
 		}
		else if (e.getSource().equals(transposeSteps)){
			setTranspositionSteps();
		}

		
	}

	
	/**
	 * Zero steps switches the transposer off; any other value sets the step count and switches it
	 * on. Either way, the key setting is then re-applied through setTransposeKey, so every steps
	 * change also ends in killNoteOns.
	 */
	void setTranspositionSteps() {
		if (transposeSteps.getSelection()==0){
			loopRecorder.getTranspose().setEnabled(false);
		}
		else {
			loopRecorder.getTranspose().setTransposition(transposeSteps.getSelection());
			loopRecorder.getTranspose().setEnabled(true);
		}

		setTransposeKey();		
	}
	
	void setTransposeKey() {
		// The last entry ("Chromatic") turns diatonic transposition off
		if (transposeKey.getSelectionIndex()==keys.length-1) {
			loopRecorder.getTranspose().setDiatonicTransposition(false);
		}
		else { 
			// Any other index is passed to setKey unchanged; for example, "GM/Em" at index 7
			// becomes key 7.
			loopRecorder.getTranspose().setKey(transposeKey.getSelectionIndex());
		}
		// Runs after every key change and, through setTranspositionSteps, after every steps change
		// as well.
		loopRecorder.killNoteOns();		
	}
	
	// A controller value of -1 means unassigned; its label is shown greyed out
	private void checkLabelDisable(Label label, int variable) {
		// Only -1 is treated as unassigned; 0 and every positive controller number get the normal
		// font and black.
		if (variable == -1) {
			label.setFont(disabledFont);
			label.setForeground(gray);
		}
		else{
			label.setFont(normalFont);
			label.setForeground(black);
		}
	}

	
	
	
	
	/**
	 * Workbench hook that runs before createPartControl; the incoming memento is kept so
	 * restoreState can read it once the widgets exist.
	 */
	public void init(IViewSite site, IMemento inMemento) throws PartInitException {
		super.init(site,memento);
		memento = inMemento;
	}
	

	
	/**
	 * Writes every setting under a lowercase key that restoreState reads back. Combos store their
	 * selection index, and spinners store their value.
	 */
	public void saveState(IMemento inMemento) {
		super.saveState(inMemento);
		
		inMemento.putBoolean("recordpgm",recordPgm.getSelection());
		inMemento.putBoolean("recordcontrollers",recordControllers.getSelection());
		
		inMemento.putInteger("midioutput",midiOutput.getSelectionIndex());
		inMemento.putInteger("midiinput",midiInput.getSelectionIndex());

		inMemento.putInteger("transposekey",transposeKey.getSelectionIndex());

		inMemento.putInteger("startcontroller",startController.getSelection());
		inMemento.putInteger("ratecontroller",rateController.getSelection());
		inMemento.putInteger("recordcontroller",recordController.getSelection());
		inMemento.putInteger("undocontroller",undoController.getSelection());
		inMemento.putInteger("redocontroller",redoController.getSelection());
		inMemento.putInteger("keytranspose",keyTranspose.getSelection());
		inMemento.putInteger("transposesteps",transposeSteps.getSelection());

	}
	
	
	void restoreState() {
		if (memento != null) {
			// Every key is optional: a missing entry leaves that widget and its recorder field as
			// they were. Each value found updates the widget and the recorder together, because
			// setting a widget from code does not raise a selection event, so widgetSelected never
			// sees it.
			Boolean b  = memento.getBoolean("recordpgm");
			if (b != null) {
				recordPgm.setSelection(b);
				MidiLoopRecorder.RECORD_PGMS = b;
			}
			b = memento.getBoolean("recordcontrollers");
			if (b != null) {
				recordControllers.setSelection(b);
				MidiLoopRecorder.RECORD_CONTROLLERS = b;
			}

			Integer ii = memento.getInteger("midioutput");
			if (ii != null) {
				midiOutput.select(ii);
				MidiLoopRecorder.OUTPUT_CHANNEL = ii;
			}
			ii = memento.getInteger("midiinput");
			if (ii != null) {
				midiInput.select(ii);
				// The input channel goes through the recorder's instance method, as in
				// widgetSelected.
				loopRecorder.setInputChannel(ii);
			}

			ii = memento.getInteger("startcontroller");
			if (ii != null) {
				startController.setSelection(ii);
				MidiLoopRecorder.LOOP_STOP_CNTRL = ii;
			}
			ii = memento.getInteger("ratecontroller");
			if (ii != null) {
				rateController.setSelection(ii);
				MidiLoopRecorder.LOOP_RATE_CNTRL = ii;
			}
			ii = memento.getInteger("recordcontroller");
			if (ii != null) {
				recordController.setSelection(ii);
				MidiLoopRecorder.LOOP_RECORD_CNTRL = ii;
			}		
			ii = memento.getInteger("undocontroller");
			if (ii != null) {
				undoController.setSelection(ii);
				MidiLoopRecorder.LOOP_UNDO_CNTRL = ii;
			}
			ii = memento.getInteger("redocontroller");
			if (ii != null) {
				redoController.setSelection(ii);
				MidiLoopRecorder.LOOP_REDO_CNTRL = ii;
			}
			ii = memento.getInteger("keytranspose");
			if (ii != null) {
				keyTranspose.setSelection(ii);
				MidiLoopRecorder.TRANSPOSE_KEY_CNTRL = ii;
			}
			// The key is restored before the steps, and setTranspositionSteps applies the key once
			// more, so both settings reach the transposer whichever of the two entries exist.
			ii = memento.getInteger("transposekey");
			if (ii != null) {
				transposeKey.select(ii);
				setTransposeKey();
			}

			ii = memento.getInteger("transposesteps");
			if (ii != null) {
				transposeSteps.setSelection(ii);
				setTranspositionSteps();
			}
		}
		// No saved state: select the defaults
		else {
			// Without saved state, the combos show the recorder's defaults and the key combo
			// starts at "CM/Am" (index 0).
			midiInput.select(loopRecorder.getInputChannel());
			midiOutput.select(MidiLoopRecorder.OUTPUT_CHANNEL);
			transposeKey.select(0);
		}
		
	}

	// Allow observers to update the state of the UI
	public void update(Observable observedState, Object message) {
		// An identity comparison against the recorder's three observables picks the branch; the
		// message argument is not used.
		if (observedState == loopRecorder.getState()){
			state = (LooperState)observedState;
			// asyncExec queues the label changes onto the SWT UI thread, the only thread allowed
			// to touch widgets, so update itself may be called from whichever thread notifies.
			Display.getDefault().asyncExec(new Runnable(){
				public void run() {
					
					// Recording takes precedence over overdubbing when both report true; the play
					// label is set independently of the record label.
					if (state.isRecording()) {
						recordStatus.setForeground(red);
						recordStatus.setText("Recording");
					}
					else if (state.isOverdubbing()) {
						recordStatus.setForeground(orange);
						recordStatus.setText("Overdubbing");
					}
					else {
						recordStatus.setForeground(blue);
						recordStatus.setText("Not Recording");	
					}
					
					if (state.isPlaying()){
						playStatus.setForeground(red);
						playStatus.setText("Playing");
					}
					else{
						playStatus.setForeground(blue);
						playStatus.setText("Stopped");
					}		
				}});
		}
		else if (observedState == loopRecorder.getRate()){
			Display.getDefault().asyncExec(new Runnable(){
				public void run() {
					// Reads the rate when the runnable runs rather than at notification time, then
					// shows its toString text.
					String rateStr = loopRecorder.getRate().getRateScalar().toString();
					rateValueLabel.setText(rateStr);
				}});
		}
		else if (observedState == loopRecorder.getTransposeKey()) {
			Display.getDefault().asyncExec(new Runnable(){
				public void run() {
					// While keyboard transposition is active, the steps spinner is disabled. In
					// both cases the steps and key are re-applied, and a message goes to the info
					// pane through the redirected System.out.
					if (loopRecorder.getTransposeKey().isTransposeKey()) {
						transposeSteps.setEnabled(false);
						setTranspositionSteps();
						System.out.println("Keyboard Transposition Enabled");						
					}
					else {
						transposeSteps.setEnabled(true);
						setTranspositionSteps();
						System.out.println("Keyboard Transposition Disabled");
					}
				}
			});
		}
	}
	
	
	public void dispose() {
		// The colours and the italic font were made in createPartControl, which makes them anew
		// when the view opens again.
		red.dispose();
		blue.dispose();
		orange.dispose();
		black.dispose();
		gray.dispose();
		disabledFont.dispose();
		super.dispose();
	}	

}
