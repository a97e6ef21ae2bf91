/*
 * Static helpers for an MIDP game screen: text, frame, tooltip and gradient drawing, phone-keypad
 * text entry, a self-scrolling message panel and a key-scrolled dialog, waypoint path finding, an
 * actor lookup table and record-store persistence of login and per-role settings. Nearly all state
 * is kept in static fields, so only one message panel, one dialog and one input buffer exist at a
 * time. The panel and dialog each follow a set-up call (initMessagePanel or showDialog) with
 * per-frame draw calls, and the dialog also takes a per-frame scroll call. createGradientImage
 * must run before drawGradientLine, and findNearestNode yields node ids that findShortestPath
 * turns into a coordinate list. Several methods use the shared GameState3.moveDir, textBuffer and
 * rawBytes fields as scratch, and drawTitledPanel and drawTooltip both rewrite
 * MapScreen.panelLines.
 */
import java.io.UnsupportedEncodingException;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class GameUiHelper extends BaseCanvas {
  public static int selectedIndex;
  /**
   * Bit shifts set by loadTileDimensions; only tileShift is read in this class.
   */
  public static int[] radarShift = new int[2];
  /**
   * Shifts that turn pixel x and y into walk-map column and row; getTileValue needs them to be 4
   * and 3, to match its 16 by 8 bounds check.
   */
  public static int[] tileShift = new int[2];
  /**
   * Text typed through handleTextInput; it is kept across calls until cleared by key 3 or replaced
   * by setInputBuffer.
   */
  public static StringBuffer inputBuffer = new StringBuffer();
  /**
   * 0 is multi-tap letter entry and 1 is digit entry; key 17 switches between them, and digitsOnly
   * forces 1.
   */
  public static int inputMode = 0;
  /**
   * Time in milliseconds of the last key handled by handleTextInput; a press of the same key
   * within 1000 ms of it replaces the last typed char.
   */
  public static long lastKeyTime;
  public static long currentKeyTime;
  /**
   * Char code currently shown for the multi-tap key being cycled, or -1 when no cycle is active.
   */
  public static int keyCycleChar = -1;
  /**
   * Key code of the previous press, so that a different key within the timeout starts a new char.
   */
  public static int previousKeyChar = -1;
  /**
   * Wrapped lines of the scrolling message panel; null means no panel is shown.
   */
  public static Vector scrollLines;
  public static int panelX;
  public static int panelY;
  public static int panelWidth;
  public static int panelHeight;
  /**
   * Pixel height of one panel line; panelHeight is rounded down to a multiple of it.
   */
  public static int lineHeight;
  public static int lineFlags;
  /**
   * Vertical pixel offset of the panel text; it runs from 0 down to minus the text height, then
   * wraps to plus the text height.
   */
  public static int scrollOffset;
  /**
   * Countdown, reduced by frameDelta, before the panel text starts to scroll.
   */
  public static int scrollDelay;
  /**
   * Wrapped lines of the dialog; null means no dialog, and hasDialog reports just that.
   */
  public static Vector dialogItems;
  public static int dialogX;
  public static int dialogY;
  public static int dialogWidth;
  public static int dialogHeight;
  public static int dialogColor;
  public static int lineSpacing;
  /**
   * Style flags passed to wrapText when the dialog text is wrapped.
   */
  public static int textStyle;
  /**
   * When true the dialog height shrinks to fit the text; otherwise it only grows to fit.
   */
  public static boolean centerDialog;
  /**
   * Vertical offset of the dialog text; always 0 or negative, moved one lineSpacing per key.
   */
  public static int dialogScroll;
  /**
   * Name typed on the role menu; key 18 submits it only when it is non-empty.
   */
  public static String playerName = "";
  /**
   * While true the role menu shows the scrolling roleLines text instead of the name entry rows.
   */
  public static boolean roleSelectMode;
  /**
   * Number of 21-pixel rows the role text has been scrolled up.
   */
  public static int selectionScroll;
  /**
   * Pixel offset of the marquee in drawScrollableList; it runs from minus the box height up to the
   * text height.
   */
  public static int marqueeOffset;
  /**
   * Milliseconds summed from frameDelta; scrolling in drawScrollableList starts only once it
   * passes 2000.
   */
  public static int marqueeTimer;
  /**
   * Copy of the 76-byte root record, written by saveRootRms and filled by loadRootRms.
   */
  public static byte[] rmsRootData = null;
  public static byte rmsLanguage = 0;
  /**
   * Bytes of the per-user record; updateUserList replaces them with the user-list bytes at the end
   * of each save.
   */
  public static byte[] rmsUserData = null;
  public static boolean hasShownIntro = false;
  // Popup over a menu screen: 0 none, 2 the login help text (GameState.updateHelp/drawHelp); GuiController shows item details at 1.
  public static int popupMode;

  static {
    int[] firstSizes = new int[]{8, 14, 13, 14, 9, 9};
    int[] secondSizes = new int[]{16, 15, 15, 12, 7};
  }

  /**
   * Converts degrees to the angle unit that cosOf takes before looking the value up.
   */
  public static int cosDegrees(int degrees) {
    return cosOf(toByteAngle(degrees));
  }

  public static int sinDegrees(int degrees) {
    return sinOf(toByteAngle(degrees));
  }

  /**
   * Bounds value to [min, max]; min is applied first, so max wins when min > max.
   */
  public static int clamp(int value, int min, int max) {
    return Math.min(Math.max(value, min), max);
  }

  /**
   * rect holds four ints passed in the same order as the four GameState3.viewBounds entries.
   */
  public static boolean overlapsView(int[] rect) {
    return intersects(rect[0], rect[1], rect[2], rect[3], GameState3.viewBounds[0], GameState3.viewBounds[1], GameState3.viewBounds[2], GameState3.viewBounds[3]);
  }

  /**
   * Sets the colour even when text is null, so later drawing uses it either way.
   */
  public static final void drawColoredText(Graphics g, String text, int color, int x, int y, int anchor) {
    setColor(color);
    if(text != null) {
      drawString(g, text, x, y, anchor);
    }
  }

  public static void drawOutlinedText(Graphics g, String text, int textColor, int outlineColor, int x, int y, int anchor) {
    if(text == null) {
      return;
    }
    // Manual mode draws the outline colour at the four one-pixel offsets, then the text colour on
    // top; otherwise the canvas helper draws both.
    if(useManualOutline) {
      setColor(outlineColor);
      drawString(g, text, x - 1, y, anchor);
      drawString(g, text, x + 1, y, anchor);
      drawString(g, text, x, y - 1, anchor);
      drawString(g, text, x, y + 1, anchor);
      setColor(textColor);
      drawString(g, text, x, y, anchor);
      return;
    }
    drawOutlinedString(g, text, textColor, outlineColor, x, y, anchor);
  }

  public static void drawClippedText(Graphics g, String text, int clipWidth, int clipHeight, int x, int y, int anchor) {
    // The text effect set here applies only to this one drawString and is reset right after it.
    setTextEffect(clipWidth, clipHeight);
    drawString(g, text, x, y, anchor);
    resetTextEffect();
  }

  public static void drawFormattedText(String text, int color, int x, int y, int width, int anchor, boolean clip, boolean scroll, int slot) {
    // A "[\C]rrggbb[C]" prefix carries a hex colour for the rest of the text
    if(text.length() > 3 && text.charAt(0) == 91 && (text.charAt(1) == 92 && text.charAt(2) == 67 && text.charAt(3) == 93)) {
      // iEnd scans for the closing "[C]"; for "[\C]FF0000[C]Hi" it stops at 10, giving colour
      // 0xFF0000 and text "Hi".
      int iEnd = 4;
      while(iEnd + 2 < text.length() && !text.substring(iEnd, iEnd + 3).equals("[C]")) {
        ++iEnd;
      }
      // Parsed as a long so that eight hex digits with the top bit set still fit before the cast
      // to int.
      int newColor = (int)Long.parseLong(text.substring(4, iEnd), 16);
      MapScreen.drawTextAligned(text.substring(iEnd + 3), color, newColor, x, y, width, anchor, clip, scroll, slot);
    }
    else {
      MapScreen.drawTextSlot(text, color, x, y, width, anchor, clip, scroll, slot);
    }
  }

  /**
   * Returns the number of lines, so callers can size what comes after; text must not be null.
   */
  public static int drawMultilineText(Graphics g, String text, int x, int y, int anchor) {
    // Text without a newline is drawn in one call and counts as one line.
    if(text.indexOf('\n') == -1) {
      drawString(g, text, x, y, anchor);
      return 1;
    }
    int lines = 1;
    while(text.length() > 0) {
      int index = text.indexOf(10);
      if(index == -1) {
        drawString(g, text, x, y, anchor);
        break;
      }
      // An empty segment is not drawn but still moves y down a line, so blank lines keep their
      // space.
      if(index > 0) {
        drawString(g, text.substring(0, index), x, y, anchor);
      }
      // A trailing newline ends the loop with an empty rest, so "ab\n" draws one line yet returns
      // 2.
      text = text.substring(index + 1);
      y += getFontHeight();
      ++lines;
    }
    return lines;
  }

  public static void drawFrame(int x, int y, int width, int height, int shadowColor) {
    // The translucent shade is drawn first and the opaque black fill goes over the same rectangle.
    GameState3.fillTranslucent(x, y, width, height, shadowColor);
    setColor(0xFF000000);
    fillRect(x, y, width, height);
    // The four lines form an outline set one pixel inside the left and top edges, with the bottom
    // and right lines on row y+height-1 and column x+width-1.
    setColor(0xAA7F5E43);
    drawLine(x + 1, y + 1, x + 1 + width - 3, y + 1);
    drawLine(x + 1, y + 1, x + 1, y + 1 + height - 3);
    drawLine(x + 1, y + height - 1, x + width - 1, y + height - 1);
    drawLine(x + width - 1, y + 1, x + width - 1, y + 1 + height - 3);
  }

  /**
   * Builds a one-pixel strip in GameState3.cursorImage that holds endColor, then a ramp over
   * radius pixels, then startColor. With size 10 and radius 4 the ramp starts at i = 3: pixels 0
   * to 2 are endColor, 3 to 7 blend, and 8 and 9 are startColor.
   */
  public static void createGradientImage(int size, boolean bHorizontal, int endColor, int startColor, int radius) {
    int[] rgb = new int[size];
    // radius is capped at size so the ramp never starts before the first pixel.
    if(radius > size) {
      radius = size;
    }
    int i = 0;
    while(i < size) {
      rgb[i] = blendColor(endColor, startColor, i - (size - radius >> 1), radius);
      ++i;
    }
    if(bHorizontal) {
      GameState3.cursorImage = Image.createRGBImage(rgb, size, 1, true);
    }
    else {
      GameState3.cursorImage = Image.createRGBImage(rgb, 1, size, true);
    }
  }

  /**
   * Paints the strip from createGradientImage once per row (horizontal) or per column (vertical),
   * filling a block pixels wide with it; the strip's orientation must match.
   */
  public static void drawGradientLine(int x, int y, int pixels, boolean isHorizontal) {
    if(isHorizontal) {
      int row = y;
      while(row < y + pixels) {
        drawImage(GameState3.cursorImage, x, row, 20);
        ++row;
      }
    }
    else {
      int col = x;
      while(col < x + pixels) {
        drawImage(GameState3.cursorImage, col, y, 20);
        ++col;
      }
    }
  }

  /**
   * Blends each ARGB channel linearly: t below 0 gives from and t above length gives to. Each
   * channel result lies between its two inputs, so no channel carries into the next. Example: blue
   * going from 255 to 0 with t = 1 and length = 4 drops by 255*1/4 = 63, to 192.
   */
  private static int blendColor(int from, int to, int t, int length) {
    if(t < 0) {
      return from;
    }
    if(t > length) {
      return to;
    }
    // Alpha is taken with an unsigned shift so a set top bit does not sign-extend.
    return from - ((((from & 0xFF000000) >>> 24) - ((to & 0xFF000000) >>> 24)) * t / length << 24)
        - ((((from & 0xFF0000) >> 16) - ((to & 0xFF0000) >> 16)) * t / length << 16)
        - ((((from & 0xFF00) >> 8) - ((to & 0xFF00) >> 8)) * t / length << 8)
        - ((from & 0xFF) - (to & 0xFF)) * t / length;
  }

  /**
   * Draws a vertical strip: a top piece (frame 56), fullTiles middle pieces 18 pixels apart, then
   * an end piece (frame 57) below them; with fullTiles of 0 or less nothing is drawn.
   */
  public static void drawTileRow(int positionX, int positionY, int fullTiles) {
    if(fullTiles > 0) {
      GameState3.widgetSprite.paintFrameAt(graphics, 56, positionX, positionY, 0);
      int i = 0;
      while(i < fullTiles) {
        GameState3.widgetSprite.paintFrameAt(graphics, 55, positionX, positionY, 0);
        positionY += 18;
        ++i;
      }
      GameState3.widgetSprite.paintFrameAt(graphics, 57, positionX, positionY, 0);
    }
  }

  /**
   * Wraps message to width - 5 with 18-pixel lines into the shared MapScreen.panelLines, so it
   * overwrites any earlier tooltip text. The box is rows * 18 + 5 tall, which is 59 for three
   * rows.
   */
  public static void drawTitledPanel(String message, int x, int y, int width) {
    clearLines(MapScreen.panelLines, 0, 0);
    wrapText(MapScreen.panelLines, message, width - 5, 18, 20);
    int rowCount = getLineCount(MapScreen.panelLines);
    int targetHeight = rowCount * 18 + 5;
    int prevClipX = getClipX();
    int prevClipY = getClipY();
    int prevClipW = getClipWidth();
    int prevClipH = getClipHeight();
    // Shade only the part of the box inside the current clip
    int clipLeft = maxInt(prevClipX, x);
    int clipTop = maxInt(prevClipY, y);
    int clipWidth = minInt(prevClipX + prevClipW, x + width) - clipLeft;
    int clipHeight = minInt(prevClipY + prevClipH, y + targetHeight) - clipTop;
    setClip(clipLeft, clipTop, clipWidth, clipHeight);
    GameState3.fillTranslucent(clipLeft, clipTop, clipWidth, clipHeight, 0xAA000000);
    setClip(prevClipX, prevClipY, prevClipW, prevClipH);
    setColor(0xA46511);
    // The fill is inset by one pixel, and the text is drawn 3 pixels in from the box corner.
    fillRect(x + 1, y + 1, width - 3, targetHeight - 3);
    setColor(0xFFFFFFFF);
    drawLines(MapScreen.panelLines, x + 3, y + 3);
  }

  /**
   * Draws a wrapped text box next to a target point with an arrow toward it; a negative resID
   * draws nothing.
   */
  public static void drawTooltip(int resID, int targetX, int targetY, int maxWidth, int alignment) {
    if(resID < 0) {
      return;
    }
    clearLines(MapScreen.panelLines, 0, 0);
    wrapText(MapScreen.panelLines, getText(resID), maxWidth - 5, 18, 20);
    int lineCount = getLineCount(MapScreen.panelLines);
    int totalHeight = lineCount * 18 + 5;
    GameState3.widgetSprite.getWidth(113);
    // The arrow height decides the gap: the box edge sits arrowSize - 2 pixels from targetY.
    int arrowSize = GameState3.widgetSprite.getHeight(113);
    int newX;
    int newY;
    int side;
    // Place the box on the side of the target that keeps it on screen
    if(targetX < GameState3.screenWidth >> 1 && targetY < GameState3.screenHeight >> 2) {
      if(alignment == 2) {
        newX = targetX - maxWidth * 382 / 1000;
        newY = targetY - (arrowSize + totalHeight - 2);
        side = 2;
      }
      else {
        newX = targetX - maxWidth * 382 / 1000;
        newY = targetY + arrowSize - 2;
        side = 3;
      }
    }
    else if(targetX >= GameState3.screenWidth >> 1 && targetY < GameState3.screenHeight >> 2) {
      if(alignment != 2) {
        newX = targetX - maxWidth * 618 / 1000;
        newY = targetY + arrowSize - 2;
        side = 4;
      }
      else {
        newX = targetX - maxWidth * 618 / 1000;
        newY = targetY - (arrowSize + totalHeight - 2);
        side = 1;
      }
    }
    else if(targetX < GameState3.screenWidth >> 1) {
      if(alignment == 1) {
        newX = targetX - maxWidth * 382 / 1000;
        newY = targetY + arrowSize - 2;
        side = 3;
      }
      else {
        newX = targetX - maxWidth * 382 / 1000;
        newY = targetY - (arrowSize + totalHeight - 2);
        side = 2;
      }
    }
    else if(alignment == 1) {
      newX = targetX - maxWidth * 618 / 1000;
      newY = targetY + arrowSize - 2;
      side = 4;
    }
    else {
      newX = targetX - maxWidth * 618 / 1000;
      newY = targetY - (arrowSize + totalHeight - 2);
      side = 1;
    }
    // As in drawTitledPanel, the shade is clipped to the overlap of the current clip and the box,
    // then the old clip is restored.
    int prevClipX = getClipX();
    int prevClipY = getClipY();
    int prevClipW = getClipWidth();
    int prevClipH = getClipHeight();
    int clipLeft = maxInt(prevClipX, newX);
    int clipTop = maxInt(prevClipY, newY);
    int clipWidth = minInt(prevClipX + prevClipW, newX + maxWidth) - clipLeft;
    int clipHeight = minInt(prevClipY + prevClipH, newY + totalHeight) - clipTop;
    setClip(clipLeft, clipTop, clipWidth, clipHeight);
    GameState3.fillTranslucent(clipLeft, clipTop, clipWidth, clipHeight, 0xDD000000);
    setClip(prevClipX, prevClipY, prevClipW, prevClipH);
    setColor(0xA46511);
    fillRect(newX + 1, newY + 1, maxWidth - 3, totalHeight - 3);
    // Sides 1 to 4 become arguments 0 to 3, given to both arrow sprites so the arrow faces the
    // box.
    int spriteFrame = 0;
    switch(side) {
      case 1: {
        spriteFrame = 0;
        break;
      }
      case 2: {
        spriteFrame = 1;
        break;
      }
      case 3: {
        spriteFrame = 2;
        break;
      }
      case 4: {
        spriteFrame = 3;
        break;
      }
    }
    GameState3.uiSprites[7].paintFrameAt(graphics, 1, targetX, targetY, spriteFrame);
    GameState3.widgetSprite.paintFrameAt(graphics, 113, targetX, targetY, spriteFrame);
    setColor(0xFFFFFFFF);
    drawLines(MapScreen.panelLines, newX + 3, newY + 3);
  }

  public static void drawDashedBorder(int skinId, int x, int y, int width, int height) {
    // Blink: hidden during part of every 12 frames
    if(frameCounter % 12 > 6) {
      // The border shows when frameCounter % 12 is 0 to 6 and is hidden for 7 to 11.
      return;
    }
    // Piece sizes always come from the skin 0 frames, whatever skin is drawn.
    int cornerWidth = GameController.iconSprite.getWidth(47);
    int cornerHeight = GameController.iconSprite.getHeight(47);
    int edgeWidth = GameController.iconSprite.getWidth(49);
    int edgeHeight = GameController.iconSprite.getHeight(48);
    int cornerFrame = -1;
    int horizontalFrame = -1;
    int verticalFrame = -1;
    switch(skinId) {
      case 0: {
        cornerFrame = 47;
        horizontalFrame = 49;
        verticalFrame = 48;
        break;
      }
      case 1: {
        cornerFrame = 44;
        horizontalFrame = 46;
        verticalFrame = 45;
        break;
      }
    }
    // Skin 2 uses the styled frame; skins other than 0, 1 and 2 keep the frame ids at -1.
    if(skinId == 2) {
      MapScreen.drawStyledFrame(x, y, width, height, 2);
    }
    else {
      int i = 0;
      // Edge pieces fill the span between the corners: with width 100, corner width 6 and edge
      // width 8 this is 88 / 8 + 1 = 12 pieces per side.
      while(i < (width - (cornerWidth << 1)) / edgeWidth + 1) {
        GameController.iconSprite.paintFrameAt(graphics, horizontalFrame, x + cornerWidth + i * edgeWidth, y, 0);
        // The bottom and right copies pass 2 and 1 as the last argument, and the four corners pass
        // 0 to 3, so each uses a different variant of the same frame.
        GameController.iconSprite.paintFrameAt(graphics, horizontalFrame, x + cornerWidth + i * edgeWidth, y + height, 2);
        ++i;
      }
      i = 0;
      while(i < (height - (cornerHeight << 1)) / edgeHeight + 1) {
        GameController.iconSprite.paintFrameAt(graphics, verticalFrame, x, y + cornerHeight + i * edgeHeight, 0);
        GameController.iconSprite.paintFrameAt(graphics, verticalFrame, x + width, y + cornerHeight + i * edgeHeight, 1);
        ++i;
      }
      GameController.iconSprite.paintFrameAt(graphics, cornerFrame, x, y, 0);
      GameController.iconSprite.paintFrameAt(graphics, cornerFrame, x + width, y, 1);
      GameController.iconSprite.paintFrameAt(graphics, cornerFrame, x, y + height, 2);
      GameController.iconSprite.paintFrameAt(graphics, cornerFrame, x + width, y + height, 3);
    }
  }

  public static void drawButtonWithText(int skinId, int x, int y, int width, int height, int textId, int panelX, int panelY, int panelMaxWidth) {
    drawCalloutBox(skinId, x, y, width, height, getText(textId), panelX, panelY, panelMaxWidth);
  }

  public static void drawCalloutBox(int skinId, int x, int y, int width, int height, String message, int panelX, int panelY, int panelMaxWidth) {
    int indicatorW = GameController.iconSprite.getWidth(50);
    drawDashedBorder(skinId, x, y, width, height);
    // The indicator alternates between two frames each frame; it sits right of the box when the
    // box is left of the panel and left of it otherwise, with the last argument 1 in that case.
    if(x < panelX) {
      GameController.iconSprite.paintFrame(graphics, 1, frameCounter % 2, x + width + (indicatorW >> 1), y + (height >> 1), 0);
    }
    else {
      GameController.iconSprite.paintFrame(graphics, 1, frameCounter % 2, x - (indicatorW >> 1), y + (height >> 1), 1);
    }
    drawTitledPanel(message, panelX, panelY, panelMaxWidth);
  }

  public static int maxInt(int first, int second) {
    if(first > second) {
      return first;
    }
    return second;
  }

  public static int minInt(int first, int second) {
    if(first < second) {
      return first;
    }
    return second;
  }

  public static void clearScreen() {
    // The translation is undone so the black fill covers the whole physical screen. The clip stays
    // at the full screen afterwards; only the translation is put back.
    int prevOffsetX = getTranslateX();
    int prevOffsetY = getTranslateY();
    translate(-prevOffsetX, -prevOffsetY);
    setClip(0, 0, GameState3.screenWidth, GameState3.screenHeight);
    GameState3.fillRect(0, 0, GameState3.screenWidth, GameState3.screenHeight, 0xFF000000);
    translate(prevOffsetX, prevOffsetY);
  }

  /**
   * Formats a count of seconds: format 0 gives minutes and seconds, and format 1 gives hours,
   * minutes and seconds, dropping any leading zero unit except seconds. Format 1 with 3725 gives
   * "1" + text 1163 + "2" + text 1164 + "5" + text 1165. Other formats return an empty string. The
   * result is built in GameState3.textBuffer and moveDir, which are overwritten.
   */
  public static String formatTime(int seconds, int format) {
    GameState3.textBuffer = "";
    if(format == 0) {
      GameState3.moveDir = seconds / 60;
      if(GameState3.moveDir != 0) {
        GameState3.textBuffer += GameState3.moveDir + getText(1163);
      }
      GameState3.moveDir = seconds % 60;
      GameState3.textBuffer += GameState3.moveDir + getText(1164);
    }
    else if(format == 1) {
      GameState3.moveDir = seconds / 3600;
      if(GameState3.moveDir != 0) {
        GameState3.textBuffer += GameState3.moveDir + getText(1163);
      }
      GameState3.moveDir = seconds % 3600 / 60;
      if(GameState3.moveDir != 0) {
        GameState3.textBuffer += GameState3.moveDir + getText(1164);
      }
      GameState3.moveDir = seconds % 3600 % 60;
      GameState3.textBuffer += GameState3.moveDir + getText(1165);
    }
    return GameState3.textBuffer;
  }

  public static final String getText(int messageId) {
    return lookupText(messageId);
  }

  private static Object getCachedEntity(String key) {
    return GameState3.labelTable.get(key);
  }

  public static final CombatUnit getPlayerByKey(String key) {
    // The cast throws ClassCastException if the label maps to an Actor that is not a CombatUnit.
    return (CombatUnit)getCachedEntity(key);
  }

  public static final Actor getNpcByKey(String key) {
    return (Actor)getCachedEntity(key);
  }

  /**
   * Adds actor to the label table under its label; the player is never added.
   */
  public static final void registerEntity(Actor actor) {
    if(actor != GameState3.player) {
      // Only types whose bit is set in 83 (types 0, 1, 4 and 6), plus type 5, are stored.
      if((1L << actor.type & 83L) == 0 && actor.type != 5) {
        return;
      }
      GameState3.labelTable.put(actor.label, actor);
    }
  }

  /**
   * Removes whatever entry is stored under actor's label, then unlinks the actor whether or not it
   * was in the table.
   */
  public static void unregisterEntity(Actor actor) {
    if(actor.label != null && GameState3.labelTable.containsKey(actor.label)) {
      GameState3.labelTable.remove(actor.label);
    }
    actor.unlinkAll();
  }

  public static void loadTileDimensions() {
    radarShift[0] = log2(32);
    radarShift[1] = log2(8);
    tileShift[0] = log2(16);
    tileShift[1] = log2(8);
  }

  /**
   * Converts pixel coordinates into a walk-map cell using 16 by 8 pixel cells; any point off the
   * map returns 1.
   */
  public static byte getTileValue(int x, int y) {
    if(x < 0 || x >= (GameState3.walkMapSize[0] & 0xFF) * 16 || (y < 0 || y >= (GameState3.walkMapSize[1] & 0xFF) * 8)) {
      return toUnsignedByte(((byte)1));
    }
    int col = x >> tileShift[0];
    int row = y >> tileShift[1];
    // The map is stored row by row, with walkMapSize[0] cells in each row.
    return toUnsignedByte(GameState3.walkMap[row * GameState3.walkMapSize[0] + col]);
  }

  private static byte toUnsignedByte(byte b) {
    return (byte)(b & 0xFF);
  }

  /**
   * Reads a value as an unsigned byte, so -1 becomes 255.
   */
  public static int toUnsigned(int i) {
    return i & 0xFF;
  }

  public static String intToString(int i) {
    return String.valueOf(i);
  }

  public static int parseInt(String str) {
    return Integer.parseInt(str);
  }

  /**
   * Converts a map position to screen-relative pixels by subtracting the camera and map offsets
   * after toPixels.
   */
  public static int[] toLocalPoint(int pixelX, int pixelY) {
    int[] point = new int[2];
    point[0] = toPixels(pixelX) - GameState3.cameraX - GameState3.mapOffsetX;
    point[1] = toPixels(pixelY) - GameState3.cameraY - GameState3.mapOffsetY;
    return point;
  }

  /**
   * Returns the id (entry 0) of the waypoint closest to the point, with ties going to the first
   * found. It returns -1 with no waypoints, or when even the closest one is no nearer than the
   * player's current distance to its own target.
   */
  public static int findNearestNode(int mapX, int mapY) {
    mapX = toPixels(mapX);
    mapY = toPixels(mapY);
    int targetId = -1;
    int minDist = Integer.MAX_VALUE;
    if(GameState3.waypoints == null) {
      return -1;
    }
    int i = 0;
    while(i < GameState3.waypoints.length) {
      int d = distance(GameState3.waypoints[i][1] - mapX, GameState3.waypoints[i][2] - mapY);
      if(d < minDist) {
        minDist = d;
        targetId = GameState3.waypoints[i][0];
      }
      ++i;
    }
    int toleranceDist = distance(toPixels(GameState3.player.posX) - toPixels(GameState3.player.targetX), toPixels(GameState3.player.posY) - toPixels(GameState3.player.targetY));
    if(minDist < toleranceDist) {
      return targetId;
    }
    return -1;
  }

  /**
   * Finds the fewest-hops route between two waypoint rows; each row holds an id, x, y and then the
   * indices of its neighbours. Both arguments and the neighbour entries are used as row indices,
   * so ids from findNearestNode fit only where each id equals its row's index.
   */
  public static int[][] findShortestPath(int startNode, int endNode) {
    if(startNode == -1 || endNode == -1) {
      return null;
    }
    int size = GameState3.waypoints.length;
    int[][] adjacency = new int[size][size];
    int i = 0;
    while(i < size) {
      int j = 0;
      while(j < size) {
        // Integer.MAX_VALUE means no edge, and every existing edge costs 1, so distances are hop
        // counts.
        adjacency[i][j] = Integer.MAX_VALUE;
        ++j;
      }
      j = 3;
      while(j < GameState3.waypoints[i].length) {
        adjacency[i][GameState3.waypoints[i][j]] = 1;
        ++j;
      }
      ++i;
    }
    int target = endNode;
    int[] prev = new int[size];
    int[] dist = new int[size];
    int[] visited = new int[size];
    i = 0;
    while(i < size) {
      // Start from the start node's direct neighbours, with the start node as their predecessor.
      dist[i] = adjacency[startNode][i];
      prev[i] = startNode;
      visited[i] = 0;
      ++i;
    }
    visited[startNode] = 1;
    // Dijkstra; endNode is reused as the node picked in each round
    i = 1;
    while(i < size) {
      int minVal = Integer.MAX_VALUE;
      int j = 0;
      while(j < size) {
        if(visited[j] == 0 && dist[j] < minVal) {
          endNode = j;
          minVal = dist[j];
        }
        ++j;
      }
      if(minVal == Integer.MAX_VALUE) {
        break; // the rest cannot be reached from startNode
      }
      visited[endNode] = 1;
      j = 0;
      while(j < size) {
        // The no-edge check keeps minVal + MAX_VALUE from overflowing into a false short distance.
        if(visited[j] == 0 && adjacency[endNode][j] != Integer.MAX_VALUE && minVal + adjacency[endNode][j] < dist[j]) {
          dist[j] = minVal + adjacency[endNode][j];
          prev[j] = endNode;
        }
        ++j;
      }
      ++i;
    }
    // An unreached target gives null.
    if(visited[target] == 0) {
      return null;
    }
    MessageQueue path = new MessageQueue();
    path.addLast(new Integer(target));
    // Walks predecessors back to the start: the queue holds target first and start last. When
    // start equals target the start node ends up listed twice.
    while(true) {
      path.addLast(new Integer(prev[target]));
      int node = prev[target];
      if(node == startNode) {
        break;
      }
      target = node;
    }
    // Rows are filled from the back so result[0] is the start. For a path 0 to 2 to 5, rows 0 to 2
    // hold nodes 0, 2 and 5 as fixed-point coordinates, and row 3 holds the player's target.
    int[][] result = new int[path.size + 1][2];
    Object current = path.head;
    i = path.size - 1;
    while(current != null) {
      int nodeId = ((Integer)((ListNode)current).value).intValue();
      result[i][0] = toFixed(GameState3.waypoints[nodeId][1]);
      result[i][1] = toFixed(GameState3.waypoints[nodeId][2]);
      --i;
      current = ((ListNode)current).next;
    }
    result[path.size][0] = GameState3.player.targetX;
    result[path.size][1] = GameState3.player.targetY;
    return result;
  }

  /**
   * Replaces each occurrence of search; a match that ends the string stops the loop, so
   * replaceText("a-b-", "-", "+") gives "a+b+".
   */
  public static String replaceText(String original, String search, String replacement) {
    StringBuffer buffer = new StringBuffer();
    String remaining = original;
    while(true) {
      int index = remaining.indexOf(search);
      if(index == -1) {
        buffer.append(remaining);
        break;
      }
      buffer.append(remaining.substring(0, index));
      buffer.append(replacement);
      if(index + search.length() >= remaining.length()) {
        break;
      }
      remaining = remaining.substring(index + search.length());
    }
    return buffer.toString();
  }

  /**
   * False for null, empty or whitespace-only strings.
   */
  public static final boolean isNotBlank(String s) {
    if(s == null || s.trim().equals("")) {
      return false;
    }
    return true;
  }

  /**
   * Draws a solid triangle whose base of 2 * half + 1 pixels is centred on cx, cy, shrinking by
   * one pixel at each end per step. Direction 0 points up, 1 down, 2 left and any other value
   * right.
   */
  public static void drawTriangle(int cx, int cy, int dir, int half) {
    // Directions 0 and 1 are filled with horizontal rows, the others with vertical columns
    if(dir != 0 && dir != 1) {
      int xpos = cx;
      int y = cy - half;
      int endY = cy + half;
      while(y <= endY) {
        drawLine(xpos, y, xpos, endY);
        ++y;
        --endY;
        xpos += dir == 2 ? -1 : 1;
      }
    }
    else {
      int xpos = cx - half;
      int endX = cx + half;
      int y = cy;
      while(xpos <= endX) {
        drawLine(xpos, y, endX, y);
        ++xpos;
        --endX;
        y += dir == 0 ? -1 : 1;
      }
    }
  }

  public static void setInputBuffer(String text) {
    inputBuffer.delete(0, inputBuffer.length());
    inputBuffer.append(text);
  }

  /**
   * Returns the first letter for a keypad key: key 8 gives 'a' and key 13 gives 'p'. Keys 14 and
   * 15 are shifted one further, to 't' and 'w', because key 13 covers four letters, and only for
   * them the result is also stored in keyCycleChar.
   */
  private static int nextKeyChar(int keyCode) {
    if(keyCode >= 8 && keyCode <= 13) {
      return 97 + (keyCode - 8) * 3;
    }
    return keyCycleChar = 97 + (keyCode - 8) * 3 + 1;
  }

  /**
   * True once the cycled char has passed the key's last letter: key 8 passes 'c', key 13 passes
   * 's', key 14 passes 'v' and key 15 passes 'z'.
   */
  private static boolean isKeyChordComplete(int keyCode) {
    switch(keyCode) {
      case 8: 
      case 9: 
      case 10: 
      case 11: 
      case 12: {
        if(keyCycleChar >= 97 + (keyCode - 8 + 1) * 3) {
          return true;
        }
        break;
      }
      case 13: 
      case 14: {
        if(keyCycleChar >= 97 + (keyCode - 8 + 1) * 3 + 1) {
          return true;
        }
        break;
      }
      case 15: {
        if(keyCycleChar >= 97 + (keyCode - 8 + 1) * 3 + 2) {
          return true;
        }
        break;
      }
    }
    return false;
  }

  /**
   * Reads one key and updates inputBuffer, then returns its contents. Keys 6 to 15 are digits 0 to
   * 9. In letter mode, keys 8 to 15 cycle through their letters and then their digit, and a repeat
   * within 1000 ms replaces the last char instead of adding one. Key 3 clears the buffer and key
   * 17 switches mode.
   */
  public static String handleTextInput(boolean digitsOnly, int maxInputLength) {
    int iKey = pollKey();
    if(digitsOnly) {
      inputMode = 1;
    }
    switch(inputMode) {
      case 0: {
        if(iKey != -1) {
          currentKeyTime = System.currentTimeMillis();
          // A different key pressed within the timeout ends the current cycle, so it starts at its
          // own first letter.
          if(previousKeyChar != -1 && previousKeyChar != iKey && currentKeyTime - lastKeyTime <= 1000 && keyCycleChar != -1) {
            keyCycleChar = -1;
          }
          if(iKey >= 8 && iKey <= 15) {
            if(keyCycleChar != -1 && currentKeyTime - lastKeyTime <= 1000) {
              // Example with key 8: presses give 'a', 'b', 'c', then '2', and the next press wraps
              // back to 'a'.
              if(keyCycleChar != 48 + (iKey - 6)) {
                ++keyCycleChar;
                if(isKeyChordComplete(iKey)) {
                  keyCycleChar = 48 + (iKey - 6);
                }
              }
              else if(keyCycleChar == 48 + (iKey - 6)) {
                keyCycleChar = nextKeyChar(iKey);
              }
            }
            else {
              keyCycleChar = nextKeyChar(iKey);
            }
            // The previous char of this cycle is removed before the new one is added, so the
            // buffer grows only on a new key or after the timeout.
            if(currentKeyTime - lastKeyTime <= 1000 && (previousKeyChar == iKey && (inputBuffer.length() > 0))) {
              inputBuffer.deleteCharAt(inputBuffer.length() - 1);
            }
            if(inputBuffer.length() < maxInputLength) {
              inputBuffer.append((char)keyCycleChar);
            }
          }
          previousKeyChar = iKey;
          lastKeyTime = System.currentTimeMillis();
        }
        break;
      }
      case 1: {
        if((iKey >= 6) && (iKey <= 15)) {
          inputBuffer.append((char)(48 + (iKey - 6)));
          // In digit mode the oldest digit is dropped on overflow, keeping the last maxInputLength
          // digits.
          if(inputBuffer.length() > maxInputLength) {
            inputBuffer.deleteCharAt(0);
          }
          keyCycleChar = -1;
        }
        break;
      }
    }
    switch(iKey) {
      case 3: {
        if(inputBuffer.length() > 0) {
          int count = 0;
          while(count < inputBuffer.length()) {
            inputBuffer.delete(0, inputBuffer.length());
            ++count;
          }
        }
        break;
      }
      case 17: {
        ++inputMode;
        if(inputMode >= 2) {
          inputMode = 0;
        }
        break;
      }
    }
    // Any remaining overflow drops a leading '0' or else the last char.
    if(inputBuffer.length() > maxInputLength) {
      if(inputBuffer.charAt(0) == '0') {
        inputBuffer.deleteCharAt(0);
      }
      else {
        inputBuffer.deleteCharAt(inputBuffer.length() - 1);
      }
    }
    return inputBuffer.toString();
  }

  /**
   * Sets the panel box and wraps the text; pLineSpacing must be nonzero. The height is rounded
   * down to whole lines, so 50 with spacing 12 becomes 48.
   */
  public static void initMessagePanel(String pStrMessage, int pX, int pY, int pWidth, int pHeight, int pLineSpacing, int pFlags) {
    panelX = pX;
    panelY = pY;
    panelWidth = pWidth;
    panelHeight = pHeight / pLineSpacing * pLineSpacing;
    lineHeight = pLineSpacing;
    lineFlags = pFlags;
    setMessageText(pStrMessage);
  }

  public static void setMessageText(String pStrMessage) {
    // A null message removes the panel, and drawMessagePanel then draws nothing.
    if(pStrMessage == null) {
      clearMessage();
      return;
    }
    if(scrollLines == null) {
      scrollLines = new Vector();
    }
    clearLines(scrollLines, 0, 0);
    wrapText(scrollLines, pStrMessage, panelWidth, lineHeight, lineFlags);
    scrollOffset = 0;
    // The text stays still until 6000 units of frameDelta have passed.
    scrollDelay = 6000;
  }

  /**
   * Draws the visible lines clipped to the panel and then advances the scroll, so the text moves
   * once per call.
   */
  public static void drawMessagePanel() {
    if(scrollLines == null || scrollLines.size() == 0) {
      return;
    }
    int clipX = getClipX();
    int clipY = getClipY();
    int clipW = getClipWidth();
    int clipH = getClipHeight();
    setClip(panelX, panelY, panelWidth, panelHeight);
    drawLines(scrollLines, panelX, panelY + scrollOffset);
    setClip(clipX, clipY, clipW, clipH);
    updateMessageScroll();
  }

  private static void updateMessageScroll() {
    int totalH = getLineCount(scrollLines) * lineHeight;
    // Text that fits never scrolls. Once the delay runs out, the offset drops one pixel per call
    // to minus the text height, then jumps to plus the text height and climbs back in from below.
    // For 60 pixels of text it goes 0, -1, ... -60, then 60, 59 and so on.
    if(panelHeight < totalH) {
      if(scrollDelay > 0) {
        scrollDelay -= frameDelta;
        return;
      }
      --scrollOffset;
      if(Math.abs(scrollOffset) >= totalH) {
        scrollOffset = totalH;
      }
    }
  }

  private static void clearMessage() {
    scrollLines = null;
  }

  /**
   * Geometry and style are stored before the text, because setDialogText wraps with dialogWidth,
   * lineSpacing and textStyle and then sizes with centerDialog.
   */
  public static void showDialog(String pStrMessage, int pX, int pY, int pWidth, int pHeight, int pColor, int pLineSpacing, int texStyle, boolean pCenter) {
    setDialogGeometry(pX, pY, pWidth, pHeight);
    dialogColor = pColor;
    lineSpacing = pLineSpacing;
    textStyle = texStyle;
    centerDialog = pCenter;
    setDialogText(pStrMessage);
  }

  private static void setDialogGeometry(int pX, int pY, int pWidth, int pHeight) {
    dialogWidth = pWidth;
    dialogHeight = pHeight;
    // A negative x centres the dialog on a 240-pixel width: a width of 200 gives x = 20.
    dialogX = pX < 0 ? 240 - dialogWidth >> 1 : pX;
    dialogY = pY;
  }

  public static void setDialogText(String pStrMessage) {
    if(pStrMessage == null) {
      clearDialog();
      return;
    }
    if(dialogItems == null) {
      dialogItems = new Vector();
    }
    clearLines(dialogItems, 0, 0);
    // Text is wrapped 10 pixels narrower than the box, leaving 5 pixels each side, and the scroll
    // resets to the top.
    wrapText(dialogItems, pStrMessage, dialogWidth - 10, lineSpacing, textStyle);
    dialogScroll = 0;
    adjustDialogHeight();
  }

  private static void adjustDialogHeight() {
    // Needed height is lines * lineSpacing plus 10 pixels of padding.
    int neededHeight = getListHeight(false);
    if(centerDialog) {
      dialogHeight = Math.min(neededHeight, dialogHeight);
    }
    else {
      dialogHeight = Math.max(neededHeight, dialogHeight);
    }
    // A negative y centres the box on a 320-pixel height; once set positive it is not centred
    // again by later text changes.
    if(dialogY < 0) {
      dialogY = 320 - dialogHeight >> 1;
    }
  }

  public static void drawDialog() {
    if(dialogItems == null || dialogItems.size() == 0) {
      return;
    }
    drawFrame(dialogX, dialogY, dialogWidth, dialogHeight, dialogColor);
    int clipX = getClipX();
    int clipY = getClipY();
    int clipW = getClipWidth();
    int clipH = getClipHeight();
    boolean isOverflow = isDialogScrollable();
    if(isOverflow) {
      drawDialogScrollArrows();
    }
    // When the text overflows, the view moves down half a line and loses one line of height,
    // leaving room for the arrows drawn at the top and bottom.
    int viewportY = isOverflow ? dialogY + (lineSpacing >> 1) : dialogY;
    int viewportH = isOverflow ? dialogHeight - lineSpacing : dialogHeight;
    setClip(dialogX, viewportY + 5, dialogWidth, viewportH);
    drawLines(dialogItems, dialogX + 5, viewportY + 5 + dialogScroll);
    setClip(clipX, clipY, clipW, clipH);
  }

  private static void drawDialogScrollArrows() {
    setColor(0xFFFF8000);
    // The up arrow shows whenever the text is scrolled, and the down arrow only while more text
    // lies below.
    if(dialogScroll != 0) {
      drawTriangle(120, dialogY + 5 + 4, 0, 5);
    }
    if(canScrollDialogDown()) {
      drawTriangle(120, dialogY + dialogHeight - 5 - 4, 1, 5);
    }
  }

  /**
   * Consumes one key per call: up and down keys scroll by one lineSpacing within range, and any
   * other key closes the dialog. A dialog whose text fits closes on any key.
   */
  public static void handleDialogScroll() {
    if(dialogItems == null || dialogItems.size() == 0) {
      return;
    }
    int keyCode = pollKey();
    if(isDialogScrollable()) {
      if(keyCode == MapScreen.keyCodes[0] || keyCode == 1) {
        if(dialogScroll < 0) {
          dialogScroll += lineSpacing;
        }
      }
      else if(keyCode == MapScreen.keyCodes[1] || keyCode == 2) {
        if(canScrollDialogDown()) {
          dialogScroll -= lineSpacing;
        }
      }
      else if(keyCode != -1) {
        clearDialog();
      }
      return;
    }
    if(keyCode != -1) {
      clearDialog();
    }
  }

  /**
   * True while the text bottom is below the view. Example: height 100 and 144 pixels of text give
   * a bound of -54, so 12-pixel steps stop at -60.
   */
  private static boolean canScrollDialogDown() {
    int totalH = getListHeight(true);
    if(dialogScroll > dialogHeight - 10 - totalH) {
      return true;
    }
    return false;
  }

  private static int getListHeight(boolean isPure) {
    int totalCount = getLineCount(dialogItems);
    int totalH = totalCount * lineSpacing;
    if(isPure) {
      return totalH;
    }
    return totalH + 10;
  }

  private static boolean isDialogScrollable() {
    if(dialogHeight < getListHeight(false)) {
      return true;
    }
    return false;
  }

  public static boolean hasDialog() {
    if(dialogItems != null) {
      return true;
    }
    return false;
  }

  private static void clearDialog() {
    dialogItems = null;
  }

  public static void showAlert(String pStrMessage, int pFlags) {
    GameState3.setDisplay(new EditForm(pStrMessage, pFlags));
    BaseCanvas.clearKeys();
  }

  /**
   * Draws the icon for types 1 to 3 and returns false for any other type so the caller can draw
   * its own.
   */
  public static boolean drawIconForType(int type, int x, int y) {
    switch(type) {
      case 3: {
        GameState3.uiSprites[1].paintFrameAt(graphics, 6, x, y, 0);
        return true;
      }
      case 2: {
        GameState3.uiSprites[1].paintFrameAt(graphics, 5, x, y, 0);
        return true;
      }
      case 1: {
        GameState3.uiSprites[1].paintFrameAt(graphics, 3, x, y, 0);
        return true;
      }
    }
    return false;
  }

  /**
   * Shows "current/total" centred at x 120, a "*" hint when a previous page exists and a "#" hint
   * when a next one exists. A current of 0 or less draws nothing.
   */
  public static void drawStatusLine(int x, int y, int width, int current, int total) {
    if(current <= 0) {
      return;
    }
    if(current > 1) {
      drawColoredText(graphics, "* " + getText(860), 0xFFFFFFFF, x, y, 20);
    }
    if(current < total) {
      drawColoredText(graphics, "# " + getText(861), 0xFFFFFFFF, 240 + width >> 1, y, 20);
    }
    MapScreen.drawText(current + "/" + total, 0xFFFFFFFF, 120, y, width, 17, true, true);
  }

  public static void drawLabeledValue(int value, int color, int x, int y, int iconFrame, int badgeFrame, boolean highlight) {
    drawLabelBox(value, color, x, y, iconFrame, badgeFrame, highlight, 20);
  }

  /**
   * Draws an icon followed, 4 pixels on, by the value; with a badge frame the value is
   * right-aligned 3 pixels inside the badge. Anchor 17 centres the whole label on x, 24 ends it at
   * x, and any other value starts it at x. Returns the width used so callers can place the next
   * item.
   */
  public static int drawLabelBox(int value, int color, int x, int y, int iconFrame, int badgeFrame, boolean highlight, int anchor) {
    int drawX = x;
    int drawY = y;
    int iconWidth = GameState3.uiSprites[0].getWidth(iconFrame) + 4;
    int totalWidth;
    if(badgeFrame > 0) {
      totalWidth = iconWidth + (GameState3.uiSprites[0].getWidth(badgeFrame) - 3);
    }
    else {
      totalWidth = iconWidth + textWidth(String.valueOf(value));
    }
    switch(anchor) {
      case 17: {
        drawX -= totalWidth / 2;
        break;
      }
      case 24: {
        drawX -= totalWidth;
        break;
      }
    }
    GameState3.uiSprites[0].paintFrameAt(graphics, iconFrame, drawX, drawY, 0);
    int textX = drawX + (GameState3.uiSprites[0].getWidth(iconFrame) + 4);
    if(badgeFrame > 0) {
      GameState3.uiSprites[0].paintFrameAt(graphics, badgeFrame, textX, drawY, 0);
      if(highlight) {
        GameState3.drawRect(textX, drawY, GameState3.uiSprites[0].getWidth(badgeFrame) - 1, GameState3.uiSprites[0].getHeight(badgeFrame) - 1, 0xFF08E8F0);
      }
      int rightX = textX + (GameState3.uiSprites[0].getWidth(badgeFrame) - 3);
      drawY += 2;
      drawColoredText(graphics, String.valueOf(value), color, rightX, drawY, 24);
    }
    else {
      drawY += 2;
      drawColoredText(graphics, String.valueOf(value), color, textX, drawY, 20);
    }
    return totalWidth;
  }

  public static final String getOnOffText(int state) {
    return getText(state == 0 ? 771 : 772);
  }

  /**
   * 0 and 1 both give 0; every other value gives 1.
   */
  public static final byte toBinary(int value) {
    if(value == 0 || value == 1) {
      return 0;
    }
    return 1;
  }

  public static String getRankName(int rankId) {
    switch(rankId) {
      case 0: {
        return getText(218);
      }
      case 1: {
        return getText(219);
      }
      case 2: {
        return getText(220);
      }
      case 3: {
        return getText(221);
      }
    }
    // Rank ids outside 0 to 3 give null.
    return null;
  }

  public static final String getGenderText(int gender) {
    return getText(gender == 0 ? 0xF4 : 0xF5);
  }

  public static final boolean isEnabledFlag(int flag) {
    return flag == 1;
  }

  /**
   * True for any negative id and for the player's current item; false only for a non-negative id
   * that differs from it.
   */
  public static final boolean isNotCurrentItem(int itemId) {
    return itemId <= -1 || itemId == GameState3.player.currentItemId;
  }

  /**
   * One entry point for the name and role menu: state 0 resets it, state 1 reads one key and
   * updates, and state 2 draws. State 2 draws only when state 1 has set reloadNeeded since the
   * last draw.
   */
  public static void updateRoleMenu(int state) throws UnsupportedEncodingException {
    if(state == 0) {
      GuiController.setHints(-1, -1, false);
      GameScreenController.messagePos = 0;
      roleSelectMode = false;
      selectionScroll = 0;
    }
    if(state == 1) {
      GameState3.updateWorld();
      int key = pollKey();
      if(roleSelectMode) {
        // Keys 18, 19 and 5 leave the role text view; up and down scroll it by one 21-pixel row.
        if(key != 18 && (key != 19) && (key != 5)) {
          if(key == 2 || key == MapScreen.keyCodes[1]) {
            int rowCount = getLineCount(GameState3.roleLines);
            // Scrolls down only while the rows still below the top exceed the 172-pixel view: with
            // 12 rows it stops at a scroll of 4, since 8 * 21 = 168.
            if((rowCount - selectionScroll) * 21 > 172) {
              shiftText(GameState3.roleLines, 1, -21);
              ++selectionScroll;
            }
          }
          else if((key == 1) || key == MapScreen.keyCodes[0]) {
            if(selectionScroll > 0) {
              shiftText(GameState3.roleLines, 1, 21);
              --selectionScroll;
            }
          }
          return;
        }
        roleSelectMode = false;
        return;
      }
      if(key == 19) {
        GameState3.queueState(6);
        BaseCanvas.clearKeys();
      }
      else if(key == 11 || key == 5) {
        // Keys 11 and 5 clear the name and open an edit form titled with text 817.
        playerName = "";
        GameState3.setDisplay(new EditForm(getText(817), 17));
        BaseCanvas.clearKeys();
      }
      else if(key == 18) {
        // Key 18 sends the name with packet 2901 only when it is non-empty; otherwise a timed
        // message is shown.
        if(playerName != null && !playerName.equals("")) {
          writeSelectedName(playerName, playerName);
          connection.sendPacket(((short)2901));
          GuiController.showLoadingMessage(getText(165), 290);
          GuiController.dialogShown = true;
        }
        else {
          GuiController.showTimedMessage(getText(822), 5000);
          GuiController.dialogShown = true;
        }
      }
      else if(key == 1 || key == MapScreen.keyCodes[0]) {
        if(GameScreenController.messagePos > 0) {
          --GameScreenController.messagePos;
        }
      }
      else if(key == 2 || key == MapScreen.keyCodes[1]) {
        // The highlighted row moves between 0 and 1 and is drawn at y = 93 + 40 * row.
        if(GameScreenController.messagePos < 1) {
          ++GameScreenController.messagePos;
        }
      }
      GameState3.reloadNeeded = true;
    }
    if(state == 2 && GameState3.reloadNeeded) {
      GameState3.renderWorld();
      GameState3.reloadNeeded = false;
      if(roleSelectMode) {
        int prevClipX = getClipX();
        int prevClipY = getClipY();
        int prevClipW = getClipWidth();
        int prevClipH = getClipHeight();
        GameState3.widgetSprite.paintFrameAt(graphics, 58, 120, 160, 0);
        GameController.iconSprite.paintFrameAt(graphics, 3, 187, 287, 0);
        GameController.iconSprite.paintFrameAt(graphics, 0, 24, 287, 0);
        int rowCount = getLineCount(GameState3.roleLines);
        if(rowCount * 21 > 172) {
          // The scroll bar position is the scrolled pixels, capped at the text height minus the
          // 172-pixel view.
          GameState3.moveDir = selectionScroll * 21;
          if(GameState3.moveDir > rowCount * 21 - 172) {
            GameState3.moveDir = rowCount * 21 - 172;
          }
          GameScreenController.drawScrollBar(42, false, 216, 48, 226, GameState3.moveDir, rowCount * 21 - 172);
        }
        if(GameState3.roleLines != null) {
          setClip(48, 74, 140, 172);
          setColor(0xFF660000);
          GameState3.selectDefaultFont();
          drawLines(GameState3.roleLines, 48, 74);
          setClip(prevClipX, prevClipY, prevClipW, prevClipH);
        }
      }
      else {
        GuiController.drawGui(45);
        setColor(0xFFFFFFFF);
        drawString(graphics, getText(817), 120, 54, 17);
        GameController.iconSprite.paintFrameAt(graphics, 3, 187, 287, 0);
        GameController.iconSprite.paintFrameAt(graphics, 0, 24, 287, 0);
        int i = 0;
        while(i < 2) {
          if(textWidth(playerName) >= 140) {
            MapScreen.drawButtonText(playerName, 0xFFFFFFFF, 50, 105 + i * 40, 140, 6, true);
          }
          else {
            drawColoredText(graphics, playerName, 0xFFFFFFFF, 50, 105 + i * 40, 6);
          }
          ++i;
        }
        setColor(0xFF0093FF);
        fillRect(48, 93 + GameScreenController.messagePos * 40, 144, 24);
        setColor(0xFF660000);
        clearLines(GameState3.hintLines, 0, 0);
        wrapText(GameState3.hintLines, getText(821), 140);
        GameState3.selectDefaultFont();
        drawLines(GameState3.hintLines, 50, 160);
      }
    }
  }

  /**
   * Writes both strings back to back into the request buffer and records the end offset as the
   * size to send.
   */
  private static void writeSelectedName(String s1, String s2) throws UnsupportedEncodingException {
    int offset = writeBytes(Buffers.requestBuffer, 0, s1.getBytes("UTF-8"));
    Buffers.outSize = writeBytes(Buffers.requestBuffer, offset, s2.getBytes("UTF-8"));
  }

  /**
   * Draws 19-pixel lines; a negative textColor keeps the current colour. Text shorter than height
   * is drawn still. Taller text waits until marqueeTimer passes 2000, then moves one pixel each
   * time animAccum passes 80, and after passing its own height it restarts from -height, just
   * below the box.
   */
  public static void drawScrollableList(Vector list, int textColor, int x, int y, int width, int height) {
    if(textColor >= 0) {
      setColor(textColor);
    }
    GameState3.moveDir = getLineCount(list) * 19;
    if(GameState3.moveDir < height) {
      GameState3.selectDefaultFont();
      drawLines(list, x, y);
    }
    else {
      int prevClipX = getClipX();
      int prevClipY = getClipY();
      int prevClipW = getClipWidth();
      int prevClipH = getClipHeight();
      setClip(x, y, width, height);
      MapScreen.animAccum += frameDelta;
      marqueeTimer += frameDelta;
      if(MapScreen.animAccum > 80) {
        if(marqueeTimer > 2000) {
          MapScreen.animAccum = 0;
          if(marqueeOffset > GameState3.moveDir) {
            marqueeOffset = -height;
          }
          else {
            ++marqueeOffset;
          }
        }
      }
      GameState3.selectDefaultFont();
      drawLines(list, x, y - marqueeOffset);
      setClip(prevClipX, prevClipY, prevClipW, prevClipH);
    }
  }

  /**
   * Type 0 creates and saves a fresh root record from the current login fields; type 1 rebuilds
   * the user record.
   */
  private static void initRms(int recordType) throws UnsupportedEncodingException {
    log("Initializing RMS...");
    switch(recordType) {
      case 0: {
        rmsRootData = new byte[76];
        saveRms(recordType);
        break;
      }
      case 1: {
        loadUserRms();
        break;
      }
    }
  }

  public static void saveRms(int recordType) throws UnsupportedEncodingException {
    log("Saving RMS...");
    switch(recordType) {
      case 0: {
        saveRootRms();
        break;
      }
      case 1: {
        saveUserRms();
        break;
      }
    }
  }

  /**
   * Root record layout: byte 0 version, then user name at 1, password at 18, server name at 35,
   * role id at 40, settingsWord at 55, language at 61, locale at 62, the remember-login flag at 63
   * and firstReport at 64. rmsRootData must already hold 76 bytes.
   */
  public static void saveRootRms() throws UnsupportedEncodingException {
    byte[] data = new byte[76];
    data[0] = ((byte)rmsVersion);
    writeBytes(data, 1, GameController.userName.getBytes("UTF-8"));
    writeBytes(data, 18, GameController.password.getBytes("UTF-8"));
    writeBytes(data, 35, GameController.selectedServerName.getBytes("UTF-8"));
    writeBytes(data, 40, GameController.selectedRoleId.getBytes("UTF-8"));
    writeInt(data, 55, GameMenus.settingsWord);
    data[61] = rmsLanguage;
    writeBytes(data, 62, GameState3.localeCode.getBytes("UTF-8"));
    data[63] = ((byte)(GameController.rememberLogin ? 1 : 0));
    data[64] = GameController.firstReport;
    log("rms save first = " + GameController.firstReport);
    // 63 and 64 are written after the locale, so their values stand in the record.
    System.arraycopy(data, 0, rmsRootData, 0, data.length);
    saveRecord("LY_Root", data);
  }

  /**
   * Rebuilds the user record as a version byte followed by 231-byte entries. Each entry holds the
   * role name at +0, the server's field at +30, completedSteps at +85, hotkeyBars ints from +93
   * and hotkeySettings shorts from +221. A missing, old-version or misaligned record is reset to
   * the version byte alone.
   */
  public static void loadUserRms() {
    log("Initializing user\'s RMS...");
    rmsUserData = loadRecord("LY_User_" + GameController.userName);
    if((((rmsUserData == null) || rmsUserData[0] != rmsVersion) || ((rmsUserData.length - 1) % 231 != 0))) {
      rmsUserData = new byte[1];
      writeByte(rmsUserData, 0, ((byte)rmsVersion));
    }
    else {
      // Room for the old entries plus one new entry per slot; moveDir is the write cursor,
      // starting after the version byte.
      byte[] tempData = new byte[rmsUserData.length + 231 * GameController.slotCount];
      writeByte(tempData, 0, rmsUserData[0]);
      GameState3.moveDir = 1;
      String prevMapName = (String)GameController.serverData[GameController.selectedGroup][GameController.selectedServer * 7 + 0];
      int slot = 0;
      // For each current role slot, the stored entry for the same role and server is kept, and a
      // fresh one is built from the current settings if none exists.
      while(slot < GameController.slotCount) {
        String prevRoleName = (String)GameController.playerSlots[slot * 7 + 1];
        boolean found = false;
        int i = 1;
        while(i < rmsUserData.length) {
          try {
            GameState3.rawBytes = readBytes(rmsUserData, i);
            String label = new String(GameState3.rawBytes, "UTF-8");
            GameState3.rawBytes = readBytes(rmsUserData, i + 30);
            String mapName = new String(GameState3.rawBytes, "UTF-8");
            if(label.equals(prevRoleName) && mapName.equals(prevMapName)) {
              System.arraycopy(rmsUserData, i, tempData, GameState3.moveDir, 231);
              GameState3.moveDir += 231;
              found = true;
              break;
            }
          }
          catch(UnsupportedEncodingException e) {
            logError("Encode error!");
          }
          i += 231;
        }
        if(!found) {
          try {
            writeBytes(tempData, GameState3.moveDir + 0, prevRoleName.getBytes("UTF-8"));
            writeBytes(tempData, GameState3.moveDir + 30, prevMapName.getBytes("UTF-8"));
            writeLong(tempData, GameState3.moveDir + 85, MapScreen.completedSteps);
            int mapFlags = MapScreen.hotkeySettings[0];
            // hotkeySettings[0] is written as 0 in a new entry and restored afterwards.
            MapScreen.hotkeySettings[0] = 0;
            int k = 0;
            while(k < MapScreen.hotkeyBars.length) {
              int j = 0;
              while(j < MapScreen.hotkeyBars[k].length) {
                // Rows are laid end to end, each row's length * 4 bytes long, which assumes equal
                // row lengths. All bars must fit in the 128 bytes before +221, and hotkeySettings
                // in the 10 bytes after it (five shorts).
                writeInt(tempData, GameState3.moveDir + 93 + MapScreen.hotkeyBars[k].length * 4 * k + 4 * j, MapScreen.hotkeyBars[k][j]);
                ++j;
              }
              ++k;
            }
            k = 0;
            while(k < MapScreen.hotkeySettings.length) {
              writeShort(tempData, GameState3.moveDir + 221 + 2 * k, MapScreen.hotkeySettings[k]);
              ++k;
            }
            MapScreen.hotkeySettings[0] = mapFlags;
            GameState3.moveDir += 231;
          }
          catch(UnsupportedEncodingException ex) {
            logError("Encode error!");
          }
        }
        ++slot;
      }
      // Entries for other servers are kept, while entries for this server whose role has no slot
      // are dropped.
      int offset = 1;
      while(offset < rmsUserData.length) {
        try {
          GameState3.rawBytes = readBytes(rmsUserData, offset + 30);
          String mapNameTmp = new String(GameState3.rawBytes, "UTF-8");
          if(!mapNameTmp.equals(prevMapName)) {
            System.arraycopy(rmsUserData, offset, tempData, GameState3.moveDir, 231);
            GameState3.moveDir += 231;
          }
        }
        catch(UnsupportedEncodingException ex) {
          logError("Encode error!");
        }
        offset += 231;
      }
      // The record is trimmed to the bytes actually written.
      rmsUserData = new byte[GameState3.moveDir];
      System.arraycopy(tempData, 0, rmsUserData, 0, rmsUserData.length);
    }
    saveRecord("LY_User_" + GameController.userName, rmsUserData);
    updateUserList("LY_User_" + GameController.userName);
  }

  /**
   * Writes the current steps and hotkeys into every entry matching the player's name and this
   * server. If the record is missing, loadUserRms creates it first. No entry is added when none
   * matches.
   */
  public static void saveUserRms() {
    log("Saving RMSIDs...");
    rmsUserData = loadRecord("LY_User_" + GameController.userName);
    if(rmsUserData == null) {
      log("Error!Don\'t exsit this RMS!!!!");
      loadUserRms();
    }
    String prevMapName = (String)GameController.serverData[GameController.selectedGroup][GameController.selectedServer * 7 + 0];
    int i = 1;
    while(i < rmsUserData.length) {
      try {
        GameState3.rawBytes = readBytes(rmsUserData, i);
        String label = new String(GameState3.rawBytes, "UTF-8");
        GameState3.rawBytes = readBytes(rmsUserData, i + 30);
        String mapName = new String(GameState3.rawBytes, "UTF-8");
        if(label.equals(((CombatUnit)GameState3.player).name) && mapName.equals(prevMapName)) {
          writeLong(rmsUserData, i + 85, MapScreen.completedSteps);
          int k = 0;
          while(k < MapScreen.hotkeyBars.length) {
            int j = 0;
            while(j < MapScreen.hotkeyBars[k].length) {
              writeInt(rmsUserData, i + 93 + MapScreen.hotkeyBars[k].length * 4 * k + 4 * j, MapScreen.hotkeyBars[k][j]);
              ++j;
            }
            ++k;
          }
          k = 0;
          while(k < MapScreen.hotkeySettings.length) {
            writeShort(rmsUserData, i + 221 + 2 * k, MapScreen.hotkeySettings[k]);
            ++k;
          }
        }
      }
      catch(UnsupportedEncodingException ex) {
        logError("Encode error!");
      }
      i += 231;
    }
    saveRecord("LY_User_" + GameController.userName, rmsUserData);
    updateUserList("LY_User_" + GameController.userName);
  }

  /**
   * Keeps a most-recent-first list of user record names: userId goes first, the older names follow
   * without it, and names past the fifth have their records deleted.
   */
  private static void updateUserList(String userId) {
    log("Updating RMS of Users\' List...");
    MessageQueue vPlayerRMSID = new MessageQueue();
    vPlayerRMSID.addLast(userId);
    byte[] tempData = null;
    int pos = 0;
    if((tempData = loadRecord("LY_UserList")) != null) {
      while(pos < tempData.length) {
        try {
          GameState3.rawBytes = readBytes(tempData, pos);
          String tempID = new String(GameState3.rawBytes, "UTF-8");
          // Each stored name takes its byte length plus 2, the size writeBytes uses per string.
          pos += GameState3.rawBytes.length + 2;
          if(!userId.equals(tempID)) {
            vPlayerRMSID.addLast(tempID);
          }
        }
        catch(UnsupportedEncodingException ex) {
          logError("Encode error!");
        }
      }
    }
    // Sized for the UTF-8 it is written in: at most three bytes a char
    byte[] newListData = new byte[pos + userId.length() * 3 + 2];
    pos = 0;
    Object node = vPlayerRMSID.head;
    int index = 0;
    // Keep the five most recent user records and delete the rest
    while(node != null) {
      String recordId = (String)((ListNode)node).value;
      try {
        if(index < 5) {
          pos = writeBytes(newListData, pos, recordId.getBytes("UTF-8"));
        }
        else {
          deleteRecord(recordId);
        }
      }
      catch(UnsupportedEncodingException ex) {
        logError("Encode error!");
      }
      node = ((ListNode)node).next;
      ++index;
    }
    // rmsUserData now holds the list bytes rather than the user record.
    rmsUserData = new byte[pos];
    System.arraycopy(newListData, 0, rmsUserData, 0, pos);
    saveRecord("LY_UserList", rmsUserData);
  }

  /**
   * Any exception during loading is logged and not passed on.
   */
  public static void loadRms(int recordType) throws UnsupportedEncodingException {
    log("Loading RMS...");
    try {
      switch(recordType) {
        case 0: {
          loadRootRms();
          break;
        }
        case 1: {
          loadUserRecord();
          break;
        }
      }
    }
    catch(Exception e) {
      GameState3.logException("ERROR: Loading RMS!!!!!!!!!!!!!!", e);
    }
  }

  /**
   * A missing record or one not 76 bytes long marks the first launch and writes defaults. An old
   * version number is updated and saved, and the fields are then read from the same bytes.
   */
  public static void loadRootRms() throws UnsupportedEncodingException {
    byte[] data = null;
    if((data = loadRecord("LY_Root")) == null || data.length != 76) {
      GameState3.firstLaunch = true;
      initRms(0);
    }
    else {
      GameState3.firstLaunch = false;
      if(data[0] != rmsVersion) {
        resetRootRecord(data);
      }
      rmsRootData = new byte[76];
      System.arraycopy(data, 0, rmsRootData, 0, data.length);
      GameController.userName = new String(readBytes(data, 1), "UTF-8");
      GameController.password = new String(readBytes(data, 18), "UTF-8");
      GameController.selectedServerName = new String(readBytes(data, 35), "UTF-8");
      GameController.selectedRoleId = new String(readBytes(data, 40), "UTF-8");
      rmsLanguage = data[61];
      GameMenus.settingsWord = readInt(data, 55);
      GameController.rememberLogin = data[63] == 1;
      GameController.firstReport = data[64];
      log("rms load first = " + GameController.firstReport);
      // The sound level comes from the settings bits under mask 192.
      setSoundLevel(MapScreen.getMaskedBits(GameMenus.settingsWord, 6, 192));
    }
  }

  private static void resetRootRecord(byte[] snapshot) {
    snapshot[0] = ((byte)rmsVersion);
    saveRecord("LY_Root", snapshot);
  }

  /**
   * Loads steps and hotkeys for the player's role on this server. A missing or misaligned record
   * is rebuilt first, and nothing is loaded while there is no player.
   */
  private static void loadUserRecord() throws UnsupportedEncodingException {
    rmsUserData = loadRecord("LY_User_" + GameController.userName);
    if((rmsUserData == null) || (rmsUserData.length - 1) % 231 != 0) {
      loadUserRms();
      return;
    }
    if(GameState3.player == null) {
      return;
    }
    if(rmsUserData[0] != rmsVersion) {
      // The new version is set only in memory; it is saved on the next write.
      stampUserVersion(rmsUserData);
    }
    String mapName = (String)GameController.serverData[GameController.selectedGroup][GameController.selectedServer * 7 + 0];
    int i = 1;
    while(i < rmsUserData.length) {
      try {
        GameState3.rawBytes = readBytes(rmsUserData, i);
        String roleName = new String(GameState3.rawBytes, "UTF-8");
        GameState3.rawBytes = readBytes(rmsUserData, i + 30);
        String mapTmp = new String(GameState3.rawBytes, "UTF-8");
        if(roleName.equals(((CombatUnit)GameState3.player).name) && mapTmp.equals(mapName)) {
          MapScreen.completedSteps = readLong(rmsUserData, i + 85);
          int k = 0;
          while(k < MapScreen.hotkeyBars.length) {
            int j = 0;
            while(j < MapScreen.hotkeyBars[k].length) {
              MapScreen.hotkeyBars[k][j] = readInt(rmsUserData, i + 93 + MapScreen.hotkeyBars[k].length * 4 * k + 4 * j);
              ++j;
            }
            ++k;
          }
          k = 0;
          while(k < MapScreen.hotkeySettings.length) {
            MapScreen.hotkeySettings[k] = readShort(rmsUserData, i + 221 + 2 * k);
            ++k;
          }
          return;
        }
      }
      catch(UnsupportedEncodingException ex) {
        logError("Encode error!");
      }
      i += 231;
    }
    log("Can\'t find this role in RMS!!!!");
    // With no matching entry the record is rebuilt, and the current steps and hotkeys stay as they
    // are.
    loadUserRms();
  }

  private static void stampUserVersion(byte[] data) {
    data[0] = ((byte)rmsVersion);
  }

  public static void playSoundIfEnabled(int channel, int soundId, boolean loop) {
    // Sound plays only while bit 5 of settingsWord is 0; loop passes 0 and no loop passes 1.
    if(MapScreen.getBit(GameMenus.settingsWord, 5) == 0) {
      Button.playSound(channel, soundId, loop ? 0 : 1, 100, 0);
    }
  }

  /**
   * Levels 0, 1 and 2 set the volume to 85, 66 and 33; other levels leave it unchanged, and errors
   * are only logged.
   */
  public static void setSoundLevel(int level) {
    log("Setting sound level!");
    try {
      switch(level) {
        case 0: {
          Button.setVolume(85);
          return;
        }
        case 1: {
          Button.setVolume(66);
          return;
        }
        case 2: {
          break;
        }
        default: {
          return;
        }
      }
      Button.setVolume(33);
    }
    catch(Exception ex) {
      logError("Set sound level error!");
    }
  }

  public static void playSound(int index) {
    // Uses the same bit 5 mute check as playSoundIfEnabled.
    if(MapScreen.getBit(GameMenus.settingsWord, 5) == 0) {
      Button.playEffect(index);
    }
  }
}
