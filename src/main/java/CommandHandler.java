/** Serves the commands that a page or the worker thread hands on **/
public interface CommandHandler
{
	void handleCommand(CommandAction c);
}
