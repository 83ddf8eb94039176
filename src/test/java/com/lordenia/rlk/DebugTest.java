/*
 * Exercises the static Debug console end to end. It finds the console's frame, command field and
 * output area once, then types commands into the field, clicks buttons in its error dialog and
 * right-click menus, and checks the text that appears. The shared fields are filled by open before
 * any test runs and every test reuses them, so most tests type "cls" first to compare against an
 * empty area. Typing and clicking run on the Swing event thread through invokeAndWait, so each
 * returns only after the console has handled it. The exit test reruns this class's main in
 * separate processes, since quitting would end the test run itself.
 */
package com.lordenia.rlk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.awt.Component;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.Frame;
import java.awt.Window;
import java.awt.event.InputEvent;
import java.awt.event.MouseEvent;
import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.util.Arrays;
import java.util.concurrent.TimeUnit;
import java.util.function.Predicate;

import javax.swing.AbstractButton;
import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JPopupMenu;
import javax.swing.JTextArea;
import javax.swing.JTextField;
import javax.swing.MenuSelectionManager;
import javax.swing.SwingUtilities;
import javax.swing.UIManager;
import javax.swing.text.JTextComponent;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * Drives the console as a program and its user do. Debug is all static, so every test
 * shares the one console and leaves it usable for the others, in any order.
 */
public class DebugTest
{
	/**
	 * Found by title among all Frames; if none matches it stays null and the find calls in open
	 * throw a NullPointerException.
	 */
	private static JFrame frame;
	private static JTextField commandLine;
	private static JTextArea output;
	/**
	 * Captured right after the first turnOn, before any test can clear the area.
	 */
	private static String opening;
	/**
	 * Set by the "ping" handler; a test resets it to false before typing so that true proves that
	 * typing triggered it.
	 */
	private static boolean pinged;

	@BeforeClass
	public static void open() throws Exception
	{
		Debug.turnOn();
		// Registered once here, so help lists it and a test can type it.
		Debug.addCommand(ev -> pinged = true, "ping", "Answers the test.");
		for (Frame f : Frame.getFrames())
			if (f.getTitle().equals("Debug Window"))
				frame = (JFrame)f;
		// Takes the first text field, and below the first text area, in the depth-first order of
		// find.
		commandLine = (JTextField)find(frame, c -> c instanceof JTextField);
		output = (JTextArea)find(frame, c -> c instanceof JTextArea);
		opening = output.getText();
	}

	/** The program's side of job 11: run in a child JVM, it ends the program the way args[0] names. */
	public static void main(String[] args) throws Exception
	{
		// Builds the same console as the tests, so the child process has a command line and an
		// error dialog to act on.
		open();
		if (args[0].equals("quit"))
			type("quit");
		else {
			Debug.printException(new Exception("stop"));
			// Any other word is taken as the label of a button in the dialog raised by the
			// exception just printed.
			click(dialog(), args[0]);
		}
	}

	/**
	 * Each child is tested before its own children are searched, so the first match in depth-first
	 * order wins; returns null when nothing matches.
	 */
	private static Component find(Container parent, Predicate<Component> wanted)
	{
		for (Component c : parent.getComponents()) {
			Component found = wanted.test(c) ? c : c instanceof Container ? find((Container)c, wanted) : null;
			if (found != null)
				return found;
		}
		return null;
	}

	private static void type(String command) throws Exception
	{
		// invokeAndWait blocks until the command has run on the event thread, so the next
		// assertion sees its output.
		SwingUtilities.invokeAndWait(() -> {
			commandLine.setText(command);
			commandLine.postActionEvent();
		});
	}

	private static JDialog dialog()
	{
		// Only a visible dialog counts, so one already closed is not found again; returns null
		// when none is open.
		for (Window w : Window.getWindows())
			if (w.isVisible() && w instanceof JDialog && ((JDialog)w).getTitle().equals("Program Error"))
				return (JDialog)w;
		return null;
	}

	private static void click(Container parent, String label) throws Exception
	{
		SwingUtilities.invokeAndWait(() -> ((AbstractButton)find(parent,
			c -> c instanceof AbstractButton && ((AbstractButton)c).getText().equals(label))).doClick());
	}

	private static void rightClick(JTextComponent box, String item) throws Exception
	{
		// A synthetic button-3 press flagged as a popup trigger makes the component show its
		// context menu; the open menu is then read as the first element of the menu selection
		// path.
		SwingUtilities.invokeAndWait(() -> box.dispatchEvent(new MouseEvent(box, MouseEvent.MOUSE_PRESSED,
			0, InputEvent.BUTTON3_DOWN_MASK, 5, 5, 1, true, MouseEvent.BUTTON3)));
		click((JPopupMenu)MenuSelectionManager.defaultManager().getSelectedPath()[0], item);
	}

	private static int occurrences(String text, String part)
	{
		// part is a regular expression; the limit of -1 keeps trailing empty pieces, so n matches
		// always give n+1 pieces, e.g. "a@b@" split on "@" gives 3 pieces, hence 2.
		return text.split(part, -1).length - 1;
	}

	@Test
	public void turnOnOpensTheWindowOnceAndShowsItAgain() throws Exception
	{
		assertEquals("\n****** RLK DEBUGGING TOOLS ******\nType \"help\" for a list of valid commands.", opening);
		assertEquals(new Dimension(500, 600), frame.getSize());
		type("cls");
		// Hides the frame by hand; a second turnOn must show it again without adding text, so the
		// area stays empty after cls.
		frame.setVisible(false);
		Debug.turnOn();
		assertTrue(frame.isVisible());
		assertEquals("", output.getText());
	}

	@Test
	public void printsGoToTheWindowAndToStandardError() throws Exception
	{
		type("cls");
		PrintStream err = System.err;
		ByteArrayOutputStream copy = new ByteArrayOutputStream();
		// Sends System.err into a buffer so the copy made by outputToConsole can be compared; the
		// finally block restores both for later tests.
		System.setErr(new PrintStream(copy, true));
		Debug.outputToConsole = true;
		try{
			Debug.print("a");
			Debug.println("b");
			Debug.printWarning("c");
			Debug.createObject("d");
		}
		finally{
			Debug.outputToConsole = false;
			System.setErr(err);
		}
		// Each entry after the first begins with a line break rather than ending with one, so
		// print("a") then println("b") gives "a\nb".
		String expected = "a\nb\nWARNING: c\n+++ Creating object: d";
		assertEquals(expected, output.getText());
		assertEquals(expected, copy.toString());
	}

	@Test
	public void addedCommandRunsWhenTypedAndUnknownOnesAreRefused() throws Exception
	{
		pinged = false;
		type("ping");
		assertTrue(pinged);
		type("pong");
		// A typed command is echoed on its own line before the reply.
		assertTrue(output.getText().endsWith("\npong\nInvalid command given."));
	}

	@Test
	public void helpListsEveryCommandAndSetLevelsTakesANumber() throws Exception
	{
		type("cls");
		type("help");
		for (String line : new String[] {"quit - ", "turnOff - ", "help - ", "toggle word wrap - ", "cls - ",
			"ping - Answers the test.", "print ex [x] - ", "set levels [x] - ", "set ui = [x] - "})
			assertTrue(line, output.getText().contains("\n    " + line));
		type("set levels 2");
		type("set levels zz");
		// Restores the unlimited frame count that later exception tests rely on.
		Debug.setLevels(-1);
		assertTrue(output.getText().endsWith("\nLevels set to 2\nset levels zz\nInvalid level given."));
	}

	@Test
	public void clsEmptiesAndToggleWordWrapSwitches() throws Exception
	{
		Debug.println("some text");
		type("cls");
		assertEquals("", output.getText());
		boolean wrap = output.getLineWrap();
		type("toggle word wrap");
		assertEquals(!wrap, output.getLineWrap());
	}

	@Test
	public void printExceptionReportsKeepsAndAsksWhatToDo() throws Exception
	{
		type("cls");
		Debug.setLevels(-1);
		// Read first, so the check below proves exactly one exception was kept.
		int kept = Debug.exCount();
		Exception ex = new IllegalStateException("bad state");
		Debug.printException(ex);
		String text = output.getText();
		assertTrue(text.startsWith("\n###!!! EXCEPTION: java.lang.IllegalStateException -> bad state\n"
			+ "    @com.lordenia.rlk.DebugTest.printExceptionReportsKeepsAndAsksWhatToDo line "));
		// With levels at -1, each stack frame gives one indented "@" line.
		assertEquals(ex.getStackTrace().length, occurrences(text, "\n    @"));
		assertEquals(kept + 1, Debug.exCount());
		// Held before clicking, because dialog() returns null once the dialog is hidden.
		JDialog shown = dialog();
		click(dialog(), "Continue");
		assertFalse(shown.isVisible());
	}

	@Test
	public void printExReprintsKeptExceptionsAndRefusesOthers() throws Exception
	{
		Debug.printException(new IllegalArgumentException("kept"), "kept");
		click(dialog(), "Continue");
		type("cls");
		// The first index names the newest kept exception, exCount() is one past the end, and "zz"
		// is not a number, which gives the two refusals counted below.
		type("print ex " + (Debug.exCount() - 1) + " zz " + Debug.exCount());
		String text = output.getText();
		assertTrue(text.contains("\n###!!! EXCEPTION: java.lang.IllegalArgumentException -> kept\n"));
		assertEquals(2, occurrences(text, "\nInvalid exception index given."));
	}

	@Test
	public void levelsLimitTheFramesShown() throws Exception
	{
		Exception ex = new Exception("deep");
		// Three frames make the limit visible: 2 lines printed, then 3 on reprint.
		ex.setStackTrace(Arrays.copyOf(ex.getStackTrace(), 3));
		type("cls");
		Debug.setLevels(2);
		Debug.printException(ex);
		click(dialog(), "Continue");
		assertEquals(2, occurrences(output.getText(), "\n    @"));
		type("cls");
		Debug.setLevels(-1);
		Debug.reprintException(Debug.exCount() - 1);
		assertEquals(3, occurrences(output.getText(), "\n    @"));
	}

	@Test
	public void setUiAppliesAnInstalledLookAndFeelToTheConsole() throws Exception
	{
		UIManager.LookAndFeelInfo[] looks = UIManager.getInstalledLookAndFeels();
		int other = 0;
		// Picks the first installed look and feel other than the current one.
		while (looks[other].getClassName().equals(UIManager.getLookAndFeel().getClass().getName()))
			other++;
		type("set ui = " + other);
		assertEquals(looks[other].getClassName(), UIManager.getLookAndFeel().getClass().getName());
		// Proves the console's components were updated to the new look and feel's UI delegates.
		assertEquals(UIManager.getUI(commandLine).getClass(), commandLine.getUI().getClass());
		type("cls");
		type("set ui = 99");
		assertEquals("\nset ui = 99\nChanging look and feel to the steel look."
			+ "\nThe look and feel you selected is either invalid or not available on this platform.", output.getText());
	}

	@Test
	public void turnOffHidesAndSilencesTheConsoleUntilTurnOn() throws Exception
	{
		type("cls");
		type("turnOff");
		Debug.println("x");
		// Both are captured before turnOn, so the checks describe the state while the console was
		// off.
		boolean hidden = !frame.isVisible();
		String whileOff = output.getText();
		Debug.turnOn();
		Debug.println("y");
		assertTrue(hidden);
		assertEquals("\nturnOff", whileOff);
		assertTrue(frame.isVisible());
		assertEquals("\nturnOff\ny", output.getText());
	}

	@Test
	public void quitEndAndBreakExitTheProgram() throws Exception
	{
		for (String way : new String[] {"quit", "End", "Break"}) {
			Process child = new ProcessBuilder(System.getProperty("java.home") + "/bin/java", "-cp",
				System.getProperty("java.class.path"), DebugTest.class.getName(), way).inheritIO().start();
			boolean ended = child.waitFor(60, TimeUnit.SECONDS);
			// Kills a child still running after the timeout, so it cannot outlive the test.
			child.destroyForcibly();
			assertTrue(way, ended);
			assertEquals(way, 0, child.exitValue());
		}
	}

	@Test
	public void rightClickMenuCopiesCutsAndPastes() throws Exception
	{
		type("cls");
		Debug.print("copied");
		rightClick(output, "Select All");
		rightClick(output, "Copy");
		// Runs on the event thread, so the pasted text is compared against an empty field.
		SwingUtilities.invokeAndWait(() -> commandLine.setText(""));
		rightClick(commandLine, "Paste");
		assertEquals("copied", commandLine.getText());
		rightClick(commandLine, "Select All");
		rightClick(commandLine, "Cut");
		assertEquals("", commandLine.getText());
	}
}
