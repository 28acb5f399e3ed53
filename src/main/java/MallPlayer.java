import java.applet.Applet;
import java.applet.AudioClip;
import java.awt.Color;
import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Image;
import java.awt.MediaTracker;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.Toolkit;
import java.awt.event.InputEvent;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.awt.event.MouseMotionListener;
import java.awt.image.ImageObserver;
import java.awt.image.MemoryImageSource;
import java.awt.image.PixelGrabber;
import java.io.DataInputStream;
import java.io.InputStream;
import java.io.PrintWriter;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLEncoder;
import java.util.Date;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.NoSuchElementException;
import java.util.StringTokenizer;
import java.util.TimeZone;

public class MallPlayer extends Applet
    implements Runnable, MouseListener, MouseMotionListener
{
    // * Progress bar
    private Rectangle progressRect;
    /**
     * progressBar paints the loading bar during the loading phase, but only when the progressbar
     * parameter is ON; init builds it from the rectangle and the four colors below, each read from
     * the progressbaroption table or given a default.
     */
    private ProgressPainter progressBar;
    private boolean showProgress;
    private int progressX;
    private int progressY;
    private int progressWidth;
    private int progressHeight;
    private Color fontColor;
    private Color bgColor;
    private Color barColor;
    private Color borderColor;
    private String progressText;

    /**
     * Set by init when the first frame reports -1 for both width and height; paint then prints an
     * error line with that frame's file name.
     */
    private boolean imageError;
    /**
     * Becomes true once run sees every bannerTracker image finished and has drawn the bar images
     * with drawBackground, so that step happens a single time.
     */
    private boolean allLoaded;
    /**
     * True until run sees every frame image complete; paint picks the loading view while it is
     * set, and run skips its unload, zoom and playback branches until it clears.
     */
    private boolean loadingThumbs = true;
    /**
     * When ready is false, drawFrame and updateSlice treat every frame as the plain effect, so
     * manual seeks, zooming and the loading phase show frames at once without transitions.
     */
    private boolean ready;
    /**
     * Handshake between paint and run: drawFrame sets playing when the current transition has
     * finished; run then waits the frame's delay, moves the player on and clears playing so the
     * next frame's transition can run.
     */
    private boolean playing;
    private boolean hasControls;
    private boolean hasZoomButton;
    /**
     * Each flag array parallels a tile array: a flag is set when a load*Tile method requests that
     * tile and cleared by the matching clear method. Drawing also checks the tracker, so a set
     * flag alone does not mean the image has arrived.
     */
    private boolean[] loaded2x2;
    private boolean[] loaded4x4;
    private boolean[] loaded8x8;
    private boolean[] loaded16x16;

    /**
     * The icon codes are only compared with one another to choose which button image drawOverlay
     * draws.
     */
    private final int iconCodeA = 2010;
    private final int iconCodeB = 2020;
    private final int iconCodePause = 2030;
    private final int iconCodePausePressed = 2040;
    /**
     * pauseIconCode switches to the pressed image in pause() and back to the normal image in
     * resumeIcon, which mouseReleased calls.
     */
    private int pauseIconCode = iconCodePause;
    private final int iconCodeNormalSpeed = 2050;
    private final int iconCodeSpeedUp = 2060;
    private final int iconCodeSpeedDown = 2070;
    private int speedIconCode = iconCodeNormalSpeed;
    private final int iconCodeAudioOff = 2080;
    private final int iconCodeAudioOn = 2090;
    private int audioIconCode = iconCodeAudioOn;

    /**
     * zoomFactor is the magnification of the zoomed view: zoomLevelNone means normal playback,
     * zoomLevelOne means zoom mode with the whole frame shown, and each higher level doubles the
     * scale up to 32.
     */
    private final int zoomLevelNone = 0;
    private final int zoomLevelOne = 1;
    private final int zoomLevelTwo = 2;
    private final int zoomLevelFour = 4;
    private final int zoomLevelEight = 8;
    private final int zoomLevelSixteen = 16;
    private final int zoomLevelThirtyTwo = 32;
    /**
     * zoomFactor is used as a divisor in zoomAt, zoomOutAt and clampPan, so those are reached only
     * while it is not zoomLevelNone.
     */
    private int zoomFactor = zoomLevelNone;
    /**
     * zoomStep is the deepest zoom allowed, mapped in init from the zoom_step parameter: 0 gives
     * 1, 1 gives 2 and so on up to 5 giving 32; drawCursorBox hides the zoom box once the view
     * reaches it.
     */
    private int zoomStep = zoomLevelSixteen;
    /**
     * Holds the effect configured for the first frame while init forces that frame to the plain
     * effect; run writes it back into effectTypes when loading ends.
     */
    private int firstEffectCode;

    /**
     * These codes are the values expected in the third field of each each_effectN parameter;
     * drawFrame and updateSlice switch on them, and any other number is drawn like
     * effectCodePlain.
     */
    private final int effectCodePlain = 3000;
    private final int effectCodeCentreReveal = 3010;
    private final int effectCodeBlinds = 3020;
    private final int effectCodeWipeFromLeft = 3030;
    private final int effectCodeWipeFromRight = 3040;
    private final int effectCodeSlideFromLeft = 3050;
    private final int effectCodeSlideFromRight = 3060;
    private final int effectCodeGrow = 3070;
    private final int effectCodeShrink = 3080;
    private final int effectCodeFade = 3090;

    /**
     * Each grid has columns times rows tiles, and the tile file names carry the grid as __2by2__
     * to __16by16__ followed by the tile index, counted row by row from the top left.
     */
    private final int gridColumnsTwo = 2;
    private final int gridRowsTwo = 2;
    private final int count2x2 = 4;
    private final int gridColumns4 = 4;
    private final int gridRows4 = 4;
    private final int count4x4 = 16;
    private final int gridColumns8 = 8;
    private final int gridRows8 = 8;
    private final int count8x8 = 64;
    private final int gridColumns16 = 16;
    private final int gridRows16 = 16;
    private final int count16x16 = 256;
    private final int thumbCount = 10;

    /**
     * blinkOn mirrors the ticker's isOn result on each statusIndex call and picks between the play
     * and pause bar images.
     */
    private boolean blinkOn = true;
    private final int statusPlay = 4010;
    private final int statusPause = 4020;
    private final int statusTextId = 4030;
    private int currentStatus;
    /**
     * ticker is started in start when not yet alive and stopped in destroy; only its isAlive and
     * isOn results are read here.
     */
    private BlinkerThread ticker = new BlinkerThread(5000, 5000);
    /**
     * A non-empty statusMessage replaces the bar images with text in drawStatusIcon; mouseExited
     * and the end of loading set it back to "" so the images return.
     */
    private String statusMessage = "";

    /**
     * dragDx and dragDy hold the last drag movement, already scaled by the zoom in zoomed views,
     * and are added to panPos or used to choose a seek direction.
     */
    private int dragDx;
    private int dragDy;
    /**
     * zoomIndex is the raw zoom_step number from 0 to 5; zoomAt, updateZoomLinks and
     * updateLinkPositions compare against it, and 0 removes the zoom button.
     */
    private int zoomIndex;
    private int loadPercent;
    /**
     * firstIndex and lastIndex bound the inclusive frame range; init sets firstIndex to 0, so the
     * per-frame arrays hold lastIndex + 1 entries.
     */
    private int firstIndex;
    private int lastIndex;
    /**
     * Index of the outgoing frame. run() stores it just before the player seeks, so the slide
     * effects in drawFrame can draw it next to the incoming frame, held in the local currentFrame.
     */
    private int outgoingFrame;
    /**
     * Counts the button slots placed from the right edge by layoutButtons; the status bar gets the
     * width left over.
     */
    private int buttonCount = 0;
    // number of icons packed side by side in button.gif
    private int zoomSteps = 11;
    /**
     * pixels receives the incoming frame's RGB data from updateSlice for the fade effect, and
     * alphaPixels is rebuilt from it with a rising alpha on every fade step.
     */
    private int[] pixels;
    private int[] alphaPixels;
    /**
     * Both arrays are indexed by frame number and filled from the each_effectN parameters; the
     * durations go to the player, which run later asks for per-frame delays through getWeight.
     */
    private int[] effectTypes;
    private int[] effectDurations;
    private String imageBase;
    private String zoomStepParam;
    private String[] frameNames;
    private String[] frameLinks;

    /**
     * imageOrigin stays at (0, 0), so image coordinates and applet coordinates coincide above the
     * button bar.
     */
    private Point imageOrigin;
    private Point zoomButtonPos;
    private Point playButtonPos;
    private Point pauseButtonPos;
    private Point speedButtonPos;
    private Point audioButtonPos;
    /**
     * cursorPos is the top-left corner of the zoom box after clampCursor, kept inside the image.
     */
    private Point cursorPos = new Point();
    /**
     * imageOffset is panPos multiplied by the zoom factor, that is the scroll position measured in
     * zoomed pixels.
     */
    private Point imageOffset = new Point(0, 0);
    /**
     * panPos is the top-left of the visible window in unzoomed image pixels; zoomAt, zoomOutAt and
     * dragging move it and clampPan keeps it inside the image.
     */
    private Point panPos = new Point();
    /**
     * lastMouse is the latest pointer position from the mouse handlers, and prevMouse is copied
     * from it at the end of each paint, so paint can XOR the zoom box at the old spot to erase it.
     */
    private Point lastMouse = new Point();
    private Point prevMouse = new Point();

    /**
     * imageSize is the size of the first frame; quarterSize and halfSize derive from it and size
     * the zoom box, and appletSize adds the button height for the bar.
     */
    private Dimension imageSize;
    private Dimension buttonSize;
    private Dimension appletSize;
    private Dimension barSize;
    private Dimension quarterSize;
    private Dimension halfSize;
    /**
     * sliderSize holds the largest per-step movement of the current effect and sliderStep the step
     * actually used, scaled by the player's speed in drawFrame.
     */
    private Dimension sliderSize;
    private Dimension sliderStep;

    private Rectangle imageRect;
    /**
     * sliceRect carries the progress of the running transition: updateSlice sets its starting
     * value for each new frame and each drawFrame call moves it one step.
     */
    private Rectangle sliceRect;
    /**
     * The button rectangles are laid out by layoutButtons; a button that is not shown gets a
     * zero-size rectangle, whose contains test is false for every point.
     */
    private Rectangle audioRect;
    private Rectangle zoomRect;
    private Rectangle playRect;
    private Rectangle pauseRect;
    private Rectangle speedUpRect;
    private Rectangle speedDownRect;
    /**
     * viewRect is the visible area in zoomed pixels, updated by drawZoomed, and tileRect is
     * scratch space reused by isTileVisible.
     */
    private Rectangle viewRect = new Rectangle(0, 0, 1, 1);
    private Rectangle tileRect = new Rectangle(0, 0, 1, 1);

    private Color backgroundColor;
    private Color foregroundColor;
    /**
     * dragColor is the XOR color for the zoom box, so drawing the same box twice restores the
     * pixels underneath.
     */
    private Color dragColor = Color.darkGray;

    /**
     * The two status images hold the prepared bar backgrounds made by drawBackground;
     * drawStatusIcon copies one of them below the frame according to statusIndex.
     */
    private Image pauseStatusImage;
    private Image playStatusImage;
    /**
     * offscreen is the back buffer, the image height plus 20 pixels for the bar; all drawing goes
     * here and paint copies it to the screen in one call.
     */
    private Image offscreen;
    private Image sliceImage;
    private Image bufferImage;
    private Image bannerImage;
    private Image vendorImage;
    private Image sourceImage;
    /**
     * The eleven icon images are cut from the button strip by splitButtonImages in the order
     * rewind, forward, pause, pressed pause, normal speed, speed up, speed down, zoom, zoom out,
     * audio off and audio on.
     */
    private Image rewindIcon;
    private Image forwardIcon;
    private Image pausePressedIcon;
    private Image pauseButtonIcon;
    private Image speedUpIcon;
    private Image speedDownIcon;
    private Image normalSpeedIcon;
    private Image zoomButtonIcon;
    private Image zoomOutIcon;
    private Image audioOffIcon;
    private Image audioOnIcon;
    /**
     * frames holds one full-size image per frame, created by loadThumbnails and indexed by frame
     * number.
     */
    private Image[] frames;
    /**
     * Tile arrays for the zoom grids, filled on demand by the load*Tile methods with tiles of the
     * frame current at the time of the request.
     */
    private Image[] tiles2x2;
    private Image[] tiles4x4;
    private Image[] tiles8x8;
    private Image[] tiles16x16;
    private Graphics sliceGraphics;
    private PixelGrabber grabber;

    /**
     * Each tracker uses the frame number or tile index as its ID, so each grid has its own
     * tracker; tile 3 of the 2x2 grid and tile 3 of the 4x4 grid would otherwise share an ID.
     */
    private MediaTracker frameTracker = new MediaTracker(this);
    private MediaTracker tracker2x2 = new MediaTracker(this);
    private MediaTracker tracker4x4 = new MediaTracker(this);
    private MediaTracker tracker8x8 = new MediaTracker(this);
    private MediaTracker tracker16x16 = new MediaTracker(this);
    /**
     * bannerTracker holds the button strip as ID 0, the banner as ID 1 and the vendor image as ID
     * 2.
     */
    private MediaTracker bannerTracker = new MediaTracker(this);

    private Thread thread;
    /**
     * This class reads the player through getCurrentFrame, getStateName, getModeName, getSpeed and
     * getWeight and drives it with the seek, pause, continuePlayback, reverse and step calls.
     */
    private TrickPlay player;

    // * Audio Extension
    private boolean hasAudio;
    /**
     * audioClip is fetched in start through loadAudio from the back_sound parameter; hasAudio
     * guards every audio call.
     */
    private AudioClip audioClip;
    private InputStream audioStream = null;
    private String audioUrl;

    /**
     * vendorPixels holds one row of the vendor image, and its first pixel becomes colorKey, whose
     * brightness decides the text color in init.
     */
    private int[] vendorPixels;
    private int colorKey;
    private String permissionMessage = "This site does not have permission to use this applet";

    // * Link Extension
    private boolean hasLinks = true;
    /**
     * Links are indexed from firstLink, which stays 0, up to linkCount; links and linkSizes run in
     * parallel, linkSizes being the hit-test box centred on each link's position.
     */
    private int firstLink = 0;
    private int linkCount;
    private int hoveredLink = -1;
    private ViewConfig links[];
    private Dimension linkSizes[];
    private String linkImageName;
    private Image linkImage;
    private MediaTracker linkTracker;
    /**
     * clickedLink is the index of the link under a click, or -1; mouseClicked sets it and resets
     * it to -1 after opening the link.
     */
    private int clickedLink = -1;

    // * Data file
    private String datFileName;

    // * Zoom Tracker
    private boolean needsRedraw;
    /**
     * tilesComplete tells run whether every visible tile of the zoomed view has been drawn;
     * needsRedraw, set by mouseMoved, tells paint to move only the zoom box instead of rebuilding
     * the view.
     */
    private boolean tilesComplete;
    /**
     * zoomCounters has one entry per frame and records the zoom steps made on that frame, which
     * sendStats reports.
     */
    private SampleBuffer zoomCounters[];

    // * Web Reporting
    private boolean serverMode;
    /**
     * startTime is taken in init; sendStats reports endTime - startTime as the duration and
     * endTime - firstInteractTime as the interaction time.
     */
    private long durationMs;
    private long startTime;
    private long endTime;
    private String resUser;
    private String resIp;
    /**
     * lastZoom and newZoom let mouseClicked record a zoom sample only when a click actually
     * changes the level.
     */
    private int newZoom = zoomLevelNone;
    private int lastZoom = zoomLevelOne;
    private boolean interacted;
    /**
     * firstInteractTime is taken on the first mouse press; hasInteracted keeps it from being
     * overwritten and makes sendStats report 0 when no press happened.
     */
    private long firstInteractTime;
    private long interactionMs;
    private boolean hasInteracted;
    private Dimension screenSize = new Dimension();
    private Date nowDate = new Date();
    /**
     * serverHost is null for a file code base and for protocols other than http, and a null host
     * turns off both reports.
     */
    private String serverHost;
    private String serverPort;
    /**
     * postUrl comes from PostURL; an empty value disables reporting, and a value without "http:"
     * is resolved against the code base.
     */
    private String postUrl;
    private String postName;
    private String mediaId;
    /**
     * The ten ParamExt slots: extNames and extValues hold the URL-encoded halves of each
     * "name=value" parameter and are sent as paramext0 to paramext9.
     */
    private String[] extKeys, extNames, extValues;
    private boolean stopped = false;
    private URL codeBase;
    private URL documentBase;
    /**
     * sessionId starts as the init time in milliseconds and sendStart appends the send time to it;
     * sendStats sends the extended value, so both reports carry the same ID.
     */
    private String sessionId;

    // other
    private String[] queryKeys = null;
    /**
     * queryKeys and queryValues are parallel arrays filled by parseParams from the query string
     * given to handle_setURL; queryCount is the number of '&'-separated tokens.
     */
    private String[] queryValues = null;
    private String[] url_params = null;
    private int queryCount = 0;
    /**
     * unloadRequested is set by handle_unload and read by run, which sends the reports and then
     * sets unloaded, the signal handle_unload waits for.
     */
    public boolean unloadRequested = false;
    public boolean unloaded = false;
    /**
     * writer is the request body stream of the current report; each report assigns it afresh and
     * closes it in its finally block.
     */
    private PrintWriter writer = null;
    /**
     * showPlayButton is false when play_button is OFF; it hides the play, pause and speed buttons
     * together.
     */
    private boolean showPlayButton = true;

    /**
     * Removes every 16x16 tile from its tracker, flushes and drops the image and clears its flag,
     * so the next zoomed draw fetches tiles for whichever frame is then current; zoomOutAt,
     * resetZoom, init and destroy call it.
     */
    private final void clear16Tiles()
    {
        for (int i = 0; i < count16x16; i++)
        {
            if (tracker16x16.checkID(i))
                tracker16x16.removeImage(tiles16x16[i], i);

            if (tiles16x16[i] != null)
            {
                tiles16x16[i].flush();
                tiles16x16[i] = null;
            }
            loaded16x16[i] = false;
        }
    }

    /**
     * Same as clear16Tiles for one tile; drawZoomed calls it for tiles outside the view, so they
     * are fetched again if panned back into view.
     */
    private final void clear16Tile(int i)
    {
        if (tracker16x16.checkID(i))
            tracker16x16.removeImage(tiles16x16[i], i);

        if (tiles16x16[i] != null)
        {
            tiles16x16[i].flush();
            tiles16x16[i] = null;
        }
        loaded16x16[i] = false;
    }

    /**
     * Public counterpart of the play button: rotate leaves zoom mode when needed and reverses the
     * player.
     */
    public final void handle_pressRotate()
    {
        rotate();
    }

    /**
     * Draws the button icons onto the bar area of offscreen; paint calls it on every pass and the
     * click and drag handlers call it after their changes.
     */
    private final void drawOverlay()
    {
        if (offscreen == null)
            return;

        Graphics tg = offscreen.getGraphics();

        // The zoom button shows the zoom-out icon while any zoom level, including level one, is
        // active.
        if (hasZoomButton)
        {
            if (zoomFactor == zoomLevelNone)
                tg.drawImage(zoomButtonIcon, zoomButtonPos.x, zoomButtonPos.y, this);
            else
                tg.drawImage(zoomOutIcon, zoomButtonPos.x, zoomButtonPos.y, this);
        }

        if (hasControls && showPlayButton)
        {
            // The play icon follows the player's state name first and falls back to its mode name,
            // so when the state is neither "forward" nor "rewind", for example "pause", the icon
            // still shows the direction the mode gives.
            if (player.getStateName().equals("forward"))
                tg.drawImage(forwardIcon, playButtonPos.x, playButtonPos.y, this);
            else if (player.getStateName().equals("rewind"))
                tg.drawImage(rewindIcon, playButtonPos.x, playButtonPos.y, this);
            else if (player.getModeName().equals("forward"))
                tg.drawImage(forwardIcon, playButtonPos.x, playButtonPos.y, this);
            else if (player.getModeName().equals("rewind"))
                tg.drawImage(rewindIcon, playButtonPos.x, playButtonPos.y, this);

            // The pause and speed icons show a pressed look from the mouse press until
            // mouseReleased resets their codes.
            if (pauseIconCode == iconCodePause)
                tg.drawImage(pauseButtonIcon, pauseButtonPos.x, pauseButtonPos.y, this);
            else
                tg.drawImage(pausePressedIcon, pauseButtonPos.x, pauseButtonPos.y, this);

            switch (speedIconCode)
            {
                case iconCodeNormalSpeed:
                    tg.drawImage(normalSpeedIcon, speedButtonPos.x, speedButtonPos.y, this);
                    break;
                case iconCodeSpeedUp:
                    tg.drawImage(speedUpIcon, speedButtonPos.x, speedButtonPos.y, this);
                    break;
                case iconCodeSpeedDown:
                    tg.drawImage(speedDownIcon, speedButtonPos.x, speedButtonPos.y, this);
                    break;
            }
        }

        if (hasAudio)
        {
            // iconCodeAudioOn selects audioOnIcon; init sets iconCodeAudioOff while the clip
            // loops, and toggleAudio switches between the two.
            if (audioIconCode == iconCodeAudioOn)
                tg.drawImage(audioOnIcon, audioButtonPos.x, audioButtonPos.y, this);
            else
                tg.drawImage(audioOffIcon, audioButtonPos.x, audioButtonPos.y, this);
        }

        tg.dispose();
    }

    /**
     * Ends a button press: right-button-only events are ignored, the pause and speed icons return
     * to normal, and in zoom mode tilesComplete is cleared so run goes back to polling and drawing
     * tiles.
     */
    public final void mouseReleased(MouseEvent e)
    {
        // getModifiers is compared for equality, so a right release with a modifier key held still
        // goes on.
        if (e.getModifiers() == InputEvent.BUTTON3_MASK)
            return;

        resumeIcon();
        clearSpeedHighlight();
        resetSpeedIcon();
        if (getZoom() != zoomLevelNone)
        {
            tilesComplete = false;
            repaint();
        }
        repaint();
    }

    /**
     * Chooses what the bar shows: a non-empty statusMessage wins; otherwise the ticker's on phase
     * gives the play image and its off phase, or a missing ticker, the pause image. With the
     * ticker on and the message "Play" the result is statusTextId.
     */
    private final int statusIndex()
    {
        int result;
        if (ticker != null)
            blinkOn = ticker.isOn();
        else
            blinkOn = false;
        if (blinkOn)
        {
            result = statusPlay;
        }
        else
        {
            result = statusPause;
        }
        if (!statusMessage.equals(""))
        {
            result = statusTextId;
        }
        return result;
    }

    private final boolean isPlaying()
    {
        return playing;
    }

    private final void setPlaying(boolean playing)
    {
        this.playing = playing;
    }

    /**
     * Requests tile idx of the 16x16 grid for the current frame: with frame name "car3" and idx 17
     * the file is car3__16by16__17.jpg below the code base. The tracker entry with ID idx lets
     * drawZoomed and updateLoadState see when the tile has arrived.
     */
    private final void load16Tile(int idx)
    {
        tiles16x16[idx] = getImage(getCodeBase(), frameNames[player.getCurrentFrame()] + "__16by16__" + idx + ".jpg");
        tracker16x16.addImage(tiles16x16[idx], idx);
        loaded16x16[idx] = true;
    }

    /**
     * Public counterpart of the speed-up button; the icon is reset straight away because no mouse
     * release will follow.
     */
    public final void handle_pressSpeedUp()
    {
        speedUp();
        clearSpeedHighlight();
    }

    /**
     * Leaves zoom mode, lowers the player's speed by one step unless it is already at the minimum,
     * and writes the resulting speed to the bar, such as "2 Speed", with " (Min)" added at the
     * minimum.
     */
    private final void speedDown()
    {
        // setReady(true) turns transition effects back on after zooming or seeking turned them
        // off.
        setReady(true);
        if (getZoom() != zoomLevelNone)
            resetZoom();

        if (player.getSpeed() != player.getMinSpeed())
        {
            player.stepBackward();
            speedIconCode = iconCodeSpeedDown;
        }
        statusMessage = player.getSpeed() + " Speed";
        if (player.getSpeed() == player.getMinSpeed())
        {
            statusMessage += " (Min)";
        }
    }

    private final void resetSpeedIcon()
    {
        speedIconCode = iconCodeNormalSpeed;
    }

    /**
     * Zooms one level deeper around a click: the point is clamped, panPos moves by the box
     * corner's offset divided by the current zoom, and the factor doubles. With a 400x300 image at
     * level one, a click at (250, 150) adds (150, 75) to panPos and sets level two; clampPan later
     * keeps panPos.x at or below 200. Callers reach it only while zoomed, since it divides by the
     * factor.
     */
    private final void zoomAt(int xpos, int ypos)
    {
        player.pause();

        // Each check stops at the deepest level zoom_step allows, for example zoom_step 2 stops at
        // factor 4; the player is already paused either way.
        if ((zoomIndex == 1) && (getZoom() == zoomLevelTwo))
            return;
        if ((zoomIndex == 2) && (getZoom() == zoomLevelFour))
            return;
        if ((zoomIndex == 3) && (getZoom() == zoomLevelEight))
            return;
        if ((zoomIndex == 4) && (getZoom() == zoomLevelSixteen))
            return;
        if ((zoomIndex == 5) && (getZoom() == zoomLevelThirtyTwo))
            return;
        // Clamping to the image size minus a quarter keeps the box corner, which lies a quarter
        // size up and left of the point, inside the right and bottom part of the image.
        if (xpos > imageSize.width - quarterSize.width)
        {
            xpos = imageSize.width - quarterSize.width;
        }
        if (ypos > imageSize.height - quarterSize.height)
        {
            ypos = imageSize.height - quarterSize.height;
        }
        // Dividing by the current factor converts the screen offset to unzoomed pixels; negative
        // results are clamped to zero below, and the upper limit is left to clampPan in
        // drawZoomed.
        panPos.x += ((xpos - quarterSize.width) / getZoom());
        panPos.y += ((ypos - quarterSize.height) / getZoom());

        if (panPos.x < 0)
        {
            panPos.x = 0;
        }
        if (panPos.y < 0)
        {
            panPos.y = 0;
        }

        switch (getZoom())
        {
            case zoomLevelOne: setZoom(zoomLevelTwo); break;
            case zoomLevelTwo: setZoom(zoomLevelFour); break;
            case zoomLevelFour: setZoom(zoomLevelEight); break;
            case zoomLevelEight: setZoom(zoomLevelSixteen); break;
            case zoomLevelSixteen: setZoom(zoomLevelThirtyTwo); break;
            default: break;
        }
    }

    /**
     * Draws the current frame into offscreen and advances its transition by one step, with
     * sliceRect holding the progress set up by updateSlice. When the transition reaches its end
     * the whole frame is drawn and setPlaying(true) lets run move on, so a transition lasts as
     * many paint calls as it has steps.
     */
    private final synchronized void drawFrame()
    {
        int currentFrame = player.getCurrentFrame();

        Graphics finalGraphics = offscreen.getGraphics();

        int fx = effectCodePlain;

        // Effects apply only while ready; otherwise, and for codes not listed below, the frame is
        // drawn whole and playing is set at once.
        if (isReady())
        {
            fx = effectTypes[currentFrame];
        }

        switch (fx)
        {
            default:
            case effectCodePlain:
                finalGraphics.drawImage(frames[currentFrame], 0, 0, this);
                setPlaying(true);
                break;

            case effectCodeCentreReveal:
                sliderSize.width = 11;
                // The step grows linearly with speed from 1 at speed 1 to sliderSize.width at
                // maximum speed: with sliderSize.width 11, maximum 5 and speed 3 it is 10 / 4 * 2
                // + 1 = 6 pixels per call.
                sliderStep.width = (int) ((sliderSize.width - 1) / ((double) player.getMaxSpeed() - 1) * ((double) player.getSpeed() - 1) + 1);

                // A vertical strip opens from the centre: each call moves its left edge left by
                // one step and widens it by two, until the edge is within one step of 0.
                if (sliceRect.x > sliderStep.width)
                {
                    sliceRect.x -= sliderStep.width;
                    sliceRect.width += sliderStep.width * 2;
                    // The clip is placed on the strip and the frame drawn at -sliceRect.x, so the
                    // strip shows the matching columns of the frame.
                    sliceGraphics = finalGraphics.create(imageOrigin.x + sliceRect.x, imageOrigin.y, sliceRect.width, sliceRect.height);
                    sliceGraphics.drawImage(frames[currentFrame], -sliceRect.x, 0, this);
                    sliceGraphics.dispose();
                }
                else
                {
                    finalGraphics.drawImage(frames[currentFrame], 0, 0, this);
                    setPlaying(true);
                }
                break;

            case effectCodeBlinds:
                sliderStep.height = 1;
                // Horizontal bands start every 15 rows and each grows one row per call, so the
                // frame is covered after 15 calls and the next call draws it whole.
                if (sliceRect.height < 15)
                {
                    sliceRect.height += sliderStep.height;
                    for (int y = 0; y < imageSize.height; y += 15)
                    {
                        sliceGraphics = finalGraphics.create(imageOrigin.x, imageOrigin.y + y, sliceRect.width, sliceRect.height);
                        sliceGraphics.drawImage(frames[currentFrame], 0, -y, this);
                        sliceGraphics.dispose();
                    }
                }
                else
                {
                    finalGraphics.drawImage(frames[currentFrame], 0, 0, this);
                    setPlaying(true);
                }
                break;

            case effectCodeWipeFromLeft:
                sliderSize.width = 21;
                sliderStep.width = (int) ((sliderSize.width - 1) / ((double) player.getMaxSpeed() - 1) * ((double) player.getSpeed() - 1) + 1);
                // The revealed part widens from the left edge until less than one step is left,
                // then the last call draws the full frame; sliceRect.x is 0 from updateSlice.
                if (sliceRect.width < (imageSize.width - sliderStep.width))
                {
                    sliceRect.width += sliderStep.width;
                    sliceGraphics = finalGraphics.create(imageOrigin.x, imageOrigin.y, sliceRect.width, sliceRect.height);
                    sliceGraphics.drawImage(frames[currentFrame], sliceRect.x, 0, this);
                    sliceGraphics.dispose();
                }
                else
                {
                    finalGraphics.drawImage(frames[currentFrame], 0, 0, this);
                    setPlaying(true);
                }
                break;

            case effectCodeWipeFromRight:
                sliderSize.width = 21;
                sliderStep.width = (int) ((sliderSize.width - 1) / ((double) player.getMaxSpeed() - 1) * ((double) player.getSpeed() - 1) + 1);
                // The clip grows leftward from the right edge, and the scaled drawImage maps the
                // matching right-hand columns of the frame into it one to one.
                if (sliceRect.width < (imageSize.width - sliderStep.width))
                {
                    sliceRect.width += sliderStep.width;
                    sliceGraphics = finalGraphics.create(imageSize.width - sliceRect.width, imageOrigin.y, sliceRect.width, sliceRect.height);
                    sliceGraphics.drawImage(frames[currentFrame], 0, 0, sliceRect.width, sliceRect.height, imageSize.width - sliceRect.width, 0, imageSize.width, imageSize.height, this);
                    sliceGraphics.dispose();
                }
                else
                {
                    finalGraphics.drawImage(frames[currentFrame], 0, 0, this);
                    setPlaying(true);
                }
                break;

            case effectCodeSlideFromLeft:
                sliderSize.width = 11;
                sliderStep.width = (int) ((sliderSize.width - 1) / ((double) player.getMaxSpeed() - 1) * ((double) player.getSpeed() - 1) + 1);
                // The incoming frame slides in from the left while the outgoing frame is pushed
                // out to the right.
                if (sliceRect.x < imageSize.width - sliderStep.width)
                {
                    // With a 400-pixel image and sliceRect.x at 100, the incoming frame is drawn
                    // at -300, showing its rightmost 100 columns at the left edge, and the
                    // outgoing frame starts at x = 100.
                    sliceRect.x += sliderStep.width;
                    sliceGraphics = finalGraphics.create(imageOrigin.x,
                                                         imageOrigin.y,
                                                         imageSize.width,
                                                         imageSize.height);
                    sliceGraphics.drawImage(frames[currentFrame], -(imageSize.width - sliceRect.x), 0, this);
                    sliceGraphics.drawImage(frames[outgoingFrame], sliceRect.x, 0, this);
                    sliceGraphics.dispose();
                }
                else
                {
                    finalGraphics.drawImage(frames[currentFrame], 0, 0, this);
                    setPlaying(true);
                }
                break;

            case effectCodeSlideFromRight:
                sliderSize.width = 21;
                sliderStep.width = (int) ((sliderSize.width - 1) / ((double) player.getMaxSpeed() - 1) * ((double) player.getSpeed() - 1) + 1);
                // Mirror of the left slide: sliceRect.x starts at the image width and falls by one
                // step per call; the incoming frame is drawn from x and the outgoing frame sits
                // directly to its left.
                if (sliceRect.x > sliderStep.width)
                {
                    sliceRect.x -= sliderStep.width;
                    sliceGraphics = finalGraphics.create(imageOrigin.x, imageOrigin.y, imageSize.width, imageSize.height);
                    sliceGraphics.drawImage(frames[currentFrame], sliceRect.x, 0, this);
                    sliceGraphics.drawImage(frames[outgoingFrame], -(imageSize.width - sliceRect.x), 0, this);
                    sliceGraphics.dispose();
                }
                else
                {
                    finalGraphics.drawImage(frames[currentFrame], 0, 0, this);
                    setPlaying(true);
                }
                break;

            case effectCodeGrow:
                sliderSize.width = 21;
                sliderStep.width = (int) ((sliderSize.width - 1) / ((double) player.getMaxSpeed() - 1) * ((double) player.getSpeed() - 1) + 1);
                // A scaled copy of the incoming frame grows from the centre: x moves left by one
                // step, y follows x times the height-to-width ratio, the width grows by two steps
                // and the height comes from the same ratio. With 400x300 and a step of 10, the
                // first call gives x 190, y 142, width 20 and height 15.
                if (sliceRect.x > sliderStep.width)
                {
                    sliceRect.x -= sliderStep.width;
                    float r = (float) imageSize.height / (float) imageSize.width;
                    sliceRect.y = (int) (r * sliceRect.x);
                    sliceRect.width += sliderStep.width * 2;
                    sliceRect.height = (int) ((imageSize.width - sliceRect.x) * r - sliceRect.y);
                    sliceGraphics = finalGraphics.create(imageOrigin.x, imageOrigin.y, imageSize.width, imageSize.height);
                    sliceGraphics.drawImage(frames[currentFrame], sliceRect.x, sliceRect.y, sliceRect.width, sliceRect.height, this);
                    sliceGraphics.dispose();
                }
                else
                {
                    finalGraphics.drawImage(frames[currentFrame], 0, 0, this);
                    setPlaying(true);
                }
                break;

            case effectCodeShrink:
                sliderSize.width = 11;
                sliderStep.width = (int) ((sliderSize.width - 1) / ((double) player.getMaxSpeed() - 1) * ((double) player.getSpeed() - 1) + 1);
                // The outgoing frame shrinks toward the centre over the full incoming frame drawn
                // beneath it; x moves right by one step per call until it comes within a step of
                // the image centre.
                if (sliceRect.x < (imageSize.width / 2) - sliderStep.width)
                {
                    sliceRect.x += sliderStep.width;
                    float r = (float) imageSize.height / (float) imageSize.width;
                    sliceRect.y = (int) (r * sliceRect.x);
                    sliceRect.width -= sliderStep.width * 2;
                    if (sliceRect.width < 0) { sliceRect.width = 0; }
                    sliceRect.height = (int) ((imageSize.width - sliceRect.x) * r - sliceRect.y);
                    sliceGraphics = finalGraphics.create(imageOrigin.x, imageOrigin.y, imageSize.width, imageSize.height);

                    sliceGraphics.drawImage(frames[currentFrame], 0, 0, this);

                    sliceGraphics.drawImage(frames[outgoingFrame], sliceRect.x, sliceRect.y, sliceRect.width, sliceRect.height, this);
                    sliceGraphics.dispose();
                }
                else
                {
                    finalGraphics.drawImage(frames[currentFrame], 0, 0, this);
                    setPlaying(true);
                }
                break;

            case effectCodeFade:
                // sliceRect.x serves as the alpha value, starting at 0 from updateSlice. For large
                // images the step is 8 times (width + height) / 255, so 400x300 gives 8 * 2 = 16:
                // sixteen fade steps, then the frame is drawn whole.
                if (sliceRect.x <= 255)
                {
                    if (imageSize.width + imageSize.height > 255)
                    {
                        sliceRect.x += 8 * ((imageSize.width + imageSize.height) / 255);
                        sliceRect.y += 8 * ((imageSize.width + imageSize.height) / 255);
                    }
                    else
                    {
                        sliceRect.x += 8;
                        sliceRect.y += 8;
                    }

                    int alfa = sliceRect.x;
                    for (int j = 0; j < imageSize.height; j++)
                    {
                        for (int i = 0; i < imageSize.width; i++)
                        {
                            // The alpha value is shifted into the top byte and, because & binds
                            // tighter than |, masked before being ORed with the pixel's RGB; the
                            // semi-transparent image is drawn over what offscreen already shows.
                            int pix = pixels[i + imageSize.width * j] & 0x00FFFFFF;
                            alphaPixels[i + imageSize.width * j] = pix | ((alfa << 22) << 2) & 0xFF000000;
                        }
                    }
                    // A new image is built from alphaPixels on every step and flushed once drawn.
                    sliceImage = this.createImage(new MemoryImageSource(imageSize.width, imageSize.height, alphaPixels, 0, imageSize.width));
                    finalGraphics.drawImage(sliceImage, 0, 0, this);
                    sliceImage.flush();
                }
                else
                {
                    finalGraphics.drawImage(frames[currentFrame], 0, 0, this);
                    setPlaying(true);
                    System.gc();
                }
                break;
        }

        finalGraphics.dispose();
    }

    // loads the button strip, the banner and the vendor bar
    private final void loadProgressImages(String name)
    {
        // Fetches the button strip, banner and vendor images in turn, waiting for each before the
        // next; the strip's height sets the square button size, and the vendor image's middle row
        // supplies colorKey and a background color. Errors go to showError or the console and
        // loading goes on.
        try
        {
            sourceImage = getImage(new URL(getCodeBase(), name));
            bannerTracker.addImage(sourceImage, 0);
        }
        catch (MalformedURLException e)
        {
            showError(e.toString());
        }
        try
        {
            bannerTracker.waitForID(0);
        }
        catch (InterruptedException e)
        {
            showError(e.toString());
        }
        // Buttons are square with the strip's height as their side, and the strip is zoomSteps
        // buttons wide, which sizes the pixel array and the grab: a 20-pixel-high strip is grabbed
        // as 220 by 20.
        buttonSize.width = buttonSize.height = sourceImage.getHeight(this);
        int[] buttonPixels = new int[buttonSize.width * zoomSteps * buttonSize.height];
        PixelGrabber buttonGrabber = new PixelGrabber(sourceImage, 0, 0, buttonSize.width * zoomSteps, buttonSize.height, buttonPixels, 0, buttonSize.width * zoomSteps);
        try
        {
            buttonGrabber.grabPixels();
        }
        catch (InterruptedException e)
        {
            showError("! e908 !");
        }
        // checksum over a few pixels of the button strip
        if (buttonPixels[8 + buttonSize.width * zoomSteps * 9] + buttonPixels[28 + buttonSize.width * zoomSteps * 13] + buttonPixels[47 + buttonSize.width * zoomSteps * 5]
                - buttonPixels[90 + buttonSize.width * zoomSteps * 13] + buttonPixels[133 + buttonSize.width * zoomSteps * 14] - buttonPixels[155 + buttonSize.width * zoomSteps * 9] != -2565827)
        {
            // A mismatch only sets the error text in the bar; loading continues.
            showError("! IUO3 or EIBP !");
        }
        try
        {
            // urlExists opens and reads the gif to see whether it is there and non-empty;
            // otherwise the jpg of the same base name is used.
            if (urlExists("3dmall.gif"))
                bannerImage = getImage(getCodeBase(), "3dmall.gif");
            else
                bannerImage = getImage(getCodeBase(), "3dmall.jpg");
            bannerTracker.addImage(bannerImage, 1);
        }
        catch (Throwable e)
        {
            showError(e.toString());
        }
        try
        {
            bannerTracker.waitForID(1);
        }
        catch (InterruptedException e)
        {
            System.err.println(e.toString());
        }
        try
        {
            if (urlExists("vendor.gif"))
                vendorImage = getImage(getCodeBase(), "vendor.gif");
            else
                vendorImage = getImage(getCodeBase(), "vendor.jpg");
            bannerTracker.addImage(vendorImage, 2);
        }
        catch (Throwable e)
        {
            System.out.println("vendor.gif \uc5c6\uc74c");
            showError(e.toString());
        }
        try
        {
            bannerTracker.waitForID(2);
        }
        catch (InterruptedException e)
        {
            System.err.println(e.toString());
        }
        // When the vendor image did not complete, the row buffer gets 500 entries instead of the
        // image width.
        if (bannerTracker.statusID(2, true) == MediaTracker.COMPLETE)
        {
            vendorPixels = new int[vendorImage.getWidth(this)];
        }
        else
        {
            vendorPixels = new int[500];
            System.out.println("not loaded");
        }
        // One pixel row at half the image height is grabbed; its first pixel becomes colorKey, and
        // the hex round trip gives a Color with the same RGB. init replaces backgroundColor with
        // the background parameter right after this method returns, while colorKey stays and
        // decides the text color.
        PixelGrabber vendorGrabber = new PixelGrabber(vendorImage, 0, vendorImage.getHeight(this) / 2, vendorImage.getWidth(this), 1, vendorPixels, 0,
                vendorImage.getWidth(this));
        try
        {
            vendorGrabber.grabPixels();
            colorKey = vendorPixels[0];
            String hex = Integer.toString(vendorPixels[0], 16);
            backgroundColor = new Color(Integer.parseInt(hex, 16));
        }
        catch (InterruptedException e)
        {
            System.err.println("! e908 !");
        }
    }

    /**
     * Clears the hover text so the bar shows its images again on the next paint.
     */
    public final void mouseExited(MouseEvent event)
    {
        statusMessage = "";
    }

    /**
     * Same as clear16Tiles for the 8x8 grid.
     */
    private final void clear8Tiles()
    {
        for (int i = 0; i < count8x8; i++)
        {
            if (tracker8x8.checkID(i))
                tracker8x8.removeImage(tiles8x8[i], i);

            if (tiles8x8[i] != null)
            {
                tiles8x8[i].flush();
                tiles8x8[i] = null;
            }
            loaded8x8[i] = false;
        }
    }

    private final void clear8Tile(int idx)
    {
        if (tracker8x8.checkID(idx))
        {
            tracker8x8.removeImage(tiles8x8[idx], idx);
        }
        if ((tiles8x8[idx] != null))
        {
            tiles8x8[idx].flush();
            tiles8x8[idx] = null;
        }

        loaded8x8[idx] = false;
    }

    /**
     * Same as load16Tile for the 8x8 grid, with __8by8__ in the file name.
     */
    private final void load8Tile(int idx)
    {
        tiles8x8[idx] = getImage(getCodeBase(), frameNames[player.getCurrentFrame()] + "__8by8__" + idx + ".jpg");
        tracker8x8.addImage(tiles8x8[idx], idx);
        loaded8x8[idx] = true;
    }

    /**
     * Names each frame image_name plus its number, so image_name "car" and frame 7 give car7.jpg,
     * creates its image and registers it in frameTracker with the frame number as ID; nothing
     * waits here, and run polls the tracker.
     */
    private final void loadThumbnails()
    {
        for (int i = firstIndex; i <= lastIndex; i++)
        {
            frameNames[i] = imageBase + i;

            try
            {
                URL imgUrl = new URL(getCodeBase(), frameNames[i] + ".jpg");
                frames[i] = getImage(imgUrl);
            }
            catch (MalformedURLException mu)
            {
                showError(mu.toString());
            }
            catch (Exception ec)
            {
                showError(ec.toString());
            }
            frameTracker.addImage(frames[i], i);
        }
    }

    private final int getZoom()
    {
        return zoomFactor;
    }

    private final void setZoom(int zoom)
    {
        zoomFactor = zoom;
    }

    /**
     * Takes a full page URL, parses the text after the first '?' into queryKeys and queryValues
     * and keeps the token count; a string without '?' leaves the earlier values. sendStart
     * forwards only the MailingID and RcptEmail entries.
     */
    public final void handle_setURL(String sParam)
    {
        String qStr = null;

        int i = sParam.indexOf("?");
        if (i > -1)
        {
            qStr = sParam.substring(i + 1, sParam.length());
            queryCount = parseParams(qStr, "&");
        }
    }

    // String Padding
    private final String padLeft(String original, int width)
    {
        String res = original;
        if (res.length() != width)
        {
            // A longer string loses its first width characters. A shorter one is padded with
            // zeros on the left, so "7" with 2 becomes "07".
            if (res.length() > width)
            {
                // sendStart calls this with width 1 to drop the leading separator, so "|u1|u2"
                // becomes "u1|u2".
                res = original.substring(width);
            }
            else
            {
                // A shorter string gets width minus length zeros in front: "c" with width 2 gives
                // "0c", as sendStats uses for per-frame hex counts.
                int fillzero = width - res.length();
                String sfill = "";
                for (int i = 0; i < fillzero; i++)
                {
                    sfill = sfill + "0";
                }
                res = sfill + res;
            }
        }
        return res;
    }

    // Paramdecoding
    private final int parseParams(String params, String delim)
    {
        // The arrays get one slot per token; a token whose '=' is missing or first leaves null in
        // both arrays. For "a=1&b" the keys are "a" and null, the values "1" and null, and the
        // result is 2.
        StringTokenizer st = new StringTokenizer(params, delim);
        int param_cnt = st.countTokens();

        queryKeys = new String[param_cnt];
        queryValues = new String[param_cnt];
        String param_pair = "";
        int index = 0;
        int splitIndex;
        while (index < param_cnt)
        {
            param_pair = st.nextToken();
            splitIndex = param_pair.indexOf("=");
            if (splitIndex > 0)
            {
                queryKeys[index] = param_pair.substring(0, splitIndex);
                if ((splitIndex + 1) <= param_pair.length())
                {
                    queryValues[index] = param_pair.substring(splitIndex + 1, param_pair.length());
                }
                else
                    queryValues[index] = "";
            }
            index++;
        }
        return param_cnt;
    }

    /**
     * Updates hover text and cursor: over the image it shows the drag hint or, over a link of the
     * current frame, its href or label with a hand cursor; over the bar it names the button under
     * the pointer. needsRedraw makes the next zoomed paint move only the XOR box.
     */
    public final void mouseMoved(MouseEvent event)
    {
        int x = event.getX();
        int y = event.getY();
        needsRedraw = true;
        interacted = true;

        if (imageRect.contains(x, y))
        {
            statusMessage = "Press & Drag";
            setCursor(Cursor.getPredefinedCursor(Cursor.DEFAULT_CURSOR));
            for (int idx = firstLink; idx < linkCount; idx++)
            {
                // Hit boxes are centred on each link's position and exclude their border; when
                // boxes overlap, the last matching link sets the text.
                if ((links[idx].frame == player.getCurrentFrame())
                        && ((links[idx].position.x - (linkSizes[idx].width / 2)) < x)
                        && ((links[idx].position.x + (linkSizes[idx].width / 2)) > x)
                        && ((links[idx].position.y - (linkSizes[idx].height / 2)) < y)
                        && ((links[idx].position.y + (linkSizes[idx].height / 2)) > y))
                {
                    if (links[idx].hasHref)
                        statusMessage = links[idx].href;
                    else
                        statusMessage = links[idx].label;
                    setCursor(Cursor.getPredefinedCursor(Cursor.HAND_CURSOR));
                }
            }
        }
        else
        {
            setCursor(Cursor.getDefaultCursor());
            if (zoomRect.contains(x, y))
                statusMessage = "Zoom / Unzoom";
            else if (playRect.contains(x, y))
                statusMessage = "Play";
            else if (pauseRect.contains(x, y))
                statusMessage = "1:1 / Stop";
            else if (speedUpRect.contains(x, y))
                statusMessage = "Speed Up";
            else if (speedDownRect.contains(x, y))
                statusMessage = "Speed Down";
            else if (audioRect.contains(x, y))
                statusMessage = "Sound On/Off";
            else
                statusMessage = "";
        }
        lastMouse.x = x;
        lastMouse.y = y;
        // Only a non-empty message triggers a repaint here.
        if (!statusMessage.equals(""))
            repaint();
    }

    public final void destroy()
    {
        // The worker thread is stopped before offscreen is released, because run and the methods
        // it calls draw into offscreen.
        if (thread != null)
        {
            thread.stop();
            thread = null;
        }
        if (ticker != null)
        {
            ticker.stop();
            ticker = null;
        }
        if (player != null)
        {
            player.stop();
            player = null;
        }
        if (offscreen != null)
        {
            offscreen.flush();
            offscreen = null;
        }
        // All tile sets and frame images are removed from their trackers, flushed and dropped; the
        // ticker and player threads are stopped here, not in stop.
        clear4x4Tiles();
        clear2x2Tiles();
        clear8Tiles();
        clear16Tiles();
        for (int idx = firstIndex; idx <= lastIndex; idx++)
        {
            if (frameTracker.checkID(idx))
                frameTracker.removeImage(frames[idx], idx);

            if (frames[idx] != null)
            {
                frames[idx].flush();
                frames[idx] = null;
            }
        }
        if (hasAudio)
        {
            stopAudio();
        }
    }

    // true when the resource below the code base can be opened and is not empty
    private final boolean urlExists(String name)
    {
        // Any failure, such as a malformed URL, a missing resource or an I/O error, gives false,
        // and so does a first read that returns -1. Up to 20000 bytes are read once, and
        // try-with-resources closes the stream.
        try
        {
            URL url = new URL(getCodeBase(), name);
            try (DataInputStream stream = new DataInputStream(url.openStream()))
            {
                return stream.read(new byte[20000]) != -1;
            }
        }
        catch (Exception e)
        {
            return false;
        }
    }

    // reports the session start to the post url
    private final void sendStart()
    {
        // Sends the mode-1 report as a form-encoded body over the URL connection, doing nothing
        // when PostURL is empty or serverHost is null. The body lists screen, OS, image, link,
        // query and extension values.
        URL url = null;
        if (postUrl.equals(""))
            return;
        if (serverHost != null)
        {
            try
            {
                // A PostURL containing "http:" is used as given; any other value is resolved
                // against the code base.
                if (postUrl.indexOf("http:") == -1)
                    url = new URL(getCodeBase(), postUrl);
                else
                    url = new URL(postUrl);
                System.out.println(url.toString());
            }
            catch (MalformedURLException e)
            {
                System.out.println(e.toString());
                stop();
            }
            try
            {
                URLConnection connection = url.openConnection();
                connection.setDoOutput(true);
                connection.setUseCaches(false);
                connection.connect();
                writer = new PrintWriter(connection.getOutputStream());
                Hashtable params = new Hashtable();
                // The send time is appended to the session ID, so an init at 1000 ms and a send at
                // 5000 ms give "10005000".
                sessionId = sessionId + System.currentTimeMillis();
                params.put("mode", "1");
                params.put("session", sessionId);
                // The raw offset in whole hours, truncated: 32400000 ms gives 9 and 19800000 ms
                // gives 5.
                params.put("timezone", Integer.toString(TimeZone.getDefault().getRawOffset() / 3600 / 1000));
                params.put("screenres_X", Integer.toString(screenSize.width));
                params.put("screenres_Y", Integer.toString(screenSize.height));
                params.put("ostype", System.getProperty("os.name") + System.getProperty("os.version"));
                params.put("mediatype", "MaxImage");
                params.put("mediasize_X", Integer.toString(imageSize.width));
                params.put("mediasize_Y", Integer.toString(imageSize.height));
                params.put("imagesize_X", Integer.toString(imageSize.width));
                params.put("imagesize_Y", Integer.toString(imageSize.height));
                params.put("imagefile", imageBase);
                params.put("lastnum", Integer.toString(lastIndex));
                params.put("zoomstep", Integer.toString(zoomStep));
                params.put("posturl", postUrl);
                params.put("mediaid", mediaId);
                params.put("codebase", codeBase.toString());
                params.put("documentbase", documentBase.toString());
                String linkUrls = "";
                // linkurl joins the page URLs with '|', and padLeft with width 1 drops the leading
                // separator.
                if (linkCount != 0)
                {
                    params.put("linknum", Integer.toString(linkCount, 10));
                    for (int idx = firstLink; idx < linkCount; idx++)
                    {
                        linkUrls = linkUrls + "|" + links[idx].pageUrl;
                    }
                    params.put("linkurl", padLeft(linkUrls, 1));
                }
                else
                {
                    params.put("linknum", "0");
                    params.put("linkurl", "");
                }
                // From the handle_setURL query only keys containing MailingID or RcptEmail are
                // forwarded, under their own names.
                if (queryKeys != null && queryValues != null)
                {
                    for (int i = 0; i < queryCount; i++)
                    {
                        if (queryKeys[i] != null && (queryKeys[i].indexOf("MailingID") > -1 || queryKeys[i].indexOf("RcptEmail") > -1))
                        {
                            params.put(queryKeys[i], queryValues[i]);
                        }
                    }
                }
                String extPrefix = "paramext";
                // All ten paramext keys are sent; a slot missing its name or its value is sent
                // empty. extNames and extValues were URL-encoded in parseExtParam, and
                // encodeParams encodes them again.
                for (int i = 0; i <= 9; i++)
                {
                    String key = extPrefix + i;
                    String value;
                    if (extNames[i].length() != 0 && extValues[i].length() != 0)
                        value = extNames[i] + "|" + extValues[i];
                    else
                        value = "";
                    params.put(key, value);
                }
                writer.print(encodeParams(params));
                writer.flush();
                // Opening the response stream makes the connection send the request and read the
                // response; the body is closed unread.
                connection.getInputStream().close();
            }
            catch (Exception e)
            {
                System.out.println("ln2750:" + e.toString());
            }
            finally
            {
                // writer is closed whether or not the post succeeded.
                if (writer != null)
                {
                    try
                    {
                        writer.close();
                    }
                    catch (Exception e)
                    {
                        System.out.println("ln2808:" + e.toString());
                    }
                }
            }
        }
    }

    // reports durations, zoom and link statistics to the post url
    private final void sendStats()
    {
        // Sends the mode-2 report with the same session ID: total and interaction times, per-frame
        // zoom counts, which links were clicked and the zoom sample coordinates. The same guards
        // and URL rules apply as in sendStart.
        URL url = null;
        if (postUrl.equals(""))
            return;
        if (serverHost != null)
        {
            try
            {
                if (postUrl.indexOf("http:") == -1)
                    url = new URL(getCodeBase(), postUrl);
                else
                    url = new URL(postUrl);
                System.out.println(url.toString());
            }
            catch (MalformedURLException e)
            {
                System.out.println(e.toString());
                stop();
            }
            try
            {
                URLConnection connection = url.openConnection();
                connection.setDoOutput(true);
                connection.setUseCaches(false);
                connection.connect();
                writer = new PrintWriter(connection.getOutputStream());
                Hashtable params = new Hashtable();
                params.put("mode", "2");
                params.put("session", sessionId);
                // duration counts from init; interaction counts from the first mouse press and is
                // 0 when there was none.
                endTime = System.currentTimeMillis();
                durationMs = endTime - startTime;
                params.put("duration", "" + durationMs);
                interactionMs = endTime - firstInteractTime;
                if (!hasInteracted)
                    interactionMs = 0L;
                params.put("interaction", "" + interactionMs);
                int zoomTotal = 0;
                for (int i = 0; i < lastIndex + 1; i++)
                {
                    zoomTotal += zoomCounters[i].getCount();
                }
                params.put("zoomtotal", Integer.toString(zoomTotal));
                String zoomCountInfo = "";
                for (int i = 0; i < lastIndex + 1; i++)
                {
                    // Two hex digits per frame in frame order: counts 0, 5 and 1 give "000501".
                    String hex = padLeft(Integer.toHexString(zoomCounters[i].getCount()), 2);
                    zoomCountInfo = zoomCountInfo + hex;
                }
                params.put("zoomcountinfo", zoomCountInfo);
                String pressList = "";
                if (linkCount != 0)
                {
                    for (int idx = firstLink; idx < linkCount; idx++)
                    {
                        // One character per link in index order: with three links where the first
                        // and third were clicked the list is "101".
                        if (links[idx].pressed)
                            pressList = pressList + "1";
                        else
                            pressList = pressList + "0";
                    }
                    params.put("linkpresslist", pressList);
                }
                else
                {
                    params.put("linkpresslist", "");
                }
                String entry = "";
                String coordInfo = "";
                for (int i = 0; i < lastIndex + 1; i++)
                {
                    // Only frames whose counter is marked contribute; getX(j) and getY(j) give the
                    // j-th recorded point.
                    if (zoomCounters[i].isMarked())
                    {
                        int count = zoomCounters[i].getCount();
                        for (int j = 0; j < count; j++)
                        {
                            // Each entry is 8 hex characters: frame (2), x (3) and y (3). For
                            // example, frame 3 at (160, 120) gives
                            // "030a0078". entry is empty only before the first sample, so a comma
                            // goes before every entry except the first.
                            if (entry.length() % 9 != 0)
                                coordInfo = coordInfo + ",";
                            String frameHex = padLeft(Integer.toHexString(i), 2);
                            String xHex = padLeft(Integer.toHexString(zoomCounters[i].getX(j)), 3);
                            String yHex = padLeft(Integer.toHexString(zoomCounters[i].getY(j)), 3);
                            entry = frameHex + xHex + yHex;
                            coordInfo = coordInfo + entry;
                        }
                    }
                }
                params.put("zoomcoordinfo", coordInfo);
                writer.print(encodeParams(params));
                writer.flush();
                connection.getInputStream().close();
                // The return happens inside try, so the finally block still closes writer.
                return;
            }
            catch (Exception e)
            {
                System.out.println("ln2750:" + e.toString());
            }
            finally
            {
                if (writer != null)
                {
                    try
                    {
                        writer.close();
                    }
                    catch (Exception e)
                    {
                        System.out.println("ln2808:" + e.toString());
                    }
                }
            }
        }
    }

    /**
     * Reads a hex RGB applet parameter; a missing or malformed value gives null.
     */
    private final Color getColorParam(String param)
    {
        return parseColor(getParameter(param));
    }

    /**
     * Draws the bar area below the image according to whichIcon: one of the two prepared images,
     * or the status text.
     */
    private final void drawStatusIcon(int whichIcon)
    {
        // exit if offscreen not initialized
        if (offscreen == null)
            return;

        // get buffer graphics and icon index
        Graphics ig = offscreen.getGraphics();

        currentStatus = whichIcon;

        switch (whichIcon)
        {
            case statusPlay:
                ig.drawImage(playStatusImage, 0, imageSize.height, this);
                break;
            case statusPause:
                ig.drawImage(pauseStatusImage, 0, imageSize.height, this);
                break;
            // The text branch clears and clips to the bar width, so the text stays left of the
            // buttons, then draws a black frame and the message 5 pixels in from the left and
            // above the bottom. The clip lasts until the graphics object is disposed.
            case statusTextId:
                ig.clearRect(0, imageSize.height, barSize.width, barSize.height);
                ig.clipRect(0, imageSize.height, barSize.width, barSize.height);
                ig.setColor(Color.black);
                ig.drawRect(0, imageSize.height, barSize.width, barSize.height - 1);
                ig.setColor(foregroundColor);
                ig.drawString(statusMessage, 5, appletSize.height - 5);
                break;
        }

        // clean up
        ig.dispose();
    }

    /**
     * Public counterpart of the speed-down button; the icon is reset at once since no mouse
     * release follows.
     */
    public final void handle_pressSpeedDown()
    {
        speedDown();
        resetSpeedIcon();
    }

    /**
     * Steps one zoom level out. panPos moves by the point's offset from the far corner divided by
     * the current factor: toggleZoom passes the image centre, so a 400x300 image at factor 2 moves
     * panPos by (-100, -75). Tile sets deeper than the new level are cleared; from level one zoom
     * mode ends. Callers reach it only while zoomed, since it divides by the factor.
     */
    private final void zoomOutAt(int xpos, int ypos)
    {
        panPos.x += ((xpos - imageSize.width) / getZoom());
        panPos.y += ((ypos - imageSize.height) / getZoom());
        switch (zoomFactor)
        {
            // Level one leaves zoom mode entirely: resetZoom, then the player continues, effects
            // come back on and the slice is set up for the current frame.
            case zoomLevelOne:
                resetZoom();
                player.continuePlayback();
                setReady(true);
                updateSlice();
                break;
            // Level one shows the whole frame, so panPos returns to the origin and every tile set
            // goes.
            case zoomLevelTwo:
                setZoom(zoomLevelOne);
                panPos.x = 0;
                panPos.y = 0;
                clear2x2Tiles();
                clear4x4Tiles();
                clear8Tiles();
                clear16Tiles();
                break;
            case zoomLevelFour:
                setZoom(zoomLevelTwo);
                clear4x4Tiles();
                clear8Tiles();
                clear16Tiles();
                break;
            case zoomLevelEight:
                setZoom(zoomLevelFour);
                clear8Tiles();
                clear16Tiles();
                break;
            case zoomLevelSixteen:
                setZoom(zoomLevelEight);
                clear16Tiles();
                break;
            // Level 32 stretches the 16x16 tiles, so they are kept.
            case zoomLevelThirtyTwo:
                setZoom(zoomLevelSixteen);
                break;
            default:
                break;
        }
    }

    /**
     * Builds the zoomed view: panPos is clamped, the low-resolution frame is stretched by the zoom
     * factor as a backdrop, and each finished tile of the current grid is drawn over it in its
     * cell. Tiles that have not arrived are requested, and tiles outside viewRect are dropped.
     */
    private final void drawZoomed(Image panelImage)
    {
        Graphics tg = offscreen.getGraphics();
        clampPan();
        imageOffset.x = panPos.x * zoomFactor;
        imageOffset.y = panPos.y * zoomFactor;
        // The clip keeps the stretched picture out of the button bar.
        tg.clipRect(0, 0, imageSize.width, imageSize.height);
        tg.drawImage(panelImage, -imageOffset.x, -imageOffset.y, (imageSize.width * zoomFactor), (imageSize.height * zoomFactor), this);
        // viewRect is the visible window in zoomed pixels, which isTileVisible and updateLoadState
        // test tiles against.
        viewRect.x = imageOffset.x;
        viewRect.y = imageOffset.y;
        viewRect.width = imageSize.width;
        viewRect.height = imageSize.height;

        switch (zoomFactor)
        {
            default:
            case zoomLevelNone:
                break;

            case zoomLevelOne:
                tg.drawImage(panelImage, 0, 0, imageSize.width, imageSize.height, this);
                break;

            case zoomLevelTwo:
                // Each tile covers one full image size in zoomed space; tile i sits in column i %
                // columns and row i / rows. At factor 4 with a 400x300 image, tile 5 is column 1,
                // row 1, drawn at (400, 300) minus imageOffset. All four 2x2 tiles are kept
                // regardless of visibility.
                for (int i = 0; i < count2x2; i++)
                {
                    if ((loaded2x2[i]) && (tracker2x2.statusID(i, true) == MediaTracker.COMPLETE))
                    {
                        tg.drawImage(tiles2x2[i],
                                -imageOffset.x + (i % gridColumnsTwo) * imageSize.width,
                                -imageOffset.y + (i / gridRowsTwo) * imageSize.height,
                                this);
                    }
                    else
                    {
                        load2x2Tile(i);
                    }
                }
                break;

            case zoomLevelFour:
                for (int i = 0; i < count4x4; i++)
                {
                    if (!isTileVisible(i, gridColumns4))
                        clear4x4Tile(i);
                    else
                    {
                        if ((loaded4x4[i]) && (tracker4x4.statusID(i, true) == MediaTracker.COMPLETE))
                        {
                            tg.drawImage(tiles4x4[i],
                                    -imageOffset.x + (i % gridColumns4) * imageSize.width,
                                    -imageOffset.y + (i / gridRows4) * imageSize.height,
                                    this);
                        }
                        else
                        {
                            load4x4Tile(i);
                        }
                    }
                }
                break;
            case zoomLevelEight:
                for (int i = 0; i < count8x8; i++)
                {
                    if (!isTileVisible(i, gridColumns8))
                        clear8Tile(i);
                    else
                    {
                        if ((loaded8x8[i]) && (tracker8x8.statusID(i, true) == MediaTracker.COMPLETE))
                        {
                            tg.drawImage(tiles8x8[i],
                                    -imageOffset.x + (i % gridColumns8) * imageSize.width,
                                    -imageOffset.y + (i / gridRows8) * imageSize.height,
                                    this);
                        }
                        else
                        {
                            load8Tile(i);
                        }
                    }
                }
                repaint();
                break;
            case zoomLevelSixteen:
                for (int i = 0; i < count16x16; i++)
                {
                    if (!isTileVisible(i, gridColumns16))
                        clear16Tile(i);
                    else
                    {
                        if ((loaded16x16[i]) && (tracker16x16.statusID(i, true) == MediaTracker.COMPLETE))
                        {
                            tg.drawImage(tiles16x16[i],
                                    -imageOffset.x + (i % gridColumns16) * imageSize.width,
                                    -imageOffset.y + (i / gridRows16) * imageSize.height,
                                    this);
                        }
                        else
                        {
                            load16Tile(i);
                        }
                    }
                }
                break;
            case zoomLevelThirtyTwo:
                for (int i = 0; i < count16x16; i++)
                {
                    if (!isTileVisible(i, gridColumns16))
                        clear16Tile(i);
                    else
                    {
                        if ((loaded16x16[i]) && (tracker16x16.statusID(i, true) == MediaTracker.COMPLETE))
                        {
                            // At factor 32 the 16x16 tiles are stretched by 32 / 16 = 2, so each
                            // cell is twice the image size.
                            tg.drawImage(tiles16x16[i],
                                    -imageOffset.x + (i % gridColumns16) * imageSize.width * zoomFactor / zoomLevelSixteen,
                                    -imageOffset.y + (i / gridRows16) * imageSize.height * zoomFactor / zoomLevelSixteen,
                                    imageSize.width * zoomFactor / zoomLevelSixteen,
                                    imageSize.height * zoomFactor / zoomLevelSixteen,
                                    this);
                        }
                        else
                        {
                            load16Tile(i);
                        }
                    }
                }
                break;
        }

        tg.dispose();
    }

    /**
     * Turns effects off; from normal playback it pauses and enters level one, otherwise it steps
     * one level out around the image centre.
     */
    private final void toggleZoom()
    {
        setReady(false);
        if (getZoom() == zoomLevelNone)
        {
            player.pause();
            setZoom(zoomLevelOne);
        }
        else
        {
            zoomOutAt(halfSize.width, halfSize.height);
        }
    }

    /**
     * The worker loop. While loading it shows each frame as it arrives with a progress message;
     * after that each pass handles an unload request, polls tiles in zoom mode, moves to the next
     * frame once the transition has finished, or repaints so drawFrame can advance the running
     * transition. An unload request ends the thread after both reports are sent.
     */
    public final void run()
    {
        // cursor is the last frame shown during loading and bookmark the frame being tested.
        int bookmark = 0;
        int cursor = firstIndex;
        player.setCurrentFrame(firstIndex);
        statusMessage = "Loading : " + loadPercent + "%";

        for (;;)
        {
            // checkAll(true) also starts any image not yet loading; the bar backgrounds are drawn
            // once every banner image is done.
            if ((allLoaded == false) && ((bannerTracker.checkAll(true) == true)))
            {
                drawBackground();
                allLoaded = true;
            }
            if (loadingThumbs)
            {
                // checkAll(true) also starts loading every frame not yet started. When all are
                // complete, the frames from cursor up to bookmark are shown, frame 0 becomes
                // current, the first frame's effect is restored and effects are turned on.
                if (frameTracker.checkAll(true) == true)
                {
                    for (; cursor < bookmark; cursor++)
                    {
                        // Progress is cursor over lastIndex: cursor 5 with lastIndex 20 shows
                        // "Loading : 25%".
                        loadPercent = (int) (((float) cursor / lastIndex) * 100);
                        statusMessage = "Loading : " + loadPercent + "%";
                        player.setCurrentFrame(cursor);
                        repaint();
                        sleepMillis(100);
                    }
                    player.setCurrentFrame(0);
                    repaint();
                    loadingThumbs = false;
                    effectTypes[firstIndex] = firstEffectCode;
                    statusMessage = "";
                    setReady(true);
                }
                else
                {
                    // Frames above firstIndex are scanned; for each newly complete frame beyond
                    // cursor, every frame from cursor up to it is shown for 100 ms, and cursor
                    // then equals that frame so the next one above it is picked up.
                    for (bookmark = firstIndex + 1; bookmark <= lastIndex; bookmark++)
                    {
                        if (frameTracker.checkID(bookmark, true) == true && bookmark > cursor)
                        {
                            for (; cursor <= bookmark; cursor++)
                            {
                                loadPercent = (int) (((float) cursor / lastIndex) * 100);
                                statusMessage = "Loading : " + loadPercent + "%";
                                player.setCurrentFrame(cursor);
                                repaint();
                                try { Thread.sleep(100); }
                                catch (Exception e) { System.out.println(e.toString()); }
                            }
                            cursor = bookmark;
                        }
                    }
                }
                // continue skips the 10 ms sleep at the end of the loop, and the unload, zoom and
                // playback branches are not reached until loading ends.
                continue;
            }
            else if (unloadRequested)
            {
                // The start report is sent here, at unload, followed by the statistics report;
                // unloaded then releases handle_unload.
                sendStart();
                sendStats();
                unloaded = true;
                return;
            }
            else if (getZoom() != zoomLevelNone)
            {
                // In zoom mode updateLoadState runs on every pass until all visible tiles are
                // drawn; after that a repaint every 500 ms follows.
                if (!tilesComplete)
                {
                    updateLoadState();
                }
                else
                {
                    try
                    {
                        repaint();
                        Thread.sleep(500);
                    }
                    catch (Exception e) {}
                }
                continue;
            }
            else if (isPlaying())
            {
                // The finished frame stays on screen for the player's weight of the current frame,
                // in milliseconds, before the player moves on.
                repaint();
                sleepFrameDelay();
                // Captures the outgoing frame before seeking. The slide effects read it.
                outgoingFrame = player.getCurrentFrame();

                // A "pause" state leaves the frame in place; "forward" seeks forward and any other
                // state name seeks back.
                if (!player.getStateName().equalsIgnoreCase("pause"))
                {
                    if (player.getStateName().equalsIgnoreCase("forward"))
                        player.seekForward();
                    else
                        player.seekRewind();
                }

                // Clearing playing and setting up sliceRect starts the next frame's transition,
                // which the following repaints advance.
                setPlaying(false);
                updateSlice();
            }
            else if (isReady())
            {
                if (zoomFactor != zoomLevelNone)
                {
                    setPlaying(true);
                }

                // While a transition runs with effects on, this repaint every 10 ms lets drawFrame
                // advance it.
                repaint();
            }
            sleepMillis(10);
        }
    }

    /**
     * Reads the applet parameters and builds all state before start: frame range, reporting
     * settings, effects, the player, button and banner images, links, the first frame and the bar
     * layout. Several images are waited for here, so init blocks until they arrive or fail.
     */
    public final void init()
    {
        System.out.println("3Dmall MaxImage WebCRM(HTTP Response) <v.3.03.05 d0818>");
        addMouseListener(this);
        addMouseMotionListener(this);
        startTime = System.currentTimeMillis();
        // The init time in milliseconds begins the session ID and the reported duration.
        sessionId = "" + startTime;
        screenSize = Toolkit.getDefaultToolkit().getScreenSize();

        String parameter = null;
        imageBase = getParameter("image_name");
        datFileName = imageBase + ".dat";

        // showError only records the message, so init continues with a null base name.
        if (imageBase == null)
            showError("wrong subject");

        firstIndex = 0;
        // image_lastnumber is required: a missing or non-numeric value makes parseInt throw.
        // Frames run from 0 to that number inclusive.
        lastIndex = Integer.parseInt(getParameter("image_lastnumber"), 10);
        queryCount = 0;

        codeBase = getCodeBase();
        documentBase = getDocumentBase();

        // A file code base disables reporting; an http code base takes the host from the Server
        // parameter or else from the code base. Any other protocol leaves serverHost null, which
        // also disables reporting.
        if (codeBase.getProtocol().equals("file"))
        {
            serverMode = false;
            serverHost = null;
        }
        else if (codeBase.getProtocol().equals("http"))
        {
            serverMode = true;
            serverHost = getParameter("Server");
            if (serverHost == null)
            {
                serverHost = codeBase.getHost();
            }
        }

        zoomCounters = new SampleBuffer[lastIndex + 1];
        for (int i = 0; i < (lastIndex + 1); i++)
        {
            zoomCounters[i] = new SampleBuffer();
        }

        serverPort = getParameter("Port");
        if (serverPort == null)
        {
            serverPort = "80";
        }

        mediaId = getParameter("MediaID");
        if (mediaId == null)
        {
            mediaId = "";
        }

        resUser = getParameter("ResUser");
        if (resUser == null)
        {
            resUser = "";
        }

        resIp = getParameter("ResIP");
        if (resIp == null)
        {
            resIp = "0.0.0.0";
        }

        postUrl = getParameter("PostURL");
        if (postUrl == null)
        {
            postUrl = "";
        }

        postName = getParameter("PostName");
        if (postName == null)
        {
            postName = "ResponseXML";
        }

        // Extension Params :
        extKeys = new String[10];
        extNames = new String[10];
        extValues = new String[10];

        // Every slot starts as an empty string, so sendStart can test lengths for slots without a
        // parameter.
        int i = 0;
        do
        {
            extKeys[i] = "";
            extNames[i] = "";
            extValues[i] = "";
            i++;
        } while (i < 10);

        // ParamExt0 to ParamExt9 are read; a missing one keeps its empty slot.
        int idx = 0;
        do
        {
            parameter = getParameter("ParamExt" + idx);
            if (parameter != null) parseExtParam(parameter, idx);
            idx++;
        } while (idx < 10);

        // A non-empty back_sound turns audio on; the icon code starts at iconCodeAudioOff, the
        // code toggleAudio treats as playing, matching start, which begins looping the clip.
        audioUrl = getParameter("back_sound");
        if (audioUrl != null)
        {
            if (!audioUrl.equals(""))
            {
                audioIconCode = iconCodeAudioOff;
                hasAudio = true;
            }
        }

        // play_button OFF, in any case and ignoring surrounding spaces, hides the play, pause and
        // speed buttons; any other value or none shows them.
        parameter = getParameter("play_button");
        if (parameter == null)
            showPlayButton = true;
        else if (parameter.trim().toUpperCase().equals("OFF"))
            showPlayButton = false;
        else showPlayButton = true;

        // Only progressbar ON, in any case, turns the loading bar on.
        parameter = getParameter("progressbar");
        if (parameter == null)
            showProgress = false;
        else if (parameter.trim().toUpperCase().equals("ON"))
            showProgress = true;
        else showProgress = false;

        zoomStepParam = getParameter("zoom_step");
        if (zoomStepParam == null)
        {
            zoomStepParam = "1";
        }
        // zoom_step defaults to 1, zoom up to factor 2; a value outside 0 to 5 keeps zoomStep at
        // its initial 16.
        zoomIndex = Integer.parseInt(zoomStepParam, 10);

        switch (zoomIndex)
        {
            case 0: zoomStep = zoomLevelOne; break;
            case 1: zoomStep = zoomLevelTwo; break;
            case 2: zoomStep = zoomLevelFour; break;
            case 3: zoomStep = zoomLevelEight; break;
            case 4: zoomStep = zoomLevelSixteen; break;
            case 5: zoomStep = zoomLevelThirtyTwo; break;
        }

        int i1;
        frameNames = new String[lastIndex + 1];
        frameLinks = new String[lastIndex + 1];
        frames = new Image[lastIndex + 1];
        effectDurations = new int[lastIndex + 1];
        effectTypes = new int[lastIndex + 1];
        tiles2x2 = new Image[count2x2];
        tiles4x4 = new Image[count4x4];
        tiles8x8 = new Image[count8x8];
        tiles16x16 = new Image[count16x16];
        loaded2x2 = new boolean[count2x2];
        loaded4x4 = new boolean[count4x4];
        loaded8x8 = new boolean[count8x8];
        loaded16x16 = new boolean[count16x16];

        buttonSize = new Dimension(20, 20);
        sliderStep = new Dimension();
        sliderSize = new Dimension();

        // each_effectN has three ';'-separated fields: the first is skipped, the second is the
        // duration and the third the effect code, with "-" meaning 200 and 3000. "x;500;3090"
        // gives a 500 duration and the fade. A missing parameter becomes "-;-;-", while a value
        // with fewer than three fields makes nextToken throw.
        for (idx = firstIndex; idx <= lastIndex; idx++)
        {
            parameter = getParameter("each_effect" + idx);

            if (parameter == null)
            {
                parameter = "-;-;-";
            }

            StringTokenizer st = new StringTokenizer(parameter, ";");
            parameter = st.nextToken();
            parameter = st.nextToken();

            if ((parameter == null) || (parameter.equals("-")))
            {
                parameter = "200";
            }

            effectDurations[idx] = Integer.parseInt(parameter, 10);

            parameter = st.nextToken();

            if ((parameter == null) || (parameter.equals("-")))
            {
                parameter = "3000";
            }

            effectTypes[idx] = Integer.parseInt(parameter, 10);

            // Frame 0 is shown plain during loading; its configured effect waits in
            // firstEffectCode for run to restore.
            if (idx == firstIndex)
            {
                firstEffectCode = effectTypes[idx];
                effectTypes[idx] = effectCodePlain;
            }
        }

        // The player receives the frame range, firstIndex, the string "forward" and the duration
        // array; start starts it when it is not yet alive.
        player = new TrickPlay(firstIndex, lastIndex, firstIndex, "forward", effectDurations);
        clear2x2Tiles();
        clear4x4Tiles();
        clear8Tiles();
        clear16Tiles();
        sourceImage = createImage(1, 1);
        // Blocks until the button strip, banner and vendor image have loaded or failed.
        loadProgressImages("button.gif");

        // background and foreground are hex RGB parameters; when missing the applet gets a fixed
        // default color. foregroundColor is replaced near the end of init.
        backgroundColor = getColorParam("background");
        if (backgroundColor == null)
            setBackground(new Color(102, 102, 204));
        else
            setBackground(backgroundColor);
        foregroundColor = getColorParam("foreground");
        if (foregroundColor == null)
            setForeground(Color.white);
        else
            setForeground(foregroundColor);

        // Starting with playing set and ready cleared lets the first frame be drawn plain.
        setPlaying(true);
        setReady(false);

        // LinkImg names the shared marker image, tracked under ID 1; links with their own image
        // use ID 2 + index in the same tracker.
        parameter = getParameter("LinkImg");
        if (parameter != null)
        {
            linkImageName = parameter;
            linkTracker = new MediaTracker(this);

            try
            {
                linkImage = getImage(new URL(getCodeBase(), linkImageName));
                linkTracker.addImage(linkImage, 1);
            }
            catch (MalformedURLException e)
            {
                System.out.println(getCodeBase() + linkImageName + " cannot be loaded.");
            }

            parameter = getParameter("Links");
            // Links is read only when LinkImg is given. The value is the link count; "0" or no
            // Links disables links.
            if ((parameter != null) && (!parameter.equals("0")))
            {
                // Links gives the count; each link is read from Link1, Link2 and so on, with
                // "-;-;-;-" when missing.
                linkCount = Integer.parseInt(parameter, 10);
                hasLinks = true;
                links = new ViewConfig[linkCount];
                linkSizes = new Dimension[linkCount];
                for (idx = firstLink; idx < linkCount; idx++)
                {
                    links[idx] = new ViewConfig();
                    parameter = getParameter("Link" + (idx + 1));
                    if (parameter == null) { parameter = "-;-;-;-"; }

                    StringTokenizer st = new StringTokenizer(parameter, ";");

                    parameter = st.nextToken();
                    // A "-" or negative first or second field hides the link; any other non-number
                    // makes parseInt throw.
                    i1 = parameter.equals("-") ? -1 : Integer.parseInt(parameter, 10);
                    if ((parameter != null) && (!parameter.equals("-")) && (i1 >= 0))
                    {
                        links[idx].origin.x = i1;
                    } //x1
                    else
                    {
                        links[idx].visible = false;
                    }

                    parameter = st.nextToken();
                    i1 = parameter.equals("-") ? -1 : Integer.parseInt(parameter, 10);
                    if ((parameter != null) && (!parameter.equals("-")) && (i1 >= 0))
                    {
                        links[idx].origin.y = i1;
                    } //y1
                    else
                    {
                        links[idx].visible = false;
                    }

                    // Point links keep a 20x20 hit box; rectangle links replace it below.
                    linkSizes[idx] = new Dimension(20, 20);

                    parameter = st.nextToken();

                    // A third field starting with '_' or '-' is the window target, which makes
                    // this a point link; anything else is read as the second corner's x.
                    if (parameter.startsWith("_") || parameter.startsWith("-") || (parameter == null))
                    {
                        if ((parameter != null) && (!parameter.equals("-")))
                        {
                            links[idx].target = parameter;
                        }
                        else
                        {
                            links[idx].target = "_blank";
                        } //target
                    }
                    else
                    {
                        // Rectangle links store the centre and full size of the corner pair:
                        // "10;20;110;60;_self;page.html;3;Info" gives centre (60, 40), size 100 by
                        // 40, target _self, label page.html, frame 3 and href Info.
                        i1 = Integer.parseInt(parameter, 10);
                        //x2
                        links[idx].origin.x = (i1 + links[idx].origin.x) / 2;
                        linkSizes[idx].width = Math.abs(i1 - links[idx].origin.x) * 2;
                        // fullWidth and fullHeight keep the full-scale size so updateZoomLinks can
                        // rescale it.
                        links[idx].fullWidth = linkSizes[idx].width;

                        parameter = st.nextToken();
                        i1 = Integer.parseInt(parameter, 10);
                        //y2
                        links[idx].origin.y = (i1 + links[idx].origin.y) / 2;
                        linkSizes[idx].height = Math.abs(i1 - links[idx].origin.y) * 2;
                        links[idx].fullHeight = linkSizes[idx].height;
                        links[idx].rectangle = true;

                        parameter = st.nextToken();

                        if ((parameter != null) && (!parameter.equals("-")))
                        {
                            links[idx].target = parameter;
                        }
                        else
                        {
                            links[idx].target = "_blank";
                        } //target
                    }

                    // The label is shown as status text and also becomes pageUrl, the address
                    // opened on click: absolute when it starts with "http", otherwise relative to
                    // the code base. A malformed URL hides the link.
                    parameter = st.nextToken();
                    String label = parameter;

                    if ((parameter != null) && (!parameter.equals("-")))
                    {
                        links[idx].label = parameter;
                    }
                    else
                    {
                        links[idx].label = "http:://www.company.example";
                    } //link_label
                    try
                    {
                        if (links[idx].label.startsWith("http"))
                        {
                            links[idx].pageUrl = new URL(links[idx].label);
                        }
                        else
                        {
                            links[idx].pageUrl = new URL(getCodeBase(), links[idx].label);
                        }
                    }
                    catch (MalformedURLException e)
                    {
                        links[idx].visible = false;
                        System.err.println("513" + e.toString());
                    }

                    int frameParsed = 0;
                    try
                    {
                        parameter = st.nextToken();

                        // A field longer than two characters is not a frame number. It is taken as
                        // the image or href, and the link is put on the last frame. Otherwise the
                        // field gives the frame number.
                        if (lastIndex != 0)
                        {
                            if (parameter.length() > 2)
                            {
                                frameParsed = 0;
                                links[idx].frame = lastIndex;
                            }
                            else
                            {
                                frameParsed = 1;
                                links[idx].frame = Integer.parseInt(parameter, 10);
                                parameter = st.nextToken();
                            }
                        }
                        else
                        {
                            links[idx].frame = 0;
                        }

                        // A name ending .gif, .jpg or .bmp is the link's own marker image, fetched
                        // and tracked under ID 2 + index; the field after it is the href.
                        if ((parameter.endsWith(".gif")) || (parameter.endsWith(".jpg")) || (parameter.endsWith(".bmp")))
                        {
                            links[idx].imageName = parameter;
                            if (links[idx].imageName != null)
                            {
                                try
                                {
                                    links[idx].imageUrl = new URL(getCodeBase(), links[idx].imageName);
                                    links[idx].image = getImage(links[idx].imageUrl);
                                    linkTracker.addImage(links[idx].image, 2 + idx);
                                    links[idx].ownImage = true;
                                }
                                catch (MalformedURLException e)
                                {
                                    // failed to open image
                                    System.out.println(getCodeBase() + label + " cannot be loaded.");
                                }
                            }

                            links[idx].href = st.nextToken();
                            if (links[idx].href != null)
                            {
                                links[idx].hasHref = true;
                            }
                        }
                        else
                        {
                            links[idx].ownImage = false;
                            links[idx].image = linkImage;
                            links[idx].href = parameter;
                            if (links[idx].href != null)
                            {
                                links[idx].hasHref = true;
                            }
                        } //href
                    }
                    catch (NoSuchElementException e)
                    {
                        if (frameParsed == 0)
                            links[idx].frame = firstIndex;
                        if (links[idx].ownImage)
                        {
                            links[idx].hasHref = false;
                        }
                        else
                        {
                            links[idx].image = linkImage;
                            links[idx].ownImage = false;
                            links[idx].hasHref = false;
                        }
                    }
                }
            }
            else
            {
                linkCount = 0;
                hasLinks = false;
            }
            // Sets the starting link positions for the unzoomed view.
            updateLinkPositions();
        }

        // Registers every frame, then waits for the first one, whose size sets the layout.
        loadThumbnails();

        try
        {
            frameTracker.waitForID(firstIndex);
        }
        catch (Throwable e)
        {
            showError(e.toString());
        }

        imageSize = new Dimension(frames[firstIndex].getWidth(this), frames[firstIndex].getHeight(this));

        // Both sizes at -1 mean the frame did not load; the applet size minus 20 for the bar is
        // used instead.
        if ((imageSize.width == -1) && (imageSize.height == -1))
        {
            imageError = true;
            imageSize.width = this.getSize().width;
            imageSize.height = this.getSize().height - 20;
        }
        quarterSize = new Dimension(imageSize.width / 4, imageSize.height / 4);
        halfSize = new Dimension(imageSize.width / 2, imageSize.height / 2);
        appletSize = new Dimension(imageSize.width, imageSize.height + buttonSize.height);

        Hashtable pbHash;
        String strValue;
        // progressbaroption is parsed by PairParser into a table; the keys text, width, height,
        // posX, poxY, color, border_color, bg_color and font_color are read, each with a default.
        String pbParam = getParameter("progressbaroption");
        if (pbParam != null)
        {
            PairParser progressBarParser = new PairParser(pbParam);
            pbHash = progressBarParser.getTable();
        }
        else
        {
            pbHash = new Hashtable();
        }

        strValue = (String) pbHash.get("text");
        if (strValue == null)
        {
            progressText = "Loading...";
        }
        else
        {
            progressText = strValue;
        }

        strValue = (String) pbHash.get("width");
        if (strValue == null)
        {
            progressWidth = appletSize.width / 2;
        }
        else
        {
            progressWidth = Integer.parseInt(strValue, 10);
        }

        strValue = (String) pbHash.get("height");
        if (strValue == null)
        {
            progressHeight = 18;
        }
        else
        {
            progressHeight = Integer.parseInt(strValue, 10);
        }

        strValue = (String) pbHash.get("posX");
        if (strValue == null)
        {
            progressX = appletSize.width / 2 - progressWidth / 2;
        }
        else
        {
            progressX = Integer.parseInt(strValue, 10);
        }

        strValue = (String) pbHash.get("poxY");
        if (strValue == null)
        {
            // The default places the bar 20 pixels above the vertical centre: applet height 320
            // and bar height 18 give 160 - 9 - 20 = 131.
            progressY = appletSize.height / 2 - progressHeight / 2 - 20;
        }
        else
        {
            progressY = Integer.parseInt(strValue, 10);
        }

        barColor = parseColor((String) pbHash.get("color"));
        if (barColor == null)
        {
            barColor = new Color(90, 90, 190);
        }

        borderColor = parseColor((String) pbHash.get("border_color"));
        if (borderColor == null)
        {
            borderColor = new Color(125, 128, 120);
        }

        bgColor = parseColor((String) pbHash.get("bg_color"));
        if (bgColor == null)
        {
            bgColor = new Color(128, 128, 120);
        }

        fontColor = parseColor((String) pbHash.get("font_color"));
        if (fontColor == null)
        {
            fontColor = new Color(255, 255, 255);
        }

        progressRect = new Rectangle(progressX, progressY, progressWidth, progressHeight);

        progressBar = new ProgressPainter(progressRect, progressText, fontColor, barColor, bgColor, borderColor);

        pixels = new int[imageSize.width * imageSize.height];
        alphaPixels = new int[imageSize.width * imageSize.height];
        imageOrigin = new Point(0, 0);
        imageRect = new Rectangle(imageOrigin.x, imageOrigin.y, imageSize.width, imageSize.height);
        sliceRect = new Rectangle();

        // A zoom_step of 0 removes the zoom button, and a single-frame sequence, lastIndex 0,
        // removes the play, pause and speed buttons.
        if (zoomIndex != zoomLevelNone)
        {
            hasZoomButton = true;
        }
        else
            hasZoomButton = false;
        if (lastIndex != 0)
        {
            hasControls = true;
        }
        else
            hasControls = false;

        // The icons are cut from sourceImage before it is flushed.
        splitButtonImages();

        sourceImage.flush();

        barSize = new Dimension(buttonSize.width, buttonSize.height);

        layoutButtons();

        // offscreen adds a fixed 20 pixels for the bar, while the bar images use barSize, whose
        // height is the button height.
        offscreen = createImage(imageSize.width, imageSize.height + 20);
        bufferImage = createImage(barSize.width, barSize.height);
        pauseStatusImage = createImage(barSize.width, barSize.height);
        playStatusImage = createImage(barSize.width, barSize.height);
        setLayout(null);
        setSize(appletSize.width, appletSize.height);
        prevMouse.y = prevMouse.x = -1;
        // A light vendor background gives black status text, otherwise white, replacing the
        // foreground parameter for the text drawn in the bar.
        if (isLightBackground())
            foregroundColor = Color.black;
        else
            foregroundColor = Color.white;
    }

    private final void clear2x2Tiles()
    {
        // Same as clear16Tiles for the 2x2 grid.
        for (int i = 0; i < count2x2; i++)
        {
            if (tracker2x2.checkID(i))
                tracker2x2.removeImage(tiles2x2[i], i);

            if (tiles2x2[i] != null)
            {
                tiles2x2[i].flush();
                tiles2x2[i] = null;
            }
            loaded2x2[i] = false;
        }
    }

    private final void load2x2Tile(int idx)
    {
        // Same as load16Tile for the 2x2 grid, with __2by2__ in the file name.
        tiles2x2[idx] = getImage(getCodeBase(), frameNames[player.getCurrentFrame()] + "__2by2__" + idx + ".jpg");
        tracker2x2.addImage(tiles2x2[idx], idx);
        loaded2x2[idx] = true;
    }

    private final void showError(String message)
    {
        // The message stays in the bar as "Error : message" until statusMessage is next replaced.
        System.err.println(message);
        statusMessage = "Error : " + message;
    }

    private void layoutButtons()
    {
        // Places buttons from the right edge of the bar: audio rightmost, then play, pause and
        // speed, then zoom. With a 400-pixel image, 20-pixel buttons and every button shown, audio
        // is at 380, play 320, pause 340, speed 360 and zoom 300, leaving a 300-pixel status bar.
        buttonCount = 0;

        if (hasAudio)
        {
            buttonCount++;
            audioButtonPos = new Point(imageSize.width - buttonCount * buttonSize.width, imageSize.height);
            audioRect = new Rectangle(audioButtonPos.x, audioButtonPos.y, buttonSize.width, buttonSize.height);
        }
        else
        {
            audioButtonPos = new Point(0, 0);
            audioRect = new Rectangle(audioButtonPos.x, audioButtonPos.y, 0, 0);
        }

        if ((hasControls) && (showPlayButton))
        {
            buttonCount += 3;
            playButtonPos = new Point(imageSize.width - buttonCount * buttonSize.width, imageSize.height);
            playRect = new Rectangle(playButtonPos.x, playButtonPos.y, buttonSize.width, buttonSize.height);
            pauseButtonPos = new Point(playButtonPos.x + buttonSize.width, playButtonPos.y);
            pauseRect = new Rectangle(pauseButtonPos.x, pauseButtonPos.y, buttonSize.width, buttonSize.height);
            speedButtonPos = new Point(pauseButtonPos.x + buttonSize.width, pauseButtonPos.y);
            // The speed button is split: its top half speeds up and its bottom half slows down.
            speedUpRect = new Rectangle(speedButtonPos.x, speedButtonPos.y, buttonSize.width, buttonSize.height / 2);
            speedDownRect = new Rectangle(speedButtonPos.x, speedButtonPos.y + buttonSize.height / 2, buttonSize.width, buttonSize.height / 2);
        }
        else
        {
            playButtonPos = new Point(0, 0);
            playRect = new Rectangle(playButtonPos.x, playButtonPos.y, 0, 0);
            pauseButtonPos = new Point(0, 0);
            pauseRect = new Rectangle(pauseButtonPos.x, pauseButtonPos.y, 0, 0);
            speedButtonPos = new Point(0, 0);
            speedUpRect = new Rectangle(speedButtonPos.x, speedButtonPos.y, 0, 0);
            speedDownRect = new Rectangle(speedButtonPos.x, speedButtonPos.y, 0, 0);
        }

        if (hasZoomButton)
        {
            buttonCount++;
            zoomButtonPos = new Point(imageSize.width - buttonCount * buttonSize.width, imageSize.height);
            zoomRect = new Rectangle(zoomButtonPos.x, zoomButtonPos.y, buttonSize.width, buttonSize.height);
        }
        else
        {
            zoomButtonPos = new Point(0, 0);
            zoomRect = new Rectangle(zoomButtonPos.x, zoomButtonPos.y, 0, 0);
        }

        barSize.width = appletSize.width - buttonSize.width * buttonCount;

        // The bar keeps at least 1 pixel, so the images created from barSize never get a zero
        // width.
        if (barSize.width < 1)
        {
            barSize.width = 1;
        }
    }

    public final void stop()
    {
        // Stops the worker thread and the audio; the ticker and player threads keep running, and
        // start creates a new worker.
        stopped = true;

        if (thread != null)
        {
            thread.stop();
            thread = null;
        }

        if (hasAudio)
        {
            stopAudio();
        }

        System.gc();
    }

    private final void toggleAudio()
    {
        // iconCodeAudioOff means the clip is playing, so pressing then stops it and shows the on
        // icon; otherwise the player is paused while the clip starts and then continues.
        if (audioIconCode == iconCodeAudioOff)
        {
            audioIconCode = iconCodeAudioOn;
            repaint();
            stopAudio();
        }
        else
        {
            statusMessage = "Connecting...";
            audioIconCode = iconCodeAudioOff;
            player.pause();
            repaint();
            playAudio();
            player.continuePlayback();
        }
    }

    // Load Audio Clip
    private final void loadAudio()
    {
        if (!hasAudio)
        {
            return;
        }

        // getAudioClip resolves back_sound against the code base.
        audioClip = getAudioClip(getCodeBase(), audioUrl);
    }

    private final void startAudioLoop()
    {
        if (!hasAudio)
        {
            return;
        }

        // The current clip is stopped, then looped again when one was loaded.
        stopAudio();

        if (audioClip != null)
        {
            audioClip.loop();
        }
    }

    private final void stopAudio()
    {
        if (!hasAudio)
        {
            return;
        }

        // Relies on audioClip having been assigned by start through loadAudio.
        audioClip.stop();
    }

    public final void handle_pressAudio()
    {
        toggleAudio();
    }

    // draws the zoom tiles that have finished loading
    private final void updateLoadState()
    {
        // Draws every visible tile of the current grid that has arrived and counts it, while tiles
        // outside viewRect count as lost; tilesComplete becomes true when the drawn count equals
        // the grid size minus the lost count, for example 9 drawn and 7 outside at factor 4.
        // Nothing is requested here; drawZoomed does that during paint.
        int cells = 0;
        int lost = 0;
        imageOffset.x = panPos.x * zoomFactor;
        imageOffset.y = panPos.y * zoomFactor;
        Graphics tg = offscreen.getGraphics();
        switch (zoomFactor)
        {
            case zoomLevelTwo:
            {
                // The 2x2 grid has no visibility test, so all four tiles must arrive.
                for (int i = 0; i < count2x2; i++)
                {
                    if ((loaded2x2[i] == true) && (tracker2x2.statusID(i, true) == MediaTracker.COMPLETE))
                    {
                        tg.drawImage(tiles2x2[i],
                                -imageOffset.x + (i % gridColumnsTwo) * imageSize.width,
                                -imageOffset.y + (i / gridRowsTwo) * imageSize.height,
                                this);
                        cells++;
                        repaint();
                    }
                }
                break;
            }
            case zoomLevelFour:
            {
                for (int i = 0; i < count4x4; i++)
                {
                    if (!isTileVisible(i, gridColumns4))
                        lost++;
                    else
                    {
                        if ((loaded4x4[i]) && (tracker4x4.statusID(i, true) == MediaTracker.COMPLETE))
                        {
                            tg.drawImage(tiles4x4[i], -imageOffset.x + (i % gridColumns4) * imageSize.width, -imageOffset.y + (i / gridRows4) * imageSize.height, this);
                            cells++;
                            repaint();
                        }
                    }
                }
                break;
            }
            case zoomLevelEight:
            {
                for (int i = 0; i < count8x8; i++)
                {
                    if (!isTileVisible(i, gridColumns8))
                        lost++;
                    else
                    {
                        if ((loaded8x8[i]) && (tracker8x8.statusID(i, true) == MediaTracker.COMPLETE))
                        {
                            tg.drawImage(tiles8x8[i],
                                    -imageOffset.x + (i % gridColumns8) * imageSize.width,
                                    -imageOffset.y + (i / gridRows8) * imageSize.height,
                                    this);
                            cells++;
                            repaint();
                        }
                    }
                }
                break;
            }
            case zoomLevelSixteen:
            {
                for (int i = 0; i < count16x16; i++)
                {
                    if (!isTileVisible(i, gridColumns16))
                        lost++;
                    else
                    {
                        if ((loaded16x16[i]) && (tracker16x16.statusID(i, true) == MediaTracker.COMPLETE))
                        {
                            tg.drawImage(tiles16x16[i],
                                    -imageOffset.x + (i % gridColumns16) * imageSize.width,
                                    -imageOffset.y + (i / gridRows16) * imageSize.height,
                                    this);
                            cells++;
                            repaint();
                        }
                    }
                }
                break;
            }
            case zoomLevelThirtyTwo:
            {
                for (int i = 0; i < count16x16; i++)
                {
                    if (!isTileVisible(i, gridColumns16))
                        lost++;
                    else
                    {
                        if ((loaded16x16[i]) && (tracker16x16.statusID(i, true) == MediaTracker.COMPLETE))
                        {
                            tg.drawImage(tiles16x16[i],
                                    -imageOffset.x + (i % gridColumns16) * imageSize.width * zoomFactor / zoomLevelSixteen,
                                    -imageOffset.y + (i / gridRows16) * imageSize.height * zoomFactor / zoomLevelSixteen,
                                    (imageSize.width * zoomFactor / zoomLevelSixteen),
                                    (imageSize.height * zoomFactor / zoomLevelSixteen),
                                    this);
                            cells++;
                            repaint();
                        }
                    }
                }
                break;
            }
            default:
                break;
        }

        tg.dispose();

        // At level one no tiles exist and getTileCount returns 0, so the view counts as complete
        // at once.
        if (cells == getTileCount() - lost)
        {
            tilesComplete = true;
        }
        else
        {
            tilesComplete = false;
        }
    }

    // encode url strings
    private static final String encodeParams(Hashtable params)
    {
        // check the arguments
        if (params == null)
        {
            throw new IllegalArgumentException("argument is null");
        }
        // initialize stuff
        String key;
        String value;
        // Joins key=value pairs with '&', each side encoded with URLEncoder's single-argument
        // form, which uses the platform default charset and turns spaces into '+'. Pairs follow
        // the Hashtable's enumeration order, not the order they were put in.
        StringBuffer buffer = new StringBuffer();

        // append each parameter
        boolean first = true;
        Enumeration e = params.keys();
        for (; e.hasMoreElements(); )
        {
            // deposit &, unless we are first
            if (first)
            {
                first = false;
            }
            else
            {
                buffer.append('&');
            }

            // add the key/value pair
            key = (String) e.nextElement();
            value = (String) params.get(key);
            buffer.append(URLEncoder.encode(key));
            buffer.append('=');
            buffer.append(URLEncoder.encode(value));
        }

        // return the final encoded parameter string
        return buffer.toString();
    }

    private final void clear4x4Tiles()
    {
        // Same as clear16Tiles for the 4x4 grid.
        for (int i = 0; i < count4x4; i++)
        {
            if (tracker4x4.checkID(i))
                tracker4x4.removeImage(tiles4x4[i], i);

            if (tiles4x4[i] != null)
            {
                tiles4x4[i].flush();
                tiles4x4[i] = null;
            }
            loaded4x4[i] = false;
        }
    }

    /**
     * Draws the markers for the current frame. Rectangle links get no shared
     * marker image. The sizes are taken from the images so the hit tests match what is drawn.
     */
    private final void drawLinks()
    {
        // Link positions and rectangle sizes are recomputed for the current zoom first, so drawing
        // and the hit tests in the mouse handlers use the same values.
        updateZoomLinks();

        Graphics g = offscreen.getGraphics();

        for (int idx = firstLink; idx < linkCount; idx++)
        {
            if ((links[idx].visible) && (links[idx].frame == player.getCurrentFrame()))
            {
                // Until its image has arrived a link is not drawn, but its previous hit box stays
                // in linkSizes.
                if ((linkTracker.statusID(2 + idx, true) == MediaTracker.COMPLETE) && (links[idx].ownImage))
                {
                    linkSizes[idx].width = links[idx].image.getWidth(null);
                    linkSizes[idx].height = links[idx].image.getHeight(null);
                    g.drawImage(links[idx].image, links[idx].position.x - (linkSizes[idx].width / 2), links[idx].position.y - (linkSizes[idx].height / 2), this);
                }
                else if ((linkTracker.statusID(1, true) == MediaTracker.COMPLETE) && (!links[idx].ownImage) && (!links[idx].rectangle))
                {
                    linkSizes[idx].width = linkImage.getWidth(null);
                    linkSizes[idx].height = linkImage.getHeight(null);
                    g.drawImage(linkImage, links[idx].position.x - (linkSizes[idx].width / 2), links[idx].position.y - (linkSizes[idx].height / 2), this);
                }
            }
        }
        g.dispose();
    }

    private final void clear4x4Tile(int idx)
    {
        // Same as clear16Tile for the 4x4 grid.
        if (tracker4x4.checkID(idx))
        {
            tracker4x4.removeImage(tiles4x4[idx], idx);
        }

        if ((tiles4x4[idx] != null))
        {
            tiles4x4[idx].flush();
            tiles4x4[idx] = null;
        }

        loaded4x4[idx] = false;
    }

    private final void load4x4Tile(int idx)
    {
        // Same as load16Tile for the 4x4 grid, with __4by4__ in the file name.
        tiles4x4[idx] = getImage(getCodeBase(), frameNames[player.getCurrentFrame()] + "__4by4__" + idx + ".jpg");
        tracker4x4.addImage(tiles4x4[idx], idx);
        loaded4x4[idx] = true;
    }

    /**
     * AWT's default update clears the component before paint; calling paint directly skips that
     * clear, since paint covers the area from offscreen.
     */
    public final synchronized void update(Graphics g) { paint(g); }

    public final void mouseEntered(MouseEvent event) {}

    private final void updateZoomLinks()
    {
        // Maps each link's origin, given in the coordinates of the deepest zoom that zoomIndex
        // allows, to the current view: at that level imageOffset is subtracted, each shallower
        // level halves the origin again before subtracting, and level one or none divides by the
        // full factor. With zoomIndex 2 at factor 2, origin (800, 600) and imageOffset (100, 50)
        // give (300, 250). zoomIndex 4 and 5 share the mapping with factor 16 as the unscaled
        // level.
        switch (zoomIndex)
        {
            case 0:
            {
                for (int idx = firstLink; idx < linkCount; idx++)
                {
                    if (links[idx].rectangle)
                    {
                        linkSizes[idx].width = links[idx].fullWidth;
                        linkSizes[idx].height = links[idx].fullHeight;
                    }
                    links[idx].position.x = links[idx].origin.x;
                    links[idx].position.y = links[idx].origin.y;
                }
                break;
            }
            case 1:
            {
                for (int idx = firstLink; idx < linkCount; idx++)
                {
                    if (getZoom() == zoomLevelTwo)
                    {
                        links[idx].position.x = (links[idx].origin.x - imageOffset.x);
                        links[idx].position.y = (links[idx].origin.y - imageOffset.y);
                    }
                    else
                    {
                        if (links[idx].rectangle)
                        {
                            linkSizes[idx].width = links[idx].fullWidth / 2;
                            linkSizes[idx].height = links[idx].fullHeight / 2;
                        }
                        links[idx].position.x = (links[idx].origin.x / 2);
                        links[idx].position.y = (links[idx].origin.y / 2);
                    }

                    // A link counts as visible when its position lies within the applet width and
                    // above the 20-pixel bar.
                    if ((links[idx].position.x <= getSize().width) && (links[idx].position.y <= getSize().height - 20))
                    {
                        links[idx].visible = true;
                    }
                    else
                    {
                        links[idx].visible = false;
                    }
                }
                break;
            }
            case 2:
            {
                for (int idx = firstLink; idx < linkCount; idx++)
                {
                    if (getZoom() == zoomLevelFour)
                    {
                        links[idx].position.x = (links[idx].origin.x - imageOffset.x);
                        links[idx].position.y = (links[idx].origin.y - imageOffset.y);
                    }
                    else if (getZoom() == zoomLevelTwo)
                    {
                        if (links[idx].rectangle)
                        {
                            linkSizes[idx].width = links[idx].fullWidth / 2;
                            linkSizes[idx].height = links[idx].fullHeight / 2;
                        }
                        links[idx].position.x = (links[idx].origin.x / 2 - imageOffset.x);
                        links[idx].position.y = (links[idx].origin.y / 2 - imageOffset.y);
                    }
                    else
                    {
                        if (links[idx].rectangle)
                        {
                            linkSizes[idx].width = links[idx].fullWidth / 4;
                            linkSizes[idx].height = links[idx].fullHeight / 4;
                        }
                        links[idx].position.x = (links[idx].origin.x / 4);
                        links[idx].position.y = (links[idx].origin.y / 4);
                    }

                    if ((links[idx].position.x <= getSize().width) && (links[idx].position.y <= getSize().height - 20))
                    {
                        links[idx].visible = true;
                    }
                    else
                    {
                        links[idx].visible = false;
                    }
                }
                break;
            }
            case 3:
            {
                for (int idx = firstLink; idx < linkCount; idx++)
                {
                    if (getZoom() == zoomLevelEight)
                    {
                        links[idx].position.x = (links[idx].origin.x - imageOffset.x);
                        links[idx].position.y = (links[idx].origin.y - imageOffset.y);
                    }
                    else if (getZoom() == zoomLevelFour)
                    {
                        if (links[idx].rectangle)
                        {
                            linkSizes[idx].width = links[idx].fullWidth / 2;
                            linkSizes[idx].height = links[idx].fullHeight / 2;
                        }
                        links[idx].position.x = (links[idx].origin.x / 2 - imageOffset.x);
                        links[idx].position.y = (links[idx].origin.y / 2 - imageOffset.y);
                    }
                    else if (getZoom() == zoomLevelTwo)
                    {
                        if (links[idx].rectangle)
                        {
                            linkSizes[idx].width = links[idx].fullWidth / 4;
                            linkSizes[idx].height = links[idx].fullHeight / 4;
                        }
                        links[idx].position.x = (links[idx].origin.x / 4 - imageOffset.x);
                        links[idx].position.y = (links[idx].origin.y / 4 - imageOffset.y);
                    }
                    else
                    {
                        if (links[idx].rectangle)
                        {
                            linkSizes[idx].width = links[idx].fullWidth / 8;
                            linkSizes[idx].height = links[idx].fullHeight / 8;
                        }
                        links[idx].position.x = (links[idx].origin.x / 8);
                        links[idx].position.y = (links[idx].origin.y / 8);
                    }

                    if ((links[idx].position.x <= getSize().width) && (links[idx].position.y <= getSize().height - 20))
                    {
                        links[idx].visible = true;
                    }
                    else
                    {
                        links[idx].visible = false;
                    }
                }
                break;
            }
            case 4:
            case 5:
            {
                for (int idx = firstLink; idx < linkCount; idx++)
                {
                    if (getZoom() == zoomLevelSixteen)
                    {
                        links[idx].position.x = (links[idx].origin.x - imageOffset.x);
                        links[idx].position.y = (links[idx].origin.y - imageOffset.y);
                    }
                    else if (getZoom() == zoomLevelEight)
                    {
                        if (links[idx].rectangle)
                        {
                            linkSizes[idx].width = links[idx].fullWidth / 2;
                            linkSizes[idx].height = links[idx].fullHeight / 2;
                        }
                        links[idx].position.x = (links[idx].origin.x / 2 - imageOffset.x);
                        links[idx].position.y = (links[idx].origin.y / 2 - imageOffset.y);
                    }
                    else if (getZoom() == zoomLevelFour)
                    {
                        if (links[idx].rectangle)
                        {
                            linkSizes[idx].width = links[idx].fullWidth / 4;
                            linkSizes[idx].height = links[idx].fullHeight / 4;
                        }
                        links[idx].position.x = (links[idx].origin.x / 4 - imageOffset.x);
                        links[idx].position.y = (links[idx].origin.y / 4 - imageOffset.y);
                    }
                    else if (getZoom() == zoomLevelTwo)
                    {
                        if (links[idx].rectangle)
                        {
                            linkSizes[idx].width = links[idx].fullWidth / 8;
                            linkSizes[idx].height = links[idx].fullHeight / 8;
                        }
                        links[idx].position.x = (links[idx].origin.x / 8 - imageOffset.x);
                        links[idx].position.y = (links[idx].origin.y / 8 - imageOffset.y);
                    }
                    else
                    {
                        if (links[idx].rectangle)
                        {
                            linkSizes[idx].width = links[idx].fullWidth / 16;
                            linkSizes[idx].height = links[idx].fullHeight / 16;
                        }

                        links[idx].position.x = (links[idx].origin.x / 16);
                        links[idx].position.y = (links[idx].origin.y / 16);
                    }

                    if ((links[idx].position.x <= getSize().width) && (links[idx].position.y <= getSize().height - 20))
                    {
                        links[idx].visible = true;
                    }
                    else
                    {
                        links[idx].visible = false;
                    }
                }
                break;
            }
            default:
                break;
        }
    }

    private final void updateLinkPositions()
    {
        // Sets unzoomed positions at init by dividing each origin by 2 to the power zoomIndex,
        // with 16 for zoomIndex 4 and 5: zoomIndex 3 turns (800, 400) into (100, 50). Visibility
        // uses the same test as updateZoomLinks.
        for (int idx = firstLink; idx < linkCount; idx++)
        {
            if (zoomIndex == 1)
            {
                links[idx].position.x = (links[idx].origin.x / 2);
                links[idx].position.y = (links[idx].origin.y / 2);
            }
            else if (zoomIndex == 2)
            {
                links[idx].position.x = (links[idx].origin.x / 4);
                links[idx].position.y = (links[idx].origin.y / 4);
            }
            else if (zoomIndex == 3)
            {
                links[idx].position.x = (links[idx].origin.x / 8);
                links[idx].position.y = (links[idx].origin.y / 8);
            }
            else if ((zoomIndex == 4) || (zoomIndex == 5))
            {
                links[idx].position.x = (links[idx].origin.x / 16);
                links[idx].position.y = (links[idx].origin.y / 16);
            }

            if ((links[idx].position.x <= getSize().width) && (links[idx].position.y <= getSize().height - 20))
            {
                links[idx].visible = true;
            }
            else
            {
                links[idx].visible = false;
            }
        }
    }

    public final void handle_unload()
    {
        // Asks run to send the reports and waits in 1-second sleeps: it returns when unloaded is
        // set, when the worker thread is missing or dead, on interruption, or after 11 sleeps. run
        // reads the request only after loading ends, so an unload during loading waits the full
        // time.
        int wt = 0;

        try
        {
            unloadRequested = true;
            for (;;)
            {
                if (!unloaded)
                {
                    if (thread != null)
                    {
                        if (thread.isAlive())
                        {
                            try
                            {
                                Thread.sleep(1000);
                            }
                            catch (InterruptedException e12)
                            {
                                break;
                            }
                        }
                        else break;
                    }
                    else
                        break;
                }
                else break;
                wt++;
                if (wt > 10)
                {
                    System.out.println("Failed in handle_unload : time out for sending data");
                    break;
                }
            }
        }
        catch (Exception e)
        {
            System.out.println("Failed in handle_unload" + e.toString());
        }
    }

    /**
     * Audio starts before the worker thread. The blinker and the player start last, on the first
     * start only, and run until destroy().
     */
    public final void start()
    {
        // Each call builds a new worker, so start after stop resumes playback; the audio clip is
        // fetched again each time.
        stopped = false;
        if (hasAudio)
        {
            loadAudio();
            startAudioLoop();
        }

        // The worker runs at maximum priority; a failure to set it is only printed.
        thread = new Thread(this);
        thread.start();
        try
        {
            thread.setPriority(Thread.MAX_PRIORITY);
        }
        catch (Exception e) { System.out.println(e.toString()); }
        if (!ticker.isAlive())
            ticker.start();
        if (!player.isAlive())
            player.start();
    }

    private final void parseExtParam(String param, int id)
    {
        // Stores the URL-encoded halves of a "name=value" parameter in slot id: "color=red" gives
        // name "color" and value "red". StringTokenizer treats each '=' as a delimiter, so "a==b"
        // splits the same way and anything after a second '=' is dropped; a value without '='
        // leaves both halves empty.
        if (param == null)
        {
            return;
        }

        //put
        extKeys[id] = URLEncoder.encode(param);
        StringTokenizer st = new StringTokenizer(param, "==");

        try
        {
            extNames[id] = URLEncoder.encode(st.nextToken());
            extValues[id] = URLEncoder.encode(st.nextToken());
        }
        catch (NoSuchElementException enx)
        {
            extNames[id] = "";
            extValues[id] = "";
        }
    }

    private final void drawCursorBox(int x, int y)
    {
        // Draws the zoom box in XOR mode as 10-pixel corner marks on a box of half the image size,
        // centred on (x, y) as far as clampCursor allows. With a 400x300 image and the pointer at
        // (350, 100) the box spans (200, 25) to (400, 175). Drawing it again at the same spot
        // removes it, which paint uses to move the box.
        if (offscreen == null)
            return;

        // At the deepest allowed zoom no further step is possible, so no box is drawn.
        if (getZoom() == zoomStep)
            return;

        Graphics tg = offscreen.getGraphics();

        clampCursor(x, y);
        tg.setXORMode(dragColor);

        tg.drawLine(cursorPos.x, cursorPos.y, cursorPos.x + 10, cursorPos.y);
        tg.drawLine(cursorPos.x, cursorPos.y, cursorPos.x, cursorPos.y + 10);

        tg.drawLine(cursorPos.x + halfSize.width, cursorPos.y, cursorPos.x + halfSize.width - 10, cursorPos.y);
        tg.drawLine(cursorPos.x + halfSize.width, cursorPos.y, cursorPos.x + halfSize.width, cursorPos.y + 10);
        tg.drawLine(cursorPos.x, cursorPos.y + halfSize.height, cursorPos.x + 10, cursorPos.y + halfSize.height);
        tg.drawLine(cursorPos.x, cursorPos.y + halfSize.height, cursorPos.x, cursorPos.y + halfSize.height - 10);
        tg.drawLine(cursorPos.x + halfSize.width, cursorPos.y + halfSize.height, cursorPos.x + halfSize.width - 10, cursorPos.y + halfSize.height);
        tg.drawLine(cursorPos.x + halfSize.width, cursorPos.y + halfSize.height, cursorPos.x + halfSize.width, cursorPos.y + halfSize.height - 10);

        tg.dispose();
    }

    private final void speedUp()
    {
        // Leaves zoom mode, raises the speed by one step unless at the maximum, and writes the
        // speed to the bar, adding " (Max)" at the top.
        setReady(true);
        if (getZoom() != zoomLevelNone)
            resetZoom();

        if (player.getSpeed() != player.getMaxSpeed())
        {
            player.stepForward();
            speedIconCode = iconCodeSpeedUp;
        }
        statusMessage = player.getSpeed() + " Speed";
        if (player.getSpeed() == player.getMaxSpeed())
        {
            statusMessage += " (Max)";
        }
    }

    private final void clearSpeedHighlight()
    {
        speedIconCode = iconCodeNormalSpeed;
    }

    private final void drawBackground()
    {
        // Builds both bar backgrounds: the banner goes into the play image and the vendor image
        // into the pause image. Columns 0 to 117 are copied as they are, then a button-wide slice
        // from column 120 is placed at 118 and repeated to the right with copyArea; a 300-pixel
        // bar with 20-pixel buttons gets (300 - 120) / 20 = 9 copies.
        Graphics tg = playStatusImage.getGraphics();

        tg.setColor(backgroundColor);
        tg.fillRect(0, 0, barSize.width - 1, barSize.height - 1);

        if ((bannerTracker.statusAll(true)) == MediaTracker.COMPLETE)
        {
            tg.drawImage(bannerImage, 0, 0, 118, buttonSize.height, 0, 0, 118, buttonSize.height, this);
            tg.drawImage(bannerImage, 118, 0, 118 + buttonSize.width, buttonSize.height, 120, 0, 120 + buttonSize.width, buttonSize.height, this);
            int fillCnt = (barSize.width - 120) / buttonSize.width;
            for (int i = 1; i <= fillCnt; i++)
            {
                tg.copyArea(118, 0, buttonSize.width, buttonSize.height, buttonSize.width * i, 0);
            }
        }

        tg.setColor(Color.black);
        tg.drawRect(0, 0, barSize.width, barSize.height - 1);

        tg.dispose();

        tg = pauseStatusImage.getGraphics();

        if ((bannerTracker.statusAll(true)) == MediaTracker.COMPLETE)
        {
            tg.drawImage(vendorImage, 0, 0, 118, buttonSize.height, 0, 0, 118, buttonSize.height, this);
            tg.drawImage(vendorImage, 118, 0, 118 + buttonSize.width, buttonSize.height, 120, 0, 120 + buttonSize.width, buttonSize.height, this);
            int fillCnt = (barSize.width - 120) / buttonSize.width;
            for (int i = 1; i <= fillCnt; i++)
            {
                tg.copyArea(118, 0, buttonSize.width, buttonSize.height, buttonSize.width * i, 0);
            }
        }

        tg.setColor(Color.black);
        tg.drawRect(0, 0, barSize.width, barSize.height - 1);

        tg.dispose();
    }

    private final void splitButtonImages()
    {
        // Cuts the strip into zoomSteps square icons by drawing it shifted left by idx button
        // widths into a new image; the index order fixes which icon is which.
        for (int idx = 0; idx < zoomSteps; idx++)
        {
            Image tmpImg = createImage(buttonSize.width, buttonSize.height);
            Graphics tmpGraphics = tmpImg.getGraphics();
            tmpGraphics.clipRect(0, 0, buttonSize.width, buttonSize.height);
            tmpGraphics.drawImage(sourceImage, -idx * buttonSize.width, 0, this);
            switch (idx)
            {
                case 0: rewindIcon = tmpImg; break;
                case 1: forwardIcon = tmpImg; break;
                case 2: pauseButtonIcon = tmpImg; break;
                case 3: pausePressedIcon = tmpImg; break;
                case 4: normalSpeedIcon = tmpImg; break;
                case 5: speedUpIcon = tmpImg; break;
                case 6: speedDownIcon = tmpImg; break;
                case 7: zoomButtonIcon = tmpImg; break;
                case 8: zoomOutIcon = tmpImg; break;
                case 9: audioOffIcon = tmpImg; break;
                case 10: audioOnIcon = tmpImg; break;
            }
            tmpGraphics.dispose();
        }
    }

    public final void handle_pressZoom()
    {
        toggleZoom();
    }

    private final void resetZoom()
    {
        // Leaves zoom mode completely: factor none, pan at the origin, every tile set dropped.
        zoomFactor = zoomLevelNone;
        setCursor(Cursor.getPredefinedCursor(Cursor.HAND_CURSOR));
        panPos.x = 0;
        panPos.y = 0;
        clear4x4Tiles();
        clear2x2Tiles();
        clear8Tiles();
        clear16Tiles();
    }

//
//  MouseListener methods
//

    public final void mouseClicked(MouseEvent event)
    {
        // Handles clicks: a click on a link of the current frame opens its pageUrl in its target
        // window and marks it pressed. Otherwise effects are turned off and the button decides:
        // right steps forward or zooms out, left steps back or zooms in and records a zoom sample.
        // Clicks outside the image only redraw, since mousePressed handles the buttons.
        int x = event.getX();
        int y = event.getY();
        boolean linkPushed = false;
        interacted = true;

        if (imageRect.contains(x, y))
        {
            int idx;
            for (idx = firstLink; idx < linkCount; idx++)
            {
                // The single & evaluates every test; when hit boxes overlap the last matching link
                // is used.
                if ((links[idx].frame == player.getCurrentFrame())
                        & ((links[idx].position.x - (linkSizes[idx].width / 2)) < x)
                        & ((links[idx].position.x + (linkSizes[idx].width / 2)) > x)
                        & ((links[idx].position.y - (linkSizes[idx].height / 2)) < y)
                        & ((links[idx].position.y + (linkSizes[idx].height / 2)) > y))
                {
                    statusMessage = links[idx].label;
                    clickedLink = idx;
                }
            }
            if (clickedLink != -1)
            {
                getAppletContext().showDocument(links[clickedLink].pageUrl, links[clickedLink].target);
                links[clickedLink].pressed = true;
                linkPushed = true;
            }
            clickedLink = -1;
            if (linkPushed == false)
            {
                setReady(false);
                // getModifiers must equal the button mask exactly, so a click with a modifier key
                // held neither seeks nor zooms.
                switch (event.getModifiers())
                {
                    case InputEvent.BUTTON3_MASK:
                        if (getZoom() == zoomLevelNone)
                        {
                            player.seekForward();
                            player.pause();
                        }
                        else
                        {
                            tilesComplete = false;
                            zoomOutAt(event.getX(), event.getY());
                            lastZoom = getZoom();
                        }
                        break;
                    case InputEvent.BUTTON1_MASK:
                        if (getZoom() == zoomLevelNone)
                        {
                            player.seekRewind();
                            player.pause();
                        }
                        else
                        {
                            tilesComplete = false;
                            zoomAt(event.getX(), event.getY());
                            newZoom = getZoom();
                            // A sample is stored only when the level changed. The first step from
                            // level one stores the click itself; deeper steps store panPos plus
                            // the click divided by the new factor, so panPos (150, 75) at factor 2
                            // with a click at (100, 40) records (200, 95).
                            if (newZoom != lastZoom)
                            {
                                if (lastZoom == zoomLevelOne)
                                {
                                    lastZoom = newZoom;
                                    zoomCounters[player.getCurrentFrame()].addZoom(newZoom);
                                    zoomCounters[player.getCurrentFrame()].addX(x);
                                    zoomCounters[player.getCurrentFrame()].addY(y);
                                }
                                else
                                {
                                    lastZoom = newZoom;
                                    zoomCounters[player.getCurrentFrame()].addZoom(newZoom);
                                    zoomCounters[player.getCurrentFrame()].addX(panPos.x + (x / getZoom()));
                                    zoomCounters[player.getCurrentFrame()].addY(panPos.y + (y / getZoom()));
                                }
                            }
                        }
                        break;
                    default:
                        break;
                }
            }
        }

        drawOverlay();
        repaint();
        lastMouse.x = x;
        lastMouse.y = y;
    }

    public final void mousePressed(MouseEvent event)
    {
        // Buttons act on press, while presses in the image area are left to mouseClicked and
        // mouseDragged. The first press fixes the start of the reported interaction time.
        if (!hasInteracted)
        {
            firstInteractTime = System.currentTimeMillis();
            hasInteracted = true;
        }
        int x = event.getX();
        int y = event.getY();
        interacted = true;
        if (imageRect.contains(x, y))
            return;

        if (zoomRect.contains(x, y))
        {
            toggleZoom();
        }
        else if (playRect.contains(x, y))
        {
            rotate();
        }
        else if (pauseRect.contains(x, y))
        {
            pause();
        }
        else if (speedUpRect.contains(x, y))
        {
            speedUp();
        }
        else if (speedDownRect.contains(x, y))
        {
            speedDown();
        }
        else if (audioRect.contains(x, y))
        {
            toggleAudio();
        }

        repaint();
    }

    public final void mouseDragged(MouseEvent event)
    {
        // Above zoom level one, dragging pans against the pointer, scaled by 2 / factor: at factor
        // 4 a 20-pixel drag left adds 10 to panPos.x. At level one or without zoom the drag scrubs
        // frames: moves of 3 pixels or less on both axes are ignored, a move right seeks forward
        // and a move left seeks back, pausing each time.
        int x = event.getX();
        int y = event.getY();
        interacted = true;
        if (zoomFactor != zoomLevelNone && zoomFactor != zoomLevelOne)
        {
            dragDx = 2 * (lastMouse.x - x) / zoomFactor;
            dragDy = 2 * (lastMouse.y - y) / zoomFactor;
        }
        else
        {
            dragDx = lastMouse.x - x;
            dragDy = lastMouse.y - y;
        }
        lastMouse.x = x;
        lastMouse.y = y;
        if (zoomFactor != zoomLevelNone && zoomFactor != zoomLevelOne)
        {
            setCursor(Cursor.getDefaultCursor());
            panPos.x += dragDx;
            panPos.y += dragDy;
        }
        else
        {
            if (dragDx * dragDx <= 9 && dragDy * dragDy <= 9)
                return;
            setCursor(Cursor.getPredefinedCursor(Cursor.W_RESIZE_CURSOR));
            if (dragDx < -1)
            {
                player.seekForward();
                player.pause();
            }
            else if (dragDx > 1)
            {
                player.seekRewind();
                player.pause();
            }
        }
        setReady(false);
        drawOverlay();
        repaint();
    }

    public final synchronized void paint(Graphics g)
    {
        // Redraws offscreen and copies it to the screen. While loading it shows the bar, the
        // buttons and, unless the progress bar is on, the current frame; the progress bar is then
        // painted straight onto the screen. After loading it draws the frame with its transition
        // or the zoomed view, then the bar, links and buttons.
        if (loadingThumbs)
        {
            drawStatusIcon(statusIndex());

            drawOverlay();

            if (!showProgress)
                drawFrame();

            g.drawImage(offscreen, 0, 0, this);

            if (showProgress)
            {
                progressBar.paintProgress(g, loadPercent);
            }
        }
        else
        {
            int imageIndex = player.getCurrentFrame();

            if (imageError)
            {
                g.clearRect(0, 0, getSize().width, getSize().height - 20);
                g.setColor(foregroundColor);

                g.drawString("Image Error : ", 10, 20);
                g.drawString(frameNames[firstIndex] + ".jpg", 10, 36);
                sleepMillis(1000);
            }

            // Drawing waits until both the current and the outgoing frame are complete; the
            // outgoing check does not start a load.
            if ((frameTracker.statusID(imageIndex, true) == MediaTracker.COMPLETE) && (frameTracker.statusID(outgoingFrame, false) == MediaTracker.COMPLETE))
            {
                if ((getZoom() == zoomLevelNone))
                {
                    drawFrame();
                }
                else
                {
                    // After a mouse move only the XOR box moves: it is drawn at its old spot to
                    // erase it and at the new spot; otherwise the whole zoomed view is rebuilt and
                    // the box drawn on top.
                    if (needsRedraw)
                    {
                        if ((prevMouse.x != lastMouse.x) || (prevMouse.y != lastMouse.y))
                        {
                            drawCursorBox(prevMouse.x, prevMouse.y);
                            drawCursorBox(lastMouse.x, lastMouse.y);
                        }
                        needsRedraw = false;
                    }
                    else
                    {
                        drawZoomed(frames[imageIndex]);
                        drawCursorBox(lastMouse.x, lastMouse.y);
                    }
                }
            }

            prevMouse.x = lastMouse.x;
            prevMouse.y = lastMouse.y;
            drawStatusIcon(statusIndex());

            if (hasLinks)
                drawLinks();

            drawOverlay();
            g.drawImage(offscreen, 0, 0, this);
        }
    }

    private final boolean isReady()
    {
        return ready;
    }

    private final Color parseColor(String c)
    {
        // Parses a hex RGB string: "ff8800" gives (255, 136, 0). null or a malformed string gives
        // null, since parseInt throws NumberFormatException for both.
        try
        {
            return new Color(Integer.parseInt(c, 16));
        }
        catch (Exception e)
        {
            return null;
        }
    }

    private final void setReady(boolean ready)
    {
        this.ready = ready;
    }

    private final boolean isLightBackground()
    {
        // Takes red, green and blue from colorKey by shifting and adds 256 to undo sign extension;
        // all three above 156 count as light. For 0xFFC8C8C8 red is -56 + 256 = 200, so that key
        // is light.
        int red = colorKey << 8 >> 24;
        if (red < 0) red = 256 + red;
        int green = colorKey << 16 >> 24;
        if (green < 0) green = 256 + green;
        int blue = colorKey << 24 >> 24;
        if (blue < 0) blue = 256 + blue;
        if ((red > 156) && (green > 156) && (blue > 156))
            return true;
        else return false;
    }

    private final void clampPan()
    {
        // Keeps the visible window inside the image: the largest pan is the size minus size /
        // factor, so a 400-pixel width at factor 4 allows panPos.x up to 300.
        if (panPos.x < 0)
            panPos.x = 0;
        else if (panPos.x + (float) imageSize.width / (float) zoomFactor > imageSize.width)
            panPos.x = (int) (imageSize.width - (float) imageSize.width / (float) zoomFactor);

        if (panPos.y < 0)
            panPos.y = 0;
        else if (panPos.y + (float) imageSize.height / (float) zoomFactor > imageSize.height)
            panPos.y = (int) (imageSize.height - ((float) imageSize.height / (float) zoomFactor));
    }

    private final void clampCursor(int xpos, int ypos)
    {
        // Puts the box's top-left a quarter image size up and left of the pointer and clamps it
        // between 0 and half the image size, so the half-size box stays inside the image.
        cursorPos.x = xpos - quarterSize.width;
        cursorPos.y = ypos - quarterSize.height;

        if (cursorPos.x < 0)
        {
            cursorPos.x = 0;
        }
        else if (cursorPos.x > halfSize.width)
        {
            cursorPos.x = halfSize.width;
        }

        if (cursorPos.y < 0)
        {
            cursorPos.y = 0;
        }
        else if (cursorPos.y > halfSize.height)
        {
            cursorPos.y = halfSize.height;
        }
    }

    private final void updateSlice()
    {
        // Sets sliceRect to the start of the current frame's transition, and for the fade grabs
        // the frame's pixels. It locks the same monitor as drawFrame and paint, so the geometry is
        // not reset while a step is being drawn. Plain frames need no setup.
        synchronized (this)
        {
            int imageIndex = player.getCurrentFrame();

            int fx = effectCodePlain;

            if (isReady())
            {
                fx = effectTypes[imageIndex];
            }
            switch (fx)
            {
                case effectCodeCentreReveal:
                    sliceRect.x = imageSize.width >> 1;
                    sliceRect.width = 0;
                    sliceRect.height = imageSize.height;
                    break;

                case effectCodeBlinds:
                    sliceRect.x = 0;
                    sliceRect.y = 0;
                    sliceRect.width = imageSize.width;
                    sliceRect.height = 0;
                    break;
                case effectCodeWipeFromLeft:
                    sliceRect.x = 0;
                    sliceRect.y = 0;
                    sliceRect.width = 0;
                    sliceRect.height = imageSize.height;
                    break;
                case effectCodeWipeFromRight:
                    sliceRect.x = imageSize.width;
                    sliceRect.y = 0;
                    sliceRect.width = 0;
                    sliceRect.height = imageSize.height;
                    break;
                case effectCodeSlideFromLeft:
                    sliceRect.x = 0;
                    sliceRect.y = 0;
                    sliceRect.width = imageSize.width;
                    sliceRect.height = imageSize.height;
                    break;
                case effectCodeSlideFromRight:
                    sliceRect.x = imageSize.width;
                    sliceRect.y = 0;
                    sliceRect.width = imageSize.width;
                    sliceRect.height = imageSize.height;
                    break;

                case effectCodeGrow:
                    sliceRect.x = imageSize.width >> 1;
                    sliceRect.y = imageSize.height >> 1;
                    sliceRect.width = 0;
                    sliceRect.height = 0;
                    break;

                case effectCodeShrink:
                    sliceRect.x = 0;
                    sliceRect.y = 0;
                    sliceRect.width = imageSize.width;
                    sliceRect.height = imageSize.height;
                    break;

                case effectCodeFade:
                    // The grab covers the whole frame in default RGB; the returned array replaces
                    // pixels, which the fade loop in drawFrame indexes by imageSize.
                    grabber = new PixelGrabber(frames[imageIndex], 0, 0, -1, -1, true);

                    try
                    {
                        grabber.grabPixels();
                    }
                    catch (InterruptedException ee)
                    {
                        showError("! e908 !");
                    }
                    if ((grabber.getStatus() & ImageObserver.ABORT) != 0)
                    {
                        showError("! e910 !");
                    }

                    pixels = (int[]) grabber.getPixels();
                    sliceRect.x = 0;
                    sliceRect.y = 0;
                    sliceRect.width = imageSize.width;
                    sliceRect.height = imageSize.height;
                    System.gc();
                    break;
            }
        }
    }

    private final void pause()
    {
        // Leaves zoom, pauses the player and shows the pressed pause icon until mouseReleased;
        // effects are turned off.
        setReady(false);
        if (getZoom() != zoomLevelNone)
            resetZoom();

        player.pause();
        updateSlice();
        pauseIconCode = iconCodePausePressed;
    }

    private final void resumeIcon()
    {
        pauseIconCode = iconCodePause;
    }

    private final void playAudio()
    {
        if (!hasAudio)
        {
            return;
        }
        // The current clip is stopped before it is looped again.
        stopAudio();
        if (audioClip != null)
        {
            audioClip.loop();
        }
        else
        {
            audioClip.play();
        }
    }

    public final void handle_pressPause()
    {
        // Public counterpart of the pause button; the icon returns to normal at once since no
        // release follows.
        pause();
        resumeIcon();
    }

    private final boolean isTileVisible(int idx, int div)
    {
        // Tests whether tile idx of a div-by-div grid overlaps viewRect in zoomed pixels. At
        // factor 4 with a 400x300 image and div 4 each tile is 400x300, so tile 6 starts at (800,
        // 300); at factor 32 with div 16 tiles are twice the image size, matching the stretched
        // drawing.
        tileRect.width = imageSize.width * zoomFactor / div;
        tileRect.height = imageSize.height * zoomFactor / div;
        tileRect.x = idx % div * tileRect.width;
        tileRect.y = idx / div * tileRect.height;

        if (tileRect.intersects(viewRect) == true)
        {
            return true;
        }
        return false;
    }

    private final void sleepMillis(int millis)
    {
        // Interruptions are swallowed, so the caller goes on after a shortened sleep.
        try
        {
            Thread.sleep(millis);
        }
        catch (Exception ex) {}
    }

    private final void sleepFrameDelay()
    {
        try
        {
            // The player's weight for the current frame is the delay in milliseconds.
            Thread.sleep(player.getWeight(player.getCurrentFrame()));
        }
        catch (Exception eee) { System.out.println(eee.toString()); }
    }

    private final void rotate()
    {
        // Reverses the player's direction; in zoom mode it first leaves zoom and calls itself once
        // more, which then reverses.
        setReady(true);
        if (getZoom() == zoomLevelNone)
        {
            player.reverse();
        }
        else
        {
            resetZoom();
            rotate();
        }
    }

    // number of tiles in the grid for the current zoom factor
    private final int getTileCount()
    {
        switch (zoomFactor)
        {
            case zoomLevelTwo:
                return count2x2;
            case zoomLevelFour:
                return count4x4;
            case zoomLevelEight:
                return count8x8;
            case zoomLevelSixteen:
            case zoomLevelThirtyTwo:
                // 32x stretches the 16x16 tiles.
                return count16x16;
            default:
                // Zoom 1 returns 0 here.
                return 0;
        }
    }
}
