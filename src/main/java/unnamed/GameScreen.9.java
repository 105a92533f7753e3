package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Graphics;

/**
 * Scene that draws per-actor overlays and runs scripted event sequences, with a stack of screen
 * ids to return to when a sequence ends.
 */
public final class GameScreen implements Scene {

    public static byte screenId = -1;
    public static Hero hero;
    public static Vector cachedItems = new Vector();
    public static Vector history = new Vector();

    public static String message = "";

    public Packet menu;
    public Vector activeTasks;
    public Vector pathNodes;
    private short cameraX;
    private byte dialogMode = 3;
    private static Vector activeSlots = new Vector();

    public static boolean busy = false;
    private static byte defaultState;
    private short cellWidth;
    private static byte mode;
    private static boolean active = false;
    private static short cheatCode;
    private Animation animation;

    /**
     * Draws one overlay for an actor, chosen by mode; world coordinates become screen coordinates
     * by subtracting TileMap.viewX and viewY.
     */
    private static void drawActor(Graphics graphics, GameObject actor, int mode) {
        Character subject;
        Animation animation;
        switch (mode) {
            case 0:
                // Only actors of type 3 with a battler2 get a sparkle; anything else draws
                // nothing.
                if (actor.type != 3 || (subject = (Character)actor).battler2 == null) return;
                short anchorX = 0;
                short anchorY = 0;
                animation = GameImages.sparkleAnim;
                // The anchor sits on the battler2 edge given by idleAction; any other idleAction
                // leaves the anchor at world 0,0.
                switch (subject.idleAction) {
                    case 1:
                        anchorX = (short)(subject.battler2.x + (subject.battler2.width >> 1));
                        anchorY = (short)(subject.battler2.y + subject.battler2.height);
                        break;
                    case 2:
                        anchorX = (short)(subject.battler2.x + (subject.battler2.width >> 1));
                        anchorY = (short)subject.battler2.y;
                        break;
                    case 3:
                        anchorX = (short)(subject.battler2.x + subject.battler2.width);
                        anchorY = (short)(subject.battler2.y + (subject.battler2.height >> 1));
                        break;
                    case 4:
                        anchorX = (short)subject.battler2.x;
                        anchorY = (short)(subject.battler2.y + (subject.battler2.height >> 1));
                        break;
                    case 5:
                        anchorX = (short)(subject.battler2.x + (subject.battler2.width >> 1));
                        anchorY = (short)(subject.battler2.y + (subject.battler2.height >> 1));
                        break;
                }
                // The frame loops with the timer, so the sparkle keeps playing while the overlay
                // stays up.
                int frame = GameCanvas.timerCycles % Animation.getSequenceLength(GameImages.sparkleAnim, 0);
                GameUtil.drawAnimFrame(graphics, animation, anchorX - TileMap.viewX, anchorY - TileMap.viewY, 0, frame, false);
                break;
            case 1:
                if (actor.type != 3 || (subject = (Character)actor).battler2 == null) return;
                short anchorX2 = 0;
                short anchorY2 = 0;
                int column = 0;
                // Each direction picks its own 21x23 column of the marker image; an unlisted
                // idleAction draws column 0 at world 0,0.
                switch (subject.idleAction) {
                    case 1:
                        anchorX2 = (short)(subject.battler2.x + (subject.battler2.width >> 1) - 10);
                        anchorY2 = (short)(subject.battler2.y + subject.battler2.height);
                        column = 0;
                        break;
                    case 2:
                        anchorX2 = (short)(subject.battler2.x + (subject.battler2.width >> 1) - 10);
                        anchorY2 = (short)(subject.battler2.y - 23);
                        column = 1;
                        break;
                    case 3:
                        anchorX2 = (short)(subject.battler2.x + subject.battler2.width);
                        anchorY2 = (short)(subject.battler2.y + (subject.battler2.height >> 1) - 11);
                        column = 2;
                        break;
                    case 4:
                        anchorX2 = (short)(subject.battler2.x - 21);
                        anchorY2 = (short)(subject.battler2.y + (subject.battler2.height >> 1) - 11);
                        column = 3;
                        break;
                }
                // The marker bobs by one pixel every 3 timer cycles, vertically for idleAction 1
                // and 2 and horizontally otherwise.
                byte horizontalOffset = (byte)(subject.idleAction == 1 || subject.idleAction == 2 ? 0
                                                                                           : (GameCanvas.timerCycles / 3) % 2);
                byte verticalOffset   = (byte)(subject.idleAction == 1 || subject.idleAction == 2 ? (GameCanvas.timerCycles / 3) % 2
                                                                                           : 0);
                GameUtil.drawTiledImage(graphics, GameImages.markerImage, anchorX2 - TileMap.viewX + horizontalOffset, anchorY2 - TileMap.viewY + verticalOffset, 21, 23, column);
                break;
            case 2:
            case 3:
            case 4:
                // Modes 2 to 4 apply only to the hero, placed a hit-box height above its feet.
                if (actor.type != 1) return;
                Hero hero = (Hero)actor;
                short animX = hero.x;
                short animY = (short)(hero.y - hero.getHitBox().height);
                switch (mode) {
                    case 2:
                        GameUtil.drawAnimFrame(graphics, GameImages.slashAnim, animX - TileMap.viewX, animY - TileMap.viewY, 0, GameCanvas.timerCycles / 3 % Animation.getSequenceLength(GameImages.stabAnim, 0), false);
                        break;
                    case 3:
                        GameUtil.drawAnimFrame(graphics, GameImages.stabAnim, animX - TileMap.viewX, animY - TileMap.viewY, 0, GameCanvas.timerCycles / 3 % Animation.getSequenceLength(GameImages.stabAnim, 0), false);
                        break;
                    case 4:
                        // The shield rises by the hero's frameIndex.
                        GameUtil.drawImage(graphics, GameImages.shieldImage, animX - TileMap.viewX, animY - TileMap.viewY - hero.frameIndex, 33 /* Graphics.HCENTER | Graphics.BOTTOM */);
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
        // Example with tileWidth 16: worldX 37 gives gridX 32 and offset 5, so 40 is returned; 32
        // comes back unchanged. Negative x truncates toward zero, so -5 gives a negative offset
        // and is returned as is.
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
        short gridY    = (short)(worldY / TileMap.tileHeight * TileMap.tileHeight);
        short offsetY  = (short)(worldY - gridY);
        if (offsetY > 0) return (short)(gridY + (TileMap.tileHeight >> 1));
        return worldY;
    }

    // state-saving
    public static void pushState(byte id) {
        // Ids are kept as strings and parsed back with Byte.parseByte in popState.
        activeSlots.addElement(id + "");
    }

    public static void popState() {
        int last;
        // With an empty stack the screen falls back to id 21 instead of failing.
        if ((last = activeSlots.size()) <= 0) {
            resetState();
            return;
        }
        String id = (String)activeSlots.elementAt(activeSlots.size() - 1);
        activeSlots.removeElementAt(activeSlots.size() - 1);
        screenId = Byte.parseByte(id);
    }

    private static void resetState() {
        activeSlots.removeAllElements();
        screenId = 21;
    }

    public static boolean hasFlag(String flag) {
        // Flags are stored in message as "@name&", so the delimiters stop "ab" matching "@abc&".
        if (message.indexOf("@" + flag + "&") == -1) return false;
        return true;
    }


    /**
     * Returns the first record whose tag is not yet set in the flag string.
     */
    private static Vector findUnflaggedEntry(Vector variants) {
        if (variants == null || variants.size() <= 0) return null;
        int records = variants.size();
        for (int i = 0; i < records; i++) {
             Vector cur;
             if ((cur = (Vector)variants.elementAt(i)) == null) continue;
             if (cur.size() <= 0) continue;
             String flag = (String)cur.elementAt(0);
             if (!hasFlag(flag)) return cur;
        }
        return null;
    }

    /**
     * Reads the boolean stored at index 1 of an event that is long enough.
     */
    private boolean isFlagSet(Vector event) {
        // Returns false unless the event holds more than dialogMode elements; element 1 must be a
        // Boolean.
        if (event == null || event.size() <= dialogMode) return false;
        boolean flag = ((Boolean)event.elementAt(1)).booleanValue();
        return flag;
    }

    private static Vector findSequence(int entityId, int screenId) {
        GameObject sprite;
        Vector groups = new Vector();
        // A type 1 sprite with this id is looked for before a type 3 one.
        if ((sprite = findSprite((byte) 1, entityId)) == null) sprite = findSprite((byte) 3, entityId);
        if (sprite != null) groups = sprite.pending;
        if (groups == null || groups.size() <= 0) return null;
        Vector events = findEntryById(groups, screenId);
        return events;
    }

    private static Vector findEntryById(Vector records, int screenId) {
        if (records == null || records.size() <= 0) return null;
        int groups = records.size();
        for (int i = 0; i < groups; i++) {
            Vector cur;
            if ((cur = (Vector)records.elementAt(i)) == null) continue;
            if (cur.size() <= 0) continue;
            // Element 0 must be a numeric string, or parseInt throws; the first matching record
            // wins.
            int cid = Integer.parseInt((String)cur.elementAt(0));
            if (cid == screenId) return cur;
        }
        return null;
    }

    /**
     * Locks input, stops the hero and starts running the given event steps
     * from the given index.
     */
    private void startSequence(Vector events, byte presentation) {
        if (events == null || events.size() <= 0) return;
        GameCanvas.setInputLocked(true);
        // Releases any packet the hero owns so it no longer counts as pending; type 200 also ends
        // the hero's route.
        if (hero.owner != null) {
            if (hero.owner.type == 200) hero.endRoute(hero);
            hero.owner.sent = false;
            hero.owner = null;
        }
        hero.playIdleAnim();
        busy = true;
        pathNodes = events;
        cameraX = presentation;
        activeTasks = nextSequenceStep();
        if (activeTasks != null) handleEvents(activeTasks);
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
        Vector cur = null;
        if (pathNodes == null || pathNodes.size() <= 0) return null;
        int max = pathNodes.size();
        // Once the index reaches the list size, null signals that no step is left.
        if (cameraX >= max) return cur;
        cur = (Vector)pathNodes.elementAt(cameraX);
        cameraX++;
        return cur;
    }

    public final void releaseTask(Packet task) {
         // Clearing sent marks the task done; advanceSequence waits until every task in the step
         // is cleared.
         if (task != null)    task.sent = false;
         if (task == menu) menu = null;
    }

    public final boolean advanceSequence() {
        boolean finished = true;
        // A null step only fetches the next one here and does not run its events.
        if (activeTasks == null) {
            activeTasks = nextSequenceStep();
            return true;
        }
        Vector cur;
        if ((cur = activeTasks) != null) {
            int sized = cur.size();
            // Any task still marked sent keeps the current step running.
            for (int i = 0; i < sized; i++) if (((Packet)cur.elementAt(i)).sent) finished = false;
        } else finished = false;
        if (finished) { // so all are done
            if (pathNodes != null && cameraX < pathNodes.size()) { // if steps remain, keep going
                activeTasks = null;
                activeTasks = nextSequenceStep();
                handleEvents(activeTasks);
                return true;
            } else { // all steps have run
                pathNodes = null;
                activeTasks = null;
                busy = false;
                GameCanvas.setInputLocked(false);
                GameUtil.debugLog("******EVENT OVER******");
                // Returns to the screen id pushed before the sequence, or to the default when none
                // is stacked.
                popState();
                return true;
            }
        }
        return false;
    }

}
