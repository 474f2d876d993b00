package unnamed;

import com.slg.j2me.game.GameApp;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class GameScreen2 extends GameScreen implements FocusListener {
   public static GameBoard gameState;
   public static boolean matchFlag = false;
   public static boolean aiming = false;
   public static int roundNumber = 0;
   public static boolean isInfoHidden = false;
   public static int[] replayShots = null;
   public static int[] breakCounts = new int[2];
   public static int rackNumber = 1;
   public static int barHeight = 64;
   public static int offsetX = 0;
   public static int offsetY = 0;
   public static int maxDelta = 131072 / 4;
   public static int frameTicks = 0;
   public static ImageSet sceneAnim;
   public static ImageSet ballAnim;
   public static Image bitmapImage;
   private static SpriteSheet pocketCard;
   private static SpriteSheet altImage;
   public static TextFont bannerLabel = null;
   public static int[][] ballPositions2 = new int[3][6];
   public static int[][] edgePoints = new int[2][3];
   public static int[][] matrix = new int[2][3];
   public static String message = new String();
   public static int levelIndex = 1;
   public static int frameSetting = 0x2;
   public static boolean freePlay = false;
   public static FocusGroup matchController = null;
   public static Container ballPhysics = new Container(true);
   public static boolean paused = false;
   public static boolean pointOver = false;
   public static ScrollPanel helpPanel;
   public static int foulCount = 0;
   public static int aiTarget = 0;
   public static int lastCueAngle = 1;
   public static int aiMode = 0;
   public static int playerIndex = 0;
   public static int pendingBall = -1;
   public static String[] backgroundNames;
   public static String[] bgcImagePaths;
   public static int autoPlay = 1;
   public static boolean fireHeld = false;
   private static int pointTimer = 0;
   private static int serveTimer = 0;
   public static byte[] savedGameData;
   public static int highestShotIndex = 0;
   public static byte[] lastSnapshot;
   public static byte[] restoreSnapshot;
   public static Vector eventQueue = new Vector();
   public static Vector shotsB = new Vector();
   private static int[] lateralDrive = new int[2];
   private static int[] forwardDrive = new int[2];
   private static int[][] transformB = new int[4][4];
   private static int resetCounter = 0;
   public static boolean inputLocked = false;
   private static int[] edgeDepths = new int[2];
   private static int[] ballIndices = new int[3];
   private static int unitScale = 65536;
   public static ScrollPanel cueBall;
   public static int messageX;
   public static int messageY;
   public static int frameSkip;
   public static int messageW;
   public static boolean messageReady = false;
   public static boolean messagePending = false;
   private static int panelMargin = (int)16;
   private static boolean showPortrait = true;

   public void onKeyPressed(int keyCode) {
      try {
         if (GameMidlet.exiting) {
            return;
         }

         super.onKeyPressed(keyCode);
         // While paused, key -7 resumes and re-enters the current phase. Any other key goes to the
         // controller, and keyState is cleared before returning so the phase switch never sees it.
         if (paused && !pointOver) {
            if (keyCode == -7) {
               paused = false;
               enterPhase(gameState.phase);
            } else {
               matchController.handleTap(keyState, -1);
               keyState = 0;
            }

            return;
         }

         switch (gameState.phase) {
            case 0:
               if ((keyState & 0x10) != 0) {
                  aiTarget = 0;
                  if (!isInfoHidden) {
                     queueTarget(1);
                  } else {
                     startReplayPlayback();
                  }
               }
               break;
            case 2:
               // Hidden key sequence: enough presses of both keys enables records
               if ((keyState & 2) != 0) {
                  ++pointTimer;
               }

               if ((keyState & 4) != 0) {
                  ++serveTimer;
               }

               if ((keyState & 9) != 0) {
                  pointTimer = 0;
                  serveTimer = 0;
               }

               // Both counters must pass 3, so each of keys 2 and 4 needs at least four presses. A
               // press of key 1 or 8 (mask 9) resets both counters, so the sequence must avoid
               // those keys.
               if (pointTimer > 3 && serveTimer > 3) {
                  showHelpText();
                  MainMenu.recordsEnabled = true;
                  gameState.phaseTimer = 0;
                  serveTimer = 0;
                  pointTimer = 0;
               }
            // There is no break after case 2, so phase 2 falls through and its soft keys -6 and -7
            // are handled by the same code as phases 3 and 4. Adding a break would leave phase 2
            // with no exit keys.
            case 3:
            case 4:
               if (keyCode == -6) {
                  queueTarget(8);
                  return;
               }
               if (keyCode == -7) {
                  if (gameState.phase == 2) {
                     if (GameBoard.ballInHand) {
                        queueTarget(10);
                        return;
                     }
                     updateGame();
                     return;
                  }
                  // Only phases 3 and 4 step back one phase here. Phase 2 returned above, so it
                  // never takes this branch.
                  if (gameState.phase > 2 && gameState.phase < 5) {
                     queueTarget(gameState.phase - 1);
                  }
                  return;
               }
               break;
            case 5:
               if (keyCode == -7) {
                  updateGame();
                  return;
               }
               break;
            case 6:
               if (keyCode == -6) {
                  keyState |= 0x10;
               }

               if (MainMenu.menuMode != 3 && keyCode == -7) {
                  showReplayMenu();
               }
               break;
            case 7:
               if (keyCode == -6 && !isInfoHidden) {
                  applyRestoreSnapshot();
               }

               if (keyCode == -7 && !isInfoHidden) {
                  updateGame();
               }
               break;
            case 8:
               if (fireHeld) {
                  if (keyCode == -6 || (keyState & 0x10) != 0) {
                     showReplayMenu();
                  }
               } else if (keyCode == -6 || (keyState & 0x10) != 0) {
                  queueTarget(gameState.lastPhase);
                  return;
               }

               if (keyCode == -7) {
                  updateGame();
                  return;
               }
               break;
            case 9:
               if ((keyState & 2) != 0) {
                  playerIndex = findBestTarget(playerIndex, forwardDrive, false);
               } else if ((keyState & 4) != 0) {
                  playerIndex = findBestTarget(playerIndex, forwardDrive, true);
               } else if ((keyState & 1) != 0) {
                  playerIndex = findBestTarget(playerIndex, lateralDrive, false);
               } else if ((keyState & 8) != 0) {
                  playerIndex = findBestTarget(playerIndex, lateralDrive, true);
               }
               break;
            case 10:
               if (keyCode == -6) {
                  queueTarget(8);
                  return;
               }
               if (keyCode == -7) {
                  updateGame();
                  return;
               }
               break;
            case 12:
               if (keyCode == -6) {
                  keyState |= 0x10;
                  return;
               }
               if (keyCode == -7) {
                  showReplayMenu();
               }
               break;
            case 13:
               if ((keyState & 2) != 0) {
                  GameBoard.targetBall = findBestTarget(GameBoard.targetBall, forwardDrive, false);
               } else if ((keyState & 4) != 0) {
                  GameBoard.targetBall = findBestTarget(GameBoard.targetBall, forwardDrive, true);
               } else if ((keyState & 1) != 0) {
                  GameBoard.targetBall = findBestTarget(GameBoard.targetBall, lateralDrive, false);
               } else if ((keyState & 8) != 0) {
                  GameBoard.targetBall = findBestTarget(GameBoard.targetBall, lateralDrive, true);
               } else if ((keyState & 0x10) != 0) {
                  queueTarget(14);
               } else if (keyCode == -7) {
                  queueTarget(4);
               }
               break;
            case 14:
               // The pockets form three pairs of indices (0,1), (2,3) and (4,5). Keys 2 and 4
               // switch within a pair, and keys 1 and 8 move two indices up or down a row.
               // targetPocket stays in 0..5.
               if ((keyState & 2) != 0 && gameState.targetPocket % 2 != 0) {
                  gameState.targetPocket = gameState.targetPocket - 1 < 0 ? 0 : (gameState.targetPocket - 1 > 4 ? 4 : gameState.targetPocket - 1);
               }

               if ((keyState & 4) != 0 && gameState.targetPocket % 2 == 0) {
                  gameState.targetPocket = gameState.targetPocket + 1 < 1 ? 1 : (gameState.targetPocket + 1 > 5 ? 5 : gameState.targetPocket + 1);
               }

               if ((keyState & 1) != 0 && gameState.targetPocket > 1) {
                  gameState.targetPocket = gameState.targetPocket - 2 < 0 ? 0 : (gameState.targetPocket - 2 > 3 ? 3 : gameState.targetPocket - 2);
               }

               if ((keyState & 8) != 0 && gameState.targetPocket < 4) {
                  gameState.targetPocket = gameState.targetPocket + 2 < 2 ? 2 : (gameState.targetPocket + 2 > 5 ? 5 : gameState.targetPocket + 2);
               }

               if ((keyState & 0x10) != 0) {
                  GameBoard.ballInHand = false;
                  savedGameData = gameState.serialize();
                  queueTarget(5);
               } else if (keyCode == -7) {
                  queueTarget(13);
               }
               break;
            case 15:
               if ((keyState & 0x10) != 0) {
                  clearMessage();
                  queueTarget(pendingBall);
               }
               break;
            case 17:
               if ((keyState & 0x10) != 0) {
                  clearMessage();
                  if (gameState.gameMode == 2) {
                     queueTarget(1);
                  } else {
                     queueTarget(6);
                  }
               }
               break;
            default:
               break;
         }

         // The manual target and mode adjustments apply only when autoPlay is 0.
         if (gameState.phase == 8 && autoPlay == 0) {
            if ((keyState & 2) != 0 && aiMode == 1) {
               ++aiTarget;

               // aiTarget wraps within 1..14. For example, 14 + 1 gives 15, which wraps to 1, and
               // 1 - 1 gives 0, which wraps to 14.
               while(aiTarget < 1) {
                  aiTarget += 14;
               }

               while(aiTarget > 14) {
                  aiTarget -= 14;
               }
            }

            if ((keyState & 4) != 0 && aiMode == 1) {
               --aiTarget;

               while(aiTarget < 1) {
                  aiTarget += 14;
               }

               while(aiTarget > 14) {
                  aiTarget -= 14;
               }
            }

            if ((keyState & 1) != 0 && aiMode == 1) {
               aiMode = 0;
               lastCueAngle = aiTarget;
               aiTarget = 0;
               if (MainMenu.recordsEnabled) {
                  gameState.phaseTimer = 0;
                  showHelpText();
               }
            }

            if ((keyState & 8) != 0) {
               if (aiMode == 0) {
                  ++aiMode;
                  aiTarget = lastCueAngle;
                  if (MainMenu.recordsEnabled) {
                     gameState.phaseTimer = 0;
                     showHelpText();
                  }
               } else if (aiMode == 1) {
                  // A result of 0 means no ball was found, so the current aiTarget is kept.
                  int bestBall = findBestBall(1, 14);
                  if (bestBall != 0) {
                     aiTarget = bestBall;
                  }
               }
            }
         }

         if (autoPlay == 0) {
            if (gameState.phase == 2) {
               // foulCount is kept in 0..3.
               if ((keyState & 8) != 0 && foulCount > 0) {
                  --foulCount;
               }

               if ((keyState & 1) != 0 && foulCount < 3) {
                  ++foulCount;
               }
            }

            if (gameState.phase == 3) {
               if ((keyState & 8) != 0) {
                  // Each press moves the offset by 11946. Releasing the key lets approachZero pull
                  // it back.
                  offsetY -= 11946;
               }

               if ((keyState & 1) != 0) {
                  offsetY += 11946;
               }

               if ((keyState & 2) != 0) {
                  offsetX -= 11946;
               }

               if ((keyState & 4) != 0) {
                  offsetX += 11946;
               }
            }

            if (gameState.phase == 4) {
               if ((keyState & 8) != 0) {
                  // maxDelta moves by 512 per press from its start of 32768, with no bound on this
                  // path.
                  maxDelta -= 512;
               }

               if ((keyState & 1) != 0) {
                  maxDelta += 512;
               }
            }
         }
      } catch (Exception ex) {
         ex.printStackTrace();
      }

   }

   public void onKeyReleased(int keyCode) {
      try {
         super.onKeyReleased(keyCode);
         if (autoPlay == 0) {
            // Only keys that were held before and are released now
            if (gameState.phase == 3) {
               if (((keyState ^ prevKeyState) & prevKeyState & 8) != 0) {
                  offsetY = approachZero(offsetY, 3);
                  inputLocked = false;
               }

               if (((keyState ^ prevKeyState) & prevKeyState & 1) != 0) {
                  offsetY = approachZero(offsetY, 3);
                  inputLocked = false;
               }

               if (((keyState ^ prevKeyState) & prevKeyState & 2) != 0) {
                  offsetX = approachZero(offsetX, 3);
                  inputLocked = false;
               }

               if (((keyState ^ prevKeyState) & prevKeyState & 4) != 0) {
                  offsetX = approachZero(offsetX, 3);
                  inputLocked = false;
               }
            }

            // Mask 9 covers keys 1 and 8, so releasing either one decays maxDelta.
            if (gameState.phase == 4 && ((keyState ^ prevKeyState) & prevKeyState & 9) != 0) {
               maxDelta = approachZero(maxDelta, 28);
               inputLocked = false;
            }
         }
      } catch (Exception ex) {
         ex.printStackTrace();
      }

   }

   public static void setMessageArea(Object source, int frame, int placement, int width, int yPos) {
      messageReady = false;
      messagePending = false;
      messageX = placement;
      messageY = yPos;
      messageW = width;
      frameSkip = frame;
   }

   public static void showMessage(String text, int frame, int placement) {
      if (showPortrait) {
         // The portrait variant leaves room for the portrait width plus a 3-pixel gap beside the
         // margins.
         cueBall.bounds.width = (short)(screenWidth - mulScaleX(panelMargin) * 2 - CharacterSelectScreen.portraitAnim.getWidth2(0) - 3);
      } else {
         cueBall.bounds.width = (short)(screenWidth - mulScaleX(panelMargin) * 2);
      }

      cueBall.clearChildren();
      cueBall.addText(bannerLabel, text);
      cueBall.onHide();
      // The height is the larger of frameTicks and the text height plus half a line.
      cueBall.bounds.height = (short)(frameTicks > cueBall.scrollOffset.height + bannerLabel.lineHeight() / 2 ? frameTicks : cueBall.scrollOffset.height + bannerLabel.lineHeight() / 2);
      cueBall.onHide();
      messageReady = true;
      messageX = placement;
      frameSkip = frame;
   }

   public static void paintHud(Graphics g) {
      if (!paused) {
         int portraitX = mulScaleX(panelMargin);
         int portraitSpace = screenWidth - CharacterSelectScreen.portraitAnim.getWidth2(0) - 3 - mulScaleX(panelMargin);
         mulScaleX(6);
         int panelTargetX = screenWidth - cueBall.bounds.width - mulScaleX(6);
         int captionFlags = 0;
         int panelY;
         // messageX is the placement. A placement of 0 puts the panel at a fixed scaled y of 30,
         // and any other value centres it vertically.
         if (messageX == 0) {
            panelY = mulScaleY(30);
         } else {
            panelY = screenHeight / 2 - cueBall.bounds.height / 2;
         }

         // Slides in from the right edge as the phase timer runs
         cueBall.bounds.x = (short)interpolate(gameState.phaseTimer * 2 - 131072, screenWidth, panelTargetX);
         cueBall.bounds.y = (short)panelY;
         paintSlidingPanel(g, cueBall, 199168, false);
         short panelHeight = cueBall.bounds.height;
         short portraitHeight = CharacterSelectScreen.portraitAnim.getHeight2(0);
         Screen.titleFont.lineHeight();
         if (showPortrait) {
            BorderedLabel.paintBordered(g, CharacterSelectScreen.portraitAnim, frameSkip, portraitX, panelY + (panelHeight - portraitHeight) / 2, null);
         }

         // The caption appears only in phase 17 and only once the sliding panel's x is below 140.
         if (gameState.phase == 17 && cueBall.bounds.x < 140) {
            drawCaption(g, Screen.titleFont, "\u6309\u6570\u5b57\u952e\uff15\u6216\u4e2d\u95f4\u952e", resetCounter - 5);
         }

      }
   }

   private static void paintSlidingPanel(Graphics g, ScrollPanel panel, int color, boolean highlight) {
      if (SpriteSheet.clipDirty) {
         // This resets the clip to twice the screen size after a sprite sheet marked it dirty, so
         // the full-width bar below is not cut off.
         g.setClip(0, 0, screenWidth * 2, screenHeight * 2);
         SpriteSheet.clipDirty = false;
      }

      short top = panel.bounds.y;
      short height = panel.bounds.height;
      // Progress is clamped to 0..65536 and reaches full once phaseTimer is 16384 or more. A
      // negative timer gives 0.
      int progress = gameState.phaseTimer * 4 < 0 ? 0 : gameState.phaseTimer * 4 > 65536 ? 65536 : gameState.phaseTimer * 4;
      int centerY = top + height / 2;
      // 16.16 fixed-point scale of the panel height by the slide progress
      int barHeight = height * progress < 0 ? -(-(height * progress) >> 16) : height * progress >> 16;
      int barY = centerY - barHeight / 2;
      DrawUtil.setFillColor(g, color);
      g.fillRect(0, barY, screenWidth, barHeight);
      DrawUtil.setFillColor(g, 16777148);
      g.drawLine(0, barY, screenWidth, barY);
      g.drawLine(0, barY + barHeight, screenWidth, barY + barHeight);
      panel.paint(g);
   }

   public static void showRefMessage(String text) {
      int refIndex = CharacterSelectScreen.indexOfName("REF");
      // The index of "REF" becomes the placement, so a nonzero index shows a centred panel with
      // that portrait frame.
      setMessageArea(null, 1, refIndex, 0, 0);
      showMessage(text, 1, refIndex);
   }

   public static void showPlainMessage(String text) {
      setMessageArea(null, 0, 0, 0, 0);
      showMessage(text, 0, 0);
   }

   /**
    * Clearing the message also turns freePlay off, and hasMessage then reports false.
    */
   public static void clearMessage() {
      message = "";
      freePlay = false;
   }

   public static boolean hasMessage() {
      return message.length() > 0;
   }

   public void saveState(DataOutputStream stream) {
      // Every value written below must match loadState field for field and in the same order, or
      // every later read is shifted.
      updateGame();

      try {
         if (isMatchRunning() && MainMenu.layoutMenu == 0 && MainMenu.menuMode != 3) {
            stream.writeBoolean(true);
            // In phase 7 the board is rolled back to restoreSnapshot, and in phase 5 to
            // savedGameData, before anything is written. The save then holds the board from before
            // that phase.
            if (gameState.phase == 7) {
               gameState.deserialize(restoreSnapshot);
            }

            if (gameState.phase == 5) {
               gameState.deserialize(savedGameData);
               // frameCount can drop below 0 here. loadState clamps it back to 0.
               --gameState.frameCount;
            }

            stream.writeBoolean(matchFlag);
            stream.writeBoolean(aiming);
            stream.writeInt(gameState.gameMode);
            stream.writeInt(roundNumber);
            stream.writeInt(rackNumber);
            stream.writeInt(breakCounts[0]);
            stream.writeInt(breakCounts[1]);
            stream.writeInt(gameState.playerMode);
            stream.writeInt(gameState.level);
            stream.writeInt(gameState.shotCount);
            stream.writeBoolean(gameState.settled);
            stream.writeInt(gameState.frameCount);
            stream.writeInt(gameState.turnScore);
            stream.writeInt(gameState.shotTimer);
            stream.writeInt(gameState.speedClass);

            int index;
            // The number of scores written depends on speedClass, which is written just before.
            // When speedClass is 2 or less, no scores are written.
            for(index = 2; index < gameState.speedClass; ++index) {
               stream.writeInt(gameState.scores[index]);
            }

            gameState.writeBoard(stream);
            gameState.writeTurn(stream);
            gameState.writeShotParams(stream);

            for(index = 0; index < 6; ++index) {
               stream.writeInt(ballPositions2[0][index]);
               stream.writeInt(ballPositions2[1][index]);
            }

            stream.writeInt(highestShotIndex);
            stream.writeInt(frameSetting);
            stream.writeInt(levelIndex);
            stream.writeInt(gameState.difficulty);
            stream.writeInt(gameState.timeoutTimer);
            stream.writeInt(gameState.timeoutTicks);
            stream.writeInt(gameState.minScore);
            // eventQueue is saved as record 11. Then shotsB's contents go into eventQueue for
            // record 10, and eventQueue gets its original contents back from the copy. Changing
            // this order saves the wrong vector under a record or loses the current queue.
            GameApp.saveRecord("CurrentReplay", 11);
            Vector backup = new Vector();
            copyVector(eventQueue, backup);
            copyVector(shotsB, eventQueue);
            GameApp.saveRecord("BestBreak", 10);
            copyVector(backup, eventQueue);
         } else {
            stream.writeBoolean(false);
         }
      } catch (Exception ex) {
         ex.printStackTrace();
      }

   }

   public void loadState(DataInputStream stream) throws IOException {
      try {
         boolean hasGame = stream.readBoolean();
         if (hasGame) {
            matchFlag = stream.readBoolean();
            aiming = stream.readBoolean();
            gameState.gameMode = stream.readInt();
            // The round is held in a local until resetMatch and startRound have run. The fields
            // read after those calls are assigned last, so those calls cannot overwrite them.
            int round = stream.readInt();
            rackNumber = stream.readInt();
            breakCounts[0] = stream.readInt();
            breakCounts[1] = stream.readInt();
            gameState.playerMode = stream.readInt();
            gameState.setLevel(stream.readInt());
            gameState.shotCount = stream.readInt();
            resetMatch();
            startRound(round);
            gameState.settled = stream.readBoolean();
            gameState.frameCount = stream.readInt();
            if (gameState.frameCount < 0) {
               gameState.frameCount = 0;
            }

            gameState.turnScore = stream.readInt();
            gameState.shotTimer = stream.readInt();
            gameState.speedClass = stream.readInt();

            int index;
            for(index = 2; index < gameState.speedClass; ++index) {
               gameState.scores[index] = stream.readInt();
            }

            gameState.readBoard(stream);
            gameState.readTurn(stream);
            gameState.readShotParams(stream);
            // A loaded match always restarts in phase 1, whatever phase it was saved in.
            gameState.setPhase(1);

            for(index = 0; index < 6; ++index) {
               ballPositions2[0][index] = stream.readInt();
               ballPositions2[1][index] = stream.readInt();
            }

            highestShotIndex = stream.readInt();
            frameSetting = stream.readInt();
            levelIndex = stream.readInt();
            gameState.difficulty = stream.readInt();
            gameState.timeoutTimer = stream.readInt();
            gameState.timeoutTicks = stream.readInt();
            gameState.minScore = stream.readInt();
            // This mirrors saveState. Record 10 is loaded and copied into shotsB first, and then
            // record 11 is loaded last so eventQueue ends with the current replay.
            GameApp.loadRecord(10);
            copyVector(eventQueue, shotsB);
            GameApp.loadRecord(11);
            // A first shot with no frames played gets ball in hand again.
            if (gameState.frameCount == 0 && gameState.firstShot) {
               gameState.ballInHand = true;
            }

         }
      } catch (Exception ex) {
         ex.printStackTrace();
      }
   }

   /**
    * Row must be 0..2 and column 0..5. Other values throw ArrayIndexOutOfBoundsException.
    */
   public static int getScore(int row, int column) {
      return ballPositions2[row][column];
   }

   public static void setScore(int row, int column, int value) {
      ballPositions2[row][column] = value;
   }

   public static void addScore(int row, int column, int amount) {
      setScore(row, column, ballPositions2[row][column] + amount);
   }

   /**
    * The value is stored only if it is greater than the current one, so the cell keeps a running
    * maximum.
    */
   public static void raiseScore(int row, int column, int value) {
      if (value > ballPositions2[row][column]) {
         setScore(row, column, value);
      }

   }

   /**
    * Columns 0..4 are summed into the target row, and column 5 takes the larger value. For
    * example, target {1,2,3,4,5,9} and source {1,1,1,1,1,4} give {2,3,4,5,6,9}.
    */
   public static void addScoreRow(int target, int source) {
      int column;
      for(column = 0; column < 5; ++column) {
         setScore(target, column, ballPositions2[target][column] + ballPositions2[source][column]);
      }

      // The last column keeps the maximum instead of the sum
      for(column = 5; column < 6; ++column) {
         if (ballPositions2[source][column] > ballPositions2[target][column]) {
            setScore(target, column, ballPositions2[source][column]);
         }
      }

   }

   public static void clearScoreRow(int row) {
      for(int column = 0; column < 6; ++column) {
         ballPositions2[row][column] = 0;
      }

   }
}
