/*
 * Provides a debugging console built on Swing. turnOn builds a single window with a read-only
 * output area and a command field, and print and println append to that area while the console is
 * on. Exceptions passed to printException are traced into the area, shown in a small dialog and
 * kept in a list so they can be reprinted later by index. Typed commands go to a listener that
 * parses a few fixed forms and otherwise looks up commands registered through addCommand. The
 * static flags firstTime and isOff gate output, so text printed before turnOn or after turnOff is
 * not shown in the window.
 */
package com.lordenia.rlk;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Container;
import java.awt.FlowLayout;
import java.awt.Font;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.io.File;
import java.util.LinkedList;
import java.util.ListIterator;
import java.util.StringTokenizer;

import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JMenuItem;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;
import javax.swing.UIManager;
import javax.swing.text.JTextComponent;

/**
 * This class deals with all functions dealing with debugging and errors.
 */
public final class Debug
{
	private static JFrame debugWindow = new JFrame("Debug Window");
	private static JTextArea debugBox;
	private static JTextField commandBox;
	private static boolean firstTime = true;
	private static boolean isOff = false;
	/**
	 * -1 means every stack frame is printed; any other value caps the number of frames mPrintEx
	 * prints.
	 */
	private static int exLevels = -1;
	/**
	 * Holds DebugCommand entries in registration order; both the help listing and the name lookup
	 * walk them in this order.
	 */
	private static LinkedList commands = new LinkedList();
	/**
	 * Exceptions in the order they were reported; a position in this list is the index that "print
	 * ex" takes.
	 */
	private static LinkedList exceptions = new LinkedList();
	/**
	 * When true, print also mirrors text to standard error, even before the window has been built.
	 */
	public static boolean outputToConsole = false;
	private static UIManager.LookAndFeelInfo[] looks;

	/**
	 * Attaches a Cut/Copy/Paste/Select All popup to a text component; the instance stays reachable
	 * through the mouse listener it registers, so callers may discard the reference.
	 */
	private static class rClickMenu
	extends JPopupMenu
	implements MouseListener, ActionListener
	{
		private JPopupMenu rclickMenu;
		private JMenuItem mnuCut = new JMenuItem("Cut"),
		mnuCopy = new JMenuItem("Copy"),
		mnuPaste = new JMenuItem("Paste"),
		mnuSelectAll = new JMenuItem("Select All");
		private JTextComponent textBox;

		public rClickMenu(JTextComponent box)
		{
			textBox = box;

			rclickMenu = new JPopupMenu();
			rclickMenu.add(mnuCut);
			rclickMenu.add(mnuCopy);
			rclickMenu.add(mnuPaste);
			rclickMenu.addSeparator();
			rclickMenu.add(mnuSelectAll);

			mnuCut.addActionListener(this);
			mnuCopy.addActionListener(this);
			mnuPaste.addActionListener(this);
			mnuSelectAll.addActionListener(this);

			textBox.addMouseListener(this);
		}

		public void actionPerformed(ActionEvent ev)
		{
			if (ev.getSource() == mnuCut)
				textBox.cut();
			else if (ev.getSource() == mnuCopy)
				textBox.copy();
			else if (ev.getSource() == mnuPaste)
				textBox.paste();
			else if (ev.getSource() == mnuSelectAll)
				textBox.selectAll();
		}
		public void mouseClicked(MouseEvent ev)
		{
		}
		/**
		 * Checked on both press and release because platforms differ on which of these events
		 * reports the popup trigger.
		 */
		public void mousePressed(MouseEvent ev)
		{
			maybeShowPopup(ev);
		}
		public void mouseReleased(MouseEvent ev)
		{
			maybeShowPopup(ev);
		}
		public void mouseExited(MouseEvent ev)
		{
		}
		public void mouseEntered(MouseEvent ev)
		{
		}

		public void maybeShowPopup(MouseEvent e)
		{
			if (e.isPopupTrigger()) {
				try{
					rclickMenu.show(e.getComponent(), e.getX(), e.getY());
				}
				catch(Exception ex){
					printException(ex);
				}
			}
		}

	}

	public static void turnOn()
	{
		isOff = false;
		// The window and the built-in commands are built only once; later calls just clear isOff
		// and show the window again.
		if (firstTime) {
			firstTime = !firstTime;
			Container pane = debugWindow.getContentPane();
			pane.setLayout(new BorderLayout());

			debugBox = new JTextArea();
			pane.add(new JScrollPane(debugBox), BorderLayout.CENTER);
			debugBox.setFont(new Font("Courier New", Font.PLAIN, 12));
			debugBox.setBackground(Color.BLACK);
			debugBox.setForeground(Color.WHITE);
			debugBox.setEditable(false);
			debugBox.setLineWrap(false);
			commandBox = new JTextField();
			commandBox.addActionListener(new DebugBoxActionListener());
			pane.add(commandBox, BorderLayout.SOUTH);
			new rClickMenu(debugBox);
			new rClickMenu(commandBox);

			debugWindow.setDefaultCloseOperation(JFrame.EXIT_ON_CLOSE);
			debugWindow.setSize(500, 600);

			// firstTime is already false here, so print appends these lines instead of skipping
			// them.
			println("****** RLK DEBUGGING TOOLS ******");
			println("Type \"help\" for a list of valid commands.");

			// Local listener whose byte code, fixed at construction, chooses which built-in action
			// it runs.
			class debugFuncActionListener
			implements ActionListener
			{
				public static final byte QUIT = 0;
				public static final byte TURN_OFF = 1;
				public static final byte PRINT_HELP = 2;
				public static final byte TOGGLE_WORDWRAP = 3;
				public static final byte CLEAR_CONSOLE = 4;

				private byte mFunction;

				public debugFuncActionListener(byte function)
				{
					mFunction = function;
				}

				public void actionPerformed(ActionEvent ev)
				{
					if (mFunction == QUIT)
						System.exit(0);
					else if (mFunction == TURN_OFF)
						turnOff();
					else if (mFunction == PRINT_HELP)
						printHelp();
					else if (mFunction == TOGGLE_WORDWRAP)
						debugBox.setLineWrap(!debugBox.getLineWrap());
					else if (mFunction == CLEAR_CONSOLE)
						debugBox.setText("");

				}
			}


			addCommand(new debugFuncActionListener(debugFuncActionListener.QUIT), "quit", "Exits the application");
			addCommand(new debugFuncActionListener(debugFuncActionListener.TURN_OFF), "turnOff", "Turns off debugging mode.");
			addCommand(new debugFuncActionListener(debugFuncActionListener.PRINT_HELP), "help", "Displays a list of all valid commands");
			addCommand(new debugFuncActionListener(debugFuncActionListener.TOGGLE_WORDWRAP), "toggle word wrap", "Toggles word wrapping.");
			addCommand(new debugFuncActionListener(debugFuncActionListener.CLEAR_CONSOLE), "cls", "Clears the debugging window of all contents.");
		}
		debugWindow.setVisible(true);
	}

	/**
	 * Names are not checked for duplicates; since lookup stops at the first exact match, a later
	 * command reusing a taken name never runs.
	 */
	public static void addCommand(ActionListener ac, String name, String summary)
	{
		commands.add(new DebugCommand(ac, name, summary));
	}

	private static void printHelp()
	{
		ListIterator iter = commands.listIterator();
		DebugCommand curCommand;

		while (iter.hasNext()) {
			curCommand = (DebugCommand)iter.next();
			println("    " + curCommand.getName() + " - " + curCommand.getSummary());
		}
		// These three forms are parsed directly by DebugBoxActionListener rather than registered,
		// so they are listed by hand.
		println("    print ex [x] - Prints an exception already thrown using the index number.");
		println("    set levels [x] - Sets the class levels to show when displaying exceptions.");
		println("    set ui = [x] - Changes the UI look and feel.");
	}

	private static class DebugBoxActionListener
	implements ActionListener
	{
		/**
		 * The typed text is echoed and cleared first; the fixed prefixes are tested before the
		 * registered-command lookup, so a registered name starting with "print ex", "set ui = " or
		 * "set levels " is never reached.
		 */
		public void actionPerformed(ActionEvent ev)
		{
			String txt = commandBox.getText();
			commandBox.setText("");
			println(txt);

			if (txt.startsWith("print ex")) {
				StringTokenizer tok = new StringTokenizer(txt, " ");
				tok.nextToken();		// print
				tok.nextToken();		// ex
				// Every remaining token is treated as an index, so "print ex 0 2" reprints two
				// exceptions; a bad token reports an error and moves on to the next one.
				while (tok.hasMoreTokens()) {
					try{
						reprintException(Integer.parseInt(tok.nextToken()));
					}
					catch(Exception ex){
						println("Invalid exception index given.");
					}
				}
			}
			else if (txt.startsWith("set ui = ")){
				StringTokenizer tok = new StringTokenizer(txt, " ");
				tok.nextToken();
				tok.nextToken();
				tok.nextToken();
				// The fourth token is the look index, so "set ui = 1" passes 1.
				changeLookAndFeel(Integer.parseInt(tok.nextToken()));
			}
			else if (txt.startsWith("set levels ")) {
				StringTokenizer tok = new StringTokenizer(txt, " ");
				tok.nextToken();
				tok.nextToken();
				try{
					int lvls = Integer.parseInt(tok.nextToken());
					exLevels = lvls;
					println("Levels set to " + lvls);
				}
				catch(Exception e){
					println("Invalid level given.");
				}

			}
			else {
				ListIterator i = commands.listIterator();
				DebugCommand dc;

				while (i.hasNext()) {
					dc = (DebugCommand)i.next();
					// The match is exact and case-sensitive, so "toggle word wrap" must be typed
					// with the same spacing.
					if (dc.getName().equals(txt)) {
						dc.performAction();
						return;
					}
				}

				println("Invalid command given.");
			}
		}
	}

	/**
	 * The text trace is printed before the dialog opens, and the exception is added to the list
	 * only afterwards, so once this returns its index is exCount() - 1.
	 */
	public static void printException(Exception ex, String msg)
	{
		println(mPrintEx(ex, msg));
		class JDebugDialog
		extends JDialog
		implements ActionListener
		{
			JButton btnEnd, btnContinue, btnBreak;
			Exception mEx;

			class miniEditor
			extends JFrame
			{
				public miniEditor(JDebugDialog parent, File f, int lineNo)
				{
					Container pane = super.getContentPane();
					JTextArea area = new JTextArea();
					pane.add(new JScrollPane(area));
				}
			}

			public JDebugDialog(Exception ex, String errorMsg)
			{
				super(debugWindow, "Program Error");
				mEx = ex;
				Container pane = getContentPane();
				pane.setLayout(new BorderLayout());
				btnEnd = new JButton("End");
				btnContinue = new JButton("Continue");
				btnBreak = new JButton("Break");
				JPanel dlgBtnPnl = new JPanel(new FlowLayout());
				dlgBtnPnl.add(btnEnd);
				dlgBtnPnl.add(btnContinue);
				dlgBtnPnl.add(btnBreak);
				btnEnd.addActionListener(this);
				btnContinue.addActionListener(this);
				btnBreak.addActionListener(this);

				JTextArea caption = new JTextArea();
				caption.setEditable(false);
				caption.setLineWrap(true);
				caption.setBackground(getBackground());
				caption.setFont((new JLabel()).getFont());
				// The top stack frame names the class and method where the exception was thrown.
				StackTraceElement topFrame = ex.getStackTrace()[0];
				caption.setText("EXCEPTION: " + ex.getClass().getName() + ": " + errorMsg + ", file "
					+ topFrame.getClassName() + "." + topFrame.getMethodName());
				pane.add(caption, BorderLayout.CENTER);
				pane.add(dlgBtnPnl, BorderLayout.SOUTH);

				setSize(300, 150);
				setVisible(true);
			}

			/**
			 * End closes the whole application through System.exit, while Continue only hides this
			 * dialog.
			 */
			public void actionPerformed(ActionEvent ev)
			{
				if (ev.getSource() == btnEnd || ev.getSource() == btnBreak)
					System.exit(0);
				else if (ev.getSource() == btnBreak) {
					File f = new File(mEx.getStackTrace()[0].getFileName());
					if (!f.canRead()) {		// Source unavailable
					}
				}
				else if (ev.getSource() == btnContinue)
					setVisible(false);
			}
		}

	new JDebugDialog(ex, msg);
	exceptions.addLast(ex);
}

public static void printException(Exception ex)
{
	// A null message becomes an empty string so the trace header never shows "null".
	printException(ex, ex.getMessage() == null ? "" : ex.getMessage());
}

public static void reprintException(int i)
{
	// Indexes are zero-based positions in the exceptions list.
	if (i < 0 || i >= exCount())
		println("Invalid exception index given.");
	else {
		Exception ex = (Exception)exceptions.get(i);
		if (ex.getMessage() != null)
			println(mPrintEx(ex, ex.getMessage()));
		else println(mPrintEx(ex, ""));
	}
}

private static String mPrintEx(Exception ex, String msg)
{
	// Returns an empty string until turnOn has run.
	if (!firstTime) {
		String thrownFrom = "";
		thrownFrom += "###!!! EXCEPTION: " + ex.getClass().getName() + " -> " + msg + "\n";
		StackTraceElement[] frames = ex.getStackTrace();
		int totalLevels = 0;
		// Example: 10 frames with exLevels 3 gives 3 frame lines; exLevels -1 or 20 gives all 10.
		// A negative value other than -1 makes the loop skip, leaving only the header line.
		if (exLevels != -1)
			totalLevels = frames.length > exLevels ? exLevels : frames.length;
		else totalLevels = frames.length;
		for (int i = 0; i < totalLevels; i++)
			thrownFrom += "    @" + frames[i].getClassName() + "." + frames[i].getMethodName() + " line " + frames[i].getLineNumber() + "\n";
		return thrownFrom;
	}
	else return "";
}

public static int exCount()
{
	return exceptions.size();
}

public static void setLevels(int amnt)
{
	exLevels = amnt;
}

/**
 * The switch only chooses the name printed; the look applied is looks[look] from the installed
 * list, so an index past its end lands in the catch and prints the error message.
 */
public static void changeLookAndFeel(int look)
{
	println("Changing look and feel to the ");
	switch (look)
	{
	case 1:
		print("modaf");
		break;
	case 2:
		print("win32");
		break;
	default:
		print("steel");
	}
	print(" look.");

	looks = UIManager.getInstalledLookAndFeels();
	try{
		UIManager.setLookAndFeel(looks[look].getClassName());
		// Components that already exist keep their old look unless the window's component tree is
		// updated.
		SwingUtilities.updateComponentTreeUI(debugWindow);
	}
	catch(Exception ex){
		println("The look and feel you selected is either invalid or not available on this platform.");
	}
}

public static void turnOff()
{
	// Hiding keeps the window and its text, so turnOn can show it again with content intact.
	isOff = true;
	debugWindow.setVisible(false);
}

public static void print(String str)
{
	// While off, nothing is shown or mirrored to the console.
	if (isOff)
		return;
	// Before turnOn debugBox is null, so the firstTime check skips appending.
	if (!firstTime && str != null) {
		debugBox.append(str);
	}
	// Automatically scroll to bottom
	try{
		// Moving the selection start to the start of the last line keeps the view scrolled to the
		// bottom; any exception here, including from the null debugBox before turnOn, is ignored.
		debugBox.setSelectionStart(debugBox.getLineStartOffset(debugBox.getLineCount()-1));
	}
	catch(Exception e) {}
	if (outputToConsole)
	    System.err.print(str);
	
}

public static void println(String str)
{
	// The newline goes before the text, so each message starts on a fresh line; a null str prints
	// as "null".
	print("\n" + str);
}

public static void printWarning(String msg)
{
	println("WARNING: " + msg);
}

public static void createObject(Object o)
{
	println("+++ Creating object: " + o);
}
}
