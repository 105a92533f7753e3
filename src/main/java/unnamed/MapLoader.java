/*
 * Holds two separate jobs: an A* pathfinder over a tile grid, and static loaders that read a map
 * script and fill GameScreen's sprite lists; the static methods use none of the instance fields.
 * findPath runs its search over the Node grid built by the constructor, with computeCost, pollBest
 * and expandNeighbors each doing one step and search looping until the goal is polled. loadMap
 * reads the script, sends its always-loaded section to loadBoxes, and sends its phase section to
 * loadPhaseDramas and loadPhaseTasks, which cut out matching blocks and feed each one to loadBoxes
 * again. loadBoxes creates pickups, then calls loadRoles, loadAreas and loadEventBlocks in that
 * order, so behaviours can find the sprites they attach to; event lines pass through
 * parseEventList and parseEvent into ScriptEvent objects.
 */
package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Canvas;

public class MapLoader {
    /**
     * Nodes found but not yet expanded; contains and pollBest scan it linearly, so each search
     * step costs time in proportion to its size.
     */
    private Vector<Node> openList;
    /**
     * Nodes already expanded; expandNeighbors treats membership here as blocked, so a closed node
     * is never reopened or given a new parent.
     */
    private Vector<Node> closedList;
    /**
     * Cost added per move in computeCost, set to 32 by the constructor; the heuristic counts plain
     * tiles, so g outweighs h in f.
     */
    private byte stepCost;
    /**
     * Indexed [x][y] with x below columns and y below rows; every findPath call reuses these
     * nodes, so their cost and parent fields carry over between searches until they are
     * overwritten.
     */
    private Node[][] nodes;
    /**
     * Nonzero cells are impassable; indexed with the same x,y as nodes, so the grid passed in must
     * be at least columns by rows.
     */
    private byte[][] walls;

    /**
     * Empties both lists and drops both grids; after this, findPath would dereference null nodes,
     * so call it only once the loader is finished with.
     */
    public final void clear() {
        this.openList.removeAllElements();
        this.closedList.removeAllElements();
        this.nodes = null;
        this.walls = null;
    }

    /**
     * The flag parameter is not read. grid must have at least one row, because grid[0] sizes the
     * wall copy and every copied row gets grid[0].length cells.
     */
    public MapLoader(int columns, int rows, byte[][] grid, boolean flag) {
        this.nodes = new Node[columns][rows];

        for(int x = 0; x < columns; ++x) {
            for(int y = 0; y < rows; ++y) {
                // Each Node gets this loader and its own coordinates; findPath and search compare
                // these x,y values rather than node identity.
                this.nodes[x][y] = new Node(this, x, y);
            }
        }

        this.stepCost = 32;
        this.walls = new byte[grid.length][grid[0].length];

        for(int x = 0; x < grid.length; ++x) {
            for(int y = 0; y < grid[x].length; ++y) {
                // Zero cells are skipped because a new byte array already holds zero, so only
                // blocking values need writing.
                if (grid[x][y] != 0) {
                    byte cell = grid[x][y];
                    this.walls[x][y] = cell;
                }
            }
        }

        // The lists are created last and start empty; findPath clears them again before every
        // search.
        this.openList = new Vector<>();
        this.closedList = new Vector<>();
    }

    // A* search on the tile grid; returns the path from goal back to (but without) the start, or null
    public final int[][] findPath(int startX, int startY, int goalX, int goalY) {
        // A start outside the grid returns null before either list is touched.
        if (startX >= 0 && startX < this.nodes.length && startY >= 0 && startY < this.nodes[0].length) {
            // the goal is clamped into the grid
            int clampedX = goalX < 0 ? 0 : goalX;
            // Example on a 10 by 8 grid: a goal of (12, -3) becomes (9, 0), so a goal off the map
            // still yields a path to its edge cell when one exists.
            clampedX = clampedX > this.nodes.length - 1 ? this.nodes.length - 1 : clampedX;
            int clampedY = goalY < 0 ? 0 : goalY;
            clampedY = clampedY > this.nodes[0].length - 1 ? this.nodes[0].length - 1 : clampedY;
            // The lists are cleared here rather than after the search, so the previous call's
            // nodes are forgotten while their cost and parent fields stay until overwritten.
            this.openList.removeAllElements();
            this.closedList.removeAllElements();
            Node startNode;
            (startNode = this.nodes[startX][startY]).parent = startNode;
            Node goalNode = this.nodes[clampedX][clampedY];
            this.computeCost(startNode, goalNode);
            this.addOpen(startNode);
            // The start is expanded by hand so that its neighbours are open for pollBest. Closing
            // it afterwards stops it from being reopened, so a goal equal to the start is never
            // polled and the call returns null once the reachable area is used up.
            this.expandNeighbors(startNode, goalNode);
            this.removeOpen(startNode);
            this.addClosed(startNode);
            Node endNode;
            // search returns either the goal node or null; null comes when the open list runs dry,
            // which includes a goal that is a wall or is walled off.
            if ((endNode = this.search(this.pollBest(), goalNode)) == null) {
                return null;
            } else {
                Vector<String> xs = new Vector<>();
                Vector<String> ys = new Vector<>();
                Node node = endNode;

                // Follows parent links from the goal until the start's coordinates are reached.
                // Example: start (0,0), goal (2,0), no walls gives path {{2,0},{1,0}}, with index
                // 0 the goal and the start itself absent.
                while(node.x != startX || node.y != startY) {
                    xs.addElement(new StringBuffer().append(node.x).toString());
                    ys.addElement(new StringBuffer().append(node.y).toString());
                    node = node.parent;
                }

                // Each row is {x, y}, rebuilt from the decimal strings gathered above in the same
                // order.
                int[][] path = new int[xs.size()][2];

                for(int i = 0; i < path.length; ++i) {
                    path[i][0] = Integer.parseInt((String)xs.elementAt(i));
                    path[i][1] = Integer.parseInt((String)ys.elementAt(i));
                }

                xs.removeAllElements();
                ys.removeAllElements();
                return path;
            }
        } else {
            return null;
        }
    }

    /**
     * Each pass moves current from open to closed, opens or improves its neighbours, then picks
     * the lowest-f open node. The loop ends when the goal is polled or pollBest finds nothing;
     * current always comes from the open list, so the isEmpty test only matters when current is
     * null.
     */
    private Node search(Node current, Node goal) {
        while(current != null && (current.x != goal.x || current.y != goal.y) && !this.openList.isEmpty()) {
            this.removeOpen(current);
            this.addClosed(current);
            this.expandNeighbors(current, goal);
            current = this.pollBest();
        }

        return current;
    }

    private void addOpen(Node node) {
        this.openList.addElement(node);
    }

    private void removeOpen(Node node) {
        if (this.openList.contains(node)) {
            this.openList.removeElement(node);
        }

    }

    private void addClosed(Node node) {
        this.closedList.addElement(node);
    }

    /**
     * Sets g to the parent's g plus stepCost, h to the Manhattan tile distance to the goal, and f
     * to their sum. Example: parent g 64, node (3,5), goal (7,2) gives g 96, h 4+3=7, f 103. The
     * node's parent must be set before this call.
     */
    private void computeCost(Node node, Node goal) {
        Node parent = node.parent;
        node.gCost = parent.gCost + this.stepCost;
        node.hCost = Math.abs(node.x - goal.x) + Math.abs(node.y - goal.y);
        node.fCost = node.gCost + node.hCost;
    }

    /**
     * Returns the lowest-f open node without removing it, or null on an empty list. The strict
     * comparison keeps the earliest-added node on ties, so among equal f values the neighbour
     * order in expandNeighbors decides.
     */
    private Node pollBest() {
        if (this.openList.size() <= 0) {
            return null;
        } else {
            Node best = this.openList.elementAt(0);

            for(int i = 0; i < this.openList.size(); ++i) {
                Node candidate = this.openList.elementAt(i);
                if (best.fCost > candidate.fCost) {
                    best = candidate;
                }
            }

            return best;
        }
    }

    private boolean isOpen(Node node) {
        return this.openList.contains(node);
    }

    /**
     * Visits the four edge-sharing neighbours in the order x-1, x+1, y-1, y+1 and never considers
     * diagonals. A free neighbour that is not yet open is opened with current as its parent; one
     * already open gets a new parent only when going through current gives it a strictly lower g.
     */
    private void expandNeighbors(Node current, Node goal) {
        int nx = 0;
        int ny = 0;

        for(byte dir = 0; dir < 4; ++dir) {
            switch(dir) {
                case 0:
                    nx = current.x - 1;
                    ny = current.y;
                    break;
                case 1:
                    nx = current.x + 1;
                    ny = current.y;
                    break;
                case 2:
                    nx = current.x;
                    ny = current.y - 1;
                    break;
                case 3:
                    nx = current.x;
                    ny = current.y + 1;
            }

            // a neighbour is blocked when it lies outside the grid, is already closed or is a wall
            boolean blocked = nx >= 0 && nx <= this.nodes.length - 1 && ny >= 0 && ny <= this.nodes[0].length - 1
                    ? (this.closedList.contains(this.nodes[nx][ny]) ? true : this.walls[nx][ny] != 0)
                    : true;
            if (!blocked) {
                if (!this.isOpen(this.nodes[nx][ny])) {
                    this.addOpen(this.nodes[nx][ny]);
                    this.nodes[nx][ny].parent = current;
                    this.computeCost(this.nodes[nx][ny], goal);
                } else if (this.isOpen(this.nodes[nx][ny]) && current.gCost + this.stepCost < this.nodes[nx][ny].gCost) {
                    this.nodes[nx][ny].parent = current;
                    this.computeCost(this.nodes[nx][ny], goal);
                }
            }
        }

    }

    /**
     * Leaves every field null; only the static loaders work with such an instance, since findPath
     * and clear dereference the lists and grids.
     */
    public MapLoader() {
    }

    /**
     * Sprites are cleared and task monsters loaded first, so a missing or empty script still
     * leaves a cleared map. The script path comes from the id: map 12 reads /maps/12.ms.
     */
    public static void loadMap(int mapId) {
        GameScreen.clearMapSprites();
        GameScreen.loadTaskMonsters();
        String path = new StringBuffer("/maps/").append(mapId).append(".ms").toString();
        String text = GameUtil.readResourceText(path);
        if (text != null && !text.equals("")) {
            int phaseStart;
            if ((phaseStart = text.indexOf("@phaseAllStart", 0)) != -1) {
                // Sections start one character past the CR of the marker's line, so each section
                // begins with the line feed.
                int lineEnd = text.indexOf("\r\n", phaseStart);
                int phaseEnd;
                // Text between the header line and @phaseEnd is always loaded; when @phaseEnd is
                // absent, the phase text starts right after the header line instead.
                if ((phaseEnd = text.indexOf("@phaseEnd", lineEnd)) != -1) {
                    loadBoxes(text.substring(lineEnd + 1, phaseEnd));
                    lineEnd = phaseEnd;
                }

                // The text must contain @phaseAllEnd after this point, or indexOf gives -1 and
                // substring throws. Dramas load before tasks, and both read the same phase text.
                String phases = text.substring(lineEnd + 1, text.indexOf("@phaseAllEnd", lineEnd));
                loadPhaseDramas(phases);
                loadPhaseTasks(phases);
            }

            // Garbage collection is requested on both branches, once parsing is done.
            System.gc();
        } else {
            System.gc();
        }
    }

    public static void loadBoxes(String text) {
        int allStart;
        if ((allStart = text.indexOf("@boxAllStart", 0)) != -1 && text.indexOf("@boxAllEnd", allStart) != -1) {
            int boxStart = text.indexOf("@boxStart", 0);

            while(boxStart != -1) {
                int boxEnd = text.indexOf("@boxEnd", boxStart);
                // Offset 9 skips the @boxStart marker. Every key line inside must end with CRLF,
                // because values are cut from the = up to the next CRLF and a missing one makes
                // substring throw.
                String box = text.substring(boxStart + 9, boxEnd);
                // Defaults used when a key is missing: type -1 and position 0,0.
                int type = -1;
                short x = 0;
                short y = 0;
                int keyIndex;
                // Each key is found by its first occurrence anywhere in the block, so key order
                // does not matter.
                if ((keyIndex = box.indexOf("@id", 0)) != -1) {
                    int eq = box.indexOf("=", keyIndex);
                    String value;
                    if ((value = box.substring(eq + 1, box.indexOf("\r\n", eq))) != null && !value.equals("")) {
                        int id = Integer.parseInt(value);
                        if ((keyIndex = box.indexOf("@type", 0)) != -1) {
                            eq = box.indexOf("=", keyIndex);
                            if ((value = box.substring(eq + 1, box.indexOf("\r\n", eq))) != null && !value.equals("")) {
                                type = Integer.parseInt(value);
                            }
                        }

                        if ((keyIndex = box.indexOf("@x", 0)) != -1) {
                            eq = box.indexOf("=", keyIndex);
                            if ((value = box.substring(eq + 1, box.indexOf("\r\n", eq))) != null && !value.equals("")) {
                                x = Short.parseShort(value);
                            }
                        }

                        if ((keyIndex = box.indexOf("@y", 0)) != -1) {
                            eq = box.indexOf("=", keyIndex);
                            if ((value = box.substring(eq + 1, box.indexOf("\r\n", eq))) != null && !value.equals("")) {
                                y = Short.parseShort(value);
                            }
                        }

                        // A pickup is created only when @item is present, so a block with an id
                        // but no @item adds nothing.
                        if ((keyIndex = box.indexOf("@item", 0)) != -1) {
                            eq = box.indexOf("=", keyIndex);
                            String items = box.substring(eq + 1, box.indexOf("\r\n", eq));
                            int from = 0;
                            int comma = items.indexOf(",", 0);

                            // The outer loop runs exactly once and leaves through the break. Empty
                            // entries between commas are dropped: "3,,7" gives itemIds {3, 7}.
                            for(Vector parts = new Vector(); ; ) {
                                for(; comma != -1; comma = items.indexOf(",", from)) {
                                    if ((value = items.substring(from, comma)) != null && !value.equals("")) {
                                        parts.addElement(value);
                                    }

                                    from = comma + 1;
                                }

                                if ((value = items.substring(from, items.length())) != null && !value.equals("")) {
                                    parts.addElement(value);
                                }

                                int[] itemIds = new int[parts.size()];
                                int count = parts.size();

                                for(int i = 0; i < count; ++i) {
                                    itemIds[i] = Integer.parseInt((String)parts.elementAt(i));
                                }

                                // Box coordinates are passed as written, while roles and areas
                                // below are snapped to tiles.
                                HerbPickup pickup = new HerbPickup((byte)5, type, id, x, y, itemIds);
                                GameScreen.herbPickups = GameScreen.appendSprite(GameScreen.herbPickups, pickup, true);
                                break;
                            }
                        }
                    }
                }

                // A block without an id is skipped, and the next one is read all the same.
                boxStart = text.indexOf("@boxStart", boxEnd);
            }
        }

        // Order matters: roles and areas must exist before loadEventBlocks, because loadBehavior
        // attaches bags to sprites it looks up by type and id.
        loadRoles(text);
        loadAreas(text);
        loadEventBlocks(text);
    }

    public static void loadRoles(String text) {
        int roleStart = text.indexOf("@roleStart", 0);

        while(roleStart != -1) {
            int roleEnd = text.indexOf("@roleEnd", roleStart);
            // Offset 10 skips the @roleStart marker; as in loadBoxes, each value needs a trailing
            // CRLF.
            String role = text.substring(roleStart + 10, roleEnd);
            short x = 0;
            short y = 0;
            // Stays -1 when @dir is absent; an empty @dir value is still passed to parseDirection
            // and becomes 1.
            byte dir = -1;
            int keyIndex;
            if ((keyIndex = role.indexOf("@id", 0)) != -1) {
                int eq = role.indexOf("=", keyIndex);
                String value;
                if ((value = role.substring(eq + 1, role.indexOf("\r\n", eq))) != null && !value.equals("")) {
                    int id = Integer.parseInt(value);
                    if ((keyIndex = role.indexOf("@x", 0)) != -1) {
                        eq = role.indexOf("=", keyIndex);
                        if ((value = role.substring(eq + 1, role.indexOf("\r\n", eq))) != null && !value.equals("")) {
                            x = Short.parseShort(value);
                        }
                    }

                    if ((keyIndex = role.indexOf("@y", 0)) != -1) {
                        eq = role.indexOf("=", keyIndex);
                        if ((value = role.substring(eq + 1, role.indexOf("\r\n", eq))) != null && !value.equals("")) {
                            y = Short.parseShort(value);
                        }
                    }

                    if ((keyIndex = role.indexOf("@dir", 0)) != -1) {
                        eq = role.indexOf("=", keyIndex);
                        value = role.substring(eq + 1, role.indexOf("\r\n", eq));
                        dir = parseDirection(value);
                    }

                    Hero hero;
                    (hero = new Hero((byte)1, id, GameScreen.snapToTileX(x), GameScreen.snapToTileY(y))).setHeadDir(dir);
                    hero.playIdleAnim();
                    // For kind 11 only, left (3) and right (4) replace the idle animation set just
                    // above with animation index 2 or 3; other directions keep the idle one.
                    if (hero.kind == 11) {
                        if (dir == 3) {
                            hero.setAnimIndex((byte)2, hero.anim);
                        } else if (dir == 4) {
                            hero.setAnimIndex((byte)3, hero.anim);
                        }
                    }

                    GameScreen.mapRoles = GameScreen.appendSprite(GameScreen.mapRoles, hero, false);
                }
            }

            // The next search starts at this block's end marker, so blocks are read in file order
            // and a block without @id is skipped.
            roleStart = text.indexOf("@roleStart", roleEnd);
        }

    }

    public static void loadAreas(String text) {
        int areaStart = text.indexOf("@areaStart", 0);

        while(areaStart != -1) {
            int areaEnd = text.indexOf("@areaEnd", areaStart);
            String area = text.substring(areaStart + 10, areaEnd);
            short x = 0;
            short y = 0;
            short width = 0;
            short height = 0;
            byte dir = -1;
            int keyIndex;
            if ((keyIndex = area.indexOf("@id", 0)) != -1) {
                int eq = area.indexOf("=", keyIndex);
                String value;
                if ((value = area.substring(eq + 1, area.indexOf("\r\n", eq))) != null && !value.equals("")) {
                    int id = Integer.parseInt(value);
                    if ((keyIndex = area.indexOf("@x", 0)) != -1) {
                        eq = area.indexOf("=", keyIndex);
                        if ((value = area.substring(eq + 1, area.indexOf("\r\n", eq))) != null && !value.equals("")) {
                            x = Short.parseShort(value);
                        }
                    }

                    if ((keyIndex = area.indexOf("@y", 0)) != -1) {
                        eq = area.indexOf("=", keyIndex);
                        if ((value = area.substring(eq + 1, area.indexOf("\r\n", eq))) != null && !value.equals("")) {
                            y = Short.parseShort(value);
                        }
                    }

                    if ((keyIndex = area.indexOf("@width", 0)) != -1) {
                        eq = area.indexOf("=", keyIndex);
                        if ((value = area.substring(eq + 1, area.indexOf("\r\n", eq))) != null && !value.equals("")) {
                            width = Short.parseShort(value);
                        }
                    }

                    if ((keyIndex = area.indexOf("@height", 0)) != -1) {
                        eq = area.indexOf("=", keyIndex);
                        if ((value = area.substring(eq + 1, area.indexOf("\r\n", eq))) != null && !value.equals("")) {
                            height = Short.parseShort(value);
                        }
                    }

                    // Unlike loadRoles, an empty @dir value is ignored here, so dir stays -1.
                    if ((keyIndex = area.indexOf("@dir", 0)) != -1) {
                        eq = area.indexOf("=", keyIndex);
                        if ((value = area.substring(eq + 1, area.indexOf("\r\n", eq))) != null && !value.equals("")) {
                            dir = parseDirection(value);
                        }
                    }

                    // Areas are built as sprite type 3, the type used for area event lookups. They
                    // go into GameScreen.mapAreas, not mapRoles.
                    Character areaSprite = new Character((byte)3, id, GameScreen.snapToTileX(x), GameScreen.snapToTileY(y), width, height, dir);
                    GameScreen.mapAreas.addElement(areaSprite);
                }
            }

            areaStart = text.indexOf("@areaStart", areaEnd);
        }

    }

    /**
     * Pairs each role event block with sprite type 1 and each area event block with type 3, the
     * types given to roles and areas when they were built. Only the leading @ is cut from each
     * block; the rest of the marker word has no @, so loadBehavior's key searches pass over it.
     */
    public static void loadEventBlocks(String text) {
        int roleEnd;
        for(int roleStart = text.indexOf("@roleEventStart", 0); roleStart != -1; roleStart = text.indexOf("@roleEventStart", roleEnd)) {
            // Each start needs a matching end marker; otherwise substring receives -1 and throws.
            roleEnd = text.indexOf("@roleEventEnd", roleStart);
            String block = text.substring(roleStart + 1, roleEnd);
            loadBehavior(block, (byte)1);
            // Stepping past the end marker's @ makes the next start search begin beyond this
            // block.
            ++roleEnd;
        }

        int areaEnd;
        for(int areaStart = text.indexOf("@areaEventStart", 0); areaStart != -1; areaStart = text.indexOf("@areaEventStart", areaEnd)) {
            areaEnd = text.indexOf("@areaEventEnd", areaStart);
            String block = text.substring(areaStart + 1, areaEnd);
            loadBehavior(block, (byte)3);
            ++areaEnd;
        }

    }

    public static void loadPhaseDramas(String text) {
        // A null or empty id list loads nothing.
        if (GameScreen.phaseDramaIds == null || GameScreen.phaseDramaIds.size() <= 0) {
            return;
        }

        int count = GameScreen.phaseDramaIds.size();

        for(int i = 0; i < count; ++i) {
            int dramaId = Integer.parseInt((String)GameScreen.phaseDramaIds.elementAt(i));
            int start;
            if ((start = text.indexOf(new StringBuffer().append("@phaseDrama").append(dramaId).append("Start").toString(), 0)) != -1) {
                int lineEnd = text.indexOf("\r\n", start);
                int end;
                if ((end = text.indexOf(new StringBuffer().append("@phaseDrama").append(dramaId).append("End").toString(), lineEnd)) != -1) {
                    String block = text.substring(lineEnd + 1, end);
                    loadBoxes(block);
                }
            }
        }

    }

    /**
     * Loads task-dependent blocks through loadBoxes in three passes. First come UnAccept blocks
     * for enabled ids where Task.contains is false, then Finish or UnFinish blocks, chosen by
     * isDone, for enabled tasks in Task.lowIdTasks and then in Task.highIdTasks.
     */
    public static void loadPhaseTasks(String text) {
        int[] taskIds = Task.getEnabledIds();
        for(int i = 0; i < taskIds.length; ++i) {
            int start;
            // An UnAccept block is skipped when its end marker is missing.
            if (!Task.contains(taskIds[i]) && (start = text.indexOf(new StringBuffer().append("@phaseTask").append(taskIds[i]).append("UnAcceptStart").toString(), 0)) != -1) {
                int lineEnd = text.indexOf("\r\n", start);
                int end;
                if ((end = text.indexOf(new StringBuffer().append("@phaseTask").append(taskIds[i]).append("UnAcceptEnd").toString(), lineEnd)) != -1) {
                    String block = text.substring(lineEnd + 1, end);
                    loadBoxes(block);
                }
            }
        }

        if (Task.lowIdTasks != null) {
            int count = Task.lowIdTasks.size();

            for(int i = 0; i < count; ++i) {
                Task task;
                if (Task.isEnabled((task = (Task)Task.lowIdTasks.elementAt(i)).id)) {
                    String state;
                    // Example: task 7 with isDone set reads the text from @phaseTask7FinishStart
                    // to @phaseTask7FinishEnd.
                    if (task.isDone) {
                        state = "Finish";
                    } else {
                        state = "UnFinish";
                    }

                    int start;
                    if ((start = text.indexOf(new StringBuffer().append("@phaseTask").append(task.id).append(state).append("Start").toString(), 0)) != -1) {
                        int lineEnd = text.indexOf("\r\n", start);
                        // This pass does not check for the end marker; a start without its end
                        // makes substring throw.
                        String block = text.substring(lineEnd + 1, text.indexOf(new StringBuffer().append("@phaseTask").append(task.id).append(state).append("End").toString(), lineEnd));
                        loadBoxes(block);
                    }
                }
            }
        }

        // Same as the pass above, applied to the second task list.
        if (Task.highIdTasks != null) {
            int count = Task.highIdTasks.size();

            for(int i = 0; i < count; ++i) {
                Task task;
                if (Task.isEnabled((task = (Task)Task.highIdTasks.elementAt(i)).id)) {
                    String state;
                    if (task.isDone) {
                        state = "Finish";
                    } else {
                        state = "UnFinish";
                    }

                    int start;
                    if ((start = text.indexOf(new StringBuffer().append("@phaseTask").append(task.id).append(state).append("Start").toString(), 0)) != -1) {
                        int lineEnd = text.indexOf("\r\n", start);
                        String block = text.substring(lineEnd + 1, text.indexOf(new StringBuffer().append("@phaseTask").append(task.id).append(state).append("End").toString(), lineEnd));
                        loadBoxes(block);
                    }
                }
            }
        }

    }

    public static void loadBehavior(String text, byte spriteType) {
        int hintId = -1;
        int keyIndex;
        if ((keyIndex = text.indexOf("@id", 0)) != -1) {
            int eq = text.indexOf("=", keyIndex);
            String value;
            if ((value = text.substring(eq + 1, text.indexOf("\r\n", eq))) != null && !value.equals("")) {
                int id = Integer.parseInt(value);
                Vector bag = new Vector();
                int behaviorStart;
                if ((behaviorStart = text.indexOf("@beS", eq)) != -1) {
                    String behavior = text.substring(behaviorStart + 1, text.indexOf("@beE", behaviorStart));
                    int bidIndex = behavior.indexOf("@bid", 0);
                    int bidEq = behavior.indexOf("=", bidIndex);
                    // An empty @bid abandons the whole block.
                    if ((value = behavior.substring(bidEq + 1, behavior.indexOf("\r\n", bidEq))) == null || value.equals("")) {
                        return;
                    }

                    int behaviorId;
                    // When the behaviour id is already a GameScreen flag, the bag stays empty and
                    // nothing is attached.
                    if (!GameScreen.hasFlag(String.valueOf(behaviorId = Integer.parseInt(value)))) {
                        // @auto is a presence flag; its value is not read.
                        boolean auto = behavior.indexOf("@auto", 0) != -1;
                        // hintId stays -1 when the @hintId value is empty.
                        int hintEq = behavior.indexOf("=", behavior.indexOf("@hintId", 0));
                        if ((value = behavior.substring(hintEq + 1, behavior.indexOf("\r\n", hintEq))) != null && !value.equals("")) {
                            hintId = Integer.parseInt(value);
                        }

                        bag.addElement(String.valueOf(behaviorId));
                        bag.addElement(new Boolean(auto));
                        bag.addElement(String.valueOf(hintId));
                        // Event lines are searched from the hint's = onward; each runs to its
                        // CRLF, which must exist.
                        int eventIndex = behavior.indexOf("@eid", hintEq);

                        int lineEnd;
                        // The next @eid search starts at the end of the previous line, so each
                        // line is parsed once even when it holds several @eid entries.
                        for(; eventIndex != -1; eventIndex = behavior.indexOf("@eid", lineEnd)) {
                            lineEnd = behavior.indexOf("\r\n", eventIndex);
                            String line = behavior.substring(eventIndex, lineEnd);
                            parseEventList(line, bag);
                        }
                    }

                    GameObject sprite;
                    if (bag.size() > 0 && (sprite = GameScreen.findSprite(spriteType, id)) != null) {
                        sprite.addBag(bag);
                    }
                }
            }
        }

    }

    public static void parseEventList(String text, Vector bag) {
        int eventIndex = text.indexOf("@eid", 0);
        Vector events = new Vector();

        int nextIndex;
        for(; eventIndex != -1; eventIndex = text.indexOf("@eid", nextIndex)) {
            int eq = text.indexOf("=", eventIndex);
            // The next @eid is searched for after this entry's =, so all text up to it belongs to
            // this event.
            nextIndex = text.indexOf("@eid", eq);
            String eventText = text.substring(eq + 1, nextIndex == -1 ? text.length() : nextIndex);
            ScriptEvent event;
            if ((event = parseEvent(eventText)) != null) {
                events.addElement(event);
            }

            if (nextIndex == -1) {
                break;
            }
        }

        for(int i = 0; i < events.size(); ++i) {
            ScriptEvent event = (ScriptEvent)events.elementAt(i);
            if (event.type == 2) {
                break;
            }
        }

        if (events.size() > 0) {
            bag.addElement(events);
        }

    }

    /**
     * Takes the text up to the first | as the event type and reads named fields with
     * GameUtil.findValueBetween, each ending at |. An empty field keeps its default, mostly -1 for
     * ids and 0 for coordinates and amounts; an unrecognised type returns null.
     */
    public static ScriptEvent parseEvent(String text) {
        ScriptEvent event = null;
        int bar;
        String type = text.substring(0, (bar = text.indexOf("|", 0)) == -1 ? text.length() : bar);
        if (type.equals("SPEAK_EVENT")) {
            String value = GameUtil.findValueBetween(text, "@rid", "|");
            int roleId = -1;
            if (!value.equals("")) {
                roleId = Integer.parseInt(value);
            }

            String turnValue = GameUtil.findValueBetween(text, "@isTurn", "|");
            boolean turn = false;
            // Any @isTurn value other than true leaves turn false; @blackScreen below follows the
            // same rule.
            if (turnValue.equals("false")) {
                turn = false;
            } else if (turnValue.equals("true")) {
                turn = true;
            }

            String blackValue = GameUtil.findValueBetween(text, "@blackScreen", "|");
            boolean blackScreen = false;
            if (!blackValue.equals("")) {
                if (blackValue.equals("true")) {
                    blackScreen = true;
                } else if (blackValue.equals("false")) {
                    blackScreen = false;
                }
            }

            String talk = GameUtil.findValueBetween(text, "@talk", "|");
            event = new SpeakEvent((short)1, roleId, talk, turn, blackScreen);
        } else if (type.equals("MAP_CHANGE_EVENT")) {
            int mapId = 0;
            String value;
            if (!(value = GameUtil.findValueBetween(text, "@mapId", "|")).equals("")) {
                mapId = Integer.parseInt(value);
            }

            // parseDirection turns an empty or unknown @dir into 1.
            byte dir = parseDirection(GameUtil.findValueBetween(text, "@dir", "|"));
            short x = 0;
            if (!(value = GameUtil.findValueBetween(text, "@x", "|")).equals("")) {
                x = Short.parseShort(value);
            }

            short y = 0;
            if (!(value = GameUtil.findValueBetween(text, "@y", "|")).equals("")) {
                y = Short.parseShort(value);
            }

            event = new Message((short)2, mapId, dir, x, y);
        } else if (type.equals("OPEN_DRAMA_EVENT")) {
            String value = GameUtil.findValueBetween(text, "@dramaId", "|");
            int dramaId = -1;
            if (!value.equals("")) {
                dramaId = Integer.parseInt(value);
            }

            event = new Message((short)150, dramaId);
        } else if (type.equals("CLOSE_DRAMA_EVENT")) {
            String value = GameUtil.findValueBetween(text, "@dramaId", "|");
            int dramaId = -1;
            if (!value.equals("")) {
                dramaId = Integer.parseInt(value);
            }

            event = new Message((short)151, dramaId);
        } else if (type.equals("OPEN_TASK_EVENT")) {
            String value = GameUtil.findValueBetween(text, "@taskId", "|");
            int taskId = -1;
            if (!value.equals("")) {
                taskId = Integer.parseInt(value);
            }

            event = new Message((short)100, taskId);
        } else if (type.equals("CLOSE_TASK_EVENT")) {
            String value = GameUtil.findValueBetween(text, "@taskId", "|");
            int taskId = -1;
            if (!value.equals("")) {
                taskId = Integer.parseInt(value);
            }

            event = new Message((short)101, taskId);
        } else if (type.equals("TASK_FINISH_EVENT")) {
            String value = GameUtil.findValueBetween(text, "@taskId", "|");
            int taskId = -1;
            if (!value.equals("")) {
                taskId = Integer.parseInt(value);
            }

            event = new Message((short)102, taskId);
        } else if (type.equals("GET_TASK_EVENT")) {
            String value = GameUtil.findValueBetween(text, "@taskId", "|");
            int taskId = -1;
            if (!value.equals("")) {
                taskId = Integer.parseInt(value);
            }

            event = new Message((short)103, taskId);
        } else if (type.equals("SHOW_SHADOW_WORDS_EVENT")) {
            int from = 0;
            String rgbValue = GameUtil.findValueBetween(text, "@rgb", "|");
            int[] rgb = new int[3];
            // Reads three comma-separated channels, and an empty channel stays 0: "255,,0" gives
            // {255, 0, 0}. The value needs at least two commas; with fewer, a later pass starts
            // past the string's end and substring throws.
            for(byte i = 0; i < rgb.length; ++i) {
                int comma;
                int end = (comma = rgbValue.indexOf(",", from)) == -1 ? rgbValue.length() : comma;
                String part;
                if (!(part = rgbValue.substring(from, end)).equals("")) {
                    rgb[i] = Integer.parseInt(part);
                }

                from = end + 1;
            }

            String words = GameUtil.findValueBetween(text, "@str", "|");
            // Words events return at once instead of using the shared return below; the result is
            // the same.
            return new WordsEvent((short)4, rgb, words);
        } else if (type.equals("PRINT_WORDS_EVENT")) {
            int from = 0;
            String rgbValue = GameUtil.findValueBetween(text, "@rgb", "|");
            int[] rgb = new int[3];
            // Channels follow the same rules as in SHOW_SHADOW_WORDS_EVENT.
            for(byte i = 0; i < rgb.length; ++i) {
                int comma;
                int end = (comma = rgbValue.indexOf(",", from)) == -1 ? rgbValue.length() : comma;
                String part;
                if (!(part = rgbValue.substring(from, end)).equals("")) {
                    rgb[i] = Integer.parseInt(part);
                }

                from = end + 1;
            }

            String words = GameUtil.findValueBetween(text, "@str", "|");
            return new WordsEvent((short)5, rgb, words);
        } else if (type.equals("DELETE_EVENT_EVENT")) {
            String value = GameUtil.findValueBetween(text, "@eId", "|");
            int eventId = -1;
            if (value != null && !value.equals("")) {
                eventId = Integer.parseInt(value);
            }

            event = new Message((short)6, eventId);
        } else if (type.equals("REVERT_EVENT_EVENT")) {
            String value = GameUtil.findValueBetween(text, "@eId", "|");
            int eventId = -1;
            if (!value.equals("")) {
                eventId = Integer.parseInt(value);
            }

            event = new Message((short)7, eventId);
        } else if (type.equals("ROLE_MOVE_EVENT")) {
            String value = GameUtil.findValueBetween(text, "@rid", "|");
            int roleId = -1;
            if (!value.equals("")) {
                roleId = Integer.parseInt(value);
            }

            value = GameUtil.findValueBetween(text, "@isFocus", "|");
            boolean focus = false;
            if (!value.equals("")) {
                if (value.equals("true")) {
                    focus = true;
                } else if (value.equals("false")) {
                    focus = false;
                }
            }

            value = GameUtil.findValueBetween(text, "@speed", "|");
            // A missing @speed falls back to GameObject.defaultSpeed.
            byte speed = GameObject.defaultSpeed;
            if (!value.equals("")) {
                speed = Byte.parseByte(value);
            }

            value = GameUtil.findValueBetween(text, "@dx", "|");
            short dx = 0;
            if (!value.equals("")) {
                dx = Short.parseShort(value);
            }

            value = GameUtil.findValueBetween(text, "@dy", "|");
            short dy = 0;
            if (!value.equals("")) {
                dy = Short.parseShort(value);
            }

            // The target is snapped to tiles here, while ROLE_POSITION_EVENT below passes its
            // coordinates as written.
            event = new Message((short)200, roleId, speed, GameScreen.snapToTileX(dx), GameScreen.snapToTileY(dy), focus);
        } else if (type.equals("ROLE_POSITION_EVENT")) {
            String value = GameUtil.findValueBetween(text, "@rid", "|");
            int roleId = -1;
            if (!value.equals("")) {
                roleId = Integer.parseInt(value);
            }

            value = GameUtil.findValueBetween(text, "@x", "|");
            short x = 0;
            if (!value.equals("")) {
                x = Short.parseShort(value);
            }

            value = GameUtil.findValueBetween(text, "@y", "|");
            short y = 0;
            if (!value.equals("")) {
                y = Short.parseShort(value);
            }

            byte dir = parseDirection(GameUtil.findValueBetween(text, "@dir", "|"));
            event = new Message((short)201, roleId, x, y, dir);
        } else if (type.equals("ROLE_WAITING_EVENT")) {
            String value = GameUtil.findValueBetween(text, "@rid", "|");
            int roleId = -1;
            if (!value.equals("")) {
                roleId = Integer.parseInt(value);
            }

            value = GameUtil.findValueBetween(text, "@waitFrame", "|");
            short waitFrames = 0;
            if (!value.equals("")) {
                waitFrames = Short.parseShort(value);
            }

            event = new Message((short)202, roleId, waitFrames);
        } else if (type.equals("ROLE_TURNAROUND_EVENT")) {
            String value = GameUtil.findValueBetween(text, "@rid", "|");
            int roleId = -1;
            if (!value.equals("")) {
                roleId = Integer.parseInt(value);
            }

            byte dir = parseDirection(GameUtil.findValueBetween(text, "@dir", "|"));
            event = new Message((short)203, roleId, dir);
        } else if (type.equals("ROLE_APPEAR_EVENT")) {
            // @type is passed on as raw text and is not parsed.
            String roleType = GameUtil.findValueBetween(text, "@type", "|");
            String value = GameUtil.findValueBetween(text, "@rid", "|");
            int roleId = -1;
            if (!value.equals("")) {
                roleId = Integer.parseInt(value);
            }

            byte dir = parseDirection(GameUtil.findValueBetween(text, "@dir", "|"));
            value = GameUtil.findValueBetween(text, "@x", "|");
            short x = 0;
            if (!value.equals("")) {
                x = Short.parseShort(value);
            }

            value = GameUtil.findValueBetween(text, "@y", "|");
            short y = 0;
            if (!value.equals("")) {
                y = Short.parseShort(value);
            }

            event = new Message((short)204, roleId, dir, x, y, roleType);
        } else if (type.equals("ROLE_DISAPPEAR_EVENT")) {
            String roleType = GameUtil.findValueBetween(text, "@type", "|");
            String value = GameUtil.findValueBetween(text, "@rid", "|");
            int roleId = -1;
            if (!value.equals("")) {
                roleId = Integer.parseInt(value);
            }

            event = new Message((short)205, roleId, roleType);
        } else if (type.equals("MOVIE_ON_EVENT")) {
            event = new Message((short)8);
        } else if (type.equals("MOVIE_OFF_EVENT")) {
            event = new Message((short)9);
        } else if (type.equals("SCREEN_FOCUS_MOVE_EVENT")) {
            short speed = 0;
            String value;
            if (!(value = GameUtil.findValueBetween(text, "@speed", "|")).equals("")) {
                speed = Short.parseShort(value);
            }

            short dx = 0;
            if (!(value = GameUtil.findValueBetween(text, "@dx", "|")).equals("")) {
                dx = Short.parseShort(value);
            }

            short dy = 0;
            if (!(value = GameUtil.findValueBetween(text, "@dy", "|")).equals("")) {
                dy = Short.parseShort(value);
            }

            event = new Message((short)10, speed, dx, dy);
        } else if (type.equals("SCREEN_FOCUS_BACKTO_ROLE_EVENT")) {
            String value = GameUtil.findValueBetween(text, "@rid", "|");
            int roleId = -1;
            if (!value.equals("")) {
                roleId = Integer.parseInt(value);
            }

            event = new Message((short)11, roleId);
        } else if (type.equals("SCREEN_FOCUS_MOVETO_ROLE_EVENT")) {
            // no event is built for this type
        } else if (type.equals("ANI_PLAY_EVENT")) {
            short action = 0;
            String value;
            if (!(value = GameUtil.findValueBetween(text, "@action", "|")).equals("")) {
                action = Short.parseShort(value);
            }

            value = GameUtil.findValueBetween(text, "@x", "|");
            short x = 0;
            if (!value.equals("")) {
                x = Short.parseShort(value);
            }

            value = GameUtil.findValueBetween(text, "@y", "|");
            short y = 0;
            if (!value.equals("")) {
                y = Short.parseShort(value);
            }

            String aniPath = GameUtil.findValueBetween(text, "@aniPath", "|");
            event = new Message((short)13, action, x, y, aniPath);
        } else if (type.equals("START_QUAKE_EVENT")) {
            String value = GameUtil.findValueBetween(text, "@qa", "|");
            // A missing @qa gives amplitude 0, and a missing @delay below gives -1.
            int amplitude = 0;
            if (!value.equals("")) {
                amplitude = Integer.parseInt(value);
            }

            value = GameUtil.findValueBetween(text, "@delay", "|");
            int delay = -1;
            if (!value.equals("")) {
                delay = Integer.parseInt(value);
            }

            event = new Message((short)14, amplitude, delay);
        } else if (type.equals("STOP_QUAKE_EVENT")) {
            event = new Message((short)15);
        } else if (type.equals("AUTO_HINT_EVENT")) {
            String hint = GameUtil.findValueBetween(text, "@hint", "|");
            String blackValue = GameUtil.findValueBetween(text, "@blackScreen", "|");
            boolean blackScreen = false;
            if (!blackValue.equals("")) {
                if (blackValue.equals("true")) {
                    blackScreen = true;
                } else if (blackValue.equals("false")) {
                    blackScreen = false;
                }
            }

            event = new Message((short)16, hint, blackScreen);
        } else if (type.equals("SELECT_OPERATE_EVENT")) {
            String value = GameUtil.findValueBetween(text, "@id", "|");
            int id = -1;
            if (!value.equals("")) {
                id = Integer.parseInt(value);
            }

            String hint = GameUtil.findValueBetween(text, "@hint", "|");
            String selYes = GameUtil.findValueBetween(text, "@selYes", "|");
            String selNo = GameUtil.findValueBetween(text, "@selNo", "|");
            value = GameUtil.findValueBetween(text, "@doYes", "|");
            int doYes = -1;
            if (!value.equals("")) {
                doYes = Integer.parseInt(value);
            }

            value = GameUtil.findValueBetween(text, "@doNo", "|");
            int doNo = -1;
            if (!value.equals("")) {
                doNo = Integer.parseInt(value);
            }

            // Index 0 pairs the yes label with doYes, and index 1 pairs the no label with doNo.
            String[] options = new String[]{selYes, selNo};
            int[] actions = new int[]{doYes, doNo};
            event = new ChoiceEvent((short)17, id, hint, options, actions);
        } else if (type.equals("REFRESH_SCRIPT_EVENT")) {
            event = new Message((short)18);
        } else if (type.equals("GET_ITEM_EVENT")) {
            String value = GameUtil.findValueBetween(text, "@itemId", "|");
            int itemId = 0;
            if (!value.equals("")) {
                itemId = Integer.parseInt(value);
            }

            value = GameUtil.findValueBetween(text, "@count", "|");
            int count = 0;
            if (!value.equals("")) {
                count = Integer.parseInt(value);
            }

            event = new Message((short)19, itemId, count);
        } else if (type.equals("DELETE_ITEM_EVENT")) {
            String value = GameUtil.findValueBetween(text, "@itemId", "|");
            int itemId = 0;
            if (!value.equals("")) {
                itemId = Integer.parseInt(value);
            }

            value = GameUtil.findValueBetween(text, "@count", "|");
            int count = 0;
            if (!value.equals("")) {
                count = Integer.parseInt(value);
            }

            event = new Message((short)20, itemId, count);
        } else if (type.equals("IS_HAVE_ITEM_EVENT")) {
            String value = GameUtil.findValueBetween(text, "@id", "|");
            int id = -1;
            if (!value.equals("")) {
                id = Integer.parseInt(value);
            }

            value = GameUtil.findValueBetween(text, "@itemId", "|");
            int[] itemIds = new int[0];
            Vector itemParts;
            int itemCount;
            // splitCommas drops empty parts, so the item and count arrays can differ in length;
            // each is an empty array when its field is empty.
            if ((itemCount = (itemParts = splitCommas(value)).size()) > 0) {
                itemIds = new int[itemCount];
                for(int i = 0; i < itemCount; ++i) {
                    itemIds[i] = Integer.parseInt((String)itemParts.elementAt(i));
                }
            }

            value = GameUtil.findValueBetween(text, "@count", "|");
            int[] counts = new int[0];
            Vector countParts;
            int countCount;
            if ((countCount = (countParts = splitCommas(value)).size()) > 0) {
                counts = new int[countCount];
                for(int i = 0; i < countCount; ++i) {
                    counts[i] = Integer.parseInt((String)countParts.elementAt(i));
                }
            }

            value = GameUtil.findValueBetween(text, "@doYes", "|");
            int doYes = -1;
            if (!value.equals("")) {
                doYes = Integer.parseInt(value);
            }

            value = GameUtil.findValueBetween(text, "@doNo", "|");
            int doNo = -1;
            if (!value.equals("")) {
                doNo = Integer.parseInt(value);
            }

            event = new ItemCheckEvent((short)21, id, itemIds, counts, doYes, doNo);
        } else if (type.equals("SAVE_GAME_EVENT")) {
            event = new Message((short)50);
        } else if (type.equals("SHOP_EVENT")) {
            String value;
            byte shopType;
            // A missing or empty @shopType gives 0.
            if ((value = GameUtil.findValueBetween(text, "@shopType", "|")) != null && !value.equals("")) {
                shopType = Byte.parseByte(value);
            } else {
                shopType = 0;
            }

            event = new Message((short)22, shopType);
        } else if (type.equals("GAME_OVER_EVENT")) {
            event = new Message((short)51);
        } else if (type.equals("SKILL_PRESSEDKEY_EVENT")) {
            String value = GameUtil.findValueBetween(text, "@key", "|");
            // Unrecognised @key values fall back to KEY_POUND.
            int keyCode = Canvas.KEY_POUND;
            if (value.equals("#")) {
                keyCode = Canvas.KEY_POUND;
            } else if (value.equals("*")) {
                keyCode = Canvas.KEY_STAR;
            } else if (value.equals("1")) {
                keyCode = Canvas.KEY_NUM1;
            } else if (value.equals("3")) {
                keyCode = Canvas.KEY_NUM3;
            } else if (value.equals("7")) {
                keyCode = Canvas.KEY_NUM7;
            } else if (value.equals("9")) {
                keyCode = Canvas.KEY_NUM9;
            }

            event = new Message((short)23, keyCode);
        } else if (type.equals("ROLE_ATTACK_EVENT")) {
            String attackType = GameUtil.findValueBetween(text, "@type", "|");
            String value = GameUtil.findValueBetween(text, "@rid", "|");
            // @rid is parsed without an empty check, so a missing role id throws
            // NumberFormatException.
            int roleId = Integer.parseInt(value);
            event = new Message((short)24, roleId, attackType);
        } else if (type.equals("ALL_MONSTER_DISAPPEAR")) {
            event = new Message((short)25);
        } else if (type.equals("SHOW_DREAM_EVENT")) {
            event = new Message((short)26);
        } else if (type.equals("DISAPPEAR_DREAM_EVENT")) {
            event = new Message((short)27);
        } else if (type.equals("CHECK_PRESSKEY_OVER_EVENT")) {
            // Uses the same key mapping and pound fallback as SKILL_PRESSEDKEY_EVENT.
            String value = GameUtil.findValueBetween(text, "@key", "|");
            int keyCode = Canvas.KEY_POUND;
            if (value.equals("#")) {
                keyCode = Canvas.KEY_POUND;
            } else if (value.equals("*")) {
                keyCode = Canvas.KEY_STAR;
            } else if (value.equals("1")) {
                keyCode = Canvas.KEY_NUM1;
            } else if (value.equals("3")) {
                keyCode = Canvas.KEY_NUM3;
            } else if (value.equals("7")) {
                keyCode = Canvas.KEY_NUM7;
            } else if (value.equals("9")) {
                keyCode = Canvas.KEY_NUM9;
            }

            event = new Message((short)28, keyCode);
        } else if (type.equals("MAINACTOR_WUDI_EVENT")) {
            String value = GameUtil.findValueBetween(text, "@ok", "|");
            // Only the exact text true turns it on; any other value leaves it false.
            boolean invincible = false;
            if (value.equals("true")) {
                invincible = true;
            } else if (value.equals("false")) {
                invincible = false;
            }

            event = new Message((short)29, invincible);
        } else if (type.equals("CHECK_KILL_MONSTER_EVENT")) {
            String value = GameUtil.findValueBetween(text, "@id", "|");
            int id = -1;
            if (value != null && !value.equals("")) {
                id = Integer.parseInt(value);
            }

            value = GameUtil.findValueBetween(text, "@taskId", "|");
            int taskId = -1;
            if (value != null && !value.equals("")) {
                taskId = Integer.parseInt(value);
            }

            // GameScreen.parseIntList supplies monster ids and counts, which are passed as two
            // separate arrays.
            int[] monsterIds = GameScreen.parseIntList(text, "@mId", "|");
            int[] monsterCounts = GameScreen.parseIntList(text, "@n", "|");
            value = GameUtil.findValueBetween(text, "@doYes", "|");
            int doYes = -1;
            if (value != null && !value.equals("")) {
                doYes = Integer.parseInt(value);
            }

            int doNo = -1;
            if ((value = GameUtil.findValueBetween(text, "@doNo", "|")) != null && !value.equals("")) {
                doNo = Integer.parseInt(value);
            }

            event = new KillMonsterEvent((short)30, id, taskId, doYes, doNo, monsterIds, monsterCounts);
        } else if (type.equals("WORDS_ROLLSCREEN_EVENT")) {
            String words = GameUtil.findValueBetween(text, "@str", "|");
            event = new Message((short)31, words);
        } else if (type.equals("COMPUTER_GRAPHICS_EVENT")) {
            String cgPath = GameUtil.findValueBetween(text, "@cgPath", "|");
            String cgIntro = GameUtil.findValueBetween(text, "@cgIntro", "|");
            event = new Message((short)32, cgPath, cgIntro);
        } else if (type.equals("HECHENG_EVENT")) {
            event = new Message((short)33);
        } else if (type.equals("SMS_SEND_EVENT")) {
            event = new Message((short)34);
        }

        // Null here means the type matched no branch or was SCREEN_FOCUS_MOVETO_ROLE_EVENT.
        return event;
    }

    /**
     * Returns the non-empty comma-separated parts in order: "1,,2," gives ["1","2"], and an empty
     * string gives an empty Vector.
     */
    public static Vector splitCommas(String text) {
        Vector parts = new Vector();
        if (!text.equals("")) {
            int from = 0;
            String part;

            for(int comma = text.indexOf(",", 0); comma != -1; comma = text.indexOf(",", from)) {
                if (!(part = text.substring(from, comma)).equals("")) {
                    parts.addElement(part);
                }

                from = comma + 1;
            }

            if (!(part = text.substring(from, text.length())).equals("")) {
                parts.addElement(part);
            }
        }

        return parts;
    }

    /**
     * Maps up, down, left, right and all to 1 through 5. Null and any other text give 1, the same
     * value as up, so a misspelt direction acts as up.
     */
    public static byte parseDirection(String value) {
        byte dir = 1;
        if (value == null) {
            return 1;
        } else {
            if (value.equals("up")) {
                dir = 1;
            } else if (value.equals("down")) {
                dir = 2;
            } else if (value.equals("left")) {
                dir = 3;
            } else if (value.equals("right")) {
                dir = 4;
            } else if (value.equals("all")) {
                dir = 5;
            }

            return dir;
        }
    }
}
