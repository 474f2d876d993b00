/*
 * Runs a two-step character pick on a menu panel. The player first steps through characterCodes
 * positions for their own side. A confirm stores that choice and switches to choosing an opponent,
 * and a second confirm hands the opponent code to GameBoard and starts the game. Selection state
 * lives in static fields, so it carries over between screen instances. handleKeys moves the
 * indexes, the show methods and layout refresh the labels from displayNames, and paint draws
 * arrows beside the current label. A nested panel draws the opponent's four statTable values as
 * 14-segment bars, and paint draws nothing outside the span from onEnter to onLeave.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;

public class CharacterSelectScreen extends GroupPanel {

    /**
     * Header label; layout picks its prompt from menuMode, opponentSelected and characterLocked.
     */
    public TextItem versusLabel;
    public TextItem player1Label;
    public TextItem battleLabel;
    public TextItem player2Label;
    public Node statsPanel;
    /**
     * Position in characterCodes, not a character code; getPlayerCode maps it. onEnter does not
     * reset it.
     */
    public static int playerIndex = 0;
    public static int opponentIndex = 0;
    /**
     * False during the player's own pick. confirmSelection sets it, after which the step keys move
     * opponentIndex and the arrows flank player2Label. Nothing in this class clears it.
     */
    public static boolean opponentSelected = false;
    /**
     * Only read here: while set, confirmSelection does nothing, layout blanks player1Label and
     * paint points the arrows at player2Label.
     */
    public static boolean characterLocked = false;
    public static final String[] titles = new String[] { "快速游戏" };
    /**
     * Maps list positions to character codes. The codes, not the positions, index displayNames,
     * characterNames and statTable; position 0 holds code 2.
     */
    public static final int[] characterCodes = new int[] {  2,  3,  4,  5,  6,  7,  8,  9, 10, 0 };
   public static final String[] displayNames = new String[]{"尤尼·奥沙利文","裁判","尤玛","弗兰克","凯兹","乔恩","埃玛","皮埃尔","尼克","鲍勃","蒙克","1990_SCN1","1990_SCN2","1991_SCN1","1991_SCN2","1993_SCN1","1993_SCN2","1993_SCN3","2000_SCN1","2000_SCN2","2001_SCN1","2001_SCN2","2001_SCN3","2002_SCN1","2004_SCN1","2004_SCN2","2004_SCN3","2007_SCN1","2007_SCN2"};
   public static final String[] characterNames = new String[]{"尤尼","裁判","尤玛","弗兰克","凯兹","乔恩","埃玛","皮埃尔","尼克","鲍勃","蒙克","1990_SCN1","1990_SCN2","1991_SCN1","1991_SCN2","1993_SCN1","1993_SCN3","2000_SCN1","2000_SCN2","2001_SCN1","2001_SCN2","2001_SCN3","2002_SCN1","2004_SCN1","2004_SCN2","2004_SCN3","2007_SCN1","2007_SCN2"};
    public static final String[] statNames = new String[] { "瞄球", "站位", "进攻", "安全" };
    /**
     * Rows are indexed by character code and columns are in statNames order. Values are
     * percentages: 100 lights all 14 segments of a bar.
     */
    public static final int[][] statTable = new int[][] {
            { 95, 95, 100, 95 },  // 尤尼
            { 0, 0, 0, 0 },  // 裁判
            { 15, 20, 20, 50 },  // 尤玛
            { 20, 25, 25, 55 },  // 弗兰克
            { 25, 30, 30, 40 },  // 凯兹
            { 35, 40, 30, 70 },  // 乔恩
            { 50, 50, 50, 80 },  // 埃玛
            { 60, 60, 40, 70 },  // 皮埃尔
            { 70, 70, 50, 80 },  // 尼克
            { 75, 80, 80, 90 },  // 鲍勃
            { 80, 85, 85, 85 },  // 蒙克
            { 20, 20, 20, 20 },  // 1990_SCN1
            { 30, 30, 30, 20 },  // 1990_SCN2
            { 30, 30, 30, 20 },  // 1991_SCN1
            { 35, 35, 35, 20 },  // 1991_SCN2
            { 40, 40, 20, 30 },  // 1993_SCN1
            { 40, 40, 20, 35 },  // 1993_SCN2
            { 20, 40, 20, 80 },  // 1993_SCN3
            { 50, 40, 40, 40 },  // 2000_SCN1
            { 70, 40, 70, 50 },  // 2000_SCN2
            { 70, 50, 70, 50 },  // 2001_SCN1
            { 70, 70, 70, 70 },  // 2001_SCN2
            { 75, 70, 70, 70 },  // 2001_SCN3
            { 85, 70, 80, 70 },  // 2002_SCN1
            { 85, 70, 80, 70 },  // 2004_SCN1
            { 85, 70, 80, 70 },  // 2004_SCN2
            { 95, 80, 95, 80 },  // 2004_SCN3
            { 95, 90, 95, 90 }   // 2007_SCN1
    };

    private static final int[]  thirdsFixed   = new int[]{21845,43690,65536};
    /**
     * Shared by all instances; null when the anim set has no "portrait" entry.
     */
    public static SpriteSheet portraitAnim;
    /**
     * Vertical anchors computed once in the constructor from the menu bar slot height; midY and
     * endY place the two name labels and statsTopY the stats panel.
     */
    public int startY;
    public int midY;
    public int thirdY;
    public int endY;
    public int statsY;
    public int statsTopY;
    public int gap;
    public int portraitHeight;
    public int rowHeight;
    /**
     * Static gate for paint, true only between onEnter and onLeave.
     */
    private static boolean active = false;
    public static ImageSet animLoader;
    /**
     * Arrow image frame, toggled between 0 and 1 by paint each time frameTimer runs out.
     */
    private int frame = 0;
    private int frameTimer = 200;
    private int maxStat = 99;
    private int defaultStat = 50;
    private int comboCount = 0;
    private int pendingCount = 0;

    /**
     * Delegates to statValue with the same code and stat. An out-of-range code or stat throws
     * ArrayIndexOutOfBoundsException.
     */
    public static int statFor(int code, int stat, int fallback) {
        return statValue(code, stat);
    }

    /**
     * Indexes statTable by character code and stat column 0 to 3, with no bounds check.
     */
    public static int statValue(int code, int stat) {
        return statTable[code][stat];
    }

    /**
     * Linear search for the position holding code. An unknown code also yields 0, so a miss looks
     * like a match at position 0. Code 5 gives 3.
     */
    public static int indexOfCode(int code) {
        for (int i = 0; i < characterCodes.length; i++) {
            if (code == characterCodes[i]) {
                return i;
            }
        }
        return 0;
    }

    /**
     * Returns the first characterNames index whose entry matches the start of name, ignoring case;
     * a longer name that begins with an entry matches it, and no match gives 0. A null name throws
     * NullPointerException.
     */
    public static int indexOfName(String name) {
        name.trim();
        for (int i = 0; i < characterNames.length; i++) {
            if (name.regionMatches(true, 0, characterNames[i], 0, characterNames[i].length())) {
                return i;
            }
        }
        return 0;
    }

    public CharacterSelectScreen() {
        super(2, true);
        // The anim set must load before the portrait entry is looked up. A missing entry leaves
        // portraitHeight at 0.
        animLoader = new ImageSet("/portraits.is.anim", false, false, false);
        portraitAnim = animLoader.getEntry("portrait");
        TextFont titleFont = Screen.titleFont;
        versusLabel = new TextItem(Screen.menuFont, "对抗");
        // These initial texts come from characterNames; the layout call at the end replaces them
        // with displayNames entries.
        player1Label = new TextItem(titleFont, characterNames[getPlayerCode()]);
        battleLabel = new TextItem(Screen.menuFont, "对战");
        player2Label = new TextItem(titleFont, characterNames[getOpponentCode()]);
        gap = GameScreen.mulScaleY(4);
        // Reserves the portrait's frame-0 height plus one gap above and one below.
        portraitHeight = portraitAnim != null ? portraitAnim.getHeight(0) + gap * 2 : 0;
        // Row height is the title font's line height plus 4 in total.
        rowHeight = Screen.titleFont.lineHeight();
        rowHeight += 2;
        rowHeight += 2;
        // With slotHeight 20: midY is startY+30, thirdY startY+40, endY
        // startY+50+gap+portraitHeight, statsY 20 below endY.
        short slotHeight = MainMenu.menuBarImage.getHeight(0);
        startY = GameScreen.mulScaleX(2) + slotHeight / 2;
        midY = startY + slotHeight + slotHeight / 2;
        endY = startY + slotHeight * 2 + gap + portraitHeight + slotHeight / 2;
        thirdY = startY + slotHeight * 2;
        statsY = startY + slotHeight * 3 + gap + portraitHeight + slotHeight / 2;
        statsTopY = statsY + GameScreen.mulScaleY(2);

        // Anonymous node drawing a four-row table, stat labels on the left and one bar per stat on
        // the right.
        statsPanel = new Node() {
            public int labelWidth;

            // Sets the height to four rows and labelWidth to the widest stat label plus 1. It must
            // run before paint, which uses labelWidth for the divider and bar start.
            public void onUpdate() {
                bounds.height = (short)(rowHeight * 4);
                labelWidth = 0;
                labelWidth = (labelWidth > Screen.titleFont.stringWidth("瞄球") ? labelWidth : Screen.titleFont.stringWidth("瞄球"));
                labelWidth = (labelWidth > Screen.titleFont.stringWidth("站位") ? labelWidth : Screen.titleFont.stringWidth("站位"));
                labelWidth = (labelWidth > Screen.titleFont.stringWidth("进攻") ? labelWidth : Screen.titleFont.stringWidth("进攻"));
                labelWidth = (labelWidth > Screen.titleFont.stringWidth("安全") ? labelWidth : Screen.titleFont.stringWidth("安全"));
                labelWidth += 1;
            }

            public void paint(Graphics g) {
                // ScrollBar.paint narrows the clip and sets clipDirty; this restores a region
                // twice the screen size before drawing.
                if (SpriteSheet.clipDirty) {
                    g.setClip(0, 0, GameScreen.screenWidth * 2, GameScreen.screenHeight * 2);
                    SpriteSheet.clipDirty = false;
                }
                g.setColor(199168);
                g.fillRect(bounds.x, bounds.y, bounds.width, bounds.height);
                g.setColor(1910790);
                g.drawRect(bounds.x, bounds.y, bounds.width, bounds.height);
                // One vertical divider ends the label column and three horizontal lines split the
                // box into rows of rowHeight.
                g.drawLine(bounds.x + labelWidth, bounds.y, bounds.x + labelWidth, bounds.y + bounds.height);
                g.drawLine(bounds.x, bounds.y + rowHeight, bounds.x + bounds.width, bounds.y + rowHeight);
                g.drawLine(bounds.x, bounds.y + 2 * rowHeight, bounds.x + bounds.width, bounds.y + 2 * rowHeight);
                g.drawLine(bounds.x, bounds.y + 3 * rowHeight, bounds.x + bounds.width, bounds.y + 3 * rowHeight);

                int labelY = bounds.y + GameScreen.mulScaleY(2);
                Screen.titleFont.drawText(g, "瞄球", bounds.x, labelY, bounds);
                Screen.titleFont.drawText(g, "站位", bounds.x, labelY + rowHeight, bounds);
                Screen.titleFont.drawText(g, "进攻", bounds.x, labelY + rowHeight * 2, bounds);
                Screen.titleFont.drawText(g, "安全", bounds.x, labelY + rowHeight * 3, bounds);

                if (SpriteSheet.clipDirty) {
                    g.setClip(0, 0, GameScreen.screenWidth * 2, GameScreen.screenHeight * 2);
                    SpriteSheet.clipDirty = false;
                }
                // Bars start 4 scaled units below each row top and are 8 shorter than the row,
                // leaving them about centred.
                int barHeight = rowHeight - GameScreen.mulScaleY(8);
                int barY = bounds.y + GameScreen.mulScaleY(4);
                // The panel always shows the opponent's stats, including during the player's own
                // pick.
                int opponentCode = getOpponentCode();
                // stat percentages are turned into 16.16 fixed-point fractions
                int percent0 = statValue(opponentCode, 0);
                // Shifting the magnitude keeps a negative percent negative. 50 becomes 3276800,
                // and /100 gives 32768 (0.5).
                int fixed0 = percent0 < 0 ? -(-percent0 << 16) : percent0 << 16;
                drawStatBar(g, fixed0 / 100, barY, barHeight);
                int percent1 = statValue(opponentCode, 1);
                int fixed1 = percent1 < 0 ? -(-percent1 << 16) : percent1 << 16;
                drawStatBar(g, fixed1 / 100, barY + rowHeight, barHeight);
                int percent2 = statValue(opponentCode, 2);
                int fixed2 = percent2 < 0 ? -(-percent2 << 16) : percent2 << 16;
                drawStatBar(g, fixed2 / 100, barY + rowHeight * 2, barHeight);
                int percent3 = statValue(opponentCode, 3);
                int fixed3 = percent3 < 0 ? -(-percent3 << 16) : percent3 << 16;
                drawStatBar(g, fixed3 / 100, barY + rowHeight * 3, barHeight);
            }

            // Draws a black pass offset one pixel right and down, then overdraws each segment with
            // its lit or unlit colour, so black shows only along the right and bottom edges.
            public void drawStatBar(Graphics g, int fixed, int barY, int barHeight) {
                int margin = GameScreen.mulScaleY(4);
                // Integer division drops the remainder: width 100, labelWidth 30 and margin 4
                // leave 62, giving 4 per segment with 6 pixels unused.
                int segmentWidth = (bounds.width - labelWidth - margin * 2) / 14;
                // Two pixels narrower than the step, leaving a gap between segments.
                int segmentInner = segmentWidth - 2;
                g.setColor(0);
                for (int i = 0; i < 14; i++) {
                    g.fillRect(bounds.x + labelWidth + margin + 1 + i * segmentWidth, barY + 1, segmentInner, barHeight);
                }
                // fraction times 15.0 in fixed-point, integer part gives the lit segments
                // The fraction is multiplied by 15 and truncated. 80% gives 52428*15 = 786420,
                // below 12<<16, so 11 segments light. 95% gives 14.25, so 14 light. 100% gives 15,
                // which is clamped to 14.
                int scaled = ((fixed ^ 0xf0000) & 0x8000000) != 0 ? -(int) (-fixed * 983040L >> 16) : (int) (fixed * 983040L >> 16);
                // Truncates toward zero, so a negative fraction gives a count the clamp below
                // turns into 0.
                int filled = scaled < 0 ? -(-scaled >> 16) : scaled >> 16;
                int filledSegments = filled < 0 ? 0 : (filled > 14 ? 14 : filled);

                for (int i = 0; i < 14; i++) {
                    // position of the segment along the bar as a 16.16 fraction (i / 13)
                    int fillPhase = (int) (((long) (i < 0 ? -(-i << 16) : i << 16) << 16) / 851968L);

                    int color;
                    if (i < filledSegments) {
                        // Segments 0 to 6 (phase below 0.5) blend the first colour pair with the
                        // phase doubled; segments 7 to 13 blend the second pair with phase*2 - 1.
                        // Segment 6 has phase 30247, giving weight 60494.
                        if (fillPhase < 32768) {
                            color = DrawUtil.blendColor(fillPhase * 2, 4337151, 3014653);
                        } else {
                            color = DrawUtil.blendColor(fillPhase * 2 - 65536, 3014504, 3014653);
                        }
                    } else {
                        // Every segment past filledSegments gets the same unlit colour.
                        color = 2436130;
                    }
                    g.setColor(color);
                    g.fillRect(bounds.x + labelWidth + margin + i * segmentWidth, barY, segmentInner, barHeight);
                }
            }
        };
        // Must precede addChild below, which uses half the panel height.
        statsPanel.onUpdate();

        addChild(versusLabel, slotHeight / 2);
        addChild(player1Label, midY);
        // battleLabel sits midway between the two name labels.
        addChild(battleLabel, midY + (endY - midY) / 2);
        addChild(player2Label, endY);
        addChild(statsPanel, statsTopY + statsPanel.bounds.height / 2);
        layout();
    }

    /**
     * Called from onEnter; releaseImages pairs with it in onLeave.
     */
    public void loadImages() {
        try {
            // Loads the images of every sheet in animLoader. Any exception is printed and swallowed.
            animLoader.loadImages();
        } catch (Exception ex) {
            ex.printStackTrace();
        }

    }

    public void releaseImages() {
        try {
            // Releases the images of every sheet in animLoader. Any exception is printed and swallowed.
            animLoader.releaseImages();
        } catch (Exception ex) {
            ex.printStackTrace();
        }

    }

    @Override
    public void onEnter() {
        // Outside mode 1, the player label shows position 0. The opponent position is reset to
        // unlockLevels[0], capped at the last list position.
        if (MainMenu.menuMode != 1) {
            showPlayerName(0);
            opponentIndex = MainMenu.unlockLevels[0] < characterCodes.length - 1 ? MainMenu.unlockLevels[0] : characterCodes.length - 1;
        }

        // With no slot chosen (-1), mode 0 picks slot 1; other modes keep -1.
        if (MainMenu.saveSlot == -1) {
            if (MainMenu.menuMode == 0) {
                MainMenu.saveSlot = 1;
            }
        }

        SoundManager.playTrack(0, 1, true, 0);
        loadImages();
        // Runs before super.onEnter and the slide-ins, so the labels hold their current texts when
        // they start moving.
        layout();
        super.onEnter();
        Screen.slideIn(versusLabel, 18, 700, 300);
        Screen.slideIn(battleLabel, 18, 800, 300);
        Screen.slideIn(player1Label, 16, 900, 350);
        Screen.slideIn(player2Label, 17, 1200, 350);
        Screen.slideIn(statsPanel, 19, 1200, 750);
        // Set last so that paint only draws once the slide-ins are queued. onLeave clears it again.
        active = true;
    }

    @Override
    public void onLeave() {
        // Cleared first so paint stops drawing before the images are released.
        active = false;
        super.onLeave();
        releaseImages();
    }

    /**
     * The returned code indexes displayNames and statTable, not characterCodes.
     */
    public static int getPlayerCode() {
        return characterCodes[playerIndex];
    }

    public static int getOpponentCode() {
        return characterCodes[opponentIndex];
    }

    /**
     * Sets the header prompt from mode and step, blanks the player name while characterLocked is
     * set, and refreshes the opponent name. In mode 1 with characterLocked unset, the header keeps
     * its previous text.
     */
    @Override
    public void layout() {
        super.layout();

        if (MainMenu.menuMode == 1) {
            if (characterLocked) {
                versusLabel.setText("选择角色");
            }
        } else if (opponentSelected) {
            versusLabel.setText("选择对手");
        } else {
            versusLabel.setText("选择角色");
        }

        if (characterLocked) {
            player1Label.setText("");
        } else {
            player1Label.setText(displayNames[getPlayerCode()]);
        }

        player2Label.setText(displayNames[getOpponentCode()]);
    }

    @Override
    public void paint(Graphics g) {
        Node arrowTarget = null;
        if (!active) {
            return;
        }

        // Adding 200 carries the overshoot forward: 200 less deltas 120 and 90 gives -10, reset to
        // 190.
        frameTimer -= GameMidlet.frameDelta;
        if (frameTimer < 0) {
            frameTimer += 200;
            frame = 1 - frame;
        }

        super.paint(g);
        // Arrows appear only in modes 0 and 2 or while characterLocked is set. They sit 2 pixels
        // to each side of the target label and are centred on its height.
        if (MainMenu.menuMode == 0 || MainMenu.menuMode == 2 || characterLocked) {
            if (characterLocked || opponentSelected) {
                arrowTarget = player2Label;
            } else {
                arrowTarget = player1Label;
            }

            short targetY = arrowTarget.bounds.y;
            MainMenu.leftTriImage.drawFrame(g, frame, arrowTarget.bounds.x - MainMenu.leftTriImage.getWidth(0) - 2, targetY + arrowTarget.bounds.height / 2 - MainMenu.leftTriImage.getHeight(0) / 2);
            MainMenu.rightTriImage.drawFrame(g, frame, arrowTarget.bounds.x + arrowTarget.bounds.width + 2, targetY + arrowTarget.bounds.height / 2 - MainMenu.rightTriImage.getHeight(0) / 2);
        }
    }

    /**
     * The first confirm stores the player's code in GameBoard.playerCharacter and starts the
     * opponent step. The second sets the level to the opponent's code, forces best-of-1 outside
     * mode 1, and starts the game.
     */
    public void confirmSelection() {
        if (!characterLocked) {
            if (!opponentSelected) {
                opponentSelected = true;
                GameBoard.playerCharacter = characterCodes[playerIndex];
                showOpponentName(opponentIndex);
                layout();
            } else {
                GameBoard.setLevel(characterCodes[opponentIndex]);
                if (MainMenu.menuMode != 1) {
                    GameScreen2.setBestOf(1);
                }

                MainMenu.instance2.startGame();
            }
        }
    }

    /**
     * Takes a list position, mapped through characterCodes before indexing displayNames.
     */
    public void showOpponentName(int index) {
        int code = characterCodes[index];
        player2Label.setText(displayNames[code]);
        layout();
    }

    /**
     * While characterLocked is set, the layout call blanks this label again.
     */
    public void showPlayerName(int index) {
        int code = characterCodes[index];
        player1Label.setText(displayNames[code]);
        layout();
    }

    @Override
    public boolean handleKeys(int keys, int digit) {
        // Stepping works in modes 0 and 2, or in mode 1 once characterLocked is set; confirm keys
        // work in every mode.
        if (MainMenu.menuMode == 0 || MainMenu.menuMode == 2 || MainMenu.menuMode == 1 && characterLocked) {
            if ((keys & 2) != 0) {
                if (opponentSelected) {
                    // From position 0 or 1 the result is 0.
                    opponentIndex = opponentIndex - 1 > 0 ? opponentIndex - 1 : 0;
                    showOpponentName(opponentIndex);
                } else {
                    playerIndex = playerIndex - 1 > 0 ? playerIndex - 1 : 0;
                    showPlayerName(playerIndex);
                }
            }

            if ((keys & 4) != 0) {
                if (opponentSelected) {
                    // Steps up one position. The cap is the lower of unlockLevels[0] and the last
                    // list position.
                    opponentIndex = opponentIndex + 1 < MainMenu.unlockLevels[0] ? opponentIndex + 1 : MainMenu.unlockLevels[0];
                    opponentIndex = opponentIndex < characterCodes.length - 1 ? opponentIndex : characterCodes.length - 1;
                    showOpponentName(opponentIndex);
                } else {
                    // With unlockLevels[0] = 3 and 10 positions, 2 steps to 3 and then stays at 3;
                    // with 20 it stops at 9.
                    playerIndex = playerIndex + 1 < MainMenu.unlockLevels[0] ? playerIndex + 1 : MainMenu.unlockLevels[0];
                    playerIndex = playerIndex < characterCodes.length - 1 ? playerIndex : characterCodes.length - 1;
                    showPlayerName(playerIndex);
                }
            }
        }

        if ((keys & 528) != 0) {
            confirmSelection();
        }

        // Always reports the keys as handled.
        return true;
    }
}
