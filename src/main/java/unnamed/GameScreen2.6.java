package unnamed;

import javax.microedition.lcdui.Graphics;

/**
 * Game screen state is kept in statics shared by all instances.
 */
public class GameScreen2 extends GameScreen implements FocusListener
{
	public static GameBoard gameState;
	public static boolean aiming=false;
	public static int offsetX,offsetY;

	public static int maxDelta=32768;

	private static SpriteSheet pocketCard;
	private static SpriteSheet ballSelector;
	private static SpriteSheet altImage;
	private static SpriteSheet[] badgeSprites=new SpriteSheet[2];
	public static TextFont menuHeaderStyle;

	public static int[][] matrix = new int[2][3];
	public static boolean isFirstTurn = true;
	public static boolean paused = false;
	public static Container courtPhysics = new Container(true);
	private static boolean blinkOn = false;
	public static int foulCount=0;
	public static int aiTarget=0;

	public static String[] cushionPaths;
	public static int lastShotType=-1;
	public static int autoPlay=1;
	public static int powerLevel=0;
	public static int aimOffset=0;
	public static int centerXOffset=0;
	/**
	 * Index 2 of each ball is used as a direction and index 3 as a position.
	 */
	public static int [][][] ballPositions= new int[16][4][3];
	private static int []  targetPoint=new int[2];
	private static int []  tempPoint=new int[3];
	private static int [] aimDirection=new int[2];
	private static int [] scratchVec=new int[3];
	private static int [] scratchVector=new int[3];

	/**
	 * Scaled once at construction, so these sizes follow the scale in effect at that time.
	 */
	private final int rowHeight = mulScaleY(4);
	private final Rect powerRect=new Rect(mulScaleX(6),mulScaleY(90),mulScaleX(12),(rowHeight*28)+1);
	private final int spinRowHeight = mulScaleY(6);
	private final Rect spinRect=new Rect(mulScaleX(4),mulScaleY(138),mulScaleX(12),(spinRowHeight*4)+1);

	private static String actionLabel = "VIEW";
	private static int actionTextX = 0;
	private static String lastLabel = "";
	private  static String scoreInfo = "";
	public static String[]  playerLabels = new String[2];
	public static int[] anchor = new int[2];
	public static int[] dragOrigin = new int[2];
	public static int[] dragCurrent = new int[2];
	private static int aimedBall = -1;
	public static int[] aimVector = new int[3];
	private static int unitScale = 65536;


	public static void computeAimVector(int[] outPoint, int[] out) {
		// Normalized drag direction
		out[0] = dragCurrent[0] - dragOrigin[0];
		out[1] = dragCurrent[1] - dragOrigin[1];

		Rotator.normalize(out, out);

		// Fixed-point dot product of the drag direction with the aim vector
		int dot = ((out[0] ^ aimVector[0]) & 0x08000000) != 0 ? -(int)((-out[0]*(long)aimVector[0]) >> 16) : (int)((out[0]*(long)aimVector[0]) >> 16);
		dot=dot+(((out[1] ^ aimVector[1]) & 0x08000000) != 0 ? -(int)((-out[1]*(long)aimVector[1]) >> 16) : (int)((out[1]*(long)aimVector[1]) >> 16));

		if (aimedBall != -1 && dot > 16384)
		{
			TableGeometry.findNearestCushionHit(outPoint, dragOrigin, out);
		} else {
			// Direction from ball 0 to the anchor; the anchor is the point
			out[0] = anchor[0]-gameState.positions[0][0];
			out[1] = anchor[1]-gameState.positions[0][1];
			Rotator.normalize(out,out);
			outPoint[0]=anchor[0];
			outPoint[1]=anchor[1];
		}
	}


	public static int findBestBall(int startIndex, int endIndex)
	{
		int oBest = 0;
		// Starts at 1.0, so a ball wins only when its dot is strictly below 1.0. When no ball
		// qualifies, 0 is returned.
		int best = 65536;
		int deltaK;
		int k = 16777216;

		// Must run before the loop because it fills targetPoint. tempPoint is overwritten below
		// and only serves as scratch.
		computeAimVector(targetPoint, tempPoint);

		for (int i = startIndex; i < endIndex; i++) {
			Rotator.normalize(aimDirection, ballPositions[i][2]);

			if (i != 1 && i != 8)
			{
				// The candidate point lies half of halfOuterWidth along the ball's normalized
				// direction.
				scratchVector[0] = ballPositions[i][3][0] + (((aimDirection[0] ^ (TableGeometry.halfOuterWidth / 2)) & 0x08000000) != 0 
					? -(int)((-aimDirection[0] * (long)(TableGeometry.halfOuterWidth / 2)) >> 16)
					: (int)((aimDirection[0] * (long)(TableGeometry.halfOuterWidth / 2)) >> 16));
				scratchVector[1] = ballPositions[i][3][1] + (((aimDirection[1] ^ (TableGeometry.halfOuterWidth / 2)) & 0x08000000) != 0 
					? -(int)((-aimDirection[1] * (long)(TableGeometry.halfOuterWidth / 2)) >> 16)
					: (int)((aimDirection[1] * (long)(TableGeometry.halfOuterWidth / 2)) >> 16));
			
			} else { // balls 1 and 8 are skipped when too far across from the target point
				scratchVector[0] = ballPositions[i][3][0] + (((aimDirection[0] ^ (TableGeometry.halfOuterWidth / 2)) & 0x08000000) != 0 
					? -(int)((-aimDirection[0] * (long)(TableGeometry.halfOuterWidth / 2)) >> 16)
					: (int)((aimDirection[0] * (long)(TableGeometry.halfOuterWidth / 2)) >> 16));
				scratchVector[1] = ballPositions[i][3][1] + (((aimDirection[1] ^ (TableGeometry.halfOuterWidth / 2)) & 0x08000000) != 0 
					? -(int)((-aimDirection[1] * (long)(TableGeometry.halfOuterWidth / 2)) >> 16)
					: (int)((aimDirection[1] * (long)(TableGeometry.halfOuterWidth / 2)) >> 16));
				// 786432 is 12.0 in 16.16.
				if ((targetPoint[0] - scratchVector[0] < 0 ? -(targetPoint[0] - scratchVector[0]) : targetPoint[0] - scratchVector[0]) > 786432)
					continue;
			}
			tempPoint[0] = scratchVector[0] - dragOrigin[0];
			tempPoint[1] = scratchVector[1] - dragOrigin[1];
			Rotator.normalize(tempPoint, tempPoint);
			deltaK = ((tempPoint[0] ^ aimDirection[0]) & 0x08000000) != 0 
				? -(int)((-tempPoint[0] * (long)aimDirection[0]) >> 16)
				: (int)((tempPoint[0] * (long)aimDirection[0]) >> 16);
			deltaK += ((tempPoint[1] ^ aimDirection[1]) & 0x08000000) != 0 
				? -(int)((-tempPoint[1] * (long)aimDirection[1]) >> 16)
				: (int)((tempPoint[1] * (long)aimDirection[1]) >> 16);
			// Only balls near the target point count
			int dx = targetPoint[0] - scratchVector[0];
			dx = dx < 0 ? -dx : dx;
			int dy = targetPoint[1] - scratchVector[1];
			dy = dy < 0 ? -dy : dy;
			// The strict < keeps the lowest index on ties, and the smallest dot wins.
			if (dx < TableGeometry.halfOuterWidth / 2 && dy < TableGeometry.halfOuterLength / 2 && deltaK < best) 
			{
				best = deltaK;
				oBest = i;
			}
		}
		return oBest;
	}

	public static int findClosestBall(int[] targetPoint, int i0, int iLim) {
		int best = 0;

		// Starts at the largest int so the first ball always replaces it. An empty range returns
		// 0, and ties keep the lower index.
		int dist=Integer.MAX_VALUE;

		// Shares the static scratch arrays with findBestBall, so calls must not overlap.
		for (int i = i0; i < iLim; i++) {
			Rotator.normalize(scratchVector, ballPositions[i][2]);
			if(i==1||i==8)
			{
				// Balls 1 and 8 are offset by three quarters of outerWidth, the others by
				// halfOuterWidth.
				scratchVec[0] = ballPositions[i][3][0] + (((scratchVector[0] ^ (TableGeometry.outerWidth*3/4)) & 0x08000000) != 0
				? -(int)((-scratchVector[0] * (long)(TableGeometry.outerWidth * 3/4)) >> 16)
				: (int)((scratchVector[0] * (long)(TableGeometry.outerWidth * 3/4)) >> 16));
				scratchVec[1] = ballPositions[i][3][1] + (((scratchVector[1] ^ (TableGeometry.outerWidth * 3/4)) & 0x08000000) != 0
				? -(int)((-scratchVector[1] * (long)(TableGeometry.outerWidth * 3/4)) >> 16)
				: (int)((scratchVector[1] * (long)(TableGeometry.outerWidth * 3/4)) >> 16));
			} else{
				scratchVec[0] = ballPositions[i][3][0] + (((scratchVector[0] ^ TableGeometry.halfOuterWidth) & 0x08000000) != 0 ? -(int)((-scratchVector[0] * (long)TableGeometry.halfOuterWidth) >> 16) : (int)((scratchVector[0] * (long)TableGeometry.halfOuterWidth) >> 16));
				scratchVec[1] = ballPositions[i][3][1] + (((scratchVector[1] ^ TableGeometry.halfOuterWidth) & 0x08000000) != 0 ? -(int)((-scratchVector[1] * (long)TableGeometry.halfOuterWidth) >> 16) : (int)((scratchVector[1] * (long)TableGeometry.halfOuterWidth) >> 16));
			}

			// Keep the closest
			scratchVec[0] = targetPoint[0] - scratchVec[0];
			scratchVec[1] = targetPoint[1] - scratchVec[1];
			int distSq = Rotator.dot(scratchVec, scratchVec);
			if (distSq < dist) {
				dist = distSq;
				best = i;
			}
		}
		return best;
	}

	private void drawSliderFrame(Graphics g,Rect r)
	{		
		// A sprite draw leaves a clip set, so the clip is widened before any plain fills.
		if (SpriteSheet.clipDirty) { g.setClip(0, 0, 2 * screenWidth, 2 * screenHeight); SpriteSheet.clipDirty = false; }

		//draw backwall
		DrawUtil.setFillColor(g, 0);

		g.fillRect(r.x-3,r.y, 3, r.height);        //left
		g.fillRect(r.x+r.width, r.y, 3, r.height); //right

		//draw sideframes
		DrawUtil.setFillColor(g,0x838383);

		g.drawLine(r.x-2,r.y,r.x-2,(r.y+r.height));
		g.drawLine((r.x+r.width)+1,r.y,(r.x+r.width)+1,(r.y+r.height));

		
		//draw the up and down keys, pressed frame while the key is held
		badgeSprites[0].drawFrame(g,((keyState&1)!=0)?1:0,r.x-3,r.y-badgeSprites[0].getHeight2(0));
		badgeSprites[1].drawFrame(g,((keyState&8)!=0)?1:0,r.x-3,r.y+r.height);
	}

	private void drawPowerSlider(Graphics g)
	{
		// x is computed from the width left by the previous call, before the width is reset below.
		powerRect.x = (short)interpolate(powerLevel,-powerRect.width,mulScaleX(4));
		powerRect.width = (short)(badgeSprites[0].getWidth2(0)-6);
		drawSliderFrame(g,powerRect);

		if (SpriteSheet.clipDirty) { g.setClip(0, 0, 2 * screenWidth, 2 * screenHeight); SpriteSheet.clipDirty = false; }

		// Turns a 16.16 fraction into a row count of 0..28, and the +64 nudges values that sit
		// just under a whole row. For example, a fraction of 32768 gives (917504 + 64) >> 16 = 14
		// rows.
		int fillRows = (scaleToSteps(maxDelta,28)*28)+64;
		// Negative values are shifted by magnitude so they round toward zero, then the clamp below
		// keeps them at 0.
		fillRows = fillRows < 0 ? -(-fillRows >> 16) : fillRows >> 16;
		if (fillRows < 0)
		{
			fillRows = 0;
		}else if(fillRows > 28){
			fillRows = 28;
		}



		for (int i = 0; i < 28; i++) 
		{
				// i / 27 in 16.16 fixed point
				int f = (int) (((long) (i << 16) << 16) / 1769472L);

				int outline, fill;
				if (i < fillRows) 
				{
					outline = DrawUtil.blendColor(f, 0x0002C3, 0x00C33C);

					if (f < 32768)
					{
						fill = DrawUtil.blendColor(2 * f, 0x422DFF, 0x2DFFFD);
					}else{
						fill = DrawUtil.blendColor(2 * f, 0x2DFF68, 0x2DFFFD);
					}
				} else {
					outline = 0x1F1F1F;
					fill = 0x3F3F3F;
				}

				DrawUtil.setFillColor(g,outline);
				// Row i is drawn at (28 - i - 1) rows down, so row 0 sits at the bottom. The +1 on
				// powerRect's height leaves room for the last outline line.
				g.drawRect(powerRect.x,powerRect.y+((28-i-1)*rowHeight),powerRect.width-1,rowHeight); //outline
				DrawUtil.setFillColor(g,fill);
				g.fillRect(powerRect.x+1,powerRect.y+((28 - i - 1) * rowHeight) + 1,powerRect.width-2, rowHeight - 1);

		}
	}
	private void drawSpinSelector(Graphics g)
	{
		// A seventh of the sprite width, so the 7-cell middle row spans the whole selector.
		int spriteSize = (ballSelector.getWidth2(0) / 7);
		int spriteOffsetX = (ballSelector.getWidth2(0) - spriteSize) >> 1;
		int spriteOffsetY = (ballSelector.getHeight2(0) - spriteSize) >> 1;
		// Slide the selector in from the left in these states
		int xOffset = 0;
		if ((gameState.lastPhase == 8 && autoPlay == 1) || 
		(lastShotType != 3 && lastShotType != 4 && autoPlay == 2) ||
		(gameState.lastPhase == 2 && gameState.phase == 3 && autoPlay == 1) || 
		(gameState.phase == 4 && lastShotType != 3 && autoPlay == 2) ) {
		xOffset = interpolate(powerLevel,-ballSelector.getWidth2(0),0);
		}
		ballSelector.drawFrame(g, 0, xOffset,0);
		if (SpriteSheet.clipDirty) { g.setClip(0, 0, 2 * screenWidth, 2 * screenHeight); SpriteSheet.clipDirty = false; }

		int userActive = 0;
	
		int x = scaleToSteps(GameScreen2.offsetX, 3) * 4 < 0 ? -(-(scaleToSteps(GameScreen2.offsetX, 3) * 4) >> 16) : (scaleToSteps(GameScreen2.offsetX, 3) * 4) >> 16;
		// Negated so that a positive offsetY selects an upper row.
		int y = -scaleToSteps(GameScreen2.offsetY, 3) * 4 < 0 ? -(-(-scaleToSteps(GameScreen2.offsetY, 3) * 4) >> 16) : (-scaleToSteps(GameScreen2.offsetY, 3) * 4) >> 16;
		// Clamped so the selection always lands on a cell of the diamond.
		x = x < -3 ? -3 : x > 3 ? 3 : x;
		y = y < -3 ? -3 : y > 3 ? 3 : y;
	
		for (int i = -3; i < 4; i++) 
		{
			// Row i has 7 - 2|i| cells, centred, forming a diamond: 1 cell at i = +/-3 and 7 at i
			// = 0.
			for (int j = 0; j < 7 - ((i < 0 ? -i : i) * 2); j++) 
			{
				int drawX = (spriteOffsetX + j * spriteSize) - spriteSize * (3 - (i < 0 ? -i : i));
				drawX+=xOffset;
				int drawY = spriteOffsetY + i * spriteSize;
				userActive = (x == j - (3 - (i < 0 ? -i : i)) && y == i) ? 0xFF00 : 0x5F5F5F;
				//draw the dot
				DrawUtil.setFillColor(g,userActive);
				g.fillRect(drawX, drawY, spriteSize, spriteSize);
				//draw outline
				DrawUtil.setFillColor(g,0x000000);
				g.drawRect(drawX, drawY, spriteSize, spriteSize);
			}
		}
	}

	private static int interpolate(int a, int b, int c) 
	{
		a=(a < 0 ? 0 : a > 65536 ? 65536 : a);
		int n=(c - b);
		// Returns b + (c - b) * a with a clamped to 0..65536. For example, a = 32768, b = -20 and
		// c = 8 give n = 28 * 0.5 = 14, so the result is -6.
		n=((n ^ a) & 0x08000000) != 0? -(int)((-n * (long)a) >> 16) : (int)((n * (long)a) >> 16);
		return n + b;
	}

	private void drawSpinMeter(Graphics g) 
	{
		//compute the value
		int power = powerLevel;
		if (aiTarget == 0) 
		{
			power = (aimOffset + centerXOffset < 0 ? -(aimOffset + centerXOffset) : aimOffset + centerXOffset);
			// The magnitude becomes a 16.16 fraction of the meter height and is then capped by
			// powerLevel.
			power = (power < 0 ? -(-power << 16) : power << 16) / spinRect.height;
			power = power < powerLevel ? power : powerLevel;
		}

		//update x for the bounce in
		spinRect.x =(short)interpolate(power,-spinRect.width,mulScaleX(4));
		spinRect.width = (short)(badgeSprites[0].getWidth2(0)-6);
		drawSliderFrame(g,spinRect);


		// 327680 is 5.0 in 16.16, so the frame shows only during the first five units of the
		// phase.
		if(blinkOn&&MainMenu.recordsEnabled&&autoPlay==0&&gameState.phaseTimer<327680)
		{
			DrawUtil.setFillColor(g,0x00FFFF00);
			g.drawRect(spinRect.x-mulScaleX(3), spinRect.y-mulScaleY(8),spinRect.width+mulScaleX(6), spinRect.height + mulScaleY(16));
		}

		// One segment more than the foul count is lit, and a foulCount of 3 or more lights all
		// four.
		int limit = foulCount + 1;
		if (SpriteSheet.clipDirty) { g.setClip(0, 0, 2 * screenWidth, 2 * screenHeight); SpriteSheet.clipDirty = false; }

		for (int i = 0; i < 4; i++) 
		{
			int y = (int) (((long) (i << 16) << 16) / 1769472L);

			int outline=0, fill=0;
			if (i < limit) {
				switch (i) 
				{
					//the filled segments
					case 0:
						fill = 0x000DC2;
						break;
					case 1:
						fill = 0x246DFF;
						break;
					case 2:
						fill = 0x24B8FF;
						break;
					case 3:
						fill = 0x24ECFF;
						break;
				}
			} else{
				fill = 0x3F3F3F;
			}

			DrawUtil.setFillColor(g,outline);
			g.drawRect(spinRect.x,spinRect.y+((4-i-1)*spinRowHeight),spinRect.width-1,spinRowHeight); //outline
			DrawUtil.setFillColor(g,fill);
			g.fillRect(spinRect.x+1,spinRect.y+((4 - i - 1) * spinRowHeight) + 1,spinRect.width-2, spinRowHeight - 1);
		}

		return;
	}

	private static void drawTimer(Graphics g,int time)
	{
		if(!GameBoard.autoPlay)
		{
			// time is in milliseconds. For example, 125000 shows as "2:05".
			int seconds = (time / 1000) % 60;
			int mins = (time / 60000);

			String content = "" + mins + ":" + GameMidlet.padNumber(seconds, 2, '0');
			menuHeaderStyle.drawText(g, content, ballSelector.getWidth2(0), 0, GameScreen.viewport);
		}

		
	}

	public static void drawTriangle(Graphics g,int x0,int y0,int x1,int y1,int x2,int y2,int color)
	{

		 if (SpriteSheet.clipDirty) { g.setClip(0, 0, 2 * screenWidth, 2 * screenHeight); SpriteSheet.clipDirty = false; }

         DrawUtil.setFillColor(g,color);
         DrawUtil.fillTriangle2(g,x0,y0,x1,y1,x2,y2);
         DrawUtil.setFillColor(g,0x000000);
         // The outline is drawn after the fill so the edges stay on top.
         g.drawLine(x0,y0,x1,y1);
         g.drawLine(x1,y1,x2,y2);
         g.drawLine(x2,y2,x0,y0);      
         

	}
	private static void updateActionLabel()
	{
		switch(gameState.phase)
		{
			case 2:
				actionLabel="\u7784\u51C6";
				break;
			case 3:
				actionLabel="\u51FB\u7403\u70B9";
				break;
			case 4:
				actionLabel="\u529B\u91CF";
				break;
			case 8:
				actionLabel="\u67E5\u770B";
				break;
			case 9:
				actionLabel="\u9009\u62E9\u7403";
				break;
			case 10:
				actionLabel="\u79FB\u52A8\u7403";
				break;
			case 13:
				actionLabel="$game.nominateball$";
				break;
			case 14:
				actionLabel="$game.nominatepocket$";
				break;
			default:
				// A null label hides the header, because drawActionLabel checks for it.
				actionLabel = null;
				break;
		}
	}
	private void drawActionLabel(Graphics g)
	{
		if(actionLabel!=null)
		{
			// This is the font line height, not the rowHeight field.
			short rowHeight=menuHeaderStyle.lineHeight();
			int anim=powerLevel;
			// in phases 2 to 4 the label slides out once the phase timer passes 3.0
			if(gameState.phase>=2&&gameState.phase<=4)
			{
				// Past 3.0 the label slides out over one unit of the timer. For example, a
				// phaseTimer of 3.5 (229376) gives 32768, which is half way.
				int timer=(gameState.phaseTimer>0x00030000?0x00010000-(gameState.phaseTimer-0x00030000): 0x00010000);
				timer=timer<0?0: timer>0x00010000? 0x00010000: timer;
				if(timer<powerLevel) anim=timer;
			}
			actionTextX = interpolate(anim,-rowHeight,rowHeight);
			drawHeaderLabel(g,menuHeaderStyle,actionLabel,actionTextX);
		}
	}

	private static String buildPointLabel()
	{
		
		lastLabel="\u72AF\u89C4!|";
		//compose the label with the foul reason
		switch(GameBoard.foulReason)
		{
			case 1:
				// Reasons 1 and 9 replace the prefix instead of appending to it. Unlisted reasons
				// keep the prefix alone.
				lastLabel = "空杆犯规";
				break;
			case 2:
				lastLabel += "母球落袋";
				break;
			case 3:
				lastLabel += "击错球并落袋";
				break;
			case 4:
				lastLabel += "击错球";
				break;
			case 8:
				lastLabel+="未命名";
				break;
			case 9:
				lastLabel = "超时犯规";
				break;
		}
		

		//action line
		lastLabel+="|";
		if(GameBoard.gameMode==2) //time penalty
		{
			lastLabel += "超时减５秒";
		}
		else
		{
			//the opponent gets the foul points
			lastLabel += playerLabels[1-GameBoard.turn] + " +" + GameBoard.foulScore;
		}
		
		return lastLabel;
	}

	private static String buildScoreInfo()
	{
		// Rebuilt on every call, so results not listed below return an empty string.
		scoreInfo="";
		
		
		switch (GameBoard.shotResult)
		{
			case -8:
				scoreInfo +="分数平，投掷硬币决定谁先打重置的黑球。";
				break;
			case -5:
				scoreInfo += "游戏结束";
				break;
			case -3:
			case -2:
			case -1:
			case 0:
					if(GameBoard.turnScore>0)
					{
						scoreInfo +=playerLabels[GameBoard.turn]+"： ";
						scoreInfo +=GameBoard.turnScore;
					}
					else
					{
						scoreInfo+=playerLabels[GameBoard.turn] + "： " +"不得分";
					}
				break;
		}
		
		return scoreInfo;
	}

}
