import java.io.ByteArrayInputStream;
import javax.microedition.lcdui.Graphics;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.control.VolumeControl;

/**
 * An animation player for a Sprite, plus two static services: the tile layers of the map and the
 * sound player.
 *
 * An instance plays one animation of its sprite at (x, y). An animation is a list of anim-frames;
 * each names a frame, an offset and a time, and the sprite paints one with paintFrame(g, anim,
 * anim-frame, x, y, flags). A new Button has no animation and counts as finished.
 *
 * A tile layer is a grid of cells, one byte each, drawn as modules of the layer's tile sprite over
 * the part of the map that the view shows. Sounds are the records of a pack, played through the
 * host's media API (javax.microedition.media) where it has one.
 */
public final class Button
{
    // Anim-frame times count in frames of this many milliseconds (15 frames per second).
    static final int FRAME_TIME = 1000 / 15;

    // Screen position the animation is drawn at.
    int x;
    int y;
    // The sprite whose animations are played.
    Sprite sprite;
    // Draw flags handed to the sprite: bit 0 mirrors horizontally, bit 1 vertically.
    int flags;
    // Index of the animation being played, -1 for none.
    int animationId = -1;
    // Index of the current anim-frame within the animation.
    int frameIndex;
    // Milliseconds spent in the current anim-frame.
    int frameElapsed;
    // How many more times the animation plays: -1 loops for ever, 1 plays it once.
    int loopMode;
    // Set when the last loop has ended, or when there is no animation.
    boolean animationDone = true;

    Button()
    {
    }

    Button(Sprite sprite, int x, int y)
    {
        this.sprite = sprite;
        this.x = x;
        this.y = y;
    }

    // The animation restarts from its first anim-frame.
    final void setSprite(Sprite sprite)
    {
        // animationId is kept, so the new sprite must have an animation with that index.
        this.sprite = sprite;
        frameIndex = 0;
        frameElapsed = 0;
    }

    final void setPosition(int x, int y)
    {
        this.x = x;
        this.y = y;
    }

    /**
     * Starts animation anim, to be played loops times (-1 for ever). Asking again for the animation
     * that is already playing changes nothing, so callers may set it every frame. A finished
     * animation is started again.
     */
    final void setAnimation(int anim, int loops)
    {
        setAnimation(anim, loops, false);
    }

    // With restart set, the animation starts again even when it is already playing.
    final void setAnimation(int anim, int loops, boolean restart)
    {
        // Only a restart, another animation or a finished one resets the position. The same
        // running animation keeps its anim-frame and time.
        if (restart || anim != animationId || animationDone) {
            animationId = anim;
            frameIndex = 0;
            frameElapsed = 0;
            loopMode = loops;
            // A negative anim clears the animation and counts as finished at once, so update does
            // nothing and draw paints nothing.
            animationDone = anim < 0;
        }
    }

    final int getAnimationId()
    {
        return animationId;
    }

    final void setFrameIndex(int index)
    {
        // Elapsed time is kept, so the new anim-frame starts with the time already spent. index
        // must be below getFrameCount(), because update and draw use it as it is.
        frameIndex = index;
    }

    // The number of anim-frames in the current animation, 0 when none is set.
    final int getFrameCount()
    {
        if (animationId < 0) {
            return 0;
        }
        return sprite.getGroupId(animationId);
    }

    final boolean isAnimationDone()
    {
        return animationDone;
    }

    /**
     * Moves the animation on by elapsed milliseconds, over as many anim-frames as that covers.
     * An anim-frame with time 0 is held until another animation is set. When the last anim-frame of
     * the last loop has run out, the animation stays on it and is finished.
     */
    final void update(int elapsed)
    {
        // A finished animation, or no animation, does not advance until setAnimation starts one
        // again.
        if (animationDone) {
            return;
        }
        frameElapsed += elapsed;
        while (true) {
            // getAlpha(animationId, frameIndex) gives the anim-frame time in units of
            // 15-per-second frames. FRAME_TIME is 66 after integer division, so a time of 3 lasts
            // 198 ms.
            int duration = sprite.getAlpha(animationId, frameIndex) * FRAME_TIME;
            if (duration == 0) {
                // A zero duration would leave frameElapsed unchanged and spin this loop for ever.
                // Clearing it also stops held time from piling up while the anim-frame is held.
                frameElapsed = 0;
                return;
            }
            if (frameElapsed < duration) {
                return;
            }
            // The surplus carries into the next anim-frame, so one long elapsed can move several
            // anim-frames on. For example, 150 ms over two 66 ms anim-frames moves two on and
            // leaves 18 ms.
            frameElapsed -= duration;
            // getGroupId(animationId) serves as the anim-frame count here, as it does in
            // getFrameCount.
            if (frameIndex + 1 < sprite.getGroupId(animationId)) {
                frameIndex++;
            } else if (loopMode < 0) {
                frameIndex = 0;
            } else if (loopMode > 1) {
                loopMode--;
                frameIndex = 0;
            } else {
                // frameIndex stays on the last anim-frame, so draw keeps showing it after the end.
                animationDone = true;
                frameElapsed = 0;
                return;
            }
        }
    }

    // Paints the current anim-frame at (x, y); without an animation nothing is drawn.
    final void draw()
    {
        if (animationId >= 0) {
            // flags apply to every animation, so a mirrored button stays mirrored when its
            // animation changes.
            sprite.paintFrame(BaseCanvas.graphics, animationId, frameIndex, x, y, flags);
        }
    }

    // ---------------------------------------------------------------------------------------------
    // Tile layers. Layers 0..2 are drawn; layer 3 holds the collision grid. A cell value v draws
    // module v of the layer's sprite. A layer made by setupMultiLayer has up to 4 tile sprites: v >> 6
    // picks the sprite and v & 63 its module. Cell (col, row) lies at (col * tileWidth,
    // row * tileHeight) on the map.

    static int viewWidth;
    static int viewHeight;
    static int tileWidth;
    static int tileHeight;
    // per layer: {columns, rows}, one tile byte per cell (row by row), and one draw-flag byte per
    // cell (null for none)
    static byte[][] layerSizes = new byte[4][];
    static byte[][] layerTiles = new byte[4][];
    static byte[][] layerFlips = new byte[4][];
    // per layer: its tile sprites, and draw flags per tile sprite (null for a single sprite)
    static Sprite[][] layerSprites = new Sprite[4][];
    static byte[][] layerSpriteFlags = new byte[4][];
    // per layer: the palette set on the tile sprite before drawing (-1 leaves it), and the map
    // point at the view's top-left corner
    static int[] layerPalettes = new int[4];
    static int[] layerX = new int[4];
    static int[] layerY = new int[4];
    static int[] layerOriginX = new int[4];
    static int[] layerOriginY = new int[4];

    // The view is width x height pixels; a cell is tileW x tileH pixels.
    static void initTileLayer(int width, int height, int tileW, int tileH)
    {
        viewWidth = width;
        viewHeight = height;
        // GameState3's view size is this one plus the 32 px margin that renderWorld takes off
        // again for the map's clip and the black bands around it.
        GameState3.viewWidth = width + 32;
        GameState3.viewHeight = height + 32;
        tileWidth = tileW;
        tileHeight = tileH;
    }

    /**
     * Sets up a layer drawn from one tile sprite. size is {columns, rows}, tiles the cell values,
     * flips the draw flags of each cell or null. flags (16 at every call) has no known meaning and
     * is not kept; originX/originY are added to the layer position.
     */
    static void setupLayer(int layer, byte[] size, byte[] tiles, byte[] flips, Sprite tileSprite,
            int palette, int flags, int originX, int originY)
    {
        layerSizes[layer] = size;
        layerTiles[layer] = tiles;
        layerFlips[layer] = flips;
        // A one-element sprite array marks the layer as single-sprite. drawSingleLayer then uses
        // the whole cell byte as the module and reads no layerSpriteFlags.
        layerSprites[layer] = new Sprite[] { tileSprite };
        layerSpriteFlags[layer] = null;
        layerPalettes[layer] = palette;
        layerOriginX[layer] = originX;
        layerOriginY[layer] = originY;
    }

    /**
     * Sets up a layer drawn from up to 4 tile sprites: entries layer*4 .. layer*4+3 of sprites, and
     * of spriteFlags, whose byte is XOR-ed into the draw flags of that sprite's tiles. The other
     * arguments are those of setupLayer.
     */
    static void setupMultiLayer(int layer, byte[] size, byte[] tiles, byte[] flips, Sprite[] sprites,
            byte[] spriteFlags, int palette, int flags, int originX, int originY)
    {
        layerSizes[layer] = size;
        layerTiles[layer] = tiles;
        layerFlips[layer] = flips;
        layerSprites[layer] = new Sprite[4];
        // Both arrays need at least layer * 4 + 4 entries, or arraycopy throws
        // ArrayIndexOutOfBoundsException. The four references are copied into the layer's own
        // arrays.
        System.arraycopy(sprites, layer * 4, layerSprites[layer], 0, 4);
        layerSpriteFlags[layer] = new byte[4];
        System.arraycopy(spriteFlags, layer * 4, layerSpriteFlags[layer], 0, 4);
        layerPalettes[layer] = palette;
        layerOriginX[layer] = originX;
        layerOriginY[layer] = originY;
    }

    // Forgets the layer's data and sprites.
    static void releaseLayer(int layer)
    {
        // Palette, origin and position stay set. drawSingleLayer must not run on a released layer,
        // because it reads layerSizes[layer][0] with no null test.
        layerSizes[layer] = null;
        layerTiles[layer] = null;
        layerFlips[layer] = null;
        layerSprites[layer] = null;
        layerSpriteFlags[layer] = null;
    }

    // (x, y) is the map point shown at the view's top-left corner.
    static void setLayerPosition(int layer, int x, int y)
    {
        layerX[layer] = x;
        layerY[layer] = y;
    }

    /**
     * Draws the cells of the layer that fall inside the view, with the view's top-left corner at
     * screen point (x, y). A null g draws on BaseCanvas.graphics, as the lower layers are drawn
     * before the top one.
     */
    static void drawSingleLayer(Graphics g, int x, int y, int layer)
    {
        if (g == null) {
            g = BaseCanvas.graphics;
        }
        // Sizes are read unsigned, so a layer holds up to 255 columns and rows.
        int columns = layerSizes[layer][0] & 0xFF;
        int rows = layerSizes[layer][1] & 0xFF;
        byte[] tiles = layerTiles[layer];
        byte[] flips = layerFlips[layer];
        Sprite[] sprites = layerSprites[layer];
        int left = layerX[layer] + layerOriginX[layer];
        int top = layerY[layer] + layerOriginY[layer];
        // Example: left 100, tileWidth 16 and viewWidth 176 give columns 6 to (100 + 175) / 16 =
        // 17. Math.max keeps a negative position from asking for columns before 0.
        int firstColumn = Math.max(0, left / tileWidth);
        // When the view lies wholly past the map, lastColumn falls below firstColumn and the loop
        // draws nothing.
        int lastColumn = Math.min(columns - 1, (left + viewWidth - 1) / tileWidth);
        int firstRow = Math.max(0, top / tileHeight);
        int lastRow = Math.min(rows - 1, (top + viewHeight - 1) / tileHeight);
        for (int row = firstRow; row <= lastRow; row++) {
            for (int column = firstColumn; column <= lastColumn; column++) {
                int cell = row * columns + column;
                // The cell is read unsigned (0..255), so with four sprites v >> 6 is always 0..3.
                // For example, 133 picks sprite 2, module 5.
                int value = tiles[cell] & 0xFF;
                int cellFlags = flips == null ? 0 : flips[cell] & 0xFF;
                Sprite tileSprite;
                int module;
                if (sprites.length == 1) {
                    tileSprite = sprites[0];
                    module = value;
                } else {
                    tileSprite = sprites[value >> 6];
                    module = value & 63;
                    // XOR lets the sprite's flag undo the cell's: a cell flag of 1 with a sprite
                    // flag of 1 draws unmirrored.
                    cellFlags ^= layerSpriteFlags[layer][value >> 6] & 0xFF;
                }
                // The palette is set again before every cell, because in a multi-sprite layer the
                // cells use different sprites.
                if (layerPalettes[layer] >= 0) {
                    tileSprite.setPalette(layerPalettes[layer]);
                }
                // For example, column 6 with tileWidth 16 and left 100 lands 4 px left of x,
                // partly outside the view.
                tileSprite.paintModuleAt(g, module, x + column * tileWidth - left,
                        y + row * tileHeight - top, cellFlags);
            }
        }
    }

    // ---------------------------------------------------------------------------------------------
    // Sounds. Each sound is one pack record holding a MIDI file ("MThd") or a WAV file; an empty
    // record leaves the sound unloaded and silent. A channel plays one sound at a time.

    static byte[][] sounds;
    // the player of each channel; GameState3.loadStaticArrays sets up six channels
    // (BaseCanvas.setChannelCount(6))
    static Player[] channelPlayers = new Player[6];
    static int[] channelVolumes = new int[6];
    // master volume in percent, applied on top of each sound's volume
    static int masterVolume = 100;

    /**
     * A new table drops every loaded sound. isSoundLoaded and playSound need an index below count.
     */
    static void allocateSounds(int count)
    {
        sounds = new byte[count][];
    }

    static boolean isSoundLoaded(int index)
    {
        return sounds[index] != null;
    }

    /**
     * Reads sound index from record index of pack. The only caller passes false for the flag,
     * whose meaning is unknown; it is not used.
     */
    static void loadSound(String pack, int index, boolean flag)
    {
        // The pack is opened and closed around each single record.
        BaseCanvas.openPack(pack);
        sounds[index] = BaseCanvas.readRecordOrNull(index, null);
        BaseCanvas.closePack();
    }

    /**
     * Plays sound index on channel, stopping what that channel played before. loops 0 repeats it
     * for ever, n plays it n times. volume is in percent. priority (0 at every call) is not used.
     * Errors of the media API are logged and the sound is skipped.
     */
    static void playSound(int channel, int index, int loops, int volume, int priority)
    {
        byte[] data = sounds[index];
        // An unloaded sound returns before the channel's old player is closed, so whatever the
        // channel is playing goes on.
        if (data == null) {
            return;
        }
        try {
            // The old player is closed and its slot cleared before the new one is made. If
            // creation fails, the channel is left empty and setVolume skips it.
            if (channelPlayers[channel] != null) {
                channelPlayers[channel].close();
                channelPlayers[channel] = null;
            }
            Player player = Manager.createPlayer(new ByteArrayInputStream(data),
                    data[0] == 'M' ? "audio/midi" : "audio/x-wav");
            if (player == null) {
                return;
            }
            // In the media API a player's controls can be fetched only once it is realized, so
            // realize comes before applyVolume.
            player.realize();
            // The media API takes -1 for endless looping and rejects 0, so loops 0 becomes -1.
            player.setLoopCount(loops == 0 ? -1 : loops);
            // The player is stored before applyVolume, which reads it from channelPlayers.
            channelPlayers[channel] = player;
            channelVolumes[channel] = volume;
            applyVolume(channel);
            player.start();
        } catch (Throwable error) {
            BaseCanvas.logError(new StringBuffer().append("Cant play sound ").append(index).append(": ")
                    .append(error).toString());
        }
    }

    // Plays sound index once on channel 1, the channel every other sound uses.
    static void playEffect(int index)
    {
        // Every effect shares channel 1, so a new effect cuts off the one still playing.
        playSound(1, index, 1, 100, 0);
    }

    // Sets the master volume in percent; sounds that are playing change at once.
    static void setVolume(int volume)
    {
        // Sounds started later pick up this value in playSound through applyVolume.
        masterVolume = volume;
        for (int channel = 0; channel < channelPlayers.length; channel++) {
            if (channelPlayers[channel] != null) {
                applyVolume(channel);
            }
        }
    }

    // Players without a VolumeControl (MicroEmulator has none) keep their own volume.
    private static void applyVolume(int channel)
    {
        VolumeControl control = (VolumeControl) channelPlayers[channel].getControl("VolumeControl");
        if (control != null) {
            // The level is the sound's volume scaled by the master volume: 80 at a master of 50
            // gives 40. VolumeControl takes levels 0..100.
            control.setLevel(channelVolumes[channel] * masterVolume / 100);
        }
    }
}
