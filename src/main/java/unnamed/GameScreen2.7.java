package unnamed;

import javax.microedition.lcdui.Graphics;

public class GameScreen2 extends GameScreen implements FocusListener {
	public static GameBoard gameState;
	public static boolean aiming = false;
	public static boolean isInfoHidden = false;
	public static int[] breakCounts = new int[2];
	public static int roundCount = 1;
	public static int barHeight = 64;
	public static int offsetY = 0;
	public static int maxDelta = 32768;
	private static SpriteSheet[] ballSprites = new SpriteSheet[8];
	private static SpriteSheet[] pocketSprites = new SpriteSheet[8];
	private static SpriteSheet mainImage;
	private static SpriteSheet altImage;
	private static SpriteSheet[] badgeSprites = new SpriteSheet[2];
	public static TextFont menuHeaderStyle;
	public static final String[][] labelTable = {{"6red", "10red", "15red"}};
	public static int[][] matrix = new int[2][3];
	public static boolean isFirstTurn = true;
	public static Container fixedVectorA = new Container(true);
	public static boolean paused = false;
	public static ScrollPanel helpPanel;
	public static ScrollPanel messagePanel = new ScrollPanel();
	public static Container courtPhysics = new Container(true);
	private static boolean blinkOn = false;
	public static boolean enabled = true;
	public static int aiMode = 0;
	public static int playerIndex = 0;
	public static int lastCueIndex = -1;
	public static int pendingBall = -1;
	public static int lastShotType = -1;
	public static int autoPlay = 1;
	public static int angleCounter = 0;
	public static int aimAngle = 0;
	public static boolean fireHeld = false;
	public static byte[] dataBytes;
	private int ballSize = GameScreen.mulScaleX(10);
	private static int rotationAngle = 0;
	private static int resetCounter = 0;
	private static int halfScreenWidth = 2 * GameScreen.screenWidth / 5;
	private static int spinTimer = 0;
	// 16.16 fixed-point slide offset of the next-ball indicator
	private static int spinOffset = halfScreenWidth < 0 ? -(-halfScreenWidth << 16) : halfScreenWidth << 16;
	private static int lastBallIndex = -1;
	public static String[] playerLabels = new String[2];
	public static String scoreText = "";
	public static int[] labelWidths = new int[2];
	private static String[] scoreLabels = new String[2];
	private static Rect labelRect = new Rect(0, 0, 0, 0);
	private static int aimedBall = -1;
	private static int[] ballIndices = new int[3];
	private static int unitScale = 65536;
	public static ScrollPanel cueBall;

	private void paintGameState(Graphics graphics) {
	      int infoY = Screen.titleFont.lineHeight() * 5;
	      short lineHeight = menuHeaderStyle.lineHeight();
	      // Phases 2 to 4 can draw two timers in one frame, timeoutTicks here and timeoutTimer
	      // below. Both are drawn before the phase overlay, so the overlay sits on top.
	      if(gameState.isWaitingForCue()) {
	         switch(gameState.phase) {
	         case 2:
	         case 3:
	         case 4:
	            drawTimer(graphics, gameState.timeoutTicks);
	            break;
	         default:
	            break;
	         }
	      }

	      if(gameState.timeoutTimer >= 0) {
	         switch(gameState.phase) {
	         case 1:
	         case 2:
	         case 3:
	         case 4:
	         case 5:
	         case 6:
	            drawTimer(graphics, gameState.timeoutTimer);
	            break;
	         default:
	            break;
	         }
	      }

	      switch(gameState.phase) {
	      case 0:
	         if(MainMenu.menuMode == 1) {
	            paintHud(graphics);
	         }

	         // The message panel fills the space from the bottom of cueBall down to resetCounter.
	         // Both values are narrowed to short.
	         messagePanel.bounds.y = (short)(cueBall.bounds.y + cueBall.bounds.height);
	         messagePanel.bounds.height = (short)(resetCounter - messagePanel.bounds.y);
	         messagePanel.paint(graphics);
	         if(blinkOn) {
	            short promptWidth = Screen.titleFont.stringWidth("按数字键５或中间键");
	            Screen.titleFont.drawText(graphics, "按数字键５或中间键", (GameScreen.screenWidth - promptWidth) / 2, resetCounter + lineHeight - 5, GameScreen.viewport);
	         }
	         break;
	      case 1: {
	         if(!gameState.autoPlay) {
	            if(gameState.gameMode == 2 && gameState.replaying != 0) {
	               this.drawLabelLine(graphics, menuHeaderStyle, "犯规减５秒", GameScreen.screenHeight - lineHeight * 5);
	            }
	         } else {
	            this.drawLabelLine(graphics, menuHeaderStyle, "轮到", infoY + lineHeight);
	            this.drawLabelLine(graphics, menuHeaderStyle, "对手", infoY + lineHeight * 2);
	         }

	         // The portrait and name show on the first player's turn, or on every turn when
	         // playerMode is 0.
	         if(gameState.turn == 0 || gameState.playerMode == 0) {
	            int portraitFrame = 0;
	            int portraitX = GameScreen.screenWidth - CharacterSelectScreen.portraitAnim.getWidth2(0) >> 1;
	            int portraitY = (GameScreen.screenHeight - CharacterSelectScreen.portraitAnim.getHeight2(0) >> 1) - lineHeight;
	            BorderedLabel.paintBordered(graphics, CharacterSelectScreen.portraitAnim, portraitFrame, portraitX, portraitY, null);
	            this.drawLabelLine(graphics, Screen.titleFont, playerLabels[gameState.turn], portraitY + CharacterSelectScreen.portraitAnim.getHeight2(0) + 4);
	         }

	         int stateY = resetCounter - lineHeight * 2;
	         // Only the first true flag gets a line, with needsPlacement taking priority over
	         // scratched and ballInHand.
	         if(gameState.needsPlacement) {
	            this.drawLabelLine(graphics, Screen.titleFont, "放母球", stateY);
	         } else if(gameState.scratched) {
	            this.drawLabelLine(graphics, Screen.titleFont, "自由球", stateY);
	         } else if(gameState.ballInHand) {
	            this.drawLabelLine(graphics, Screen.titleFont, "斯诺克", stateY);
	         }

	         // With autoPlay 1, or any value other than 0 and 2, nothing more is drawn until
	         // angleCounter passes 8192.
	         if(angleCounter <= 8192 && autoPlay != 0 && autoPlay != 2) {
	            break;
	         }

	         if(gameState.autoPlay) {
	            this.drawLabelLine(graphics, Screen.titleFont, "考虑中...", resetCounter);
	            break;
	         }

	         if(autoPlay == 0) {
	            this.drawLabelLine(graphics, Screen.titleFont, "按数字键５或中间键", resetCounter - 5);
	         }
	         break;
	      }
	      case 2:
	         drawSpinMeter(graphics);
	         break;
	      case 3:
	         drawSpinSelector(graphics);
	         break;
	      case 4:
	         drawSpinSelector(graphics);
	         drawPowerSlider(graphics);
	         break;
	      case 6:
	         if(MainMenu.menuMode == 3) {
	            if(autoPlay == 0) {
	               this.drawLabelLine(graphics, Screen.titleFont, "按数字键５或中间键", resetCounter - 5);
	            }
	            break;
	         }

	         paintHud(graphics);
	         // The prompt waits until phaseTimer passes 81920 (1.25 in 16.16).
	         if(gameState.gameMode == 0 && autoPlay == 0 && gameState.phaseTimer > 81920) {
	            if(gameState.gameMode == 0 && gameState.autoPlay && !gameState.waiting && !gameState.settled && MainMenu.menuMode != 3) {
	               this.drawLabelLine(graphics, Screen.titleFont, "考虑中...", resetCounter);
	               break;
	            }

	            this.drawLabelLine(graphics, Screen.titleFont, "按数字键５或中间键", resetCounter - 5);
	         }
	         break;
	      case 8: {
	         // The colour alternates with blinkOn, so the arrows flash.
	         int color = blinkOn?16776960:12566272;
	         // aiMode 0 or 1 draws the bottom arrow. aiMode 1 or 2 adds the top arrow and the side
	         // arrows. All of them slide in as aimAngle advances.
	         if(aiMode == 0 || aiMode == 1) {
	            int arrowY = interpolate(aimAngle, GameScreen.screenHeight, MainMenu.titleY - ballSize);
	            drawTriangle(graphics, GameScreen.screenWidth / 2 - ballSize / 2, arrowY, GameScreen.screenWidth / 2 + ballSize / 2, arrowY, GameScreen.screenWidth / 2, arrowY + ballSize, color);
	         }

	         if(aiMode == 1 || aiMode == 2) {
	            int arrowY = interpolate(aimAngle, -ballSize, 0);
	            drawTriangle(graphics, GameScreen.screenWidth / 2 - ballSize / 2, arrowY + ballSize, GameScreen.screenWidth / 2 + ballSize / 2, arrowY + ballSize, GameScreen.screenWidth / 2, arrowY, color);
	         }

	         if(aiMode != 1 && aiMode != 2) {
	            break;
	         }

	         int leftX = interpolate(aimAngle, -ballSize, 0);
	         int rightX = interpolate(aimAngle, GameScreen.screenWidth + ballSize, GameScreen.screenWidth);
	         drawTriangle(graphics, leftX + ballSize, GameScreen.screenHeight / 2 - ballSize / 2, leftX + ballSize, GameScreen.screenHeight / 2 + ballSize / 2, leftX, GameScreen.screenHeight / 2, color);
	         drawTriangle(graphics, rightX - ballSize, GameScreen.screenHeight / 2 - ballSize / 2, rightX - ballSize, GameScreen.screenHeight / 2 + ballSize / 2, rightX, GameScreen.screenHeight / 2, color);
	         break;
	      }
	      case 9:
	         drawCircle(graphics, gameState.positions[playerIndex][0], gameState.positions[playerIndex][1], TableGeometry.halfLineWidth, TableGeometry.halfLineWidth * 2, 0);
	         break;
	      case 10:
	         drawCircle(graphics, gameState.positions[playerIndex][0], gameState.positions[playerIndex][1], TableGeometry.halfLineWidth, TableGeometry.halfLineWidth * 3 / 2, 0);
	         break;
	      case 12:
	         if(gameState.phaseTimer > 32768) {
	            helpPanel.paint(graphics);
	            if(gameState.phaseTimer > 65536) {
	               this.drawLabelLine(graphics, Screen.titleFont, "按数字键５或中间键", resetCounter - 5);
	            }
	         }
	         break;
	      case 13: {
	         // rotationAngle is shared by phases 13 and 14 and wraps to 0 past 65536, which keeps
	         // progress within one pulse cycle.
	         rotationAngle += GameMidlet.scaledDelta;
	         if(rotationAngle > 65536) {
	            rotationAngle = 0;
	         }

	         // pulse progress and radius in 16.16 fixed point
	         int progress = (int)(((long)rotationAngle << 16) / 65536L);
	         // Progress equals rotationAngle, running 0 to 65536 (0.0 to 1.0 in 16.16), so the
	         // radius grows from halfLineWidth to about twice that. For example, halfLineWidth 4
	         // at progress 32768 gives 4 + 2 = 6.
	         int radius = TableGeometry.halfLineWidth + (((TableGeometry.halfLineWidth ^ progress) & 0x8000000) != 0?-(int)((long)-TableGeometry.halfLineWidth * progress >> 16):(int)((long)TableGeometry.halfLineWidth * progress >> 16));
	         if(gameState.targetBall != -1) {
	            drawCircle(graphics, gameState.positions[gameState.targetBall][0], gameState.positions[gameState.targetBall][1], TableGeometry.halfLineWidth, radius, 0);
	         }
	         break;
	      }
	      case 14: {
	         rotationAngle += GameMidlet.scaledDelta;
	         if(rotationAngle > 65536) {
	            rotationAngle = 0;
	         }

	         int progress = (int)(((long)rotationAngle << 16) / 65536L);
	         // Both rings grow at the same rate. The outer ring stays halfLineWidth ahead of the
	         // inner one, which starts from zero.
	         int outerRadius = TableGeometry.halfLineWidth + (((TableGeometry.halfLineWidth ^ progress) & 0x8000000) != 0?-(int)((long)-TableGeometry.halfLineWidth * progress >> 16):(int)((long)TableGeometry.halfLineWidth * progress >> 16));
	         int innerRadius = ((TableGeometry.halfLineWidth ^ progress) & 0x8000000) != 0?-(int)((long)-TableGeometry.halfLineWidth * progress >> 16):(int)((long)TableGeometry.halfLineWidth * progress >> 16);
	         if(gameState.targetPocket != -1) {
	            drawCircle(graphics, TableGeometry.cushionMidpoints[gameState.targetPocket][0], TableGeometry.cushionMidpoints[gameState.targetPocket][1], TableGeometry.halfLineWidth, outerRadius, 0);
	            drawCircle(graphics, TableGeometry.cushionMidpoints[gameState.targetPocket][0], TableGeometry.cushionMidpoints[gameState.targetPocket][1], TableGeometry.halfLineWidth, innerRadius, 0);
	         }
	         break;
	      }
	      case 15:
	         paintHud(graphics);
	         // Past 5.0 the message is cleared and pendingBall queued. This runs on every paint
	         // while the phase stays 15.
	         if(gameState.phaseTimer > 327680) {
	            clearMessage();
	            queueTarget(pendingBall);
	         }
	         break;
	      case 16: {
	         int row = 1;
	         int revealStep = 10922;

	         for(int stat = 0; stat < 6; ++stat) {
	            if(stat != 3 && stat != 4) {
	               int value = getScore(1, stat);
	               boolean isPercent = false;
	               if(stat == 1) {
	                  // Stat 1 is shown as a percentage of stat 0. A value of 0 or less shows 0
	                  // without dividing.
	                  value = value > 0?value * 100 / getScore(1, 0):0;
	                  isPercent = true;
	               }

	               // revealStep is about 65536 / 6, so stat s appears once phaseTimer passes s *
	               // 10922. Stat 5, for example, shows after 54610. Stats 3 and 4 are never shown,
	               // and each shown stat takes two rows.
	               if(gameState.phaseTimer > stat * revealStep) {
	                  this.drawLabelLine(graphics, menuHeaderStyle, statKey(stat), infoY + lineHeight * row++);
	                  this.drawLabelLine(graphics, menuHeaderStyle, new StringBuffer().append("").append(value).append(isPercent?"%":"").toString(), infoY + lineHeight * row++);
	               }
	            }
	         }

	         if(gameState.phaseTimer > 65536) {
	            this.drawLabelLine(graphics, Screen.titleFont, "按数字键５或中间键", resetCounter - 5);
	         }
	         break;
	      }
	      case 17:
	         paintHud(graphics);
	         break;
	      case 18:
	         paintHud(graphics);
	         break;
	      default:
	         break;
	      }

	      // Drawn after the phase switch so it stays above every phase overlay.
	      drawActionLabel(graphics);
	      if(gameState.gameMode == 0 || gameState.gameMode == 2) {
	         this.paintNextBall(graphics);
	      }

	      // The help panel is hidden once phaseTimer reaches 5.0, during autoplay or while paused.
	      // It is also skipped when helpPanel is null.
	      if(MainMenu.recordsEnabled && hasHelpText() && autoPlay == 0 && gameState.phaseTimer < 327680 && helpPanel != null && !paused) {
	         helpPanel.paint(graphics);
	      }

	   }

	/**
	 * Puts the indicator fully off screen and forgets the last ball, so the next paint treats any
	 * ball as new and restarts the timer.
	 */
	public static void resetSpin() {
	      spinTimer = 0;
	      spinOffset = halfScreenWidth < 0?-(-halfScreenWidth << 16):halfScreenWidth << 16;
	      lastBallIndex = -1;
	   }

	public void paintNextBall(Graphics graphics) {
	      if(!fireHeld && gameState.phase != 0 && (gameState.phase < 6 || gameState.phase == 10) && lastShotType != 6) {
	         int shotMask = gameState.currentShotMask();
	         // A wrong ball is reported only in phases 2 to 4, and only when a ball is aimed at
	         // and its bit is missing from the shot mask.
	         boolean wrongBall = gameState.phase >= 2 && gameState.phase <= 4 && aimedBall != -1 && (shotMask & 1 << aimedBall) == 0;
	         int nextBall = MathUtil.applyMask(shotMask, -1);
	         // lastCueIndex follows the aimed ball only while that ball is legal, so an illegal
	         // aim keeps the previous value.
	         if(!wrongBall) {
	            lastCueIndex = aimedBall;
	         }

	         if(gameState.gameMode != 0 && gameState.gameMode != 2) {
	            return;
	         }

	         // Fixed frame at 4/7 of the sheet. For example, 7 frames gives frame 4.
	         int frame = ballSprites[0].frameCount * 4 / 7;
	         short titleWidth = Screen.font.stringWidth("下一球：");
	         // Slide distance is the title width plus the ball width, widened below to the ball
	         // name if that is longer. This overwrites the initial 2/5-of-screen value.
	         halfScreenWidth = titleWidth + ballSprites[0].getWidth2(frame);
	         String ballName = "";
	         if(gameState.scratched) {
	            ballName = "自由球";
	         } else if(gameState.shotLocked) {
	            ballName = "彩球";
	         } else if((gameState.pocketedMask & nextBall) != 0) {
	            ballName = "红球";
	         } else if(nextBall != -1) {
	            ballName = ballColorName(gameState.clampIndex(nextBall));
	         }

	         short nameWidth = Screen.font.stringWidth(ballName);
	         if(nameWidth > halfScreenWidth) {
	            halfScreenWidth = nameWidth;
	         }

	         if(autoPlay == 0) {
	            // A new next ball or an illegal aimed ball restarts the timer, pulling the
	            // indicator back into view. When autoPlay is non-zero the offset stays frozen.
	            if(nextBall != lastBallIndex || wrongBall) {
	               spinTimer = 0;
	               lastBallIndex = nextBall;
	            }

	            spinTimer += GameMidlet.scaledDelta;
	            // After 131072 (2.0) without a change, the indicator slides right, off screen. The
	            // step 2 * halfScreenWidth * scaledDelta covers the full halfScreenWidth << 16 in
	            // 0.5 of accumulated delta. With width 60 and delta 6553 that takes five frames.
	            if(spinTimer > 131072 && spinOffset < halfScreenWidth << 16) {
	               spinOffset += halfScreenWidth * GameMidlet.scaledDelta * 2;
	            }

	            // Before 131072 the indicator slides back to offset 0, which is fully on screen.
	            if(spinTimer < 131072 && spinOffset > 0) {
	               spinOffset -= halfScreenWidth * GameMidlet.scaledDelta * 2;
	            }

	            // Clamp to [0, halfScreenWidth << 16]. halfScreenWidth is recomputed every paint,
	            // so a narrower label can leave the offset past the new limit.
	            spinOffset = spinOffset < 0?0:(spinOffset > halfScreenWidth << 16?halfScreenWidth << 16:spinOffset);
	         }

	         // Integer pixels of the 16.16 offset, truncated toward zero.
	         int slide = spinOffset < 0?-(-spinOffset >> 16):spinOffset >> 16;
	         int secondBall = -1;
	         short rowHeight = menuHeaderStyle.lineHeight();
	         int ballX = GameScreen.screenWidth - ballSprites[0].getWidth2(frame);
	         if(secondBall != -1) {
	            ballX = GameScreen.screenWidth - ballSprites[0].getWidth2(frame) * 22 / 10;
	         }

	         int secondX = GameScreen.screenWidth - ballSprites[0].getWidth2(frame);
	         if(nextBall != -1) {
	            int sprite = gameState.clampIndex(nextBall);
	            if(gameState.shotLocked) {
	               // cycle through the coloured balls over time
	               int cycle = (int)(((long)gameState.phaseTimer << 16) / 32768);
	               int colour = (cycle < 0?-(-cycle >> 16):cycle >> 16) % 6;
	               sprite = gameState.clampIndex(1 + colour);
	            }

	            ballSprites[sprite].drawFrame(graphics, frame, slide + ballX, (rowHeight - ballSprites[sprite].getHeight2(frame)) / 2);
	            if(secondBall != -1) {
	               int secondSprite = gameState.clampIndex(secondBall);
	               ballSprites[secondSprite].drawFrame(graphics, frame, slide + secondX, (rowHeight - ballSprites[secondSprite].getHeight2(frame)) / 2);
	            }
	         }

	         Screen.font.drawText(graphics, "下一球：", slide + ballX - titleWidth, 0, GameScreen.viewport);
	         short ballNameWidth = Screen.font.stringWidth(ballName);
	         Screen.font.drawText(graphics, ballName, slide + GameScreen.screenWidth - ballNameWidth, rowHeight, GameScreen.viewport);
	         if(blinkOn) {
	            if(nextBall == -1) {
	               short markWidth = Screen.font.stringWidth("?");
	               Screen.font.drawText(graphics, "?", slide + ballX + (ballSprites[0].getWidth2(frame) >> 1) - (markWidth >> 1), 0, GameScreen.viewport);
	            } else if(wrongBall) {
	               short markWidth = menuHeaderStyle.stringWidth("!");
	               menuHeaderStyle.drawText(graphics, "!", slide + ballX + (ballSprites[0].getWidth2(frame) >> 1) - (markWidth >> 1), 0, GameScreen.viewport);
	            }
	         }

	      }
	   }

	public static void loadPlayerLabels() {
	      if(gameState.playerMode == 0) {
	         playerLabels[0] = playerLabel(gameState.turn);
	      } else {
	         playerLabels[0] = CharacterSelectScreen.characterNames[gameState.shotCount];
	      }

	      if(gameState.playerMode == 1) {
	         if(MainMenu.menuMode == 3) {
	            playerLabels[1] = "尤尼";
	         } else if(MainMenu.menuMode == 1) {
	            playerLabels[1] = "对手";
	         } else {
	            playerLabels[1] = CharacterSelectScreen.characterNames[gameState.level];
	         }
	      } else if(gameState.playerMode == 0 && MainMenu.layoutMenu == 0) {
	         if(gameState.gameMode == 1) {
	            playerLabels[1] = "PRACTICE";
	         } else {
	            playerLabels[1] = playerLabel(1);
	         }
	      }

	      // Cached widths must be refreshed whenever a label changes. When no branch above sets
	      // playerLabels[1], its previous value is measured again.
	      labelWidths[0] = Screen.font.stringWidth(playerLabels[0]);
	      labelWidths[1] = Screen.font.stringWidth(playerLabels[1]);
	   }

	public static void setPlayerLabels(String opponentName) {
	      // The first label is chosen by whether opponentName contains this text. opponentName
	      // must be non-null.
	      if(opponentName.indexOf("玩家２") != -1) {
	         playerLabels[0] = "玩家１";
	      } else {
	         playerLabels[0] = "尤尼";
	      }

	      labelWidths[0] = Screen.font.stringWidth(playerLabels[0]);
	      playerLabels[1] = opponentName;
	      labelWidths[1] = Screen.font.stringWidth(playerLabels[1]);
	   }

	public static void updateScoreText() {
	      scoreLabels[0] = new StringBuffer().append("").append(gameState.scores[0]).toString();
	      scoreLabels[1] = new StringBuffer().append("").append(gameState.scores[1]).toString();
	      // For example, breakCounts {2, 1} with roundCount 3 gives "2(3)1".
	      scoreText = new StringBuffer().append("").append(breakCounts[0]).append("(").append(roundCount).append(")").append(breakCounts[1]).toString();
	   }

	public void paintLabels(Graphics graphics) {
	      short lineHeight = Screen.font.lineHeight();
	      int textY = MainMenu.titleY + (MainMenu.menuBarImage.getHeight2(0) - lineHeight) / 2 + 2;
	      int iconY = MainMenu.titleY + (MainMenu.menuBarImage.getHeight2(0) - altImage.getHeight2(0)) / 2;
	      boolean firstPlayerTurn = gameState.turn == 0;
	      short firstNameWidth = Screen.font.stringWidth(playerLabels[0]);
	      // labelRect is one shared static rect that is reset before every draw and passed as the
	      // clip. Names are right-aligned against mulScaleX(80) on the left and mirrored on the
	      // right.
	      labelRect.x = (short)(GameScreen.mulScaleX(80) - firstNameWidth - 12 - 5);
	      labelRect.y = (short)textY;
	      labelRect.width = firstNameWidth;
	      labelRect.height = lineHeight;
	      Screen.font.drawText(graphics, playerLabels[0], labelRect.x, labelRect.y, labelRect);
	      // In gameMode 2 the second player's name, score and the centre break text are all left
	      // out.
	      if(gameState.gameMode != 2) {
	         short secondNameWidth = Screen.font.stringWidth(playerLabels[1]);
	         labelRect.x = (short)(GameScreen.screenWidth - GameScreen.mulScaleX(80) + 13 + 5);
	         labelRect.y = (short)textY;
	         labelRect.width = secondNameWidth;
	         labelRect.height = lineHeight;
	         Screen.font.drawText(graphics, playerLabels[1], labelRect.x, labelRect.y, labelRect);
	      }

	      short firstScoreWidth = Screen.titleLabel.stringWidth(scoreLabels[0]);
	      labelRect.x = (short)(GameScreen.mulScaleX(98) - firstScoreWidth - 4 - 6);
	      labelRect.y = (short)textY;
	      labelRect.width = firstScoreWidth;
	      labelRect.height = lineHeight;
	      // Scores are drawn 4 px below the names.
	      Screen.titleLabel.drawText(graphics, scoreLabels[0], labelRect.x, labelRect.y + 4, labelRect);
	      if(gameState.gameMode != 2) {
	         short secondScoreWidth = Screen.titleLabel.stringWidth(scoreLabels[1]);
	         labelRect.x = (short)(GameScreen.screenWidth - GameScreen.mulScaleX(98) + 6 + 6);
	         labelRect.y = (short)textY;
	         labelRect.width = secondScoreWidth;
	         labelRect.height = lineHeight;
	         Screen.titleLabel.drawText(graphics, scoreLabels[1], labelRect.x, labelRect.y + 4, labelRect);
	      }

	      if(gameState.gameMode != 2) {
	         short scoreTextWidth = Screen.titleLabel.stringWidth(scoreText);
	         labelRect.x = (short)(GameScreen.screenWidth / 2 - scoreTextWidth / 2);
	         labelRect.y = (short)textY;
	         labelRect.width = scoreTextWidth;
	         labelRect.height = lineHeight;
	         Screen.titleLabel.drawText(graphics, scoreText, labelRect.x, labelRect.y + 4, labelRect);
	      }

	      // The turn marker uses frame 0 at the left edge for player one and frame 1 at the right
	      // edge otherwise.
	      if(firstPlayerTurn) {
	         labelRect.x = (short)(0 + GameScreen.mulScaleX(4) - 2);
	         labelRect.y = (short)iconY;
	         labelRect.width = altImage.getWidth2(0);
	         labelRect.height = altImage.getHeight2(0);
	         altImage.drawFrame(graphics, 0, labelRect.x, labelRect.y);
	      } else {
	         labelRect.x = (short)(GameScreen.screenWidth - GameScreen.mulScaleX(4) - altImage.getWidth2(1) + 2);
	         labelRect.y = (short)iconY;
	         labelRect.width = altImage.getWidth2(0);
	         labelRect.height = altImage.getHeight2(0);
	         altImage.drawFrame(graphics, 1, labelRect.x, labelRect.y);
	      }

	   }

	/**
	 * Order matters: background first, then labels unless hidden, then state overlays on top.
	 */
	public final void paintFrame(Graphics graphics) {
	      this.paintBackground(graphics);
	      if(!isInfoHidden) {
	         this.paintLabels(graphics);
	      }

	      Screen.titleFont.lineHeight();
	      this.paintGameState(graphics);
	   }

}
