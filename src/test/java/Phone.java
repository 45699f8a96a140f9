import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Vector;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.StringItem;

import org.microemu.DisplayAccess;
import org.microemu.DisplayComponent;
import org.microemu.EmulatorContext;
import org.microemu.MIDletBridge;
import org.microemu.app.Common;
import org.microemu.app.ui.noui.NoUiDisplayComponent;
import org.microemu.app.util.DeviceEntry;
import org.microemu.device.DeviceDisplay;
import org.microemu.device.FontManager;
import org.microemu.device.InputMethod;
import org.microemu.device.j2se.J2SEDevice;
import org.microemu.device.j2se.J2SEDeviceDisplay;
import org.microemu.device.j2se.J2SEFontManager;
import org.microemu.device.j2se.J2SEInputMethod;
import org.microemu.util.JadProperties;
import org.microemu.util.MemoryRecordStoreManager;

/**
 * Test helper: runs WRAPPER in a headless MicroEmulator with the project's JAD and key settings,
 * its URLs pointed at a stand-in server, and reaches the MIDlet's classes through the emulator's
 * class loader. The record stores outlive a launch, as on a phone.
 */
final class Phone implements EmulatorContext {
    /**
     * Static, so the record stores outlive each emulator launch, as on a phone; only reset()
     * empties them.
     */
    static final MemoryRecordStoreManager STORES = new MemoryRecordStoreManager();
    static final int LEFT_SOFT = -21, RIGHT_SOFT = -22, SELECT = -23, UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4;

    private final DisplayComponent displayComponent = new NoUiDisplayComponent();
    private final InputMethod inputMethod = new J2SEInputMethod();
    private final DeviceDisplay deviceDisplay = new J2SEDeviceDisplay(this);
    private final FontManager fontManager = new J2SEFontManager();
    final Common emulator;
    String platformRequest;
    /** With host: the MIDlet, not started, whose properties and resources the classes use. */
    WRAPPER midlet;

    /**
     * The emulator's device and record stores, with the JAD's properties and no MIDlet started,
     * for tests that use the MIDlet's classes directly.
     */
    static Phone host(int port) throws Exception {
        return new Phone(port, false);
    }

    /** Launches the MIDlet with the JAD's URLs pointed at the given port. */
    Phone(int port) throws Exception {
        this(port, true);
    }

    private Phone(int port, boolean launch) throws Exception {
        // Each ":8765/" in the JAD becomes the given port, e.g. ":40123/" for port 40123; an 8765
        // without a following "/" stays as it is.
        String jad = new String(Files.readAllBytes(Paths.get("BusyBar.jad")), StandardCharsets.UTF_8).replace(":8765/", ":" + port + "/");
        Path file = Files.createTempFile("busybar", ".jad");
        Files.write(file, jad.getBytes(StandardCharsets.UTF_8));
        emulator = new Common(this);
        emulator.initParams(new ArrayList<>(Arrays.asList("--quiet", "--propertiesjad", file.toString(), "WRAPPER")),
                new DeviceEntry("Busy Bar", null, "org/microemu/device/default/busybar.xml", true, false), J2SEDevice.class);
        // Set before initMIDlet, so the MIDlet started there keeps its records in STORES.
        emulator.setRecordStoreManager(STORES);
        if (launch) {
            emulator.initMIDlet(true);
        } else {
            JadProperties properties = new JadProperties();
            try (InputStream in = Files.newInputStream(file)) {
                properties.read(in);
            }
            // Without a launch, the JAD's properties go straight into Common's private field
            // "jad"; if the field has another name, getDeclaredField throws.
            Field field = Common.class.getDeclaredField("jad");
            field.setAccessible(true);
            field.set(emulator, properties);
            midlet = new WRAPPER();
        }
    }

    public DisplayComponent getDisplayComponent() {
        return displayComponent;
    }

    public InputMethod getDeviceInputMethod() {
        return inputMethod;
    }

    public DeviceDisplay getDeviceDisplay() {
        return deviceDisplay;
    }

    public FontManager getDeviceFontManager() {
        return fontManager;
    }

    public InputStream getResourceAsStream(String name) {
        // Resources come from the running MIDlet's class loader, or from the test class path when
        // no MIDlet runs.
        return (MIDletBridge.getCurrentMIDlet() == null ? Phone.class : MIDletBridge.getCurrentMIDlet().getClass()).getResourceAsStream(name);
    }

    public boolean platformRequest(String url) {
        platformRequest = url;
        return false;
    }

    static DisplayAccess display() {
        return MIDletBridge.getMIDletAccess().getDisplayAccess();
    }

    static Displayable current() {
        return display().getCurrent();
    }

    /** A class of the running MIDlet. */
    static Class<?> type(String name) {
        try {
            // Uses the MIDlet's loader because a same-named class from the test class path is a
            // different Class. With no MIDlet running, this throws NullPointerException.
            return Class.forName(name, true, MIDletBridge.getCurrentMIDlet().getClass().getClassLoader());
        } catch (ClassNotFoundException e) {
            throw new AssertionError(e);
        }
    }

    /** A field, static when target is a class or a class name of the MIDlet. */
    static Object get(Object target, String name) {
        try {
            return field(target, name).get(target instanceof String || target instanceof Class ? null : target);
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }

    static int number(Object target, String name) {
        return ((Number) get(target, name)).intValue();
    }

    static void set(Object target, String name, Object value) {
        try {
            field(target, name).set(target instanceof String || target instanceof Class ? null : target, value);
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }

    private static Field field(Object target, String name) throws NoSuchFieldException {
        Class<?> start = target instanceof Class ? (Class<?>) target : target instanceof String ? type((String) target) : target.getClass();
        // Walks up to Object; the first class that declares the name wins, so a subclass field
        // hides one in a superclass.
        for (Class<?> c = start; c != null; c = c.getSuperclass()) {
            try {
                Field field = c.getDeclaredField(name);
                field.setAccessible(true);
                return field;
            } catch (NoSuchFieldException e) {
                // look in the superclass
            }
        }
        throw new NoSuchFieldException(name);
    }

    /** Calls a method, static when target is a class name, by name and argument count. */
    static Object call(Object target, String name, Object... args) throws ReflectiveOperationException {
        for (Class<?> c = target instanceof String ? type((String) target) : target.getClass(); c != null; c = c.getSuperclass()) {
            for (Method method : c.getDeclaredMethods()) {
                // Matches on name and argument count only. Between overloads with the same count,
                // the choice follows getDeclaredMethods order, which is unspecified.
                if (method.getName().equals(name) && method.getParameterCount() == args.length) {
                    method.setAccessible(true);
                    return method.invoke(target instanceof String ? null : target, args);
                }
            }
        }
        throw new NoSuchMethodException(name);
    }

    /** Presses and releases a key as the device sends it, and waits until the MIDlet has handled it. */
    static void key(int code) throws Exception {
        display().keyPressed(code);
        display().keyReleased(code);
        // callSerially runs the count-down on the display's event thread, after the key calls
        // above. The await result is not checked, so after ten seconds this goes on anyway.
        CountDownLatch handled = new CountDownLatch(1);
        display().getDisplay().callSerially(handled::countDown);
        handled.await(10, TimeUnit.SECONDS);
    }

    /** Chooses the command with this label on the current screen. */
    static void command(String label) throws Exception {
        Displayable screen = current();
        // getCommands is reached by reflection; the first command whose label equals the given one
        // exactly is chosen.
        for (Object command : (Vector<?>) call(screen, "getCommands")) {
            if (((Command) command).getLabel().equals(label)) {
                display().commandAction((Command) command, screen);
                return;
            }
        }
        throw new AssertionError("no command " + label + " on " + screen);
    }

    /** Moves on with OK through the ads that the hub shows, to the screen after them. */
    static void skipAds() throws Exception {
        // Waits until the single "Please wait." form is gone. The result is not checked, so after
        // twenty seconds the loop starts on whatever screen shows.
        waitFor(() -> current() != null && !(current() instanceof Form && ((Form) current()).size() == 1 && ((Form) current()).get(0) instanceof StringItem
                && "Please wait.".equals(((StringItem) ((Form) current()).get(0)).getText())));
        while (true) {
            Displayable ad = current();
            String screen = ad.getClass().getName();
            if (screen.equals("MenuCanvas")) {
                key(LEFT_SOFT);
                key(50);
            } else if (screen.equals("AdHost")) {
                command("OK");
            } else {
                return;
            }
            // Waits for another Displayable object; if the same one stays, the next pass handles
            // it again.
            waitFor(() -> current() != ad);
        }
    }

    /** A port on this machine where nothing listens. */
    static int closedPort() throws IOException {
        // Nothing listens once the socket closes, though another program may bind the port later.
        try (ServerSocket socket = new ServerSocket(0)) {
            return socket.getLocalPort();
        }
    }

    /** Ends the running MIDlet, as the platform does, and empties the record stores. */
    static void reset() {
        try {
            // Throws when nothing runs; the stores are emptied either way.
            MIDletBridge.getMIDletAccess().destroyApp(true);
        } catch (Exception e) {
            // nothing was running
        }
        STORES.deleteStores();
    }

    /** Waits up to twenty seconds for the condition; one that throws, on a screen not yet shown, is not met yet. */
    static boolean waitFor(BooleanSupplier condition) throws Exception {
        // 400 tries, 50 ms apart, make the twenty seconds; the caller must assert a false result.
        for (int i = 0; i < 400; i++) {
            try {
                if (condition.getAsBoolean()) {
                    return true;
                }
            } catch (RuntimeException notYet) {
                // the screen is still changing
            }
            Thread.sleep(50);
        }
        return false;
    }

    static boolean showing(String type) throws Exception {
        return waitFor(() -> current() != null && current().getClass().getName().equals(type));
    }
}
