/*
 * Runs a four-stage side-view action game on a full-screen canvas. A game thread in run() drives a
 * state machine once per tick and repaints: loading, menu setup, stage loading, play, end summary,
 * menus and an error screen. keyPressed and keyReleased write the same fields from the event
 * thread, so player flags set by a key are read by updateGame on the next tick. Pictures come from
 * one packed resource that loadImage cuts by index, and most sprites are sliced from those sheets
 * or made as mirrored and rotated copies at load time. initStage and loadStageImages build each
 * stage's set, and the releaseStage methods drop it before the next. Stage 1 is a fixed screen
 * with scrolling attackers and a boss, stages 2 to 4 read tile maps and scroll a camera held in
 * player.offsetX/offsetY in 4 px units, and collision checks run inside paint after drawing.
 */
import com.nokia.mid.sound.Sound;
import com.nokia.mid.ui.DirectGraphics;
import com.nokia.mid.ui.DirectUtils;
import com.nokia.mid.ui.FullCanvas;

import java.io.DataInputStream;
import java.io.InputStream;
import java.util.Random;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordEnumeration;
import javax.microedition.rms.RecordStore;

public final class GameScreen extends FullCanvas implements Runnable {
    /**
     * Progress marker: code stores a number here before risky steps, and the error screen (state
     * 999), paint's failure text and run()'s failure message all print it, so the last value
     * written shows how far setup or play got before a failure.
     */
    int errorCode;
    String errorMessage;
    /**
     * Value of gameState that selects the error screen in paint; both run() and loadMap switch to
     * it when they catch a failure.
     */
    final int errorScreenState;
    /**
     * Hit sound, played once through play(1) on shot hits while soundOn is set; loadMenuImages
     * creates it from clip 0, and it stays null if that load fails.
     */
    public Sound sound;
    /**
     * Size of the tile window drawMap walks, in 16 px cells: 8 cells cover 128 px, and drawMap
     * adds one column on the right and one row at the top for cells that are only partly scrolled
     * in.
     */
    public int viewCols;
    public int viewRows;
    GameMIDlet midlet;
    /**
     * Filled only by loadLevelImages; stage 3's loadStageImages case and releaseImages set it back
     * to null.
     */
    public Image[] stageImages;
    private Image tempLogo;
    private Thread gameThread;
    /**
     * Raised together with stageTransition when a stage ends or the lives run out; while it is
     * set, run() calls nextStage every tick and paint skips the area-shot ring and map shots.
     * nextStage clears it once the fade has finished.
     */
    public boolean transitioning;
    /**
     * Ticks spent at full fade; nextStage ends the transition when it reaches 20, and paint
     * overlays the lives and score summary once it is above 1.
     */
    private int transitionTimer;
    /**
     * True while the fade between stages runs; it blocks updateGame and the stage-1 collision
     * checks, makes paint draw the fade layer instead of the play field, and gates the per-stage
     * image release in nextStage.
     */
    private boolean stageTransition;
    /**
     * Read by paint next to stageTransition; while either is set, paint draws the fade layer
     * instead of the play field.
     */
    private boolean paused;
    /**
     * Fade progress handed to drawTransition as step, 1 to 10, where 10 means the screen is fully
     * covered; it returns to 0 after a finished transition.
     */
    private int fadeStep;
    /**
     * Mode handed to drawTransition: 1 grows black corners inward until the screen is black, 0
     * shrinks them and ends on white. Every transition start shown here sets 1.
     */
    private int fadeState;
    /**
     * State shared by run(), paint and keyPressed: 0 splash and loading, 1 menu image setup, 2
     * stage loading, 3 play, 4 end summary, 6 menu pages, 999 error screen.
     */
    private int gameState;
    /**
     * Which page state 6 shows: 0 main menu, 1 sound option, 2 scrolling help, 3 about text, 4
     * pause box drawn over the last frame.
     */
    private int menuScreen;
    /**
     * Selected item: 0 to 4 on the main menu and 5 to 7 in the pause box, so the two ranges never
     * overlap and paint can pick labels from the value alone.
     */
    private int menuIndex;
    /**
     * Counted up by run() in state 0; paint loads the title logo and moves to state 1 when it sees
     * 2, so the splash stays up for at least two ticks.
     */
    public int loadingCounter;
    /**
     * Ends the run() loop; set by key code -10, the exit items, # on the main menu, and paint's
     * failure path, after which run() calls the MIDlet's quitGame.
     */
    private boolean exitRequested;
    /**
     * True from a key press until its release; stage-1 vertical moves happen only while it holds,
     * and run() calls setCheckpoint on every tick it is set.
     */
    public boolean keyHeld;
    /**
     * Last key code seen by keyPressed; release does not clear it, so while keyHeld stays true
     * updateGame keeps acting on it each tick, which is how held keys repeat on stage 1.
     */
    public int lastKey;
    /**
     * Set together with player.dead when a hit lands; movePlayer then plays the rising knock arc
     * measured from knockbackX/knockbackY before the body falls.
     */
    public boolean playerKnocked;
    /**
     * Player column and row at the moment of the hit, the reference point movePlayer uses to limit
     * the sideways drift and the rise.
     */
    public int knockbackX;
    public int knockbackY;
    /**
     * Y positions of the 14 help lines; the constructor spaces them 14 px apart starting at 5, and
     * the help page moves each up 1 px per paint and wraps it below the screen.
     */
    public int[] textLineY;
    /**
     * Canvas size read once in the constructor; the FullCanvas covers the whole display, so these
     * are the drawable width and height.
     */
    public final int screenWidth;
    public final int screenHeight;
    private final int sideBarWidth;
    private int frameCountdown;
    private boolean keyPressedFlag;
    private final int spriteRows;
    private final int spriteCols;
    private final int dirLeft;
    private final int dirRight;
    private final int dirDown;
    private final int dirUp;
    private final int tileStepA;
    private final int tileStepB;
    private final int tileStepC;
    private final int tileStepD;
    private final int fallStateA;
    private final int fallStateB;
    private final int fallStateC;
    private final int fallStateD;
    private final int fallStateE;
    private final int fallStateF;
    private final int jumpStateA;
    private final int jumpStateB;
    private final int jumpStateC;
    private final int jumpStateD;
    private final int jumpStateE;
    private final int jumpStateF;
    private final int jumpStateG;
    private final int jumpStateH;
    /**
     * Stage-1 tick counter; a projectile may enter each time it reaches 20, after which it
     * restarts at 0 whether or not a slot was free.
     */
    private byte spawnTimer;
    private byte animIndexA;
    /**
     * Paint counter for the stage-1 banner: when it reaches animDelay the banner moves animStep px
     * left. updateGame sets 4 and 4 normally (1 px per paint on average) and 2 and 8 while spawns
     * 50 to 89 run (4 px per paint), four times faster.
     */
    private byte animIndex;
    private byte animDelay;
    private byte animStep;
    /**
     * Paint counter; on every third paint the two stage-1 ledges move 16 px left.
     */
    private byte cloudTimer;
    /**
     * Stage-1 boss counter: updateState and spawnObjects run only when it reaches 3, so the boss
     * moves every third tick.
     */
    private byte bossTimer;
    /**
     * Ticks counted after the 100th stage-1 projectile; the boss starts when it reaches 100, at
     * least 8 s at the 80 ms tick floor.
     */
    private byte spawnCounter;
    /**
     * Every 10 ticks in the stage-1 boss fight this pushes the player one column right (while
     * below column 17 and not jumping or dead) and steps the seven entries through
     * updateEnemyFlags.
     */
    private byte bossAttackTimer;
    /**
     * Stage-2 tick counter that flips waterFrame every 6 ticks, so each water band stays up for 6
     * ticks.
     */
    private byte waterTimer;
    /**
     * Set once all three stage-2 bosses are gone and the player is not attacking, or once the
     * stage-3 boss is gone and the player passes column 127; stage 2 then still waits for a jump
     * before the fade starts.
     */
    private boolean bossDefeated;
    /**
     * Index run() derives each tick from the camera's cell row (stage 2) or cell column (stages 3
     * and 4); a camera outside every listed range leaves the previous value in place.
     */
    public int bgLayer;
    /**
     * Two rows of per-stage numbers written by initStage; for each stage both rows have the same
     * length, 9 on stage 2, 4 on stage 3 and 5 on stage 4.
     */
    public short[][] tileLayer;
    /**
     * Left edge of the stage-1 banner, stepping from 0 down past -127 and then back to 0; two 128
     * px copies drawn side by side keep the strip covered while it moves.
     */
    private int scrollX;
    /**
     * X of the two stage-1 ledge images; after passing -77, the ledge width, they restart at 128
     * and 208, so they come back from the right at different times.
     */
    private int cloudX1;
    private int cloudX2;
    /**
     * X of the two stage-3 rope images behind the map; the second is drawn at cloudX3 + 20, and no
     * shown code moves either of them, so they sit at 0 and 84.
     */
    private int titleX;
    private int cloudX3;
    /**
     * Stage-1 arrays for seven entries in the 7 px unit: position, state (1 means placed at its
     * start), a countdown, and a flag raised when the entry touched a boss box or moved past
     * screenWidth/7. updateEnemyFlags moves them; enemyPosY[0] also follows the player's vertical
     * moves.
     */
    public int[] enemyPosX;
    public int[] enemyPosY;
    public int[] enemyState;
    public int[] enemyTimer;
    public boolean[] enemyFlags;
    /**
     * Boss objects: one slot on stages 1, 3 and 4 and three on stage 2; a slot turns null once its
     * boss reports hit, and paint and updateGame test for null before use.
     */
    private Stage[] enemies;
    /**
     * Pickups, one row each: {column, row, kind, active}, with kind 1 coin, 2 gem, 4 key and
     * active 1 while the pickup can be drawn and collected. Column and row count cells of 4 world
     * units, so screen x is (column*4 - offsetX)*4.
     */
    public int[][] bonusList;
    /**
     * Ticks since the stage-1 pickup last moved; it moves one column left whenever this passes 4.
     */
    private int bonusTimer;
    private Random random;
    /**
     * While true, run() skips updateGame, so the game is frozen behind the pause box; set when the
     * box opens and cleared by Continue or by starting a new game.
     */
    public boolean skipIntro;
    /**
     * Current stage, 1 to 4; nextStage increments it after each fade, and a value past 4 leads to
     * the end summary.
     */
    public byte stage;
    /**
     * Radius of the area shot in steps of 4 px; run() grows it by one per tick from 1. Hit tests
     * compare a squared distance with shotPower*16*shotPower, which is (4*shotPower) squared:
     * shotPower 5 means a 20 px radius and a limit of 400.
     */
    public int shotPower;
    /**
     * Area-shot centre in world units, placed two columns right and four rows above the player
     * when the star key fires it.
     */
    public int shotX;
    public int shotY;
    /**
     * Counts ticks for the area shot's growth; run() resets it to 0 right after raising it to 1,
     * so the shot grows on every tick.
     */
    public int shotTimer;
    /**
     * Which water band stage 2 draws, 0 or 1, toggled every 6 ticks.
     */
    private byte waterFrame;
    /**
     * Run score; scoreStep is the part already turned into extra lives, so updateGame awards one
     * life for each full 8000 above scoreStep.
     */
    public int score;
    public int scoreStep;
    /**
     * True while the area shot is expanding; it blocks a second shot and suppresses the boss
     * contact kills that test !shotActive.
     */
    public boolean shotActive;
    /**
     * True during a boss fight; on stages 2 to 4 normal play, the stage-end slide and map sprites
     * are skipped while set, and on stage 1 the pickup schedule and vertical moves stop.
     */
    public boolean bossActive;
    public byte maxLives;
    /**
     * Stage-1 ring of four attacker slots; spawnIndex is the next slot to fill and wraps to 0
     * after the last.
     */
    private Actor[] projectiles;
    private byte spawnIndex;
    /**
     * Camera position copied every tick of normal play; after the end line is crossed, the
     * end-of-stage slide measures how far the camera has moved past it.
     */
    private int anchorX;
    private int anchorY;
    /**
     * Stage-1 projectiles spawned so far, stopping at 100; it picks the banner speed, triggers the
     * pickup schedule at 20, 30, 50, 75 and 90, and starts the boss countdown at 100.
     */
    private byte spawnedCount;
    /**
     * Set when the player should drop: standing where isFreeCell fails while not walking, key 0,
     * or a stage-1 entry leaving under them; while set, player.advance runs each tick.
     */
    public boolean bombPending;
    /**
     * Width step of the stage-2 exit effect in 4 px units; paint adds one per frame while the
     * stage-2 fade runs, and initStage for stage 2 resets it to 0.
     */
    private byte bodyBounce;
    /**
     * Set when the player crosses a stage's end line; updateGame then slides the camera a fixed
     * distance, loads the boss images and starts the fight, clearing this flag.
     */
    public boolean stageEndPending;
    /**
     * Map size in cells, copied from the tile arrays by initStage; world y is measured up from the
     * bottom row, so y = (mapHeight - 1 - row) * 4.
     */
    public int mapWidth;
    public int mapHeight;
    /**
     * Set to the map size by initStage and to 14 when the stage-2 boss starts; drawMap itself
     * walks viewCols by viewRows.
     */
    public int visibleCols;
    public int visibleRows;
    /**
     * Map actors for stages 2 to 4, laid out by spawnSprites as enemies, then saws, then springs,
     * then platforms; loadMap sizes it to the total number of those objects.
     */
    public Actor[] sprites;
    /**
     * How many times each sprites slot has been filled; a slot is not refilled once this reaches
     * its limit (1, or sawType for saws).
     */
    public byte[] spriteSpawned;
    /**
     * Last used index in each position list while loadMap reads a map; each starts at -1 and is
     * raised before use, so it ends at that kind's count minus 1, or -1 when the map has none.
     */
    int platformIndex;
    int springIndex;
    int enemyIndex;
    int sawIndex;
    /**
     * World positions loadMap reads for each object kind, x = 4*column and y = 4*(mapHeight - 1 -
     * row); shiftMap lowers the stage-2 ones by 32.
     */
    public int[] sawX;
    public int[] sawY;
    public int[] enemyX;
    public int[] enemyY;
    public int[] springX;
    public int[] springY;
    public int[] platX;
    public int[] platY;
    /**
     * Spawn limit per saw slot: 4 when its y is 192 or 204, otherwise 1.
     */
    public byte[] sawType;
    /**
     * Per-stage list capacities indexed by stage - 2, reset by initStage on every stage; a map
     * must not hold more objects of a kind than its entry allows, because loadMap sizes the lists
     * from these.
     */
    public int[] stageSawCount;
    public int[] stageEnemyCount;
    public int[] stageSpringCount;
    public int[] stagePlatCount;
    /**
     * 2 or 3, from map object kind 0 or 1, passed to the platform actor's constructor.
     */
    public int[] platType;
    public Player player;
    /**
     * Stage 4 only: 0 during the fight, 1 once the boss slot has been cleared, which starts the
     * exit fade and hides the shot drawing.
     */
    public int bossPhase;
    /**
     * Map layers indexed [column][row] with row 0 at the top and -1 for empty; tileBase indexes
     * tileSet, tileFront indexes bgTileSet (drawn only above stage 2) and tileDeco indexes
     * blockSet.
     */
    public byte[][] tileBase;
    /**
     * Stage-4 hazard spans, nine [x0, x1] pairs in world x; bossPathY holds each span's height,
     * and checkCollisions kills the player on contact with any of them.
     */
    public int[][] bossPath;
    public int[][] bossPathY;
    public byte[][] tileFront;
    public byte[][] tileDeco;
    /**
     * Pickups collected on the current stage, shown in the summaries and reset by nextStage when
     * the next stage begins.
     */
    public byte coinCount;
    public byte gemCount;
    public byte keyCount;
    /**
     * 12x12 HUD and pickup icons cut from image 6; drawBonuses and the summaries reuse them.
     */
    public Image iconKey;
    public Image iconGem;
    public Image iconCoin;
    public Image menuBackground;
    /**
     * Four frames of increasing size, cycled by drawAnimatedTiles in blocks of four frame counts.
     */
    Image waterSmall;
    Image waterMedium;
    Image waterLarge;
    Image waterBig;
    Image iconLife;
    /**
     * Shot images for four rotations in a right-facing and a left-facing set, built once per run
     * by loadBulletImages.
     */
    public Image[] bulletRight;
    public Image[] bulletLeft;
    public Image[] enemyAnim;
    public Image[][] enemyAnimGrid;
    /**
     * Drawn at the player's spot while dead and not knocked; the flipped copy is used whenever the
     * player is not facing left.
     */
    public Image platformTile;
    public Image platformTileFlip;
    public Image smallIcon;
    public Image iconPlatform;
    public Image[] arrowImages;
    public Image dotImage;
    public Image groundTile;
    public Image bannerImage;
    public Image ledgeImage;
    public Image sparkImage;
    public Image cloudImage;
    public Image ropeImage;
    public Image sparkImageFlip;
    public Image stepImage;
    public Image[] levelImages;
    public Image waterBand1;
    public Image waterBand2;
    public Image bossImage;
    public Image bossShadow;
    public Image bossRope;
    public Image iceChunk2;
    public Image iceChunk3;
    Image enemyImageA;
    Image enemyFlipA;
    Image enemyImageB;
    Image enemyImageC;
    Image enemyFlipB;
    Image enemyFlipC;
    Image[] enemyFrames;
    Image enemyIcon;
    Image flashImage;
    Image softkeyLeft;
    Image softkeyRight;
    Image[] bgTileSet;
    Image[] tileSet;
    Image[] blockSet;
    private boolean bossHitFlag;
    Image titleLogo;
    /**
     * Sound on/off, read from and written to the sound_state record store; hit sounds play only
     * while it is true.
     */
    public boolean soundOn;
    int scratchA;
    int scratchB;
    int scratchC;
    int scratchD;
    int scratchE;

    public GameScreen(GameMIDlet midlet) {
        // Every tuning constant and counter gets its starting value here; screen size is read from
        // the canvas. The sound setting is read last, after soundOn has defaulted to true, so a
        // missing or unreadable record leaves sound on.
        errorScreenState = 999;
        viewCols = 8;
        viewRows = 8;
        transitioning = false;
        transitionTimer = 0;
        loadingCounter = 0;
        exitRequested = false;
        textLineY = new int[14];
        screenWidth = this.getWidth();
        screenHeight = this.getHeight();
        sideBarWidth = 80;
        frameCountdown = 4;
        this.keyPressedFlag = false;
        spriteRows = 4;
        spriteCols = 4;
        dirLeft = 0;
        dirRight = 1;
        dirDown = 2;
        dirUp = 3;
        tileStepA = 4;
        tileStepB = 5;
        tileStepC = 6;
        tileStepD = 7;
        fallStateA = 0;
        fallStateB = 1;
        fallStateC = 2;
        fallStateD = 3;
        fallStateE = 4;
        fallStateF = 5;
        jumpStateA = 0;
        jumpStateB = 1;
        jumpStateC = 2;
        jumpStateD = 3;
        jumpStateE = 4;
        jumpStateF = 5;
        jumpStateG = 6;
        jumpStateH = 7;
        spawnTimer = 0;
        animIndexA = 0;
        animIndex = 0;
        animDelay = 4;
        animStep = 2;
        cloudTimer = 0;
        bossTimer = 0;
        spawnCounter = 0;
        bossAttackTimer = 0;
        waterTimer = 0;
        bossDefeated = false;
        bgLayer = 0;
        scrollX = 0;
        cloudX1 = 0;
        cloudX2 = 208;
        titleX = 0;
        this.cloudX3 = 64;
        bonusTimer = 0;
        skipIntro = false;
        waterFrame = 0;
        bossActive = false;
        maxLives = 3;
        spawnIndex = 0;
        spawnedCount = 0;
        bombPending = false;
        bodyBounce = 0;
        stageEndPending = false;
        stageSawCount = new int[3];
        stageEnemyCount = new int[3];
        stageSpringCount = new int[3];
        stagePlatCount = new int[3];
        bossPhase = 0;
        bgTileSet = new Image[2];
        tileSet = new Image[17];
        blockSet = new Image[6];
        bossHitFlag = false;
        soundOn = true;
        visibleRows = 14;
        visibleCols = 14;
        this.midlet = midlet;
        // Help lines start at y 5, 19, 33 and so on, 14 px apart, the same spacing the help page
        // later scrolls.
        for (int index = 0; index < textLineY.length; index++) {
            textLineY[index] = 5 + index * 14;
        }
        this.loadSoundState();
    }

    // Sound clips are stored in an obfuscated resource, each byte shifted by 5.
    public static Sound loadSound(final GameScreen screen, final int index, final int type) {
        // Reads the first 82 bytes, the four clip lengths added up (17 + 18 + 22 + 25), and
        // returns the clip at index: for index 2 the offset is 17 + 18 = 35 and 22 bytes are
        // copied. type goes straight to the Sound constructor. Any failure, including a missing
        // resource or an index above 3, is printed and yields null.
        try {
            final String path = "/contra.png";
            final int count = 82;
            final byte[] generatedData = new byte[count];
            final int[] lengths = { 17, 18, 22, 25 };
            InputStream stream = screen.getClass().getResourceAsStream(path);
            for (int i = 0; i < count; i++)
                generatedData[i] = (byte) (stream.read() - 5);
            int offset = 0;
            // The offset is the sum of all clip lengths before the requested one.
            for (int k = 0; k < index; ++k)
                offset += lengths[k];
            final byte[] part = new byte[lengths[index]];
            System.arraycopy(generatedData, offset, part, 0, lengths[index]);
            final Sound sound = new Sound(part, type);
            stream.close();
            return sound;
        }
        catch (Exception ex) {
            ex.printStackTrace();
            return null;
        }
    }

    /**
     * Reads the sound flag from a one-byte record in the sound_state store, creating the record
     * with 1 (on) when the store is empty. A stored 1 turns sound on and 0 off; any other byte
     * leaves soundOn as it was.
     */
    public final void loadSoundState() {
        RecordStore Sound_Base = null;
        byte[] temp_Sound = new byte[1];
        RecordEnumeration re = null;
        try {
            Sound_Base = RecordStore.openRecordStore("sound_state", true);
            re = Sound_Base.enumerateRecords(null, null, false);
            if (Sound_Base.getNumRecords() == 0)
            {
                soundOn = true;
                temp_Sound[0] = 1;
                Sound_Base.addRecord(temp_Sound, 0, 1);
            }
            else {
                // The enumeration made before the count check is destroyed and a new one opened;
                // only the first record it returns is read, so extra records are ignored.
                re.destroy();
                re = Sound_Base.enumerateRecords(null, null, false);
                re.reset();
                int recID = re.nextRecordId();
                Sound_Base.getRecord(recID, temp_Sound, 0);
                if (temp_Sound[0] == 1) {soundOn = true;}
                else if (temp_Sound[0] == 0) {soundOn = false;}
            }
            // The store is closed before the enumeration is destroyed; on failure only the store
            // is closed, and closing errors are swallowed.
            Sound_Base.closeRecordStore();
            re.destroy();
        }
        catch (Exception ex)
        {
            ex.printStackTrace();
            if (Sound_Base != null) {
                try {Sound_Base.closeRecordStore();}
                catch (Exception closeEx) {}
            }
        }
    }

    /**
     * Writes soundOn as 1 or 0 into the first record of sound_state, adding a record first when
     * the store is empty so setRecord has an id to target.
     */
    public final void saveSoundState() {
        RecordStore Sound_Base = null;
        byte[] temp_Sound = new byte[1];
        RecordEnumeration re = null;
        if (soundOn) {temp_Sound[0] = 1;}
        else {temp_Sound[0] = 0;}
        try {
            Sound_Base = RecordStore.openRecordStore("sound_state", true);
            if (Sound_Base.getNumRecords() == 0)
            {
                soundOn = true;
                Sound_Base.addRecord(temp_Sound, 0, 1);
            }
            // After the possible add, the enumeration is opened and its first id is the record
            // that gets overwritten.
            re = Sound_Base.enumerateRecords(null, null, false);
            re.reset();
            int recID = re.nextRecordId();
            Sound_Base.setRecord(recID, temp_Sound, 0, 1);
            Sound_Base.closeRecordStore();
            re.destroy();
        }
        catch (Exception ex)
        {
            ex.printStackTrace();
        }
    }

    /**
     * Resets the run (stage 1, score 0) and cuts the menu and HUD sprites out of their sheets.
     * Each createImage(w, h, 0) is a transparent w×h image; drawing the sheet at a negative offset
     * copies the w×h region at that offset.
     */
    private void loadMenuImages() {
        // Rebuilt on every entry to state 1, and run() enters state 1 only once, after the splash.
        this.stage = 1;
        this.score = 0;
        this.scoreStep = 0;
        // Clip 0 with type 1 becomes the hit sound played by the shot checks.
        this.sound = loadSound(this, 0, 1);
        this.menuBackground = loadImage(5);
        this.softkeyLeft = DirectUtils.createImage(11, 9, 0);
        this.softkeyLeft.getGraphics().drawImage(this.menuBackground, -91, -27, Graphics.TOP | Graphics.LEFT);
        this.softkeyRight = DirectUtils.createImage(11, 9, 0);
        this.softkeyRight.getGraphics().drawImage(this.menuBackground, -103, -27, Graphics.TOP | Graphics.LEFT);
        // The random source lives here, so stage 1's spawn rows and pickup rows need this setup to
        // have run first.
        this.random = new Random();
        // HUD icons share one row of image 6: coin at x 0, key at 12, gem at 24, and the 8x8 life
        // icon at 36, 4.
        final Image iconSheet = loadImage(6);
        this.iconKey = DirectUtils.createImage(12, 12, 0);
        this.iconGem = DirectUtils.createImage(12, 12, 0);
        this.iconCoin = DirectUtils.createImage(12, 12, 0);
        this.iconLife = DirectUtils.createImage(8, 8, 0);
        this.iconCoin.getGraphics().drawImage(iconSheet, 0, 0, Graphics.TOP | Graphics.LEFT);
        this.iconKey.getGraphics().drawImage(iconSheet, -12, 0, Graphics.TOP | Graphics.LEFT);
        this.iconGem.getGraphics().drawImage(iconSheet, -24, 0, Graphics.TOP | Graphics.LEFT);
        this.iconLife.getGraphics().drawImage(iconSheet, -36, -4, Graphics.TOP | Graphics.LEFT);
        // The water frames share image 15: big at x 0, large at 26, medium at 46, and the small
        // one below the medium at 46, 10.
        final Image waterSheet = loadImage(15);
        this.waterSmall = DirectUtils.createImage(8, 8, 0);
        this.waterMedium = DirectUtils.createImage(10, 10, 0);
        this.waterLarge = DirectUtils.createImage(20, 20, 0);
        this.waterBig = DirectUtils.createImage(26, 24, 0);
        this.waterBig.getGraphics().drawImage(waterSheet, 0, 0, Graphics.TOP | Graphics.LEFT);
        this.waterLarge.getGraphics().drawImage(waterSheet, -26, 0, Graphics.TOP | Graphics.LEFT);
        this.waterMedium.getGraphics().drawImage(waterSheet, -46, 0, Graphics.TOP | Graphics.LEFT);
        this.waterSmall.getGraphics().drawImage(waterSheet, -46, -10, Graphics.TOP | Graphics.LEFT);
        this.iconPlatform = loadImage(8);
        final Image arrowSheet = loadImage(9);
        this.smallIcon = DirectUtils.createImage(4, 6, 0);
        this.smallIcon.getGraphics().drawImage(arrowSheet, -43, -10, Graphics.TOP | Graphics.LEFT);
        // Arrow slots: 3 is cut from the sheet, and 2, 0 and 1 are turned copies, 0 and 1 on 5x10
        // canvases because a 90 degree turn swaps width and height; 6 is cut, and 4, 5 and 7 are
        // successive 90 degree turns from it.
        this.arrowImages = new Image[8];
        this.arrowImages[3] = DirectUtils.createImage(10, 5, 0);
        this.arrowImages[3].getGraphics().drawImage(arrowSheet, -24, -4, Graphics.TOP | Graphics.LEFT);
        this.arrowImages[2] = DirectUtils.createImage(10, 5, 0);
        // The last argument of DirectGraphics.drawImage is the rotation in degrees, or
        // FLIP_HORIZONTAL or FLIP_VERTICAL.
        DirectUtils.getDirectGraphics(this.arrowImages[2].getGraphics()).drawImage(this.arrowImages[3], 0, 0, Graphics.TOP | Graphics.LEFT, 180);
        this.arrowImages[0] = DirectUtils.createImage(5, 10, 0);
        DirectUtils.getDirectGraphics(this.arrowImages[0].getGraphics()).drawImage(this.arrowImages[3], 0, 0, Graphics.TOP | Graphics.LEFT, 90);
        this.arrowImages[1] = DirectUtils.createImage(5, 10, 0);
        DirectUtils.getDirectGraphics(this.arrowImages[1].getGraphics()).drawImage(this.arrowImages[0], 0, 0, Graphics.TOP | Graphics.LEFT, 180);
        this.arrowImages[6] = DirectUtils.createImage(9, 9, 0);
        this.arrowImages[6].getGraphics().drawImage(arrowSheet, -24, -9, Graphics.TOP | Graphics.LEFT);
        this.arrowImages[4] = DirectUtils.createImage(9, 9, 0);
        DirectUtils.getDirectGraphics(this.arrowImages[4].getGraphics()).drawImage(this.arrowImages[6], 0, 0, Graphics.TOP | Graphics.LEFT, 90);
        this.arrowImages[5] = DirectUtils.createImage(9, 9, 0);
        DirectUtils.getDirectGraphics(this.arrowImages[5].getGraphics()).drawImage(this.arrowImages[4], 0, 0, Graphics.TOP | Graphics.LEFT, 90);
        this.arrowImages[7] = DirectUtils.createImage(9, 9, 0);
        DirectUtils.getDirectGraphics(this.arrowImages[7].getGraphics()).drawImage(this.arrowImages[5], 0, 0, Graphics.TOP | Graphics.LEFT, 90);
        this.dotImage = DirectUtils.createImage(7, 7, 0);
        this.dotImage.getGraphics().drawImage(arrowSheet, -34, -9, Graphics.TOP | Graphics.LEFT);
        // The 30x8 player fallen image is cut from image 2 at x 28, and its horizontal mirror
        // serves the other facing.
        final Image platformSheet = loadImage(2);
        this.platformTile = DirectUtils.createImage(30, 8, 0);
        this.platformTile.getGraphics().drawImage(platformSheet, -28, 0, Graphics.TOP | Graphics.LEFT);
        this.platformTileFlip = DirectUtils.createImage(30, 8, 0);
        DirectUtils.getDirectGraphics(this.platformTileFlip.getGraphics()).drawImage(this.platformTile, 0, 0, Graphics.TOP | Graphics.LEFT, DirectGraphics.FLIP_HORIZONTAL);
        // Sheets are held only in locals, so after this method they become collectable.
        System.gc();
    }

    private void loadStageImages() {
        // Builds the boss-fight images for the current stage; updateGame calls it when a boss
        // begins, so the stage itself runs without them. Each case allocates a new levelImages
        // array.
        switch (stage) {
            case 1: {
                // Stage 1: five slices of image 14, slot 1 being the mirror of slot 0.
                this.levelImages = new Image[6];
                final Image image = loadImage(14);
                this.levelImages[0] = DirectUtils.createImage(51, 19, 0);
                this.levelImages[0].getGraphics().drawImage(image, -28, -41, Graphics.TOP | Graphics.LEFT);
                this.levelImages[2] = DirectUtils.createImage(10, 25, 0);
                this.levelImages[2].getGraphics().drawImage(image, -74, -12, Graphics.TOP | Graphics.LEFT);
                this.levelImages[3] = DirectUtils.createImage(10, 25, 0);
                this.levelImages[3].getGraphics().drawImage(image, -64, -12, Graphics.TOP | Graphics.LEFT);
                this.levelImages[4] = DirectUtils.createImage(12, 33, 0);
                this.levelImages[4].getGraphics().drawImage(image, -16, -42, Graphics.TOP | Graphics.LEFT);
                this.levelImages[5] = DirectUtils.createImage(8, 69, 0);
                this.levelImages[5].getGraphics().drawImage(image, -88, 35, Graphics.TOP | Graphics.LEFT);
                this.levelImages[1] = DirectUtils.createImage(51, 19, 0);
                // This slot is the vertical mirror of slot 0.
                DirectUtils.getDirectGraphics(this.levelImages[1].getGraphics()).drawImage(this.levelImages[0], 0, 0, Graphics.TOP | Graphics.LEFT, DirectGraphics.FLIP_VERTICAL);
                break;
            }
            case 2: {
                this.levelImages = new Image[3];
                // Stage 2: slot 1 is slot 0 mirrored sideways, the two 13x25 chunks sit at x 18
                // and 28, and bossShadow is bossImage mirrored sideways, so paint can draw the two
                // halves facing each other.
                final Image image = loadImage(1);
                this.levelImages[0] = DirectUtils.createImage(18, 28, 0);
                this.levelImages[1] = DirectUtils.createImage(18, 28, 0);
                this.levelImages[2] = DirectUtils.createImage(13, 28, 0);
                this.bossShadow = DirectUtils.createImage(34, 32, 0);
                this.bossImage = DirectUtils.createImage(34, 32, 0);
                this.levelImages[0].getGraphics().drawImage(image, 0, 0, Graphics.TOP | Graphics.LEFT);
                DirectUtils.getDirectGraphics(this.levelImages[1].getGraphics()).drawImage(this.levelImages[0], 0, 0, Graphics.TOP | Graphics.LEFT, DirectGraphics.FLIP_HORIZONTAL);
                this.levelImages[2].getGraphics().drawImage(image, -41, 0, Graphics.TOP | Graphics.LEFT);
                this.iceChunk2 = DirectUtils.createImage(13, 25, 0);
                this.iceChunk2.getGraphics().drawImage(image, -18, 0, Graphics.TOP | Graphics.LEFT);
                this.iceChunk3 = DirectUtils.createImage(13, 25, 0);
                this.iceChunk3.getGraphics().drawImage(image, -28, 0, Graphics.TOP | Graphics.LEFT);
                final Image bossSheet = loadImage(13);
                this.bossImage.getGraphics().drawImage(bossSheet, 0, -16, Graphics.TOP | Graphics.LEFT);
                DirectUtils.getDirectGraphics(this.bossShadow.getGraphics()).drawImage(this.bossImage, 0, 0, Graphics.TOP | Graphics.LEFT, DirectGraphics.FLIP_HORIZONTAL);
                break;
            }
            case 3: {
                this.levelImages = new Image[5];
                // Stage 3: five slices of image 12 stacked in rows at y 24, 56 and 64.
                final Image image = loadImage(12);
                this.levelImages[0] = DirectUtils.createImage(62, 32, 0);
                this.levelImages[1] = DirectUtils.createImage(53, 8, 0);
                this.levelImages[2] = DirectUtils.createImage(53, 8, 0);
                this.levelImages[3] = DirectUtils.createImage(4, 7, 0);
                this.levelImages[4] = DirectUtils.createImage(4, 7, 0);
                this.levelImages[0].getGraphics().drawImage(image, 0, -24, Graphics.TOP | Graphics.LEFT);
                this.levelImages[1].getGraphics().drawImage(image, 0, -56, Graphics.TOP | Graphics.LEFT);
                this.levelImages[2].getGraphics().drawImage(image, 0, -64, Graphics.TOP | Graphics.LEFT);
                this.levelImages[3].getGraphics().drawImage(image, -53, -56, Graphics.TOP | Graphics.LEFT);
                this.levelImages[4].getGraphics().drawImage(image, -57, -56, Graphics.TOP | Graphics.LEFT);
                this.stageImages = null;
                break;
            }
            case 4: {
                // Stage 4: six slices of image 11, with slot 5 taking the sheet's top-left 60x46.
                this.levelImages = new Image[6];
                this.levelImages[0] = DirectUtils.createImage(40, 42, 0);
                this.levelImages[1] = DirectUtils.createImage(14, 33, 0);
                this.levelImages[2] = DirectUtils.createImage(28, 14, 0);
                this.levelImages[3] = DirectUtils.createImage(50, 12, 0);
                this.levelImages[4] = DirectUtils.createImage(25, 23, 0);
                this.levelImages[5] = DirectUtils.createImage(60, 46, 0);
                System.out.println("1");
                final Image image = loadImage(11);
                this.levelImages[0].getGraphics().drawImage(image, 0, -60, Graphics.TOP | Graphics.LEFT);
                this.levelImages[1].getGraphics().drawImage(image, -60, 0, Graphics.TOP | Graphics.LEFT);
                this.levelImages[2].getGraphics().drawImage(image, 0, -45, Graphics.TOP | Graphics.LEFT);
                this.levelImages[3].getGraphics().drawImage(image, -28, -46, Graphics.TOP | Graphics.LEFT);
                this.levelImages[4].getGraphics().drawImage(image, -39, -59, Graphics.TOP | Graphics.LEFT);
                this.levelImages[5].getGraphics().drawImage(image, 0, 0, Graphics.TOP | Graphics.LEFT);
                break;
            }
            default:
                break;
        }
        // Sheets are locals, so after this method they become collectable.
        System.gc();
    }

    private void loadTileImages() {
        // Image 10 holds 19 cells of 16x16 in one row; cell i is cut at x = -16*i, the first two
        // go to bgTileSet and the rest to tileSet[i - 2], so cell 5 becomes tileSet[3] from x 80.
        // Only null slots are rebuilt, so cells a release method cleared are reloaded and kept
        // ones are reused.
        final Image tileSheet = loadImage(10);
        for (int index = 0; index < 19; ++index) {
            if (index < 2) {
                if (this.bgTileSet[index] == null) {
                    this.bgTileSet[index] = DirectUtils.createImage(16, 16, 0);
                    this.bgTileSet[index].getGraphics().drawImage(tileSheet, 0 - index * 16, 0, Graphics.TOP | Graphics.LEFT);
                }
            } else if (this.tileSet[index - 2] == null) {
                this.tileSet[index - 2] = DirectUtils.createImage(16, 16, 0);
                this.tileSet[index - 2].getGraphics().drawImage(tileSheet, 0 - index * 16, 0, Graphics.TOP | Graphics.LEFT);
            }
        }
        System.gc();
        final Image blockSheet = loadImage(7);
        // The stage-4 boss setup sets blockSet to null, so the array is recreated here; its six
        // images are rebuilt only when slot 0 is empty, as a set.
        if (this.blockSet == null) {
            this.blockSet = new Image[6];
        }
        // Two 25x17 blocks come from the sheet's top row, and four 16x16 blocks from the row at y
        // 17.
        if (this.blockSet[0] == null) {
            this.blockSet[0] = DirectUtils.createImage(25, 17, 0);
            this.blockSet[0].getGraphics().drawImage(blockSheet, 0, 0, Graphics.TOP | Graphics.LEFT);
            this.blockSet[1] = DirectUtils.createImage(25, 17, 0);
            this.blockSet[1].getGraphics().drawImage(blockSheet, -25, 0, Graphics.TOP | Graphics.LEFT);
            this.blockSet[2] = DirectUtils.createImage(16, 16, 0);
            this.blockSet[2].getGraphics().drawImage(blockSheet, -32, -17, Graphics.TOP | Graphics.LEFT);
            this.blockSet[3] = DirectUtils.createImage(16, 16, 0);
            this.blockSet[3].getGraphics().drawImage(blockSheet, -48, -17, Graphics.TOP | Graphics.LEFT);
            this.blockSet[4] = DirectUtils.createImage(16, 16, 0);
            this.blockSet[4].getGraphics().drawImage(blockSheet, 0, -17, Graphics.TOP | Graphics.LEFT);
            this.blockSet[5] = DirectUtils.createImage(16, 16, 0);
            this.blockSet[5].getGraphics().drawImage(blockSheet, -16, -17, Graphics.TOP | Graphics.LEFT);
        }
    }

    private void releaseStage1Images() {
        // Drops the stage-1 images and arrays and clears the boss and stage-end flags; nextStage
        // calls it on each tick of the stage-1 exit fade, and the menu paths call all four release
        // methods in a row, so repeat calls only reassign null.
        this.bannerImage = null;
        this.ledgeImage = null;
        this.groundTile = null;
        this.levelImages = null;
        this.enemies = null;
        this.stepImage = null;
        this.cloudImage = null;
        this.enemyPosX = null;
        this.enemyPosY = null;
        this.enemyState = null;
        this.enemyTimer = null;
        this.enemyFlags = null;
        this.enemyAnim = null;
        this.ropeImage = null;
        this.sparkImageFlip = null;
        this.sparkImage = null;
        this.tileBase = null;
        this.tileDeco = null;
        this.tileFront = null;
        this.bossActive = false;
        this.stageEndPending = false;
        this.spawnedCount = 0;
        System.gc();
    }

    private void releaseStage2Images() {
        this.waterBand1 = null;
        this.waterBand2 = null;
        this.levelImages = null;
        this.bonusList = null;
        this.tileLayer = null;
        // Clears tileSet slots 4 to 9 and 15 to 16 only; loadTileImages refills just those null
        // slots when the next stage loads.
        for (int index = 1; index < 17; ++index) {
            if (index >= 4 && index <= 9) {
                this.tileSet[index] = null;
            }
            if (index >= 15 && index <= 16) {
                this.tileSet[index] = null;
            }
        }
        this.enemies = null;
        this.sprites = null;
        this.tileBase = null;
        this.tileDeco = null;
        this.tileFront = null;
        this.sawX = null;
        this.sawY = null;
        this.enemyX = null;
        this.enemyY = null;
        this.springX = null;
        this.springY = null;
        this.platX = null;
        this.platY = null;
        this.spriteSpawned = null;
        this.bossActive = false;
        this.stageEndPending = false;
        this.enemies = null;
        System.gc();
    }

    private void releaseStage3Images() {
        // Drops the stage-3 images, lists and layers, and clears tileSet slots 2, 3, 10 and 11.
        this.groundTile = null;
        this.bannerImage = null;
        this.ledgeImage = null;
        this.bossRope = null;
        this.levelImages = null;
        this.bonusList = null;
        this.tileLayer = null;
        // Only the listed slots are cleared; the others stay for loadTileImages to reuse.
        for (int index = 0; index < 17; ++index) {
            if ((index >= 2 && index <= 3) || (index >= 10 && index <= 11)) {
                this.tileSet[index] = null;
            }
        }
        this.platX = null;
        this.platY = null;
        this.springX = null;
        this.springY = null;
        this.enemyX = null;
        this.enemyY = null;
        this.sawX = null;
        this.sawY = null;
        this.sprites = null;
        this.spriteSpawned = null;
        this.tileBase = null;
        this.tileDeco = null;
        this.tileFront = null;
        this.enemies = null;
        this.bossActive = false;
        this.stageEndPending = false;
        System.gc();
    }

    private void releaseStage4Images() {
        // Drops the stage-2 to 4 actor images, the stage-4 lists and layers, and clears the boss
        // and stage-end flags, so the next initStage rebuilds its images through the null checks.
        this.enemyImageA = null;
        this.enemyImageB = null;
        this.enemyImageC = null;
        this.enemyFlipA = null;
        this.enemyFlipB = null;
        this.enemyFlipC = null;
        this.enemyFrames = null;
        this.enemyAnim = null;
        this.enemyAnimGrid = null;
        this.levelImages = null;
        this.bonusList = null;
        this.tileLayer = null;
        this.tileBase = null;
        this.tileDeco = null;
        this.tileFront = null;
        this.enemyX = null;
        this.enemyY = null;
        this.sprites = null;
        this.spriteSpawned = null;
        this.bossActive = false;
        this.stageEndPending = false;
        this.enemies = null;
        System.gc();
    }

    // Images are packed back to back in one resource and XOR-masked with 7.
    private Image loadImage(final int index) {
        // Skips the sizes of all earlier entries and reads entry index: index 2 skips 1090 + 1209
        // = 2299 bytes and reads 936. Valid indices are 0 to 15; a failure is printed and the
        // method returns null.
        Image image = null;
        final int mask = 7;
        final short[] sizes = {
            (short)1090, (short)1209, (short)936, (short)204, (short)1753, (short)2955, (short)493, (short)818, (short)207, (short)394, (short)1675, (short)1367, (short)1253, (short)774, (short)2218, (short)1040
        };
        try {
            final InputStream resourceAsStream = this.getClass().getResourceAsStream("/des.mid");
            // Entries are packed back to back, so the start of entry index is the sum of all
            // earlier sizes.
            for (int i = 0; i < index; ++i) {
                resourceAsStream.skip((long)sizes[i]);
            }
            final byte[] buffer = new byte[sizes[index]];
            resourceAsStream.read(buffer);
            for (int j = 0; j < buffer.length; ++j) {
                buffer[j] ^= (byte)mask;
            }
            image = Image.createImage(buffer, 0, buffer.length);
            resourceAsStream.close();
        }
        catch (Exception ex) {
            ex.printStackTrace();
        }
        return image;
    }

    private void loadBulletImages() {
        // Shot images for four turns: slot 0 is cut 16x13 from image 0 at x 61, and slots 1 to 3
        // are it turned by 90, 180 and 270 degrees, with 13x16 canvases where width and height
        // swap. bulletLeft repeats this from the horizontal mirror. run() allocates both arrays
        // before calling.
        final Image image = loadImage(0);
        this.bulletRight[0] = DirectUtils.createImage(16, 13, 0);
        this.bulletRight[0].getGraphics().drawImage(image, -61, 0, Graphics.TOP | Graphics.LEFT);
        this.bulletLeft[0] = DirectUtils.createImage(this.bulletRight[0].getWidth(), this.bulletRight[0].getHeight(), 0);
        DirectUtils.getDirectGraphics(this.bulletLeft[0].getGraphics()).drawImage(this.bulletRight[0], 0, 0, Graphics.TOP | Graphics.LEFT, DirectGraphics.FLIP_HORIZONTAL);
        this.bulletRight[1] = DirectUtils.createImage(13, 16, 0);
        DirectUtils.getDirectGraphics(this.bulletRight[1].getGraphics()).drawImage(this.bulletRight[0], 0, 0, Graphics.TOP | Graphics.LEFT, 90);
        this.bulletRight[2] = DirectUtils.createImage(16, 13, 0);
        DirectUtils.getDirectGraphics(this.bulletRight[2].getGraphics()).drawImage(this.bulletRight[0], 0, 0, Graphics.TOP | Graphics.LEFT, 180);
        this.bulletRight[3] = DirectUtils.createImage(13, 16, 0);
        DirectUtils.getDirectGraphics(this.bulletRight[3].getGraphics()).drawImage(this.bulletRight[0], 0, 0, Graphics.TOP | Graphics.LEFT, 270);
        this.bulletLeft[1] = DirectUtils.createImage(13, 16, 0);
        DirectUtils.getDirectGraphics(this.bulletLeft[1].getGraphics()).drawImage(this.bulletLeft[0], 0, 0, Graphics.TOP | Graphics.LEFT, 90);
        this.bulletLeft[2] = DirectUtils.createImage(16, 13, 0);
        DirectUtils.getDirectGraphics(this.bulletLeft[2].getGraphics()).drawImage(this.bulletLeft[0], 0, 0, Graphics.TOP | Graphics.LEFT, 180);
        this.bulletLeft[3] = DirectUtils.createImage(13, 16, 0);
        DirectUtils.getDirectGraphics(this.bulletLeft[3].getGraphics()).drawImage(this.bulletLeft[0], 0, 0, Graphics.TOP | Graphics.LEFT, 270);
    }

    private void initStage() {
        // Resets stage flags and list capacities, then builds the current stage's pickups, layout,
        // player sizes and actor images. Stages 2 to 4 use the player created during stage 1.
        // Image sets guarded by null checks carry over from earlier stages unless a release method
        // cleared them.
        this.bgLayer = 0;
        this.bossDefeated = false;
        this.transitioning = false;
        this.stageTransition = false;
        // Capacities indexed by stage - 2, for stages 2, 3 and 4; loadMap allocates its lists from
        // these, so they must be in place before it runs.
        this.stageSpringCount[0] = 6;
        this.stageSpringCount[1] = 2;
        this.stageSpringCount[2] = 6;
        this.stagePlatCount[0] = 6;
        this.stagePlatCount[1] = 3;
        this.stagePlatCount[2] = 5;
        this.stageEnemyCount[0] = 3;
        this.stageEnemyCount[1] = 5;
        this.stageEnemyCount[2] = 6;
        this.stageSawCount[0] = 10;
        this.stageSawCount[1] = 6;
        this.stageSawCount[2] = 15;
        this.shotActive = false;
        switch (this.stage) {
            case 1: {
                this.bonusList = new int[1][4];
                // Stage 1: one pickup slot, four attacker slots, one boss slot and seven entries.
                this.projectiles = new Actor[4];
                this.enemies = new Stage[1];
                this.enemyPosX = new int[7];
                this.enemyPosY = new int[7];
                this.enemyState = new int[7];
                this.enemyTimer = new int[7];
                this.enemyFlags = new boolean[7];
                this.spawnCounter = 0;
                // The player is created once per run; nextStage resets and reuses it for later
                // stages.
                if (this.player == null) {
                    this.player = new Player((byte)6, States.DIR_RIGHT, this);
                }
                // spawnIndex starts at 30, the value at which hits count and the blink stops, so
                // the player enters stage 1 without invulnerability; the 7 px cell sizes match
                // stage 1's 7 px unit.
                this.player.spawnIndex = 30;
                this.player.colWidth = 7;
                this.player.cellSize = 7;
                this.player.rowHeight = 7;
                final Image image = loadImage(14);
                this.spawnedCount = 0;
                // Ground, banner, ledge, cloud, step and rope images are cut from image 14 at
                // fixed offsets.
                this.groundTile = DirectUtils.createImage(16, 32, 0);
                this.groundTile.getGraphics().drawImage(image, 0, -43, Graphics.TOP | Graphics.LEFT);
                // The 128x41 banner is two copies of the sheet's left 64x41, so its two halves
                // match and the scroll in paint can wrap at 128 px.
                this.bannerImage = DirectUtils.createImage(128, 41, 0);
                final Image halfBanner = DirectUtils.createImage(64, 41, 0);
                halfBanner.getGraphics().drawImage(image, 0, 0, Graphics.TOP | Graphics.LEFT);
                final Graphics graphics = this.bannerImage.getGraphics();
                graphics.drawImage(halfBanner, 0, 0, Graphics.TOP | Graphics.LEFT);
                graphics.drawImage(halfBanner, 64, 0, Graphics.TOP | Graphics.LEFT);
                this.ledgeImage = DirectUtils.createImage(77, 21, 0);
                this.ledgeImage.getGraphics().drawImage(image, 0, -75, Graphics.TOP | Graphics.LEFT);
                this.cloudImage = DirectUtils.createImage(57, 6, 0);
                this.cloudImage.getGraphics().drawImage(image, -28, -60, Graphics.TOP | Graphics.LEFT);
                this.stepImage = DirectUtils.createImage(33, 7, 0);
                this.stepImage.getGraphics().drawImage(image, -64, 0, Graphics.TOP | Graphics.LEFT);
                this.ropeImage = DirectUtils.createImage(24, 5, 0);
                this.ropeImage.getGraphics().drawImage(image, -64, 35, Graphics.TOP | Graphics.LEFT);
                final Image sparkSheet = loadImage(9);
                this.sparkImage = DirectUtils.createImage(24, 19, 0);
                this.sparkImage.getGraphics().drawImage(sparkSheet, 0, 0, Graphics.TOP | Graphics.LEFT);
                this.sparkImageFlip = DirectUtils.createImage(24, 5, 0);
                // sparkImageFlip is the rope image mirrored sideways, on a 24x5 canvas matching
                // the rope.
                DirectUtils.getDirectGraphics(this.sparkImageFlip.getGraphics()).drawImage(this.ropeImage, 0, 0, Graphics.TOP | Graphics.LEFT, DirectGraphics.FLIP_HORIZONTAL);
                // enemyAnim is built once: slots 3, 6, 7 and 0 are cut from image 0, and 2, 4, 5
                // and 9 are their horizontal mirrors. releaseStage1Images clears it, so stage 2
                // builds its own frames under the same check.
                if (this.enemyAnim == null) {
                    this.enemyAnim = new Image[10];
                    final Image animSheet = loadImage(0);
                    this.enemyAnim[3] = DirectUtils.createImage(18, 29, 0);
                    this.enemyAnim[3].getGraphics().drawImage(animSheet, 0, -21, Graphics.TOP | Graphics.LEFT);
                    this.enemyAnim[6] = DirectUtils.createImage(17, 29, 0);
                    this.enemyAnim[6].getGraphics().drawImage(animSheet, -18, -21, Graphics.TOP | Graphics.LEFT);
                    this.enemyAnim[7] = DirectUtils.createImage(17, 29, 0);
                    this.enemyAnim[7].getGraphics().drawImage(animSheet, -35, -21, Graphics.TOP | Graphics.LEFT);
                    this.enemyAnim[0] = DirectUtils.createImage(16, 33, 0);
                    this.enemyAnim[0].getGraphics().drawImage(animSheet, -52, -21, Graphics.TOP | Graphics.LEFT);
                    this.enemyAnim[2] = DirectUtils.createImage(18, 29, 0);
                    DirectUtils.getDirectGraphics(this.enemyAnim[2].getGraphics()).drawImage(this.enemyAnim[3], 0, 0, Graphics.TOP | Graphics.LEFT, DirectGraphics.FLIP_HORIZONTAL);
                    this.enemyAnim[4] = DirectUtils.createImage(17, 29, 0);
                    DirectUtils.getDirectGraphics(this.enemyAnim[4].getGraphics()).drawImage(this.enemyAnim[6], 0, 0, Graphics.TOP | Graphics.LEFT, DirectGraphics.FLIP_HORIZONTAL);
                    this.enemyAnim[5] = DirectUtils.createImage(17, 29, 0);
                    DirectUtils.getDirectGraphics(this.enemyAnim[5].getGraphics()).drawImage(this.enemyAnim[7], 0, 0, Graphics.TOP | Graphics.LEFT, DirectGraphics.FLIP_HORIZONTAL);
                    this.enemyAnim[9] = DirectUtils.createImage(17, 33, 0);
                    DirectUtils.getDirectGraphics(this.enemyAnim[9].getGraphics()).drawImage(this.enemyAnim[0], 0, 0, Graphics.TOP | Graphics.LEFT, DirectGraphics.FLIP_HORIZONTAL);
                }
                break;
            }
            case 2: {
                // Stage 2: three boss slots, the full tile set, and six pickups placed in the
                // vertical map.
                this.bodyBounce = 0;
                this.enemies = new Stage[3];
                this.loadTileImages();
                this.tileLayer = new short[2][9];
                if (this.stage == 2) {
                    (this.bonusList = new int[6][4])[0][0] = 12;
                    this.bonusList[0][1] = 7;
                    this.bonusList[0][2] = 2;
                    this.bonusList[0][3] = 1;
                    this.bonusList[1][0] = 2;
                    this.bonusList[1][1] = 20;
                    this.bonusList[1][2] = 4;
                    this.bonusList[1][3] = 1;
                    this.bonusList[2][0] = 13;
                    this.bonusList[2][1] = 40;
                    this.bonusList[2][2] = 1;
                    this.bonusList[2][3] = 1;
                    this.bonusList[3][0] = 13;
                    this.bonusList[3][1] = 59;
                    this.bonusList[3][2] = 1;
                    this.bonusList[3][3] = 1;
                    this.bonusList[4][0] = 0;
                    this.bonusList[4][1] = 46;
                    this.bonusList[4][2] = 4;
                    this.bonusList[4][3] = 1;
                    this.bonusList[5][0] = 13;
                    this.bonusList[5][1] = 72;
                    this.bonusList[5][2] = 2;
                    this.bonusList[5][3] = 1;
                    this.tileLayer[0][8] = 9;
                    this.tileLayer[0][7] = 4;
                    this.tileLayer[0][6] = 7;
                    this.tileLayer[0][5] = 0;
                    this.tileLayer[0][4] = 9;
                    this.tileLayer[0][3] = 2;
                    this.tileLayer[0][2] = 8;
                    this.tileLayer[0][1] = 5;
                    this.tileLayer[0][0] = 1;
                    this.tileLayer[1][8] = 64;
                    this.tileLayer[1][7] = 63;
                    this.tileLayer[1][6] = 52;
                    this.tileLayer[1][5] = 40;
                    this.tileLayer[1][4] = 32;
                    this.tileLayer[1][3] = 23;
                    this.tileLayer[1][2] = 15;
                    this.tileLayer[1][1] = 8;
                    this.tileLayer[1][0] = 1;
                }
            }
            // Stage 2 has no break above, so it continues into this shared setup; the stage-3 and
            // stage-4 parts below are skipped by their own stage checks.
            case 3:
            case 4: {
                if (this.stage == 3) {
                    this.errorCode = 9989;
                    (this.bonusList = new int[6][4])[0][0] = 20;
                    this.bonusList[0][1] = 2;
                    this.bonusList[0][2] = 1;
                    this.bonusList[0][3] = 1;
                    this.bonusList[1][0] = 26;
                    this.bonusList[1][1] = 3;
                    this.bonusList[1][2] = 4;
                    this.bonusList[1][3] = 1;
                    this.bonusList[2][0] = 43;
                    this.bonusList[2][1] = 2;
                    this.bonusList[2][2] = 2;
                    this.bonusList[2][3] = 1;
                    this.bonusList[3][0] = 72;
                    this.bonusList[3][1] = 2;
                    this.bonusList[3][2] = 4;
                    this.bonusList[3][3] = 1;
                    this.bonusList[4][0] = 69;
                    this.bonusList[4][1] = 6;
                    this.bonusList[4][2] = 2;
                    this.bonusList[4][3] = 1;
                    this.bonusList[5][0] = 65;
                    this.bonusList[5][1] = 4;
                    this.bonusList[5][2] = 1;
                    this.bonusList[5][3] = 1;
                    this.enemies = new Stage[1];
                    this.tileLayer = new short[2][4];
                    this.tileLayer[0][0] = 1;
                    this.tileLayer[0][1] = 14;
                    this.tileLayer[0][2] = 29;
                    this.tileLayer[0][3] = 51;
                    this.tileLayer[1][0] = 2;
                    this.tileLayer[1][1] = 6;
                    this.tileLayer[1][2] = 2;
                    this.tileLayer[1][3] = 4;
                    this.errorCode = 9988;
                }
                if (this.stage == 4) {
                    (this.bonusList = new int[8][4])[0][0] = 7;
                    this.bonusList[0][1] = 1;
                    this.bonusList[0][2] = 2;
                    this.bonusList[0][3] = 1;
                    this.bonusList[1][0] = 23;
                    this.bonusList[1][1] = 1;
                    this.bonusList[1][2] = 1;
                    this.bonusList[1][3] = 1;
                    this.bonusList[2][0] = 30;
                    this.bonusList[2][1] = 1;
                    this.bonusList[2][2] = 4;
                    this.bonusList[2][3] = 1;
                    this.bonusList[3][0] = 39;
                    this.bonusList[3][1] = 8;
                    this.bonusList[3][2] = 2;
                    this.bonusList[3][3] = 1;
                    this.bonusList[4][0] = 39;
                    this.bonusList[4][1] = 1;
                    this.bonusList[4][2] = 4;
                    this.bonusList[4][3] = 1;
                    this.bonusList[5][0] = 51;
                    this.bonusList[5][1] = 1;
                    this.bonusList[5][2] = 1;
                    this.bonusList[5][3] = 1;
                    this.bonusList[6][0] = 87;
                    this.bonusList[6][1] = 5;
                    this.bonusList[6][2] = 4;
                    this.bonusList[6][3] = 1;
                    this.bonusList[7][0] = 109;
                    this.bonusList[7][1] = 1;
                    this.bonusList[7][2] = 2;
                    this.bonusList[7][3] = 1;
                    (this.bossPath = new int[9][2])[0][0] = 76;
                    this.bossPath[0][1] = 88;
                    this.bossPath[1][0] = 80;
                    this.bossPath[1][1] = 88;
                    this.bossPath[2][0] = 152;
                    this.bossPath[2][1] = 160;
                    this.bossPath[3][0] = 224;
                    this.bossPath[3][1] = 232;
                    this.bossPath[4][0] = 288;
                    this.bossPath[4][1] = 292;
                    this.bossPath[5][0] = 280;
                    this.bossPath[5][1] = 300;
                    this.bossPath[6][0] = 428;
                    this.bossPath[6][1] = 448;
                    this.bossPath[7][0] = 140;
                    this.bossPath[7][1] = 148;
                    this.bossPath[8][0] = 352;
                    this.bossPath[8][1] = 356;
                    (this.bossPathY = new int[9][1])[0][0] = 52;
                    this.bossPathY[1][0] = 24;
                    this.bossPathY[2][0] = 28;
                    this.bossPathY[3][0] = 52;
                    this.bossPathY[4][0] = 52;
                    this.bossPathY[5][0] = 24;
                    this.bossPathY[6][0] = 52;
                    this.bossPathY[7][0] = 4;
                    this.bossPathY[8][0] = 16;
                    this.enemies = new Stage[1];
                    this.tileLayer = new short[2][5];
                    this.tileLayer[0][0] = 1;
                    this.tileLayer[0][1] = 18;
                    this.tileLayer[0][2] = 51;
                    this.tileLayer[0][3] = 77;
                    this.tileLayer[0][4] = 101;
                    this.tileLayer[1][0] = 2;
                    this.tileLayer[1][1] = 8;
                    this.tileLayer[1][2] = 2;
                    this.tileLayer[1][3] = 8;
                    this.tileLayer[1][4] = 2;
                }
                // Stages 2 to 4 use a 4 px unit, so the player's cell sizes drop from 7 to 4.
                this.player.colWidth = 4;
                this.player.cellSize = 4;
                this.player.rowHeight = 4;
                // Built once and kept through stages 2 to 4; the stage-4 boss setup and
                // releaseStage4Images clear them.
                if (this.enemyImageA == null) {
                    final Image enemySheet = loadImage(2);
                    this.enemyImageA = DirectUtils.createImage(11, 13, 0);
                    this.enemyImageA.getGraphics().drawImage(enemySheet, -100, 0, Graphics.TOP | Graphics.LEFT);
                    this.enemyImageB = DirectUtils.createImage(9, 13, 0);
                    this.enemyImageB.getGraphics().drawImage(enemySheet, -111, 0, Graphics.TOP | Graphics.LEFT);
                    this.enemyImageC = DirectUtils.createImage(18, 13, 0);
                    this.enemyImageC.getGraphics().drawImage(enemySheet, -120, 0, Graphics.TOP | Graphics.LEFT);
                    this.enemyFlipA = DirectUtils.createImage(this.enemyImageA.getWidth(), this.enemyImageA.getHeight(), 0);
                    DirectUtils.getDirectGraphics(this.enemyFlipA.getGraphics()).drawImage(this.enemyImageA, 0, 0, Graphics.TOP | Graphics.LEFT, DirectGraphics.FLIP_HORIZONTAL);
                    this.enemyFlipB = DirectUtils.createImage(this.enemyImageB.getWidth(), this.enemyImageB.getHeight(), 0);
                    DirectUtils.getDirectGraphics(this.enemyFlipB.getGraphics()).drawImage(this.enemyImageB, 0, 0, Graphics.TOP | Graphics.LEFT, DirectGraphics.FLIP_HORIZONTAL);
                    this.enemyFlipC = DirectUtils.createImage(this.enemyImageC.getWidth(), this.enemyImageC.getHeight(), 0);
                    DirectUtils.getDirectGraphics(this.enemyFlipC.getGraphics()).drawImage(this.enemyImageC, 0, 0, Graphics.TOP | Graphics.LEFT, DirectGraphics.FLIP_HORIZONTAL);
                }
                // Built once like the images above; frames 3 and 7 are mirrors of 2 and 5, and the
                // icon and flash images come from the same sheet.
                if (this.enemyFrames == null) {
                    this.enemyFrames = new Image[8];
                    final Image frameSheet = loadImage(1);
                    this.enemyFrames[2] = DirectUtils.createImage(22, 11, 0);
                    this.enemyFrames[2].getGraphics().drawImage(frameSheet, -84, 0, Graphics.TOP | Graphics.LEFT);
                    this.enemyFrames[5] = DirectUtils.createImage(19, 21, 0);
                    this.enemyFrames[5].getGraphics().drawImage(frameSheet, -65, 0, Graphics.TOP | Graphics.LEFT);
                    this.enemyFrames[1] = DirectUtils.createImage(11, 26, 0);
                    this.enemyFrames[1].getGraphics().drawImage(frameSheet, -54, 0, Graphics.TOP | Graphics.LEFT);
                    this.enemyIcon = DirectUtils.createImage(15, 14, 0);
                    this.enemyIcon.getGraphics().drawImage(frameSheet, -106, 0, Graphics.TOP | Graphics.LEFT);
                    this.flashImage = DirectUtils.createImage(8, 8, 0);
                    this.flashImage.getGraphics().drawImage(frameSheet, -84, -11, Graphics.TOP | Graphics.LEFT);
                    this.enemyFrames[3] = DirectUtils.createImage(this.enemyFrames[2].getWidth(), this.enemyFrames[2].getHeight(), 0);
                    DirectUtils.getDirectGraphics(this.enemyFrames[3].getGraphics()).drawImage(this.enemyFrames[2], 0, 0, Graphics.TOP | Graphics.LEFT, DirectGraphics.FLIP_HORIZONTAL);
                    this.enemyFrames[7] = DirectUtils.createImage(this.enemyFrames[5].getWidth(), this.enemyFrames[5].getHeight(), 0);
                    DirectUtils.getDirectGraphics(this.enemyFrames[7].getGraphics()).drawImage(this.enemyFrames[5], 0, 0, Graphics.TOP | Graphics.LEFT, DirectGraphics.FLIP_HORIZONTAL);
                }
                // Layer sizes as [columns][rows]: stage 2 is 14 wide and 88 tall and scrolls
                // vertically; stages 3 and 4 are 88 and 128 wide and 14 tall and scroll sideways.
                if (this.stage == 2) {
                    this.tileBase = new byte[14][88];
                    this.tileDeco = new byte[14][88];
                    this.tileFront = new byte[14][88];
                }
                else if (this.stage == 3) {
                    this.tileBase = new byte[88][14];
                    this.tileDeco = new byte[88][14];
                    this.tileFront = new byte[88][14];
                }
                else if (this.stage == 4) {
                    this.tileBase = new byte[128][14];
                    this.tileDeco = new byte[128][14];
                    this.tileFront = new byte[128][14];
                }
                // The map size follows the arrays just allocated, so later code reads mapWidth and
                // mapHeight rather than fixed numbers.
                this.visibleCols = this.mapWidth = this.tileBase.length;
                this.visibleRows = this.mapHeight = this.tileBase[0].length;
                this.errorCode = 9970;
                // The map loads after the layers exist and mapHeight is set, because loadMap
                // clears the layers and converts rows to world y with mapHeight.
                this.loadMap(this.stage);
                this.errorCode = 9971;
                // shiftMap runs after loadMap because it moves the loaded tiles and positions.
                if (this.stage == 2) {
                    this.shiftMap();
                }
                if (this.stage == 2) {
                    // Each 128x16 water band repeats one 16x16 tile eight times; paint stacks
                    // eight bands to fill 128 px and switches bands with waterFrame.
                    this.waterBand1 = Image.createImage(128, 16);
                    this.waterBand2 = Image.createImage(128, 16);
                    final Graphics band1Graphics = this.waterBand1.getGraphics();
                    final Graphics band2Graphics = this.waterBand2.getGraphics();
                    final Image waterSheet = loadImage(13);
                    final Image waterTile1 = Image.createImage(16, 16);
                    final Image waterTile2 = Image.createImage(16, 16);
                    waterTile1.getGraphics().drawImage(waterSheet, 0, 0, Graphics.TOP | Graphics.LEFT);
                    waterTile2.getGraphics().drawImage(waterSheet, -16, 0, Graphics.TOP | Graphics.LEFT);
                    for (byte b = 0; b < 8; ++b) {
                        band1Graphics.drawImage(waterTile1, b * 16, 0, Graphics.TOP | Graphics.LEFT);
                        band2Graphics.drawImage(waterTile2, b * 16, 0, Graphics.TOP | Graphics.LEFT);
                    }
                }
                else if (this.stage == 3) {
                    // Stage 3 reuses the ground and ledge images from image 14 and adds the rope
                    // image from image 12.
                    final Image image = loadImage(14);
                    this.groundTile = DirectUtils.createImage(16, 32, 0);
                    this.groundTile.getGraphics().drawImage(image, 0, -43, Graphics.TOP | Graphics.LEFT);
                    this.ledgeImage = DirectUtils.createImage(77, 21, 0);
                    this.ledgeImage.getGraphics().drawImage(image, 0, -74, Graphics.TOP | Graphics.LEFT);
                    final Image ropeSheet = loadImage(12);
                    this.bossRope = DirectUtils.createImage(31, 24, 0);
                    this.bossRope.getGraphics().drawImage(ropeSheet, 0, 0, Graphics.TOP | Graphics.LEFT);
                }
                // Same check as on stage 1: after releaseStage1Images this builds the stage-2 to 4
                // frames, plus enemyAnimGrid, whose row 0 holds mirrors of row 1.
                if (this.enemyAnim == null) {
                    this.enemyAnim = new Image[10];
                    this.enemyAnimGrid = new Image[2][3];
                    final Image animSheet = loadImage(0);
                    this.enemyAnim[3] = DirectUtils.createImage(18, 12, 0);
                    this.enemyAnim[3].getGraphics().drawImage(animSheet, 0, 0, Graphics.TOP | Graphics.LEFT);
                    this.enemyAnim[0] = DirectUtils.createImage(10, 21, 0);
                    this.enemyAnim[0].getGraphics().drawImage(animSheet, -51, 0, Graphics.TOP | Graphics.LEFT);
                    this.enemyAnim[6] = DirectUtils.createImage(16, 15, 0);
                    this.enemyAnim[6].getGraphics().drawImage(animSheet, -18, 0, Graphics.TOP | Graphics.LEFT);
                    this.enemyAnim[7] = DirectUtils.createImage(17, 21, 0);
                    this.enemyAnim[7].getGraphics().drawImage(animSheet, -34, 0, Graphics.TOP | Graphics.LEFT);
                    final Image gridSheet = loadImage(2);
                    this.enemyAnim[1] = DirectUtils.createImage(28, 9, 0);
                    this.enemyAnim[1].getGraphics().drawImage(gridSheet, 0, 0, Graphics.TOP | Graphics.LEFT);
                    this.enemyAnimGrid[1][0] = DirectUtils.createImage(7, 14, 0);
                    this.enemyAnimGrid[1][0].getGraphics().drawImage(gridSheet, -58, 0, Graphics.TOP | Graphics.LEFT);
                    this.enemyAnimGrid[1][1] = DirectUtils.createImage(14, 14, 0);
                    this.enemyAnimGrid[1][1].getGraphics().drawImage(gridSheet, -65, 0, Graphics.TOP | Graphics.LEFT);
                    this.enemyAnimGrid[1][2] = DirectUtils.createImage(21, 14, 0);
                    this.enemyAnimGrid[1][2].getGraphics().drawImage(gridSheet, -79, 0, Graphics.TOP | Graphics.LEFT);
                    this.enemyAnim[2] = DirectUtils.createImage(this.enemyAnim[3].getWidth(), this.enemyAnim[3].getHeight(), 0);
                    DirectUtils.getDirectGraphics(this.enemyAnim[2].getGraphics()).drawImage(this.enemyAnim[3], 0, 0, Graphics.TOP | Graphics.LEFT, DirectGraphics.FLIP_HORIZONTAL);
                    this.enemyAnim[9] = DirectUtils.createImage(this.enemyAnim[0].getWidth(), this.enemyAnim[0].getHeight(), 0);
                    DirectUtils.getDirectGraphics(this.enemyAnim[9].getGraphics()).drawImage(this.enemyAnim[0], 0, 0, Graphics.TOP | Graphics.LEFT, DirectGraphics.FLIP_HORIZONTAL);
                    this.enemyAnim[4] = DirectUtils.createImage(this.enemyAnim[6].getWidth(), this.enemyAnim[6].getHeight(), 0);
                    DirectUtils.getDirectGraphics(this.enemyAnim[4].getGraphics()).drawImage(this.enemyAnim[6], 0, 0, Graphics.TOP | Graphics.LEFT, DirectGraphics.FLIP_HORIZONTAL);
                    this.enemyAnim[5] = DirectUtils.createImage(this.enemyAnim[7].getWidth(), this.enemyAnim[7].getHeight(), 0);
                    DirectUtils.getDirectGraphics(this.enemyAnim[5].getGraphics()).drawImage(this.enemyAnim[7], 0, 0, Graphics.TOP | Graphics.LEFT, DirectGraphics.FLIP_HORIZONTAL);
                    this.enemyAnim[8] = DirectUtils.createImage(this.enemyAnim[1].getWidth(), this.enemyAnim[1].getHeight(), 0);
                    DirectUtils.getDirectGraphics(this.enemyAnim[8].getGraphics()).drawImage(this.enemyAnim[1], 0, 0, Graphics.TOP | Graphics.LEFT, DirectGraphics.FLIP_HORIZONTAL);
                    this.enemyAnimGrid[0][0] = DirectUtils.createImage(this.enemyAnimGrid[1][0].getWidth(), this.enemyAnimGrid[1][0].getHeight(), 0);
                    DirectUtils.getDirectGraphics(this.enemyAnimGrid[0][0].getGraphics()).drawImage(this.enemyAnimGrid[1][0], 0, 0, Graphics.TOP | Graphics.LEFT, DirectGraphics.FLIP_HORIZONTAL);
                    this.enemyAnimGrid[0][1] = DirectUtils.createImage(this.enemyAnimGrid[1][1].getWidth(), this.enemyAnimGrid[1][1].getHeight(), 0);
                    DirectUtils.getDirectGraphics(this.enemyAnimGrid[0][1].getGraphics()).drawImage(this.enemyAnimGrid[1][1], 0, 0, Graphics.TOP | Graphics.LEFT, DirectGraphics.FLIP_HORIZONTAL);
                    this.enemyAnimGrid[0][2] = DirectUtils.createImage(this.enemyAnimGrid[1][2].getWidth(), this.enemyAnimGrid[1][2].getHeight(), 0);
                    DirectUtils.getDirectGraphics(this.enemyAnimGrid[0][2].getGraphics()).drawImage(this.enemyAnimGrid[1][2], 0, 0, Graphics.TOP | Graphics.LEFT, DirectGraphics.FLIP_HORIZONTAL);
                }
                break;
            }
            default:
                break;
        }
        // Every stage starts outside a boss fight, whatever the case above did.
        this.bossActive = false;
    }

    /**
     * The new thread runs run() until exitRequested is set.
     */
    public final void startGameThread() {
        (this.gameThread = new Thread(this)).start();
    }

    private void loadMap(final int stageNumber) {
        // Reads "/map" + (stage - 2) + ".mid", so stage 2 reads /map0.mid. The stream holds two
        // -1-terminated lists of (value, column, row) triples, for tileFront then tileBase,
        // followed by a count byte and (kind, column, row) object records. All tiles start at -1.
        // Any read or index failure switches to the error screen with the message.
        this.platformIndex = -1;
        this.springIndex = -1;
        this.enemyIndex = -1;
        this.sawIndex = -1;
        try {
            final InputStream resourceAsStream = this.getClass().getResourceAsStream(new StringBuffer().append("/map").append(stageNumber - 2).append(".mid").toString());
            final DataInputStream dataInputStream = new DataInputStream(resourceAsStream);
            // List sizes come from the stage count arrays, index stage - 2; the errorCode steps
            // mark which allocation or store was reached if one fails.
            this.springX = new int[this.stageSpringCount[stageNumber - 2]];
            this.springY = new int[this.stageSpringCount[stageNumber - 2]];
            this.errorCode = 1200;
            this.platX = new int[this.stagePlatCount[stageNumber - 2]];
            this.errorCode = 1201;
            this.platY = new int[this.stagePlatCount[stageNumber - 2]];
            this.errorCode = 1202;
            this.platType = new int[this.stagePlatCount[stageNumber - 2]];
            this.errorCode = 1203;
            this.enemyX = new int[this.stageEnemyCount[stageNumber - 2]];
            this.errorCode = 1204;
            this.enemyY = new int[this.stageEnemyCount[stageNumber - 2]];
            this.errorCode = 1205;
            this.sawX = new int[this.stageSawCount[stageNumber - 2]];
            this.errorCode = 1206;
            this.sawY = new int[this.stageSawCount[stageNumber - 2]];
            this.errorCode = 1207;
            this.sawType = new byte[this.stageSawCount[stageNumber - 2]];
            this.errorCode = 1208;
            // The loop covers the map columns; spring and platform lists are set to -1 in the same
            // loop, which reaches all their slots because their capacities do not exceed the
            // column count.
            for (int i = 0; i < this.tileBase.length; ++i) {
                if (i < this.stageSpringCount[stageNumber - 2]) {
                    this.springX[i] = -1;
                    this.springY[i] = -1;
                }
                if (i < this.stagePlatCount[stageNumber - 2]) {
                    this.platX[i] = -1;
                    this.platY[i] = -1;
                    this.platType[i] = -1;
                }
                for (int j = 0; j < this.tileBase[0].length; ++j) {
                    this.tileBase[i][j] = -1;
                    this.tileDeco[i][j] = -1;
                    this.tileFront[i][j] = -1;
                }
            }
            // Tile lists are (value, column, row) triples terminated by -1.
            for (byte value = dataInputStream.readByte(); value != -1; value = dataInputStream.readByte()) {
                final byte column = dataInputStream.readByte();
                final byte row = dataInputStream.readByte();
                // tileFront values index bgTileSet directly.
                this.tileFront[column][row] = value;
            }
            for (byte value = dataInputStream.readByte(); value != -1; value = dataInputStream.readByte()) {
                final byte column = dataInputStream.readByte();
                final byte row = dataInputStream.readByte();
                // Stored base values are 2 above the tileSet index, because the first two sheet
                // cells went to bgTileSet: a stored 5 becomes tileSet[3], which is sheet cell 5.
                this.tileBase[column][row] = (byte)(value - 2);
            }
            // A count of 0 or less means no objects; otherwise count + 1 records are read, since k
            // runs from 0 to count inclusive.
            final byte objectCount = dataInputStream.readByte();
            if (objectCount > 0) {
                for (int k = 0; k <= objectCount; ++k) {
                    final byte kind = dataInputStream.readByte();
                    final byte column = dataInputStream.readByte();
                    final byte row = dataInputStream.readByte();
                    // Kinds below 6 also mark a blockSet image in tileDeco at the object's cell;
                    // kinds 2, 3 and 5 do only that, while 6 and 7 create actors only.
                    if (kind < 6) {
                        this.tileDeco[column][row] = kind;
                    }
                    switch (kind) {
                        case 0: {
                            ++this.platformIndex;
                            this.errorCode = 1209;
                            this.platX[this.platformIndex] = 4 * column;
                            this.errorCode = 1210;
                            // Rows count down from the top, so y = (mapHeight - 1 - row) * 4
                            // measures up from the bottom: with mapHeight 14, row 10 gives y 12.
                            this.platY[this.platformIndex] = (this.mapHeight - 1 - row) * 4;
                            this.errorCode = 1211;
                            this.platType[this.platformIndex] = 2;
                            this.errorCode = 1212;
                            break;
                        }
                        case 1: {
                            this.errorCode = 1213;
                            ++this.platformIndex;
                            this.errorCode = 1214;
                            this.platX[this.platformIndex] = 4 * column;
                            this.errorCode = 1215;
                            this.platY[this.platformIndex] = (this.mapHeight - 1 - row) * 4;
                            this.errorCode = 1216;
                            this.platType[this.platformIndex] = 3;
                            this.errorCode = 1217;
                            break;
                        }
                        case 4: {
                            this.errorCode = 1218;
                            ++this.springIndex;
                            this.errorCode = 1219;
                            this.springX[this.springIndex] = 4 * column;
                            this.errorCode = 1220;
                            this.springY[this.springIndex] = (this.mapHeight - 1 - row) * 4;
                            this.errorCode = 1221;
                            break;
                        }
                        case 6: {
                            this.errorCode = 1222;
                            ++this.enemyIndex;
                            this.errorCode = 1223;
                            this.enemyX[this.enemyIndex] = 4 * column;
                            this.errorCode = 1224;
                            this.enemyY[this.enemyIndex] = (this.mapHeight - 1 - row) * 4;
                            this.errorCode = 1225;
                            break;
                        }
                        case 7: {
                            this.errorCode = 1226;
                            ++this.sawIndex;
                            this.errorCode = 1227;
                            this.sawX[this.sawIndex] = 4 * column;
                            this.errorCode = 1228;
                            this.sawY[this.sawIndex] = (this.mapHeight - 1 - row) * 4;
                            this.errorCode = 1229;
                            // Saws placed at y 192 or 204 may spawn up to 4 times; all others
                            // once.
                            if (this.sawY[this.sawIndex] == 192 || this.sawY[this.sawIndex] == 204) {
                                this.errorCode = 1230;
                                this.sawType[this.sawIndex] = 4;
                                this.errorCode = 1231;
                            }
                            else {
                                this.errorCode = 1232;
                                this.sawType[this.sawIndex] = 1;
                                this.errorCode = 1233;
                            }
                            break;
                        }
                        default:
                            break;
                    }
                }
            }
            // Each index ends at its count minus 1, so adding 4 gives the total: 3 enemies, 10
            // saws, 6 springs and 6 platforms leave 2 + 9 + 5 + 5 + 4 = 25 slots.
            this.sprites = new Actor[this.enemyIndex + this.sawIndex + this.springIndex + this.platformIndex + 4];
            this.spriteSpawned = new byte[this.enemyIndex + this.sawIndex + this.springIndex + this.platformIndex + 4];
            dataInputStream.close();
        }
        catch (Exception ex) {
            this.gameState = this.errorScreenState;
            this.errorMessage = new StringBuffer().append("readMap").append(ex.toString()).toString();
            this.repaint();
            this.serviceRepaints();
            System.out.println(new StringBuffer().append("sold_num=").append(this.sawIndex).append(":").append(this.stageSawCount.length).toString());
            ex.printStackTrace();
        }
    }

    private void spawnSprites() {
        // Fills sprites by block: enemies, then saws, then springs, then platforms, each list
        // index offset by the blocks before it. With enemyIndex 2, sawIndex 9, springIndex 5 and
        // platformIndex 5, slots 0-2 are enemies, 3-12 saws (slot - 3), 13-18 springs (slot - 13)
        // and 19-24 platforms (slot - 19). A slot is refilled only while empty and under its spawn
        // limit.
        for (int index = 0; index < this.sprites.length; ++index) {
            if (index >= 0 && index <= this.enemyIndex) {
                if (this.sprites[index] == null && this.spriteSpawned[index] < 1) {
                    this.sprites[index] = new Actor(this.enemyX[index], this.enemyY[index], this, 1, 7);
                    ++this.spriteSpawned[index];
                }
            }
            else if (index <= this.enemyIndex + 1 + this.sawIndex) {
                if (this.sprites[index] == null && this.spriteSpawned[index] < this.sawType[index - this.enemyIndex - 1]) {
                    // Saw actors are given a patrol range from their x to x + 12.
                    this.sprites[index] = new Actor(this.sawX[index - this.enemyIndex - 1], this.sawY[index - this.enemyIndex - 1], this.sawX[index - this.enemyIndex - 1], this.sawX[index - this.enemyIndex - 1] + 12, 2, this);
                    ++this.spriteSpawned[index];
                }
            }
            else if (index <= this.enemyIndex + 1 + this.sawIndex + 1 + this.springIndex) {
                if (this.sprites[index] == null && this.spriteSpawned[index] < 1) {
                    this.sprites[index] = new Actor(this.springX[index - this.enemyIndex - this.sawIndex - 2], this.springY[index - this.enemyIndex - this.sawIndex - 2], this, 5, -1);
                    ++this.spriteSpawned[index];
                }
            }
            else if (index <= this.enemyIndex + 1 + this.sawIndex + 1 + this.springIndex + 1 + this.platformIndex && this.sprites[index] == null && this.spriteSpawned[index] < 1) {
                this.sprites[index] = new Actor(this.platX[index - this.enemyIndex - this.sawIndex - this.springIndex - 3], this.platY[index - this.enemyIndex - this.sawIndex - this.springIndex - 3], this, 4, this.platType[index - this.enemyIndex - this.sawIndex - this.springIndex - 3]);
                ++this.spriteSpawned[index];
            }
        }
    }

    private void updateSprites() {
        // Per-tick step for map actors: a live one picks a direction and fires when inside a
        // 40-unit square from the camera corner, or has its shot flag cleared when outside. Shots
        // advance every 2 ticks through maxStep. A finished actor is removed only when it has no
        // active shot.
        for (int index = 0; index < this.sprites.length; ++index) {
            if (this.sprites[index] != null) {
                if (!this.sprites[index].dead) {
                    this.sprites[index].chooseDirection();
                    // The window runs from the camera's x and y to 39 units past them, about the
                    // 160 px the camera shows at 4 px per unit.
                    if (this.sprites[index].tileX >= this.player.offsetX && this.sprites[index].tileX <= this.player.offsetX + 39 && this.sprites[index].tileY >= this.player.offsetY && this.sprites[index].tileY <= this.player.offsetY + 39) {
                        if (this.sprites[index].bulletState[3] == 0) {
                            this.sprites[index].fire();
                        }
                    }
                    else {
                        this.sprites[index].bulletState[3] = 0;
                    }
                }
                this.sprites[index].move();
                this.sprites[index].updateCollisions();
                if (this.sprites[index].bulletState[3] != 0) {
                    --this.sprites[index].maxStep;
                    if (this.sprites[index].maxStep == 0) {
                        this.sprites[index].maxStep = 2;
                        this.sprites[index].advanceShot();
                    }
                }
                else if (this.sprites[index].finished) {
                    switch (this.sprites[index].kind) {
                        case 4:
                        case 5: {
                            // Actor positions are in world units, 4 per cell with y upward, so
                            // they are turned back into a top-based row: tileY 40 with mapHeight
                            // 88 is cell 10 from the bottom, layer row 77. Kind 5 clears a 2x2
                            // block of cells, kind 4 one cell.
                            final int column = this.sprites[index].tileX / 4;
                            final int row = this.sprites[index].tileY / 4;
                            if (this.sprites[index].kind == 5) {
                                this.tileDeco[column][this.mapHeight - 1 - row] = -1;
                                this.tileDeco[column][this.mapHeight - 1 - row - 1] = -1;
                                this.tileDeco[column + 1][this.mapHeight - 1 - row] = -1;
                                this.tileDeco[column + 1][this.mapHeight - 1 - row - 1] = -1;
                                break;
                            }
                            this.tileDeco[column][this.mapHeight - 1 - row] = -1;
                            break;
                        }
                        default:
                            break;
                    }
                    this.sprites[index] = null;
                }
            }
        }
    }

    private void nextStage() {
        // Runs every tick while transitioning. During the fade it steps fadeStep up to 10 and then
        // counts transitionTimer to 20, 28 calls in all, releasing the finished stage's images on
        // each of them while lives remain. Once the fade ends it moves to the next stage, or shows
        // the summary (state 4) past stage 4 or with no lives left.
        if (this.stageTransition) {
            this.fadeState = 1;
            if (this.fadeStep < 10) {
                ++this.fadeStep;
            }
            if (this.fadeStep == 10) {
                ++this.transitionTimer;
            }
            if (this.transitionTimer == 20) {
                this.stageTransition = false;
            }
        }
        // The release runs only while the fade is still on and lives remain; on game over the
        // images stay until the menu paths release them.
        if (this.player.lifeCount > 0) {
            switch (this.stage) {
                case 1: {
                    if (this.stageTransition) {
                        this.releaseStage1Images();
                    }
                    break;
                }
                case 2: {
                    if (this.stageTransition) {
                        this.releaseStage2Images();
                    }
                    break;
                }
                case 3: {
                    if (this.stageTransition) {
                        this.releaseStage3Images();
                    }
                    break;
                }
                case 4: {
                    if (this.stageTransition) {
                        this.releaseStage4Images();
                    }
                    break;
                }
                default:
                    break;
            }
        }
        if (!this.stageTransition) {
            this.transitioning = false;
            // stage is raised even on game over; the summary screen does not read it.
            ++this.stage;
            if (this.stage > 4 || this.stage <= 0) {
                this.gameState = 4;
            }
            else if (this.player.lifeCount > 0) {
                // The next stage is built and the player reset, with pickup counts starting again
                // at 0.
                this.initStage();
                this.coinCount = 0;
                this.keyCount = 0;
                this.gemCount = 0;
                this.bombPending = false;
                this.player.reset();
                this.player.dead = false;
                // The boss images from loadStageImages are dropped; the next stage's boss loads
                // its own.
                this.bossImage = null;
                this.bossShadow = null;
            }
            else {
                this.transitioning = false;
                this.stageTransition = false;
                this.gameState = 4;
            }
        }
        System.gc();
        // fadeStep returns to 0 only after a completed fade, ready for the next transition.
        if (!this.stageTransition && this.fadeStep == 10) {
            this.fadeStep = 0;
        }
    }

    /**
     * One gameplay tick: extra lives, pickups, then the stage's own logic, then shared shot
     * handling. Stage 1 leaves its block with break stageUpdate. Stages 2 to 4 share three
     * exclusive modes after the switch: normal play, the end-of-stage slide (stageEndPending), and
     * the boss fight (bossActive).
     */
    private void updateGame() {
        // Every 8000 points earns an extra life.
        if (this.score - this.scoreStep >= 8000) {
            this.player.lifeCount += (this.score - this.scoreStep) / 8000;
            this.scoreStep += 8000 * ((this.score - this.scoreStep) / 8000);
        }
        if (!this.player.dead) {
            this.checkPickups();
        }
        stageUpdate: {
            switch (this.stage) {
                case 1: {
                    if (this.player.dead) {
                        this.movePlayer();
                    }
                    else if (!this.player.attacking && !this.player.dead && !this.bossActive && this.keyHeld) {
                        // Stage 1 vertical movement: keypad 8 or code -2 decreases the row,
                        // and keypad 2 or -1 increases it. The row stays within 1..14, and
                        // enemyPosY[0] follows the player.
                        if (this.lastKey == KEY_NUM8 || this.lastKey == -2) {
                            if (this.player.row > 1) {
                                --this.player.row;
                                --this.enemyPosY[0];
                            }
                        }
                        else if (this.lastKey == KEY_NUM2 || this.lastKey == -1) {
                            if (this.player.row < 14) {
                                ++this.player.row;
                                ++this.enemyPosY[0];
                            }
                        }
                        this.player.prevCol = this.player.col;
                        this.player.prevRow = this.player.row;
                    }
                    // Every 20 ticks one attacker enters at column 19 on a row within 2 of the
                    // player's (nextInt() % 3 gives -2 to 2), pushed back into 1 to 20 by random
                    // steps of 1 or 2. When the ring slot is still busy nothing spawns that turn,
                    // as spawnTimer resets anyway.
                    if (this.spawnedCount < 100 && !this.player.dead) {
                        ++this.spawnTimer;
                        if (this.spawnTimer == 20) {
                            this.spawnTimer = 0;
                            if (this.projectiles[this.spawnIndex] == null) {
                                (this.projectiles[this.spawnIndex] = new Actor((byte)2, (byte)2, this)).tileX = 19;
                                int row = this.player.row + this.random.nextInt() % 3;
                                while (row <= 0 || row > 20) {
                                    if (row > 20) {
                                        row -= Math.abs(this.random.nextInt() % 2) + 1;
                                    }
                                    if (row <= 0) {
                                        row += Math.abs(this.random.nextInt() % 2) + 1;
                                    }
                                }
                                this.projectiles[this.spawnIndex].tileY = row;
                                ++this.spawnedCount;
                                ++this.spawnIndex;
                                if (this.spawnIndex == this.projectiles.length) {
                                    this.spawnIndex = 0;
                                }
                            }
                        }
                    }
                    // An attacker leaves the ring when it passes column -33 or when its dead
                    // animation reaches frame 10.
                    for (int index = 0; index < this.projectiles.length; ++index) {
                        if (this.projectiles[index] != null) {
                            if (!this.projectiles[index].dead) {
                                this.projectiles[index].move();
                                this.projectiles[index].updateCollisions();
                                this.projectiles[index].updatePosition();
                            }
                            if (this.projectiles[index].tileX < -33) {
                                this.projectiles[index] = null;
                            }
                            else if (this.projectiles[index].dead && this.projectiles[index].frame == 10) {
                                this.projectiles[index] = null;
                            }
                        }
                    }
                    // The pickup schedule stops once the boss has started, but a pickup already
                    // out keeps moving and expiring.
                    if (!this.bossActive) {
                        this.updateBonusSpawn();
                    }
                    this.updateBonusTimer();
                    if (this.spawnedCount >= 50 && this.spawnedCount < 90) {
                        this.animDelay = 2;
                        this.animStep = 8;
                    }
                    else {
                        this.animDelay = 4;
                        this.animStep = 4;
                    }
                    // After the 100th attacker, spawnCounter waits 100 ticks; then the boss images
                    // load and the boss object is created once.
                    if (this.spawnedCount == 100) {
                        if (this.spawnCounter < 100) {
                            ++this.spawnCounter;
                        }
                        else {
                            if (!this.bossActive) {
                                this.loadStageImages();
                                this.bossActive = true;
                                if (this.enemies[0] == null) {
                                    this.enemies[0] = new Stage(this, -1);
                                }
                            }
                            // stepImage is dropped once all four attacker slots are empty.
                            if (this.stepImage != null && this.projectiles[0] == null && this.projectiles[1] == null && this.projectiles[2] == null && this.projectiles[3] == null) {
                                this.stepImage = null;
                            }
                            if (this.bossActive) {
                                ++this.bossTimer;
                                // The boss logic runs every 3rd tick. An altitude of -10 means the
                                // boss is finished, which starts the stage transition.
                                if (this.bossTimer == 3) {
                                    this.bossTimer = 0;
                                    this.enemies[0].updateState();
                                    this.enemies[0].spawnObjects();
                                    if (this.enemies[0].altitude == -10) {
                                        this.transitioning = true;
                                        this.stageTransition = true;
                                        this.fadeState = 1;
                                        this.fadeStep = 1;
                                        this.transitionTimer = 0;
                                    }
                                }
                                ++this.bossAttackTimer;
                                if (this.bossAttackTimer == 10) {
                                    this.bossAttackTimer = 0;
                                    // The push only applies when the player is below column 17 and
                                    // neither jumping nor dead.
                                    if (this.player.col < 17 && !this.player.attacking && !this.player.dead) {
                                        ++this.player.col;
                                        this.player.prevCol = this.player.col;
                                    }
                                    this.updateEnemyFlags();
                                }
                            }
                        }
                    }
                    // A pending drop keeps the player in motion each tick.
                    if (this.bombPending) {
                        this.player.falling = true;
                        this.player.firing = true;
                    }
                    // Walking goes through update when there is no block contact and no drop, or
                    // when jumping; otherwise advance moves the player for the current stage.
                    if (!this.player.dead) {
                        if (this.player.firing) {
                            if ((!this.player.collidesWithBlock() && !this.bombPending) || this.player.attacking) {
                                this.player.update();
                            }
                            else {
                                this.player.advance(this.stage);
                            }
                        }
                        else {
                            // A player not walking shows frame 1.
                            this.player.animFrame = 1;
                        }
                    }
                    break stageUpdate;
                }
                case 2: {
                    // Stage 2 swaps its water band every 6 ticks; the plain breaks only leave the
                    // switch, so stage 2 continues into the shared code below, unlike stage 1's
                    // break stageUpdate.
                    ++this.waterTimer;
                    if (this.waterTimer == 6) {
                        this.waterTimer = 0;
                        if (this.waterFrame == 1) {
                            this.waterFrame = 0;
                            break;
                        }
                        if (this.waterFrame == 0) {
                            this.waterFrame = 1;
                        }
                    }
                    break;
                }
                case 3:
                case 4:
                    break;
                default:
                    break stageUpdate;
            }
            // Normal play on stages 2 to 4: falling, camera, end line, and map actors.
            if (!this.stageEndPending && !this.bossActive) {
                if (this.player.dead) {
                    this.movePlayer();
                }
                else {
                    // Standing still where isFreeCell reports the cell is not free starts a drop.
                    if (!this.player.firing && !this.player.isFreeCell(this.player.col, this.player.row, this.stage)) {
                        this.bombPending = true;
                    }
                    // Dropping to or below the camera's bottom row kills the player.
                    if (this.player.row - this.player.offsetY <= 0) {
                        this.player.dead = true;
                    }
                    if (this.player.firing) {
                        this.player.update();
                    }
                    else {
                        this.player.animFrame = 1;
                    }
                    // The camera follows vertically: when the player is more than 17 rows above
                    // its bottom it rises a unit, below 12 it sinks (stages 3 and 4 only). The top
                    // limit is mapHeight*4 - 33 on stages 3 and 4, 23 for 14 rows, and mapHeight*4
                    // - 65 on stage 2, 287 for 88 rows.
                    if (this.player.row - this.player.offsetY > 17) {
                        if (this.stage > 2) {
                            if (this.player.offsetY < this.mapHeight * 4 - 1 - 32) {
                                ++this.player.offsetY;
                            }
                        }
                        else if (this.stage == 2 && this.player.offsetY < this.mapHeight * 4 - 32 - 1 - 32) {
                            ++this.player.offsetY;
                        }
                    }
                    else if (this.player.row - this.player.offsetY < 12 && this.stage > 2 && this.player.offsetY > 0) {
                        --this.player.offsetY;
                    }
                    this.anchorX = this.player.offsetX;
                    this.anchorY = this.player.offsetY;
                    // End lines: row 319 on stage 2, column 320 on stage 3, past column 480 on
                    // stage 4.
                    switch (this.stage) {
                        case 2: {
                            if (this.player.row >= 319) {
                                this.stageEndPending = true;
                            }
                            break;
                        }
                        case 3: {
                            if (this.player.col >= 320) {
                                this.stageEndPending = true;
                            }
                            break;
                        }
                        case 4: {
                            if (this.player.col > 480) {
                                this.stageEndPending = true;
                            }
                            break;
                        }
                        default:
                            break;
                    }
                }
                // All actors first update collisions and position, then empty slots are refilled
                // and live ones step.
                if (this.sprites != null) {
                    for (int index2 = 0; index2 < this.sprites.length; ++index2) {
                        if (this.sprites[index2] != null) {
                            this.sprites[index2].updateCollisions();
                            this.sprites[index2].updatePosition();
                        }
                    }
                }
                this.spawnSprites();
                this.updateSprites();
            }
            else if (this.stageEndPending) {
                // End-of-stage slide: the camera moves one unit a tick until it is 29 units (stage
                // 2, upward), 17 or 16 units (stages 3 and 4, rightward) past the anchor, then the
                // boss images load and the fight starts.
                switch (this.stage) {
                    case 2: {
                        if (this.player.offsetY - this.anchorY < 29) {
                            ++this.player.offsetY;
                            break;
                        }
                        this.loadStageImages();
                        // Stage 2's fight creates three bosses with 3, 2 and 1; the water bands
                        // and map actors are dropped and the camera is fixed at 316.
                        this.enemies[0] = new Stage(this, 3);
                        this.enemies[1] = new Stage(this, 2);
                        this.enemies[2] = new Stage(this, 1);
                        this.waterBand1 = null;
                        this.waterBand2 = null;
                        this.stageEndPending = false;
                        this.bossActive = true;
                        this.visibleCols = 14;
                        this.player.offsetY = 316;
                        this.sprites = null;
                        break;
                    }
                    case 3: {
                        if (this.player.offsetX - this.anchorX < 17) {
                            ++this.player.offsetX;
                            break;
                        }
                        this.loadStageImages();
                        if (this.enemies[0] == null) {
                            this.enemies[0] = new Stage(this, 2);
                        }
                        this.stageEndPending = false;
                        this.bossActive = true;
                        this.sprites = null;
                        break;
                    }
                    case 4: {
                        if (this.player.offsetX - this.anchorX < 16) {
                            ++this.player.offsetX;
                            break;
                        }
                        if (this.tileSet[1] == null) {
                            this.tileSet[1] = null;
                        }
                        // Stage 4 drops tiles 12 to 14, the block set and the map-actor images
                        // before loading its boss images; loadTileImages rebuilds blockSet if a
                        // later load needs it.
                        for (int i = 12; i < 15; ++i) {
                            this.tileSet[i] = null;
                        }
                        this.sprites = null;
                        this.blockSet = null;
                        this.enemyFrames = null;
                        this.enemyIcon = null;
                        this.enemyImageA = null;
                        this.enemyFlipA = null;
                        this.enemyImageB = null;
                        this.enemyImageC = null;
                        this.enemyFlipB = null;
                        this.enemyFlipC = null;
                        this.loadStageImages();
                        if (this.enemies[0] == null) {
                            this.enemies[0] = new Stage(this, 2);
                        }
                        this.stageEndPending = false;
                        this.bossActive = true;
                        break;
                    }
                    default:
                        break;
                }
            }
            else if (this.bossActive) {
                // In every boss fight the camera still sinks on stages 3 and 4 when the player is
                // under 12 rows above it.
                if (this.player.row - this.player.offsetY < 12 && this.stage > 2 && this.player.offsetY > 0) {
                    --this.player.offsetY;
                }
                if (this.player.dead) {
                    this.movePlayer();
                }
                else if (this.player.firing) {
                    this.player.update();
                    // During a fight, a walking player who goes below row -1 dies.
                    if (this.player.row < -1) {
                        this.player.dead = true;
                    }
                }
                else {
                    this.player.animFrame = 1;
                }
                switch (this.stage) {
                    case 2: {
                        if (this.enemies != null) {
                            for (int index3 = 0; index3 < this.enemies.length; ++index3) {
                                if (this.enemies[index3] != null) {
                                    // animCounter goes back to 0 after reaching 1, so each stage-2
                                    // boss steps every tick. While no area shot is active prepared
                                    // is cleared, so the next area shot can damage that boss
                                    // again. A boss reporting hit leaves its slot.
                                    ++this.enemies[index3].animCounter;
                                    if (this.enemies[index3].animCounter == 1) {
                                        if (!this.enemies[index3].blocked) {
                                            this.enemies[index3].updateState();
                                            if (!this.shotActive) {
                                                this.enemies[index3].prepared = false;
                                            }
                                        }
                                        this.enemies[index3].spawnObjects();
                                        this.enemies[index3].animCounter = 0;
                                        if (this.enemies[index3].hit) {
                                            this.enemies[index3] = null;
                                        }
                                    }
                                }
                            }
                            // With all three slots empty and the player not attacking,
                            // bossDefeated is set and paint shows the jump prompt; the fade starts
                            // when, during a jump's fall, the player is exactly 5 rows above
                            // prevRow.
                            if (this.enemies[0] == null && this.enemies[1] == null && this.enemies[2] == null && !this.player.attacking) {
                                this.bossDefeated = true;
                            }
                        }
                        if (this.bossDefeated && this.player.attacking && this.player.falling && this.player.row - this.player.prevRow == 5) {
                            this.bossDefeated = true;
                            this.transitioning = true;
                            this.stageTransition = true;
                            this.fadeState = 1;
                            this.fadeStep = 1;
                            this.transitionTimer = 0;
                        }
                        break;
                    }
                    case 3: {
                        if (this.enemies[0] != null) {
                            if (!this.enemies[0].blocked) {
                                this.enemies[0].updateState();
                                if (!this.shotActive) {
                                    this.enemies[0].prepared = false;
                                }
                                this.enemies[0].spawnObjects();
                            }
                            if (this.enemies[0].shotPhaseA) {
                                this.enemies[0].updateObjects();
                            }
                            // While this boss is active, two temporary actors start from its
                            // position; when both have gone (past x 138 or finished) the boss
                            // turns inactive and is marked hurt.
                            if (this.enemies[0].active) {
                                this.stageSawCount[1] = 2;
                                if (this.sprites != null) {
                                    for (int index4 = 0; index4 < 2; ++index4) {
                                        if (this.sprites[index4] != null) {
                                            this.sprites[index4].move();
                                            this.sprites[index4].updateCollisions();
                                            if (this.sprites[index4].minX > 138 || this.sprites[index4].finished) {
                                                this.sprites[index4] = null;
                                            }
                                        }
                                    }
                                    if (this.sprites[0] == null && this.sprites[1] == null) {
                                        this.sprites = null;
                                        this.enemies[0].active = false;
                                        this.enemies[0].hurt = true;
                                    }
                                }
                                else {
                                    this.sprites = new Actor[2];
                                    this.sprites[0] = new Actor(this.enemies[0].stateX + 10 - 5, this.enemies[0].stateY, this.enemies[0].stateX, this.enemies[0].stateX + 46, 3, this);
                                    this.sprites[1] = new Actor(this.enemies[0].stateX + 8 - 5, this.enemies[0].stateY, this.enemies[0].stateX - 2, this.enemies[0].stateX + 46, 3, this);
                                }
                            }
                            if (this.enemies[0].hit) {
                                this.enemies[0] = null;
                            }
                            break;
                        }
                        // With the stage-3 boss gone, walking past column 127 ends the stage.
                        if (this.player.prevCol > 127) {
                            this.bossDefeated = true;
                            this.transitioning = true;
                            this.stageTransition = true;
                            this.fadeState = 1;
                            this.fadeStep = 1;
                            this.transitionTimer = 0;
                        }
                        break;
                    }
                    case 4: {
                        if (this.enemies[0] != null) {
                            if (!this.enemies[0].blocked) {
                                this.enemies[0].updateState();
                                if (!this.shotActive) {
                                    this.enemies[0].prepared = false;
                                    this.enemies[0].ready = false;
                                }
                                this.enemies[0].spawnObjects();
                            }
                            else if (this.bossPhase == 0) {
                                this.player.form = States.DIR_RIGHT;
                                this.player.facing = States.DIR_RIGHT;
                                this.player.firing = true;
                                this.player.subTick = 0;
                                this.player.movingRight = true;
                                this.player.movingLeft = false;
                            }
                            this.enemies[0].updateObjects();
                            if (this.enemies[0].hit) {
                                this.enemies[0] = null;
                                this.bossPhase = 1;
                            }
                            break;
                        }
                        // Phase 1 is set in the same tick the slot clears, and the fade starts on
                        // the next tick.
                        if (this.bossPhase == 1) {
                            this.transitioning = true;
                            this.stageTransition = true;
                            this.fadeState = 1;
                            this.fadeStep = 1;
                            this.transitionTimer = 0;
                        }
                        break;
                    }
                    default:
                        break;
                }
            }
            // A pending drop on stages 2 to 4 advances once more after the mode logic.
            if (this.bombPending && !this.player.dead && this.player != null) {
                this.player.advance(this.stage);
            }
        }
        // Shared by all stages: every 3 ticks a ready, live player adds a shot. Shots of kinds 0
        // to 2 age one step a tick and are switched off once their x or y leaves the screen. The
        // player's phase then picks which shot update runs.
        if (this.player != null) {
            --this.player.maxAmmo;
            if (this.player.maxAmmo == 0) {
                this.player.maxAmmo = 3;
                if (this.player.ready && !this.player.dead && !this.transitioning && !this.stageEndPending) {
                    this.player.spawnSprite();
                }
            }
            for (int index5 = 0; index5 < 10; ++index5) {
                if (this.player.sprites[7][index5] == 1) {
                    switch (this.player.sprites[2][index5]) {
                        case 0:
                        case 1:
                        case 2: {
                            ++this.player.sprites[6][index5];
                            if (this.player.sprites[3][index5] <= this.screenWidth && this.player.sprites[3][index5] >= 0 && this.player.sprites[4][index5] <= this.screenHeight && this.player.sprites[4][index5] >= 0) {
                                break;
                            }
                            this.player.sprites[7][index5] = 0;
                            break;
                        }
                        default:
                            break;
                    }
                }
            }
            switch (this.player.phase) {
                case 0:
                case 2: {
                    this.player.updateSprites();
                    return;
                }
                case 1: {
                    this.player.layoutSprites();
                    return;
                }
                default:
                    return;
            }
        }
    }

    private void checkCollisions() {
        // Called from paint once per repaint. Stage 1 checks the boss fight; stages 2 to 4 check
        // player shots on bosses and, once spawnIndex is exactly 30 (invulnerability over), boss
        // contact and, on stage 4, the nine hazard spans.
        switch (this.stage) {
            case 1: {
                if (!this.stageTransition) {
                    this.checkPlayerHits();
                }
                break;
            }
            case 2:
            case 3:
            case 4: {
                if (!this.stageTransition && !this.player.dead) {
                    this.checkBulletHits();
                    if (this.player.spawnIndex == 30) {
                        this.checkEnemyHits(this.stage);
                        if (this.stage == 4) {
                            for (int i = 0; i < 9; ++i) {
                                int hazardY;
                                // A span becomes a screen box: x from (x0 - offsetX)*4 to (x1 -
                                // offsetX)*4 and an 8 px band from 127 - hazardY. With span {76,
                                // 88}, offsetX 60, height 52 and offsetY 40: x 64 to 112, hazardY
                                // 48, y 79 to 87. Spans 7 and 8 get 8 more, placing them 8 px
                                // higher.
                                if (i < 7) {
                                    hazardY = (this.bossPathY[i][0] - this.player.offsetY) * 4;
                                }
                                else {
                                    hazardY = (this.bossPathY[i][0] - this.player.offsetY) * 4 + 8;
                                }
                                if (this.rectsOverlap(this.player.boundLeft, this.player.boundRight, this.player.boundRightAlt, this.player.boundLeftAlt, this.player.boundTop, this.player.boundTopAlt, this.player.boundBottom, this.player.boundBottomAlt, (this.bossPath[i][0] - this.player.offsetX) * 4, (this.bossPath[i][1] - this.player.offsetX) * 4, (this.bossPath[i][1] - this.player.offsetX) * 4, (this.bossPath[i][0] - this.player.offsetX) * 4, 127 - hazardY, 127 - hazardY, 127 - hazardY + 8, 127 - hazardY + 8)) {
                                    this.player.dead = true;
                                    this.playerKnocked = true;
                                    this.player.firing = false;
                                    this.knockbackY = this.player.row;
                                    this.knockbackX = this.player.col;
                                }
                            }
                        }
                    }
                }
                break;
            }
            default:
                break;
        }
    }

    private void drawTransition(final Graphics graphics, final int width, final int height, final int mode, final int unused, final int step) {
        // Draws four black rectangles, one from each screen corner, each up to half the width and
        // height. Mode 1 grows them with step and fills the screen black at 10; mode 0 shrinks
        // them and fills white at 10. With width 128 and step 5 in mode 1, each corner is 64 -
        // 64*5/10 = 32 px wide. Callers start a fade at step 1.
        final int halfWidth = width >> 1;
        final int halfHeight = height >> 1;
        if (mode == 1) {
            if (step < 10) {
                final Image corner = Image.createImage(halfWidth - halfWidth * (10 - step) / 10, halfHeight - halfHeight * (10 - step) / 10);
                final Graphics cornerGraphics = corner.getGraphics();
                cornerGraphics.setColor(0);
                cornerGraphics.fillRect(0, 0, corner.getWidth(), corner.getHeight());
                graphics.drawImage(corner, 0, 0, Graphics.TOP | Graphics.LEFT);
                graphics.drawImage(corner, width, 0, Graphics.RIGHT | Graphics.TOP);
                graphics.drawImage(corner, 0, height, Graphics.LEFT | Graphics.BOTTOM);
                graphics.drawImage(corner, width, height, Graphics.RIGHT | Graphics.BOTTOM);
            }
            else {
                graphics.setColor(0);
                graphics.fillRect(0, 0, width, height);
            }
        }
        else if (mode == 0) {
            if (step < 10) {
                final Image corner = Image.createImage(halfWidth - halfWidth * step / 10, halfHeight - halfHeight * step / 10);
                final Graphics cornerGraphics = corner.getGraphics();
                cornerGraphics.setColor(0);
                cornerGraphics.fillRect(0, 0, corner.getWidth(), corner.getHeight());
                graphics.drawImage(corner, 0, 0, Graphics.TOP | Graphics.LEFT);
                graphics.drawImage(corner, width, 0, Graphics.RIGHT | Graphics.TOP);
                graphics.drawImage(corner, 0, height, Graphics.LEFT | Graphics.BOTTOM);
                graphics.drawImage(corner, width, height, Graphics.RIGHT | Graphics.BOTTOM);
            }
            else {
                graphics.setColor(16777215);
                graphics.fillRect(0, 0, width, height);
            }
        }
    }

    /**
     * Draws two consecutive frames of the four-image water animation at (x, y) and returns frame +
     * 2 for the caller to store. frame % 16 picks the image in blocks of four: 0-3 small at +8,
     * 4-7 medium at +4, 8-11 and 12-15 the large ones at the corner. From frame 3 it draws the
     * small then the medium image and returns 5; a negative frame matches no block and comes back
     * unchanged.
     */
    public final int drawAnimatedTiles(int frame, final int x, final int y, final Graphics graphics) {
        for (int i = 0; i < 2; ++i) {
            if (frame % 16 >= 0 && frame % 16 < 4) {
                graphics.drawImage(this.waterSmall, x + 8, y + 8, Graphics.TOP | Graphics.LEFT);
                ++frame;
            }
            else if (frame % 16 >= 4 && frame % 16 < 8) {
                graphics.drawImage(this.waterMedium, x + 4, y + 4, Graphics.TOP | Graphics.LEFT);
                ++frame;
            }
            else if (frame % 16 >= 8 && frame % 16 < 12) {
                graphics.drawImage(this.waterLarge, x, y, Graphics.TOP | Graphics.LEFT);
                ++frame;
            }
            else if (frame % 16 >= 12 && frame % 16 < 16) {
                graphics.drawImage(this.waterBig, x, y, Graphics.TOP | Graphics.LEFT);
                ++frame;
            }
        }
        return frame;
    }

    private void drawRoundIndicator(final Graphics graphics, final int centerX, final int centerY, final int radius) {
        // Fills a circle of the given radius centred on the point, as a round rect whose arc
        // equals its 2r size. The colour follows shotPower % 3, two steps of the first colour then
        // one of the second, so the ring flickers as it grows.
        if (this.shotPower % 3 == 0 || this.shotPower % 3 == 1) {
            graphics.setColor(16769536);
        }
        else {
            graphics.setColor(16739584);
        }
        graphics.fillRoundRect(centerX - radius, centerY - radius, radius + radius, radius + radius, radius + radius, radius + radius);
    }

    private void drawBonuses(final Graphics graphics) {
        // Draws each active pickup anchored bottom-left at x = (column*4 - offsetX)*4 and y =
        // height - (row*4 - offsetY)*4. Column 12 at offsetX 0 lands at x 192; the bounds check
        // skips anything not between -20 and width + 10 across, or -20 and height down. Kinds
        // other than 1, 2 and 4 draw nothing.
        if (this.bonusList != null) {
            for (int index = 0; index < this.bonusList.length; ++index) {
                if (this.bonusList[index][3] == 1) {
                    final int bonusX = (this.bonusList[index][0] * 4 - this.player.offsetX) * 4;
                    final int bonusY = this.getHeight() - (this.bonusList[index][1] * 4 - this.player.offsetY) * 4;
                    if (bonusX > -20 && bonusX < this.getWidth() + 10 && bonusY > -20 && bonusY < this.getHeight()) {
                        switch (this.bonusList[index][2]) {
                            case 1: {
                                graphics.drawImage(this.iconCoin, bonusX, bonusY, Graphics.LEFT | Graphics.BOTTOM);
                                break;
                            }
                            case 2: {
                                graphics.drawImage(this.iconGem, bonusX, bonusY, Graphics.LEFT | Graphics.BOTTOM);
                                break;
                            }
                            case 4: {
                                graphics.drawImage(this.iconKey, bonusX, bonusY, Graphics.LEFT | Graphics.BOTTOM);
                                break;
                            }
                            default:
                                break;
                        }
                    }
                }
            }
        }
    }

    // Moves the stage-2 map up by 8 rows and adjusts object positions accordingly.
    private void shiftMap() {
        // Rows move from i to i + 8, eight rows lower on screen and 32 world units lower, which
        // the loops below match with y -= 32. Rows go from 79 down to 0 so each source row is
        // copied before anything lands on it; an upward loop would copy row 0 into 8 and then
        // again into 16. Rows 80 to 87 are overwritten and rows 0 to 7 end empty.
        for (int i = 79; i >= 0; --i) {
            for (int j = 0; j < 14; ++j) {
                this.tileBase[j][i + 8] = this.tileBase[j][i];
                this.tileBase[j][i] = -1;
                this.tileFront[j][i + 8] = this.tileFront[j][i];
                this.tileFront[j][i] = -1;
                this.tileDeco[j][i + 8] = this.tileDeco[j][i];
                this.tileDeco[j][i] = -1;
            }
        }
        // The loops use index 0 of the count arrays, the stage-2 capacities, since only stage 2
        // calls this.
        for (int i = 0; i < this.stagePlatCount[0]; ++i) {
            this.platY[i] -= 32;
        }
        for (int i = 0; i < this.stageSpringCount[0]; ++i) {
            this.springY[i] -= 32;
        }
        for (int i = 0; i < this.stageEnemyCount[0]; ++i) {
            this.enemyY[i] -= 32;
        }
        for (int i = 0; i < this.stageSawCount[0]; ++i) {
            this.sawY[i] -= 32;
        }
    }

    /**
     * Draws the visible cells in three layers each: tileFront through bgTileSet (stages 3 and 4
     * only), tileBase through tileSet, and tileDeco through blockSet on top. The window starts at
     * the camera's bottom row, climbs viewRows + 1 rows and spans viewCols columns; an exception
     * stops drawing for that frame.
     */
    private void drawMap(final Graphics graphics) {
        int drawX;
        int drawY;
        // The clip is reset because earlier drawing may have narrowed it.
        graphics.setClip(0, 0, this.screenWidth, this.screenHeight);
        try {
            for (int row = this.mapHeight - 1 - this.player.offsetY / 4; row > this.mapHeight - 1 - this.player.offsetY / 4 - (this.viewRows + 1); --row) {
                for (int col = this.player.offsetX / 4; col < this.player.offsetX / 4 + this.viewCols; ++col) {
                    if (col >= 0 && col < this.mapWidth && row >= 0 && row < this.mapHeight) {
                        if (this.stage > 2 && this.tileFront[col][row] >= 0) {
                            // Each cell is 16 px and each camera unit shifts 4 px. With offsetX 10
                            // the first column is 2, drawn at x = 0 - 2*4 = -8. With mapHeight 14
                            // and offsetY 0, row 13 lands at y = screenHeight - 16; with offsetY
                            // 6, row 12 lands at screenHeight - 8.
                            drawX = (col - this.player.offsetX / 4) * 16 - this.player.offsetX % 4 * 4;
                            drawY = this.screenHeight - (this.mapHeight - 1 - row - this.player.offsetY / 4 + 1) * 16 + this.player.offsetY % 4 * 4;
                            if (drawX > -32 && drawX < this.screenWidth + 32 && drawY > -32 && drawY < this.screenHeight + 32) {
                                graphics.drawImage(this.bgTileSet[this.tileFront[col][row]], drawX, drawY, Graphics.LEFT | Graphics.TOP);
                            }
                        }
                        if (this.tileBase[col][row] >= 0) {
                            drawX = (col - this.player.offsetX / 4) * 16 - this.player.offsetX % 4 * 4;
                            drawY = this.screenHeight - (this.mapHeight - 1 - row - this.player.offsetY / 4 + 1) * 16 + this.player.offsetY % 4 * 4;
                            if (drawX > -32 && drawX < this.screenWidth + 32 && drawY > -32 && drawY < this.screenHeight + 32) {
                                graphics.drawImage(this.tileSet[this.tileBase[col][row]], drawX, drawY, Graphics.LEFT | Graphics.TOP);
                            }
                        }
                        if (this.tileDeco[col][row] >= 0) {
                            drawX = (col - this.player.offsetX / 4) * 16 - this.player.offsetX % 4 * 4;
                            drawY = this.screenHeight - (this.mapHeight - 1 - row - this.player.offsetY / 4 + 1) * 16 + this.player.offsetY % 4 * 4;
                            if (drawX > -32 && drawX < this.screenWidth + 32 && drawY > -32 && drawY < this.screenHeight + 32) {
                                graphics.drawImage(this.blockSet[this.tileDeco[col][row]], drawX, drawY, Graphics.LEFT | Graphics.TOP);
                            }
                        }
                    }
                    // On the last column of the window the next column is also drawn, for this row
                    // and the row above, so a partly scrolled right edge and top row are covered.
                    if (col == this.player.offsetX / 4 + this.viewCols - 1) {
                        if (col + 1 >= 0 && col + 1 < this.mapWidth && row >= 0 && row < this.mapHeight) {
                            if (this.stage > 2 && this.tileFront[col + 1][row] >= 0) {
                                drawX = (col + 1 - this.player.offsetX / 4) * 16 - this.player.offsetX % 4 * 4;
                                drawY = this.screenHeight - (this.mapHeight - 1 - row - this.player.offsetY / 4 + 1) * 16 + this.player.offsetY % 4 * 4;
                                if (drawX > -32 && drawX < this.screenWidth + 32 && drawY > -32 && drawY < this.screenHeight + 32) {
                                    graphics.drawImage(this.bgTileSet[this.tileFront[col + 1][row]], drawX, drawY, Graphics.LEFT | Graphics.TOP);
                                }
                            }
                            if (this.tileBase[col + 1][row] >= 0) {
                                drawX = (col + 1 - this.player.offsetX / 4) * 16 - this.player.offsetX % 4 * 4;
                                drawY = this.screenHeight - (this.mapHeight - 1 - row - this.player.offsetY / 4 + 1) * 16 + this.player.offsetY % 4 * 4;
                                if (drawX > -32 && drawX < this.screenWidth + 32 && drawY > -32 && drawY < this.screenHeight + 32) {
                                    graphics.drawImage(this.tileSet[this.tileBase[col + 1][row]], drawX, drawY, Graphics.LEFT | Graphics.TOP);
                                }
                            }
                            if (this.tileDeco[col + 1][row] >= 0) {
                                drawX = (col + 1 - this.player.offsetX / 4) * 16 - this.player.offsetX % 4 * 4;
                                drawY = this.screenHeight - (this.mapHeight - 1 - row - this.player.offsetY / 4 + 1) * 16 + this.player.offsetY % 4 * 4;
                                if (drawX > -32 && drawX < this.screenWidth + 32 && drawY > -32 && drawY < this.screenHeight + 32) {
                                    graphics.drawImage(this.blockSet[this.tileDeco[col + 1][row]], drawX, drawY, Graphics.LEFT | Graphics.TOP);
                                }
                            }
                        }
                        if (col + 1 >= 0 && col + 1 < this.mapWidth && row - 1 >= 0 && row - 1 < this.mapHeight) {
                            if (this.stage > 2 && this.tileFront[col + 1][row - 1] >= 0) {
                                drawX = (col + 1 - this.player.offsetX / 4) * 16 - this.player.offsetX % 4 * 4;
                                drawY = this.screenHeight - (this.mapHeight - 1 - row + 1 - this.player.offsetY / 4 + 1) * 16 + this.player.offsetY % 4 * 4;
                                if (drawX > -32 && drawX < this.screenWidth + 32 && drawY > -32 && drawY < this.screenHeight + 32) {
                                    graphics.drawImage(this.bgTileSet[this.tileFront[col + 1][row - 1]], drawX, drawY, Graphics.LEFT | Graphics.TOP);
                                }
                            }
                            if (this.tileBase[col + 1][row - 1] >= 0) {
                                drawX = (col + 1 - this.player.offsetX / 4) * 16 - this.player.offsetX % 4 * 4;
                                drawY = this.screenHeight - (this.mapHeight - 1 - row + 1 - this.player.offsetY / 4 + 1) * 16 + this.player.offsetY % 4 * 4;
                                if (drawX > -32 && drawX < this.screenWidth + 32 && drawY > -32 && drawY < this.screenHeight + 32) {
                                    graphics.drawImage(this.tileSet[this.tileBase[col + 1][row - 1]], drawX, drawY, Graphics.LEFT | Graphics.TOP);
                                }
                            }
                            if (this.tileDeco[col + 1][row - 1] >= 0) {
                                drawX = (col + 1 - this.player.offsetX / 4) * 16 - this.player.offsetX % 4 * 4;
                                drawY = this.screenHeight - (this.mapHeight - 1 - row + 1 - this.player.offsetY / 4 + 1) * 16 + this.player.offsetY % 4 * 4;
                                if (drawX > -32 && drawX < this.screenWidth + 32 && drawY > -32 && drawY < this.screenHeight + 32) {
                                    graphics.drawImage(this.blockSet[this.tileDeco[col + 1][row - 1]], drawX, drawY, Graphics.LEFT | Graphics.TOP);
                                }
                            }
                        }
                    }
                }
            }
        }
        catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Drops stageImages and the thread reference; run() keeps looping until exitRequested is set.
     */
    public final void releaseImages() {
        this.stageImages = null;
        this.gameThread = null;
        System.gc();
    }

    /**
     * Death animation, one step per tick. A knocked player first rises a row each tick, with the
     * column rising (facing 2) or falling (facing 3) while within 4 columns of the hit, until more
     * than 4 rows above it. Then the body falls a row a tick until 3 rows below the camera bottom,
     * waits 10 ticks counted in player.score, and calls restart.
     */
    private void movePlayer() {
        if (this.playerKnocked) {
            ++this.player.row;
            if (Math.abs(this.player.col - this.knockbackX) < 4) {
                switch (this.player.facing) {
                    case 2: {
                        ++this.player.col;
                        break;
                    }
                    case 3: {
                        --this.player.col;
                        break;
                    }
                    default:
                        break;
                }
            }
            if (this.player.row - this.knockbackY > 4) {
                this.playerKnocked = false;
            }
        }
        else if (this.player.row - this.player.offsetY > -3) {
            --this.player.row;
        }
        else {
            ++this.player.score;
            if (this.player.score == 10) {
                this.player.score = 0;
                this.player.restart();
            }
        }
    }

    /**
     * Stage-1 boss collisions, run from paint. Active shots at least one step old cost the boss
     * ShotKinds.damageTable for their kind; at duration 0 it is blocked for 2000 points. An area
     * shot takes 500 once per activation, tracked by prepared, and clears nearby boss shots.
     * Contact, boss shots or the charge beam kill the player once spawnIndex is 30 or more.
     */
    private void checkPlayerHits() {
        if (this.bossActive) {
            for (byte b = 0; b < 10; ++b) {
                if (this.player.sprites[7][b] == 1 && this.player.sprites[6][b] > 0) {
                    // Damage counts only while the boss is neither set nor blocked.
                    if (!this.enemies[0].set && !this.enemies[0].blocked && this.rectsOverlap(this.player.bubbleX[0][b], this.player.bubbleX[1][b], this.player.bubbleX[2][b], this.player.bubbleX[3][b], this.player.bubbleY[0][b], this.player.bubbleY[1][b], this.player.bubbleY[2][b], this.player.bubbleY[3][b], this.enemies[0].posX, this.enemies[0].endX, this.enemies[0].endX2, this.enemies[0].startX, this.enemies[0].posY, this.enemies[0].endY, this.enemies[0].endY2, this.enemies[0].startY)) {
                        this.enemies[0].flash = true;
                        this.player.sprites[3][b] = 0;
                        if (this.soundOn) {
                            this.sound.play(1);
                        }
                        if (!this.enemies[0].blocked && this.enemies[0].duration > 0) {
                            this.enemies[0].duration -= ShotKinds.damageTable[this.player.sprites[2][b]];
                        }
                        if (this.enemies[0].duration <= 0) {
                            this.enemies[0].blocked = true;
                            this.score += 2000;
                        }
                    }
                    // While the boss is set, its third box absorbs shots without damage.
                    if (this.enemies[0].set && this.rectsOverlap(this.player.bubbleX[0][b], this.player.bubbleX[1][b], this.player.bubbleX[2][b], this.player.bubbleX[3][b], this.player.bubbleY[0][b], this.player.bubbleY[1][b], this.player.bubbleY[2][b], this.player.bubbleY[3][b], this.enemies[0].boxX[2][0], this.enemies[0].boxX[2][1], this.enemies[0].boxX[2][2], this.enemies[0].boxX[2][3], this.enemies[0].boxY[2][0], this.enemies[0].boxY[2][1], this.enemies[0].boxY[2][2], this.enemies[0].boxY[2][3])) {
                        this.player.sprites[7][b] = 0;
                        this.player.bubbleFrame[b] = 1;
                    }
                }
            }
            for (byte shot = 0; shot < 3; ++shot) {
                final int dx = this.enemies[0].shotBoxX[0][shot] + 2;
                final int dy = this.enemies[0].shotBoxY[0][shot] + 3;
                if (dx * dx + dy * dy <= this.shotPower * 16 * this.shotPower && this.shotActive) {
                    this.enemies[0].slots[3][shot] = 0;
                }
            }
            final int bossDx = this.enemies[0].posX + 4;
            final int bossDy = this.enemies[0].posY + 12;
            if (bossDx * bossDx + bossDy * bossDy <= this.shotPower * 16 * this.shotPower && this.shotActive && !this.enemies[0].blocked && !this.enemies[0].prepared) {
                this.enemies[0].prepared = true;
                if (this.enemies[0].duration > 0) {
                    this.enemies[0].duration -= 500;
                }
                if (this.enemies[0].duration <= 0) {
                    this.enemies[0].blocked = true;
                    this.score += 2000;
                }
            }
        }
        if (this.bossActive) {
            // Touching the boss's third box kills regardless of the area shot; the shot and beam
            // checks below also require no active area shot.
            if (this.rectsOverlap(this.player.boundLeft, this.player.boundRight, this.player.boundRightAlt, this.player.boundLeftAlt, this.player.boundTop, this.player.boundTopAlt, this.player.boundBottom, this.player.boundBottomAlt, this.enemies[0].boxX[2][0], this.enemies[0].boxX[2][1], this.enemies[0].boxX[2][2], this.enemies[0].boxX[2][3], this.enemies[0].boxY[2][0], this.enemies[0].boxY[2][1], this.enemies[0].boxY[2][2], this.enemies[0].boxY[2][3]) && this.player.spawnIndex >= 30) {
                this.player.dead = true;
                this.player.firing = false;
                this.playerKnocked = true;
                this.knockbackY = this.player.row;
                this.knockbackX = this.player.col;
            }
            if (this.enemies[0].charging) {
                int left;
                int right;
                int top;
                int bottom;
                // Player box for the beam test in screen px: 18x29 standing, 16x16 while
                // attacking.
                if (!this.player.attacking) {
                    left = (this.player.col - this.player.offsetX) * 4 - 5;
                    right = left + 18;
                    top = 128 - this.player.row * 4 - 2 - 29;
                    bottom = top + 29;
                }
                else {
                    left = (this.player.col - this.player.offsetX) * 4;
                    right = left + 16;
                    top = 121 - this.player.row * 4 - 16;
                    bottom = top + 16;
                }
                // Boss shots are lethal only in a shot phase and outside both charge phases.
                if ((this.enemies[0].shotPhaseA || this.enemies[0].shotPhaseB) && !this.enemies[0].chargePhaseA && !this.enemies[0].chargePhaseB && !this.player.dead) {
                    for (byte shot = 0; shot < 3; ++shot) {
                        if (!this.enemies[0].blocked && this.enemies[0].slots[3][shot] == 1 && this.rectsOverlap(this.player.boundLeft, this.player.boundRight, this.player.boundRightAlt, this.player.boundLeftAlt, this.player.boundTop, this.player.boundTopAlt, this.player.boundBottom, this.player.boundBottomAlt, this.enemies[0].shotBoxX[0][shot], this.enemies[0].shotBoxX[1][shot], this.enemies[0].shotBoxX[2][shot], this.enemies[0].shotBoxX[3][shot], this.enemies[0].shotBoxY[0][shot], this.enemies[0].shotBoxY[1][shot], this.enemies[0].shotBoxY[2][shot], this.enemies[0].shotBoxY[3][shot]) && this.player.spawnIndex >= 30 && !this.shotActive) {
                            this.player.dead = true;
                            this.player.firing = false;
                            this.playerKnocked = true;
                            this.knockbackY = this.player.row;
                            this.knockbackX = this.player.col;
                            this.enemies[0].slots[3][shot] = 0;
                            this.enemyFlags[0] = true;
                            this.enemyState[0] = 0;
                        }
                    }
                }
                if ((this.enemies[0].chargePhaseA || this.enemies[0].chargePhaseB) && !this.player.dead) {
                    int beamLeft;
                    int beamRight;
                    if (!this.enemies[0].fadeA && !this.enemies[0].fadeB) {
                        // The beam extends 24 px per count unit on each side of column. When
                        // fadeA or fadeB is set, it runs from x 0 instead.
                        beamLeft = this.enemies[0].column * 4 - 5 - this.enemies[0].count * 24;
                        beamRight = this.enemies[0].column * 4 - 5 + this.enemies[0].count * 24;
                    }
                    else {
                        beamLeft = 0;
                        beamRight = this.enemies[0].column * 4 - 5 - (5 - this.enemies[0].count) * 24;
                    }
                    // The beam is a 19 px band from 128 - altitude*4 + 34 down; with column 16 and
                    // count 2 it spans x 59 - 48 = 11 to 59 + 48 = 107.
                    final int beamTop = 128 - this.enemies[0].altitude * 4 + 34;
                    final int beamBottom = beamTop + 19;
                    if (this.rectsOverlap(left, right, right, left, top, top, bottom, bottom, beamLeft, beamRight, beamRight, beamLeft, beamTop, beamTop, beamBottom, beamBottom) && this.player.spawnIndex >= 30 && !this.shotActive) {
                        this.bossHitFlag = true;
                        this.player.dead = true;
                        this.player.firing = false;
                        this.playerKnocked = true;
                        this.knockbackY = this.player.row;
                        this.knockbackX = this.player.col;
                        this.enemyFlags[0] = true;
                        this.enemyState[0] = 0;
                    }
                }
            }
        }
    }

    private void updateBonusSpawn() {
        // Stage-1 pickup schedule by attacker count: coins at 20 and 75, gems at 30 and 50, a key
        // at 90, entering at column 10 or 44 on a random row 1 to 6. The slot is filled on any
        // tick the count matches and the slot is not active, so a pickup still on screen at the
        // next milestone skips it.
        if (this.stage == 1 && this.bonusList[0][3] != 1) {
            switch (this.spawnedCount) {
                case 20: {
                    this.bonusList[0][0] = 10;
                    this.bonusList[0][1] = Math.abs(this.random.nextInt() % 6) + 1;
                    this.bonusList[0][2] = 1;
                    this.bonusList[0][3] = 1;
                    break;
                }
                case 30: {
                    this.bonusList[0][0] = 10;
                    this.bonusList[0][1] = Math.abs(this.random.nextInt() % 6) + 1;
                    this.bonusList[0][2] = 2;
                    this.bonusList[0][3] = 1;
                    break;
                }
                case 50: {
                    this.bonusList[0][0] = 44;
                    this.bonusList[0][1] = Math.abs(this.random.nextInt() % 6) + 1;
                    this.bonusList[0][2] = 2;
                    this.bonusList[0][3] = 1;
                    break;
                }
                case 75: {
                    this.bonusList[0][0] = 44;
                    this.bonusList[0][1] = Math.abs(this.random.nextInt() % 6) + 1;
                    this.bonusList[0][2] = 1;
                    this.bonusList[0][3] = 1;
                    break;
                }
                case 90: {
                    this.bonusList[0][0] = 10;
                    this.bonusList[0][1] = Math.abs(this.random.nextInt() % 6) + 1;
                    this.bonusList[0][2] = 4;
                    this.bonusList[0][3] = 1;
                    break;
                }
                default:
                    break;
            }
        }
    }

    private void updateBonusTimer() {
        // Moves the active stage-1 pickup one column left every 5 ticks; after reaching column -5
        // it switches off at the next step, so one entering at column 10 lasts about 80 ticks.
        if (this.bonusList[0][3] == 1) {
            ++this.bonusTimer;
            if (this.bonusTimer > 4) {
                this.bonusTimer = 0;
                if (this.bonusList[0][0] > -5) {
                    --this.bonusList[0][0];
                }
                else {
                    this.bonusList[0][3] = 0;
                }
            }
        }
    }

    /**
     * Boss contact and boss shots on stages 2 to 4: any box of an unblocked boss touching the
     * player kills them (on stage 4 only box 3, and only while the claw attacks and its core
     * stands), as does any active boss shot. An area shot covering a boss's first shot clears it.
     * Each kill needs spawnIndex 30 or more and no active area shot.
     */
    private void checkEnemyHits(final int stageNumber) {
        if (this.enemies != null) {
            for (int i = 0; i < this.enemies.length; ++i) {
                if (this.enemies[i] != null) {
                    for (int j = 0; j < this.enemies[i].boxX.length; ++j) {
                        if (!this.enemies[i].blocked && ((j == 3 && this.enemies[0].clawAttack && !this.enemies[0].coreDestroyed && this.stage == 4) || this.stage != 4) && this.rectsOverlap(this.enemies[i].boxX[j][0], this.enemies[i].boxX[j][1], this.enemies[i].boxX[j][2], this.enemies[i].boxX[j][3], this.enemies[i].boxY[j][0], this.enemies[i].boxY[j][1], this.enemies[i].boxY[j][2], this.enemies[i].boxY[j][3], this.player.boundLeft, this.player.boundRight, this.player.boundRightAlt, this.player.boundLeftAlt, this.player.boundTop, this.player.boundTopAlt, this.player.boundBottom, this.player.boundBottomAlt) && this.player.spawnIndex >= 30 && !this.shotActive) {
                            this.player.dead = true;
                            this.playerKnocked = true;
                            this.player.firing = false;
                            this.knockbackY = this.player.row;
                            this.knockbackX = this.player.col;
                        }
                    }
                    // Distances are in screen px: the shot centre in world units becomes x =
                    // (shotX - offsetX)*4 and y = 127 - (shotY - offsetY)*4.
                    final int dx = this.enemies[i].shotBoxX[0][0] + 2 - (this.shotX - this.player.offsetX) * 4;
                    final int dy = this.enemies[i].shotBoxY[0][0] + 3 - (127 - (this.shotY - this.player.offsetY) * 4);
                    if (dx * dx + dy * dy <= this.shotPower * 16 * this.shotPower && this.shotActive) {
                        this.enemies[i].slots[3][0] = 0;
                    }
                    for (int k = 0; k < 3; ++k) {
                        if (this.enemies[i].slots[3][k] == 1 && !this.player.dead && this.rectsOverlap(this.enemies[i].shotBoxX[0][k], this.enemies[i].shotBoxX[1][k], this.enemies[i].shotBoxX[2][k], this.enemies[i].shotBoxX[3][k], this.enemies[i].shotBoxY[0][k], this.enemies[i].shotBoxY[1][k], this.enemies[i].shotBoxY[2][k], this.enemies[i].shotBoxY[3][k], this.player.boundLeft, this.player.boundRight, this.player.boundRightAlt, this.player.boundLeftAlt, this.player.boundTop, this.player.boundTopAlt, this.player.boundBottom, this.player.boundBottomAlt) && this.player.spawnIndex >= 30 && !this.shotActive) {
                            this.player.dead = true;
                            this.playerKnocked = true;
                            this.player.firing = false;
                            this.knockbackY = this.player.row;
                            this.knockbackX = this.player.col;
                            this.enemies[i].slots[3][k] = 0;
                        }
                    }
                }
            }
        }
    }

    /**
     * A pickup's 12x12 box, anchored bottom-left as in drawBonuses, is collected on overlap with
     * the player's bounds. Every pickup clears the player's shot table. Coins and gems set the
     * shot phase to 1 or 2 and add 500; a key raises player.startDir up to 9, the stock the star
     * key spends on area shots. Counts feed the summaries.
     */
    private void checkPickups() {
        if (this.bonusList != null) {
            for (int index = 0; index < this.bonusList.length; ++index) {
                if (this.bonusList[index][3] == 1) {
                    final int bonusX = (this.bonusList[index][0] * 4 - this.player.offsetX) * 4;
                    final int bonusY = this.getHeight() - (this.bonusList[index][1] * 4 - this.player.offsetY) * 4;
                    if (this.rectsOverlap(bonusX, bonusX + 12, bonusX + 12, bonusX, bonusY - 12, bonusY - 12, bonusY, bonusY, this.player.boundLeft, this.player.boundRight, this.player.boundRightAlt, this.player.boundLeftAlt, this.player.boundTop, this.player.boundTopAlt, this.player.boundBottom, this.player.boundBottomAlt)) {
                        this.player.sprites = null;
                        this.player.sprites = new int[8][10];
                        this.player.spriteCursor = 0;
                        this.player.spawnTimer = 0;
                        if (this.bonusList[index][2] != 4) {
                            this.player.phase = this.bonusList[index][2];
                            this.score += 500;
                        }
                        else if (this.player.startDir < 9) {
                            ++this.player.startDir;
                        }
                        this.bonusList[index][3] = 0;
                        if (this.bonusList[index][2] == 1) {
                            ++this.coinCount;
                        }
                        else if (this.bonusList[index][2] == 2) {
                            ++this.gemCount;
                        }
                        else if (this.bonusList[index][2] == 4) {
                            ++this.keyCount;
                        }
                    }
                }
            }
        }
    }

    /**
     * Player shots and the area shot against bosses. On stages 2 and 3 each boss loses its kind's
     * damage per shot and, at duration 0, is blocked for 1333 (stage 2) or 8000 (stage 3) points;
     * an area shot takes 500 once per activation. Stage 4 splits its boss into a body, hurt by
     * shots only during armAttack and worth 10000, and a core (box 3) whose timeLeft ends the
     * claw.
     */
    private void checkBulletHits() {
        int dx = 0;
        int dy = 0;
        switch (this.stage) {
            case 2:
            case 3: {
                if (this.bossActive) {
                    for (int index = 0; index < this.enemies.length; ++index) {
                        if (this.enemies[index] != null) {
                            for (int index2 = 0; index2 < 10; ++index2) {
                                if (this.player.sprites[7][index2] != 0 && this.rectsOverlap(this.player.bubbleX[0][index2], this.player.bubbleX[1][index2], this.player.bubbleX[2][index2], this.player.bubbleX[3][index2], this.player.bubbleY[0][index2], this.player.bubbleY[1][index2], this.player.bubbleY[2][index2], this.player.bubbleY[3][index2], this.enemies[index].posX, this.enemies[index].endX, this.enemies[index].endX2, this.enemies[index].startX, this.enemies[index].posY, this.enemies[index].endY, this.enemies[index].endY2, this.enemies[index].startY)) {
                                    this.enemies[index].flash = true;
                                    if (this.enemies[index].duration > 0) {
                                        this.enemies[index].duration -= ShotKinds.damageTable[this.player.sprites[2][index2]];
                                        this.player.sprites[7][index2] = 0;
                                        this.player.bubbleFrame[index2] = 1;
                                        if (this.soundOn) {
                                            this.sound.play(1);
                                        }
                                    }
                                    if (this.enemies[index].duration <= 0) {
                                        this.enemies[index].blocked = true;
                                        if (this.stage == 2) {
                                            this.score += 1333;
                                        }
                                        else if (this.stage == 3) {
                                            this.score += 8000;
                                        }
                                    }
                                }
                            }
                            if (this.stage == 2) {
                                // Stage 2 measures from each boss's posX + 6, posY + 14; stage 3
                                // from the single boss's posX + 2, posY + 3.
                                dx = this.enemies[index].posX + 6 - (this.shotX - this.player.offsetX) * 4;
                                dy = this.enemies[index].posY + 14 - (127 - (this.shotY - this.player.offsetY) * 4);
                            }
                            else if (this.stage == 3) {
                                dx = this.enemies[0].posX + 2 - (this.shotX - this.player.offsetX) * 4;
                                dy = this.enemies[0].posY + 3 - (127 - (this.shotY - this.player.offsetY) * 4);
                            }
                            // With shotPower 5 the limit is 400, so a centre 12 px across and 15
                            // px down (144 + 225 = 369) is inside the ring.
                            if (dx * dx + dy * dy <= this.shotPower * 16 * this.shotPower && this.shotActive && !this.enemies[index].blocked && !this.enemies[index].prepared) {
                                this.enemies[index].prepared = true;
                                if (this.enemies[index].duration > 0) {
                                    this.enemies[index].duration -= 500;
                                }
                                if (this.enemies[index].duration <= 0) {
                                    this.enemies[index].blocked = true;
                                    if (this.stage == 2) {
                                        this.score += 1333;
                                    }
                                    else if (this.stage == 3) {
                                        this.score += 8000;
                                    }
                                }
                            }
                        }
                    }
                }
                break;
            }
            case 4: {
                if (this.enemies[0] != null) {
                    for (int index3 = 0; index3 < 10; ++index3) {
                        if (this.player.sprites[7][index3] != 0) {
                            if (this.enemies[0].armAttack && this.player.sprites[7][index3] != 0 && this.rectsOverlap(this.player.bubbleX[0][index3], this.player.bubbleX[1][index3], this.player.bubbleX[2][index3], this.player.bubbleX[3][index3], this.player.bubbleY[0][index3], this.player.bubbleY[1][index3], this.player.bubbleY[2][index3], this.player.bubbleY[3][index3], this.enemies[0].posX, this.enemies[0].endX, this.enemies[0].endX2, this.enemies[0].startX, this.enemies[0].posY, this.enemies[0].endY, this.enemies[0].endY2, this.enemies[0].startY) && !this.enemies[0].blocked) {
                                if (!this.enemies[0].flash) {
                                    this.enemies[0].flash = true;
                                }
                                this.player.sprites[7][index3] = 0;
                                this.player.bubbleFrame[index3] = 1;
                                if (this.soundOn) {
                                    this.sound.play(1);
                                }
                                if (this.enemies[0].duration > 0) {
                                    this.enemies[0].duration -= ShotKinds.damageTable[this.player.sprites[2][index3]];
                                }
                                if (this.enemies[0].duration <= 0) {
                                    this.enemies[0].blocked = true;
                                    this.score += 10000;
                                }
                            }
                            // Hitting any stage-4 box removes the shot; box 3 counts only while
                            // the claw attacks and the core stands, and only it lowers timeLeft.
                            for (int index4 = 0; index4 < this.enemies[0].boxX.length; ++index4) {
                                if (((index4 == 3 && this.enemies[0].clawAttack && !this.enemies[0].coreDestroyed) || index4 != 3) && this.rectsOverlap(this.player.bubbleX[0][index3], this.player.bubbleX[1][index3], this.player.bubbleX[2][index3], this.player.bubbleX[3][index3], this.player.bubbleY[0][index3], this.player.bubbleY[1][index3], this.player.bubbleY[2][index3], this.player.bubbleY[3][index3], this.enemies[0].boxX[index4][0], this.enemies[0].boxX[index4][1], this.enemies[0].boxX[index4][2], this.enemies[0].boxX[index4][3], this.enemies[0].boxY[index4][0], this.enemies[0].boxY[index4][1], this.enemies[0].boxY[index4][2], this.enemies[0].boxY[index4][3])) {
                                    this.player.sprites[7][index3] = 0;
                                    this.player.bubbleFrame[index3] = 1;
                                    if (this.soundOn) {
                                        this.sound.play(1);
                                    }
                                    if (index4 == 3) {
                                        if (this.enemies[0].timeLeft > 0) {
                                            this.enemies[0].timeLeft -= ShotKinds.damageTable[this.player.sprites[2][index3]];
                                        }
                                        if (this.enemies[0].timeLeft <= 0) {
                                            this.enemies[0].coreDestroyed = true;
                                            this.enemies[0].clawAttack = false;
                                        }
                                    }
                                }
                            }
                        }
                    }
                    // The core takes 500 from the area shot once per activation, tracked by ready,
                    // which updateGame clears while no area shot is active.
                    final int coreDx = this.enemies[0].boxX[3][0] + 13 - (this.shotX - this.player.offsetX) * 4;
                    final int coreDy = this.enemies[0].boxY[3][0] + 6 - (127 - (this.shotY - this.player.offsetY) * 4);
                    if (coreDx * coreDx + coreDy * coreDy <= this.shotPower * 16 * this.shotPower && this.shotActive && !this.enemies[0].blocked && !this.enemies[0].coreDestroyed) {
                        if (!this.enemies[0].flash) {
                            this.enemies[0].flash = true;
                        }
                        if (this.enemies[0].timeLeft > 0 && !this.enemies[0].ready) {
                            this.enemies[0].timeLeft -= 500;
                            this.enemies[0].ready = true;
                        }
                        if (this.enemies[0].timeLeft <= 0) {
                            this.enemies[0].coreDestroyed = true;
                            this.enemies[0].clawAttack = false;
                        }
                    }
                    final int bodyDx = this.enemies[0].posX + 2 - (this.shotX - this.player.offsetX) * 4;
                    final int bodyDy = this.enemies[0].posY + 3 - (127 - (this.shotY - this.player.offsetY) * 4);
                    // The body takes 500 once per activation through prepared; the 10000 bonus is
                    // added on each tick the ring covers a body at 0.
                    if (bodyDx * bodyDx + bodyDy * bodyDy <= this.shotPower * 16 * this.shotPower && this.shotActive && !this.enemies[0].blocked) {
                        if (!this.enemies[0].flash) {
                            this.enemies[0].flash = true;
                        }
                        if (!this.enemies[0].prepared) {
                            this.enemies[0].prepared = true;
                            if (this.enemies[0].duration > 0) {
                                this.enemies[0].duration -= 500;
                            }
                            if (this.enemies[0].duration <= 0) {
                                this.enemies[0].blocked = true;
                            }
                        }
                        if (this.enemies[0].duration <= 0) {
                            this.enemies[0].blocked = true;
                            this.score += 10000;
                        }
                    }
                }
                break;
            }
            default:
                break;
        }
        // Last, any active area shot clears boss shots whose first corner plus (2, 3) lies within
        // its radius.
        if (this.bossActive && this.stage > 1 && this.stage <= 4) {
            for (int index5 = 0; index5 < this.enemies.length; ++index5) {
                if (this.enemies[index5] != null) {
                    for (int index6 = 0; index6 < 3; ++index6) {
                        final int edgeDx = this.enemies[index5].shotBoxX[0][index6] + 2;
                        final int edgeDy = this.enemies[index5].shotBoxY[0][index6] + 3;
                        if (edgeDx * edgeDx + edgeDy * edgeDy <= this.shotPower * 16 * this.shotPower && this.shotActive) {
                            this.enemies[index5].slots[3][index6] = 0;
                        }
                    }
                }
            }
        }
    }

    // Each shape is given by four corner x values followed by four corner y values.
    public final boolean rectsOverlap(final int ax0, final int ax1, final int ax2, final int ax3, final int ay0, final int ay1, final int ay2, final int ay3, final int bx0, final int bx1, final int bx2, final int bx3, final int by0, final int by1, final int by2, final int by3) {
        // True when a corner of a lies in b's box, a corner of b lies in a's box, or the two cross
        // like a plus sign. Each box is taken as x0 to x1 across and y0 to y3 down, so callers
        // pass corners as top-left, top-right, bottom-right, bottom-left. For a = 0..10 by 0..10
        // and b = 5..15 by 5..15, a's corner (10, 10) lies in b.
        if (ax0 >= bx0 && ax0 <= bx1 && ay0 <= by3 && ay0 >= by0) {
            return true;
        }
        if (ax1 >= bx0 && ax1 <= bx1 && ay1 <= by3 && ay1 >= by0) {
            return true;
        }
        if (ax2 >= bx0 && ax2 <= bx1 && ay2 <= by3 && ay2 >= by0) {
            return true;
        }
        if (ax3 >= bx0 && ax3 <= bx1 && ay3 <= by3 && ay3 >= by0) {
            return true;
        }
        if (bx0 >= ax0 && bx0 <= ax1 && by0 <= ay3 && by0 >= ay0) {
            return true;
        }
        if (bx1 >= ax0 && bx1 <= ax1 && by1 <= ay3 && by1 >= ay0) {
            return true;
        }
        if (bx2 >= ax0 && bx2 <= ax1 && by2 <= ay3 && by2 >= ay0) {
            return true;
        }
        if (bx3 >= ax0 && bx3 <= ax1 && by3 <= ay3 && by3 >= ay0) {
            return true;
        }
        // For a = 2..8 by 0..10 and b = 0..10 by 2..8 no corner is inside the other box, and these
        // two tests catch the cross.
        if (ax0 >= bx0 && ax1 <= bx1 && by0 >= ay0 && by3 <= ay3) {
            return true;
        }
        if (bx0 >= ax0 && bx1 <= ax1 && ay0 >= by0 && ay3 <= by3) {
            return true;
        }
        return false;
    }

    /**
     * Logs the heap in use as total minus free memory.
     */
    private void printMemory() {
        System.out.println(new StringBuffer().append("used memory:").append(Runtime.getRuntime().totalMemory() - Runtime.getRuntime().freeMemory()).toString());
    }

    /**
     * Draws the screen for gameState; in play it also advances paint-driven animation counters and
     * runs checkCollisions. Any exception prints the state and errorCode, holds this thread for 10
     * s in a busy wait so the message stays up, then asks run() to stop.
     */
    protected final void paint(Graphics g) {
        try {
            g.setFont(Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL));
            switch (gameState) {
                case 0:
                    g.setColor(16777215);
                    g.fillRect(0, 0, getWidth(), getHeight());
                    // The splash decodes image 4 on every paint; once loadingCounter reaches 2 the
                    // title logo loads and state 1 begins.
                    g.drawImage(loadImage(4), screenWidth >> 1, screenHeight >> 1, Graphics.HCENTER | Graphics.VCENTER);
                    if (loadingCounter == 2) {
                        titleLogo = loadImage(3);
                        gameState = 1;
                    }
                    break;
                case 2:
                    g.setClip(0, 0, screenWidth, screenHeight);
                    g.setColor(0);
                    g.fillRect(0, 0, screenWidth, screenHeight);
                    g.setColor(16776960);
                    // The loading text is drawn centred while run() builds the stage in state 2.
                    g.drawString("载入中...", screenWidth >> 1, screenHeight >> 1, Graphics.HCENTER | Graphics.TOP);
                    break;
                case 3: {
                    // The play field is drawn only outside a fade or pause; the break at the end
                    // of this block returns before the fade drawing that follows it.
                    if (!stageTransition && !paused) {
                        switch (stage) {
                            case 1: {
                                // Stage 1: a flat colour over the top 96 px, sixteen 16 px ground
                                // cells below, and the banner scrolled by animIndex, animDelay and
                                // animStep, so its speed follows the paint rate.
                                g.setColor(4358903);
                                g.fillRect(0, 0, screenWidth, 96);
                                for (int n = 0; n < 16; ++n) {
                                    g.drawImage(groundTile, n * 16, 96, Graphics.LEFT | Graphics.TOP);
                                }
                                ++animIndex;
                                if (scrollX < 128) {
                                    g.drawImage(bannerImage, scrollX, 10, Graphics.LEFT | Graphics.TOP);
                                }
                                if (scrollX < 128) {
                                    g.drawImage(bannerImage, 128 + scrollX, 10, Graphics.LEFT | Graphics.TOP);
                                }
                                if (animIndex >= animDelay) {
                                    animIndex = 0;
                                    scrollX -= animStep;
                                    if (scrollX < -127) {
                                        scrollX = 0;
                                    }
                                }
                                break;
                            }
                            case 2: {
                                g.setClip(0, 0, screenWidth, screenHeight);
                                if (!bossActive) {
                                    for (int i = 0; i < 8; ++i) {
                                        if (waterFrame == 0) {
                                            g.drawImage(waterBand1, 0, i * 16, Graphics.LEFT | Graphics.TOP);
                                        }
                                        else {
                                            g.drawImage(waterBand2, 0, i * 16, Graphics.LEFT | Graphics.TOP);
                                        }
                                    }
                                    // With viewRows 8 and mapHeight 88, the black height is 128 -
                                    // 1280 + 4*offsetY, which is positive only past offsetY 288,
                                    // reached during the end-of-stage slide.
                                    g.setColor(0);
                                    g.fillRect(0, 0, screenWidth, viewRows * 16 - ((mapHeight - 8) * 16 - player.offsetY * 4));
                                }
                                else {
                                    g.setColor(0);
                                    g.fillRect(0, 0, screenWidth, screenHeight);
                                    // The two boss halves are centred on map column 28 and spread
                                    // by bodyBounce*2 px each way; with no bosses left the jump
                                    // prompt appears.
                                    g.drawImage(bossImage, (28 - player.offsetX) * 4 + bodyBounce * 2, 20, Graphics.HCENTER | Graphics.TOP);
                                    g.drawImage(bossShadow, (28 - player.offsetX) * 4 - bodyBounce * 2, 60, Graphics.HCENTER | Graphics.TOP);
                                    if (enemies[0] == null && enemies[1] == null && enemies[2] == null) {
                                        g.setClip(0, 0, screenWidth, screenHeight);
                                        g.setColor(16711680);
                                        g.drawString("按跳键过关", screenWidth >> 1, screenHeight - 32, Graphics.HCENTER | Graphics.BOTTOM);
                                    }
                                }
                                drawMap(g);
                                break;
                            }
                            case 3: {
                                g.setColor(4358903);
                                g.fillRect(0, 0, screenWidth, 96);
                                for (int i = 0; i < 16; ++i) {
                                    g.drawImage(groundTile, i * 16, 96, Graphics.LEFT | Graphics.TOP);
                                }
                                // Stage 3 draws its ground strip and two rope images behind the
                                // map.
                                g.drawImage(bossRope, titleX, 127, Graphics.LEFT | Graphics.BOTTOM);
                                g.drawImage(bossRope, cloudX3 + 20, 127, Graphics.LEFT | Graphics.BOTTOM);
                                drawMap(g);
                                break;
                            }
                            case 4: {
                                g.setColor(0);
                                g.fillRect(0, 0, this.getWidth(), this.getHeight());
                                drawMap(g);
                                break;
                            }
                            default:
                                break;
                        }

                        switch (stage) {
                            case 1: {
                                // Stage 1 attackers draw their pulse while alive and their
                                // explosion once dead.
                                if (projectiles != null) {
                                    for (int i = 0; i < projectiles.length; ++i) {
                                        if (projectiles[i] != null) {
                                            if (!projectiles[i].dead) {
                                                projectiles[i].drawPulse(g);
                                            }
                                            if (projectiles[i].dead) {
                                                projectiles[i].drawExplosion(g);
                                            }
                                        }
                                    }
                                }
                                break;
                            }
                            case 2:
                            case 3:
                            case 4: {
                                if (sprites != null && !stageEndPending) {
                                    for (int i = 0; i < sprites.length; ++i) {
                                        if (sprites[i] != null) {
                                            // The actor's kind picks its draw method: 0 render, 1
                                            // drawBody, 4 drawClippedEffectAlt, 5
                                            // drawClippedEffect; other kinds appear only through
                                            // drawShot further down.
                                            switch (sprites[i].kind) {
                                                case 0: {
                                                    sprites[i].render(g);
                                                    break;
                                                }
                                                case 1: {
                                                    sprites[i].drawBody(g);
                                                    break;
                                                }
                                                case 4: {
                                                    sprites[i].drawClippedEffectAlt(g);
                                                    break;
                                                }
                                                case 5: {
                                                    sprites[i].drawClippedEffect(g);
                                                    break;
                                                }
                                                default:
                                                    break;
                                            }
                                        }
                                    }
                                }
                                break;
                            }
                            default:
                                break;
                        }
                        if (stage == 1) {
                            player.paintBody(g);
                        }
                        // Bosses draw their second effect only while not blocked, so a beaten boss
                        // shows just its first layer.
                        if (bossActive) {
                            switch (stage) {
                                case 1: {
                                    if (enemies[0] != null) {
                                        this.enemies[0].drawClippedEffectAlt(g);
                                        if (!this.enemies[0].blocked) {
                                            this.enemies[0].drawClippedEffect(g);
                                            this.enemies[0].paintCharges(g);
                                        }
                                    }
                                    break;
                                }
                                case 2: {
                                    for (int i = 0; i < 3; ++i) {
                                        if (enemies[i] != null) {
                                            enemies[i].drawClippedEffectAlt(g);
                                            if (!enemies[i].blocked) {
                                                enemies[i].drawClippedEffect(g);
                                            }
                                        }
                                    }
                                    break;
                                }
                                case 3: {
                                    if (enemies[0] != null) {
                                        enemies[0].drawClippedEffectAlt(g);
                                        if (!enemies[0].blocked) {
                                            enemies[0].drawClippedEffect(g);
                                        }
                                    }
                                    break;
                                }
                                case 4:
                                    if (enemies[0] != null) {
                                        enemies[0].drawClippedEffectAlt(g);
                                        if (!enemies[0].blocked) {
                                            enemies[0].drawClippedEffect(g);
                                        }
                                    }
                                    break;
                                default:
                                    break;
                            }
                        }
                        // Area-shot ring: stage 1 places the centre at 7 px per unit from the
                        // screen origin, other stages at 4 px per unit from the camera; the radius
                        // is 4*shotPower px.
                        if (!transitioning && shotActive) {
                            if (stage != 1) {
                                drawRoundIndicator(g, (shotX - player.offsetX) * 4, 127 - (shotY - player.offsetY) * 4, shotPower * 4);
                            }
                            else {
                                drawRoundIndicator(g, shotX * 7, 127 - shotY * 7, shotPower * 4);
                            }
                        }

                        // The condition reduces to dead and not knocked, so the fallen image shows
                        // during the fall and the live sprite otherwise, including the knock arc.
                        if (player.dead && (!player.dead || !playerKnocked)) {
                            if (player.facing == States.DIR_LEFT) {
                                g.drawImage(platformTile, (player.col - player.offsetX) * player.rowHeight - 4, 127 - (player.row - player.offsetY) * 4, Graphics.LEFT | Graphics.BOTTOM);
                            }
                            else {
                                g.drawImage(platformTileFlip, (player.col - player.offsetX) * player.rowHeight - 5, 127 - (player.row - player.offsetY) * 4, Graphics.LEFT | Graphics.BOTTOM);
                            }
                        }
                        else {
                            switch (stage) {
                                case 1: {
                                    // While spawnIndex is below 30 the player blinks, drawn on 4
                                    // of every 6 values; at 30, 30 % 6 = 0, so it stays visible.
                                    if (player.spawnIndex % 6 >= 0 && player.spawnIndex % 6 < 4) {
                                        player.paintPlayer(g);
                                    }
                                    break;
                                }
                                case 2:
                                case 3:
                                case 4: {
                                    if (player.spawnIndex % 6 >= 0 && player.spawnIndex % 6 < 4) {
                                        player.paintPlayerTail(g);
                                    }
                                    break;
                                }
                                default:
                                    break;
                            }
                        }
                        if (!transitioning && !bossActive && sprites != null) {
                            for (int i = 0; i < sprites.length; ++i) {
                                if (sprites[i] != null) {
                                    sprites[i].drawShot(g);
                                }
                            }
                        }
                        g.setClip(0, 0, screenWidth, screenHeight);
                        // Shots are drawn only when at least one of the ten has its active flag
                        // (row 7) set; the phase picks the style.
                        if (bossPhase != 1 && !transitioning) {
                            if (player.sprites[7][0] + player.sprites[7][1] + player.sprites[7][2] + player.sprites[7][3] + player.sprites[7][4] + player.sprites[7][5] + player.sprites[7][6] + player.sprites[7][7] + player.sprites[7][8] + player.sprites[7][9] > 0) {
                                switch (player.phase) {
                                    case 0: {
                                        player.paintBullets(g);
                                        break;
                                    }
                                    case 1: {
                                        player.paintTrail(g);
                                        break;
                                    }
                                    case 2: {
                                        player.paintSpriteIcons(g);
                                        break;
                                    }
                                    default:
                                        break;
                                }
                            }
                            // dotImage shows only while idleTicks is 1; paint raises it to 2 on
                            // the next frame, after which the dot stays hidden.
                            if (player.idleTicks < 2) {
                                ++player.idleTicks;
                            }
                            if (player.idleTicks > 0 && player.idleTicks < 2 && !player.dead) {
                                g.drawImage(dotImage, player.drawX, player.drawY, Graphics.LEFT | Graphics.TOP);
                            }
                        }
                        // Collisions run here, after the player and shots are drawn and before
                        // pickups, once per repaint.
                        checkCollisions();
                        if (player != null) {
                            player.paintBubbles(g);
                        }
                        drawBonuses(g);
                        if (!bossActive) {
                            switch (stage) {
                                case 1: {
                                    // The two ledges move 16 px left every third paint and wrap to
                                    // 128 or 208 once past their own width.
                                    ++cloudTimer;
                                    if (cloudX1 < 128 && cloudX1 > -77) {
                                        g.drawImage(ledgeImage, cloudX1, 80, Graphics.LEFT | Graphics.TOP);
                                    }
                                    if (cloudX2 < 128 && cloudX2 > -77) {
                                        g.drawImage(ledgeImage, cloudX2, 30, Graphics.LEFT | Graphics.TOP);
                                    }
                                    if (cloudTimer == 3) {
                                        cloudTimer = 0;
                                        cloudX1 -= 16;
                                        cloudX2 -= 16;
                                        if (cloudX1 < -77) {
                                            cloudX1 = 128;
                                        }
                                        if (cloudX2 < -77) {
                                            cloudX2 = 208;
                                        }
                                    }
                                    break;
                                }
                                default:
                                    break;
                            }
                        }
                        g.setClip(0, 0, getWidth(), getHeight());
                        // Top bar: the shot-phase icon for phases 1 and 2, the key icon, a life
                        // icon with player.startDir, and a life icon with the lives as two digits,
                        // 7 shown as 07.
                        switch (player.phase) {
                            case 1: {
                                g.drawImage(iconCoin, 20, 2, Graphics.LEFT | Graphics.TOP);
                                break;
                            }
                            case 2: {
                                g.drawImage(iconGem, 20, 2, Graphics.LEFT | Graphics.TOP);
                                break;
                            }
                            default:
                                break;
                        }
                        g.setColor(16711680);
                        g.drawImage(iconKey, 33, 2, Graphics.LEFT | Graphics.TOP);
                        g.drawImage(iconLife, 45, 2, Graphics.LEFT | Graphics.TOP);
                        g.drawString(new StringBuffer().append("").append(player.startDir).toString(), 53, 2, Graphics.LEFT | Graphics.TOP);
                        g.drawImage(iconLife, 1, 2, Graphics.LEFT | Graphics.TOP);
                        g.drawString(new StringBuffer().append("").append(player.lifeCount / 10).append(player.lifeCount % 10).toString(), 9, 2, Graphics.LEFT | Graphics.TOP);
                        break;
                    }
                    // During the stage-2 exit fade with lives left, the boss halves part around a
                    // blue gap bodyBounce*4 px wide that grows each frame; every other fade uses
                    // drawTransition.
                    if (stage == 2 && player.lifeCount > 0) {
                        g.setColor(0);
                        g.fillRect(0, 0, screenWidth, screenHeight);
                        g.setColor(255);
                        g.fillRect((28 - player.offsetX) * 4 - bodyBounce * 2, 0, bodyBounce * 4, 112);
                        g.drawImage(bossShadow, (28 - player.offsetX) * 4 - bodyBounce * 2 - 16, 20, Graphics.LEFT | Graphics.TOP);
                        g.drawImage(bossImage, (28 - player.offsetX) * 4 - bodyBounce * 2 - 16 + bodyBounce * 4, 60, Graphics.LEFT | Graphics.TOP);
                        bodyBounce++;
                    }
                    else {
                        g.setClip(0, 0, screenWidth, screenHeight);
                        drawTransition(g, screenWidth, screenHeight, fadeState, 0, fadeStep);
                    }
                    // From the second tick at full fade, the lives, score and collected pickups
                    // are written over the fade.
                    if (transitionTimer > 1) {
                        final Font font = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);
                        g.setFont(font);
                        g.setClip(0, 0, screenWidth, screenHeight);
                        g.setColor(16776960);
                        g.drawString(new StringBuffer().append("生命 : ").append(player.lifeCount).toString(), 35, 20, Graphics.LEFT | Graphics.TOP);
                        g.drawString(new StringBuffer().append("得分 : ").append(score).toString(), 35, 20 + font.getHeight() + 3, Graphics.LEFT | Graphics.TOP);
                        g.drawImage(iconCoin, 35, 20 + (font.getHeight() + 3) * 2, Graphics.LEFT | Graphics.TOP);
                        g.drawImage(iconGem, 35, 20 + (font.getHeight() + 3) * 3, Graphics.LEFT | Graphics.TOP);
                        g.drawImage(iconKey, 35, 20 + (font.getHeight() + 3) * 4, Graphics.LEFT | Graphics.TOP);
                        g.drawString(new StringBuffer().append(" : ").append(coinCount).toString(), 50, 20 + (font.getHeight() + 3) * 2, Graphics.LEFT | Graphics.TOP);
                        g.drawString(new StringBuffer().append(" : ").append(gemCount).toString(), 50, 20 + (font.getHeight() + 3) * 3, Graphics.LEFT | Graphics.TOP);
                        g.drawString(new StringBuffer().append(" : ").append(keyCount).toString(), 50, 20 + (font.getHeight() + 3) * 4, Graphics.LEFT | Graphics.TOP);
                    }
                    break;
                }
                case 4:
                {
                    // End screen: lives, score and pickup counts, a closing message and a hint
                    // line; the star key returns to the main menu.
                    final Font font = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);
                    g.setFont(font);
                    g.setColor(0);
                    g.fillRect(0, 0, this.getWidth(), this.getHeight());
                    g.setColor(16776960);
                    g.drawString(new StringBuffer().append("生命 : ").append(player.lifeCount).toString(), 35, 10, Graphics.LEFT | Graphics.TOP);
                    g.drawString(new StringBuffer().append("得分 : ").append(score).toString(), 35, 20 + font.getHeight() + 3 - 13, Graphics.LEFT | Graphics.TOP);
                    g.drawImage(iconCoin, 35, 20 + (font.getHeight() + 3) * 2 - 13, Graphics.LEFT | Graphics.TOP);
                    g.drawImage(iconGem, 35, 20 + (font.getHeight() + 3) * 3 - 13, Graphics.LEFT | Graphics.TOP);
                    g.drawImage(iconKey, 35, 20 + (font.getHeight() + 3) * 4 - 13, Graphics.LEFT | Graphics.TOP);
                    g.drawString(new StringBuffer().append(" : ").append(coinCount).toString(), 50, 20 + (font.getHeight() + 3) * 2 - 13, Graphics.LEFT | Graphics.TOP);
                    g.drawString(new StringBuffer().append(" : ").append(gemCount).toString(), 50, 20 + (font.getHeight() + 3) * 3 - 13, Graphics.LEFT | Graphics.TOP);
                    g.drawString(new StringBuffer().append(" : ").append(keyCount).toString(), 50, 20 + (font.getHeight() + 3) * 4 - 13, Graphics.LEFT | Graphics.TOP);
                    g.drawString("感谢您使用", screenWidth >> 1, 20 + (font.getHeight() + 3) * 4, Graphics.HCENTER | Graphics.TOP);
                    g.drawString("示例游戏工作室的游戏", screenWidth >> 1, 20 + (g.getFont().getHeight() + 3) * 5, Graphics.HCENTER | Graphics.TOP);
                    g.setColor(16711680);
                    g.drawString("左键返回菜单", 5, this.getHeight() - g.getFont().getHeight() - 2, Graphics.LEFT | Graphics.TOP);
                    break;
                }
                case 6: {
                    final Font font = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);
                    g.setFont(font);
                    g.setColor(16711680);
                    switch (menuScreen) {
                        case 0: {
                            g.setClip(0, 0, screenWidth, screenHeight);
                            g.setColor(0);
                            g.fillRect(0, 0, this.getWidth(), this.getHeight());
                            // The main menu is built from clipped pieces of menuBackground: each
                            // setClip opens one region and the image offset decides which part of
                            // the picture shows through it.
                            g.setClip(0, 101, 127, 26);
                            g.drawImage(menuBackground, 0, 33, Graphics.LEFT | Graphics.TOP);
                            g.setClip(31, 36, 64, 64);
                            g.drawImage(menuBackground, 31, 36, Graphics.LEFT | Graphics.TOP);
                            g.setClip(41, 7, 44, 10);
                            g.drawImage(menuBackground, -22, -50, Graphics.LEFT | Graphics.TOP);
                            g.setClip(13, 24, 27, 28);
                            g.drawImage(menuBackground, -50, 24, Graphics.LEFT | Graphics.TOP);
                            g.setClip(48, 24, 26, 29);
                            g.drawImage(menuBackground, -16, -4, Graphics.LEFT | Graphics.TOP);
                            g.setClip(86, 25, 25, 27);
                            g.drawImage(menuBackground, -5, 25, Graphics.LEFT | Graphics.TOP);
                            g.setColor(16711680);
                            // Only the selected item's label is drawn, in one clipped box; 4 and 6
                            // step through them.
                            switch (menuIndex) {
                                case 0: {
                                    g.setClip(39, 106, 69, 12);
                                    g.drawString("开始游戏", 39, 106, Graphics.LEFT | Graphics.TOP);
                                    break;
                                }
                                case 1: {
                                    g.setClip(39, 106, 69, 12);
                                    g.drawString("选        项", 39, 106, Graphics.LEFT | Graphics.TOP);
                                    break;
                                }
                                case 2: {
                                    g.setClip(39, 106, 69, 12);
                                    g.drawString("帮        助", 39, 106, Graphics.LEFT | Graphics.TOP);
                                    break;
                                }
                                case 3: {
                                    g.setClip(39, 106, 69, 12);
                                    g.drawString("关        于", 39, 106, Graphics.LEFT | Graphics.TOP);
                                    break;
                                }
                                case 4: {
                                    g.setClip(39, 106, 69, 12);
                                    g.drawString("退        出", 39, 106, Graphics.LEFT | Graphics.TOP);
                                    break;
                                }
                                default:
                                    break;
                            }
                            g.setClip(0, 0, screenWidth, screenHeight);
                            g.drawImage(titleLogo, screenWidth - 2, 2, Graphics.RIGHT | Graphics.TOP);
                            g.drawImage(softkeyLeft, 2, screenHeight, Graphics.LEFT | Graphics.BOTTOM);
                            g.drawImage(softkeyRight, screenWidth - softkeyRight.getWidth(), screenHeight, Graphics.LEFT | Graphics.BOTTOM);
                            break;
                        }
                        case 1: {
                            g.setClip(0, 0, screenWidth, screenHeight);
                            g.setColor(5262994);
                            g.fillRect(0, 0, screenWidth, screenHeight);
                            g.setColor(16711680);
                            g.setColor(16711680);
                            g.drawString("音效 : ", screenWidth >> 1, screenHeight >> 1, Graphics.RIGHT | Graphics.TOP);
                            // The option page shows the sound setting; star toggles it.
                            if (soundOn) {g.drawString("开", screenWidth >> 1, screenHeight >> 1, Graphics.LEFT | Graphics.TOP);
                            } else if (!soundOn) {g.drawString("关", screenWidth >> 1, screenHeight >> 1, Graphics.LEFT | Graphics.TOP);}
                            g.drawImage(softkeyLeft, 2, screenHeight, Graphics.LEFT | Graphics.BOTTOM);
                            g.drawImage(softkeyRight, screenWidth - softkeyRight.getWidth(), screenHeight, Graphics.LEFT | Graphics.BOTTOM);
                            break;
                        }
                        case 2: {
                            g.setClip(0, 0, screenWidth, screenHeight);
                            g.setColor(5262994);
                            g.fillRect(0, 0, screenWidth, screenHeight);
                            g.setClip(0, 5, screenWidth, this.getHeight() - 10);
                            g.setColor(16711680);
                            g.drawString("数字0     下跳", 5, textLineY[0], Graphics.LEFT | Graphics.TOP);
                            g.drawString("数字1     左上", 5, textLineY[1], Graphics.LEFT | Graphics.TOP);
                            g.drawString("数字2     向上", 5, textLineY[2], Graphics.LEFT | Graphics.TOP);
                            g.drawString("数字3     右上", 5, textLineY[3], Graphics.LEFT | Graphics.TOP);
                            g.drawString("数字4     向左", 5, textLineY[4], Graphics.LEFT | Graphics.TOP);
                            g.drawString("数字5     上跳", 5, textLineY[5], Graphics.LEFT | Graphics.TOP);
                            g.drawString("数字6     向右", 5, textLineY[6], Graphics.LEFT | Graphics.TOP);
                            g.drawString("数字7     左下", 5, textLineY[7], Graphics.LEFT | Graphics.TOP);
                            g.drawString("数字8     趴下/向下", 5, textLineY[8], Graphics.LEFT | Graphics.TOP);
                            g.drawString("数字9     右下", 5, textLineY[9], Graphics.LEFT | Graphics.TOP);
                            g.drawString("星号键    放保险", 5, textLineY[10], Graphics.LEFT | Graphics.TOP);
                            g.drawString("客服电话:000-00000000", 5, textLineY[11], Graphics.LEFT | Graphics.TOP);
                            g.drawString("客服EMAIL:  support@", 5, textLineY[12], Graphics.LEFT | Graphics.TOP);
                            g.drawString("publisher.example", 5, textLineY[13], Graphics.LEFT | Graphics.TOP);
                            // Each frame every help line rises 1 px; past -16 it jumps to 14*(font
                            // height + 2) + screenHeight/2, so the list loops in from below.
                            for (int i = 0; i < textLineY.length; ++i) {
                                --textLineY[i];
                                if (textLineY[i] < -16) {
                                    textLineY[i] = textLineY.length * (font.getHeight() + 2) + (screenHeight >> 1);
                                }
                            }
                            g.setClip(0, 0, screenWidth, screenHeight);
                            g.drawImage(softkeyRight, screenWidth - softkeyRight.getWidth(), screenHeight, Graphics.LEFT | Graphics.BOTTOM);
                            break;
                        }
                        case 3: {
                            g.setClip(0, 0, screenWidth, screenHeight);
                            g.setColor(5262994);
                            g.fillRect(0, 0, screenWidth, screenHeight);
                            g.setColor(16731153);
                            g.drawString("示例发行公司代理发行", 5, 5, Graphics.LEFT | Graphics.TOP);
                            g.drawString("客服电话与Email:", 5, 19, Graphics.LEFT | Graphics.TOP);
                            g.drawString("000-00000000", 5, 33, Graphics.LEFT | Graphics.TOP);
                            g.drawString("support@publisher.example", 5, 47, Graphics.LEFT | Graphics.TOP);
                            g.drawString("发行商网站:", 5, 61, Graphics.LEFT | Graphics.TOP);
                            g.drawString("http://www.publisher.example", 5, 75, Graphics.LEFT | Graphics.TOP);
                            g.drawString("内容提供商:", 5, 89, Graphics.LEFT | Graphics.TOP);
                            g.drawString("示例游戏工作室", 5, 103, Graphics.LEFT | Graphics.TOP);
                            g.drawImage(softkeyRight, screenWidth - softkeyRight.getWidth(), screenHeight, Graphics.LEFT | Graphics.BOTTOM);
                            break;
                        }
                        case 4: {
                            g.setColor(0);
                            g.fillRoundRect(32, 32, 64, 64, 8, 8);
                            g.setColor(16777215);
                            g.setFont(Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL));
                            g.drawString("继续游戏", 40, 40, Graphics.LEFT | Graphics.TOP);
                            g.drawString("返回菜单", 40, 40 + 18, Graphics.LEFT | Graphics.TOP);
                            g.drawString("退出程序", 40, 40 + 36, Graphics.LEFT | Graphics.TOP);
                            // All three items are drawn in white and the selected one (5, 6 or 7)
                            // is redrawn in red on top.
                            switch (menuIndex) {
                                case 5: {
                                    g.setColor(16711680);
                                    g.drawString("继续游戏", 40, 40, Graphics.LEFT | Graphics.TOP);
                                    break;
                                }
                                case 6: {
                                    g.setColor(16711680);
                                    g.drawString("返回菜单", 40, 40 + 18, Graphics.LEFT | Graphics.TOP);
                                    break;
                                }
                                case 7: {
                                    g.setColor(16711680);
                                    g.drawString("退出程序", 40, 40 + 36, Graphics.LEFT | Graphics.TOP);
                                    break;
                                }
                                default:
                                    break;
                            }
                            g.drawImage(softkeyLeft, 2, screenHeight, Graphics.LEFT | Graphics.BOTTOM);
                            break;
                        }
                        default:
                            break;
                    }
                    break;
                }
                case 999: {
                    g.setColor(16711680);
                    // The error screen shows errorCode, the stage and the caught message.
                    g.drawString(new StringBuffer().append("").append(errorCode).toString(), 20, 40, Graphics.LEFT | Graphics.TOP);
                    g.drawString(new StringBuffer().append("stage_c=").append(stage).toString(), 20, 40 + g.getFont().getHeight(), Graphics.LEFT | Graphics.TOP);
                    g.drawString(errorMessage, -15, 40 + g.getFont().getHeight() * 2, Graphics.LEFT | Graphics.TOP);
                    break;
                }
                default:
                    break;
            }
        }
        catch (Exception ex) {
            // The failure text names gameState and errorCode before the 10 s hold.
            g.setClip(0, 0, screenWidth, screenHeight);
            g.setColor(16776960);
            g.drawString(new StringBuffer().append("game").append(gameState).append("e:").append(errorCode).toString(), 0, 20, Graphics.LEFT | Graphics.TOP);
            ex.printStackTrace();
            final long currentTimeMillis = System.currentTimeMillis();
            while (System.currentTimeMillis() - currentTimeMillis < 10000L) {}
            exitRequested = true;
        }
    }

    /**
     * Main loop: one update and one repaint per tick, padded to at least 80 ms (about 12 frames a
     * second). An uncaught failure shows the error screen and waits for key 0 before
     * quitting.
     */
    public final void run() {
        try {
            while (!exitRequested) {
                final long frameStart = System.currentTimeMillis();
                // Per state: 0 splash ticks, 1 menu setup, 2 stage loading, 3 play, 4 and 6
                // repaint only, so their changes come from keys.
                switch (gameState) {
                    case 0:
                        ++loadingCounter;
                        this.repaint();
                        this.serviceRepaints();
                        break;
                    // Menu images load once here, then the main menu shows.
                    case 1:
                        loadMenuImages();
                        tempLogo = null;
                        gameState = 6;
                        this.repaint();
                        this.serviceRepaints();
                        break;
                    case 2:
                        this.repaint();
                        this.serviceRepaints();
                        this.errorCode = 9987;
                        // Shot images are built once per run and kept across games.
                        if (bulletRight == null) {
                            bulletRight = new Image[4];
                            bulletLeft = new Image[4];
                            this.loadBulletImages();
                        }
                        this.errorCode = 9990;
                        this.initStage();
                        this.errorCode = 9991;
                        switch (stage) {
                            case 1: {
                                // Stage 1's first entry starts where the player stands.
                                enemyPosX[0] = player.col;
                                enemyPosY[0] = player.row;
                                break;
                            }
                            default:
                                break;
                        }
                        player.spriteCursor = 0;
                        this.gameState = 3;
                        break;
                    case 3:
                        // The transition runs first, so a finished fade builds the next stage
                        // before this tick's update.
                        if (this.transitioning) {
                            this.nextStage();
                        }
                        // spawnIndex climbs to 30, ending invulnerability and the blink.
                        if (this.player != null && this.player.spawnIndex < 30) {
                            ++this.player.spawnIndex;
                        }
                        if (this.player != null) {
                            switch (stage) {
                                case 2:
                                    // The camera's cell row picks bgLayer on stage 2: offsetY/4 of
                                    // 0-6 is 0, 7-14 is 1, and so on up to 71-79 as 8; stages 3
                                    // and 4 use the cell column the same way.
                                    if (player.offsetY / 4 >= 0 && player.offsetY / 4 <= 6) {
                                        bgLayer = 0;
                                    }
                                    else if (player.offsetY / 4 >= 7 && this.player.offsetY / 4 <= 14) {
                                        bgLayer = 1;
                                    }
                                    else if (player.offsetY / 4 >= 15 && player.offsetY / 4 <= 19) {
                                        bgLayer = 2;
                                    }
                                    else if (player.offsetY / 4 >= 20 && player.offsetY / 4 <= 29) {
                                        bgLayer = 3;
                                    }
                                    else if (player.offsetY / 4 >= 30 && player.offsetY / 4 <= 37) {
                                        bgLayer = 4;
                                    }
                                    else if (player.offsetY / 4 >= 38 && player.offsetY / 4 <= 49) {
                                        bgLayer = 5;
                                    }
                                    else if (player.offsetY / 4 >= 50 && player.offsetY / 4 <= 62) {
                                        bgLayer = 6;
                                    }
                                    else if (player.offsetY / 4 >= 63 && player.offsetY / 4 <= 70) {
                                        bgLayer = 7;
                                    }
                                    else if (player.offsetY / 4 >= 71 && player.offsetY / 4 <= 79) {
                                        bgLayer = 8;
                                    }
                                    break;
                                case 3:
                                    if (player.offsetX / 4 >= 0 && player.offsetX / 4 <= 14) {
                                        bgLayer = 0;
                                    }
                                    else if (player.offsetX / 4 >= 15 && player.offsetX / 4 <= 28) {
                                        bgLayer = 1;
                                    }
                                    else if (player.offsetX / 4 >= 29 && player.offsetX / 4 <= 50) {
                                        bgLayer = 2;
                                    }
                                    else if (player.offsetX / 4 >= 51 && player.offsetX / 4 <= 79) {
                                        bgLayer = 3;
                                    }
                                    break;
                                case 4:
                                    if (player.offsetX / 4 >= 0 && player.offsetX / 4 <= 17) {
                                        bgLayer = 0;
                                    }
                                    else if (player.offsetX / 4 >= 18 && player.offsetX / 4 <= 49) {
                                        bgLayer = 1;
                                    }
                                    else if (player.offsetX / 4 >= 50 && player.offsetX / 4 <= 76) {
                                        bgLayer = 2;
                                    }
                                    else if (player.offsetX / 4 >= 77 && player.offsetX / 4 <= 99) {
                                        bgLayer = 3;
                                    }
                                    else if (player.offsetX / 4 >= 100 && player.offsetX / 4 <= 127) {
                                        bgLayer = 4;
                                    }
                                    break;
                                default:
                                    break;
                            }
                        }
                        // The area shot grows every tick; it ends on the tick it starts at 23, so
                        // paint sees radii up to 23*4 = 92 px, and shotPower then rests at 24.
                        if (this.shotActive) {
                            ++this.shotTimer;
                            if (this.shotTimer == 1) {
                                if (this.shotPower == 23) {this.shotActive = false;}
                                this.shotTimer = 0;
                                if (this.shotPower < 30) {
                                    ++this.shotPower;
                                }
                            }
                        }
                        // updateGame is skipped while paused (skipIntro), during a fade, and with
                        // no lives left.
                        if (!this.skipIntro && !this.stageTransition && player.lifeCount > 0) {
                            this.updateGame();
                        }
                        // Running out of lives starts the same fade as a stage end; nextStage then
                        // shows the summary.
                        if (this.player.lifeCount == 0 && !stageTransition) {
                            transitioning = true;
                            stageTransition = true;
                            fadeStep = 1;
                            transitionTimer = 0;
                            fadeState = 1;
                        }
                        this.repaint();
                        this.serviceRepaints();
                        break;
                    case 4:
                        this.repaint();
                        this.serviceRepaints();
                        break;
                    case 6:
                        // Back on the main menu, the finished game's player is dropped so the next
                        // game creates a new one.
                        if (this.menuScreen == 0 && this.player != null) {
                            this.player = null;
                        }
                        this.repaint();
                        this.serviceRepaints();
                        break;
                    default:
                        break;
                }
                if (this.keyHeld) {
                    this.setCheckpoint();
                }
                if (this.frameCountdown > 0) {
                    --this.frameCountdown;
                }
                System.gc();
                final long elapsed = System.currentTimeMillis() - frameStart;
                if (elapsed < 80L) {
                    Thread.sleep(80L - elapsed);
                }
            }
        }
        catch (Exception ex) {
            System.out.println(new StringBuffer().append("game error").append(ex.toString()).append(this.errorCode).toString());
            this.errorMessage = new StringBuffer().append(ex.toString()).append(";game_state=").append(this.gameState).append(";Error=").append(this.errorCode).toString();
            ex.printStackTrace();
            this.gameState = this.errorScreenState;
            this.repaint();
            this.serviceRepaints();
            while (lastKey != KEY_NUM0) {}
        }
        // When the loop ends, the MIDlet's quitGame is called.
        this.midlet.quitGame();
    }

    /**
     * True only on stage 4 between the boss being blocked and bossPhase becoming 1, while
     * updateGame walks the player right and keys are ignored.
     */
    private boolean isBossDefeated() {
        if (this.stage == 4 && this.enemies != null && this.enemies[0] != null && this.enemies[0].blocked && bossPhase == 0) {
            return true;
        }
        return false;
    }

    protected final void keyPressed(final int lastKey) {
        // Called on the event thread; it sets player and game fields that run() reads on its next
        // tick. Key code -10 requests exit in any state.
        if (lastKey == -10) {
            exitRequested = true;
        }
        keyHeld = true;
        this.keyPressedFlag = true;
        this.lastKey = lastKey;

        keyBlock:
        switch (gameState) {
            case 3: {
                if (!isBossDefeated()) {
                    // * both opens the pause menu and, if stock remains, fires an area shot,
                    // within the same press.
                    if (this.lastKey == KEY_STAR) {
                        this.menuScreen = 4;
                        this.menuIndex = 5;
                        this.skipIntro = true;
                        this.gameState = 6;
                        this.repaint();
                        this.serviceRepaints();
                    }
                    if (!this.player.dead) {
                        // The area shot needs no shot already active and at least one in the
                        // player.startDir stock, which it spends.
                        if (!this.stageEndPending && this.lastKey == KEY_STAR && !this.shotActive && this.player.startDir > 0) {
                            this.shotActive = true;
                            this.shotX = this.player.col + 2;
                            this.shotY = this.player.row + 4;
                            this.shotPower = 1;
                            this.shotTimer = 0;
                            --this.player.startDir;
                        }
                        if (!this.stageEndPending) {
                            // 5 jumps: the player is lifted 4 rows at once and flagged as
                            // attacking and jumping, unless already jumping or dropping; in the
                            // stage-1 boss fight player.index becomes -1.
                            if (this.lastKey == KEY_NUM5) {
                                if (!this.player.attacking && !bombPending) {
                                    if (bossActive && stage == 1) {
                                        this.player.index = -1;
                                    }
                                    this.player.row += 4;
                                    this.player.animFrame = 1;
                                    this.player.attacking = true;
                                    this.player.firing = true;
                                    this.player.jumping = true;
                                    this.player.falling = false;
                                    this.player.movingLeft = false;
                                    this.player.movingRight = false;
                                    this.player.fallDelay = 1;
                                }
                            }
                            else if (this.lastKey == KEY_NUM3) {
                                this.player.form = States.DIR_UP_RIGHT;
                                this.player.facing = States.DIR_RIGHT;
                                this.player.firing = true;
                                this.player.subTick = 0;
                                this.player.movingRight = true;
                                this.player.movingLeft = false;
                            }
                            else if (this.lastKey == KEY_NUM7) {
                                this.player.form = States.DIR_DOWN_LEFT;
                                this.player.facing = States.DIR_LEFT;
                                this.player.firing = true;
                                this.player.subTick = 0;
                                this.player.movingLeft = true;
                                this.player.movingRight = false;
                            }
                            else if (this.lastKey == KEY_NUM6 || this.lastKey == -4) {
                                this.player.form = States.DIR_RIGHT;
                                this.player.facing = States.DIR_RIGHT;
                                this.player.firing = true;
                                this.player.subTick = 0;
                                this.player.movingRight = true;
                                this.player.movingLeft = false;
                            }
                            else if (this.lastKey == KEY_NUM4 || this.lastKey == -3) {
                                this.player.form = States.DIR_LEFT;
                                this.player.facing = States.DIR_LEFT;
                                this.player.firing = true;
                                this.player.subTick = 0;
                                this.player.movingLeft = true;
                                this.player.movingRight = false;
                            }
                            else if (this.lastKey == KEY_NUM9) {
                                this.player.form = States.DIR_DOWN_RIGHT;
                                this.player.facing = States.DIR_RIGHT;
                                this.player.firing = true;
                                this.player.subTick = 0;
                                this.player.movingRight = true;
                                this.player.movingLeft = false;
                            }
                            else if (this.lastKey == KEY_NUM1) {
                                this.player.form = States.DIR_UP_LEFT;
                                this.player.facing = States.DIR_LEFT;
                                this.player.firing = true;
                                this.player.subTick = 0;
                                this.player.movingLeft = true;
                                this.player.movingRight = false;
                            }
                            else if (this.lastKey == KEY_NUM2 || this.lastKey == -1) {
                                // 2 and 8 only change the form and do not start walking.
                                this.player.form = States.DIR_UP;
                                if (!this.player.attacking) {
                                    this.player.form = States.DIR_UP;
                                }
                                else {
                                    this.player.form = States.DIR_UP;
                                }
                            }
                            else if (this.lastKey == KEY_NUM8 || this.lastKey == -2) {
                                this.player.form = States.DIR_DOWN;
                            }
                            else if (lastKey == KEY_NUM0) {
                                // 0 drops through the floor: on stage 1 only during the boss,
                                // elsewhere only outside the boss and above row 4 (8 on stage 3).
                                if (stage == 1) {
                                    if (this.bossActive && !this.player.attacking && !this.player.dead) {
                                        this.bombPending = true;
                                        this.player.index = -1;
                                    }
                                }
                                else if (!bossActive && !player.attacking && !player.dead) {
                                    if (stage == 2 || stage == 4) {
                                        if (player.row > 4)
                                            this.bombPending = true;
                                    }
                                    else if (stage == 3) {
                                        if (player.row > 8)
                                            this.bombPending = true;
                                    }
                                }
                            }
                            // A drop set by this key starts at once rather than on the next tick.
                            if (player != null && this.bombPending && !this.player.dead && this.player != null) {
                                this.player.advance(this.stage);
                            }
                        }
                    }
                }
                break;
            }
            case 4: {
                // Star on the end screen frees every stage's images and returns to the main menu
                // at stage 1.
                if (this.lastKey == KEY_STAR) {
                    this.releaseStage1Images();
                    this.releaseStage2Images();
                    this.releaseStage3Images();
                    this.releaseStage4Images();
                    spawnedCount = 0;
                    if (this.menuBackground == null) {
                        this.menuBackground = loadImage(5);
                    }
                    this.stage = 1;
                    this.transitioning = false;
                    this.stageTransition = false;
                    this.menuScreen = 0;
                    this.menuIndex = 0;
                    this.gameState = 6;
                    this.player = null;
                }
                break;
            }
            case 6: {
                switch (this.menuScreen) {
                    case 0: {
                        // Main menu: 4 or -3 and 6 or -4 step through items 0 to 4 with wrap, star
                        // selects, # exits.
                        if (this.lastKey == KEY_NUM4 || this.lastKey == -3) {
                            if (this.menuIndex == 0) {
                                this.menuIndex = 4;
                            }
                            else {
                                --this.menuIndex;
                            }
                            break keyBlock;
                        }
                        if (this.lastKey == KEY_NUM6 || this.lastKey == -4) {
                            if (this.menuIndex == 4) {
                                this.menuIndex = 0;
                            } else {
                                ++this.menuIndex;
                            }
                            break keyBlock;
                        }
                        if (this.lastKey == KEY_STAR) {
                            switch (this.menuIndex) {
                                case 0: {
                                    // Starting a game resets score, stage and boss phase, and
                                    // drops the menu picture; run() state 2 then loads stage 1.
                                    this.gameState = 2;
                                    stage = 1;
                                    score = 0;
                                    scoreStep = 0;
                                    this.bossPhase = 0;
                                    this.skipIntro = false;
                                    this.menuBackground = null;
                                    break;
                                }
                                case 1: {
                                    this.menuScreen = 1;
                                    break;
                                }
                                case 2: {
                                    this.menuScreen = 2;
                                    break;
                                }
                                case 3: {
                                    this.menuScreen = 3;
                                    break;
                                }
                                case 4: {
                                    this.exitRequested = true;
                                    break;
                                }
                                default:
                                    break;
                            }
                            break keyBlock;
                        }
                        if (this.lastKey == KEY_POUND) {
                            this.exitRequested = true;
                        }
                        break keyBlock;
                    }
                    case 1: {
                        // Star toggles sound and stores it at once.
                        if (this.lastKey == KEY_STAR) {
                            soundOn = !soundOn;
                            this.saveSoundState();
                        }
                        break;
                    }
                    case 2:
                    case 3: {
                        break;
                    }
                    case 4: {
                        // Pause items 5 to 7 wrap in both directions.
                        if (this.lastKey == KEY_NUM2 || this.lastKey == -1) {
                            --this.menuIndex;
                            if (this.menuIndex < 5) {
                                this.menuIndex = 7;
                            }
                        }
                        else if (this.lastKey == KEY_NUM8 || this.lastKey == -2) {
                            ++this.menuIndex;
                            if (this.menuIndex > 7) {
                                this.menuIndex = 5;
                            }
                        }
                        else if (this.lastKey == KEY_STAR) {
                            switch (this.menuIndex) {
                                case 5: {
                                    // Continue drops the menu picture and resumes updates.
                                    this.menuBackground = null;
                                    this.gameState = 3;
                                    skipIntro = false;
                                    break;
                                }
                                case 6: {
                                    // Returning to the menu frees every stage's images and the
                                    // player; gameState stays 6 and the main menu shows.
                                    releaseStage1Images();
                                    releaseStage2Images();
                                    releaseStage3Images();
                                    releaseStage4Images();
                                    this.player = null;
                                    spawnedCount = 0;
                                    if (this.menuBackground == null) {
                                        this.menuBackground = loadImage(5);
                                    }
                                    this.stage = 1;
                                    this.menuScreen = 0;
                                    this.menuIndex = 0;
                                    break;
                                }
                                case 7: {
                                    this.exitRequested = true;
                                    break;
                                }
                                default:
                                    break;
                            }
                        }
                        break keyBlock;
                    }
                    default:
                        break keyBlock;
                }
                // # returns from the option, help and about screens to the main menu.
                if (this.lastKey == KEY_POUND) {
                    this.menuScreen = 0;
                }
                break;
            }
            default:
                break;
        }
    }

    protected final void keyReleased(final int keyCode) {
        // On release in play the player stops walking unless mid-jump and form returns to facing,
        // so direction keys act only while held; keyHeld always clears.
        switch (gameState) {
            case 3: {
                if (!this.isBossDefeated()) {
                    if (!player.attacking) {
                        player.firing = false;
                        player.movingLeft = false;
                        player.movingRight = false;
                    }
                    player.form = player.facing;
                }
                keyHeld = false;
                break;
            }
            default: {
                keyHeld = false;
                break;
            }
        }
    }

    /**
     * Only stores 2 in errorCode; run() calls it every tick a key is held.
     */
    private void setCheckpoint() {
        this.errorCode = 2;
    }

    private void updateEnemyFlags() {
        // Steps the seven stage-1 entries. An unflagged entry is flagged on touching a boss box or
        // passing screenWidth/7 columns, and if it is the one at player.index a drop starts. An
        // entry not in state 1 returns to its start spot unflagged, and a player within 4 columns
        // on its row stops dropping. Placed entries otherwise move one column right.
        for (int index2 = 0; index2 < this.enemyPosX.length; ++index2) {
            if (!this.enemyFlags[index2] && (this.isEnemyInRange(index2) || this.enemyPosX[index2] > this.screenWidth / 7)) {
                this.enemyFlags[index2] = true;
                if (this.player.index >= 0 && index2 == this.player.index) {
                    this.bombPending = true;
                    this.player.falling = true;
                    this.player.firing = true;
                }
            }
            if (this.enemyState[index2] != 1) {
                this.enemyState[index2] = 1;
                this.enemyFlags[index2] = false;
                switch (index2) {
                    case 0: {
                        // Each entry has a fixed start column and row in the 7 px unit.
                        this.enemyPosY[index2] = 14;
                        this.enemyPosX[index2] = -5;
                        break;
                    }
                    case 1: {
                        this.enemyPosY[index2] = 11;
                        this.enemyPosX[index2] = 35;
                        break;
                    }
                    case 2: {
                        this.enemyPosY[index2] = 8;
                        this.enemyPosX[index2] = -9;
                        break;
                    }
                    case 3: {
                        this.enemyPosY[index2] = 5;
                        this.enemyPosX[index2] = -11;
                        break;
                    }
                    case 4: {
                        this.enemyPosY[index2] = 2;
                        this.enemyPosX[index2] = -13;
                        break;
                    }
                    case 5: {
                        this.enemyPosY[index2] = 5;
                        this.enemyPosX[index2] = -16;
                        break;
                    }
                    case 6: {
                        this.enemyPosY[index2] = 8;
                        this.enemyPosX[index2] = -18;
                        break;
                    }
                    default:
                        break;
                }
                if (this.player.col <= this.enemyPosX[index2] + 4 && this.player.col >= this.enemyPosX[index2] - 4 && this.player.row == this.enemyPosY[index2]) {
                    this.bombPending = false;
                    this.player.falling = false;
                    this.player.firing = false;
                }
            }
            else {
                ++this.enemyPosX[index2];
            }
        }
    }

    private boolean isEnemyInRange(final int index) {
        // Tests an entry's 57x6 px box against a shape with box 0's top corners and box 1's bottom
        // corners, then against box 2. For entry 0 at its start (-5, 14): right = -35 + 31 = -4,
        // left = -61, top = 128 - 98 - 29 = 1, bottom = 7.
        final int right = this.enemyPosX[index] * 7 + 31;
        final int top = 128 - this.enemyPosY[index] * 7 - 29;
        final int bottom = top + 6;
        final int left = right - 57;
        if (this.rectsOverlap(left, right, right, left, top, top, bottom, bottom, this.enemies[0].boxX[0][0], this.enemies[0].boxX[0][1], this.enemies[0].boxX[1][2], this.enemies[0].boxX[1][3], this.enemies[0].boxY[0][0], this.enemies[0].boxY[0][1], this.enemies[0].boxY[1][2], this.enemies[0].boxY[1][3])) {
            return true;
        }
        if (this.rectsOverlap(left, right, right, left, top, top, bottom, bottom, this.enemies[0].boxX[2][0], this.enemies[0].boxX[2][1], this.enemies[0].boxX[2][2], this.enemies[0].boxX[2][3], this.enemies[0].boxY[2][0], this.enemies[0].boxY[2][1], this.enemies[0].boxY[2][2], this.enemies[0].boxY[2][3])) {
            return true;
        }
        return false;
    }

    private void loadLevelImages() {
        // Loads a.png and b.png into stageImages by name; if one fails its name is printed and it
        // and later slots stay null.
        errorCode = 3;
        int index = 0;
        final String[] array = {"a.png", "b.png"};
        try {
            this.stageImages = new Image[array.length];
            for (index = 0; index < array.length; ++index) {
                this.stageImages[index] = Image.createImage(array[index]);
            }
        }
        catch (Exception ex) {
            System.out.println(new StringBuffer().append(array[index]).append(" create error!").toString());
        }
    }

    private Image loadImageByName(final String s) {
        // Loads an image by name, printing the name and error and returning null on failure.
        this.errorCode = 1;
        try {
            return Image.createImage(s);
        }
        catch (Exception ex) {
            System.out.println(new StringBuffer().append("Image ").append(s).append(ex).toString());
            return null;
        }
    }
}
