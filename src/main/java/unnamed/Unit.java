package unnamed;

public class Unit
{
   /**
    * Indexed by state and giving the {min, max} band that computeProgress maps into. Only states
    * 0, 1, 5 and 7 have bands, and a state above 7 would overrun the table.
    */
   public static final int[][] COORDS =
   {   
      {10, 70}, {20, 80}, 
      {0, 0}, {0, 0}, {0, 0},
      {30, 90},
      {0, 0}, {40, 100}                          
   };
   
   public static final int DOUBLE_STEP = TableGeometry.outerLength * 2;
   public static final int STEP = 1 * TableGeometry.outerLength;

   public int x;
   public int y;
   public int heading;
   public int[] pos = new int[2];
   public int[] target = new int[2];
   public int[] velocity = new int[2];
   public int speed;
   public int level;
   public short targetIndex;
   public short pathIndex;
   public short kind;
   public short attackTarget = -1;
   public short goalIndex;   
   public short stance;
   public int statusFlags = 0;
   public int score;
   public int progress;
   public int state;
   public int priority;
   /**
    * 100.0 in 16.16 fixed point, the same scale as score and priority.
    */
   public int fatigue = 100 << 16;

   public Unit()
   {
   }

   /**
    * The copy gets its own arrays, so changing its pos, target or velocity leaves this unit
    * untouched.
    */
   public Unit copy()
   {
      Unit copy = new Unit();
      copy.x = x;       copy.y = y;
      copy.heading = heading;
      copy.pos[0] = pos[0];         copy.pos[1] = pos[1];
      copy.velocity[0] = velocity[0];
      copy.velocity[1] = velocity[1];
      copy.target[0] = target[0];   copy.target[1] = target[1];
      copy.targetIndex = targetIndex;
      copy.pathIndex= pathIndex;
      copy.attackTarget = attackTarget;
      copy.goalIndex = goalIndex;
      copy.kind = kind;
      copy.priority = priority;
      copy.state = state;
      copy.score = score;
      copy.progress = progress;
      copy.speed = speed;
      copy.level = level;
      copy.statusFlags = statusFlags;
      copy.stance = stance;
      copy.fatigue = fatigue;
      return copy;
   }

   public boolean isBusy()
   {
      return (state == 3 || state == 4);
   }

   /**
    * Works in 16.16 and sums 10·x, 10·|y|, 15 per level bit (at most 2 bits),
    * 20·speed/DOUBLE_STEP, the status bonuses and 30·distance/STEP. It then rescales against 150:
    * a sum of 75.0 gives 0.5, then 50.0. States 3, 4 and 6 score 0.
    */
   public void computeScore(Navigator nav)
   {
      score = 0;
      if (state == 3 || state == 4 || state == 6)
         return;
      score += ((((10 << 16) ^ x) & 0x8000000) != 0)
                ? -(((long)(-10 << 16)) * x >> 16) 
                : (((long)(10 << 16)) * x) >> 16;

      score += (((((10 << 16) ^ (y < 0 ? -y : y)) & 0x8000000)) != 0)
                ? -((long)(-10 << 16) * (y < 0 ? -y :  y) >> 16)
                : ((long)(10 << 16) * (y < 0 ? -y :  y) >> 16);

      if (!(level == 0))
      {
         int numLevels = (MathUtil.bitCount(level) < 2) ? 
                                MathUtil.bitCount(level) : 2;
         score += (15 << 16) * numLevels;
      }
      int score_speed = (int)((((long)speed) << 16) / ((long)DOUBLE_STEP));
      score += (((score_speed ^ (20 << 16)) & 0x8000000) != 0)
                ? (-((long)(-score_speed * (long)(20 << 16)) >> 16))
                : ((long)(score_speed * (long)(20 << 16)) >> 16);

      if (hasStatus(0))
         score += (30 << 16);
      if (hasStatus(1))
         score += (20 << 16);

      int score_index = nav.positions[0][0] - nav.positions[pathIndex][0];
      int score_par = nav.positions[0][1] - nav.positions[pathIndex][1];
      // Squares are taken in 64 bits and shifted back so they stay in 16.16.
      score_index  = (int)(((long)score_index * score_index) >> 16);
      score_par    = (int)(((long)score_par   * score_par)   >> 16);
      int score_dist = MathUtil.sqrt(score_index + score_par);
      score_dist = (int)((((long)score_dist) << 16) / STEP);
      score += (((score_dist ^ (30 << 16)) & 0x8000000) != 0)
                   ? (-((long)(-score_dist * ((long)(30 << 16))) >> 16))
                   : (((long)(score_dist * (long)(30 << 16))) >> 16);
      score = (int)((((long)score) << 16) / ((long)(150 << 16)));
      score *= 100;
   }

   /**
    * Example: state 0, band 10..70, score 50.0 and ratio 0.5 give 25.0, divided by 100 that is
    * 0.25, so progress is 10 + 60·0.25 = 25.0.
    */
   public void computeProgress(Navigator nav)
   {
      if (state == 3 || state == 4 || state == 6)
      {
         progress = 0;
         return;
      }
      // distance or angle scaled to 0..1 in 16.16 fixed point
      int maxRange = 1 << 16;
      switch(state)
      {
         case 0 :
         {
            int range = nav.positions[targetIndex][0] - TableGeometry.cushionMidpoints[kind][0];
            range   = (int)(((long)range) * ((long)range) >> 16);
            int b = nav.positions[targetIndex][1] - TableGeometry.cushionMidpoints[kind][1];
            b = (int)(((long)b) * ((long)b) >> 16);
            range = range + b;
            range = MathUtil.sqrt(range);
            // The clamp to 84 keeps the ratio within 0..1.
            range = (range < 0) ? 0 :
                              (range > (84 << 16)) ?
                                (84 << 16) : range;
            maxRange = (int)((((long)range) << 16) / ((long)(84 << 16)));
         } break;
         case 1 :
         {
            int angle = TableGeometry.angleBetween(nav.positions[targetIndex],
                                                           TableGeometry.cushionMidpoints[kind],
                                                           nav.positions[0]);
            angle = (angle < 0) ? 0 :
                              (angle > (64 << 16)) ?
                                (64 << 16) : angle;
            maxRange = (int)((((long)angle) << 16) / ((long)(64 << 16)));
         } break;

         case 5:
         {
            int range = nav.positions[pathIndex][0] - nav.positions[targetIndex][0];
            range   = (int)(((long)range) * ((long)range) >> 16);
            int b = nav.positions[pathIndex][1] - nav.positions[targetIndex][1];
            b = (int)(((long)b) * ((long)b) >> 16);
            range = range + b;
            range = MathUtil.sqrt(range);
            range = (range < 0) ? 0 :
                              (range > (12 << 16)) ?
                                (12 << 16) : range;
            maxRange = (int)((((long)range) << 16) / ((long)(12 << 16)));
         } break;

         case 7 :
         {
            int range = nav.positions[targetIndex][0] - TableGeometry.cushionMidpoints[kind][0];
            range   = (int)(((long)range) * ((long)range) >> 16);
            int b = nav.positions[targetIndex][1] - TableGeometry.cushionMidpoints[kind][1];
            b = (int)(((long)b) * ((long)b) >> 16);
            range = range + b;
            range = MathUtil.sqrt(range);
            range =  (range < 0) ? 0 :
                              (range > 24 << 16) ?
                                24 << 16 : range;
            maxRange = (int)((((long)range) << 16) / ((long)(24 << 16)));
         } break;

         default:
            break;
      }
      progress = 0; 
      progress = (((score ^ maxRange) & 0x8000000) != 0) ?
                    -(int)((long)(-score * (long)maxRange) >> 16) :
                    (int)(((long)(score * (long)maxRange)) >> 16);
      int minBound = (COORDS[state][0]) << 16;
      int maxBound = (COORDS[state][1]) << 16;
      int range     = maxBound - minBound;
      progress = (int)((((long)progress) << 16) / ((long)(100 << 16)));
      progress = minBound + 
                 (((range ^ progress) & 0x8000000) != 0 ?
                  -(int)((long)(-range * (long)progress) >> 16) :
                  (int)(((long)(range * (long)progress)) >> 16));
   }

   /**
    * An attack target closer than 48 adds up to 40 and one farther away subtracts. A target near
    * the goal midpoint adds up to 20. The total is finally scaled by (100 − score)/100, so a
    * higher score lowers priority.
    */
   public void computePriority(Navigator nav, int finalBall, int arrived)
   {
      priority = 0;
      if (attackTarget != -1)
      {
         int preferredDistance = 48 << 16;
         int a = velocity[0] - nav.positions[attackTarget][0];
         a = (int)(((long)a) * ((long)a) >> 16);
         int b = velocity[1] - nav.positions[attackTarget][1];
         b = (int)(((long)b) * ((long)b) >> 16);
         int c = a + b;
         c = preferredDistance - MathUtil.sqrt(c);
         c = (int)((((long)c) << 16) / ((long)preferredDistance));
         priority += (((c ^ (40 << 16)) & 0x8000000) != 0)
                  ?  (-((long)(-c * (long)(40 << 16)) >> 16))
                  :  ((long)(c * (long)(40 << 16)) >> 16);

         int preferredGoal = 84 << 16;
         a = nav.positions[attackTarget][0] - TableGeometry.cushionMidpoints[goalIndex][0];
         a = (int)(((long)a) * ((long)a) >> 16);
         b = nav.positions[attackTarget][1] - TableGeometry.cushionMidpoints[goalIndex][1];
         b = (int)(((long)b) * ((long)b) >> 16);
         c = a + b;
         c = preferredGoal - MathUtil.sqrt(c);
         c = (int)((((long)c) << 16) / ((long)preferredGoal));
         priority += (((c ^ (20 << 16)) & 0x8000000) != 0)
                  ?  (-((long)(-c * (long)(20 << 16)) >> 16))
                  :  ((long)(c * (long)(20 << 16)) >> 16);
      }
      if (arrived != -1)
         if (targetIndex == arrived)
            priority += (20 << 16);
      if ((state == 3 || state == 4))
      {
         // A negative fatigue counts as 0, so busy units get at most 100.0 (6553600) from this
         // term.
         fatigue = (0 > fatigue) ? 0 : fatigue;
         priority += 6553600 - fatigue;
      }
      else
      {
         priority += (5 << 16) * GameBoard.scoreForBall(targetIndex);
         if (MathUtil.bitCount(nav.getReachable(GameBoard.redMask)) <= 2)
            priority += (10 << 16) * MathUtil.bitCount(level & GameBoard.redMask);
      }
      int invScore = (int)((((long)((100 << 16) - score)) << 16) / ((long)(100 << 16)));
      priority = (((priority ^ invScore) & 0x8000000) != 0)
                 ? -(int)((long)(-priority * (long)invScore) >> 16)
                 :  (int)((long)(priority * (long)invScore) >> 16);       
   }

   /**
    * flag is a bit index from 0 to 31.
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
