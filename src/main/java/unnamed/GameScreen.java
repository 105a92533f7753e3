/*
 * Runs the in-game scene of a tile-map game. It loads shared images and data files behind a
 * progress bar, enters maps, and keeps the hero, every map object list, story flags and hotkeys in
 * static fields. Each frame, advance updates the screen chosen by screenId and paint draws it;
 * overlay screens save the screen they replace as a string on screenStack through pushState and
 * popState. Scripted sequences run step by step: startSequence sets busy, handleEvents dispatches
 * each ScriptEvent, and an event either closes at once through releaseTask and advanceSequence or
 * parks itself in waitingTask and opens a screen whose update closes it later.
 */
package unnamed;

import java.util.Vector;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.game.Sprite;

public final class GameScreen implements Scene {
    /**
     * Selects what advance updates and what paint draws. It starts at -1, so the first
     * advanceLoading call sees a value other than 22 and sets up a fresh loading bar. Overlay
     * screens push the value they replace onto screenStack before changing it.
     */
    public  static byte                       screenId      = -1;
    private static TileMap                   tileMap;
    public  static Hero                       hero;
    /**
     * Holds drama ids as decimal strings. addPhaseDrama keeps each id once and removePhaseDrama
     * drops its first match; events 150 and 151 feed these two methods with non-negative ids.
     */
    public  static Vector                     phaseDramaIds   = new Vector();
    /**
     * Role list of the current map. enterMap nulls it, and the hero is appended after
     * MapLoader.loadMap; findSprite type 1 searches it before spawnedRoles, so a map role shadows
     * a spawned role of the same kind.
     */
    public  static GameObject[]               mapRoles;
    /**
     * Roles added by event 204 and filtered by event 205 through removeSpritesByKind. enterMap and
     * release set it back to null.
     */
    private static GameObject[]               spawnedRoles;
    /**
     * GatherPoint objects built in loadMapObjects from kinds below 110. Their first frame box also
     * marks the tiles under them in TileMap.tileFlags, which the path search of event 200 reads.
     */
    public  static GameObject[]               gatherPoints;
    public  static GameObject[]               herbPickups;
    /**
     * Monsters built in loadMapObjects from kinds of 110 and above. The boss bar in paint,
     * markTriggers and deactivateMonsters all walk this array.
     */
    public  static GameObject[]               mapMonsters;
    /**
     * Monsters created by event 204. Each one is snapped to a tile centre and given level 10 stats
     * before it is appended.
     */
    public  static GameObject[]               spawnedMonsters;
    /**
     * Monsters read from the task monster file. The array stays null unless the map's section
     * names a task that is both enabled and contained.
     */
    public  static GameObject[]               taskMonsters;
    /**
     * Rebuilt by updateGame from all object lists and depth-sorted. Objects are updated in this
     * order and paint draws them in the same order, so later entries are painted over earlier
     * ones.
     */
    private static GameObject[]               sortedObjects;
    /**
     * Trigger areas of the map. updateGame and paint cast each element to Character, and
     * findSprite type 3 casts to GameObject, so every element has to be a Character.
     */
    public  static Vector                     mapAreas      = new Vector();
    public  static String                     storyFlags      = "";
    /**
     * Six skill slots. Indexes 0 and 5 are the big end slots and 1 to 4 the middle ones; pressAt
     * sends the keys *, 1, 3, 7, 9 and # for them in that order. The skill menu stores a skill's
     * level in the chosen slot, and a slot holding 0 is not drawn.
     */
    public  static byte[]                     hotkeys      = new byte[6];
    /**
     * True while a script sequence runs. It suppresses the talk checks in updateGame, makes
     * pressAt ignore touches, and slides the HUD off screen in paint.
     */
    public  static boolean                    busy;
    /**
     * The event whose screen is currently open. releaseTask clears it only when it is handed that
     * same event.
     */
    public        ScriptEvent                 waitingTask;
    /**
     * The step being run, a Vector of ScriptEvents handed to handleEvents. advanceSequence moves
     * on only when none of its events is still running.
     */
    public        Vector                      currentStep;
    /**
     * The record being run. Its elements before firstStepIndex are header data: element 0 a flag
     * or id string, element 1 a Boolean read by isFlagSet, element 2 a marker mode string parsed
     * in paint. The elements after them are the steps.
     */
    public        Vector                      sequence;
    /**
     * Index of the next step in sequence. nextSequenceStep reads it and then increments it, so it
     * always points one past the step just fetched.
     */
    private       short                       nextStepIndex;
    /**
     * Steps start at index 3, after the three header elements. A record must hold more than three
     * elements to be started from the talk checks or to show a marker.
     */
    private       byte                        firstStepIndex   = 3;
    /**
     * Holds screen ids as strings pushed by pushState. popState parses the last one back, and an
     * empty stack falls back to screen 21.
     */
    private static Vector                     screenStack  = new Vector();
    /**
     * Set in updateGame when a talk record's Boolean at index 1 is false. The next paint of the
     * world view sets it back to false.
     */
    public  static boolean                    blocked;
    /**
     * Chooses in init between starting from the values in init.txt and loading the current save
     * slot.
     */
    public  static boolean                    newGame;
    /**
     * The single scene object set by create. Static code such as showTaskDialog and the choice
     * dialog update reaches instance fields through it.
     */
    public  static GameScreen                 instance;
    /**
     * One {x, y, width, height} row per hotkey slot in screen pixels. paint writes the rows for
     * slots that hold a hotkey and pressAt reads them.
     */
    private       int                         hotkeyRects         [][] = new int[6][4];
    /**
     * Tip texts loaded by loadTips, each prefixed with a fixed label and "&". advanceLoading picks
     * one at random when a new loading bar starts.
     */
    private static String                     tips  [];
    /**
     * The chosen tip wrapped to the screen width minus 30, drawn centred by drawLoadingScreen.
     */
    private static String                     tipLines      [];
    /**
     * Maximum of the loading bar, set to 100 whenever a new bar starts; drawLoadingScreen divides
     * by it.
     */
    private static short                      loadProgressMax;
    /**
     * Progress count added to by each advanceLoading step and clamped to loadProgressMax.
     */
    private static short                      loadProgress;
    /**
     * Width and height of each option icon frame, one row per tab. drawGameMenu uses the height to
     * rest each icon on its arc.
     */
    private       short                       iconSizes       [][];
    /**
     * State of the ring menu on screen 33, static and set back to 0 each time key 32768 opens the
     * menu. updateGameMenu switches on it, and drawGameMenu uses it to choose highlights and
     * whether arrows bob.
     */
    private static byte                       menuState;
    /**
     * Arc centre relative to the fan picture: its width plus 2 across and its height down, so the
     * icons circle a point just right of the fan's bottom-right corner.
     */
    private       short                       arcCenterX;
    private       short                       arcCenterY;
    /**
     * Resting angles in degrees for the five icons, 90 to 150 in steps of 15. The slides add
     * angleShifts to these.
     */
    private       short                       baseAngles  [];
    /**
     * Angles used when drawing. They start at 90 and climb to baseAngles while the menu opens, and
     * fall back to 90 while it closes.
     */
    private       short                       iconAngles  [];
    /**
     * Extra angle per icon added during the state 2 slide and removed in state 3, each capped by
     * maxAngleShifts.
     */
    private       short                       angleShifts     [];
    private       short                       maxAngleShifts      [];
    /**
     * Resting radii, 200 to 264 in steps of 16. iconRadii starts at 200 and grows to these while
     * the menu opens.
     */
    private       short                       baseRadii      [];
    private       short                       iconRadii      [];
    /**
     * Radius offset added to every base radius during the state 2 slide, from 0 up to 16, and
     * taken back in state 3.
     */
    private       byte                        radiusShift;
    /**
     * Selected tab row, 0 to 4. drawGameMenu draws the matching tab's content, and prepareTab
     * resets that tab's cursors when the row changes.
     */
    private       byte                        cursorRow;
    /**
     * Hero's items as listed when the menu opens and after each use or equip. The bag tab reads
     * its rows from it.
     */
    private       Vector                      bagItems;
    private       String                      menuTitleLines [];
    /**
     * Option labels of the event 17 menu. menuTargets holds the record id for each option at the
     * same index.
     */
    private       String                      menuOptions [];
    private       short                       menuTextWidth;
    /**
     * Record ids parallel to menuOptions. The chosen id is looked up in menuRecords, the owner's
     * behaviourBags.
     */
    private       int                         menuTargets[];
    /**
     * Selected menu option; moving past either end wraps to the other.
     */
    private       byte                        menuCursor;
    /**
     * Opening step from 0 to 5. The box grows one fifth of its height per update and takes keys
     * only at 5.
     */
    private       byte                        menuStep;
    /**
     * behaviourBags of the menu's owner, or a new empty Vector when no owner is found.
     */
    private       Vector                      menuRecords;
    /**
     * Wrapped task dialog text with a header string at index 0.
     */
    private static String                     taskDialogLines       [];
    /**
     * Opening step of the task dialog, 0 to 5, advanced once per update in advance.
     */
    private static int                          taskDialogStep;
    /**
     * Pages of two lines each, built by showChoiceDialog; unused slots hold empty strings.
     */
    private static String                     choiceLines[][];
    private static short                      choiceTextWidth; 
    /**
     * Opening step of the choice dialog, 0 to 5; keys are read only at 5.
     */
    private static byte                       choiceStep;
    /**
     * Index of the page shown, advanced by key 65536 in advance.
     */
    private static byte                       choicePage;
    /**
     * Fills the screen black behind the choice dialog until it closes.
     */
    private static boolean                    choiceBlackout;
    /**
     * Remembers that this dialog locked input, so closing it unlocks input only in that case.
     */
    private static boolean                    choiceLocksInput;
    private static String                     noticeLines   [];
    /**
     * What confirming the notice does in advance: 0 sets GameCanvas.pendingScene to 1 and 1 saves
     * the game. Any other value only lets key 65536 close it.
     */
    private static byte                       noticeAction;
    /**
     * Pixel height of the notice box, which is anchored to the bottom of the screen.
     */
    private static short                      noticeHeight;
    /**
     * While true, advance handles only the notice keys and returns before the screen switch.
     */
    private static boolean                    noticeVisible;
    /**
     * One-shot animation for screen 29, released when its last frame is reached.
     */
    private       Animation                   sceneAnim;
    private       short                       sceneAnimSequence;
    private       short                       sceneAnimFrame;
    /**
     * World position of the scene animation; paint subtracts the view offset when drawing it.
     */
    private       short                       sceneAnimX;
    private       short                       sceneAnimY;
    /**
     * Wrapped speech text of the current event 1, with the speaker's name in front when the
     * speaker has info.
     */
    private       String                      messageLines  [];
    /**
     * Copied from the speaker's CharacterInfo style: 3 draws the portrait at the right, 4 at the
     * left, any other value at x 0.
     */
    private       byte                        portraitSide;
    /**
     * Lines shown per page, at most 2.
     */
    private       byte                        pageLines;
    /**
     * Index of the first line of the current page; it moves forward by pageLines.
     */
    private       short                       pageStart;
    /**
     * Horizontal portrait offset. It starts at -20 and rises by 4 per update to 0, and the panel
     * takes keys only once it reaches 0.
     */
    private       short                       portraitSlide;
    private       Image                       portrait;
    private       boolean                     blackBackground;
    /**
     * Opening step of the speech panel, 0 to 5, counted in fifths of its height.
     */
    private       byte                        panelStep;
    /**
     * Characters shown so far per message line. drawTextPanel grows them one at a time while
     * painting.
     */
    private       short                       revealedChars[];
    /**
     * Line within the current page that is being typed.
     */
    private       byte                        typingLine;
    /**
     * Sprite found for the speaker. It shows emote 0 while talking and is set back to -1 when the
     * panel closes.
     */
    private       GameObject                  speaker;
    /**
     * Progress through the three-key refill sequence read at the end of updateGame.
     */
    private       boolean                     refillCodeSteps [] = new boolean[3];
    /**
     * Progress through the three-key level-up sequence read at the end of updateGame.
     */
    private       boolean                     levelCodeSteps[] = new boolean[3];
    /**
     * Wrapped text shown by screens 26 and 27.
     */
    private       String                      captionLines  [];
    /**
     * Red, green and blue components passed to setColor for the caption.
     */
    private       int                         captionColors [];
    /**
     * Left edge of the caption: 40 for screen 27, centred for screen 26.
     */
    private       short                       captionX;
    private       short                       captionY;
    private       short                       captionWidth;
    private       short                       captionHeight;
    /**
     * Alpha of the black veil over the screen 26 text; 255 covers it completely.
     */
    private       short                       veilAlpha;
    /**
     * True while the veil fades out and holds; false while it fades back in.
     */
    private       boolean                     veilLifting;
    /**
     * Updates counted with the veil fully lifted; the veil starts returning after 5.
     */
    private       short                       holdFrames;
    /**
     * Each caption line's pixel width plus 2, the target of the reveal.
     */
    private       short                       lineWidths[];
    /**
     * Revealed pixel width per line; paint masks the rest of the line with black.
     */
    private       short                       revealedWidths[];
    /**
     * Line currently being revealed; it stops at the last line.
     */
    private       short                       revealingLine;
    /**
     * Set by key 32768 to finish one unrevealed line per update.
     */
    private       boolean                     skipReveal;
    /**
     * Lines shown by the rolling text on screen 36 and under the picture on screen 37.
     */
    private       String                      descLines[];
    /**
     * Top of the first rolling line. It falls by 2 per update, or by 4 while key 16384 is held.
     */
    private       short                       rollY;
    /**
     * Picture for screen 37, loaded from the event's path and set to null when the banner closes.
     */
    private       Image                       banner;
    private       short                       bannerX;
    private       short                       bannerY;
    /**
     * Glow objects along the picture's bottom edge, updated in updateBanner and drawn by paint.
     */
    private       Vector                      dustList;
    private       short                       combineWidth;
    private       short                       combineHeight;
    /**
     * Hero items offered for combining, rebuilt after a successful combine.
     */
    private       Vector                      materials;
    /**
     * Index of the first visible material; materialCursor is the row within the visible window.
     */
    private       short                       materialScroll;
    private       short                       materialCursor;
    /**
     * Visible material rows, set to 3 by openCombine; each row is 27 px tall.
     */
    private       byte                        materialRows; 
    /**
     * Combine screen stage: 0 browsing, 1 the option popup, 2 the result message.
     */
    private       byte                        combineStage;
    /**
     * Cursor in the popup options.
     */
    private       byte                        combineCursor;
    private       String                      combineOptions  [];
    private       String                      combineTitle;
    /**
     * Four ingredient slots holding item ids; -1 marks an empty slot.
     */
    private       int                         embeddedIds      [];
    /**
     * Result of the last combine; it picks which result text stage 2 shows.
     */
    private       boolean                     combineSucceeded;
    /**
     * Task tab row; taskScroll is the index of the first visible task.
     */
    private       byte                        taskCursor;
    private       int                         taskScroll;
    /**
     * Tasks not yet done, the low id list first, built by prepareTab for tab 3.
     */
    private       Vector                      openTasks;
    /**
     * Rows shown in the skill and task tabs. prepareTab sets it to 3 for those tabs and to 0 for
     * the bag tab.
     */
    private       byte                        visibleRows;
    private       byte                        equipCursor;
    private       short                       equipScroll;
    private       short                       skillScroll;
    private       short                       skillCursor;
    private       byte                         optionCursor; 
    /**
     * Skill picked in the skill tab; its level is the value a hotkey slot stores.
     */
    private       SkillDef                    selectedSkill;
    private       byte                        hotkeyCursor;
    /**
     * Hotkey popup labels: two slot labels for skills of level 2 or below, four otherwise, plus a
     * cancel entry.
     */
    private       String                      hotkeyLabels        [];
    /**
     * Bag item the action popup acts on.
     */
    private       Item                        actionItem;
    /**
     * Two popup labels, equip or use, chosen by whether the item's category is equipment.
     */
    private       String                      equipActions  [];
    private       byte                        actionCursor;
    private       short                       shopX;
    private       short                       shopY;
    private       short                       shopWidth;
    private       short                       shopHeight;
    private       short                       shopCursor; 
    private       short                       shopScroll;
    /**
     * Shop tab: 0 the buy list, 1 the sell list; left and right wrap between them.
     */
    private       byte                        shopTab;
    /**
     * Shop overlay: 0 none, 1 buy quantity, 2 sell quantity, 3 a one-line notice.
     */
    private       byte                        tradeDialog;
    /**
     * Item being traded. When buying it is the ItemDatabase entry from the buy list; when selling
     * it is the hero's own stack.
     */
    private       Item                        tradeItem;
    /**
     * Two lists: index 0 the shop's stock, index 1 the hero's sellable items.
     */
    private       Vector                      shopLists     [];
    /**
     * Chosen quantity, from 1 up to a limit of at most 99.
     */
    private       short                       tradeCount;
    /**
     * Quantity times the database price when buying, or times the value when selling.
     */
    private       int                         tradeTotal;
    private       String                      tradeNotice;
    /**
     * Lets drawScrollingText animate text taller than its box; the lists set it when their cursor
     * moves.
     */
    private static boolean            scrolling;
    /**
     * Frames to wait before scrolling starts; resetScroll sets 20.
     */
    private static short             scrollPause;
    /**
     * Current scroll offset in pixels, shared by every scrolling box.
     */
    private static short                      scrollY;
    /**
     * Total text height; once scrollY passes it the text restarts from below the box.
     */
    private static short                      scrollLimit;
    /**
     * Three on-screen log lines, oldest at index 0 and newest at 2.
     */
    private String logLines[] = { "", "", "" };
    /**
     * Updates each log line has been shown; a line is cleared at 50.
     */
    private byte logAges     [] = new byte[3];
    /**
     * Vertical offset of the status bar: 0 shown, -62 slid off the top.
     */
    private static int              hudOffsetY     = 0;
    /**
     * Vertical offset of the skill toolbar: 0 shown, 29 slid below the bottom.
     */
    private static int   toolbarOffsetY              = 0;
    /**
     * Ticker texts, parallel to floatingPositions.
     */
    private static Vector            floatingTexts  = new Vector();
    /**
     * One int[]{x, y} per ticker text, moved left by paint.
     */
    private static Vector            floatingPositions = new Vector();
    private static short        tickerX;
    /**
     * Top of the translucent ticker band.
     */
    private static short                  tickerY;
    /**
     * True from the first showMessage until every text has scrolled off and clearMessages runs.
     */
    private static boolean            tickerActive;
    public  static short                              panSpeed;
    /**
     * Camera pan target, set by event 10 together with panSpeed.
     */
    public  static short                              panTargetX;
    public  static short                              panTargetY;
    /**
     * Draws the four corner images over the whole screen; events 26 and 27 switch it on and off.
     */
    private        boolean                       dreamFrame;
    /**
     * Six prompt flags set by awaitSkillKey; while one is set, updateGame keeps showing the
     * matching key prompt.
     */
    public         boolean                              keysDown[];

    /**
     * enterMap passes this instance to tileMap.load, so create must run before init.
     */
    public static GameScreen create() {
        // Assigns the static instance before returning it, because static helpers such as
        // showTaskDialog reach instance fields only through that field.
        return instance = new GameScreen();
    }




    /**
     * Builds the game: creates the tile map and the hero, loads every shared image and animation
     * while stepping the loading bar, then either starts a new game from /provide/init.txt or
     * restores the current save slot, and ends in enterMap. Each advanceLoading call redraws the
     * bar at once, so the loading work is spread between the calls to keep the bar moving.
     */
    public final void init() {
        // The first tick changes screenId to 22 and starts the bar at 0 of 100; every following
        // tick adds to that same bar.
        advanceLoading(1, false);

        // tileMap has to exist before enterMap, which calls tileMap.load on it.
        tileMap = TileMap.create();

        advanceLoading(1, false);

        // The position given here is replaced by setPosition inside enterMap, so it only matters
        // until the map is entered.
        hero = new Hero((byte) 1, 0, (short) 100, (short) 150);
        hero.makeCurrent();

        advanceLoading(1, false);

        advanceLoading(1, false);

        // Each image field is passed in and assigned back, so one GameImages field is both source
        // and target of the call; release sets all of these fields to null again.
        GameImages.talkTopCorner = GameUtil.loadImageIfAbsent(GameImages.talkTopCorner, "/must/tupcorner.png");
        advanceLoading(1, false);

        GameImages.talkBottomCorner = GameUtil.loadImageIfAbsent(GameImages.talkBottomCorner, "/must/tdowncorner.png");
        advanceLoading(1, false);

        GameImages.talkTopBorder = GameUtil.loadImageIfAbsent(GameImages.talkTopBorder, "/must/tupborder.png");
        advanceLoading(1, false);

        GameImages.talkBase = GameUtil.loadImageIfAbsent(GameImages.talkBase, "/must/tbase.png");
        advanceLoading(1, false);

        GameImages.talkArrow = GameUtil.loadImageIfAbsent(GameImages.talkArrow, "/must/talkarrow.png");
        advanceLoading(1, false);

        GameImages.hintTopCorner = GameUtil.loadImageIfAbsent(GameImages.hintTopCorner, "/must/hintupcorner.png");
        advanceLoading(1, false);

        GameImages.hintBottomCorner = GameUtil.loadImageIfAbsent(GameImages.hintBottomCorner, "/must/hintdownconer.png");
        advanceLoading(1, false);

        GameImages.statusBar = GameUtil.loadImageIfAbsent(GameImages.statusBar, "/must/attk.png");
        advanceLoading(1, false);

        GameImages.smallNumbers = GameUtil.loadImageIfAbsent(GameImages.smallNumbers, "/must/smallnumber.png");
        advanceLoading(1, false);

        GameImages.bigNumbers = GameUtil.loadImageIfAbsent(GameImages.bigNumbers, "/must/bignumber.png");
        advanceLoading(1, false);

        GameImages.buttonImage = GameUtil.loadImageIfAbsent(GameImages.buttonImage, "/must/button.png");
        advanceLoading(1, false);

        // Two frames share one progress tick here, as do the four images further down.
        GameImages.bigSkillFrame = GameUtil.loadImageIfAbsent(GameImages.bigSkillFrame, "/must/bigskillframe.png");
        GameImages.smallSkillFrame = GameUtil.loadImageIfAbsent(GameImages.smallSkillFrame, "/must/smllskillframe.png");
        advanceLoading(1, false);

        GameImages.whiteNumbers = GameUtil.loadImageIfAbsent(GameImages.whiteNumbers, "/must/whitenumber.png");
        advanceLoading(1, false);

        GameImages.chainImage = GameUtil.loadImageIfAbsent(GameImages.chainImage, "/role/main/tielian.png");
        advanceLoading(1, false);

        GameImages.selectFrame = GameUtil.loadImageIfAbsent(GameImages.selectFrame, "/must/selframe.png");
        advanceLoading(1, false);

        GameImages.attributeBar = GameUtil.loadImageIfAbsent(GameImages.attributeBar, "/must/atttiao.png");
        advanceLoading(1, false);

        GameImages.shopMoneyIcon = GameUtil.loadImageIfAbsent(GameImages.shopMoneyIcon, "/must/shopmoneyicon.png");
        advanceLoading(1, false);

        GameImages.shopNumbers = GameUtil.loadImageIfAbsent(GameImages.shopNumbers, "/must/shopnumber.png");
        advanceLoading(1, false);

        GameImages.shopButtonBase = GameUtil.loadImageIfAbsent(GameImages.shopButtonBase, "/must/shopbuttonbase.png");
        advanceLoading(1, false);

        GameImages.shopButtonCorner = GameUtil.loadImageIfAbsent(GameImages.shopButtonCorner, "/must/shopbuttomcorner.png");
        advanceLoading(1, false);

        GameImages.shopWord1 = GameUtil.loadImageIfAbsent(GameImages.shopWord1, "/must/shopword1.png");
        advanceLoading(1, false);

        GameImages.shopWord2 = GameUtil.loadImageIfAbsent(GameImages.shopWord2, "/must/shopword2.png");
        advanceLoading(1, false);

        GameImages.bigSkillIcons = GameUtil.loadImageIfAbsent(GameImages.bigSkillIcons, "/must/bigskillicon.png");
        GameImages.roadArrow = GameUtil.loadImageIfAbsent(GameImages.roadArrow, "/must/roadarrow.png");
        GameImages.shangImage = GameUtil.loadImageIfAbsent(GameImages.shangImage, "/must/shang.png");
        GameImages.levelUpImage = GameUtil.loadImageIfAbsent(GameImages.levelUpImage, "/must/levelup.png");
        advanceLoading(1, false);

        GameImages.criticalImage = GameUtil.loadImageIfAbsent(GameImages.criticalImage, "/must/baoji.png");

        // The array is created fresh here, so every slot passed to loadImageIfAbsent is null, and
        // both frames are loaded again each time init runs. The same holds for attackFrames
        // below.
        GameImages.bjImages = new Image[2];
        GameImages.bjImages[0] = GameUtil.loadImageIfAbsent(GameImages.bjImages[0], "/must/bj_0.png");
        GameImages.bjImages[1] = GameUtil.loadImageIfAbsent(GameImages.bjImages[1], "/must/bj_1.png");
        advanceLoading(1, false);

        // Three bars are loaded from att_1.png to att_3.png; paint fills statBars[0] from hp, [1]
        // from energy and [2] from experience.
        GameImages.statBars = new Image[3];
        for ( byte b = 0; b < GameImages.statBars.length; b++ ) {
            GameImages.statBars[b] = GameUtil.loadImageIfAbsent(GameImages.statBars[b], new StringBuffer("/must/att_").append(b + 1).append(".png").toString());
        }
        advanceLoading(1, false);

        // Animations are constructed anew on every init, and release frees each of them with
        // Animation.release before nulling the field.
        GameImages.exitAnim = new Animation("/must/jinchukou.ani");
        advanceLoading(1, false);

        GameImages.lightBallAnim = new Animation("/role/main/guangqiu.ani");
        advanceLoading(1, false);

        GameImages.attackEffectAnim = new Animation("/attackeffect.ani");
        advanceLoading(1, false);

        GameImages.fallItemAnim = new Animation("/must/fallitem.ani");
        advanceLoading(1, false);

        GameImages.dialogBubbleAnim = new Animation("/must/dialogpao.ani");
        GameImages.taskWhAnim = new Animation("/must/taskwh.ani");
        GameImages.taskGthAnim = new Animation("/must/taskgth.ani");
        GameImages.levelEffectAnim = new Animation("/must/leveleffect.ani");
        advanceLoading(1, false);

        GameImages.loadOptionImages();
        advanceLoading(1, false);

        if ( newGame ) {
            // The six default slots hold the values 1, 3, 4, 5, 6 and 2, so every slot is drawn
            // and gets a touch rectangle from the first paint onward.
            hotkeys = new byte[]{ 1, 3, 4, 5, 6, 2 };
            busy = false;

            // setLevel at level 1 runs before the speed is read, and speed is zeroed so that only
            // the value parsed from the file applies.
            hero.setLevel(1, false);
            hero.speed = 0;

            // Every lookup ends at "\r\n", so the file needs CRLF line ends. A missing or
            // non-numeric number value makes the parse calls throw NumberFormatException, and a
            // missing @startDir makes the equals check throw.
            String initText = GameUtil.readResourceText("/provide/init.txt");

            GameObject.defaultSpeed = Byte.parseByte(GameUtil.findValueBetween(initText, "@moveSpeed", "\r\n"));
            // The moveSpeed value is stored in GameObject.defaultSpeed as well as applied to the
            // hero.
            hero.speed = GameObject.defaultSpeed;

            int startMapId = Integer.parseInt(GameUtil.findValueBetween(initText, "@startMapId", "\r\n"));
            short startX = Short.parseShort(GameUtil.findValueBetween(initText, "@startX", "\r\n"));
            short startY = Short.parseShort(GameUtil.findValueBetween(initText, "@startY", "\r\n"));
            String startDirStr = GameUtil.findValueBetween(initText, "@startDir", "\r\n");
            // Direction words map to 1 up, 2 down, 3 left and 4 right; any other word leaves 0.
            int startDir = 0;
            if ( startDirStr.equals("up") ) {
                startDir = 1;
            } else if ( startDirStr.equals("down") ) {
                startDir = 2;
            } else if ( startDirStr.equals("left") ) {
                startDir = 3;
            } else if ( startDirStr.equals("right") ) {
                startDir = 4;
            }

            // Returning here skips the save-loading path below, including its extra loading ticks.
            enterMap(startMapId, startX, startY, (byte) startDir);

            return;
        }

        // Only the continued-game path has these ticks. Either path ends with the waiting tick in
        // enterMap, which fills the bar to its maximum however far it had got.
        advanceLoading(1, false);
        advanceLoading(1, false);
        advanceLoading(1, false);
        advanceLoading(1, false);

        // Loads the save into static state and the hero, including TileMap.mapId and the hero
        // position used by the last line.
        SaveStore.loadGame(SaveStore.currentSlot);
        advanceLoading(1, false);

        // The four stats are read before hero.setLevel and written back after it, so whatever that
        // call assigns to hp, energy, power and experience does not survive. The values loaded from
        // the save are the ones kept.
        int savedHp = hero.hp;
        int savedEnergy = hero.energy;
        int savedPower = hero.power;
        int savedExperience = hero.experience;
        advanceLoading(1, false);

        // The argument passed is hero.charLevel as loaded from the save. Keep this call between the
        // save and restore of the four stats.
        hero.setLevel(hero.charLevel, false);
        advanceLoading(1, false);

        hero.hp = savedHp;
        hero.energy = savedEnergy;
        hero.power = savedPower;
        hero.experience = savedExperience;

        // The saved map id, position and facing are fed back, so the hero reappears where the game
        // was saved.
        enterMap(TileMap.mapId, hero.x, hero.y, hero.headDir);
    }




    /**
     * Switches maps: clears every list, effect and cached animation of the old map, loads the new
     * map data, places and refreshes the hero, restarts the music, completes the loading bar and
     * starts the fade-in. The same sequence serves the first map in init and event 2 in a script.
     */
    private static void enterMap(int mapId, short startX, short startY, byte dir) {
        advanceLoading(1, false);
        advanceLoading(1, false);
        advanceLoading(1, false);
        advanceLoading(1, false);
        advanceLoading(1, false);

        // The HUD starts hidden, the status bar 62 px above the screen and the toolbar 29 px below
        // it; paint slides both in by 6 px per frame while no sequence runs.
        hudOffsetY = -62;
        toolbarOffsetY = 29;

        GameObject.unloadRoleAnis();
        RoleSprite.releaseBasicAnims();
        // Keys held on the old map are cleared, so movement does not carry into the new map.
        GameCanvas.clearKeys();

        // The chained assignment nulls all eight arrays; loadMapObjects, loadTaskMonsters and
        // appendSprite rebuild them from null.
        herbPickups = mapRoles = spawnedRoles = gatherPoints = mapMonsters =
                taskMonsters = spawnedMonsters = sortedObjects = null;

        mapAreas.removeAllElements();
        FloatingEffect.effects.removeAllElements();
        Effect.effects = null;
        ItemDrop.entries = null;

        if ( floatingTexts != null ) {
            floatingTexts.removeAllElements();
        }
        if ( floatingPositions != null ) {
            floatingPositions.removeAllElements();
        }

        hero.deactivateEffects();
        // Overlay screens of the old map are forgotten here; resetState below also leaves the
        // stack empty before the fade pushes screen 21.
        screenStack.removeAllElements();
        advanceLoading(1, false);
        advanceLoading(1, false);
        advanceLoading(1, false);
        advanceLoading(1, false);
        advanceLoading(1, false);

        // TileMap.mapId must be set before tileMap.load and MapLoader.loadMap below, because
        // both read it instead of taking the mapId parameter.
        TileMap.mapId = mapId;

        advanceLoading(1, false);
        tileMap.load(instance);

        // Progress steps are weighted: the map load counts 5 and the following stages 2 each.
        advanceLoading(5, false);
        MapLoader.loadMap(TileMap.mapId);

        advanceLoading(2, false);

        // refreshGraphics runs after the role animations were unloaded above. Position, facing and
        // both boxes are set before the camera snaps to the hero.
        hero.refreshGraphics();
        hero.setPosition(startX, startY);
        hero.setHeadDir(dir);
        hero.updateBodyBox();
        hero.updateHitBox();

        // snapToTarget needs the hero's final position, so it follows setPosition and the box
        // updates.
        tileMap.snapToTarget();

        // On maps 0 and 1 only, hp, energy and power are overwritten from maxHp, maxEnergy and maxPower.
        // This happens after the map load and before the state reset.
        if ( TileMap.mapId == 0 || TileMap.mapId == 1 ) {
            hero.hp = hero.maxHp;
            hero.energy = hero.maxEnergy;
            hero.power = hero.maxPower;
        }

        advanceLoading(2, false);

        // The hero is appended only after MapLoader.loadMap, because mapRoles was nulled above.
        // Appending earlier would put the hero into the old map's list.
        mapRoles = appendSprite(mapRoles, hero, true);

        advanceLoading(2, false);
        advanceLoading(2, false);

        // Music is chosen from TileMap.mapId, which already holds the new map.
        playMapMusic();

        // The waiting tick steps the bar to its maximum frame by frame and then releases the
        // loading images.
        advanceLoading(1, true);

        // resetState sets screen 21; startFade pushes 21 and switches to fade screen 24, so the
        // fade returns to screen 21.
        resetState();
        startFade(true, false);
    }




    /**
     * Maps 0 to 3 loop track 0; every other map loops track 1.
     */
    public static void playMapMusic() {
        if ( TileMap.mapId == 0 || TileMap.mapId == 1
             || TileMap.mapId == 2 || TileMap.mapId == 3 ) {
            MusicPlayer.play((byte) 0, true);
        } else {
            MusicPlayer.play((byte) 1, true);
        }
    }




    /**
     * Activates every map monster of kind 121; loadMapObjects loads the woodzha animation for
     * those monsters. Monsters of other kinds are left unchanged, and a null or empty array does
     * nothing.
     */
    public static void markTriggers() {
        if ( mapMonsters != null && mapMonsters.length > 0 ) {
            int length = mapMonsters.length;
            for ( int i = 0; i < length; i++ ) {
                if ( mapMonsters[i].kind == 121 ) {
                    mapMonsters[i].active = true;
                }
            }
            return;
        }
    }




    /**
     * Turns map sprite groups into objects. Kinds of 110 or more become Monsters levelled by
     * tileMap.getMapParam; lower kinds become GatherPoints that block the tiles under their first
     * frame. Each append is followed by an in-place depth sort. Passing null does nothing, not
     * even releasing the woodzha animation.
     */
    public final void loadMapObjects(SpriteInfo[][] groups) {
        if ( groups == null ) {
            return;
        }
        // The animation is released first, so it is loaded again only when the new groups hold a
        // kind 121 monster.
        Animation.release(GameImages.woodzhaAnim);
        GameImages.woodzhaAnim = null;

        for ( int row = 0; row < groups.length; row++ ) {
            for ( int col = 0; col < groups[row].length; col++ ) {
                // A kind of 110 or more makes a Monster in mapMonsters. Anything lower
                // makes a GatherPoint in gatherPoints.
                if ( groups[row][col].kind >= 110 ) {
                    Monster monster = new Monster((byte) 2,
                            groups[row][col].kind, groups[row][col].x,
                            groups[row][col].y);
                    monster.applyLevelStats(tileMap.getMapParam(groups[row][col].kind));

                    if ( monster.kind == 121 && GameImages.woodzhaAnim == null ) {
                        GameImages.woodzhaAnim = new Animation("/woodzha.ani");
                    }

                    // sortByDepth sorts the new array in place, so its return value is not needed.
                    sortByDepth(mapMonsters = appendSprite(mapMonsters, monster, false));
                } else {
                    GatherPoint point = new GatherPoint((byte) 4,
                            groups[row][col].kind, groups[row][col].x,
                            groups[row][col].y);
                    // A frame box of all zeros counts as empty and blocks no tiles.
                    Rect frame;
                    if ( point != null && point.anim != null
                         && ((frame = Animation.getFrameBox(point.anim, 0, 0, false)).x > 0
                             || frame.y > 0 || frame.width > 0
                             || frame.height > 0) ) {
                        // The frame box is relative to the object's position, so it is moved into
                        // world coordinates first.
                        frame.setPosition(point.x + frame.x, point.y + frame.y);
                        int left = frame.x;
                        int top = frame.y;
                        int width = frame.width;
                        int height = frame.height;
                        // End column and row use left + width and top + height and are inclusive.
                        // With 16 px tiles, a box at x 40 that is 24 px wide gives endCol 64 / 16
                        // = 4 and covers columns 2 to 4.
                        int startCol = left / TileMap.tileWidth;
                        int endCol = (left + width) / TileMap.tileWidth;
                        int startRow = top / TileMap.tileHeight;
                        int endRow = (top + height) / TileMap.tileHeight;

                        // flag every tile the object's first frame covers
                        for ( int tileCol = startCol; tileCol <= endCol; tileCol++ ) {
                            for ( int tileRow = startRow; tileRow <= endRow; tileRow++ ) {
                                // Tiles outside the map are skipped, so a box hanging over an edge
                                // marks only the part inside.
                                if ( tileCol >= 0 && tileRow >= 0 && tileCol < TileMap.cols
                                     && tileRow < TileMap.rows ) {
                                    TileMap.tileFlags[tileCol][tileRow] = 1;
                                }
                            }
                        }
                    }

                    sortByDepth(gatherPoints = appendSprite(gatherPoints, point, false));
                }
            }
        }
    }




    public static void loadTaskMonsters() {
        taskMonsters = null;
        String text;
        if ( (text = GameUtil.readResourceText("/maps/taskmonster.m")) != null && !text.equals("") ) {
            int m = 0;
            // For map 3 the markers are "@map3Start" and "@map3End"; both searches start at the
            // beginning of the file.
            int startIndex = text.indexOf(new StringBuffer("@map").append(TileMap.mapId).append("Start").toString(), 0);
            int endIndex = text.indexOf(new StringBuffer("@map").append(TileMap.mapId).append("End").toString(), 0);
            if ( startIndex != -1 && endIndex != -1 ) {
                String section;
                if ( (section = text.substring(startIndex, endIndex)) != null
                     && !section.equals("") ) {
                    int checkIdPos;
                    if ( (checkIdPos = section.indexOf("@checkTaskId", 0)) == -1 ) {
                        return;
                    }
                    // The id runs from the first "=" after "@checkTaskId" to the end of that line,
                    // so that line needs a CRLF ending.
                    int equalsPos = section.indexOf("=", checkIdPos);
                    String taskIdText;
                    if ( (taskIdText = section.substring(equalsPos + 1,
                            section.indexOf("\r\n", equalsPos))) != null && !taskIdText.equals("") ) {
                        int taskId;
                        // Monsters are created only when the task is both enabled and contained.
                        // Otherwise the method still reaches System.gc and returns with
                        // taskMonsters left null.
                        if ( Task.isEnabled(taskId = Integer.parseInt(taskIdText))
                             && Task.contains(taskId) ) {
                            String countText;
                            if ( (countText = GameUtil.findValueBetween(section, "@count", "\r\n")) == null
                                 || countText.equals("") ) {
                                return;
                            }
                            // count must be positive, since GameUtil.randomBelow(count) picks
                            // which monster gets the drop list.
                            int count = Integer.parseInt(countText);
                            int[] fallItemIds = parseIntList(section, "@fallItemId", "\r\n");
                            // Exactly one monster gets the fallItemId list: the one whose loop
                            // index equals dropIndex, drawn from GameUtil.randomBelow(count). The
                            // rest spawn with no fall items.
                            int dropIndex = GameUtil.randomBelow(count);
                            int searchFrom = 0;

                            for ( m = 0; m < count; m++ ) {
                                // Each "@mon|" line is read after the previous one, with
                                // searchFrom carrying the end of the last line. The section needs
                                // at least count such lines; a missing one gives monStart -1 and
                                // substring throws.
                                int monStart = section.indexOf("@mon|", searchFrom);
                                searchFrom = section.indexOf("\r\n", monStart);
                                String monText;
                                // Missing fields default to id -1, position 0,0 and level 0.
                                String idText = GameUtil.findValueBetween(monText = section.substring(monStart, searchFrom), "@id", "|");
                                int monId = -1;
                                if ( idText != null && !idText.equals("") ) {
                                    monId = Integer.parseInt(idText);
                                }
                                String mxText = GameUtil.findValueBetween(monText, "@mx", "|");
                                short mx = 0;
                                if ( mxText != null && !mxText.equals("") ) {
                                    mx = Short.parseShort(mxText);
                                }
                                String myText = GameUtil.findValueBetween(monText, "@my", "|");
                                short my = 0;
                                if ( myText != null && !myText.equals("") ) {
                                    my = Short.parseShort(myText);
                                }
                                String levelText = GameUtil.findValueBetween(monText, "@level", "|");
                                short level = 0;
                                if ( levelText != null && !levelText.equals("") ) {
                                    level = Short.parseShort(levelText);
                                }

                                Monster monster;
                                (monster = new Monster((byte) 2, monId, mx, my)).taskMonster = true;
                                monster.applyLevelStats(level);
                                if ( m == dropIndex ) {
                                    monster.setTaskDropIds(fallItemIds);
                                }
                                taskMonsters = appendSprite(taskMonsters, monster, false);
                            }
                        }
                        // gc runs after any task id is read, whether or not monsters were created.
                        System.gc();
                        return;
                    }
                    return;
                }
                return;
            }
            return;
        }
    }




    /**
     * Parses a comma-separated list of ints found after key: "3,7,12" gives {3, 7, 12}, and a
     * missing or empty value gives an empty array. Parts are not trimmed, so a space inside the
     * list makes Integer.parseInt throw.
     */
    public static int[] parseIntList(String source, String key, String end) {
        int[] result = new int[0];
        String valueText;
        if ( (valueText = GameUtil.findValueBetween(source, key, end)) != null && !valueText.equals("") ) {
            int start = 0;
            Vector parts = new Vector();
            for ( int comma = valueText.indexOf(",", 0); comma != -1; comma = valueText.indexOf(",", start) ) {
                parts.addElement(valueText.substring(start, comma));
                start = comma + 1;
            }
            parts.addElement(valueText.substring(start, valueText.length()));
            result = new int[parts.size()];

            for ( int i = 0; i < parts.size(); i++ ) {
                result[i] = Integer.parseInt((String) parts.elementAt(i));
            }
            return result;
        }
        return result;
    }




    public static void clearMapSprites() {
        mapRoles = null;
        // mapAreas is cleared together with mapRoles so the two are never out of step.
        mapAreas.removeAllElements();
    }




    /**
     * Reloads the current map's sprites without changing maps, for event 18. The hero is appended
     * with unique set, so if MapLoader.loadMap left the hero in mapRoles it is not added a second
     * time.
     */
    public static void reloadSprites() {
        MapLoader.loadMap(TileMap.mapId);
        mapRoles = appendSprite(mapRoles, hero, true);
    }



    public static void loadResources() {
        advanceLoading(1,false);
        GameObject.loadRoles();
        advanceLoading(1,false);
        GameObject.loadRoleAnis();
        advanceLoading(1,false);
        // Tips are loaded after the first progress call, which is the call that picks the tip
        // text. So a tip is shown in this pass only if tips was already filled.
        loadTips();
        advanceLoading(1,false);
        GameObject.loadRoles();
        advanceLoading(1,false);
        GameObject.loadRoleAnis();
        advanceLoading(1,false);
        Task.loadTasks();
        advanceLoading(1,false);
        Task.loadTaskIntros();
        advanceLoading(1,false);

        // item.txt holds, for each category, an "@itemType" line followed by its "@item|" lines. A
        // missing category count skips items entirely and leaves ItemDatabase.categories as it
        // was.
        String itemFile = GameUtil.readResourceText("/provide/item.txt");
        String categoryCountText = GameUtil.findValueBetween(itemFile,"@count","\r\n");

        if (categoryCountText != null && !categoryCountText.equals("")) {
            int categoryCount = Integer.parseInt(categoryCountText);

            ItemDatabase.categories = new ItemCategory[categoryCount];
            ItemCategory.images = new Image[categoryCount];
            int lineStart = 0;
            int lineEnd = 0;
            for (int i = 0; i < categoryCount; i++) {
                // The next category header is searched from the end of the previous header line;
                // item lines in between do not match "@itemType", so they are passed over.
                lineStart = itemFile.indexOf("@itemType",lineEnd);
                lineEnd = itemFile.indexOf("\r\n",lineStart);

                String categoryLine = itemFile.substring(lineStart,lineEnd);
                String typeText = GameUtil.findValueBetween(categoryLine,"@type","|");
                int type = -1;
                if(typeText != null && !typeText.equals("")) {
                    type = Integer.parseInt(typeText);
                }
                
                GameUtil.findValueBetween(categoryLine,"@name","|");

                boolean isEquipment = false;
                String isEquipmentText = GameUtil.findValueBetween(categoryLine,"@isE","|");
                if (isEquipmentText != null && !isEquipmentText.equals("")) {
                    if (isEquipmentText.equals("true")) {
                        isEquipment = true;
                    }                    
                }
                String itemCountText = GameUtil.findValueBetween(categoryLine,"@itemCount","|");
                int categorySize = 0;
                if(itemCountText != null && !itemCountText.equals("")) {
                    categorySize = Integer.parseInt(itemCountText);
                }


                String imagePath = GameUtil.findValueBetween(categoryLine,"@itemPath","|");

                ItemDatabase.categories[i] = new ItemCategory();
                ItemDatabase.categories[i].isEquipment = isEquipment;
                // The category's imagePath field is filled from @itemPath. The @name value read above
                // is discarded.
                ItemDatabase.categories[i].imagePath = imagePath;
                // The items array is sized by @itemCount, so a missing count makes an empty
                // category.
                ItemDatabase.categories[i].items = new Item[categorySize];
                
                int itemEnd = 0;
                int itemId = 0;
                boolean isShop = false;
                boolean isFall = false;

                // Items are searched from the end of their category line, so they must follow it
                // in the file.
                itemEnd = lineEnd;
                String itemName = "";
                for (int j = 0; j < categorySize; j++) {                    
                    int itemStart = itemFile.indexOf("@item|",itemEnd);
                    itemEnd = itemFile.indexOf("\r\n",itemStart);

                    String itemLine = itemFile.substring(itemStart,itemEnd);                 
                    String idText = GameUtil.findValueBetween(itemLine,"@id","|");
                    itemId = -1;                       
                    if(idText != null && !idText.equals("")) {
                        itemId = Integer.parseInt(idText);
                    }

                    String isShopText = GameUtil.findValueBetween(itemLine,"@isShop","|");
                     isShop = false;
                    if(isShopText != null && !isShopText.equals("")) {
                        if (isShopText.equals("true")) {
                            isShop = true;
                        }
                    }

                    String isFallText = GameUtil.findValueBetween(itemLine,"@isFall","|");
                    isFall = false;
                    if(isFallText != null && !isFallText.equals("")) {
                        if(isFallText.equals("true")) {
                            isFall = true;
                        } else if(isFallText.equals("false")) {
                            isFall = false;
                        }
                    }

                    // @att must hold six comma-separated ints, for example "5,0,0,10,0,0". The
                    // last value runs to the end of the text; a seventh value is ignored, and
                    // fewer than six makes substring or parseInt throw.
                    String attText = GameUtil.findValueBetween(itemLine,"@att","|");
                    int valueStart = 0;
                    int valueEnd = 0;
                    int[] itemStats = new int[6];
                    for(byte k = 0; k < itemStats.length; ++k) {
                        if ((valueEnd = attText.indexOf(",", valueStart)) == -1) {
                            valueEnd = attText.length();
                        }
                        itemStats[k] = Integer.parseInt(attText.substring(valueStart, valueEnd));
                        valueStart = valueEnd + 1;
                    }

                    String itemSeqText = GameUtil.findValueBetween(itemLine,"@itemSeq","|");
                    int itemSeq = 0;
                    if (itemSeqText != null && !itemSeqText.equals("")) {
                        itemSeq = Integer.parseInt(itemSeqText);
                    }

                    String redText = GameUtil.findValueBetween(itemLine,"@r","|");
                    int red = 0;
                    if(redText != null && !redText.equals("")) {
                        red = Integer.parseInt(redText);
                    }

                    String greenText = GameUtil.findValueBetween(itemLine,"@g","|");
                    int green = 0;
                    if(greenText != null && !greenText.equals("")) {
                        green = Integer.parseInt(greenText);
                    }

                    String blueText = GameUtil.findValueBetween(itemLine,"@b","|");
                    int blue = 0;
                    if(blueText != null && !blueText.equals("")) {
                        blue = Integer.parseInt(blueText);
                    }

                    String priceText = GameUtil.findValueBetween(itemLine,"@price","|");
                    int price = 0;
                    if(priceText != null && !priceText.equals("")) {
                        price = Integer.parseInt(priceText);
                    }

                    // itemName is stored as found, so it is null when @name is missing.
                    itemName = GameUtil.findValueBetween(itemLine,"@name","|");
                    ItemDatabase.categories[i].items[j] = new Item();
                    ItemDatabase.categories[i].items[j].kind = type;
                    ItemDatabase.categories[i].items[j].id = itemId;
                    // inShop is set from @isShop, and isFall is set from @isFall.
                    ItemDatabase.categories[i].items[j].inShop = isShop;
                    ItemDatabase.categories[i].items[j].isFall = isFall;
                    ItemDatabase.categories[i].items[j].iconIndex = (byte)itemSeq;
                    ItemDatabase.categories[i].items[j].red = (short)red;
                    ItemDatabase.categories[i].items[j].green = (short)green;
                    ItemDatabase.categories[i].items[j].blue = (short)blue;
                    ItemDatabase.categories[i].items[j].stats = itemStats;
                    ItemDatabase.categories[i].items[j].price = price;
                    // Items 402 and 403 sell back at full price and all others at half, rounded
                    // down, so a price of 45 sells for 22. The shop's sell tab and quantity total
                    // read this value.
                    if (itemId == 402 || itemId == 403) {
                        ItemDatabase.categories[i].items[j].value = price;
                    } else {
                        ItemDatabase.categories[i].items[j].value = price >> 1;
                    }
                    ItemDatabase.categories[i].items[j].name = itemName;
                }

            }
        }
        // The intro file is read with no null check on its count, so itemIntro.txt and its @count
        // line are both required.
        String introFile = GameUtil.readResourceText("/provide/itemIntro.txt");
        String introCountText = GameUtil.findValueBetween(introFile,"@count","\r\n");
        int introCount = Integer.parseInt(introCountText);
        ItemDatabase.intros = new TaskIntro[introCount];

 
        int introStart = 0;
        int introEnd = 0;
        // Intro records are "@itemIntro" lines, each with an @id and an @intro text, read in file
        // order.
        for (int m = 0; m < introCount; m++) {
            introStart = introFile.indexOf("@itemIntro", introEnd);
            introEnd = introFile.indexOf("\r\n", introStart);

            String introLine = introFile.substring(introStart,introEnd);
            String introIdText = GameUtil.findValueBetween(introLine,"@id","|");
            int introId = -1;
            if(introIdText != null && !introIdText.equals("")) {
                introId = Integer.parseInt(introIdText);
            }
            String intro = GameUtil.findValueBetween(introLine,"@intro","|");

            ItemDatabase.intros[m] = new TaskIntro();
            ItemDatabase.intros[m].id = introId;
            ItemDatabase.intros[m].text = intro;
        }
        
        advanceLoading(1,false);

        // The map sprite table is read from mapSrpite.txt, spelled as here. Each "@sp" line must
        // carry @id, @aniId and @action, because their values are compared with equals before any
        // null check.
        String spriteFile = GameUtil.readResourceText("/provide/mapSrpite.txt");
        String spriteCountStr = GameUtil.findValueBetween(spriteFile,"@count","\r\n");
        if (spriteCountStr != null && !spriteCountStr.equals("")) {
            int totalSprites = Integer.parseInt(spriteCountStr);
            PositionData.all = new PositionData[totalSprites];
            int spriteStart = 0;
            int spriteEnd = 0;

            for (int idx = 0; idx < totalSprites; idx++) {
                spriteStart = spriteFile.indexOf("@sp",spriteEnd);
                spriteEnd = spriteFile.indexOf("\r\n",spriteStart);

                String entrySection = spriteFile.substring(spriteStart,spriteEnd);
                String spriteIdText = GameUtil.findValueBetween(entrySection,"@id","|");
                int spriteId = -1;
                if (!spriteIdText.equals("")) {
                    spriteId = Integer.parseInt(spriteIdText);
                }
                String aniIdText = GameUtil.findValueBetween(entrySection,"@aniId","|");
                int aniId = -1;
                if (!aniIdText.equals("")) {
                    aniId = Integer.parseInt(aniIdText);
                }
                String actionText = GameUtil.findValueBetween(entrySection,"@action","|");
                short action = 0;
                if (!actionText.equals("")) {
                    action = Short.parseShort(actionText);
                }

                PositionData.all[idx] = new PositionData();
                // id holds the @id value, aniId the @aniId value, and action the @action value.
                PositionData.all[idx].id = spriteId;
                PositionData.all[idx].aniId = aniId;
                PositionData.all[idx].action = action;
            }
        }

        advanceLoading(1,false);

       
        // Each "@sa" line pairs an @id with an @aniPath; a missing @id makes the equals check
        // throw, while a missing @aniPath stores null.
        String itemDataFile = GameUtil.readResourceText("/provide/mapSpriteAni.txt");
        String itemDataCountStr = GameUtil.findValueBetween(itemDataFile,"@count","\r\n");
        if (itemDataCountStr != null && !itemDataCountStr.equals("")) {
            int totalItemData = Integer.parseInt(itemDataCountStr);
            ItemData.all = new ItemData[totalItemData];

            int itemDataStart = 0;
            int itemDataEnd = 0;
            for (int idx = 0; idx < totalItemData; idx++) {
                itemDataStart = itemDataFile.indexOf("@sa",itemDataEnd);
                itemDataEnd = itemDataFile.indexOf("\r\n",itemDataStart);

                String itemDataSection = itemDataFile.substring(itemDataStart,itemDataEnd);
                String idStr = GameUtil.findValueBetween(itemDataSection,"@id","|");
                int id = -1;
                if (!idStr.equals("")) {
                    id = Integer.parseInt(idStr);
                }

                String aniPath = GameUtil.findValueBetween(itemDataSection,"@aniPath","|");

                ItemData.all[idx] = new ItemData();
                ItemData.all[idx].id = id;
                ItemData.all[idx].aniPath = aniPath;
                
            }
        }

        advanceLoading(1,false);

        // Each "@box" line pairs a @type with an @aniId, stored as boxType and spriteId.
        String boxFile = GameUtil.readResourceText("/provide/box.txt");
        String boxCountStr = GameUtil.findValueBetween(boxFile,"@count","\r\n");
        if (boxCountStr != null && !boxCountStr.equals("")) {
            int totalLinks = Integer.parseInt(boxCountStr);
            SpriteRef.links = new SpriteRef[totalLinks];
            int linkStart = 0;
            int linkEnd = 0;

            for (int idx = 0; idx < totalLinks; idx++) {
                linkStart = boxFile.indexOf("@box",linkEnd);
                linkEnd = boxFile.indexOf("\r\n",linkStart);

                String boxSection = boxFile.substring(linkStart,linkEnd);
                String boxTypeStr = GameUtil.findValueBetween(boxSection,"@type","|");
                int boxType = -1;
                if (!boxTypeStr.equals("")) {
                    boxType = Integer.parseInt(boxTypeStr);
                }
                String aniIdStr = GameUtil.findValueBetween(boxSection,"@aniId","|");
                int aniId = -1;
                if (!aniIdStr.equals("")) {
                    aniId = Integer.parseInt(aniIdStr);
                }

                SpriteRef.links[idx] = new SpriteRef();
                SpriteRef.links[idx].boxType = boxType;
                SpriteRef.links[idx].spriteId = aniId;
            }
        }

        advanceLoading(1,false);

        // Each "@ani" line pairs an @id with a @path, stored as animName.
        String boxAniFile = GameUtil.readResourceText("/provide/boxAni.txt");
        String boxAniCountStr = GameUtil.findValueBetween(boxAniFile,"@count","\r\n");

        if (boxAniCountStr != null && !boxAniCountStr.equals("")) {
            int boxCount = Integer.parseInt(boxAniCountStr);
            AnimEntry.entries = new AnimEntry[boxCount];
            int boxStart = 0;
            int boxEnd = 0;
            for (int idx = 0; idx < boxCount; idx++) {
                boxStart = boxAniFile.indexOf("@ani",boxEnd);
                boxEnd = boxAniFile.indexOf("\r\n",boxStart);

                String boxSection = boxAniFile.substring(boxStart,boxEnd);
                String idStr = GameUtil.findValueBetween(boxSection,"@id","|");
                int id = -1;
                if (!idStr.equals("")) {
                    id = Integer.parseInt(idStr);
                }
                String animName = GameUtil.findValueBetween(boxSection,"@path","|");

                AnimEntry.entries[idx] = new AnimEntry();
                AnimEntry.entries[idx].id = id;
                AnimEntry.entries[idx].animName = animName;
            }
        }
        advanceLoading(1,false);

        // Save points load last, after all the tables above.
        SavePoint.loadSavePoints();


        advanceLoading(1,false);
    }

    /**
     * Music stops while the game is paused, and the map's music resumes with it.
     */
    public final void onPause() {
        MusicPlayer.stop();
    }

    /**
     * Restarts the looping track chosen by playMapMusic for the current map; onPause had stopped
     * it.
     */
    public final void onResume() {
        playMapMusic();
    }

   

    /**
     * Turns a touch into key presses while the hero exists and no sequence runs. Touches in the
     * bottom-left and bottom-right 25 px squares are ignored. The hotkey slots are tested first,
     * then the hero's hit box, which sends code 5, then directions relative to the hero: 1 above,
     * 2 below, 3 left and 4 right.
     */
    public final void pressAt(int x, int y) {
        if(hero != null && !busy) {
            // Each bracket keeps points outside one corner square, whose edges count as outside.
            // On a 240x320 screen, (10, 310) falls in the left square and is ignored, while (25,
            // 310) passes.
            if ((x <= 0 || x >= 25 || y >= GameCanvas.screenHeight || y <= GameCanvas.screenHeight - 25) && (x <= GameCanvas.screenWidth - 25 || x >= GameCanvas.screenWidth || y >= GameCanvas.screenHeight || y <= GameCanvas.screenHeight - 25)) {
                // Each hotkeyRects row is {x, y, width, height} in screen pixels, with inclusive
                // edges. The six rows send the MIDP key codes for *, 1, 3, 7, 9 and #. While
                // hotkeyRects is all zeros, as created, only the point (0,0) matches, and it
                // sends *.
                if(x >= hotkeyRects[0][0] && x <= hotkeyRects[0][0] + hotkeyRects[0][2] && y >= hotkeyRects[0][1] && y <= hotkeyRects[0][1] + hotkeyRects[0][3]) {
                    GameCanvas.instance.keyPressed(Canvas.KEY_STAR);
                    return;
                }
                if(x >= hotkeyRects[1][0] && x <= hotkeyRects[1][0] + hotkeyRects[1][2] && y >= hotkeyRects[1][1] && y <= hotkeyRects[1][1] + hotkeyRects[1][3]) {
                    GameCanvas.instance.keyPressed(Canvas.KEY_NUM1);
                    return;
                }
                if(x >= hotkeyRects[2][0] && x <= hotkeyRects[2][0] + hotkeyRects[2][2] && y >= hotkeyRects[2][1] && y <= hotkeyRects[2][1] + hotkeyRects[2][3]) {
                    GameCanvas.instance.keyPressed(Canvas.KEY_NUM3);
                    return;
                }
                if(x >= hotkeyRects[3][0] && x <= hotkeyRects[3][0] + hotkeyRects[3][2] && y >= hotkeyRects[3][1] && y <= hotkeyRects[3][1] + hotkeyRects[3][3]) {
                    GameCanvas.instance.keyPressed(Canvas.KEY_NUM7);
                    return;
                }
                if(x >= hotkeyRects[4][0] && x <= hotkeyRects[4][0] + hotkeyRects[4][2] && y >= hotkeyRects[4][1] && y <= hotkeyRects[4][1] + hotkeyRects[4][3]) {
                    GameCanvas.instance.keyPressed(Canvas.KEY_NUM9);
                    return;
                }
                if(x >= hotkeyRects[5][0] && x <= hotkeyRects[5][0] + hotkeyRects[5][2] && y >= hotkeyRects[5][1] && y <= hotkeyRects[5][1] + hotkeyRects[5][3]) {
                    GameCanvas.instance.keyPressed(Canvas.KEY_POUND);
                    return;
                }
                // The hit box is in world coordinates, so the view offset is taken off to compare
                // it with the touch.
                if(x >= hero.getHitBox().x - TileMap.viewX && x <= hero.getHitBox().x - TileMap.viewX + hero.getHitBox().width && y >= hero.getHitBox().y - TileMap.viewY && y <= hero.getHitBox().y - TileMap.viewY + hero.getHitBox().height) {
                    GameCanvas.instance.keyPressed(5);
                    return;
                }
                // Up is sent for a touch above hero.y inside the hit box's column, or anywhere
                // more than one hit box height above hero.y. Down is tested the same way below,
                // then left and right of hero.x.
                if(y < hero.y - TileMap.viewY && (x >= hero.getHitBox().x - TileMap.viewX && x <= hero.getHitBox().x + hero.getHitBox().width - TileMap.viewX) || y < hero.y - TileMap.viewY - hero.getHitBox().height) {
                    GameCanvas.instance.keyPressed(1);
                    return;
                }
                if(y > hero.y - TileMap.viewY && (x >= hero.getHitBox().x - TileMap.viewX && x <= hero.getHitBox().x + hero.getHitBox().width - TileMap.viewX) || y > hero.y - TileMap.viewY + hero.getHitBox().height) {
                    GameCanvas.instance.keyPressed(2);
                    return;
                }
                if(x < hero.x - TileMap.viewX) {
                    GameCanvas.instance.keyPressed(3);
                    return;
                }
                // A touch exactly on hero.x that matched neither band sends nothing.
                if(x > hero.x - TileMap.viewX) {
                    GameCanvas.instance.keyPressed(4);
                    return;
                }
            }
        }
    }

    /**
     * Releases all five movement and action codes at once for any touch outside the corner
     * squares, even while a sequence runs, so a press started before it does not stay held. Hotkey
     * codes are not released here.
     */
    public final void releaseAt(int x, int y) {
        if(hero != null && ((x <= 0 || x >= 25 || y >= GameCanvas.screenHeight || y <= GameCanvas.screenHeight - 25) && (x <= GameCanvas.screenWidth - 25 || x >= GameCanvas.screenWidth || y >= GameCanvas.screenHeight || y <= GameCanvas.screenHeight - 25))) {
            GameCanvas.instance.keyReleased(1);
            GameCanvas.instance.keyReleased(2);
            GameCanvas.instance.keyReleased(3);
            GameCanvas.instance.keyReleased(4);
            GameCanvas.instance.keyReleased(5);
        }
    }   

    /**
     * Adds id as a decimal string only if it is not there yet. The vector is created first if it
     * is null.
     */
    private static void addPhaseDrama(int id) {
        if(phaseDramaIds == null) {
            phaseDramaIds = new Vector();
        }
        for(int i = 0; i < phaseDramaIds.size(); ++i) {
            if(((String)phaseDramaIds.elementAt(i)).equals(new StringBuffer().append(id).toString())) {
               return;
            }
        }
        phaseDramaIds.addElement(new StringBuffer().append(id).toString());
    }

    /**
     * Removes only the first matching entry, which is enough because addPhaseDrama keeps entries unique.
     * Does nothing when the vector is null or empty.
     */
    private static void removePhaseDrama(int id) {
        int i;
        if(phaseDramaIds != null && phaseDramaIds.size() > 0) {
            i = 0;
            while(i < phaseDramaIds.size()) {
                if(!((String)phaseDramaIds.elementAt(i)).equals(new StringBuffer().append(id).toString())) {
                    ++i;
                } else {
                    phaseDramaIds.removeElementAt(i);
                    return;
                }
            }
            return;
        }
    }

    /**
     * Returns the first object whose kind equals id, or null. Type 1 returns the hero for id 0,
     * then checks mapRoles and spawnedRoles. Type 2 checks mapMonsters, then spawnedMonsters,
     * then taskMonsters. Type 3 checks mapAreas, whose entries must all be GameObject. Array
     * entries must be non-null.
     */
    public static GameObject findSprite(byte type, int id) {
        int i = 0;
        if(type == 1) {
            if(id == 0) {
                return hero;
            }
            // Roles in mapRoles are found before spawned roles of the same kind.
            if(mapRoles != null && mapRoles.length > 0) {
                for(i = 0; i < mapRoles.length; ++i) {
                    if(mapRoles[i].kind == id) {
                        return mapRoles[i];
                    }
                }
            }
            if (spawnedRoles != null && spawnedRoles.length > 0) {
                for(i = 0; i < spawnedRoles.length; ++i) {
                    if(spawnedRoles[i].kind == id) {
                        return spawnedRoles[i];
                    }
                }
                return null;
            }
        } else if(type == 2) {
            // Map monsters shadow spawned and task monsters of the same kind.
            if(mapMonsters != null && mapMonsters.length > 0) {
                for(i = 0; i < mapMonsters.length; ++i) {
                    if(mapMonsters[i].kind == id) {
                        return mapMonsters[i];
                    }
                }
            }
            if(spawnedMonsters != null && spawnedMonsters.length > 0) {
                i = 0;
                while(i < spawnedMonsters.length) {
                    if(spawnedMonsters[i].kind == id) {
                        return spawnedMonsters[i];
                    }
                    i = i + 1;
                }
            }
            if(taskMonsters != null && taskMonsters.length > 0) {
                i = 0;
                while(i < taskMonsters.length) {
                    if(taskMonsters[i].kind == id) {
                        return taskMonsters[i];
                    }
                    i = i + 1;
                }
                return null;
            }
        } else if(type == 3) {
            if(mapAreas == null || mapAreas.size() <= 0) {
                return null;
            }
            for(int index = 0, size = mapAreas.size(); index < size; ++index) {
                GameObject actor;
                if((actor = (GameObject)mapAreas.elementAt(index)).kind == id) {
                    return actor;
                }
            }
            return null;
        }

        return null;
    }

    /**
     * Returns a new array one longer with sprite at the end, or a one-element array for null or
     * empty input, so callers must store the result. With unique set, an array already holding an
     * object of the same kind comes back unchanged, which is how the hero is kept from being
     * appended twice.
     */
    public static GameObject[] appendSprite(GameObject[] sprites, GameObject sprite, boolean unique) {
        int i;
        if(unique && sprites != null && sprites.length > 0) {
            for(i = 0; i < sprites.length; ++i) {
                if(sprites[i].kind == sprite.kind) {
                    return sprites;
                }
            }
        }

        if(sprites != null && sprites.length > 0) {
            GameObject[] newSprites;
            (newSprites = new GameObject[sprites.length + 1])[newSprites.length - 1] = sprite;

            for (i = 0; i < newSprites.length - 1; ++i) {
                newSprites[i] = sprites[i];
            }

            return newSprites;
        } else {
            (sprites = new GameObject[1])[0] = sprite;
            return sprites;
        }
    }

    /**
     * Joins two arrays into a new one, array first. When either is null the other is returned
     * itself, not copied, so a later in-place sort of the result also reorders that source array.
     */
    private static GameObject[] concatSprites(GameObject[] array, GameObject[] target) {
        if(array == null && target == null) {
            return null;
        }

        if(array == null) {
            return target;
        }

        if(target == null) {
            return array;
        }

        GameObject[] concInst = new GameObject[array.length + target.length];
        int i = 0;

        while(i < array.length) {
            concInst[i] = array[i];
            ++i;
        }

        i = array.length;

        while(i < concInst.length) {
            concInst[i] = target[i - array.length];
            ++i;
        }

        return concInst;
    }

    // Orders the active on-screen objects by their y position
    private static GameObject[] sortByDepth(GameObject[] array) {
        if(array == null || array.length <= 0) {
            return array;
        }

        int length = array.length;

        for (int i = 0; i < length; i++) {
            if (array[i].active) {
                int[] myBounds;

                // Objects without bounds count as zero-sized points at their position.
                if((myBounds = Animation.getBounds(array[i].anim, array[i].animIndex, array[i].frameIndex)) == null) {
                    (myBounds = new int[2])[0] = 0;
                    myBounds[1] = 0;
                }

                // An object counts as on screen when its half-width span overlaps the view
                // horizontally and its y lies between the view top and the view bottom plus half
                // its height.
                if (array[i].x + myBounds[0] / 2 >= TileMap.viewX && array[i].x - myBounds[0] / 2 <= TileMap.viewX + GameCanvas.screenWidth && array[i].y >= TileMap.viewY && array[i].y - myBounds[1] / 2 <= TileMap.viewY + GameCanvas.screenHeight) {
                    // Selection sort over visible active entries: each position takes the later
                    // visible entry with the smallest y, so upper objects come first and are
                    // painted first. Inactive or off-screen entries keep their places.
                    int nearest = i;

                    for (int j = i + 1; j < length; j++) {
                        if (array[j].active) {
                            int[] curBounds;
                            if ((curBounds = Animation.getBounds(array[j].anim, array[j].animIndex, array[j].frameIndex)) == null) {
                                (curBounds = new int[2])[0] = 0;
                                curBounds[1] = 0;
                            }

                            // The hero, type 1 kind 0, never replaces a type 4 kind 23 object as
                            // nearest, and such an object always replaces the hero. Those objects
                            // therefore sort before the hero whatever their y, and the hero is
                            // painted over them.
                            if ((array[j].x + curBounds[0] / 2 >= TileMap.viewX && array[j].x - curBounds[0] / 2 <= TileMap.viewX + GameCanvas.screenWidth && array[j].y >= TileMap.viewY && array[j].y - curBounds[1] / 2 <= TileMap.viewY + GameCanvas.screenHeight) && (array[j].type != 1 || array[j].kind != 0 || array[nearest].type != 4 || array[nearest].kind != 23)) {
                                if (array[nearest].type == 1 && array[nearest].kind == 0 && array[j].type == 4 && array[j].kind == 23) {
                                    nearest = j;
                                } else if (array[j].y < array[nearest].y) {
                                    nearest = j;
                                }
                            }
                        }
                    }

                    if (nearest != i) {
                        GameObject swap = array[i];
                        array[i] = array[nearest];
                        array[nearest] = swap;
                    }
                }
            }
        }

        return array;
    }

    public static void loadTips() {
        String tipsFile = GameUtil.readResourceText("/provide/tips.txt");
        int countPos = tipsFile.indexOf("@count=",0);
        int equalsPos = tipsFile.indexOf("=",countPos);
        String countText = tipsFile.substring(equalsPos + 1,tipsFile.indexOf("\r\n",equalsPos));
        if(countText != null && !countText.equals("")) {
            int tipCount = Integer.parseInt(countText);
            tips = new String[tipCount];

            String tip = null;
            for (int i = 0; i < tipCount; i++) {
                equalsPos = tipsFile.indexOf("=",tipsFile.indexOf("@tips=",equalsPos));
                tip = tipsFile.substring(equalsPos + 1,tipsFile.indexOf("\r\n",equalsPos));

                tips[i] = "小贴士：&" + tip;
            }
        }
    }

    /**
     * Steps the loading bar by step and redraws it at once through GameCanvas.flushFrame. The
     * first call while another screen is active starts a fresh bar at 0 of 100 on screen 22 with a
     * random tip. Reaching the maximum releases the loading images, after which drawLoadingScreen
     * draws nothing.
     */
    public static void advanceLoading(int step, boolean wait) {
        // Calls made while screen 22 is showing add to the same bar; any screen change in between
        // makes the next call start over at 0.
        if(screenId != 22) {
            loadProgressMax = 100;
            loadProgress = 0;
            screenId = 22;
            
            if (tips != null) {
                String tip = tips[GameUtil.randomBelow(tips.length)];
                // A tip is picked only when tips is filled; otherwise tipLines keeps its last
                // value.
                tipLines = GameUtil.wrapText(tip,GameCanvas.font,GameCanvas.screenWidth - 30,true);
            }
                        
            GameImages.loadingLogo = GameUtil.loadImageIfAbsent(GameImages.loadingLogo,"/loading/loading_1.png");
            GameImages.loadingBar = GameUtil.loadImageIfAbsent(GameImages.loadingBar,"/loading/loading_2.png");
            GameCanvas.flushFrame();
        }
        
        // With wait set, the count climbs in steps of 5, one frame each, and is clamped to
        // loadProgressMax. Starting from 14 it draws 19, 24, …, 99 and then 100, eighteen frames in
        // all. If the count is already at loadProgressMax with wait set, nothing is drawn or
        // released.
        loadProgress = (short)(loadProgress + step);
        if(wait) {
            while(loadProgress < loadProgressMax) {
                loadProgress = (short)(loadProgress + 5);
                if(loadProgress > loadProgressMax) {
                    loadProgress = loadProgressMax;
                }

                GameCanvas.flushFrame();
                if(loadProgress >= loadProgressMax) {
                    GameImages.releaseLoadingImages();
                }
            }

        } else {
            if (loadProgress > loadProgressMax) {
                loadProgress = loadProgressMax;
            }

            GameCanvas.flushFrame();
            if(loadProgress >= loadProgressMax) {
                GameImages.releaseLoadingImages();
            }
        }
    }


    /**
     * Draws the tip block centred on screen and the logo with the progress bar cut to the loaded
     * share. It returns at once when either loading image is null.
     */
    public static void drawLoadingScreen(Graphics g)
    {
        if (GameImages.loadingLogo == null ||
                GameImages.loadingBar == null)
        {
            return;
        }
        GameUtil.resetClip(g);
        GameUtil.fillScreen(g, 0);

        if (tipLines != null)
        {
            // The block of tip lines is centred vertically: 3 lines of 16 px on a 320 px screen
            // start at y 136.
            int textY = GameCanvas.screenHeight / 2 - tipLines.length * GameCanvas.fontHeight / 2;
            g.setColor(16777215);
            for (int i = 0; i < tipLines.length; i++)
            {
                GameUtil.drawColoredText(g, tipLines[i], (GameCanvas.screenWidth - GameCanvas.font.stringWidth(tipLines[i])) / 2, textY, 0, true);
                textY += GameCanvas.fontHeight;
            }
        }
        // Minus binds tighter than >>, so the logo is centred horizontally; it sits 20 px above
        // the bottom and the bar is drawn at the same spot.
        short logoX = (short)(GameCanvas.screenWidth - GameImages.loadingLogo.getWidth() >> 1);
        short logoY = (short)(GameCanvas.screenHeight - GameImages.loadingLogo.getHeight() - 20);
        GameUtil.drawImage(g, GameImages.loadingLogo, logoX, logoY, Graphics.TOP | Graphics.LEFT);
        // Multiplying before dividing keeps integer precision. For example, a 200 px bar with 3 of
        // 8 loaded shows 75 px. loadProgressMax must be non-zero before this runs.
        GameUtil.drawClippedImage(g, GameImages.loadingBar, logoX, logoY, 0, 0, GameImages.loadingBar.getWidth() * loadProgress / loadProgressMax, GameImages.loadingBar.getHeight());
    }

    /**
     * Drops the event 17 menu data; menuCursor and menuStep are reset when the next menu opens.
     */
    private void clearMenu()
    {
        menuTitleLines = null;
        menuOptions = null;
        menuTargets = null;
        menuRecords = null;
    }

    /**
     * Runs the event 17 menu: five opening updates, then up and down movement that wraps.
     * Confirming or cancelling pops the menu screen, closes the menu event and starts the record
     * whose id matches the chosen option in the owner's behaviourBags.
     */
    private void updateMenu()
    {
        if (menuStep < 5)
        {
            menuStep++;
        }
        else
        {
            if (GameCanvas.isKeyJustPressed(1024, true))
            {
                menuCursor--;
                // Up from the first option wraps to the last: with 3 options, 0 becomes 2.
                menuCursor = (byte)(menuCursor < 0 ? menuOptions.length - 1 : menuCursor);
            }
            else if (GameCanvas.isKeyJustPressed(2048, true))
            {
                menuCursor++;
                menuCursor = menuCursor > menuOptions.length - 1 ? (byte)0 : menuCursor;
            }
            else if (GameCanvas.isKeyJustPressed(49152, true))
            {
                // The lookup must read menuRecords before clearMenu nulls it. The state is popped
                // and the waiting task released before the next sequence starts with the chosen
                // entry.
                popState();
                releaseTask(waitingTask);
                advanceSequence();
                Vector result = findEntryById(menuRecords, menuTargets[menuCursor]);
                clearMenu();
                startSequence(result, firstStepIndex);
            }
            else if (GameCanvas.isKeyJustPressed(65536, true))
            {
                popState();
                // Cancelling moves the cursor to the last option, so the last option's record is
                // the one started.
                menuCursor = (byte)(menuOptions.length - 1);
                releaseTask(waitingTask);
                advanceSequence();
                Vector result = findEntryById(menuRecords, menuTargets[menuCursor]);
                clearMenu();
                startSequence(result, firstStepIndex);
            }
        }
    }

    /**
     * Draws the menu box growing from its centre, one fifth of its height per step. With boxHeight
     * 100 and step 2 the box is 40 px tall and starts 30 px below boxY. Titles and options appear
     * only once the box is fully open, with the chosen option in red.
     */
    private void drawMenu(Graphics g)
    {
        if (menuTitleLines == null ||
                menuOptions == null)
        {
            return;
        }
        short boxWidth = (short)GameCanvas.screenWidth;
        short boxHeight = (short)(GameCanvas.fontHeight * menuTitleLines.length + GameCanvas.fontHeight * menuOptions.length + 13 * 2);
        short boxY = (short)((GameCanvas.screenHeight - boxHeight) >> 1);
        drawTiledFrame(g, GameImages.hintTopCorner, GameImages.hintBottomCorner, GameImages.talkBase, 0, boxY + boxHeight / 2 - boxHeight / 2 / 5 * menuStep, boxWidth, boxHeight / 5 * menuStep);
        if (menuStep < 5)
        {
            return;
        }
        g.setColor(16777215);
        for (byte i = 0; i < menuTitleLines.length; i++)
        {
            GameUtil.drawColoredText(g, menuTitleLines[i], GameCanvas.screenWidth - GameCanvas.font.stringWidth(menuTitleLines[i]) >> 1, boxY + 13 + i * GameCanvas.fontHeight, 0, true);
        }
        for (byte i = 0; i < menuOptions.length; i++)
        {
            int itemY = boxY + 13 + menuTitleLines.length * GameCanvas.fontHeight + i * GameCanvas.fontHeight;
            if (menuCursor == i)
            {
                g.setColor(16711680);
            }
            else
            {
                g.setColor(16777215);
            }
            GameUtil.drawText(g, menuOptions[i], GameCanvas.screenWidth >> 1, itemY, Graphics.TOP | Graphics.HCENTER);
        }
    }

    /**
     * Opens screen 35 with a header line and the wrapped text. type 0 picks the first header
     * string and any other type the second; event 103 passes 0 and event 102 passes 1. If wrapping
     * yields no lines, the event is closed at once instead of opening the screen.
     */
    private static void showTaskDialog(String text, byte type)
    {
        pushState(screenId);
        String[] lines;
        if ((lines = GameUtil.wrapText(text, GameCanvas.font, GameCanvas.screenWidth - 36, true)) != null &&
                lines.length > 0)
        {
            GameScreen.taskDialogLines = new String[lines.length + 1];
            if (type == 0)
            {
                GameScreen.taskDialogLines[0] = "\u83b7\u5f97\u4efb\u52a1";
            }
            else
            {
                GameScreen.taskDialogLines[0] = "\u5b8c\u6210\u4efb\u52a1";
            }
            for (int i = 0; i < lines.length; i++)
            {
                GameScreen.taskDialogLines[i + 1] = lines[i];
            }

            taskDialogStep = 0;
            screenId = 35;
            return;
        }
        instance.releaseTask(instance.waitingTask);
        instance.advanceSequence();
    }

    /**
     * Draws the task dialog only while screen 35 is current, opening over taskDialogStep the same
     * way as the event menu.
     */
    private static void drawTaskDialog(Graphics g)
    {
        if (screenId != 35)
        {
            return;
        }
        if (taskDialogLines == null ||
                taskDialogLines.length <= 0)
        {
            return;
        }
        short totalWidth = (short)GameCanvas.screenWidth;
        short totalHeight = (short)(GameCanvas.fontHeight * taskDialogLines.length + 30);
        short startY = (short)((GameCanvas.screenHeight - totalHeight) >> 1);
        drawTiledFrame(g, GameImages.hintTopCorner, GameImages.hintBottomCorner, GameImages.talkBase, 0, startY + totalHeight / 2 - totalHeight / 2 / 5 * taskDialogStep, totalWidth, totalHeight / 5 * taskDialogStep);
        if (taskDialogStep < 5)
        {
            return;
        }
        int startX = 0;
        int len = taskDialogLines.length;
        g.setColor(16777215);
        for (int i = 0; i < len; i++)
        {
            String line;
            if (i == 0)
            {
                // The header is wrapped in "@" and "/" markup for drawColoredText, while centring
                // measures the plain text.
                line = "@" + taskDialogLines[i] + "/";
            }
            else
            {
                line = taskDialogLines[i];
            }
            GameUtil.drawColoredText(g, line, startX + (totalWidth - GameCanvas.font.stringWidth(taskDialogLines[i]) >> 1), startY + 15 + i * GameCanvas.fontHeight, 0, true);
        }
        // tickCounter / 3 % 2 bobs the arrow by one pixel, changing every three ticks.
        drawCursor(g, startX + totalWidth - GameImages.talkArrow.getWidth() - 1, startY + totalHeight - GameImages.talkArrow.getHeight() - 2 + GameCanvas.tickCounter / 3 % 2);
    }

    /**
     * Opens screen 30 showing text two lines at a time. lockInput also locks canvas input until
     * the dialog closes, and blackout fills the screen behind it. Pages are built here, and
     * advance turns them with key 65536.
     */
    public static void showChoiceDialog(String text, boolean blackout, boolean lockInput)
    {
        pushState(screenId);
        choiceLocksInput = lockInput;
        if (lockInput)
        {
            GameCanvas.setInputLocked(true);
        }
        choiceBlackout = blackout;
        choiceTextWidth = (short)(GameCanvas.screenWidth - 36);
        String[] lines;
        if ((lines = GameUtil.wrapText(text, GameCanvas.font, choiceTextWidth, true)).length > 2)
        {
            // two lines per page
            choiceLines = new String[lines.length / 2 + 1][2];
        }
        else
        {
            // Text of one or two lines fits on a single page.
            choiceLines = new String[1][2];
        }
        int i = 0;
        // Lines fill the pages in order, two per page; slots past the last line get empty strings
        // so paint can draw them without a null check.
        for (int j = 0; j < choiceLines.length; j++)
        {
            for (int k = 0; k < choiceLines[j].length; k++)
            {
                choiceLines[j][k] = "";
                if (i <= lines.length - 1)
                {
                    choiceLines[j][k] = lines[i];
                    i++;
                }
            }

        }

        choicePage = 0;
        choiceStep = 0;
        screenId = 30;
    }

    /**
     * Draws the current page in a box two text lines plus 30 px tall, centred vertically, once the
     * five-step opening is done.
     */
    private static void drawChoiceDialog(Graphics g)
    {
        if (screenId != 30)
        {
            return;
        }
        if (choiceLines == null ||
                choiceLines.length <= 0)
        {
            return;
        }
        if (choiceBlackout)
        {
            GameUtil.fillScreen(g, 0);
        }
        short totalWidth = (short)GameCanvas.screenWidth;
        short totalHeight = (short)((GameCanvas.fontHeight << 1) + 30);
        short startY = (short)((GameCanvas.screenHeight - totalHeight) >> 1);
        drawTiledFrame(g, GameImages.hintTopCorner, GameImages.hintBottomCorner, GameImages.talkBase, 0, startY + totalHeight / 2 - totalHeight / 2 / 5 * choiceStep, totalWidth, totalHeight / 5 * choiceStep);
        if (choiceStep < 5)
        {
            return;
        }
        g.setColor(16777215);
        for (int i = 0; i < choiceLines[choicePage].length; i++)
        {
            GameUtil.drawColoredText(g, choiceLines[choicePage][i], GameCanvas.screenWidth - GameCanvas.font.stringWidth(choiceLines[choicePage][i]) >> 1, startY + 15 + i * GameCanvas.fontHeight, 0, true);
        }

        drawCursor(g, 0 + totalWidth - GameImages.talkArrow.getWidth() - 1, startY + totalHeight - GameImages.talkArrow.getHeight() - 2 + GameCanvas.tickCounter / 3 % 2);
    }

    /**
     * Shows a bottom-anchored notice and locks input. noticeAction decides what confirming does in
     * advance. The box is one text row taller than the wrapped text, to hold the two button
     * labels.
     */
    public static void showNotice(String text, byte action)
    {
        noticeVisible = true;
        GameCanvas.setInputLocked(true);
        noticeAction = action;
        noticeLines = GameUtil.wrapText(text, GameCanvas.font, GameCanvas.screenWidth - 15 * 2, true);
        noticeHeight = (short)(noticeLines.length * GameCanvas.fontHeight + 15 + GameCanvas.fontHeight);
    }

    /**
     * Closes the notice and unlocks input, whatever had locked it.
     */
    private static void hideNotice()
    {
        noticeHeight = 0;
        noticeLines = null;
        noticeVisible = false;
        GameCanvas.setInputLocked(false);
    }

    /**
     * Draws the notice box up from the bottom edge, its text 10 px from the left, and the two
     * confirm labels on its last row, one at each side.
     */
    private static void drawNotice(Graphics g)
    {
        if (!noticeVisible)
        {
            return;
        }
        short startY = (short)(GameCanvas.screenHeight - noticeHeight);
        drawFramedBox(g, GameImages.talkBase, 0, startY, GameCanvas.screenWidth, noticeHeight);
        g.setColor(16777215);
        if (noticeLines != null &&
                noticeLines.length > 0)
        {
            int len = noticeLines.length;
            for (int i = 0; i < len; i++)
            {
                GameUtil.drawText(g, noticeLines[i], 10, startY + 5 + i * GameCanvas.fontHeight, 0);
            }

        }
        GameUtil.drawText(g, TextStrings.confirmButtons[0], 10, startY + noticeHeight - 5 - GameCanvas.fontHeight, 0);
        GameUtil.drawText(g, TextStrings.confirmButtons[1], GameCanvas.screenWidth - 10 - GameCanvas.font.stringWidth(TextStrings.confirmButtons[1]), startY + noticeHeight - 5 - GameCanvas.fontHeight, 0);
    }

    /**
     * Closes the speech panel: clears the text and portrait, resets the speaker's emote, pops the
     * screen, clears held keys and finishes the event so the sequence continues.
     */
    private void closeTextPanel()
    {
        messageLines = null;
        blackBackground = false;
        portrait = null;
        if (speaker != null)
        {
            speaker.setEmote(-1);
            speaker = null;
        }
        popState();
        GameCanvas.clearKeys();
        releaseTask(waitingTask);
        advanceSequence();
    }

    /**
     * Draws the speech panel sliding up from the bottom in fifths, the portrait above it, and the
     * page's lines typed out character by character. The typing itself advances here, once per
     * paint, not in advance.
     */
    private void drawTextPanel(Graphics g)
    {
        if (screenId != 25)
        {
            return;
        }
        if (blackBackground)
        {
            GameUtil.fillScreen(g, 0);
        }
        // Panel height is two text lines plus 20 px, so a 16 px font gives 52.
        short boxHeight = (short)((GameCanvas.fontHeight << 1) + 20);
        drawFramedPanel(g, GameImages.talkTopCorner, GameImages.talkBottomCorner, GameImages.talkTopBorder, GameImages.talkBase, 0, GameCanvas.screenHeight - boxHeight / 5 * panelStep, GameCanvas.screenWidth, boxHeight / 5 * panelStep);
        if (portrait != null)
        {
            // portrait on the right (3) or on the left (4) side of the panel
            short imageX = 0;
            if (portraitSide == 3)
            {
                // portraitSlide offsets the portrait inward from the right edge. Any other
                // portraitSide value leaves the portrait at x = 0.
                imageX = (short)(GameCanvas.screenWidth - portrait.getWidth() - portraitSlide);
            }
            else if (portraitSide == 4)
            {
                imageX = portraitSlide;
            }
            // boxHeight / 5 * 5 rounds down to a multiple of 5, so with a 52 px panel the portrait
            // stands 50 px up, resting on the open panel whatever panelStep is.
            GameUtil.drawImage(g, portrait, imageX, GameCanvas.screenHeight - boxHeight / 5 * 5 - portrait.getHeight(), 0);
        }
        if (panelStep < 5 || messageLines == null)
        {
            return;
        }
        g.setColor(16777215);
        for (int i = 0; i < pageLines; i++)
        {
            // Each frame reveals up to pageLines more characters, all on the line being typed.
            // When that line is complete, typing moves to the next line. It stops at the last
            // visible slot or at the end of messageLines.
            if (revealedChars[typingLine + pageStart] < messageLines[typingLine + pageStart].length())
            {
                revealedChars[typingLine + pageStart]++;
            }
            else if (typingLine < pageLines - 1 && typingLine + pageStart < messageLines.length - 1)
            {
                typingLine++;
            }
            if (i + pageStart >= messageLines.length)
            {
                break;
            }
            // Each line shows only its revealed prefix, starting 13 px below the panel top at x
            // 14.
            GameUtil.drawColoredText(g, messageLines[i + pageStart].substring(0, revealedChars[i + pageStart]), 14, GameCanvas.screenHeight - boxHeight + 13 + i * GameCanvas.fontHeight, 0, true);
        }

        drawCursor(g, GameCanvas.screenWidth - GameImages.talkArrow.getWidth() - 1, GameCanvas.screenHeight - GameImages.talkArrow.getHeight() - 2 + GameCanvas.tickCounter / 3 % 2);
        GameUtil.resetClip(g);
    }

    private static void drawCursor(Graphics g, int x, int y)
    {
        GameUtil.drawImage(g, GameImages.talkArrow, x, y, 0);
    }

    // The frame is always drawn from the left screen edge; x is not used.
    private static void drawTiledFrame(Graphics g, Image capTop, Image capBottom, Image edge, int x, int y, int width, int height)
    {
        if (capTop == null || capBottom == null || edge == null)
        {
            return;
        }
        // An area smaller than one edge tile draws nothing at all.
        if (width < edge.getWidth() || height < edge.getHeight())
        {
            return;
        }
        short blockW = (short)edge.getWidth();
        short blockH = (short)edge.getHeight();
        // Whole tiles fill columns and rows and the remainders are drawn clipped: a 100 px width
        // with 32 px tiles gives 3 columns and a 4 px strip.
        short cols = (short)(width / blockW);
        short remW = (short)(width % blockW);
        short rows = (short)(height / blockH);
        short remH = (short)(height % blockH);
        for (short i = 0; i < cols; i++)
        {
            for (short j = 0; j < rows; j++)
            {
                GameUtil.drawImage(g, edge, 0 + i * blockW, y + j * blockH, 0);
                if (i == cols - 1)
                {
                    GameUtil.drawClippedImage(g, edge, 0 + cols * blockW, y + j * blockH, 0, 0, remW, blockH);
                }
            }

            GameUtil.drawClippedImage(g, edge, 0 + i * blockW, y + rows * blockH, 0, 0, blockW, remH);
        }

        GameUtil.drawClippedImage(g, edge, 0 + cols * blockW, y + rows * blockH, 0, 0, remW, remH);
        g.setColor(0);
        g.drawRect(0, y, width - 1, height - 1);
        g.setColor(64667);
        g.drawLine(3, y + 2, width + 0 - 3, y + 2);
        g.setColor(958175);
        g.drawLine(3, y + height - 3, width + 0 - 3, y + height - 3);
        short capH = (short)capBottom.getHeight();
        short capW = (short)capTop.getWidth();
        GameUtil.drawImage(g, capTop, 0, y, 0);
        GameUtil.drawImage(g, capBottom, 0, y + height - capH, 0);
        // The right corner reuses the left cap mirrored.
        GameUtil.drawImageRegion(g, capTop, 0, 0, capTop.getWidth(), capTop.getHeight(), Sprite.TRANS_MIRROR, width + 0 - capW, y, 0);
        GameUtil.drawImageRegion(g, capBottom, 0, 0, capBottom.getWidth(), capBottom.getHeight(), Sprite.TRANS_MIRROR, width + 0 - capW, y + height - capH, 0);
    }

    /**
     * Fills the box with tile and outlines it in black with a second coloured line inside. Boxes
     * smaller than one tile are skipped. drawRect spans width + 1 pixels, so the outer line
     * reaches one pixel past the fill.
     */
    private static void drawFramedBox(Graphics g, Image tile, int x, int y, int width, int height)
    {
        if (tile == null)
        {
            return;
        }
        if (width < tile.getWidth() || height < tile.getHeight())
        {
            return;
        }
        drawTiledBox(g, tile, x, y, width, height);
        g.setColor(0);
        g.drawRect(x, y, width, height);
        g.setColor(7856005);
        g.drawRect(x + 1, y + 1, width - 2, height - 2);
    }

    /**
     * Tiles the area with whole copies and clipped remainders, like drawTiledFrame but starting at
     * x. An area smaller than one tile gets a single clipped corner piece.
     */
    private static void drawTiledBox(Graphics g, Image tile, int x, int y, int width, int height)
    {
        if (tile == null)
        {
            return;
        }
        short blockW = (short)tile.getWidth();
        short blockH = (short)tile.getHeight();
        short cols = (short)(width / blockW);
        short remW = (short)(width % blockW);
        short rows = (short)(height / blockH);
        short remH = (short)(height % blockH);
        for (short i = 0; i < cols; i++)
        {
            for (short j = 0; j < rows; j++)
            {
                GameUtil.drawImage(g, tile, x + i * blockW, y + j * blockH, 0);
                if (i == cols - 1)
                {
                    GameUtil.drawClippedImage(g, tile, x + cols * blockW, y + j * blockH, 0, 0, remW, blockH);
                }
            }

            GameUtil.drawClippedImage(g, tile, x + i * blockW, y + rows * blockH, 0, 0, blockW, remH);
        }

        GameUtil.drawClippedImage(g, tile, x + cols * blockW, y + rows * blockH, 0, 0, remW, remH);
    }

    /**
     * Draws a panel with a tiled fill, a tiled edge strip along the top, black side and bottom
     * lines and mirrored caps in the corners. It draws nothing if any image is null or the area is
     * smaller than the fill tile.
     */
    public static void drawFramedPanel(Graphics g, Image capTop, Image capBottom, Image edge, Image fill, int x, int y, int width, int height)
    {
        if (capTop == null || capBottom == null || edge == null || fill == null)
        {
            return;
        }
        if (width < fill.getWidth() || height < fill.getHeight())
        {
            return;
        }
        drawTiledBox(g, fill, x, y, width, height);
        // Edge tiles are laid along the top from x + 1; the remainder is clipped to the panel's
        // full height.
        short rows = (short)((width - 2) / edge.getWidth());
        short remW = (short)((width - 2) % edge.getWidth());
        short blockW = (short)edge.getWidth();
        for (int i = 0; i < rows; i++)
        {
            GameUtil.drawImage(g, edge, x + 1 + i * blockW, y, 0);
        }

        GameUtil.drawClippedImage(g, edge, x + 1 + rows * blockW, y, 0, 0, remW, height);
        g.setColor(0);
        g.drawLine(x, y + capTop.getHeight(), x, y + height);
        g.drawLine(x + width - 1, y + capTop.getHeight(), x + width - 1, y + height);
        g.drawLine(x, y + height, x + width, y + height);
        // On screens 11, 12, 13, 15 and 16 a 16 px band is filled 20 px above the bottom before
        // the caps are drawn.
        if (screenId == 12 || screenId == 13 || screenId == 11 || screenId == 15 || screenId == 16)
        {
            g.setColor(137238);
            g.fillRect(x, y + height - 20, width, 16);
        }
        GameUtil.drawImage(g, capTop, x, y, 0);
        GameUtil.drawImageRegion(g, capTop, 0, 0, capTop.getWidth(), capTop.getHeight(), Sprite.TRANS_MIRROR, x + width - capTop.getWidth(), y, 0);
        GameUtil.drawImage(g, capBottom, x, y + height - capBottom.getHeight(), 0);
        GameUtil.drawImageRegion(g, capBottom, 0, 0, capBottom.getWidth(), capBottom.getHeight(), Sprite.TRANS_MIRROR, x + width - capBottom.getWidth(), y + height - capBottom.getHeight(), 0);
    }



	/**
	 * Runs one frame of the world: drops dead sprites and effects, checks whether the hero starts
	 * a conversation, rebuilds and updates the sorted object list, ages log lines, reads the menu,
	 * combine and talk keys, updates the map, shows skill key prompts and reads two key sequences.
	 * A talk started here goes through startSequence, which sets busy and stops further talk
	 * checks until the sequence ends.
	 */
	private void updateGame() {
		RoleSprite.removeDead();
		Effect.pruneEffects();
		// Once a conversation has been started (or blocked), the rest of the talk checks are skipped
		talk: {
			// Trigger areas are checked first, so an area whose conditions hold wins over any role
			// the hero touches in the same frame.
			if (mapAreas != null && mapAreas.size() > 0) {
				int count = mapAreas.size();
				Character area = null;
				for (int b = 0; b < count; b++) {
					area = (Character) mapAreas.elementAt(b);
					if (area.active && !busy) {
						// setDialog receives the first record whose flag is not set yet, or null
						// once every record is used.
						Vector record = findUnflaggedEntry(area.behaviourBags);
						area.setDialog(record);
						// headDir 5 allows talking from any side; otherwise the hero must face the
						// role's own direction. The entry list must hold more than firstStepIndex
						// entries.
						if ((area.headDir == 5 || hero.headDir == area.headDir) && GameUtil.intersects(hero.getBox(), area.area) && record != null && record.size() > firstStepIndex && area.dialog != null && area.dialog.size() > 0) {
							sequence = area.dialog;
							// The area's dialog is taken before the flag check, so the same record
							// does not trigger again on the next frame even when it is blocked.
							area.dialog = null;
							if (isFlagSet(sequence)) {
								startSequence(sequence, firstStepIndex);
							} else {
								blocked = true;
							}
							break talk;
						}
					}
				}
			}
			// sortedObjects is rebuilt and depth-sorted each update only if some source exists;
			// otherwise the previous array is kept.
			if (mapRoles != null || gatherPoints != null || mapMonsters != null || spawnedRoles != null || taskMonsters != null || spawnedMonsters != null || herbPickups != null || SavePoint.savePoints != null || Effect.effects != null || ItemDrop.entries != null) {
				// Spawned roles and monsters come first, then map objects, role sprites, save
				// points, effects and drops; only the places of visible objects change in the
				// sort.
				sortedObjects = null;
				sortedObjects = concatSprites(spawnedRoles, spawnedMonsters);
				sortedObjects = concatSprites(sortedObjects, mapRoles);
				sortedObjects = concatSprites(sortedObjects, gatherPoints);
				sortedObjects = concatSprites(sortedObjects, mapMonsters);
				sortedObjects = concatSprites(sortedObjects, taskMonsters);
				sortedObjects = concatSprites(sortedObjects, herbPickups);
				sortedObjects = concatSprites(sortedObjects, RoleSprite.sprites);
				sortedObjects = concatSprites(sortedObjects, SavePoint.savePoints);
				sortedObjects = concatSprites(sortedObjects, Effect.effects);
				sortedObjects = concatSprites(sortedObjects, ItemDrop.entries);
				sortByDepth(sortedObjects);
			}
			if (sortedObjects != null) {
				// A record on the hero's own behaviourBags starts by itself as soon as nothing is
				// running; it clears the screen stack and stops any fade first.
				if (!busy && hero.behaviourBags != null && hero.behaviourBags.size() > 0 && hero.dialog == null) {
					hero.setDialog(findUnflaggedEntry(hero.behaviourBags));
					if (hero.dialog != null && hero.dialog.size() > firstStepIndex) {
						sequence = hero.dialog;
						hero.dialog = null;
						screenStack.removeAllElements();

						ScreenFade.stop();
						startSequence(sequence, firstStepIndex);
					}
				}
				if (sortedObjects != null || sortedObjects.length > 0) {
					int count = sortedObjects.length;
					int b;
					for (b = 0; b < count; b++) {
						// All objects update before any talk check, so the positions compared
						// below are this frame's.
						sortedObjects[b].update(hero);
					}
					for (b = 0; b < count; b++) {
						// Only active objects of types 1 to 3 whose kind differs from the hero's
						// are talk targets, and only while no sequence runs.
						if (sortedObjects[b].active && (sortedObjects[b].type == 1 || sortedObjects[b].type == 2 || sortedObjects[b].type == 3) && !busy && sortedObjects[b].kind != hero.kind) {
							byte dir;
							Vector record = findUnflaggedEntry(sortedObjects[b].behaviourBags);
							sortedObjects[b].setDialog(record);
							if (GameUtil.intersects(hero.getBox(), sortedObjects[b].getBox()) && record != null && record.size() > firstStepIndex) {
								// Direction from which the hero faces this role
								int dx = Math.abs(hero.x - sortedObjects[b].x);
								int dy = Math.abs(hero.y - sortedObjects[b].y);
								if (dx < dy) {
									if (hero.y - sortedObjects[b].y < 0) {
										dir = 2;
									} else {
										dir = 1;
									}
								} else if (hero.x - sortedObjects[b].x < 0) {
									dir = 4;
								} else {
									dir = 3;
								}
								if (hero.headDir == dir && sortedObjects[b].dialog != null && sortedObjects[b].dialog.size() > 0) {
									sequence = sortedObjects[b].dialog;
									// Unlike area triggers, a role keeps its dialog when the flag
									// at index 1 is false.
									if (isFlagSet(sequence)) {
										sortedObjects[b].dialog = null;
										startSequence(sequence, firstStepIndex);
									} else {
										blocked = true;
									}
									break talk;
								}
							}
						}
					}
				}
			}

			// After a break out of talk this is skipped, so a sequence found for a blocked talk
			// survives and key 16384 can start it later.
			if (busy == false) {
				sequence = null;
			}
		}
		// Each non-empty log line ages by one per update and is blanked after 50 updates.
		if (logLines != null && logLines.length > 0) {
			for (byte b = 0; b < logLines.length; b = (byte) (b + 1)) {
				if (!logLines[b].equals("")) {
					logAges[b] = (byte) (logAges[b] + 1);
					if (logAges[b] >= 50) {
						logLines[b] = "";
						logAges[b] = 0;
					}
				}
			}
		}
		FloatingEffect.update();
		// Key 32768 opens screen 33. cursorRow starts at the last row (4), which prepareTab
		// leaves untouched.
		if (GameCanvas.isKeyJustPressed(32768, false)) {
			int b;
			pushState(screenId);
			iconSizes = new short[][] {
					{
							42, 43
					},
					{
							46, 49
					},
					{
							38, 37
					},
					{
							40, 36
					},
					{
							40, 33
					},
			};
			menuState = 0;

			baseRadii = new short[] {
					200, 216, 232, 248, 264
			};
			iconRadii = new short[baseRadii.length];
			for (b = 0; b < iconRadii.length; b = (byte) (b + 1)) {
				iconRadii[b] = 200;
			}
			radiusShift = 0;
			// The arc centre depends on fanImage, so the option images must be loaded before the
			// menu opens.
			arcCenterX = (short) (GameImages.fanImage.getWidth() + 2);
			arcCenterY = (short) GameImages.fanImage.getHeight();

			baseAngles = new short[] {
					90, 105, 120, 135, 150
			};
			iconAngles = new short[baseAngles.length];
			for (b = 0; b < iconAngles.length; b = (byte) (b + 1)) {
				// 90 equals baseAngles[0].
				iconAngles[b] = 90;
			}
			maxAngleShifts = new short[] {
					15, 15, 15, 15, 15
			};
			angleShifts = new short[maxAngleShifts.length];

			cursorRow = (byte) (baseAngles.length - 1);
			prepareTab();
			// The bag is listed once on opening; only using or equipping an item refreshes it.
			bagItems = hero.listItems(false);
			screenId = 33;
		} else if (!GameCanvas.isKeyJustPressed(65536, false)) {
			if (GameCanvas.isKeyJustPressed(16384, false)) {
				if (sequence != null) {
					GameCanvas.clearKeys();
					startSequence(sequence, firstStepIndex);
				}
			} else if (GameCanvas.isKeyJustPressed(1, false)) {
				// Key 1 opens the combine screen from the map.
				openCombine();
			}
		}

		// The map updates after the objects every time this method runs, which includes screens
		// such as 24, 25 and 30 that advance sends here.
		tileMap.update();
		if (screenId == 24) {
			// Fade progress advances only while the fade screen is current.
			ScreenFade.update();
		}
		// Only the first set flag shows its prompt each update. showMessage ignores new text while
		// the ticker runs, so calling it every update does not queue the prompt again and again.
		if (keysDown != null) {
			int length = keysDown.length;
			for (int b = 0; b < length; b++) {
				if (keysDown[b]) {
					switch (b) {
						case 0:
							showMessage("按 $*键/释放技能");
							break;
						case 1:
							showMessage("按 $#键/释放技能");
							break;
						case 2:
							showMessage("按 $1键/释放技能");
							break;
						case 3:
							showMessage("按 $3键/释放技能");
							break;
						case 4:
							showMessage("按 $7键/释放技能");
							break;
						case 5:
							showMessage("按 $9键/释放技能");
							break;
					}
					break;
				}
			}
		}
		// Two key sequences share these flags. 65536, 4, 16, 128 copies maxHp into hp. 65536, 4, 64,
		// 512 calls setLevel with charLevel + 1. The flags persist across updates, so the keys may
		// come on separate frames, and only the final key of a sequence clears both tracks.
		if (GameCanvas.isKeyJustPressed(65536, false)) {
			refillCodeSteps[0] = true;
			levelCodeSteps[0] = true;
		}
		if ((refillCodeSteps[0] || levelCodeSteps[0]) && GameCanvas.isKeyJustPressed(4, false)) {
			refillCodeSteps[1] = true;
			levelCodeSteps[1] = true;
		}
		if (refillCodeSteps[1] && GameCanvas.isKeyJustPressed(16, false)) {
			refillCodeSteps[2] = true;
		}
		if (levelCodeSteps[1] && GameCanvas.isKeyJustPressed(64, false)) {
			levelCodeSteps[2] = true;
		}
		if (refillCodeSteps[2] && GameCanvas.isKeyJustPressed(128, false)) {
			refillCodeSteps[0] = refillCodeSteps[1] = refillCodeSteps[2] = false;
			levelCodeSteps[0] = levelCodeSteps[1] = levelCodeSteps[2] = false;
			if (hero != null) {
				hero.hp = hero.maxHp;
			}
		}
		if (levelCodeSteps[2] && GameCanvas.isKeyJustPressed(512, false)) {
			refillCodeSteps[0] = refillCodeSteps[1] = refillCodeSteps[2] = false;
			levelCodeSteps[0] = levelCodeSteps[1] = levelCodeSteps[2] = false;
			if (hero != null) {
				hero.setLevel(hero.charLevel + 1, true);
			}
		}

	}


	/**
	 * Updates the banner's glows and closes it on key 65536; a missing banner closes at once.
	 */
	private void updateBanner() {
		if (banner == null) {
			hideBanner();
			return;
		}
		int count = dustList.size();
		Glow dust;
		for (byte b = 0; b < count; b = (byte) (b + 1)) {
			(dust = (Glow) dustList.elementAt(b)).update();
		}
		if (GameCanvas.isKeyJustPressed(65536, true)) {
			hideBanner();
		}
	}


	/**
	 * Reveals the screen 27 caption line by line. Confirming closes it only once the last line is
	 * fully shown, and key 32768 before that switches to skip mode.
	 */
	private void updateCaption() {
		if (revealedWidths[lineWidths.length - 1] >= lineWidths[lineWidths.length - 1] && GameCanvas.isKeyJustPressed(49152, (waitingTask != null))) {
			popState();
			captionColors = null;
			captionLines = null;
			if (waitingTask != null) {
				releaseTask(waitingTask);
				advanceSequence();
			}
		} else if (GameCanvas.isKeyJustPressed(32768, true)) {
			skipReveal = true;
		}
		if (skipReveal) {
			// Skip mode completes one line per update and returns, so a 3-line caption takes three
			// updates to show in full.
			for (byte b = 0; b < revealedWidths.length; b = (byte) (b + 1)) {
				if (revealedWidths[b] < lineWidths[b]) {
					revealedWidths[b] = lineWidths[b];
					return;
				}
			}
			return;
		}
		// The current line grows by a third of charWidth per update, clamped to its width;
		// charWidth 12 adds 4 px. revealingLine stops at the last index.
		revealedWidths[revealingLine] = (short) (revealedWidths[revealingLine] + GameCanvas.charWidth / 3);
		revealedWidths[revealingLine] = (short) ((revealedWidths[revealingLine] >= lineWidths[revealingLine]) ? lineWidths[revealingLine] : revealedWidths[revealingLine]);
		if (revealedWidths[revealingLine] >= lineWidths[revealingLine]) {
			revealingLine = (short) (revealingLine + 1);
			revealingLine = (short) ((revealingLine >= lineWidths.length - 1) ? (lineWidths.length - 1) : revealingLine);
		}
	}


	/**
	 * Opens screen 27 with text 80 px narrower than the screen, starting at x 40 and centred
	 * vertically, with every line hidden.
	 */
	private void showCaption(int[] colors, String text) {
		pushState(screenId);
		captionColors = colors;
		captionWidth = (short) (GameCanvas.screenWidth - 80);
		captionLines = GameUtil.wrapText(text, GameCanvas.font, captionWidth, true);
		lineWidths = new short[captionLines.length];
		revealedWidths = new short[captionLines.length];
		for (short s = 0; s < lineWidths.length; s = (short) (s + 1)) {
			lineWidths[s] = (short) (GameCanvas.font.stringWidth(captionLines[s]) + 2);
		}
		revealingLine = 0;
		captionX = 40;
		// Minus binds tighter than >>, so the block is centred: 4 lines of 16 px on a 320 px
		// screen start at y 128.
		captionY = (short) (GameCanvas.screenHeight - captionLines.length * GameCanvas.fontHeight >> 1);
		skipReveal = false;
		screenId = 27;
	}


	/**
	 * Pops screen 36 and finishes its event, if an event opened it.
	 */
	private void closeRollingText() {
		popState();
		descLines = null;
		if (waitingTask != null) {
			releaseTask(waitingTask);
			advanceSequence();
		}
	}


	/**
	 * Opens screen 37 with a centred picture, its wrapped caption and a row of glows along the
	 * picture's bottom edge. The file name picks the glow type and count: names ending in cg.png
	 * give type 0 and 15 glows, jiejie.png gives type 1 and 26, and anything else type 0 and 15.
	 */
	private void showBanner(String path, String text) {
		pushState(screenId);
		banner = GameUtil.loadImageIfAbsent(banner, path);
		bannerX = (short) (GameCanvas.screenWidth - banner.getWidth() >> 1);
		bannerY = (short) (GameCanvas.screenHeight - banner.getHeight() >> 1);
		descLines = GameUtil.wrapText(text, GameCanvas.font, GameCanvas.screenWidth - (GameCanvas.charWidth << 2), true);
		byte glowType = 0, glowCount = 15;
		if (path.endsWith("cg.png")) {
			glowType = 0;
			glowCount = 15;
		} else if (path.endsWith("jiejie.png")) {
			glowType = 1;
			glowCount = 26;
		}
		dustList = new Vector();
		Glow dust;
		for (byte i = 0; i < glowCount; i = (byte) (i + 1)) {
			(dust = new Glow(glowType)).setPosition((short) (bannerX + i * 10), (short) (bannerY + banner.getHeight()));
			dust.setDelay((byte) GameUtil.randomBelow(40));
			dustList.addElement(dust);

		}
		screenId = 37;
	}


	/**
	 * Closes the banner and finishes its event; dustList must still exist, as showBanner created
	 * it.
	 */
	private void hideBanner() {
		popState();
		banner = null;
		descLines = null;
		dustList.removeAllElements();
		dustList = null;
		Glow.releaseImage();
		if (waitingTask != null) {
			releaseTask(waitingTask);
			advanceSequence();
		}
	}


	/**
	 * Opens combine screen 38 over the current screen with the hero's items as materials, three
	 * rows visible and all four slots empty. The hint goes to the ticker only when there are items
	 * to combine.
	 */
	private void openCombine() {
		pushState(screenId);
		GameImages.fumoImage = GameUtil.loadImageIfAbsent(GameImages.fumoImage, "/must/fumo.png");
		combineWidth = (short) GameCanvas.screenWidth;
		combineHeight = 160;
		materials = hero.listItems(false);
		materialScroll = materialCursor = 0;
		materialRows = 3;
		scrolling = true;
		resetScroll();
		combineCursor = combineStage = 0;
		combineOptions = new String[] {
				"嵌入", "取消"
		};
		combineTitle = "合成";
		if (materials != null && materials.size() > 0) {
			showMessage(new StringBuffer().append("@").append(TextStrings.combineHint).append("/").toString());
		}
		embeddedIds = new int[] {
				-1, -1, -1, -1
		};
		combineSucceeded = false;
		screenId = 38;
	}


	private void clearEmbedded() {
		embeddedIds = new int[] {
				-1, -1, -1, -1
		};
	}


	/**
	 * With raised set, true when every angle shift reaches its maximum. Otherwise true only when no
	 * angle shift is above zero.
	 */
	private boolean isShiftSettled(boolean raised) {
		for (byte b = 0; b < angleShifts.length; b = (byte) (b + 1)) {
			if (raised) {
				if (angleShifts[b] < maxAngleShifts[b]) {
					return false;
				}
			} else if (angleShifts[b] > 0) {
				return false;
			}
		}
		return true;
	}


	/**
	 * True when each available value is at least the matching required one; required must be at
	 * least as long as available.
	 */
	private static boolean hasEnough(short[] available, short[] required) {
		for (int b = 0; b < available.length; b++) {
			if (available[b] < required[b]) {
				return false;
			}
		}
		return true;
	}


	/**
	 * Resets the cursors of the tab under cursorRow and sets how many rows it shows: tabs 1 and 3
	 * show three rows, tab 2 sets visibleRows to 0, and tabs 0 and 4 leave it unchanged. Tab 3
	 * also rebuilds openTasks from tasks not yet done.
	 */
	private void prepareTab() {
		switch (cursorRow) {
			case 0:
				return;
			case 1:
				skillScroll = 0;
				skillCursor = 0;
				break;
			case 2:
				equipCursor = 0;
				equipScroll = 0;
				visibleRows = 0;
				return;
			case 3:
				visibleRows = 0;
				taskCursor = 0;
				taskScroll = 0;
				openTasks = new Vector();
				if (Task.lowIdTasks != null && Task.lowIdTasks.size() > 0) {
					int count = Task.lowIdTasks.size();
					Task item;
					for (int b = 0; b < count; b++) {
						if (!(item = (Task) Task.lowIdTasks.elementAt(b)).isDone) {
							openTasks.addElement(item);
						}
					}
				}
				if (Task.highIdTasks != null && Task.highIdTasks.size() > 0) {
					int count = Task.highIdTasks.size();
					Task item;
					for (int b = 0; b < count; b++) {
						if (!(item = (Task) Task.highIdTasks.elementAt(b)).isDone) {
							openTasks.addElement(item);
						}
					}
				}
				break;
			default:
				return;
		}
		visibleRows = 3;
	}


    // States: 0 opening, 1 choosing a tab, 2/3 sliding the panels, 4 closing,
    // 5 inside a tab, 6 item action menu, 7 skill hotkey menu
    private void updateGameMenu() {
        int index;
        // Opening: angles step up by 4 and radii by 5 on each call. Both groups must reach their
        // targets before tabs can be chosen.
        if (menuState == 0) {
            // Opening from 90 degrees and 200 px to the last icon's 150 and 264 takes 15 updates
            // for the angles and 13 for the radii, so the menu accepts keys from the 15th update.
            for (byte i = 0; i < this.iconAngles.length; i = (byte) (i + 1)) {
                if (this.iconAngles[i] < this.baseAngles[i]) {
                    this.iconAngles[i] = (short) (this.iconAngles[i] + 4);
                    this.iconAngles[i] = this.iconAngles[i] >= this.baseAngles[i] ?
                               this.baseAngles[i] : this.iconAngles[i];
                }
            }
            for (byte i = 0; i < this.iconRadii.length; i = (byte) (i + 1)) {
                if (this.iconRadii[i] < this.baseRadii[i]) {
                    this.iconRadii[i] = (short) (this.iconRadii[i] + 5);
                    this.iconRadii[i] = this.iconRadii[i] >= this.baseRadii[i] ? this.baseRadii[i] : this.iconRadii[i];
                }
            }
            if (hasEnough(this.iconAngles, this.baseAngles) && hasEnough(this.iconRadii, this.baseRadii)) {
                menuState = 1;
                return;
            }
            return;
        }
        if (menuState == 1) {
            // keys 32768 and 1024 do nothing while choosing a tab
            if (!GameCanvas.isKeyJustPressed(32768, false)) {
                if (GameCanvas.isKeyJustPressed(65536, false)) {
                    menuState = 4;
                    return;
                }
                if (!GameCanvas.isKeyJustPressed(1024, false)) {
                    // Key 18432 enters the highlighted tab. The bag and task tabs open only when
                    // they have entries; the skill tab opens even with none.
                    if (GameCanvas.isKeyJustPressed(18432, false)) {
                        switch (this.cursorRow) {
                            case 0:
                                this.optionCursor = 0;
                                menuState = 5;
                                return;
                            case 1:
                                this.skillScroll = 0;
                                this.skillCursor = 0;
                                scrolling = true;
                                resetScroll();
                                menuState = 5;
                                return;
                            case 2:
                                if (this.bagItems != null && this.bagItems.size() > 0) {
                                    this.equipCursor = 0;
                                    this.equipScroll = 0;
                                    scrolling = true;
                                    resetScroll();
                                    menuState = 5;
                                    return;
                                }
                                return;
                            case 3:
                                // Unlike the other lists, this tab keeps taskCursor and taskScroll, so
                                // it reopens where it was left.
                                if (this.openTasks != null && this.openTasks.size() > 0) {
                                    menuState = 5;
                                    scrolling = true;
                                    resetScroll();
                                    return;
                                }
                                return;
                            default:
                                return;
                        }
                    }
                    if (GameCanvas.isKeyJustPressed(4096, false)) {
                        // Moving down from the second-to-last row starts the state 3 slide before
                        // the row changes. The row is clamped to baseAngles.length - 1.
                        if (this.cursorRow == this.baseAngles.length - 2) {
                            menuState = 3;
                        }
                        this.cursorRow = (byte) (this.cursorRow + 1);
                        this.cursorRow = this.cursorRow >= this.baseAngles.length - 1 ?
                                         (byte) (this.baseAngles.length - 1) : this.cursorRow;
                        prepareTab();
                        return;
                    }
                    if (GameCanvas.isKeyJustPressed(8192, false)) {
                        // Moving up from row 1 starts the state 2 slide, unless the last angleShifts
                        // already equals its maxAngleShifts target.
                        if (this.cursorRow == 1 && this.angleShifts[this.angleShifts.length - 1] != this.maxAngleShifts[this.maxAngleShifts.length - 1]) {
                            menuState = 2;
                            this.radiusShift = 0;
                        }
                        this.cursorRow = (byte) (this.cursorRow - 1);
                        this.cursorRow = this.cursorRow <= 0 ? (byte) 0 : this.cursorRow;
                        prepareTab();
                        return;
                    }
                }
            }
        } else if (menuState == 2) {
            if (this.radiusShift < 16) {
                // The offset grows by 3 up to 16 (0, 3, ..., 15, 16), and every radius is set to
                // baseRadii plus that offset.
                this.radiusShift = (byte) (this.radiusShift + 3);
                this.radiusShift = this.radiusShift >= 16 ? (byte) 16 : this.radiusShift;
                for (byte i = 0; i < this.baseRadii.length; i = (byte) (i + 1)) {
                    this.iconRadii[i] = (short) (this.baseRadii[i] + this.radiusShift);
                }
            }
            // angleShifts creep by 3 towards maxAngleShifts, and angles are rebuilt from baseAngles
            // plus angleShifts. baseAngles stays the base and is never changed here.
            for (byte i = 0; i < this.angleShifts.length; i = (byte) (i + 1)) {
                if (this.angleShifts[i] < this.maxAngleShifts[i]) {
                    this.angleShifts[i] = (short) (this.angleShifts[i] + 3);
                    this.angleShifts[i] = this.angleShifts[i] >= this.maxAngleShifts[i] ? this.maxAngleShifts[i] : this.angleShifts[i];
                }
            }
            for (byte i = 0; i < this.iconAngles.length; i = (byte) (i + 1)) {
                this.iconAngles[i] = (short) (this.baseAngles[i] + this.angleShifts[i]);
            }
            if (isShiftSettled(true)) {
                menuState = 1;
            }
        } else if (menuState == 3) {
            // This mirrors state 2: the offset falls by 3 to 0 and angleShifts fall by 3 to 0, so
            // angles return to baseAngles.
            if (this.radiusShift > 0) {
                this.radiusShift = (byte) (this.radiusShift - 3);
                this.radiusShift = this.radiusShift < 0 ? (byte) 0 : this.radiusShift;
                for (byte i = 0; i < this.baseRadii.length; i = (byte) (i + 1)) {
                    this.iconRadii[i] = (short) (this.baseRadii[i] + this.radiusShift);
                }
            }
            for (byte i = 0; i < this.angleShifts.length; i = (byte) (i + 1)) {
                if (this.angleShifts[i] > 0) {
                    this.angleShifts[i] = (short) (this.angleShifts[i] - 3);
                    this.angleShifts[i] = this.angleShifts[i] < 0 ? (short) 0 : this.angleShifts[i];
                }
            }
            for (byte i = 0; i < this.iconAngles.length; i = (byte) (i + 1)) {
                this.iconAngles[i] = (short) (this.baseAngles[i] + this.angleShifts[i]);
            }
            if (isShiftSettled(false)) {
                menuState = 1;
            }
        } else if (menuState == 4) {
            boolean anglesDone = true;
            boolean radiiDone = true;
            for (byte i = 0; i < this.iconAngles.length; i = (byte) (i + 1)) {
                // Closing shrinks everything by 6 per call to floors of 90 for angles and 200 for
                // radii. A radius at 212 goes 206, then 200.
                this.iconAngles[i] = (short) (this.iconAngles[i] - 6);
                this.iconAngles[i] = this.iconAngles[i] < 90 ?
                                           (short) 90 : this.iconAngles[i];
                if (this.iconAngles[i] > 90) {
                    anglesDone = false;
                }
            }
            for (byte i = 0; i < this.iconRadii.length; i = (byte) (i + 1)) {
                this.iconRadii[i] = (short) (this.iconRadii[i] - 6);
                this.iconRadii[i] = this.iconRadii[i] <= 200 ?
                                       (short) 200 : this.iconRadii[i];
                if (this.iconRadii[i] > 200) {
                    radiiDone = false;
                }
            }
            if (anglesDone && radiiDone) {
                this.iconSizes = null;
                this.baseAngles = null;
                this.iconAngles = null;
                this.angleShifts = null;
                this.maxAngleShifts = null;
                this.baseRadii = null;
                this.iconRadii = null;
                this.bagItems = null;
                popState();
                return;
            }
        } else if (menuState == 5) {
            switch (this.cursorRow) {
                case 0:
                    // On the options tab, key 66560 returns to the tab row.
                    if (GameCanvas.isKeyJustPressed(66560, false)) {
                        menuState = 1;
                        return;
                    } else if (GameCanvas.isKeyJustPressed(4096, false)) {
                        // optionCursor is the option cursor on tab 0, clamped to 0..3.
                        this.optionCursor = (byte) (this.optionCursor + 1);
                        this.optionCursor = this.optionCursor > 3 ? (byte) 3 : this.optionCursor;
                        return;
                    } else if (GameCanvas.isKeyJustPressed(8192, false)) {
                        this.optionCursor = (byte) (this.optionCursor - 1);
                        this.optionCursor = this.optionCursor < 0 ? (byte) 0 : this.optionCursor;
                        return;
                    } else if (GameCanvas.isKeyJustPressed(49152, false)) {
                        // Option 0 closes the menu, 1 opens settings, 2 shows the help pages on
                        // screen 12, and 3 asks before returning to the main menu through notice
                        // action 0.
                        switch (this.optionCursor) {
                            case 0:
                                menuState = 4;
                                return;
                            case 1:
                                MainMenuScreen.openSettings();
                                return;
                            case 2:
                                MainMenuScreen.showPagedText(TextStrings.helpText, (byte) 12);
                                return;
                            case 3:
                                showNotice("是否返回主菜单?", (byte) 0);
                                return;
                            default:
                                return;
                        }
                    } else {
                        return;
                    }
                case 1:
                    if (GameCanvas.isKeyJustPressed(65536, false)) {
                        menuState = 1;
                        return;
                    } else if (GameCanvas.isKeyJustPressed(1024, false)) {
                        // skillScroll + skillCursor is the skill's index. Moving up from index 0
                        // leaves the list for the tab row. The cursor moves first, and the list
                        // scrolls only when the cursor is already on the top row.
                        if (this.skillScroll + this.skillCursor <= 0) {
                            menuState = 1;
                            return;
                        } else {
                            resetScroll();
                            if (this.skillCursor == 0) {
                                this.skillScroll = (short) (this.skillScroll - 1);
                                this.skillScroll = this.skillScroll < 0 ? 0 : this.skillScroll;
                            }
                            this.skillCursor = (short) (this.skillCursor - 1);
                            this.skillCursor = this.skillCursor < 0 ? (short) 0 : this.skillCursor;
                            return;
                        }
                    } else if (GameCanvas.isKeyJustPressed(2048, false)) {
                        if (hero.skills != null) {
                            // Moving down from the last visible row scrolls when there are more
                            // than three skills, stopping at size - 3; with 5 skills the scroll
                            // reaches 2.
                            if (this.skillCursor == this.visibleRows - 1 &&
                                hero.skills.size() > 3) {
                                this.skillScroll = (short) (this.skillScroll + 1);
                                this.skillScroll = this.skillScroll > hero.skills.size() - 3 ?
                                                  (short) (hero.skills.size() - 3) : this.skillScroll;
                            }
                            this.skillCursor = (short) (this.skillCursor + 1);
                            this.skillCursor = this.skillCursor > this.visibleRows - 1 ?
                                              (short) (this.visibleRows - 1) : this.skillCursor;
                            if (this.skillScroll + this.skillCursor < hero.skills.size() -
                                1) {
                                resetScroll();
                                return;
                            }
                            return;
                        }
                        return;
                    } else if (GameCanvas.isKeyJustPressed(49152, false)) {
                        // Confirm picks skill skillScroll + skillCursor and opens the hotkey
                        // popup. Skills of level 2 or below offer the two end slots and others the
                        // four middle slots, matching how paint draws those slots.
                        index = this.skillScroll + this.skillCursor;
                        if (hero.skills == null || index < 0 || index >= hero.skills.size()) {
                            return;
                        }
                        this.selectedSkill = (SkillDef) hero.skills.elementAt(index);
                        if (this.selectedSkill.level <= 2) {
                            this.hotkeyLabels = new String[3];
                            this.hotkeyLabels[0] = "快捷键*";
                            this.hotkeyLabels[1] = "快捷键#";
                            this.hotkeyLabels[2] = "取消";
                        } else {
                            this.hotkeyLabels = new String[5];
                            this.hotkeyLabels[0] = "快捷键1";
                            this.hotkeyLabels[1] = "快捷键3";
                            this.hotkeyLabels[2] = "快捷键7";
                            this.hotkeyLabels[3] = "快捷键9";
                            this.hotkeyLabels[4] = "取消";
                        }
                        menuState = 7;
                        this.hotkeyCursor = 0;
                        return;
                    } else {
                        return;
                    }
                case 2:
                    if (GameCanvas.isKeyJustPressed(65536, false)) {
                        menuState = 1;
                        return;
                    } else if (GameCanvas.isKeyJustPressed(49152, false)) {
                        // Confirm opens the action popup for the selected bag item unless
                        // Item.isAllowed rejects it.
                        index = this.equipCursor + this.equipScroll;
                        if (index < 0 || index >= this.bagItems.size()) {
                            return;
                        }
                        this.actionItem = (Item) this.bagItems.elementAt(index);
                        if (!Item.isAllowed(this.actionItem.id)) {
                            this.actionItem = null;
                            return;
                        }
                        this.equipActions = new String[2];
                        // The item's category decides the labels: equipment categories offer
                        // equip, all others use.
                        int groupId = Item.groupOf(this.actionItem.id);
                        int totalCategories = ItemDatabase.categories.length;
                        if (groupId >= 0 && groupId < totalCategories &&
                            ItemDatabase.categories[groupId].isEquipment) {
                            this.equipActions[0] = "装备";
                            this.equipActions[1] = "取消";
                        } else {
                            this.equipActions[0] = "使用";
                            this.equipActions[1] = "取消";
                        }
                        menuState = 6;
                        this.actionCursor = 0;
                        return;
                    } else if (GameCanvas.isKeyJustPressed(1024, false)) {
                        if (this.equipCursor + this.equipScroll <= 0) {
                            menuState = 1;
                            return;
                        } else {
                            resetScroll();
                            if (this.equipCursor == 0) {
                                this.equipScroll = (short) (this.equipScroll - 1);
                                this.equipScroll = this.equipScroll < 0 ? 0 : this.equipScroll;
                            }
                            this.equipCursor = (byte) (this.equipCursor - 1);
                            this.equipCursor = this.equipCursor < 0 ? (byte) 0 : this.equipCursor;
                            return;
                        }
                    } else if (GameCanvas.isKeyJustPressed(2048, false) &&
                               this.bagItems != null) {
                        // The bag list always has three rows, so scrolling starts from row 2 and
                        // stops at size - 3.
                        if (this.equipCursor == 2 && this.bagItems.size() > 3) {
                            this.equipScroll = (short) (this.equipScroll + 1);
                            this.equipScroll = this.equipScroll >
                                               this.bagItems.size() - 3 ?
                                               (short) (this.bagItems.size() - 3) : this.equipScroll;
                        }
                        this.equipCursor = (byte) (this.equipCursor + 1);
                        this.equipCursor = this.equipCursor > 2 ? (byte) 2 : this.equipCursor;
                        if (this.equipScroll + this.equipCursor < this.bagItems.size() -
                            1) {
                            resetScroll();
                            return;
                        }
                        return;
                    } else {
                        return;
                    }
                case 3:
                    // listSize comes from openTasks, which prepareTab built when this tab was
                    // reached.
                    int listSize = this.openTasks.size();
                    if (GameCanvas.isKeyJustPressed(1024, false)) {
                        // The sum of taskCursor and taskScroll is the selected index, and 0 returns
                        // to the tab row.
                        if (this.taskCursor + this.taskScroll <= 0) {
                            menuState = 1;
                            return;
                        } else {
                            resetScroll();
                            if (this.taskCursor == 0) {
                                this.taskScroll = this.taskScroll - 1;
                                this.taskScroll = this.taskScroll < 0 ? 0 : this.taskScroll;
                            }
                            this.taskCursor = (byte) (this.taskCursor - 1);
                            this.taskCursor = this.taskCursor < 0 ? (byte) 0 : this.taskCursor;
                            return;
                        }
                    } else if (GameCanvas.isKeyJustPressed(2048, false)) {
                        if (this.taskCursor == this.visibleRows - 1 && listSize > 3) {
                            this.taskScroll = this.taskScroll + 1;
                            // The task scroll stops at size - visibleRows: 5 tasks in 3 rows allow
                            // an offset of 2.
                            this.taskScroll = this.taskScroll > listSize - this.visibleRows ?
                                         listSize - this.visibleRows : this.taskScroll;
                        }
                        this.taskCursor = (byte) (this.taskCursor + 1);
                        this.taskCursor = this.taskCursor > 2 ? (byte) 2 : this.taskCursor;
                        if (this.taskScroll + this.taskCursor < listSize - 1) {
                            resetScroll();
                            return;
                        }
                        return;
                    } else if (GameCanvas.isKeyJustPressed(65536, false)) {
                        menuState = 1;
                        return;
                    } else {
                        return;
                    }
                default:
                    return;
            }
        } else if (menuState == 6) {
            if (GameCanvas.isKeyJustPressed(49152, false)) {
                if (this.equipActions[this.actionCursor].equals("使用")) {

                    // Using applies the effect and consumes the item, then relists the bag and
                    // pulls the cursor back inside it; an empty bag returns to the tab row.
                    Item.applyEffect(this.actionItem, hero);
                    Item.consume(this.actionItem, hero);

                    this.bagItems = hero.listItems(false);
                    clampEquipScroll(this.bagItems.size(), 3);
                    clearEquipSelection();
                    if (this.bagItems.size() <= 0) {
                        menuState = 1;
                        return;
                    }
                } else if (this.equipActions[this.actionCursor].equals("装备")) {
                    // Equip kinds 1, 2 and 3 fill equipIds[0] to [2]. A previously equipped item
                    // goes back to the bag as a new Item before the slot is overwritten; a slot
                    // below 0 counts as empty.
                    switch (ItemDatabase.findItem(this.actionItem.id).kind) {
                        case 1:
                            if (hero.equipIds[0] >= 0) {
                                hero.addItem(new Item(hero.equipIds[0]));
                            }
                            hero.equipIds[0] = this.actionItem.id;
                            break;
                        case 2:
                            if (hero.equipIds[1] >= 0) {
                                hero.addItem(new Item(hero.equipIds[1]));
                            }
                            hero.equipIds[1] = this.actionItem.id;
                            break;
                        case 3:
                            if (hero.equipIds[2] >= 0) {
                                hero.addItem(new Item(hero.equipIds[2]));
                            }
                            hero.equipIds[2] = this.actionItem.id;
                            break;
                        default:
                            break;
                    }
                    // The item leaves the bag through consume for every kind, including kinds that
                    // fill no slot.
                    Item.consume(this.actionItem, hero);

                    this.bagItems = hero.listItems(false);
                    clampEquipScroll(this.bagItems.size(), 3);
                    // Stats are recomputed at charLevel after the equipment changes.
                    hero.applyLevelStats(hero.charLevel);
                    clearEquipSelection();
                    if (this.bagItems.size() <= 0) {
                        menuState = 1;
                        return;
                    }
                } else if (this.equipActions[this.actionCursor].equals("取消")) {
                    clearEquipSelection();
                }
                return;
            } else if (GameCanvas.isKeyJustPressed(65536, false)) {
                clearEquipSelection();
                return;
            } else if (GameCanvas.isKeyJustPressed(1024, false)) {
                this.actionCursor = (byte) (this.actionCursor - 1);
                this.actionCursor = this.actionCursor < 0 ? (byte) 0 : this.actionCursor;
                return;
            } else if (GameCanvas.isKeyJustPressed(2048, false)) {
                this.actionCursor = (byte) (this.actionCursor + 1);
                this.actionCursor = this.actionCursor > this.equipActions.length - 1 ?
                                    (byte) (this.equipActions.length - 1) : this.actionCursor;
                return;
            } else {
                return;
            }
        } else {
            if (menuState == 7) {
                if (GameCanvas.isKeyJustPressed(1024, false)) {
                    this.hotkeyCursor = (byte) (this.hotkeyCursor - 1);
                    this.hotkeyCursor = this.hotkeyCursor < 0 ? (byte) 0 : this.hotkeyCursor;
                } else if (GameCanvas.isKeyJustPressed(2048, false)) {
                    this.hotkeyCursor = (byte) (this.hotkeyCursor + 1);
                    this.hotkeyCursor = this.hotkeyCursor > this.hotkeyLabels.length - 1 ?
                                    (byte) (this.hotkeyLabels.length - 1) : this.hotkeyCursor;
                } else if (GameCanvas.isKeyJustPressed(65536, false)) {
                    clearShortcutSelection();
                } else if (GameCanvas.isKeyJustPressed(49152, false)) {
                    // Each label maps to one hotkeys index: the * label to 0, 1 to 1, 3 to 2, 7 to
                    // 3, 9 to 4 and # to 5, the same order pressAt uses for the touch slots.
                    if (this.hotkeyLabels[this.hotkeyCursor].equals("快捷键*")) {
                        hotkeys[0] = this.selectedSkill.level;
                        clearShortcutSelection();
                    } else if (this.hotkeyLabels[this.hotkeyCursor].equals("快捷键#")) {
                        hotkeys[5] = this.selectedSkill.level;
                        clearShortcutSelection();
                    } else if (this.hotkeyLabels[this.hotkeyCursor].equals("快捷键1")) {
                        hotkeys[1] = this.selectedSkill.level;
                        clearShortcutSelection();
                    } else if (this.hotkeyLabels[this.hotkeyCursor].equals("快捷键3")) {
                        hotkeys[2] = this.selectedSkill.level;
                        clearShortcutSelection();
                    } else if (this.hotkeyLabels[this.hotkeyCursor].equals("快捷键7")) {
                        hotkeys[3] = this.selectedSkill.level;
                        clearShortcutSelection();
                    } else if (this.hotkeyLabels[this.hotkeyCursor].equals("快捷键9")) {
                        hotkeys[4] = this.selectedSkill.level;
                        clearShortcutSelection();
                    } else if (this.hotkeyLabels[this.hotkeyCursor].equals("取消")) {
                        clearShortcutSelection();
                    }
                }
            }

        }
    }

    /**
     * Returns from the hotkey popup to the skill list.
     */
    private void clearShortcutSelection() {
        menuState = 5;
        this.hotkeyLabels = null;
        this.selectedSkill = null;
    }

    /**
     * Returns from the action popup to the bag list.
     */
    private void clearEquipSelection() {
        menuState = 5;
        this.actionItem = null;
        this.equipActions = null;
    }

    // The list always shows three rows; the second argument is not used
    private void clampEquipScroll(int size, int visible) {
        // A list of 3 or fewer resets the scroll and pulls the cursor onto the last entry: size 2
        // moves row 2 to row 1.
        if (size <= 3) {
            this.equipScroll = 0;
            this.equipCursor = (byte) (this.equipCursor >= size ? size - 1 : this.equipCursor);
        } else {
            this.equipScroll = this.equipScroll >= size - 3 ? (short) (size - 3) : this.equipScroll;
        }
    }

    /**
     * Opens shop screen 34 with two lists: a buy list from ItemDatabase filtered by type, and the
     * hero's sellable items. Type 0 sells shop items of categories 0 to 4 except ids 401, 403 and
     * 404; type 1 sells category 6 and type 2 category 5, both except 401. Any other type leaves
     * the buy list empty.
     */
    private void openShop(byte type) {
        int i;
        int j;
        int count;
        pushState(screenId);
        GameImages.haArrow = GameUtil.loadImageIfAbsent(GameImages.haArrow, "/must/option/haarrow.png");
        this.shopWidth = 180;
        // The panel height adds the money row, the tab buttons, three item slots 5 px apart and a
        // three-line description box, plus padding.
        this.shopHeight =
                (short) ((GameImages.shopMoneyIcon.getHeight() + 7 + 12 + GameImages.shopButtonBase.getHeight() +
                          7 + GameImages.selectFrame.getHeight() * 3 + 15 +
                          GameCanvas.fontHeight * 3) + 4);
        this.shopX = (short) (GameCanvas.screenWidth - this.shopWidth >> 1);
        this.shopY = (short) (GameCanvas.screenHeight - this.shopHeight >> 1);
        this.shopTab = 0;
        this.shopCursor = 0;
        this.shopScroll = 0;
        this.tradeDialog = 0;
        this.tradeItem = null;
        this.shopLists = new Vector[2];
        this.shopLists[0] = new Vector();
        this.shopLists[1] = new Vector();
        int total = ItemDatabase.categories.length;
        if (type == 0) {
            for (i = 0; i < total; i++) {
                if (i < 5) {
                    count = ItemDatabase.categories[i].items.length;
                    for (j = 0; j < count; j++) {
                        if (ItemDatabase.categories[i].items[j].inShop &&
                            ItemDatabase.categories[i].items[j].id != 401 &&
                            ItemDatabase.categories[i].items[j].id != 403 &&
                            ItemDatabase.categories[i].items[j].id != 404) {
                            this.shopLists[0].addElement(ItemDatabase.categories[i].items[j]);
                        }
                    }
                }
            }
        } else if (type == 1) {
            for (i = 0; i < total; i++) {
                if (i == 6) {
                    count = ItemDatabase.categories[i].items.length;
                    for (j = 0; j < count; j++) {
                        if (ItemDatabase.categories[i].items[j].inShop &&
                            ItemDatabase.categories[i].items[j].id != 401) {
                            this.shopLists[0].addElement(ItemDatabase.categories[i].items[j]);
                        }
                    }
                }
            }
        } else if (type == 2) {
            for (i = 0; i < total; i++) {
                if (i == 5) {
                    count = ItemDatabase.categories[i].items.length;
                    for (j = 0; j < count; j++) {
                        if (ItemDatabase.categories[i].items[j].inShop &&
                            ItemDatabase.categories[i].items[j].id != 401) {
                            this.shopLists[0].addElement(ItemDatabase.categories[i].items[j]);
                        }
                    }
                }
            }
        }
        // A null sell list is replaced by an empty one so drawShop and updateShop can read its
        // size.
        this.shopLists[1] = hero.listItems(true);
        if (this.shopLists[1] == null) {
            this.shopLists[1] = new Vector();
        }
        scrolling = true;
        resetScroll();
        screenId = 34;
    }


    /**
     * Draws the current frame. A dead hero gets only the end message. Screens 22, 26, 27, 36 and
     * 37 draw alone; every other screen draws the map, objects, HUD and toolbar and then its own
     * overlay. The choice, task and notice dialogs are drawn last on every screen except the death
     * message.
     */
    public final void paint(Graphics g) {
        GameUtil.fillScreen(g, 0);

        // 主角死亡提示
        if (hero != null && hero.isDead()) {
            GameUtil.fillScreen(g, 0);
            // The death text is wrapped 60 px narrower than the screen and centred; a second label
            // sits at the bottom-right.
            String[] lines = GameUtil.wrapText(TextStrings.battleEndTexts[0], GameCanvas.font, GameCanvas.screenWidth - 60, true);
            g.setColor(0xffffff);
            int lineCount = lines.length;
            short centerX = (short) (GameCanvas.screenWidth >> 1);
            short top = (short) (GameCanvas.screenHeight - GameCanvas.fontHeight * lineCount >> 1);
            for (int i = 0; i < lineCount; i++) {
                GameUtil.drawText(g, lines[i], centerX, top + i * GameCanvas.fontHeight, Graphics.TOP | Graphics.HCENTER);
            }
            GameUtil.drawText(g, TextStrings.battleEndTexts[2], GameCanvas.screenWidth - 2, GameCanvas.screenHeight - 2, Graphics.BOTTOM | Graphics.RIGHT);
            return;
        }
        switch (screenId) {
            case 22:
                drawLoadingScreen(g);
                break;

            case 26: {
                GameUtil.fillScreen(g, 0);
                // The white text is drawn first and then covered by a black ARGB rectangle, so
                // veilAlpha dims it. veilAlpha must stay within 0..255 to fit the alpha
                // byte. For example, 128 gives 0x80000000, a half-dark veil.
                if (captionLines != null && captionLines.length > 0) {
                    // captionColors holds red, green and blue, and the text is centred within
                    // captionWidth.
                    g.setColor(captionColors[0], captionColors[1], captionColors[2]);
                    for (int i = 0; i < captionLines.length; i++)
                        GameUtil.drawText(g,
                                captionLines[i],
                                captionX + (captionWidth >> 1),
                                captionY + i * GameCanvas.fontHeight,
                                Graphics.TOP | Graphics.HCENTER);
                }
                // The veil covers the text block plus 10 px on each side and 5 px above and below,
                // sized by captionHeight from event 4.
                GameUtil.fillRectArgb(g,
                        captionX - 10,
                        captionY - 5,
                        captionWidth + 20,
                        captionHeight + 10, veilAlpha << 24);
                break;
            }

            case 27: {
                GameUtil.fillScreen(g, 0);
                // Each line is drawn in full and then masked from revealedWidths[line] to
                // lineWidths[line]. For example, a 100 px line with 40 revealed gets a 60 px black
                // block at captionX + 40. The colour is set again each pass because the mask
                // leaves it black.
                for (short line = 0; line < captionLines.length; line++) {
                    g.setColor(captionColors[0], captionColors[1], captionColors[2]);
                    GameUtil.drawText(g,
                            captionLines[line], captionX, captionY + line * GameCanvas.fontHeight, 0);
                    // 用黑块遮住尚未显示出来的部分
                    g.setColor(0);
                    short revealed = revealedWidths[line];
                    g.fillRect(captionX + revealed, captionY + line * GameCanvas.fontHeight,
                            lineWidths[line] - revealed, GameCanvas.fontHeight);
                }

                g.setColor(captionColors[0], captionColors[1], captionColors[2]);
                // A confirm label sits at the bottom-left.
                GameUtil.drawText(g, "确定", 0, GameCanvas.screenHeight, Graphics.BOTTOM | Graphics.LEFT);
                break;
            }

            case 36: {
                // Lines scroll up from rollY; black strips one line high at the top and bottom
                // hide lines entering and leaving.
                if (descLines != null) {
                    GameUtil.fillScreen(g, 0);
                    g.setColor(0x99e0);
                    int lineCount = descLines.length;
                    for (int i = 0; i < lineCount; i++)
                        GameUtil.drawText(g, descLines[i], (GameCanvas.charWidth << 1),
                                (i * GameCanvas.fontHeight) + rollY, Graphics.TOP | Graphics.LEFT);

                    g.setColor(0);
                    g.fillRect(0, 0, GameCanvas.screenWidth, GameCanvas.fontHeight);
                    g.fillRect(0, GameCanvas.screenHeight - GameCanvas.fontHeight, GameCanvas.screenWidth, GameCanvas.fontHeight);
                }
                break;
            }

            case 37: {
                if (banner != null) {
                    GameUtil.fillScreen(g, 0);
                    g.setColor(0);
                    g.fillRect(0, 0, GameCanvas.screenWidth, banner.getHeight() + GameCanvas.fontHeight);
                    // Glows are drawn over the picture, then the caption below it and a bottom
                    // strip with the confirm label at the right.
                    GameUtil.drawImage(g, banner, bannerX, bannerY, Graphics.TOP | Graphics.LEFT);
                    int dustCount = dustList.size();
                    for (int i = 0; i < dustCount; i++) {
                        Glow glow;
                        (glow = (Glow) dustList.elementAt(i)).draw(g);
                    }

                    // The caption's lines sit under the picture, with the margin of the rolling text.
                    g.setColor(0x99e0);
                    for (int i = 0; i < descLines.length; i++)
                        GameUtil.drawText(g, descLines[i], (GameCanvas.charWidth << 1),
                                bannerY + banner.getHeight() + i * GameCanvas.fontHeight, Graphics.TOP | Graphics.LEFT);

                    g.setColor(0);
                    g.fillRect(0, GameCanvas.screenHeight - GameCanvas.fontHeight, GameCanvas.screenWidth, GameCanvas.fontHeight);
                    g.setColor(0, 153, 224);
                    GameUtil.drawText(g,
                            TextStrings.confirmButtons[1], GameCanvas.screenWidth - 2, GameCanvas.screenHeight - 2,
                            Graphics.BOTTOM | Graphics.RIGHT);
                }
                break;
            }

            default: {
                // Nothing of the world is drawn until tileMap exists; the overlay switch below
                // still runs.
                if (tileMap != null) {
                    tileMap.render(g);

                    if (mapAreas != null && mapAreas.size() > 0) {
                        int actorCount = mapAreas.size();
                        for (int i = 0; i < actorCount; i++) {
                            Character actor;
                            // An actor gets its overlay only when its dialog has more than
                            // firstStepIndex entries, which means at least 4 with the default of 3.
                            // Element 2 must be a decimal marker mode, because a non-number
                            // throws NumberFormatException out of paint.
                            if ((actor = (Character) mapAreas.elementAt(i)).active
                                    && actor.dialog != null
                                    && actor.dialog.size() > firstStepIndex) {
                                drawMarker(g, actor, Integer.parseInt((String) actor.dialog.elementAt(2)));
                                GameUtil.drawDebugRect(g, 0xff0000, actor.area, TileMap.viewX, TileMap.viewY);
                            }
                        }
                    }
                    // Objects are drawn in sortedObjects order; roles and monsters holding a long
                    // enough record also get the marker named by element 2.
                    if (sortedObjects != null && sortedObjects.length > 0) {
                        int spriteCount = sortedObjects.length;
                        for (int k = 0; k < spriteCount; k++) {
                            if (sortedObjects[k].active) {
                                sortedObjects[k].draw(g);
                                if ((sortedObjects[k].type == 1 || sortedObjects[k].type == 2)
                                        && sortedObjects[k].dialog != null
                                        && sortedObjects[k].dialog.size() > firstStepIndex) {
                                    int markerMode = Integer.parseInt((String) sortedObjects[k].dialog.elementAt(2));
                                    drawMarker(g, sortedObjects[k], markerMode);
                                }
                            }
                        }
                    }
                    FloatingEffect.render(g);
                    // Screen 29 draws its scene animation frame in world coordinates over the
                    // objects.
                    if (screenId == 29)
                        GameUtil.drawAnimFrame(g, sceneAnim,
                                sceneAnimX - TileMap.viewX, sceneAnimY - TileMap.viewY,
                                sceneAnimSequence, sceneAnimFrame, false);
                    if (blocked)
                        blocked = false;
                    if (logLines != null && logLines.length > 0)
                        for (byte line = 0; line < logLines.length; line++)
                            GameUtil.drawOutlinedText(g, logLines[line], 2,
                                    GameCanvas.screenHeight - 40 - GameCanvas.fontHeight * (3 - line),
                                    0x37e1fb, 0x09040a, 0, GameCanvas.font);


                    // HUD 滑出/滑入
                    if (busy) {
                        // From hidden, the status bar takes 11 paints of 6 px to reach 0 and the
                        // toolbar 5; while busy they slide out the same way. The offsets move once
                        // per paint, not per update.
                        hudOffsetY = (hudOffsetY -= 6) <= -62 ? -62 : hudOffsetY;
                        toolbarOffsetY = (toolbarOffsetY += 6) >= 29 ? 29 : toolbarOffsetY;
                    } else {
                        if (hudOffsetY < 0)
                            hudOffsetY = (hudOffsetY += 6) > 0 ? 0 : hudOffsetY;
                        toolbarOffsetY = (toolbarOffsetY -= 6) <= 0 ? 0 : toolbarOffsetY;
                    }

                    // 状态栏背景（左上锚点）
                    GameUtil.drawImage(g, GameImages.statusBar, 0, 0 + hudOffsetY, Graphics.TOP | Graphics.LEFT);

                    // 血量、魔法、经验条
                    for (byte kind = 0; kind < 3; kind++) {
                        // Each bar is cut to value times width over maximum: hp 30 of 120 on an 80
                        // px bar fills 20 px. maxHp, maxEnergy and expNext must be non-zero.
                        short barW = (short) GameImages.statBars[kind].getWidth();
                        int barX;
                        int barY;
                        short fillW;
                        switch (kind) {
                            case 0:
                                barX = 79;
                                barY = 17;
                                fillW = (short) (hero.hp * barW / hero.maxHp);
                                break;
                            case 1:
                                barX = 78;
                                barY = 31;
                                fillW = (short) (hero.energy * barW / hero.maxEnergy);
                                break;
                            default:
                                barX = 76;
                                barY = 43;
                                fillW = (short) (hero.experience * barW / hero.expNext);
                                break;
                        }
                        GameUtil.drawClippedImage(g, GameImages.statBars[kind], barX, barY + hudOffsetY,
                                0, 0, fillW, GameImages.statBars[kind].getHeight());
                    }

                    // Screens 33 and 34 show button frames 0 and 1 in the bottom-left and
                    // bottom-right 19 px corners, where pressAt ignores touches.
                    if (screenId == 33 || screenId == 34) {
                        GameUtil.drawTiledImage(g, GameImages.buttonImage, 0,
                                GameCanvas.screenHeight - 19, 19, 19, 0);
                        GameUtil.drawTiledImage(g, GameImages.buttonImage,
                                GameCanvas.screenWidth - 19, GameCanvas.screenHeight - 19, 19, 19, 1);
                    }
                    // The toolbar is two big frames and four small ones wide, centred, so px is
                    // half of the width left over.
                    short px = (short) (GameCanvas.screenWidth - (GameImages.bigSkillFrame.getWidth() << 1) - (GameImages.smallSkillFrame.getWidth() << 2) >> 1);
                    short py = (short) (GameCanvas.screenHeight - GameImages.bigSkillFrame.getHeight() + toolbarOffsetY);

                    // 快捷栏六个槽位
                    if (hotkeyRects == null) {
                        // hotkeyRects is recreated if something nulled it, before the slots write
                        // into it.
                        hotkeyRects = new int[6][4];
                    }
                    byte count = (byte) hotkeys.length;
                    for (byte slot = 0; slot < count; slot++) {
                        // Rows of slots whose hotkey is 0 are not written here and keep whatever
                        // they last held.
                        if (hotkeys[slot] > 0) {
                            short slotX = 0;
                            short slotY = 0;
                            switch (slot) {
                                case 0:
                                    // The end slots are 20 px squares inset 5 px; the middle slots
                                    // are 16 px squares starting 30 px in and 20 px apart.
                                    slotX = (short) (px + 5);
                                    slotY = (short) (py + 5);
                                    hotkeyRects[0][0] = slotX;
                                    hotkeyRects[0][1] = slotY;
                                    hotkeyRects[0][2] = 20;
                                    hotkeyRects[0][3] = 20;
                                    break;

                                case 1:
                                    slotX = (short) (px + 28 + 2);
                                    slotY = (short) (py + 9);
                                    hotkeyRects[1][0] = slotX;
                                    hotkeyRects[1][1] = slotY;
                                    hotkeyRects[1][2] = 16;
                                    hotkeyRects[1][3] = 16;
                                    break;

                                case 2:
                                    slotX = (short) (px + 28 + 20 + 2);
                                    slotY = (short) (py + 9);
                                    hotkeyRects[2][0] = slotX;
                                    hotkeyRects[2][1] = slotY;
                                    hotkeyRects[2][2] = 16;
                                    hotkeyRects[2][3] = 16;
                                    break;

                                case 3:
                                    slotX = (short) (px + 28 + 20 + 20 + 2);
                                    slotY = (short) (py + 9);
                                    hotkeyRects[3][0] = slotX;
                                    hotkeyRects[3][1] = slotY;
                                    hotkeyRects[3][2] = 16;
                                    hotkeyRects[3][3] = 16;
                                    break;

                                case 4:
                                    slotX = (short) (px + 28 + 20 + 20 + 20 + 2);
                                    slotY = (short) (py + 9);
                                    hotkeyRects[4][0] = slotX;
                                    hotkeyRects[4][1] = slotY;
                                    hotkeyRects[4][2] = 16;
                                    hotkeyRects[4][3] = 16;
                                    break;

                                case 5:
                                    slotX = (short) (px + 28 + 20 + 20 + 20 + 20 + 3);
                                    slotY = (short) (py + 5);
                                    hotkeyRects[5][0] = slotX;
                                    hotkeyRects[5][1] = slotY;
                                    hotkeyRects[5][2] = 20;
                                    hotkeyRects[5][3] = 20;
                                    break;

                                default:
                                    break;
                            }
                            // The middle slots pick a skillIcon frame from the hotkey value: 3→2,
                            // 4→3, 5→4, 6→5, and anything else uses frame 2. The two end slots use
                            // bigSkillIcons frame hotkey - 1, so they need a value of at least 1, and
                            // the check above makes sure of that.
                            if (slot != 0 && slot != count - 1) {
                                int iconFrame = 2;
                                switch (hotkeys[slot]) {
                                    case 3:
                                        iconFrame = 2;
                                        break;
                                    case 4:
                                        iconFrame = 3;
                                        break;
                                    case 5:
                                        iconFrame = 4;
                                        break;
                                    case 6:
                                        iconFrame = 5;
                                        break;
                                    default:
                                        break;
                                }
                                GameUtil.drawTiledImage(g, GameImages.skillIcon, slotX, slotY,
                                        16, 16, iconFrame);
                            } else {
                                GameUtil.drawTiledImage(g, GameImages.bigSkillIcons, slotX, slotY, 20, 20, hotkeys[slot] - 1);
                            }
                        }
                    }

                    // The frame is drawn after the icons, so it overlaps their edges. The right
                    // cap reuses frameLeft mirrored. It is placed after the four tiles,
                    // which matches the width used for px.
                    GameUtil.drawImage(g, GameImages.bigSkillFrame, px, py, 0);
                    GameUtil.drawImage(g, GameImages.smallSkillFrame,
                            px + GameImages.bigSkillFrame.getWidth(), py + 6, 0);
                    GameUtil.drawImage(g, GameImages.smallSkillFrame,
                            px + GameImages.bigSkillFrame.getWidth() + GameImages.smallSkillFrame.getWidth(),
                            py + 6, 0);
                    GameUtil.drawImage(g, GameImages.smallSkillFrame,
                            px + GameImages.bigSkillFrame.getWidth() + (GameImages.smallSkillFrame.getWidth() << 1),
                            py + 6, 0);
                    GameUtil.drawImage(g, GameImages.smallSkillFrame,
                            px + GameImages.bigSkillFrame.getWidth() + GameImages.smallSkillFrame.getWidth() * 3,
                            py + 6, 0);
                    GameUtil.drawImageRegion(g, GameImages.bigSkillFrame,
                            0, 0, GameImages.bigSkillFrame.getWidth(), GameImages.bigSkillFrame.getHeight(),
                            Sprite.TRANS_MIRROR,
                            px + GameImages.bigSkillFrame.getWidth() + (GameImages.smallSkillFrame.getWidth() << 2), py,
                            0);
                    // Under the slots, frames 1, 3, 7 and 9 of whiteNumbers mark the middle slots,
                    // whose pressAt keys are 1, 3, 7 and 9; the end slots use frames 14 and 15.
                    GameUtil.drawTiledImage(g, GameImages.whiteNumbers,
                            px + 28 - 7, py + 28 - 8, 7, 8, 14);
                    GameUtil.drawTiledImage(g, GameImages.whiteNumbers,
                            px + 28 + 20 - 7, py + 28 - 8, 7, 8, 1);
                    GameUtil.drawTiledImage(g, GameImages.whiteNumbers,
                            px + 28 + 40 - 7, py + 28 - 8, 7, 8, 3);
                    GameUtil.drawTiledImage(g, GameImages.whiteNumbers,
                            px + 28 + 60 - 7, py + 28 - 8, 7, 8, 7);
                    GameUtil.drawTiledImage(g, GameImages.whiteNumbers,
                            px + 28 + 80 - 7, py + 28 - 8, 7, 8, 9);
                    GameUtil.drawTiledImage(g, GameImages.whiteNumbers,
                            px + 56 + 80 - 10, py + 28 - 8, 7, 8, 15);

                    // 四角边框
                    if (dreamFrame) {
                        // One corner image fills all four corners, mirrored or turned for each.
                        GameUtil.drawImageRegion(g, GameImages.bjImages[1],
                                0, 0,
                                GameImages.bjImages[1].getWidth(), GameImages.bjImages[1].getHeight(),
                                0, 0, 0, 0);
                        GameUtil.drawImageRegion(g, GameImages.bjImages[1],
                                0, 0,
                                GameImages.bjImages[1].getWidth(), GameImages.bjImages[1].getHeight(),
                                Sprite.TRANS_MIRROR, GameCanvas.screenWidth - GameImages.bjImages[1].getWidth(), 0, 0);
                        GameUtil.drawImageRegion(g, GameImages.bjImages[1],
                                0, 0,
                                GameImages.bjImages[1].getWidth(), GameImages.bjImages[1].getHeight(),
                                Sprite.TRANS_MIRROR_ROT180, 0, GameCanvas.screenHeight - GameImages.bjImages[1].getHeight(), 0);
                        GameUtil.drawImageRegion(g, GameImages.bjImages[1],
                                0, 0,
                                GameImages.bjImages[1].getWidth(), GameImages.bjImages[1].getHeight(),
                                Sprite.TRANS_ROT180, GameCanvas.screenWidth - GameImages.bjImages[1].getWidth(),
                                GameCanvas.screenHeight - GameImages.bjImages[1].getHeight(), 0);
                    }

                    FloatingEffect.renderPending(g);

                    if (hero != null)
                        hero.drawUltimate(g);

                    // 首领血条
                    // The boss bar is hidden with the HUD. Only the first living sprite whose kind
                    // is in this list gets a bar, so a boss's death ends it. The fill spans up to
                    // 146 px inside a 150 px frame. For example, hp 50 of 200 fills 36 px.
                    if (mapMonsters != null && mapMonsters.length > 0 && !busy) {
                        short barX = (short) (GameCanvas.screenWidth - 150 >> 1);
                        short barY = (short) (GameCanvas.screenHeight - 30 - 10 - 11);
                        int spriteCount = mapMonsters.length;
                        for (int idx = 0; idx < spriteCount; idx++)
                            if (mapMonsters[idx] != null && mapMonsters[idx].active
                                    && (mapMonsters[idx].kind == 114
                                    || mapMonsters[idx].kind == 118
                                    || mapMonsters[idx].kind == 119
                                    || mapMonsters[idx].kind == 120)) {
                                g.setColor(0x202020);
                                g.fillRect(barX, barY, 150, 11);
                                g.setColor(0x041624);
                                g.fillRect(barX, barY, 150, 11);
                                g.setColor(0x808080);
                                g.fillRect(barX + 1, barY + 1, 148, 9);
                                g.setColor(0x8f0f0b);
                                g.fillRect(barX + 2, barY + 2, (short) (mapMonsters[idx].hp * 146 / mapMonsters[idx].maxHp), 7);
                                break;
                            }
                    }

                    // 滚动公告
                    // This needs floatingTexts and floatingPositions to be parallel, with one int[]
                    // {x, y} per text. Positions are changed here, so each text moves 6 px left on
                    // every paint while its right edge is at or right of -10.
                    if (tickerActive
                            && (floatingPositions != null && floatingPositions.size() > 0)
                            && (floatingTexts != null && floatingTexts.size() > 0)) {
                        GameUtil.fillRectArgb(g, 0, tickerY,
                                GameCanvas.screenWidth, GameCanvas.fontHeight + 10, 0x96000000);
                        int textCount = floatingTexts.size();
                        g.setColor(0xffffff);
                        for (int i = 0; i < textCount; i++) {
                            String text = (String) floatingTexts.elementAt(i);
                            int[] pos;
                            if ((pos = (int[]) floatingPositions.elementAt(i))[0] + GameCanvas.font.stringWidth(text) >= -10) {
                                pos[0] -= 6;
                                GameUtil.drawColoredText(g, text, pos[0], pos[1], Graphics.TOP | Graphics.LEFT, false);
                            }
                        }

                        // 全部文字移出屏幕后结束公告
                        boolean allGone = true;
                        if (floatingPositions != null && floatingPositions.size() > 0) {
                            int positionCount = floatingPositions.size();
                            for (int i = 0; i < positionCount; i++) {
                                String text = (String) floatingTexts.elementAt(i);
                                int[] pos = (int[]) floatingPositions.elementAt(i);
                                if (pos[0] > 0 - GameCanvas.font.stringWidth(text)) {
                                    allGone = false;
                                    break;
                                }
                            }
                        }
                        if (allGone)
                            clearMessages();
                    }

                    // 调试信息
                    if (GameCanvas.debugMode) {
                        g.setColor(0xffff);
                        if (hero != null) {
                            GameUtil.drawText(g, "px = " + hero.x, 0, 70, 0);
                            GameUtil.drawText(g, "py = " + hero.y, 0, 70 + GameCanvas.fontHeight, 0);
                        }
                        GameUtil.drawText(g, "mapId = " + TileMap.mapId, 0, 70 + (GameCanvas.fontHeight << 1), 0);
                        g.setColor(0xffff00);
                        g.drawLine(0, GameCanvas.pointerWorldY - TileMap.viewY, GameCanvas.screenWidth, GameCanvas.pointerWorldY - TileMap.viewY);
                        g.drawLine(GameCanvas.pointerWorldX - TileMap.viewX, 0, GameCanvas.pointerWorldX - TileMap.viewX, GameCanvas.screenHeight);
                        g.setColor(0xff0000);
                        String xLabel = "x = " + GameCanvas.pointerWorldX;
                        String yLabel = "y = " + GameCanvas.pointerWorldY;
                        if (GameCanvas.pointerWorldY - TileMap.viewY > GameCanvas.screenHeight / 2) {
                            if (GameCanvas.pointerWorldX - TileMap.viewX > GameCanvas.screenWidth / 2) {
                                GameUtil.drawText(g,
                                        xLabel,
                                        GameCanvas.pointerWorldX - TileMap.viewX - 2 - GameCanvas.font.stringWidth(xLabel),
                                        GameCanvas.pointerWorldY - TileMap.viewY - 2 - (GameCanvas.fontHeight << 1),
                                        0);
                                GameUtil.drawText(g,
                                        yLabel,
                                        GameCanvas.pointerWorldX - TileMap.viewX - 2 - GameCanvas.font.stringWidth(yLabel),
                                        GameCanvas.pointerWorldY - TileMap.viewY - 2 - (GameCanvas.fontHeight << 1) + GameCanvas.fontHeight,
                                        0);
                            } else {
                                GameUtil.drawText(g,
                                        xLabel,
                                        GameCanvas.pointerWorldX - TileMap.viewX + 2,
                                        GameCanvas.pointerWorldY - TileMap.viewY + 2 - (GameCanvas.fontHeight << 1),
                                        0);
                                GameUtil.drawText(g,
                                        yLabel,
                                        GameCanvas.pointerWorldX - TileMap.viewX + 2,
                                        GameCanvas.pointerWorldY - TileMap.viewY + 2 - (GameCanvas.fontHeight << 1) + GameCanvas.fontHeight,
                                        0);
                            }
                        } else if (GameCanvas.pointerWorldX - TileMap.viewX > GameCanvas.screenWidth / 2) {
                            GameUtil.drawText(g,
                                    xLabel,
                                    GameCanvas.pointerWorldX - TileMap.viewX - 2 - GameCanvas.font.stringWidth(xLabel),
                                    GameCanvas.pointerWorldY - TileMap.viewY + 2,
                                    0);
                            GameUtil.drawText(g,
                                    yLabel,
                                    GameCanvas.pointerWorldX - TileMap.viewX - 2 - GameCanvas.font.stringWidth(yLabel),
                                    GameCanvas.pointerWorldY - TileMap.viewY + 2 + GameCanvas.fontHeight,
                                    0);
                        } else {
                            GameUtil.drawText(g,
                                    xLabel,
                                    GameCanvas.pointerWorldX - TileMap.viewX + 2,
                                    GameCanvas.pointerWorldY - TileMap.viewY + 2,
                                    0);
                            GameUtil.drawText(g,
                                    yLabel,
                                    GameCanvas.pointerWorldX - TileMap.viewX + 2,
                                    GameCanvas.pointerWorldY - TileMap.viewY + 2 + GameCanvas.fontHeight,
                                    0);
                        }
                    }
                    // The fade draws over the whole world view while screen 24 runs.
                    if (screenId == 24) {
                        ScreenFade.draw(g);
                    }
                }
                // Overlay screens draw on top of the world: settings, paged text, a wait message,
                // speech, the event menu, the ring menu, the shop and combining.
                switch (screenId) {
                    case 11:
                        MainMenuScreen.drawSettings(g);
                        break;

                    case 12:
                        MainMenuScreen.drawPagedText(g);
                        break;

                    case 23: {
                        g.setColor(0xffff00);
                        // The text is centred horizontally, with its top at mid-screen.
                        g.drawString("\u8bf7\u7a0d\u7b49...", GameCanvas.screenWidth >> 1, GameCanvas.screenHeight >> 1, Graphics.TOP | Graphics.HCENTER);
                        break;
                    }

                    case 25:
                        drawTextPanel(g);
                        break;

                    case 32:
                        drawMenu(g);
                        break;

                    case 33:
                        drawGameMenu(g);
                        break;

                    case 34:
                        drawShop(g);
                        break;

                    case 38: {
                        // The combine box is centred on screen; openCombine sets its size.
                        short frameX = (short) (GameCanvas.screenWidth - combineWidth >> 1);
                        short frameTop = (short) (GameCanvas.screenHeight - combineHeight >> 1);
                        drawCombine(g,
                                frameX,
                                frameTop,
                                combineWidth,
                                combineHeight);
                        break;
                    }

                    default:
                        break;
                }
                break;
            }
        }
        // Each of these returns early unless its own screen or flag is active, so they can be
        // called on every frame.
        drawChoiceDialog(g);
        drawTaskDialog(g);
        drawNotice(g);
    }


    /**
     * Draws the combine screen: a tiled frame with triple lines at top and bottom and rotated
     * corner pieces, the ingredient picture with its filled slots, the material list with counts
     * and the selected material's description, the arrows, a title once a slot is filled, and in
     * stages 1 and 2 the option popup or the result box.
     */
    private void drawCombine(Graphics graphics, short initX, short initY, short width, short height) {
        drawTiledBox(graphics, GameImages.talkBase, initX, initY, width, height);
        graphics.setColor(0);
        graphics.drawLine(initX + 10, initY, (initX + width) - 10, initY);
        graphics.setColor(0x27872c);
        graphics.drawLine(initX + 10, initY + 1, (initX + width) - 10, initY + 1);
        graphics.setColor(0);
        graphics.drawLine(initX + 10, initY + 2, (initX + width) - 10, initY + 2);
        graphics.setColor(0);
        graphics.drawLine(initX + 10, (initY + height) - 3, (initX + width) - 10, (initY + height) - 3);
        graphics.setColor(0x27872c);
        graphics.drawLine(initX + 10, (initY + height) - 2, (initX + width) - 10, (initY + height) - 2);
        graphics.setColor(0);
        graphics.drawLine(initX + 10, (initY + height) - 1, (initX + width) - 10, (initY + height) - 1);
        GameUtil.drawImageRegion(graphics, GameImages.shopButtonCorner, 0, 0, GameImages.shopButtonCorner.getWidth(), GameImages.shopButtonCorner.getHeight(), Sprite.TRANS_ROT90, initX, initY - 2, 0);
        GameUtil.drawImageRegion(graphics, GameImages.shopButtonCorner, 0, 0, GameImages.shopButtonCorner.getWidth(), GameImages.shopButtonCorner.getHeight(), Sprite.TRANS_ROT180, (initX + width) - GameImages.shopButtonCorner.getWidth(), initY - 2, 0);
        GameUtil.drawImage(graphics, GameImages.shopButtonCorner, initX, ((initY + height) - 10), 0);
        GameUtil.drawImageRegion(graphics, GameImages.shopButtonCorner, 0, 0, GameImages.shopButtonCorner.getWidth(), GameImages.shopButtonCorner.getHeight(), Sprite.TRANS_ROT270, (initX + width) - GameImages.shopButtonCorner.getWidth(), ((initY + height) - 10), 0);
        short x = (short) (initX + 5);
        // Centres the header image vertically within combineHeight pixels of the top.
        short y = (short) (initY + ((combineHeight - GameImages.fumoImage.getHeight()) >> 1));
        GameUtil.drawImage(graphics, GameImages.fumoImage, x, y, 0);
        
        // Filled slots draw their item icon in a diamond around the picture: slot 0 top, 1 left, 2
        // right and 3 bottom, 45 px apart.
        int count = embeddedIds.length;
        for (int i = 0; i < count; i++) {
            if (embeddedIds[i] != -1) {
                Item found = ItemDatabase.findItem(embeddedIds[i]);
                switch (i) {
                    case 0:
                        GameUtil.drawTiledImage(graphics, ItemCategory.loadImage(found.kind), x + 47 + 5, y + 7, 19, 16, found.iconIndex);
                        break;
                    case 1:
                        GameUtil.drawTiledImage(graphics, ItemCategory.loadImage(found.kind), x + 5, y + 45 + 7, 19, 16, found.iconIndex);
                        break;
                    case 2:
                        GameUtil.drawTiledImage(graphics, ItemCategory.loadImage(found.kind), x + 90 + 5, y + 45 + 7, 19, 16, found.iconIndex);
                        break;
                    case 3:
                        GameUtil.drawTiledImage(graphics, ItemCategory.loadImage(found.kind), x + 47 + 5, y + 90 + 7, 19, 16, found.iconIndex);
                        break;
                }
            }
        }
        
        x = (short) ((initX + 5) + GameImages.fumoImage.getWidth() + 5);
        y = (short) (initY + 10);
        // Material rows are 27 px apart, starting with the material at materialScroll.
        for (byte i = 0; i < materialRows; i++) {
            int state = 0;
            
            if (materialCursor == i) {
                state = 1;
            }
            
            int index = materialScroll + i;
            
            // draw the material stuff
            if (materials != null && materials.size() > 0 && index < materials.size()) {
                
                Item material = (Item) materials.elementAt(index);
                Item found = ItemDatabase.findItem(material.id);
                
                GameUtil.drawTiledImage(graphics, ItemCategory.loadImage(found.kind), x + 2, y + ((i * 27) + 2), 19, 16, found.iconIndex);
                
                graphics.setColor(0xffffff);
                
                // The count shown is the hero's total of that item id.
                GameUtil.drawOutlinedText(graphics, " x " + hero.countItem(material.id),
                        x + 24, y + (i * 27) + ((23 - GameCanvas.fontHeight) >> 1),
                        0xb2e05e, 0x012f3e, 0, GameCanvas.font);
                
                // Only the selected row's name and description are shown, in a box below the last
                // visible row that is combineHeight - 105 px high.
                if (materialCursor == i) {
                    short descHeight = (short) ((combineHeight - 105));
                    short descWidth = (short) (GameCanvas.screenWidth - x - 5);
                    drawScrollingText(graphics, "^" + found.name + "/：" + ItemDatabase.findIntro(material.id),
                            x - 5, y + ((materialRows * 27) + 4), descWidth, descHeight);
                }
            }
            
            GameUtil.drawTiledImage(graphics, GameImages.selectFrame, x, y + (i * 27), 24, 23, state);
        }
        
        // The arrows bob only in stage 0.
        byte arrowOffset = (byte) ((GameCanvas.tickCounter / 3) % 2);
        if (combineStage != 0) {
            arrowOffset = 0;
        }
        GameUtil.drawImageRegion(graphics, GameImages.arrowImage, 0, 0, GameImages.arrowImage.getWidth(), GameImages.arrowImage.getHeight(), Sprite.TRANS_ROT180, ((initX + width) - 2) - GameImages.arrowImage.getWidth(), y - arrowOffset, 0);
        GameUtil.drawImage(graphics, GameImages.arrowImage, ((initX + width) - 2) - GameImages.arrowImage.getWidth(), (((y + (materialRows * 27)) - GameImages.arrowImage.getHeight()) - 5) + arrowOffset, 0);
        // The title appears as soon as one slot holds an item.
        if (countEmbedded() > 0) {
            GameUtil.drawOutlinedText(graphics, combineTitle, initX + 10, ((initY + height) - 7) - GameCanvas.fontHeight, 0xffffff, 0, 0, GameCanvas.font);
        }
        
        if (combineStage == 1) {
            // The popup opens beside the cursor row, right of the material frames.
            x = (short) (x + 26);
            y = (short) (y + (materialCursor * 27));
            
            short popupWidth = (short) (GameCanvas.font.stringWidth(combineOptions[0]) + 20);
            short popupHeight = (short) ((GameCanvas.fontHeight * combineOptions.length) + 10);
            
            drawFramedBox(graphics, GameImages.talkBase, x, y, popupWidth, popupHeight);
            
            int optionCount = combineOptions.length;
            for (int i = 0; i < optionCount; i++) {
                if (combineCursor == i) {
                    graphics.setColor(0xff0000);
                } else {
                    graphics.setColor(0xffffff);
                }
                GameUtil.drawText(graphics, combineOptions[i], x + 10, y + 5 + (i * GameCanvas.fontHeight), 0);
            }
        }
        
        if (combineStage == 2) {
            short boxWidth = (short) GameCanvas.screenWidth;
            
            // combineSucceeded chooses between the two combine result messages, shown wrapped and
            // centred across the full screen width.
            String[] lines = GameUtil.wrapText(combineSucceeded ? TextStrings.combineResults[0] : TextStrings.combineResults[1],
                    GameCanvas.font, boxWidth - 20, true);
            short boxHeight = (short) ((GameCanvas.fontHeight * lines.length) + 10);
            short startY = (short) ((GameCanvas.screenHeight - boxHeight) >> 1);
            
            drawFramedBox(graphics, GameImages.talkBase, 0, startY, boxWidth, boxHeight);
            
            // add arrow
            GameUtil.drawImage(graphics, GameImages.arrowImage, (0 + boxWidth) - GameImages.arrowImage.getWidth(),
                    ((startY + boxHeight) - GameImages.arrowImage.getHeight()) + ((GameCanvas.tickCounter / 3) % 2), 0);
            
            // add text to the pane
            int lineCount = lines.length;
            graphics.setColor(0xffffff);
            for (int i = 0; i < lineCount; i++) {
                GameUtil.drawText(graphics, lines[i], +0 + (boxWidth >> 1), startY + 5 + (i * GameCanvas.fontHeight), Graphics.TOP | Graphics.HCENTER);
            }
        }
        
    }
    
    // draws the detail menu
    private void drawShop(Graphics graphics) {
        
        // The shop panel uses shopButtonCorner as its bottom caps.
        drawFramedPanel(graphics, GameImages.talkTopCorner, GameImages.shopButtonCorner, GameImages.talkTopBorder, GameImages.talkBase, shopX, shopY, shopWidth, shopHeight);
        
        short x = shopX;
        short y = shopY;
        
        // draw the coins
        GameUtil.drawImage(graphics, GameImages.shopMoneyIcon, x + 8, y + 12, 0);
        // Gold is drawn with the shop digit image in 6x7 cells, centred vertically on the money
        // icon.
        GameUtil.drawNumber(graphics, GameImages.shopNumbers, hero.gold, x + 8 + GameImages.shopMoneyIcon.getWidth() + 5, y + 12 + ((GameImages.shopMoneyIcon.getHeight() - 7) >> 1), 6, 7);
        
        // draw the tab buttons
        x = (short) (x + 8);
        y = (short) ((y + 12 + GameImages.shopMoneyIcon.getHeight()) + 4);
        
        // buy button
        GameUtil.drawImage(graphics, GameImages.shopButtonBase, x, y, 0);
        short cellX = (short) (x + ((GameImages.shopButtonBase.getWidth() - 15) >> 1));
        short cellY = (short) (y + ((GameImages.shopButtonBase.getHeight() - 15) >> 1));
        
        // The active tab shows its 17 px shopWord2 frame 1 px up and left; the other tab shows the
        // plain 15 px shopWord1 frame.
        if (shopTab == 0) { // the buy tab
            GameUtil.drawTiledImage(graphics, GameImages.shopWord2, cellX - 1, cellY - 1, 17, 17, 0);
        } else {
            GameUtil.drawTiledImage(graphics, GameImages.shopWord1, cellX, cellY, 15, 15, 0);
        }
        
        // sell button
        cellX = (short) ((shopX + shopWidth - 8) - GameImages.shopButtonBase.getWidth());
        
        GameUtil.drawImage(graphics, GameImages.shopButtonBase, cellX, y, 0);
        // coordinates to draw the frame
        cellX = (short) (cellX + ((GameImages.shopButtonBase.getWidth() - 15) >> 1));
        cellY = (short) (y + ((GameImages.shopButtonBase.getHeight() - 15) >> 1));
        
        if (shopTab == 1) { // the sell tab
            GameUtil.drawTiledImage(graphics, GameImages.shopWord2, cellX - 1, cellY - 1, 17, 17, 1);
        } else {
            GameUtil.drawTiledImage(graphics, GameImages.shopWord1, cellX, cellY, 15, 15, 1);
        }
        
        // draw the selectable items
        x = (short) (shopX + 8);
        
        y = (short) ((y + GameImages.shopButtonBase.getHeight()) + 4 + 3);
        // Three rows are visible, one slot height plus 5 px apart, starting at shopScroll in
        // the current tab's list.
        for (byte i = 0; i < 3; i++) {
            cellX = x;
            cellY = (short) (y + (i * (GameImages.selectFrame.getHeight() + 5)));
            // draw the slot background
            GameUtil.drawTiledImage(graphics, GameImages.selectFrame, cellX, cellY, 24, 23, 0);
            
            // draw the item if needed
            if (shopLists != null && shopLists[shopTab] != null) {
                if (shopLists[shopTab].size() > 0) {
                    if (shopScroll + i < shopLists[shopTab].size()) {
                        Item material = (Item) shopLists[shopTab].elementAt(shopScroll + i);
                        Item found = ItemDatabase.findItem(material.id);
                        GameUtil.drawTiledImage(graphics, ItemCategory.loadImage(found.kind), cellX + 2, cellY + 2, 19, 16, found.iconIndex);
                    }
                }
            }
            
            // draw the highlight
            if (shopCursor == i) {
                GameUtil.drawTiledImage(graphics, GameImages.selectFrame, cellX, cellY, 24, 23, 1);
            }
            
            // draw the item name if needed
            cellX = (short) (cellX + 5 + 19 + 5);
            if (shopLists != null && shopLists[shopTab] != null) {
                if (shopLists[shopTab].size() > 0) {
                    if (shopScroll + i < shopLists[shopTab].size()) {
                        Item material = (Item) shopLists[shopTab].elementAt(shopScroll + i);
                        Item found = ItemDatabase.findItem(material.id);
                        
                        GameUtil.drawShadowedText(graphics, found.name, cellX, cellY + ((23 - GameCanvas.fontHeight) >> 1), found.red, found.green, found.blue,
                                0, 0, 0, 0, GameCanvas.font);
                        
                        // Buying shows the database price, selling its value.
                        int price = 0;
                        if (shopTab == 0) {
                            price = found.price;
                        } else {
                            price = found.value;
                        }
                        
                        GameUtil.drawShadowedText(graphics, price + "",
                                (shopX + shopWidth - 10) - GameCanvas.font.stringWidth(price + ""),
                                cellY + ((23 - GameCanvas.fontHeight) >> 1), found.red, found.green, found.blue, 0, 0, 0, 0, GameCanvas.font);

                    } else {
                        GameUtil.drawShadowedText(graphics, TextStrings.tradeLabels[0], cellX, cellY + ((23 - GameCanvas.fontHeight) >> 1),
                                0xff, 0xff, 0xff, 0, 0, 0, 0, GameCanvas.font);
                    }
                } else {
                    GameUtil.drawShadowedText(graphics, TextStrings.tradeLabels[0], cellX, cellY + ((23 - GameCanvas.fontHeight) >> 1),
                            0xff, 0xff, 0xff, 0, 0, 0, 0, GameCanvas.font);
                }
            } else {
                GameUtil.drawShadowedText(graphics, TextStrings.tradeLabels[0], cellX, cellY + ((23 - GameCanvas.fontHeight) >> 1),
                        0xff, 0xff, 0xff, 0, 0, 0, 0, GameCanvas.font);
            }
        }
        
        graphics.setColor(0x00fb9c);
        // The description box sits under the three rows and shows the item under the cursor,
        // scrolling when it is long.
        graphics.drawRect(x, y + (3 * (GameImages.selectFrame.getHeight() + 5)), shopWidth - 16, (GameCanvas.fontHeight * 3) + 4);
        if (shopLists != null && shopLists[shopTab] != null) {
            if (shopLists[shopTab].size() > 0) {
                int index = shopCursor + shopScroll;
                if (index < shopLists[shopTab].size()) {
                    drawScrollingText(graphics, ItemDatabase.findIntro(((Item) shopLists[shopTab].elementAt(index)).id),
                            x, y + (3 * (GameImages.selectFrame.getHeight() + 5)), shopWidth - 16, (GameCanvas.fontHeight * 3) + 4);
                }
            }
        }
        // tradeDialog 0 shows no overlay, 3 shows tradeNotice on a one-line bar centred in the panel,
        // and any other value shows the quantity dialog below.
        if (tradeDialog == 3) {
            // draw the message centered
            drawFramedBox(graphics, GameImages.talkBase, shopX, shopY + ((shopHeight - (6 + GameCanvas.fontHeight)) >> 1), shopWidth, 6 + GameCanvas.fontHeight);
            graphics.setColor(0xffffff);
            GameUtil.drawText(graphics, tradeNotice, shopX + (shopWidth >> 1), (shopY + ((shopHeight - (6 + GameCanvas.fontHeight)) >> 1)) + 3, Graphics.HCENTER | Graphics.TOP);
        } else if (tradeDialog == 0) {
            return;
        } else {
            // The quantity dialog is 110 px wide and centred: a title, the count between two
            // bobbing arrows, and the total.
            short boxHeight = (short) ((GameCanvas.fontHeight * 3) + 10 + 5 + 5 + 5);
            short startX = (short) ((GameCanvas.screenWidth - 110) >> 1);
            short startY = (short) ((GameCanvas.screenHeight - boxHeight) >> 1);
            drawFramedBox(graphics, GameImages.talkBase, startX, startY, 110, boxHeight);
            
            startY += 10;
            // tradeDialog 1 shows tradeLabels[1] and 2 shows tradeLabels[2]; selectItem sets 1 for
            // an affordable purchase and 2 for a sale.
            if (tradeDialog == 1) {
                GameUtil.drawOutlinedText(graphics, TextStrings.tradeLabels[1], startX + ((110 - GameCanvas.font.stringWidth(TextStrings.tradeLabels[1])) >> 1), startY, 0xffff00, 0, 0, GameCanvas.font);
            } else if (tradeDialog == 2) {
                GameUtil.drawOutlinedText(graphics, TextStrings.tradeLabels[2], startX + ((110 - GameCanvas.font.stringWidth(TextStrings.tradeLabels[2])) >> 1), startY, 0xffff00, 0, 0, GameCanvas.font);
            }
            startY += GameCanvas.fontHeight + 5;
            GameUtil.drawOutlinedText(graphics, tradeCount + "", startX + 55, startY, 0xffffff, 0, Graphics.TOP | Graphics.HCENTER, GameCanvas.font);
            startY += (GameCanvas.fontHeight - GameImages.haArrow.getHeight()) >> 1;

            byte bounce = (byte) ((GameCanvas.tickCounter / 3) % 2);
            GameUtil.drawImage(graphics, GameImages.haArrow, startX + 55 - (GameCanvas.charWidth << 1) - bounce, startY, 0);
            GameUtil.drawImageRegion(graphics, GameImages.haArrow, 0, 0, GameImages.haArrow.getWidth(), GameImages.haArrow.getHeight(), Sprite.TRANS_MIRROR, startX + 55 + (GameCanvas.charWidth << 1) + bounce, startY, 0);
            
            startY += GameCanvas.fontHeight + 5;
            GameUtil.drawOutlinedText(graphics, TextStrings.tradeLabels[3] + tradeTotal, startX + 5, startY, 0xffff00, 0, 0, GameCanvas.font);
        }
        
    }
    
    /**
     * Restarts the shared text scroll after a 20-frame pause at the top.
     */
    private static void resetScroll() {
        scrollPause = 20;
        scrollY = 0;
    }
    
    // draws a scrolling text box
    private static void drawScrollingText(Graphics graphics, String content, int x, int y, int width, int height) {
        
        if (content == null || content.equals("")) {
            return;
        }
        
        // get the needed text pane lines
        String[] lines;
        // Text is wrapped 20 px narrower than the box and clipped to it, leaving 2 px margins at
        // top and bottom.
        lines = GameUtil.wrapText(content, GameCanvas.font, width - 20, true);
        
        // gets the actual space height
        int lineCount = lines.length;
        // A 60 px box with a 16 px font shows 3 lines and pads (56 % 16) / 2 + 2 = 6 px at the
        // top.
        int visibleLines = (height - 4) / GameCanvas.fontHeight;
        int topPadding = (((height - 4) % GameCanvas.fontHeight) / 2);
        
        // top padding
        topPadding = topPadding + 2;
        
        graphics.setClip(x, y + 2, width, height - 4);
        // Only text taller than the box scrolls, and only while scrolling is set.
        if (lineCount > visibleLines && scrolling) {
            
            // wait before scrolling, then scroll up and restart from below
            if (scrollPause > 0) {
                scrollPause--;
                if (scrollPause <= 0) {
                    // The limit is the full text height, taken when the pause runs out.
                    scrollLimit = (short) (lineCount * GameCanvas.fontHeight);
                }
                drawTextLines(graphics, lines, x + 5, y + topPadding, 0xffffff, 20);
            } else {
                // The text moves up 2 px per frame; past the limit it jumps to minus the box
                // height and re-enters from the bottom. The state is static, so all boxes on
                // screen share it.
                scrollY += 2;
                drawTextLines(graphics, lines, x + 5, y + topPadding - scrollY, 0xffffff, 20);
                if (scrollY > scrollLimit) {
                    scrollY = (short) (0 - height);
                }
            }
            
        } else {
            // display the text without scroll
            drawTextLines(graphics, lines, x + 5, y + topPadding, 0xffffff, 20);
        }
        GameUtil.resetClip(graphics);
        
    }
    
    // draws text lines
    private static void drawTextLines(Graphics graphics, String[] lines,
            int x, int y, int color, int alpha) {
        
        // Lines are drawn in white, one font height apart, with drawColoredText markup.
        graphics.setColor(0xffffff);
        int lineCount = lines.length;
        for (int i = 0; i < lineCount; i++) {
            GameUtil.drawColoredText(graphics, lines[i], x, y + i * GameCanvas.fontHeight, Graphics.TOP | Graphics.LEFT, true);
        }
    }


    /**
     * Draws the ring menu: five tab icons on an arc that opens, slides and closes with menuState,
     * two bobbing arrows, the fan picture, then the content of the tab under cursorRow.
     */
    private void drawGameMenu(Graphics g) {
        short panelWidth = (short) GameImages.fanImage.getWidth();
        short panelHeight = (short) GameImages.fanImage.getHeight();
        short startX = (short) (GameCanvas.screenWidth - panelWidth);
        short panelY = (short) (GameCanvas.screenHeight - panelHeight);
        byte iconCount = (byte) GameImages.optionIcons.length;
        // tab icons are laid out on an arc around (arcCenterX, arcCenterY)
        for (byte i = 0; i < iconCount; i++) {
            // Frame 0 is the highlighted icon and 1 the plain one; the highlighted tab also shows
            // its head picture instead of its name.
            int selected = i == cursorRow ? 0 : 1;
            // The arc product is shifted right by 8, so a scale of 40 with a cos result of 256
            // gives 40 pixels. Each icon's angle is taken from iconAngles and its radius from
            // iconRadii.
            short ix = (short) (startX + arcCenterX + ((iconRadii[i] * GameUtil.cos(iconAngles[i])) >> 8));
            // Sin is subtracted because screen y grows downward. Subtracting the frame height
            // (iconSizes[i][1]) rests the icon's bottom edge on the arc.
            short iy = (short) (panelY + arcCenterY - ((iconRadii[i] * GameUtil.sin(iconAngles[i])) >> 8) - iconSizes[i][1]);

            GameUtil.drawTiledImage(g, GameImages.optionIcons[i], ix, iy, iconSizes[i][0], iconSizes[i][1], selected);

            // Each tab has its own fixed offset for the picture under its icon.
            switch (i) {
                case 0:
                    if (selected == 0) GameUtil.drawImage(g, GameImages.optionHeadIcons[i], ix - 4, iy + 32, 0);
                    else if (selected == 1) GameUtil.drawImage(g, GameImages.optionNameIcons[i], ix - 4, iy + 32, 0);
                    break;
                case 1:
                    if (selected == 0) GameUtil.drawImage(g, GameImages.optionHeadIcons[i], ix, iy + 36, 0);
                    else if (selected == 1) GameUtil.drawImage(g, GameImages.optionNameIcons[i], ix, iy + 36, 0);
                    break;
                case 2:
                    if (selected == 0) GameUtil.drawImage(g, GameImages.optionHeadIcons[i], ix - 6, iy + 25, 0);
                    else if (selected == 1) GameUtil.drawImage(g, GameImages.optionNameIcons[i], ix - 6, iy + 25, 0);
                    break;
                case 3:
                    if (selected == 0) GameUtil.drawImage(g, GameImages.optionHeadIcons[i], ix, iy + 21, 0);
                    else if (selected == 1) GameUtil.drawImage(g, GameImages.optionNameIcons[i], ix, iy + 21, 0);
                    break;
                case 4:
                    if (selected == 0) GameUtil.drawImage(g, GameImages.optionHeadIcons[i], ix - 4, iy + 24, 0);
                    else if (selected == 1) GameUtil.drawImage(g, GameImages.optionNameIcons[i], ix - 4, iy + 24, 0);
                    break;
            }
        }

        // This alternates 0 and 1 every two frames. It is forced to 0 outside menuState 1, so the
        // arrows stand still there.
        byte arrowBounce = (byte) (GameCanvas.tickCounter / 2 % 2);
        if (menuState != 1) arrowBounce = 0;
        GameUtil.drawImage(g, GameImages.arrowImage, GameCanvas.screenWidth - GameImages.arrowImage.getWidth() - 2 + arrowBounce, panelY - 20, 0);

        GameUtil.drawImageRegion(g, GameImages.arrowImage, 0, 0, GameImages.arrowImage.getWidth(), GameImages.arrowImage.getHeight(), Sprite.TRANS_ROT90, 1, panelY + 100 + arrowBounce, 0);
        GameUtil.drawImage(g, GameImages.fanImage, startX, panelY, Graphics.TOP | Graphics.LEFT);

        switch (cursorRow) {
            case 0:
                short iconStartX = 0;
                short iconY = 0;
                // The four option icons sit at fixed offsets that step down and to the left. They
                // are highlighted only in menuState 5, on optionCursor.
                for (byte i = 0; i < 4; i++) {
                    switch (i) {
                        case 0:
                            iconStartX = (short) (startX + 206);
                            iconY = (short) (panelY + 26);
                            break;
                        case 1:
                            iconStartX = (short) (startX + 167);
                            iconY = (short) (panelY + 34);
                            break;
                        case 2:
                            iconStartX = (short) (startX + 126);
                            iconY = (short) (panelY + 50);
                            break;
                        case 3:
                            iconStartX = (short) (startX + 83);
                            iconY = (short) (panelY + 72);
                            break;
                    }
                    if (menuState == 5) {
                        if (i == optionCursor) GameUtil.drawTiledImage(g, GameImages.menuSelectImage, iconStartX, iconY, 20, 80, i);
                        else GameUtil.drawTiledImage(g, GameImages.menuImage, iconStartX, iconY, 20, 80, i);
                    } else {
                        GameUtil.drawTiledImage(g, GameImages.menuImage, iconStartX, iconY, 20, 80, i);
                    }
                }
                break;
            case 1:
                // Skill rows sit left of the attribute bar: each row is 33 px tall with a
                // selection frame, three separator lines, and the skill's icon and name.
                short itemAreaX = (short) (startX + panelWidth - GameImages.attributeBar.getWidth() - 5 - 24 - 40);
                short itemAreaY = (short) (panelY + 41);
                for (byte i = 0; i < visibleRows; i++) {
                    g.setColor(12468966);
                    g.drawLine(itemAreaX + 24 + 4, itemAreaY + i * 33 + 20, startX + panelWidth - 10, itemAreaY + i * 33 + 20);
                    g.setColor(5117831);
                    g.drawLine(itemAreaX + 24 + 4, itemAreaY + i * 33 + 21, startX + panelWidth - 10, itemAreaY + i * 33 + 21);
                    g.setColor(0);
                    g.drawLine(itemAreaX + 24 + 4, itemAreaY + i * 33 + 22, startX + panelWidth - 10, itemAreaY + i * 33 + 22);
                    GameUtil.drawImage(g, GameImages.attributeBar, startX + panelWidth - 1, itemAreaY + i * 33 + 23, Graphics.BOTTOM | Graphics.RIGHT);
                    GameUtil.drawTiledImage(g, GameImages.selectFrame, itemAreaX, itemAreaY + i * 33, 24, 23, 0);
                    int itemIndex = skillScroll + i;
                    if (hero.skills != null && hero.skills.size() > 0 && itemIndex < hero.skills.size()) {
                        SkillDef skill = (SkillDef) hero.skills.elementAt(itemIndex);
                        // Skill icons and names are indexed by level - 1, so listed skills need a
                        // level of at least 1.
                        if (skill.level > 0) GameUtil.drawTiledImage(g, GameImages.skillIcon, itemAreaX + 3, itemAreaY + i * 33 + 2, 16, 16, skill.level - 1);
                        GameUtil.drawOutlinedText(g, SkillDef.skillNames[skill.level - 1], itemAreaX + 24 + 4, itemAreaY + i * 33 + ((20 - GameCanvas.fontHeight) >> 1), 11722846, 77630, 0, GameCanvas.font);
                    }
                    if (menuState >= 5 && i == skillCursor) {
                        GameUtil.drawTiledImage(g, GameImages.selectFrame, itemAreaX, itemAreaY + i * 33, 24, 23, 1);
                    }
                }
                // The scroll arrows alternate 0 and 1 every three frames, and only in menuState 5.
                byte skillIconBounce = (byte) (GameCanvas.tickCounter / 3 % 2);
                if (menuState != 5) skillIconBounce = 0;
                GameUtil.drawImage(g, GameImages.taskArrow, itemAreaX + 5 + 24 + ((GameImages.attributeBar.getWidth() - GameImages.taskArrow.getWidth()) >> 1), itemAreaY - GameImages.taskArrow.getHeight() - 5 + skillIconBounce, 0);
                // The lower arrow sits below the third row, using half of taskFrame's height for
                // the row spacing.
                GameUtil.drawImageRegion(g, GameImages.taskArrow, 0, 0, GameImages.taskArrow.getWidth(), GameImages.taskArrow.getHeight(), Sprite.TRANS_ROT180, itemAreaX + 5 + 24 + ((GameImages.attributeBar.getWidth() - GameImages.taskArrow.getWidth()) >> 1), itemAreaY + (2 * ((GameImages.taskFrame.getHeight() >> 1) + 10) + (GameImages.taskFrame.getHeight() >> 1)) + 1 - skillIconBounce, 0);
                if (hero.skills != null && hero.skills.size() > 0) {
                    int skillIndex = skillScroll + skillCursor;
                    if (menuState >= 5 && skillIndex <= hero.skills.size() - 1) {
                        SkillDef skill = (SkillDef) hero.skills.elementAt(skillIndex);
                        g.setColor(16777215);
                        // descWidth reduces to itemAreaX - startX - 20, the room left of the list.
                        short descWidth = (short) ((panelWidth - (panelWidth - (itemAreaX - startX))) - 20);
                        short descHeight = (short) (panelHeight - 41 - 40);
                        short descX = (short) (startX + 10);
                        short descY = (short) (panelY + 60);
                        drawFramedBox(g, GameImages.talkBase, descX, descY, descWidth, descHeight);
                        drawScrollingText(g, SkillDef.skillDescriptions[skill.level - 1], descX, descY, descWidth, descHeight);
                    }
                    // The hotkey popup is drawn last so it covers the description box.
                    if (menuState == 7) {
                        short hotkeyMenuWidth = (short) (GameCanvas.font.stringWidth(hotkeyLabels[0]) + 20);
                        short hotkeyMenuHeight = (short) (GameCanvas.fontHeight * hotkeyLabels.length + 10);
                        short hotkeyMenuX = (short) (startX + panelWidth - hotkeyMenuWidth - 5);
                        short hotkeyMenuY = (short) (panelY + 40 + 17);
                        drawFramedBox(g, GameImages.talkBase, hotkeyMenuX, hotkeyMenuY, hotkeyMenuWidth, hotkeyMenuHeight);
                        byte menuLineCount = (byte) hotkeyLabels.length;
                        for (byte i = 0; i < menuLineCount; i++) {
                            if (i == hotkeyCursor) {
                                GameUtil.drawOutlinedText(g, hotkeyLabels[i], hotkeyMenuX + 10, hotkeyMenuY + 5 + i * GameCanvas.fontHeight, 16711680, 0, 0, GameCanvas.font);
                            } else {
                                GameUtil.drawOutlinedText(g, hotkeyLabels[i], hotkeyMenuX + 10, hotkeyMenuY + 5 + i * GameCanvas.fontHeight, 16777215, 0, 0, GameCanvas.font);
                            }
                        }
                    }
                }
                break;
            case 2:
                short equipItemX = (short) (startX + panelWidth - GameImages.taskFrame.getWidth());
                short equipItemY = (short) (panelY + 52);
                for (byte i = 0; i < 3; i++) {
                    int equipSelected;
                    if (menuState >= 5) {
                        equipSelected = (i == equipCursor) ? 0 : 1;
                    } else {
                        equipSelected = 1;
                    }
                    // taskFrame holds two frames stacked, so each row uses half its height; frame
                    // 0 marks the cursor row.
                    GameUtil.drawTiledImage(g, GameImages.taskFrame, equipItemX, equipItemY + i * ((GameImages.taskFrame.getHeight() >> 1) + 10), GameImages.taskFrame.getWidth(), GameImages.taskFrame.getHeight() >> 1, equipSelected);
                    int equipItemIndex = equipScroll + i;
                    // An empty bag, or a row past the end of the bag, shows TextStrings.tradeLabels[0]
                    // instead of an item.
                    if (bagItems != null && bagItems.size() > 0) {
                        if (equipItemIndex >= bagItems.size()) {
                            GameUtil.drawOutlinedText(g, TextStrings.tradeLabels[0], equipItemX + 14, equipItemY + i * ((GameImages.taskFrame.getHeight() >> 1) + 10) + ((17 - GameCanvas.fontHeight) >> 1), 11722846, 77630, 0, GameCanvas.font);
                        } else {
                            Item bagItem = (Item) bagItems.elementAt(equipItemIndex);
                            String itemName = ItemDatabase.findItem(bagItem.id).name;
                            // Items that Item.isAllowed rejects are named in a different colour
                            // without an outline, and confirming on them does nothing.
                            if (!Item.isAllowed(bagItem.id)) {
                                GameUtil.drawOutlinedText(g, itemName, equipItemX + 14, equipItemY + i * ((GameImages.taskFrame.getHeight() >> 1) + 10) + ((17 - GameCanvas.fontHeight) >> 1), 10197658, 0, 0, GameCanvas.font);
                            } else {
                                GameUtil.drawOutlinedText(g, itemName, equipItemX + 14, equipItemY + i * ((GameImages.taskFrame.getHeight() >> 1) + 10) + ((17 - GameCanvas.fontHeight) >> 1), 11722846, 77630, 0, GameCanvas.font);
                            }
                            // The stack count is right-aligned 2 px inside the row.
                            GameUtil.drawOutlinedText(g, "x" + bagItem.stock, equipItemX + GameImages.taskFrame.getWidth() - 2 - GameCanvas.font.stringWidth("x" + bagItem.stock), equipItemY + i * ((GameImages.taskFrame.getHeight() >> 1) + 10) + ((17 - GameCanvas.fontHeight) >> 1), 16777215, 0, 0, GameCanvas.font);
                        }
                    } else {
                        GameUtil.drawOutlinedText(g, TextStrings.tradeLabels[0], equipItemX + 14, equipItemY + i * ((GameImages.taskFrame.getHeight() >> 1) + 10) + ((17 - GameCanvas.fontHeight) >> 1), 11722846, 77630, 0, GameCanvas.font);
                    }
                }
                if (bagItems != null && bagItems.size() > 0) {
                    int equipSelIndex = equipScroll + equipCursor;
                    if (menuState >= 5 && equipSelIndex <= bagItems.size() - 1) {
                        Item selectedItem = (Item) bagItems.elementAt(equipSelIndex);
                        String itemDesc = ItemDatabase.findIntro(selectedItem.id);
                        short descWidth = (short) ((panelWidth - (panelWidth - (equipItemX - startX))) - 20);
                        short descHeight = (short) (panelHeight - 41 - 40);
                        short descX = (short) (startX + 10);
                        short descY = (short) (panelY + 60);
                        drawFramedBox(g, GameImages.talkBase, descX, descY, descWidth, descHeight);
                        drawScrollingText(g, itemDesc, descX, descY, descWidth, descHeight);
                    }
                    byte equipInfoBounce = (byte) (GameCanvas.tickCounter / 3 % 2);
                    if (menuState != 5) equipInfoBounce = 0;
                    GameUtil.drawImage(g, GameImages.taskArrow, equipItemX + ((GameImages.taskFrame.getWidth() - GameImages.taskArrow.getWidth()) >> 1), equipItemY - GameImages.taskArrow.getHeight() - 5 + equipInfoBounce, 0);
                    GameUtil.drawImageRegion(g, GameImages.taskArrow, 0, 0, GameImages.taskArrow.getWidth(), GameImages.taskArrow.getHeight(), Sprite.TRANS_ROT180, equipItemX + ((GameImages.taskFrame.getWidth() - GameImages.taskArrow.getWidth()) >> 1), equipItemY + (2 * ((GameImages.taskFrame.getHeight() >> 1) + 10) + (GameImages.taskFrame.getHeight() >> 1)) + 1 - equipInfoBounce, 0);
                    // This is drawn after the description box so the action menu stays on top. It
                    // returns at once unless menuState is 6.
                    drawEquipActionMenu(g, startX, panelY, panelWidth);
                }
                break;
            case 3:
                drawTaskList(g, startX, panelY, panelWidth, panelHeight);
                break;
            case 4:
                drawAttributes(g, startX, panelY, panelWidth);
                break;
        }
    }

    /**
     * This draws the equip action popup beside the selected bag row. It does nothing outside menuState
     * 6.
     */
    private void drawEquipActionMenu(Graphics g, short x, short y, short panelWidth) {
        if (menuState != 6) return;
        short menuWidth = (short) (GameCanvas.font.stringWidth(equipActions[0]) + 20);
        short menuHeight = (short) ((GameCanvas.fontHeight << 1) + 10);
        short menuX = (short) (x + panelWidth - menuWidth - 5);
        // The popup sits at the cursor row, 5 px from the panel's right edge.
        short menuY = (short) (y + 40 + equipCursor * ((GameImages.taskFrame.getHeight() >> 1) + 10) + 17);
        drawFramedBox(g, GameImages.talkBase, menuX, menuY, menuWidth, menuHeight);
        byte actionLineCount = (byte) equipActions.length;
        for (byte i = 0; i < actionLineCount; i++) {
            if (i == actionCursor) {
                GameUtil.drawOutlinedText(g, equipActions[i], menuX + 10, menuY + 5 + i * GameCanvas.fontHeight, 16711680, 0, 0, GameCanvas.font);
            } else {
                GameUtil.drawOutlinedText(g, equipActions[i], menuX + 10, menuY + 5 + i * GameCanvas.fontHeight, 16777215, 0, 0, GameCanvas.font);
            }
        }
    }

    /**
     * Draws four stat rows, label and value stepping 8 px left per row: energy, power, level, and
     * hp over maxHp. Then three equipment rows show the names of equipIds 0 to 2.
     */
    private static void drawAttributes(Graphics g, short x, short y, short panelWidth) {
        short attrStartX = (short) (x + 55);
        short attrStartY = (short) (y + 86);
        for (byte i = 0; i < 4; i++) {
            short attrY = (short) (attrStartY + i * 21);
            GameUtil.drawTiledImage(g, GameImages.attributeWord, attrStartX - (i << 3), attrY, 29, 13, i);
            short attrValueX = (short) (attrStartX + 30);
            short attrValueY = (short) (attrY + 3);
            switch (i) {
                case 0:
                    GameUtil.drawNumber(g, GameImages.whiteNumbers, hero.energy, attrValueX, attrValueY, 7, 8);
                    break;
                case 1:
                    GameUtil.drawNumber(g, GameImages.whiteNumbers, hero.power, attrValueX - 8, attrValueY, 7, 8);
                    break;
                case 2:
                    GameUtil.drawNumber(g, GameImages.whiteNumbers, hero.charLevel, attrValueX - 16, attrValueY, 7, 8);
                    break;
                default:
                    // current and maximum, separated by digit frame 10
                    short magNumWidth = GameUtil.drawNumber(g, GameImages.whiteNumbers, hero.hp, attrValueX - 24, attrValueY, 7, 8);
                    GameUtil.drawTiledImage(g, GameImages.whiteNumbers, attrValueX - 24 + magNumWidth, attrValueY, 7, 8, 10);
                    GameUtil.drawNumber(g, GameImages.whiteNumbers, hero.maxHp, attrValueX - 24 + magNumWidth + 7, attrValueY, 7, 8);
                    break;
            }
        }
        short equipStartX = (short) (x + panelWidth - 115);
        short equipStartY = (short) (y + 38 + 15);
        for (byte i = 0; i < 3; i++) {
            GameUtil.drawTiledImage(g, GameImages.attributeIcon, equipStartX, equipStartY + i * 31, 24, 23, i);
            g.setColor(12468966);
            g.drawLine(equipStartX + 24 + 4, equipStartY + i * 31 + 20, x + panelWidth - 5, equipStartY + i * 31 + 20);
            g.setColor(5117831);
            g.drawLine(equipStartX + 24 + 4, equipStartY + i * 31 + 21, x + panelWidth - 5, equipStartY + i * 31 + 21);
            g.setColor(0);
            g.drawLine(equipStartX + 24 + 4, equipStartY + i * 31 + 22, x + panelWidth - 5, equipStartY + i * 31 + 22);
            GameUtil.drawImage(g, GameImages.attributeBar, x + panelWidth - 1, equipStartY + i * 31 + 23, Graphics.BOTTOM | Graphics.RIGHT);
            Item equippedItem = ItemDatabase.findItem(hero.equipIds[i]);
            // When findItem gives no item, the slot shows no name, only its frame and lines.
            if (equippedItem != null) {
                GameUtil.drawOutlinedText(g, equippedItem.name, equipStartX + 24 + 4, equipStartY + i * 31 + ((20 - GameCanvas.fontHeight) >> 1), 11722846, 77630, 0, GameCanvas.font);
            }
        }
    }

    /**
     * The row equal to taskCursor is highlighted, and taskScroll is the index of the first visible
     * task. openTasks is read without a null check, so it must be set before this tab is shown.
     */
    private void drawTaskList(Graphics g, short x, short y, short panelWidth, short panelHeight) {
        // Rows use the same frame and spacing as the bag tab.
        short taskDescX = (short) (x + panelWidth - GameImages.taskFrame.getWidth());
        short taskDescY = (short) (y + 52);
        for (byte i = 0; i < visibleRows; i++) {
            int taskListSelected;
            if (menuState >= 5) {
                taskListSelected = (i == taskCursor) ? 0 : 1;
            } else {
                taskListSelected = 1;
            }
            GameUtil.drawTiledImage(g, GameImages.taskFrame, taskDescX, taskDescY + i * ((GameImages.taskFrame.getHeight() >> 1) + 10), GameImages.taskFrame.getWidth(), GameImages.taskFrame.getHeight() >> 1, taskListSelected);
        }
        for (byte i = 0; i < visibleRows; i++) {
            String taskText;
            // Rows past the end, or an empty list, show a fixed placeholder string.
            if (openTasks.size() > 0) {
                if (taskScroll + i < openTasks.size()) {
                    Task task = (Task) openTasks.elementAt(taskScroll + i);
                    taskText = Task.getTaskName(task.id);
                } else {
                    taskText = "无任务";
                }
            } else {
                taskText = "无任务";
            }
            GameUtil.drawOutlinedText(g, taskText, taskDescX + ((GameImages.taskFrame.getWidth() - GameCanvas.font.stringWidth(taskText)) >> 1), taskDescY + i * ((GameImages.taskFrame.getHeight() >> 1) + 10) + ((20 - GameCanvas.fontHeight) >> 1), 11722846, 77630, 0, GameCanvas.font);
        }
        // The description box shows the task under the cursor once the tab has been entered.
        int taskSelIndex = taskCursor + taskScroll;
        if (menuState >= 5 && taskSelIndex <= openTasks.size() - 1) {
            Task task = (Task) openTasks.elementAt(taskSelIndex);
            String taskDesc = Task.getTaskIntro(task.id);
            short descWidth = (short) ((panelWidth - (panelWidth - (taskDescX - x))) - 20);
            short descHeight = (short) (panelHeight - 41 - 40);
            short descX = (short) (x + 10);
            short descY = (short) (y + 60);
            drawFramedBox(g, GameImages.talkBase, descX, descY, descWidth, descHeight);
            drawScrollingText(g, taskDesc, descX, descY, descWidth, descHeight);
        }
        byte taskInfoBounce = (byte) (GameCanvas.tickCounter / 3 % 2);
        if (menuState != 5) taskInfoBounce = 0;
        GameUtil.drawImage(g, GameImages.taskArrow, taskDescX + ((GameImages.taskFrame.getWidth() - GameImages.taskArrow.getWidth()) >> 1), taskDescY - GameImages.taskArrow.getHeight() - 5 + taskInfoBounce, 0);
        GameUtil.drawImageRegion(g, GameImages.taskArrow, 0, 0, GameImages.taskArrow.getWidth(), GameImages.taskArrow.getHeight(), Sprite.TRANS_ROT180, taskDescX + ((GameImages.taskFrame.getWidth() - GameImages.taskArrow.getWidth()) >> 1), taskDescY + (2 * ((GameImages.taskFrame.getHeight() >> 1) + 10) + (GameImages.taskFrame.getHeight() >> 1)) + 1 - taskInfoBounce, 0);
    }

    /**
     * Appends a log line at the bottom, pushing the others up and dropping the oldest; the new
     * line's age starts at 0.
     */
    public final void pushLogLine(String text) {
        logLines[0] = logLines[1];
        logLines[1] = logLines[2];
        logLines[2] = text;
        logAges[0] = logAges[1];
        logAges[1] = logAges[2];
        logAges[2] = 0;
    }

    /**
     * Queues text on the scrolling ticker, starting at the right screen edge. While a ticker is
     * running new text is dropped; the ticker ends when all its texts have scrolled off.
     */
    public static void showMessage(String text) {
        // Null and empty texts are ignored and leave tickerActive unchanged.
        if (text != null && !text.equals("")) {
            if (tickerActive) {
                return;
            }
            if (floatingTexts == null) {
                floatingTexts = new Vector();
            }
            if (floatingPositions == null) {
                floatingPositions = new Vector();
            }
            tickerActive = true;
            floatingTexts.addElement(text);
            tickerX = 0;
            // The band sits above the toolbar: on a 320 px screen with a 16 px font its top is y
            // 261, and the text is 5 px lower.
            tickerY = (short) (GameCanvas.screenHeight - 28 - 5 - GameCanvas.fontHeight - 10);
            int[] position = new int[2];
            if (floatingPositions.size() > 0) {
                // queue the new text behind the previous one when it would still overlap the screen edge
                int[] last = (int[]) floatingPositions.elementAt(floatingPositions.size() - 1);
                if (last[0] + GameCanvas.font.stringWidth(text) > GameCanvas.screenWidth) {
                    position[0] = last[0] + GameCanvas.font.stringWidth(text) + 10;
                    position[1] = tickerY + 5;
                } else {
                    position[0] = GameCanvas.screenWidth;
                    position[1] = tickerY + 5;
                }
            } else {
                position[0] = GameCanvas.screenWidth;
                position[1] = tickerY + 5;
            }
            floatingPositions.addElement(position);
        }
    }

    /**
     * The vectors are set to null after emptying, so showMessage must run before anything else
     * reads them.
     */
    public static void clearMessages() {
        if (floatingTexts != null) floatingTexts.removeAllElements();
        floatingTexts = null;
        if (floatingPositions != null) floatingPositions.removeAllElements();
        floatingPositions = null;
        tickerActive = false;
    }


    /**
     * Draws one marker over an actor, chosen by mode; world coordinates become screen coordinates
     * by subtracting TileMap.viewX and viewY.
     */
    private static void drawMarker(Graphics graphics, GameObject actor, int mode) {
        // Modes 0 and 1 mark a type 3 area on the side given by headDir; modes 2 to 4 draw above a
        // type 1 Hero's hit box.
        Character subject;
        switch (mode) {
            case 0:
                // Only actors of type 3 with an area get a sparkle; anything else draws
                // nothing.
                if (actor.type != 3 || (subject = (Character)actor).area == null) return;
                short anchorX = 0;
                short anchorY = 0;
                // The anchor sits on the area edge given by headDir; any other headDir
                // leaves the anchor at world 0,0.
                switch (subject.headDir) {
                    case 1:
                        anchorX = (short)(subject.area.x + (subject.area.width >> 1));
                        anchorY = (short)(subject.area.y + subject.area.height);
                        break;
                    case 2:
                        anchorX = (short)(subject.area.x + (subject.area.width >> 1));
                        anchorY = (short)subject.area.y;
                        break;
                    case 3:
                        anchorX = (short)(subject.area.x + subject.area.width);
                        anchorY = (short)(subject.area.y + (subject.area.height >> 1));
                        break;
                    case 4:
                        anchorX = (short)subject.area.x;
                        anchorY = (short)(subject.area.y + (subject.area.height >> 1));
                        break;
                    case 5:
                        anchorX = (short)(subject.area.x + (subject.area.width >> 1));
                        anchorY = (short)(subject.area.y + (subject.area.height >> 1));
                        break;
                }
                // The animation advances one frame per tick, wrapping at the sequence length.
                int frame = GameCanvas.tickCounter % Animation.getSequenceLength(GameImages.exitAnim, 0);
                GameUtil.drawAnimFrame(graphics, GameImages.exitAnim, anchorX - TileMap.viewX, anchorY - TileMap.viewY, 0, frame, false);
                break;
            case 1:
                if (actor.type != 3 || (subject = (Character)actor).area == null) return;
                short markerX = 0;
                short markerY = 0;
                int column = 0;
                // Each direction picks its own 21x23 column of the marker image; an unlisted
                // headDir draws column 0 at world 0,0.
                switch (subject.headDir) {
                    case 1:
                        markerX = (short)(subject.area.x + (subject.area.width >> 1) - 10);
                        markerY = (short)(subject.area.y + subject.area.height);
                        column = 0;
                        break;
                    case 2:
                        markerX = (short)(subject.area.x + (subject.area.width >> 1) - 10);
                        markerY = (short)(subject.area.y - 23);
                        column = 1;
                        break;
                    case 3:
                        markerX = (short)(subject.area.x + subject.area.width);
                        markerY = (short)(subject.area.y + (subject.area.height >> 1) - 11);
                        column = 2;
                        break;
                    case 4:
                        markerX = (short)(subject.area.x - 21);
                        markerY = (short)(subject.area.y + (subject.area.height >> 1) - 11);
                        column = 3;
                        break;
                }
                // The marker bobs by one pixel every 3 timer cycles, vertically for headDir 1
                // and 2 and horizontally otherwise.
                byte horizontalOffset = (byte)(subject.headDir == 1 || subject.headDir == 2 ? 0
                                                                                           : (GameCanvas.tickCounter / 3) % 2);
                byte verticalOffset   = (byte)(subject.headDir == 1 || subject.headDir == 2 ? (GameCanvas.tickCounter / 3) % 2
                                                                                           : 0);
                GameUtil.drawTiledImage(graphics, GameImages.roadArrow, markerX - TileMap.viewX + horizontalOffset, markerY - TileMap.viewY + verticalOffset, 21, 23, column);
                break;
            case 2:
            case 3:
            case 4:
                // Modes 2 to 4 cast to Hero, so only type 1 objects get them.
                if (actor.type != 1) return;
                Hero heroActor = (Hero)actor;
                short animX = heroActor.x;
                // The anchor is hero.x at the top of the hit box.
                short animY = (short)(heroActor.y - heroActor.getHitBox().height);
                switch (mode) {
                    case 2:
                        // Modes 2 and 3 advance their animation once every three ticks.
                        GameUtil.drawAnimFrame(graphics, GameImages.taskWhAnim, animX - TileMap.viewX, animY - TileMap.viewY, 0, GameCanvas.tickCounter / 3 % Animation.getSequenceLength(GameImages.taskWhAnim, 0), false);
                        break;
                    case 3:
                        GameUtil.drawAnimFrame(graphics, GameImages.taskGthAnim, animX - TileMap.viewX, animY - TileMap.viewY, 0, GameCanvas.tickCounter / 3 % Animation.getSequenceLength(GameImages.taskGthAnim, 0), false);
                        break;
                    case 4:
                        // Mode 4 draws shangImage bottom-centred, raised by the hero's frameIndex.
                        GameUtil.drawImage(graphics, GameImages.shangImage, animX - TileMap.viewX, animY - TileMap.viewY - heroActor.frameIndex, Graphics.BOTTOM | Graphics.HCENTER);
                        break;

                }
                break;
        }
    }


    /**
     * Moves an x coordinate that lies inside a tile to the centre of that tile;
     * coordinates on a tile boundary are returned unchanged.
     */
    public static short snapToTileX(short worldX) {
        // With 16 px tiles, 37 becomes 40 and 32 stays 32. Integer division rounds toward zero, so
        // a negative x such as -5 comes back unchanged.
        short gridX    = (short)(worldX / TileMap.tileWidth * TileMap.tileWidth);
        short offsetX  = (short)(worldX - gridX);
        if (offsetX > 0) return (short)(gridX + (TileMap.tileWidth >> 1));
        return worldX;
    }

    /**
     * Moves a y coordinate that lies inside a tile to the centre of that tile;
     * coordinates on a tile boundary are returned unchanged.
     */
    public static short snapToTileY(short worldY) {
        // With 16 px tiles, y 20 becomes 24 and y 48 stays 48.
        short gridY    = (short)(worldY / TileMap.tileHeight * TileMap.tileHeight);
        short offsetY  = (short)(worldY - gridY);
        if (offsetY > 0) return (short)(gridY + (TileMap.tileHeight >> 1));
        return worldY;
    }

    // state-saving
    public static void pushState(byte id) {
        // Ids are stored as strings and parsed back by popState.
        screenStack.addElement(id + "");
    }

    /**
     * Restores the last pushed screen; an empty stack falls back to screen 21 through resetState.
     */
    public static void popState() {
        int last;
        if ((last = screenStack.size()) <= 0) {
            resetState();
            return;
        }
        String id = (String)screenStack.elementAt(screenStack.size() - 1);
        screenStack.removeElementAt(screenStack.size() - 1);
        screenId = Byte.parseByte(id);
    }

    /**
     * Screen 21 is where enterMap and an empty pop land; advance sends it to updateGame and paint
     * to the default world drawing.
     */
    private static void resetState() {
        screenStack.removeAllElements();
        screenId = 21;
    }

    public static boolean hasFlag(String flag) {
        // Flags are stored in storyFlags as "@name&", so the delimiters stop "ab" matching "@abc&".
        if (storyFlags.indexOf("@" + flag + "&") == -1) return false;
        return true;
    }


    /**
     * Returns the first record whose tag is not yet set in the flag string.
     */
    private static Vector findUnflaggedEntry(Vector variants) {
        if (variants == null || variants.size() <= 0) return null;
        int recordCount = variants.size();
        for (int i = 0; i < recordCount; i++) {
             Vector record;
             if ((record = (Vector)variants.elementAt(i)) == null) continue;
             if (record.size() <= 0) continue;
             // Element 0 serves here as a flag name and in findEntryById as a record id; event 6
             // with the same number sets "@id&", after which this record is skipped.
             String flag = (String)record.elementAt(0);
             if (!hasFlag(flag)) return record;
        }
        return null;
    }

    /**
     * Reads the boolean stored at index 1 of an event that is long enough.
     */
    private boolean isFlagSet(Vector event) {
        // Returns false unless the event holds more than firstStepIndex elements; element 1 must be a
        // Boolean.
        if (event == null || event.size() <= firstStepIndex) return false;
        return ((Boolean)event.elementAt(1)).booleanValue();
    }

    /**
     * Looks the owner up among type 1 objects, then type 3 areas, and returns its record with
     * recordId, or null when the owner or record is missing.
     */
    private static Vector findSequence(int ownerId, int recordId) {
        GameObject sprite;
        Vector records = new Vector();
        if ((sprite = findSprite((byte) 1, ownerId)) == null) sprite = findSprite((byte) 3, ownerId);
        if (sprite != null) records = sprite.behaviourBags;
        if (records == null || records.size() <= 0) return null;
        return findEntryById(records, recordId);
    }

    /**
     * Element 0 of each record is parsed as an int, so every non-empty record needs a numeric id
     * or parseInt throws. The first record with the id wins.
     */
    private static Vector findEntryById(Vector records, int recordId) {
        if (records == null || records.size() <= 0) return null;
        int recordCount = records.size();
        for (int i = 0; i < recordCount; i++) {
            Vector record;
            if ((record = (Vector)records.elementAt(i)) == null) continue;
            if (record.size() <= 0) continue;
            int id = Integer.parseInt((String)record.elementAt(0));
            if (id == recordId) return record;
        }
        return null;
    }

    /**
     * Locks input, stops the hero and starts running the given event steps
     * from the given index.
     */
    private void startSequence(Vector events, byte startIndex) {
        if (events == null || events.size() <= 0) return;
        GameCanvas.setInputLocked(true);
        // Releases any event the hero owns so it no longer counts as pending; type 200 also ends
        // the hero's route.
        if (hero.task != null) {
            if (hero.task.type == 200) hero.endRoute(hero);
            hero.task.running = false;
            hero.task = null;
        }
        // The hero is stopped before the first step runs.
        hero.playIdleAnim();
        busy = true;
        sequence = events;
        nextStepIndex = startIndex;
        // Steps start at startIndex, normally firstStepIndex, past the header.
        currentStep = nextSequenceStep();
        if (currentStep != null) handleEvents(currentStep);
        else { // no step to run
            busy = false;
            GameCanvas.setInputLocked(false);
        }
    }

    /**
     * Returns the next step of the event list and advances the index,
     * or null when none is left.
     */
    private Vector nextSequenceStep() {
        Vector step = null;
        if (sequence == null || sequence.size() <= 0) return null;
        int stepCount = sequence.size();
        if (nextStepIndex >= stepCount) return step;
        step = (Vector)sequence.elementAt(nextStepIndex);
        nextStepIndex++;
        return step;
    }

    /**
     * Marks the event done. waitingTask is cleared only when it is that same event, so finishing
     * another event keeps the open screen's event.
     */
    public final void releaseTask(ScriptEvent task) {
         if (task != null)    task.running = false;
         if (task == waitingTask) waitingTask = null;
    }

    /**
     * Moves the sequence on once every event in the current step has stopped running. It starts
     * the next step if one remains, or ends the sequence by clearing busy, unlocking input and
     * popping the screen state. It returns false while any event still runs.
     */
    public final boolean advanceSequence() {
        boolean finished = true;
        // With no current step, the next one is fetched and its events run.
        if (currentStep == null) {
            currentStep = nextSequenceStep();
            handleEvents(currentStep);
            return true;
        }
        if (currentStep != null) {
            int taskCount = currentStep.size();
            // Each element of a step must be a ScriptEvent.
            for (int i = 0; i < taskCount; i++) if (((ScriptEvent)currentStep.elementAt(i)).running) finished = false;
        } else finished = false;
        if (finished) { // so all are done
            if (sequence != null && nextStepIndex < sequence.size()) { // if steps remain, keep going
                currentStep = null;
                currentStep = nextSequenceStep();
                handleEvents(currentStep);
                return true;
            } else { // all steps have run
                sequence = null;
                currentStep = null;
                busy = false;
                GameCanvas.setInputLocked(false);
                GameUtil.debugLog("******EVENT OVER******");
                popState();
                return true;
            }
        }
        return false;
    }


   /**
    * Runs every event in the vector once, in order, and returns at once on a null vector. The
    * size is read once, so events added during dispatch wait for a later call. A case that calls
    * releaseTask and advanceSequence closes its event at once. A case that stores the event in waitingTask and
    * switches screenId leaves it open while that screen runs.
    */
   private void handleEvents(Vector events) {
      if (events == null) {
         return;
      }
      int size = events.size();
      for (int index = 0; index < size; index++) {
         ScriptEvent event = (ScriptEvent) events.elementAt(index);
         if (event != null) {
            // Set before the switch, so a event of an unknown type still counts as sent even
            // though the default case ignores it.
            event.running = true;
            switch (event.type) {
               case 1: {
                  // Speech opens screen 25 with the speaker's name, portrait and the text wrapped
                  // 28 px narrower than the screen. The speaker sprite is searched among roles,
                  // then monsters.
                  SpeakEvent talk = (SpeakEvent) event;
                  this.waitingTask = talk;
                  int speakerId = talk.roleId;
                  String text = talk.text;
                  boolean blackScreen = talk.blackScreen;
                  pushState(screenId);
                  this.blackBackground = blackScreen;
                  CharacterInfo info = GameObject.getInfo(speakerId);
                  this.speaker = findSprite((byte) 1, speakerId);
                  if (this.speaker == null) {
                     this.speaker = findSprite((byte) 2, speakerId);
                  }
                  if (this.speaker != null) {
                     this.speaker.setEmote(0);
                  }
                  if (info != null) {
                     // prefix the speaker's name to the spoken text
                     text = new StringBuffer("^").append(info.name).append("\uff1a/").append(text).toString();
                     this.portraitSide = info.style;
                  }
                  this.messageLines = GameUtil.wrapText(text, GameCanvas.font, GameCanvas.screenWidth - 28, true);
                  // No more than two wrapped lines are shown at once. Five lines still give
                  // pageLines 2, and pageStart starts at the top.
                  if (this.messageLines.length > 2) {
                     this.pageLines = 2;
                  } else {
                     this.pageLines = (byte) this.messageLines.length;
                  }
                  this.pageStart = 0;
                  CharacterInfo portraitInfo;
                  // The portrait is loaded from the info's path on each speech; without info or a
                  // path none is drawn.
                  this.portrait = (portraitInfo = GameObject.getInfo(speakerId)) != null
                        && portraitInfo.portraitPath != null && !portraitInfo.portraitPath.equals("")
                        ? GameUtil.loadImage(portraitInfo.portraitPath) : null;
                  // The portrait slides in from -20 by 4 px per update, 5 updates, before keys are
                  // read.
                  this.portraitSlide = -20;
                  this.panelStep = 0;
                  // Every line starts with no characters shown.
                  this.revealedChars = new short[this.messageLines.length];
                  this.typingLine = 0;
                  screenId = 25;
                  break;
               }
               case 2: {
                  // Map change: value is the map, second the facing, third and fourth the start
                  // position.
                  Message msg = (Message) event;
                  int mapId = msg.value;
                  byte direction = (byte) msg.second;
                  short x = (short) msg.third;
                  short y = (short) msg.fourth;
                  // The message is finished and the queue advanced before the map change, so
                  // enterMap runs with this event already closed.
                  releaseTask(msg);
                  advanceSequence();
                  enterMap(mapId, x, y, direction);
                  break;
               }
               case 4: {
                  // Veiled caption on screen 26, 70 px narrower than the screen and centred both
                  // ways.
                  WordsEvent data = (WordsEvent) event;
                  this.waitingTask = data;
                  int[] rgb = data.rgb;
                  String text = data.text;
                  pushState(screenId);
                  this.captionColors = rgb;
                  this.captionWidth = (short) (GameCanvas.screenWidth - 70);
                  this.captionLines = GameUtil.wrapText(text, GameCanvas.font, this.captionWidth, true);
                  this.captionHeight = (short) (this.captionLines.length * GameCanvas.fontHeight);
                  // Minus binds tighter than >>, so the box is centred. With a width of 240,
                  // captionWidth is 170 and captionX is 35.
                  this.captionX = (short) (GameCanvas.screenWidth - this.captionWidth >> 1);
                  this.captionY = (short) (GameCanvas.screenHeight - this.captionHeight >> 1);
                  // advance lifts the veil by 15 per update, 17 updates from 255 to 0, holds it 5
                  // updates, then lowers it by 20 per update; after 13 it reaches 255, the screen
                  // pops and the event closes.
                  this.veilAlpha = 255;
                  this.holdFrames = 0;
                  this.veilLifting = true;
                  screenId = 26;
                  break;
               }
               case 5: {
                  WordsEvent data = (WordsEvent) event;
                  this.waitingTask = data;
                  // Line-by-line caption on screen 27; updateCaption closes the event.
                  showCaption(data.rgb, data.text);
                  break;
               }
               case 6: {
                  Message msg = (Message) event;
                  // Value 12 appends "@12&" unless that entry is already present.
                  int flagId;
                  // A value of -1 sets no flag, but the event is still finished.
                  if ((flagId = msg.value) != -1) {
                     // flags are kept as "@id&" entries
                     if (storyFlags.indexOf(new StringBuffer("@").append(flagId).append("&").toString()) == -1) {
                        storyFlags = new StringBuffer(String.valueOf(storyFlags)).append("@").append(flagId).append("&")
                              .toString();
                     }
                  }
                  releaseTask(msg);
                  advanceSequence();
                  break;
               }
               case 7: {
                  Message msg = (Message) event;
                  int flagId = msg.value;
                  if (hasFlag(new StringBuffer().append(flagId).toString())) {
                     // The slicing needs the "@id&" entry to exist, and hasFlag guards that.
                     // The end index is the "&" that closes this entry. For example, removing 3
                     // from "@3&@12&" leaves "@12&".
                     int start = storyFlags.indexOf(new StringBuffer("@").append(flagId).append("&").toString(), 0);
                     int end = storyFlags.indexOf("&", start);
                     String head = storyFlags.substring(0, start);
                     String tail = storyFlags.substring(end + 1, storyFlags.length());
                     storyFlags = new StringBuffer(String.valueOf(head)).append(tail).toString();
                  }
                  releaseTask(msg);
                  advanceSequence();
                  break;
               }
               case 8: {
                  Message msg = (Message) event;
                  this.waitingTask = msg;
                  // Events 8 and 9 wait on a fade; startFade is told to resume the script, fading
                  // in for 8 and out for 9.
                  startFade(true, true);
                  break;
               }
               case 9: {
                  Message msg = (Message) event;
                  this.waitingTask = msg;
                  startFade(false, true);
                  break;
               }
               case 10: {
                  Message msg = (Message) event;
                  this.waitingTask = msg;
                  // Camera pan: speed and target are stored and screen 28 is pushed over the
                  // current one; the event stays open.
                  panSpeed = (short) msg.value;
                  panTargetX = (short) msg.second;
                  panTargetY = (short) msg.third;
                  pushState(screenId);
                  screenId = 28;
                  break;
               }
               case 11: {
                  Message msg = (Message) event;
                  GameObject target;
                  // Makes the role with this kind the camera target and snaps the view to it; an
                  // unknown id only closes the event.
                  if ((target = findSprite((byte) 1, msg.value)) != null) {
                     target.makeCurrent();
                     TileMap.instance.snapToTarget();
                  }
                  releaseTask(msg);
                  advanceSequence();
                  break;
               }
               case 13: {
                  Message msg = (Message) event;
                  this.waitingTask = msg;
                  short id = (short) msg.value;
                  short x = (short) msg.second;
                  short y = (short) msg.third;
                  String name = msg.text;
                  if (this.waitingTask != null) {
                     pushState(screenId);
                  }
                  // Screen 29 plays one sequence of the named animation once; advance closes the
                  // event on its last frame.
                  this.sceneAnim = new Animation(name);
                  this.sceneAnimSequence = id;
                  this.sceneAnimFrame = 0;
                  this.sceneAnimX = x;
                  this.sceneAnimY = y;
                  screenId = 29;
                  break;
               }
               case 14: {
                  Message msg = (Message) event;
                  // The shake receives value and second as given; event 15 stops it.
                  TileMap.startShake(msg.value, msg.second);
                  releaseTask(msg);
                  advanceSequence();
                  break;
               }
               case 15: {
                  Message msg = (Message) event;
                  TileMap.stopShake();
                  releaseTask(msg);
                  advanceSequence();
                  break;
               }
               case 16: {
                  Message msg = (Message) event;
                  this.waitingTask = msg;
                  // msg.enabled chooses the black background, and this dialog does not lock input.
                  showChoiceDialog(msg.text, msg.enabled, false);
                  break;
               }
               case 17: {
                  // Event menu: prompt, options and target record ids come from the event, and the
                  // records from the owner's behaviourBags.
                  ChoiceEvent list = (ChoiceEvent) event;
                  this.waitingTask = list;
                  int ownerId = list.objectId;
                  String text = list.text;
                  String[] options = list.options;
                  int[] targets = list.eventIds;
                  if (this.waitingTask != null) {
                     pushState(screenId);
                  }
                  this.menuTextWidth = (short) (GameCanvas.screenWidth - 36);
                  this.menuTitleLines = GameUtil.wrapText(text, GameCanvas.font, this.menuTextWidth, true);
                  this.menuOptions = options;
                  this.menuTargets = targets;
                  this.menuCursor = 0;
                  this.menuStep = 0;
                  this.menuRecords = new Vector();
                  GameObject owner;
                  // An owner is searched among type 1 objects first, then among type 3. With
                  // neither, menuRecords stays a new empty vector.
                  if ((owner = findSprite((byte) 1, ownerId)) == null) {
                     owner = findSprite((byte) 3, ownerId);
                  }
                  if (owner != null) {
                     this.menuRecords = owner.behaviourBags;
                  }
                  screenId = 32;
                  break;
               }
               case 18: {
                  Message msg = (Message) event;
                  // The map's sprites are reloaded in place.
                  reloadSprites();
                  releaseTask(msg);
                  advanceSequence();
                  // Cleared only after reloadSprites and advanceSequence have run.
                  this.sequence = null;
                  this.currentStep = null;
                  break;
               }
               case 19:
                  showItemGain((Message) event);
                  break;
               case 20: {
                  Message msg = (Message) event;
                  this.waitingTask = msg;
                  // Removes count of the item first, then shows a loss dialog naming it;
                  // ItemDatabase.findItem must know the id.
                  int itemId = msg.value;
                  short count = (short) msg.second;
                  hero.removeItem(itemId, count);
                  String name = ItemDatabase.findItem(itemId).name;
                  showChoiceDialog(new StringBuffer("\u5931\u53bb\u7269\u54c1&$").append(name).append(" x").append(count)
                        .append("/").toString(), false, false);
                  break;
               }
               case 21:
                  branchOnHeldItems((ItemCheckEvent) event);
                  break;
               case 22: {
                  Message msg = (Message) event;
                  this.waitingTask = msg;
                  // The shop type comes from value; the event closes when the shop is left.
                  openShop((byte) msg.value);
                  break;
               }
               case 23: {
                  Message msg = (Message) event;
                  this.waitingTask = msg;
                  int id = msg.value;
                  // useHotkey runs with value, and the event closes at once.
                  hero.useHotkey(id);
                  releaseTask(msg);
                  advanceSequence();
                  break;
               }
               case 24: {
                  Message msg = (Message) event;
                  String kind = msg.text;
                  int id = msg.value;
                  // Only monster 118 and npc 0 keep the event as task and leave it open.
                  // Every other id of these kinds is finished at once.
                  if (kind.equals("monster")) {
                     if (id == 118) {
                        Monster monster = (Monster) findSprite((byte) 2, id);
                        monster.setAttackDir((byte) 0);
                        monster.task = msg;
                        break;
                     }
                     releaseTask(msg);
                     advanceSequence();
                     break;
                  }
                  if (kind.equals("npc")) {
                     if (id == 0) {
                        Hero npc;
                        (npc = (Hero) findSprite((byte) 1, id)).task = msg;
                        npc.playAttackAnim((byte) 5);
                        break;
                     }
                     releaseTask(msg);
                     advanceSequence();
                  }
                  break;
               }
               case 25:
                  deactivateMonsters((Message) event);
                  break;
               case 26: {
                  Message msg = (Message) event;
                  this.dreamFrame = true;
                  releaseTask(msg);
                  advanceSequence();
                  break;
               }
               case 27: {
                  Message msg = (Message) event;
                  this.dreamFrame = false;
                  releaseTask(msg);
                  advanceSequence();
                  break;
               }
               case 28:
                  awaitSkillKey((Message) event);
                  break;
               case 29: {
                  Message msg = (Message) event;
                  // msg.enabled sets whether the hero takes damage.
                  hero.noDamage = msg.enabled;
                  releaseTask(msg);
                  advanceSequence();
                  break;
               }
               case 30: {
                  // Kill check: closes itself, then starts the owner's success record when the
                  // progress counters for task 102 or 104 meet required, or else the failure
                  // record.
                  KillMonsterEvent check = (KillMonsterEvent) event;
                  int[] required = check.required;
                  int objectId = check.objectId;
                  int taskId = check.taskId;
                  int successEvent = check.successEvent;
                  int failureEvent = check.failureEvent;
                  Vector eventList = new Vector();
                  GameObject owner;
                  if ((owner = findSprite((byte) 1, objectId)) == null) {
                     owner = findSprite((byte) 3, objectId);
                  }
                  if (owner != null) {
                     // With no owner the list stays empty, so findEntryById searches nothing.
                     eventList = owner.behaviourBags;
                  }
                  releaseTask(check);
                  advanceSequence();
                  // pick the follow-up event depending on whether the progress meets the requirement
                  int target = -1;
                  // Any other task id leaves target -1, and startSequence gets null unless a
                  // record has id -1.
                  switch (taskId) {
                     case 102:
                        if (Task.removedBugCounts[0] >= required[0] && Task.removedBugCounts[1] >= required[1]) {
                           target = successEvent;
                           break;
                        }
                        target = failureEvent;
                        break;
                     case 104:
                        if (Task.removedFishCounts[0] >= required[0] && Task.removedFishCounts[1] >= required[1]) {
                           target = successEvent;
                           break;
                        }
                        target = failureEvent;
                        break;
                     default:
                        break;
                  }
                  startSequence(findEntryById(eventList, target), this.firstStepIndex);
                  break;
               }
               case 31: {
                  Message msg = (Message) event;
                  this.waitingTask = msg;
                  String text = msg.text;
                  pushState(screenId);
                  // Rolling text is wrapped with two character widths of margin on each side.
                  this.descLines = GameUtil.wrapText(text, GameCanvas.font, GameCanvas.screenWidth - (GameCanvas.charWidth << 2), true);
                  // The rolling text starts one line height above the bottom of the screen.
                  this.rollY = (short) (GameCanvas.screenHeight - GameCanvas.fontHeight);
                  screenId = 36;
                  break;
               }
               case 32: {
                  Message msg = (Message) event;
                  this.waitingTask = msg;
                  // text is the picture path and subtitle the caption.
                  showBanner(msg.text, msg.subtitle);
                  break;
               }
               case 33: {
                  Message msg = (Message) event;
                  this.waitingTask = msg;
                  openCombine();
                  break;
               }
               case 50: {
                  Message msg = (Message) event;
                  releaseTask(msg);
                  advanceSequence();
                  break;
               }
               case 51: {
                  Message msg = (Message) event;
                  releaseTask(msg);
                  advanceSequence();
                  // The event is closed before the canvas changes state.
                  GameCanvas.instance.setScene((byte) 1);
                  break;
               }
               case 100: {
                  Message msg = (Message) event;
                  // Enabling and disabling tasks close at once.
                  Task.enable(msg.value);
                  releaseTask(msg);
                  advanceSequence();
                  break;
               }
               case 101: {
                  Message msg = (Message) event;
                  Task.disable(msg.value);
                  releaseTask(msg);
                  advanceSequence();
                  break;
               }
               case 102: {
                  Message msg = (Message) event;
                  this.waitingTask = msg;
                  int questId;
                  // Marks the task done and shows its name in the task dialog, which closes the
                  // event on key 65536.
                  Task.markDone(questId = msg.value);
                  showTaskDialog(Task.getTaskName(questId), (byte) 1);
                  break;
               }
               case 103: {
                  Message msg = (Message) event;
                  this.waitingTask = msg;
                  int questId;
                  // Registers the task and shows its name in the task dialog with the first
                  // header.
                  Task.register(questId = msg.value);
                  showTaskDialog(Task.getTaskName(questId), (byte) 0);
                  break;
               }
               case 150: {
                  Message msg = (Message) event;
                  int dramaId;
                  // A negative drama id is ignored, but the event is still finished.
                  if ((dramaId = msg.value) >= 0) {
                     addPhaseDrama(dramaId);
                  }
                  releaseTask(msg);
                  advanceSequence();
                  break;
               }
               case 151: {
                  Message msg = (Message) event;
                  int dramaId;
                  // A negative drama id is ignored, but the event is still finished.
                  if ((dramaId = msg.value) >= 0) {
                     removePhaseDrama(dramaId);
                  }
                  releaseTask(msg);
                  advanceSequence();
                  break;
               }
               case 200: {
                  Message msg = (Message) event;
                  int id = msg.value;
                  byte direction = (byte) msg.second;
                  short targetX = (short) msg.third;
                  short targetY = (short) msg.fourth;
                  // enabled makes the mover the camera target while it walks.
                  boolean passable = msg.enabled;
                  // Records which lookup found the mover, so the matching startRoute cast is used.
                  // Type 1 is searched first and type 2 is the fallback.
                  int kind = 1;
                  GameObject mover;
                  if ((mover = findSprite((byte) 1, id)) == null) {
                     kind = 2;
                     mover = findSprite((byte) 2, id);
                  }
                  // An id found in neither group finishes the event, so the queue does not stall.
                  if (mover == null) {
                     releaseTask(msg);
                     advanceSequence();
                     break;
                  }
                  short startX = mover.x;
                  short startY = mover.y;
                  MapLoader finder;
                  // The path is searched on tiles: positions are divided by the tile size, and
                  // TileMap.tileFlags includes the tiles blocked by gather points.
                  int[][] path = (finder = new MapLoader(TileMap.cols, TileMap.rows, TileMap.tileFlags, true))
                        .findPath(startX / TileMap.tileWidth, startY / TileMap.tileHeight, targetX / TileMap.tileWidth,
                              targetY / TileMap.tileHeight);
                  finder.clear();
                  // With no path, the event is finished here. Once a path is set, startRoute receives
                  // the event instead of this method finishing it.
                  if (path != null) {
                     mover.setPath(path);
                     if (mover.routePoints != null && mover.routePoints.size() > 0) {
                        if (passable) {
                           mover.makeCurrent();
                        }
                        // each step is stored as "column|row"
                        String step = (String) mover.routePoints.elementAt(0);
                        mover.routePoints.removeElementAt(0);
                        int separator = step.indexOf("|", 0);
                        int column = Integer.parseInt(step.substring(0, separator));
                        int row = Integer.parseInt(step.substring(separator + 1, step.length()));
                        if (kind == 1) {
                           ((Hero) mover)
                                 .startRoute(msg, (short) (column * TileMap.tileWidth + (TileMap.tileWidth >> 1)),
                                 (short) (row * TileMap.tileHeight + (TileMap.tileHeight >> 1)), direction);
                           break;
                        }
                        ((Monster) mover)
                              .startRoute(msg, (short) (column * TileMap.tileWidth + (TileMap.tileWidth >> 1)),
                              (short) (row * TileMap.tileHeight + (TileMap.tileHeight >> 1)), direction);
                     }
                     break;
                  }
                  releaseTask(msg);
                  advanceSequence();
                  break;
               }
               case 201: {
                  Message msg = (Message) event;
                  int id = msg.value;
                  short x = (short) msg.second;
                  short y = (short) msg.third;
                  byte direction = (byte) msg.fourth;
                  GameObject target;
                  // Only type 1 objects are moved. An unknown id just finishes the event.
                  if ((target = findSprite((byte) 1, id)) != null) {
                     // Teleports the role and turns it to the given direction.
                     target.setPosition(x, y);
                     target.setHeadDir(direction);
                     // Only objects of kind 11 replay an action. Direction 3 plays action 0,
                     // direction 4 plays action 1, and other directions only turn the object.
                     if (target.kind == 11) {
                        if (direction == 3) {
                           target.setAnimIndex((byte) 0, target.anim);
                        } else if (direction == 4) {
                           target.setAnimIndex((byte) 1, target.anim);
                        }
                     }
                  }
                  releaseTask(msg);
                  advanceSequence();
                  break;
               }
               case 202: {
                  Message msg = (Message) event;
                  int id = msg.value;
                  // second is the delay handed to startAction.
                  short delay = (short) msg.second;
                  int kind = 1;
                  GameObject waiter;
                  if ((waiter = findSprite((byte) 1, id)) == null) {
                     kind = 2;
                     waiter = findSprite((byte) 2, id);
                  }
                  // A found waiter takes over the event through startAction. Only a missing id
                  // finishes it here.
                  if (waiter != null) {
                     if (kind == 1) {
                        ((Hero) waiter).startAction(msg, delay);
                        break;
                     }
                     ((Monster) waiter).startAction(msg, delay);
                     break;
                  }
                  releaseTask(msg);
                  advanceSequence();
                  break;
               }
               case 203: {
                  Message msg = (Message) event;
                  int id = msg.value;
                  byte direction = (byte) msg.second;
                  Hero npc;
                  if ((npc = (Hero) findSprite((byte) 1, id)) != null) {
                     npc.setHeadDir(direction);
                     // Turns the role and plays its idle animation; an unknown id only closes the
                     // event.
                     npc.playIdleAnim();
                  }
                  releaseTask(msg);
                  advanceSequence();
                  break;
               }
               case 204: {
                  Message msg = (Message) event;
                  int id = msg.value;
                  byte direction = (byte) msg.second;
                  short x = (short) msg.third;
                  short y = (short) msg.fourth;
                  String kind;
                  // Spawned monsters join spawnedMonsters and spawned npcs join spawnedRoles. Any other
                  // kind spawns nothing, but the event is still finished.
                  if ((kind = msg.text).equals("monster")) {
                     Monster monster;
                     (monster = new Monster((byte) 2, id, snapToTileX(x), snapToTileY(y))).setHeadDir(direction);
                     monster.chooseAnim();
                     monster.applyLevelStats(10);
                     spawnedMonsters = appendSprite(spawnedMonsters, monster, false);
                  } else if (kind.equals("npc")) {
                     Hero npc;
                     (npc = new Hero((byte) 1, id, snapToTileX(x), snapToTileY(y))).setHeadDir(direction);
                     spawnedRoles = appendSprite(spawnedRoles, npc, false);
                  }
                  releaseTask(msg);
                  advanceSequence();
                  break;
               }
               case 205: {
                  Message msg = (Message) event;
                  int id = msg.value;
                  String kind;
                  // Removes every spawned monster or role of this kind; map and task objects are
                  // not touched.
                  if ((kind = msg.text).equals("monster")) {
                     removeSpritesByKind(id, (byte) 2);
                  } else if (kind.equals("npc")) {
                     removeSpritesByKind(id, (byte) 1);
                  }
                  releaseTask(msg);
                  advanceSequence();
                  break;
               }
               default:
                  break;
            }
         }
      }
   }


	/**
	 * Mode 1 filters spawnedRoles and mode 2 filters spawnedMonsters; any other mode changes nothing.
	 * Every element must be a Hero (mode 1) or a Monster (mode 2), or the cast throws. If
	 * nothing is left, the array becomes null rather than zero-length.
	 */
	private static void removeSpritesByKind(int kind, byte mode) {
		int count;
		Vector kept;
		switch (mode) {
			case 1:
				if (spawnedRoles == null || spawnedRoles.length <= 0) {
					return;
				}

				kept = new Vector();
				count = spawnedRoles.length;
				for (int j = 0; j < count; j++) {
					Hero npc = (Hero) spawnedRoles[j];
					if (npc.kind != kind) {
						kept.addElement(npc);
					}
				}

				if (kept.size() > 0) {
					spawnedRoles = new GameObject[kept.size()];
					// copyInto fills the new array in the kept order, so the survivors keep their
					// relative order.
					kept.copyInto(spawnedRoles);
				} else {
					spawnedRoles = null;
				}
				break;
			case 2:
				if (spawnedMonsters == null || spawnedMonsters.length <= 0) {
					return;
				}

				kept = new Vector();
				count = spawnedMonsters.length;
				for (int j = 0; j < count; j++) {
					Monster monster = (Monster) spawnedMonsters[j];
					if (monster.kind != kind) {
						kept.addElement(monster);
					}
				}

				if (kept.size() > 0) {
					spawnedMonsters = new GameObject[kept.size()];
					kept.copyInto(spawnedMonsters);
				} else {
					spawnedMonsters = null;
				}
				break;
		}
	}

	/**
	 * Pushes the current screen and shows fade screen 24. resumeScript goes to ScreenFade: true
	 * for the script fades of events 8 and 9, false for map entry.
	 */
	private static void startFade(boolean fadeIn, boolean resumeScript) {
		pushState(screenId);
		screenId = 24;
		ScreenFade.start(fadeIn, resumeScript);
	}

	/**
	 * Pops the current screen, finishes the waiting event and moves the sequence on, in that
	 * order.
	 */
	public final void resumeSequence() {
		popState();
		releaseTask(waitingTask);
		advanceSequence();
	}

	/**
	 * msg.second is narrowed to short: a count of 3 adds three items and shows " x3". A zero or
	 * negative count adds nothing, but the dialog still appears.
	 */
	private void showItemGain(Message msg) {
		waitingTask = msg;
		int itemId = msg.value;
		short count = (short) msg.second;
		for (short i = 0; i < count; i++) {
			hero.addItem(new Item(itemId));
		}

		String name = ItemDatabase.findItem(itemId).name;
		// The text uses the same markup as the other dialogs, with the name taken from
		// ItemDatabase.
		showChoiceDialog("获得物品&$" + name + " x" + count + "/", false, false);
	}

	/**
	 * Item j is checked against itemCounts[j], so itemCounts must be at least as long as itemIds.
	 * An empty itemIds counts as having everything and picks the sequence keyed by
	 * check.successEvent.
	 */
	private void branchOnHeldItems(ItemCheckEvent check) {
		int[] itemIds = check.itemIds;
		int[] itemCounts = check.counts;
		int successEvent = check.successEvent;
		int failureEvent = check.failureEvent;
		int ownerId = check.objectId;

		int itemCount = itemIds.length;
		boolean hasAll = true;
		for (int j = 0; j < itemCount; j++) {
			if (!hero.hasItem(itemIds[j], itemCounts[j]))
			{
				hasAll = false;
				break;
			}
		}
		// The check closes before the next record starts, so the new sequence takes over from it.
		releaseTask(check);
		advanceSequence();
		Vector next = null;
		if (hasAll) {
			next = findSequence(ownerId, successEvent);
		} else {
			next = findSequence(ownerId, failureEvent);
		}

		startSequence(next, firstStepIndex);
	}

	/**
	 * Hides every map monster and closes the event; spawned and task monsters stay as they are.
	 */
	private void deactivateMonsters(Message msg) {
		if (mapMonsters != null && mapMonsters.length > 0) {
			int count = mapMonsters.length;
			for (int j = 0; j < count; j++) {
				mapMonsters[j].active = false;
			}
		}
		releaseTask(msg);
		advanceSequence();
	}

	/**
	 * Parks the event on hero.task and raises one keysDown flag, so updateGame keeps prompting for
	 * that key.
	 */
	private void awaitSkillKey(Message msg) {
		hero.task = msg;
		int keyCode = msg.value;
		
		keysDown = new boolean[6];
		for (int j = 0; j < keysDown.length; j++) {
			keysDown[j] = false;
		}

		// Mark the flag of the key code carried by the message
		switch (keyCode) {
			case '*':
				keysDown[0] = true;
				break;
			case '#':
				keysDown[1] = true;
				break;
			case '1':
				keysDown[2] = true;
				break;
			case '3':
				keysDown[3] = true;
				break;
			case '7':
				keysDown[4] = true;
				break;
			case '9':
				keysDown[5] = true;
				break;
			default:
				break;
		}
	}

	/**
	 * Must not run again until tileMap and hero are set again: both are nulled here, so a second
	 * call throws NullPointerException on tileMap.reset().
	 */
	public final void release() {
		// Task state is reset before anything else is released.
		Task.reset();

		GameImages.talkTopCorner = null;
		GameImages.talkBottomCorner = null;
		GameImages.talkTopBorder = null;
		GameImages.talkBase = null;
		GameImages.talkArrow = null;
		GameImages.hintTopCorner = null;
		GameImages.hintBottomCorner = null;
		GameImages.statusBar = null;
		GameImages.smallNumbers = null;
		GameImages.bigNumbers = null;
		GameImages.buttonImage = null;
		GameImages.bigSkillFrame = null;
		GameImages.smallSkillFrame = null;
		GameImages.whiteNumbers = null;
		GameImages.chainImage = null;
		GameImages.selectFrame = null;
		GameImages.attributeBar = null;
		GameImages.shopMoneyIcon = null;
		GameImages.shopNumbers = null;
		GameImages.shopButtonBase = null;
		GameImages.shopButtonCorner = null;
		GameImages.shopWord1 = null;
		GameImages.shopWord2 = null;
		GameImages.bigSkillIcons = null;
		GameImages.roadArrow = null;
		GameImages.shangImage = null;
		GameImages.levelUpImage = null;
		GameImages.criticalImage = null;
		GameImages.bjImages = null;
		GameImages.statBars = null;

		Animation.release(GameImages.exitAnim);
		GameImages.exitAnim = null;
		Animation.release(GameImages.lightBallAnim);
		GameImages.lightBallAnim = null;
		Animation.release(GameImages.attackEffectAnim);
		GameImages.attackEffectAnim = null;
		Animation.release(GameImages.fallItemAnim);
		GameImages.fallItemAnim = null;
		Animation.release(GameImages.dialogBubbleAnim);
		GameImages.dialogBubbleAnim = null;
		Animation.release(GameImages.taskWhAnim);
		GameImages.taskWhAnim = null;
		Animation.release(GameImages.taskGthAnim);
		GameImages.taskGthAnim = null;
		Animation.release(GameImages.levelEffectAnim);
		GameImages.levelEffectAnim = null;

		GameImages.optionNameIcons = null;
		GameImages.optionHeadIcons = null;
		GameImages.optionIcons = null;
		GameImages.fanImage = null;
		GameImages.arrowImage = null;
		GameImages.menuImage = null;
		GameImages.menuSelectImage = null;
		GameImages.taskFrame = null;
		GameImages.taskArrow = null;
		GameImages.attributeIcon = null;
		GameImages.attributeWord = null;
		GameImages.skillIcon = null;
		GameImages.haButton = null;
		GameImages.haArrow = null;
		GameImages.haWord = null;
		GameImages.haBack = null;
		GameImages.onButton = null;
		GameImages.offButton = null;

		// tileMap is reset before it is dropped.
		tileMap.reset();
		tileMap = null;


		GameObject.unloadRoleAnis();

		hero.clearAll();
		hero = null;

		Effect.effects = null;
		ItemDrop.entries = null;
		FloatingEffect.effects.removeAllElements();
		
		RoleSprite.releaseAllAnims();
		// phaseDramaIds is emptied, not nulled, so the same vector is used by the next game.
		phaseDramaIds.removeAllElements();
		
		mapRoles = null;
		spawnedRoles = null;
		gatherPoints = null;
		
		mapMonsters = null;
		spawnedMonsters = null;
		
		taskMonsters = null;
		sortedObjects = null;

		mapAreas.removeAllElements();
		
		herbPickups = null;
		
		waitingTask = null;
		currentStep = null;
		sequence = null;
		
		screenStack.removeAllElements();
		// Story flags start empty for the next game.
		storyFlags = "";
		
		sortedObjects = null;
		if (floatingTexts != null) {
			floatingTexts.removeAllElements();
		}
		if (floatingPositions != null) {
			floatingPositions.removeAllElements();
		}

		// Category images are cleared slot by slot before the array is dropped.
		if (ItemCategory.images != null) {
			for (int i = 0; i < ItemCategory.images.length; i++) {
				ItemCategory.images[i] = null;
			}
			ItemCategory.images = null;
		}
		
		ItemDatabase.intros = null;
		SavePoint.unloadAnim();
		GameImages.releaseLoadingImages();
		System.gc();
	}
	
	
	/**
	 * Handles shop input. With no overlay it moves the cursor, switches tabs, opens a quantity
	 * dialog or leaves the shop; with a quantity dialog it changes the count and completes or
	 * cancels the trade; with the notice, key 114688 closes it.
	 */
	private void updateShop()
	{
		if(tradeDialog == 0)
		{
			if(GameCanvas.isKeyJustPressed(65536, true))   //返回.
			{
				// Leaving drops the lists, pops the shop screen and finishes the shop event if one
				// opened it.
				shopLists = null;
				
				popState();
				
				if(this.waitingTask != null)	{
					this.releaseTask(this.waitingTask);
					this.advanceSequence();
				}
			}
			else if(GameCanvas.isKeyJustPressed(49152, true))   //确认.
			{
				if(shopLists == null || shopLists[shopTab] == null || shopLists[shopTab].size() <= 0)
					return;
					 
				int index = shopScroll + shopCursor;
				Item item = (Item)shopLists[shopTab].elementAt(index);
	 
				if(shopTab == 0)
				{
					// A purchase needs gold for one unit; otherwise the notice opens instead of
					// the quantity dialog.
					if(hero.getGold() < item.price)   
					{
						selectItem((byte)3, item);
					}else {
						selectItem((byte)1, item);
					}
				}else if(shopTab == 1)
				{
					selectItem((byte)2, item);
				}
			}else if(GameCanvas.isKeyJustPressed(1024, true))   //上.
			{
				if(shopCursor == 0)
				{
					// Up from the top row scrolls the window first, before the cursor moves.
					shopScroll--;
					shopScroll = shopScroll < 0 ? (short)0 : shopScroll;
				}
				
				if(shopScroll + shopCursor > 0)  {
					scrolling = true;
					resetScroll();
				}
				
				shopCursor--;
				shopCursor = shopCursor < 0 ? (short)0 : shopCursor;			
			}else if(GameCanvas.isKeyJustPressed(2048, true))   //下.
			{
				if(shopLists == null || shopLists[shopTab] == null)
				    return;
			
				if(shopCursor == 2 && shopLists[shopTab].size() > 3)
				{
					shopScroll++;
					shopScroll = (short)(shopScroll > shopLists[shopTab].size() - 3 ? 
							 shopLists[shopTab].size() - 3 : shopScroll);
				}
				
				// The scroll flag is set, and the cursor moves, only when a further entry exists
				// below, so the cursor never passes the last entry.
				if(shopScroll + shopCursor < shopLists[shopTab].size() - 1)	
				{
					scrolling = true;
					resetScroll();
					shopCursor++;
				}
				
				shopCursor = shopCursor > 2 ? (short)2 : shopCursor;
			}else if(GameCanvas.isKeyJustPressed(4096, true))   //左.
			{
				// Switching tabs resets the cursor and scroll, and the two tabs wrap.
				shopCursor = 0;
				shopScroll = 0;
				
				shopTab--;
				shopTab = shopTab < 0 ? (byte)1 : shopTab;
			}else if(GameCanvas.isKeyJustPressed(8192, true))   //右.
			{
				shopCursor = 0;
				shopScroll = 0;
				
				shopTab++;
				shopTab = shopTab > 1 ? (byte)0 : shopTab;
			}
		}else {
			if(tradeDialog == 3)
			{
				if(GameCanvas.isKeyJustPressed(114688, true))
				{
					tradeDialog = 0;
					GameCanvas.clearKeys();
				}
			}else {
				if(GameCanvas.isKeyJustPressed(49152, true))
				{
					if(shopTab == 0)
					{
						// Buying adds tradeCount new items, refreshes the sell list and takes
						// tradeTotal gold.
						for(int i = 0; i < tradeCount; i++)
						{
							Item item = new Item(tradeItem.id);
							
							hero.addItem(item);
						}
						
						shopLists[1] = hero.listItems(true);
						
						tradeDialog = 0;
						
						hero.spendGold(tradeTotal);
					}else if(shopTab == 1)
					{
						// Selling lowers the stack, removes it when empty, rebuilds the sell list
						// from the hero and adds the gold.
						int index = shopLists[shopTab].indexOf(tradeItem);
						
						tradeItem.stock -= tradeCount;
						
						if(tradeItem.stock <= 0)
							shopLists[shopTab].removeElementAt(index);
						shopLists[shopTab] = hero.listItems(true);
						
						tradeDialog = 0;
						hero.addGold(tradeTotal);
						
						{
							// Selling can shrink the list. With 3 or fewer entries the window
							// resets and the cursor is pulled onto the last entry. For example, a
							// size of 2 moves a cursor on row 2 to row 1.
							int size = shopLists[shopTab].size();
							
							if(size <= 3)
							{
								shopScroll = 0;
								shopCursor = (short)(shopCursor >= size ? size - 1 : shopCursor);
							}else {
								// Otherwise the offset is clamped so that three rows stay filled.
								// For example, a size of 5 allows at most offset 2.
								shopScroll = (short)(shopScroll >= size - 3 ? size - 3 : shopScroll);
							}			
						}
					}
					
					GameCanvas.clearKeys();
				}else if(GameCanvas.isKeyJustPressed(65536, true))
				{
					tradeDialog = 0;
					
					tradeItem = null;
					tradeNotice = null;
				}else if(GameCanvas.isKeyJustPressed(4096, true))  
				{
					tradeCount--;
					// The count does not drop below 1.
					tradeCount = tradeCount <= 0 ? (short)1 : tradeCount;
					
					Item master = ItemDatabase.findItem(tradeItem.id);
					// The total always comes from the ItemDatabase entry: price when buying, value
					// when selling. For example, 3 units at 40 give 120.
					tradeTotal = tradeCount * (shopTab == 0 ? master.price : master.value);
				}else if(GameCanvas.isKeyJustPressed(8192, true)) 
				{
					int limit;
					
					if(shopTab == 0)
					{
						// Buying is limited by gold over price and selling by stock, both capped
						// at 99: 250 gold at 40 each allows 6.
						limit = hero.getGold() / tradeItem.price;
						limit = limit > 99 ? 99 : limit;
					}else 
					{
						limit = tradeItem.stock;
						limit = limit > 99 ? 99 : limit;
					}
					
					tradeCount++;
					tradeCount = (short)(tradeCount > limit ? limit : tradeCount);
					
					Item master = ItemDatabase.findItem(tradeItem.id);
					tradeTotal = tradeCount * (shopTab == 0 ? master.price : master.value);	
				}
			}
		}
	}
	
	
	/**
	 * Opens trade dialog 1, 2 or 3 for item. Dialog 3 only sets the notice text; the others start
	 * at one unit and its total.
	 */
	private void selectItem(byte dialog, Item item)
	{
		GameCanvas.clearKeys();

		if(item == null)
			return;

		tradeDialog = dialog;
		tradeItem = item;
		
		if(dialog == 3)
		{
			tradeNotice = "金币不足，无法购买";
			return;
		}
		
		int value = 0;
		
		if(shopTab == 0)
		{
			Item master = ItemDatabase.findItem(item.id);
			value = master.price;
		}else if(shopTab == 1)
		{
			Item master = ItemDatabase.findItem(item.id);
			value = master.value;
		}
		
		tradeCount = 1;
		tradeTotal = tradeCount * value;
	}
	
	
	/**
	 * Counts slots holding an item; a null array gives 0.
	 */
	private int countEmbedded()
	{
		int count = 0;
		
		if(embeddedIds == null)
			return 0;
		
		int slotCount = embeddedIds.length;
		
		for(int i = 0; i < slotCount; i++)
		{
			if(embeddedIds[i] != -1)
				count += 1;
		}

		return count;
	}
	
	
	/**
	 * True when some slot holds id and the hero holds at least count of it.
	 */
	private boolean isEmbeddedAndHeld(int id, int count)
	{
		if(embeddedIds != null && embeddedIds.length > 0)
		{
			int slotCount = embeddedIds.length;
			
			for(int i = 0; i < slotCount; i++)
			{
				if(embeddedIds[i] == id && hero.countItem(id) >= count)
				{
					return true;
				}
			}
			
		}
		
		return false;
	}
	
	
	/**
	 * Runs one update of the game scene. A dead hero only waits for the return key; an open notice
	 * takes the keys and stops everything else; otherwise the screen in screenId is updated, and
	 * screens without their own handler run updateGame before the choice dialog or speech panel
	 * handling.
	 */
	public final void  advance()
	{
		// While the hero is dead nothing else updates. Only 65536 pressed without 32768 sets
		// pendingScene to 1.
		if(hero != null && hero.isDead())
		{
			if(!GameCanvas.isKeyJustPressed(32768, false) && GameCanvas.isKeyJustPressed(65536, false))
			{
				GameCanvas.pendingScene = 1;
			}
			
			return;
		}
		
		boolean noticeShown = noticeVisible;
	
		if(noticeShown)
		{
			if(GameCanvas.isKeyJustPressed(32768, true))
			{
				// Confirm runs the notice action: 0 sets pendingScene to 1, 1 saves the current
				// slot.
				switch(noticeAction)
				{
					case 0:
						GameCanvas.pendingScene = 1;
						hideNotice();
						break;
					case 1:
						// The save runs before the notice closes and the dialog opens; the
						// dialog says whether it was written.
						boolean saved = SaveStore.saveGame(SaveStore.currentSlot);
						hideNotice();
						
						// The result dialog locks input until it closes.
						showChoiceDialog(saved ? "游戏已保存" : "游戏保存失败", false, true);
						break;
					default:
						break;
				}
			}else if(GameCanvas.isKeyJustPressed(65536, true))
			{
				hideNotice();
			}
		}
		
		if(noticeShown)
			return;
		
		switch(screenId)
		{
			case 27:
				updateCaption();
				break;
			case 29: 
			{
				// sceneAnimFrame walks the sequence frames. On the last frame the animation is
				// released and the screen is popped.
				if(sceneAnimFrame < Animation.getSequenceLength(sceneAnim ,sceneAnimSequence) - 1)
				{
					sceneAnimFrame++;
				}else 
				{
					sceneAnimFrame = 0;

					Animation.release(sceneAnim);
					sceneAnim = null;
			
					if(waitingTask != null)
					{	
						popState();
						
						this.releaseTask(waitingTask);
						this.advanceSequence();
					}	
				}
			}
				break;
			case 35:
				if(screenId == 35)
				{
					if(taskDialogStep < 5)
					{
						taskDialogStep++;
					}else 
					{
						// Key 65536 closes the fully open task dialog, pops its screen and
						// finishes the event.
						if(GameCanvas.isKeyJustPressed(65536, true))
						{
							taskDialogLines = null;
		
							popState();
							
							if(instance.waitingTask != null)	{
								instance.releaseTask(instance.waitingTask);
								instance.advanceSequence();
							}
						}
					}
				}
				break;
			case 33:
				updateGameMenu();
				break;		
			case 26:
			{
				if(veilLifting)        
				{
					veilAlpha -= 15;

					if(veilAlpha <= 0)
						veilAlpha = 0;
					
					if(veilAlpha <= 0)
					{
						holdFrames++;
					
						if(holdFrames >= 5)
							veilLifting = false;
					}
				}else {
					veilAlpha += 20;
				   
					if(veilAlpha >= 255)
					{
						veilAlpha = 255;
					 
						popState();
							
						this.releaseTask(waitingTask);
						this.advanceSequence();
					}
				}
			}
				break ;
			case 38:
				if(GameCanvas.isKeyJustPressed(32768, true))
				{
					// Combining needs at least one filled slot. Recipes are chosen by how many
					// slots are filled and checked in order; the first whose ingredients are all
					// embedded and held in the needed counts consumes them and adds its product.
					if(combineStage == 0)
					{
						if(countEmbedded() > 0)
						{
							combineSucceeded = false;
							
							int filledSlots = countEmbedded();
							
							if(filledSlots == 2)
							{
								// Two slots holding ids 201 and 13, with at least 1 and 3 held,
								// consume those counts and give item 205.
								if(isEmbeddedAndHeld(201, 1) && isEmbeddedAndHeld(13, 3))
								{
									Item ingredient = hero.findItem(201);
									Item.consumeMany(ingredient,1,hero);
									
									ingredient = hero.findItem(13);
									Item.consumeMany(ingredient,3,hero);
									
									Item product = new Item(205);
									hero.addItem(product);
									
									combineSucceeded = true;
								}
								else if(isEmbeddedAndHeld(301, 1) && isEmbeddedAndHeld(13, 4))
								{
									Item ingredient = hero.findItem(301);
									Item.consumeMany(ingredient,1,hero);
		
									ingredient = hero.findItem(13);
									Item.consumeMany(ingredient,4,hero);
									
									Item product = new Item(306);
									hero.addItem(product);
									
									combineSucceeded = true;
								}
								else if(isEmbeddedAndHeld(0, 1) && isEmbeddedAndHeld(601, 1))
								{
									Item ingredient = hero.findItem(0);
									Item.consumeMany(ingredient,1,hero);
									
									ingredient = hero.findItem(601);
									Item.consumeMany(ingredient,1,hero);
									
									Item product = new Item(1);
									hero.addItem(product);
									
									combineSucceeded = true;
								}
							}else if(filledSlots == 3)
							{
								if(isEmbeddedAndHeld(402, 5) && isEmbeddedAndHeld(404, 3) && isEmbeddedAndHeld(13, 5))
								{
									Item ingredient = hero.findItem(402);
									Item.consumeMany(ingredient,5,hero);
		
									ingredient = hero.findItem(404);
									Item.consumeMany(ingredient,3,hero);
									
									ingredient = hero.findItem(13);
									Item.consumeMany(ingredient,5,hero);
		
									Item product = new Item(206);
									hero.addItem(product);
		
									combineSucceeded = true;
								}
								else if(isEmbeddedAndHeld(204, 1) && isEmbeddedAndHeld(13, 10) && isEmbeddedAndHeld(402, 15))
								{
									Item ingredient = hero.findItem(204);
									Item.consumeMany(ingredient,1,hero);
									
									ingredient = hero.findItem(13);
									Item.consumeMany(ingredient,10,hero);
									
									ingredient = hero.findItem(402);
									Item.consumeMany(ingredient,15,hero);
									
									Item product = new Item(207);
                  hero.addItem(product);
									
									combineSucceeded = true;
								}
								else if(isEmbeddedAndHeld(301, 1) && isEmbeddedAndHeld(13, 6) && isEmbeddedAndHeld(401, 10))
								{
									Item ingredient = hero.findItem(301);
									Item.consumeMany(ingredient,1,hero);
									
									ingredient = hero.findItem(13);
									Item.consumeMany(ingredient,6,hero);
									
									ingredient = hero.findItem(401);
									Item.consumeMany(ingredient,10,hero);
									
									Item product = new Item(305);
									hero.addItem(product);
									
									combineSucceeded = true;
								}
								else if(isEmbeddedAndHeld(0, 2) && isEmbeddedAndHeld(601, 1) && isEmbeddedAndHeld(600, 1))
								{
									Item ingredient = hero.findItem(0);
									Item.consumeMany(ingredient,2,hero);
									
									ingredient = hero.findItem(601);
									Item.consumeMany(ingredient,1,hero);
									
									ingredient = hero.findItem(600);
									Item.consumeMany(ingredient,1,hero);
									
									Item product = new Item(2);
									hero.addItem(product);
									
									combineSucceeded = true;
								}
								else if(isEmbeddedAndHeld(0, 5) && isEmbeddedAndHeld(601, 1) && isEmbeddedAndHeld(503, 1))
								{
									Item ingredient = hero.findItem(0);
									Item.consumeMany(ingredient,5,hero);
									
									ingredient = hero.findItem(601);
									Item.consumeMany(ingredient,1,hero);
									
									ingredient = hero.findItem(503);
									Item.consumeMany(ingredient,1,hero);
									
									Item product = new Item(3);
									hero.addItem(product);
									
									combineSucceeded = true;
								}
								else if(isEmbeddedAndHeld(0, 1) && isEmbeddedAndHeld(601, 1) && isEmbeddedAndHeld(4, 1))
								{
									Item ingredient = hero.findItem(0);
									Item.consumeMany(ingredient,1,hero);
									
									ingredient = hero.findItem(601);
									Item.consumeMany(ingredient,1,hero);
									
									ingredient = hero.findItem(4);
									Item.consumeMany(ingredient,1,hero);
									
									Item product = new Item(7);
									hero.addItem(product);
									
									combineSucceeded = true;
								}
							}
							else if(filledSlots == 4)
							{
								if(isEmbeddedAndHeld(304, 1) && isEmbeddedAndHeld(402, 10) && isEmbeddedAndHeld(401, 10) && isEmbeddedAndHeld(13, 8))
								{
									Item ingredient = hero.findItem(304);
									Item.consumeMany(ingredient,1,hero);
									
									ingredient = hero.findItem(402);
									Item.consumeMany(ingredient,10,hero);
									
									ingredient = hero.findItem(401);
									Item.consumeMany(ingredient,10,hero);
									
									ingredient = hero.findItem(13);
									Item.consumeMany(ingredient,8,hero);

									Item product = new Item(307);
									hero.addItem(product);

									combineSucceeded = true;
								}else if(isEmbeddedAndHeld(3, 1) && isEmbeddedAndHeld(6, 1) && isEmbeddedAndHeld(601, 1) && isEmbeddedAndHeld(600, 3))
								{
									Item ingredient = hero.findItem(3);
									Item.consumeMany(ingredient,1,hero);
									
									ingredient = hero.findItem(6);
                  Item.consumeMany(ingredient,1,hero);
									
									ingredient = hero.findItem(601);
									Item.consumeMany(ingredient,1,hero);
									
									ingredient = hero.findItem(600);
									Item.consumeMany(ingredient,3,hero);
									
									Item product = new Item(10);
									hero.addItem(product);
									
									combineSucceeded = true;
								}
							}
							
							// Success relists the materials, resets the list position, empties the
							// slots and shows the result.
							if(combineSucceeded)
							{
								materials = hero.listItems(false);
								
								materialCursor = 0;
								materialScroll = 0;
								
								clearEmbedded();
								combineStage = 2;
		
								return;
							}
							
							// A failed combine still clears the slots and shows the result stage,
							// with combineSucceeded left false.
							clearEmbedded();
							combineStage = 2;
						}
					}
				}else if(GameCanvas.isKeyJustPressed(16384, true))
				{
					if(materials == null || materials.size() <= 0)
						return;
		
					// Key 16384 in stage 0 opens the option popup for a valid row; in stage 1 it
					// runs the chosen option.
					if(combineStage == 0)
					{
						int index = materialCursor + materialScroll;
						
						if(index < materials.size())
						{
							combineStage = 1;
							combineCursor = 0;
							
							return;
						}
					}else if(combineStage == 1)
					{
						if(combineOptions[combineCursor].equals("嵌入"))
						{
							int index = materialCursor + materialScroll;
							
							if(index <= materials.size() - 1)
							{
								Item material = (Item)materials.elementAt(index);
								
								boolean alreadyEmbedded = false;
								
								// An id already in a slot is not embedded twice; the popup just
								// closes.
								for(int i = 0, slotCount = embeddedIds.length; i < slotCount; i++)
								{
									if(embeddedIds[i] == material.id)
										alreadyEmbedded = true;
								}
	
								if(alreadyEmbedded)
								{
									combineStage = 0;
									return;
								}
								
								// The id goes into the first empty slot; with all four full, the
								// slots are cleared and it starts over in slot 0.
								if(embeddedIds[0] == -1)
								{
									embeddedIds[0] = material.id;
								}else if(embeddedIds[1] == -1)
								{
									embeddedIds[1] = material.id;
								}else if(embeddedIds[2] == -1)
								{
									embeddedIds[2] = material.id;
								}else if(embeddedIds[3] == -1)
								{
									embeddedIds[3] = material.id;
								}else {
									clearEmbedded();
									
									embeddedIds[0] = material.id;
								}
								
								combineStage = 0;
								return;
							}
						}else if(combineOptions[combineCursor].equals("取消"))
						{
							combineStage = 0;
							return;
						}				
					}
				}else if(GameCanvas.isKeyJustPressed(65536, true))
				{
					// Back in stage 0 leaves the screen, frees its picture and lists and finishes
					// the event; in stages 1 and 2 it returns to stage 0.
					if(combineStage == 0)
					{
						popState();

						GameImages.fumoImage = null;
	
						if(materials != null){
							materials.removeAllElements();
							materials = null;
						}
	
						combineOptions = null;
						combineTitle = null;
						embeddedIds = null;
							
						if(waitingTask != null)
						{
							this.releaseTask(waitingTask);
							this.advanceSequence();
						}
							
						return;
					}else if(combineStage == 1)
					{
						combineStage = 0;
						return;
					}else if(combineStage == 2)
					{
						combineStage = 0;
						return;
					}					
				}else if(GameCanvas.isKeyJustPressed(1024, true))  
				{
					if(materials == null || materials.size() <= 0)
						return;
		
					if(combineStage == 0)
					{
						// Up from the first material does nothing; otherwise the hint is sent to
						// the ticker again and the window scrolls when the cursor is on the top
						// row.
						if(materialCursor + materialScroll > 0)
						{
							resetScroll();
							showMessage("@" + TextStrings.combineHint + "/");
							
							if(materialCursor == 0)
							{
								materialScroll--;
								materialScroll = materialScroll < 0 ? (short)0 : materialScroll;
							}

							materialCursor--;
							materialCursor = materialCursor < 0 ? (short)0 : materialCursor;
		
							return;
						}
					}else if(combineStage == 1)
					{
						combineCursor--;
						combineCursor = combineCursor < 0 ? (byte)0 : combineCursor;
		
						return;
					}
				}else if(GameCanvas.isKeyJustPressed(2048, true))
				{
					if(materials == null || materials.size() <= 0)
						return;
					
					if(combineStage == 0)
					{
						// The window has materialRows rows. It scrolls only from its last row, and
						// the offset never passes size - materialRows.
						if(materialCursor == materialRows - 1 && materials.size() > materialRows)
						{
							materialScroll++;
							materialScroll = (short)(materialScroll > materials.size() - materialRows ? materials.size() - materialRows : materialScroll);
						}
						
						if(materialScroll + materialCursor < materials.size() - 1)
						{
							resetScroll();
							showMessage("@" + TextStrings.combineHint + "/");
						}
						
						materialCursor++;
						materialCursor = (short)(materialCursor > materialRows - 1 ? materialRows - 1 : materialCursor);
		
						return;
					}else if(combineStage == 1)
					{
						combineCursor++;
						combineCursor = (byte)(combineCursor >= combineOptions.length ? combineOptions.length - 1 : combineCursor);
		
						return;
					}	
				}else if(GameCanvas.isKeyJustPressed(4096, true))
				{
					//左右键在此界面无作用,只消耗按键.
				}else if(GameCanvas.isKeyJustPressed(8192, true))
				{
					
					return;
				}	
				break;
			case 32:
				updateMenu();
				break;		
			case 34:  
				updateShop();
				break;
			case 36:
				if(descLines == null) 
				{
					closeRollingText();
				}else {
					// The text rises 2 px per update, 4 while key 16384 is held.
					rollY -= 2;
								
					if(GameCanvas.isKeyDown(16384, true))
					{
						rollY -= 2;
					}
							
					// The caption closes once the last line has passed the top. For example, 10
					// lines at font height 16 close when rollY < -144.
					if(rollY < 0 - descLines.length * GameCanvas.fontHeight + GameCanvas.fontHeight)
					{
						closeRollingText();
						return;
					}
				}
		
				break;
			case 11:
				// Screens 11 and 12 belong to MainMenuScreen and are updated there.
				MainMenuScreen.adjustVolume();
				break;
			case 37:
				updateBanner();
				break;
			case 12:
				MainMenuScreen.turnPage();
				break;
			default:
				// Every other screen runs the world update first, then the choice dialog or speech
				// panel if one is current.
				updateGame();
				
				switch(screenId)
				{
					case 30:
						if(screenId == 30)
						{
							if(choiceStep < 5)
								choiceStep++;
							else if(GameCanvas.isKeyJustPressed(65536, true))
							{
								// Key 65536 turns to the next page while choicePage is below
								// length - 2, and otherwise closes the dialog.
								if(choicePage < choiceLines.length - 2)
								{
									choicePage++;
								}else {
									choiceBlackout = false;
									choiceLines = null;
									
									// The input lock is released only if this dialog set
									// choiceLocksInput.
									if(choiceLocksInput)
									{
										GameCanvas.setInputLocked(false);
										choiceLocksInput = false;
									}
					
									popState();
									
									if(instance.waitingTask != null) {
										instance.releaseTask(instance.waitingTask);
										instance.advanceSequence();
									}
								}
							}
						}
						break;
					case 25:
						if(screenId == 25)
						{
							// The panel opens in five updates while the portrait slides in.
							if(panelStep < 5)
								panelStep++;
							
							portraitSlide += 4;
							portraitSlide = portraitSlide >= 0 ? (short)0 : portraitSlide;
							
							if(portraitSlide >= 0) 
							{
								if(messageLines != null && messageLines.length > 0)
								{
									// Key 81920 completes the typing line or turns the page, only
									// while an event waits on this panel; on the last page it
									// falls through to close.
									if(GameCanvas.isKeyJustPressed(81920, true) && waitingTask != null)
									{
										// The first press completes the line still being typed. A
										// later press turns to the next page of pageLines lines.
										if(revealedChars[typingLine + pageStart] < messageLines[typingLine + pageStart].length())
										{
											revealedChars[typingLine + pageStart] = (short)messageLines[typingLine + pageStart].length();
											return;
										}
																			
										if(pageStart + pageLines < messageLines.length)
										{
											pageStart += pageLines;
											typingLine = 0;
					
											return;
										}
									}else {
										return;
									}
								}else if(!GameCanvas.isKeyJustPressed(114688, true) || waitingTask == null)
								{
									return;
								}
								
								closeTextPanel();
							}
						}
						break;
					default:
						break;
				}
				break;		
				
		}
		
	}
}
