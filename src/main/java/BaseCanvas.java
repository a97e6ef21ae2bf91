import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.util.Hashtable;
import java.util.Random;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;

/**
 * Full-screen Canvas base of the game. GameState3 is the one instance that runs: it is built as
 * new GameState3(midlet, display), cMIDlet calls initialize() once and onStart() on every
 * startApp, and a game-loop thread then calls update() and repaints about every FRAME_MS
 * milliseconds. paint(Graphics) stores the Graphics in graphics and calls paint(). GameController,
 * GameMenus, GameUiHelper and GuiController extend this class only for its static helpers; they
 * are never instantiated and keep the empty update()/paint() hooks.
 *
 * Besides the loop this class holds the shared static helpers: logical keys, Graphics wrappers
 * and text line lists, big-endian readers and writers, the server string pools, resource packs,
 * record stores, logging, fixed-point and angle math, the sound channels and the network entry
 * points.
 *
 * <p><b>Logical keys.</b> keyPressed turns a device key code into one logical code: 1 up, 2 down,
 * 3 left, 4 right, 5 fire, 6..15 the digits 0..9 (so 7..15 are 1..9), 16 '*', 17 '#', 18 left
 * soft key, 19 right soft key. A code given to registerKey wins over everything else (GameState3
 * registers '2', '4', '5', '6' and '8' so that they stay digits even on devices whose game actions
 * map them to the arrows). Then come the soft keys (-6, -7), then the game actions, then the
 * digit, '*' and '#' characters. A press is seen for exactly one frame through pollKey; held keys
 * are seen through isKeyDown.
 */
public abstract class BaseCanvas extends Canvas implements Runnable {

    /** Target length of one frame in milliseconds. */
    private static final int FRAME_MS = 50;

    // ---------------------------------------------------------------------------------------
    // Canvas, loop and frame timing
    // ---------------------------------------------------------------------------------------

    /** The running MIDlet (the owner given to the constructor). */
    public static cMIDlet midlet;
    /** The MIDlet's Display. */
    public static Display display;
    /** Graphics of the paint in progress; set by paint(Graphics) before paint() runs. */
    public static Graphics graphics;
    /** Milliseconds between the start of the previous frame and the start of this one (at least 1). */
    public static int frameDelta;
    /** Number of frames run since the start. */
    public static int frameCounter;
    /** Set by showNotify: the whole screen has to be painted again. Cleared after the next paint. */
    public static boolean forceRedraw;
    /**
     * While set, every paint is a full redraw: paint(Graphics) sets forceRedraw, so the screens
     * that draw only on reloadNeeded or forceRedraw (the splash among them) draw every frame.
     */
    public static boolean fullRedraw;
    /**
     * Cleared by CellGridItem while it paints and set again at its end; the loop does not
     * repaint the canvas while it is clear.
     */
    public static boolean painting = true;
    /**
     * Set by GameController when settings bit 0 is clear (first run). Nothing in the present
     * code reads it.
     */
    public static boolean firstRun;
    /** Image of record 1 of the UI pack /11 (null when absent). Held here; not drawn by this class. */
    public static Image cachedImage;
    /** The digit sprite (GameState3.uiSprites[5]). Held here; not drawn by this class. */
    public static Sprite digitSprite;

    /** The instance that runs as the game canvas. */
    private static BaseCanvas canvas;
    private static Thread loop;
    private static boolean running;
    private static boolean paused;
    private static final long startMillis = System.currentTimeMillis();

    /** Used only by the subclasses that serve as holders of statics; they are never instantiated. */
    protected BaseCanvas() {
    }

    /**
     * owner is the cMIDlet and context its Display, both typed Object because GameState3 passes
     * them on that way.
     */
    protected BaseCanvas(Object owner, Object context) {
        midlet = (cMIDlet) owner;
        display = (Display) context;
        // The last canvas built becomes the one that flushScreen and getRowWidth use.
        canvas = this;
        setFullScreenMode(true);
    }

    /** One-time start: shows the canvas and starts the game-loop thread. */
    public void initialize() {
        canvas = this;
        running = true;
        paused = false;
        display.setCurrent(this);
        // A second call while the loop thread is alive starts no second thread.
        if (loop == null || !loop.isAlive()) {
            loop = new Thread(this);
            loop.start();
        }
    }

    /** Called on every startApp: the loop resumes after onPause. */
    public void onStart() {
        paused = false;
        // Takes the screen only when nothing is current, so a displayable shown over the canvas
        // stays.
        if (display.getCurrent() == null) {
            display.setCurrent(this);
        }
    }

    /** pauseApp: the loop stops calling update() until onStart. */
    public static void onPause() {
        paused = true;
    }

    /** destroyApp: ends the loop and closes the connection. */
    public static void onDestroy() {
        // The loop sees the flag at its next check, after the current frame's sleep.
        running = false;
        if (connection != null) {
            connection.disconnect();
        }
    }

    /** Ends the loop and tells the platform the MIDlet is finished. */
    public static void shutdown() {
        running = false;
        if (midlet != null) {
            midlet.notifyDestroyed();
        }
    }

    /** Runs System.gc(). */
    public static void collectGarbage() {
        System.gc();
    }

    /** Milliseconds since this class was loaded. */
    public static int currentTime() {
        // As an int of milliseconds this wraps after about 24.8 days of run time.
        return (int) (System.currentTimeMillis() - startMillis);
    }

    /** Game-state step, called once per frame by the loop. */
    public void update() throws Exception {
    }

    /** Drawing of one frame into graphics, called from paint(Graphics). */
    public void paint() throws Exception {
    }

    /** The game loop: latch the frame's key, update, repaint, then sleep out the frame. */
    public void run() {
        long last = System.currentTimeMillis();
        while (running) {
            long start = System.currentTimeMillis();
            if (!paused) {
                frameDelta = (int) (start - last);
                // Two frames in the same millisecond would give 0; the clamp makes every frame
                // advance time.
                if (frameDelta < 1) {
                    frameDelta = 1;
                }
                last = start;
                // The key is latched before update, so it stays the same for the whole frame.
                // Presses arriving during update wait for the next frame.
                latchKeys();
                try {
                    update();
                } catch (Exception e) {
                    logError(new StringBuffer().append("update: ").append(e).toString());
                }
                if (painting && running) { // no repaint once the MIDlet has ended
                    repaint();
                    serviceRepaints();
                }
                // Counts only the frames run while not paused.
                ++frameCounter;
            } else {
                // While paused, last keeps up with the clock. The first frame after onStart then
                // gets a normal frameDelta instead of the whole pause.
                last = start;
            }
            long spent = System.currentTimeMillis() - start;
            try {
                // Sleeps out the rest of FRAME_MS, but always at least 1 ms, so the loop yields
                // every frame. Example: spent 12 gives 38 ms; spent 49 or more gives 1 ms.
                Thread.sleep(spent < FRAME_MS - 1 ? FRAME_MS - spent : 1);
            } catch (InterruptedException e) {
            }
        }
    }

    public void paint(Graphics g) {
        graphics = g;
        g.setFont(getFont());
        if (fullRedraw) {
            forceRedraw = true;
        }
        try {
            paint();
        } catch (Exception e) {
            logError(new StringBuffer().append("paint: ").append(e).toString());
        }
        // Cleared after the paint, so a showNotify request is served by one paint. With fullRedraw
        // set it is raised again on every paint.
        forceRedraw = false;
    }

    public void showNotify() {
        forceRedraw = true;
    }

    public void hideNotify() {
        // Releases that happen while the canvas is hidden may never arrive, so the held keys are
        // dropped instead of staying down.
        keysDown = 0;
    }

    /** Makes the canvas the current displayable again and repaints it (used when a form closes). */
    public void repaintScreen() {
        display.setCurrent(this);
        repaint();
    }

    /** Repaints the game canvas at once. */
    public static void flushScreen() {
        // Does nothing before the canvas is built.
        if (canvas != null) {
            canvas.repaint();
            canvas.serviceRepaints();
        }
    }

    // ---------------------------------------------------------------------------------------
    // Keys
    // ---------------------------------------------------------------------------------------

    private static final Object keyLock = new Object();
    /**
     * The pending values are written by the event callbacks and taken by latchKeys in the loop,
     * hence keyLock. Only the last press before a frame survives.
     */
    private static int pendingKey = -1;
    private static int frameKey = -1;
    private static int pendingPointer = -1;
    private static int framePointer = -1;
    /**
     * Bit n is set while logical key n is down. The codes go up to 19, so they fit in an int.
     */
    private static int keysDown;
    private static final Hashtable keyMap = new Hashtable();
    private static final Hashtable actionMap = new Hashtable();

    static {
        actionMap.put(new Integer(UP), new Integer(1));
        actionMap.put(new Integer(DOWN), new Integer(2));
        actionMap.put(new Integer(LEFT), new Integer(3));
        actionMap.put(new Integer(RIGHT), new Integer(4));
        actionMap.put(new Integer(FIRE), new Integer(5));
    }

    /**
     * Maps a device key to a logical code. With byGameAction false, code is a raw key code;
     * with true it is a game action (Canvas.UP ...). Registered raw codes win over everything.
     */
    public static void registerKey(boolean byGameAction, int code, int logical) {
        (byGameAction ? actionMap : keyMap).put(new Integer(code), new Integer(logical));
    }

    /** The logical key pressed in this frame, or -1. It stays readable for the whole frame. */
    public static int pollKey() {
        return frameKey;
    }

    /**
     * The logical key pressed in this frame, or -1, and forgets it: the handlers that run later
     * in the same frame (a dialog opened by this key) no longer see it through pollKey.
     */
    public static int readKey() {
        int key = frameKey;
        frameKey = -1;
        return key;
    }

    /** True while the logical key is held down. */
    public static boolean isKeyDown(int logical) {
        return (keysDown & (1 << logical)) != 0;
    }

    /** Forgets the key of this frame, any key not yet seen and the held keys. */
    public static void clearKeys() {
        synchronized (keyLock) {
            pendingKey = -1;
            frameKey = -1;
            pendingPointer = -1;
            framePointer = -1;
        }
        keysDown = 0;
    }

    /** Drops the pending input before a new screen opens. */
    public static void resetView() {
        clearKeys();
    }

    /** 5 (fire) when the pointer was pressed in this frame, or -1. */
    public static int getPointerKey() {
        return framePointer;
    }

    /**
     * Moves the pending press into the frame and clears it, so a single press is seen in one frame
     * only.
     */
    private static void latchKeys() {
        synchronized (keyLock) {
            frameKey = pendingKey;
            pendingKey = -1;
            framePointer = pendingPointer;
            pendingPointer = -1;
        }
    }

    private int toLogical(int keyCode) {
        Integer mapped = (Integer) keyMap.get(new Integer(keyCode));
        if (mapped != null) {
            return mapped.intValue();
        }
        // The soft-key codes are checked before getGameAction, so -6 and -7 always give 18 and 19
        // unless registered otherwise.
        if (keyCode == -6) {
            return 18;
        }
        if (keyCode == -7) {
            return 19;
        }
        int action = 0;
        try {
            // getGameAction throws IllegalArgumentException for a code that is not a valid key.
            // Such a code falls through to the character checks.
            action = getGameAction(keyCode);
        } catch (IllegalArgumentException e) {
        }
        if (action != 0 && (mapped = (Integer) actionMap.get(new Integer(action))) != null) {
            return mapped.intValue();
        }
        if (keyCode >= KEY_NUM0 && keyCode <= KEY_NUM9) {
            // KEY_NUM0..KEY_NUM9 are the characters '0'..'9', so '0' gives 6 and '9' gives 15.
            return 6 + keyCode - KEY_NUM0;
        }
        if (keyCode == KEY_STAR) {
            return 16;
        }
        if (keyCode == KEY_POUND) {
            return 17;
        }
        // 0 means no logical key; keyPressed and keyReleased ignore it.
        return 0;
    }

    protected void keyPressed(int keyCode) {
        int logical = toLogical(keyCode);
        if (logical > 0) {
            synchronized (keyLock) {
                pendingKey = logical;
            }
            // keysDown is changed outside keyLock; only the pending press is handed over under it.
            keysDown |= 1 << logical;
        }
    }

    protected void keyReleased(int keyCode) {
        int logical = toLogical(keyCode);
        if (logical > 0) {
            keysDown &= ~(1 << logical);
        }
    }

    protected void pointerPressed(int x, int y) {
        synchronized (keyLock) {
            // The coordinates are not kept: any press counts as fire.
            pendingPointer = 5;
        }
    }

    // ---------------------------------------------------------------------------------------
    // Graphics wrappers and fonts (all act on graphics)
    // ---------------------------------------------------------------------------------------

    /** Colour saved by Sprite around its primitive modules. */
    public static int savedColor;
    /** When set, GameUiHelper draws outlines itself instead of calling drawOutlinedString. */
    public static boolean useManualOutline;

    /** Layout height of a text line; 0 until set, getFontHeight then gives the font's own height. */
    public static int fontHeight;

    private static Font font;
    private static int argbColor;
    private static int textClipWidth;
    private static int textClipHeight;

    public static Font getFont() {
        if (font == null) {
            font = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_MEDIUM);
        }
        return font;
    }

    /** Line height for layout: fontHeight once set (GameController sets 16), else the font's height. */
    public static int getFontHeight() {
        return fontHeight > 0 ? fontHeight : getFont().getHeight();
    }

    /** Width of s in the current font; 0 for null. */
    public static int textWidth(String s) {
        return s == null ? 0 : getFont().stringWidth(s);
    }

    public static void setColor(int color) {
        graphics.setColor(color);
    }

    public static int getColor() {
        return graphics.getColor();
    }

    public static void fillRect(int x, int y, int w, int h) {
        graphics.fillRect(x, y, w, h);
    }

    public static void drawRect(int x, int y, int w, int h) {
        graphics.drawRect(x, y, w, h);
    }

    public static void drawRoundRect(int x, int y, int w, int h, int arcW, int arcH) {
        graphics.drawRoundRect(x, y, w, h, arcW, arcH);
    }

    public static void drawArc(int x, int y, int w, int h, int startAngle, int arcAngle) {
        graphics.drawArc(x, y, w, h, startAngle, arcAngle);
    }

    public static void fillTriangle(int x1, int y1, int x2, int y2, int x3, int y3) {
        graphics.fillTriangle(x1, y1, x2, y2, x3, y3);
    }

    public static void drawLine(int x1, int y1, int x2, int y2) {
        graphics.drawLine(x1, y1, x2, y2);
    }

    public static void drawImage(Image image, int x, int y, int anchor) {
        graphics.drawImage(image, x, y, anchor);
    }

    /**
     * Sets the pen colour of the text and frames drawn next: GameMenus calls it between drawing a
     * window and the text lists drawn on it (drawGui(41), then fillBackground(-1), then the list).
     */
    public static void fillBackground(int color) {
        graphics.setColor(color);
    }

    public static void setClip(int x, int y, int w, int h) {
        graphics.setClip(x, y, w, h);
    }

    public static int getClipX() {
        return graphics.getClipX();
    }

    public static int getClipY() {
        return graphics.getClipY();
    }

    public static int getClipWidth() {
        return graphics.getClipWidth();
    }

    public static int getClipHeight() {
        return graphics.getClipHeight();
    }

    public static void translate(int x, int y) {
        graphics.translate(x, y);
    }

    public static int getTranslateX() {
        return graphics.getTranslateX();
    }

    public static int getTranslateY() {
        return graphics.getTranslateY();
    }

    /** Width of one full screen row, for images that are tiled across the screen. */
    public static int getRowWidth() {
        // 240 before the canvas exists.
        return canvas != null ? canvas.getWidth() : 240;
    }

    /**
     * Draws s in the current font. Any anchor of the callers is accepted: VCENTER (which
     * Graphics.drawString refuses) centres the text on y, HCENTER wins over RIGHT and LEFT, and
     * an anchor without vertical bits is TOP. While a text clip is set (setTextEffect), the text
     * is clipped to that box placed at the anchor.
     */
    public static void drawString(Graphics g, String s, int x, int y, int anchor) {
        if (s == null) {
            return;
        }
        Font f = getFont();
        g.setFont(f);
        int h = (anchor & Graphics.HCENTER) != 0 ? Graphics.HCENTER : (anchor & Graphics.RIGHT) != 0 ? Graphics.RIGHT : Graphics.LEFT;
        int v = Graphics.TOP;
        if ((anchor & Graphics.VCENTER) != 0) {
            // VCENTER is drawn TOP with y raised by half the font height. Example: height 16 and y
            // 100 put the top at 92.
            y -= f.getHeight() >> 1;
        } else if ((anchor & Graphics.BOTTOM) != 0) {
            v = Graphics.BOTTOM;
        } else if ((anchor & Graphics.BASELINE) != 0) {
            v = Graphics.BASELINE;
        }
        if (textClipWidth <= 0 || textClipHeight <= 0) {
            g.drawString(s, x, y, h | v);
            return;
        }
        // The top-left of the clip box, found from the same anchor the text uses. For BASELINE the
        // box top lies the font's baseline position above y.
        int left = h == Graphics.HCENTER ? x - (textClipWidth >> 1) : h == Graphics.RIGHT ? x - textClipWidth : x;
        int top = v == Graphics.BOTTOM ? y - textClipHeight : v == Graphics.BASELINE ? y - f.getBaselinePosition() : y;
        int cx = g.getClipX();
        int cy = g.getClipY();
        int cw = g.getClipWidth();
        int ch = g.getClipHeight();
        // clipRect intersects with the clip already set, so the text stays inside the caller's
        // clip. The old clip is put back afterwards.
        g.clipRect(left, top, textClipWidth, textClipHeight);
        g.drawString(s, x, y, h | v);
        g.setClip(cx, cy, cw, ch);
    }

    /** Draws s with a one-pixel outline in outlineColor; the colour is left at textColor. */
    public static void drawOutlinedString(Graphics g, String s, int textColor, int outlineColor, int x, int y, int anchor) {
        // The four copies shifted by one pixel form the outline. The text in textColor is drawn
        // last, over them.
        g.setColor(outlineColor);
        drawString(g, s, x - 1, y, anchor);
        drawString(g, s, x + 1, y, anchor);
        drawString(g, s, x, y - 1, anchor);
        drawString(g, s, x, y + 1, anchor);
        g.setColor(textColor);
        drawString(g, s, x, y, anchor);
    }

    /** Clips the following drawString calls to a box of width x height at their anchor. */
    public static void setTextEffect(int width, int height) {
        textClipWidth = width;
        textClipHeight = height;
    }

    /** Ends setTextEffect. */
    public static void resetTextEffect() {
        textClipWidth = 0;
        textClipHeight = 0;
    }

    public static void drawRgb(Graphics g, int[] rgb, int offset, int scan, int x, int y, int w, int h, boolean alpha) {
        g.drawRGB(rgb, offset, scan, x, y, w, h, alpha);
    }

    public static Image createRgbImage(int[] rgb, int w, int h, boolean alpha) {
        return Image.createRGBImage(rgb, w, h, alpha);
    }

    public static Image createImage(byte[] data, int offset, int length) {
        return Image.createImage(data, offset, length);
    }

    /** Sets the ARGB colour of fillArgbRect. */
    public static void setArgbColor(int argb) {
        argbColor = argb;
    }

    /** Fills a rectangle with the translucent colour set by setArgbColor. */
    public static void fillArgbRect(Graphics g, int x, int y, int w, int h) {
        if (w <= 0 || h <= 0) {
            return;
        }
        // One row of w pixels is built and drawn h times with alpha on, so the buffer is w ints
        // whatever h is.
        int[] row = new int[w];
        for (int i = 0; i < w; ++i) {
            row[i] = argbColor;
        }
        for (int j = 0; j < h; ++j) {
            g.drawRGB(row, 0, w, x, y + j, w, 1, true);
        }
    }

    // ---------------------------------------------------------------------------------------
    // Render effects on sprite pixels
    // ---------------------------------------------------------------------------------------

    /** The frame-wide render effect; applyRenderMode puts it in force at the start of a frame. */
    public static int renderMode;
    /** The render effect in force (0 none); beginBlend/endBlend switch it around one drawing. */
    public static int blendMode;
    /** ARGB colour of effect 5: opaque pixels move towards its RGB by its alpha. */
    public static int blendColor;
    /**
     * While set, no effect is applied. GameState3 sets it around the units when settings bit 10
     * (the lighter display) is on.
     */
    public static boolean effectsOff;
    /** Width, height and alpha use of the pixels the last applyRenderEffect returned. */
    public static int effectWidth;
    public static int effectHeight;
    public static boolean effectAlpha;

    private static int[] effectPixels;

    public static void applyRenderMode(int mode) {
        blendMode = mode;
    }

    /** End of a frame: no effect stays in force. */
    public static void flushRender() {
        blendMode = 0;
    }

    public static void beginBlend(int effect) {
        blendMode = effect;
    }

    public static void endBlend(int effect) {
        // Only an effect still in force is ended. If another was begun since, it stays.
        if (blendMode == effect) {
            blendMode = renderMode;
        }
    }

    /** The effect Sprite has to apply to the pixels it draws now (0 none). */
    public static int getRenderEffect() {
        return effectsOff ? 0 : blendMode;
    }

    /**
     * Returns module pixels of w x h (untransformed) with the Sprite flags (flip/rotate) and the
     * effect in force applied, in a buffer reused by the next call; effectWidth, effectHeight
     * and effectAlpha describe it. Effect 5 blends towards blendColor; other effects only
     * transform.
     */
    public static int[] applyRenderEffect(Graphics g, int[] pixels, int x, int y, int w, int h, int flags, boolean alpha, boolean useAltAlpha) {
        int ew = w;
        int eh = h;
        // ew and eh are the size of the result; flag bit 4 swaps them.
        if ((flags & 4) != 0) {
            ew = h;
            eh = w;
        }
        // With no flip or rotate bit set, the caller's array is read directly, without a copy.
        int[] src = (flags & 7) != 0 ? Sprite.transformPixels(pixels, ew, eh, flags) : pixels;
        int n = ew * eh;
        // The buffer only grows, so after a larger earlier call it is longer than n. Callers use
        // effectWidth * effectHeight, not its length.
        if (effectPixels == null || effectPixels.length < n) {
            effectPixels = new int[n];
        }
        int a = blendColor >>> 24;
        // A blendColor with alpha 0 turns the tint off; fully transparent pixels are never tinted.
        boolean tint = getRenderEffect() == 5 && a != 0;
        int br = blendColor >> 16 & 0xff;
        int bg = blendColor >> 8 & 0xff;
        int bb = blendColor & 0xff;
        for (int i = 0; i < n; ++i) {
            int p = src[i];
            if (tint && (p & 0xff000000) != 0) {
                int r = p >> 16 & 0xff;
                int gr = p >> 8 & 0xff;
                int b = p & 0xff;
                // Moves each channel towards the blend colour by a/255 and keeps the pixel's
                // alpha. Example: a = 128, r = 0, br = 255 gives r = 0 + 255 * 128 / 255 = 128.
                // Results lie between r and br, so they stay in 0..255.
                r += (br - r) * a / 255;
                gr += (bg - gr) * a / 255;
                b += (bb - b) * a / 255;
                p = (p & 0xff000000) | r << 16 | gr << 8 | b;
            }
            effectPixels[i] = p;
        }
        effectWidth = ew;
        effectHeight = eh;
        effectAlpha = alpha;
        return effectPixels;
    }

    /** applyRenderEffect on the pixels of an (untransformed) image. */
    public static int[] applyImageRenderEffect(Graphics g, Image image, int x, int y, int w, int h, int flags, boolean alpha, boolean useAltAlpha) {
        int iw = image.getWidth();
        int ih = image.getHeight();
        int[] rgb = new int[iw * ih];
        image.getRGB(rgb, 0, iw, 0, 0, iw, ih);
        // The whole image is read, so the size passed on is the image's own and alpha is always
        // processed.
        return applyRenderEffect(g, rgb, x, y, iw, ih, flags, true, useAltAlpha);
    }

    // ---------------------------------------------------------------------------------------
    // Text line lists
    // ---------------------------------------------------------------------------------------
    //
    // A line list is a Vector. Element 0 is an int[3] {x, y, bottom}: the offset of the whole list
    // (shiftText moves it; GameMenus reads [1], which goes below 0 when a list is scrolled down)
    // and the y where the next line goes. Each further element is one line, an Object[2]
    // {String text, int[] {y, anchor}}, y being relative to the list.

    /** Empties the list and puts its offset at x, y. */
    public static void clearLines(Vector lines, int x, int y) {
        lines.removeAllElements();
        lines.addElement(new int[]{x, y, 0});
    }

    /** A new empty list at offset x, y. */
    public static Vector newTextVector(int x, int y) {
        Vector lines = new Vector();
        clearLines(lines, x, y);
        return lines;
    }

    private static int[] header(Vector lines) {
        // A list without the int[3] head, or an empty Vector, gets a zeroed head, so its offsets
        // start at 0, 0.
        if (lines.size() == 0 || !(lines.elementAt(0) instanceof int[])) {
            lines.insertElementAt(new int[3], 0);
        }
        return (int[]) lines.elementAt(0);
    }

    /**
     * Appends text, broken at '\n' and wrapped to width pixels in the current font (at a space
     * where there is one, else between characters), one line every lineHeight pixels below the
     * lines already there. anchor is the Graphics anchor the lines are drawn with. The markers of
     * the text (markerLength) stay in the lines for drawLines; a line after a colour marker
     * starts with that marker again.
     */
    public static void wrapText(Vector lines, String text, int width, int lineHeight, int anchor) {
        int[] head = header(lines);
        if (text == null) {
            text = "";
        }
        Font f = getFont();
        int length = text.length();
        int start = 0;
        String color = "";
        // Each pass takes one '\n'-separated segment. stop is found by stepping over whole
        // markers, so the scan jumps a marker as a unit and never stops inside one.
        while (true) {
            int stop = start;
            while (stop < length && text.charAt(stop) != '\n') {
                stop += Math.max(1, markerLength(text, stop));
            }
            int p = start;
            // The do-while adds one line even for an empty segment (empty text, or the middle of
            // "\n\n"), so blank lines keep their height in the list.
            do {
                // lead is the colour marker in force where this line starts. It is put in front of
                // the line so drawLine starts the line in that colour.
                String lead = color;
                String spaceColor = color;
                int end = p;
                int w = 0;
                int space = -1;
                while (end < stop) {
                    int m = markerLength(text, end);
                    int cw = m > 0 ? markerWidth(text, end) : f.charWidth(text.charAt(end));
                    // The end > p test lets the first character or marker of a line through even
                    // when it alone is wider than width. So every pass moves p forward and the
                    // loop always ends.
                    if (w + cw > width && end > p) {
                        break;
                    }
                    // Remembers the last space of the line and the colour in force there, because
                    // a break at that space makes the next line start in that colour.
                    if (m == 0 && text.charAt(end) == ' ') {
                        space = end;
                        spaceColor = color;
                    } else if (m > 0 && text.charAt(end + 2) == 'C') {
                        color = text.substring(end, end + m);
                    }
                    w += cw;
                    end += Math.max(1, m);
                }
                // A space exactly where the width ran out is the best break: the line ends before
                // it and the space is dropped.
                if (end < stop && text.charAt(end) == ' ') {
                    space = end;
                    spaceColor = color;
                }
                // The line breaks at its last space only when that space lies after the line
                // start. A line with no such space is cut between characters where the width ran
                // out.
                if (end < stop && space > p) {
                    end = space;
                    // Markers after the space are scanned again for the next line, so the colour
                    // goes back to the one in force at the space.
                    color = spaceColor;
                }
                lines.addElement(new Object[]{lead + text.substring(p, end), new int[]{head[2], anchor}});
                head[2] += lineHeight;
                p = end;
                // The space at a break is consumed so the next line does not start with it; only
                // one space is skipped.
                if (p < stop && text.charAt(p) == ' ') {
                    ++p;
                }
            } while (p < stop);
            if (stop >= length) {
                break;
            }
            // Skips the '\n'. A text ending in '\n' therefore gets one more, empty, line.
            start = stop + 1;
        }
    }

    /**
     * Length of the marker at text[i], 0 where none starts: a colour "[\C]rrggbb[C]"
     * (GameState.colorText), read as GameUiHelper.drawFormattedText does, or an item mark
     * "[\I]", the frame and the icon as two chars, "[I]" (GameState3.showColoredText).
     */
    private static int markerLength(String text, int i) {
        if (text.startsWith("[\\C]", i)) {
            // The colour body is whatever lies up to the next "[C]". Example "[\C]ff0000[C]x" at i
            // = 0: "[C]" is found at 10, so the length is 10 + 3 - 0 = 13. A "[\C]" without a
            // closing "[C]" gives 0 and reads as plain characters.
            int end = text.indexOf("[C]", i + 4);
            return end < 0 ? 0 : end + 3 - i;
        }
        // An item mark is always 9 chars: "[\I]" (4), the two chars frame and icon, then "[I]"
        // (3). Both tags have to be present.
        return text.startsWith("[\\I]", i) && text.startsWith("[I]", i + 6) ? 9 : 0;
    }

    private static final int[] markBounds = new int[4];

    /** Width of the marker at text[i]: the icon of an item mark, none for a colour. */
    private static int markerWidth(String text, int i) {
        if (text.charAt(i + 2) == 'C') {
            return 0;
        }
        // Char i + 4 is the frame and char i + 5 the icon. markBounds receives the frame's box,
        // and its x extent, [0] to [2], is the width. markBounds is one shared array, so the width
        // is read at once.
        GameState3.uiSprites[5].measureFrame(markBounds, text.charAt(i + 4), text.charAt(i + 5) & 0xff, 0, 0, 0);
        return Math.max(0, markBounds[2] - markBounds[0]);
    }

    /** Width of a line of a list, its markers read. */
    private static int lineWidth(String line) {
        if (line.indexOf("[\\") < 0) {
            return textWidth(line);
        }
        int w = 0;
        for (int i = 0; i < line.length(); ) {
            int m = markerLength(line, i);
            w += m > 0 ? markerWidth(line, i) : getFont().charWidth(line.charAt(i));
            i += Math.max(1, m);
        }
        return w;
    }

    /**
     * Draws a line of a list: a colour marker sets the colour of the text after it, an item mark
     * draws the item's icon (GameState3.drawItemIcon) in its place.
     */
    private static void drawLine(String line, int x, int y, int anchor) {
        if (line.indexOf("[\\") < 0) {
            drawString(graphics, line, x, y, anchor);
            return;
        }
        // The horizontal part of the anchor is resolved here from the width of the whole line,
        // markers counted. Every run is then drawn LEFT from the moving x; leaving HCENTER or
        // RIGHT on would place each run by itself.
        x -= (anchor & Graphics.HCENTER) != 0 ? lineWidth(line) >> 1 : (anchor & Graphics.RIGHT) != 0 ? lineWidth(line) : 0;
        anchor &= ~(Graphics.HCENTER | Graphics.RIGHT);
        int start = 0;
        // i runs up to line.length() inclusive so that the text after the last marker is drawn as
        // the final run.
        for (int i = 0; i <= line.length(); ++i) {
            int m = i < line.length() ? markerLength(line, i) : 0;
            if (m > 0 || i == line.length()) {
                String run = line.substring(start, i);
                drawString(graphics, run, x, y, anchor);
                x += textWidth(run);
                if (m > 0 && line.charAt(i + 2) == 'C') {
                    // Chars i + 4 up to i + m - 3 are the hex digits between "[\C]" and "[C]",
                    // e.g. "ff0000" gives 0xff0000. They are parsed as a long and cast, so eight
                    // digits with the top bit set still fit the int colour.
                    setColor((int) Long.parseLong(line.substring(i + 4, i + m - 3), 16));
                } else if (m > 0) {
                    GameState3.drawItemIcon(line.charAt(i + 4), line.charAt(i + 5), x, y);
                    x += markerWidth(line, i);
                }
                // Together with the loop's ++i this lands on the first char after the marker,
                // where the next run starts.
                i += Math.max(1, m) - 1;
                start = i + 1;
            }
        }
    }

    /** wrapText with the lines drawn TOP | LEFT. */
    public static void wrapText(Vector lines, String text, int width, int lineHeight) {
        wrapText(lines, text, width, lineHeight, Graphics.TOP | Graphics.LEFT);
    }

    /** wrapText with the font height as line height and the lines drawn TOP | LEFT. */
    public static void wrapText(Vector lines, String text, int width) {
        wrapText(lines, text, width, getFontHeight(), Graphics.TOP | Graphics.LEFT);
    }

    /** Number of lines in the list; 0 for null. */
    public static int getLineCount(Vector lines) {
        if (lines == null || lines.size() == 0) {
            return 0;
        }
        // A Vector without a head counts every element as a line.
        return lines.elementAt(0) instanceof int[] ? lines.size() - 1 : lines.size();
    }

    /** Width of the widest line. */
    public static int measureList(Vector lines) {
        int max = 0;
        for (int i = 1; i < lines.size(); ++i) {
            int w = lineWidth((String) ((Object[]) lines.elementAt(i))[0]);
            if (w > max) {
                max = w;
            }
        }
        return max;
    }

    /** Moves the whole list by delta: axis 0 along x, axis 1 along y. */
    public static void shiftText(Vector lines, int axis, int delta) {
        header(lines)[axis == 0 ? 0 : 1] += delta;
    }

    /**
     * Draws the lines at x, y plus the list offset, in the current font and colour, which each
     * line's colour markers change until its end (drawLine).
     */
    public static void drawLines(Vector lines, int x, int y) {
        if (lines == null || lines.size() == 0) {
            return;
        }
        int[] head = header(lines);
        x += head[0];
        y += head[1];
        int color = getColor();
        for (int i = 1; i < lines.size(); ++i) {
            Object[] line = (Object[]) lines.elementAt(i);
            int[] place = (int[]) line[1];
            drawLine((String) line[0], x, y + place[0], place[1]);
            // Restoring the colour after each line keeps one line's colour marker from reaching
            // the next. wrapText repeats the marker at the head of every line that continues a
            // colour.
            setColor(color);
        }
    }

    /**
     * drawLines with each line clipped to width x height at its anchor (see setTextEffect);
     * 0, 0 draws unclipped.
     */
    public static void drawTextLinesOffset(Vector lines, int x, int y, int width, int height) {
        setTextEffect(width, height);
        drawLines(lines, x, y);
        resetTextEffect();
    }

    // ---------------------------------------------------------------------------------------
    // Big-endian readers and writers (protocol.md §1.1)
    // ---------------------------------------------------------------------------------------

    /** End offset of the last readIntArray. */
    public static int nextOffset;

    public static byte readByte(byte[] data, int offset) {
        return data[offset];
    }

    public static short readShort(byte[] data, int offset) {
        // Each byte is masked before shifting to stop sign extension. The short cast then makes
        // 0x8000..0xffff negative, e.g. bytes ff fe read as -2.
        return (short) ((data[offset] & 0xff) << 8 | data[offset + 1] & 0xff);
    }

    /**
     * A 16-bit count or id. It reads the same two bytes as readShort and returns a short, so
     * values above 32767 come back negative.
     */
    public static short readCount(byte[] data, int offset) {
        return (short) ((data[offset] & 0xff) << 8 | data[offset + 1] & 0xff);
    }

    public static int readInt(byte[] data, int offset) {
        return (data[offset] & 0xff) << 24 | (data[offset + 1] & 0xff) << 16 | (data[offset + 2] & 0xff) << 8 | data[offset + 3] & 0xff;
    }

    public static long readLong(byte[] data, int offset) {
        // The low word is masked to 32 bits; otherwise a negative low int would set every high
        // bit. Example: high 1 and low -1 give 0x1ffffffff.
        return (long) readInt(data, offset) << 32 | readInt(data, offset + 4) & 0xffffffffL;
    }

    /** The body of a u16-length block (a str); the caller moves on by its length + 2. */
    public static byte[] readBytes(byte[] data, int offset) {
        // Unlike readShort, the length is masked to 0..65535.
        int length = readShort(data, offset) & 0xffff;
        byte[] out = new byte[length];
        System.arraycopy(data, offset + 2, out, 0, length);
        return out;
    }

    /** Fills out with the bytes at offset (no length prefix); returns the end offset. */
    public static int readBytes(byte[] data, int offset, byte[] out) {
        System.arraycopy(data, offset, out, 0, out.length);
        return offset + out.length;
    }

    /** The body of a u32-length block (a blob); the caller moves on by its length + 4. */
    public static byte[] readByteBlock(byte[] data, int offset) {
        // A length with the top bit set reads negative, and the array allocation throws.
        int length = readInt(data, offset);
        byte[] out = new byte[length];
        System.arraycopy(data, offset + 4, out, 0, length);
        return out;
    }

    /**
     * Reads one record whose fields are described by layout, one byte per field, and returns
     * one int per field (so the result is layout.length long; callers flatten rows with that
     * stride). The end offset is left in nextOffset. Field codes:
     * <ul>
     * <li>1, 2, 4: a signed big-endian integer of that many bytes;</li>
     * <li>0: a string (u16 length + UTF-8 body); it is stored in string pool {@code pool}
     *     (getStringTable(pool).store(-1, text)) and the field holds its pool index, the way
     *     the handlers that decode such records by hand store names (pool 2 in PacketHandler);</li>
     * <li>anything else: a field the wire does not carry; nothing is read and it gets dflt.</li>
     * </ul>
     * The layouts themselves are the byte[][] table GameState3.recordLayouts (/15 record 3).
     */
    public static int[] readIntArray(byte[] data, int offset, byte[] layout, int pool, int dflt) {
        int[] out = new int[layout.length];
        for (int i = 0; i < layout.length; ++i) {
            switch (layout[i]) {
                case 0: {
                    byte[] body = readBytes(data, offset);
                    // Moves past the u16 length and the body.
                    offset += body.length + 2;
                    out[i] = getStringTable(pool).store(-1, decode(body));
                    break;
                }
                case 1:
                    // A 1-byte field is signed: 0xff reads as -1.
                    out[i] = data[offset];
                    offset += 1;
                    break;
                case 2:
                    out[i] = readShort(data, offset);
                    offset += 2;
                    break;
                case 4:
                    out[i] = readInt(data, offset);
                    offset += 4;
                    break;
                default:
                    out[i] = dflt;
                    break;
            }
        }
        nextOffset = offset;
        return out;
    }

    public static int writeByte(byte[] data, int offset, byte value) {
        data[offset] = value;
        return offset + 1;
    }

    /** Writes the low 16 bits of value. */
    public static int writeShort(byte[] data, int offset, int value) {
        data[offset] = (byte) (value >> 8);
        data[offset + 1] = (byte) value;
        return offset + 2;
    }

    public static int writeInt(byte[] data, int offset, int value) {
        data[offset] = (byte) (value >> 24);
        data[offset + 1] = (byte) (value >> 16);
        data[offset + 2] = (byte) (value >> 8);
        data[offset + 3] = (byte) value;
        return offset + 4;
    }

    public static int writeLong(byte[] data, int offset, long value) {
        offset = writeInt(data, offset, (int) (value >> 32));
        return writeInt(data, offset, (int) value);
    }

    /** Writes a u16 length and the bytes (a str); returns offset + 2 + length. */
    public static int writeBytes(byte[] data, int offset, byte[] value) {
        // Only the low 16 bits of the length are written, so value has to be shorter than 65536
        // bytes.
        offset = writeShort(data, offset, (short) value.length);
        System.arraycopy(value, 0, data, offset, value.length);
        return offset + value.length;
    }

    /** Copies the bytes with no length prefix (the frame payload); returns the end offset. */
    public static int writePayload(byte[] data, int offset, byte[] value) {
        System.arraycopy(value, 0, data, offset, value.length);
        return offset + value.length;
    }

    // ---------------------------------------------------------------------------------------
    // String pools
    // ---------------------------------------------------------------------------------------

    private static IndexedStore[] stringTables = new IndexedStore[5];

    /**
     * Server string pool n (1..4 are used), created on first use. All pools are kind 1
     * (IndexedStore): callers add with store(-1, text) and keep the returned key.
     */
    public static IndexedStore getStringTable(int n) {
        // A pool number past the array grows it to n + 1 slots. A negative n throws.
        if (n >= stringTables.length) {
            IndexedStore[] grown = new IndexedStore[n + 1];
            System.arraycopy(stringTables, 0, grown, 0, stringTables.length);
            stringTables = grown;
        }
        if (stringTables[n] == null) {
            stringTables[n] = new IndexedStore(1, 0);
        }
        return stringTables[n];
    }

    // ---------------------------------------------------------------------------------------
    // Resource packs, the array encoding and the text table
    // ---------------------------------------------------------------------------------------
    //
    // Pack file (a resource of the jar such as "/9"; all numbers big-endian):
    //   u16 G              number of record groups
    //   G x u16            index of the first record of each group, ascending
    //                      (after openPack: dataLength = G, shortData = these; one group: 1, {0})
    //   u16 N              number of records
    //   N x u32            length of each record
    //   the N record bodies, concatenated in index order
    // Records are numbered from 0 and returned at their exact length. A record of length 0, an
    // index out of range or no open pack reads as absent (null). There is one current pack:
    // opening another closes it, opening the same one again does nothing, and closePack with
    // nothing open does nothing.
    //
    // Array encoding (loadRecord, deserialize, record-store kind 7 and the arrays the protocol
    // carries, such as the map's waypoints); numbers big-endian:
    //   u8 tag: 1 short[], 2 short[][], 3 short[][][], 4 byte[][]
    //   short[]  = u16 n, n x s16
    //   short[][]  = u16 n, n x short[] (without tag); short[][][] likewise of short[][]
    //   byte[][] = u16 n, n x (u16 m, m bytes)
    //
    // Text table (a record of the text pack "/" + packName(8)): a byte[][] in the array encoding,
    // element i being the text of id i in the encoding set by setEncoding (UTF-8).

    /** Number of record groups of the open pack. */
    public static int dataLength;
    /** First record index of each group of the open pack. */
    public static short[] shortData;

    private static String packPath;
    private static byte[] packData;
    private static int[] recordStart;
    private static int[] recordLength;
    private static String[][] textTables = new String[1][];
    private static String encoding = "UTF-8";

    /** Opens a pack as the current one (see the format above); a missing pack leaves none open. */
    public static void openPack(String path) {
        // Opening the same path again returns at once. After a failed open packPath is null, so
        // the next call tries again.
        if (path.equals(packPath)) {
            return;
        }
        // The old pack is closed first, so a missing or broken pack leaves no pack open rather
        // than the previous one.
        closePack();
        InputStream in = null;
        try {
            in = BaseCanvas.class.getResourceAsStream(path);
            if (in == null) {
                logError(new StringBuffer().append("pack not found: ").append(path).toString());
                return;
            }
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] chunk = new byte[4096];
            int n;
            // read gives -1 at the end of the stream. The > 0 test also stops on a read of 0.
            while ((n = in.read(chunk)) > 0) {
                out.write(chunk, 0, n);
            }
            byte[] data = out.toByteArray();
            int pos = 0;
            int groups = readShort(data, pos) & 0xffff;
            pos += 2;
            short[] firsts = new short[groups];
            for (int i = 0; i < groups; ++i) {
                firsts[i] = readShort(data, pos);
                pos += 2;
            }
            int count = readShort(data, pos) & 0xffff;
            pos += 2;
            int[] starts = new int[count];
            int[] lengths = new int[count];
            // The bodies start right after the length table. Example: G = 1 and N = 2 give 2 + 2 +
            // 2 + 2 * 4 = 14, so record 0 starts at 14 and record 1 at 14 plus the length of
            // record 0.
            int body = pos + 4 * count;
            for (int i = 0; i < count; ++i) {
                lengths[i] = readInt(data, pos);
                pos += 4;
                starts[i] = body;
                body += lengths[i];
            }
            // The fields are set only after the whole index is read, so a parse error leaves no
            // pack half open.
            packData = data;
            recordStart = starts;
            recordLength = lengths;
            dataLength = groups;
            shortData = firsts;
            packPath = path;
        } catch (Exception e) {
            logError(new StringBuffer().append("pack ").append(path).append(": ").append(e).toString());
        } finally {
            try {
                if (in != null) {
                    in.close();
                }
            } catch (Exception e) {
            }
        }
    }

    /** Closes the current pack, if any. */
    public static void closePack() {
        packPath = null;
        packData = null;
        recordStart = null;
        recordLength = null;
        dataLength = 0;
        shortData = null;
    }

    /**
     * Record index of the current pack, in a new array, or null when absent. The second
     * argument is always null at the callers and is not used.
     */
    public static byte[] readRecordOrNull(int index, byte[] unused) {
        if (packData == null || index < 0 || index >= recordLength.length || recordLength[index] <= 0) {
            return null;
        }
        // A copy, so callers may change it without touching the pack.
        byte[] out = new byte[recordLength[index]];
        System.arraycopy(packData, recordStart[index], out, 0, out.length);
        return out;
    }

    /** Record index of the current pack decoded with the array encoding, or null. */
    public static Object loadRecord(int index) {
        return deserialize(readRecordOrNull(index, null));
    }

    /** Record index of the current pack as an Image, or null when absent or not an image. */
    public static Image loadImage(int index, byte[] unused) {
        byte[] data = readRecordOrNull(index, null);
        if (data == null) {
            return null;
        }
        try {
            return Image.createImage(data, 0, data.length);
        } catch (Exception e) {
            logError(new StringBuffer().append("image ").append(index).append(": ").append(e).toString());
            return null;
        }
    }

    /** Decodes the array encoding; null for null or malformed data or an unknown tag. */
    public static Object deserialize(byte[] data) {
        if (data == null || data.length == 0) {
            return null;
        }
        try {
            // arrayPos is one shared cursor, so one decode has to finish before another starts. It
            // begins after the tag byte.
            arrayPos = 1;
            switch (data[0]) {
                case 1:
                    return readShorts(data);
                case 2:
                    return readShorts2(data);
                case 3: {
                    short[][][] out = new short[readArrayCount(data)][][];
                    for (int i = 0; i < out.length; ++i) {
                        out[i] = readShorts2(data);
                    }
                    return out;
                }
                case 4: {
                    byte[][] out = new byte[readArrayCount(data)][];
                    for (int i = 0; i < out.length; ++i) {
                        // Each row carries its own u16 length before its bytes.
                        out[i] = new byte[readArrayCount(data)];
                        System.arraycopy(data, arrayPos, out[i], 0, out[i].length);
                        arrayPos += out[i].length;
                    }
                    return out;
                }
                default:
                    logError(new StringBuffer().append("unknown array tag ").append(data[0]).toString());
                    return null;
            }
        } catch (RuntimeException e) {
            logError(new StringBuffer().append("array data: ").append(e).toString());
            return null;
        }
    }

    private static int arrayPos;

    private static int readArrayCount(byte[] data) {
        int n = readShort(data, arrayPos) & 0xffff;
        arrayPos += 2;
        return n;
    }

    private static short[] readShorts(byte[] data) {
        short[] out = new short[readArrayCount(data)];
        for (int i = 0; i < out.length; ++i) {
            out[i] = readShort(data, arrayPos);
            arrayPos += 2;
        }
        return out;
    }

    private static short[][] readShorts2(byte[] data) {
        short[][] out = new short[readArrayCount(data)][];
        for (int i = 0; i < out.length; ++i) {
            out[i] = readShorts(data);
        }
        return out;
    }

    /** File name (without the leading '/') of the text pack: "t" + id, so packName(8) is "t8". */
    public static String packName(int id) {
        return new StringBuffer().append("t").append(id).toString();
    }

    /** Sets the encoding of the text table and of the stored account text. */
    public static void setEncoding(String name) {
        encoding = name;
    }

    private static String decode(byte[] body) {
        try {
            return new String(body, encoding);
        } catch (UnsupportedEncodingException e) {
            return new String(body);
        }
    }

    /**
     * Called by the loader while the UI pack /11 is open, after its sprites are read. No record
     * the present code uses is left to read there (records 10 and 11 of /11 have no reader), so
     * it reads nothing.
     */
    public static void initResources() {
    }

    /** Opens path, reads record index as a text table into table slot index, and closes the pack. */
    public static void loadTextPack(String path, int index) {
        openPack(path);
        Object table = loadRecord(index);
        // The pack is closed afterwards, so a pack that was open before the call is closed as
        // well.
        closePack();
        if (!(table instanceof byte[][])) {
            logError(new StringBuffer().append("no text table in ").append(path).toString());
            return;
        }
        byte[][] rows = (byte[][]) table;
        String[] texts = new String[rows.length];
        for (int i = 0; i < rows.length; ++i) {
            texts[i] = decode(rows[i]);
        }
        if (index >= textTables.length) {
            String[][] grown = new String[index + 1][];
            System.arraycopy(textTables, 0, grown, 0, textTables.length);
            textTables = grown;
        }
        textTables[index] = texts;
    }

    /** Text id of table 0 (GameUiHelper.getText); "" when the id has no text. */
    public static String lookupText(int id) {
        // textTables starts with one empty slot, so every id reads as "" until table 0 is loaded.
        String[] texts = textTables[0];
        if (texts == null || id < 0 || id >= texts.length || texts[id] == null) {
            return "";
        }
        return texts[id];
    }

    // ---------------------------------------------------------------------------------------
    // Record stores
    // ---------------------------------------------------------------------------------------
    //
    // One record store per name, its data in record 1. Besides the stores GameUiHelper names
    // (LY_Root, LY_User_<name>, LY_UserList) this class keeps:
    //   LY_Res_<kind>_<id>  the resource cache: a record of kind 0..9 (7 = arrays in the array
    //                       encoding) as the server sent it
    //   LY_Version          the clientVersion the cached resources belong to (encoding text)
    //   LY_Account          rmsAccount (encoding text)

    /** Version byte at the head of the GameUiHelper stores. */
    public static final int rmsVersion = 1;
    /** Text kept in LY_Account by saveRms. */
    public static String rmsAccount;

    private static boolean versionStored;

    /** Data of store name, or null when it does not exist or is empty. */
    public static byte[] loadRecord(String name) {
        RecordStore rs = null;
        try {
            rs = RecordStore.openRecordStore(name, false);
            // Each store keeps its data in its first record, id 1, which is the id the first
            // addRecord of a new store gets.
            return rs.getNumRecords() > 0 ? rs.getRecord(1) : null;
        } catch (Exception e) {
            return null;
        } finally {
            closeStore(rs);
        }
    }

    /** Writes data as the content of store name, creating it when needed. */
    public static void saveRecord(String name, byte[] data) {
        RecordStore rs = null;
        try {
            rs = RecordStore.openRecordStore(name, true);
            if (rs.getNumRecords() > 0) {
                // The record is replaced in place, so the data stays at id 1.
                rs.setRecord(1, data, 0, data.length);
            } else {
                rs.addRecord(data, 0, data.length);
            }
        } catch (Exception e) {
            logError(new StringBuffer().append("save ").append(name).append(": ").append(e).toString());
        } finally {
            closeStore(rs);
        }
    }

    /** Deletes store name; a missing store is no error. */
    public static void deleteRecord(String name) {
        try {
            RecordStore.deleteRecordStore(name);
        } catch (Exception e) {
        }
    }

    private static void closeStore(RecordStore rs) {
        if (rs != null) {
            try {
                rs.closeRecordStore();
            } catch (Exception e) {
            }
        }
    }

    private static String resourceStore(int kind, int id) {
        return new StringBuffer().append("LY_Res_").append(kind).append("_").append(id).toString();
    }

    /**
     * Cached resource (kind, id), or null (always null on the first run). The cache holds the
     * records as the server sent them, compressed (applyRecords stores them before inflating).
     */
    public static byte[] readRecordBytes(int kind, int id) {
        byte[] data = loadRecord(resourceStore(kind, id));
        // A cached copy that does not inflate reads as null, like a missing one.
        return data == null ? null : inflate(-1, data);
    }

    /** Caches a resource the server sent; the first one of a run also stores clientVersion. */
    public static void storeEntry(int kind, int id, byte[] data) {
        saveRecord(resourceStore(kind, id), data);
        // versionStored limits this write to once per run, or once again after clearVersion.
        if (!versionStored && clientVersion != null) {
            try {
                saveRecord("LY_Version", clientVersion.getBytes(encoding));
                versionStored = true;
            } catch (UnsupportedEncodingException e) {
                logError(new StringBuffer().append("version: ").append(e).toString());
            }
        }
    }

    /**
     * A record of the pending-records screen (state 63). Mode 0 stores the body the server sent
     * (applyRecords); mode 1, with no body, drops the cached copy of a record the list names
     * without requesting it (GameController.allRecordsArrived), so the bundled record or a later
     * 202 takes its place. count is 1 at both callers: one record per call.
     */
    public static void storePendingEntry(int kind, int id, int count, byte[] data, int mode) {
        if (mode == 1) {
            deleteRecord(resourceStore(kind, id));
        } else if (data != null) {
            storeEntry(kind, id, data);
        }
    }

    /** Sets clientVersion to the stored version, if one is stored. */
    public static void loadVersion() throws UnsupportedEncodingException {
        byte[] data = loadRecord("LY_Version");
        if (data != null) {
            clientVersion = new String(data, encoding);
        }
    }

    /** Forgets the stored version and every cached resource. */
    public static void clearVersion() {
        deleteRecord("LY_Version");
        // Cleared so that the next storeEntry writes the version again for the new cache.
        versionStored = false;
        // listRecordStores gives null when the MIDlet has no stores.
        String[] names = RecordStore.listRecordStores();
        if (names != null) {
            for (int i = 0; i < names.length; ++i) {
                if (names[i].startsWith("LY_Res_")) {
                    deleteRecord(names[i]);
                }
            }
        }
    }

    /** Stores rmsAccount in LY_Account; a null account deletes the store. */
    public static void saveRms() throws UnsupportedEncodingException {
        if (rmsAccount == null) {
            deleteRecord("LY_Account");
        } else {
            saveRecord("LY_Account", rmsAccount.getBytes(encoding));
        }
    }

    // ---------------------------------------------------------------------------------------
    // Logging
    // ---------------------------------------------------------------------------------------

    private static long profileStart;
    /** Milliseconds spent between profileBegin and profileEnd so far. */
    public static long profileTime;

    public static void log(String message) {
        System.out.println(message);
    }

    public static void logError(String message) {
        System.out.println(new StringBuffer().append("ERROR: ").append(message).toString());
    }

    /** Sprite's trace point: logs the free memory. */
    public static void traceStep() {
        log(new StringBuffer().append("free memory ").append(Runtime.getRuntime().freeMemory()).toString());
    }

    public static void profileBegin(String name) {
        profileStart = System.currentTimeMillis();
    }

    public static void profileEnd() {
        profileTime += System.currentTimeMillis() - profileStart;
    }

    // ---------------------------------------------------------------------------------------
    // Math: fixed point (8 fraction bits), angles, distance
    // ---------------------------------------------------------------------------------------
    //
    // Headings are degrees 0..359 (0 right, 90 down: screen y grows downwards). The trig functions
    // take a byte angle, 256 to the turn, which is also how a heading travels on the wire.

    private static final int[] SINE = new int[65];
    private static final int[] ATAN = new int[33];
    private static final Random rng = new Random();

    static {
        for (int i = 0; i <= 64; ++i) {
            // Quarter-turn table, 64 steps to 90 degrees, rounded: SINE[0] = 0, SINE[32] = 181,
            // SINE[64] = 256.
            SINE[i] = (int) (Math.sin(i * Math.PI / 128.0) * 256.0 + 0.5);
        }
        // ATAN[k] = byte angle of atan(k / 32), for the first octant
        for (int k = 0, a = 0; k <= 32; ++k) {
            double t = k / 32.0;
            // a only grows with k because tan rises, so one pass covers the whole table. It stops
            // at the largest a with tan(a) <= t.
            while (a < 32 && Math.sin((a + 1) * Math.PI / 128.0) / Math.cos((a + 1) * Math.PI / 128.0) <= t + 1e-9) {
                ++a;
            }
            double lo = Math.sin(a * Math.PI / 128.0) / Math.cos(a * Math.PI / 128.0);
            double hi = a < 32 ? Math.sin((a + 1) * Math.PI / 128.0) / Math.cos((a + 1) * Math.PI / 128.0) : lo;
            // Picks whichever of a and a + 1 has its tangent nearer t. So ATAN[0] = 0 and ATAN[32]
            // = 32 (45 degrees).
            ATAN[k] = (hi - t < t - lo) ? a + 1 : a;
        }
    }

    public static int toFixed(int value) {
        return value << 8;
    }

    public static int toPixels(int value) {
        // The arithmetic shift rounds towards minus infinity: -128 (-0.5) gives -1.
        return value >> 8;
    }

    public static int mulFixed(int a, int b) {
        // The product is taken in long so large fixed values do not overflow before the shift.
        // Example: 1.5 * 2 is 384 * 512 >> 8 = 768 (3.0).
        return (int) ((long) a * b >> 8);
    }

    public static int abs(int value) {
        return value < 0 ? -value : value;
    }

    /** True when the boxes (ax1, ay1)-(ax2, ay2) and (bx1, by1)-(bx2, by2), corners included, overlap. */
    public static boolean intersects(int ax1, int ay1, int ax2, int ay2, int bx1, int by1, int bx2, int by2) {
        return ax1 <= bx2 && bx1 <= ax2 && ay1 <= by2 && by1 <= ay2;
    }

    /** Length of (dx, dy), rounded down. */
    public static int distance(int dx, int dy) {
        // The squares are taken in double so large deltas do not overflow int.
        return (int) Math.sqrt((double) dx * dx + (double) dy * dy);
    }

    /** Index of the highest set bit (log2(32) = 5); 0 for values below 2. */
    public static int log2(int value) {
        // Example: log2(5) = 2. Negative values give 0, because the signed shift keeps them
        // negative.
        int n = 0;
        while ((value >>= 1) > 0) {
            ++n;
        }
        return n;
    }

    /** A random int in [min, max); min when max is not above min. */
    public static int random(int min, int max) {
        // >>> 1 makes the random int non-negative before %, so the result never falls below min.
        return max > min ? min + (rng.nextInt() >>> 1) % (max - min) : min;
    }

    /** sin of a byte angle, scaled by 256. */
    public static int sinOf(int angle) {
        angle &= 255;
        // Each quadrant reads the table forwards or backwards. Examples: angle 96 gives SINE[32] =
        // 181; 192 gives -SINE[64] = -256.
        if (angle < 64) {
            return SINE[angle];
        }
        if (angle < 128) {
            return SINE[128 - angle];
        }
        if (angle < 192) {
            return -SINE[angle - 128];
        }
        return -SINE[256 - angle];
    }

    /** cos of a byte angle, scaled by 256. */
    public static int cosOf(int angle) {
        // cos is sin a quarter turn ahead; sinOf masks the sum back into 0..255.
        return sinOf(angle + 64);
    }

    /** Byte angle of the direction (dx, dy). */
    public static int atan2Of(int dx, int dy) {
        if (dx == 0 && dy == 0) {
            return 0;
        }
        int ax = abs(dx);
        int ay = abs(dy);
        // Folds to the first octant: the smaller component over the larger, scaled to 0..32,
        // indexes ATAN. Above 45 degrees the angle is 64 minus the mirrored one. Example: dx = 10
        // and dy = 10 give ATAN[32] = 32.
        int a = ax >= ay ? ATAN[(int) ((long) ay * 32 / ax)] : 64 - ATAN[(int) ((long) ax * 32 / ay)];
        // Mirrors for negative x, then for negative y. Example: dx = -1, dy = 0 gives 128; dx = 0,
        // dy = -5 gives 64, then 192.
        if (dx < 0) {
            a = 128 - a;
        }
        if (dy < 0) {
            a = 256 - a;
        }
        // & 255 turns 256 into 0, e.g. for dx = 100, dy = -1.
        return a & 255;
    }

    /** Degrees to a byte angle. */
    public static int toByteAngle(int degrees) {
        // % keeps the sign of degrees, hence the fix-up for negatives: -90 becomes 270.
        degrees %= 360;
        if (degrees < 0) {
            degrees += 360;
        }
        // + 180, half of 360, rounds to the nearest step. Examples: 90 gives 64 and 359 gives 255.
        return (degrees * 256 + 180) / 360 & 255;
    }

    /** A byte angle (0..255) to degrees. */
    public static int toHeading(int angle) {
        // Rounds down: 64 gives 90 and 1 gives 1.
        return (angle & 255) * 360 / 256;
    }

    // ---------------------------------------------------------------------------------------
    // Sound channels
    // ---------------------------------------------------------------------------------------
    //
    // The sounds themselves are records of the pack "/8", loaded and played by Button. This class
    // keeps the channel set-up GameState3 makes: channel 0 of kind 0 at volume 100, channels 1..5
    // of kind 1 at volume -1 (the global volume).

    /** Per channel: its kind and its volume in percent (-1 for the global volume). */
    public static int[] channelKinds = new int[0];
    public static int[] channelVolumes = new int[0];

    /** Allocates count sound channels. */
    public static void setChannelCount(int count) {
        channelKinds = new int[count];
        channelVolumes = new int[count];
    }

    public static void setChannelVolume(int channel, int kind, int volume) {
        // channel has to be below the count given to setChannelCount, else the array store throws.
        channelKinds[channel] = kind;
        channelVolumes[channel] = volume;
    }

    /**
     * Start of the sound loading: makes pack the current pack ("/0" at the caller). The sounds
     * are then read by Button.loadSound, which opens their own pack.
     */
    public static void beginSoundLoad(String pack) {
        openPack(pack);
    }

    // ---------------------------------------------------------------------------------------
    // Network entry points
    // ---------------------------------------------------------------------------------------

    /** The connection (created by GameController on its first request). */
    public static PacketHandler connection;
    /** Time of the last network activity; GameState3 drops the link after idleTimeout without any. */
    public static long lastActiveTime;
    /** Milliseconds without traffic before the link is dropped (600000 while loading, else 60000). */
    public static int idleTimeout = 60000;
    public static String clientTag;
    public static String clientVersion;
    public static int clientFlags;
    /** Size and number of the network packet buffers (10240 and 4, as the network classes use). */
    public static int packetBufferSize;
    public static int packetBufferCount;

    /** Text ids of the two default soft-key commands (10 and 11 at the caller). */
    public static int[] defaultCommands = new int[2];

    public static void setDefaultCommands(int left, int right) {
        defaultCommands[0] = left;
        defaultCommands[1] = right;
    }

    /** Starts the network timing. */
    public static void initNetwork() {
        lastActiveTime = System.currentTimeMillis();
    }

    /** Opens url on the platform (browser, download). */
    public static void openUrl(String url) {
        cMIDlet.requestPlatform(url);
    }

    /**
     * Server copy of resource (kind, id), read at once. The protocol has no such read: its one
     * resource path is 202, whose -202 reply arrives later and goes to applyRecords, which caches
     * the records (found by readRecordBytes next time) and builds the sprites of kinds 1, 2, 4, 6
     * and 9 into their caches. The callers of those kinds send 202 themselves when loadSprite
     * gives null (preloadStep, loader type 2 steps 3 and 8), so a request here would double
     * theirs; for kinds 0, 3, 5 and 8 the code sends none. So this returns null.
     */
    public static byte[] loadRemoteBytes(int kind, int id) {
        return null;
    }

    /**
     * Inflates zlib data (the -202 record bodies, a -201 map body with code 1, the cached records)
     * with JZlib's Inflater, which the build bundles into the jar (CLDC has no java.util.zip).
     * length is the size of the result when known (-1 at every caller). Returns null for data
     * that is not whole zlib data.
     */
    public static byte[] inflate(int length, byte[] data) {
        com.jcraft.jzlib.Inflater inflater = new com.jcraft.jzlib.Inflater();
        inflater.setInput(data);
        // The starting capacity is only a guess when length is unknown; the stream grows past it.
        ByteArrayOutputStream out = new ByteArrayOutputStream(length > 0 ? length : data.length * 2 + 64);
        byte[] chunk = new byte[1024];
        int result;
        do {
            inflater.setOutput(chunk);
            // Each pass fills at most one chunk. The bytes kept are those the inflater produced:
            // the chunk length minus what it left free.
            result = inflater.inflate(com.jcraft.jzlib.JZlib.Z_NO_FLUSH);
            out.write(chunk, 0, chunk.length - inflater.getAvailOut());
        } while (result == com.jcraft.jzlib.JZlib.Z_OK);
        // end frees the inflater's state whether or not the stream was whole.
        inflater.end();
        if (result != com.jcraft.jzlib.JZlib.Z_STREAM_END) {
            logError(new StringBuffer().append("inflate: ").append(result).append(' ').append(inflater.msg).toString());
            return null;
        }
        return out.toByteArray();
    }
}
