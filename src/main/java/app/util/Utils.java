package app.util;

import app.sound.SoundManager;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Random;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordStore;

/**
 * The platform side the game calls: settings, images, views and the soft-key context, a few
 * drawing helpers, sound and vibration.
 */
public final class Utils {
    /** The running MIDlet: resources, its Display and the record store belong to it. */
    public static MIDlet host;
    public static int screenWidth;
    /** Views that showView makes current, by id: 0 the game canvas, 1 the game-over screen. */
    public static Displayable[] views;
    public static int defaultView = 0;
    /** The soft-key context: "$menu" or empty. */
    public static String context = "";

    private static final String SETTINGS = "/settings.txt";
    private static final String STORE = "settings";

    // Values by key, a String or a byte[]; those also in persisted are kept in the record store.
    private static Hashtable settings;
    private static Hashtable persisted;
    private static MIDlet settingsHost;
    private static final Hashtable images = new Hashtable();
    private static final Random random = new Random();
    private static Displayable shown;

    private Utils() {
    }

    /**
     * The settings of the running MIDlet: the defaults of the settings file, then what the
     * record store holds, read once per MIDlet.
     */
    private static Hashtable settings() {
        if (settingsHost == host) {
            return settings;
        }
        settingsHost = host;
        settings = new Hashtable();
        persisted = new Hashtable();
        try {
            InputStream in = host.getClass().getResourceAsStream(SETTINGS);
            ByteArrayOutputStream buffer = new ByteArrayOutputStream();
            for (int c; (c = in.read()) != -1;) {
                buffer.write(c);
            }
            in.close();
            String text = new String(buffer.toByteArray(), "UTF-8");
            for (int start = 0, end; start < text.length(); start = end + 1) {
                end = text.indexOf('\n', start);
                if (end < 0) {
                    end = text.length();
                }
                String line = text.substring(start, end).trim();
                int equals = line.indexOf('=');
                if (equals > 0 && line.charAt(0) != '#') {
                    settings.put(line.substring(0, equals).trim(), line.substring(equals + 1).trim());
                }
            }
        } catch (Exception ex) {
        }
        try {
            RecordStore store = RecordStore.openRecordStore(STORE, true);
            if (store.getNumRecords() > 0) {
                DataInputStream in = new DataInputStream(new ByteArrayInputStream(store.getRecord(1)));
                for (int n = in.readInt(); n > 0; n--) {
                    String key = in.readUTF();
                    Object value;
                    if (in.readBoolean()) {
                        value = in.readUTF();
                    } else {
                        byte[] bytes = new byte[in.readInt()];
                        in.readFully(bytes);
                        value = bytes;
                    }
                    settings.put(key, value);
                    persisted.put(key, value);
                }
            }
            store.closeRecordStore();
        } catch (Exception ex) {
        }
        return settings;
    }

    /**
     * Writes every persisted value into the one record of the record store.
     */
    private static void store(String key, Object value) {
        settings().put(key, value);
        persisted.put(key, value);
        try {
            ByteArrayOutputStream buffer = new ByteArrayOutputStream();
            DataOutputStream out = new DataOutputStream(buffer);
            out.writeInt(persisted.size());
            for (Enumeration keys = persisted.keys(); keys.hasMoreElements();) {
                String name = (String) keys.nextElement();
                Object stored = persisted.get(name);
                out.writeUTF(name);
                out.writeBoolean(stored instanceof String);
                if (stored instanceof String) {
                    out.writeUTF((String) stored);
                } else {
                    out.writeInt(((byte[]) stored).length);
                    out.write((byte[]) stored);
                }
            }
            byte[] record = buffer.toByteArray();
            RecordStore store = RecordStore.openRecordStore(STORE, true);
            if (store.getNumRecords() == 0) {
                store.addRecord(record, 0, record.length);
            } else {
                store.setRecord(1, record, 0, record.length);
            }
            store.closeRecordStore();
        } catch (Exception ex) {
        }
    }

    public static String getString(String key, String def) {
        Object value = settings().get(key);
        return value instanceof String ? (String) value : def;
    }

    public static int getInt(String key, int def) {
        try {
            return Integer.parseInt(getString(key, "" + def));
        } catch (NumberFormatException ex) {
            return def;
        }
    }

    /**
     * Sets the value for this run; with persist it is also kept for later starts.
     */
    public static void putString(String key, String value, boolean persist) {
        if (persist) {
            store(key, value);
        } else {
            settings().put(key, value);
        }
    }

    public static void putBytes(String key, byte[] bytes) {
        store(key, bytes);
    }

    public static byte[] getBytes(String key) {
        Object value = settings().get(key);
        return value instanceof byte[] ? (byte[]) value : null;
    }

    /**
     * The image at the path, loaded once and then cached; null when it cannot be read. No caller
     * sets the flag, and it changes nothing.
     */
    public static Image loadImage(String path, boolean flag) {
        Image image = (Image) images.get(path);
        if (image == null) {
            try {
                image = Image.createImage(path);
                images.put(path, image);
            } catch (IOException ex) {
                System.out.println("MISSING IMAGE: " + path);
            }
        }
        return image;
    }

    /**
     * Makes the view current, unless it is the one already shown.
     */
    public static void showView(int id) {
        if (views[id] != shown) {
            shown = views[id];
            Display.getDisplay(host).setCurrent(shown);
        }
    }

    public static void setContext(String ctx) {
        context = ctx;
    }

    /**
     * Draws the label of the context's soft key at the bottom left; an empty context has none.
     */
    public static void drawHud(Graphics g) {
        if (context.length() > 0) {
            g.setColor(0xffffff);
            g.drawString(getString(context, context), 2, views[defaultView].getHeight() - 2,
                    Graphics.BOTTOM | Graphics.LEFT);
        }
    }

    /**
     * Restores the full-screen clip.
     */
    public static void finishPaint(Graphics g) {
        g.setClip(0, 0, views[defaultView].getWidth(), views[defaultView].getHeight());
    }

    public static void drawBox(Graphics g, int x, int y, int w, int h) {
        g.setColor(0x202020);
        g.fillRect(x, y, w, h);
        g.setColor(0x808080);
        g.drawRect(x - 1, y - 1, w + 1, h + 1);
    }

    /**
     * On and off by turns, a few times a second.
     */
    public static boolean blinkOn() {
        return (System.currentTimeMillis() / 250 & 1) == 0;
    }

    public static int randomInt(int n) {
        return random.nextInt(n);
    }

    public static void playSound(String key) {
        SoundManager.playSound(key, false);
    }

    /**
     * The resource path the settings give for a sound key, or null.
     */
    public static String resourcePath(String key) {
        return getString(key, null);
    }

    public static boolean isSoundOn() {
        return getInt("sound", 1) != 0;
    }

    /**
     * True while the game canvas is not on screen.
     */
    public static boolean isMuted() {
        return views == null || !views[defaultView].isShown();
    }

    public static boolean showEffects() {
        return getInt("effects", 1) != 0;
    }

    /**
     * A short vibration of the given milliseconds.
     */
    public static void playEffect(int ms) {
        Display.getDisplay(host).vibrate(ms);
    }
}
