import com.lordenia.rlk.Debug;

/**
 * A calling program's part: opens the console, adds a command, prints to it and reports
 * one caught exception. The console stays open for typed commands; "quit" ends it.
 */
public class DebugExample
{
	public static void main(String[] args)
	{
		// Copies every print to standard error as well as the window.
		Debug.outputToConsole = true;
		Debug.turnOn();
		Debug.addCommand(ev -> Debug.println("Hello from the example."), "hello", "Prints a greeting.");
		Debug.println("The example has started.");
		Debug.printWarning("This is only an example.");
		Debug.createObject(new StringBuilder("example object"));
		try{
			// Always fails, giving an exception to report.
			Integer.parseInt("not a number");
		}
		catch(NumberFormatException ex){
			Debug.printException(ex);
		}
	}
}
