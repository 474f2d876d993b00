package unnamed;

public class GameScreen2 extends Display2 implements FocusListener {

 public static GameBoard gameState;

 public static int tier = 0;

 public static int barHeight = 64;

 public static int offsetX = 0;

 public static int offsetY = 0;

 public static int maxDelta = 32768;

 public static int[][] matrix = new int[2][3];

 public static Container backList = new Container(true);

 public static String[] labels;

 public static int[] anchor = new int[2];

 public static int[] cursor = new int[2];

 public static int[] delta = new int[2];

 public static int[] dragOrigin = new int[2];

 public static int[] dragCurrent = new int[2];

 public static int[] buffer = new int[2];

 private static int[] origin = new int[2];

 private static int[] vertex = new int[2];

 private static int whiteBall = -1;

 public static boolean inputLocked = false;

 public static final int[] limitTable = { 24 << 16, 255 << 16 };

 public static final int[] speedTable2 = { 66 << 16, 255 << 16 };

 public static int[] fireVector = new int[3];

 private static int unitScale = 65536;

 public static void update() {
  fireVector[0] = -MathUtil.sin(barHeight << 8);
  fireVector[1] = MathUtil.sin((barHeight << 8) + 4194304);

  // Ball 0's position and velocity are saved so that the trial moves below can be undone at the
  // end.
  origin[0] = GameScreen2.gameState.positions[0][0];
  origin[1] = GameScreen2.gameState.positions[0][1];

  vertex[0] = GameScreen2.gameState.velocities[0][0];
  vertex[1] = GameScreen2.gameState.velocities[0][1];

  GameScreen2.gameState.resetFrame();
  // Only the low four bits of keyState count. While any of them is set, the prediction collapses
  // to the first step.
  boolean keyHeld = (keyState & 0xf) != 0;
  if (!keyHeld) {
   inputLocked = true;
  }
  GameScreen2.gameState.applyForce(fireVector, maxDelta, offsetX, offsetY);

  int hit = GameScreen2.gameState.moveBall(0, keyHeld);
  int newHit = -1;

  // position of ball 0 after the first step
  anchor[0] = GameScreen2.gameState.positions[0][0];
  anchor[1] = GameScreen2.gameState.positions[0][1];
  if (!keyHeld) {

   // compute the base ball aim vector
   int limit = limitTable[tier];
   int nhit;
   // moveBall returning -3 means the move is not finished, so it is stepped again until another
   // value comes back.
   do {
    nhit = GameScreen2.gameState.moveBall(0, false);
   } while (nhit == -3);
   cursor[0] = GameScreen2.gameState.positions[0][0] - anchor[0];
   cursor[1] = GameScreen2.gameState.positions[0][1] - anchor[1];

   // The aim segment is capped at limit. For example, a unit vector of 65536 scaled by 24<<16
   // lands exactly 24 units from anchor.
   if (Rotator.magnitude(cursor) > limit) {
    Rotator.normalize(cursor, cursor);
    // This is a 16.16 multiply done in long so it cannot overflow, then added to anchor. Negating
    // before and after changes only the rounding direction.
    cursor[0] = anchor[0] + (((cursor[0] ^ limit) & 0x08000000) != 0 ? -(int) (((long) -cursor[0] * (long) limit) >> 16) : (int) (((long) cursor[0] * (long) limit) >> 16));
    cursor[1] = anchor[1] + (((cursor[1] ^ limit) & 0x08000000) != 0 ? -(int) (((long) -cursor[1] * (long) limit) >> 16) : (int) (((long) cursor[1] * (long) limit) >> 16));
    delta[0] = cursor[0];
    delta[1] = cursor[1];
   } else {
    // A hit found during the longer trial is used only if the first step hit nothing.
    if (nhit != -1 && hit == -1) {
     hit = nhit;
    }
    cursor[0] = GameScreen2.gameState.positions[0][0];
    cursor[1] = GameScreen2.gameState.positions[0][1];
    while (GameScreen2.gameState.moveBall(0, true) == -3) {};
    delta[0] = GameScreen2.gameState.positions[0][0] - cursor[0];
    delta[1] = GameScreen2.gameState.positions[0][1] - cursor[1];
    // A second segment shorter than limit/2 keeps its real endpoint. A longer one is cut to
    // limit/2 from cursor.
    if (Rotator.magnitude(delta) < limit / 2) {
     delta[0] = GameScreen2.gameState.positions[0][0];
     delta[1] = GameScreen2.gameState.positions[0][1];
    } else {
     Rotator.normalize(delta, delta);
     delta[0] = cursor[0] + (((delta[0] ^ (limit / 2)) & 0x08000000) != 0 ? -(int) (((long) -delta[0] * (long) (limit / 2)) >> 16) : (int) (((long) delta[0] * (long) (limit / 2)) >> 16));
     delta[1] = cursor[1] + (((delta[1] ^ (limit / 2)) & 0x08000000) != 0 ? -(int) (((long) -delta[1] * (long) (limit / 2)) >> 16) : (int) (((long) delta[1] * (long) (limit / 2)) >> 16));
    }
   }

   // only when another ball was hit
   if (hit > 0) {
    // compute the alternate ball aim vector
    dragOrigin[0] = GameScreen2.gameState.positions[hit][0];
    dragOrigin[1] = GameScreen2.gameState.positions[hit][1];
    // This is the 16.16 distance between ball 0's saved start and the struck ball. Each square is
    // taken in long and shifted back before the root.
    int dsq = MathUtil.sqrt((int) ((long) (origin[0] - dragOrigin[0]) * (long) (origin[0] - dragOrigin[0]) >> 16) + (int) ((long) (origin[1] - dragOrigin[1]) * (long) (origin[1] - dragOrigin[1]) >> 16));
    // The reach shrinks with that distance and is clamped to 9..30 units. For example, tier 0 at
    // distance 40 gives 26.
    limit = speedTable2[tier] - dsq;
    if (limit < (9 << 16)) {
     limit = (9 << 16);
    } else if (limit > (30 << 16)) {
     limit = (30 << 16);
    }
    while (GameScreen2.gameState.moveBall(hit, false) == -3) {};
    dragCurrent[0] = GameScreen2.gameState.positions[hit][0] - dragOrigin[0];
    dragCurrent[1] = GameScreen2.gameState.positions[hit][1] - dragOrigin[1];
    if (Rotator.magnitude(dragCurrent) > limit) {
     Rotator.normalize(dragCurrent, dragCurrent);
     dragCurrent[0] = dragOrigin[0] + (((dragCurrent[0] ^ limit) & 0x08000000) != 0 ? -(int) (((long) -dragCurrent[0] * (long) limit) >> 16) : (int) (((long) dragCurrent[0] * (long) limit) >> 16));
     dragCurrent[1] = dragOrigin[1] + (((dragCurrent[1] ^ limit) & 0x08000000) != 0 ? -(int) (((long) -dragCurrent[1] * (long) limit) >> 16) : (int) (((long) dragCurrent[1] * (long) limit) >> 16));

     buffer[0] = dragCurrent[0];
     buffer[1] = dragCurrent[1];
    } else {
     dragCurrent[0] = GameScreen2.gameState.positions[hit][0];
     dragCurrent[1] = GameScreen2.gameState.positions[hit][1];
     while (GameScreen2.gameState.moveBall(hit, true) == -3) {};
     buffer[0] = GameScreen2.gameState.positions[hit][0] - dragCurrent[0];
     buffer[1] = GameScreen2.gameState.positions[hit][1] - dragCurrent[1];
     if (Rotator.magnitude(buffer) < limit / 2) {
      buffer[0] = GameScreen2.gameState.positions[hit][0];
      buffer[1] = GameScreen2.gameState.positions[hit][1];
     } else {
      Rotator.normalize(buffer, buffer);
      buffer[0] = dragCurrent[0] + (((buffer[0] ^ (limit / 2)) & 0x08000000) != 0 ? -(int) (((long) -buffer[0] * (long) (limit / 2)) >> 16) : (int) (((long) buffer[0] * (long) (limit / 2)) >> 16));
      buffer[1] = dragCurrent[1] + (((buffer[1] ^ (limit / 2)) & 0x08000000) != 0 ? -(int) (((long) -buffer[1] * (long) (limit / 2)) >> 16) : (int) (((long) buffer[1] * (long) (limit / 2)) >> 16));
     }

    }
    // The struck ball is put back where it was, because the trial moves displaced it.
    GameScreen2.gameState.positions[hit][0] = dragOrigin[0];
    GameScreen2.gameState.positions[hit][1] = dragOrigin[1];
   }
  } else {
   // With a key held, every guide point for the struck ball is its own position, so each segment
   // has zero length.
   if (hit > 0) {
    dragOrigin[0] = GameScreen2.gameState.positions[hit][0];
    dragOrigin[1] = GameScreen2.gameState.positions[hit][1];
    dragCurrent[0] = GameScreen2.gameState.positions[hit][0];
    dragCurrent[1] = GameScreen2.gameState.positions[hit][1];
    buffer[0] = GameScreen2.gameState.positions[hit][0];
    buffer[1] = GameScreen2.gameState.positions[hit][1];
   }
   cursor[0] = anchor[0];
   cursor[1] = anchor[1];
   delta[0] = anchor[0];
   delta[1] = anchor[1];
  }
  // This undoes the trial moves for ball 0, restoring its position and velocity.
  GameScreen2.gameState.resetFrame();
  GameScreen2.gameState.positions[0][0] = origin[0];
  GameScreen2.gameState.positions[0][1] = origin[1];
  GameScreen2.gameState.velocities[0][0] = vertex[0];
  GameScreen2.gameState.velocities[0][1] = vertex[1];
  // The index of the struck ball, or -1 or 0 when no other ball was hit.
  whiteBall = hit;
 }

 public int lightPalette(int index) {
  switch (index) {
   case 0:
    return 0xE3F4D8;
   case 1:
    return 0xFFEE3D;
   case 2:
    return 0x5E00;
   case 3:
    return 0x7E3900;
   case 4:
    return 0x44DE;
   case 5:
    return 0xFF9AA4;
   case 6:
    return 0x0C0C0C;
  }
  // Any index outside 0..6 falls back to this color.
  return 0xE20000;
 }

 public int darkPalette(int index) {
  switch (index) {
   case 0:
    return 0x9DD690;
   case 1:
    return 0x8BE923;
   case 2:
    return 0x8300;
   case 3:
    return 0x607700;
   case 4:
    return 0x156F9B;
   case 5:
    return 0xA8BC62;
   case 6:
    return 0x298F0F;
  }
  return 0x7F8A0A;
 }

}
