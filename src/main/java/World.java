/*
 * Runs a full-screen MIDP game on one Canvas. Its own thread calls repaint about every 80 ms, and
 * each paint() steps the state machine in updateState, latches the keys and checks cheat input.
 * Almost all state is static and shared with Actor, Knight, Unit, AnimSet and GliFont, so the
 * order of resets and loads matters. A level loads one step per frame: state 19 sets the counters,
 * state 13 drives updateLoad through pf.bin, the sprites and scene.bin, and state 5 then runs
 * updateGame, which spawns and culls actors, sorts them by depth and draws tiles, HUD and
 * messages. Settings persist in record store XJZB and the top three scores in /score.sav.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.InputStream;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.rms.RecordStore;

/**
 * Key events arrive through keyPressed and keyReleased and only OR bits into s_pressedBuffer and
 * s_releasedBuffer. All game logic and drawing happen in paint(), which run() requests with
 * repaint and waits for with serviceRepaints.
 */
public class World extends Canvas implements Runnable {
    public static int s_kills;
    public static int s_points;
    private static int s_listLength;
    private static int s_gridColor;
    private static int s_gridDirection;
    /**
     * One grid colour per scene, picked by s_sceneCur in drawScrollingGrid only when sceneColored
     * is true. The five entries cover scenes 0 to 4.
     */
    private static final int[] s_sceneGridColors = {13568, 13684736, 11826944, 6316128, 0};
    /**
     * Six particle slots of ten ints, created on first use. [0] is active, [1] the first animation
     * frame, [2] the number of frames to cycle, [3] the remaining life, [4] and [5] the position,
     * [6] and [7] the movement added each frame, and [8] and [9] the two flip flags passed to
     * drawFrame.
     */
    private static int[][] s_menuParticles;
    /**
     * Percent for the black overlay that paint() draws while this is above 0. The alpha is 255 *
     * (100 - level) / 100 and the level drops by 2 each frame, so 60 gives alpha 102; the overlay
     * darkens as the level falls and stops once it reaches 0.
     */
    public static int s_fadeLevel = 0;
    private static byte[][] s_soundData;
    /**
     * Menu slide position from 0 to 10. slideOffset turns it into a pixel shift of step cubed over
     * 4, so 10 moves panels 250 px, past the 240-px screen, and 0 leaves them in place.
     */
    private static int s_slideStep;
    /**
     * Slide phase shared by the menu screens. 1 slides in by counting s_slideStep down to 0, 2
     * slides out by counting it up to 10 and then switches state, and 0 is idle and takes keys.
     * Labels are hidden while it is 1 or 2.
     */
    private static int s_menuStatus;
    public static Font s_fontLarge = Font.getFont(0, 1, 16);
    public static Font s_fontSmall = Font.getFont(0, 1, 8);
    public static Font s_fontMedium = Font.getFont(0, 1, 0);
    /**
     * Colour that drawTextSmall passes to setColor for every character; 65280 is pure green.
     * Screens set it just before each call.
     */
    public static int s_textColor = 65280;
    /**
     * Characters of a type-20 message revealed so far. drawMessageBox adds one per frame, and a
     * fire or 5 press jumps it to the full length.
     */
    public static int s_typedChars;
    /**
     * Screen images loaded lazily, indexed like s_imagePaths. Slots 8 to 11 are the per-scene
     * maps, used as 8 + s_sceneCur by the pause map.
     */
    public static Image[] s_images;
    public static final String[] s_imagePaths = {"/_arrow.png", "/_blizzard.png", "/_cover.png", "/_end.png", "/_lvover.png",
            "/_mainmenubg.png", "/_soundop.png", "/_zalpha.png", "/_wmv1.png", "/_wmv2.png", "/_wmv3.png", "/_wmv4.png"};
    /**
     * While false, actors are not updated and actors of type 0 are not drawn. Message, dialog and
     * level-end code clear it to freeze play.
     */
    public static boolean s_gameRunning = true;
    /**
     * Current scene 0 to 4, used to index every per-scene table. Winning moves it up by one, and
     * reaching 4 leads to the credits. In scene 4 the pause key is ignored and syncSaveState does
     * nothing.
     */
    public static byte s_sceneCur = 0;
    /**
     * Per-state counter, reset on most state changes. It holds the fade frame in the splashes, the
     * first visible line in the help and about lists, the band animation in states 14 and 22, and
     * the inset for drawIris. In states 16 and 17 it holds the key mask that ended the screen.
     */
    public static int s_stateTimer;
    /**
     * Bytes of the current scene's entry from scene.bin: a big-endian actor count, then one record
     * per actor whose first byte is its length, not counting itself. setupActors and
     * isActorVisible read the type at +1, flags at +3, spawn x and y at +5 and +7, and a box at +9
     * to +12.
     */
    public static byte[] s_sceneData;
    /**
     * Cinematic bar step. updateGame grows it while a linked actor is in state 1 or control is
     * taken, and shrinks it by one per frame once play resumes. updateHud draws nothing at 5 or
     * more.
     */
    public static int s_letterboxStep;
    /**
     * Holds the letterbox step that the pause map clears when it opens.
     */
    public static int s_savedLetterboxStep;
    /**
     * Actor that drives a scripted sequence. It alone updates while play is frozen, fire or 5 sets
     * its pendingRecall flag, messages are not shown while it is set, and the pause map centres on
     * the camera instead of the player.
     */
    public static Actor s_linkedActor;
    /**
     * Extra byte blocks that updateLoad reads after the five scene entries of scene.bin;
     * s_sceneEntryCount is their number.
     */
    public static byte[][] s_sceneEntries;
    public static int s_sceneEntryCount;
    public static int s_shakeX;
    public static int s_shakeY;
    /**
     * The MIDlet, used for getResourceAsStream on its class and for destroyApp when run() ends.
     */
    public static SCC midlet;
    public String serialCode = "SERVICE_NUMBER";
    public String productCode = "PRODUCT_CODE";
    public Image backImage = null;
    /**
     * Dialog panel size for state 110. wrapText breaks the first dialog text at panelWidth - 20 =
     * 190 px, and its lines start at (320 - panelHeight) / 2 = 25.
     */
    public int panelWidth = 210;
    public int panelHeight = 270;
    /**
     * Persisted in XJZB. State 110 sets it on option 2, together with new Knight ability limits.
     */
    public static boolean speedBoost = false;
    /**
     * Persisted in XJZB. While true, a death in state 5 restores the player to 80 health at once
     * instead of opening the state-110 dialog. State 110 sets it when option 1 is confirmed.
     */
    public boolean hasSavedGame = false;
    /**
     * Set on such an automatic revival, so updateGame shows a red banner in the top 20 px for 20
     * frames, timed by flashTimer.
     */
    public boolean autoRevive = false;
    public int flashTimer = 0;
    /**
     * Persisted in XJZB. While true, updateLoad enters play directly and never opens the state-111
     * dialog. State 111 sets it when option 1 is confirmed with firstTime 3.
     */
    public static boolean musicOn = false;
    /**
     * Choice made in state 111: 1 or 2 once a key picks an option, back to 0 after option 1
     * completes. confirmPressed then completes the chosen option.
     */
    public int pauseOption = 0;
    /**
     * Persisted int that state 111 compares with 2 and 3 to decide what confirming option 1 does.
     * In this class only loadSettings assigns it.
     */
    public static int firstTime = 1;
    /**
     * Dialog texts for states 110 and 111. A '^' inside ends a line when the text goes through
     * drawTextSmall. updateLoad replaces entry 1 for every scene other than 1 before opening state
     * 111.
     */
    public static String[] dialogTexts = {"\u6b7b\u4ea1\u4e86,\u771f\u53ef\u60dc\uff01\u4e0d\u8fc7\u73b0\u5728\u53ef\u4ee5\u5f00\u542f\u6b7b\u4ea1\u590d\u6d3b\u4e86\u529f\u80fd\u4e86,\u53ea\u97001.5\u5143,\u5f00\u542f\u540e\u5c31\u53ef\u514d\u8d39\u81ea\u52a8\u590d\u6d3b\uff01\u662f\u5426\u5f00\u542f\uff1f",
            "\u76ee\u524d\u6e38\u620f\u8fdb\u5ea6\u4e3a10%^\u540e\u9762\u8fd8\u6709\u66f4\u7cbe\u5f69\u7684\u60c5\u8282^\u63091\u952e\u6fc0\u6d3b\u540e\u9762\u6240\u6709\u5267^\u60c5\u53ea\u97003\u5143(\u9700\u53d1\u4e24\u6761^\u77ed\u4fe1)\u6216\u63092\u952e\u53ea\u6fc0\u6d3b^\u672c\u5173\u97001.5\u5143(\u9700\u53d11^\u6761\u77ed\u4fe1)\u3002\u8bf7\u60a8\u9009\u62e9\uff01",
            "\u9690\u8eab\u65f6\u95f4\u592a\u77ed\uff1f\u9690\u8eab\u5468\u671f\u592a\u957f?\u53ea\u97001.5\u5143\u5c31\u53ef\u7ec8\u8eab\u4f7f\u9690\u8eab\u65f6\u95f4\u7ffb10\u500d,\u9690\u8eab\u5468\u671f\u51cf10\u500d\u3002\u53d6\u6d88\u53ef\u4ee5\u6b63\u5e38\u6e38\u620f\uff01"};
    /**
     * Lines of dialogTexts[0] wrapped by wrapText and drawn with drawString in state 110. Set to
     * null when that dialog ends the level.
     */
    public static String[] dialogLines = null;
    /**
     * States 110 and 111 read this flag to act on the chosen option and clear it afterwards. This
     * class only reads and clears it.
     */
    public static boolean confirmPressed = false;
    public static boolean soundOn = true;
    /**
     * Persisted per-scene flags. A set flag lets updateLoad enter that scene without the state-111
     * dialog, and state 111 sets the flag for the current scene on option 2.
     */
    public static boolean[] levelCleared = {false, false, false, false, false};
    /**
     * Option that state 110 acts on: 1 revives the player and sets hasSavedGame, 2 applies the
     * ability change. The death path opens the dialog with 1.
     */
    public static int menuOption = 0;
    /**
     * Loop flag for run(). The last main-menu item clears it, after which run() stops the music
     * and destroys the MIDlet.
     */
    private static boolean s_running = true;
    public static int s_frameCount;
    public static long s_lastFrameTime;
    public static Graphics s_canvasGraphics;
    /**
     * Current screen. 0 is the first load, 1 and 2 splashes, 3 cover, 4 main menu, 5 play, 6
     * drawSettings, 7 drawAbout, 8 drawHelp, 9 drawHighScores and 11 drawCredits. 12 is the pause
     * map, 13 loading, 14 level end, 15 and 16 the won and lost results, 17 level select and 18
     * name entry. 19 and 20 are set-up steps for loading and for the menu, 22 a text card, and 110
     * and 111 dialogs.
     */
    public static byte s_gameState = 0;
    /**
     * Last state seen by paint(). A change, like any key press, sets s_actionPending for that
     * frame.
     */
    public static byte s_prevGameState;
    public static byte s_mainSel;
    public static byte s_transitionStep;
    public static byte s_menuSel;
    public static byte s_levelSel;
    /**
     * Music and effect switches. The settings screen turns one off when the other is turned on.
     * playSound and stopSound return at once while s_soundEnabled is false.
     */
    public static boolean s_musicEnabled = false;
    public static boolean s_soundEnabled = false;
    /**
     * When false, queueMessage drops messages of type below 20.
     */
    public static boolean s_messagesEnabled = true;
    /**
     * When true, keyPressed and keyReleased stop buffering keys. updateGame sets it during
     * controlled sequences.
     */
    public static boolean s_inputLocked;
    public static boolean s_controlFlag;
    /**
     * True during updateState after a state change or key press. It stays set past paint() only on
     * frames where a menu selection moved.
     */
    public static boolean s_actionPending;
    public static byte s_fade;
    public static boolean s_debugLogEnabled;
    /**
     * The low byte is a countdown that handleCheatCodes decrements each frame, resetting the clip
     * while it runs. Bit 0x100 is toggled by cheat 0, and completing a cheat masks the value with
     * 0x10A.
     */
    public static int s_shakeTimer = 0;
    /**
     * True from a '#' press in the menu or in play until the cheat sequence completes or fails.
     */
    private static boolean s_cheatActive;
    /**
     * Which cheats are on. handleCheatCodes applies each active one every frame of play through
     * applyCheat.
     */
    private static boolean[] s_cheatsOn = {false, false, false, false};
    // Key mask sequences of the cheat codes
    private int[][] cheatCodes = {{256, 65536, 8192, 8192, 8192}, {1024, 2048, 4096, 8192, 32768, 32768, 32768},
            {2048, 16384, 16384, 2048, 2048}, {512, 131072, 131072, 16384}};
    /**
     * Number of cheat sequences. Each mask comes from keyToMask, so sequence 0 is the keys 1, 9,
     * 6, 6, 6 and sequence 3 is 2, 0, 0, 7. Every sequence is typed after '#'.
     */
    private int cheatCodeCount = cheatCodes.length;
    /**
     * Sequence chosen by the first key after '#', or -1 before that. s_cheatStep is the position
     * of the next mask to match in it.
     */
    private static int s_cheatIndex = -1;
    private static int s_cheatStep = 0;
    /**
     * While true, updateGame calls drawIris to open the view. restartGame sets it, and drawIris
     * clears it once the view is fully open.
     */
    private static boolean s_irisActive;
    /**
     * Progress through updateLoad. Step 0 prepares and steps 1 to 4 only count, two per entry of
     * s_fontFiles. Then come two steps per entry of s_spriteIds, and at s_loadTotal (169)
     * updateLoad waits for a confirm key.
     */
    public static int s_loadStep;
    private static int s_loadTotal;
    /**
     * Direction of the last menu move, -1 or 1, set by cycleSelection and cleared by paint() after
     * one frame. Menus use it to tint the item just left.
     */
    private static int s_selDirection;
    /**
     * A 240 x 10 ARGB strip of 2400 ints. Callers fill the first row, copy it to the other nine,
     * then draw it 33 times to cover 330 rows, enough for the 320-px screen.
     */
    public static int[] s_frameBuffer = new int[2400];
    /**
     * Scratch ARGB buffer reused by several screens. It is a 240 x 60 half-transparent black band
     * in states 14, 22 and 110, and the 150 x 150 visibility mask of the pause map. Each user
     * allocates it when null and drops it when leaving.
     */
    public static int[] s_sceneBuffer = null;
    /**
     * Alpha ramp drawn over the health bar. The 800 entries are 50 columns by 16 rows, and each
     * row fades from full alpha to near zero across its 50 px.
     */
    public static int[] s_fadeRow = new int[800];
    /**
     * Menu decoration level 0 to 2, cycled with '*'. At 1 or more two extra frames are drawn, and
     * at 2 the side pieces are drawn too.
     */
    private static int s_menuDecorLevel;
    /**
     * Height of the scrolling credits text in px, measured from drawTextSmall's return value each
     * frame.
     */
    private static int s_creditsHeight;
    /**
     * Glyph metrics taken from animation sets 73 and 74: four bytes per character from '!', with
     * the advance width at offset 2.
     */
    private static byte[] s_fontMetrics;
    private static byte[] s_numFontMetrics;
    /**
     * Raised by drawText and drawTextSmall when text after a run of '^' marks would pass the page
     * bottom of 272. This class never clears it.
     */
    private static boolean s_textOverflow;
    public static int s_redrawFrames;
    public static int s_tickCount;
    /**
     * Number of sound slots, equal to the 21 names in s_soundFiles.
     */
    private static int s_soundCount;
    /**
     * Players indexed like s_soundFiles: slot 0 is built as MIDI from s_musicData, slots 1 to 20
     * from WAV bytes cached in s_soundData. Slots are created on demand and set back to null by
     * stopSound.
     */
    private static Player[] s_players;
    /**
     * Slot of the music player. While that player is started, playSound ignores effects.
     */
    private static int s_musicIndex;
    /**
     * Last effect started. playSound stops it before starting the next one.
     */
    private static int s_lastEffect;
    /**
     * Player last started or stopped, or -1 after stopSound closed it. While some effects play in
     * this slot, new sounds are refused.
     */
    public static int s_currentSound;
    private static byte[][] s_musicData;
    public static final String[] s_soundFiles;
    /**
     * One slot per actor record of the scene, then 30 spare slots. Spare slots are never spawned
     * from scene data and are only cleared when their actor dies.
     */
    public static Actor[] s_actors;
    /**
     * Number of actors placed in s_sortBuf this frame.
     */
    public static short s_visibleCount;
    /**
     * Set while play is frozen by a message, a dialog or the app being hidden.
     */
    public static boolean s_pauseUpdates;
    public static boolean s_eventFlag;
    /**
     * Indices in s_sortBuf where each actor-type layer starts, filled during the spawn pass.
     */
    public static short[] s_layerStarts;
    /**
     * Type thresholds of those layers. An actor whose type reaches thresholds[k], for k from 1 to
     * 3, marks where layer k starts; any marks still unset are filled when the scene actors end.
     */
    public static final byte[] s_layerThresholds;
    public static final int[] s_defaultStyles;
    /**
     * Bitmap fonts loaded from s_fontFiles. drawText uses them; drawTextSmall ignores them and
     * uses the system small font.
     */
    public static GliFont[] s_fonts;
    public static final String[] s_fontFiles;
    /**
     * Table of entry end offsets read by openResource. s_resourceSize is the byte length of the
     * opened entry, and s_resourceStream is positioned at its first byte.
     */
    public static byte[] s_resourceIndex;
    public static int s_resourceSize;
    public static DataInputStream s_resourceStream;
    public static byte[] s_scratch;
    /**
     * The 117 texts from string.bin, indexed by number throughout the screens.
     */
    public static String[] s_strings;
    /**
     * Sprite image paths that follow the texts in string.bin, indexed by sprite id minus 117.
     */
    public static String[] s_spritePaths;
    /**
     * Animation sets from anim.bin. 71 and 72 serve the HUD and messages, 75 the menus and loading
     * screen, and 73 and 74 hold the font metrics. resetLevel releases only 0 to 74.
     */
    public static AnimSet[] s_anims;
    /**
     * Sprite images indexed by id minus 117, filled by loadSprite and cleared by resetLevel.
     */
    public static Image[] s_sprites;
    /**
     * Animation ids that updateLoad marks in s_animNeeded, one list per scene.
     */
    public static final byte[][] s_sceneAnimIds;
    public static boolean[] s_animNeeded;
    /**
     * Sprite ids skipped while loading each scene. updateLoad marks them in s_spriteSkipped at id
     * minus 117.
     */
    public static final short[][] s_sceneSkipSprites;
    public static boolean[] s_spriteSkipped;
    /**
     * All loadable sprite ids, 120 to 201, in load order. Their count of 82 sets the length of the
     * sprite phase of loading.
     */
    public static final short[] s_spriteIds;
    /**
     * Tile rectangle, in map tiles, that the tile cache currently holds. refreshTiles compares it
     * with the camera to find the rows and columns to draw.
     */
    private static int s_tileLeft;
    private static int s_tileTop;
    private static int s_tileRight;
    private static int s_tileBottom;
    /**
     * Forces refreshTiles to redraw the whole cache on its next call.
     */
    public static boolean s_tilesDirty;
    public static Image s_tileA;
    public static Image s_tileB;
    /**
     * Tiles per row in each tileset image: its width divided by 16.
     */
    public static int s_tileColsA;
    public static int s_tileColsB;
    /**
     * Two bytes per map tile, row by row. The first holds 0x80 for a horizontal flip, 0x40 for a
     * vertical flip, 0x20 to use tileset B, and a 5-bit tile type in its low bits; the second is
     * the tile number inside the tileset.
     */
    public static byte[] s_mapData;
    public static int s_tilesetA;
    public static int s_tilesetB;
    /**
     * Map size in tiles, read from pf.bin. The pixel sizes are 16 times that, and the fixed sizes
     * add 8 fractional bits to match actor positions.
     */
    public static int s_mapCols;
    public static int s_mapRows;
    public static int s_mapPixWidth;
    public static int s_mapPixHeight;
    public static int s_mapFixedWidth;
    public static int s_mapFixedHeight;
    /**
     * A 256 x 288 image holding 16 x 18 tiles as a wrap-around buffer: tile (x, y) lives at (x*16
     * mod 256, y*16 mod 288).
     */
    private static Image s_tileCache;
    private static Graphics s_tileCacheGraphics;
    /**
     * Draw list built every frame from s_actors, with the same length. Entries are nulled after
     * drawing.
     */
    public static Actor[] s_sortBuf;
    public static int s_actorCount;
    /**
     * Byte offset of each actor's record inside s_sceneData.
     */
    public static int[] s_actorOffsets;
    public static int s_eventFrames;
    public static int s_eventIndex;
    /**
     * Three-slot ring buffer of messages. s_messageHead is the oldest, s_messageCount how many are
     * queued, and s_messageTimer how many frames the head has been shown.
     */
    public static byte s_messageCount;
    public static byte s_messageTimer;
    protected static byte s_messageHead;
    protected static String[] s_messageQueue;
    protected static byte[] s_messageTypes;
    /**
     * Computed as (18 - font height) >> 1, because '-' binds tighter than '>>'. It is the offset
     * that centres the small font in the 18-px message bar, e.g. 3 for a 12-px font.
     */
    public static final int s_messageBaseline;
    /**
     * Type-17 message text and the key mask that dismisses it. paint() checks the mask during
     * play.
     */
    public static String s_promptMessage;
    public static int s_promptKeys;
    private static boolean s_messageDirty;
    private static String s_currentMessage;
    /**
     * Per-frame key masks. Pressed and released are the events latched this frame, and held stays
     * set from a press to its release. The bits come from keyToMask.
     */
    public static int s_keyHeld;
    public static int s_keyPressed;
    public static int s_keyReleased;
    /**
     * Last key code minus 50, set on both press and release.
     */
    public static int s_lastKey;
    /**
     * Events collected by the key callbacks between frames. readInput moves them into the
     * per-frame masks and clears them.
     */
    public static int s_pressedBuffer;
    public static int s_releasedBuffer;
    public static int s_pendingSelection;
    /**
     * Record store of the top three scores. s_scoreData holds its one record: a count byte, then a
     * name and a score three times, which is 28 bytes for the default table.
     */
    public static RecordStore s_scoreStore;
    public static byte[] s_scoreData;
    public static byte[] s_saveBuffer;
    /**
     * Bytes 4 to 6 hold the focus index, whether an actor was selected, and the score total,
     * written by syncSaveState.
     */
    public static byte[] s_checkpoint;
    /**
     * Copy of s_sceneData taken when the level finished loading. restartGame uses it to restart
     * the level from its beginning.
     */
    public static byte[] s_sceneSnapshot;
    /**
     * Loading-screen rays: a circle of this radius around the centre, and a focus point. See
     * drawRadialLines.
     */
    public static int s_radarRadius;
    public static int s_radarCenterX;
    public static int s_radarCenterY;
    public static int s_radarFocusX;
    public static int s_radarFocusY;
    /**
     * Working values of the current ray, kept in fields between calls.
     */
    public static int s_rayX;
    public static int s_rayY;
    public static int s_rayMidX;
    public static int s_rayMidY;
    /**
     * End points of each ray. Every ray runs from y s_lineTop to y s_lineBottom, with the x values
     * worked out per ray.
     */
    public static int s_lineTopX;
    public static int s_lineTop;
    public static int s_lineBottomX;
    public static int s_lineBottom;
    /**
     * Three letters A to Z for the score table, edited at s_nameCursor in drawNameEntry.
     */
    private static char[] s_playerName;
    private static int s_nameCursor;

    static {
        for (int i = 0; i < s_fadeRow.length; i++) {
            // Alpha falls from 255 at column 0 to 5 at column 49 of each 50-entry row; e.g. column
            // 25 gives 25 * 255 / 50 = 127.
            s_fadeRow[i] = (50 - i % 50) * 255 / 50 << 24;
        }
        s_menuDecorLevel = 2;
        s_creditsHeight = 0;
        s_soundCount = 21;
        s_musicData = new byte[1][];
        s_soundFiles = new String[]{"test_title.mid", "mouseover.wav", "mousedown.wav", "swishin.wav", "swishout.wav",
                "countdown.wav", "button.wav", "tghfir00.wav", "tghlkd00.wav", "tghyes01.wav", "tmadth00.wav",
                "tmdyes02.wav", "tmdyes03.wav", "tmddth00.wav", "tdryes00.wav", "ttadth00.wav", "ttafir00.wav",
                "pzedth00.wav", "pdrdth00.wav", "ptesto00.wav", "nee.wav"};
        s_layerStarts = new short[5];
        s_layerThresholds = new byte[]{0, 1, 16, 33, 58};
        s_defaultStyles = new int[]{6, 3};
        s_fonts = new GliFont[2];
        s_fontFiles = new String[]{"/font.gli", "/fontnum.gli"};
        s_scratch = new byte[4];
        s_sprites = new Image[90];
        s_sceneAnimIds = new byte[][]{{5, 6, 7, 10, 18, 19, 20, 21, 22, 23, 24, 26, 29, 30, 31, 38, 41, 42, 43, 44, 51, 55, 56,
                59, 60, 61, 63, 64, 65, 66, 69, 70},
                {2, 3, 6, 7, 8, 9, 12, 13, 14, 15, 24, 31, 48, 50, 53, 54, 59, 60, 62, 64, 65, 66, 67, 68, 70},
                {2, 3, 4, 10, 11, 13, 14, 15, 18, 22, 24, 25, 26, 32, 38, 41, 42, 43, 44, 48, 53, 54, 56, 58, 59, 60,
                62, 63, 65, 68, 70},
                {3, 5, 6, 7, 10, 11, 18, 26, 51, 53, 54, 56, 58, 59, 60, 62, 63, 64, 66, 67, 68, 69},
                {3, 16, 17, 18, 19, 20, 21, 22, 23, 24, 25, 27, 28, 29, 30, 31, 32, 33, 34, 35, 36, 37, 39, 40, 41, 42,
                43, 44, 45, 46, 47, 48, 49, 50, 51, 52, 53, 54, 55, 56, 58, 62, 63, 64, 65, 66, 67, 68, 69, 70}};
        s_sceneSkipSprites = new short[][]{{186, 185, 184, 181, 173, 172, 171, 170, 169, 168, 167, 165, 162, 161, 160, 153, 150, 149,
                148, 141, 137, 136, 133, 132, 131, 129, 128, 127, 126, 123, 122},
                {189, 188, 185, 184, 183, 182, 179, 178, 177, 176, 167, 160, 144, 142, 139, 138, 133, 132, 130, 128,
                127, 126, 125, 124, 122},
                {189, 188, 187, 181, 180, 178, 177, 176, 173, 169, 167, 166, 165, 159, 153, 150, 149, 148, 144, 139,
                138, 136, 134, 133, 132, 130, 129, 127, 124, 122},
                {188, 186, 185, 184, 181, 180, 173, 165, 141, 139, 138, 136, 134, 133, 132, 130, 129, 128, 126, 125,
                124, 123},
                {188, 175, 174, 173, 172, 171, 170, 169, 168, 167, 166, 164, 163, 162, 161, 160, 159, 158, 157, 156,
                155, 154, 152, 151, 150, 149, 148, 147, 146, 145, 144, 143, 142, 141, 140, 139, 138, 137, 136, 134, 130,
                129, 128, 127, 126, 125, 124, 123, 122}};
        s_spriteIds = new short[]{120, 121, 122, 123, 124, 125, 126, 127, 128, 129, 130, 131, 132, 133, 134, 135, 136, 137,
                138, 139, 140, 141, 142, 143, 144, 145, 146, 147, 148, 149, 150, 151, 152, 153, 154, 155, 156, 157, 158,
                159, 160, 161, 162, 163, 164, 165, 166, 167, 168, 169, 170, 171, 172, 173, 174, 175, 176, 177, 178, 179,
                180, 181, 182, 183, 184, 185, 186, 187, 188, 189, 190, 191, 192, 193, 194, 195, 196, 197, 198, 199, 200,
                201};
        s_messageQueue = new String[3];
        s_messageTypes = new byte[3];
        s_messageBaseline = 18 - s_fontSmall.getHeight() >> 1;
        s_lastKey = -1;
        s_pendingSelection = -1;
        s_scoreStore = null;
        s_scoreData = new byte[31];
        s_saveBuffer = new byte[9];
        s_checkpoint = new byte[7];
        s_radarRadius = 50;
        s_playerName = new char[3];
    }

    /**
     * Draws a grid of lines clipped to the rectangle, shifted each frame so it appears to scroll.
     * The grid spans one extra cell in each direction so the shifted origin never exposes an empty
     * edge. The original colour is restored afterwards, but the clip is not.
     */
    public static void drawScrollingGrid(Graphics g, int x, int y, int width, int height, int cellW, int cellH, boolean sceneColored) {
        int oldColor = g.getColor();
        g.setClip(x, y, width, height);
        int spanW = width + cellW;
        int spanH = height + cellH;
        int rows = spanH / cellH + 2;
        int cols = spanW / cellW + 2;
        // s_gridDirection picks one of four diagonal scroll directions by moving the origin by the
        // frame count modulo the cell size; e.g. cell 5 and frame 13 shift it by 3 px.
        if (sceneColored) {
            if (s_gridDirection == 0) {
                x -= s_frameCount % cellW;
                y -= s_frameCount % cellH;
            } else if (s_gridDirection == 1) {
                x += s_frameCount % cellW - cellW;
                y -= s_frameCount % cellH;
            } else if (s_gridDirection == 2) {
                x += s_frameCount % cellW - cellW;
                y += s_frameCount % cellH - cellH;
            } else if (s_gridDirection == 3) {
                x -= s_frameCount % cellW;
                y += s_frameCount % cellH - cellH;
            }
            s_gridColor = s_sceneGridColors[s_sceneCur];
        } else {
            // Without scene colour the green pulses as a triangle wave. phase = frame * 4 mod 100,
            // and green = 30 + phase up to phase 50, then falls back; frame 10 gives phase 40 and
            // green 70 in bits 8 to 15.
            int phase = (s_frameCount << 2) % 100;
            s_gridColor = (phase < 50 ? phase + 30 : 100 - phase + 30) << 8;
        }
        g.setColor(s_gridColor);
        for (int i = 0; i < rows; i++) {
            g.drawLine(x, y + i * cellH, x + spanW, y + i * cellH);
        }
        for (int i = 0; i < cols; i++) {
            g.drawLine(x + i * cellW, y, x + i * cellW, y + spanH);
        }
        // cols is at least 2, so cols >> 1 never makes the modulo divide by zero. The highlight
        // lands on an even column and moves by two columns each frame.
        int highlight = s_frameCount % (cols >> 1) << 1;
        // For a green-only colour this doubles the green byte for the two neighbour lines, and the
        // middle line below gets three times it.
        g.setColor(s_gridColor >> 8 << 1 << 8);
        g.drawLine(x + (highlight - 1) * cellW, y, x + (highlight - 1) * cellW, y + spanH);
        g.drawLine(x + (highlight + 1) * cellW, y, x + (highlight + 1) * cellW, y + spanH);
        g.setColor((s_gridColor >> 8) * 3 << 8);
        g.drawLine(x + highlight * cellW, y, x + highlight * cellW, y + spanH);
        g.setColor(oldColor);
    }

    /**
     * Moves, ages and draws the six menu particles and spawns new ones in free slots. It needs
     * s_anims[75] to be loaded, and it leaves the clip on the full screen.
     */
    public static void updateMenuParticles() {
        if (s_menuParticles == null) {
            s_menuParticles = new int[6][10];
        }
        for (int i = 0; i < 6; i++) {
            if (s_menuParticles[i][0] != 0) {
                s_menuParticles[i][4] += s_menuParticles[i][6];
                s_menuParticles[i][5] += s_menuParticles[i][7];
                // Life drops by 1 each frame, or only on odd frames when the first frame number is
                // above 20, which slows those animations down.
                s_menuParticles[i][3] -= s_menuParticles[i][1] > 20 ? s_frameCount % 2 : 1;
                if (s_menuParticles[i][3] < 0) {
                    s_menuParticles[i][0] = 0;
                } else {
                    // The frame cycles through [2] frames starting at [1]; e.g. first frame 21, 5
                    // frames and life 3 draw frame 24.
                    s_anims[75].drawFrame(s_menuParticles[i][1] + s_menuParticles[i][3] % s_menuParticles[i][2],
                            s_menuParticles[i][4], s_menuParticles[i][5], s_menuParticles[i][8] != 0,
                            s_menuParticles[i][9] != 0);
                }
            } else if (s_frameCount % 60 == i * 9 && Actor.randomRange(0, 2) == 0) {
                // A free slot i gets a chance to spawn every 60 frames, at frame offset i * 9
                // (about every 4.8 s at 80 ms a frame), and spawns only when randomRange(0, 2)
                // returns 0.
                s_menuParticles[i][0] = 1;
                if (i == 0) {
                    s_menuParticles[i][1] = Actor.randomRange(0, 2) == 0 ? 18 : 19;
                    s_menuParticles[i][2] = 1;
                    s_menuParticles[i][3] = Actor.randomRange(0, 5) + 8;
                    s_menuParticles[i][4] = Actor.randomRange(0, 80) - 40;
                    s_menuParticles[i][5] = -20;
                    s_menuParticles[i][6] = 20;
                    s_menuParticles[i][7] = 20;
                    s_menuParticles[i][8] = 0;
                    s_menuParticles[i][9] = 0;
                } else if (i == 1) {
                    s_menuParticles[i][1] = 20;
                    s_menuParticles[i][2] = 1;
                    s_menuParticles[i][3] = 7;
                    s_menuParticles[i][4] = Actor.randomRange(0, 20) + 190;
                    s_menuParticles[i][5] = 108;
                    s_menuParticles[i][6] = -10;
                    s_menuParticles[i][7] = 10;
                    s_menuParticles[i][8] = 1;
                    s_menuParticles[i][9] = 0;
                } else if (i == 2) {
                    s_menuParticles[i][1] = 21;
                    s_menuParticles[i][2] = 5;
                    s_menuParticles[i][3] = 5;
                    s_menuParticles[i][4] = Actor.randomRange(0, 60) + 110;
                    s_menuParticles[i][5] = 188;
                    s_menuParticles[i][6] = 0;
                    s_menuParticles[i][7] = 0;
                    s_menuParticles[i][8] = Actor.randomRange(0, 2) == 0 ? 0 : 1;
                    s_menuParticles[i][9] = 0;
                } else if (i == 3 || i == 4) {
                    s_menuParticles[i][1] = Actor.randomRange(0, 2) == 0 ? 33 : 26;
                    if (i == 3) {
                        s_menuParticles[i][4] = Actor.randomRange(0, 70);
                        s_menuParticles[i][5] = Actor.randomRange(0, 70);
                    } else {
                        s_menuParticles[i][4] = Actor.randomRange(0, 50) + 130;
                        s_menuParticles[i][5] = Actor.randomRange(0, 60) + 108;
                    }
                    s_menuParticles[i][2] = 6;
                    s_menuParticles[i][3] = 6;
                    s_menuParticles[i][6] = 0;
                    s_menuParticles[i][7] = 0;
                    s_menuParticles[i][8] = Actor.randomRange(0, 2) == 0 ? 0 : 1;
                    s_menuParticles[i][9] = Actor.randomRange(0, 2) == 0 ? 0 : 1;
                }
            }
        }
        s_canvasGraphics.setClip(0, 0, 240, 320);
    }

    /**
     * Cubic ease for menu slides. Step 10 gives 1000 >> 2 = 250 px, step 5 gives 31 and step 1
     * gives 0, so panels move fast far from rest and slowly near it.
     */
    private static final int slideOffset() {
        return s_slideStep * s_slideStep * s_slideStep >> 2;
    }

    /**
     * Loads image slot imageIndex from s_imagePaths once and keeps it. Returns true when the slot
     * holds an image, and false for an index of 12 or more or when loading throws. Several states
     * retry in a loop until it returns true.
     */
    public static boolean loadImage(int imageIndex) {
        if (imageIndex >= 12) {
            return false;
        }
        if (s_images == null) {
            s_images = new Image[12];
        }
        if (s_images[imageIndex] != null) {
            return true;
        }
        try {
            s_images[imageIndex] = Image.createImage(s_imagePaths[imageIndex]);
            if (s_images[imageIndex] == null) {
                return false;
            }
        } catch (Exception e) {
            return false;
        }
        return true;
    }

    /**
     * Drops all twelve screen images and asks for garbage collection. s_images must already exist,
     * which any loadImage call with an index below 12 ensures.
     */
    public static void unloadImages() {
        for (int i = 0; i < 12; i++) {
            s_images[i] = null;
        }
        collectGarbage();
    }

    /**
     * Puts the canvas in full-screen mode, shows it and reads the persisted settings, and only
     * then starts the frame thread, so the first frame already sees those settings.
     */
    public World(SCC midletRef) {
        setFullScreenMode(true);
        midlet = midletRef;
        Display.getDisplay(midlet).setCurrent(this);
        loadSettings();
        new Thread(this).start();
    }

    /**
     * Runs the spawn and cull pass of updateGame and draws the actors unsorted, without updating
     * them. State 110 uses it to show the frozen scene behind its dialog.
     */
    public void updateSprites() {
        refreshTiles(Actor.cameraX >> 8, Actor.cameraY >> 8);
        int layerSlot = 1;
        int carried = 0;
        s_visibleCount = 0;
        for (int i = 0; i < s_actors.length; i++) {
            Actor actor = s_actors[i];
            // A scene slot without an actor spawns one when its record's flag 8 is set and either
            // flag 4 is set or the spawn point is near the view. An existing actor is despawned
            // when it is dead, or when it is not keepAlive and is out of view.
            if (i < s_actorCount) {
                if (actor == null) {
                    byte flags = s_sceneData[s_actorOffsets[i] + 3];
                    if ((flags & 8) != 0 && ((flags & 4) != 0 || isActorVisible(i))) {
                        actor = createActor(i);
                    }
                } else if (!actor.alive || !actor.keepAlive && !isActorVisible(i)) {
                    actor.onDespawn();
                    actor.destroy();
                    actor = null;
                }
            } else if (actor != null && !actor.alive) {
                // Spare slots past the scene actors never spawn and are freed only once their
                // actor is dead.
                actor.destroy();
                actor = null;
            }
            // Reaching the first spare slot closes the scene layers: every layer start not yet set
            // points at the current end of the list.
            if (i == s_actorCount) {
                for (int k = 1; k <= carried; k++) {
                    s_sortBuf[s_visibleCount++] = s_sortBuf[s_actorCount + 30 - k];
                }
                while (layerSlot < s_layerThresholds.length) {
                    s_layerStarts[layerSlot++] = s_visibleCount;
                }
            }
            if (actor != null) {
                if (i < s_actorCount) {
                    // Moves the layer marks forward while the actor's type reaches the next
                    // threshold. E.g. type 20 at list position 3 with slot 1 sets starts 1 and 2
                    // to 3 and leaves slot 3 next.
                    for (int k = layerSlot; k < s_layerThresholds.length - 1 && actor.type >= s_layerThresholds[k]; k++) {
                        s_layerStarts[k] = s_visibleCount;
                        layerSlot = k + 1;
                    }
                }
                s_sortBuf[s_visibleCount++] = actor;
            }
        }
        for (int k = 0; k < s_visibleCount; k++) {
            // Type-0 actors are drawn only while play runs, and a hidden player is ticked instead
            // on odd ticks. Each entry is nulled so the list keeps no stale references.
            if (!s_sortBuf[k].hidden && (s_gameRunning || s_sortBuf[k].type != 0)) {
                s_sortBuf[k].draw(Actor.cameraX, Actor.cameraY);
            } else if (s_sortBuf[k] == Actor.player && s_tickCount % 2 == 1) {
                s_sortBuf[k].tick();
            }
            s_sortBuf[k] = null;
        }
    }

    /**
     * Writes the 12-byte settings record of XJZB: five levelCleared flags, speedBoost,
     * hasSavedGame, musicOn and the int firstTime. Record 1 is replaced when it exists. Any
     * failure only prints a message, so the settings may go unsaved.
     */
    public void saveSettings() {
        try {
            RecordStore store = RecordStore.openRecordStore("XJZB", true);
            ByteArrayOutputStream bos = new ByteArrayOutputStream();
            DataOutputStream dos = new DataOutputStream(bos);

            for (int i = 0; i < levelCleared.length; i++) {
                dos.writeBoolean(levelCleared[i]);
            }

            dos.writeBoolean(speedBoost);
            dos.writeBoolean(hasSavedGame);
            dos.writeBoolean(musicOn);
            dos.writeInt(firstTime);

            byte[] data = bos.toByteArray();
            if (store.getNumRecords() > 0) {
                store.setRecord(1, data, 0, data.length);
            } else {
                store.addRecord(data, 0, data.length);
            }

            bos.close();
            store.closeRecordStore();

        } catch (Exception e) {
            System.out.println("Can't save Role RMS");
        }
    }

    /**
     * Reads the record in the order saveSettings writes it. With no record, or when reading fails
     * part way, the fields not yet read keep their current values.
     */
    public void loadSettings() {
        try {
            RecordStore store = RecordStore.openRecordStore("XJZB", true);
            if (store.getNumRecords() > 0) {
                ByteArrayInputStream bis = new ByteArrayInputStream(store.getRecord(1));
                DataInputStream dis = new DataInputStream(bis);

                for (int i = 0; i < levelCleared.length; i++) {
                    levelCleared[i] = dis.readBoolean();
                    System.out.println("ispass" + levelCleared[i]);
                }
                speedBoost = dis.readBoolean();
                hasSavedGame = dis.readBoolean();
                musicOn = dis.readBoolean();
                firstTime = dis.readInt();
                dis.close();
                bis.close();
            }
            store.closeRecordStore();
        } catch (Exception e) {
            System.out.println("Can't load Role RMS");
        }
    }

    /**
     * Starts a new thread running a MusicThread for this canvas with argument 0; each call starts
     * another one.
     */
    public void startMusicThread() {
        MusicThread musicThread = new MusicThread(this, 0);
        new Thread(musicThread).start();
    }

    /**
     * Splits text into lines no wider than maxWidth using the font currently set on
     * s_canvasGraphics, so it works only while a paint is in progress. A '\n' also ends a line.
     */
    public static String[] wrapText(String text, int maxWidth) {
        int startPos = 0;
        int textWidth = 0;
        int lineCount = 0;
        Vector lines = new Vector();
        // The added '\n' flushes the last line.
        String inputText = text + '\n';

        for (int i = 0; i < inputText.length(); i++) {
            textWidth += s_canvasGraphics.getFont().charWidth(inputText.charAt(i));
            // The character that reaches the limit starts the next line, and its width is not
            // carried over. E.g. with 12-px characters and maxWidth 190, the 16th character brings
            // the width to 192, so the first line holds the first 15.
            if (textWidth >= maxWidth || inputText.charAt(i) == '\n') {
                lines.addElement(new String(inputText.substring(startPos, i)));
                startPos = i;
                // A newline is dropped rather than carried to the next line.
                if (inputText.charAt(i) == '\n') {
                    startPos++;
                }
                lineCount++;
                textWidth = 0;
            }
        }

        String[] wrappedLines = new String[lines.size()];
        for (int i = 0; i < lines.size(); i++) {
            wrappedLines[i] = (String) lines.elementAt(i);
        }

        return wrappedLines;
    }

    /**
     * Frame loop: request a repaint, wait for it with serviceRepaints, then yield until 80 ms have
     * passed since the frame began, capping the rate at 12.5 frames per second. A slow frame just
     * starts the next one at once.
     */
    public void run() {
        while (s_running) {
            s_lastFrameTime = System.currentTimeMillis();
            Thread.yield();
            repaint();
            serviceRepaints();
            do {
                Thread.yield();
            } while (System.currentTimeMillis() < s_lastFrameTime + 80L);
        }
        // After s_running is cleared, stop the music and end the MIDlet; midlet is then nulled so
        // nothing uses it again.
        if (s_musicEnabled) {
            SoundManager.stopAll();
        }
        midlet.destroyApp(true);
        midlet = null;
    }

    /**
     * One frame: note state changes, run the current state, latch the keys, then draw any fade
     * overlay. Because readInput runs after updateState, a state always sees the keys latched in
     * the frame before.
     */
    public void paint(Graphics canvasGraphics) {
        if (s_prevGameState != s_gameState || s_keyPressed != 0) {
            s_prevGameState = s_gameState;
            s_actionPending = true;
        }
        s_canvasGraphics = canvasGraphics;
        updateState();
        // A menu move keeps s_actionPending set into the next frame; otherwise it is cleared now.
        if (s_selDirection != 0) {
            s_selDirection = 0;
        } else {
            s_actionPending = false;
        }
        // While a type-17 prompt waits during play, a key in its mask dismisses it and resumes
        // play. That frame skips readInput, so the buffered events wait for the next frame.
        if (5 == s_gameState && 0 != ((s_keyPressed | s_keyHeld) & s_promptKeys)) {
            s_promptKeys = 0;
            s_promptMessage = null;
            s_messageTimer = 60;
            s_pauseUpdates = false;
            s_gameRunning = true;
        } else {
            readInput();
        }

        s_frameCount++;

        if (s_fadeLevel > 0) {
            s_canvasGraphics.setClip(0, 0, 240, 320);
            // E.g. s_fadeLevel 60 gives 255 * 40 / 100 = 102 as the alpha of the black overlay.
            int fxAlpha = 255 * (100 - s_fadeLevel) / 100 << 24;
            for (int i = 0; i < 240; i++) {
                s_frameBuffer[i] = fxAlpha;
            }
            for (int i = 1; i < 10; i++) {
                System.arraycopy(s_frameBuffer, 0, s_frameBuffer, i * 240, 240);
            }
            for (int i = 0; i < 33; i++) {
                s_canvasGraphics.drawRGB(s_frameBuffer, 0, 240, 0, i * 10, 240, 10, true);
            }
            s_fadeLevel -= 2;
        }
    }

    public static void collectGarbage() {
        System.gc();
    }

    public static void setClipRect(Graphics gfx, int x, int y, int width, int height) {
        gfx.setClip(x, y, width, height);
    }

    /**
     * Dispatches on s_gameState; each case draws its screen and may move to the next state.
     * handleCheatCodes runs after the switch, except on the frame where a death during play
     * returns early.
     */
    private void updateState() {
        System.out.println("s_gameState" + s_gameState);
        System.out.println("s_sceneCur" + s_sceneCur);
        switch (s_gameState) {
            // First frame: load the texts, both fonts and all animation sets with font metrics,
            // wait for the cover image, then show the cover.
            case 0:
                loadStrings();
                loadFont(0);
                loadFont(1);
                loadAnimations(true);
                while (!loadImage(2)) {
                }
                s_gameState = 3;
                break;
            // Splash, 30 frames per image. A black overlay fades out over frames 1 to 9 and back
            // in over 20 to 30, its alpha changing by a tenth each frame; e.g. frame 25 gives 255
            // * 5 / 10 = 127. State 1 also reloads the texts, fonts and animations at frame 15.
            case 1: {
                if (++s_stateTimer > 30) {
                    s_stateTimer = 0;
                    while (!loadImage(6)) {
                    }
                    s_gameState = 2;
                }
                if (s_stateTimer == 15) {
                    loadStrings();
                    loadFont(0);
                    loadFont(1);
                    loadAnimations(true);
                }
                clearScreen();
                s_canvasGraphics.drawImage(s_images[1], 120, 160, 3);
                // Frames 10 to 19 show the image without any overlay.
                if (s_stateTimer >= 10 && s_stateTimer < 20) {
                    break;
                }
                int width = s_images[1].getWidth();
                int height = s_images[1].getHeight();
                int[] pixels = new int[width * height];
                for (int i = 0; i < pixels.length; i++) {
                    pixels[i] = s_stateTimer >= 20 ? 255 * (s_stateTimer - 20) / 10 << 24 : 255 * (10 - s_stateTimer) / 10 << 24;
                }
                s_canvasGraphics.drawRGB(pixels, 0, width, 240 - width >> 1, 320 - height >> 1, width, height, true);
                break;
            }
            case 2: {
                if (++s_stateTimer > 30) {
                    s_stateTimer = 0;
                    while (!loadImage(2)) {
                    }
                    s_gameState = 3;
                }
                clearScreen();
                s_canvasGraphics.drawImage(s_images[6], 120, 160, 3);
                if (s_stateTimer >= 10 && s_stateTimer < 20) {
                    break;
                }
                int width = s_images[6].getWidth();
                int height = s_images[6].getHeight();
                int[] pixels = new int[width * height];
                for (int i = 0; i < pixels.length; i++) {
                    pixels[i] = s_stateTimer >= 20 ? 255 * (s_stateTimer - 20) / 10 << 24 : 255 * (10 - s_stateTimer) / 10 << 24;
                }
                s_canvasGraphics.drawRGB(pixels, 0, width, 240 - width >> 1, 320 - height >> 1, width, height, true);
                break;
            }
            // Cover screen. On the first frame it reads every WAV file into memory; after about 20
            // frames it resets the player name to AAA and moves to the menu set-up.
            case 3:
                clearScreen();
                s_canvasGraphics.drawImage(s_images[2], 120, 160, 3);
                s_canvasGraphics.setColor(11389927);
                s_canvasGraphics.drawString(s_strings[35], 120, 180, 17);
                // The timer is bumped here so the sound loading runs only once.
                if (s_stateTimer == 0) {
                    loadSound(-1);
                    s_stateTimer++;
                }

                if (++s_stateTimer > 20) {
                    s_stateTimer = 0;
                    s_gameState = 20;
                    s_playerName = new char[3];
                    s_playerName[0] = 'A';
                    s_playerName[1] = 'A';
                    s_playerName[2] = 'A';
                }
                break;

            // Main menu. Status 1 slides the panel in, status 2 slides it out and then opens the
            // chosen screen, and status 0 takes input.
            case 4:
                System.out.println("s_menuStatus" + s_menuStatus);
                if (s_menuStatus == 1) {
                    if (s_slideStep == 10) {
                        playSound(3);
                    }

                    s_slideStep--;
                    if (s_slideStep == 0) {
                        s_menuStatus = 0;
                    }
                    drawMainMenu();

                } else if (s_menuStatus == 2) {
                    if (s_slideStep == 0) {
                        playSound(4);
                    }

                    s_slideStep++;
                    if (s_slideStep == 10) {
                        s_menuStatus = 1;
                        // Item to state: 0 name entry (18), 1 settings (6), 2 high scores (9), 3
                        // help (8), 4 about (7). Item 5 never gets here, because selecting it ends
                        // the loop.
                        s_gameState = new byte[]{18, 6, 9, 8, 7, 10}[s_mainSel];
                        if (s_gameState == 18) {
                            // A new game starts with the name cursor at 0 and zero kills and
                            // points.
                            s_nameCursor = 0;
                            s_kills = 0;
                            s_points = 0;
                        } else if (s_gameState == 6) {
                        } else if (s_gameState == 9) {
                            // Loads the stored scores into s_scoreData for drawHighScores.
                            saveScores(false);
                        } else if (s_gameState == 8) {
                            s_stateTimer = 0;
                            // Help has 13 lines and about has 20; s_stateTimer is the first line
                            // shown.
                            s_listLength = 13;
                        } else if (s_gameState == 7) {
                            s_stateTimer = 0;
                            s_listLength = 20;
                        } else if (s_gameState == 10) {
                        }
                    }
                    drawMainMenu();

                } else {
                    s_mainSel = cycleSelection((byte) 6, s_mainSel);
                    drawMainMenu();

                    // 0x101010 is fire, the 5 key or the 0x100000 key, as mapped by keyToMask;
                    // 0x40000 below is '*'.
                    if ((s_keyPressed & 0x101010) != 0) {
                        playSound(2);
                        if (s_mainSel == 5) {
                            s_running = false;
                        } else {
                            s_menuStatus = 2;
                        }
                    }

                    if ((s_keyPressed & 0x40000) != 0) {
                        s_menuDecorLevel = ++s_menuDecorLevel % 3;
                    }
                }
                break;

            // During play the 0x200000 key opens the pause map, except in scene 4, and the pause
            // start time is recorded.
            case 5:
                if ((s_keyPressed & 0x200000) != 0 && s_sceneCur != 4) {
                    s_gameState = 12;
                    s_transitionStep = 0;
                    Knight.pauseStartMillis = System.currentTimeMillis();
                }

                // On death the played time is stored first. With hasSavedGame the player is
                // revived at 80 health on the spot and autoRevive shows the banner; otherwise the
                // state-110 dialog opens with option 1. Returning here skips updateGame and the
                // cheats for this frame.
                if (Actor.player.health <= 0) {
                    Knight.pauseStartMillis = System.currentTimeMillis();
                    Knight.playedMillis = Knight.pauseStartMillis - Knight.startTimeMillis - Knight.pausedMillis;
                    if (hasSavedGame) {
                        autoRevive = true;
                        Knight.abilityTimer = -1;
                        Knight.lockdownTimer = -1;
                        Actor.player.health = 80;
                        Knight.pauseEndMillis = System.currentTimeMillis();
                        Knight.pausedMillis += Knight.pauseEndMillis - Knight.pauseStartMillis;
                    } else {
                        s_gameState = 110;
                        menuOption = 1;
                        dialogLines = wrapText(dialogTexts[0], panelWidth - 20);
                    }
                    return;
                }
                updateGame();
                break;

            // Settings: fire, 5 or the 0x100000 key toggles the selected switch. Turning sound or
            // music on turns the other off, and playSound(6) is heard only when sound ended up on.
            case 6:
                if (s_menuStatus == 1) {
                    if (s_slideStep == 10) {
                        playSound(3);
                    }

                    s_slideStep--;
                    if (s_slideStep == 0) {
                        s_menuStatus = 0;
                    }
                    drawSettings();

                } else if (s_menuStatus == 2) {
                    if (s_slideStep == 0) {
                        playSound(4);
                    }

                    s_slideStep++;
                    if (s_slideStep == 10) {
                        s_menuStatus = 1;
                        s_gameState = 4;
                        s_redrawFrames = 3;
                    }
                    drawSettings();

                } else {
                    s_menuSel = cycleSelection((byte) 2, s_menuSel);

                    if ((s_keyPressed & 0x101010) != 0) {
                        if (s_menuSel == 0) {
                            s_soundEnabled = !s_soundEnabled;
                            if (s_soundEnabled && s_musicEnabled) {
                                s_musicEnabled = false;
                            }
                        } else {
                            s_musicEnabled = !s_musicEnabled;
                            if (s_musicEnabled && s_soundEnabled) {
                                s_soundEnabled = false;
                            }
                        }
                        playSound(6);
                    } else if ((s_keyPressed & 0x200000) != 0) {
                        playSound(2);
                        s_menuStatus = 2;
                    }
                    drawSettings();
                }
                break;

            // About screen: held 2/up and 8/down keys scroll one line per frame, keeping
            // s_stateTimer between 0 and the list length minus the 8 visible lines.
            case 7:
                if (s_menuStatus == 1) {
                    if (s_slideStep == 10) {
                        playSound(3);
                    }

                    s_slideStep--;
                    if (s_slideStep == 0) {
                        s_menuStatus = 0;
                    }
                    drawAbout();
                } else if (s_menuStatus == 2) {
                    if (s_slideStep == 0) {
                        playSound(4);
                    }

                    s_slideStep++;
                    if (s_slideStep == 10) {
                        s_menuStatus = 1;
                        s_gameState = 4;
                        s_redrawFrames = 3;
                    }
                    drawAbout();
                } else {
                    if ((s_keyPressed & 0x200000) != 0) {
                        playSound(2);
                        s_menuStatus = 2;
                    } else if ((s_keyHeld & 0x201) != 0 && s_stateTimer > 0) {
                        s_stateTimer--;
                    } else if ((s_keyHeld & 0x8002) != 0 && s_stateTimer < s_listLength - 8) {
                        s_stateTimer++;
                    }
                    drawAbout();
                }
                break;

            // Help screen, scrolled the same way; leaving it resets the first line to 0.
            case 8:
                if (s_menuStatus == 1) {
                    if (s_slideStep == 10) {
                        playSound(3);
                    }

                    s_slideStep--;
                    if (s_slideStep == 0) {
                        s_menuStatus = 0;
                    }
                    drawHelp();
                } else if (s_menuStatus == 2) {
                    if (s_slideStep == 0) {
                        playSound(4);
                    }

                    s_slideStep++;
                    if (s_slideStep == 10) {
                        s_menuStatus = 1;
                        s_gameState = 4;
                        s_redrawFrames = 3;
                        s_stateTimer = 0;
                    }
                    drawHelp();
                } else {
                    if ((s_keyPressed & 0x200000) != 0) {
                        playSound(2);
                        s_menuStatus = 2;
                    } else if ((s_keyHeld & 0x201) != 0 && s_stateTimer > 0) {
                        s_stateTimer--;
                    } else if ((s_keyHeld & 0x8002) != 0 && s_stateTimer < s_listLength - 8) {
                        s_stateTimer++;
                    }
                    drawHelp();
                }
                break;

            // High scores: leaving the screen also calls resetLevel(true) before returning to the
            // menu.
            case 9:
                if (s_menuStatus == 1) {
                    if (s_slideStep == 10) {
                        playSound(3);
                    }

                    s_slideStep--;
                    if (s_slideStep == 0) {
                        s_menuStatus = 0;
                    }
                    drawHighScores();

                } else if (s_menuStatus == 2) {
                    if (s_slideStep == 0) {
                        playSound(4);
                    }

                    s_slideStep++;
                    if (s_slideStep == 10) {
                        s_menuStatus = 1;
                        s_stateTimer = 0;
                        s_gameState = 4;
                        resetLevel(true);
                        s_redrawFrames = 3;
                    }
                    drawHighScores();
                } else {
                    if ((s_keyPressed & 0x200000) != 0) {
                        playSound(2);
                        s_menuStatus = 2;
                    }
                    drawHighScores();
                }
                break;

            // Credits: a confirm key skips straight to the menu set-up; drawCredits also ends the
            // credits on its own.
            case 11:
                drawCredits();
                if ((s_keyPressed & 0x101010) != 0) {
                    s_gameState = 20;
                }
                break;

            // Pause map; the letterbox is cleared while it shows. The 0x200000 key resumes play
            // and adds the pause to Knight.pausedMillis. The 0x100000 key sets health to 0 and
            // ends the mission. Direction keys only change the grid's scroll direction.
            case 12:
                if (s_letterboxStep != 0) {
                    s_savedLetterboxStep = s_letterboxStep;
                    s_letterboxStep = 0;
                }

                drawMap();

                if ((s_keyPressed & 0x200000) != 0) {
                    s_messageDirty = true;
                    s_gameState = 5;
                    s_redrawFrames = 3;
                    // The map mask and image are dropped so the next pause rebuilds them around
                    // the position at that time.
                    s_sceneBuffer = null;
                    s_images[8 + s_sceneCur] = null;
                    Knight.pauseEndMillis = System.currentTimeMillis();
                    Knight.pausedMillis += Knight.pauseEndMillis - Knight.pauseStartMillis;
                } else if ((s_keyPressed & 0x100000) != 0) {
                    Actor.player.health = 0;
                    s_sceneBuffer = null;
                    s_images[8 + s_sceneCur] = null;
                    Actor.endMission();
                } else if ((s_keyPressed & 0x201) != 0) {
                    s_gridDirection = 2;
                } else if ((s_keyPressed & 0x2008) != 0) {
                    s_gridDirection = 3;
                } else if ((s_keyPressed & 0x8002) != 0) {
                    s_gridDirection = 0;
                } else if ((s_keyPressed & 0x804) != 0) {
                    s_gridDirection = 1;
                }
                break;

            // Loading screen: draw the rays, progress bar and tips, then run one updateLoad step.
            case 13: {
                clearScreen();
                drawRadialLines();
                int barY = 300;
                int tipWidth = 160;

                if (s_loadStep < s_loadTotal) {
                    int barWidth = 134;
                    s_canvasGraphics.setColor(2202145);
                    // The bar grows with the sprite slots done, (step - 2) / 2 of 82, over 134 px;
                    // e.g. step 42 gives 20 slots and 32 px.
                    s_canvasGraphics.fillRect(6, barY, barWidth * ((s_loadStep - 2) / 2) / s_spriteIds.length, 3);
                    s_anims[75].drawFrame(13, 74, barY - 3, false, false);

                    if (s_sceneCur != 4) {
                        s_fonts[1].setStyle(3);
                        s_textColor = 11389927;
                        drawTextSmall(s_strings[105], 0, 9, tipWidth, 4608);
                    }

                    s_canvasGraphics.setClip(0, 0, 240, 320);
                    int maxGreen = 255;
                    int percent = s_loadStep * 100 / s_loadTotal;
                    // Each scene has two tips: the first is shown below 50 percent, the second
                    // from 50 percent on.
                    String tipText = s_strings[106 + s_sceneCur * 2 + (percent < 50 ? 0 : 1)];

                    // Fade the tip in and out within each half of the progress
                    int phase = percent % 50;
                    // E.g. 45 percent gives phase 45 and green 255 * 5 / 10 = 127, fading out
                    // before the second tip appears.
                    if (phase < 10) {
                        s_textColor = maxGreen * phase / 10 << 8;
                    } else if (phase < 40) {
                        s_textColor = maxGreen << 8;
                    } else {
                        s_textColor = maxGreen * (50 - phase) / 10 << 8;
                    }
                    drawTextSmall(tipText, 5, 25, 240, 4352);
                } else if (s_frameCount % 8 < 4) {
                    s_fonts[1].setStyle(3);
                    s_textColor = 11389927;
                    drawTextSmall(s_strings[26], 1, 160, 240, 4352);
                }
                updateLoad();
                break;
            }

            // Level end. Play freezes while a half-transparent band opens at y 60 and
            // s_strings[32] types in one character per frame. It ends at once when the player is
            // dead or in scene 3, or on a confirm key after the whole text has been typed, then
            // goes to the won (15) or lost (16) result.
            case 14:
                if (s_tilesDirty) {
                    updateGame();
                }

                s_gameRunning = false;
                s_pauseUpdates = true;

                if (s_stateTimer == 0) {
                    s_stateTimer = 1;
                    s_sceneBuffer = new int[240 * 60];
                    for (int i = 0; i < s_sceneBuffer.length; i++) {
                        // 0x7F000000 is black at about half opacity.
                        s_sceneBuffer[i] = 2130706432;
                    }
                }

                if (Actor.player.health > 0 && s_sceneCur != 3
                        && ((s_keyPressed & 0x101010) == 0 || s_stateTimer - 30 <= s_strings[32].length())) {
                    updateGame();

                    // The clip opens from the centre line y 90 by 3 px on each side per frame, and
                    // reaches its full 60 px after about 10 frames.
                    if (s_stateTimer < 30) {
                        setClipRect(s_canvasGraphics, 0, 90 - s_stateTimer, 240, s_stateTimer << 1);
                        s_stateTimer += 3;
                        if (s_stateTimer >= 30) {
                            s_stateTimer = 30;
                        }
                    } else {
                        s_stateTimer++;
                        setClipRect(s_canvasGraphics, 0, 0, 240, 320);
                    }

                    s_canvasGraphics.drawRGB(s_sceneBuffer, 0, 240, 0, 60, 240, 60, true);
                    drawScrollingGrid(s_canvasGraphics, 0, 60, 240, 60, 5, 5, false);

                    if (s_stateTimer >= 30) {
                        drawText(s_stateTimer - 30 < s_strings[32].length()
                                ? s_strings[32].substring(0, s_stateTimer - 30)
                                : s_strings[32], 0, 75, 240, 512);
                    }
                    break;
                }
                if (s_musicEnabled) {
                    SoundManager.stopAll();
                }
                // Health decides the result. A win keeps the player and its animation sets through
                // resetLevel(false) for the next scene.
                s_gameState = Actor.player.health > 0 ? (byte) 15 : (byte) 16;

                s_actionPending = false;
                s_redrawFrames = 3;
                s_letterboxStep = 0;
                s_stateTimer = 0;
                s_sceneBuffer = null;
                s_fadeLevel = 0;
                s_menuStatus = 1;

                if (Actor.player.health > 0) {
                    resetLevel(false);
                }
                collectGarbage();
                break;

            // Won result: leaving it advances the scene. After scene 3 it saves the score and
            // plays the credits; otherwise it loads the next scene.
            case 15:
                if (s_menuStatus == 1) {
                    if (s_slideStep == 10) {
                        playSound(3);
                    }

                    s_slideStep--;
                    if (s_slideStep == 0) {
                        s_menuStatus = 0;
                    }
                    drawResult(true);
                } else if (s_menuStatus == 2) {
                    if (s_slideStep == 0) {
                        playSound(4);
                    }

                    s_slideStep++;
                    if (s_slideStep == 10) {
                        s_menuStatus = 1;
                        s_sceneCur++;
                        if (s_sceneCur == 4) {
                            while (!loadImage(3)) {
                            }
                            s_fonts[1].setStyle(3);
                            s_textColor = 11389927;
                            s_gameState = 11;
                            s_stateTimer = 0;
                            saveScores(true);
                        } else {
                            s_gameState = 19;
                        }
                    }
                    drawResult(true);
                } else {
                    if ((s_keyPressed & 0x200000) != 0) {
                        playSound(2);
                        s_menuStatus = 2;
                    }
                    drawResult(true);
                }
                break;

            // Lost result: the 0x100000 key retries the level from its snapshot through
            // restartGame, and the 0x200000 key saves the score and returns to the menu. The
            // pressed key is kept in s_stateTimer through the slide.
            case 16:
                if (s_menuStatus == 1) {
                    if (s_slideStep == 10) {
                        playSound(3);
                    }

                    s_slideStep--;
                    if (s_slideStep == 0) {
                        s_menuStatus = 0;
                    }
                    drawResult(false);
                } else if (s_menuStatus == 2) {
                    if (s_slideStep == 0) {
                        playSound(4);
                    }

                    s_slideStep++;
                    if (s_slideStep == 10) {
                        s_menuStatus = 1;
                        // Tests the stored key mask for the 0x100000 key.
                        if ((s_stateTimer & 0x100000) != 0) {
                            restartGame();
                        } else {
                            saveScores(true);
                            s_gameState = 20;
                            s_tileCache = null;
                            s_tileB = null;
                            s_tileA = null;
                        }
                        s_images[4] = null;
                        s_images[7] = null;
                        s_stateTimer = 0;
                    } else {
                        drawResult(false);
                    }
                } else {
                    if ((s_keyPressed & 0x100000) != 0 || (s_keyPressed & 0x200000) != 0) {
                        playSound(2);
                        System.out.println("\u91cd\u8bd5\uff01\u91cd\u8bd5\u91cd\u8bd5\u91cd\u8bd5\u91cd\u8bd5\u91cd\u8bd5");
                        s_menuStatus = 2;
                        s_stateTimer = s_keyPressed;
                    }
                    drawResult(false);
                }
                break;

            // Level select, reached through cheat 3: a confirm key loads the chosen scene, and the
            // 0x200000 key returns to the menu.
            case 17:
                if (s_menuStatus == 1) {
                    if (s_slideStep == 10) {
                        playSound(3);
                    }

                    s_slideStep--;
                    if (s_slideStep == 0) {
                        s_menuStatus = 0;
                    }
                    drawLevelSelect();
                } else if (s_menuStatus == 2) {
                    if (s_slideStep == 0) {
                        playSound(4);
                    }

                    s_slideStep++;
                    if (s_slideStep == 10) {
                        s_menuStatus = 1;
                        if ((s_stateTimer & 0x101010) != 0) {
                            s_sceneCur = s_levelSel;
                            s_gameState = 19;
                        } else {
                            s_gameState = 4;
                            s_redrawFrames = 3;
                        }
                        s_stateTimer = 0;
                    }
                    drawLevelSelect();
                } else {
                    s_levelSel = cycleSelection((byte) 4, s_levelSel);

                    if ((s_keyPressed & 0x101010) != 0 || (s_keyPressed & 0x200000) != 0) {
                        playSound(2);
                        s_menuStatus = 2;
                        s_stateTimer = s_keyPressed;
                    }
                    drawLevelSelect();
                }
                break;

            // Name entry; drawNameEntry handles the keys. When /score.sav already exists play
            // starts at scene 0; otherwise scene 4 is chosen and saveScores(true) creates the
            // store.
            case 18:
                if (s_menuStatus == 1) {
                    if (s_slideStep == 10) {
                        playSound(3);
                    }

                    s_slideStep--;
                    if (s_slideStep == 0) {
                        s_menuStatus = 0;
                    }
                    drawNameEntry();
                } else if (s_menuStatus == 2) {
                    if (s_slideStep == 0) {
                        playSound(4);
                    }

                    s_slideStep++;
                    if (s_slideStep == 10) {
                        s_menuStatus = 1;
                        s_gameState = 19;
                        try {
                            s_scoreStore = RecordStore.openRecordStore("/score.sav", false);
                            s_scoreStore.closeRecordStore();
                            s_sceneCur = 0;
                        } catch (Exception e) {
                            s_sceneCur = 4;
                            saveScores(true);
                        }
                    }
                    drawNameEntry();
                } else {
                    drawNameEntry();
                }
                break;

            // Prepares loading: frees the screen images and particles and sets s_loadTotal to 1 +
            // 2 * 2 + 82 * 2 = 169 steps.
            case 19:
                unloadImages();
                s_menuParticles = null;

                s_loadStep = 0;
                s_loadTotal = 1 + s_fontFiles.length * 2 + s_spriteIds.length * 2;

                initRadar(0);
                s_gameState = 13;
                break;

            // Menu set-up: a full reset, the menu images, a slide-in starting from step 10, and
            // sprite 117 for set 75 when that set's frames are missing.
            case 20:
                resetLevel(true);
                while (!loadImage(5)) {
                }
                while (!loadImage(0)) {
                }
                while (!loadImage(7)) {
                }

                s_slideStep = 10;
                s_menuStatus = 1;
                s_fonts[0].setStyle(3);
                s_textColor = 65280;

                if (s_anims[75].frameImages == null) {
                    // Sprite 117 is slot 0 of s_sprites and needs s_spritePaths from loadStrings.
                    loadSprite(117);
                    s_anims[75].clearCache();
                }
                s_stateTimer = 0;
                s_mainSel = 0;
                s_gameState = 4;
                break;

            // Text card: the same opening band with s_strings[4] typed in. It ends on a confirm
            // key or after 300 frames.
            case 22:
                clearScreen();
                if (loadImage(4) && loadImage(7)) {
                    s_canvasGraphics.drawImage(s_images[4], 0, 0, 20);
                }

                if (s_stateTimer == 0) {
                    s_stateTimer = 1;
                    s_sceneBuffer = new int[240 * 60];
                    for (int i = 0; i < s_sceneBuffer.length; i++) {
                        s_sceneBuffer[i] = 2130706432;
                    }
                }

                if ((s_keyPressed & 0x101010) != 0 || s_stateTimer > 300) {
                    s_gameState = 20;
                    s_sceneBuffer = null;
                } else {
                    if (s_stateTimer < 30) {
                        setClipRect(s_canvasGraphics, 0, 90 - s_stateTimer, 240, s_stateTimer << 1);
                        s_stateTimer += 3;
                        if (s_stateTimer >= 30) {
                            s_stateTimer = 30;
                        }
                    } else {
                        s_stateTimer++;
                        setClipRect(s_canvasGraphics, 0, 0, 240, 320);
                    }

                    s_canvasGraphics.drawRGB(s_sceneBuffer, 0, 240, 0, 60, 240, 60, true);
                    if (s_stateTimer >= 30) {
                        drawTextSmall(s_stateTimer - 30 < s_strings[4].length()
                                ? s_strings[4].substring(0, s_stateTimer - 30) : s_strings[4], 0, 85, 240, 512);
                    }
                }
                break;

            // Dialog over the frozen scene: sprites drawn without updates, a background tiled from
            // image 7, the wrapped dialog lines and two buttons.
            case 110: {
                int col = 2;
                int row = 3;
                updateSprites();
                s_canvasGraphics.setClip(0, 0, 240, 320);

                if (loadImage(7)) {
                    // Image 7 is drawn shifted by 36 px into each 128 x 128 cell, over 2 x 3
                    // cells.
                    for (int c = 0; c < col; c++) {
                        for (int r = 0; r < row; r++) {
                            s_canvasGraphics.setClip(c * 128, r * 128, 128, 128);
                            s_canvasGraphics.drawImage(s_images[7], c * 128 - 36, r * 128 - 36, 0);
                        }
                    }
                }

                s_canvasGraphics.setClip((240 - panelWidth) >> 1, (320 - panelHeight) >> 1, panelWidth, panelHeight);
                s_canvasGraphics.setClip(0, 0, 240, 320);
                s_canvasGraphics.setColor(7595559);

                for (int i = 0; i < dialogLines.length; i++) {
                    s_canvasGraphics.drawString(dialogLines[i], 120, ((320 - panelHeight) >> 1) + i * s_canvasGraphics.getFont().getHeight(), 17);
                }

                int buttonOffset = 0;

                s_canvasGraphics.setClip(170, 291 + buttonOffset, 60, 20);
                s_canvasGraphics.drawImage(s_images[7], 140, 291 + buttonOffset - 30, 20);
                s_anims[75].drawFrame(6, 200, 301 + buttonOffset, false, false);
                drawTextSmall("\u8fd4\u56de", 0, 296 + buttonOffset, 400, 512);
                s_anims[75].drawFrame(11, 240, 252 + buttonOffset, false, false);

                s_canvasGraphics.setClip(0, 291, 60, 20);
                s_canvasGraphics.drawImage(s_images[7], -30, 261, 20);
                s_anims[75].drawFrame(6, 30, 301, false, false);
                drawTextSmall("\u53d1\u9001", -10, 296, 80, 512);
                s_anims[75].drawFrame(10, -10, 267, false, false);

                // Confirming option 1 revives the player at 80 health and persists hasSavedGame.
                // Confirming option 2 sets abilityLimit to 800 and abilityDuration to 10, queues
                // command 4 and persists speedBoost.
                if (confirmPressed) {
                    if (menuOption == 1) {
                        System.out.println("kdsfjsdf");
                        s_gameState = 5;
                        hasSavedGame = true;
                        saveSettings();

                        Knight.abilityTimer = -1;
                        Knight.lockdownTimer = -1;
                        Actor.player.health = 80;
                        Knight.pauseEndMillis = System.currentTimeMillis();
                        Knight.pausedMillis += Knight.pauseEndMillis - Knight.pauseStartMillis;
                    } else if (menuOption == 2) {
                        System.out.println("22222222222222");
                        System.out.println("jiashi" + speedBoost);
                        s_gameState = 5;
                        Knight.abilityLimit = 800;
                        Knight.abilityDuration = 10;
                        Knight.pendingCommand = 4;
                        speedBoost = true;
                        saveSettings();
                    }
                    confirmPressed = false;
                }

                // The 0x100000 key starts a MusicThread; the 0x200000 key below leaves the dialog.
                if ((s_keyPressed & 0x100000) != 0) {
                    startMusicThread();
                }

                if ((s_keyPressed & 0x200000) != 0) {
                    if (menuOption == 2) {
                        s_gameState = 5;
                        Knight.pendingCommand = 4;
                        break;
                    }
                    // Leaving with option 1 runs the level-end sequence of state 14 inline. The
                    // death that opened the dialog left health at 0 or less, so it goes straight
                    // to the lost result.
                    if (menuOption == 1) {
                        dialogLines = null;

                        unloadImages();

                        if (s_tilesDirty) {
                            updateGame();
                        }

                        s_gameRunning = false;
                        s_pauseUpdates = true;

                        if (s_stateTimer == 0) {
                            s_stateTimer = 1;
                            s_sceneBuffer = new int[240 * 60];
                            for (int fr = 0; fr < s_sceneBuffer.length; fr++) {
                                s_sceneBuffer[fr] = 2130706432;
                            }
                        }

                        if (Actor.player.health > 0 && s_sceneCur != 3
                                && ((s_keyPressed & 0x101010) == 0 || s_stateTimer - 30 <= s_strings[32].length())) {
                            updateGame();

                            if (s_stateTimer < 30) {
                                setClipRect(s_canvasGraphics, 0, 90 - s_stateTimer, 240, s_stateTimer << 1);
                                s_stateTimer += 3;
                                if (s_stateTimer >= 30) {
                                    s_stateTimer = 30;
                                }
                            } else {
                                s_stateTimer++;
                                setClipRect(s_canvasGraphics, 0, 0, 240, 320);
                            }

                            s_canvasGraphics.drawRGB(s_sceneBuffer, 0, 240, 0, 60, 240, 60, true);
                            drawScrollingGrid(s_canvasGraphics, 0, 60, 240, 60, 5, 5, false);

                            if (s_stateTimer >= 30) {
                                drawText(s_stateTimer - 30 < s_strings[32].length()
                                        ? s_strings[32].substring(0, s_stateTimer - 30)
                                        : s_strings[32], 0, 75, 240, 512);
                            }
                            break;
                        }
                        if (s_musicEnabled) {
                            SoundManager.stopAll();
                        }
                        s_gameState = Actor.player.health > 0 ? (byte) 15 : (byte) 16;

                        s_actionPending = false;
                        s_redrawFrames = 3;
                        s_letterboxStep = 0;
                        s_stateTimer = 0;
                        s_sceneBuffer = null;
                        s_fadeLevel = 0;
                        s_menuStatus = 1;

                        if (Actor.player.health > 0) {
                            resetLevel(false);
                        }
                        collectGarbage();
                    }
                }
                break;
            }

            // Dialog before play, drawn over the rays with dialogTexts[1] and labels along the
            // bottom. In scene 1 the keys 1 and 2 choose options 1 and 2; elsewhere the 0x100000
            // key chooses option 2. Each choice starts a MusicThread, and the 0x200000 key returns
            // to the menu.
            case 111:
                clearScreen();
                drawRadialLines();

                s_canvasGraphics.setColor(0);
                s_canvasGraphics.fillRect(0, 300, 240, 20);
                drawTextSmall(dialogTexts[1], 5, 25, 240, 4352);

                if (s_sceneCur != 1) {
                    s_canvasGraphics.drawString("\u53d1\u9001", 2, 300, 0);
                }
                s_canvasGraphics.drawString("\u9000\u51fa", 240 - s_canvasGraphics.getFont().stringWidth("\u9000\u51fa"), 300, 0);

                // Each option needs confirmPressed. Option 1 with firstTime 2 starts another
                // MusicThread and saves; with firstTime 3 it sets musicOn and enters play. Option
                // 2 marks the scene in levelCleared and enters play.
                if (pauseOption == 1) {
                    if (firstTime == 2 && confirmPressed) {
                        confirmPressed = false;
                        MusicThread musicThread = new MusicThread(this, 0);
                        new Thread(musicThread).start();
                        saveSettings();
                    }
                    if (firstTime == 3 && confirmPressed) {
                        confirmPressed = false;
                        musicOn = true;
                        saveSettings();
                        s_gameState = 5;
                        pauseOption = 0;
                    }
                } else if (pauseOption == 2 && confirmPressed) {
                    levelCleared[s_sceneCur] = true;
                    saveSettings();
                    s_gameState = 5;
                    confirmPressed = false;
                }

                if (s_sceneCur == 1) {
                    if ((s_keyPressed & 0x100) != 0) {
                        pauseOption = 1;
                        MusicThread musicThread = new MusicThread(this, 0);
                        new Thread(musicThread).start();
                    }

                    if ((s_keyPressed & 0x200) != 0) {
                        pauseOption = 2;
                        startMusicThread();
                    }
                }

                if (s_sceneCur != 1 && (s_keyPressed & 0x100000) != 0) {
                    pauseOption = 2;
                    startMusicThread();
                }

                if ((s_keyPressed & 0x200000) != 0) {
                    s_gameState = 20;
                }
                break;

            default:
                break;
        }

        handleCheatCodes();
    }

    /**
     * Follows cheat key sequences, applies the active cheats during play, and counts down the low
     * byte of s_shakeTimer. '#' in the menu or in play starts a sequence. The next key picks the
     * sequence whose first mask it matches and also counts as its first step; every later key must
     * match the next mask, or entry is abandoned. E.g. #, 1, 9, 6, 6, 6 toggles cheat 0.
     */
    public void handleCheatCodes() {
        if ((s_keyPressed & 0x80000) != 0) {
            if (s_gameState == 4 || s_gameState == 5) {
                s_cheatActive = true;
                s_cheatStep = 0;
                s_cheatIndex = -1;
            }
        } else if (s_cheatActive && s_keyPressed != 0) {
            if (s_cheatIndex == -1) {
                int code;
                for (code = 0; code < cheatCodeCount; code++) {
                    if ((s_keyPressed & cheatCodes[code][0]) != 0) {
                        s_cheatIndex = code;
                        break;
                    }
                }
                if (code == cheatCodeCount) {
                    s_cheatActive = false;
                    return;
                }
            }

            if ((s_keyPressed & cheatCodes[s_cheatIndex][s_cheatStep]) != 0) {
                // The last mask matched. Cheat 3 opens level select only from the main menu and
                // does nothing elsewhere. The other cheats toggle, and cheat 0 also flips bit
                // 0x100 of s_shakeTimer.
                if (s_cheatStep == cheatCodes[s_cheatIndex].length - 1) {
                    s_cheatActive = false;

                    if (3 == s_cheatIndex && 4 == s_gameState) {
                        while (!loadImage(3)) {
                        }
                        s_menuStatus = 1;
                        s_slideStep = 10;
                        s_gameState = 17;
                        return;
                    } else if (3 == s_cheatIndex) {
                        return;
                    }

                    s_cheatsOn[s_cheatIndex] = !s_cheatsOn[s_cheatIndex];
                    if (s_cheatIndex == 0) {
                        s_shakeTimer ^= 0x100;
                    }
                    // Keeps only bit 0x100 and bits 0x0A of the countdown.
                    s_shakeTimer &= 0x10a;
                } else {
                    s_cheatStep++;
                }
            } else {
                s_cheatActive = false;
            }
        }

        if (s_gameState == 5) {
            for (int code = 0; code < cheatCodeCount; code++) {
                if (s_cheatsOn[code]) {
                    applyCheat(code);
                }
            }
        }

        // The countdown runs while its low byte is non-zero, resetting the clip each frame.
        if ((s_shakeTimer & 0xff) > 0) {
            s_shakeTimer--;
            setClipRect(s_canvasGraphics, 0, 0, 240, 320);
        }
    }

    /**
     * Cheat 0 refills the player to 80 health and the partner to 40 every frame. Cheat 1 ends the
     * mission and switches itself off, so it acts only once.
     */
    private void applyCheat(int cheat) {
        switch (cheat) {
            case 0:
                Actor.player.health = 80;
                if (Actor.partner != null) {
                    Actor.partner.health = 40;
                }
                break;

            case 1:
                Actor.endMission();
                s_cheatsOn[1] = !s_cheatsOn[cheat];
                break;

            default:
                break;
        }
    }

    /**
     * Releases the level: script entries, linked actor, background, sort temp, all scene actors,
     * sprites and animation sets 0 to 74, then clears the per-level flags and collects garbage.
     * With releasePlayer false, the player object, the selected actor and sets 1 and 71 survive so
     * a won level can carry them into the next; in that case Actor.player must not be null.
     */
    public static void resetLevel(boolean releasePlayer) {
        int i;

        s_eventIndex = 0;
        for (i = 0; i < s_sceneEntryCount; i++) {
            s_sceneEntries[i] = null;
        }
        s_sceneEntries = null;
        s_sceneEntryCount = 0;
        s_gameRunning = true;

        if (s_linkedActor != null) {
            s_linkedActor.destroy();
            s_linkedActor = null;
        }

        if (releasePlayer && Actor.player != null) {
            Actor.player.destroy();
            Actor.player = null;
        }

        if (Actor.background != null) {
            Actor.background.destroy();
            Actor.background = null;
        }

        if (Actor.sortTemp != null) {
            Actor.sortTemp.destroy();
            Actor.sortTemp = null;
        }

        if (releasePlayer && Actor.selected != null) {
            Actor.selected.destroy();
            Actor.selected = null;
        }

        if (s_actors != null) {
            for (i = 0; i < s_actors.length; i++) {
                // s_sortBuf is created together with s_actors in setupActors, so it exists
                // whenever s_actors does.
                if (s_actors[i] != null && (releasePlayer || i != Actor.player.id)) {
                    s_actors[i].destroy();
                }
                s_sortBuf[i] = null;
            }
            s_actors = null;
        }

        s_sortBuf = null;
        s_actorOffsets = null;
        s_controlFlag = false;
        s_sceneData = null;
        s_sceneSnapshot = null;

        for (i = 0; i < s_sprites.length; i++) {
            s_sprites[i] = null;
        }

        // Set 75 holds the menu and loading graphics and is never released here.
        for (i = 0; i < 75; i++) {
            if (s_anims[i] != null && (releasePlayer || i != 1 && i != 71)) {
                s_anims[i].release();
                s_anims[i] = null;
            }
        }

        Actor.actorPool = null;
        s_eventFlag = false;
        s_pauseUpdates = false;
        Knight.actionQueued = false;
        s_stateTimer = 0;
        Actor.isDead = false;
        s_debugLogEnabled = false;
        s_fade = 0;
        Actor.focusIndex = -1;
        s_tickCount = 0;

        collectGarbage();
    }

    /**
     * Resets the clip to the whole 240 x 320 screen before filling it black, since earlier drawing
     * may have left a smaller clip.
     */
    private static void clearScreen() {
        setClipRect(s_canvasGraphics, 0, 0, 240, 320);
        s_canvasGraphics.setColor(0);
        s_canvasGraphics.fillRect(0, 0, 240, 320);
    }

    /**
     * Frames the view with four black bars. The inset is s_stateTimer horizontally and
     * s_stateTimer * 320 / 240 vertically, so 60 gives 60-px side bars and 80-px top and bottom
     * bars. Opening moves 3 px a frame, so the 120 set by restartGame opens in about 40 frames and
     * then clears s_irisActive.
     */
    private static void drawIris(boolean closing) {
        s_canvasGraphics.setColor(0);
        setClipRect(s_canvasGraphics, 0, 0, 240, 320);
        s_canvasGraphics.fillRect(0, 0, s_stateTimer, 320);
        s_canvasGraphics.fillRect(240 - s_stateTimer, 0, 240, 320);
        s_canvasGraphics.fillRect(s_stateTimer, 0, 240 - s_stateTimer, s_stateTimer * 320 / 240);
        s_canvasGraphics.fillRect(s_stateTimer, 320 - s_stateTimer * 320 / 240, 240 - s_stateTimer, 320);

        if (closing) {
            s_stateTimer += 3;
        } else {
            s_stateTimer -= 3;
            if (s_stateTimer < 0) {
                s_stateTimer = 0;
                s_redrawFrames = 3;
                s_irisActive = false;
            }
        }
    }

    /**
     * Loads a scene over many frames so the loading screen keeps redrawing. Step 0 resets the
     * level and reads the map, steps 1 to 4 only count, and the next 164 steps load one sprite
     * every second step. The final step waits for a confirm key, then reads the scene and enters
     * play.
     */
    private static void updateLoad() {
        if (s_loadStep == 0) {
            resetLevel(true);

            s_tileCache = null;
            s_tileB = null;
            s_tileA = null;

            try {
                // A pf.bin entry holds tileset A id, tileset B id, columns and rows as unsigned
                // shorts, then the map bytes, hence s_resourceSize - 8. A failed read is ignored,
                // and fields set before the failure keep their values.
                openResource("/pf.bin", s_sceneCur);
                s_tilesetA = s_resourceStream.readUnsignedShort();
                s_tilesetB = s_resourceStream.readUnsignedShort();
                s_mapCols = s_resourceStream.readUnsignedShort();
                s_mapRows = s_resourceStream.readUnsignedShort();
                // Tiles are 16 px; e.g. 100 columns make 1600 px, which is 409600 in the 8-bit
                // fixed point used for positions.
                s_mapPixWidth = s_mapCols << 4;
                s_mapPixHeight = s_mapRows << 4;
                s_mapFixedWidth = s_mapPixWidth << 8;
                s_mapFixedHeight = s_mapPixHeight << 8;

                s_mapData = new byte[s_resourceSize - 8];
                s_resourceStream.readFully(s_mapData);

                closeResource();
            } catch (Exception e) {
            }

            // Skip ids and tileset ids are 117-based, so id 120 marks slot 3.
            s_animNeeded = new boolean[76];
            for (int i = 0; i < s_sceneAnimIds[s_sceneCur].length; i++) {
                s_animNeeded[s_sceneAnimIds[s_sceneCur][i]] = true;
            }
            s_spriteSkipped = new boolean[85];
            for (int i = 0; i < s_sceneSkipSprites[s_sceneCur].length; i++) {
                s_spriteSkipped[s_sceneSkipSprites[s_sceneCur][i] - 117] = true;
            }
            // Tilesets not used by this scene are skipped too
            for (int id = 192; id < 202; id++) {
                if (id != s_tilesetA && id != s_tilesetB) {
                    s_spriteSkipped[id - 117] = true;
                }
            }

            s_loadStep = 1;
        } else if (s_loadStep >= 1 && s_loadStep < 1 + s_fontFiles.length * 2) {
            s_loadStep++;
        } else if (s_loadStep >= 1 + s_fontFiles.length * 2 && s_loadStep < s_loadTotal) {
            // Two steps per sprite, loading on the odd one so the screen redraws between loads.
            // E.g. step 5 loads slot 0 (id 120), and step 6 only advances.
            int spriteSlot = (s_loadStep - (1 + s_fontFiles.length * 2)) / 2;

            if (s_loadStep % 2 == 1 && !s_spriteSkipped[s_spriteIds[spriteSlot] - 117]) {
                collectGarbage();
                loadSprite(s_spriteIds[spriteSlot]);
            }
            s_loadStep++;
        } else if (s_loadStep == s_loadTotal && (s_keyPressed & 0x101010) != 0) {
            System.out.println("kaishi \u8ba1\u8d39\u8ba1\u8d39\u975e\u673a\u52a8");
            // s_spritePaths is dropped here and read again by loadStrings below.
            s_spriteSkipped = null;
            s_spritePaths = null;
            loadAnimations(false);
            s_animNeeded = null;

            // Tileset ids from pf.bin are sprite ids, so both sprites must have been loaded rather
            // than skipped.
            s_tileA = s_sprites[s_tilesetA - 117];
            s_tileB = s_sprites[s_tilesetB - 117];
            s_tileColsA = s_tileA.getWidth() / 16;
            s_tileColsB = s_tileB.getWidth() / 16;

            try {
                // After the scene's own bytes, the stream skips to the end of entry 4, where a
                // count and length-prefixed byte blocks follow. setupActors runs before those
                // blocks are read.
                openResource("/scene.bin", s_sceneCur);
                s_sceneData = new byte[s_resourceSize];
                s_resourceStream.readFully(s_sceneData);

                s_resourceStream.skipBytes(readShortAt(s_resourceIndex, 8) - readShortAt(s_resourceIndex, s_sceneCur * 2));

                s_sceneEntryCount = s_resourceStream.readShort();
                setupActors();

                s_sceneEntries = new byte[s_sceneEntryCount][];
                for (int i = 0; i < s_sceneEntryCount; i++) {
                    short size = s_resourceStream.readShort();
                    s_sceneEntries[i] = new byte[size];
                    readInto(s_resourceStream, s_sceneEntries[i], 0, size);
                }
                closeResource();
            } catch (Exception ex) {
            }

            loadStrings();
            // The cache holds 16 x 18 tiles, exactly the columns startX..startX+15 and rows
            // startY..startY+17 that refreshTiles keeps.
            s_tileCache = Image.createImage(256, 288);
            s_tileCacheGraphics = s_tileCache.getGraphics();
            s_tilesDirty = true;

            if (s_musicEnabled && s_sceneCur != 0 && s_sceneCur != 4) {
                SoundManager.playTrack(1);
            }

            // The checkpoint and scene snapshot taken now are what restartGame returns to.
            syncSaveState(true);
            snapshotScene(true);
            // The confirm key is cleared so it does not act in the first play frame.
            s_keyHeld = 0;
            s_keyPressed = 0;

            // Scenes 1 to 3 open the state-111 dialog unless musicOn or the scene's levelCleared
            // flag is set; scenes 0 and 4 always go straight to play.
            if (!musicOn) {
                if (s_sceneCur != 4 && s_sceneCur != 0) {
                    if (levelCleared[s_sceneCur]) {
                        s_gameState = 5;
                    } else {
                        if (s_sceneCur != 1) {
                            dialogTexts[1] = "\u5f00\u542f\u6b64\u5730\u56fe\u9700\u8981\u8d44^\u8d391.5\u5143(\u9700\u53d1\u4e00\u6761\u77ed\u4fe1),\u540e\u9762\u7684\u5730^\u56fe\u66f4\u523a\u6fc0,\u6b64\u5730\u56fe^\u53ea\u9700\u5f00\u542f\u4e00\u6b21";
                        }
                        s_gameState = 111;
                    }
                } else {
                    s_gameState = 5;
                }
            } else {
                s_gameState = 5;
            }

            s_messageDirty = true;
            Actor.updateAll(true);
            s_fadeLevel = 0;
            Knight.commandCount = 0;
            Knight.hitCount = 0;
            Knight.lockdownCount = 0;
            Knight.healCount = 0;
            Knight.startTimeMillis = System.currentTimeMillis();
            Knight.playedMillis = 0L;
            Knight.pausedMillis = 0L;
            // Abilities are available from scene 1 on, and both timers start idle at -1.
            Knight.abilityActive = s_sceneCur > 0;
            Knight.abilityTimer = -1;
            Knight.lockdownTimer = -1;
            Knight.scoreTotal = 0;
        }
    }

    /**
     * Moves a menu selection with 2/up or 8/down and wraps it as (sel + max) % max. Moving up from
     * 0 in a 6-item menu gives 5, and moving down from 5 gives 0. It also sets s_selDirection and
     * plays sound 1.
     */
    private static byte cycleSelection(byte maxItems, byte currentSel) {
        if ((s_keyPressed & 0x201) != 0) {
            currentSel--;
            s_selDirection = -1;
            playSound(1);
        } else if ((s_keyPressed & 0x8002) != 0) {
            currentSel++;
            s_selDirection = 1;
            playSound(1);
        }
        return (byte) ((currentSel + maxItems) % maxItems);
    }

    /**
     * Draws the six menu rows at y 86 + 28 * i. Even rows slide in from the left and odd rows from
     * the right by slideOffset, and labels appear only once the slide stops.
     */
    private static void drawMainMenu() {
        drawMenuBackground();

        if (s_menuDecorLevel > 0) {
            s_anims[75].drawFrame(7, 120, 104, false, false);
            s_anims[75].drawFrame(39, 120, 216, false, false);
        }

        s_canvasGraphics.setClip(0, 0, 240, 320);

        int offsetX = 0;
        if (s_menuStatus == 1 || s_menuStatus == 2) {
            offsetX = slideOffset();
        }

        s_canvasGraphics.setFont(s_fontMedium);

        for (int i = 0; i < 6; i++) {
            int rowOffsetX = offsetX * ((i & 1) == 0 ? -1 : 1);
            int yPos = 86 + i * 28;
            int left = 120 + rowOffsetX - 50;

            s_canvasGraphics.setClip(left, yPos + 6 - 9, 100, 18);
            s_canvasGraphics.drawImage(s_images[7], left - 30, yPos + 6 - 9 - 30, 20);
            s_canvasGraphics.setClip(0, 0, 240, 320);

            s_anims[75].drawFrame(0, 120 + rowOffsetX, yPos + 6, false, false);

            if (s_menuStatus != 1 && s_menuStatus != 2) {
                if (i == s_mainSel) {
                    // The selected row is bright, or mid-tone on the frame it was reached. The row
                    // just left is mid-tone on that frame, and all others are dark.
                    s_textColor = s_selDirection == 0 ? 11927411 : 8966232;
                } else if (s_selDirection != 0 && i == (s_mainSel - s_selDirection + 6) % 6) {
                    s_textColor = 8966232;
                } else {
                    s_textColor = 3772952;
                }

                drawTextSmall(s_strings[97 + i], rowOffsetX - 1, yPos, 240, 512);
            }
        }

        if (s_menuDecorLevel > 1) {
            s_anims[75].drawFrame(8, -offsetX, 160, false, false);
            s_anims[75].drawFrame(9, 240 + offsetX, 160, false, false);
        }

        if (s_menuStatus != 1 && s_menuStatus != 2) {
            s_canvasGraphics.setClip(210, 37 + s_mainSel * 28 + 56, 20, 21);
            // Image 0 is a strip of five 20-px arrow frames. The clip shows one of them beside the
            // selected row, advancing every 2 frames.
            s_canvasGraphics.drawImage(s_images[0], 210 - (s_frameCount >> 1) % 5 * 20, 37 + s_mainSel * 28 + 56, 20);
            s_canvasGraphics.setClip(0, 0, 240, 320);
        }
    }

    /**
     * Draws level select over image 3: the title, four level names from s_strings[93] with the
     * same highlight rule and arrow as the main menu, and the two buttons, all shifted by the
     * slide offset.
     */
    private static void drawLevelSelect() {
        clearScreen();
        s_canvasGraphics.drawImage(s_images[3], 0, 0, 20);

        int offsetX = 0;
        if (s_menuStatus == 1 || s_menuStatus == 2) {
            offsetX = slideOffset();
        }

        s_canvasGraphics.drawImage(s_images[7], 0, 0 - offsetX, 20);
        s_anims[75].drawFrame(12, 120, 104 - offsetX, false, false);
        s_canvasGraphics.setClip(0, 0, 240, 320);

        if (s_menuStatus != 1 && s_menuStatus != 2) {
            s_fonts[0].setStyle(4);
            s_textColor = 11389927;
            drawTextSmall(s_strings[79], 0, 18, 120, 512);

            s_fonts[0].setStyle(3);
            s_textColor = 65280;

            for (int i = 0; i < 4; i++) {
                if (i == s_levelSel) {
                    s_textColor = s_selDirection == 0 ? 11927411 : 8966232;
                } else if (s_selDirection != 0 && i == (s_levelSel - s_selDirection + 4) % 4) {
                    s_textColor = 8966232;
                } else {
                    s_textColor = 3772952;
                }

                drawTextSmall(s_strings[93 + i], 33 - offsetX - 1, 50 + i * 25 - 1, 240, 256);
            }

            s_canvasGraphics.setClip(210, 57 + s_levelSel * 25, 20, 21);
            s_canvasGraphics.drawImage(s_images[0], 210 - (s_frameCount >> 1) % 5 * 20, 57 + s_levelSel * 25, 20);
            s_canvasGraphics.setClip(0, 0, 240, 320);
        }

        s_fonts[0].setStyle(3);
        s_textColor = 65280;

        s_canvasGraphics.setClip(170, 291 + offsetX, 60, 20);
        s_canvasGraphics.drawImage(s_images[7], 140, 291 + offsetX - 30, 20);
        s_anims[75].drawFrame(6, 200, 301 + offsetX, false, false);

        if (s_menuStatus != 1 && s_menuStatus != 2) {
            drawTextSmall(s_strings[83], 0, 296 + offsetX, 400, 512);
        }

        s_anims[75].drawFrame(11, 240, 252 + offsetX, false, false);

        s_canvasGraphics.setClip(40 - offsetX - 30, 291, 60, 20);
        s_canvasGraphics.drawImage(s_images[7], 40 - offsetX - 30 - 30, 261, 20);
        s_anims[75].drawFrame(6, 40 - offsetX, 301, false, false);

        if (s_menuStatus != 1 && s_menuStatus != 2) {
            drawTextSmall(s_strings[86], -offsetX, 296, 80, 512);
        }

        s_anims[75].drawFrame(10, -offsetX, 267, false, false);
    }

    /**
     * Pause map: a 150 x 150 picture of the scene with a blinking dot at the scaled player
     * position, under a darkening mask that clears only a 15-px circle around the dot.
     */
    private static void drawMap() {
        // With a linked actor the view centre is used instead of the player; 30720 and 34816 are
        // 120 and 136 px in fixed point, half of the 240 x 272 view.
        int x = (s_linkedActor == null ? Actor.player.posX : Actor.cameraX + 30720) >> 8;
        int y = (s_linkedActor == null ? Actor.player.posY : Actor.cameraY + 34816) >> 8;

        // Scales world pixels to the 150-px map; e.g. x 800 on a 1600-px map gives dot x 75.
        int dotX = x * 150 / s_mapPixWidth;
        int dotY = y * 150 / s_mapPixHeight;

        if (s_sceneBuffer == null) {
            // Darken the whole map except a circle around the player
            s_sceneBuffer = new int[150 * 150];
            for (int pixel = 0; pixel < s_sceneBuffer.length; pixel++) {
                int row = pixel / 150;
                int col = pixel % 150;
                if (row - dotY > -15 && row - dotY < 15 && col - dotX > -15 && col - dotX < 15) {
                    s_sceneBuffer[pixel] = Actor.approxDistance(col, row, dotX, dotY) < 15 ? 0 : 2130706432;
                } else {
                    s_sceneBuffer[pixel] = 2130706432;
                }
            }
        }

        clearScreen();
        drawScrollingGrid(s_canvasGraphics, 0, 0, 240, 320, 5, 5, false);

        int margin = 45;
        s_canvasGraphics.setClip(0, 0, 240, 320);
        if (loadImage(8 + s_sceneCur)) {
            s_canvasGraphics.drawImage(s_images[8 + s_sceneCur], 120, margin, 17);
            s_canvasGraphics.drawRGB(s_sceneBuffer, 0, 150, margin, margin, 150, 150, true);
        }

        s_canvasGraphics.setColor(65280);
        s_canvasGraphics.fillRect(dotX + margin, dotY + margin, s_frameCount % 4 > 1 ? 2 : 3, s_frameCount % 4 > 1 ? 2 : 3);

        int phase = (s_frameCount << 3) % 100;
        s_canvasGraphics.setColor((phase < 50 ? phase + 80 : 100 - phase + 80) << 8);
        s_canvasGraphics.drawRect(margin, margin, 150, 150);

        int barHeight = 22;
        drawGradientBar(s_canvasGraphics, 0, 320 - barHeight, 240, barHeight);

        drawOutlinedText(s_canvasGraphics, s_strings[84], 40, 296, 17);
        drawOutlinedText(s_canvasGraphics, s_strings[85], 200, 296, 17);
    }

    public static void drawGradientBar(Graphics g, int x, int y, int w, int h) {
        for (int i = 0; i < h; i++) {
            int alpha = 255 * (h - i) / h;
            g.setColor(alpha >> 1, alpha >> 1, 255);
            int inset = 0;
            g.drawLine(x + inset, y + i, x + w - inset * 2, y + i);
        }
    }

    private static void drawResult(boolean won) {
        clearScreen();
        if (loadImage(4) && loadImage(7)) {
            s_canvasGraphics.drawImage(s_images[4], 0, 0, 20);
        }

        int offsetX = 0;
        if (s_menuStatus == 1 || s_menuStatus == 2) {
            offsetX = slideOffset();
        }
        System.out.println("tmpoff" + offsetX);

        s_canvasGraphics.translate(32, 0);
        s_canvasGraphics.drawImage(s_images[7], 0, 0 - offsetX, 20);
        s_canvasGraphics.translate(-32, 0);
        s_anims[75].drawFrame(12, 120, 104 - offsetX, false, false);
        s_canvasGraphics.setClip(0, 0, 240, 320);
        s_canvasGraphics.translate(32, 0);

        if (s_menuStatus != 1 && s_menuStatus != 2) {
            s_fonts[0].setStyle(0);
            s_textColor = -1;
            drawTextSmall(s_strings[won ? 33 : 34], 0, 18, 120, 512);

            int top = 38;
            s_fonts[1].setStyle(3);
            s_textColor = 11389927;
            drawTextSmall(s_strings[36] + Knight.hitCount * 100 / (Knight.commandCount == 0 ? 1 : Knight.commandCount) + "%", 25,
                    top + 0, 240, 4352);
            drawTextSmall(s_strings[37] + Knight.lockdownCount, 25, top + 21, 240, 4352);
            drawTextSmall(s_strings[38] + Knight.playedMillis / 1000L / 60L + ":"
                    + (Knight.playedMillis / 1000L % 60L < 10L ? "0" : "") + Knight.playedMillis / 1000L % 60L, 25, top + 42,
                    240, 4352);
            drawTextSmall(s_strings[39] + Knight.healCount, 25, top + 63, 240, 4352);
            drawTextSmall(s_strings[40] + s_kills, 25, top + 84, 240, 4352);
            drawTextSmall(s_strings[41] + s_points, 25, top + 105, 240, 4352);
        }

        s_canvasGraphics.translate(-32, 0);
        s_fonts[0].setStyle(3);
        s_textColor = 65280;

        s_canvasGraphics.setClip(170, 291 + offsetX, 60, 20);
        s_canvasGraphics.drawImage(s_images[7], 140, 291 + offsetX - 30, 20);
        s_anims[75].drawFrame(6, 200, 301 + offsetX, false, false);

        if (s_menuStatus != 1 && s_menuStatus != 2) {
            drawTextSmall(s_strings[91], 0, 296 + offsetX, 400, 512);
        }

        s_anims[75].drawFrame(11, 240, 252 + offsetX, false, false);

        if (!won) {
            s_canvasGraphics.setClip(40 - offsetX - 30, 291, 60, 20);
            s_canvasGraphics.drawImage(s_images[7], 40 - offsetX - 30 - 30, 261, 20);
            s_anims[75].drawFrame(6, 40 - offsetX, 301, false, false);

            if (s_menuStatus != 1 && s_menuStatus != 2) {
                drawTextSmall(s_strings[92], -offsetX, 296, 80, 512);
            }

            s_anims[75].drawFrame(10, -offsetX, 267, false, false);
        }
    }

    private static void drawCredits() {
        clearScreen();

        if (loadImage(3)) {
            s_canvasGraphics.drawImage(s_images[3], 0, 0, 20);
        }

        s_canvasGraphics.setClip(0, 0, 240, 320);
        if (s_stateTimer <= 40) {
            int fadeColor = 127 * s_stateTimer / 40 << 24;
            for (int i = 0; i < 240; i++) {
                s_frameBuffer[i] = fadeColor;
            }
            for (int i = 1; i < 10; i++) {
                System.arraycopy(s_frameBuffer, 0, s_frameBuffer, i * 240, 240);
            }
            s_stateTimer++;
        } else if (s_stateTimer - 40 >= s_creditsHeight + 320) {
            int fadeStep = s_stateTimer - 40 - s_creditsHeight - 320;
            if (fadeStep < 40) {
                int fadeColor = 127 * fadeStep / 40 + 128 << 24;
                for (int i = 0; i < 240; i++) {
                    s_frameBuffer[i] = fadeColor;
                }
                for (int i = 1; i < 10; i++) {
                    System.arraycopy(s_frameBuffer, 0, s_frameBuffer, i * 240, 240);
                }
            } else {
                s_gameState = 20;
            }
            s_stateTimer++;
        }

        for (int i = 0; i < 33; i++) {
            s_canvasGraphics.drawRGB(s_frameBuffer, 0, 240, 0, i * 10, 240, 10, true);
        }

        if (s_stateTimer > 40 && s_stateTimer - 40 < s_creditsHeight + 320) {
            s_creditsHeight = (drawTextSmall(s_strings[116], 0, 320 - (s_stateTimer - 40), 240, 4608) >> 16) - (320 - (s_stateTimer - 40));
            s_stateTimer++;
        }
        s_canvasGraphics.setClip(0, 0, 240, 320);
    }

    private static void drawSettings() {
        drawMenuBackground();

        int offsetX = 0;
        if (s_menuStatus == 1 || s_menuStatus == 2) {
            offsetX = slideOffset();
        }

        s_canvasGraphics.translate(32, 0);
        s_canvasGraphics.drawImage(s_images[7], 0, 0 - offsetX, 20);
        s_canvasGraphics.translate(-32, 0);
        s_anims[75].drawFrame(12, 120, 104 - offsetX, false, false);
        s_canvasGraphics.setClip(0, 0, 240, 320);
        s_canvasGraphics.translate(32, 0);

        if (s_menuStatus != 1 && s_menuStatus != 2) {
            s_fonts[0].setStyle(4);
            s_textColor = 11389927;
            drawTextSmall(s_strings[77], 0, 18, 120, 512);

            s_fonts[0].setStyle(3);
            s_textColor = 65280;

            for (int i = 0; i < 2; i++) {
                if (s_soundEnabled || s_musicEnabled) {
                    s_textColor = -1;
                    drawTextSmall(s_strings[21], 20, 115, 240, 4352);
                }
                s_textColor = 65280;

                drawTextSmall(s_strings[103 + i] + ((i == 0 ? s_soundEnabled : s_musicEnabled) ? s_strings[88] : s_strings[89]),
                        33 - offsetX, 45 + i * 25, 240, 4352);
            }

            s_canvasGraphics.setClip(210, 57 + s_menuSel * 25, 20, 21);
            s_canvasGraphics.drawImage(s_images[0], 210 - (s_frameCount >> 1) % 5 * 20, 57 + s_menuSel * 25, 20);
            s_canvasGraphics.setClip(0, 0, 240, 320);
        }

        s_canvasGraphics.translate(-32, 0);
        s_fonts[0].setStyle(3);
        s_textColor = 65280;

        s_canvasGraphics.setClip(170, 291 + offsetX, 60, 20);
        s_canvasGraphics.drawImage(s_images[7], 140, 291 + offsetX - 30, 20);
        s_anims[75].drawFrame(6, 200, 301 + offsetX, false, false);

        if (s_menuStatus != 1 && s_menuStatus != 2) {
            drawTextSmall(s_strings[83], 0, 296 + offsetX, 400, 512);
        }

        s_anims[75].drawFrame(11, 240, 252 + offsetX, false, false);

        s_canvasGraphics.setClip(40 - offsetX - 30, 291, 60, 20);
        s_canvasGraphics.drawImage(s_images[7], 40 - offsetX - 30 - 30, 261, 20);
        s_anims[75].drawFrame(6, 40 - offsetX, 301, false, false);

        if (s_menuStatus != 1 && s_menuStatus != 2) {
            drawTextSmall(s_strings[90], -offsetX, 296, 80, 512);
        }

        s_anims[75].drawFrame(10, -offsetX, 267, false, false);
    }

    private static void drawHighScores() {
        drawMenuBackground();

        int offsetX = 0;
        if (s_menuStatus == 1 || s_menuStatus == 2) {
            offsetX = slideOffset();
        }

        s_canvasGraphics.translate(32, 0);
        s_canvasGraphics.drawImage(s_images[7], 0 - offsetX, 0, 20);
        s_canvasGraphics.translate(-32, 0);
        s_anims[75].drawFrame(12, 120 - offsetX, 104, false, false);
        s_canvasGraphics.setClip(0, 0, 240, 320);
        s_canvasGraphics.translate(32, 0);

        if (s_menuStatus != 1 && s_menuStatus != 2) {
            s_fonts[0].setStyle(4);
            s_textColor = 11389927;
            drawTextSmall(s_strings[78], 0, 18, 120, 512);

            s_fonts[0].setStyle(3);
            s_textColor = 65280;

            int[] scores = new int[3];
            String[] names = new String[3];

            try {
                s_canvasGraphics.setFont(s_fontSmall);
                s_canvasGraphics.setColor(65280);

                DataInputStream in = new DataInputStream(new ByteArrayInputStream(s_scoreData));
                in.readByte();

                for (int i = 0; i < 3; i++) {
                    names[i] = in.readUTF();
                    scores[i] = in.readInt();

                    s_fonts[1].setStyle(1);
                    drawTextSmall("[" + (i + 1) + "]  " + names[i] + ": " + scores[i], 25, 50 + 25 * i, 240, 4352);
                }
            } catch (Exception e) {
            }
        }

        s_canvasGraphics.translate(-32, 0);
        s_fonts[0].setStyle(3);
        s_textColor = 65280;

        s_canvasGraphics.setClip(170, 291 + offsetX, 60, 20);
        s_canvasGraphics.drawImage(s_images[7], 140, 291 + offsetX - 30, 20);
        s_anims[75].drawFrame(6, 200, 301 + offsetX, false, false);

        if (s_menuStatus != 1 && s_menuStatus != 2) {
            drawTextSmall(s_strings[83], 0, 296 + offsetX, 400, 512);
        }

        s_anims[75].drawFrame(11, 240, 252 + offsetX, false, false);
    }

    private static void drawHelp() {
        drawMenuBackground();

        int offsetX = 0;
        if (s_menuStatus == 1 || s_menuStatus == 2) {
            offsetX = slideOffset();
        }

        s_canvasGraphics.translate(32, 0);
        s_canvasGraphics.drawImage(s_images[7], 0 - offsetX, 0, 20);
        s_canvasGraphics.translate(-32, 0);
        s_anims[75].drawFrame(12, 120 - offsetX, 104, false, false);
        s_canvasGraphics.setClip(0, 0, 240, 320);
        s_canvasGraphics.translate(32, 0);

        if (s_menuStatus != 1 && s_menuStatus != 2) {
            s_fonts[0].setStyle(4);
            s_textColor = 11389927;
            drawTextSmall(s_strings[81], 0, 18, 120, 512);

            s_fonts[1].setStyle(1);
            s_textColor = 65280;

            for (int i = 0; i < 8 && i + s_stateTimer < s_listLength; i++) {
                drawTextSmall(s_strings[44 + s_stateTimer + i], 20, 40 + i * 15, 240, 4352);
            }

            if (s_listLength > 8) {
                // Scroll bar with arrows
                s_canvasGraphics.setColor(7012352);
                s_canvasGraphics.drawRect(140, 52, 16, 90);
                s_canvasGraphics.setColor(16711680);
                s_canvasGraphics.drawLine(140, 49, 147, 35);
                s_canvasGraphics.drawLine(140, 49, 156, 49);
                s_canvasGraphics.drawLine(156, 49, 148, 35);
                s_canvasGraphics.drawLine(140, 144, 147, 158);
                s_canvasGraphics.drawLine(140, 144, 156, 144);
                s_canvasGraphics.drawLine(156, 144, 148, 158);
                s_canvasGraphics.drawRoundRect(141, 53 + 74 * s_stateTimer / (s_listLength - 8), 14, 14, 2, 2);
            }
        }

        s_canvasGraphics.translate(-32, 0);
        s_fonts[0].setStyle(3);
        s_textColor = 65280;

        s_canvasGraphics.setClip(170, 291 + offsetX, 60, 20);
        s_canvasGraphics.drawImage(s_images[7], 140, 291 + offsetX - 30, 20);
        s_anims[75].drawFrame(6, 200, 301 + offsetX, false, false);

        if (s_menuStatus != 1 && s_menuStatus != 2) {
            drawTextSmall(s_strings[83], 0, 296 + offsetX, 400, 512);
        }

        s_anims[75].drawFrame(11, 240, 252 + offsetX, false, false);
    }

    private static void drawAbout() {
        drawMenuBackground();

        int offsetX = 0;
        if (s_menuStatus == 1 || s_menuStatus == 2) {
            offsetX = slideOffset();
        }

        s_canvasGraphics.translate(32, 0);
        s_canvasGraphics.drawImage(s_images[7], 0 - offsetX, 0, 20);
        s_canvasGraphics.translate(-32, 0);
        s_anims[75].drawFrame(12, 120 - offsetX, 104, false, false);
        s_canvasGraphics.setClip(0, 0, 240, 320);
        s_canvasGraphics.translate(32, 0);

        if (s_menuStatus != 1 && s_menuStatus != 2) {
            s_fonts[0].setStyle(4);
            s_textColor = 11389927;
            drawTextSmall(s_strings[80], 0, 18, 120, 512);

            s_fonts[1].setStyle(1);
            s_textColor = 65280;

            for (int i = 0; i < 8 && i + s_stateTimer < s_listLength; i++) {
                drawTextSmall(s_strings[57 + s_stateTimer + i], 20, 40 + i * 15, 240, 4352);
            }

            s_canvasGraphics.setColor(-1);
            s_canvasGraphics.setFont(s_fontSmall);
            s_canvasGraphics.drawString(s_strings[2], 120, 170, 17);

            if (s_listLength > 8) {
                // Scroll bar with arrows
                s_canvasGraphics.setColor(7012352);
                s_canvasGraphics.drawRect(140, 52, 16, 90);
                s_canvasGraphics.setColor(16711680);
                s_canvasGraphics.drawLine(140, 49, 147, 35);
                s_canvasGraphics.drawLine(140, 49, 156, 49);
                s_canvasGraphics.drawLine(156, 49, 148, 35);
                s_canvasGraphics.drawLine(140, 144, 147, 158);
                s_canvasGraphics.drawLine(140, 144, 156, 144);
                s_canvasGraphics.drawLine(156, 144, 148, 158);
                s_canvasGraphics.drawRoundRect(141, 53 + 74 * s_stateTimer / (s_listLength - 8), 14, 14, 2, 2);
            }
        }

        s_canvasGraphics.translate(-32, 0);
        s_fonts[0].setStyle(3);
        s_textColor = 65280;

        s_canvasGraphics.setClip(170, 291 + offsetX, 60, 20);
        s_canvasGraphics.drawImage(s_images[7], 140, 291 + offsetX - 30, 20);
        s_anims[75].drawFrame(6, 200, 301 + offsetX, false, false);

        if (s_menuStatus != 1 && s_menuStatus != 2) {
            drawTextSmall(s_strings[83], 0, 296 + offsetX, 400, 512);
        }

        s_anims[75].drawFrame(11, 240, 252 + offsetX, false, false);
    }

    private static void drawMenuBackground() {
        s_canvasGraphics.drawImage(s_images[5], 0, 0, 20);
        for (int i = 0; i < 6; i++) {
            switch (i) {
                case 0:
                    if (s_frameCount % 50 < 2 && Actor.randomRange(0, 2) == 0) {
                        s_anims[75].drawFrame(16, 128, 170, false, false);
                        break;
                    }
                    s_anims[75].drawFrame(17, 128, 170, false, false);
                    break;
                case 1:
                    if (s_frameCount % 40 > 37 && Actor.randomRange(0, 2) == 0) {
                        s_anims[75].drawFrame(16, 167, 64, false, false);
                        break;
                    }
                    s_anims[75].drawFrame(17, 167, 64, false, false);
                    break;
                case 2:
                    if (s_frameCount % 40 < 2 && Actor.randomRange(0, 3) == 0) {
                        s_anims[75].drawFrame(14, 156, 149, false, false);
                        break;
                    }
                    s_anims[75].drawFrame(15, 156, 149, false, false);
                    break;
                case 3:
                    if (s_frameCount % 40 == 20 && Actor.randomRange(0, 2) == 0) {
                        s_canvasGraphics.setColor(10855085);
                        s_canvasGraphics.fillRect(163, 87, 1, 1);
                    }
                    break;
                case 4:
                    if (s_frameCount % 40 == 30 && Actor.randomRange(0, 2) == 0) {
                        s_canvasGraphics.setColor(10855085);
                        s_canvasGraphics.fillRect(164, 52, 1, 1);
                    }
                    break;
                case 5:
                    if (s_frameCount % 40 == 10) {
                        s_canvasGraphics.setColor(10855085);
                        s_canvasGraphics.fillRect(170, 24, 1, 1);
                    }
                    break;
                default:
                    break;
            }
            s_canvasGraphics.setClip(0, 0, 240, 320);
        }
        updateMenuParticles();
    }

    public static int drawText(String text, int x, int y, int maxWidth, int flags) {
        if (text == null) {
            return y;
        }
        int length = text.length();
        int lineStart = 0;
        int pos = 0;
        int caretCount = 0;
        int pageBottom = 272;
        int pageFilled = 0;
        Graphics g = s_canvasGraphics;
        int fontFlag = flags & 0xf000;
        int align = flags & 0xf00;
        int lineHeight = fontFlag == 0 ? 11 : 15;
        int widest = 0;
        while (lineStart < length) {
            int lineWidth = 0;
            int breakPos = pos + 1;
            int breakWidth = 0;
            // Measure the line, breaking at '^' or at the last space or dot that fits
            while (pos < length) {
                char ch = text.charAt(pos);
                if (ch == '^') {
                    pos++;
                    break;
                }
                byte charWidth;
                if (fontFlag == 0) {
                    if (ch >= '!' && ch <= '~') {
                        charWidth = s_fontMetrics[(ch - 33 << 2) + 2];
                    } else {
                        charWidth = 2;
                    }
                } else if (ch >= '!' && ch <= '~') {
                    charWidth = s_numFontMetrics[(ch - 33 << 2) + 2];
                } else {
                    charWidth = 2;
                }
                lineWidth += charWidth;
                if (lineWidth <= maxWidth) {
                    if (ch == ' ') {
                        breakPos = pos;
                        breakWidth = lineWidth - 2;
                    } else if (ch == '.') {
                        breakPos = pos;
                        breakWidth = lineWidth;
                    }
                    lineWidth++;
                    pos++;
                    continue;
                }
                pos = breakPos;
                if (pos > 0) {
                    pos++;
                }
                if (breakWidth > 0) {
                    lineWidth = breakWidth;
                }
                break;
            }
            if (y >= -lineHeight && y <= 320 + lineHeight) {
                int drawX = x;
                if (align == 768) {
                    drawX += maxWidth - lineWidth;
                } else if (align == 512) {
                    drawX += (maxWidth - lineWidth) / 2;
                }
                for (int i = lineStart; i < pos; i++) {
                    int glyph = text.charAt(i);
                    if (glyph == '^') {
                        caretCount++;
                        break;
                    }
                    if (caretCount == 1) {
                        if (pageFilled != 0 && !s_textOverflow && y + 11 > pageBottom) {
                            s_textOverflow = true;
                        }
                        pageFilled = 0;
                    }
                    if (caretCount > 1 && y + 11 <= pageBottom) {
                        pageFilled = 1;
                    }
                    caretCount = 0;
                    g.setClip(0, 0, 240, 320);
                    if (glyph < 128) {
                        if (glyph < 33 || glyph > 126) {
                            drawX += 3;
                            continue;
                        }
                        glyph -= 33;
                    } else {
                        if (glyph != 161) {
                            drawX += 3;
                            continue;
                        }
                        glyph = 117;
                    }
                    int metric = glyph << 2;
                    if (y >= 0) {
                        if (fontFlag == 0) {
                            if (drawX >= 0) {
                                if (s_gameState == 14) {
                                    s_fonts[0].setStyle(2);
                                    s_fonts[0].drawGlyph(metric >> 2, drawX, y, g);
                                } else if (text.charAt(i) >= 'A' && text.charAt(i) <= 'Z') {
                                    int oldStyle = s_fonts[0].style;
                                    if (oldStyle == 2 || oldStyle == 3) {
                                        s_fonts[0].setStyle(1);
                                    }
                                    s_fonts[0].drawGlyph(metric >> 2, drawX, y, g);
                                    s_fonts[0].setStyle(oldStyle);
                                } else {
                                    s_fonts[0].drawGlyph(metric >> 2, drawX, y, g);
                                }
                            }
                            drawX += s_fontMetrics[metric + 2] + 1;
                        } else {
                            if (drawX >= 0) {
                                s_fonts[1].drawGlyph(metric >> 2, drawX, y, g);
                            }
                            drawX += s_numFontMetrics[metric + 2] + 1;
                        }
                    }
                }
            }
            lineStart = pos;
            y += lineHeight;
            widest = widest < lineWidth ? lineWidth : widest;
        }
        return y << 16 | x + widest;
    }

    public static int drawTextSmall(String text, int x, int y, int maxWidth, int flags) {
        if (text == null) {
            return y;
        }
        y -= 3;
        int length = text.length();
        int lineStart = 0;
        int pos = 0;
        int caretCount = 0;
        int pageBottom = 272;
        int pageFilled = 0;
        Graphics g = s_canvasGraphics;
        g.setFont(s_fontSmall);
        int align = flags & 0xf00;
        int height = s_fontSmall.getHeight();
        int widest = 0;
        while (lineStart < length) {
            int lineWidth = 0;
            int breakPos = pos + 1;
            int breakWidth = 0;
            while (pos < length) {
                char ch = text.charAt(pos);
                if (ch == '^') {
                    pos++;
                    break;
                }
                lineWidth += s_fontSmall.charWidth(ch);
                if (lineWidth <= maxWidth) {
                    if (ch == ' ') {
                        breakPos = pos;
                        breakWidth = lineWidth - 2;
                    } else if (ch == '.') {
                        breakPos = pos;
                        breakWidth = lineWidth;
                    }
                    lineWidth++;
                    pos++;
                    continue;
                }
                pos = breakPos;
                if (pos > 0) {
                    pos++;
                }
                if (breakWidth > 0) {
                    lineWidth = breakWidth;
                }
                break;
            }
            if (y >= -height && y <= 320 + height) {
                int drawX = x;
                if (align == 768) {
                    drawX += maxWidth - lineWidth;
                } else if (align == 512) {
                    drawX += (maxWidth - lineWidth) / 2;
                }
                for (int i = lineStart; i < pos; i++) {
                    char ch = text.charAt(i);
                    if (ch == '^') {
                        caretCount++;
                        break;
                    }
                    if (caretCount == 1) {
                        if (pageFilled != 0 && !s_textOverflow && y + 11 > pageBottom) {
                            s_textOverflow = true;
                        }
                        pageFilled = 0;
                    }
                    if (caretCount > 1 && y + 11 <= pageBottom) {
                        pageFilled = 1;
                    }
                    caretCount = 0;
                    g.setColor(s_textColor);
                    g.setClip(0, 0, 240, 320);
                    g.drawChar(ch, drawX, y, 20);
                    drawX += s_fontSmall.charWidth(ch);
                }
            }
            lineStart = pos;
            y += height;
            widest = widest < lineWidth ? lineWidth : widest;
        }
        return y << 16 | x + widest;
    }

    public static void updateHud() {
        if (s_letterboxStep >= 5) {
            return;
        }

        setClipRect(s_canvasGraphics, 0, 0, 240, 320);
        s_canvasGraphics.setColor(0);
        s_canvasGraphics.fillRect(0, 290, 240, 30);

        if (s_messageCount > 0 && s_linkedActor == null && s_messageTypes[s_messageHead] == 20) {
            s_textColor = 65280;
            s_fonts[1].setStyle(1);
            drawTextSmall(s_strings[25], 0, 302, 240, 4608);
            return;
        }

        int slideY = 0;
        if (s_letterboxStep > 0) {
            s_redrawFrames = 3;
            slideY = s_letterboxStep * 30 / 4;
        }

        s_anims[71].drawFrame(16, 0, 290 + slideY, false, false);

        if (Actor.hudSprite != null) {
            Actor.drawHudSprite(2, 290 + slideY - 1);
        }
        s_anims[71].drawFrame(17, 36, 290 + slideY, false, false);

        if (Actor.player.health < 0) {
            Actor.player.health = 0;
        }
        if (Actor.player.health > 30 || s_frameCount % 4 > 1) {
            s_canvasGraphics.setClip(0, 0, 240, 320);
            s_canvasGraphics.setColor(0);
            s_canvasGraphics.fillRect(60, 290 + slideY + 8, 48, 11);
        }
        int hp = Actor.player.health * 16 / 80;
        s_canvasGraphics.setClip(59, 300 + slideY + (16 - hp), 50, hp);
        if (Actor.player.health < 40) {
            s_canvasGraphics.setColor(255, Actor.player.health * 255 / 40, 0);
        } else {
            s_canvasGraphics.setColor(255 - (Actor.player.health - 40) * 255 / 40, 255, 0);
        }
        s_canvasGraphics.fillRect(59, 300 + slideY, 50, 16);
        s_canvasGraphics.drawRGB(s_fadeRow, 0, 50, 59 + s_frameCount % 50, 300 + slideY, 50, 16, true);
        s_canvasGraphics.drawRGB(s_fadeRow, 0, 50, 9 + s_frameCount % 50, 300 + slideY, 50, 16, true);

        s_canvasGraphics.setClip(119, 290 + slideY + 3, 24, 24);
        if (Knight.lockdownTimer >= 0) {
            s_canvasGraphics.setColor(0x848484);
            s_canvasGraphics.fillRect(119, 290 + slideY + 3, 24, 24);
            s_canvasGraphics.setColor(0xffff00);
            if (Knight.lockdownTimer <= 40) {
                int angle = (40 - Knight.lockdownTimer) * 360 / 160;
                s_canvasGraphics.fillArc(114, 290 + slideY + 3 - 5, 34, 34, angle, 90 - angle);
            } else {
                int angle = 360 - (Knight.lockdownTimer - 40) * 360 / 160;
                s_canvasGraphics.fillArc(114, 290 + slideY + 3 - 5, 34, 34, 0, 90);
                s_canvasGraphics.fillArc(114, 290 + slideY + 3 - 5, 34, 34, angle, 360 - angle);
            }
        } else {
            s_canvasGraphics.setColor(0xffff00);
            s_canvasGraphics.fillRect(119, 290 + slideY + 3, 24, 24);
        }

        s_canvasGraphics.setClip(148, 290 + slideY + 3, 24, 24);
        s_canvasGraphics.setColor(0x848484);
        s_canvasGraphics.fillRect(148, 290 + slideY + 3, 24, 24);
        if (Knight.abilityActive) {
            s_canvasGraphics.setColor(0xffff00);
            if (Knight.abilityTimer >= 0 && Knight.abilityTimer < Knight.abilityLimit) {
                if (Knight.abilityTimer <= Knight.abilityLimit >> 2) {
                    int angle = ((Knight.abilityLimit >> 2) - Knight.abilityTimer) * 360 / Knight.abilityLimit;
                    s_canvasGraphics.fillArc(143, 290 + slideY + 3 - 5, 34, 34, 90, 270);
                    s_canvasGraphics.fillArc(143, 290 + slideY + 3 - 5, 34, 34, 0, angle);
                } else {
                    int angle = (Knight.abilityTimer - (Knight.abilityLimit >> 2)) * 360 / Knight.abilityLimit;
                    s_canvasGraphics.fillArc(143, 290 + slideY + 3 - 5, 34, 34, 90, 270 - angle);
                }
            } else if (Knight.abilityTimer >= Knight.abilityLimit) {
                if (Knight.abilityTimer - Knight.abilityLimit <= Knight.abilityDuration >> 2) {
                    int angle = ((Knight.abilityDuration >> 2) - (Knight.abilityTimer - Knight.abilityLimit)) * 360 / Knight.abilityDuration;
                    s_canvasGraphics.fillArc(143, 290 + slideY + 3 - 5, 34, 34, angle, 90 - angle);
                } else {
                    int angle = 360 - (Knight.abilityTimer - Knight.abilityLimit - (Knight.abilityDuration >> 2)) * 360 / Knight.abilityDuration;
                    s_canvasGraphics.fillArc(143, 290 + slideY + 3 - 5, 34, 34, 0, 90);
                    s_canvasGraphics.fillArc(143, 290 + slideY + 3 - 5, 34, 34, angle, 360 - angle);
                }
            } else {
                s_canvasGraphics.setColor(0xffff00);
                s_canvasGraphics.fillRect(148, 290 + slideY + 3, 24, 24);
            }
        }
        s_anims[71].drawFrame(18, 111, 290 + slideY, false, false);
    }

    private static void loadSound(int index) {
        if (!s_soundEnabled && s_players != null) {
            return;
        }

        try {
            if (index < 1 && s_players != null) {
                s_musicIndex = index;
            }

            if (s_players != null && index != -1) {
                if (s_players[index] != null) {
                    return;
                }
                if (index < 1 && s_musicData[index] != null) {
                    ByteArrayInputStream stream = new ByteArrayInputStream(s_musicData[index]);
                    s_players[index] = Manager.createPlayer(stream, "audio/midi");
                    s_players[index].realize();
                    return;
                }
            }

            if (s_players == null) {
                s_players = new Player[s_soundCount];
                s_soundData = new byte[21][];
            }

            if (index == -1) {
                for (int i = 0; i < 21; i++) {
                    byte[] buf = new byte[1024];
                    ByteArrayOutputStream bos = new ByteArrayOutputStream();

                    try {
                        InputStream in = midlet.getClass().getResourceAsStream("/wav/" + s_soundFiles[i]);
                        int read;
                        while ((read = in.read(buf)) != -1) {
                            bos.write(buf, 0, read);
                        }
                        in.close();
                        s_soundData[i] = bos.toByteArray();
                    } catch (Exception e) {
                        System.out.println("load Sound Exception: " + e);
                    }
                }
            } else {
                if (index <= 0) {
                    ByteArrayInputStream in = new ByteArrayInputStream(s_musicData[index]);
                    s_players[index] = Manager.createPlayer(in, "audio/midi");
                } else {
                    ByteArrayInputStream in = new ByteArrayInputStream(s_soundData[index]);
                    s_players[index] = Manager.createPlayer(in, "audio/x-wav");
                }

                s_players[index].realize();
            }
        } catch (Exception e) {
        }
    }

    public static void playSound(int index) {
        if (!s_soundEnabled) {
            return;
        }

        if (s_soundEnabled && index >= 0) {
            // Some effects must not be interrupted while playing
            if (s_currentSound > -1
                    && s_players[s_currentSound] != null && s_players[s_currentSound].getState() == 400
                    && (s_currentSound == 12 || s_currentSound == 11 || s_currentSound == 14 || s_currentSound == 20
                    || s_currentSound == 8 || s_currentSound == 15 || s_currentSound == 18)) {
                return;
            }
            if (index == s_currentSound
                    && s_currentSound > -1 && s_currentSound < s_soundCount
                    && s_players[s_currentSound] != null && s_players[s_currentSound].getState() == 400) {
                stopSound(s_currentSound, true);
            }

            if (index >= 1) {
                if (s_musicIndex >= 0 && s_players[s_musicIndex] != null && s_players[s_musicIndex].getState() == 400) {
                    return;
                }
                if (s_lastEffect >= 1) {
                    if (s_players[s_lastEffect] != null && s_players[s_lastEffect].getState() == 400) {
                        stopSound(s_lastEffect, true);
                    }
                    s_lastEffect = index;
                } else {
                    s_lastEffect = index;
                }
            }

            try {
                if (s_players[index] == null) {
                    loadSound(index);
                }

                s_players[index].prefetch();
                if (s_players[index].getState() != 300) {
                    return;
                }

                s_players[index].setLoopCount(1);
                s_players[index].start();
                s_currentSound = index;
            } catch (Exception e) {
                stopSound(index, true);
            }
        }
    }

    public static void stopSound(int index, boolean force) {
        if (!s_soundEnabled) {
            return;
        }

        s_currentSound = index;
        try {
            if (s_currentSound < 0 || s_currentSound >= s_soundCount) {
                return;
            }

            if (s_players[s_currentSound] == null) {
                return;
            }

            if (s_players[s_currentSound].getState() == 400) {
                s_players[s_currentSound].stop();
            }
            s_players[s_currentSound].close();

            while (s_players[s_currentSound].getState() != 0) {
                Thread.yield();
            }

            s_players[s_currentSound] = null;
            s_currentSound = -1;
        } catch (Exception e) {
        }
    }

    public static boolean isActorVisible(int index) {
        int entryOffset = s_actorOffsets[index];
        int x;
        int y;
        if (s_actors[index] == null) {
            x = readShortAt(s_sceneData, entryOffset + 5);
            y = readShortAt(s_sceneData, entryOffset + 7);
        } else {
            x = s_actors[index].posX >> 8;
            y = s_actors[index].posY >> 8;
        }

        return x + (s_sceneData[entryOffset + 9] << 1) <= (Actor.cameraX >> 8) + 240 + 48
                && y + (s_sceneData[entryOffset + 10] << 1) <= (Actor.cameraY >> 8) + 272 + 48
                && x + (s_sceneData[entryOffset + 11] << 1) >= (Actor.cameraX >> 8) - 48
                && y + (s_sceneData[entryOffset + 12] << 1) >= (Actor.cameraY >> 8) - 48;
    }

    public void updateGame() {
        int layerSlot = 1;
        int carried = 0;
        s_visibleCount = 0;
        for (int i = 0; i < s_actors.length; i++) {
            Actor actor = s_actors[i];
            if (i < s_actorCount) {
                if (actor == null) {
                    byte flags = s_sceneData[s_actorOffsets[i] + 3];
                    if ((flags & 8) != 0 && ((flags & 4) != 0 || isActorVisible(i))) {
                        actor = createActor(i);
                    }
                } else if (!actor.alive || !actor.keepAlive && !isActorVisible(i)) {
                    actor.onDespawn();
                    actor.destroy();
                    actor = null;
                }
            } else if (actor != null && !actor.alive) {
                actor.destroy();
                actor = null;
            }
            if (i == s_actorCount) {
                for (int k = 1; k <= carried; k++) {
                    s_sortBuf[s_visibleCount++] = s_sortBuf[s_actorCount + 30 - k];
                }
                while (layerSlot < s_layerThresholds.length) {
                    s_layerStarts[layerSlot++] = s_visibleCount;
                }
            }
            if (actor != null) {
                if (i < s_actorCount) {
                    for (int k = layerSlot; k < s_layerThresholds.length - 1 && actor.type >= s_layerThresholds[k]; k++) {
                        s_layerStarts[k] = s_visibleCount;
                        layerSlot = k + 1;
                    }
                }
                s_sortBuf[s_visibleCount++] = actor;
            }
        }

        if (!s_gameRunning && s_linkedActor != null) {
            s_linkedActor.update();
        }

        for (int i = 0; i < s_visibleCount; i++) {
            Actor actor = s_sortBuf[i];
            if (s_gameRunning && actor.active) {
                try {
                    actor.update();
                } catch (Throwable t) {
                }
            }
        }

        if (s_gameRunning) {
            Actor.updateAll(false);
        }

        int needsRespawn = 0;
        if (Actor.focusIndex != -1 && s_actors[Actor.focusIndex].active
                && (s_actors[Actor.focusIndex].posX > Actor.cameraRight || s_actors[Actor.focusIndex].posY > Actor.cameraBottom
                || s_actors[Actor.focusIndex].posX < Actor.cameraX || s_actors[Actor.focusIndex].posY < Actor.cameraY)
                && s_gameRunning) {
            needsRespawn = 1;
        }

        int savedCamY = Actor.cameraY;
        int savedCamX = Actor.cameraX;

        // Screen shake alternates the camera offset in growing steps
        if (s_shakeY > 0) {
            Actor.cameraY += ((s_shakeY << 1) - 1) * (((s_shakeY & 1) << 1) - 1) << 8;
            Actor.cameraY = Actor.clamp(Actor.cameraY, 0, s_mapFixedHeight - 69632);
        }
        if (s_shakeX > 0) {
            Actor.cameraX += ((s_shakeX << 1) - 1) * (((s_shakeX & 1) << 1) - 1) << 8;
            Actor.cameraX = Actor.clamp(Actor.cameraX, 0, s_mapFixedWidth - 61440);
        }

        refreshTiles(Actor.cameraX >> 8, Actor.cameraY >> 8);
        sortActors(0, s_visibleCount - 1);
        Actor.sortTemp = null;
        for (int i = 0; i < s_visibleCount; i++) {
            if (!s_sortBuf[i].hidden && (s_gameRunning || s_sortBuf[i].type != 0)) {
                s_sortBuf[i].draw(Actor.cameraX, Actor.cameraY);
            } else if (s_sortBuf[i] == Actor.player && s_tickCount % 2 == 1) {
                s_sortBuf[i].tick();
            }
            s_sortBuf[i] = null;
        }

        if (s_linkedActor == Actor.player && s_linkedActor.child != null) {
            s_linkedActor.child.draw(Actor.cameraX, Actor.cameraY);
        }

        if (needsRespawn != 0) {
            Actor.respawnFocus();
        }
        if (Actor.hudSprite != null) {
            Actor.updateHudSprite();
        }

        updateHud();

        if (s_irisActive) {
            drawIris(false);
        }

        if (s_controlFlag) {
            s_gameRunning = false;
            s_pauseUpdates = true;
            if (Actor.selected != null) {
                Actor.selected.tick();
            } else {
                Actor.player.tick();
            }

            if ((s_keyPressed & 0x1010) != 0) {
                s_inputLocked = true;
            }

            if (s_letterboxStep == 5 && Actor.player.reviveFrames < 20) {
                Actor.player.reviveFrames++;
            } else {
                s_letterboxStep++;
                if (s_letterboxStep > 40) {
                    s_inputLocked = true;
                }
            }
        } else if (s_gameRunning) {
            if (s_letterboxStep > 0) {
                s_letterboxStep--;
                s_redrawFrames = 3;
            }
        } else if (s_linkedActor != null && s_linkedActor.state == 1) {
            if (++s_letterboxStep > 5) {
                s_letterboxStep = 5;
            }

            if ((s_keyPressed & 0x1010) != 0 && s_linkedActor != null && Actor.lockTimer == 0
                    && 9 != s_linkedActor.params[4]) {
                s_linkedActor.pendingRecall = true;
                s_keyHeld = 0;
            }
        }

        if (s_letterboxStep > 0) {
            int topBar = s_letterboxStep * 18 / 5;
            int bottomBar = s_letterboxStep * 30 / 5;
            int playerScreenY = (Actor.player.posY >> 8) - (Actor.cameraY >> 8) + 18;

            setClipRect(s_canvasGraphics, 0, 0, 240, 320);
            s_canvasGraphics.setColor(0);
            if (s_letterboxStep > 3) {
                s_canvasGraphics.fillRect(0, 0, 240, topBar);
                s_canvasGraphics.fillRect(0, 320 - bottomBar, 240, bottomBar);
            }
            if (s_letterboxStep == 5 && s_linkedActor != null && Actor.lockTimer == 0 && 9 != s_linkedActor.params[4]) {
                s_textColor = 65280;
                s_fonts[1].setStyle(1);
                drawTextSmall(s_strings[25], 0, 302, 240, 4608);
            }

            if (s_controlFlag && (topBar >= playerScreenY - 28 || bottomBar >= 290 - playerScreenY)) {
                if (null != Actor.selected) {
                    Actor.selected.draw(Actor.cameraX, Actor.cameraY);
                } else {
                    Actor.player.draw(Actor.cameraX, Actor.cameraY);
                }
            }
        }

        drawMessageBox();
        if (s_shakeY > 0) {
            s_shakeY--;
            Actor.cameraY = savedCamY;
        }
        if (s_shakeX > 0) {
            s_shakeX--;
            Actor.cameraX = savedCamX;
        }
        if ((s_frameCount & 0xf) == 0) {
            collectGarbage();
        }

        if (autoRevive && s_gameState == 5) {
            s_canvasGraphics.setClip(0, 0, 240, 20);
            s_canvasGraphics.setColor(0);
            s_canvasGraphics.fillRect(0, 0, 240, 20);

            flashTimer++;
            s_canvasGraphics.setColor(0xFF0000);
            s_canvasGraphics.drawString("\u5df2\u7ecf\u81ea\u52a8\u590d\u6d3b\uff01", 120, 0, 17);
            if (flashTimer >= 20) {
                flashTimer = 0;
                autoRevive = false;
                s_canvasGraphics.setColor(0);
                s_canvasGraphics.fillRect(0, 0, 240, 20);
            }
        }
        s_canvasGraphics.setClip(0, 0, 240, 20);
    }

    public static void loadFont(int index) {
        s_fonts[index] = new GliFont();
        s_fonts[index].load(s_fontFiles[index]);
    }

    public static int readShortAt(byte[] data, int i) {
        return (data[i] & 0xff) << 8 | data[i + 1] & 0xff;
    }

    public static void openResource(String path, int entry) throws Exception {
        s_resourceStream = new DataInputStream(midlet.getClass().getResourceAsStream(path));
        s_resourceSize = s_resourceStream.readUnsignedShort();
        s_resourceIndex = new byte[s_resourceSize * 2];
        s_resourceStream.readFully(s_resourceIndex);
        int start = 0;
        if (entry > 0) {
            start = readShortAt(s_resourceIndex, (entry - 1) * 2);
        }
        s_resourceSize = readShortAt(s_resourceIndex, entry * 2) - start;
        s_resourceStream.skipBytes(start);
    }

    public static void closeResource() throws Exception {
        s_resourceStream.close();
        s_resourceStream = null;
        s_resourceIndex = null;
    }

    public static int readInto(InputStream in, byte[] b, int offset, int count) {
        try {
            for (int i = 0; i < count; i++) {
                b[offset + i] = (byte) in.read();
            }
            return count;
        } catch (Exception x) {
            return -1;
        }
    }

    public static void loadStrings() {
        try {
            DataInputStream in = new DataInputStream(midlet.getClass().getResourceAsStream("/string.bin"));
            int total = in.readUnsignedShort();
            if (s_strings != null) {
                s_strings = null;
            }
            if (s_spritePaths != null) {
                s_spritePaths = null;
            }

            s_strings = new String[117];
            s_spritePaths = new String[85];
            int count = 117 < total ? 117 : total;
            for (int i = 0; i < count; i++) {
                s_strings[i] = in.readUTF();
            }

            s_strings[116] = "\u6e38\u620f\u7ed3\u675f\uff01^^^^\u611f\u8c22\u60a8\u7684\u4f7f\u7528^^^^\u672a\u5b8c\u5f85\u7eed\u3002\u3002\u3002^^^^\u8bf7\u5173\u6ce8\u3002^^^^";

            s_strings[2] = "";
            s_strings[57] = "";
            s_strings[59] = "";
            s_strings[61] = "";
            s_strings[63] = "";
            s_strings[65] = "";
            s_strings[67] = "";
            s_strings[69] = "";
            s_strings[71] = "";
            s_strings[73] = "";

            int pathCount = total - 117;
            for (int i = 0; i < pathCount; i++) {
                s_spritePaths[i] = in.readUTF();
            }
            in.close();
        } catch (Exception e) {
        }
    }

    public static void loadAnimations(boolean loadFontMetrics) {
        try {
            DataInputStream in = new DataInputStream(midlet.getClass().getResourceAsStream("/anim.bin"));
            int count = in.readUnsignedShort();
            if (s_anims == null) {
                s_anims = new AnimSet[count];
            }
            for (int i = 0; i < count; i++) {
                if (s_anims[i] == null) {
                    s_anims[i] = new AnimSet();
                    s_anims[i].load(in);
                }
            }
            in.close();
            if (loadFontMetrics) {
                s_fontMetrics = s_anims[73].data;
                s_numFontMetrics = s_anims[74].data;
            }
        } catch (Exception e) {
        }
    }

    private static Image loadSprite(int spriteId) {
        try {
            spriteId -= 117;
            if (s_sprites[spriteId] == null) {
                s_sprites[spriteId] = Image.createImage(s_spritePaths[spriteId]);
            }
        } catch (Exception e) {
        }
        return s_sprites[spriteId];
    }

    public static void refreshTiles(int px, int py) {
        int startX = px / 16;
        int endX = startX + 15;
        int startY = py / 16;
        int endY = startY + 17;
        if (s_tilesDirty
                || (s_tileLeft > startX ? s_tileLeft - startX : startX - s_tileLeft) > 16
                || (s_tileTop > startY ? s_tileTop - startY : startY - s_tileTop) > 18) {
            s_tilesDirty = false;
            s_tileLeft = startX;
            s_tileTop = startY;
            s_tileRight = endX;
            s_tileBottom = endY;
            drawTiles(startX, startY, endX, endY);
        }

        if (s_tileLeft != startX) {
            int left;
            int right;
            if (s_tileLeft < startX) {
                left = s_tileRight + 1;
                right = endX;
            } else {
                left = startX;
                right = s_tileLeft - 1;
            }
            drawTiles(left, startY, right, endY);
            s_tileLeft = startX;
            s_tileRight = endX;
        }

        if (s_tileTop != startY) {
            int top;
            int bottom;
            if (s_tileTop < startY) {
                top = s_tileBottom + 1;
                bottom = endY;
            } else {
                top = startY;
                bottom = s_tileTop - 1;
            }
            drawTiles(startX, top, endX, bottom);
            s_tileTop = startY;
            s_tileBottom = endY;
        }

        // The tile cache wraps around, so the view may need up to four blits
        int camTileX = px % 256;
        int camTileY = py % 288;
        int camRightEdge = (px + 240) % 256;
        int camBottomEdge = (py + 272) % 288;
        if (camRightEdge > camTileX) {
            if (camBottomEdge > camTileY) {
                blitTiles(camTileX, camTileY, 240, 272, 0, 18);
            } else {
                blitTiles(camTileX, camTileY, 240, 272 - camBottomEdge, 0, 18);
                blitTiles(camTileX, 0, 240, camBottomEdge, 0, 290 - camBottomEdge);
            }
        } else if (camBottomEdge > camTileY) {
            blitTiles(camTileX, camTileY, 240 - camRightEdge, 272, 0, 18);
            blitTiles(0, camTileY, camRightEdge, 272, 240 - camRightEdge, 18);
        } else {
            blitTiles(camTileX, camTileY, 240 - camRightEdge, 272 - camBottomEdge, 0, 18);
            blitTiles(camTileX, 0, 240 - camRightEdge, camBottomEdge, 0, 290 - camBottomEdge);
            blitTiles(0, camTileY, camRightEdge, 272 - camBottomEdge, 240 - camRightEdge, 18);
            blitTiles(0, 0, camRightEdge, camBottomEdge, 240 - camRightEdge, 290 - camBottomEdge);
        }
    }

    private static void drawTiles(int startX, int startY, int endX, int endY) {
        int cacheY = startY * 16 % 288;
        for (int y = startY; y <= endY; y++) {
            int cacheX = startX * 16 % 256;
            for (int x = startX; x <= endX; x++) {
                int tileIndex = x >= 0 && x < s_mapCols && y >= 0 && y < s_mapRows ? y * s_mapCols + x << 1 : -1;
                if (tileIndex >= 0) {
                    int flipH = s_mapData[tileIndex] & 0x80;
                    int flipV = s_mapData[tileIndex] & 0x40;
                    int useSetA = (s_mapData[tileIndex] & 0x20) == 0 ? 1 : 0;
                    int tileValue = s_mapData[tileIndex + 1] & 0xff;
                    int srcY = tileValue / (useSetA != 0 ? s_tileColsA : s_tileColsB) * 16;
                    int srcX = tileValue % (useSetA != 0 ? s_tileColsA : s_tileColsB) * 16;
                    int flipFlags = 0;
                    if (flipH != 0) {
                        flipFlags |= 2;
                    }
                    if (flipV != 0) {
                        flipFlags |= 1;
                    }
                    setClipRect(s_tileCacheGraphics, cacheX, cacheY, 16, 16);
                    s_tileCacheGraphics.drawRegion(useSetA != 0 ? s_tileA : s_tileB, srcX, srcY, 16, 16, flipFlags, cacheX, cacheY, 20);
                }
                cacheX += 16;
                if (cacheX >= 256) {
                    cacheX -= 256;
                }
            }
            cacheY += 16;
            if (cacheY >= 288) {
                cacheY -= 288;
            }
        }
    }

    private static void blitTiles(int srcX, int srcY, int width, int height, int destX, int destY) {
        setClipRect(s_canvasGraphics, destX, destY, width, destY + height <= 290 ? height : 290 - destY);
        s_canvasGraphics.drawImage(s_tileCache, destX - srcX, destY - srcY, 20);
    }

    public static int getTileType(int x, int y) {
        if (x >= 0 && x < s_mapCols && y >= 0 && y < s_mapRows) {
            return s_mapData[y * s_mapCols + x << 1] & 0x1f;
        }
        return -1;
    }

    public static boolean isWalkable(int worldX, int worldY, boolean checkFlag) {
        if (worldX >= 0 && worldX < s_mapPixWidth && worldY >= 0 && worldY < s_mapPixHeight) {
            return (s_mapData[(worldY >> 4) * s_mapCols + (worldX >> 4) << 1] & 0x1f) < 3;
        }
        if (checkFlag && Actor.player.health == 0 && (worldX < 0 || worldX >= s_mapPixWidth)) {
            return true;
        }
        return false;
    }

    public void sortActors(int lo, int hi) {
        if (lo >= hi) {
            return;
        }
        int i = lo - 1;
        int j = hi;
        int pivot = s_sortBuf[hi].posY + s_sortBuf[hi].depth;
        while (true) {
            while (s_sortBuf[++i].posY + s_sortBuf[i].depth < pivot) {
            }
            while (s_sortBuf[--j].posY + s_sortBuf[j].depth > pivot && i < j) {
            }
            if (i >= j) {
                break;
            }

            Actor.sortTemp = s_sortBuf[i];
            s_sortBuf[i] = s_sortBuf[j];
            s_sortBuf[j] = Actor.sortTemp;
        }

        Actor.sortTemp = s_sortBuf[i];
        s_sortBuf[i] = s_sortBuf[hi];
        s_sortBuf[hi] = Actor.sortTemp;

        if (lo + 1 < hi) {
            if (lo < i - 1) {
                sortActors(lo, i - 1);
            }
            if (i + 1 < hi) {
                sortActors(i + 1, hi);
            }
        }
    }

    public static void setupActors() {
        Actor.clearStatics();

        s_actorCount = readShortAt(s_sceneData, 0);
        s_actors = new Actor[s_actorCount + 30];
        s_sortBuf = new Actor[s_actorCount + 30];
        s_actorOffsets = new int[s_actorCount];
        int localOffset = 2;
        for (int i = 0; i < s_actorCount; i++) {
            int actorID = i;
            byte actorType = s_sceneData[localOffset + 1];
            s_actorOffsets[actorID] = localOffset;
            if (actorType == 1 && Actor.player == null) {
                System.out.println("actorID" + actorID);
                Actor.player = (Knight) createActor(actorID);
            } else if (actorType == 0) {
                Actor.background = createActor(actorID);
                Actor.background.alive = true;
            }
            localOffset += 1 + s_sceneData[localOffset];
        }
    }

    public static Actor createActor(int index) {
        if (s_actors[index] != null) {
            return s_actors[index];
        }
        byte actorType = s_sceneData[s_actorOffsets[index] + 1];
        if (actorType >= 16 && actorType <= 32) {
            s_actors[index] = new Unit();
        } else if (actorType >= 1 && actorType <= 15) {
            s_actors[index] = new Knight();
        } else {
            s_actors[index] = new Actor();
        }

        s_actors[index].id = index;
        s_actors[index].init(index);

        return s_actors[index];
    }

    public static boolean queueMessage(int cmd, String msg, int type) {
        boolean isPushed;
        switch (cmd) {
            case 0:
                if (!s_messagesEnabled && 20 > type) {
                    return false;
                }
                if (3 != s_messageCount && null != msg) {
                    // Skip the message if it is the same one queued last
                    if (s_messageQueue[(s_messageHead + s_messageCount + 3 - 1) % 3] != msg) {
                        s_messageQueue[(s_messageHead + s_messageCount) % 3] = msg;
                        s_messageTypes[(s_messageHead + s_messageCount) % 3] = (byte) type;
                        s_messageCount++;
                        if ((byte) type == 20) {
                            s_typedChars = 0;
                        }
                    }
                    isPushed = true;
                    break;
                }
                isPushed = false;
                break;
            case 1:
                if (0 == s_messageCount) {
                    isPushed = false;
                    break;
                }
                s_messageQueue[s_messageHead] = null;
                s_messageHead = (byte) ((s_messageHead + 1) % 3);
                s_messageCount--;
                isPushed = true;
                break;
            case 2:
                for (int i = 0; i < 3; i++) {
                    s_messageQueue[i] = null;
                }
                s_messageTimer = 0;
                s_messageCount = 0;
                s_messageHead = 0;
                s_promptMessage = null;
                s_promptKeys = 0;
                s_messageDirty = true;
                isPushed = true;
                break;
            default:
                isPushed = false;
                break;
        }
        return isPushed;
    }

    public void drawMessageBox() {
        if (s_messageDirty) {
            setClipRect(s_canvasGraphics, 0, 0, 240, 18);
            int color = s_canvasGraphics.getColor();
            s_canvasGraphics.setColor(0);
            s_canvasGraphics.fillRect(0, 0, 240, 18);
            s_canvasGraphics.setColor(color);
        }
        if (s_messageCount > 0 && s_linkedActor == null) {
            if (s_messageTypes[s_messageHead] == 20 && (s_keyPressed & 0x1010) != 0
                    && s_typedChars < s_messageQueue[s_messageHead].length()) {
                s_keyHeld = 0;
                s_keyPressed = 0;
                s_typedChars = s_messageQueue[s_messageHead].length();
            } else if (0 == s_promptKeys && (s_keyPressed & 0x1010) != 0 && s_messageTypes[s_messageHead] >= 10) {
                s_keyHeld = 0;
                s_keyPressed = 0;
                s_messageTimer = 60;
                if (s_messageTypes[s_messageHead] == 20) {
                    playSound(9);
                }
            }
            if (10 <= s_messageTimer && s_messageCount > 1 || 60 <= s_messageTimer) {
                queueMessage(1, null, 0);
                setClipRect(s_canvasGraphics, 0, 0, 240, 18);
                int color = s_canvasGraphics.getColor();
                s_canvasGraphics.setColor(0);
                s_canvasGraphics.fillRect(0, 0, 240, 18);
                s_canvasGraphics.setColor(color);
                s_messageTimer = 0;
                s_pauseUpdates = false;
                s_gameRunning = true;
            }
            if (s_messageCount > 0) {
                byte type = s_messageTypes[s_messageHead];
                if (type > 10 && s_messageTimer == 0) {
                    s_gameRunning = false;
                    s_pauseUpdates = true;
                }
                int textFlags = 4608;
                int boxY = 0;
                int boxHeight = 18;
                if (5 == type && s_messageQueue[s_messageHead] != null && s_messageQueue[s_messageHead].length() > 54) {
                    boxHeight += 11;
                    s_messageDirty = true;
                }
                int textX = 0;
                int promptY = 176 - s_fontSmall.getHeight() - (s_fontSmall.getHeight() >> 1);
                if (15 > type && (0 == s_messageTimer || s_messageDirty)) {
                    if (5 > type) {
                        s_textColor = 11389927;
                        s_fonts[1].setStyle(3);
                    } else if (10 > type) {
                        s_textColor = 65280;
                        s_fonts[1].setStyle(1);
                    } else {
                        s_textColor = 16711680;
                        s_fonts[1].setStyle(2);
                    }
                    setClipRect(s_canvasGraphics, 0, boxY, 240, boxHeight);
                    int color = s_canvasGraphics.getColor();
                    s_canvasGraphics.setColor(0);
                    s_canvasGraphics.fillRect(0, boxY, 240, boxHeight);
                    s_canvasGraphics.setColor(color);
                    s_currentMessage = s_messageQueue[s_messageHead];
                    drawTextSmall(s_currentMessage, textX, 1, 240, textFlags);
                    s_messageTimer++;
                } else if (15 <= type && 0 == s_messageTimer) {
                    if (16 == type) {
                        s_currentMessage = s_messageQueue[s_messageHead].substring(5);
                    } else if (17 == type) {
                        // The first 8 characters hold the hex key mask that dismisses the prompt
                        s_promptKeys = Integer.parseInt(s_messageQueue[s_messageHead].substring(0, 8), 16);
                        s_promptMessage = s_messageQueue[s_messageHead];
                        s_currentMessage = s_promptMessage.substring(8);
                    } else {
                        s_currentMessage = s_messageQueue[s_messageHead];
                    }
                    s_messageTimer++;
                } else if (15 > type) {
                    s_messageTimer++;
                }
                if (15 <= type) {
                    int panelH = 32;
                    int panelY;
                    int textY;
                    if (17 == type) {
                        panelY = 0;
                        textY = panelY + (-drawTextSmall(s_currentMessage, textX, -panelH, 240, textFlags) >> 16 >> 1);
                    } else {
                        if (16 == type) {
                            textX = 32;
                            textFlags = 4352;
                        }
                        setClipRect(s_canvasGraphics, 0, 0, 1, 1);
                        int contentHeight = 45;
                        textY = 320 - contentHeight >> 1;
                        panelY = textY - 2;
                        panelH = contentHeight + 4;
                        promptY = textY + contentHeight - 11;
                    }
                    s_textColor = 65280;
                    setClipRect(s_canvasGraphics, 0, panelY, 240, panelH);
                    int color = s_canvasGraphics.getColor();
                    s_canvasGraphics.setColor(0);
                    s_canvasGraphics.fillRect(0, panelY, 240, panelH);
                    s_canvasGraphics.setColor(color);
                    if (20 == type) {
                        drawScrollingGrid(s_canvasGraphics, 0, panelY, 240, panelH, 5, 5, false);
                        s_anims[72].drawFrame(s_frameCount % 32 / 2 + 22, 0, textY, false, false);
                        String typed = s_typedChars++ < s_messageQueue[s_messageHead].length()
                                ? s_currentMessage.substring(0, s_typedChars) : s_currentMessage;
                        s_fonts[1].setStyle(1);
                        drawTextSmall(s_frameCount % 4 < 3 ? typed : typed + "_", 34, textY, 240, 4352);
                        drawTextSmall(s_strings[25], 0, 302, 240, 4608);
                    } else {
                        drawTextSmall(s_currentMessage, textX, textY, 240, textFlags);
                    }
                    if (15 <= type && 17 != type && 20 != type) {
                        s_fonts[1].setStyle(1);
                        drawTextSmall(s_strings[25], textX, promptY, 240, textFlags);
                    }
                }
            }
        }
        s_messageDirty = false;
    }

    private int keyToMask(int keyCode) {
        switch (keyCode) {
            case -7:
                return 2097152;
            case -6:
                return 1048576;
            case -5:
                return 16;
            case -4:
                return 8;
            case -3:
                return 4;
            case -2:
                return 2;
            case -1:
                return 1;
            case 1:
                return 1;
            case 2:
                return 4;
            case 5:
                return 8;
            case 6:
                return 2;
            case 8:
                return 16;
            case 10:
                return 32;
            case 20:
                return 16;
            case 21:
                return 1048576;
            case 22:
                return 2097152;
            case 35:
                return 524288;
            case 42:
                return 262144;
            case 48:
                return 131072;
            case 49:
                return 256;
            case 50:
                return 512;
            case 51:
                return 1024;
            case 52:
                return 2048;
            case 53:
                return 4096;
            case 54:
                return 8192;
            case 55:
                return 16384;
            case 56:
                return 32768;
            case 57:
                return 65536;
            default:
                return 0;
        }
    }

    protected void keyPressed(int keyCode) {
        s_lastKey = keyCode - 50;
        if (!s_inputLocked) {
            s_pressedBuffer |= keyToMask(keyCode);
        }
    }

    protected void keyReleased(int keyCode) {
        s_lastKey = keyCode - 50;
        if (!s_inputLocked) {
            s_releasedBuffer |= keyToMask(keyCode);
        }
    }

    private void readInput() {
        s_keyPressed = s_pressedBuffer;
        s_keyReleased = s_releasedBuffer;
        s_keyHeld |= s_keyPressed;
        s_keyHeld &= ~s_keyReleased;
        s_pressedBuffer = 0;
        s_releasedBuffer = 0;
    }

    protected void hideNotify() {
        if (s_gameState == 5) {
            Knight.pauseStartMillis = System.currentTimeMillis();
        }
        s_pauseUpdates = true;
    }

    protected void showNotify() {
        if (s_gameState == 5) {
            Knight.pauseEndMillis = System.currentTimeMillis();
            Knight.pausedMillis += Knight.pauseEndMillis - Knight.pauseStartMillis;
        }

        if (s_linkedActor != null) {
            s_pauseUpdates = false;
        } else {
            s_pauseUpdates = s_messageCount != 0 && s_messageTypes[s_messageHead] >= 10;
        }

        s_keyReleased = 0;
        s_keyPressed = 0;
        s_keyHeld = 0;
        s_releasedBuffer = 0;
        s_pressedBuffer = 0;
        s_actionPending = true;
        s_messageDirty = true;
        s_redrawFrames = 3;
        if (s_gameState == 5 && s_sceneCur != 4) {
            s_gameState = 12;
            s_transitionStep = 0;
            Knight.pauseStartMillis = Knight.pauseEndMillis;
        } else if (s_gameState == 14 || s_gameState == 5 && s_sceneCur == 4) {
            s_tilesDirty = true;
        }
    }

    public static void saveScores(boolean insertCurrent) {
        try {
            int score = s_points;
            String name = "" + s_playerName[0] + s_playerName[1] + s_playerName[2];
            s_scoreStore = RecordStore.openRecordStore("/score.sav", true);
            if (s_scoreStore.getNumRecords() < 1) {
                while (s_scoreStore.addRecord(null, 0, 0) < 1) {
                }
                ByteArrayOutputStream bytes = new ByteArrayOutputStream();
                DataOutputStream os = new DataOutputStream(bytes);
                os.writeByte(3);
                for (int i = 0; i < 3; i++) {
                    os.writeUTF("AAA");
                    os.writeInt(100);
                }
                s_scoreData = bytes.toByteArray();
                s_scoreStore.setRecord(1, s_scoreData, 0, s_scoreData.length);
            }
            if (insertCurrent) {
                s_scoreStore.getRecord(1, s_scoreData, 0);
                int[] topScores = new int[3];
                String[] topNames = new String[3];
                DataInputStream is = new DataInputStream(new ByteArrayInputStream(s_scoreData));
                is.readByte();
                for (int i = 0; i < 3; i++) {
                    topNames[i] = is.readUTF();
                    topScores[i] = is.readInt();
                }
                if (score > topScores[0]) {
                    topNames[2] = topNames[1];
                    topScores[2] = topScores[1];
                    topNames[1] = topNames[0];
                    topScores[1] = topScores[0];
                    topNames[0] = name;
                    topScores[0] = score;
                } else if (score > topScores[1]) {
                    topNames[2] = topNames[1];
                    topScores[2] = topScores[1];
                    topNames[1] = name;
                    topScores[1] = score;
                } else if (score > topScores[2]) {
                    topNames[2] = name;
                    topScores[2] = score;
                }
                ByteArrayOutputStream bytes = new ByteArrayOutputStream();
                DataOutputStream os = new DataOutputStream(bytes);
                os.writeByte(3);
                for (int i = 0; i < 3; i++) {
                    os.writeUTF(topNames[i]);
                    os.writeInt(topScores[i]);
                }
                s_scoreData = bytes.toByteArray();
                s_scoreStore.setRecord(1, s_scoreData, 0, s_scoreData.length);
            } else {
                try {
                    if (s_scoreStore.getNumRecords() > 0) {
                        s_scoreStore.getRecord(1, s_scoreData, 0);
                    }
                } catch (Exception e) {
                }
            }
            s_scoreStore.closeRecordStore();
        } catch (Exception e) {
        }
    }

    public static void configure(boolean tiledBackground, boolean keepBar) {
    }

    public static void syncSaveState(boolean doSave) {
        if (s_sceneCur == 4) {
            return;
        }

        if (doSave) {
            s_checkpoint[4] = (byte) Actor.focusIndex;
            s_checkpoint[5] = (byte) (Actor.selected == null ? 0 : 1);
            s_checkpoint[6] = (byte) Knight.scoreTotal;
        } else {
            if (s_checkpoint[4] == -1) {
                Actor.focusIndex = -1;
            } else {
                Actor.focusIndex = s_checkpoint[4] & 0xff;
                createActor(Actor.focusIndex).keepAlive = true;
            }
            Knight.scoreTotal = s_checkpoint[6];
        }
    }

    public static void snapshotScene(boolean doSave) {
        if (doSave) {
            for (int i = 0; i < s_actorCount; i++) {
                if (s_actors[i] != null) {
                    s_actors[i].onDespawn();
                }
            }
            if (s_sceneSnapshot == null) {
                s_sceneSnapshot = new byte[s_sceneData.length];
            }
            System.arraycopy(s_sceneData, 0, s_sceneSnapshot, 0, s_sceneData.length);
        } else {
            System.out.println("12222222222222222222222222");
            Actor.player = null;
            Actor.background = null;
            System.arraycopy(s_sceneSnapshot, 0, s_sceneData, 0, s_sceneData.length);
        }
    }

    public static void restartGame() {
        Actor.actorPool = null;
        Actor.sortTemp = null;
        Actor.selected = null;
        s_linkedActor = null;

        snapshotScene(false);
        setupActors();
        syncSaveState(false);
        s_redrawFrames = 3;
        s_gameRunning = true;
        s_pauseUpdates = false;
        s_stateTimer = 120;
        s_irisActive = true;
        s_controlFlag = false;
        s_eventFlag = false;
        s_eventIndex = 0;
        s_eventFrames = -1;
        Knight.actionQueued = false;
        s_tickCount = 0;

        queueMessage(2, null, 0);
        s_keyHeld = 0;
        Actor.updateAll(true);
        s_gameState = 5;
        Knight.abilityTimer = -1;
        Knight.lockdownTimer = -1;
        Actor.player.health = 80;
        Knight.pauseEndMillis = System.currentTimeMillis();
        Knight.pausedMillis += Knight.pauseEndMillis - Knight.pauseStartMillis;
    }

    private static void drawRadialLines() {
        if ((s_keyHeld & 1) != 0) {
            s_radarFocusY -= 2;
        }
        if ((s_keyHeld & 2) != 0) {
            s_radarFocusY += 2;
        }
        if ((s_keyHeld & 4) != 0) {
            s_radarFocusX -= 2;
        }
        if ((s_keyHeld & 8) != 0) {
            s_radarFocusX += 2;
        }
        if ((s_keyHeld & 0x400) != 0) {
            s_radarRadius += 2;
        }

        int rotation = s_loadStep < s_loadTotal ? 0 : s_frameCount % 6;
        int green = 255 * s_loadStep / s_loadTotal;

        // Each ray is drawn as the perpendicular bisector between a circle point and the focus
        for (int i = 0; i < 60; i++) {
            int angle = i * 6 + rotation;

            s_rayX = s_radarCenterX + Trig.cos(s_radarRadius, angle);
            s_rayY = s_radarCenterY + Trig.sin(s_radarRadius, angle);
            s_rayMidX = s_rayX + s_radarFocusX >> 1;
            s_rayMidY = s_rayY + s_radarFocusY >> 1;

            s_canvasGraphics.setColor(0, green * angle / 360, 0);
            if (s_radarFocusX != s_rayX) {
                if (angle < 180) {
                    s_lineTopX = s_rayMidY * (s_radarFocusY - s_rayY) / (s_radarFocusX - s_rayX) + s_rayMidX;
                    s_lineBottomX = s_rayMidX - (320 - s_rayMidY) * (s_radarFocusY - s_rayY) / (s_radarFocusX - s_rayX);
                } else {
                    s_lineTopX = s_rayMidX - s_rayMidY * (s_rayY - s_radarFocusY) / (s_radarFocusX - s_rayX);
                    s_lineBottomX = (320 - s_rayMidY) * (s_rayY - s_radarFocusY) / (s_radarFocusX - s_rayX) + s_rayMidX;
                }
                s_canvasGraphics.drawLine(s_lineTopX, s_lineTop, s_lineBottomX, s_lineBottom);
            }
        }
    }

    private static void initRadar(int mode) {
        s_radarCenterX = s_radarRadius;
        s_radarCenterY = 160;
        s_lineTop = 0;
        s_lineBottom = 320;
        s_radarFocusX = 308;
        s_radarFocusY = s_radarCenterY;
    }

    private void drawNameEntry() {
        drawMenuBackground();

        int offsetX = 0;
        if (s_menuStatus == 1 || s_menuStatus == 2) {
            offsetX = slideOffset();
        }

        s_canvasGraphics.translate(32, 0);
        s_canvasGraphics.drawImage(s_images[7], 0 - offsetX, 0, 20);
        s_canvasGraphics.translate(-32, 0);
        s_anims[75].drawFrame(12, 120 - offsetX, 104, false, false);
        s_canvasGraphics.setClip(0, 0, 240, 320);
        s_canvasGraphics.translate(32, 0);

        if (s_menuStatus != 1 && s_menuStatus != 2) {
            s_fonts[0].setStyle(4);
            s_textColor = 11389927;
            drawTextSmall(s_strings[42], 0, 18, 120, 512);

            s_fonts[1].setStyle(1);
            s_textColor = 65280;
            drawTextSmall(s_strings[43], 25, 70, 240, 4352);

            if ((s_keyPressed & 0x200000) != 0) {
                playSound(2);
                s_menuStatus = 2;
            } else if ((s_keyHeld & 0x201) != 0) {
                if (--s_playerName[s_nameCursor] < 'A') {
                    s_playerName[s_nameCursor] = 'Z';
                }
            } else if ((s_keyHeld & 0x8002) != 0) {
                if (++s_playerName[s_nameCursor] > 'Z') {
                    s_playerName[s_nameCursor] = 'A';
                }
            } else if ((s_keyPressed & 0x804) != 0) {
                if (--s_nameCursor < 0) {
                    s_nameCursor = 2;
                }
            } else if ((s_keyPressed & 0x2008) != 0 && ++s_nameCursor >= 3) {
                s_nameCursor = 0;
            }

            for (int i = 0; i < 3; i++) {
                if (i == s_nameCursor && s_frameCount % 4 < 2) {
                    s_fonts[1].setStyle(2);
                } else {
                    s_fonts[1].setStyle(3);
                }
                drawText("" + s_playerName[i], 120 + (i - 1) * 15 - 10, 100, 20, 4608);
            }
        }

        s_canvasGraphics.translate(-32, 0);
        s_fonts[0].setStyle(3);
        s_textColor = 65280;

        s_canvasGraphics.setClip(170, 291 + offsetX, 60, 20);
        s_canvasGraphics.drawImage(s_images[7], 140, 291 + offsetX - 30, 20);
        s_anims[75].drawFrame(6, 200, 301 + offsetX, false, false);

        if (s_menuStatus != 1 && s_menuStatus != 2) {
            drawTextSmall(s_strings[91], 0, 296 + offsetX, 400, 512);
        }

        s_anims[75].drawFrame(11, 240, 252 + offsetX, false, false);
    }

    public static void drawOutlinedText(Graphics g, String str, int x, int y, int align) {
        int phase = (s_frameCount << 2) % 100;
        int green = phase < 50 ? phase + 80 : 100 - phase + 80;
        g.setColor(0, green, 0);
        g.drawString(str, x - 1, y, align);
        g.drawString(str, x + 1, y, align);
        g.drawString(str, x, y - 1, align);
        g.drawString(str, x, y + 1, align);

        int bright = green << 1 > 255 ? 255 : green << 1;
        g.setColor(bright, bright, 0);
        g.drawString(str, x, y, align);
    }
}
