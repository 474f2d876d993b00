/*
 * Holds one candidate move and rates it in 16.16 fixed point: computeScore, computeDifficulty and
 * computePriority each set one field from the Navigator's positions, TableGeometry and this unit's
 * own fields. Difficulty and priority both read score, so computeScore must run first for them to
 * use a current value. States 3 and 4 are handled apart in all three ratings.
 */
package unnamed;

public class Unit
{
   /**
    * Indexed by state and giving the {min, max} band that computeDifficulty maps into. Only states
    * 0, 1, 5 and 7 have bands, and a state above 7 would overrun the table.
    */
   public static final int[][] DIFFICULTY_BANDS =
   {   
      {10, 70}, {20, 80}, 
      {0, 0}, {0, 0}, {0, 0},
      {30, 90},
      {0, 0}, {40, 100}                          
   };
   
   /**
    * Divisors that turn pathLength and the distance from position 0 to position pathIndex into
    * 16.16 ratios; a pathLength equal to DOUBLE_STEP counts as 1.0 and adds 20.
    */
   public static final int DOUBLE_STEP = TableGeometry.outerLength * 2;
   public static final int STEP = 1 * TableGeometry.outerLength;

   public int power;
   public int topSpin;
   public int sideSpin;
   public int[] pos = new int[2];
   public int[] target = new int[2];
   public int[] cueRest = new int[2];
   public int pathLength;
   public int cueHits;
   public short targetIndex;
   public short pathIndex;
   public short pocket;
   /**
    * -1 means no follow-up ball, and computePriority then skips both of its distance terms.
    */
   public short nextBall = -1;
   public short nextPocket;   
   public short stance;
   /**
    * Bit n is tested by hasStatus(n); bits 0 and 1 add 30 and 20 to the sum in computeScore.
    */
   public int statusFlags = 0;
   public int score;
   public int difficulty;
   public int state;
   public int priority;
   /**
    * Starts at 100.0 in 16.16, which gives states 3 and 4 nothing from the cellScore term of
    * computePriority.
    */
   public int cellScore = 100 << 16;

   public Unit()
   {
   }

   /**
    * The copy gets its own arrays, so changing its pos, target or cueRest leaves this unit
    * untouched.
    */
   public Unit copy()
   {
      Unit copy = new Unit();
      copy.power = power;       copy.topSpin = topSpin;
      copy.sideSpin = sideSpin;
      copy.pos[0] = pos[0];         copy.pos[1] = pos[1];
      copy.cueRest[0] = cueRest[0];
      copy.cueRest[1] = cueRest[1];
      copy.target[0] = target[0];   copy.target[1] = target[1];
      copy.targetIndex = targetIndex;
      copy.pathIndex= pathIndex;
      copy.nextBall = nextBall;
      copy.nextPocket = nextPocket;
      copy.pocket = pocket;
      copy.priority = priority;
      copy.state = state;
      copy.score = score;
      copy.difficulty = difficulty;
      copy.pathLength = pathLength;
      copy.cueHits = cueHits;
      copy.statusFlags = statusFlags;
      copy.stance = stance;
      copy.cellScore = cellScore;
      return copy;
   }

   /**
    * States 3 and 4 are the ones computeScore and computeDifficulty rate as 0 and computePriority
    * rates through cellScore.
    */
   public boolean isSafety()
   {
      return (state == 3 || state == 4);
   }

   /**
    * Works in 16.16 and sums 10·power, 10·|topSpin|, 15 per cueHits bit (at most 2 bits),
    * 20·pathLength/DOUBLE_STEP, the status bonuses and 30·distance/STEP. It then rescales against 150:
    * a sum of 75.0 gives 0.5, then 50.0. States 3, 4 and 6 score 0.
    */
   public void computeScore(Navigator nav)
   {
      score = 0;
      if (state == 3 || state == 4 || state == 6)
         return;
      // Example: power 1.0 with every other term zero sums to 10.0, which the rescale turns into
      // about 6.67.
      score += ((((10 << 16) ^ power) & 0x8000000) != 0)
                ? -(((long)(-10 << 16)) * power >> 16) 
                : (((long)(10 << 16)) * power) >> 16;

      score += (((((10 << 16) ^ (topSpin < 0 ? -topSpin : topSpin)) & 0x8000000)) != 0)
                ? -((long)(-10 << 16) * (topSpin < 0 ? -topSpin :  topSpin) >> 16)
                : ((long)(10 << 16) * (topSpin < 0 ? -topSpin :  topSpin) >> 16);

      if (!(cueHits == 0))
      {
         // Three or more bits still count as 2, so at most 30 is added.
         int numHits = (MathUtil.bitCount(cueHits) < 2) ? 
                                MathUtil.bitCount(cueHits) : 2;
         score += (15 << 16) * numHits;
      }
      int pathRatio = (int)((((long)pathLength) << 16) / DOUBLE_STEP);
      score += (((pathRatio ^ (20 << 16)) & 0x8000000) != 0)
                ? (-((-pathRatio * (long)(20 << 16)) >> 16))
                : ((pathRatio * (long)(20 << 16)) >> 16);

      if (hasStatus(0))
         score += (30 << 16);
      if (hasStatus(1))
         score += (20 << 16);

      // Each squared coordinate is shifted down 16 bits so the sum stays in 16.16 before
      // MathUtil.sqrt.
      int dx = nav.positions[0][0] - nav.positions[pathIndex][0];
      int dy = nav.positions[0][1] - nav.positions[pathIndex][1];
      dx  = (int)(((long)dx * dx) >> 16);
      dy    = (int)(((long)dy   * dy)   >> 16);
      int distRatio = MathUtil.sqrt(dx + dy);
      distRatio = (int)((((long)distRatio) << 16) / STEP);
      score += (((distRatio ^ (30 << 16)) & 0x8000000) != 0)
                   ? (-((-distRatio * ((long)(30 << 16))) >> 16))
                   : (((distRatio * (long)(30 << 16))) >> 16);
      // Integer division truncates: 10.0 becomes 4369 here, about 0.0667, before the
      // multiplication by 100.
      score = (int)((((long)score) << 16) / (150 << 16));
      score *= 100;
   }

   /**
    * Example: state 0, band 10..70, score 50.0 and ratio 0.5 give 25.0, divided by 100 that is
    * 0.25, so difficulty is 10 + 60·0.25 = 25.0.
    */
   public void computeDifficulty(Navigator nav)
   {
      if (state == 3 || state == 4 || state == 6)
      {
         difficulty = 0;
         return;
      }
      // distance or angle scaled to 0..1 in 16.16 fixed point
      int ratio = 1 << 16;
      switch(state)
      {
         case 0 :
         {
            // Distance from the target to the pocket midpoint, clamped to 84, so 42 gives ratio
            // 0.5.
            int range = nav.positions[targetIndex][0] - TableGeometry.cushionMidpoints[pocket][0];
            range   = (int)(((long)range) * range >> 16);
            int b = nav.positions[targetIndex][1] - TableGeometry.cushionMidpoints[pocket][1];
            b = (int)(((long)b) * b >> 16);
            range = range + b;
            range = MathUtil.sqrt(range);
            range = (range < 0) ? 0 :
                              (range > (84 << 16)) ?
                                (84 << 16) : range;
            ratio = (int)((((long)range) << 16) / (84 << 16));
         } break;
         case 1 :
         {
            // Angle from angleBetween, clamped to 0..64, so 16 gives ratio 0.25.
            int angle = TableGeometry.angleBetween(nav.positions[targetIndex],
                                                           TableGeometry.cushionMidpoints[pocket],
                                                           nav.positions[0]);
            angle = (angle < 0) ? 0 :
                              (angle > (64 << 16)) ?
                                (64 << 16) : angle;
            ratio = (int)((((long)angle) << 16) / (64 << 16));
         } break;

         case 5:
         {
            // Distance between positions pathIndex and targetIndex, clamped to 12.
            int range = nav.positions[pathIndex][0] - nav.positions[targetIndex][0];
            range   = (int)(((long)range) * range >> 16);
            int b = nav.positions[pathIndex][1] - nav.positions[targetIndex][1];
            b = (int)(((long)b) * b >> 16);
            range = range + b;
            range = MathUtil.sqrt(range);
            range = (range < 0) ? 0 :
                              (range > (12 << 16)) ?
                                (12 << 16) : range;
            ratio = (int)((((long)range) << 16) / (12 << 16));
         } break;

         case 7 :
         {
            // Same as state 0 but clamped to 24, so anything 24 or farther gives 1.0.
            int range = nav.positions[targetIndex][0] - TableGeometry.cushionMidpoints[pocket][0];
            range   = (int)(((long)range) * range >> 16);
            int b = nav.positions[targetIndex][1] - TableGeometry.cushionMidpoints[pocket][1];
            b = (int)(((long)b) * b >> 16);
            range = range + b;
            range = MathUtil.sqrt(range);
            range =  (range < 0) ? 0 :
                              (range > 24 << 16) ?
                                24 << 16 : range;
            ratio = (int)((((long)range) << 16) / (24 << 16));
         } break;

         // Other states keep ratio 1.0; state 2 then lands in its {0, 0} band and gets 0.
         default:
            break;
      }
      // Score times ratio, still on the 0..100 scale.
      difficulty = (((score ^ ratio) & 0x8000000) != 0) ?
                    -(int)((-score * (long)ratio) >> 16) :
                    (int)(((score * (long)ratio)) >> 16);
      int minBound = (DIFFICULTY_BANDS[state][0]) << 16;
      int maxBound = (DIFFICULTY_BANDS[state][1]) << 16;
      int range     = maxBound - minBound;
      // Dividing by 100 gives the fraction of the band to use before interpolating between
      // minBound and maxBound.
      difficulty = (int)((((long)difficulty) << 16) / (100 << 16));
      difficulty = minBound + 
                 (((range ^ difficulty) & 0x8000000) != 0 ?
                  -(int)((-range * (long)difficulty) >> 16) :
                  (int)(((range * (long)difficulty)) >> 16));
   }

   /**
    * A cue rest closer than 48 to nextBall adds up to 40 and one farther away subtracts. A target near
    * the nextPocket midpoint adds up to 20. The total is finally scaled by (100 − score)/100, so a
    * higher score lowers priority.
    */
   public void computePriority(Navigator nav, int stepCost, int preferredBall)
   {
      priority = 0;
      if (nextBall != -1)
      {
         // The 40 term is (48 − distance)/48 times 40: a cue rest 24 away adds 20, and one 96 away
         // subtracts 40.
         int preferredDistance = 48 << 16;
         int a = cueRest[0] - nav.positions[nextBall][0];
         a = (int)(((long)a) * a >> 16);
         int b = cueRest[1] - nav.positions[nextBall][1];
         b = (int)(((long)b) * b >> 16);
         int c = a + b;
         c = preferredDistance - MathUtil.sqrt(c);
         c = (int)((((long)c) << 16) / preferredDistance);
         priority += (((c ^ (40 << 16)) & 0x8000000) != 0)
                  ?  (-((-c * (long)(40 << 16)) >> 16))
                  :  ((c * (long)(40 << 16)) >> 16);

         // Same shape against 84 for the follow-up ball's distance to the nextPocket midpoint: 42
         // adds 10, 168 subtracts 20.
         int preferredGoal = 84 << 16;
         a = nav.positions[nextBall][0] - TableGeometry.cushionMidpoints[nextPocket][0];
         a = (int)(((long)a) * a >> 16);
         b = nav.positions[nextBall][1] - TableGeometry.cushionMidpoints[nextPocket][1];
         b = (int)(((long)b) * b >> 16);
         c = a + b;
         c = preferredGoal - MathUtil.sqrt(c);
         c = (int)((((long)c) << 16) / preferredGoal);
         priority += (((c ^ (20 << 16)) & 0x8000000) != 0)
                  ?  (-((-c * (long)(20 << 16)) >> 16))
                  :  ((c * (long)(20 << 16)) >> 16);
      }
      // A target matching preferredBall adds a flat 20, whatever the state.
      if (preferredBall != -1)
         if (targetIndex == preferredBall)
            priority += (20 << 16);
      if ((state == 3 || state == 4))
      {
         // A negative cellScore counts as 0, so safety shots get at most 100.0 (6553600) from this
         // term.
         cellScore = (0 > cellScore) ? 0 : cellScore;
         priority += 6553600 - cellScore;
      }
      else
      {
         // Other states gain 5 per GameBoard.scoreForBall of the target and, when at most two
         // redMask bits are reachable, 10 more per redMask bit set in cueHits.
         priority += (5 << 16) * GameBoard.scoreForBall(targetIndex);
         if (MathUtil.bitCount(nav.getReachable(GameBoard.redMask)) <= 2)
            priority += (10 << 16) * MathUtil.bitCount(cueHits & GameBoard.redMask);
      }
      // Example: score 50.0 gives invScore 0.5 and halves the priority; a score above 100.0 makes
      // invScore negative.
      int invScore = (int)((((long)((100 << 16) - score)) << 16) / (100 << 16));
      priority = (((priority ^ invScore) & 0x8000000) != 0)
                 ? -(int)((-priority * (long)invScore) >> 16)
                 :  (int)((priority * (long)invScore) >> 16);       
   }

   /**
    * flag is a bit number; setStatus sets the same bit.
    */
   public boolean hasStatus(int flag)
   {
      return (statusFlags & (1 << flag)) != 0;
   }

   public void setStatus(int flag)
   {
      statusFlags |= (1 << flag);
   }
}
