package unnamed;

import java.util.Vector;
import javax.microedition.lcdui.Image;

public final class GameScreen implements Scene {
   public static byte screenId = -1;
   public static Hero hero;
   public static Vector cachedItems = new Vector();
   private static GameObject[] altMapSprites;
   public static GameObject[] downRoles;
   public static GameObject[] actorSprites;
   public static GameObject[] bosses;
   public static GameObject[] sprites;
   public static Vector history = new Vector();
   public static String message = "";
   public static byte[] hotkeys = new byte[6];
   public static boolean busy;
   public Packet menu;
   public Vector activeTasks;
   public Vector pathNodes;
   private short cameraX;
   /**
    * Default mode passed to runEvent when a kill check picks its follow-up event.
    */
   private byte dialogMode = 3;
   private short[] routeData;
   private String[] dialogLines;
   private String[] bottomItems;
   private short dialogWidth;
   private int[] dialogValues;
   private byte dialogIndex;
   private byte animStep;
   private Vector itemList;
   private static byte mode;
   private static boolean active;
   private static boolean dirty;
   private Animation animation;
   private short animationId;
   private short dialogHeight;
   private short dialogX;
   private short dialogY;
   private String[] messageLines;
   private byte messageType;
   private byte itemCount;
   private short scrollOffset;
   private short messageY;
   private Image backgroundImage;
   private boolean isBusy;
   private byte busyCount;
   private short[] charCounts;
   private byte columnIndex;
   private GameObject activeWidget;
   private String[] captionLines;
   private int[] captionColors;
   private short choiceX;
   private short choiceY;
   private short choiceWidth;
   private short choiceHeight;
   private short choiceAlpha;
   private boolean choiceActive;
   private short choiceSelected;
   private String[] descLines;
   private short inputY;
   public static short fadeR;
   public static short fadeG;
   public static short fadeB;
   private boolean pauseFlag;

   /**
    * Runs every packet in the vector once, in order, and returns at once on a null vector. The
    * size is read once, so packets added during dispatch wait for a later call. A case that calls
    * finish and nextPacket closes its packet at once. A case that stores the packet in menu and
    * switches screenId leaves it open while that screen runs.
    */
   private void handleEvents(Vector events) {
      if (events == null) {
         return;
      }
      int size = events.size();
      for (int index = 0; index < size; index++) {
         Packet packet = (Packet) events.elementAt(index);
         if (packet != null) {
            // Set before the switch, so a packet of an unknown type still counts as sent even
            // though the default case ignores it.
            packet.sent = true;
            switch (packet.type) {
               case 1: {
                  LoginPacket talk = (LoginPacket) packet;
                  this.menu = talk;
                  int speakerId = talk.speakerId;
                  String text = talk.text;
                  boolean blocking = talk.blocking;
                  // Called with the screen id that is current before it is replaced by 25 below.
                  enterState(screenId);
                  this.isBusy = blocking;
                  CharacterInfo info = GameObject.getInfo(speakerId);
                  // A speaker is searched among type 1 objects first, then among type 2.
                  this.activeWidget = findObject((byte) 1, speakerId);
                  if (this.activeWidget == null) {
                     this.activeWidget = findObject((byte) 2, speakerId);
                  }
                  if (this.activeWidget != null) {
                     this.activeWidget.setFrame(0);
                  }
                  if (info != null) {
                     // prefix the speaker's name to the spoken text
                     text = new StringBuffer("^").append(info.name).append("\uff1a/").append(text).toString();
                     this.messageType = info.style;
                  }
                  this.messageLines = Util.wrap(text, MainCanvas.font, MainCanvas.width - 28, true);
                  // No more than two wrapped lines are shown at once. Five lines still give
                  // itemCount 2, and scrollOffset starts at the top.
                  if (this.messageLines.length > 2) {
                     this.itemCount = 2;
                  } else {
                     this.itemCount = (byte) this.messageLines.length;
                  }
                  this.scrollOffset = 0;
                  CharacterInfo portraitInfo;
                  // The portrait is null when the speaker is unknown or has a null or empty path.
                  this.backgroundImage = (portraitInfo = GameObject.getInfo(speakerId)) != null
                        && portraitInfo.portraitPath != null && !portraitInfo.portraitPath.equals("")
                        ? Util.loadImage(portraitInfo.portraitPath) : null;
                  this.messageY = -20;
                  this.busyCount = 0;
                  // One counter is kept for each wrapped line.
                  this.charCounts = new short[this.messageLines.length];
                  this.columnIndex = 0;
                  screenId = 25;
                  break;
               }
               case 2: {
                  Message msg = (Message) packet;
                  int mapId = msg.value;
                  byte direction = (byte) msg.second;
                  short x = (short) msg.third;
                  short y = (short) msg.fourth;
                  // The message is finished and the queue advanced before the map change, so
                  // changeMap runs with this packet already closed.
                  finish(msg);
                  nextPacket();
                  changeMap(mapId, x, y, direction);
                  break;
               }
               case 4: {
                  DataPacket data = (DataPacket) packet;
                  this.menu = data;
                  int[] values = data.values;
                  String text = data.text;
                  enterState(screenId);
                  this.captionColors = values;
                  this.choiceWidth = (short) (MainCanvas.width - 70);
                  this.captionLines = Util.wrap(text, MainCanvas.font, this.choiceWidth, true);
                  // The box height is exactly the number of wrapped lines times the line height.
                  this.choiceHeight = (short) (this.captionLines.length * MainCanvas.lineHeight);
                  // Minus binds tighter than >>, so the box is centred. With a width of 240,
                  // choiceWidth is 170 and choiceX is 35.
                  this.choiceX = (short) (MainCanvas.width - this.choiceWidth >> 1);
                  this.choiceY = (short) (MainCanvas.height - this.choiceHeight >> 1);
                  this.choiceAlpha = 255;
                  this.choiceSelected = 0;
                  this.choiceActive = true;
                  screenId = 26;
                  break;
               }
               case 5: {
                  DataPacket data = (DataPacket) packet;
                  this.menu = data;
                  showPrompt(data.values, data.text);
                  break;
               }
               case 6: {
                  Message msg = (Message) packet;
                  int flagId;
                  // A value of -1 sets no flag, but the packet is still finished.
                  if ((flagId = msg.value) != -1) {
                     // flags are kept as "@id&" entries
                     if (message.indexOf(new StringBuffer("@").append(flagId).append("&").toString()) == -1) {
                        message = new StringBuffer(String.valueOf(message)).append("@").append(flagId).append("&")
                              .toString();
                     }
                  }
                  finish(msg);
                  nextPacket();
                  break;
               }
               case 7: {
                  Message msg = (Message) packet;
                  int flagId = msg.value;
                  if (containsFlag(new StringBuffer().append(flagId).toString())) {
                     // The slicing needs the "@id&" entry to exist, and containsFlag guards that.
                     // The end index is the "&" that closes this entry. For example, removing 3
                     // from "@3&@12&" leaves "@12&".
                     int start = message.indexOf(new StringBuffer("@").append(flagId).append("&").toString(), 0);
                     int end = message.indexOf("&", start);
                     String head = message.substring(0, start);
                     String tail = message.substring(end + 1, message.length());
                     message = new StringBuffer(String.valueOf(head)).append(tail).toString();
                  }
                  finish(msg);
                  nextPacket();
                  break;
               }
               case 8: {
                  Message msg = (Message) packet;
                  this.menu = msg;
                  startTransition(true, true);
                  break;
               }
               case 9: {
                  Message msg = (Message) packet;
                  this.menu = msg;
                  startTransition(false, true);
                  break;
               }
               case 10: {
                  Message msg = (Message) packet;
                  this.menu = msg;
                  fadeR = (short) msg.value;
                  fadeG = (short) msg.second;
                  fadeB = (short) msg.third;
                  enterState(screenId);
                  screenId = 28;
                  break;
               }
               case 11: {
                  Message msg = (Message) packet;
                  GameObject target;
                  if ((target = findObject((byte) 1, msg.value)) != null) {
                     target.makePassable();
                     World.mapLayer.refresh();
                  }
                  finish(msg);
                  nextPacket();
                  break;
               }
               case 13: {
                  Message msg = (Message) packet;
                  this.menu = msg;
                  short id = (short) msg.value;
                  short x = (short) msg.second;
                  short y = (short) msg.third;
                  String name = msg.text;
                  if (this.menu != null) {
                     enterState(screenId);
                  }
                  this.animation = new Animation(name);
                  this.animationId = id;
                  this.dialogHeight = 0;
                  this.dialogX = x;
                  this.dialogY = y;
                  screenId = 29;
                  break;
               }
               case 14: {
                  Message msg = (Message) packet;
                  World.moveCamera(msg.value, msg.second);
                  finish(msg);
                  nextPacket();
                  break;
               }
               case 15: {
                  Message msg = (Message) packet;
                  World.resetCamera();
                  finish(msg);
                  nextPacket();
                  break;
               }
               case 16: {
                  Message msg = (Message) packet;
                  this.menu = msg;
                  showText(msg.text, msg.flag, false);
                  break;
               }
               case 17: {
                  ListPacket list = (ListPacket) packet;
                  this.menu = list;
                  int ownerId = list.ownerId;
                  String text = list.text;
                  String[] options = list.options;
                  int[] targets = list.targets;
                  if (this.menu != null) {
                     enterState(screenId);
                  }
                  this.dialogWidth = (short) (MainCanvas.width - 36);
                  this.dialogLines = Util.wrap(text, MainCanvas.font, this.dialogWidth, true);
                  this.bottomItems = options;
                  this.dialogValues = targets;
                  this.dialogIndex = 0;
                  this.animStep = 0;
                  this.itemList = new Vector();
                  GameObject owner;
                  // An owner is searched among type 1 objects first, then among type 3. With
                  // neither, itemList stays a new empty vector.
                  if ((owner = findObject((byte) 1, ownerId)) == null) {
                     owner = findObject((byte) 3, ownerId);
                  }
                  if (owner != null) {
                     this.itemList = owner.events;
                  }
                  screenId = 32;
                  break;
               }
               case 18: {
                  Message msg = (Message) packet;
                  resetScene();
                  finish(msg);
                  nextPacket();
                  // Cleared only after resetScene and nextPacket have run.
                  this.pathNodes = null;
                  this.activeTasks = null;
                  break;
               }
               case 19:
                  processCommand((Message) packet);
                  break;
               case 20: {
                  Message msg = (Message) packet;
                  this.menu = msg;
                  int itemId = msg.value;
                  short count = (short) msg.second;
                  // The items are removed before the notice is built, so the text reports a change
                  // already applied.
                  hero.removeItem(itemId, count);
                  String name = Item.get(itemId).name;
                  showText(new StringBuffer("\u5931\u53bb\u7269\u54c1&$").append(name).append(" x").append(count)
                        .append("/").toString(), false, false);
                  break;
               }
               case 21:
                  processComposite((GroupPacket) packet);
                  break;
               case 22: {
                  Message msg = (Message) packet;
                  this.menu = msg;
                  openPanel((byte) msg.value);
                  break;
               }
               case 23: {
                  Message msg = (Message) packet;
                  this.menu = msg;
                  int id = msg.value;
                  hero.unlockSkill(id);
                  finish(msg);
                  nextPacket();
                  break;
               }
               case 24: {
                  Message msg = (Message) packet;
                  String kind = msg.text;
                  int id = msg.value;
                  // Only monster 118 and npc 0 keep the packet as pendingPacket and leave it open.
                  // Every other id of these kinds is finished at once.
                  if (kind.equals("monster")) {
                     if (id == 118) {
                        Monster monster = (Monster) findObject((byte) 2, id);
                        monster.setState((byte) 0);
                        monster.pendingPacket = msg;
                        break;
                     }
                     finish(msg);
                     nextPacket();
                     break;
                  }
                  if (kind.equals("npc")) {
                     if (id == 0) {
                        Hero npc;
                        (npc = (Hero) findObject((byte) 1, id)).pendingPacket = msg;
                        npc.setAction((byte) 5);
                        break;
                     }
                     finish(msg);
                     nextPacket();
                  }
                  break;
               }
               case 25:
                  processAction((Message) packet);
                  break;
               case 26: {
                  Message msg = (Message) packet;
                  this.pauseFlag = true;
                  finish(msg);
                  nextPacket();
                  break;
               }
               case 27: {
                  Message msg = (Message) packet;
                  this.pauseFlag = false;
                  finish(msg);
                  nextPacket();
                  break;
               }
               case 28:
                  processTrigger((Message) packet);
                  break;
               case 29: {
                  Message msg = (Message) packet;
                  hero.enabled = msg.flag;
                  finish(msg);
                  nextPacket();
                  break;
               }
               case 30: {
                  KillMonsterEvent check = (KillMonsterEvent) packet;
                  int[] required = check.required;
                  int objectId = check.objectId;
                  int checkType = check.checkType;
                  int successEvent = check.successEvent;
                  int failureEvent = check.failureEvent;
                  Vector eventList = new Vector();
                  GameObject owner;
                  if ((owner = findObject((byte) 1, objectId)) == null) {
                     owner = findObject((byte) 3, objectId);
                  }
                  if (owner != null) {
                     // With no owner the list stays empty, so findEvent searches nothing.
                     eventList = owner.events;
                  }
                  finish(check);
                  nextPacket();
                  // pick the follow-up event depending on whether the progress meets the requirement
                  int target = -1;
                  switch (checkType) {
                     case 102:
                        if (Quests.mainProgress[0] >= required[0] && Quests.mainProgress[1] >= required[1]) {
                           target = successEvent;
                           break;
                        }
                        target = failureEvent;
                        break;
                     case 104:
                        if (Quests.sideProgress[0] >= required[0] && Quests.sideProgress[1] >= required[1]) {
                           target = successEvent;
                           break;
                        }
                        target = failureEvent;
                        break;
                     default:
                        break;
                  }
                  runEvent(findEvent(eventList, target), this.dialogMode);
                  break;
               }
               case 31: {
                  Message msg = (Message) packet;
                  this.menu = msg;
                  String text = msg.text;
                  enterState(screenId);
                  // The text width leaves four margins, for example 240 - 4 * 8 = 208 with a
                  // margin of 8.
                  this.descLines = Util.wrap(text, MainCanvas.font, MainCanvas.width - (MainCanvas.margin << 2), true);
                  // The input line sits one line height above the bottom of the screen.
                  this.inputY = (short) (MainCanvas.height - MainCanvas.lineHeight);
                  screenId = 36;
                  break;
               }
               case 32: {
                  Message msg = (Message) packet;
                  this.menu = msg;
                  showPopup(msg.text, msg.extra);
                  break;
               }
               case 33: {
                  Message msg = (Message) packet;
                  this.menu = msg;
                  openSystemMenu();
                  break;
               }
               case 50: {
                  Message msg = (Message) packet;
                  finish(msg);
                  nextPacket();
                  break;
               }
               case 51: {
                  Message msg = (Message) packet;
                  finish(msg);
                  nextPacket();
                  // The packet is closed before the canvas changes state.
                  MainCanvas.instance.setState((byte) 1);
                  break;
               }
               case 100: {
                  Message msg = (Message) packet;
                  Quests.activate(msg.value);
                  finish(msg);
                  nextPacket();
                  break;
               }
               case 101: {
                  Message msg = (Message) packet;
                  Quests.deactivate(msg.value);
                  finish(msg);
                  nextPacket();
                  break;
               }
               case 102: {
                  Message msg = (Message) packet;
                  this.menu = msg;
                  int questId;
                  Quests.accept(questId = msg.value);
                  showQuestNotice(Quests.getTitle(questId), (byte) 1);
                  break;
               }
               case 103: {
                  Message msg = (Message) packet;
                  this.menu = msg;
                  int questId;
                  Quests.complete(questId = msg.value);
                  showQuestNotice(Quests.getTitle(questId), (byte) 0);
                  break;
               }
               case 150: {
                  Message msg = (Message) packet;
                  int stateId;
                  // A negative state id is ignored, but the packet is still finished.
                  if ((stateId = msg.value) >= 0) {
                     enterState(stateId);
                  }
                  finish(msg);
                  nextPacket();
                  break;
               }
               case 151: {
                  Message msg = (Message) packet;
                  int stateId;
                  // A negative state id is ignored, but the packet is still finished.
                  if ((stateId = msg.value) >= 0) {
                     leaveState(stateId);
                  }
                  finish(msg);
                  nextPacket();
                  break;
               }
               case 200: {
                  Message msg = (Message) packet;
                  int id = msg.value;
                  byte direction = (byte) msg.second;
                  short targetX = (short) msg.third;
                  short targetY = (short) msg.fourth;
                  boolean passable = msg.flag;
                  // Records which lookup found the mover, so the matching walkTo cast is used.
                  // Type 1 is searched first and type 2 is the fallback.
                  int kind = 1;
                  GameObject mover;
                  if ((mover = findObject((byte) 1, id)) == null) {
                     kind = 2;
                     mover = findObject((byte) 2, id);
                  }
                  // An id found in neither group finishes the packet, so the queue does not stall.
                  if (mover == null) {
                     finish(msg);
                     nextPacket();
                     break;
                  }
                  short startX = mover.posX;
                  short startY = mover.posY;
                  PathFinder finder;
                  // Pixel positions become tile indices by integer division. With a tile width of
                  // 16, x = 40 falls in column 2.
                  int[][] path = (finder = new PathFinder(World.collisionMap, World.mapColumns, World.mapRows, true))
                        .findPath(startX / World.tileWidth, startY / World.tileHeight, targetX / World.tileWidth,
                              targetY / World.tileHeight);
                  finder.release();
                  // With no path, the packet is finished here. Once a path is set, walkTo receives
                  // the packet instead of this method finishing it.
                  if (path != null) {
                     mover.setPath(path);
                     if (mover.pathSteps != null && mover.pathSteps.size() > 0) {
                        if (passable) {
                           mover.makePassable();
                        }
                        // each step is stored as "column|row"
                        String step = (String) mover.pathSteps.elementAt(0);
                        mover.pathSteps.removeElementAt(0);
                        int separator = step.indexOf("|", 0);
                        int column = Integer.parseInt(step.substring(0, separator));
                        int row = Integer.parseInt(step.substring(separator + 1, step.length()));
                        // Each step aims at the centre of its tile. With a tile width of 16,
                        // column 5 gives 5 * 16 + 8 = 88.
                        if (kind == 1) {
                           ((Hero) mover)
                                 .walkTo(msg, (short) (column * World.tileWidth + (World.tileWidth >> 1)),
                                 (short) (row * World.tileHeight + (World.tileHeight >> 1)), direction);
                           break;
                        }
                        ((Monster) mover)
                              .walkTo(msg, (short) (column * World.tileWidth + (World.tileWidth >> 1)),
                              (short) (row * World.tileHeight + (World.tileHeight >> 1)), direction);
                     }
                     break;
                  }
                  finish(msg);
                  nextPacket();
                  break;
               }
               case 201: {
                  Message msg = (Message) packet;
                  int id = msg.value;
                  short x = (short) msg.second;
                  short y = (short) msg.third;
                  byte direction = (byte) msg.fourth;
                  GameObject target;
                  // Only type 1 objects are moved. An unknown id just finishes the packet.
                  if ((target = findObject((byte) 1, id)) != null) {
                     target.setPosition(x, y);
                     target.setDirection(direction);
                     // Only objects in state 11 replay an action. Direction 3 plays action 0,
                     // direction 4 plays action 1, and other directions only turn the object.
                     if (target.state == 11) {
                        if (direction == 3) {
                           target.playAction((byte) 0, target.animData);
                        } else if (direction == 4) {
                           target.playAction((byte) 1, target.animData);
                        }
                     }
                  }
                  finish(msg);
                  nextPacket();
                  break;
               }
               case 202: {
                  Message msg = (Message) packet;
                  int id = msg.value;
                  short delay = (short) msg.second;
                  int kind = 1;
                  GameObject waiter;
                  if ((waiter = findObject((byte) 1, id)) == null) {
                     kind = 2;
                     waiter = findObject((byte) 2, id);
                  }
                  // A found waiter takes over the packet through waitFor. Only a missing id
                  // finishes it here.
                  if (waiter != null) {
                     if (kind == 1) {
                        ((Hero) waiter).waitFor(msg, delay);
                        break;
                     }
                     ((Monster) waiter).waitFor(msg, delay);
                     break;
                  }
                  finish(msg);
                  nextPacket();
                  break;
               }
               case 203: {
                  Message msg = (Message) packet;
                  int id = msg.value;
                  byte direction = (byte) msg.second;
                  Hero npc;
                  if ((npc = (Hero) findObject((byte) 1, id)) != null) {
                     npc.setFacing(direction);
                     npc.refresh();
                  }
                  finish(msg);
                  nextPacket();
                  break;
               }
               case 204: {
                  Message msg = (Message) packet;
                  int id = msg.value;
                  byte direction = (byte) msg.second;
                  short x = (short) msg.third;
                  short y = (short) msg.fourth;
                  String kind;
                  // Spawned monsters join bosses and spawned npcs join altMapSprites. Any other
                  // kind spawns nothing, but the packet is still finished.
                  if ((kind = msg.text).equals("monster")) {
                     Monster monster;
                     (monster = new Monster((byte) 2, id, toPixelX(x), toPixelY(y))).setDirection(direction);
                     monster.init();
                     monster.setSpeed(10);
                     bosses = appendObject(bosses, monster, false);
                  } else if (kind.equals("npc")) {
                     Hero npc;
                     (npc = new Hero((byte) 1, id, toPixelX(x), toPixelY(y))).setFacing(direction);
                     altMapSprites = appendObject(altMapSprites, npc, false);
                  }
                  finish(msg);
                  nextPacket();
                  break;
               }
               case 205: {
                  Message msg = (Message) packet;
                  int id = msg.value;
                  String kind;
                  // The kind text picks the group: "monster" means type 2 and "npc" means type 1.
                  if ((kind = msg.text).equals("monster")) {
                     removeObject(id, (byte) 2);
                  } else if (kind.equals("npc")) {
                     removeObject(id, (byte) 1);
                  }
                  finish(msg);
                  nextPacket();
                  break;
               }
               default:
                  break;
            }
         }
      }
   }
}
