package unnamed;

import java.util.Vector;
import javax.microedition.lcdui.Image;

public final class GameScreen implements Scene {
    public  static byte                       action        = -1;
    private static TileMap                   gameState;
    public  static Hero                       hero;
    public  static Vector                     cachedItems   = new Vector();
    public  static GameObject[]               mapSprites;
    private static GameObject[]               altMapSprites;
    public  static GameObject[]               equipItems;
    public  static GameObject[]               downRoles;
    public  static GameObject[]               actorSprites;
    public  static GameObject[]               bosses;
    public  static GameObject[]               sprites;
    private static GameObject[]               allRoles;
    public  static Vector                     history      = new Vector();
    public  static String                     message      = "";
    public  static byte[]                     hotkeys      = new byte[6];
    public  static boolean                    busy;
    public        Packet                      menu;
    public        Vector                      activeTasks;
    public        Vector                      pathNodes;
    private       short                       cameraX;
    private       byte                        dialogMode   = 3;
    private static Vector                     activeSlots  = new Vector();
    public  static boolean                    blocked;
    public  static boolean                    needsRedraw;
    public  static GameScreen                 instance;
    private       int                         grid         [][] = new int[6][4];
    private static String                     menuLabels  [];
    private static String                     labels      [];
    private static short                      fullWidth;
    private static short                      blinkTimer;
    private       short                       cells       [][];
    private static byte                       defaultState;
    private       short                       cellWidth;
    private       short                       cellHeight;
    private       short                       frameTimes  [];
    private       short                       currentHeights  [];
    private       short                       curCost     [];
    private       short                       frameY      [];
    private       short                       barMax      [];
    private       short                       barMin      [];
    private       byte                        cursorCol;
    private       byte                        cursorRow;
    private       Vector                      bagItems;
    private       String                      dialogLines [];
    private       String                      bottomItems [];
    private       short                       dialogWidth;
    private       int                         dialogValues[];
    private       byte                        dialogIndex;
    private       byte                        animStep;
    private       Vector                      itemList;
    private static String                     lines       [];
    private static int                          counter;
    private static String                     choiceLines[][];
    private static short                      dialogWidth2; 
    private static byte                       choiceAnim;
    private static byte                       mode;
    private static boolean                    active;
    private static boolean                    choiceFlag;
    private static String                     hintTexts   [];
    private static byte                       levelIndex;
    private static short                      cheatCode;
    private static boolean                    dirty;
    private       Animation                   animation;
    private       short                       animationId;
    private       short                       dialogHeight;
    private       short                       dialogX;
    private       short                       dialogY;
    private       String                      messageLines  [];
    private       byte                        messageType;
    private       byte                        itemCount;
    private       short                       scrollOffset;
    private       short                       messageY;
    private       Image                       backgroundImage;
    private       boolean                     isBusy;
    private       byte                        busyCount;
    private       short                       charCounts[];
    private       byte                        columnIndex;
    private       GameObject                  activeWidget;
    private       boolean                     buttonDown [] = new boolean[3];
    private       boolean                     buttonHeld[] = new boolean[3];
    private       String                      captionLines  [];
    private       int                         captionColors [];
    private       short                       choiceX;
    private       short                       choiceY;
    private       short                       choiceWidth;
    private       short                       choiceHeight;
    private       short                       choiceAlpha;
    private       boolean                     choiceActive;
    private       short                       choiceSelected;
    private       short                       keyBuf[];
    private       short                       keyHist[];
    private       short                       keyCount;
    private       boolean                     finished;
    private       String                      descLines[];
    private       short                       inputY;
    private       Image                       banner;
    private       short                       bannerX;
    private       short                       bannerY;
    private       Vector                      dustList;
    private       short                       eventCount;
    private       short                       eventTimer;
    private       Vector                      choices;
    private       short                       choiceOffset;
    private       short                       choiceIndex;
    private       byte                        musicId; 
    private       byte                        musicState;
    private       byte                        musicOn;
    private       String                      buttonLabels  [];
    private       String                      hintText;
    private       int                         equipIds      [];
    private       boolean                     dirty2;
    private       byte                        musicTrack;
    private       int                         bonus;
    private       Vector                      bagItems2;
    private       byte                        visibleRows;
    private       byte                        equipCursor;
    private       short                       equipScroll;
    private       short                       itemScroll;
    private       short                       itemCursor;
    private       byte                         spawnDir; 
    private       SkillDef                    npcData;
    private       byte                        npcIndex;
    private       String                      lines2        [];
    private       Item                        npcPanel;
    private       String                      equipActions  [];
    private       byte                        actionCursor;
    private       short                       npcTimer;
    private       short                       npcDelay;
    private       short                       panelWidth;
    private       short                       npcLimit;
    private       short                       cursorRow2; 
    private       short                       scrollOffset2;
    private       byte                        tabIndex;
    private       byte                        bossLevel;
    private       Item                        bossPanel;
    private       Vector                      bossLists     [];
    private       short                       bossIndex;
    private       int                         amount;
    private       String                      bossName;
    private static boolean            scrolling;
    private static short             minLevel;
    private static short                      maxLevel;
    private static short                      levelCap;
    private String defaultNames[] = { "", "", "" };
    private byte defaultBytes     [] = new byte[3];
    private static int              backgroundOffsetY     = 0;
    private static int   busyLimit              = 0;
    private static Vector            floatingTexts  = new Vector();
    private static Vector            floatingPositions = new Vector();
    private static short        messageX;
    private static short                  floatTextY;
    private static boolean            messageActive;
    public  static short                              fadeR;
    public  static short                              fadeG;
    public  static short                              fadeB;
    private        boolean                       pauseFlag;
    public         boolean                              keysDown[];

    /**
     * enterMap passes this instance to gameState.load, so create must run before update.
     */
    public static GameScreen create() {
        return instance = new GameScreen();
    }




    public final void update() {
        advanceLoading(1, false);

        // gameState has to exist before enterMap, which calls gameState.load on it.
        gameState = TileMap.create();

        advanceLoading(1, false);

        // The hero is built before both branches. The save load and the new-game setup both write
        // into this object.
        hero = new Hero((byte) 1, 0, (short) 100, (short) 150);
        hero.makeCurrent();

        advanceLoading(1, false);

        advanceLoading(1, false);

        GameImages.topCornerImage = Utils.loadImageIfAbsent(GameImages.topCornerImage, "/must/tupcorner.png");
        advanceLoading(1, false);

        GameImages.downCornerImage = Utils.loadImageIfAbsent(GameImages.downCornerImage, "/must/tdowncorner.png");
        advanceLoading(1, false);

        GameImages.topBorderImage = Utils.loadImageIfAbsent(GameImages.topBorderImage, "/must/tupborder.png");
        advanceLoading(1, false);

        GameImages.baseImage = Utils.loadImageIfAbsent(GameImages.baseImage, "/must/tbase.png");
        advanceLoading(1, false);

        GameImages.talkArrowImage = Utils.loadImageIfAbsent(GameImages.talkArrowImage, "/must/talkarrow.png");
        advanceLoading(1, false);

        GameImages.hintTopCornerImage = Utils.loadImageIfAbsent(GameImages.hintTopCornerImage, "/must/hintupcorner.png");
        advanceLoading(1, false);

        GameImages.hintDownCornerImage = Utils.loadImageIfAbsent(GameImages.hintDownCornerImage, "/must/hintdownconer.png");
        advanceLoading(1, false);

        GameImages.attackImage = Utils.loadImageIfAbsent(GameImages.attackImage, "/must/attk.png");
        advanceLoading(1, false);

        GameImages.smallNumberImage = Utils.loadImageIfAbsent(GameImages.smallNumberImage, "/must/smallnumber.png");
        advanceLoading(1, false);

        GameImages.bigNumberImage = Utils.loadImageIfAbsent(GameImages.bigNumberImage, "/must/bignumber.png");
        advanceLoading(1, false);

        GameImages.buttonImage = Utils.loadImageIfAbsent(GameImages.buttonImage, "/must/button.png");
        advanceLoading(1, false);

        GameImages.bigSkillFrame = Utils.loadImageIfAbsent(GameImages.bigSkillFrame, "/must/bigskillframe.png");
        GameImages.smallSkillFrame = Utils.loadImageIfAbsent(GameImages.smallSkillFrame, "/must/smllskillframe.png");
        advanceLoading(1, false);

        GameImages.whiteNumberImage = Utils.loadImageIfAbsent(GameImages.whiteNumberImage, "/must/whitenumber.png");
        advanceLoading(1, false);

        GameImages.tieLianImage = Utils.loadImageIfAbsent(GameImages.tieLianImage, "/role/main/tielian.png");
        advanceLoading(1, false);

        GameImages.selectFrameImage = Utils.loadImageIfAbsent(GameImages.selectFrameImage, "/must/selframe.png");
        advanceLoading(1, false);

        GameImages.attackBarImage = Utils.loadImageIfAbsent(GameImages.attackBarImage, "/must/atttiao.png");
        advanceLoading(1, false);

        GameImages.shopMoneyIcon = Utils.loadImageIfAbsent(GameImages.shopMoneyIcon, "/must/shopmoneyicon.png");
        advanceLoading(1, false);

        GameImages.shopNumberImage = Utils.loadImageIfAbsent(GameImages.shopNumberImage, "/must/shopnumber.png");
        advanceLoading(1, false);

        GameImages.shopButtonBase = Utils.loadImageIfAbsent(GameImages.shopButtonBase, "/must/shopbuttonbase.png");
        advanceLoading(1, false);

        GameImages.shopButtonCorner = Utils.loadImageIfAbsent(GameImages.shopButtonCorner, "/must/shopbuttomcorner.png");
        advanceLoading(1, false);

        GameImages.shopWord1 = Utils.loadImageIfAbsent(GameImages.shopWord1, "/must/shopword1.png");
        advanceLoading(1, false);

        GameImages.shopWord2 = Utils.loadImageIfAbsent(GameImages.shopWord2, "/must/shopword2.png");
        advanceLoading(1, false);

        GameImages.bigSkillIcon = Utils.loadImageIfAbsent(GameImages.bigSkillIcon, "/must/bigskillicon.png");
        GameImages.roadArrow = Utils.loadImageIfAbsent(GameImages.roadArrow, "/must/roadarrow.png");
        GameImages.upArrowImage = Utils.loadImageIfAbsent(GameImages.upArrowImage, "/must/shang.png");
        GameImages.levelUpImage = Utils.loadImageIfAbsent(GameImages.levelUpImage, "/must/levelup.png");
        advanceLoading(1, false);

        GameImages.critImage = Utils.loadImageIfAbsent(GameImages.critImage, "/must/baoji.png");

        // The array is created fresh here, so every slot passed to loadImageIfAbsent is null, and
        // both frames are loaded again each time update runs. The same holds for attackFrames
        // below.
        GameImages.critFrames = new Image[2];
        GameImages.critFrames[0] = Utils.loadImageIfAbsent(GameImages.critFrames[0], "/must/bj_0.png");
        GameImages.critFrames[1] = Utils.loadImageIfAbsent(GameImages.critFrames[1], "/must/bj_1.png");
        advanceLoading(1, false);

        GameImages.attackFrames = new Image[3];
        for ( byte b = 0; b < GameImages.attackFrames.length; b++ ) {
            // b starts at 0, so the files read are att_1.png to att_3.png.
            GameImages.attackFrames[b] = Utils.loadImageIfAbsent(GameImages.attackFrames[b], new StringBuffer("/must/att_").append(b + 1).append(".png").toString());
        }
        advanceLoading(1, false);

        GameImages.jinchukouAnim = new Animation("/must/jinchukou.ani");
        advanceLoading(1, false);

        GameImages.guangqiuAnim = new Animation("/role/main/guangqiu.ani");
        advanceLoading(1, false);

        GameImages.attackEffectAnim = new Animation("/attackeffect.ani");
        advanceLoading(1, false);

        GameImages.fallItemAnim = new Animation("/must/fallitem.ani");
        advanceLoading(1, false);

        GameImages.dialogPaoAnim = new Animation("/must/dialogpao.ani");
        GameImages.taskWhAnim = new Animation("/must/taskwh.ani");
        GameImages.taskGthAnim = new Animation("/must/taskgth.ani");
        GameImages.levelEffectAnim = new Animation("/must/leveleffect.ani");
        advanceLoading(1, false);

        GameImages.loadOptionImages();
        advanceLoading(1, false);

        // A new game reads its start state from init.txt and returns before the save-loading
        // steps. Otherwise the saved game is loaded and the hero is placed at its saved map,
        // position and direction.
        if ( needsRedraw ) {
            // This is the default hotkey order for a new game. The save path leaves hotkeys to
            // SaveStore.loadGame.
            hotkeys = new byte[]{ 1, 3, 4, 5, 6, 2 };
            busy = false;

            hero.setLevel(1, false);
            hero.setState(0);

            String s = Utils.readResourceText("/provide/init.txt");

            // Each init.txt value runs from its key up to the next CRLF. A value that is missing
            // or not a number makes the parse throw NumberFormatException.
            GameObject.defaultState = Byte.parseByte(Utils.findValueBetween(s, "@moveSpeed", "\r\n"));
            // The moveSpeed value is stored in GameObject.defaultState as well as applied to the
            // hero.
            hero.setState(GameObject.defaultState);

            int startMapId = Integer.parseInt(Utils.findValueBetween(s, "@startMapId", "\r\n"));
            short startX = Short.parseShort(Utils.findValueBetween(s, "@startX", "\r\n"));
            short startY = Short.parseShort(Utils.findValueBetween(s, "@startY", "\r\n"));
            String startDirStr = Utils.findValueBetween(s, "@startDir", "\r\n");
            // "up", "down", "left" and "right" map to 1 to 4. Any other text leaves the direction
            // at 0.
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

            enterMap(startMapId, startX, startY, (byte) startDir);

            return;
        }

        advanceLoading(1, false);
        advanceLoading(1, false);
        advanceLoading(1, false);
        advanceLoading(1, false);

        SaveStore.loadGame(SaveStore.version);
        advanceLoading(1, false);

        // The four stats are read before hero.setLevel and written back after it, so whatever that
        // call assigns to hp, attack, defense and magic does not survive. The values loaded from
        // the save are the ones kept.
        int savedHp = hero.hp;
        int savedAttack = hero.attack;
        int savedDefense = hero.defense;
        int savedMagic = hero.magic;
        advanceLoading(1, false);

        // The argument passed is hero.hpMax as loaded from the save. Keep this call between the
        // save and restore of the four stats.
        hero.setLevel(hero.hpMax, false);
        advanceLoading(1, false);

        hero.hp = savedHp;
        hero.attack = savedAttack;
        hero.defense = savedDefense;
        hero.magic = savedMagic;

        enterMap(TileMap.mapId, hero.x, hero.y, hero.headDir);
    }




    /**
     * The steps run in this order: tear down the old map, load the new one, place the hero, start
     * music, then reset. Moving a step can leave state from the previous map in place.
     */
    private static void enterMap(int mapId, short startX, short startY, byte dir) {
        advanceLoading(1, false);
        advanceLoading(1, false);
        advanceLoading(1, false);
        advanceLoading(1, false);
        advanceLoading(1, false);

        backgroundOffsetY = -62;
        busyLimit = 29;

        GameObject.unloadRoleAnis();
        RoleSprite.releaseBasicAnims();
        GameCanvas.clearKeys();

        // Every sprite array is dropped before the new map loads. Any code that appends to them
        // afterwards, including the hero append below, starts from null.
        downRoles = mapSprites = altMapSprites = equipItems = actorSprites =
                sprites = bosses = allRoles = null;

        // History, floating effects, effect and drop lists, floating texts and active slots are
        // all emptied, so nothing from the last map carries over.
        history.removeAllElements();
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
        activeSlots.removeAllElements();
        advanceLoading(1, false);
        advanceLoading(1, false);
        advanceLoading(1, false);
        advanceLoading(1, false);
        advanceLoading(1, false);

        // TileMap.mapId must be set before gameState.load and MapLoader.loadMap below, because
        // both read it instead of taking the mapId parameter.
        TileMap.mapId = mapId;

        advanceLoading(1, false);
        gameState.load(instance);

        advanceLoading(5, false);
        MapLoader.loadMap(TileMap.mapId);

        advanceLoading(2, false);

        hero.refreshGraphics();
        hero.setPosition(startX, startY);
        hero.setHeadDir(dir);
        hero.updateBodyBox();
        hero.updateHitBox();

        // This runs after the hero's position, direction and boxes are set, so it snaps to the new
        // spot rather than the previous map's.
        gameState.snapToTarget();

        // On maps 0 and 1 only, hp, attack and defense are overwritten from mp, mpMax and exp.
        // This happens after the map load and before the state reset.
        if ( TileMap.mapId == 0 || TileMap.mapId == 1 ) {
            hero.hp = hero.mp;
            hero.attack = hero.mpMax;
            hero.defense = hero.exp;
        }

        advanceLoading(2, false);

        // The hero is appended only after MapLoader.loadMap, because mapSprites was nulled above.
        // Appending earlier would put the hero into the old map's list.
        mapSprites = appendSprite(mapSprites, hero, true);

        advanceLoading(2, false);
        advanceLoading(2, false);

        playMapMusic();

        advanceLoading(1, true);

        // The reset runs last, after the map, hero and music are in place.
        resetState();
        resetGame(true, false);
    }




    /**
     * Maps 0 to 3 play track 0. Every other map id plays track 1.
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
     * Only actors of kind 121 are switched active. Others are left as they are, and a null or
     * empty array does nothing.
     */
    public static void markTriggers() {
        if ( actorSprites != null && actorSprites.length > 0 ) {
            int length = actorSprites.length;
            for ( int i = 0; i < length; i++ ) {
                if ( actorSprites[i].kind == 121 ) {
                    actorSprites[i].active = true;
                }
            }
            return;
        }
    }




    public final void loadMapObjects(GroupData[][] groups) {
        if ( groups == null ) {
            return;
        }
        // The woodzha animation is released on every call and reloaded at most once, only when a
        // kind 121 monster appears in the groups.
        Animation.release(GameImages.woodzhaAnim);
        GameImages.woodzhaAnim = null;

        for ( int row = 0; row < groups.length; row++ ) {
            for ( int col = 0; col < groups[row].length; col++ ) {
                // A count of 110 or more makes a MonsterSprite in actorSprites. Anything lower
                // makes a GatherPoint in equipItems.
                if ( groups[row][col].count >= 110 ) {
                    MonsterSprite monster = new MonsterSprite((byte) 2,
                            groups[row][col].count, groups[row][col].width,
                            groups[row][col].height);
                    GameObject sprite = monster;
                    monster.setAnimation(gameState.getMapParam(groups[row][col].count));

                    if ( sprite.kind == 121 && GameImages.woodzhaAnim == null ) {
                        GameImages.woodzhaAnim = new Animation("/woodzha.ani");
                    }

                    // The array is re-sorted after every append, so it stays in depth order even
                    // while loading is partway through.
                    sortByDepth(actorSprites = appendSprite(actorSprites, sprite, false));
                } else {
                    GameObject sprite = new GatherPoint((byte) 4,
                            groups[row][col].count, groups[row][col].width,
                            groups[row][col].height);
                    GatherPoint point = (GatherPoint) sprite;
                    GameObject probe = sprite;
                    Rect frame;
                    // A first-frame box whose x, y, width and height are all zero or negative
                    // flags no tiles. The gather point is still added.
                    if ( sprite != null && probe.anim != null
                         && ((frame = Animation.getFrameBox(probe.anim, 0, 0, false)).x > 0
                             || frame.y > 0 || frame.width > 0
                             || frame.height > 0) ) {
                        // The frame box is in animation coordinates. Shifting it by the sprite
                        // position turns it into map coordinates before tiles are computed.
                        frame.moveTo(probe.x + frame.x, probe.y + frame.y);
                        int left = frame.x;
                        int top = frame.y;
                        int width = frame.width;
                        int height = frame.height;
                        // The end column and end row are inclusive, so a box that ends exactly on
                        // a tile edge also flags the next tile. With tileWidth 16, left 20 and
                        // width 12, the columns run from 20/16 = 1 to 32/16 = 2. Java division
                        // truncates toward zero, so a left of -5 gives column 0, not -1.
                        int startCol = left / TileMap.tileWidth;
                        int endCol = (left + width) / TileMap.tileWidth;
                        int startRow = top / TileMap.tileHeight;
                        int endRow = (top + height) / TileMap.tileHeight;

                        // flag every tile the object's first frame covers
                        for ( int tileCol = startCol; tileCol <= endCol; tileCol++ ) {
                            for ( int tileRow = startRow; tileRow <= endRow; tileRow++ ) {
                                // Tiles outside the map are skipped rather than written, so boxes
                                // hanging off the map edge are clipped.
                                if ( tileCol >= 0 && tileRow >= 0 && tileCol < TileMap.cols
                                     && tileRow < TileMap.rows ) {
                                    TileMap.tileFlags[tileCol][tileRow] = 1;
                                }
                            }
                        }
                    }

                    sortByDepth(equipItems = appendSprite(equipItems, point, false));
                }
            }
        }
    }




    public static void loadTaskMonsters() {
        // The list is cleared first, so a map with no section, or whose task check fails, ends
        // with no task monsters at all.
        sprites = null;
        String text;
        if ( (text = Utils.readResourceText("/maps/taskmonster.m")) != null && !text.equals("") ) {
            int m = 0;
            // Only the text between "@map<id>Start" and "@map<id>End" is searched. For map 4 that
            // is the span from "@map4Start" up to "@map4End".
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
                    int equalsPos = section.indexOf("=", checkIdPos);
                    String taskIdText;
                    if ( (taskIdText = section.substring(equalsPos + 1,
                            section.indexOf("\r\n", equalsPos))) != null && !taskIdText.equals("") ) {
                        int taskId;
                        // Monsters are created only when the task is both enabled and contained.
                        // Otherwise the method still reaches System.gc and returns with sprites
                        // left null.
                        if ( Task.isEnabled(taskId = Integer.parseInt(taskIdText))
                             && Task.contains(taskId) ) {
                            String countText;
                            if ( (countText = Utils.findValueBetween(section, "@count", "\r\n")) == null
                                 || countText.equals("") ) {
                                return;
                            }
                            int count = Integer.parseInt(countText);
                            int[] fallItemIds = parseIntList(section, "@fallItemId", "\r\n");
                            // Exactly one monster gets the fallItemId list: the one whose loop
                            // index equals dropIndex, drawn from Utils.randomBelow(count). The
                            // rest spawn with no fall items.
                            int dropIndex = Utils.randomBelow(count);
                            int searchFrom = 0;

                            // The monsters are read in order. Each "@mon|" entry is found from the
                            // end of the previous one, and the entry text runs up to its own CRLF.
                            for ( m = 0; m < count; m++ ) {
                                int monStart = section.indexOf("@mon|", searchFrom);
                                searchFrom = section.indexOf("\r\n", monStart);
                                String monText;
                                String idText = Utils.findValueBetween(monText = section.substring(monStart, searchFrom), "@id", "|");
                                // A missing @id leaves monId at -1. A missing @mx, @my or @level
                                // leaves that value at 0.
                                int monId = -1;
                                if ( idText != null && !idText.equals("") ) {
                                    monId = Integer.parseInt(idText);
                                }
                                String mxText = Utils.findValueBetween(monText, "@mx", "|");
                                short mx = 0;
                                if ( mxText != null && !mxText.equals("") ) {
                                    mx = Short.parseShort(mxText);
                                }
                                String myText = Utils.findValueBetween(monText, "@my", "|");
                                short my = 0;
                                if ( myText != null && !myText.equals("") ) {
                                    my = Short.parseShort(myText);
                                }
                                String levelText = Utils.findValueBetween(monText, "@level", "|");
                                short level = 0;
                                if ( levelText != null && !levelText.equals("") ) {
                                    level = Short.parseShort(levelText);
                                }

                                MonsterSprite monster;
                                (monster = new MonsterSprite((byte) 2, monId, mx, my)).taskMonster = true;
                                monster.setLevel(level);
                                if ( m == dropIndex ) {
                                    monster.setFallItems(fallItemIds);
                                }
                                sprites = appendSprite(sprites, monster, false);
                            }
                        }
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
     * The value is split on commas, so "3,7,12" gives {3, 7, 12}. A missing or empty value gives a
     * zero-length array, not null. An empty or spaced element such as "3,,4" or "3, 4" makes
     * Integer.parseInt throw.
     */
    public static int[] parseIntList(String source, String key, String end) {
        int[] result = new int[0];
        String valueText;
        if ( (valueText = Utils.findValueBetween(source, key, end)) != null && !valueText.equals("") ) {
            int start = 0;
            Vector parts = new Vector();
            for ( int comma = valueText.indexOf(",", 0); comma != -1; comma = valueText.indexOf(",", start) ) {
                parts.addElement(valueText.substring(start, comma));
                start = comma + 1;
            }
            // The text after the last comma, or the whole value when there is no comma, is added
            // here.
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
        mapSprites = null;
        // History is cleared together with the map sprites so the two are never out of step.
        history.removeAllElements();
    }




    public static void reloadSprites() {
        MapLoader.loadMap(TileMap.mapId);
        // The hero is appended after the map is reloaded, the same order enterMap uses.
        mapSprites = appendSprite(mapSprites, hero, true);
    }
}
