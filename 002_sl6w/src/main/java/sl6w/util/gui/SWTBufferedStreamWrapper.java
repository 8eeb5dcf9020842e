/*
 * Shows console-style text in an SWT Text widget. Each written byte is queued with
 * Display.asyncExec, so the buffer changes only when the UI thread runs the queued RunnableWriter.
 * A newline byte makes that writer call flush(). flush() adds the buffered line if no pattern is
 * set or the line contains the pattern ignoring case, trims older text to the character limit, and
 * always empties the buffer.
 */
package sl6w.util.gui;

import java.io.IOException;
import java.io.OutputStream;

import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Text;

/**
 * Useful stream wrapper to pipe console standard output to the SWT GUI.
 * Mainly for debugging purposes.
 * 
 * Solves the UIThread issue (SWT) by accumulating characters in a 
 * buffer.
 * 
 * The acummulated text is updated in a SWT output source when a newline (\n)
 * is written.
 * 
 * If a pattern is set, then data is written to output source only if the 
 * buffer has the pattern.
 * 
 * If a char limit is set, then source only has the last n chars.
 *
 */
public class SWTBufferedStreamWrapper extends OutputStream {
	
	/**
	 * SWT output text source
	 */
	private Text outputSource;
	
	/**
	 * Pattern a line must contain to be shown
	 */
	private String pattern;
	
	/**
	 * Buffer stringbuffer
	 */
	private StringBuffer buffer;
	
	/**
	 * Overflow stringbuffer
	 */
	private StringBuffer overflowBuffer;
	
	/**
	 * Character Limit size
	 */
	private int charLimit;
	
	public SWTBufferedStreamWrapper(Text aOutputSource, 
									String aPattern,
									int charLimit){
		super();
		outputSource = aOutputSource;
		pattern = aPattern;
		buffer = new StringBuffer();
		this.overflowBuffer = new StringBuffer();
		this.charLimit = charLimit;
	}
	
	/**
	 * Inner write operation.
	 */
	private class RunnableWriter implements Runnable{
		
		//Int to be written to output source
		int b;
		SWTBufferedStreamWrapper streamWrapper;
		
		RunnableWriter(int b, SWTBufferedStreamWrapper streamWrapper){
			
			this.b = b;
			this.streamWrapper = streamWrapper;
			
		}
		
		public void run() {
			
			//If we have key ENTER, flush buffer to output source
			if (b == 10){
				
				try {
					streamWrapper.flush();
				} catch (IOException e) {
					e.printStackTrace();
				}
				
			}else{
				
				//If negative, append ?
				if (b < 0)
					buffer.append('?');
				else
					buffer.append((char)b);
				
			}
			
		}
		
	}
	
	public void write(int b) throws IOException {

		// asyncExec runs the writers on the UI thread in the order they were queued, which keeps
		// the characters in order.
		Display.getDefault().asyncExec(new RunnableWriter(b, this));

	}
	
	public void write(byte[] b) throws IOException{
		
		for (int i = 0; i < b.length; i++)
			write(b[i]);
	}
	
	public void write(byte[] b, int off, int len) throws IOException{
		
		for (int i = off; i < (off + len); i++)
			write(b[i]);
	}
	
	public void flush() throws IOException{
		
		//Only output if pattern is set to null
		//or buffer has pattern
		if (this.pattern == null ||
				this.buffer.toString().toUpperCase()
				.indexOf(this.pattern.toUpperCase()) != -1){
			// Example: 90 characters shown, 20 buffered and a limit of 100 give 10, so the widget
			// keeps its text from index 10 onward before the new line is added.
			int overFlow = outputSource.getText().length() + this.buffer.length() - this.charLimit; 
			
			if (overFlow > 0){
				this.overflowBuffer.append(outputSource.getText(overFlow, outputSource.getText().length()));
				this.outputSource.setText(this.overflowBuffer.toString());
				this.overflowBuffer.setLength(0);
			}
			
			this.buffer.append('\n');
		
			this.outputSource.append(this.buffer.toString());
			this.outputSource.setSelection(outputSource.getText().length());
			this.outputSource.showSelection();
			
		}
		
		// The buffer is cleared on both paths, so a line without the pattern is dropped.
		this.buffer.setLength(0);
		
	}
}
