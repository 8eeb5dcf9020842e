/*
 * Shows the program's console output in an SWT window. extractConsoleRedirectArgument looks for
 * CONSOLE_FLAG among the program arguments; when present it starts this runnable on its own UI
 * thread, waits until the output is redirected, and returns the arguments without the flag. The
 * runnable opens a window with the given title holding a read-only Text, points System.out and
 * System.err at it through an SWTBufferedStreamWrapper, and runs the SWT event loop until the
 * window is closed, when the original streams come back.
 */
package sl6w.util.gui;

import java.io.PrintStream;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.FillLayout;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Text;

public class ConsoleRedirectRunnable implements Runnable {

	public static final String CONSOLE_FLAG = "-c";

	/**
	 * The window keeps only the last CHAR_LIMIT characters.
	 */
	public static int CHAR_LIMIT = 20000;

	String title;

	CountDownLatch redirected = new CountDownLatch(1);

	public ConsoleRedirectRunnable(String title) {
		this.title = title;
	}

	/**
	 * Returns args without CONSOLE_FLAG, after starting the console window if the flag was there;
	 * without the flag, returns args itself.
	 */
	public static String[] extractConsoleRedirectArgument(String[] args, String title) {
		for (int i = 0; i < args.length; i++) {
			if (args[i].equals(CONSOLE_FLAG)) {
				String[] newArgs = new String[args.length - 1];
				System.arraycopy(args, 0, newArgs, 0, i);
				System.arraycopy(args, i + 1, newArgs, i, newArgs.length - i);
				ConsoleRedirectRunnable console = new ConsoleRedirectRunnable(title);
				Thread ui = new Thread(console, title + " console");
				ui.setDaemon(true);
				ui.start();
				// Waits (a few seconds at most) for the redirect, so the program's first lines
				// reach the window too.
				try {
					console.redirected.await(5, TimeUnit.SECONDS);
				} catch (InterruptedException e) {
				}
				return newArgs;
			}
		}
		return args;
	}

	public void run() {
		// The display is made here first, so this thread is SWT's UI thread, before any output
		// reaches the wrapper's Display.getDefault().
		Display display = Display.getDefault();
		Shell shell = new Shell(display);
		shell.setText(title);
		shell.setLayout(new FillLayout());
		shell.setSize(600, 400);
		Text text = new Text(shell, SWT.MULTI | SWT.READ_ONLY | SWT.V_SCROLL | SWT.WRAP);
		PrintStream out = System.out, err = System.err;
		// No autoflush: the wrapper's flush touches the Text, which only the UI thread may do.
		PrintStream console = new PrintStream(new SWTBufferedStreamWrapper(text, null, CHAR_LIMIT));
		System.setOut(console);
		System.setErr(console);
		redirected.countDown();
		shell.open();
		while (!shell.isDisposed()) {
			if (!display.readAndDispatch()) display.sleep();
		}
		System.setOut(out);
		System.setErr(err);
		display.dispose();
	}
}
