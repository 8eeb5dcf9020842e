/*
 * Registers a MidiShare client, links it with application 0 in both directions and fans each
 * incoming event out to an array of RealTimeEventHandler objects. The constructor must succeed
 * before events arrive: it shares the library, then opens the client, which also sets the event
 * filter, and it ends the process if either step fails. ReceiveAlarm reads each event's type,
 * calls the matching method on every handler in array order, then frees the event. Two helpers
 * print the clients connected to or from a given refnum.
 */
package sl6w.midi;

import grame.midishare.Midi;
import grame.midishare.MidiAppl;
import grame.midishare.MidiException;

public class RealTimeMidiController extends MidiAppl {
	
	/**
	 * Keeps the array reference it was given; handlers are called in index order.
	 */
	RealTimeEventHandler[] handlers;
	
	public RealTimeMidiController(RealTimeEventHandler[] inHandlers) {
		handlers = inHandlers;
		
		try {
			// A missing native library shows up here as UnsatisfiedLinkError, after which the
			// process exits with status 0.
			Midi.Share();
		} catch (UnsatisfiedLinkError e) {
			e.printStackTrace();
			System.err.println("\nMidiShare Java API probably not installed properly, grame.midishare.Midi.Share() aborted.\n"+e);
			
			System.exit(0);
		}
		
		try {
			Open("sl6w.midi.RealTimeMidiController");
	
			// Links application 0 to this client and this client back to 0; only the incoming link
			// is checked below.
			Midi.Connect(0, refnum, 1);
			Midi.Connect(refnum, 0, 1);
			
			// throw an exception if it was unable to connect
			if (Midi.IsConnected(0, refnum) != 1) throw new MidiException();
		} catch (MidiException e) {
			System.err.println("unable to setup midi application, quiting");
			e.printStackTrace();
			
			System.exit(0);
		}
		
		System.out.println("CONNECTED TO MIDISHARE");
		
	}
	
	// prints the applications connected as sources of ref1
	void listSrc(int ref1) {
	    int ref2;
	    int n = Midi.CountAppls();
	
	    System.out.println("\nList of the sources of ");
	    System.out.println(String.valueOf(ref1));
	    System.out.println("\n");
	    System.out.println("-------------------------------------\n");

		 // Application indexes run from 1 to CountAppls inclusive, and each application is tested
		 // as a source of ref1.
		 for (short i=1; i<=n;  i++) {
		 	ref2 = Midi.GetIndAppl(i);
		 	if (Midi.IsConnected(ref2, ref1) == 1) {
		 	 	System.out.println("<-- ");
		 	 	System.out.println(Midi.GetName(ref2));
		 	 	System.out.println(" refnum = ");
		 	 	System.out.println(String.valueOf(ref2));
		 	 	System.out.println("\n");
		 	 }
	 	}
	  	System.out.println("-------------------------------------");
	}
	
	// prints the applications connected as destinations of ref1
	void listDest(int ref1) {
	    int ref2;
	    int n = Midi.CountAppls();

	    System.out.println("\nList of the destinations of ");
	    System.out.println(String.valueOf(ref1));
	    System.out.println("\n");
	    System.out.println("-------------------------------------\n");
	  
	 	// Same walk as listSrc, with the connection tested in the other direction.
	 	for (short i=1; i<=n;  i++) {
	   		ref2 = Midi.GetIndAppl(i);
		    if (Midi.IsConnected(ref1, ref2) == 1) {
		    	System.out.println("--> ");
		   		System.out.println(Midi.GetName(ref2));
		   	 	System.out.println(" refnum = ");
		   	 	System.out.println(String.valueOf(ref2));
		   	 	System.out.println("\n");
		   	}
	 	}
	  	System.out.println("-------------------------------------");
	}
	
	/**
	 * Open will call configureFilter after opening.
	 */
	public void Open(String name) throws MidiException {
		super.Open(name);
		
		// The filter is set right after super.Open. Ports are all rejected before port 0 is
		// accepted, and types are all accepted before type 15 is rejected, so each later call
		// narrows what the loop set.
		configureFilter();
	}
	
	/**
	 * Sets which ports, event types and channels the filter accepts.
	 */
	protected void configureFilter() {
		// reject every port, accept every event type
		for (int i = 0; i < 256; i++) {
			Midi.AcceptPort(filter, i, 0);
			Midi.AcceptType(filter, i, 1);
		}
		
		// accept every channel
		for (int i = 0; i < 16; i++) Midi.AcceptChan(filter, i, 1);
		
		// accept port 0 only
		Midi.AcceptPort(filter, 0, 1);
		
		// reject event type 15
		Midi.AcceptType(filter, 15, 0);
	}
	
	public void ReceiveAlarm(int ev) {
		// Types 1, 2, 4, 5, 6 and 7 go to note-on, note-off, control change, program change,
		// channel pressure and pitch bend; notes and control change pass data0, data1 and the
		// channel, pitch bend its 14-bit value (data1 high, data0 low) and the channel, the rest
		// only data0 and the channel.
		switch (Midi.GetType(ev)) {
		case 1:
			for (int i = 0; i < handlers.length; i++)
				handlers[i].handleNoteOn(Midi.GetData0(ev), Midi.GetData1(ev), Midi.GetChan(ev));
			break;
		case 2:
			for (int i = 0; i < handlers.length; i++)
				handlers[i].handleNoteOff(Midi.GetData0(ev), Midi.GetData1(ev), Midi.GetChan(ev));
			break;
		case 6:
			for (int i = 0; i < handlers.length; i++) handlers[i].handleChannelPressure(Midi.GetData0(ev), Midi.GetChan(ev));
			break;
		case 4:
			for (int i = 0; i < handlers.length; i++) handlers[i].handleControlChange(Midi.GetData0(ev), Midi.GetData1(ev), Midi.GetChan(ev));
			break;
		case 5:
			for (int i = 0; i < handlers.length; i++) handlers[i].handleProgramChange(Midi.GetData0(ev), Midi.GetChan(ev));
			break;
		case 7:
			for (int i = 0; i < handlers.length; i++) handlers[i].handlePitchBend(Midi.GetData0(ev) | (Midi.GetData1(ev) << 7), Midi.GetChan(ev));
			break;
		// Unhandled types fall through to the free below, so they are released like the rest.
		default:
			// don't handle this type
		}
		
		// free the event
		Midi.FreeEv(ev);
	}
}
