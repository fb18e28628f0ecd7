import java.util.Hashtable;

/** Options kept by name, each a byte, saved with the settings **/
public final class Options
{
	public static Hashtable byteOptions = new Hashtable();
}
