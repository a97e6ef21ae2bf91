/*
 * Debug overlay controlled from the keypad and drawn over the game. tick feeds each polled key
 * into four key-sequence matchers: the master sequence toggles enabled, and while enabled the
 * others toggle the text panel, open or close the flag menu, and zero the message counters;
 * updateMenu then handles menu navigation. render draws either the menu or a two-column text panel
 * built from timing slots, FPS, queue contents, message counters, memory and build info, then
 * clears slot totals. Game code brackets work with startSlot and endSlot, so each slot gathers
 * time and call counts between renders. All state is static and shared.
 */
import javax.microedition.lcdui.Graphics;

// 调试覆盖层，显示FPS、内存等调试信息
public final class DebugOverlay
{
    // 激活序列
    public static final int[] seqMaster = new int[]
    {
        15, 15, 12, 7
    };
    /**
     * Completing 17 then 6 while enabled opens or closes the menu and moves the cursor to the
     * first item.
     */
    public static final int[] seqMenu = new int[]
    {
        17, 6
    };
    /**
     * Completing 16 then 6 while enabled shows or hides the text panel.
     */
    public static final int[] seqText = new int[]
    {
        16, 6
    };
    /**
     * Completing 16 then 7 while enabled zeros the four message counters.
     */
    public static final int[] seqReset = new int[]
    {
        16, 7
    };
    /**
     * Gates rendering, menu input, slot timing and every append step; only the master-sequence
     * matching in updateSequences runs while it is false.
     */
    public static boolean enabled = false;
    public static boolean menuOpen = false;
    /**
     * Menu labels whose positions match the isFlag and setFlag cases 0 to 6; the eighth label has
     * no case, so it always reads off and toggling it changes nothing.
     */
    private static final String[] itemNames = new String[]
    {
        "\u5185\u5b58", "\u8017\u65f6", "\u6d88\u606f", "\u6d41\u91cf", "\u5e27\u6570", "\u7269\u7406\u5c42", "\u78b0\u649e\u6846", "\u58f0\u97f3\u6d4b\u8bd5(0\u952e)"
    };
    /**
     * Set by render before drawMenu or drawWrapped uses it, so those two draw only during render.
     */
    private static Graphics graphics;
    public static boolean showText = false;
    private static String debugText;
    /**
     * Progress into each sequence: the number of its keys matched so far.
     */
    private static int seqMasterIndex = 0;
    private static int seqTextIndex = 0;
    private static int seqMenuIndex = 0;
    public static boolean showMemory = false;
    public static boolean showTiming = false;
    public static boolean showListSizes = false;
    public static boolean showMsgCounts = false;
    public static boolean showFps = false;
    public static boolean showPhysics = false;
    public static boolean showHitBoxes = false;
    public static boolean showSoundTest = false;
    /**
     * Menu cursor, kept within itemNames by wrapping at both ends.
     */
    private static int selectedItem = 0;
    private static int seqResetIndex = 0;

    private static int MAX_SLOTS = 40; // 计时槽总数
    private static long[][] slotStart = new long[MAX_SLOTS][2]; // 各槽计时起始[0]和耗时[1]
    private static String[] slotLabel = new String[MAX_SLOTS];
    /**
     * Number of endSlot calls per slot and their summed milliseconds since the last render;
     * resetSlots zeros both.
     */
    private static int[] slotCount = new int[MAX_SLOTS];
    private static long[] slotTotal = new long[MAX_SLOTS];
    /**
     * Starts at 0, so the first tpsTime shown is the full current clock value in milliseconds.
     */
    private static long lastTpsTime;
    // 帧间隔从类加载时起算，首个间隔不会是纪元毫秒数
    private static long lastFrameTime = System.currentTimeMillis(), frameTimeSum = 0;
    /**
     * Read only by appendQueues, which prints every element through toString.
     */
    private static MessageQueue serverMsgQueue = new MessageQueue();
    private static MessageQueue gameMsgQueue = new MessageQueue();
    private static MessageQueue serverPortQueue = new MessageQueue();
    private static MessageQueue gamePortQueue = new MessageQueue();
    /**
     * Shown by appendSmCounts and zeroed by the reset sequence.
     */
    private static int gmSize = 0, smSize = 0, smTotal = 0, gmTotal = 0;
    private static String buildInfo = "";

    public static void tick()
    {
        // Sequence matching runs before the enabled check so the master sequence can switch the
        // overlay on.
        updateSequences();
        if (!enabled)
        {
            return;
        }
        updateMenu();
    }

    /**
     * At most one of the menu and the text panel is drawn per call; the text panel needs showText
     * as well as enabled.
     */
    public static void render(Graphics g)
    {
        if (!enabled)
        {
            return;
        }
        graphics = g;
        if (menuOpen)
        {
            drawMenu();
        } else if (showText)
        {
            // The append order fixes the display order; each appender returns the text unchanged
            // when its flag is off, so an otherwise empty panel still gets the build-info line and
            // its trailing newline.
            debugText = "";
            debugText = appendTiming(debugText);
            debugText = appendFps(debugText);
            debugText = appendQueues(debugText);
            debugText = appendSmCounts(debugText);
            debugText = appendMemory(debugText);
            debugText = debugText + getBuildInfo() + '\n';
            drawWrapped(debugText);
        }
        // Runs whether or not anything was drawn, so slot totals always cover one render interval
        // and are dropped while the menu is open.
        resetSlots();
    }

    /**
     * Maps a menu index to its flag; any index outside 0 to 6 reads false.
     */
    private static boolean isFlag(int menuItem)
    {
        switch (menuItem)
        {
            case 0:
                return showMemory;
            case 1:
                return showTiming;
            case 2:
                return showListSizes;
            case 3:
                return showMsgCounts;
            case 4:
                return showFps;
            case 5:
                return showPhysics;
            case 6:
                return showHitBoxes;
            default:
                return false;
        }
    }

    /**
     * Indexes outside 0 to 6 are ignored.
     */
    private static void setFlag(int menuItem, boolean value)
    {
        switch (menuItem)
        {
            case 0:
                showMemory = value;
                break;
            case 1:
                showTiming = value;
                break;
            case 2:
                showListSizes = value;
                break;
            case 3:
                showMsgCounts = value;
                break;
            case 4:
                showFps = value;
                break;
            case 5:
                showPhysics = value;
                break;
            case 6:
                showHitBoxes = value;
                break;
        }
    }

    /**
     * Consumes one polled key per call; -1 means no key and leaves every matcher where it is. Any
     * other key that is not the expected next one resets that matcher to 0, and the key is not
     * retried as a first key: for the master sequence, 15, 15, 15, 12, 7 reaches index 2, then the
     * third 15 resets it and 12 and 7 no longer match, so the overlay stays off.
     */
    private static void updateSequences()
    {
        int key;
        if ((key = BaseCanvas.pollKey()) == seqMaster[seqMasterIndex])
        {
            if (++seqMasterIndex == seqMaster.length)
            {
                enabled = !enabled;
                seqMasterIndex = 0;
            }
        } else if (key != -1)
        {
            seqMasterIndex = 0;
        }
        // The other three sequences are matched only while enabled; the key that completes the
        // master sequence is then also tested against them.
        if (!enabled)
        {
            return;
        }
        if (key == seqText[seqTextIndex])
        {
            if (++seqTextIndex == seqText.length)
            {
                showText = !showText;
                seqTextIndex = 0;
            }
        } else if (key != -1)
        {
            seqTextIndex = 0;
        }
        if (key == seqMenu[seqMenuIndex])
        {
            if (++seqMenuIndex == seqMenu.length)
            {
                menuOpen = !menuOpen;
                selectedItem = 0;
                seqMenuIndex = 0;
            }
        } else if (key != -1)
        {
            seqMenuIndex = 0;
        }
        if (key == seqReset[seqResetIndex])
        {
            if (++seqResetIndex == seqMenu.length)
            {
                resetCounters();
                seqResetIndex = 0;
            }
        } else if (key != -1)
        {
            seqResetIndex = 0;
        }
    }

    /**
     * Clears a 240 by 320 area to black and draws one row per item, 15 pixels apart at x 50, with
     * the selected row in red and each row showing its on or off state.
     */
    private static void drawMenu()
    {
        if (!enabled)
        {
            return;
        }
        graphics.setClip(0, 0, 240, 320);
        graphics.setColor(0);
        graphics.fillRect(0, 0, 240, 320);
        for (int i = 0; i < itemNames.length; i++)
        {
            graphics.setColor(i == selectedItem ? 0xFF0000 : 0xFFFFFF);
            graphics.drawString(
                i + " " + itemNames[i] + ":" + (isFlag(i) ? "开" : "关"),
                50, i * 15, 0);
        }
    }

    private static void updateMenu()
    {
        if (!enabled)
        {
            return;
        }
        int key = BaseCanvas.pollKey();
        if (menuOpen)
        {
            // Keys 5, 18 and 11 flip the selected flag, 19 closes the menu, and the two key groups
            // below move the cursor up or down with wraparound, e.g. up from item 0 lands on item
            // 7.
            if (key == 5 || key == 18 || key == 11)
            {
                setFlag(selectedItem, !isFlag(selectedItem));
            } else if (key == 19)
            {
                menuOpen = !menuOpen;
            } else if (key == 1 || key == 8 || key == 3 || key == 10)
            {
                selectedItem--;
                if (selectedItem < 0)
                {
                    selectedItem = itemNames.length - 1;
                }
            } else if (key == 2 || key == 14 || key == 4 || key == 12)
            {
                selectedItem++;
                if (selectedItem >= itemNames.length)
                {
                    selectedItem = 0;
                }
            }
            // clearKeys runs on every tick the menu is open, whether or not a key matched.
            BaseCanvas.clearKeys();
        }
    }

    // 按两列排版绘制文本，'|'分隔单元格，'\n'换行
    private static void drawWrapped(String text)
    {
        // cell counts two-column slots: even cells draw at x 0, odd cells at x 120, and the row is
        // cell / 2 times 15 pixels.
        int cell = 0;
        int pipe, newline;
        graphics.setClip(0, 0, 240, 320);
        graphics.setColor(0xFF00);
        // The text must end with a newline: leftover text with none is consumed by neither branch
        // and the loop never ends; render always appends one.
        while (text.length() != 0)
        {
            pipe = text.indexOf('|');
            newline = text.indexOf('\n');
            // A pipe before the next newline closes one cell; a pipe with no newline after it
            // fails this test, since newline is then -1.
            if (pipe != -1 && pipe < newline)
            {
                graphics.drawSubstring(text, 0, pipe,
                    cell % 2 == 1 ? 120 : 0, cell / 2 * 15, 0);
                text = text.substring(pipe + 1, text.length());
                cell++;
                continue;
            }
            if (newline != -1)
            {
                // 对齐到下一行的首个单元格
                cell = cell + 1 >> 1 << 1;
                graphics.drawSubstring(text, 0, newline,
                    cell % 2 == 1 ? 120 : 0, cell / 2 * 15, 0);
                text = text.substring(newline + 1, text.length());
                cell += 2;
            }
        }
    }

    /**
     * Zeros totals and counts but keeps labels and start times, so a labelled slot is still listed
     * with zero values after an idle interval.
     */
    private static void resetSlots()
    {
        if (!enabled)
        {
            return;
        }
        for (int i = 0; i < MAX_SLOTS; i++)
        {
            slotTotal[i] = 0;
            slotCount[i] = 0;
        }
    }

    /**
     * index must be below MAX_SLOTS (40). The label is cut to six characters plus a colon, e.g.
     * READ becomes READ: and RENDERING becomes RENDER:.
     */
    public static void startSlot(int index, String name)
    {
        if (!enabled)
        {
            return;
        }
        slotStart[index][0] = System.currentTimeMillis();
        slotLabel[index] =
            (name.length() > 6 ? name.substring(0, 6) : name) + ":";
    }

    /**
     * Must follow startSlot with the same index; the elapsed milliseconds go into
     * slotStart[index][1] and are added to the running total.
     */
    public static void endSlot(int index)
    {
        if (!enabled)
        {
            return;
        }
        slotStart[index][1] = System.currentTimeMillis() - slotStart[index][0];
        slotCount[index]++;
        slotTotal[index] += slotStart[index][1];
    }

    private static String appendTiming(String text)
    {
        if (enabled && showTiming)
        {
            // Only slots 0 to 18 that have ever been labelled are listed, each as index_label
            // total_count.
            for (int i = 0; i < 19; i++)
            {
                if (slotLabel[i] != null)
                {
                    text = text + i + "_" + slotLabel[i] + slotTotal[i] + "_" +
                           slotCount[i] + '|';
                }
            }
            // lastTpsTime briefly holds an interval: with the previous call at 1000 ms and now
            // 1050, tpsTime shows 50, then the field is set back to a timestamp.
            lastTpsTime = System.currentTimeMillis() - lastTpsTime;
            text = text + "tpsTime:" + lastTpsTime + '|';
            text = text + "count:" + 100 + "/" + BaseCanvas.frameCounter + '|';
            lastTpsTime = System.currentTimeMillis();
        }
        return text;
    }

    private static String appendFps(String text)
    {
        if (enabled && showFps)
        {
            // Same swap as tpsTime: before this line lastFrameTime is the previous timestamp,
            // after it the gap since then, e.g. 40 ms gives a curFPS of 25, printed after
            // Thread.activeCount and a dash.
            lastFrameTime = System.currentTimeMillis() - lastFrameTime;
            frameTimeSum += lastFrameTime;
            // A frame counter of 0 restarts both the gap and the sum.
            if (BaseCanvas.frameCounter == 0)
            {
                frameTimeSum = lastFrameTime = 0;
            }
            // A gap under 1 ms would divide by zero, so curFPS is left out.
            if (lastFrameTime != 0L)
            {
                text = text + " curFPS:" + Thread.activeCount() + "-" +
                    1000L / lastFrameTime + '|';
            }
            if (frameTimeSum != 0L && BaseCanvas.frameCounter != 0)
            {
                // Average FPS is 1000 over the mean gap: a sum of 400 ms over 10 frames gives 1000
                // / 40 = 25.
                text = text + "aveFPS:" + 1000L / (frameTimeSum / BaseCanvas.frameCounter) + '|';
            }
            lastFrameTime = System.currentTimeMillis();
        }
        return text;
    }

    private static String appendMemory(String text)
    {
        if (enabled && showMemory)
        {
            // Lists average milliseconds per call for slots 0 to 19 with a nonzero count, which
            // also keeps the division off zero; no separator sits between index and label, e.g.
            // 7READ:12.
            for (int i = 0; i < 20; i++)
            {
                if (slotLabel[i] != null && slotCount[i] != 0)
                {
                    text = text + i + slotLabel[i] + slotTotal[i] / slotCount[i] +
                           '|';
                }
            }
            // Runtime total and free heap, in bytes.
            text = text + "totalM:" + Runtime.getRuntime().totalMemory() + '|';
            text = text + "freeM:" + Runtime.getRuntime().freeMemory() + '|';
        }
        return text;
    }

    private static String appendQueues(String text)
    {
        if (enabled && showListSizes)
        {
            // Four sizes, all labelled SListSize, each printed only when its queue object exists.
            if (BaseCanvas.connection != null)
            {
                if (BaseCanvas.connection.sendQueue != null)
                {
                    text = text + "SListSize:" + BaseCanvas.connection.sendQueue.size + '|';
                }
                if (Buffers.connection != null && Buffers.connection.highQueue != null)
                {
                    text = text + "SListSize:" + Buffers.connection.highQueue.size + '|';
                }
                if (Buffers.connection != null && Buffers.connection.normalQueue != null)
                {
                    text = text + "SListSize:" + Buffers.connection.normalQueue.size + '|';
                }
                if (Buffers.connection != null && Buffers.connection.lowQueue != null)
                {
                    text = text + "SListSize:" + Buffers.connection.lowQueue.size + '|';
                }
            }
            if (serverMsgQueue != null)
            {
                // get walks from the head on each call, so listing a queue costs time quadratic in
                // its size.
                for (int i = 0; i < serverMsgQueue.size; i++)
                {
                    text = text + "SListMsg" + i + ":" +
                           serverMsgQueue.get(i).toString() + '|';
                }
            }
            if (serverMsgQueue != null)
            {
                for (int i = 0; i < gameMsgQueue.size; i++)
                {
                    text = text + "GListMsg" + i + ":" +
                           gameMsgQueue.get(i).toString() + '|';
                }
            }
            if (serverPortQueue != null)
            {
                for (int i = 0; i < serverPortQueue.size; i++)
                {
                    text = text + "SPortMsg" + i + ":" +
                           serverPortQueue.get(i).toString() + '|';
                }
            }
            if (serverMsgQueue != null)
            {
                for (int i = 0; i < gamePortQueue.size; i++)
                {
                    text = text + "GPortMsg" + i + ":" +
                           gamePortQueue.get(i).toString() + '|';
                }
            }
        }
        return text;
    }

    private static void resetCounters()
    {
        gmTotal = smTotal = smSize = gmSize = 0;
    }

    private static String appendSmCounts(String text)
    {
        if (enabled && showMsgCounts)
        {
            text = text + "SMTotal:" + smTotal + '|';
            text = text + "SMTSize:" + smSize + '|';
            text = text + "GMTotal:" + gmTotal + '|';
            text = text + "GMTSize:" + gmSize + '|';
        }
        return text;
    }

    public static void startup()
    {
    }

    public static void shutdown()
    {
    }

    private static String getBuildInfo()
    {
        return buildInfo;
    }
}
