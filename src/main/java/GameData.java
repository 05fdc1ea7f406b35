/*
 * Runs the game's main canvas. A fixed-rate loop in runLoop latches the key and pointer input
 * buffered by the event callbacks, ticks the current Screen, and repaints it under animated cover
 * and reveal transitions whenever changeScene or restartScene asks for a swap. While resources
 * load, a background thread animates a loading bar toward GameUtils.loadingProgress. Settings and progress live
 * in three static stores, which saveData and loadSaveData write and read as one fixed-order record
 * through GameUtils. The rest builds and drives a sliding menu (loadMenu, then pollInput and render
 * each frame) with a decorated back buffer, text pages and submenus found through submenuIds.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class GameData extends Canvas implements Screen, Runnable {

    /**
     * Saved stores. Their lengths (27 ints, 19 bytes, 13 strings) are repeated as literal loop
     * bounds in resetSaveData, loadSaveData and saveData, so all four must change together.
     */
    private static int[] intStore = new int[27];
    public static short[] shortStore = new short[0];
    private static byte[] byteStore = new byte[19];
    public static String[] stringStore = new String[13];
    /**
     * Written by the event-thread callbacks and copied into the public fields once per frame by
     * latchInput; heldKeysBuffer keeps bits until release, while the other two only collect events
     * since the last frame.
     */
    private static int heldKeysBuffer = 0;
    private static int pressedKeysBuffer = 0;
    private static int releasedKeysBuffer = 0;
    private static boolean pointerDragging = false;
    private static int lastPointerX;
    private static int lastPointerY;
    /**
     * Bits of keys and pointer currently held, as of the last latch; isHeld tests it.
     */
    public static int heldKeys = 0;
    public static int pressedKeys = 0;
    public static int releasedKeys = 0;
    public static GameData instance;
    /**
     * Current screen; null only before the first swap in updateSceneChange, which is why
     * changeScene skips the cover transition on the very first call.
     */
    private static Screen scene = null;
    private static boolean firstRun = true;
    public static boolean drawScene = true;
    /**
     * Frame counts per transition effect, indexed by transitionType 0 to 6.
     */
    private static final byte[] transitionDurations = {8, 10, 10, 8, 8, 16, 16};
    /**
     * Set by changeScene; the swap itself happens in updateSceneChange once no transition is
     * running, so a cover animation always finishes before the old scene is dropped.
     */
    private static boolean transitionReady = false;
    /**
     * Set by restartScene; like transitionReady, it is acted on only after the cover transition
     * ends, but it keeps the same scene object.
     */
    private static boolean asyncPending = false;
    private static int nextSceneId = 0;
    private static int sceneArgument = 0;
    private static boolean randomTransition = false;
    private static boolean transitioning = false;
    /**
     * -1 draws nothing and ends at once through paint's default case, -2 is handled by
     * setTransitionType, and 0 to 6 select an effect in paint.
     */
    private static int transitionType = 5;
    private static int transitionDirection;
    private static int transitionDuration = 16;
    /**
     * Frames added to transitionFrame per paint; setTransitionSpeed keeps it at least 1 so a
     * transition always ends.
     */
    private static int transitionStep = 1;
    /**
     * Opaque black in ARGB.
     */
    private static int transitionColor = -16777216;
    private static int transitionFrame;
    private static boolean loading = false;
    /**
     * Percentage shown by the loading bar; run eases it toward GameUtils.loadingProgress, and paint ends
     * loading when it reaches 100.
     */
    private static int loadProgress = 0;
    private static int logoX;
    private static int logoY;
    private static int menuX;
    private static int menuY;
    // item id that opens each menu level
    private static byte[] submenuIds = {-1, 0, 6, -2};
    /**
     * Item ids per menu level, indexed like submenuIds; entries left null are levels that are
     * never built, and lookups skip them.
     */
    public static byte[][] menuItems;
    private static byte menuMode;
    private static ImageBank menuSprites;
    private static ImageBank highlightSprite;
    private static Image frameImage;
    private static ImageBank highscoreSprites;
    private static ImageBank accountSprites;
    private static ImageBank menuExtraSprites;
    private static ImageBank decorSprites;
    private static String[] menuTexts;
    private static byte[] backgroundData;
    private static Image backgroundOverlay;
    private static Image backBuffer;
    private static TextBox textBox = null;
    private static byte currentMenu;
    private static byte currentItem;
    private static byte targetMenu;
    private static byte targetItem;
    public static byte menuState = 0;
    public static byte nextMenuState = 0;
    private static boolean settingsChanged = false;
    public static boolean redrawBackground = false;
    public static boolean resetBackBuffer = false;
    public static boolean pendingNotice = false;
    /**
     * Current spacing between menu items in pixels, animated from 0 to 36 when a menu slides in
     * and back to 0 when it slides out.
     */
    private static int menuSlide;
    /**
     * Vertical position of the highlight bar; scrollHighlight moves it toward highlightTargetY
     * each frame.
     */
    private static int highlightY;
    private static int highlightTargetY;
    /**
     * Frame indices into decorSprites, matching the order loadMenu adds images: edge through
     * footer are its first seven, and decorBase marks where the four random decoration frames
     * start.
     */
    public static int edgeSprite = 0;
    public static int cornerSprite = 1;
    public static int headerSprite = 2;
    public static int infoTitleSprite = 3;
    public static int helpTitleSprite = 4;
    public static int footerSprite = 6;
    public static int decorBase = 7;

    /**
     * Fills every slot with its default: zero ints and bytes, empty strings, then the few seeded
     * values below. Callers save afterwards, as loadOrCreateSave does.
     */
    private static void resetSaveData() {
        int i;
        for (i = 0; i < 27; i++) {
            intStore[i] = 0;
        }
        for (i = 0; i < 19; i++) {
            byteStore[i] = 0;
        }
        for (i = 0; i < 13; i++) {
            stringStore[i] = "";
        }
        setByteStore(0, 2);
        setByteStore(1, 1);
        setIntStore(16, 200000);
        setIntStore(17, 180000);
        setIntStore(18, 140000);
        setIntStore(19, 120000);
        setIntStore(20, 100000);
        setStringStore(0, "SO");
        setStringStore(1, "TO");
        setStringStore(2, "DO");
        setStringStore(3, "GO");
        setStringStore(4, "XO");
        setStringStore(11, "0");
        setStringStore(12, "13000000000");
        setByteStore(3, 0);
    }

    /**
     * Reads the fields in exactly the order saveData writes them. A record that is too short
     * throws IOException and returns false, possibly after some slots were already overwritten;
     * loadOrCreateSave then resets every slot, so no partly loaded state survives. A null record
     * from GameUtils (nothing saved yet) also returns false.
     */
    private static boolean loadSaveData() {
        byte[] loadSlot = GameUtils.loadRecord();
        if (loadSlot == null) {
            return false;
        }
        int i;
        try {
            DataInputStream dataInput = new DataInputStream(new ByteArrayInputStream(loadSlot));
            for (i = 0; i < 27; i++) {
                intStore[i] = dataInput.readInt();
            }
            for (i = 0; i < 19; i++) {
                byteStore[i] = dataInput.readByte();
            }
            for (i = 0; i < 13; i++) {
                stringStore[i] = dataInput.readUTF();
            }
            dataInput.close();
            return true;
        } catch (IOException ignored) {
            return false;
        }
    }

    /**
     * Serializes all three stores into one byte array: 27 ints, then 19 bytes, then 13 UTF
     * strings, and hands it to GameUtils.saveRecord. A write failure is swallowed, so the previous
     * save stays as it was. Any string slot must be non-null here, because writeUTF cannot encode
     * null.
     */
    public static void saveData() {
        ByteArrayOutputStream byteArrayOutput = new ByteArrayOutputStream();
        DataOutputStream dataOutput = new DataOutputStream(byteArrayOutput);
        try {
            int i;
            for (i = 0; i < 27; i++) {
                dataOutput.writeInt(intStore[i]);
            }
            for (i = 0; i < 19; i++) {
                dataOutput.writeByte(byteStore[i]);
            }
            for (i = 0; i < 13; i++) {
                dataOutput.writeUTF(stringStore[i]);
            }
            dataOutput.close();
            byte[] saveData = byteArrayOutput.toByteArray();
            byteArrayOutput.close();
            GameUtils.saveRecord(saveData);
        } catch (IOException ignored) {
        }
    }

    /**
     * On first launch, or when the stored record cannot be read, writes a fresh default record so
     * later loads succeed.
     */
    private static void loadOrCreateSave() {
        if (!loadSaveData()) {
            resetSaveData();
            saveData();
        }
    }

    private static void persist() {
        saveData();
    }

    public static int getIntStore(int index) {
        return intStore[index];
    }

    public static void setIntStore(int index, int value) {
        intStore[index] = value;
    }

    public static byte getByteStore(int index) {
        return byteStore[index];
    }

    /**
     * Stores only the low eight bits, so values outside -128 to 127 wrap; for example 200 is read
     * back as -56.
     */
    public static void setByteStore(int index, int value) {
        byteStore[index] = (byte) value;
    }

    public static String getStringStore(int index) {
        return stringStore[index];
    }

    public static void setStringStore(int index, String value) {
        stringStore[index] = value;
    }

    // maps device key codes to key flag bits
    private static final int mapKeyCode(int keyCode) {
        switch (keyCode) {
            case -50:
                return 4194304;
            case -23:
            case 23:
                return 8388608;
            case -22:
            case -7:
            case 22:
                return 131072;
            case -21:
            case -6:
            case 21:
                return 65536;
            case -20:
            case -5:
            case 20:
                return 262144;
            case -12:
                return 16777216;
            case -11:
                return 1048576;
            case -10:
            case 10:
                return 524288;
            case -9:
                return 33554432;
            case -8:
                return 69206016;
            case -4:
            case 5:
                return 32768;
            case -3:
            case 2:
                return 16384;
            case -2:
            case 6:
                return 8192;
            case -1:
            case 1:
                return 4096;
            case 35:
                return 1024;
            case 42:
                return 2048;
            case 48:
                return 1;
            case 49:
                return 2;
            case 50:
                return 4;
            case 51:
                return 8;
            case 52:
                return 16;
            case 53:
                return 32;
            case 54:
                return 64;
            case 55:
                return 128;
            case 56:
                return 256;
            case 57:
                return 512;
            default:
                return Integer.MIN_VALUE;
        }
    }

    /**
     * Runs on the event thread; only ORs bits into the buffers, leaving the game thread to copy
     * them at the start of its next frame.
     */
    public final synchronized void keyPressed(int keyCode) {
        int mapped = mapKeyCode(keyCode);
        pressedKeysBuffer |= mapped;
        heldKeysBuffer |= mapped;
    }

    /**
     * Clears the bit from the held set but records it as released, so a press and release between
     * two frames still produce both a one-frame pressed bit and a released bit.
     */
    public final synchronized void keyReleased(int keyCode) {
        int mapped = mapKeyCode(keyCode);
        releasedKeysBuffer |= mapped;
        heldKeysBuffer &= ~mapped;
    }

    /**
     * The pointer is folded into the key bit mask as bit 134217728, so menus can treat a tap like
     * a key.
     */
    public final synchronized void pointerPressed(int pointerX, int pointerY) {
        pressedKeysBuffer |= 134217728;
        heldKeysBuffer |= 134217728;
        pointerDragging = false;
        lastPointerX = pointerX;
        lastPointerY = pointerY;
    }

    public final synchronized void pointerReleased(int pointerX, int pointerY) {
        releasedKeysBuffer |= 134217728;
        // -134217729 is the bitwise complement of the pointer bit, so this clears only that bit
        // from the held set.
        heldKeysBuffer &= -134217729;
        pointerDragging = false;
        lastPointerX = pointerX;
        lastPointerY = pointerY;
    }

    public final void pointerDragged(int pointerX, int pointerY) {
        pointerDragging = true;
        lastPointerX = pointerX;
        lastPointerY = pointerY;
    }

    /**
     * Publishes one frame's input: pressed and released events collected since the last latch,
     * plus the current held set. The two event buffers are then emptied, so isPressed is true
     * for exactly one frame per press.
     */
    private final synchronized void latchInput() {
        pressedKeys = pressedKeysBuffer;
        heldKeys = heldKeysBuffer;
        releasedKeys = releasedKeysBuffer;
        pressedKeysBuffer = 0;
        releasedKeysBuffer = 0;
    }

    /**
     * Drops all buffered and published input, used during transitions, loading and after the app
     * is shown again, so keys pressed or held then never leak into the scene.
     */
    private static final void clearInput() {
        pressedKeysBuffer = 0;
        heldKeysBuffer = 0;
        releasedKeysBuffer = 0;
        pointerDragging = false;
        pressedKeys = 0;
        heldKeys = 0;
        releasedKeys = 0;
    }

    public static final boolean isPressed(int keyFlags) {
        return (pressedKeys & keyFlags) != 0;
    }

    public static final boolean isHeld(int keyFlags) {
        return (heldKeys & keyFlags) != 0;
    }

    public static final void fillFrame(Graphics graphics, int color) {
        graphics.setColor(color);
        graphics.fillRect(GameUtils.offsetX, GameUtils.offsetY, GameUtils.screenWidth, GameUtils.screenHeight);
    }

    private static void clipFrame(Graphics graphics) {
        graphics.setClip(GameUtils.offsetX, GameUtils.offsetY, GameUtils.screenWidth, GameUtils.screenHeight);
    }

    /**
     * Constructing the canvas registers it as the shared instance and queues the splash scene;
     * nothing runs until runLoop is called.
     */
    public GameData() {
        refresh();
    }

    /**
     * Example: clamp(17, 14, 15) gives 15 and clamp(9, 14, 15) gives 14.
     */
    private static int clamp(int clampValue, int lowerBound, int upperBound) {
        return Math.min(Math.max(clampValue, lowerBound), upperBound);
    }

    /**
     * Runs once, before the first scene other than the splash. It loads or creates the save, adds
     * one to int slot 0, and forces byte slot 1 into 0 or 1 by shifting it into 14 to 15 and back:
     * 3 becomes 17, then 15, then 1; -5 becomes 9, then 14, then 0. It then saves and starts the
     * loading bar, which stays up until something raises GameUtils.loadingProgress to 100.
     */
    private static void firstRunSetup() {
        if (firstRun) {
            loadOrCreateSave();
            setIntStore(0, getIntStore(0) + 1);
            setByteStore(1, clamp(14 + getByteStore(1), 14, 15) - 14);
            saveData();
            startLoading();
            firstRun = false;
        }
    }

    /**
     * Keeps the largest width and height seen so far and uses them as both screen and play-area
     * size; the offsets are half of the gap between the two.
     */
    public final synchronized void sizeChanged(int width, int height) {
        GameUtils.deviceWidth = Math.max(GameUtils.deviceWidth, width);
        GameUtils.deviceHeight = Math.max(GameUtils.deviceHeight, height);
        GameUtils.screenWidth = GameUtils.deviceWidth;
        GameUtils.screenHeight = GameUtils.deviceHeight;
        GameUtils.offsetX = (GameUtils.deviceWidth - GameUtils.screenWidth) >> 1;
        GameUtils.offsetY = (GameUtils.deviceHeight - GameUtils.screenHeight) >> 1;
    }

    public final void setMode(int mode) {
    }

    public final void update() {
    }

    public final void refresh() {
        instance = this;
        changeScene(1);
    }

    /**
     * Main loop, one frame per pass. Scene swaps are applied first, then input is latched, or
     * cleared while transitioning or loading. The scene's own update is skipped while loading or
     * while the cover half of a transition plays, so it is frozen behind the effect. The loop
     * sleeps the rest of GameUtils.frameRate milliseconds, or only yields when the frame ran long.
     * Any exception ends the loop silently.
     */
    public final void runLoop() {
        Display.getDisplay(GameUtils.midlet).setCurrent(this);
        setFullScreenMode(true);
        sizeChanged(getWidth(), getHeight());
        try {
            while (!GameUtils.exiting) {
                long timestamp = System.currentTimeMillis();
                updateSceneChange();
                if (!transitioning && !loading) {
                    latchInput();
                } else {
                    clearInput();
                }
                if ((!transitioning || transitionDirection != 1) && !loading) {
                    scene.update();
                }
                if (drawScene || transitioning) {
                    repaint();
                    serviceRepaints();
                }
                // GameUtils.frameCount drives the menu prompt's blinking and
                // the highlight's swing.
                GameUtils.frameCount++;
                long elapsed = System.currentTimeMillis() - timestamp;
                if (elapsed < GameUtils.frameRate) {
                    Thread.sleep(GameUtils.frameRate - elapsed);
                } else {
                    Thread.yield();
                }
            }
        } catch (Exception ignored) {
        }
    }

    public static final void setTransitionType(int type) {
        // -2 picks a random transition each time
        randomTransition = type == -2;
        transitionType = type;
    }

    public static final void setTransitionSpeed(int speed) {
        transitionStep = Math.max(1, speed);
    }

    /**
     * Acts only when no transition is running, so a swap requested by changeScene waits for its
     * cover effect to finish. Scene id 1 skips firstRunSetup so the splash shows before the save
     * is touched. Any id without a case, such as 0 from menu item 7, saves and sets
     * GameUtils.exiting, which ends runLoop's while loop. After a swap or restart the frame rate is
     * reset to 66 ms and a reveal transition starts.
     */
    private static final void updateSceneChange() {
        if (!transitioning) {
            if (transitionReady) {
                releaseMenu();
                transitionReady = false;
                scene = null;
                GameUtils.frameRate = 66;
                drawScene = true;
                if (nextSceneId != 1) {
                    firstRunSetup();
                }
                switch (nextSceneId) {
                    case 1:
                        scene = new SplashScreen();
                        break;
                    case 2:
                        scene = new GameScene();
                        break;
                    case 4:
                        scene = new HighScoreScreen();
                        break;
                    case 6:
                        scene = new GameCanvas();
                        break;
                    case 10:
                        scene = new ScrollListScreen();
                        break;
                    case 11:
                        scene = new AppraiseScreen();
                        break;
                    default:
                        persist();
                        GameUtils.exiting = true;
                        transitioning = true;
                        return;
                }
                startTransition(0);
            } else if (asyncPending) {
                asyncPending = false;
                GameUtils.frameRate = 66;
                drawScene = true;
                // The same scene object is reused: it gets the argument from restartScene through
                // setMode and is restarted through refresh.
                scene.setMode(sceneArgument);
                scene.refresh();
                startTransition(0);
            }
        }
    }

    /**
     * Only records the request; the cover transition starts at once if a scene exists, and
     * updateSceneChange does the swap when it ends.
     */
    public static final void changeScene(int sceneId) {
        transitionReady = true;
        nextSceneId = sceneId;
        if (scene != null) {
            startTransition(1);
        }
    }

    public static final void restartScene(int argument) {
        asyncPending = true;
        sceneArgument = argument;
        startTransition(1);
    }

    // direction 0 reveals the scene, 1 covers it
    private static final void startTransition(int direction) {
        transitionDirection = direction;
        transitioning = true;
        transitionFrame = 0;
        if (randomTransition) {
            transitionType = GameUtils.randomInt(0, 6);
        }
        if (transitionType != -1) {
            transitionDuration = transitionDurations[transitionType];
        }
    }

    /**
     * GameUtils.loadingProgress is the load target percentage: it is zeroed here, and callers raise it
     * as they progress, as loadMenu does from 5 to 100. The bar animates on its own thread because
     * the caller keeps the game thread busy loading.
     */
    public static void startLoading() {
        GameUtils.loadingProgress = 0;
        loadProgress = 0;
        loading = true;
        new Thread(instance).start();
        instance.repaint();
        instance.serviceRepaints();
    }

    /**
     * Outer bar is four fifths of the play width and 7 px tall; the fill is 5 px tall inside a 1
     * px margin. With a width of 240, the bar is 192 px and the fill at 50% is 50 * 190 / 100 = 95
     * px.
     */
    private static void drawLoadingBar(Graphics graphics) {
        int barWidth = GameUtils.screenWidth * 4 / 5;
        GameUtils.fillRect(graphics, GameUtils.offsetX + ((GameUtils.screenWidth - barWidth) >> 1), GameUtils.offsetY + ((GameUtils.screenHeight - 7) >> 1), barWidth, 7, -14761217);
        GameUtils.fillRect(graphics, GameUtils.offsetX + ((GameUtils.screenWidth - (barWidth - 2)) >> 1), GameUtils.offsetY + ((GameUtils.screenHeight - 5) >> 1), loadProgress * (barWidth - 2) / 100, 5, -16237825);
    }

    /**
     * Each pass closes a quarter of the gap to GameUtils.loadingProgress, at least 1 per frame, and never
     * overshoots it. With a target of 100 the bar goes 0, 25, 43, 57 and so on. The loop exits
     * once paint clears loading at 100.
     */
    public final void run() {
        long time = System.currentTimeMillis();
        while (loading) {
            loadProgress += Math.max(1, (GameUtils.loadingProgress - loadProgress) >> 2);
            if (loadProgress > GameUtils.loadingProgress) {
                loadProgress = GameUtils.loadingProgress;
            }
            repaint();
            serviceRepaints();
            try {
                long lastTimeStamp = System.currentTimeMillis() - time;
                Thread.sleep(Math.max(1L, GameUtils.frameRate - lastTimeStamp));
            } catch (InterruptedException ignored) {
            }
            time = System.currentTimeMillis();
        }
    }

    /**
     * Paints the letterbox bars, then either the loading bar alone or the scene with the current
     * transition drawn over it. Each paint during a transition advances it by transitionStep
     * frames, so transition speed is tied to repaints rather than to the game loop.
     */
    public final void paint(Graphics graphics) {
        if (GameUtils.screenHeight < GameUtils.deviceHeight) {
            graphics.setClip(0, 0, GameUtils.deviceWidth, GameUtils.deviceHeight);
            graphics.setColor(-16777216);
            // Height of each black bar above and below the play area, half of the unused screen
            // height.
            int blackBarInset = (GameUtils.deviceHeight - GameUtils.screenHeight) >> 1;
            graphics.fillRect(0, 0, GameUtils.deviceWidth, blackBarInset);
            graphics.fillRect(0, GameUtils.screenHeight + blackBarInset, GameUtils.deviceWidth, blackBarInset);
            if (GameUtils.screenWidth < GameUtils.deviceWidth) {
                int sideBarInset = (GameUtils.deviceWidth - GameUtils.screenWidth) >> 1;
                graphics.fillRect(0, blackBarInset, sideBarInset, GameUtils.screenHeight);
                graphics.fillRect(sideBarInset + GameUtils.screenWidth, blackBarInset, sideBarInset, GameUtils.screenHeight);
            }
        }
        clipFrame(graphics);
        if (loading) {
            drawLoadingBar(graphics);
            if (loadProgress >= 100) {
                loading = false;
            }
            return;
        }
        if (scene != null && drawScene) {
            scene.paint(graphics);
        }
        if (transitioning) {
            if (transitionDirection == 1) {
                // Once covering starts, the scene is no longer drawn, so the covered screen stays
                // hidden until the next reveal sets drawScene again.
                drawScene = false;
            }
            switch (transitionType) {
                case 0: {
                    // For a reveal the progress counts down from the duration, so the same drawing
                    // code uncovers what the cover hid. Mosaic squares are centred in each 16 px
                    // cell: with a duration of 8 and progress 6, each square is 12 px wide, inset
                    // 2 px.
                    int progress = transitionDirection == 0 ? transitionDuration - transitionFrame : transitionFrame;
                    int blockSize = 16 * progress / transitionDuration;
                    for (int mosaicRow = GameUtils.deviceHeight / 16; mosaicRow >= 0; mosaicRow--) {
                        for (int mosaicCol = GameUtils.deviceWidth / 16; mosaicCol >= 0; mosaicCol--) {
                            GameUtils.fillRect(graphics, mosaicCol * 16 + (16 - blockSize) / 2, mosaicRow * 16 + (16 - blockSize) / 2, blockSize, blockSize, transitionColor);
                        }
                    }
                    break;
                }
                case 1: {
                    int progress = transitionDirection == 0 ? transitionDuration - transitionFrame : transitionFrame;
                    // Top and bottom bars each reach half the screen height at full progress,
                    // meeting in the middle.
                    int barSize = GameUtils.deviceHeight * progress / (transitionDuration << 1);
                    GameUtils.fillRect(graphics, 0, 0, GameUtils.deviceWidth, barSize, transitionColor);
                    GameUtils.fillRect(graphics, 0, GameUtils.deviceHeight - barSize, GameUtils.deviceWidth, barSize, transitionColor);
                    break;
                }
                case 2: {
                    int progress = transitionDirection == 0 ? transitionDuration - transitionFrame : transitionFrame;
                    int barSize = GameUtils.deviceWidth * progress / (transitionDuration << 1);
                    GameUtils.fillRect(graphics, 0, 0, barSize, GameUtils.deviceHeight, transitionColor);
                    GameUtils.fillRect(graphics, GameUtils.deviceWidth - barSize, 0, barSize, GameUtils.deviceHeight, transitionColor);
                    break;
                }
                case 3: {
                    int progress = transitionDirection == 0 ? transitionDuration - transitionFrame : transitionFrame;
                    // Builds an ARGB color with alpha from 0 to 255 over the transition and the
                    // RGB of transitionColor.
                    int alpha = 255 * progress / transitionDuration;
                    GameUtils.fillRect(graphics, 0, 0, GameUtils.deviceWidth, GameUtils.deviceHeight, (alpha << 24) | (transitionColor & 16777215));
                    break;
                }
                case 4: {
                    int progress = transitionDirection == 0 ? transitionDuration - transitionFrame : transitionFrame;
                    // The ellipse grows to 1.5 times the screen size, so even the corners are
                    // covered at full progress: a corner sits at half-width and half-height from
                    // the centre, giving (0.5/0.75)^2 * 2, about 0.89, which is inside the
                    // ellipse.
                    int arcWidth = GameUtils.deviceWidth * 3 * progress / (transitionDuration << 1);
                    int arcHeight = GameUtils.deviceHeight * 3 * progress / (transitionDuration << 1);
                    graphics.setColor(transitionColor);
                    graphics.fillArc((GameUtils.deviceWidth - arcWidth) >> 1, (GameUtils.deviceHeight - arcHeight) >> 1, arcWidth, arcHeight, 0, 360);
                    break;
                }
                case 5: {
                    // Horizontal blinds, with each bar starting one frame after the one above it.
                    // One extra bar is added when the height does not divide by 10, so the last
                    // rows are covered.
                    int barCount = 10;
                    int barHeight = GameUtils.deviceHeight / 10;
                    if (barHeight * 10 < GameUtils.deviceHeight) {
                        barCount++;
                    }
                    for (int barIndex = 0; barIndex <= barCount; barIndex++) {
                        // With a height of 320, bars are 32 px, the count stays 10 and the divisor
                        // is 16 - 10 = 6. Bar 0 is full at frame 6 and bar 10 at frame 16, exactly
                        // the duration.
                        int covered = barHeight * (transitionFrame - barIndex) / (transitionDuration - barCount);
                        if (transitionDirection == 0) {
                            GameUtils.fillRect(graphics, 0, barIndex * barHeight + covered, GameUtils.deviceWidth, barHeight - covered, transitionColor);
                        } else {
                            GameUtils.fillRect(graphics, 0, barIndex * barHeight, GameUtils.deviceWidth, covered, transitionColor);
                        }
                    }
                    break;
                }
                case 6: {
                    int barCount = 10;
                    int barWidth = GameUtils.deviceWidth / 10;
                    if (barWidth * 10 < GameUtils.deviceWidth) {
                        barCount++;
                    }
                    for (int barIndex = 0; barIndex <= barCount; barIndex++) {
                        // Same staggered scheme as the horizontal blinds, but across the width.
                        int covered = barWidth * (transitionFrame - barIndex) / (transitionDuration - barCount);
                        if (transitionDirection == 0) {
                            GameUtils.fillRect(graphics, barIndex * barWidth + covered, 0, barWidth - covered, GameUtils.deviceHeight, transitionColor);
                        } else {
                            GameUtils.fillRect(graphics, barIndex * barWidth, 0, covered, GameUtils.deviceHeight, transitionColor);
                        }
                    }
                    break;
                }
                default:
                    // Types with no drawing, such as -1, finish on this paint.
                    transitionFrame = transitionDuration;
                    break;
            }
            // The last frame is drawn before transitioning clears, so a cover always ends fully
            // covered.
            if (transitionFrame >= transitionDuration) {
                transitioning = false;
                return;
            }
            transitionFrame += transitionStep;
        }
    }

    /**
     * Sets GameUtils.paused and passes the event on to the scene.
     */
    public final void hideNotify() {
        GameUtils.paused = true;
        if (scene != null) {
            scene.hideNotify();
        }
    }

    public final void showNotify() {
        // Keys held while the app was hidden may never report a release, so all input is dropped
        // before the scene resumes.
        clearInput();
        if (scene != null) {
            scene.showNotify();
        }
    }

    /**
     * Used only in menu mode 0. It fills the back buffer white, then draws the decoded background
     * and the overlay image scaled to the play area.
     */
    private static void drawBackground() {
        if (menuMode != 0) {
            return;
        }
        if (backBuffer == null) {
            backBuffer = GameUtils.createImage(GameUtils.screenWidth, GameUtils.screenHeight);
        }
        Graphics graphics = backBuffer.getGraphics();
        GameUtils.fillRect(graphics, 0, 0, GameUtils.screenWidth, GameUtils.screenHeight, -1);
        GameUtils.drawImageAligned(graphics, GameUtils.createImageFromBytes(backgroundData), 0, 0, GameUtils.screenWidth, GameUtils.screenHeight, 0, 3);
        GameUtils.drawImageAligned(graphics, backgroundOverlay, 0, 0, GameUtils.screenWidth, GameUtils.screenHeight, 0, 33);
    }

    // draws one decoration mirrored into eight orientations around a point
    private static void drawDecoration(Graphics graphics, int type, int x, int y) {
        int frame = type + decorBase;
        decorSprites.drawImage(graphics, frame, x, y - decorSprites.getHeight(frame));
        decorSprites.drawImageAt(graphics, frame, x, y - decorSprites.getWidth(frame), 7);
        decorSprites.drawImageAt(graphics, frame, x - decorSprites.getHeight(frame), y - decorSprites.getWidth(frame), 6);
        decorSprites.drawImageAt(graphics, frame, x - decorSprites.getWidth(frame), y - decorSprites.getHeight(frame), 2);
        decorSprites.drawImageAt(graphics, frame, x - decorSprites.getWidth(frame), y, 3);
        decorSprites.drawImageAt(graphics, frame, x - decorSprites.getHeight(frame), y, 4);
        decorSprites.drawImageAt(graphics, frame, x, y, 5);
        decorSprites.drawImageAt(graphics, frame, x, y, 1);
    }

    /**
     * Builds a decorated page background: a white fill, 3 to 6 randomly placed decorations, tiled
     * edges, four corners, and for modes 1 and 2 a header, footer and the mode's title.
     */
    private static void buildBackBuffer(int mode) {
        if (backBuffer == null) {
            backBuffer = GameUtils.createImage(GameUtils.screenWidth, GameUtils.screenHeight);
        }
        Graphics graphics = backBuffer.getGraphics();
        graphics.setColor(-1);
        graphics.fillRect(0, 0, backBuffer.getWidth(), backBuffer.getHeight());
        int[][] decorations = new int[GameUtils.randomInt(3, 6)][];
        // place decorations at random spots without overlap, giving up after 1024 tries
        for (int index = 0; index < decorations.length; index++) {
            int attempts = 0;
            boolean placed;
            do {
                placed = true;
                decorations[index] = new int[]{GameUtils.randomInt(0, 3), GameUtils.randomInt(0, GameUtils.screenWidth), GameUtils.randomInt(0, GameUtils.screenHeight)};
                int currentRadius = decorSprites.getWidth(decorations[index][0] + decorBase);
                for (int other = 0; other < index; other++) {
                    if (decorations[other] == null) {
                        continue;
                    }
                    int collisionRadius = decorSprites.getWidth(decorations[other][0] + decorBase);
                    int deltaX = decorations[index][1] - decorations[other][1];
                    int deltaY = decorations[index][2] - decorations[other][2];
                    if (deltaX * deltaX + deltaY * deltaY < (currentRadius + collisionRadius) * (currentRadius + collisionRadius)) {
                        placed = false;
                        decorations[index] = null;
                        break;
                    }
                }
                attempts++;
            } while (!placed && attempts < 1024);
        }
        for (int index = 0; index < decorations.length; index++) {
            if (decorations[index] != null) {
                drawDecoration(graphics, decorations[index][0], decorations[index][1], decorations[index][2]);
            }
        }
        // The four calls tile the edge frame down the left and right sides between the corners,
        // then along the top and bottom, each with its own transform value.
        GameUtils.tileImage(graphics, decorSprites.getImage(edgeSprite), 0, decorSprites.getHeight(cornerSprite), decorSprites.getWidth(edgeSprite), backBuffer.getHeight() - (decorSprites.getHeight(cornerSprite) << 1), 0);
        GameUtils.tileImage(graphics, decorSprites.getImage(edgeSprite), backBuffer.getWidth() - decorSprites.getWidth(edgeSprite), decorSprites.getHeight(cornerSprite), decorSprites.getWidth(edgeSprite), backBuffer.getHeight() - (decorSprites.getHeight(cornerSprite) << 1), 2);
        GameUtils.tileImage(graphics, decorSprites.getImage(edgeSprite), decorSprites.getWidth(cornerSprite), 0, backBuffer.getWidth() - (decorSprites.getWidth(cornerSprite) << 1), decorSprites.getWidth(edgeSprite), 5);
        GameUtils.tileImage(graphics, decorSprites.getImage(edgeSprite), decorSprites.getWidth(cornerSprite), backBuffer.getHeight() - decorSprites.getWidth(edgeSprite), backBuffer.getWidth() - (decorSprites.getWidth(cornerSprite) << 1), decorSprites.getWidth(edgeSprite), 6);
        // Anchors 20, 24, 36 and 40 are the Graphics TOP|LEFT, TOP|RIGHT, BOTTOM|LEFT and
        // BOTTOM|RIGHT combinations, placing one corner frame in each corner.
        decorSprites.drawRegion(graphics, cornerSprite, 0, 0, backBuffer.getWidth(), backBuffer.getHeight(), 0, 20);
        decorSprites.drawRegion(graphics, cornerSprite, 0, 0, backBuffer.getWidth(), backBuffer.getHeight(), 2, 24);
        decorSprites.drawRegion(graphics, cornerSprite, 0, 0, backBuffer.getWidth(), backBuffer.getHeight(), 1, 36);
        decorSprites.drawRegion(graphics, cornerSprite, 0, 0, backBuffer.getWidth(), backBuffer.getHeight(), 3, 40);
        if (mode == 1 || mode == 2) {
            decorSprites.drawRegion(graphics, headerSprite, 0, 0, backBuffer.getWidth(), backBuffer.getHeight(), 0, 20);
            decorSprites.drawRegion(graphics, footerSprite, 0, 0, backBuffer.getWidth(), backBuffer.getHeight(), 0, 24);
        }
        switch (mode) {
            case 1:
                decorSprites.drawImage(graphics, infoTitleSprite, 10, 15);
                return;
            case 2:
                decorSprites.drawImage(graphics, helpTitleSprite, 10, 15);
                return;
            default:
                return;
        }
    }

    /**
     * Loads every menu resource from three pack files, raising GameUtils.loadingProgress along the way so the
     * loading bar, started first, tracks progress. It then sets the starting layout and state (0
     * for mode 0, otherwise 3, the slide-in) and builds the menus. GameUtils.loadingProgress ends at 100, which
     * lets paint end loading.
     */
    public static void loadMenu(boolean loadBackground, int mode) {
        startLoading();
        GameUtils.loadingProgress = 5;
        menuState = mode == 0 ? (byte) 0 : (byte) 3;
        logoX = GameUtils.offsetX + (GameUtils.screenWidth >> 1);
        // The prompt sits 48 px above the bottom. Menu items are laid out upward from menuY, 18 px
        // below the bottom edge, at menuSlide spacing.
        logoY = GameUtils.offsetY + GameUtils.screenHeight - 48;
        menuX = GameUtils.offsetX + (GameUtils.screenWidth >> 1);
        menuY = GameUtils.offsetY + GameUtils.screenHeight + 18;
        menuSlide = 0;
        highlightY = menuY;
        highlightTargetY = menuY;
        nextMenuState = menuState;
        menuMode = (byte) mode;
        currentMenu = menuMode;
        currentItem = 0;
        targetMenu = menuMode;
        targetItem = 0;
        GameUtils.loadingProgress = 10;
        GameUtils.loadResources("/menu.pak");
        if (loadBackground) {
            backgroundData = GameUtils.getResource(7);
            backgroundOverlay = GameUtils.getResourceImage(8);
        }
        menuSprites = new ImageBank();
        int i2 = 10;
        while (i2 <= 30) {
            menuSprites.add(GameUtils.getResourceImage(i2));
            i2++;
        }
        GameUtils.loadingProgress = 30;
        highlightSprite = new ImageBank();
        highlightSprite.add(GameUtils.getResourceImage(5));
        frameImage = GameUtils.getResourceImage(6);
        // The order of these adds fixes the frame indices in edgeSprite through decorBase; the
        // last four images become the random decoration frames.
        decorSprites = new ImageBank();
        decorSprites.add(GameUtils.getResourceImage(37));
        decorSprites.add(GameUtils.getResourceImage(36));
        decorSprites.add(GameUtils.getResourceImage(35));
        decorSprites.add(GameUtils.getResourceImage(9));
        decorSprites.add(GameUtils.getResourceImage(4));
        decorSprites.add(GameUtils.getResourceImage(31));
        decorSprites.add(GameUtils.getResourceImage(38));
        i2 = 0;
        while (i2 <= 3) {
            decorSprites.add(GameUtils.getResourceImage(i2));
            i2++;
        }
        menuTexts = new String[]{GameUtils.decodeUtf8(GameUtils.getResource(39)), GameUtils.decodeUtf8(GameUtils.getResource(40)), GameUtils.decodeUtf8(GameUtils.getResource(41)), GameUtils.decodeUtf8(GameUtils.getResource(42)), GameUtils.decodeUtf8(GameUtils.getResource(43)), GameUtils.decodeUtf8(GameUtils.getResource(44))};
        menuExtraSprites = new ImageBank();
        i2 = 32;
        while (i2 <= 34) {
            menuExtraSprites.add(GameUtils.getResourceImage(i2));
            i2++;
        }
        GameUtils.clearResources();
        GameUtils.loadResources("/highscore.pak");
        highscoreSprites = new ImageBank();
        highscoreSprites.add(GameUtils.getResourceImage(35));
        highscoreSprites.add(GameUtils.getResourceImage(34));
        GameUtils.clearResources();
        GameUtils.loadResources("/account.pak");
        accountSprites = new ImageBank();
        i2 = 21;
        while (i2 <= 30) {
            accountSprites.add(GameUtils.getResourceImage(i2));
            i2++;
        }
        GameUtils.clearResources();
        GameUtils.loadingProgress = 70;
        redrawBackground = true;
        // One slot per menu level, matching submenuIds; buildMenus fills only the levels it knows.
        menuItems = new byte[submenuIds.length][];
        buildMenus();
        GameUtils.loadingProgress = 80;
        enterMenuState();
        GameUtils.loadingProgress = 100;
    }

    /**
     * Called on every scene swap, so menu images and text are kept only while a menu scene is
     * active; loadMenu must run again before pollInput or render are used.
     */
    public static void releaseMenu() {
        backgroundOverlay = null;
        backBuffer = null;
        backgroundData = null;
        highlightSprite = null;
        frameImage = null;
        highscoreSprites = null;
        accountSprites = null;
        menuExtraSprites = null;
        decorSprites = null;
        menuTexts = null;
        menuSprites = null;
        menuItems = null;
    }

    /**
     * Level 0 holds a single item with id 0, which opens level 1 through submenuIds. In mode 0,
     * level 1 starts with item 2 only when byte slot 3 is positive. In any other mode level 1 gets
     * its own list, and levels 2 and 3 stay null.
     */
    private static void buildMenus() {
        switch (menuMode) {
            case 0:
                menuItems[0] = new byte[1];
                // falls through
            case 1:
                if (menuMode == 0) {
                    if (getByteStore(3) > 0) {
                        menuItems[1] = new byte[]{2, 1, 3, 4, 5, 7};
                    } else {
                        menuItems[1] = new byte[]{1, 3, 4, 5, 7};
                    }
                } else {
                    menuItems[1] = new byte[]{9, 19, 4, 18};
                }
                break;
            default:
                break;
        }
    }

    /**
     * Runs the action for a chosen item id: a scene change, a restart of the current scene with an
     * argument, or a settings change. Settings items set settingsChanged rather than saving at
     * once; pollInput saves when the player backs out. Items 14 and 15 store 15 - item, so 14
     * gives 1 and 15 gives 0.
     */
    private static void selectItem(int item) {
        int sceneId;
        switch (item) {
            case 1:
                restartScene(5);
                return;
            case 2:
                sceneId = 10;
                break;
            case 3:
                HighScoreScreen.open(false, 2, 5, 16, 0, 15, true, false);
                sceneId = 4;
                break;
            case 4:
                restartScene(1);
                return;
            case 5:
                restartScene(2);
                return;
            case 6:
                return;
            case 7:
                // Scene 0 has no case in updateSceneChange, so this saves and quits.
                sceneId = 0;
                break;
            case 10:
                setByteStore(0, 1);
                settingsChanged = true;
                buildMenus();
                return;
            case 11:
                setByteStore(0, 2);
                settingsChanged = true;
                buildMenus();
                return;
            case 12:
                setByteStore(0, 3);
                settingsChanged = true;
                buildMenus();
                return;
            case 13:
                setByteStore(0, 0);
                settingsChanged = true;
                buildMenus();
                return;
            case 14:
            case 15:
                setByteStore(1, 15 - item);
                settingsChanged = true;
                buildMenus();
                return;
            default:
                return;
        }
        changeScene(sceneId);
    }

    private static void drawBackBuffer(Graphics graphics) {
        if (backBuffer != null) {
            graphics.drawImage(backBuffer, GameUtils.offsetX, GameUtils.offsetY, 20);
        }
    }

    private static void drawHighlight(Graphics graphics, int x, int y) {
        // The two halves of the highlight are shifted in opposite directions by the same amount,
        // so they swing apart and together as the frame counter advances.
        int sin = Trig.sin(GameUtils.frameCount << 11) * 6 >> 6;
        highlightSprite.drawRegion(graphics, 0, x - 96 - sin, y, 192, 0, 0, 6);
        highlightSprite.drawRegion(graphics, 0, x - 96 + sin, y, 192, 0, 2, 10);
    }

    private static void drawBlinkingPrompt(Graphics graphics, int x, int y) {
        // Visible for 7 of every 10 frames.
        if (GameUtils.frameCount % 10 < 7) {
            menuSprites.drawRegion(graphics, 0, x, y, 0, 0, 0, 3);
        }
    }

    private static void drawMenuItem(Graphics graphics, int item, int x, int y) {
        menuSprites.drawRegion(graphics, item, x, y, 0, 0, 0, 3);
    }

    /**
     * Sets up whatever a new menuState needs: text boxes and page backgrounds for the text states,
     * and highlight positions for the slide states. A pending notice overrides the state with 6
     * first. Mode 0 keeps its back buffer through resets because drawBackground redraws it in
     * place.
     */
    public static final void enterMenuState() {
        if (pendingNotice) {
            pendingNotice = false;
            resetBackBuffer = true;
            redrawBackground = false;
            menuState = 6;
            nextMenuState = menuState;
        }
        textBox = null;
        if (resetBackBuffer) {
            resetBackBuffer = false;
            if (menuMode != 0) {
                backBuffer = null;
            }
        }
        if (redrawBackground) {
            redrawBackground = false;
            drawBackground();
        }
        switch (menuState) {
            case 0:
                return;
            case 1:
                buildBackBuffer(1);
                GameUtils.setFontSize(8);
                // Text height leaves room for the 10 px frame margin, the header frame and the
                // frame image, so the text fits between header and bottom border.
                textBox = new TextBox(0, GameUtils.screenWidth - 22, GameUtils.screenHeight - 10 - decorSprites.getHeight(headerSprite) - 1 - frameImage.getHeight(), -16777216, -16777216, 0, 0);
                textBox.setText(menuTexts[1]);
                return;
            case 2:
                buildBackBuffer(2);
                GameUtils.setFontSize(8);
                textBox = new TextBox(2, GameUtils.screenWidth - 22, GameUtils.screenHeight - 10 - decorSprites.getHeight(headerSprite) - 1 - frameImage.getHeight(), -16777216, -16777216, 0, 0);
                textBox.setText(menuTexts[0]);
                textBox.style = 3;
                return;
            case 3:
                // Sliding in, the highlight starts at menuY and scrolls up to the current item;
                // see the navigation case in pollInput for the formula.
                highlightTargetY = currentMenu != 0 ? menuY - (menuItems[currentMenu].length - currentItem) * 36 : menuY;
                highlightY = menuY;
                menuSlide = 0;
                return;
            case 4:
                highlightTargetY = menuY;
                return;
            case 5:
            case 6:
                buildBackBuffer(5);
                GameUtils.setFontSize(8);
                textBox = new TextBox(2, GameUtils.screenWidth - 22, GameUtils.screenHeight - 22, -16777216, -16777216, 0, 0);
                // State 6 shows text 4, eight blank lines and then text 0 as one scrolling page.
                textBox.setText(menuState == 5 ? menuTexts[3] : menuTexts[4] + "\n\n\n\n\n\n\n\n" + menuTexts[0]);
                if (menuState == 5) {
                    textBox.style = 6;
                } else {
                    textBox.style = 3;
                }
                return;
            default:
                return;
        }
    }

    // eases the highlight bar toward its target position
    private static void scrollHighlight() {
        if (highlightY > highlightTargetY) {
            highlightY -= Math.min(Math.max((highlightY - highlightTargetY) * 32, 384), 3200) / 64;
            if (highlightY >= highlightTargetY) {
                return;
            }
        } else {
            if (highlightY >= highlightTargetY) {
                return;
            }
            highlightY += Math.min(Math.max((highlightTargetY - highlightY) * 32, 384), 3200) / 64;
            if (highlightY <= highlightTargetY) {
                return;
            }
        }
        highlightY = highlightTargetY;
    }

    /**
     * Advances the menu by one frame and returns the item id chosen this frame, -2 when the player
     * backs out of the top menu, or -1 otherwise. A state change requested by the last frame is
     * applied first through enterMenuState, so the new state's setup runs before its first update.
     */
    public static int pollInput() {
        byte result = -1;
        if (menuState != nextMenuState) {
            menuState = nextMenuState;
            enterMenuState();
        }
        int nextState;
        switch (menuState) {
            case 0:
                // Back is bit 131072 on any level but 0, or confirming on item 9. Because && binds
                // tighter than ||, each condition stands alone.
                if (currentMenu != 0 && isPressed(131072) || menuItems[currentMenu][currentItem] == 9 && isPressed(327712)) {
                    if (settingsChanged) {
                        settingsChanged = false;
                        saveData();
                    }
                    if (currentMenu != menuMode) {
                        // find the item that leads back to this menu
                        boolean found = false;
                        // A level's parent item is the one whose id equals submenuIds for that
                        // level. The search sets the target so that sliding out returns the
                        // highlight to that item.
                        for (byte menu = 0; menu < menuItems.length; menu++) {
                            if (menuItems[menu] != null) {
                                for (byte item = 0; item < menuItems[menu].length; item++) {
                                    if (menuItems[menu][item] == submenuIds[currentMenu]) {
                                        targetMenu = menu;
                                        targetItem = item;
                                        found = true;
                                        break;
                                    }
                                }
                                if (found) {
                                    break;
                                }
                            }
                        }
                        nextMenuState = 4;
                    } else {
                        result = -2;
                    }
                } else if (isPressed(327712) || currentMenu == 0 && isPressed(-1)) {
                    boolean found = false;
                    for (byte menu = 0; menu < submenuIds.length; menu++) {
                        if (menuItems[currentMenu][currentItem] == submenuIds[menu] && menuItems[menu] != null) {
                            targetMenu = menu;
                            targetItem = 0;
                            found = true;
                            break;
                        }
                    }
                    if (found) {
                        // From a submenu, the current list slides out first (state 4), which then
                        // switches level and slides the new one in. From level 0 nothing is shown
                        // to slide out, so the switch is immediate.
                        if (currentMenu != 0) {
                            nextMenuState = 4;
                        } else {
                            currentItem = targetItem;
                            currentMenu = targetMenu;
                            nextMenuState = 3;
                        }
                    } else {
                        selectItem(result = menuItems[currentMenu][currentItem]);
                    }
                } else {
                    // 8448 joins the bit for key '8' with the bit for codes -2 and 6, and 4100
                    // joins the bit for key '2' with the bit for codes -1 and 1. Both move the
                    // selection with wraparound.
                    if (isPressed(8448)) {
                        currentItem++;
                        if (currentItem >= menuItems[currentMenu].length) {
                            currentItem = 0;
                        }
                        // Item x sits at menuY - 36 * (length - x) once fully slid in. With 5
                        // items, item 0 is at menuY - 180 and item 4 at menuY - 36.
                        highlightTargetY = menuY - (menuItems[currentMenu].length - currentItem) * 36;
                    } else if (isPressed(4100)) {
                        currentItem--;
                        if (currentItem < 0) {
                            currentItem = (byte) (menuItems[currentMenu].length - 1);
                        }
                        highlightTargetY = menuY - (menuItems[currentMenu].length - currentItem) * 36;
                    }
                }
                scrollHighlight();
                return result;
            case 1:
            case 2:
                textBox.update();
                if (isPressed(131072)) {
                    nextState = 3;
                    break;
                }
                return result;
            case 3:
                if (menuSlide == 36) {
                    if (highlightY != highlightTargetY) {
                        scrollHighlight();
                        return result;
                    }
                    nextMenuState = 0;
                    return result;
                }
                // Eased step of clamped (36 - slide) * 21 / 64, between 3 and 10 px: the slide
                // goes 0, 10, 18, 23, 27, 30, 33 and then stops at 36. The highlight then finishes
                // scrolling before browsing (state 0) resumes.
                menuSlide += Math.min(Math.max((36 - menuSlide) * 21, 192), 640) / 64;
                if (menuSlide > 36) {
                    menuSlide = 36;
                }
                return result;
            case 4:
                // The switch to the target level waits for both the slide-out and the highlight to
                // finish. A submenu then slides in, while level 0 goes straight to browsing.
                if (menuSlide == 0 && highlightY == highlightTargetY) {
                    currentItem = targetItem;
                    currentMenu = targetMenu;
                    if (currentMenu != 0) {
                        nextMenuState = 3;
                    } else {
                        nextMenuState = 0;
                    }
                } else {
                    menuSlide -= 10;
                    if (menuSlide < 0) {
                        menuSlide = 0;
                    }
                }
                scrollHighlight();
                return result;
            case 5:
                // Proceeds once the text box reports done or key '0' is pressed. It then zeroes
                // int slots 1 to 14 and byte slots 2 to 17, saves, and moves to scene 10. Int slot
                // 0, the seeded int slots 16 to 20 and byte slots 0 and 1 are kept.
                if (!textBox.update() && !isPressed(1)) {
                    return result;
                }
                setIntStore(1, 0);
                setIntStore(2, 0);
                setIntStore(3, 0);
                setIntStore(4, 0);
                setIntStore(5, 0);
                setIntStore(6, 0);
                setIntStore(7, 0);
                setIntStore(8, 0);
                setIntStore(9, 0);
                setIntStore(10, 0);
                setIntStore(11, 0);
                setIntStore(12, 0);
                setIntStore(13, 0);
                setIntStore(14, 0);
                setByteStore(2, 0);
                setByteStore(3, 0);
                setByteStore(4, 0);
                setByteStore(5, 0);
                setByteStore(6, 0);
                setByteStore(7, 0);
                setByteStore(8, 0);
                setByteStore(9, 0);
                setByteStore(10, 0);
                setByteStore(11, 0);
                setByteStore(12, 0);
                setByteStore(13, 0);
                setByteStore(14, 0);
                setByteStore(15, 0);
                setByteStore(16, 0);
                setByteStore(17, 0);
                saveData();
                changeScene(10);
                return result;
            case 6:
                if (textBox.update()) {
                    nextState = 4;
                    break;
                }
                return result;
            default:
                return result;
        }
        // The text states leave by restarting the current scene with the chosen argument; both
        // flags make enterMenuState rebuild the background afterwards.
        restartScene(nextState);
        resetBackBuffer = true;
        redrawBackground = true;
        return result;
    }

    /**
     * Draws the back buffer, then what the state shows: the highlight and item list (or the
     * blinking prompt on level 0) while browsing or sliding, or the text box for the text states.
     * In states 1 and 2 the frame image is drawn after the text so it overlaps the text's edges.
     */
    public static void render(Graphics graphics) {
        if (backBuffer != null) {
            drawBackBuffer(graphics);
        }
        switch (menuState) {
            case 0:
            case 3:
            case 4:
                drawHighlight(graphics, menuX, highlightY);
                if (currentMenu != 0) {
                    for (int x = 0; x < menuItems[currentMenu].length; x++) {
                        drawMenuItem(graphics, menuItems[currentMenu][x], menuX, menuY - menuSlide * (menuItems[currentMenu].length - x));
                    }
                    return;
                }
                drawBlinkingPrompt(graphics, logoX, logoY);
                return;
            case 1:
            case 2:
                textBox.draw(graphics, GameUtils.offsetX + 11, GameUtils.offsetY + decorSprites.getHeight(headerSprite) + 1);
                GameUtils.drawImageAligned(graphics, frameImage, GameUtils.offsetX + 10, GameUtils.offsetY + 10, GameUtils.screenWidth - 20, GameUtils.screenHeight - 20, 0, 40);
                return;
            case 5:
            case 6:
                textBox.draw(graphics, GameUtils.offsetX + 11, GameUtils.offsetY + 11);
                break;
            default:
                break;
        }
    }
}
