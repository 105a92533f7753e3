package unnamed;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.concurrent.Callable;

import javax.microedition.lcdui.Image;

import org.microemu.DisplayAccess;
import org.microemu.MIDletBridge;
import org.microemu.app.Common;
import org.microemu.app.Headless;

/**
 * Starts GameMidlet once per test JVM in MicroEmulator's headless device (240x320, record stores
 * in memory), as the host does, and reaches the running game through the MIDlet's class loader.
 */
final class GameHarness {
    static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, FIRE = -5, LEFT_SOFT = -6, RIGHT_SOFT = -7;
    private static ClassLoader loader;

    static synchronized void start() throws Exception {
        if (loader == null) {
            Headless.main(new String[] {"--rms", "memory", "--resizableDevice", "240", "320", "ahu.xj.midlet.GameMidlet"});
            loader = MIDletBridge.getCurrentMIDlet().getClass().getClassLoader();
            // A MIDlet that quits returns the emulator to its launcher instead of ending the JVM.
            Field exit = Common.class.getDeclaredField("exitOnMIDletDestroy");
            exit.setAccessible(true);
            exit.set(MIDletBridge.getMicroEmulator(), Boolean.FALSE);
        }
    }

    static Class type(String name) throws Exception {
        return Class.forName(name.indexOf('.') < 0 ? "unnamed." + name : name, true, loader);
    }

    private static Field field(Class c, String name) throws Exception {
        for (; c != null; c = c.getSuperclass()) {
            try {
                Field f = c.getDeclaredField(name);
                f.setAccessible(true);
                return f;
            } catch (NoSuchFieldException e) {
            }
        }
        throw new NoSuchFieldException(name);
    }

    /** A static field, "Class.field", or a field of an object: get(obj, "field"). */
    static Object get(String path) throws Exception {
        int dot = path.lastIndexOf('.');
        return field(type(path.substring(0, dot)), path.substring(dot + 1)).get(null);
    }

    static Object get(Object target, String name) throws Exception {
        return field(target.getClass(), name).get(target);
    }

    static void set(String path, Object value) throws Exception {
        int dot = path.lastIndexOf('.');
        field(type(path.substring(0, dot)), path.substring(dot + 1)).set(null, value);
    }

    static void set(Object target, String name, Object value) throws Exception {
        field(target.getClass(), name).set(target, value);
    }

    static int num(String path) throws Exception {
        return ((Number) get(path)).intValue();
    }

    static int num(Object target, String name) throws Exception {
        return ((Number) get(target, name)).intValue();
    }

    /** Calls a method of an object by name and argument count. */
    static Object call(Object target, String name, Object... args) throws Exception {
        return invoke(target.getClass(), target, name, args);
    }

    /** Calls a static method, "Class.method", by name and argument count. */
    static Object callStatic(String path, Object... args) throws Exception {
        int dot = path.lastIndexOf('.');
        return invoke(type(path.substring(0, dot)), null, path.substring(dot + 1), args);
    }

    private static Object invoke(Class c, Object target, String name, Object[] args) throws Exception {
        for (; c != null; c = c.getSuperclass()) {
            for (Method m : c.getDeclaredMethods()) {
                if (m.getName().equals(name) && m.getParameterTypes().length == args.length) {
                    m.setAccessible(true);
                    return m.invoke(target, args);
                }
            }
        }
        throw new NoSuchMethodException(name);
    }

    private static DisplayAccess display() {
        return MIDletBridge.getMIDletAccess().getDisplayAccess();
    }

    /** A short tap: pressed and released within one frame, as a quick key press. */
    static void tap(int key) throws Exception {
        display().keyPressed(key);
        display().keyReleased(key);
        frames(2);
    }

    static void hold(int key, int frames) throws Exception {
        display().keyPressed(key);
        frames(frames);
        display().keyReleased(key);
        frames(1);
    }

    static void frames(int n) throws Exception {
        Thread.sleep(n * 90L);
    }

    /** Waits up to ten seconds for a static number to reach a value. */
    static void await(String path, int value) throws Exception {
        for (int i = 0; i < 200 && num(path) != value; i++) {
            Thread.sleep(50);
        }
        if (num(path) != value) {
            throw new AssertionError(path + " is " + num(path) + ", expected " + value);
        }
    }

    /** Waits up to ms milliseconds for a condition: whether it came true. */
    static boolean waitFor(Callable<Boolean> c, int ms) throws Exception {
        for (long end = System.currentTimeMillis() + ms; System.currentTimeMillis() < end; Thread.sleep(10)) if (c.call()) return true;
        return c.call();
    }

    /** The canvas painted off screen now. */
    static Image paintCanvas() throws Exception {
        Image shot = Image.createImage(num("GameCanvas.screenWidth"), num("GameCanvas.screenHeight"));
        call(get("GameCanvas.instance"), "paint", shot.getGraphics());
        return shot;
    }

    /** The lit (non-black) pixels of a shot in rows top to top + rows - 1. */
    static int litPixels(Image shot, int top, int rows) {
        int[] row = new int[shot.getWidth()];
        int lit = 0;
        for (int y = top; y < top + rows; y++) {
            shot.getRGB(row, 0, row.length, 0, y, row.length, 1);
            for (int rgb : row) lit += (rgb & 0xFFFFFF) != 0 ? 1 : 0;
        }
        return lit;
    }

    /** Music off, Start game, the first (empty) slot, the story skipped: waits for the map after its fade-in. */
    static void newGame() throws Exception {
        start();
        for (int i = 0; i < 100 && !"MainMenuScreen".equals(get(get("GameCanvas.instance"), "scene").getClass().getSimpleName()); i++) {
            tap(RIGHT_SOFT);
        }
        await("GameScreen.screenId", 10);
        tap(FIRE);
        await("GameScreen.screenId", 14);
        tap(FIRE);
        await("GameScreen.screenId", 18);
        tap(RIGHT_SOFT);
        // The map shows 21 for a moment before its fade-in (24), which ends on 21.
        await("GameScreen.screenId", 24);
        await("GameScreen.screenId", 21);
    }

    /** Walks the hero along x, then along y, holding the arrow until the anchor gets there. */
    static void walkTo(int x, int y) throws Exception {
        walkAxis("x", x, LEFT, RIGHT);
        walkAxis("y", y, UP, DOWN);
    }

    private static void walkAxis(String axis, int target, int less, int more) throws Exception {
        Object hero = get("GameScreen.hero");
        int from = num(hero, axis);
        if (from == target) {
            return;
        }
        int key = target < from ? less : more;
        display().keyPressed(key);
        for (int i = 0; i < 2000; i++) {
            int at = num(hero, axis);
            if (target < from ? at <= target : at >= target) {
                break;
            }
            Thread.sleep(5);
        }
        display().keyReleased(key);
        frames(2);
    }

    /** The map's monsters chase the hero: tests whose job is not about them switch them off. */
    static void calmMonsters() throws Exception {
        for (String list : new String[] {"GameScreen.mapMonsters", "GameScreen.taskMonsters"}) {
            for (Object m : get(list) == null ? new Object[0] : (Object[]) get(list)) {
                set(m, "active", Boolean.FALSE);
            }
        }
    }

    /** Right soft through speech and notices until the map (21) is back. */
    static void backToMap() throws Exception {
        for (int i = 0; i < 40 && num("GameScreen.screenId") != 21; i++) {
            tap(RIGHT_SOFT);
        }
        if (num("GameScreen.screenId") != 21) {
            throw new AssertionError("screen " + num("GameScreen.screenId") + ", not back on the map");
        }
    }
}
