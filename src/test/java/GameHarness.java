import java.io.*;
import java.lang.reflect.*;
import java.util.*;
import java.util.concurrent.*;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.midlet.MIDlet;
import org.microemu.*;
import org.microemu.app.Common;
import org.microemu.app.ui.noui.NoUiDisplayComponent;
import org.microemu.app.util.DeviceEntry;
import org.microemu.device.*;
import org.microemu.device.j2se.*;

/** Runs a MIDlet in MicroEmulator 2.0.4 in this JVM with no window, as org.microemu.app.Headless does. Keys: -1 up,
 *  -2 down, -3 left, -4 right, -5 fire, -6/-7 soft, '0'..'9'. MicroEmulator calls System.exit only with --quit. */
public final class GameHarness {
    public static String midletClass = "CTmidlet";
    public static int width = 176, height = 208;
    /**
     * press() holds each key this long; Play.menu raises it to 150.
     */
    public static long keyPauseMs = 60;
    /** URLs the MIDlet passed to platformRequest; the answer is false, as in Headless. */
    public static final List<String> platformRequests = new CopyOnWriteArrayList<String>();
    private static Common common;
    private static MIDlet midlet;
    /**
     * Kept across starts so a keepRms start can hand the previous store to the new emulator.
     */
    private static RecordStoreManager rms;

    /** Starts midletClass with the JAD's properties and an empty in-memory RMS; the MIDlet's classes are the test
     *  classpath's own, so its statics are readable directly, but they survive stop(): one start per JVM. */
    public static MIDlet start(String jadPath) throws Exception { return start(jadPath, false, false); }
    /** keepRms: keep the record stores of the previous start. isolated: load the MIDlet's classes in a new
     *  MIDletClassLoader, as Headless does (fresh statics on each start; read them with field(...)). */
    public static synchronized MIDlet start(String jadPath, boolean keepRms, boolean isolated) throws Exception {
        // Only one emulator runs at a time; any running MIDlet is destroyed first.
        stop();
        if (!new File(jadPath).isFile()) throw new IllegalArgumentException("no JAD at " + jadPath);
        // Set before MicroEmulator's J2SE device classes are created.
        System.setProperty("java.awt.headless", "true");
        platformRequests.clear();
        common = new Common(new Context());
        // In-memory record stores: nothing is written to disk, so each JVM starts with no saved
        // game.
        List<String> args = new ArrayList<String>(Arrays.asList("--rms", "memory", "--logCallLocation", "false",
                "--resizableDevice", "" + width, "" + height, "--propertiesjad", jadPath));
        // With the system class loader, the MIDlet's statics are the test's own, such as
        // GameCanvas.instance.
        if (!isolated) args.add("--usesystemclassloader");
        args.add(midletClass);
        common.initParams(args, new DeviceEntry("Default device", null, "org/microemu/device/default/device.xml", true, false), J2SEDevice.class);
        // Must come before reading the manager back, so that rms then holds the store in use for
        // the next keepRms start.
        if (keepRms && rms != null) common.setRecordStoreManager(rms);
        rms = common.getRecordStoreManager();
        common.initMIDlet(true);
        midlet = MIDletBridge.getCurrentMIDlet();
        // The current MIDlet may be MicroEmulator's launcher when the MIDlet failed to start, so
        // its class name is checked.
        if (midlet == null || !midlet.getClass().getName().equals(midletClass)) throw new IllegalStateException(midletClass + " did not start: see log");
        try { waitFor(() -> display().getCurrent() != null, 10000); }
        catch (AssertionError e) { throw new IllegalStateException("no screen in 10 s (2nd non-isolated start in this JVM? old statics)", e); }
        return midlet;
    }

    /** destroyApp(true), then stops the emulator's event threads. */
    public static synchronized void stop() {
        // Nothing to stop if nothing was started or stop already ran.
        if (common == null) return;
        try {
            MIDletContext ctx = MIDletBridge.getMIDletContext(midlet);
            DisplayAccess da = ctx == null ? null : ctx.getMIDletAccess().getDisplayAccess();
            if (ctx != null) ctx.getMIDletAccess().destroyApp(true);
            if (da != null) da.clean();
            MIDletAccess launcher = MIDletBridge.getMIDletAccess(); // notifyDestroyed starts MicroEmulator's launcher
            if (launcher != null && launcher.getDisplayAccess() != null) launcher.getDisplayAccess().clean();
            if (ctx != null) MIDletBridge.destroyMIDletContext(ctx);
        } catch (Throwable t) { t.printStackTrace(); } finally { common = null; midlet = null; }
    }

    public static MIDlet midlet() { return midlet; }
    /** True once the MIDlet has called notifyDestroyed (MicroEmulator then runs its launcher instead). */
    public static boolean destroyed() { return ma() == null; }
    public static Display display() { return da().getDisplay(); }
    private static MIDletAccess ma() {
        MIDletContext c = midlet == null ? null : MIDletBridge.getMIDletContext(midlet);
        return c == null ? null : c.getMIDletAccess();
    }
    private static DisplayAccess da() {
        if (destroyed()) throw new IllegalStateException("MIDlet not running");
        return ma().getDisplayAccess();
    }

    /** Key events go through MicroEmulator's DisplayAccess, as from its window or device buttons. */
    public static void hold(int keyCode) { da().keyPressed(keyCode); }
    public static void release(int keyCode) {
        // The MIDlet may end on the pressed key (an exit), so a failing release is ignored once it
        // has ended.
        try { if (!destroyed()) da().keyReleased(keyCode); } catch (RuntimeException e) { if (!destroyed()) throw e; }
    }
    /** Press, wait keyPauseMs, release, then wait until the MIDlet has handled both events. */
    public static void press(int keyCode) throws Exception { hold(keyCode); Thread.sleep(keyPauseMs); release(keyCode); sync(); }

    /** Runs code on the emulator's event thread (where keyPressed, paint and hideNotify run); returns its result. */
    public static <T> T onEventThread(Callable<T> code) throws Exception {
        // out[0] holds the result and out[1] what was thrown; the latch opens either way.
        Object[] out = new Object[2]; CountDownLatch done = new CountDownLatch(1);
        display().callSerially(() -> {
            try { out[0] = code.call(); } catch (Throwable t) { out[1] = t; } finally { done.countDown(); } });
        // The short waits let it notice a destroyed MIDlet, whose queued call would never run.
        for (long end = System.currentTimeMillis() + 10000; !done.await(20, TimeUnit.MILLISECONDS);) {
            if (destroyed()) throw new IllegalStateException("MIDlet not running"); // MicroEmulator drops its queued events
            if (System.currentTimeMillis() > end) throw new IllegalStateException("event thread busy for 10 s");
        }
        // Exceptions are rethrown as they are; Errors and other Throwables are wrapped.
        if (out[1] != null) throw out[1] instanceof Exception ? (Exception) out[1] : new RuntimeException((Throwable) out[1]);
        @SuppressWarnings("unchecked") T t = (T) out[0]; return t;
    }

    /** Waits until all key and paint events queued so far have been handled, or the MIDlet has ended. */
    public static void sync() throws Exception {
        try { if (!destroyed()) onEventThread(() -> null); } catch (RuntimeException e) { if (!destroyed()) throw e; }
    }
    /** Polls cond every 20 ms; throws AssertionError after ms. An exception from cond counts as false. */
    public static void waitFor(Callable<Boolean> cond, long ms) throws Exception {
        // The time check follows the call, so cond is tried at least once even with ms 0. Only the
        // last poll's exception is reported.
        for (long end = System.currentTimeMillis() + ms;; Thread.sleep(20)) {
            Throwable last = null;
            try { if (Boolean.TRUE.equals(cond.call())) return; } catch (Throwable t) { last = t; }
            if (System.currentTimeMillis() > end) throw new AssertionError("condition not met in " + ms + " ms" + (last == null ? "" : ": " + last));
        }
    }

    /** hideNotify()/showNotify() of the current screen, on the event thread, as Display.setCurrent does them. */
    public static void hide() throws Exception { notifyCurrent("hideNotify"); }
    public static void show() throws Exception { notifyCurrent("showNotify"); }
    private static void notifyCurrent(String name) throws Exception {
        // Looked up on Displayable with a Display argument and made accessible, then run on the
        // event thread, as a real change of the visible screen would run it.
        Method m = Displayable.class.getDeclaredMethod(name, Display.class); m.setAccessible(true);
        Display d = display(); onEventThread(() -> m.invoke(d.getCurrent(), d));
    }

    /** pauseApp()/startApp(), as MicroEmulator's window does on minimize/restore. */
    public static void pause() { ma().pauseApp(); }
    public static void resume() throws Exception { ma().startApp(); }
    /** The emulated screen as ARGB pixels, width*height, row by row (null before the first paint). */
    public static int[] screen() throws Exception {
        return onEventThread(() -> {
            MutableImage img = DeviceFactory.getDevice().getDeviceDisplay().getDisplayImage();
            if (img == null) return null;
            int[] px = new int[img.getWidth() * img.getHeight()];
            img.getRGB(px, 0, img.getWidth(), 0, 0, img.getWidth(), img.getHeight());
            return px; });
    }
    /** Reads a field of an object, or a static one of a class named with the MIDlet's class loader. */
    public static Object field(Object target, String name) throws Exception {
        boolean st = target instanceof String;
        // Naming a class uses the MIDlet's loader, so an isolated start reads its own fresh
        // statics. Superclasses are walked because getDeclaredField sees only the class's own
        // fields.
        for (Class<?> c = st ? Class.forName((String) target, true, midlet.getClass().getClassLoader()) : target.getClass(); c != null; c = c.getSuperclass()) {
            try { Field f = c.getDeclaredField(name); f.setAccessible(true); return f.get(st ? null : target); } catch (NoSuchFieldException e) { continue; }
        }
        throw new NoSuchFieldException(name);
    }

    private static final class Context implements EmulatorContext {
        final DisplayComponent component = new NoUiDisplayComponent(); final InputMethod input = new J2SEInputMethod();
        /**
         * The display takes this context, so it is built with the other fields.
         */
        final DeviceDisplay display = new J2SEDeviceDisplay(this); final FontManager fonts = new J2SEFontManager();
        public DisplayComponent getDisplayComponent() { return component; }
        public InputMethod getDeviceInputMethod() { return input; }
        public DeviceDisplay getDeviceDisplay() { return display; }
        public FontManager getDeviceFontManager() { return fonts; }
        public InputStream getResourceAsStream(String name) { return MIDletBridge.getCurrentMIDlet().getClass().getResourceAsStream(name); }
        /**
         * The URL is only recorded for tests to check; nothing is opened.
         */
        public boolean platformRequest(String url) { platformRequests.add(url); return false; }
    }
}
