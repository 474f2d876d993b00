/*
 * Runs the career mode: a scrolling stage map, text-bubble screens before and after each stage,
 * and the launch of scripted snooker matches. Everything lives in static fields, so stageIndex,
 * scenarioIndex and phase carry over between screen entries and matches. handleKeys moves between
 * phases through setPhase, and setPhase calls a show method that rebuilds textBubble's header for
 * the new phase. paint draws whatever the current phase needs. Starting a match reads a
 * [stageIndex][scenarioIndex] entry from each per-stage table. saveState and loadState write and
 * read one record in a fixed field order, and loadState calls startCareer before reading it.
 */
package unnamed;

import com.slg.j2me.game.GameApp;

import java.io.DataInputStream;
import java.io.DataOutputStream;

import javax.microedition.lcdui.Graphics;

/**
 * All state is static, and the constructor stores its widgets in static fields, so the static
 * methods always act on the widgets of the most recently built instance.
 */
public class CareerMode extends GroupPanel {

    /**
     * Row index into the per-stage tables and the text switches, from 0 to 14. It is -1 after
     * startCareer until a stage is chosen. While the map is shown, paint replaces it with the slot
     * nearest the screen centre.
     */
    public static int stageIndex = 0;
    /**
     * Position within the current stage's row. startFirstStage sets it to 0, and a won
     * advanceScenario adds one.
     */
    public static int scenarioIndex = 0;
    /**
     * Copied into GameBoard.matchSeed each time launchScenario runs, and stored in the saved
     * record.
     */
    public static int seed = 0;
    /**
     * Takes the value passed to reportResult. startCareer sets it to 0, and it is saved with the
     * career record.
     */
    public static int subF = 0;
    /**
     * finishMatch sets this and showMatchIntro clears it. saveState uses it to choose which stage
     * number to write.
     */
    public static boolean canResume = false;
    /**
     * Set once loadState has read a whole career record; startCareer clears it.
     */
    public static boolean hasProgress = false;
    /**
     * A one-shot flag: the next startCareer sets GameBoard.difficulty to 0 and clears it. Without
     * the flag, difficulty 1 is used.
     */
    public static boolean clearPending = false;
    /**
     * Copied into GameBoard.difficulty by launchScenario, after startCareer has set its own value.
     */
    public static int difficulty = 1;
    private static final int[] SCORE = {
        0, 0, 0,
        0, 0, 0,
        0, 0, 0,
        0, 12500, 25000
    };
    private static final int[] STEEL = {
        1, 2, 3};
    /**
     * launchMatch sets inMatch and clears inIntro, and finishMatch does the opposite.
     * showCompletion also clears inMatch.
     */
    public static boolean inIntro = true;
    public static boolean inMatch = false;
    /**
     * Built in the constructor. Its images are loaded in onEnter and released in onLeave, so the
     * sprites taken from it are only drawn while the screen is shown.
     */
    private static ImageSet animSet;
    private static SpriteSheet photoSprite;
    private static SpriteSheet portraitSprite;
    private static SpriteSheet cornerSprite;
    private static SpriteSheet signatureSprite;
    private static SpriteSheet questionSprite;
    private static SpriteSheet stopwatchSprite;
    private static TextItem titleBox;
    /**
     * contentGroup points to this bubble's header. Every show method clears that header and fills
     * it again.
     */
    public static StatusBar textBubble;
    private static ScrollPanel contentGroup;
    private static TextItem headingBox;
    public static TextFont bodyFont;
    public static TextFont titleFont;
    public static Panel2 spriteRowA = new Panel2(1);
    private static ScrollPanel spareGroupA = new ScrollPanel();
    private static ScrollPanel spareGroupB = new ScrollPanel();
    private static ScrollPanel spareGroupC = new ScrollPanel();
    /**
     * The constructor fills this layer with three slots, passing three fifths of the screen width
     * for the first slot and one fifth for each of the others.
     */
    public static Panel2 rowLayer = new Panel2(1);
    private static ScrollPanel topSlot = new ScrollPanel();
    private static ScrollPanel midSlot = new ScrollPanel();
    private static ScrollPanel bottomSlot = new ScrollPanel();
    /**
     * paint returns at once until onEnter has finished and set this. onLeave clears it again.
     */
    private static boolean screenShown = false;
    /**
     * The current screen phase: 0 welcome, 1 map, 2 match intro, 3 stage cleared, 5 career
     * complete.
     */
    public static int phase = 0;
    /**
     * topY, headerHeight and titleHeight are computed once in the constructor from font and
     * menu-bar sizes.
     */
    private static int topY;
    /**
     * The top edge the show methods give the text bubble: one title height plus 4 scaled pixels
     * below topY.
     */
    private static int bottomY;
    private static int headerHeight;
    private static int titleHeight;
    /**
     * Horizontal scroll of the stage map in pixels. It starts at -80, which is also its lower
     * clamp in paint, so the first slot begins pushed to the right.
     */
    private static int scrollOffset = -80;
    /**
     * Scaled with mulScaleX. It is the bubble's x position, and it is also subtracted from the
     * bubble's width in the show methods.
     */
    private static int margin = 30;
    /**
     * Indexed by the value of phase. paint draws the framed bubble for phases 0, 2, 3 and 5 and
     * the stage map for phase 1. handleKeys has no case for phase 4.
     */
    private static final String[] PHASE_NAMES = {
        "Opening", "YearIntro", "CompIntro", "ScenarioComplete", "Gameover", "GameComplete"};
    /**
     * The per-stage tables scenarioIds, targetScores, timeLimits, bonusFlags, matchSetup and
     * replayFiles are all read as [stageIndex][scenarioIndex]. Each one needs 15 rows, and each row must have
     * the same length in every table. getScenarioCount uses the replayFiles row length.
     */
    public static int[][] scenarioIds = {
        {CharacterSelectScreen.indexOfName("1990_SCN1"), CharacterSelectScreen.indexOfName("1990_SCN2")},
        {0},
        {CharacterSelectScreen.indexOfName("1991_SCN1"), CharacterSelectScreen.indexOfName("1991_SCN2")},
        {CharacterSelectScreen.indexOfName("1993_SCN1"), 0, CharacterSelectScreen.indexOfName("1993_SCN3")},
        {0},
        {0},
        {CharacterSelectScreen.indexOfName("2000_SCN1"), CharacterSelectScreen.indexOfName("2000_SCN2")},
        {0},
        {CharacterSelectScreen.indexOfName("2001_SCN1"), CharacterSelectScreen.indexOfName("2001_SCN2"), CharacterSelectScreen.indexOfName("2001_SCN3")},
        {CharacterSelectScreen.indexOfName("2002_SCN1")},
        {0},
        {0},
        {CharacterSelectScreen.indexOfName("2004_SCN1"), CharacterSelectScreen.indexOfName("2004_SCN2"), CharacterSelectScreen.indexOfName("2004_SCN3")},
        {0},
        {CharacterSelectScreen.indexOfName("2007_SCN1"), CharacterSelectScreen.indexOfName("2007_SCN2")}

    };
    /**
     * Passed to startMatch as they are. Only a few entries are nonzero; for example, stage 5 gives
     * 147 and stage 11 gives 128.
     */
    public static final int[][] targetScores = {
        {0, 0}, {0}, {0, 0}, {0, 100, 0}, {0}, {147}, {0, 0}, {0}, {0, 0, 0}, {0}, {0}, {128}, {0, 0, 0}, {0}, {0, 0}
    };
    /**
     * Passed to startMatch. The nonzero values sit on the one-scenario stages; for example, stage
     * 1 has 150.
     */
    public static final int[][] timeLimits = {
        {0, 0}, {150}, {0, 0}, {0, 0, 0}, {165}, {210}, {0, 0}, {230}, {0, 0, 0}, {0}, {225}, {0}, {0, 0, 0}, {215}, {0, 0}
    };
    /**
     * Passed to startMatch as the fifth argument, one flag per scenario.
     */
    public static final boolean[][] bonusFlags = {
        {false, true}, {false}, {true, false}, {false, true, false}, {false}, {true}, {false, false}, {false}, {false, false, false}, {false}, {false}, {true}, {false, false, false}, {false}, {false, false}
    };
    /**
     * Six integers per scenario, handed unchanged to GameScreen2.startMatch as its third argument.
     */
    public static final int[][][] matchSetup = {
        {{5, 2, 40, 0, 20, 0}, {5, 2, 56, 1, 29, 8}},
        {{0, 0, 0, 0, 0, 0}},
        {{7, 2, 16, 3, 30, 16}, {7, 3, 0, 3, 0, 0}},
        {{19, 0, 10, 0, 44, 0}, {19, 2, 67, 2, 0, 67}, {19, 9, 0, 6, 0, 0}},
        {{0, 0, 0, 0, 0, 0}},
        {{19, 8, 112, 5, 0, 112}},
        {{17, 0, 30, 0, 65, 0}, {17, 8, 0, 1, 0, 0}},
        {{0, 0, 0, 0, 0, 0}},
        {{17, 9, 37, 4, 60, 20}, {35, 14, 22, 10, 31, 0}, {35, 17, 0, 14, 0, 0}},
        {{17, 8, 0, 4, 0, 0}},
        {{0, 0, 0, 0, 0, 0}},
        {{19, 9, 85, 9, 0, 85}},
        {{33, 16, 14, 4, 40, 0}, {33, 0, 9, 5, 30, 0}, {33, 16, 0, 8, 0, 0}},
        {{0, 0, 0, 0, 0, 0}},
        {{19, 0, 1, 0, 37, 0}, {19, 9, 0, 3, 0, 0}}
    };
    /**
     * Passed to startMatch as its first argument. Some entries are null and are passed as they
     * are. The length of each row is what getScenarioCount reports.
     */
    public static final String[][] replayFiles = {
        {"1990_scenario1.replay", "1990_scenario2.replay"},
        {"time_0.replay"},
        {"1991_scenario1.replay", null},
        {"1993_scenario1.replay", "1993_scenario2.replay", null},
        {"time_1.replay"},
        {"1997_scenario1.replay"},
        {"2000_scenario1.replay", null},
        {"time_2.replay"},
        {"2001_scenario1.replay", "2001_scenario2.replay", null},
        {null},
        {"time_3.replay"},
        {"2003_scenario1.replay"},
        {"2004_scenario1.replay", "2004_scenario2.replay", null},
        {"time_4.replay"},
        {"2007_scenario1.replay", null}
    };
    /**
     * Fifteen entries, one per map slot. Its length sets how many slots paint lays out and the
     * upper clamp on scrollOffset.
     */
    public static final int[] stageHeights = {13, 8, 10, 6, 8, 9, 11, 7, 8, 9, 7, 10, 13, 10, 8};
    /**
     * Where a label is empty, the map draws the stopwatch icon instead. This happens for stages 1,
     * 4, 7, 10 and 13, the same set isBonusStage reports.
     */
    public static final String[] yearLabels = {"1989", "", "1991", "1993", "", "1997", "2000", "", "2001", "2002", "", "2003", "2004", "", "2007"};
    /**
     * Holds the mapTop value from the previous pass of the node-drawing loop in paint, for the
     * check at the top of that loop.
     */
    public static int lastScroll = 0;
    public static int spareCounter = 0;

    /**
     * Returns the display title for stages 0 to 14 and an empty string for any other value,
     * including -1. onEnter uses it for the title box and showStageTitle uses it for the map
     * heading.
     */
    public static String getTitle(int s) {
        switch (s) {
            case 0:
                return "成年赛";
            case 1:
                return "简单练习";
            case 2:
                return "青年冠军";
            case 3:
                return "我的昵称";
            case 4:
                return "初级练习";
            case 5:
                return "单杆１４７分";
            case 6:
                return "围绕黑球进攻";
            case 7:
                return "中级练习";
            case 8:
                return "世界冠军";
            case 9:
                return "与时间赛跑";
            case 10:
                return "高级练习";
            case 11:
                return "超强一杆球";
            case 12:
                return "重登宝座";
            case 13:
                return "终极练习";
            case 14:
                return "大师锦标赛";
            default:
                return "";
        }
    }

    /**
     * Returns the text showMatchIntro puts in the bubble before a stage. An index outside 0 to 14
     * gives an empty string.
     */
    public static String getIntroText(int s) {
        switch (s) {
            case 0:
                return "我的第一场专业级比赛是在１３岁或１４岁那年。我的对手是埃伯顿。";
            case 1:
                return "当我还是孩子的时候我非常努力的练习。";
            case 2:
                return "在印度的世界青年锦标赛对我来说是一个很特殊的时刻。";
            case 3:
                return "１９９３年１１月，我打入英国锦标赛决赛。当时我１７岁，我的对手是世界排名第一的亨德利。";
            case 4:
                return "长大后我的练习变得越来越复杂。看看你能不能应付得来。";
            case 5:
                return "从世界锦标赛回来，当时并不是我的最佳状态，但是我觉得将会发生些什么！";
            case 6:
                return "经过这五年的磨炼，我迎来了苏格兰公开赛，决战威廉姆斯。";
            case 7:
                return "即使你的比赛打得很好了，也要时刻保持练习。";
            case 8:
                return "２００１年是我目前为止最成功的一年。除了世界锦标赛我赢得了所有比赛。";
            case 9:
                return "我非常喜欢斯诺克超级联赛，比赛时的限时出杆很适合我的步调。你没有时间考虑太多，只要瞄准，然后打下去就好了。";
            case 10:
                return "这是我经常要做的较高难度的练习。";
            case 11:
                return "我非常喜欢参加北爱尔兰大奖赛。那里的球迷很可爱。";
            case 12:
                return "我又来到了世界锦标赛，并且打得很顺利。我觉得今年的冠军还将是我的。";
            case 13:
                return "这是我平日练习中最困难的一种。如果失误了请继续完成它。";
            case 14:
                return "大师锦标赛中我的对手是天才青年选手丁俊晖。";
            default:
                return "";
        }
    }

    /**
     * Returns the text showVictory shows once a stage is cleared. An index outside 0 to 14 gives
     * an empty string.
     */
    public static String getOutroText(int s) {
        switch (s) {
            case 0:
                return "最终，我打败了埃伯顿，他很不高兴。他说我是一名好球手，但以后我决不会再打败他。";
            case 1:
                return "干得好，你成长的很快！";
            case 2:
                return "当我赢得青年锦标赛后我想是时候向前进了。";
            case 3:
                return "自此，人们开始称呼我为火箭。";
            case 4:
                return "干得好，你获得了更大的进步！";
            case 5:
                return "太快了！我简直不能相信。我就记得当时想着不能因为任何事停下，一路打下去，没想到竟然打了单杆１４７的好成绩。";
            case 6:
                return "我又打出了一些漂亮的斯诺克。火箭回来了！";
            case 7:
                return "干得好，你成长的很快！";
            case 8:
                return "我终于赢得了众所期盼的世界锦标赛。";
            case 9:
                return "哇噢，这比赛结束的太快了！不愧是火箭。";
            case 10:
                return "干得好，你成长的非常快！";
            case 11:
                return "最终我赢得了这场阻挡我很久的赛事！";
            case 12:
                return "我从没想过我会输。事实上我来设菲尔德之前我就认定我会赢的。";
            case 13:
                return "干得好，你已经能够胜任这种难度！";
            case 14:
                return "我曾在比分落后的局面下赢得过很多比赛。里尔顿曾经对我说：无论台面形势是否对你有利，你都要尽力取得胜利。";
            default:
                return "";
        }
    }

    /**
     * Returns the text for scenario p of stage s. Stages with one scenario ignore p. A p with no
     * case, such as s 0 with p 2, breaks out of the inner switch and returns an empty string.
     */
    public static String getMatchMessage(int s, int p) {
        switch (s) {
            case 0:
                switch (p) {
                    case 0:
                        return "比赛后半段，大家都为我的一杆清台感到意外。";
                    case 1:
                        return "比赛进入决胜局，我以２比１领先于埃伯顿。";
                }
                break;
            case 1:
                return "尝试在规定时间内清空所有红球。确保母球在你的控制之下。";
            case 2:
                switch (p) {
                    case 0:
                        return "决赛的时候，肯在前六局领先于我，我必须将比赛逆转。";
                    case 1:
                        return "我奋力迫使比赛进入决胜局。";
                }
                break;
            case 3:
                switch (p) {
                    case 0:
                        return "亨德利第一局领先４４分的情况下失误，我很清楚我能拿下这一局。";
                    case 1:
                        return "第二局我胜了，但是亨德利将比分追至２比２。";
                    case 2:
                        return "我以９比６领先，只需再赢一局就能获得胜利。";
                }
                break;
            case 4:
                return "尝试在规定时间内清空所有红球。利用思登技术控制母球的移动。";
            case 5:
                return "看看你能不能在规定时间内完成单杆１４７分。";
            case 6:
                switch (p) {
                    case 0:
                        return "威廉姆斯几乎要赢了，但是只要我围绕黑球进攻我就还有机会赢。";
                    case 1:
                        return "我很激动，在第十局我得到一个绝好机会赢得这场比赛。";
                }
                break;
            case 7:
                return "清空台面上所有红球，在指定时间内得到尽可能高的单杆分数。";
            case 8:
                switch (p) {
                    case 0:
                        return "这场比赛是对斯威尔。我必须打完绿球后再打棕球才能赢得比赛。";
                    case 1:
                        return "决赛在我和希金斯之间进行。希金斯将比分扳至１４比１０，我开始紧张了。";
                    case 2:
                        return "我已经准备好了演讲内容，我只需得到机会赢得比赛。";
                }
                break;
            case 9:
                return "我已经８比４领先于希金斯，再赢一局我就胜利了。";
            case 10:
                return "清空台面上所有红球，在指定时间内得到尽可能高的单杆分数。";
            case 11:
                return "这真是一场很艰难的比赛，如果我能保持下去，将会上演单杆１２８分的好成绩。";
            case 12:
                switch (p) {
                    case 0:
                        return "半决赛的对手是亨德利。我必须清空台面取得决定性的胜利。";
                    case 1:
                        return "决赛时对抗多特，一开始我比较混乱，但是不久我就进入了状态。";
                    case 2:
                        return "我即将迎来第二次世界冠军，只需再赢一局。";
                }
                break;
            case 13:
                return "清空台面上所有红球，在指定时间内得到尽可能高的单杆分数。";
            case 14:
                switch (p) {
                    case 0:
                        return "丁俊晖打出一个很漂亮的斯诺克。我必须解开它并赢得比赛。";
                    case 1:
                        return "我必须集中精神结束这场比赛，赢得胜利。";
                }
                break;
        }
        return "";
    }

    /**
     * stageIndex must be between 0 and 14 when this is called. The value -1 left by startCareer
     * would index outside the array.
     */
    public static int getScenarioCount() {
        return replayFiles[stageIndex].length;
    }

    public CareerMode() {
        super(2, true);
        titleFont = Screen.titleFont;
        bodyFont = Screen.font;
        // Every sprite below is looked up by name in this one set. Their images only become
        // drawable after loadImages runs in onEnter.
        animSet = new ImageSet("/scenario.is.anim", false, false, false);
        portraitSprite = animSet.getEntry("ronnie");
        photoSprite = animSet.getEntry("photo");
        cornerSprite = animSet.getEntry("corner");
        signatureSprite = animSet.getEntry("signature");
        questionSprite = animSet.getEntry("question");
        stopwatchSprite = animSet.getEntry("stopwatch");
        titleBox = new TextItem(titleFont, "OH NO! GAME SEQUENCE");
        headingBox = new TextItem(bodyFont, "Title!");
        // Each title row is the title font's line height plus 4 scaled pixels. topY lies one such
        // row plus 6 scaled pixels down, and bottomY lies one more row plus 4 below that.
        titleHeight = titleFont.lineHeight() + GameScreen.mulScaleY(4);
        headerHeight = MainMenu.menuBarImage.getHeight(0);
        topY = GameScreen.mulScaleY(6) + titleHeight;
        bottomY = topY + titleHeight + GameScreen.mulScaleY(4);
        textBubble = new StatusBar();
        // The bubble gets its height before layout, and the header copies that height so both
        // start out the same size.
        textBubble.bounds.height = MainMenu.barTop;
        contentGroup = textBubble.header;
        contentGroup.bounds.height = textBubble.bounds.height;
        contentGroup.alignment = 3;
        textBubble.layout();
        addChild(titleBox, GameScreen.mulScaleY(2) + titleHeight / 2);
        addChild(textBubble, contentGroup.bounds.height / 2);
        // Puts the heading just under the map's road bar. It uses the same 5/7 screen height as
        // mapBot in paint, plus the bar height, half a text line and 2 scaled pixels.
        int hY = GameScreen.screenHeight * 5 / 7
                + MainMenu.menuBarImage.getHeight(1)
                + bodyFont.lineHeight() / 2
                + GameScreen.mulScaleY(2);
        addChild(headingBox, hY);
        topSlot.alignment = 2;
        midSlot.alignment = 2 | 256;
        bottomSlot.alignment = 2 | 256;
        rowLayer.addChild(topSlot, GameScreen.screenWidth / 5 * 3);
        rowLayer.addChild(midSlot, GameScreen.screenWidth / 5);
        rowLayer.addChild(bottomSlot, GameScreen.screenWidth / 5);
        layout();
    }

    /**
     * stageIndex starts at -1 so that no stage counts as selected yet. The map is skipped in favour of
     * the welcome screen only when no career stage has been unlocked.
     */
    public static void startCareer() {
        inIntro = false;
        stageIndex = -1;
        scenarioIndex = 0;
        inMatch = true;
        // A set clearPending is used once and then cleared, so only one startCareer after it is
        // set uses difficulty 0.
        if (clearPending) {
            GameBoard.difficulty = 0;
            clearPending = false;
        } else {
            GameBoard.difficulty = 1;
        }
        // Uses best-of 2 for the career as a whole. launchScenario later changes it to 1 for each
        // scenario.
        GameScreen2.setBestOf(2);
        subF = 0;
        // unlockLevels[2] is the highest unlocked career stage. With any stage unlocked, the
        // welcome screen is skipped and the map opens directly.
        phase = (MainMenu.unlockLevels[2] > 0) ? 1 : 0;
        hasProgress = false;
    }

    /**
     * Only delegates to startCareer, so it resets the stage and scenario indices along with
     * everything else.
     */
    public static void refresh() {
        startCareer();
    }

    /**
     * Chooses the phase the screen shows when it is next entered (1 is the stage map).
     */
    public static void setEntryPhase(int nextPhase) {
        phase = nextPhase;
    }

    @Override
    public void onEnter() {
        animSet.loadImages();
        headingBox.setText("");
        // Phase 0 builds the welcome bubble. Any other phase runs its show method again through
        // setPhase, so re-entering rebuilds the content that onLeave cleared.
        if (phase == 0) {
            titleBox.setText("欢迎");
            showCareerIntro();
        } else if (phase == 1) {
            setPhase(phase);
        } else {
            // For phases 2, 3 and 5, the show method that runs next replaces this title. It only
            // remains for phases without a show method, such as 4.
            titleBox.setText(getTitle(stageIndex));
            setPhase(phase);
        }
        // The track is only started when track 2 is not already current, so coming back to this
        // screen does not restart it.
        if (SoundManager.currentTrack != 2) {
            SoundManager.playTrack(0, 2, true, 0);
        }
        // Runs after the show methods, so it replaces the margin x they gave the bubble before
        // layout and the slide-in start.
        textBubble.bounds.x = 0;
        Screen.instance.loadBackground("/scenario_bg.png");
        layout();
        super.onEnter();
        Screen.slideIn(titleBox, 18, 500, 200);
        Screen.slideIn(textBubble, 16, 100, 500);
        // Set last, so paint draws nothing until the content, background and slide-ins are all in
        // place.
        screenShown = true;
    }

    @Override
    public void onLeave() {
        animSet.releaseImages();
        screenShown = false;
        Screen.instance.loadBackground("/menu_bg.png");
        Screen.instance.releaseBackground();
        contentGroup.clearChildren();
        super.onLeave();
    }

    @Override
    public void layout() {

        super.layout();
    }

    /**
     * True for the five practice stages, the same ones whose replay files are named time_N and
     * whose year labels are empty.
     */
    public boolean isBonusStage(int s) {
        return (s == 1 || s == 4 || s == 7 || s == 10 || s == 13);
    }

    /**
     * Gives the frame of the photo sprite for a stage. All bonus stages share frame 10. The other
     * ten stages are numbered in order, skipping bonus stages: 0→0, 2→1, 3→2, 5→3, 6→4, 8→5, 9→6,
     * 11→7, 12→8, 14→9 (14 falls through to the final return).
     */
    public int mapSlotIndex(int s) {
        if (isBonusStage(s)) {
            return 10;
        }
        if (s == 0) {
            return 0;
        }
        if (s < 4) {
            return s - 1;
        }
        if (s < 7) {
            return s - 2;
        }
        if (s < 10) {
            return s - 3;
        }
        if (s < 13) {
            return s - 4;
        }
        return 9;
    }

    @Override
    public void paint(Graphics g) {
        if (!screenShown) {
            return;
        }
        if (phase == 0 || phase == 2 || phase == 5 || phase == 3) {
            drawFrame(g, textBubble);
        }
        if (phase == 1) {
            int barH = MainMenu.menuBarImage.getHeight(1);
            int lineH = bodyFont.lineHeight();
            int mapTop = titleBox.bounds.y + titleBox.bounds.height;
            int mapBot = GameScreen.screenHeight * 5 / 7;
            int roadY = mapBot + MainMenu.menuBarImage.getHeight(1);
            // Starts far above any real distance, so the first slot checked always becomes the
            // first candidate.
            int bestDist = 9999;
            // Every stage takes one slot this wide: the question icon's width plus 8 scaled
            // pixels.
            int slotW = questionSprite.getWidth(0) + GameScreen.mulScaleX(8);
            int selStage = 0;
            // Scroll step from the frame delta, in 16.16 fixed point
            int scrollDelta = ((GameMidlet.scaledDelta ^ 0x800000) & 0x8000000) != 0
                    ? -(int) (-GameMidlet.scaledDelta * 8388608L >> 16)
                    : (int) (GameMidlet.scaledDelta * 8388608L >> 16);
            // Key bit 2 lowers scrollOffset and bit 4 raises it, by the frame's step, while the
            // key is held.
            if ((GameScreen.keyState & 2) != 0) {
                // The shift turns the 16.16 value into whole pixels. The sign is handled
                // separately so that negative steps round toward zero, the same way positive ones
                // do.
                scrollOffset -= scrollDelta < 0 ? -(-scrollDelta >> 16) : scrollDelta >> 16;
                // Keeps scrollOffset between -80 and stageHeights.length * slotW - 160.
                scrollOffset = -80 > scrollOffset ? -80 : scrollOffset;
            } else if ((GameScreen.keyState & 4) != 0) {
                scrollOffset += scrollDelta < 0 ? -(-scrollDelta >> 16) : scrollDelta >> 16;
                // Upper clamp on scrolling. For example, with slotW 40 the offset stops at 15 × 40
                // − 160 = 440.
                scrollOffset = scrollOffset < stageHeights.length * slotW - 160 ? scrollOffset : stageHeights.length * slotW - 160;
            }
            // Fills the road bar from the left edge to the centre of the highest unlocked slot,
            // capped at the screen width. For example, slotW 40, unlocked 3 and offset 0 give 20 +
            // 120 = 140 pixels.
            g.setColor(2454575);
            int unlocked = MainMenu.unlockLevels[2];
            int unlockX = slotW / 2 + unlocked * slotW - scrollOffset;
            g.fillRect(0, mapBot, GameScreen.screenWidth < unlockX ? GameScreen.screenWidth : unlockX, MainMenu.menuBarImage.getHeight(1));
            // The bar image is drawn after the fill, over the same area.
            MainMenu.menuBarImage.drawFrame(g, 1, 0, mapBot);
            // Draws each slot's year label, or a stopwatch where the label is empty, centred in
            // its slot. It also picks the slot whose left drawing edge cx is nearest the screen
            // centre.
            for (int s = 0; s < stageHeights.length; s++) {
                String label = yearLabels[s];
                int cx;
                if (label.length() > 0) {
                    int tw = bodyFont.stringWidth(label);
                    cx = s * slotW - scrollOffset + (slotW - tw) / 2;
                    bodyFont.drawText(g, label, cx, mapBot + (barH - lineH) / 2, GameScreen.viewport);
                } else {
                    cx = s * slotW - scrollOffset + (slotW - stopwatchSprite.getWidth(0)) / 2;
                    stopwatchSprite.drawFrame(g, 0, cx, mapBot + (barH - stopwatchSprite.getHeight(0)) / 2);
                }
                int dist = GameScreen.screenWidth / 2 - cx < 0 ? -(GameScreen.screenWidth / 2 - cx) : GameScreen.screenWidth / 2 - cx;
                // A strict comparison, so on a tie the earlier stage stays selected.
                if (dist < bestDist) {
                    bestDist = dist;
                    selStage = s;
                }
            }
            // The heading is only rebuilt when the selection changes. With stageIndex at -1 after
            // startCareer, the first map paint always rebuilds it.
            if (selStage != stageIndex) {
                stageIndex = selStage;
                showStageTitle(selStage);
            }
            g.setColor(8488333);
            // Only the selected stage gets a vertical line from just above the road up to its
            // node.
            for (int s = 0; s < stageHeights.length; s++) {
                int nx = slotW / 2 + s * slotW - scrollOffset;
                // stageHeights gives each stage node's height in twentieths of the map area. For
                // example, a value of 10 puts the node halfway between mapTop and mapBot.
                int ny = mapTop + stageHeights[s] * (mapBot - mapTop) / 20;
                if (s == stageIndex) {
                    // When SpriteSheet.clipDirty is set, the clip is widened to twice the screen
                    // size and the flag cleared before drawing. drawFrame does the same.
                    if (SpriteSheet.clipDirty) {
                        g.setClip(0, 0, GameScreen.screenWidth * 2, GameScreen.screenHeight * 2);
                        SpriteSheet.clipDirty = false;
                    }
                    g.drawLine(nx, roadY - GameScreen.mulScaleY(2), nx, ny);
                }
            }
            for (int s = 0; s < stageHeights.length; s++) {
                int cx = slotW / 2 + s * slotW - scrollOffset;
                if (mapTop - lastScroll > 30) {
                    mapTop = -16;
                }
                int cy = mapTop + stageHeights[s] * (mapBot - mapTop) / 20;
                int spIx = mapSlotIndex(s);
                // The question icon frame follows the shape of the stage's photo frame: 0 when the
                // photo is wider than tall, otherwise 1.
                int questionFrame = photoSprite.getWidth(spIx) > photoSprite.getHeight(spIx) ? 0 : 1;
                // Unlocked stages show their photo and locked ones a question mark. Both are
                // centred on the node position.
                if (MainMenu.isModeUnlocked(2, s)) {
                    BorderedLabel.paintBordered(g, photoSprite, spIx, cx - photoSprite.getWidth(spIx) / 2, cy - photoSprite.getHeight(spIx) / 2, null);
                } else {
                    BorderedLabel.paintBordered(g, questionSprite, questionFrame, cx - questionSprite.getWidth(questionFrame) / 2, cy - questionSprite.getHeight(questionFrame) / 2, null);
                }
                lastScroll = mapTop;
            }
            // Frames 2 and 3 of the icon sheet sit 5 scaled pixels to each side of the screen
            // centre. The left one is hidden on stage 0 and the right one on stage 14.
            int arrowY = MainMenu.barTop + (bodyFont.lineHeight() - Screen.icons.getHeight(2)) / 2;
            int leftX = GameScreen.screenWidth / 2 - GameScreen.mulScaleX(5) - Screen.icons.getWidth(2);
            int rightX = GameScreen.screenWidth / 2 + GameScreen.mulScaleX(5);
            if (stageIndex > 0) {
                Screen.icons.drawFrame(g, 2, leftX, arrowY);
            }
            if (stageIndex < 14) {
                Screen.icons.drawFrame(g, 3, rightX, arrowY);
            }
        }
        super.paint(g);
    }

    @Override
    public boolean handleKeys(int keys, int digit) {
        // Each flag is 1 when any bit of its mask is set in keys. A key counts as select if it
        // matches any bit of 528, and as back if it matches 1024.
        int selectPressed = (keys & 528) != 0 ? 1 : 0;
        int backPressed = (keys & 1024) != 0 ? 1 : 0;
        switch (phase) {
            case 0:
                if (selectPressed != 0) {
                    stageIndex = 0;
                    setPhase(1);
                }
                break;
            case 1:
                if (selectPressed != 0) {
                    // Select on a locked stage does nothing, so the intro only opens for stages
                    // that isModeUnlocked accepts.
                    if (MainMenu.isModeUnlocked(2, stageIndex)) {
                        setPhase(2);
                    }
                }
                if (backPressed != 0) {
                    // finishMatch runs before the screen is left and progress saved, so phase and
                    // canResume already hold their new values when saveProgress runs.
                    finishMatch();
                    GameApp.leaveScreen(this);
                    GameApp.saveProgress();
                    GameApp.showMenu();
                }
                break;
            case 2:
                if (selectPressed != 0) {
                    startFirstStage();
                }
                break;
            case 3:
                if (selectPressed != 0) {
                    // The last stage leads to the completion screen instead of the map.
                    if (stageIndex == 14) {
                        setPhase(5);
                        break;
                    } else {
                        // The unlock level only rises when the cleared stage is the highest one
                        // unlocked. For example, with unlockLevels[2] at 3, clearing stage 3
                        // raises it to 4, while clearing stage 1 changes nothing.
                        if (stageIndex == MainMenu.unlockLevels[2]) {
                            MainMenu.raiseMode(2, MainMenu.unlockLevels[2] + 1);
                            GameApp.saveProgress();
                        }
                        stageIndex++;
                        setPhase(1);
                    }
                }
                break;
            case 5:
                if (selectPressed != 0) {
                    // Leaves for the final screen, then calls finishMatch, which resets the match
                    // flags and chooses the phase for the next entry.
                    Screen.fromGame = true;
                    GameApp.leaveScreen(this);
                    GameApp.enterScreen(MainMenu.finalScreen);
                    finishMatch();
                }
                break;
            default:
                break;
        }
        // The bubble gets every key in every phase, and true is returned, so the key counts as
        // handled whatever the phase.
        textBubble.handleKeys(keys, digit);
        return true;
    }

    /**
     * Rebuilds the content for the new phase first and stores the phase afterwards. Phases 0 and 4
     * build nothing here.
     */
    private void setPhase(int nextPhase) {
        headingBox.setText("");
        switch (nextPhase) {
            case 1:
                showMap();
                break;
            case 2:
                showMatchIntro();
                break;
            case 3:
                showVictory();
                break;
            case 5:
                showCompletion();
                break;
            default:
                break;
        }
        phase = nextPhase;
    }

    /**
     * Every stage starts from its first scenario, whatever scenarioIndex held before.
     */
    public static void startFirstStage() {
        scenarioIndex = 0;
        launchScenario();
    }

    /**
     * stageIndex and scenarioIndex must point to a valid table entry. The scenario id comes from
     * scenarioIds, and GameBoard and GameScreen2 are set up from the career fields before
     * launchMatch starts the match and the app state becomes 2.
     */
    public static void launchScenario() {
        int scenario = scenarioIds[stageIndex][scenarioIndex];
        GameScreen2.careerMatch = true;
        GameApp.game.resetMatch();
        GameScreen2.setBestOf(1);
        GameBoard.setLevel(scenario);
        GameBoard.difficulty = difficulty;
        GameScreen2.rackType = 2;
        GameScreen2.setBestOf(1);
        GameScreen2.stage = stageIndex;
        GameBoard.setLevel(scenario);
        GameBoard.matchSeed = seed;
        Screen.instance.resetState();
        launchMatch();
        GameApp.setState(2);
    }

    /**
     * Sends the current [stageIndex][scenarioIndex] entry of each table to startMatch. The final
     * argument is true only for stage 9.
     */
    public static void launchMatch() {
        inMatch = true;
        inIntro = false;
        GameScreen2.startMatch(
                replayFiles[stageIndex][scenarioIndex],
                timeLimits[stageIndex][scenarioIndex],
                matchSetup[stageIndex][scenarioIndex],
                targetScores[stageIndex][scenarioIndex],
                bonusFlags[stageIndex][scenarioIndex],
                stageIndex == 9
        );
    }

    /**
     * With lastResult 0 (the last frame won) the result screen (phase 3) follows; otherwise control
     * returns straight to the map (phase 1).
     */
    public static void finishMatch() {
        inMatch = false;
        inIntro = true;
        // A finished match makes canResume true, which saveState uses to write the current
        // stageIndex unchanged.
        canResume = true;
        if (GameBoard.lastResult == 0) {
            phase = 3;
        } else {
            phase = 1;
        }
    }

    /**
     * Stores the value passed in subF before finishMatch sets the phase that comes next.
     */
    public static void reportResult(int allLeft) {
        subF = allLeft;
        finishMatch();
    }

    /**
     * The four bubble show methods share one layout: x at the margin, y at bottomY, width equal to
     * the screen minus the margin, and height down to the top of menu-bar frame 1. For example,
     * screen height 320, bottomY 60 and a bar of 20 give 240.
     */
    public void showVictory() {
        titleBox.setText("打得好");
        textBubble.bounds.x = (short) GameScreen.mulScaleX(margin);
        textBubble.bounds.y = (short) bottomY;
        textBubble.bounds.width = (short) (GameScreen.screenWidth - GameScreen.mulScaleX(margin));
        textBubble.bounds.height = (short) (GameScreen.screenHeight - bottomY - MainMenu.menuBarImage.getHeight(1));
        contentGroup = textBubble.header;
        contentGroup.clearChildren();
        contentGroup.bounds.x = textBubble.bounds.x;
        contentGroup.bounds.width = textBubble.bounds.width;
        contentGroup.bounds.height = textBubble.bounds.height;
        contentGroup.alignment = 2;
        // The content is always the portrait, then the text wrapped in "||" markers, then the
        // signature, in that order.
        contentGroup.addSprite(portraitSprite, 0);
        contentGroup.addText(bodyFont, "||" + getOutroText(stageIndex) + "||");
        contentGroup.addSprite(signatureSprite, 0);
        textBubble.layout();
        layout();
        Screen.instance.keyFlags = 2;
    }

    /**
     * Same bubble layout as showVictory, but with the fixed welcome text and keyFlags 3 where the
     * other bubbles use 2.
     */
    public void showCareerIntro() {
        titleBox.setText("奥沙利文的职业生涯");
        textBubble.bounds.x = (short) GameScreen.mulScaleX(margin);
        textBubble.bounds.y = (short) bottomY;
        textBubble.bounds.width = (short) (GameScreen.screenWidth - GameScreen.mulScaleX(margin));
        textBubble.bounds.height = (short) (GameScreen.screenHeight - bottomY - MainMenu.menuBarImage.getHeight(1));
        contentGroup = textBubble.header;
        contentGroup.clearChildren();
        contentGroup.bounds.x = textBubble.bounds.x;
        contentGroup.bounds.width = textBubble.bounds.width;
        contentGroup.bounds.height = textBubble.bounds.height;
        contentGroup.alignment = 2;
        contentGroup.addSprite(portraitSprite, 0);
        contentGroup.addText(bodyFont,
                "||嗨！欢迎来到我的职业生涯集锦。我将带领你回顾我生涯中最难忘的一些竞赛。||");
        contentGroup.addSprite(signatureSprite, 0);
        textBubble.layout();
        layout();
        Screen.instance.keyFlags = 3;
    }

    /**
     * Clears inMatch as well as building the bubble, because this phase ends the career run.
     */
    public void showCompletion() {
        inMatch = false;
        titleBox.setText("游戏结束");
        textBubble.bounds.x = (short) GameScreen.mulScaleX(margin);
        textBubble.bounds.y = (short) bottomY;
        textBubble.bounds.width = (short) (GameScreen.screenWidth - GameScreen.mulScaleX(margin));
        textBubble.bounds.height = (short) (GameScreen.screenHeight - bottomY - MainMenu.menuBarImage.getHeight(1));
        contentGroup = textBubble.header;
        contentGroup.clearChildren();
        contentGroup.bounds.x = textBubble.bounds.x;
        contentGroup.bounds.width = textBubble.bounds.width;
        contentGroup.bounds.height = textBubble.bounds.height;
        contentGroup.alignment = 2;
        contentGroup.addSprite(portraitSprite, 0);
        contentGroup.addText(bodyFont,
                "||恭喜你！你已经体验完所有比赛！||");
        contentGroup.addSprite(signatureSprite, 0);
        textBubble.layout();
        layout();
        Screen.instance.keyFlags = 2;
    }

    /**
     * Clearing canResume here means that a save taken with menuMode 3 from this point stores
     * stageIndex − 1.
     */
    public void showMatchIntro() {
        canResume = false;
        titleBox.setText("");
        textBubble.bounds.x = (short) GameScreen.mulScaleX(margin);
        textBubble.bounds.y = (short) bottomY;
        textBubble.bounds.width = (short) (GameScreen.screenWidth - GameScreen.mulScaleX(margin));
        textBubble.bounds.height = (short) (GameScreen.screenHeight - bottomY - MainMenu.menuBarImage.getHeight(1));
        contentGroup = textBubble.header;
        contentGroup.clearChildren();
        contentGroup.bounds.x = textBubble.bounds.x;
        contentGroup.bounds.width = textBubble.bounds.width;
        contentGroup.bounds.height = textBubble.bounds.height;
        contentGroup.alignment = 2;
        contentGroup.addSprite(portraitSprite, 0);
        contentGroup.addText(bodyFont, "||" + getIntroText(stageIndex) + "||");
        contentGroup.addSprite(signatureSprite, 0);
        textBubble.layout();
        layout();
        Screen.instance.keyFlags = 2;
    }

    /**
     * Resets stageIndex to 0 and shows its heading. The next map paint then moves stageIndex to
     * whichever slot is nearest the centre.
     */
    public void showMap() {
        titleBox.setText("");
        stageIndex = 0;
        showStageTitle(stageIndex);
        Screen.instance.keyFlags = 4;
    }

    /**
     * Empties the bubble, so the map shows only the heading. Locked stages get the fixed
     * locked-year label instead of their title.
     */
    private void showStageTitle(int stageIdx) {
        textBubble.header.clearChildren();
        String label = MainMenu.isModeUnlocked(2, stageIdx) ? getTitle(stageIdx) : "未解锁年份";
        headingBox.setText(label);
        textBubble.layout();
        layout();
    }

    /**
     * Draws three parallel lines 1 px apart with the middle one in colour 0. When vertical is true
     * the offset is applied to x, which gives the vertical edges; otherwise it is applied to y.
     */
    private void drawGuideLines(Graphics g, int x1, int y1, int x2, int y2, boolean vertical) {
        for (int i = 0; i < 3; i++) {
            int clr = (i == 1) ? 0 : 7303001;
            int startX = vertical ? x1 + i : x1;
            int endX = vertical ? x2 + i : x2;
            int startY = vertical ? y1 : y1 + i;
            int endY = vertical ? y2 : y2 + i;
            DrawUtil.setFillColor(g, clr);
            g.drawLine(startX, startY, endX, endY);
        }
    }

    /**
     * The frame sits 4 pixels outside the bubble and is 6 pixels wider and 8 taller. For a bubble
     * at 30, 60 with size 210 × 240, the box is at 26, 56 with size 216 × 248.
     */
    private void drawFrame(Graphics g, StatusBar bubble) {
        if (SpriteSheet.clipDirty) {
            g.setClip(0, 0, GameScreen.screenWidth * 2, GameScreen.screenHeight * 2);
            SpriteSheet.clipDirty = false;
        }
        int boxX = bubble.bounds.x - 4;
        int boxY = bubble.bounds.y - 4;
        int boxW = bubble.bounds.width + 6;
        int boxH = bubble.bounds.height + 8;
        int iW = cornerSprite.getWidth(0);
        int iH = cornerSprite.getHeight(0);
        // Each edge runs between the corner sprites. The bottom and right bands start 3 pixels in,
        // so their three lines end on the box edge.
        drawGuideLines(g, boxX + iW, boxY, boxX + boxW - iW, boxY, false);
        drawGuideLines(g, boxX + iW, boxY + boxH - 3, boxX + boxW - iW, boxY + boxH - 3, false);
        drawGuideLines(g, boxX, boxY + iH, boxX, boxY + boxH - iH, true);
        drawGuideLines(g, boxX + boxW - 3, boxY + iH, boxX + boxW - 3, boxY + boxH - iH, true);
        // Corner frames 0 to 3 go top-left, top-right, bottom-right, bottom-left. They are drawn
        // over the ends of the lines.
        cornerSprite.drawFrame(g, 0, boxX, boxY);
        cornerSprite.drawFrame(g, 1, boxX + boxW - iW, boxY);
        cornerSprite.drawFrame(g, 2, boxX + boxW - iW, boxY + boxH - iH);
        cornerSprite.drawFrame(g, 3, boxX, boxY + boxH - iH);
        bubble.paint(g);
    }

    /**
     * Only a win moves on to the next scenario of the stage; a loss relaunches the same one. The
     * tables are indexed directly with no bounds check, so callers must stop before scenarioIndex reaches
     * getScenarioCount().
     */
    public static void advanceScenario(boolean won) {
        if (won) {
            scenarioIndex++;
        }
        launchMatch();
    }

    /**
     * Reads the record written by saveState, in the same field order. startCareer runs first, so
     * any field not reached keeps its reset value. A read exception is printed, and startCareer
     * runs again, so a broken record leaves the career at its start.
     */
    public static void loadState(DataInputStream ds) {
        startCareer();
        try {
            stageIndex = ds.readInt();
            scenarioIndex = ds.readInt();
            subF = ds.readInt();
            canResume = ds.readBoolean();
            difficulty = ds.readInt();
            for (int i = 0; i < 6; i++) {
                GameScreen2.statTable[2][i] = ds.readInt();
            }
            seed = ds.readInt();
            // The flag says whether a match snapshot follows. Without it, the stream ends after
            // seed.
            if (ds.readBoolean()) {
                GameApp.game.loadState(ds);
            }
            // Only set after every read has succeeded. A failure leaves it false through the
            // second startCareer.
            hasProgress = true;
        } catch (Exception ex) {
            ex.printStackTrace();
            startCareer();
        }
    }

    /**
     * The field order here must match loadState exactly: stageIndex, scenarioIndex, subF, canResume,
     * difficulty, six saved stats, seed, then a flag that says whether a match snapshot follows.
     * When canResume is false and replay is on, the stored stage is one lower than the current
     * stageIndex.
     */
    public static void saveState(DataOutputStream ds) {
        try {
            // The current stageIndex is stored when canResume is true or menuMode is not 3.
            // Otherwise one less is stored; for example, stage 4 is saved as 3.
            if (canResume || MainMenu.menuMode != 3) {
                ds.writeInt(stageIndex);
            } else {
                ds.writeInt(stageIndex - 1);
            }
            ds.writeInt(scenarioIndex);
            ds.writeInt(subF);
            ds.writeBoolean(canResume);
            ds.writeInt(difficulty);
            for (int i = 0; i < 6; i++) {
                ds.writeInt(GameScreen2.statTable[2][i]);
            }
            ds.writeInt(seed);
            // No match snapshot is written in replay mode or when gameMode is 5. The false flag
            // tells loadState to skip the match snapshot.
            if (MainMenu.menuMode == 3 || GameBoard.gameMode == 5) {
                ds.writeBoolean(false);
            } else {
                ds.writeBoolean(true);
                // The match snapshot comes last, so loadState only has to read it when the
                // preceding flag is true.
                GameApp.game.saveState(ds);
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }
}
