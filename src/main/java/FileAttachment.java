import java.util.Hashtable;

import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.ImageItem;
import javax.microedition.lcdui.Item;

public final class FileAttachment
{
	// downloads of this file are read in blocks with progress updates
	public boolean cached;
	
	// unique file identifier 
	public long fileId;
	// file size used when the bytes are not loaded
	public int fileLength;
	// file's bytes
	public byte[] data;
	
	/**
	 * caption starts as "" because open() calls caption.equals without a null check.
	 */
	public String fileName, mimeType, caption = "";
	public long timestamp;
	public int flags, width, height;
	
	// contact that this file is associated with
	public Contact owner;
	public Object context;
	
	// list of known file types
	private static final Object[][] signatureTable =
	{
		{ new byte[]  { (byte) 0x89, 0x50, 0x4E, 0x47, 0x0D, 0x0A, 0x1A, 0x0A }, "image/png",   "png" },
		{ new byte[]  { (byte) 0xFF, (byte) 0xD8 },                              "image/jpeg",  "jpg" },
		{ new byte[]  { (byte) 0xFF, (byte) 0xD8 },                              "image/jpeg",  "jpeg" },
		{ new byte[]  { 0x4D, 0x58, 0x4D },                                      "application/mxit-msgs", "mxm" },
		{ new byte[]  { 0x4D, 0x54, 0x68, 0x64 },                                "audio/midi",  "mid" },
		{ new byte[]  { 0x52, 0x49, 0x46, 0x46 },                                "audio/wav",   "wav" },
		{ new byte[]  { (byte) 0xFF, (byte) 0xF1 }, new byte[] { (byte) 0xFF, (byte) 0xF9 }, "audio/aac",   "aac" },
		{ new byte[]  { (byte) 0xFF },                                           "audio/mp3",   "mp3" },
		{ new byte[]  { 0x23, 0x21, 0x41, 0x4D, 0x52, 0x0A },                    "audio/amr",   "amr" },
		{ new byte[]  { 0x23, 0x21, 0x41, 0x4D, 0x52, 0x2D, 0x57, 0x42 },        "audio/amr-wb", "awb" },
		{ new byte[]  {  0,  0,  0 },                                            "audio/mp4",   "mp4" },
        { new byte[]  { 0x2E, 0x73, 0x6E, 0x64 },								  "audio/au",   "au" }
	};

	
	public FileAttachment(byte[] data)
	{
		fileId = -1;
		cached = true;
		detectMimeType(data);
	}
	
	public FileAttachment()
	{
	}

	/**
	 * fileName must be set before detection, because the type is taken from its extension.
	 */
	public FileAttachment(byte[] data, String name)
	{
		fileName = name;
		detectMimeType(data);
	}
	
	/**
	 * Stores the file's bytes and detects the MIME type from the file name.
	 * 
	 * @param data file's bytes
	 */
	public final void detectMimeType(byte[] data)
	{
		// store bytes
		this.data = data;
        
		String type = "application/octet-stream";
		
		if (data != null)
		{
			// see if we can find a known file signature
			for (int i = 0; i < signatureTable.length; i++)
			{
				Object[] row = signatureTable[i];
				
				// Every column but the last two is a signature, so the aac row tests two prefixes.
				for (int s = 0; s < row.length - 2; s++)
				{
					byte[] sig = (byte[])row[s];
					
					// Data shorter than the signature cannot match, and this check keeps the byte
					// comparison inside the array.
					if (data.length >= sig.length)
					{
						int b = 0;
						while (b < sig.length && data[b] == sig[b])
							b++;
						
						// found a match in the signatures list? The first matching row gives the type.
						if (b == sig.length && type.equals("application/octet-stream"))
						{
							type = (String) row[row.length - 2];
						}
					}
				}
			}
			
			// base the MIME type on the extension if one was provided
			// The extension, compared in lower case, overrides the signature. The last matching
			// row wins, and "jpg" and "jpeg" both give "image/jpeg".
			if (fileName != null)
			{
				String[] n = MXit.splitString(fileName.toLowerCase(), '.');
				if (n.length > 1)
				{
					// lookup extension in list of MIME types
					for (int i = 0; i < signatureTable.length; i++)
					{
						Object[] row = signatureTable[i];
						
						String ext = (String)row[row.length - 1];
						// Only the text after the final dot counts, so "a.tar.mp3" gives "mp3".
						if (ext.equals(n[n.length - 1]))
							type = (String)row[row.length - 2];
					}
				}
			}
		}
		
		// Replace the stored type when none is set, or when detection found a known type that
		// differs. An octet-stream result never overwrites an existing type: a file named
		// "clip.bin" keeps "audio/aac".
		if (mimeType == null || mimeType.equals("") || (!mimeType.equals(type) && !type.equals("application/octet-stream")))
		{
			// don't apply the calculated type if it's unknown and we already have a mime type set
			mimeType = type;
		}
	}
	
	/**
	 * Returns the file size for cached and uncached files.
	 * @return file size as integer
	 */
	public final int size()
	{
		return (data != null) ? data.length : fileLength;
	}
	
	/**
	 * Opens the file depending on its type.
	 * 
	 * @param backref
	 *            page to return to
	 * @return returns text description of error if it occurs
	 */
	public final String open(Page backref)
	{
		String error = "Unable to open file.";
		try
		{
			String errExt = "This type of file cannot be opened in MXit. You can still save it to the Gallery or save it to your handset, if your handset supports 'File access'";

			switch (kind())
			{
				case 1:
					// show the chat file
					ChatHistoryView view = new ChatHistoryView(backref, fileName, 47);
					view.clearItems();
					if (!caption.equals(""))
						view.addMessage(caption, 0);
					ChatMessage.deserialize(data, view);
					view.relayout();
					MainCanvas.instance.showScreen(view);

					error = null;

					break;

				case 3:
					// show the image
					try
					{
						Image img = Image.createImage(data, 0, data.length);
						ImageItem imgItem = new ImageItem(null, img,
								Item.LAYOUT_CENTER, null);
						Form imgForm = new Form(fileName);
						imgForm.append(imgItem);
						MainCanvas.instance.showScreen(new Page(imgForm, backref,
								null, 13));

						error = null;
						break;
					}
					catch (OutOfMemoryError oome)
					{
						error = "Not enough memory to display image.";
					}
					catch (Throwable e)
					{
						error = "The image could not be opened.";
					}
					break;

				case 4:

					error = null;

					// Playback failure is the only path that sets an error here.
					if (!MXit.playSource(this))
					{
						error = errExt;
					}
					break;

				default:
					// unknown type
					error = errExt;
			}
		}
		catch (Throwable e)
		{
			// keep the default error text
		}
		
		return error;
	}
	
	public final int kind()
	{
		int result;
		
		// mimeType must be set here. A null throws, and open() then returns its default error
		// text.
		if (mimeType.startsWith("image/"))
			result = 3;
		else if (mimeType.startsWith("audio"))
			result = 4;
		else if (mimeType.equals("application/mxit-msgs"))
			result = 1;
		else
			result = 0;
		
		return result;
	}
	
	/**
	 * Returns a copy of this object.
	 * 
	 * @return cloned file attachment object
	 */
	public final FileAttachment copy()
	{
		// The constructor detects the type before fileName is copied, so the type is copied
		// after it; fileId is -1 until it is overwritten, and cached is set to true.
		FileAttachment copy = new FileAttachment(this.data);
		
		copy.fileId = fileId;
		copy.owner = owner;
		copy.fileLength = fileLength;
		copy.fileName = fileName;
		copy.mimeType = mimeType;
		copy.timestamp = timestamp;
		copy.caption = caption;
		copy.flags = flags;
		
		return copy;
	}
	
	private static Hashtable registry = new Hashtable();
	
	public static void register(FileAttachment f, long id)
	{
		// Keys are boxed ids, and registering an id again replaces the earlier file.
		registry.put(new Long(id), f);
	}
	
	public static void unregister(long id)
	{
		registry.remove(new Long(id));
	}
	
	public static final FileAttachment lookup(long id)
	{
		return (FileAttachment)registry.get(new Long(id));
	}
	
	/**
	 * Return the 1-based index of the extension group the file name's
	 * extension belongs to.
	 * 
	 * @param filename filename with extension to search
	 * @return index of the extension group, or 0 if not found
	 */
	public static final int findExtensionIndex(String filename)
	{
		int extIndex = 0;
		
		// Groups are numbered from 1 in this order. Matching is by substring on the text after the
		// first dot, so "song.mp3" gives 4 and "photo.JPG" gives 3.
		String[] masks = MXit.splitString("mxm,,png;jpg;jpeg;bmp;gif,mid;wav;mp3;amr;awb;aac;wma;mmf;mp4;m4a;dcf,au,".toLowerCase(), ',');
		
		String[] l = MXit.splitString(filename.toLowerCase(), '.');
		if (l.length > 1)
		{
			for (int i = 0; i < masks.length; i++)
			{
				if (masks[i].indexOf(l[1]) >= 0)
				{
					extIndex = i + 1;
					break;
				}
			}
		}
		
		return extIndex;
	}
	
	/**
	 * Return file extension for MIME type.
	 * 
	 * @param mime MIME type to search
	 * @return detected file extension, or "" it not found
	 */
	public static final String extensionFor(String mime)
	{
		for (int i = 0; i < signatureTable.length; i++)
		{
			Object[] row = signatureTable[i];
			
			// The first row with the type wins, so "image/jpeg" gives "jpg".
			if (signatureTable[i][row.length - 2].equals(mime))
			{
				return (String)signatureTable[i][row.length - 1];
			}
		}
		
		return "";
	}
}
