/*
 * Builds and runs the game's menu pages from one screen object whose pages, flags and images are
 * nearly all static fields. initMenus loads the fonts and images, lays every page out between the
 * title image and the softkey bar, and fills the pages through buildLabels. After that,
 * enterLayer, onItemSelected, handleAction and setState move between pages, and dialog answers
 * come back as numbered actions to handleAction. tick scrolls long text pages, paintContent draws
 * the background, title, separators and softkey labels, and save and load keep unlock levels,
 * hints, volume and musicOn. initMenus must run before the rest, because the other methods read
 * the images, fonts and containers it creates.
 */
package unnamed;

import com.slg.j2me.game.GameApp;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;

/**
 * Every page, flag and image below is static, so all instances share them; the constructor only
 * records the latest instance in instance2.
 */
public class MainMenu extends Screen
{
	// Menu state
	public static int menuState = 0;
	public static final String[] menuLabels = {"新手", "业余选手", "职业选手"};
	/**
	 * Mode of the current session: 0 for quick game and multiplayer, 1 for career, 3 while a
	 * replay plays. startGame, enterLayer and restoreSaveSlot all treat 1 as career.
	 */
	public static int menuMode = 0;
	/**
	 * Which saved game the current pages refer to: 0 career, 1 quick game, 2 multiplayer, and -1
	 * while on the main menu. The saved-game header and handleAction case 4 both switch on it.
	 */
	public static int saveSlot = -1;
	/**
	 * Stays false until the first-run sound dialog is answered; actions 17 and 18 and the options
	 * toggle change it, and load never reads it.
	 */
	public static boolean soundOn = false;
	public static boolean musicOn = true;
	/**
	 * Cleared by unlockAll, set again by resetUnlockLevels, and kept in the settings record.
	 */
	public static boolean hintsEnabled = true;
	public static int maxBallCount = 50;
	// Other menu data
	public static CharacterSelectScreen characterSelect;
	public static CareerMode careerScreen;
	// Static menu
	public static FocusGroup mainMenuList = new FocusGroup();
	public static FocusGroup recordsList = new FocusGroup();
	private static FocusGroup optionsList = new FocusGroup();
	public static FocusGroup helpList = new FocusGroup();
	public static FocusGroup savedGameList = new FocusGroup();
	public static FocusGroup playModeList = new FocusGroup();
	public static FocusGroup gameSelectList = new FocusGroup();
	public static FocusGroup replayList = new FocusGroup();
	public static FocusGroup trickShotList = new FocusGroup();
	public static FocusGroup scoreList = new FocusGroup();
	// High score layout
	public static Panel2 mainRow = new Panel2(2);
	/**
	 * Three columns side by side, for rank, score and name; buildHighScores resets their widths
	 * from sample strings.
	 */
	public static Panel2 scoreRow = new Panel2(1);
	public static Panel2 statsRow = new Panel2(1);
	// Records screen
	private static ScrollPanel highScorePanel = new ScrollPanel();
	private static ScrollPanel rankPanel = new ScrollPanel();
	private static ScrollPanel namePanel = new ScrollPanel();
	private static ScrollPanel scorePanel = new ScrollPanel();
	private static FocusGroup languageList = new FocusGroup();
	private static Container languageItem = new Container(languageList);
	private static Container languageLabel = new Container(false);
	/**
	 * One item per locale, created in initMenus with StringTable.localeCount entries; null until
	 * then.
	 */
	private static Container[] localeItems;
	private static StatusBar operationHelpScreen = new StatusBar();
	private static StatusBar howToPlayScreen = new StatusBar();
	private static StatusBar rulesScreen = new StatusBar();
	private static StatusBar aboutScreen = new StatusBar();
	public static StatusBar trickShotScreen = new StatusBar();
	/**
	 * Scrolls by itself in tick and closes once its text can move no further.
	 */
	public static ScrollPanel finalScreen = new ScrollPanel();
	// Images and animations
	public static SpriteSheet menuBarImage;
	public static SpriteSheet stickImage;
	public static SpriteSheet menuTitleImage;
	public static SpriteSheet chalkImage;
	public static SpriteSheet leftTriImage;
	public static SpriteSheet rightTriImage;
	// Reserved container
	private static Container reserved = new Container(false);
	// Start item
	public static Container startItem = new Container(true);
	// Options menu
	private static Container optionsLabel = new Container(optionsList);
	// Help menu
	private static Container helpLabel = new Container(helpList);
	// Exit item
	private static Container exitItem = new Container(true);
	// Main menu game mode item
	public static Container gameModeItem = new Container(false);
	public static Container quickGameItem = new Container(true);
	public static Container careerItem = new Container(true);
	public static Container multiplayerItem = new Container(true);
	// Game Selection menu
	public static Container gameSelectItem = new Container(false);
	public static Container easyItem = new Container(true);
	public static Container mediumItem = new Container(true);
	public static Container regularItem = new Container(true);
	// Saved-game menu
	public static Container savedGameHeader = new Container(false);
	public static Container continueItem = new Container(true);
	public static Container restartItem = new Container(true);
	// Records menu
	public static Container recordsItem = new Container(recordsList);
	public static Container recordsHeader = new Container(false);
	public static Container highScoresItem = new Container(true);
	// Replay and trick shot entries
	public static Container replayItem = new Container(replayList);
	public static Container trickShotItem = new Container(trickShotList);
	// List headers
	public static Container replayHeader = new Container(false);
	public static Container trickShotHeader = new Container(false);
	// Replay slots
	public static Container[] replaySlotItems = new Container[5];
	// Trick shot slots
	public static Container[] trickShotItems = new Container[5];
	public static Container creditsItem = new Container(true);
	// Misc
	public static Container highScoreLabelItem = new Container(false);
	// High score tables
	public static Container[] highScoreTableItems = new Container[1];
	// Sound menu
	private static Container optionsHeader = new Container(false);
	private static Container volumeItem = new Container(true);
	private static Container soundToggleItem = new Container(true);
	private static TextItem soundLabel;
	private static ScrollingItem soundIcon;
	// Help menu entries
	private static Container helpHeaderItem = new Container(false);
	private static Container controlsItem = new Container(operationHelpScreen);
	private static Container howToPlayItem = new Container(howToPlayScreen);
	private static Container rulesItem = new Container(rulesScreen);
	private static Container finalScreenItem = new Container(finalScreen);
	private static Container aboutItem = new Container(aboutScreen);
	// Volume arrows
	private static ScrollingItem leftTriIcon;
	private static ScrollingItem rightTriIcon;
	// Background animation
	public static ImageSet menuAnimation;
	public static ImageSet menuBarAnimation;

	/**
	 * Y at which the softkey bar image starts; set in initMenus and used to centre the stick hint.
	 */
	public static short barTop;
	public static int barHeight;

	/**
	 * Top and height shared by every list and text page, set once in initMenus.
	 */
	public static short menuTop;

	public static short menuHeight;
	public static int sceneIndex;
	// Timers
	private static int animTimer = 0;
	/**
	 * Current chalk animation frame, advanced in drawMenuDecorations.
	 */
	private static int chalkFrame = 0;
	// Unlock progress per mode
	public static int[] unlockLevels = new int[]{2, 1, 0};
	/**
	 * Count of keys matched so far in the about-page sequence, from 0 to 8.
	 */
	public static int cheatProgress = 0;
	/**
	 * Slot picked on the replay list in save-replay mode; saveReplay writes to it.
	 */
	private static int replaySlot = -1;
	/**
	 * Set by handleAction case 4: true only when the multiplayer save is discarded.
	 */
	public static boolean multiplayerSelected = false;
	public static boolean withTrickShot = false;
	/**
	 * Shared blink clock, kept between 0 and 1000 by tick and updateLoading.
	 */
	public static int blinkTimer = 0;

	private int buffer = 0;

	public static int reserved2 = 0;

	public static MainMenu instance2;

	public MainMenu()
	{
		instance2 = this;
	}

	/**
	 * Starts a match with the rack type chosen on the game-select page. Outside career (menuMode
	 * other than 1) any career match is ended and the career and match flags cleared first; then
	 * the match is reset, a round started with GameScreen2.rackType, and app state 2 entered.
	 */
	public void startGame()
	{
		if (MainMenu.menuMode != 1)
		{
			CareerMode.finishMatch();
			GameScreen2.careerMatch = false;
		}
		if (MainMenu.menuMode != 1)
		{
			GameScreen2.matchFlag = false;
		}
		resetGameFlags();
		GameApp.game.resetMatch();
		GameScreen2.startRound(GameScreen2.rackType);
		GameApp.setState(2);
	}

	public void resetGameFlags()
	{}

	/**
	 * Must run once before the menus are shown. The fonts are made first because buildLabels
	 * measures text with them, and the slot, locale and table containers are created before
	 * buildLabels writes their child fields.
	 */
	public void initMenus()
	{
		ImageSet anim = new ImageSet("/display-small.is.anim", false, true, true);
		Screen.titleFont = new TextFont(anim, "display-small");
		Screen.titleLabel = new BitmapTextRenderer(anim, "display-small");

		Screen.menuFont = Screen.titleFont;
		// Menu and title text share one font object, so both leading assignments change the same
		// font; Screen.font is a separate copy with a tighter leading of -2.
		Screen.menuFont.leading = 0;
		Screen.titleFont.leading = 0;
		Screen.font = new TextFont(Screen.titleFont);
		Screen.font.leading = -2;

		menuBarAnimation = new ImageSet("/menubars.is.anim", false, true, false);
		menuBarImage = menuBarAnimation.getEntry("bar");
		menuTitleImage = SpriteSheet.load("/menu-title_00.png");

		menuAnimation = new ImageSet("/menu.is.anim", false, true, false);
		Screen.icons = menuAnimation.getEntry("button-icon");
		stickImage = menuAnimation.getEntry("stick");
		leftTriImage = menuAnimation.getEntry("left-tri");
		rightTriImage = menuAnimation.getEntry("right-tri");
		chalkImage = menuAnimation.getEntry("chalk");

		// The arrow icons are made here because buildLabels uses their widths to lay out the
		// volume row.
		leftTriIcon = new ScrollingItem(leftTriImage, 0);
		rightTriIcon = new ScrollingItem(rightTriImage, 0);

		// Collects garbage before each image load to lower the peak heap use.
		// holdSplash keeps the logo, then each splash, on screen for 2.5 s.
		GameMidlet.holdSplash();
		GameMidlet.collectGarbage();
		loadBackground("/plr1logo.png");
		GameMidlet.holdSplash();
		GameMidlet.collectGarbage();
		loadBackground("/slglogo.png");

		GameApp.initialized = true;
		barHeight = menuBarImage.getHeight(0);
		// The menu area starts 2 pixels below the title image and extends 4 pixels into the bar.
		// For a 320-pixel display, a 60-pixel title and a 30-pixel bar: y = 62 and height = 320 -
		// 62 - 30 + 4 = 232. menuTop and menuHeight keep these two values for the pages below.
		mainMenuList.bounds.y = (short) (menuTitleImage.getHeight(0) + 2);
		mainMenuList.bounds.height = (short) (GameScreen.screenHeight - mainMenuList.bounds.y - barHeight + 4);
		menuTop = mainMenuList.bounds.y;
		menuHeight = mainMenuList.bounds.height;
		MainMenu.helpList.bounds.y = menuTop;
		MainMenu.optionsList.bounds.y = menuTop;
		MainMenu.aboutScreen.bounds.y = menuTop;
		MainMenu.operationHelpScreen.bounds.y = menuTop;
		MainMenu.howToPlayScreen.bounds.y = menuTop;
		MainMenu.rulesScreen.bounds.y = menuTop;
		// Help, options and text pages are 10 pixels shorter than the other list pages.
		short textHeight = (short) (menuHeight - 10);
		MainMenu.helpList.bounds.height = textHeight;
		MainMenu.optionsList.bounds.height = textHeight;
		MainMenu.aboutScreen.bounds.height = textHeight;
		MainMenu.operationHelpScreen.bounds.height = textHeight;
		MainMenu.howToPlayScreen.bounds.height = textHeight;
		MainMenu.rulesScreen.bounds.height = textHeight;
		MainMenu.savedGameList.bounds.y = menuTop;
		MainMenu.playModeList.bounds.y = menuTop;
		MainMenu.gameSelectList.bounds.y = menuTop;
		MainMenu.savedGameList.bounds.height = menuHeight;
		MainMenu.playModeList.bounds.height = menuHeight;
		MainMenu.gameSelectList.bounds.height = menuHeight;
		MainMenu.trickShotList.bounds.y = menuTop;
		MainMenu.replayList.bounds.y = menuTop;
		MainMenu.recordsList.bounds.y = menuTop;
		MainMenu.trickShotList.bounds.height = menuHeight;
		MainMenu.replayList.bounds.height = menuHeight;
		MainMenu.recordsList.bounds.height = menuHeight;
		MainMenu.trickShotScreen.bounds.y = menuTop;
		MainMenu.trickShotScreen.bounds.height = menuHeight;
		// The chained assignments give mainRow and scoreList the same position and height.
		MainMenu.mainRow.bounds.y = MainMenu.scoreList.bounds.y = menuTop;
		MainMenu.mainRow.bounds.height = MainMenu.scoreList.bounds.height = menuHeight;
		MainMenu.languageList.bounds.y = menuTop;
		MainMenu.languageList.bounds.height = menuHeight;
		MainMenu.finalScreen.bounds.y = menuTop;
		MainMenu.finalScreen.bounds.height = menuHeight;
		barTop = (short) (GameScreen.screenHeight - menuBarImage.getHeight(0));
		characterSelect = new CharacterSelectScreen();
		try
		{
			// If construction throws, careerScreen stays null.
			careerScreen = new CareerMode();
		}
		catch (Exception ex)
		{
			ex.printStackTrace();
		}
		// Creates the five replay and five trick shot containers; buildLabels sets their text, so
		// it must run after this loop or it would write to null entries.
		for (int slot = 0; slot < 5; slot++)
		{
			replaySlotItems[slot] = new Container(true);
			trickShotItems[slot] = new Container(true);
		}
		// localeItems is sized from StringTable.localeCount, so buildLabels can index it with the
		// same bound.
		localeItems = new Container[StringTable.localeCount];
		for (int index = 0; index < StringTable.localeCount; index++)
		{
			localeItems[index] = new Container(true);
		}
		for (int index = 0; index < 1; index++)
		{
			highScoreTableItems[index] = new Container(true);
		}
		// The title panel holds placeholder text so it has content for its first layout;
		// buildHighScores replaces it.
		highScorePanel.alignment = 3;
		highScorePanel.fixedSpacing = Screen.menuFont.lineHeight();
		highScorePanel.addText(Screen.menuFont, "HISCORES|DUMMY");
		highScorePanel.layout();
		// The two heights add up to the screen height minus the bar plus 4, the same bottom edge
		// as menuTop plus menuHeight.
		mainRow.addChild(highScorePanel, Screen.menuFont.lineHeight() * 4);
		mainRow.addChild(scoreRow, GameScreen.screenHeight - barHeight + 4 - Screen.menuFont.lineHeight() * 4);
		scorePanel.alignment = 3;
		namePanel.alignment = 3;
		rankPanel.alignment = 3;
		highScorePanel.alignment = 3;
		sceneIndex = 0;
		// Starting column widths are half, a quarter and a quarter of the screen width;
		// buildHighScores sets new ones.
		scoreRow.addChild(rankPanel, GameScreen.screenWidth / 2);
		scoreRow.addChild(scorePanel, GameScreen.screenWidth / 4);
		scoreRow.addChild(namePanel, GameScreen.screenWidth / 4);
		buildLabels();
		// Main menu order is start, records, options, help, about and exit; setState uses these
		// indexes for the slide delays.
		mainMenuList.addItem(startItem);
		mainMenuList.addItem(recordsItem);
		mainMenuList.addItem(optionsLabel);
		mainMenuList.addItem(helpLabel);
		mainMenuList.addItem(aboutItem);
		mainMenuList.addItem(exitItem);
		playModeList.addItem(gameModeItem);
		playModeList.addItem(quickGameItem);
		playModeList.addItem(careerItem);
		playModeList.addItem(multiplayerItem);
		savedGameList.addItem(savedGameHeader);
		savedGameList.addItem(continueItem);
		savedGameList.addItem(restartItem);
		gameSelectList.addItem(gameSelectItem);
		gameSelectList.addItem(easyItem);
		gameSelectList.addItem(mediumItem);
		gameSelectList.addItem(regularItem);
		recordsList.addItem(recordsHeader);
		recordsList.addItem(trickShotItem);
		recordsList.addItem(replayItem);
		replayList.addItem(replayHeader);
		trickShotList.addItem(trickShotHeader);
		// Each history list gets its header first, so the five slot items sit at indexes 1 to 5.
		for (int slot = 0; slot < 5; slot++)
		{
			replayList.addItem(replaySlotItems[slot]);
			trickShotList.addItem(trickShotItems[slot]);
		}
		optionsList.addItem(optionsHeader);
		optionsList.addItem(soundToggleItem);
		helpList.addItem(helpHeaderItem);
		helpList.addItem(controlsItem);
		helpList.addItem(howToPlayItem);
		helpList.addItem(rulesItem);
	}

	/**
	 * Sets the text child of every menu item from the current fonts and locale names. It runs from
	 * initMenus and again after a language is chosen, and each run replaces every child, including
	 * the volume and sound rows built below.
	 */
	public void buildLabels()
	{
		savedGameHeader.child = new TextItem(Screen.titleFont, "\u7ee7\u7eed");
		continueItem.child = new TextItem(Screen.titleFont, "\u7ee7\u7eed");
		restartItem.child = new TextItem(Screen.titleFont, "\u91cd\u65b0\u5f00\u59cb");
		startItem.child = new TextItem(Screen.titleFont, "\u5f00\u59cb");
		recordsItem.child = new TextItem(Screen.titleFont, "\u8bb0\u5f55");
		optionsLabel.child = new TextItem(Screen.titleFont, "\u9009\u9879");
		helpLabel.child = new TextItem(Screen.titleFont, "\u5e2e\u52a9");
		exitItem.child = new TextItem(Screen.titleFont, "\u9000\u51fa");
		gameModeItem.child = new TextItem(Screen.menuFont, "\u6e38\u620f\u6a21\u5f0f");
		quickGameItem.child = new TextItem(Screen.titleFont, "\u5feb\u901f\u6e38\u620f");
		careerItem.child = new TextItem(Screen.titleFont, "\u804c\u4e1a\u751f\u6daf");
		multiplayerItem.child = new TextItem(Screen.titleFont, "\u591a\u4eba\u6e38\u620f");
		gameSelectItem.child = new TextItem(Screen.menuFont, "\u6e38\u620f\u9009\u62e9");
		easyItem.child = new TextItem(Screen.titleFont, "\u5feb\u901f\uff1a6\u7ea2\u7403");
		mediumItem.child = new TextItem(Screen.titleFont, "\u4e2d\u7ea7\uff1a10\u7ea2\u7403");
		regularItem.child = new TextItem(Screen.titleFont, "\u6b63\u89c4\uff1a15\u7ea2\u7403");
		TextFont labelFont = Screen.titleFont;
		highScoresItem.child = new TextItem(labelFont, "\u9ad8\u5206\u699c");
		recordsHeader.child = new TextItem(Screen.menuFont, "\u8bb0\u5f55");
		replayItem.child = new TextItem(labelFont, "\u5f55\u50cf");
		trickShotItem.child = new TextItem(labelFont, "\u7cbe\u5f69\u4e00\u6746\u7403");
		replayHeader.child = new TextItem(labelFont, "\u5f55\u50cf");
		trickShotHeader.child = new TextItem(labelFont, "\u7cbe\u5f69\u4e00\u6746\u7403");
		for (int slot = 0; slot < 5; slot++)
		{
			replaySlotItems[slot].child = new TextItem(labelFont, "\u65e0");
			// Trick shot slots start with a numbered placeholder such as 0.REPLAY;
			// refreshHighlights overwrites them whenever the list opens.
			trickShotItems[slot].child = new TextItem(labelFont, new StringBuffer().append("").append(slot).append(".REPLAY").toString());
		}
		highScoreLabelItem.child = new TextItem(Screen.menuFont, "\u9ad8\u5206");
		for (int index = 0; index < 1; index++)
		{
			highScoreTableItems[index].child = new TextItem(Screen.titleFont, tableName(index));
		}
		for (int index = 0; index < StringTable.localeCount; index++)
		{
			localeItems[index].child = new TextItem(Screen.titleFont, StringTable.localeNames[index]);
		}
		languageLabel.child = new TextItem(Screen.menuFont, "\u8bed\u8a00");
		languageItem.child = new TextItem(Screen.titleFont, "\u8bed\u8a00");
		optionsHeader.child = new TextItem(Screen.menuFont, "\u9009\u9879");
		// Each child is placed by its centre x: with widths 10, 40 and 10 the centres are 5, 30
		// and 55 and the row is 60 wide.
		Node volumeLabel = new TextItem(Screen.titleFont, " \u97f3\u91cf ");
		GroupPanel volumeRow = new GroupPanel(1, false);
		volumeRow.addChild(leftTriIcon, leftTriIcon.bounds.width / 2);
		volumeRow.addChild(volumeLabel, leftTriIcon.bounds.width + volumeLabel.bounds.width / 2);
		volumeRow.addChild(rightTriIcon, leftTriIcon.bounds.width + volumeLabel.bounds.width + rightTriIcon.bounds.width / 2);
		volumeRow.bounds.width = (short) (leftTriIcon.bounds.width + volumeLabel.bounds.width + rightTriIcon.bounds.width);
		volumeRow.bounds.height = volumeLabel.bounds.height;
		volumeRow.layout();
		volumeItem.child = volumeRow;
		soundLabel = new TextItem(Screen.titleFont, "\u58f0\u97f3 ");
		// Frame 0 is used while sound is on and frame 1 while it is off; every change to soundOn
		// sets the frame the same way.
		soundIcon = new ScrollingItem(Screen.icons, soundOn ? 0 : 1);
		GroupPanel soundRow = new GroupPanel(1, false);
		soundRow.addChild(soundLabel, soundLabel.bounds.width / 2);
		soundRow.addChild(soundIcon, soundLabel.bounds.width + soundIcon.bounds.width / 2);
		soundRow.bounds.width = (short) (soundLabel.bounds.width + soundIcon.bounds.width);
		// The row is as tall as the taller of label and icon.
		soundRow.bounds.height = soundLabel.bounds.height > soundIcon.bounds.height ? soundLabel.bounds.height : soundIcon.bounds.height;
		soundRow.layout();
		soundToggleItem.child = soundRow;
		helpHeaderItem.child = new TextItem(Screen.menuFont, "\u5e2e\u52a9");
		controlsItem.child = new TextItem(Screen.titleFont, "\u64cd\u4f5c");
		aboutItem.child = new TextItem(Screen.titleFont, "\u5173\u4e8e");
		operationHelpScreen.header.alignment = 1;
		trickShotScreen.header.alignment = 1;
		howToPlayScreen.header.alignment = 1;
		rulesScreen.header.alignment = 1;
		howToPlayItem.child = new TextItem(Screen.titleFont, "\u5982\u4f55\u6e38\u620f");
		rulesItem.child = new TextItem(Screen.titleFont, "\u6e38\u620f\u89c4\u5219");
		finalScreenItem.child = new TextItem(Screen.titleFont, "\u4fe1\u8a89");
		finalScreen.alignment = 1;
		aboutScreen.header.alignment = 1;
	}

	/**
	 * In save-replay mode, Back on the replay list cancels the save: action 20 clears fromGame and
	 * returns to the game instead of opening the previous page.
	 */
	public boolean onBack()
	{
		if (Screen.fromGame && Screen.currentLayer == replayList)
		{
			handleAction(20);
			return true;
		}
		return super.onBack();
	}

	/**
	 * Rebuilds the about text each time the page is entered, so the old lines are cleared first.
	 */
	public void fillAbout()
	{
		aboutScreen.header.clearChildren();
		// useFullWidth is a shared flag read by addText. It must be set back to false afterwards, or
		// later text on other pages would also wrap at the full screen width.
		ScrollPanel.useFullWidth = true;
		aboutScreen.header.addText(Screen.menuFont, "|\u5173\u4e8e|");
		aboutScreen.header.addText(Screen.titleFont,
				"|\u5ba2\u670d\u7535\u8bdd\uff1a|000-00000000|\u5ba2\u670d\u90ae\u7bb1\uff1a|service@support.example|");
		ScrollPanel.useFullWidth = false;
	}

	/**
	 * Rebuilds the control help on every entry, as a title line and two text blocks added under
	 * the full-width flag.
	 */
	public void fillControls()
	{
		operationHelpScreen.header.clearChildren();
		ScrollPanel.useFullWidth = true;
		operationHelpScreen.header.addText(Screen.menuFont, "|\u64cd\u4f5c|");
		operationHelpScreen.header.addText(Screen.titleFont,
				"||\u5e73\u89c6\u89c2\u5bdf\u6a21\u5f0f|=========||\u955c\u5934\u5de6\u8f6c\uff1a|\u65b9\u5411\u952e\u5de6\u6216\u6570\u5b57\u952e\uff14||\u955c\u5934\u53f3\u8f6c\uff1a|\u65b9\u5411\u952e\u53f3\u6216\u6570\u5b57\u952e\uff16||\u4fef\u89c6\u89c2\u5bdf\u6a21\u5f0f\uff1a|\u65b9\u5411\u952e\u4e0a\u6216\u6570\u5b57\u952e\uff12||\u6062\u590d\u5e73\u89c6\uff1a|\u65b9\u5411\u952e\u4e0b\u6216\u6570\u5b57\u952e\uff18||\u8f6c\u6362\u81f3\u6e38\u620f\u6a21\u5f0f\uff1a|\u4e2d\u95f4\u952e\uff0c\u6570\u5b57\u952e\uff15\u6216\u5de6\u8f6f\u952e||\u6682\u505c\u83dc\u5355\uff1a|\u53f3\u8f6f\u952e|||\u4fef\u89c6\u89c2\u5bdf\u6a21\u5f0f|===============||\u684c\u9762\u4e0a\u79fb\uff1a|\u65b9\u5411\u952e\u5de6\u6216\u6570\u5b57\u952e\uff14||\u684c\u9762\u4e0b\u79fb\uff1a|\u65b9\u5411\u952e\u53f3\u6216\u6570\u5b57\u952e\uff16||\u8f6c\u6362\u81f3\u6e38\u620f\u6a21\u5f0f\uff1a|\u4e2d\u95f4\u952e\uff0c\u6570\u5b57\u952e\uff15\u6216\u5de6\u8f6f\u952e||\u8f6c\u6362\u81f3\u5e73\u89c6\u89c2\u5bdf\u6a21\u5f0f\uff1a|\u65b9\u5411\u952e\u4e0b\u6216\u6570\u5b57\u952e\uff18||\u6682\u505c\u83dc\u5355\uff1a|\u53f3\u8f6f\u952e| ||");
		operationHelpScreen.header.addText(Screen.titleFont,
				"||\u7784\u51c6\uff0f\u51fb\u7403\u70b9\uff0f\u529b\u91cf\u6a21\u5f0f|================||\u8f6c\u6362\u81f3\u89c2\u5bdf\u6a21\u5f0f\uff1a|\u5de6\u8f6f\u952e||\u4e0b\u4e00\u6a21\u5f0f\uff1a|\u4e2d\u95f4\u952e\u6216\u6570\u5b57\u952e\uff15||\u4e0a\u4e00\u6a21\u5f0f\uff1a|\u53f3\u8f6f\u952e||\u7784\u51c6\u6a21\u5f0f|======||\u7784\u51c6\u7ebf\u53f3\u79fb\uff1a|\u65b9\u5411\u952e\u53f3\u6216\u6570\u5b57\u952e\uff16||\u7784\u51c6\u7ebf\u5de6\u79fb\uff1a|\u65b9\u5411\u952e\u5de6\u6216\u6570\u5b57\u952e\uff14||\u589e\u52a0\u7784\u51c6\u7ebf\u79fb\u52a8\u901f\u5ea6\uff1a|\u65b9\u5411\u952e\u4e0a\u6216\u6570\u5b57\u952e\uff12||\u51cf\u5c0f\u7784\u51c6\u7ebf\u79fb\u52a8\u901f\u5ea6\uff1a|\u65b9\u5411\u952e\u4e0b\u6216\u6570\u5b57\u952e\uff18||\u51fb\u7403\u70b9\u6a21\u5f0f|=======||\u8c03\u6574\u51fb\u7403\u70b9\uff1a|\u65b9\u5411\u952e\u6216\u6570\u5b57\u952e\uff12\uff0c\uff14\uff0c\uff16\uff0c\uff18||\u529b\u91cf\u6a21\u5f0f|=========||\u589e\u52a0\u529b\u91cf\uff1a|\u65b9\u5411\u952e\u4e0a\u6216\u6570\u5b57\u952e\uff12||\u51cf\u5c0f\u529b\u91cf\uff1a|\u65b9\u5411\u952e\u4e0b\u6216\u6570\u5b57\u952e\uff18||\u51fb\u7403\uff1a|\u4e2d\u95f4\u952e\u6216\u6570\u5b57\u952e\uff15| ||");
		ScrollPanel.useFullWidth = false;
	}

	/**
	 * Same pattern as fillControls: cleared, filled under the full-width flag, then the flag is
	 * reset.
	 */
	public void fillHowToPlay()
	{
		howToPlayScreen.header.clearChildren();
		ScrollPanel.useFullWidth = true;
		howToPlayScreen.header.addText(Screen.menuFont, "|\u5982\u4f55\u6e38\u620f||");
		howToPlayScreen.header.addText(Screen.titleFont,
				"\u5feb\u901f\u6e38\u620f|===========||\u4e0e\u5df2\u89e3\u9501\u5bf9\u624b\u8fdb\u884c\u6bd4\u8d5b\uff0c\u6bd4\u8d5b\u80dc\u5229\u53ef\u89e3\u9501\u66f4\u5f3a\u5927\u7684\u5bf9\u624b\u3002||");
		howToPlayScreen.header.addText(Screen.titleFont,
				"\u804c\u4e1a\u751f\u6daf|===========||\u4f60\u5c06\u6309\u7167\u65f6\u95f4\u987a\u5e8f\u4f53\u9a8c\u5965\u6c99\u5229\u6587\u804c\u4e1a\u751f\u6daf\u4e2d\u7684\u7cbe\u5f69\u8d5b\u4e8b\u3002||");
		howToPlayScreen.header.addText(Screen.titleFont,
				"\u591a\u4eba\u6e38\u620f|===========||\u4f53\u9a8c\u4e0e\u4f60\u7684\u5bf9\u624b\u7ade\u6280\u7684\u4e50\u8da3\uff0c\u5f88\u7b80\u5355\uff0c\u53ea\u8981\u4e92\u76f8\u8f6e\u6362\u4f7f\u7528\u624b\u673a\u5c31\u53ef\u4ee5\u4e86\u3002||");
		ScrollPanel.useFullWidth = false;
	}

	public void fillRules()
	{
		rulesScreen.header.clearChildren();
		ScrollPanel.useFullWidth = true;
		rulesScreen.header.addText(Screen.menuFont, "\u6e38\u620f\u89c4\u5219");
		rulesScreen.header.addText(Screen.titleFont,
				"||\u65af\u8bfa\u514b\u662f\u4e00\u9879\u5f88\u590d\u6742\u7684\u7403\u7c7b\u8fd0\u52a8\uff0c\u5bf9\u6280\u672f\u8981\u6c42\u5f88\u9ad8\u3002\u8fd9\u91cc\u505a\u4e00\u4e2a\u7b80\u8981\u7684\u89c4\u5219\u6982\u8ff0\u3002||\u7ea2\u8272\u7403\uff11\u5206\uff1b\u9ec4\u8272\u7403\uff12\u5206\uff1b\u7eff\u8272\u7403\uff13\u5206\uff1b\u68d5\u8272\u7403\uff14\u5206\uff1b\u84dd\u8272\u7403\uff15\u5206\uff1b\u7c89\u8272\u7403\uff16\u5206\uff1b\u9ed1\u8272\u7403\uff17\u5206\u3002\u5c06\u7ea2\u8272\u7403\u4e0e\u5f69\u8272\u7403\u5206\u522b\u4ea4\u66ff\u843d\u888b\uff0c\u76f4\u81f3\u6240\u6709\u7ea2\u8272\u7403\u5168\u90e8\u79bb\u53f0\uff0c\u7136\u540e\u6309\u5f69\u7403\u5206\u503c\u7531\u4f4e\u81f3\u9ad8\u7684\u987a\u5e8f\u4e5f\u81f3\u5168\u90e8\u79bb\u53f0\u4e3a\u6b62\u3002\u6bcd\u7403\u843d\u888b\uff0c\u6ca1\u6709\u6309\u7167\u987a\u5e8f\u51fb\u7403\u6216\u8005\u4e00\u51fb\u4e2d\u591a\u79cd\u989c\u8272\u7403\u843d\u888b\u4e3a\u72af\u89c4\u3002||");
		ScrollPanel.useFullWidth = false;
	}

	/**
	 * Called from enterLayer each time finalScreen opens; outside save-replay mode the page stays
	 * empty.
	 */
	public void fillFinal()
	{
		finalScreen.clearChildren();
		// The closing text is added only in save-replay mode. The empty rows around it pad the
		// automatic scroll in tick.
		if (Screen.fromGame)
		{
			finalScreen.addText(Screen.titleFont,
					"|||||||||||||\u975e\u5e38\u597d\uff0c\u4f60\u5df2\u7ecf\u5b8c\u6210\u4e86\u6240\u6709\u6bd4\u8d5b\uff01|||||||||||||||||");
		}
	}

	/**
	 * Fills the five replay labels from GameApp.listReplays. A slot shows its stored name only
	 * when the list is non-null, long enough and the name does not begin with EMPTY in any letter
	 * case. Every other slot gets the empty-slot label, which onItemSelected tests for.
	 */
	public void refreshReplaySlots()
	{
		String[] names = GameApp.listReplays();
		for (int slot = 0; slot < 5; slot++)
		{
			TextItem label = (TextItem) replaySlotItems[slot].child;
			if (names != null && slot < names.length && !names[slot].regionMatches(true, 0, "EMPTY", 0, "EMPTY".length()))
			{
				label.setText(names[slot]);
			}
			else
			{
				label.setText("\u65e0");
			}
		}
		TextItem label = (TextItem) replayHeader.child;
		if (Screen.fromGame)
		{
			label.setText("\u5f55\u50cf");
		}
		else
		{
			label.setText("\u5f55\u50cf");
		}
	}

	/**
	 * Writes one label per entry of score table 1, in rank order. An entry with score 0 or less
	 * gets the empty-slot label and cannot be played. The text built here (prefix, name,
	 * separator, score) is what playReplay later cuts the player label from.
	 */
	public void refreshHighlights()
	{
		for (int slot = 0; slot < GameApp.scores.count(1); slot++)
		{
			TextItem label = (TextItem) trickShotItems[slot].child;
			int score = GameApp.scores.score(1, slot);
			if (score > 0)
			{
				label.setText(new StringBuffer().append("\u5bf9\u6218 ").append(GameApp.scores.name(1, slot)).append(" \uff1a ")
						.append(score).toString());
			}
			else
			{
				label.setText("\u65e0");
			}
		}
	}

	/**
	 * The table index is ignored; every table gets the same title.
	 */
	public static String tableName(int table)
	{
		return "\u9ad8\u5206";
	}

	/**
	 * Splits value into groups of three digits joined by commas; only the highest group is left
	 * unpadded, and lower groups go through padNumber with width 3 and '0'. For 1234567 the groups
	 * are 1, 234 and 567, giving 1,234,567. For 1050 they are 1 and 50, with 50 padded. Values
	 * below 1000 come back as the plain number.
	 */
	public static String formatNumber(int value)
	{
		int units = value % 1000;
		int thousands = value / 1000 % 1000;
		int millions = value / 1000000;
		String text = new StringBuffer().append("")
				.append(thousands + millions > 0 ? GameMidlet.padNumber(units, 3, '0') : new StringBuffer().append("").append(units).toString()).toString();
		if (thousands + millions > 0)
		{
			text = new StringBuffer().append("")
					.append(millions > 0 ? GameMidlet.padNumber(thousands, 3, '0') : new StringBuffer().append("").append(thousands).toString()).append(",")
					.append(text).toString();
		}
		if (millions > 0)
		{
			text = new StringBuffer().append("").append(millions).append(",").append(text).toString();
		}
		return text;
	}

	/**
	 * Shortens large scores, and the M and K forms end with a space. 2500000 gives 2.5M because
	 * thousands is 500, over 99, and adds one decimal. 150000 gives 150K. 100500 has thousands
	 * 100, not over 100, so it falls through to formatNumber.
	 */
	public static String formatShort(int value)
	{
		int thousands = value / 1000 % 1000;
		int millions = value / 1000000;
		String prefix = "";
		String text;
		if (millions > 0)
		{
			text = new StringBuffer().append("").append(millions)
					.append(thousands > 99 ? new StringBuffer().append(".").append(thousands / 100).toString() : "").append("M ")
					.toString();
		}
		else if (thousands > 100)
		{
			text = new StringBuffer().append("").append(thousands).append("K ").toString();
		}
		else
		{
			text = formatNumber(value);
		}
		return text;
	}

	/**
	 * Refills the high score page for one table. Row spacing is one and a half title-font lines,
	 * so 18 for a 12-pixel line, and each column is as wide as a sample string. Names and scores
	 * are each joined into one string with '|' after every entry, the separator the other texts in
	 * this class use.
	 */
	public void buildHighScores(int table)
	{
		int rowHeight = Screen.titleFont.lineHeight() * 3 / 2;
		scorePanel.fixedSpacing = rowHeight;
		namePanel.fixedSpacing = rowHeight;
		rankPanel.fixedSpacing = rowHeight;
		scoreRow.setColumnWidth(0, Screen.titleFont.stringWidth("88"));
		scoreRow.setColumnWidth(1, Screen.titleFont.stringWidth("888888"));
		scoreRow.setColumnWidth(2, Screen.titleFont.stringWidth("ABCDEFGHIJK"));
		rankPanel.clearChildren();
		namePanel.clearChildren();
		scorePanel.clearChildren();
		highScorePanel.clearChildren();
		highScorePanel.addText(Screen.menuFont, new StringBuffer().append("|").append(tableName(table)).append("|\u9ad8\u5206").toString());
		highScorePanel.layout();
		statsRow.layout();
		String names = "";
		String scores = "";
		for (int rank = 0; rank < GameApp.scores.count(table); rank++)
		{
			names = new StringBuffer().append(names).append(GameApp.scores.name(table, rank)).append("|").toString();
			scores = new StringBuffer().append(scores).append("\u00ef\u00bf\u00bd").append(formatShort(GameApp.scores.score(table, rank)))
					.append("|").toString();
		}
		// The rank column always lists five ranks, whatever count the table reports.
		rankPanel.addText(Screen.titleFont, "1|2|3|4|5");
		scorePanel.addText(Screen.titleFont, scores);
		namePanel.addText(Screen.titleFont, names);
		rankPanel.layout();
		namePanel.layout();
		scorePanel.layout();
		mainRow.layout();
	}

	/**
	 * Shows the title image. The old background is dropped and garbage collected before the load,
	 * state -1 is set, and keyFlags 4 makes any key in stage 1 act as Back. ready is set last, so
	 * painting and keys start only after the image has loaded.
	 */
	public void showTitle()
	{
		GameMidlet.collectGarbage();
		GameMidlet.collectGarbage();
		background = null;
		GameMidlet.collectGarbage();
		loadBackground("/title.png");
		setState(-1);
		super.keyFlags = 4;
		ready = true;
	}

	public void freeResources()
	{
		// ready gates painting and key handling. Resources are released only once, however many
		// times this is called.
		if (ready)
		{
			ready = false;
			GameMidlet.showLoading();
			// The current page gets onLeave before the title images are released.
			if (Screen.currentLayer != null)
			{
				Screen.currentLayer.onLeave();
			}
			menuTitleImage.releaseImages();
			GameMidlet.showLoading();
		}
	}

	/**
	 * Reloads what freeResources released. The background is loaded only if none is held, the
	 * optional sheets only if they exist, and ready is set last, after the input state is reset.
	 */
	public void loadResources()
	{
		GameMidlet.showLoading();
		if (background == null)
		{
			loadBackground("/menu_bg.png");
		}
		menuAnimation.loadImages();
		if (menuBarImage != null)
		{
			menuBarImage.loadImages();
		}
		if (menuTitleImage != null)
		{
			menuTitleImage.loadImages();
		}
		if (chalkImage != null)
		{
			chalkImage.loadImages();
		}
		GameMidlet.showLoading();
		GameScreen.resetInput();
		ready = true;
	}

	public void init()
	{
		showMainMenu();
	}

	/**
	 * Clears fromGame, so returning to the main menu ends any save-replay flow, then opens the
	 * main list and slides its items in with setState(0). Track 0 is restarted only if sound is on
	 * and another track is current.
	 */
	public void showMainMenu()
	{
		Screen.fromGame = false;
		super.setLayer(mainMenuList);
		setState(0);
		if (soundOn && SoundManager.currentTrack != 0)
		{
			SoundManager.playTrack(0, 0, true, 0);
		}
	}

	/**
	 * Restores the same defaults as the unlockLevels initializer (2, 1 and 0) and turns hints back
	 * on; handleAction calls it when a new career replaces a saved one.
	 */
	public static void resetUnlockLevels()
	{
		unlockLevels[0] = 2;
		unlockLevels[1] = 1;
		unlockLevels[2] = 0;
		hintsEnabled = true;
	}

	/**
	 * Sets every mode to a high level and turns the control hints off.
	 */
	public static void unlockAll()
	{
		unlockLevels[0] = 10;
		unlockLevels[1] = 2;
		unlockLevels[2] = 15;
		hintsEnabled = false;
	}

	/**
	 * Raises a mode's level only upward and reports whether it changed. With 2 stored,
	 * raiseMode(0, 3) stores 3 and returns true, and a second identical call returns false. mode
	 * must be 0 to 2 or the array access throws.
	 */
	public static boolean raiseMode(int mode, int level)
	{
		if (unlockLevels[mode] < level)
		{
			unlockLevels[mode] = level;
			return true;
		}
		return false;
	}

	/**
	 * A level counts as unlocked when it is at most the stored one, so with 1 stored, levels 0 and
	 * 1 pass and 2 fails.
	 */
	public static boolean isModeUnlocked(int mode, int level)
	{
		return level <= unlockLevels[mode];
	}

	/**
	 * keyFlags is a bitmask drawn by drawSoftkeys: bit 1 shows Back on the right key, bit 2 shows
	 * Select or OK on the left. The checks below run in order, so a later match overrides an
	 * earlier one. For example, the about page first gets 1 or 2 as a StatusBar and then 1.
	 */
	public void enterLayer(Panel page)
	{
		// The saved-game header names the mode whose save is waiting, chosen from saveSlot.
		if (page == savedGameList)
		{
			TextItem label = (TextItem) savedGameHeader.child;
			String title;
			switch (saveSlot)
			{
				case 0:
					title = "\u804c\u4e1a\u751f\u6daf";
					break;
				case 1:
					title = "\u5feb\u901f\u6e38\u620f";
					break;
				case 2:
					title = "\u591a\u4eba\u6e38\u620f";
					break;
				default:
					title = "UNKNOWN";
					break;
			}
			label.setText(title);
		}
		// Every focus list opens with its first item focused. The main menu shows only the left
		// key and every other list shows both.
		if (page instanceof FocusGroup)
		{
			FocusGroup group = (FocusGroup) page;
			group.focusIndex = 0;
			group.layout();
			if (group == mainMenuList)
			{
				super.keyFlags = 2;
			}
			else
			{
				super.keyFlags = 3;
			}
		}
		if (page instanceof StatusBar || page instanceof ScrollPanel)
		{
			// Scrolling pages show the left key in save-replay mode and Back otherwise.
			super.keyFlags = Screen.fromGame ? 2 : 1;
		}
		if (page == aboutScreen || page == operationHelpScreen || page == rulesScreen || page == howToPlayScreen)
		{
			super.keyFlags = 1;
		}
		if (page == finalScreen)
		{
			// The closing page shows no softkeys during save-replay mode, because tick closes it
			// when the scroll ends.
			super.keyFlags = Screen.fromGame ? 0 : 1;
			fillFinal();
		}
		if (page == aboutScreen)
		{
			fillAbout();
		}
		if (page == operationHelpScreen)
		{
			fillControls();
		}
		if (page == howToPlayScreen)
		{
			fillHowToPlay();
		}
		if (page == rulesScreen)
		{
			fillRules();
		}
		if (page == mainRow)
		{
			super.keyFlags = 1;
		}
		if (page == Screen.dialog)
		{
			// Dialogs always show the left key and add Back only when a right action exists.
			super.keyFlags = 2 | (Screen.rightAction == -1 ? 0 : 1);
		}
		if (page == careerScreen)
		{
			// Opening the career page selects save slot 0 however the page was reached.
			saveSlot = 0;
			super.keyFlags = 3;
		}
		if (page == characterSelect)
		{
			// Character select shows Back in every mode but career.
			super.keyFlags = 2 | (menuMode != 1 ? 1 : 0);
		}
		if (page == replayList)
		{
			refreshReplaySlots();
		}
		if (page == trickShotList)
		{
			refreshHighlights();
		}
		// No save is selected while on the main menu.
		if (page == mainMenuList)
		{
			saveSlot = -1;
		}
		// Restarts the menu music on every page change while sound is on and another track is loaded.
		if (soundOn && SoundManager.currentTrack != 0)
		{
			SoundManager.playTrack(0, 0, true, 0);
		}
	}

	public static void beforeGame()
	{}

	/**
	 * Handles raw key codes around the base class. The about-page sequence is checked first. Input
	 * is then ignored while the midlet is stopped, paused or not ready. In stage 0 any key leaves
	 * the title, and in stage 1 the page keys are handled after super.onKeyPressed. Exceptions are
	 * printed and dropped.
	 */
	public void onKeyPressed(int key)
	{
		try
		{
			// Key sequence on the about page unlocks all modes
			if (Screen.currentLayer == aboutScreen)
			{
				// Each branch accepts its key only at fixed positions and otherwise starts over,
				// so the codes -1, -1, -2, -2, -3, -4, -3, -4 take cheatProgress from 0 to 8. A
				// key outside -1 to -4 leaves the count unchanged.
				if (key == -1)
				{
					if (cheatProgress != 0 && cheatProgress != 1)
					{
						cheatProgress = 0;
					}
					else
					{
						cheatProgress++;
					}
				}
				else if (key == -2)
				{
					if (cheatProgress != 2 && cheatProgress != 3)
					{
						cheatProgress = 0;
					}
					else
					{
						cheatProgress++;
					}
				}
				else if (key == -3)
				{
					if (cheatProgress != 4 && cheatProgress != 6)
					{
						cheatProgress = 0;
					}
					else
					{
						cheatProgress++;
					}
				}
				else if (key == -4)
				{
					if (cheatProgress != 5 && cheatProgress != 7)
					{
						cheatProgress = 0;
					}
					else
					{
						cheatProgress++;
					}
				}
				// This check runs after every key press on the about page, before the running and
				// ready checks below, so it applies even when the rest of the input is ignored.
				if (cheatProgress == 8)
				{
					unlockAll();
				}
			}
			if (!GameMidlet.running || !ready || GameMidlet.paused)
			{
				return;
			}
			if (GameApp.stage != 0)
			{
				super.onKeyPressed(key);
			}
			// The first key after the title loads the menu background, enters stage 1 and asks
			// whether to turn sound on; the answers come back as actions 17 and 18.
			if (GameApp.stage == 0)
			{
				background = null;
				loadBackground("/menu_bg.png");
				GameApp.refresh();
				GameScreen.resetInput();
				GameApp.stage = 1;
				showDialog("\u5f00\u542f\u58f0\u97f3\uff1f", 17, 18, true);
			}
			else if (GameApp.stage == 1)
			{
				// With bit 4 set in keyFlags, any key outside the career screen goes back.
				if ((super.keyFlags & 4) != 0 && Screen.currentLayer != careerScreen && GameScreen.keyState != 0)
				{
					onBack();
				}
				// On the trick shot page, either bit of 0x210 in keyState clears its text and
				// switches to app state 3.
				if (Screen.currentLayer == trickShotScreen && (GameScreen.keyState & 0x210) != 0)
				{
					trickShotScreen.header.clearChildren();
					GameApp.setState(3);
				}
				if (Screen.currentLayer == optionsList && optionsList.getFocused() == volumeItem)
				{
					// Volume moves in steps of 10 and is kept within 0 to 100: at 95 the raise
					// gives 105, stored as 100; at 5 the lower gives -5, stored as 0.
					if ((GameScreen.keyState & 2) != 0)
					{
						int volume = SoundManager.volume;
						SoundManager.setVolume(0, volume - 10 < 0 ? 0 : volume - 10 > 100 ? 100 : volume - 10);
					}
					if ((GameScreen.keyState & 4) != 0)
					{
						int volume = SoundManager.volume;
						SoundManager.setVolume(0, volume + 10 < 0 ? 0 : volume + 10 > 100 ? 100 : volume + 10);
					}
				}
			}
		}
		catch (Exception ex)
		{
			ex.printStackTrace();
		}
	}

	/**
	 * Sets best-of to 1 and ends any career match; handleAction case 4 calls it before it clears a
	 * save.
	 */
	public static void resetCareer()
	{
		beforeGame();
		GameScreen2.setBestOf(1);
		CareerMode.finishMatch();
	}

	/**
	 * Starts a replay match in menuMode 3 and loads the given slot; trick shot entries pass slots
	 * 5 to 9. The player label is cut from the title: after the two-character prefix and its space
	 * when present, and up to the separator that saveReplay and refreshHighlights put before the
	 * score. For prefix, space, Name, separator and score, the label is Name with a trailing
	 * space. App state 2 is entered only if the load succeeded.
	 */
	public void playReplay(int slot, String title)
	{
		menuMode = 3;
		GameBoard.gameMode = 0;
		GameApp.game.resetMatch();
		GameScreen2.startRound(0);
		boolean loadedReplay = GameApp.loadReplay(slot);
		int end = title.indexOf("\uff1a");
		if (end == -1)
		{
			end = title.length();
		}
		int start = 0;
		if (title.startsWith("\u5bf9\u6218"))
		{
			start = 3;
		}
		GameScreen2.setPlayerLabels(title.substring(start, end));
		if (loadedReplay)
		{
			GameApp.setState(2);
			GameScreen2.resetShotIndex();
		}
	}

	/**
	 * Saves the finished match to the slot chosen on the replay list, named from playerLabels[1]
	 * and the turn score. The prefix that playReplay strips is added only in game mode 0 against
	 * opponentIndex 5 or higher. A non-zero result shows the failure dialog, and both dialogs
	 * return to the game through action 20.
	 */
	public void saveReplay()
	{
		int slot = replaySlot;
		String name = new StringBuffer().append(GameScreen2.playerLabels[1]).append(" \uff1a ").append(GameBoard.turnScore).toString();
		if (GameBoard.gameMode == 0 && CharacterSelectScreen.opponentIndex >= 5)
		{
			name = new StringBuffer().append("\u5bf9\u6218 ").append(name).toString();
		}
		if (GameApp.saveReplay(name, slot) != 0)
		{
			showDialog("\u4fdd\u5b58\u5f55\u50cf||\u4fdd\u5b58\u5f55\u50cf\u5931\u8d25\uff01", 20, -1, true);
		}
		else
		{
			showDialog(new StringBuffer().append("\u4fdd\u5b58\u5f55\u50cf||\u5f55\u50cf\uff02").append(name)
					.append("\uff02\u4fdd\u5b58\u6210\u529f").toString(), 20, -1, true);
		}
	}

	/**
	 * Dispatches a selection by page and item. In stage 1, selections are ignored unless
	 * Screen.state is 1.
	 */
	public void onItemSelected(Panel page, Container item)
	{
		if (Screen.state != 1 && GameApp.stage == 1)
		{
			return;
		}
		if (page == mainMenuList)
		{
			if (item == startItem)
			{
				openPanel(playModeList);
			}
			if (item == exitItem)
			{
				showDialog("\u786e\u5b9a\u9000\u51fa\uff1f", 2, 3, false);
			}
		}
		if (page == playModeList)
		{
			// Quick game uses save slot 1 and multiplayer slot 2. If that save exists, the
			// continue or restart page opens first; otherwise the rack choice opens.
			if (item == quickGameItem)
			{
				GameBoard.playerMode = 1;
				menuMode = 0;
				saveSlot = 1;
				if (GameApp.hasSavedGame(saveSlot))
				{
					openPanel(savedGameList);
				}
				else
				{
					openPanel(gameSelectList);
				}
			}
			if (item == multiplayerItem)
			{
				GameBoard.playerMode = 0;
				menuMode = 0;
				saveSlot = 2;
				GameScreen2.gameState.startTurn = 0;
				if (GameApp.hasSavedGame(saveSlot))
				{
					openPanel(savedGameList);
				}
				else
				{
					openPanel(gameSelectList);
				}
			}
			// Career uses slot 0; without a save, the career data is refreshed before its page
			// opens.
			if (item == careerItem)
			{
				menuMode = 1;
				saveSlot = 0;
				if (GameApp.hasSavedGame(saveSlot))
				{
					openPanel(savedGameList);
				}
				else
				{
					CareerMode.refresh();
					openPanel(careerScreen);
				}
			}
		}
		if (page == gameSelectList)
		{
			// Each rack item sets rackType 0, 1 or 2. Single-player (playerMode 1) picks an
			// opponent on character select first, while multiplayer starts at once.
			if (item == easyItem)
			{
				GameBoard.gameMode = 0;
				GameScreen2.rackType = 0;
			}
			else if (item == mediumItem)
			{
				GameBoard.gameMode = 0;
				GameScreen2.rackType = 1;
			}
			else if (item == regularItem)
			{
				GameBoard.gameMode = 0;
				GameScreen2.rackType = 2;
			}
			if (GameBoard.playerMode == 1)
			{
				CharacterSelectScreen.opponentSelected = false;
				CharacterSelectScreen.characterLocked = false;
				openPanel(characterSelect);
			}
			else
			{
				startGame();
			}
		}
		if (page == savedGameList)
		{
			if (item == continueItem)
			{
				resumeGame();
			}
			else if (item == restartItem)
			{
				// The restart dialog answers with action 4, which discards the save, or with
				// action 3.
				showDialog("\u5f00\u59cb\u65b0\u6e38\u620f\u5c06\u7ed3\u675f\u4e4b\u524d\u7684\u6e38\u620f\uff0c\u786e\u5b9a\uff1f",
						4, 3, true);
			}
		}
		if (page == replayList)
		{
			for (int slot = 0; slot < 5; slot++)
			{
				if (item == replaySlotItems[slot])
				{
					TextItem label = (TextItem) replaySlotItems[slot].child;
					String none = "\u65e0";
					boolean isEmpty = label.text.regionMatches(true, 0, none, 0, none.length());
					// In save-replay mode an empty slot saves at once and a filled one asks first,
					// with action 21 to overwrite. Outside that mode only a filled slot plays.
					if (Screen.fromGame)
					{
						replaySlot = slot;
						if (isEmpty)
						{
							saveReplay();
						}
						else
						{
							showDialog(new StringBuffer()
									.append("\u4fdd\u5b58\u5f55\u50cf||\u786e\u5b9a\u66ff\u6362\u5df2\u5b58\u5f55\u50cf '")
									.append(label.text).append("' \uff1f").toString(), 21, 22, true);
						}
					}
					else if (!isEmpty)
					{
						playReplay(slot, label.text);
					}
				}
			}
		}
		if (page == trickShotList)
		{
			for (int slot = 0; slot < 5; slot++)
			{
				if (item == trickShotItems[slot])
				{
					TextItem label = (TextItem) trickShotItems[slot].child;
					String none = "\u65e0";
					if (!label.text.regionMatches(true, 0, none, 0, none.length()))
					{
						// Trick shot entries follow the five replay slots in storage, so entry 0
						// plays slot 5.
						playReplay(slot + 5, label.text);
					}
				}
			}
		}
		if (page == recordsList && item == highScoresItem)
		{
			buildHighScores(0);
			openPanel(mainRow);
		}
		// Toggling also restarts track 0, whether sound was turned on or off.
		if (page == optionsList && item == soundToggleItem)
		{
			soundOn = !soundOn;
			soundIcon.frame = soundOn ? 0 : 1;
			SoundManager.setEnabled(soundOn);
			SoundManager.playTrack(0, 0, true, 0);
		}
		// Choosing a locale rebuilds every label in the new language before returning to the
		// previous page.
		if (page == languageList)
		{
			for (int index = 0; index < StringTable.localeCount; index++)
			{
				if (item == localeItems[index])
				{
					StringTable.setLocale(index);
					buildLabels();
					onBack();
				}
			}
		}
	}

	/**
	 * Loads the save chosen by saveSlot. In career mode the career data is refreshed first; with
	 * progress, the career page opens when canResume holds and the game resumes otherwise, and
	 * without progress the page does not change. Other modes resume only if GameScreen2 reports a
	 * running match.
	 */
	private void resumeGame()
	{
		if (menuMode == 1)
		{
			CareerMode.refresh();
		}
		GameApp.loadGame(saveSlot);
		if (menuMode == 1)
		{
			if (CareerMode.hasProgress)
			{
				if (CareerMode.canResume)
				{
					openPanel(careerScreen);
				}
				else
				{
					GameApp.setState(2);
				}
			}
		}
		else if (GameScreen2.isMatchRunning())
		{
			resetGameFlags();
			GameApp.setState(2);
		}
	}

	/**
	 * Scrolls a text page with the keys, and only when its text is taller than the page, then
	 * updates the gauge. The speed is 8388608 * scaleY >> 16, which is scaleY times 128, and the
	 * step multiplies it by scaledDelta the same way. When bit 27 of the two factors differs, the
	 * first factor is negated before the shift and the result after it.
	 */
	private void scroll(StatusBar screen)
	{
		if (screen.header.contentBounds.height > screen.bounds.height)
		{
			// Fixed-point scroll step scaled by the frame time
			int speed = ((0x800000 ^ GameScreen.scaleY) & 0x8000000) != 0 ? -(int) (-8388608L * GameScreen.scaleY >> 16)
					: (int) (8388608L * GameScreen.scaleY >> 16);
			int step = ((GameMidlet.scaledDelta ^ speed) & 0x8000000) != 0 ? -(int) ((long) -GameMidlet.scaledDelta * speed >> 16)
					: (int) ((long) GameMidlet.scaledDelta * speed >> 16);
			// keyState bit 1 scrolls by the step and bit 8 by its negative; the gauge gets the
			// scroll offset negated.
			if ((GameScreen.keyState & 1) != 0)
			{
				screen.header.scrollBy(step);
			}
			else if ((GameScreen.keyState & 8) != 0)
			{
				screen.header.scrollBy(-step);
			}
			screen.gauge.setValue(-screen.header.scrollY);
		}
	}

	/**
	 * blinkTimer wraps within 0 to 1000: at 980 with a frame delta of 40 it becomes 20.
	 * paintContent shows the title prompt only while it is above 500.
	 */
	public void tick()
	{
		super.tick();
		blinkTimer += GameMidlet.frameDelta;
		if (blinkTimer > 1000)
		{
			blinkTimer -= 1000;
		}
		if (Screen.currentLayer instanceof StatusBar)
		{
			scroll((StatusBar) Screen.currentLayer);
		}
		// The career page scrolls its text bubble, not the page itself.
		if (Screen.currentLayer == careerScreen)
		{
			scroll(CareerMode.textBubble);
		}
		if (Screen.currentLayer == finalScreen)
		{
			ScrollPanel panel = (ScrollPanel) Screen.currentLayer;
			// The closing page scrolls by itself at 2097152 * scaleY >> 16, a quarter of the keyed
			// speed in scroll.
			int speed = ((0x200000 ^ GameScreen.scaleY) & 0x8000000) != 0 ? -(int) (-2097152L * GameScreen.scaleY >> 16)
					: (int) (2097152L * GameScreen.scaleY >> 16);
			// scrollBy returns false once the text can move no further. The page then closes
			// itself. Screen.fromGame is cleared only after onBack, while it still affects what
			// onBack sees.
			if (!panel.scrollBy(-(((GameMidlet.scaledDelta ^ speed) & 0x8000000) != 0 ? -(int) ((long) -GameMidlet.scaledDelta * speed >> 16)
					: (int) ((long) GameMidlet.scaledDelta * speed >> 16))))
			{
				onBack();
				Screen.fromGame = false;
			}
		}
	}

	/**
	 * Maps the play mode back to its save slot: quick game (playerMode 1) to 1, multiplayer to 2,
	 * career to 0. A replay (menuMode 3) leaves saveSlot unchanged.
	 */
	private void restoreSaveSlot()
	{
		if (menuMode == 0)
		{
			if (GameBoard.playerMode == 1)
			{
				saveSlot = 1;
			}
			else
			{
				saveSlot = 2;
			}
		}
		else if (menuMode == 1)
		{
			saveSlot = 0;
		}
	}

	/**
	 * Runs the base handling first, then this menu's response to a numbered action from a dialog
	 * or page; actions not listed do nothing here.
	 */
	public void handleAction(int action)
	{
		super.handleAction(action);
		switch (action)
		{
			// Action 2 is the yes answer of the exit dialog.
			case 2:
				beforeGame();
				GameMidlet.quit();
				break;
			case 4:
			{
				Panel next = null;
				// saveSlot selects which saved game is discarded: 0 career, 1 quick game, 2
				// multiplayer. Starting a new career also restores the default unlocks.
				switch (saveSlot)
				{
					case 0:
						next = careerScreen;
						resetUnlockLevels();
						multiplayerSelected = false;
						break;
					case 1:
						next = gameSelectList;
						multiplayerSelected = false;
						break;
					case 2:
						next = gameSelectList;
						multiplayerSelected = true;
						break;
					default:
						break;
				}
				// The career is reset and refreshed for every slot, not only slot 0, before the
				// chosen save is removed.
				resetCareer();
				CareerMode.refresh();
				GameApp.clearSave(saveSlot);
				beforeGame();
				// onBack closes the confirmation dialog first. The page chosen above is then
				// opened through Screen.pendingLayer.
				onBack();
				Screen.pendingLayer = next;
				setState(2);
				break;
			}
			case 5:
				showMainMenu();
				break;
			case 10:
			{
				onBack();
				break;
			}
			case 11:
				startGame();
				break;
			case 12:
				beforeGame();
				GameApp.refresh();
				break;
			// Actions 17 and 18 answer the first-run sound dialog, and both end on the main menu;
			// 17 also starts track 0 and applies the stored volume.
			case 17:
				soundOn = true;
				GameMidlet.collectGarbage();
				soundIcon.frame = soundOn ? 0 : 1;
				SoundManager.setEnabled(soundOn);
				SoundManager.playTrack(0, 0, true, 0);
				SoundManager.setVolume(0, SoundManager.volume);
				showMainMenu();
				break;
			case 18:
				soundOn = false;
				soundIcon.frame = soundOn ? 0 : 1;
				SoundManager.setEnabled(soundOn);
				showMainMenu();
				break;
			// Action 19 reopens character select with both choices cleared.
			case 19:
			{
				CharacterSelectScreen.characterLocked = false;
				CharacterSelectScreen.opponentSelected = false;
				GameApp.showScreen(characterSelect);
				break;
			}
			// Action 20 ends save-replay mode and returns to the game; the save dialogs and Back
			// on the replay list use it.
			case 20:
				Screen.fromGame = false;
				GameApp.setState(2);
				break;
			case 21:
				saveReplay();
				break;
			case 23:
			{
				GameApp.setState(2);
				GameApp.game.restartRound();
				GameScreen2.paused = false;
				// restoreSaveSlot puts saveSlot back after returning to a game, because showing
				// the main menu sets it to -1.
				restoreSaveSlot();
				break;
			}
			// Actions 24 and 26 return to the game and restore saveSlot.
			case 24:
				GameApp.setState(2);
				restoreSaveSlot();
				break;
			// Action 25 restarts the career from its entry phase with best-of 1.
			case 25:
			{
				GameScreen2.setBestOf(1);
				CareerMode.setEntryPhase(1);
				// Save slot 0 is the career slot, the same value saveSlot uses for career.
				GameApp.clearSave(0);
				GameApp.showScreen(careerScreen);
				restoreSaveSlot();
				break;
			}
			case 26:
				GameApp.setState(2);
				restoreSaveSlot();
				break;
			default:
				break;
		}
	}

	/**
	 * Starts the slide animations for a page change and sets timer 1 to fire when the last one
	 * ends. Type 0 slides items in from the top, each starting 75 after the one before and lasting
	 * 250; with six main menu items the last starts at 375 and the timer is 625. Pages that are
	 * not focus lists get a timer of 0, and other types add nothing.
	 */
	public void setState(int type)
	{
		super.setState(type);
		switch (type)
		{
			case 0:
			{
				if (Screen.currentLayer instanceof FocusGroup)
				{
					FocusGroup group = (FocusGroup) Screen.currentLayer;
					group.onEnter();
					int index;
					for (index = 0; index < group.items.size(); index++)
					{
						Container item = (Container) group.items.elementAt(index);
						if (group == mainMenuList)
						{
							Screen.slideIn(item, 17, index * 75, 250);
						}
						else
						{
							Screen.slideIn(item, 16, index * 75, 250);
						}
					}
					// With an empty list the loop stops at index 0 and the timer is 175.
					Screen.addTimer(1, (index - 1) * 75 + 250);
					break;
				}
				if (Screen.currentLayer == mainRow)
				{
					Screen.addTimer(1, 0);
					break;
				}
				Screen.addTimer(1, 0);
				break;
			}
			case 2:
			{
				if (Screen.currentLayer instanceof FocusGroup)
				{
					FocusGroup group = (FocusGroup) Screen.currentLayer;
					group.onEnter();
					// Type 2 moves items toward the focused one. longest is the larger distance to
					// either end, and an item starts later the nearer it is to the focus. With
					// four items and focus 1, longest is 3, so items 0 and 2 start at 150, item 3
					// at 75, and the timer fires at 475. The focused item does not move.
					int longest = group.focusIndex > group.items.size() - group.focusIndex ? group.focusIndex : group.items.size() - group.focusIndex;
					for (int index = 0; index < group.items.size(); index++)
					{
						Container item = (Container) group.items.elementAt(index);
						if (group.focusIndex != index)
						{
							Screen.slideIn(item, 33, (longest - (group.focusIndex - index < 0 ? -(group.focusIndex - index) : group.focusIndex - index)) * 75, 250);
						}
					}
					Screen.addTimer(1, longest * 75 + 250);
					break;
				}
				Screen.addTimer(1, 0);
				break;
			}
			case 3:
			{
				if (Screen.currentLayer instanceof FocusGroup)
				{
					FocusGroup group = (FocusGroup) Screen.currentLayer;
					group.onEnter();
					int index;
					for (index = 0; index < group.items.size(); index++)
					{
						// Type 3 runs the order of type 0 backwards, so the last item starts
						// first.
						Screen.slideIn((Container) group.items.elementAt(index), 32, (group.items.size() - index - 1) * 75, 250);
					}
					Screen.addTimer(1, (index - 1) * 75 + 250);
					break;
				}
				if (Screen.currentLayer == mainRow)
				{
					Screen.addTimer(1, 0);
					break;
				}
				Screen.addTimer(1, 0);
				break;
			}
			default:
				break;
		}
	}

	/**
	 * While a background is held only the blink timer advances; without one, GameApp.refresh runs
	 * on each call.
	 */
	public void updateLoading()
	{
		if (background != null)
		{
			blinkTimer += GameMidlet.frameDelta;
			if (blinkTimer > 1000)
			{
				blinkTimer -= 1000;
			}
		}
		else
		{
			GameApp.refresh();
		}
	}

	/**
	 * Draws nothing until ready, or while paused. In stage 1 it draws the background or a fill,
	 * the title on lists and text pages, the list decorations, the base content and then the
	 * softkeys. In stage 0 it draws the base content with a blinking prompt.
	 */
	public void paintContent(Graphics graphics)
	{
		if (ready && !GameMidlet.paused)
		{
			if (GameApp.stage == 1 && menuBarImage != null)
			{
				if (background != null)
				{
					graphics.drawImage(background, 0, 0, Graphics.TOP | Graphics.LEFT);
				}
				else
				{
					graphics.setColor(super.backColor);
					graphics.fillRect(0, 0, GameScreen.screenWidth, GameScreen.screenHeight);
				}
				if (Screen.currentLayer != null && Screen.currentLayer instanceof FocusGroup || Screen.currentLayer == aboutScreen || Screen.currentLayer == operationHelpScreen
						|| Screen.currentLayer == mainRow || Screen.currentLayer == trickShotScreen || Screen.currentLayer == howToPlayScreen
						|| Screen.currentLayer == rulesScreen || Screen.currentLayer == finalScreen)
				{
					menuTitleImage.drawFrame(graphics, 0, 0, 0);
					if (Screen.currentLayer instanceof FocusGroup)
					{
						drawMenuDecorations(graphics, (FocusGroup) Screen.currentLayer);
					}
				}
				super.paintContent(graphics);
				drawSoftkeys(graphics);
			}
			else if (GameApp.stage == 0)
			{
				super.paintContent(graphics);
				// The prompt shows in the upper half of each blinkTimer cycle, from 501 to 1000,
				// centred horizontally.
				if (blinkTimer > 500)
				{
					short width = Screen.font.stringWidth("\u6309\u4efb\u610f\u952e\u7ee7\u7eed");
					Screen.font.drawText(graphics, "\u6309\u4efb\u610f\u952e\u7ee7\u7eed", (GameScreen.screenWidth - width) / 2, GameScreen.mulScaleY(290) + 2, GameScreen.viewport);
				}
			}
		}
	}

	/**
	 * Draws a short two-tone line between each visible, active item and the next visible, active
	 * one, then the animated chalk by the focused item. The chalk frame advances each time
	 * animTimer passes 6553 and wraps at the sheet's frame count.
	 */
	public void drawMenuDecorations(Graphics graphics, FocusGroup group)
	{
		Vector items = group.items;
		animTimer += GameMidlet.scaledDelta;
		if (animTimer > 6553)
		{
			animTimer = 0;
			chalkFrame = (chalkFrame + 1) % chalkImage.frameCount;
		}
		int halfWidth = GameScreen.mulScaleX(16);
		for (int index = 0; index < items.size(); index++)
		{
			Container item = (Container) items.elementAt(index);
			if (!item.hidden)
			{
				if (item.active && index < items.size() - 1)
				{
					int nextIndex = index + 1;
					Container next;
					// Skips inactive or hidden items; if the end of the list is reached, next is
					// the last item looked at, so the check below draws nothing.
					for (next = (Container) items.elementAt(nextIndex); !next.active || next.hidden; next = (Container) items.elementAt(nextIndex))
					{
						nextIndex++;
						if (nextIndex >= items.size())
						{
							break;
						}
					}
					if (next.active && !next.hidden)
					{
						// Separator line halfway between this item and the next
						int lineY = item.bounds.y + item.bounds.height + next.bounds.y >> 1;
						// The clip is reset once after a sprite draw has marked it dirty.
						if (SpriteSheet.clipDirty)
						{
							graphics.setClip(0, 0, GameScreen.screenWidth * 2, GameScreen.screenHeight * 2);
							SpriteSheet.clipDirty = false;
						}
						// The line is 2 * mulScaleX(16) wide, centred on the item, white with a
						// black line one pixel below.
						int left = item.bounds.x + (item.bounds.width >> 1) - halfWidth;
						int right = item.bounds.x + (item.bounds.width >> 1) + halfWidth;
						graphics.setColor(16777215);
						graphics.drawLine(left, lineY, right, lineY);
						graphics.setColor(0);
						graphics.drawLine(left, lineY + 1, right, lineY + 1);
					}
				}
			}
		}
		for (int index = 0; index < items.size(); index++)
		{
			Node selected = (Container) items.elementAt(group.focusIndex);
			int x = selected.bounds.x + selected.bounds.width + GameScreen.mulScaleX(5);
			// The chalk is centred vertically on the focused item and sits mulScaleX(5) to its
			// right.
			int y = selected.bounds.y - (chalkImage.getHeight(0) - selected.bounds.height) / 2;
			chalkImage.drawFrame(graphics, chalkFrame, x, y);
		}
	}

	/**
	 * Chooses the bar labels and a stick hint frame for the current page. hint 0 marks the volume
	 * item, 2 marks the sound toggle and other focus lists, and 3 marks text taller than its area.
	 * Select is drawn only with hint -1 or 2, so the volume item shows the hint without it.
	 * Dialogs, the career page, the trick shot page and the save-replay list have fixed labels,
	 * and other pages follow keyFlags.
	 */
	public void drawSoftkeys(Graphics graphics)
	{
		int hint = -1;
		int barY = GameScreen.screenHeight - menuBarImage.getHeight(0);
		if (Screen.currentLayer != null && Screen.currentLayer instanceof FocusGroup)
		{
			FocusGroup group = (FocusGroup) Screen.currentLayer;
			if (group == optionsList)
			{
				if (group.getFocused() == volumeItem)
				{
					hint = 0;
				}
				if (group.getFocused() == soundToggleItem)
				{
					hint = 2;
				}
			}
			else
			{
				hint = 2;
			}
		}
		if (Screen.currentLayer != null && (Screen.currentLayer instanceof StatusBar || Screen.currentLayer == careerScreen))
		{
			StatusBar textScreen;
			if (Screen.currentLayer == careerScreen)
			{
				textScreen = CareerMode.textBubble;
			}
			else
			{
				textScreen = (StatusBar) Screen.currentLayer;
			}
			if (textScreen.header.contentBounds.height > textScreen.bounds.height)
			{
				hint = 3;
			}
		}
		if (Screen.currentLayer == Screen.dialog)
		{
			if (Screen.rightAction == -1)
			{
				drawLabel(graphics, 0, "\u786e\u5b9a", barY, 0, 0);
			}
			else
			{
				drawLabel(graphics, 0, "\u662f", barY, 0, 0);
				drawLabel(graphics, 1, "\u5426", barY, 0, 1);
			}
		}
		else if (Screen.currentLayer == careerScreen)
		{
			// keyFlags 4, as set by showTitle, shows both labels on the career page.
			if (super.keyFlags == 4)
			{
				drawLabel(graphics, 0, "\u786e\u5b9a", barY, 0, 0);
				drawLabel(graphics, 1, "\u8fd4\u56de", barY, 0, 2);
			}
			else
			{
				if ((super.keyFlags & 2) != 0)
				{
					drawLabel(graphics, 0, "\u786e\u5b9a", barY, 0, 0);
				}
				if ((super.keyFlags & 1) != 0)
				{
					drawLabel(graphics, 1, "\u8fd4\u56de", barY, 0, 2);
				}
			}
		}
		else if (Screen.currentLayer == trickShotScreen)
		{
			drawLabel(graphics, 0, "\u786e\u5b9a", barY, 0, 0);
		}
		else if (Screen.fromGame && Screen.currentLayer == replayList)
		{
			drawLabel(graphics, 0, "\u786e\u5b9a", barY, 0, 0);
			drawLabel(graphics, 1, "\u53d6\u6d88", barY, 0, 2);
		}
		else
		{
			if ((super.keyFlags & 1) != 0)
			{
				drawLabel(graphics, 1, "\u8fd4\u56de", barY, 0, 2);
			}
			if ((super.keyFlags & 2) != 0 && (hint == -1 || hint == 2))
			{
				if (Screen.fromGame)
				{
					drawLabel(graphics, 0, "\u786e\u5b9a", barY, 0, 0);
				}
				else
				{
					drawLabel(graphics, 0, "\u9009\u62e9", barY, 0, 0);
				}
			}
		}
		if (hint != -1 && stickImage != null)
		{
			// Centred horizontally inside the bar that starts at barTop.
			stickImage.drawFrame(graphics, hint, (GameScreen.screenWidth - stickImage.getWidth(hint)) / 2, barTop + (menuBarImage.getHeight(0) - stickImage.getHeight(hint)) / 2);
		}
	}

	/**
	 * Record layout: three unlock levels, hintsEnabled, the volume and musicOn. load reads the
	 * same fields in the same order.
	 */
	public void save(DataOutputStream stream)
	{
		// Write errors are printed and swallowed, so the caller sees no failure.
		try
		{
			for (int index = 0; index < unlockLevels.length; index++)
			{
				stream.writeInt(unlockLevels[index]);
			}
			stream.writeBoolean(hintsEnabled);
			stream.writeInt(SoundManager.volume);
			stream.writeBoolean(musicOn);
		}
		catch (Exception ex)
		{
			ex.printStackTrace();
		}
	}

	/**
	 * Reads the fields in the order save writes them, and applies the volume only after the whole
	 * record has been read. If a read throws, the fields read so far keep their new values and the
	 * volume is not applied. soundOn is not stored, so the icon frame comes from its current
	 * value.
	 */
	public void load(DataInputStream stream) throws IOException
	{
		try
		{
			for (int index = 0; index < unlockLevels.length; index++)
			{
				unlockLevels[index] = stream.readInt();
			}
			hintsEnabled = stream.readBoolean();
			int volume = stream.readInt();
			musicOn = stream.readBoolean();
			if (soundIcon != null)
			{
				soundIcon.frame = soundOn ? 0 : 1;
			}
			SoundManager.setVolume(0, volume);
		}
		catch (Exception ex)
		{
			ex.printStackTrace();
		}
	}

}
