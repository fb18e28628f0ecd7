/*
 * Commands that carry a numeric action code, a shared set of ready-made instances and a single
 * queue that one worker thread serves. dispatch stores the handler on the command and enqueues it;
 * run blocks until the queue has an entry, removes the oldest first and calls its handler outside
 * the lock. Handlers therefore run one at a time in queue order, and run stops after handling
 * action code 1. initCommands creates the remaining shared commands, some only when
 * MXit.fileApiAvailable is set.
 */
import java.util.Vector;

import javax.microedition.lcdui.Command;

/** A command carrying an action code; queued commands are served to their handlers by a worker thread **/
public final class CommandAction extends Command implements Runnable
{
	/**
	 * Action code 1: once its handler returns, the worker loop ends.
	 */
	public static CommandAction exitCommand = new CommandAction("Exit", Command.EXIT, 1, 1);
	public static CommandAction backCommand = new CommandAction("Back", Command.BACK, 2, 0);
	public static CommandAction okCommand   = new CommandAction("OK", Command.OK, 3, 2);
	static { new CommandAction("Cancel", Command.CANCEL, 2, 3); }
	public static CommandAction acceptCommand = new CommandAction("Accept", Command.OK, 3, 4);
	public static CommandAction discardCommand = new CommandAction("Discard", Command.CANCEL, 2, 5);
	public static CommandAction helpCommand = new CommandAction("Help", Command.HELP, 3, 6);
	public static CommandAction openCommand = new CommandAction(7);
	public static CommandAction selectCommand = new CommandAction("Select", Command.OK, 3, 8);
	public static CommandAction writeCommand = new CommandAction("Write", Command.OK, 4, 9);
	/**
	 * Shares code 4 with acceptCommand, so handlers cannot tell the two apart by code alone.
	 */
	public static CommandAction nextCommand = new CommandAction("Next", Command.OK, 2, 4);
	public static CommandAction cameraCommand = new CommandAction("Camera", 10);
	public static CommandAction sendCommand = new CommandAction("Send", Command.OK, 1, 11);
	public static CommandAction choiceCommand = new CommandAction(12);
	public static CommandAction chatCommand = new CommandAction("Chat", Command.BACK, 1, 13);
	public static CommandAction groupCommand = new CommandAction("Group", Command.BACK, 1, 14);
	public static CommandAction menuCommand = new CommandAction("Menu", Command.OK, 3, 15);
	public static CommandAction optionsCommand = new CommandAction("Options", Command.OK, 3, 23);
	public static CommandAction rejectCommand = new CommandAction("Reject", 24);
	public static CommandAction registerCommand = new CommandAction("Register", Command.OK, 4, 26);
	public static CommandAction loginCommand = new CommandAction("Login", Command.OK, 3, 52);
	public static CommandAction changeCountryCommand = new CommandAction("Change country", Command.OK, 3, 102);
	/**
	 * Replaced with a fresh instance in initCommands when the file API is available.
	 */
	public static CommandAction sendImageCommand = new CommandAction("Send", Command.OK, 4, 151);
	public static CommandAction blankCommand3, blankCommand4, blankCommand5;
	public static CommandAction unregisterCommand, autoLoginOnCommand, autoLoginOffCommand, mxitLoginCommand, logoutCommand;
	public static CommandAction mxitRegisterCommand, emoticonsCommand, saveMsgsCommand, addCommand;
	public static CommandAction selectFileCommand, sendFileCommand, sendAltCommand, saveCommand;

	/**
	 * Stored as a short, so codes above 32767 would wrap; every code shown fits.
	 */
	public short actionCode;
	public MenuItem item;
	/**
	 * Set by dispatch and called by run. Because the commands are shared static objects, a later
	 * dispatch of the same command replaces the handler.
	 */
	public CommandHandler handler;
	public int position = -1;
	public Page screen;
	public Object payload;

	/**
	 * The fields assigned here stay null until this runs; the file commands stay null when
	 * MXit.fileApiAvailable is false.
	 */
	static void initCommands()
	{
		autoLoginOnCommand = new CommandAction("Auto login on", 147);
		autoLoginOffCommand = new CommandAction("Auto login off", 148);
		mxitRegisterCommand = new CommandAction("Register", Command.OK, 2, 143);
		unregisterCommand = new CommandAction("Unregister", Command.OK, 2, 22);
		mxitLoginCommand = new CommandAction("Login", Command.OK, 3, 149);
		logoutCommand = new CommandAction("Logout", Command.OK, 3, 150);
		emoticonsCommand = new CommandAction("MXit emoticons", Command.OK, 2, 28);
		blankCommand3 = new CommandAction(40);
		saveMsgsCommand = new CommandAction("Save msgs", 46);
		blankCommand4 = new CommandAction(44);
		if (MXit.fileApiAvailable)
		{
			sendFileCommand = new CommandAction("Send file", 47);
			selectFileCommand = new CommandAction("Select", Command.OK, 3, 48);
			blankCommand5 = new CommandAction(45);
			sendImageCommand = new CommandAction("Send", Command.OK, 4, 151);
			saveCommand = new CommandAction("Save", Command.OK, 4, 50);
		}
		if (MXit.fileApiAvailable)
		{
			sendAltCommand = new CommandAction("Send", Command.OK, 3, 51);
		}
		addCommand = new CommandAction("Add", Command.OK, 1, 99);
	}

	public CommandAction(int actionCode)
	{
		super("", Command.SCREEN, 2);
		this.actionCode = (short)actionCode;
	}

	public CommandAction(String label, int type, int priority, int actionCode)
	{
		super(label, type, priority);
		this.actionCode = (short)actionCode;
	}

	public CommandAction(String label, int actionCode)
	{
		// Defaults to SCREEN type with priority 4.
		this(label, Command.SCREEN, 4, actionCode);
	}

	/**
	 * Guarded by its own monitor. enqueue appends and calls notifyAll to wake the waiting worker.
	 * A command enqueued without a handler fails inside run, and the failure is swallowed, so the
	 * command is dropped.
	 */
	private static Vector queue = new Vector(4);

	/** Queues the given command for later execution and pass it the given handler **/
	public static void dispatch(CommandAction c, CommandHandler h) { c.handler = h; enqueue(c); }
	/** Queues the given command for later execution **/
	public static void enqueue(CommandAction c) { synchronized(queue) { queue.addElement(c); queue.notifyAll(); } }

	/** Enqueues an exitCommand to turn off the application **/
	public static void exit() { enqueue(exitCommand); }

	public static Thread worker;
	/** Method run in a separate Thread to serve queued Commands **/
	public final void run()
	{
		for (;;) { try
		{
			CommandAction c;
			synchronized(queue)
			{
				while (queue.size() == 0) queue.wait();
				c = (CommandAction)queue.firstElement();
				queue.removeElementAt(0);
			}
			// Called outside the lock, so a handler can enqueue further commands without blocking
			// the producers.
			c.handler.handleCommand(c);
			if (c.actionCode == 1) break;
		}
		catch (Throwable e) {} } // worker.run()
	}

}
