/*
 * Shows a live camera preview on a full-screen canvas, captures a snapshot into a FileAttachment
 * and offers a form to rename and send it. open() is the entry point: it remembers the calling
 * screen, shows the camera menu and starts a capture Player through startCamera, which tries
 * several locators and sizes the video to a standard 4:3 rectangle. Menus, the send form and the
 * keys all route back to handleCommand, which switches on the action code. Capturing always stops
 * the camera, and the back, discard and send paths return to parentScreen and usually call reset.
 * One canvas is kept in the static instance field and reused across openings, and settingsMenu is
 * built only once.
 */
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.ImageItem;
import javax.microedition.lcdui.Item;
import javax.microedition.lcdui.StringItem;
import javax.microedition.lcdui.TextField;
import javax.microedition.media.Manager;
import javax.microedition.media.MediaException;
import javax.microedition.media.Player;
import javax.microedition.media.control.VideoControl;

/** Captures and sends a photograph taken with the device's camera. **/
public final class CameraCanvas extends Canvas implements CommandHandler
{
	/**
	 * Code 35 is handled by the capture case of handleCommand; the '5' and FIRE keys also queue
	 * it.
	 */
	private CommandAction captureCommand = new CommandAction("Capture", Command.OK, 4, 35);
	private CommandAction settingsCommand = new CommandAction("Settings", 37);
	private CommandAction sendCommand = new CommandAction("Send", 36);
	/**
	 * Code 55 stops the camera and restores the centre-label setting; the '4' and LEFT keys run it
	 * directly.
	 */
	private CommandAction backCommand = new CommandAction("Back", Command.BACK, 2, 55);

	/**
	 * A non-null player makes startCamera resume it instead of creating a new one; restartPlayer
	 * also reads it.
	 */
	public Player player;
	private boolean savedShowCentreLabel;

	private VideoControl videoControl;
	private Page parentScreen;
	private Page sendForm;

	/**
	 * Holds the image from the last capture until it is sent, forwarded, discarded or cleared by a
	 * failed capture.
	 */
	private FileAttachment snapshot;

	/**
	 * Text field on the send form; its text becomes the file name when Send (36) runs.
	 */
	private TextField nameField;

	public static CameraCanvas instance;
	/**
	 * Clears the state of one capture and the camera menu, so the next open builds a new menu for
	 * its new parent; player and settingsMenu are kept.
	 */
	public final void reset() { snapshot = null; parentScreen = null; nameField = null; cameraMenu = null; }

	public CameraCanvas()
	{
		setFullScreenMode(true);
		setCommandListener(MXit.instance);
	}

	public final void paint(Graphics g)
	{
		// Draws the main screen, then a white frame one pixel outside the video. drawRect spans
		// width+1 pixels, so a 240-wide video at x=40 is framed from 39 to 280.
		MainCanvas.instance.paint(g);
		if (cameraMenu != null && videoControl != null)
		{
			g.setColor(0x00ffffff);
			g.drawRect(videoControl.getDisplayX() - 1, videoControl.getDisplayY() - 1, videoControl.getDisplayWidth() + 1, videoControl.getDisplayHeight() + 1);
		}
	}

	private ItemList cameraMenu;

	/** Initiates a camera player or a camera control if already created **/
	private boolean startCamera()
	{
		if (player != null) return resumePlayer();
		String[] locators = {"image", "camera", "video",
			"video?encoding=jpeg"
			, "encoding=jpeg"
			, "camera?encoding=jpeg"
			, "image?encoding=jpeg"
		};
		// j is advanced inside createPlayer, so a locator that throws still moves the loop on to
		// the next one.
		for (int j = 0; j < locators.length; )
		{ try
		{
			player = Manager.createPlayer("capture://" + locators[j++]);
			player.realize();
			videoControl = (VideoControl)player.getControl("VideoControl");
			videoControl.initDisplayMode(VideoControl.USE_DIRECT_VIDEO, this);
			int fullWidth = 0, fullHeight = 0;
			// If full-screen measuring is not supported, both sizes stay 0 and the display is
			// treated as landscape.
			try
			{
				// measure the full screen display to detect the orientation
				videoControl.setDisplayFullScreen(true);
				fullWidth = videoControl.getDisplayWidth();
				fullHeight = videoControl.getDisplayHeight();
				videoControl.setDisplayFullScreen(false);
			}
			catch (Throwable e) {}
			boolean rotated = fullHeight > fullWidth;
			int width = videoControl.getDisplayWidth();
			int height = videoControl.getDisplayHeight();
			int standardSizes[] = {120, 160, 240, 320, 480, 640};
			int longSide, shortSide, size;
			// Example for a 320x240 landscape screen: 320 is tried first, giving 320x240, which
			// fails the strict 240 < 240 test; 240 is tried next, giving 240x180, which fits.
			if (rotated) { longSide = MainCanvas.screenHeight; shortSide = MainCanvas.screenWidth; size = height; }
			else { longSide = MainCanvas.screenWidth; shortSide = MainCanvas.screenHeight; size = width; }
			boolean finished = false;
			// i persists across passes and is decremented on a match, so each pass tries the next
			// smaller standard size.
			int i = standardSizes.length - 1;
			while (!finished)
			{
				// take the next smaller standard size that fits the longer screen side
				for (; i >= 0; --i) if (standardSizes[i] <= longSide) { size = standardSizes[i--]; break; }
				if (rotated)
				{
					height = size;
					// Integer math keeps a 4:3 ratio, for example 320 / 4 * 3 = 240.
					width = size / 4 * 3;
					finished = width < shortSide;
				}
				else
				{
					width = size;
					height = size / 4 * 3;
					finished = height < shortSide;
				}
			}
			videoControl.setDisplaySize(width, height);
			// Uses the size the control reports, which may differ from the requested one.
			initSettings(videoControl.getDisplayWidth(), videoControl.getDisplayHeight());
			// Centres the video: on a 320-wide screen a 240-wide video starts at (320 - 240) >> 1
			// = 40.
			videoControl.setDisplayLocation((MainCanvas.screenWidth - width) >> 1, (MainCanvas.screenHeight - height) >> 1);
			// Paints the canvas and waits for the paint to finish before the video starts.
			repaint(); serviceRepaints();
			player.start();
			return true;
		}
		catch (Exception e) { stopCamera(); } }
		return false;
	}

	public final void showNotify()
	{
		MainCanvas.repaintScreen();
	}

	void stopCamera()
	{ try
	{
		if (player != null) { player.close(); player = null; videoControl.setVisible(false); videoControl = null; }
	}
	catch (Exception e) {} }

	/** Opens the camera canvas and initialises it **/
	public static void open()
	{
		// Taken before the display changes, so it is the screen that every exit path returns to.
		Page parent = MainCanvas.currentScreen();
		if (instance == null) instance = new CameraCanvas();
		MainCanvas.display.setCurrent(instance);
		while (!instance.isShown()) MXit.sleep(100L);
		instance.parentScreen = parent;

		// The menu is rebuilt only after reset, so it keeps the parent it was first created with.
		if (instance.cameraMenu == null)
		{
			instance.cameraMenu = new ItemList(parent, "Camera", 37);
			instance.cameraMenu.addCommand(CommandAction.selectCommand);
			instance.cameraMenu.addCommand(CommandAction.backCommand);
			instance.cameraMenu.addCommand(instance.captureCommand);
			instance.cameraMenu.addCommand(instance.backCommand);
			instance.cameraMenu.addCommand(instance.settingsCommand);
			instance.cameraMenu.setListener(instance);
		}

		// Restored from savedShowCentreLabel by the camera view back command (code 55).
		instance.savedShowCentreLabel = MXit.showCentreLabel; MXit.showCentreLabel = true;
		MainCanvas.instance.showScreen(instance.cameraMenu);
		boolean opened;
		// The camera canvas and its video are shown only when a player started.
		if (opened = instance.startCamera())
		{
			MainCanvas.showCanvas(instance);
			instance.videoControl.setVisible(true);
		}
		if (!opened) MainCanvas.showAlert("The camera control could not be opened.", parent, false);
	}

	private boolean resumePlayer()
	{
		try
		{
			repaint(); serviceRepaints();
			player.start();
		}
		catch (MediaException e) { stopCamera(); return startCamera(); }
		catch (Exception e) { stopCamera(); return false; }
		return true;
	}

	/**
	 * Stops and starts the shared player, ignoring errors; it does nothing when no camera is open.
	 */
	public static synchronized void restartPlayer()
	{ if (instance != null && instance.player != null) try
	{ instance.player.stop(); instance.player.start(); }
	catch (Exception e) {} }

	private ItemList settingsMenu;

	/** Initialises the camera settings list with size and quality options **/
	private void initSettings(int w, int h)
	{
		// Built once from the first video size; later calls keep the existing list.
		if (settingsMenu != null) return;
		String encodings = MXit.getSystemProperty("video.snapshot.encodings");
		settingsMenu = new ItemList(null, "Settings", 0, 45);
		settingsMenu.setListener(this);
		settingsMenu.addCommand(new CommandAction("Back", Command.BACK, 1, 49));
		settingsMenu.addTextItem("Image Quality");
			boolean hasPNG = false;
			// High (png) is offered only when the device lists a png encoding, and Normal whenever
			// png is missing or jpeg is also listed, so at least one quality option exists.
			if (encodings.indexOf("=png") != -1)
			{
				hasPNG = true;
				(settingsMenu.addRadioItem("   High")).value = "png";
			}
			if (!hasPNG || encodings.indexOf("=jpeg") != -1)
			{
				(settingsMenu.addRadioItem("   Normal")).value = "jpg";
			}
			// The saved quality value is kept in MXit.imageQuality and the saved size in
			// MXit.imageSize.
			MenuItem m = settingsMenu.findItemByValue(MXit.imageQuality, 0);
			// When no saved value matches, the last option is marked, which is Normal when both
			// are present.
			if (m == null) m = settingsMenu.getItemAt(settingsMenu.getItemCount() - 1); // otherwise preselect the last option
			m.setMarked(true);
		settingsMenu.addTextItem("Image Size");
			String[] sizes = MXit.splitString(encodings, ' ');
			int valid = 0; // count of valid sizes listed in encodings string
			String unit = "pixels";
			// Reads the space-separated device encodings backwards and keeps only entries that
			// carry both width and height, each at most 640. Example:
			// "encoding=jpeg&width=320&height=240" is shown as "320 x 240 pixels" and stored whole
			// as the value passed to getSnapshot.
			for (int i = sizes.length - 1; i >= 0; --i)
			{ try
			{
				String widthText = extractParam("width", sizes[i], '&');
				String heightText = extractParam("height", sizes[i], '&');
				if ("".equals(widthText) || "".equals(heightText)) continue;
				int tempW = MXit.parseIntOrDefault(widthText, 0);
				int tempH = MXit.parseIntOrDefault(heightText, 0);
				if (tempW > 640 || tempH > 640) continue;
				valid++;
				(settingsMenu.addRadioItem("   " + widthText + " x " + heightText + " " + unit)).value = sizes[i];
			}
			catch (Exception e) {} } // try
			// Fallback sizes from the display aspect: landscape 640x480, 320x240, 160x120;
			// portrait 480x640, 240x320, 120x160; square 480x480, 240x240, 120x120. With
			// skipSmallestPortrait the portrait list stops before 120x160.
			if (valid == 0)
			{
				// derive some common sizes from the preferred size
				int max = 640;
				for (int i = 0; i < 3; ++i, max /= 2)
				{
					int tempW = w > h ? max : max / 4 * 3;
					int tempH = h > w ? max : max / 4 * 3;
					if (MXit.skipSmallestPortrait && tempW == 120 && tempH == 160) break;
					(settingsMenu.addRadioItem("   " + tempW + " x " + tempH + " " + unit)).value = "encoding=jpeg&width=" + tempW + "&height=" + tempH;
				}
			}
			if ((m = settingsMenu.findItemByValue(MXit.imageSize, 0)) == null) m =
				settingsMenu.getItemAt(settingsMenu.getItemCount() - 1);
			m.setMarked(true);
		settingsMenu.relayout();
	}

	public final void handleCommand(CommandAction a)
	{ switch (a.actionCode)
	{
		// Saves the chosen quality and size, storing a null value as an empty string, then calls
		// markUnsaved.
		case 12: // save the settings
			MenuItem s = settingsMenu.findItemInGroup("Image Quality");
			if (s != null) MXit.imageQuality = s.value != null ? (String)s.value : "";
			s = settingsMenu.findItemInGroup("Image Size");
			if (s != null) MXit.imageSize = s.value != null ? (String)s.value : "";
			MainCanvas.repaintScreen();
			MXit.markUnsaved();
		return;
		case 35: // capture the image
			String error = "";
			try
			{
				byte[] image = null;
				String encoding = null;
				// The size value is used as the snapshot encoding string; png quality changes
				// "encoding=jpeg&width=320&height=240" to "encoding=png&width=320&height=240", or
				// gives "encoding=png" when no size is chosen.
				if ((s = settingsMenu.findItemInGroup("Image Size")) != null) encoding = (String)s.value;
				if ((s = settingsMenu.findItemInGroup("Image Quality")) != null && s.value != null && s.value.equals("png"))
				{
					if (encoding == null) encoding = "encoding=png";
					else encoding = MainCanvas.replaceText(encoding.toLowerCase(), "jpeg", "png");
				}
				// A security refusal leaves image null and sets the error. Any other failure
				// retries with the device default, and a failing retry goes to the outer catch.
				try { image = videoControl.getSnapshot(encoding); }
				catch (SecurityException e) { error = "Camera access denied. Please grant permission when camera access is needed.";	}
				catch (Exception e)
				{ // fall back to the default size
					image = videoControl.getSnapshot(null);
				}
				if (image != null)
				{
					snapshot = new FileAttachment(image);
					snapshot.owner = MainCanvas.instance.currentContact();
					// Dimensions come from the encoding string. A default snapshot has none, and
					// extractParam returns "" even for a null encoding, so both become 0.
					snapshot.width = MXit.parseIntOrDefault(extractParam("width", encoding, '&'), 0);
					snapshot.height = MXit.parseIntOrDefault(extractParam("height", encoding, '&'), 0);
					// fileNumber is increased on each capture, so successive images get new names.
					snapshot.fileName = "Image" + (MXit.fileNumber++) + "." + FileAttachment.extensionFor(snapshot.mimeType);
					snapshot.flags = 1025;
					showSendForm();
				}
			}
			catch (OutOfMemoryError e) { snapshot = null; error = "Not enough dynamic memory."; }
			catch (Throwable e) { snapshot = null; error = "Unable to capture image."; }
			// The camera is stopped after every capture attempt, successful or not.
			stopCamera();
			// On failure it shows the alert, or returns to the caller when there is no error text,
			// and clears the capture state; on success the send form stays on screen.
			if (snapshot == null || snapshot.data == null)
			{
				if (!error.equals("")) MainCanvas.showAlert(error, parentScreen, false);
				else MainCanvas.instance.showScreen(parentScreen);
				reset();
			} // else still in CameraCanvas where back goes to parentScreen
		return;
		case 36: // send the image
			// Copies the edited name, then runs okCommand (code 2) synchronously through the case
			// below.
			if (snapshot == null) return;
			if (nameField != null) snapshot.fileName = nameField.getString();
			handleCommand(CommandAction.okCommand);
		return;
		case 37: // show camera settings
			// The settings list takes the issuing screen as its parent, so the generic back
			// returns there.
			settingsMenu.setParent(a.screen);
			settingsMenu.addCommand(CommandAction.backCommand);
			MainCanvas.instance.showScreen(settingsMenu);
		return;
		case 49: // back from camera settings
			// Shows the camera menu again, then the canvas on top; the running player is not
			// touched.
			MainCanvas.instance.showScreen(cameraMenu);
			MainCanvas.showCanvas(this);
		return;
		case 55: // back from camera view
			stopCamera();
			MXit.showCentreLabel = savedShowCentreLabel;
			MainCanvas.instance.showScreen(parentScreen);
		return;
		case 2: // send the image to a contact
			// A fileId of -1 sends the file through sendFile. Any other id posts a forwarded note
			// to the current contact and forwards the attachment. Exceptions, including a null
			// snapshot, are swallowed.
			try { if (snapshot.fileId == -1)
			{
				try { MainCanvas.instance.sendFile(parentScreen, snapshot); }
				finally
				{ // reset only while a camera instance is registered
					if (instance != null) reset();
				}
			}
			else
			{
				MainCanvas.instance.currentContact().getMenu().addMessage(snapshot.fileName + " forwarded to " + snapshot.owner, -1);
				ImageLoader.forwardMessage(snapshot, MainCanvas.instance.currentContact());
				snapshot = null;
			} }
			catch (Exception e) {}
		return;
		case 3: // back from send image form
			// Leaves snapshot and the form's state in place.
			MainCanvas.instance.showScreen(parentScreen);
		return;
		case 5: // discard the image
			stopCamera();
			MainCanvas.instance.showScreen(parentScreen);
			reset();
	} }

	public final void keyPressed(int k)
	{
		// Back runs immediately on the calling thread, while capture is queued for the command
		// worker with this canvas as its handler.
		if (k == '4' || getGameAction(k) == Canvas.LEFT) handleCommand(backCommand);
		else if (k == '5' || getGameAction(k) == Canvas.FIRE) CommandAction.dispatch(captureCommand, this);
		else MainCanvas.instance.keyPressed(k); // the soft keys give the camera menu's commands
	}

	// static utility functions

	private static String extractParam(String key, String str, char delimiter)
	{
		try
		{
			key += '=';
			int begin;
			// Example: key "width" in "encoding=jpeg&width=320&height=240" starts after "width="
			// and ends at the next '&', giving "320". A missing key gives "", and a null string
			// also gives "" through the catch.
			if ((begin = str.indexOf(key)) == -1) return "";
			begin += key.length();
			int end = str.indexOf(delimiter, begin);
			if (end == -1) end = str.length();
			return str.substring(begin, end);
		}
		catch (Exception e) { return ""; }
	}

	private void showSendForm()
	{
		sendForm = new Page(new Form("Send image"), null, this, 3);
		sendForm.addCommand(CommandAction.discardCommand);
		// The name is cut to 32 characters, the field's limit.
		nameField = new TextField("Name: ", MXit.truncate(snapshot.fileName, 32), 32, TextField.ANY);
		sendForm.append(nameField);
		int w = snapshot.width, h = snapshot.height;
		// Decodes a preview only when the pixel count is at most four times the canvas area. On a
		// 240x320 canvas the limit is 307200, so 640x480 still decodes, and unknown 0x0 sizes
		// always decode.
		if (w * h > 4 * getWidth() * getHeight())
		{
			sendForm.append(new StringItem(null, "Not enough memory to display image."));
		}
		else
		{
			Image image = Image.createImage(snapshot.data, 0, snapshot.data.length);
			// The decoded image's real size replaces the parsed one in the size line below.
			w = image.getWidth();
			h = image.getHeight();
			ImageItem imgItem = new ImageItem(null, image, Item.LAYOUT_CENTER, null);
			imgItem.setPreferredSize(MainCanvas.screenWidth, MainCanvas.screenHeight);
			sendForm.append(imgItem);
		}
		sendForm.append(new StringItem("Image size: ", w + "x" + h + " - " + snapshot.size() + " bytes"));
		sendForm.addCommand(sendCommand);
		MainCanvas.instance.showScreen(sendForm);
	}

} // CameraCanvas
