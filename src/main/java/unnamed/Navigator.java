/*
 * Tracks ball positions and works out, for each ball, which of six pockets it can be sent into,
 * caching the results until balls move. computePockets checks each pocket's distance and angle,
 * builds an angle window that narrows with distance, and casts a ray to find a blocking ball. The
 * results go into pocketMasks, the packed windows table, the reachable and validMask bit sets, and
 * blockedBalls. update and reset invalidate these caches, and the getters recompute lazily for any
 * ball whose validMask bit is clear. A full turn of angle is 16777216, and positions are 16.16
 * fixed point.
 */
package unnamed;

public class Navigator {
    /**
     * Default low and high angle for each pocket, used unchanged when the ball is within 327680 of
     * that pocket.
     */
    public static final int[][] ZONE_BOUNDS = new int[][]{{2097152, 10485760}, {6291456, 14680064}, {14680064, 14680064}, {6291456, 18874368}, {14680064, 6291456}, {14680064, 14680064}};
    /**
     * Scratch vectors shared by every instance and overwritten by isReachable, computePockets and
     * findBlocker.
     */
    private static int[] scratchA = new int[2];
    private static int[] scratchB = new int[2];
    public int[][] positions = new int[22][2];
    public int activeMask;
    /**
     * One packed angle window per pocket and ball, indexed pocket * 22 + ball for 6 pockets by 22
     * balls.
     */
    private int[] windows = new int[132];
    /**
     * One bit per ball that has at least one unblocked pocket.
     */
    private int reachable = 0;
    /**
     * For each ball, one bit per pocket that is in range and unblocked.
     */
    private byte[] pocketMasks = new byte[22];
    /**
     * One bit per ball whose cached pocket data is current.
     */
    private int validMask;
    /**
     * Indexed by a blocking ball; holds the bits of the balls whose path to a pocket it blocked.
     */
    public int[] blockedBalls = new int[22];

    public Navigator() {
    }

    public void update(int[][] newPositions, int changedMask, int mask) {
        int ball = -1;

        while(true) {
            ball = MathUtil.nextBit(changedMask, ball);
            if (ball == -1) {
                this.activeMask = mask;
                // Clearing bit 0 leaves ball 0 out of this test, so a move of any other ball in
                // mask drops every cached result; e.g. changedMask 5 (balls 0 and 2) with ball 2
                // in mask clears everything. Otherwise only the dependents recorded in
                // blockedBalls are cleared.
                if (MathUtil.bitCount(changedMask & mask & -2) > 0) {
                    this.validMask = 0;
                    this.reachable = 0;
                } else {
                    // Invalidate only the balls whose paths were blocked by a moved ball.
                    int moved = 0;

                    while((moved = MathUtil.nextBit(changedMask, moved)) != -1) {
                        int dependents = this.blockedBalls[moved];
                        if (dependents > 0) {
                            int dependent = -1;

                            while((dependent = MathUtil.nextBit(dependents, dependent)) != -1) {
                                int bit = 1 << dependent;
                                this.validMask &= ~bit;
                                this.reachable &= ~bit;
                            }
                        }
                    }
                }

                return;
            }

            // Positions of balls outside changedMask are left as they were.
            this.positions[ball][0] = newPositions[ball][0];
            this.positions[ball][1] = newPositions[ball][1];
        }
    }

    public void reset(int[][] newPositions) {
        // Only the first newPositions.length balls are copied, while the caches are dropped in
        // full.
        for (int i = 0; i < newPositions.length; ++i) {
            this.positions[i][0] = newPositions[i][0];
            this.positions[i][1] = newPositions[i][1];
        }

        this.validMask = 0;
        this.reachable = 0;
    }

    public void setMask(int mask) {
        this.activeMask = mask;
    }

    /**
     * Both ends of the range are inclusive. For example, low 15728640 with high 1048576 wraps:
     * shift becomes 1048576 and the range tested becomes 0..2097152.
     */
    public boolean inZone(int angle, int low, int high) {
        int shift;
        if (low > high) {
            // The range wraps around a full turn; shift it so it starts at zero.
            shift = 16777216 - low;
            int end = high + shift;
            int shifted = angle + shift & 16711680;
            return shifted >= 0 && shifted <= end;
        } else {
            return angle >= low && angle <= high;
        }
    }

    public int getPocketMask(int ball) {
        // Recomputes only when the ball's validMask bit is clear; getLowBound and getHighBound use
        // the same check.
        if ((this.validMask & 1 << ball) == 0) {
            this.computePockets(ball);
        }

        return this.pocketMasks[ball];
    }

    /**
     * Returns the pocket in the pocket mask whose cushion point is closest, or -1 when the mask is
     * empty. Squares are taken in long and shifted back so that 16.16 products do not overflow an
     * int.
     */
    public int nearestPocket(int ball) {
        int nearest = -1;
        int best = Integer.MAX_VALUE;
        int point = -1;
        int mask = this.getPocketMask(ball);

        while ((point = MathUtil.nextBit(mask, point)) != -1) {
            // Indexes cushionPoints by the bits of the pocket mask. Squared distances are enough
            // here, because only their order matters.
            long dx = TableGeometry.cushionPoints[point][0] - this.positions[ball][0];
            long dy = TableGeometry.cushionPoints[point][1] - this.positions[ball][1];
            int distance = (int)(dx * dx >> 16) + (int)(dy * dy >> 16);
            if (distance < best) {
                best = distance;
                nearest = point;
            }
        }

        return nearest;
    }

    public int getLowBound(int ball, int pocket) {
        if ((this.validMask & 1 << ball) == 0) {
            this.computePockets(ball);
        }

        // Unpacks the upper 16 bits and shifts them left by 8, so a bound comes back with its low
        // 8 bits zero; e.g. a stored half of 0x1234 gives 0x123400.
        return ((this.windows[pocket * 22 + ball] & ~0xffff) >> 16 & 65535) << 8;
    }

    public int getHighBound(int ball, int pocket) {
        if ((this.validMask & 1 << ball) == 0) {
            this.computePockets(ball);
        }

        // Takes the lower 16 bits and restores them the same way.
        return ((this.windows[pocket * 22 + ball] & 0xffff) & 65535) << 8;
    }

    /**
     * Returns a bitmask, not a count. Balls that are already valid are skipped inside
     * computePockets.
     */
    public int getReachable(int mask) {
        int ball;
        // Recomputes only when some ball in mask is stale.
        if ((this.validMask & mask) != mask) {
            ball = -1;

            while((ball = MathUtil.nextBit(mask, ball)) != -1) {
                this.computePockets(ball);
            }
        }

        return this.reachable & mask;
    }

    public boolean isReachable(int[] point, int ball, int pocket) {
        // Measures the angle of point as seen from a spot lineWidth past the ball, on the side
        // away from the pocket. It then tests that angle against the ball's window for this
        // pocket.
        this.project(scratchB, ball, pocket, 1);
        scratchA[0] = point[0] - scratchB[0];
        scratchA[1] = point[1] - scratchB[1];
        int angle = TableGeometry.getAngle(scratchA);
        if (this.inZone(angle, this.getLowBound(ball, pocket), this.getHighBound(ball, pocket))) {
            return true;
        } else {
            return false;
        }
    }

    public boolean compareEdge(int edge, int ball) {
        // Compares ball 0's coordinate with the given ball's along one of four sides; e.g. edge 0
        // is true when ball 0 has the larger x. Any other edge value gives false.
        switch(edge) {
        case 0:
            return this.positions[0][0] > this.positions[ball][0];
        case 1:
            return this.positions[0][1] < this.positions[ball][1];
        case 2:
            return this.positions[0][0] < this.positions[ball][0];
        case 3:
            return this.positions[0][1] > this.positions[ball][1];
        default:
            return false;
        }
    }

    public void computePockets(int ball) {
        if ((this.validMask & 1 << ball) == 0) {
            // Pocket bits are rebuilt from scratch here, but reachable and blockedBalls bits are
            // only ever added.
            this.pocketMasks[ball] = 0;
            int[] position = this.positions[ball];

            for(int pocket = 0; pocket < 6; ++pocket) {
                int[] pocketPoint = TableGeometry.cushionMidpoints[pocket];
                long dx = position[0] - pocketPoint[0];
                long dy = position[1] - pocketPoint[1];
                int distance = MathUtil.sqrt((int)(dx * dx >> 16) + (int)(dy * dy >> 16));
                // Pockets 2 and 3 get a shorter reach and must also see the ball within a fixed
                // angle range.
                int maxDistance = pocket != 2 && pocket != 3 ? 6291456 : 5505024;
                if (distance <= maxDistance) {
                    scratchA[0] = position[0] - pocketPoint[0];
                    scratchA[1] = position[1] - pocketPoint[1];
                    int angle = TableGeometry.getAngle(scratchA);
                    if ((pocket != 2 || angle >= 2097152 && angle <= 6291456) && (pocket != 3 || angle <= 14680064 && angle >= 10485760)) {
                        int lowBound = ZONE_BOUNDS[pocket][0];
                        int highBound = ZONE_BOUNDS[pocket][1];
                        int margin = 0;
                        // Near a pocket, the fixed ZONE_BOUNDS are used. Farther out, the window
                        // is centred on the ball's own angle from the pocket.
                        if (distance > 327680) {
                            // The accepted angle range narrows as the ball moves away from the pocket.
                            int falloff = 0;
                            if (distance <= 3932160) {
                                // falloff drops from 65536 at distance 327680 to 0 at 3932160, and
                                // stays 0 beyond that.
                                falloff = (int)(((long)(3604480 - (distance - 327680)) << 16) / 3604480L);
                            }

                            // spread is 2752512 plus 1441792 scaled by falloff. It is 4194304
                            // right at 327680, 2752512 at 3932160 or farther, and e.g. 3473408 at
                            // 2129920, where falloff is 32768.
                            int spread = (((falloff ^ 1441792) & 0x8000000) != 0 ? -(int)(-falloff * 1441792L >> 16)
                                    : (int)(falloff * 1441792L >> 16)) + 2752512;
                            // Adding a full turn keeps angle - spread non-negative before the mask
                            // wraps it and drops the low 16 bits.
                            lowBound = 16777216 + angle - spread & 16711680;
                            highBound = angle + spread & 16711680;
                        }

                        // Pack both bounds into one int: low bound in the upper 16 bits, high bound in the lower.
                        this.windows[pocket * 22 + ball] = (lowBound & 16776960) >> 8 << 16 | (highBound & 16776960) >> 8;
                        this.project(scratchB, ball, pocket, 1);
                        // Casts a ray from the ball to the pocket midpoint; a hit on ball 0 does
                        // not count as blocking.
                        int blocker = this.findBlocker(position, pocketPoint, 0);
                        if (blocker == -1) {
                            this.pocketMasks[ball] |= 1 << pocket;
                            this.reachable |= 1 << ball;
                        } else {
                            // Recorded so that a later update that moves the blocker invalidates
                            // just this ball.
                            this.blockedBalls[blocker] |= 1 << ball;
                        }
                    }
                }
            }

            // The ball is marked valid even when no pocket qualified, so it is not recomputed
            // until invalidated.
            this.validMask |= 1 << ball;
        }
    }

    public int findBlocker(int[] from, int[] to, int ignored) {
        scratchA[0] = to[0] - from[0];
        scratchA[1] = to[1] - from[1];
        Rotator.normalize(scratchA, scratchA);
        // Only balls in activeMask are tested.
        int hit = GameBoard.castToBall(this.positions, from, scratchA, scratchB, this.activeMask);
        return hit != ignored && hit != -1 ? hit : -1;
    }

    public void project(int[] out, int ball, int pocket, int scale) {
        // The direction from the pocket midpoint to the ball, after Rotator.normalize, is scaled
        // by lineWidth * scale and added to the ball's position. This gives a point past the ball,
        // on the far side from the pocket.
        out[0] = this.positions[ball][0] - TableGeometry.cushionMidpoints[pocket][0];
        out[1] = this.positions[ball][1] - TableGeometry.cushionMidpoints[pocket][1];
        Rotator.normalize(out, out);
        out[0] = this.positions[ball][0] + (((out[0] ^ TableGeometry.lineWidth * scale) & 0x8000000) != 0
                ? -(int)((long)-out[0] * (TableGeometry.lineWidth * scale) >> 16)
                : (int)((long)out[0] * (TableGeometry.lineWidth * scale) >> 16));
        out[1] = this.positions[ball][1] + (((out[1] ^ TableGeometry.lineWidth * scale) & 0x8000000) != 0
                ? -(int)((long)-out[1] * (TableGeometry.lineWidth * scale) >> 16)
                : (int)((long)out[1] * (TableGeometry.lineWidth * scale) >> 16));
    }

    public void unproject(int[] point, int ball, int target) {
        // Builds the same kind of point around target: a point lineWidth from target, on the side
        // away from the given point.
        point[0] = this.positions[target][0] - point[0];
        point[1] = this.positions[target][1] - point[1];
        Rotator.normalize(point, point);
        point[0] = this.positions[target][0] + (((point[0] ^ TableGeometry.lineWidth) & 0x8000000) != 0
                ? -(int)((long)-point[0] * TableGeometry.lineWidth >> 16)
                : (int)((long)point[0] * TableGeometry.lineWidth >> 16));
        point[1] = this.positions[target][1] + (((point[1] ^ TableGeometry.lineWidth) & 0x8000000) != 0
                ? -(int)((long)-point[1] * TableGeometry.lineWidth >> 16)
                : (int)((long)point[1] * TableGeometry.lineWidth >> 16));
    }
}
