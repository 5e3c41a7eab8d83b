import java.io.*;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.nio.file.*;
import java.util.*;
import java.util.concurrent.locks.LockSupport;
import java.util.function.BooleanSupplier;
import java.util.regex.*;

import javax.imageio.ImageIO;

import org.junit.internal.runners.statements.Fail;
import org.junit.runners.BlockJUnit4ClassRunner;
import org.junit.runners.model.*;
import org.microemu.*;
import org.microemu.app.Common;
import org.microemu.app.Headless;
import org.microemu.app.classloader.*;
import org.microemu.app.ui.noui.NoUiDisplayComponent;
import org.microemu.app.util.*;
import org.microemu.device.impl.DeviceImpl;
import org.microemu.device.j2se.J2SEDevice;
import org.microemu.device.j2se.J2SEMutableImage;
import org.microemu.util.MemoryRecordStoreManager;

/**
 * Runs the real MIDlet GloftVSPG in MicroEmulator without a window, as org.microemu.app.Headless does:
 * a 240x320 resizable device, RMS in memory, the JAD properties that pom.xml writes. A test class is
 * annotated {@code @RunWith(GameHarness.Runner.class)} and reads the game through GloftVSPG.canvas.
 */
public class GameHarness {
    /**
     * Key codes as keyPressed receives them: negative values for the direction, fire and soft
     * keys, character codes for '0'..'9', '*' and '#'.
     */
    public static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, FIRE = -5, SOFT_LEFT = -6, SOFT_RIGHT = -7;

    /** URLs given to platformRequest and calls of notifyDestroyed since the last (re)start. */
    public static final List<String> requests = new Vector<String>();
    public static volatile int destroyed;
    /** Frames drawn to the screen so far. */
    public static volatile int frames;

    static final MemoryRecordStoreManager rms = new MemoryRecordStoreManager();
    static NoUiDisplayComponent screen;
    static final Properties jadLines = new Properties();
    static Common emulator;

    /**
     * Runs each test method on its own copy of the test and game classes, so static fields start
     * afresh (use @Before, not @BeforeClass). The copy comes from a MIDletClassLoader that instruments
     * the game classes as MicroEmulator does a MIDlet's, beside the test in one runtime package.
     */
    public static final class Runner extends BlockJUnit4ClassRunner {
        public Runner(Class<?> test) throws InitializationError {
            super(test);
        }

        protected Statement methodBlock(FrameworkMethod method) {
            // The copy built below comes back through here with its class loaded by the
            // MIDletClassLoader. It then runs as a plain JUnit block, which ends the recursion.
            if (getTestClass().getJavaClass().getClassLoader() instanceof MIDletClassLoader) {
                return super.methodBlock(method);
            }
            try {
                // The directory the test classes were compiled to. findClass below looks for
                // default-package class files only there.
                final File tests = new File(getTestClass().getJavaClass().getProtectionDomain().getCodeSource().getLocation().toURI());
                MIDletClassLoader loader = new MIDletClassLoader(Runner.class.getClassLoader()) {
                    public boolean classLoadByParent(String name) {
                        // Dotted names (JUnit, MicroEmulator, the JDK) come from the parent, so
                        // they are shared with the outer runner. Default-package names may be
                        // loaded here afresh.
                        return name.indexOf('.') >= 0 || super.classLoadByParent(name);
                    }

                    // Test classes are not instrumented: the emulator's ASM cannot read lambdas.
                    protected Class<?> findClass(String name) throws ClassNotFoundException {
                        try {
                            // name + ".class" has no package path, so only default-package classes
                            // are found here. A missing file throws IOException and goes to the
                            // loader's own findClass, which instruments the class.
                            byte[] code = Files.readAllBytes(new File(tests, name + ".class").toPath());
                            return defineClass(name, code, 0, code.length);
                        }
                        catch (IOException e) {
                            return super.findClass(name);
                        }
                    }
                };
                MIDletClassLoaderConfig config = new MIDletClassLoaderConfig();
                config.setDelegationType("delegating");
                loader.configure(config, false);
                loader.addClassURL("GloftVSPG");
                // The emulator's resource loading goes through this loader, so the copied game
                // classes find their resources.
                MIDletResourceLoader.classLoader = loader;
                Class<?> test = loader.loadClass(getTestClass().getName());
                // A second Runner over the copied class. The method is looked up by name with no
                // parameters, as JUnit 4 test methods take none.
                return new Runner(test).methodBlock(new FrameworkMethod(test.getMethod(method.getName())));
            }
            catch (Exception e) {
                // Setup errors are deferred into the statement, so they fail only this test, not
                // the whole class.
                return new Fail(e);
            }
        }
    }

    /** Starts GloftVSPG with an empty RMS; returns its GameState once it has drawn. */
    public static GameState start() {
        rms.deleteStores();
        return restart();
    }

    /** Ends the running MIDlet and starts GloftVSPG again with the RMS so far (static fields stay). */
    public static synchronized GameState restart() {
        try {
            // The game loop never ends by itself.
            for (Thread t : Thread.getAllStackTraces().keySet()) {
                for (StackTraceElement e : t.getStackTrace()) {
                    // Matches any thread with GameState.run anywhere on its stack, by simple name.
                    // This works only while GameState is in the default package.
                    if (e.getClassName().equals("GameState") && e.getMethodName().equals("run")) {
                        t.stop();
                    }
                }
            }
            // Built once per loaded copy of this class; later restarts reuse the emulator, device
            // and listener.
            if (emulator == null) {
                String pom = new String(Files.readAllBytes(Paths.get("pom.xml")), "UTF-8");
                // Reads the text between the first `.jad">` and the first `</echo>` in pom.xml; 6
                // is the length of `.jad">`. Each line of the form "Name: value" becomes a
                // property.
                Matcher line = Pattern.compile("(?m)^([\\w-]+): (.*)$").matcher(pom.substring(pom.indexOf(".jad\">") + 6, pom.indexOf("</echo>")));
                while (line.find()) {
                    String value = line.group(2);
                    // ${x} or ${project.x} is replaced by the text of the first <x> element
                    // anywhere in pom.xml. For example, ${project.version} takes the first
                    // <version>. Names with no matching element stay as written.
                    Matcher var = Pattern.compile("\\$\\{(?:project\\.)?([\\w.]+)}").matcher(value);
                    while (var.find()) {
                        Matcher tag = Pattern.compile("<" + var.group(1) + ">([^<]*)<").matcher(pom);
                        value = tag.find() ? value.replace(var.group(), tag.group(1)) : value;
                    }
                    jadLines.setProperty(line.group(1), value.trim());
                }
                // Headless keeps its EmulatorContext in a private field. The Headless object is
                // made only to take that context.
                Field context = Headless.class.getDeclaredField("context");
                context.setAccessible(true);
                EmulatorContext headless = (EmulatorContext) context.get(new Headless());
                screen = (NoUiDisplayComponent) headless.getDisplayComponent();
                emulator = new Common(headless) {
                    // Records the URL and returns false, which in MIDP means the MIDlet need not
                    // exit for the request to be served.
                    public boolean platformRequest(String url) {
                        requests.add(url);
                        return false;
                    }

                    public String getAppProperty(String key) {
                        // pom.xml values win; the emulator's own value is only the default.
                        return jadLines.getProperty(key, super.getAppProperty(key));
                    }

                    public void notifyDestroyed(MIDletContext context) {
                        destroyed++;
                        super.notifyDestroyed(context);
                    }
                };
                emulator.setRecordStoreManager(rms);
                // Every repaint counts as a frame. This counter is the clock for waitFor, hold and
                // frames.
                screen.addDisplayRepaintListener(image -> frames++);
                emulator.initParams(new ArrayList<String>(Arrays.asList("--resizableDevice", "240", "320")),
                        new DeviceEntry("Default device", null, DeviceImpl.DEFAULT_LOCATION, true, false), J2SEDevice.class);
            }
            // Cleared so the wait below sees the new MIDlet's canvas, not the one from before.
            GloftVSPG.canvas = null;
            // startMidlet is private in Common.
            Method startMidlet = Common.class.getDeclaredMethod("startMidlet", Class.class, MIDletAccess.class);
            startMidlet.setAccessible(true);
            startMidlet.invoke(emulator, GloftVSPG.class, MIDletBridge.getMIDletAccess());
        }
        catch (Exception e) {
            throw new AssertionError("cannot start GloftVSPG", e);
        }
        // Reset after the launch call; the counts start from the new MIDlet.
        requests.clear();
        destroyed = 0;
        // At least one repaint after the launch is required, not just a canvas.
        int drawn = frames;
        if (!waitFor(() -> GloftVSPG.canvas != null && frames > drawn, 100)) {
            throw new AssertionError("GloftVSPG did not start");
        }
        return GloftVSPG.canvas;
    }

    /** Taps keys (-1..-7, '0'..'9', '*', '#') in turn: each held through one whole frame, then released. */
    public static void press(int... keyCodes) {
        for (int keyCode : keyCodes) {
            hold(keyCode, 1);
        }
    }

    /** Fails unless the running game reaches the state within 300 frames. */
    public static void waitState(int state) {
        GameState game = GloftVSPG.canvas;
        org.junit.Assert.assertTrue("state " + state + ", is " + game.nextState, waitFor(() -> game.nextState == state, 300));
    }

    /** Waits for the sound question that ends loading, answers it (YES or NO), passes the title: main menu. */
    public static GameState toMenu(GameState game, boolean sound) {
        org.junit.Assert.assertTrue("loading ends at the sound question", waitFor(() -> game.nextState == 114, 1000));
        press(sound ? SOFT_LEFT : SOFT_RIGHT);
        waitState(115);
        press(FIRE);
        waitState(102);
        return game;
    }

    /** Holds a key through at least n whole frames, then releases it. */
    public static void hold(int keyCode, int n) {
        GloftVSPG.canvas.keyPressed(keyCode);
        // n + 1 repaints, because the frame in progress when the key goes down may be partly over.
        // That leaves n whole frames held.
        frames(n + 1);
        GloftVSPG.canvas.keyReleased(keyCode);
    }

    /** Lets n frames pass. */
    public static void frames(int n) {
        // The condition is never true, so this always waits out n frames (or n * 200 ms).
        waitFor(() -> false, n);
    }

    /** Waits until the condition holds, at most maxFrames frames (or 200 ms each); returns it. */
    public static boolean waitFor(BooleanSupplier condition, int maxFrames) {
        int last = frames + maxFrames;
        // A second limit in wall-clock time, so a game that stops drawing cannot hang the test.
        // For example, 300 frames allow at most 60 s.
        long limit = System.currentTimeMillis() + maxFrames * 200L;
        while (!condition.getAsBoolean()) {
            if (frames >= last || System.currentTimeMillis() > limit) {
                return false;
            }
            // Polls every 5 ms.
            LockSupport.parkNanos(5000000L);
        }
        return true;
    }

    /** Writes the screen as last drawn to a PNG file, to look at while writing a test. */
    public static void screenshot(String file) throws IOException {
        ImageIO.write((java.awt.image.BufferedImage) ((J2SEMutableImage) screen.getDisplayImage()).getImage(), "png", new File(file));
    }
}
