/*
 * Plans an automated shot for the cue ball in a 16.16 fixed-point table model. plan clears the
 * candidate list and runs a series of generators, most of them only while nothing has been
 * accepted yet. Each generator builds Unit shots from Navigator geometry and TableGeometry points.
 * Most keep a shot only after a search over power steps finds one that a simulation on
 * GameBoard.positions accepts; those simulations step balls through game.previewStep and write
 * back the positions they backed up. addCandidate scores and filters each shot, sortCandidates and
 * refinePaths rank and extend the list, and pickBestCandidate or pickRandomCandidate returns the
 * chosen Unit. bind must run before plan, since every generator reads board and game.
 */
package unnamed;

import java.util.Vector;

/**
 * Builds, simulates and ranks candidate shots. Every simulation runs on GameBoard.positions and
 * puts the balls it moved back before returning. The static scratch arrays are shared by every
 * instance, so only one plan or simulation may run at a time.
 */
public class Launcher {
    /**
     * Sorted snapshot of candidates, rebuilt by sortCandidates. expandCell and refinePaths walk
     * it, so it must have been sorted at least once before either runs. Later addCandidate calls
     * do not update it.
     */
    private Unit[] candidateMoves = null;

    /**
     * Absolute cue placements in 16.16. plan draws only rows 2 to 5 with randomInRange(2, 5),
     * while addSeedMove may draw any of the six rows. Row 1 lies 12.0 (786432) further in the
     * negative y direction than the others.
     */
    public static final int[][] edgeOffsets = {
        {0, -TableGeometry.baulkLineY},
        {0, -(TableGeometry.baulkLineY + 786432)},
        {TableGeometry.halfWidthLimit, -TableGeometry.baulkLineY},
        {-TableGeometry.halfWidthLimit, -TableGeometry.baulkLineY},
        {TableGeometry.halfWidthLimit >> 1, -TableGeometry.baulkLineY},
        {-(TableGeometry.halfWidthLimit >> 1), -TableGeometry.baulkLineY}
    };

    /**
     * Used instead of edgeOffsets whenever GameBoard.canUndo() is true. The x offsets step out by
     * one line width on each side, and every row shares the same y.
     */
    public static final int[][] farOffsets = {
        {TableGeometry.lineWidth, -TableGeometry.baulkLineY},
        {-TableGeometry.lineWidth, -TableGeometry.baulkLineY},
        {2 * TableGeometry.lineWidth, -TableGeometry.baulkLineY},
        {-2 * TableGeometry.lineWidth, -TableGeometry.baulkLineY},
        {3 * TableGeometry.lineWidth, -TableGeometry.baulkLineY},
        {-3 * TableGeometry.lineWidth, -TableGeometry.baulkLineY}
    };

    /**
     * Direction toward the cue placement in addAdjacentMoves, a 16.16 unit vector until it is
     * scaled by three line widths.
     */
    private static int[] moveDelta = new int[2];
    /**
     * Cue position and third coordinate saved by addAdjacentMoves before its trial placements, and
     * written back when it ends.
     */
    private static int[] savedOrigin = new int[3];
    /**
     * Unit direction from the chosen cushion midpoint to the ball in addAdjacentMoves; all three
     * placement directions are derived from it.
     */
    private static int[] diffBuf = new int[2];

    /**
     * Eight trial cue spots for addSlideMoves, going once around the ball from the +y spot. They
     * lie three line widths out on the axes, and two or three line widths per axis on the
     * diagonals.
     */
    private static final int[][] ringOffsets = {
        {0, TableGeometry.lineWidth * 3},
        {TableGeometry.lineWidth * 2, TableGeometry.lineWidth * 2},
        {TableGeometry.lineWidth * 3, 0},
        {TableGeometry.lineWidth * 3, -TableGeometry.lineWidth * 2},
        {0, -TableGeometry.lineWidth * 3},
        {-TableGeometry.lineWidth * 2, -TableGeometry.lineWidth * 2},
        {-TableGeometry.lineWidth * 3, 0},
        {-TableGeometry.lineWidth * 2, TableGeometry.lineWidth * 2}
    };

    /**
     * tmpPoint, tmpVector and tmpVertex are shared scratch points. tmpVector is overwritten by
     * isValidLink, project and unproject, so a value in it lasts only until the next such call in
     * the same method.
     */
    private static int[] tmpPoint = new int[2];
    private static int[] tmpVector = new int[2];
    private static int[] tmpVertex = new int[2];
    /**
     * pointPair and tangentSides receive the two side points and their ±1.0 signs from
     * computeTangents. makeCandidate and addCornerMoves read them right after that call.
     */
    private static int[][] pointPair = new int[2][2];
    private static int[] tangentSides = new int[2];
    /**
     * Direction that checkSegment builds from an angle and hands to offsetAlongNormal; its third
     * entry stays 0.
     */
    private static int[] sampleVector = new int[3];
    /**
     * The only scratch buffer that belongs to the instance. computeTangents, searchAngle and every
     * simulation write it, and checkSweep and segmentCrossesCell overwrite it in the middle of
     * simulateMove and simulateTarget. It therefore carries nothing from one call to the next.
     */
    private int[] deltaBuf = new int[2];
    /**
     * Cue position before applyForce, written back by each simulation on its exits.
     */
    private static int[] savedState = new int[3];
    /**
     * Target ball position, taken right after the cue's first contact and before the target is
     * stepped.
     */
    private static int[] targetBackup = new int[3];
    /**
     * prevPos and curPos are the cue's positions before and after each previewStep. Their
     * difference gives each path segment, used both for pathLength and for the crossing tests.
     */
    private static int[] prevPos = new int[3];
    private static int[] curPos = new int[3];
    /**
     * Filled by checkSweep with the crossing point; simulateMove measures its distance from the
     * anchor.
     */
    private static int[] segmentHit = new int[3];

    /**
     * targetDir is the anchor for simulateMove: the projected spot of nextBall for nextPocket.
     * boundsBuf holds that pair's low and high bounds, which are passed as the limits.
     */
    private static int[] targetDir = new int[2];
    private static int[] boundsBuf = new int[2];

    /**
     * Half-side of the square tested in isNearTarget.
     */
    public static final int searchRadius = TableGeometry.lineWidth * 3;

    /**
     * Cell edges and cell centre, written by setCellBounds and setCellCenter. cellMin is inclusive
     * and cellMax exclusive in segmentCrossesCell's tests. simulateTarget reads them, so they must
     * describe the chosen cell before it runs.
     */
    private static int[] cellMin = new int[2];
    private static int[] cellMax = new int[2];
    private static int[] cellCenter = new int[2];

    /**
     * Integer axis directions for the four cell edges in segmentCrossesCell: dirDown and dirRight
     * start at cellMin, dirUp and dirLeft at cellMax.
     */
    private static int[] dirDown = {0, 1};
    private static int[] dirUp = {0, -1};
    private static int[] dirLeft = {-1, 0};
    private static int[] dirRight = {1, 0};

    /**
     * Scores of the 3 x 6 cells at index col + row * 3, written by chooseBestCell and read by
     * cellScoreAt.
     */
    private static int[] cellScores = new int[18];
    /**
     * Lowest cell score seen on a missed placement, and the power that produced it.
     * tryPlaceCandidate resets both before each search, and simulateTarget updates them.
     */
    private static int bestScore;
    private static int bestPower;

    /**
     * Every Unit accepted by addCandidate since the last plan call, in insertion order.
     */
    private Vector candidates = new Vector(3, 3);
    /**
     * Separate navigator that refinePaths loads with the target ball removed. simulateMove uses it
     * to check the line from the cue's rest point to the anchor.
     */
    private Navigator pathChecker = new Navigator();

    /**
     * Set only by pickBestCandidate from a chosen state 0 shot, and passed into every later
     * computePriority call. It becomes -1 or 0 again whenever that shot's nextBall is.
     */
    private int preferredBall = -1;

    private Navigator board;
    private GameBoard game;

    /**
     * 16.16 values: maxCost is 100.0 and stepCost is 10.0. powerStep is the power step, out of 28,
     * used by every search.
     */
    public static int maxCost = 65536 * 100;
    public static int stepCost = 65536 * 10;
    public static int powerStep = 2;
    /**
     * Number of balls with a non-empty pocket mask that refinePaths may expand per candidate.
     */
    public static int branchLimit = 1;
    /**
     * Cleared at the start of plan and set just before the fallback to addDiagonalMoves. While it
     * is true, pickBestCandidate draws at random and plan skips expandCell.
     */
    public static boolean forceFallback = false;

    /**
     * Must be called before plan or any simulation: every generator and simulation reads board and
     * game without a null check.
     */
    public void bind(Navigator board, GameBoard game) {
        this.board = board;
        this.game = game;
    }

    // Orders the collected candidates by descending priority.
    private void sortCandidates() {
        // Selection sort: each pass scans the entries not yet marked in usedMask and takes the
        // highest priority, so ties keep insertion order. Priorities [5, 9, 5] give the order 1,
        // 0, 2. usedMask has one int bit per index, which limits this sort to 32 candidates.
        candidateMoves = new Unit[candidates.size()];
        int usedMask = 0;
        for (int rank = 0; rank < candidates.size(); rank++) {
            int bestPriority = -2147483647;
            int bestIndex = -1;
            for (int idx = 0; idx < candidates.size(); idx++) {
                if ((usedMask & (1 << idx)) != 0) {
                    continue;
                }
                Unit cand = (Unit)candidates.elementAt(idx);
                if (cand.priority > bestPriority) {
                    bestIndex = idx;
                    bestPriority = cand.priority;
                }
            }
            usedMask |= (1 << bestIndex);
            candidateMoves[rank] = (Unit)candidates.elementAt(bestIndex);
        }
    }

    /**
     * Rebuilds candidates on every call. When isReadyForShot is true, that case is handled and the
     * method returns at once. Otherwise the generators below run in order, most only while nothing
     * has been accepted. The result is then either sorted and refined, or filled by fallback
     * generators that use the next shot mask.
     */
    public void plan(int mode) {
        candidates.removeAllElements();
        forceFallback = false;
        int shotMask = game.currentShotMask();
        // Only addAdjacentMoves and addLinkMoves use reachableMask, the navigator's subset of the
        // current hit mask.
        int reachableMask = board.getReachable(game.currentHitMask());

        game.computeHitMask();

        if (game.isReadyForShot()) {
            // canContinue chooses between placing the cue and building side-point shots from
            // there, or adding a single seed shot toward the nearest ball.
            if (GameBoard.canContinue()) {
                int[][] offsets = GameBoard.canUndo() ? farOffsets : edgeOffsets;
                // randomInRange(2, length - 1) leaves rows 0 and 1 out of this draw.
                int[] offset = offsets[GameBoard.randomInRange(2, offsets.length - 1)];
                // The cue position lives in both GameBoard.positions and board.positions, and
                // every cue placement writes both.
                GameBoard.positions[0][0] = offset[0];
                GameBoard.positions[0][1] = offset[1];
                board.positions[0][0] = offset[0];
                board.positions[0][1] = offset[1];
                // Every cue placement in this class sets the third coordinate to halfLineWidth.
                GameBoard.positions[0][2] = TableGeometry.halfLineWidth;
                // makeCandidate gives at most one shot per ball here, measured from the placement
                // just written.
                addCandidatesFor(shotMask, shotMask);
                if (!this.hasCandidates()) {
                    addCornerMoves(shotMask, shotMask);
                }
                // expandCell runs even when both calls added nothing; its loop then has no
                // candidates to copy.
                expandCell(shotMask);
            } else {
                addSeedMove(shotMask);
            }
            return;
        }

        // level is fixed at 100, so each of the thresholds 40, 20 and 60 below passes. Only losing
        // and hasCandidates decide which generators run.
        int level = 100;

        // With the ball in hand and no undo, placements beside the best-scoring ball are tried
        // first. Any candidates they add keep addFreeMoves and the generators after it from
        // running.
        if (GameBoard.ballInHand && !GameBoard.canUndo()) {
            addAdjacentMoves(shotMask, reachableMask);
        }

        // A losing position skips the four generators below. Only candidates from
        // addAdjacentMoves, if any, can then reach the sorted branch.
        boolean losing = game.isLosing();

        if (!losing && !this.hasCandidates()) {
            this.addFreeMoves(shotMask);
        }
        if (!losing && level >= 40 && !this.hasCandidates()) {
            this.addLinkMoves(shotMask, reachableMask);
        }
        if (!losing && level >= 20 && !this.hasCandidates()) {
            this.addRotatedMoves(shotMask);
        }
        if (!losing && level >= 60 && !this.hasCandidates()) {
            this.addSplitMoves(shotMask);
        }
        if (this.hasCandidates()) {
            // sortCandidates must run before refinePaths, which walks candidateMoves. The shots
            // refinePaths adds go into candidates only, and pickBestCandidate scans candidates, so
            // they still compete.
            sortCandidates();
            if (!GameBoard.isFreeAim()) {
                this.refinePaths();
            }
            return;
        } else {
            // nextMask chooses the balls for the free-ball retry and scores the cells in
            // expandCell.
            int nextMask = game.peekNextShot();
            if (GameBoard.ballInHand && !GameBoard.canUndo()) {
                // Same ball-in-hand condition as above; ring placements around each ball are tried
                // before plain side-point shots.
                this.addSlideMoves(shotMask);
            }
            if (!this.hasCandidates()) {
                this.addCandidatesFor(shotMask, nextMask);
                if (GameBoard.freeBall && !this.hasCandidates()) {
                    this.addCandidatesFor(nextMask, nextMask);
                }
            }
            if (!this.hasCandidates()) {
                this.addCornerMoves(shotMask, nextMask);
            }
            if (!this.hasCandidates()) {
                // Set before the diagonal moves, whether or not they add anything, so
                // pickBestCandidate draws at random and expandCell is skipped below.
                forceFallback = true;
                this.addDiagonalMoves(shotMask, nextMask);
            }
            if (!forceFallback && this.hasCandidates()) {
                expandCell(nextMask);
            }
        }
    }

    /**
     * Adds a copy of each sorted candidate that can also bring the cue to the lowest-scoring cell;
     * the copies get nextBall 0. candidateMoves is the snapshot taken here, so the copies are
     * not revisited.
     */
    private void expandCell(int ballMask) {
        // Re-sorting takes in every candidate added since the last sort; the loop below reads only
        // the snapshot made here.
        sortCandidates();
        // chooseBestCell has to run first: it fills cellScores, which simulateTarget reads through
        // cellScoreAt on each missed placement.
        int cell = chooseBestCell(ballMask);
        // chooseBestCell leaves the bounds of its last cell, index 17, so the chosen cell's bounds
        // are set again here.
        setCellBounds(cell);

        for (int idx = 0; idx < candidateMoves.length; idx++) {
            // tryPlaceCandidate changes power, topSpin, cueRest and cellScore, so it works on a
            // copy and the sorted original stays as it was.
            Unit copy = candidateMoves[idx].copy();
            if (tryPlaceCandidate(copy, cell)) {
                copy.nextBall = 0;
                this.addCandidate(copy);
            }
        }
    }

    private void addSeedMove(int shotMask) {
        // Unlike plan's draw, this one may pick any row, 0 through 5.
        int[][] offsets = GameBoard.canUndo() ? farOffsets : edgeOffsets;
        int[] offset = offsets[GameBoard.randomInRange(0, offsets.length - 1)];

        // shotMask needs at least one bit; otherwise bestBall stays -1 and is used as an index
        // below.
        int bestBall = -1;
        int bestDist = Integer.MAX_VALUE;
        int ball = -1;
        while ((ball = MathUtil.nextBit(shotMask, ball)) != -1) {
            // 16.16 distance: each squared difference is shifted right by 16 to stay in 16.16
            // before the root. For example, dx 3.0 and dy 4.0 give sqrt(9.0 + 16.0) = 5.0. Because
            // the test is strict, the first ball reached keeps a tie.
            int dist = MathUtil.sqrt(
                (int)((long)(board.positions[ball][0] - board.positions[0][0]) *
                      (board.positions[ball][0] - board.positions[0][0]) >> 16) +
                (int)((long)(board.positions[ball][1] - board.positions[0][1]) *
                      (board.positions[ball][1] - board.positions[0][1]) >> 16));
            if (dist < bestDist) {
                bestDist = dist;
                bestBall = ball;
            }
        }

        Unit seed = new Unit();
        // State 6 at full power 1.0 with no spin. No simulation checks this shot before it is
        // added.
        seed.state = 6;
        seed.topSpin = 0;
        seed.power = 65536;
        seed.pos[0] = board.positions[bestBall][0];
        seed.pos[1] = board.positions[bestBall][1];
        // target carries the drawn offset, and setStatus(2) is applied as for the shots that carry
        // a cue placement.
        seed.target[0] = offset[0];
        seed.target[1] = offset[1];
        seed.setStatus(2);
        seed.pathIndex = (short)bestBall;
        seed.targetIndex = (short)bestBall;
        seed.pocket = -1;
        seed.nextBall = -1;
        seed.stance = 0;
        this.addCandidate(seed);
    }

    /**
     * Keeps at most one candidate per ball and pocket bit: stances 0..3 are tried in order and the
     * first one searchAngle accepts is kept.
     */
    private void addFreeMoves(int shotMask) {
        int ball = -1;
        while ((ball = MathUtil.nextBit(shotMask, ball)) != -1) {
            // A pocket bit is tried only when isValidLink finds it reachable from the cue, with a
            // clear line to the aim point.
            int pocketMask = board.getPocketMask(ball);
            int pocket = -1;
            while ((pocket = MathUtil.nextBit(pocketMask, pocket)) != -1) {
                if (!isValidLink(ball, pocket)) {
                    continue;
                }

                // The break stops at the first stance that passes, so stance 0 wins whenever
                // searchAngle accepts it.
                for (int stance = 0; stance < 4; stance++) {
                    Unit shot = new Unit();
                    shot.state = 0;
                    shot.topSpin = 0;
                    // shot.pos is the same aim point that isValidLink just checked, rebuilt into
                    // the shot's own array.
                    board.project(shot.pos, ball, pocket, 1);
                    shot.pathIndex = (short)ball;
                    shot.targetIndex = (short)ball;
                    shot.pocket = (short)pocket;
                    shot.nextBall = -1;
                    shot.stance = (short)stance;

                    if (searchAngle(shot)) {
                        this.addCandidate(shot);
                        break;
                    }
                }
            }
        }
    }

    /**
     * Picks the reachable shot ball with the fewest pocket bits (at most 6) whose projected spot is
     * in the inner area and clear of other balls. It then tries three cue placements around that
     * ball.
     */
    private void addAdjacentMoves(int shotMask, int reachableMask) {
        // Starting bestCount at 6 skips any ball with more than six pocket bits.
        int bestCount = 6;
        int bestBall = -1;
        int bestTarget = -1;
        int bestDist = Integer.MAX_VALUE;

        // The trial placements below write the cue into both position arrays. This copy is written
        // back at the end whether or not any shot is found.
        savedOrigin[0] = GameBoard.positions[0][0];
        savedOrigin[1] = GameBoard.positions[0][1];
        savedOrigin[2] = GameBoard.positions[0][2];

        int ball = -1;
        while ((ball = MathUtil.nextBit(reachableMask, ball)) != -1) {
            if ((shotMask & (1 << ball)) == 0) {
                continue;
            }

            int pocketMask = board.getPocketMask(ball);
            int count = MathUtil.bitCount(pocketMask);
            if (count > bestCount) {
                continue;
            }

            int pocket = -1;
            while ((pocket = MathUtil.nextBit(pocketMask, pocket)) != -1) {
                // dist is a squared 16.16 distance from the pocket's cushion point. No root is
                // taken, because it is only compared.
                int dist = (int)((long)(TableGeometry.cushionPoints[pocket][0] - board.positions[ball][0]) *
                                 (TableGeometry.cushionPoints[pocket][0] - board.positions[ball][0]) >> 16) +
                           (int)((long)(TableGeometry.cushionPoints[pocket][1] - board.positions[ball][1]) *
                                 (TableGeometry.cushionPoints[pocket][1] - board.positions[ball][1]) >> 16);
                // A ball with fewer pocket bits replaces the current best regardless of distance;
                // with an equal count, only a shorter squared distance does. Either way, the
                // projected spot must pass the two checks below before anything changes.
                if (dist < bestDist || count < bestCount) {
                    board.project(tmpVector, ball, pocket, 3);
                    // The projected spot must lie in the inner area and overlap no ball other than
                    // this one.
                    if (TableGeometry.isInInnerArea(tmpVector) &&
                        GameBoard.findOverlappingBall(board.positions, tmpVector, board.activeMask, 1 << ball) == -1) {
                        bestCount = count;
                        bestBall = ball;
                        bestTarget = pocket;
                        bestDist = dist;
                    }
                }
            }
        }

        if (bestBall != -1) {
            for (int k = 0; k < 3; k++) {
                Unit shot = new Unit();
                shot.state = 0;
                shot.topSpin = 0;
                board.project(shot.pos, bestBall, bestTarget, 1);

                // The direction runs from the cushion midpoint to the ball and is normalized to
                // 1.0, so the scaling below gives an exact distance.
                diffBuf[0] = board.positions[bestBall][0] - TableGeometry.cushionMidpoints[bestTarget][0];
                diffBuf[1] = board.positions[bestBall][1] - TableGeometry.cushionMidpoints[bestTarget][1];
                Rotator.normalize(diffBuf, diffBuf);

                // rotate the direction away from the cushion by one of three fixed angles
                if (k == 0) {
                    // Has the form of a 2D rotation, x·p − y·q and x·q + y·p, where p and q are
                    // the two sine values. k 2 uses the same form with another pair.
                    moveDelta[0] = (((diffBuf[0] ^ MathUtil.sin(4849664)) & 0x8000000) != 0
                                    ? -(int)((long)-diffBuf[0] * MathUtil.sin(4849664) >> 16)
                                    : (int)((long)diffBuf[0] * MathUtil.sin(4849664) >> 16)) -
                                   (((diffBuf[1] ^ MathUtil.sin(655360)) & 0x8000000) != 0
                                    ? -(int)((long)-diffBuf[1] * MathUtil.sin(655360) >> 16)
                                    : (int)((long)diffBuf[1] * MathUtil.sin(655360) >> 16));
                    moveDelta[1] = (((diffBuf[0] ^ MathUtil.sin(655360)) & 0x8000000) != 0
                                    ? -(int)((long)-diffBuf[0] * MathUtil.sin(655360) >> 16)
                                    : (int)((long)diffBuf[0] * MathUtil.sin(655360) >> 16)) +
                                   (((diffBuf[1] ^ MathUtil.sin(4849664)) & 0x8000000) != 0
                                    ? -(int)((long)-diffBuf[1] * MathUtil.sin(4849664) >> 16)
                                    : (int)((long)diffBuf[1] * MathUtil.sin(4849664) >> 16));
                } else if (k == 1) {
                    // k 1 keeps the direction unrotated, so the cue sits straight out from the
                    // ball on the side away from the cushion midpoint.
                    moveDelta[0] = diffBuf[0];
                    moveDelta[1] = diffBuf[1];
                } else if (k == 2) {
                    moveDelta[0] = (((diffBuf[0] ^ MathUtil.sin(20316160)) & 0x8000000) != 0
                                    ? -(int)((long)-diffBuf[0] * MathUtil.sin(20316160) >> 16)
                                    : (int)((long)diffBuf[0] * MathUtil.sin(20316160) >> 16)) -
                                   (((diffBuf[1] ^ MathUtil.sin(16121856)) & 0x8000000) != 0
                                    ? -(int)((long)-diffBuf[1] * MathUtil.sin(16121856) >> 16)
                                    : (int)((long)diffBuf[1] * MathUtil.sin(16121856) >> 16));
                    moveDelta[1] = (((diffBuf[0] ^ MathUtil.sin(16121856)) & 0x8000000) != 0
                                    ? -(int)((long)-diffBuf[0] * MathUtil.sin(16121856) >> 16)
                                    : (int)((long)diffBuf[0] * MathUtil.sin(16121856) >> 16)) +
                                   (((diffBuf[1] ^ MathUtil.sin(20316160)) & 0x8000000) != 0
                                    ? -(int)((long)-diffBuf[1] * MathUtil.sin(20316160) >> 16)
                                    : (int)((long)diffBuf[1] * MathUtil.sin(20316160) >> 16));
                }

                // Scales the unit direction by three line widths: with moveDelta (1.0, 0), the cue
                // lands exactly three line widths along x from the ball.
                shot.target[0] = board.positions[bestBall][0] + (((moveDelta[0] ^ TableGeometry.lineWidth * 3) & 0x8000000) != 0
                        ? -(int)((long)-moveDelta[0] * (TableGeometry.lineWidth * 3) >> 16)
                        : (int)((long)moveDelta[0] * (TableGeometry.lineWidth * 3) >> 16));
                shot.target[1] = board.positions[bestBall][1] + (((moveDelta[1] ^ TableGeometry.lineWidth * 3) & 0x8000000) != 0
                        ? -(int)((long)-moveDelta[1] * (TableGeometry.lineWidth * 3) >> 16)
                        : (int)((long)moveDelta[1] * (TableGeometry.lineWidth * 3) >> 16));
                shot.setStatus(2);
                shot.pathIndex = (short)bestBall;
                shot.targetIndex = (short)bestBall;
                shot.pocket = (short)bestTarget;
                shot.nextBall = -1;
                shot.stance = 0;

                // searchAngle simulates from GameBoard.positions[0], so the cue must be at the
                // placement before it runs.
                GameBoard.positions[0][0] = shot.target[0];
                GameBoard.positions[0][1] = shot.target[1];
                board.positions[0][0] = shot.target[0];
                board.positions[0][1] = shot.target[1];
                GameBoard.positions[0][2] = TableGeometry.halfLineWidth;

                // Each of the three placements is tested on its own, and any number of them can be
                // added.
                if (searchAngle(shot)) {
                    this.addCandidate(shot);
                }
            }
        }

        GameBoard.positions[0][0] = savedOrigin[0];
        GameBoard.positions[0][1] = savedOrigin[1];
        GameBoard.positions[0][2] = savedOrigin[2];
        board.positions[0][0] = savedOrigin[0];
        board.positions[0][1] = savedOrigin[1];
    }

    /**
     * Tries cue placements on the ring around each shot ball. For each placement that
     * makeCandidate accepts, it keeps that side-point shot with the placement recorded in target.
     * The cue is saved in a local array and written back at the end.
     */
    private void addSlideMoves(int shotMask) {
        int[] spot = new int[2];
        int ball = -1;
        int maxCandidates = 5;
        int[] savedCopy = new int[3];
        savedCopy[0] = GameBoard.positions[0][0];
        savedCopy[1] = GameBoard.positions[0][1];
        savedCopy[2] = GameBoard.positions[0][2];

        while ((ball = MathUtil.nextBit(shotMask, ball)) != -1) {
            for (int k = 0; k < ringOffsets.length; k++) {
                spot[0] = board.positions[ball][0] + ringOffsets[k][0];
                spot[1] = board.positions[ball][1] + ringOffsets[k][1];

                // Spots outside the inner area, or touching another ball, are skipped without
                // placing the cue.
                if (!TableGeometry.isInInnerArea(spot)) {
                    continue;
                }

                if (GameBoard.findOverlappingBall(board.positions, spot, board.activeMask, 1 << ball) != -1) {
                    continue;
                }

                GameBoard.positions[0][0] = spot[0];
                GameBoard.positions[0][1] = spot[1];
                GameBoard.positions[0][2] = TableGeometry.halfLineWidth;
                board.positions[0][0] = spot[0];
                board.positions[0][1] = spot[1];

                // makeCandidate measures from board.positions[0], so the cue must already sit on
                // the spot.
                Unit shot = this.makeCandidate(ball);
                if (shot != null) {
                    shot.target[0] = spot[0];
                    shot.target[1] = spot[1];
                    shot.setStatus(2);
                    this.addCandidate(shot);
                }

                // The cap is checked after each spot and only leaves the current ball's ring.
                // Every later ball can therefore still add one candidate before its own check
                // stops it.
                if (candidates.size() >= maxCandidates) {
                    break;
                }
            }
        }

        GameBoard.positions[0][0] = savedCopy[0];
        GameBoard.positions[0][1] = savedCopy[1];
        GameBoard.positions[0][2] = savedCopy[2];
        board.positions[0][0] = savedCopy[0];
        board.positions[0][1] = savedCopy[1];
    }

    /**
     * Covers each cushion within 24.0 of the ball and each of its sectors. A shot needs compareEdge
     * and a clear line from the ball to the neighbour's cushion midpoint. It also needs a clear
     * line from the cue to the aim point, one line width behind the ball on the side away from the
     * pocket point.
     */
    private void addRotatedMoves(int shotMask) {
        int ball = -1;
        while ((ball = MathUtil.nextBit(shotMask, ball)) != -1) {
            int regionMask = TableGeometry.getRegionFlags(board.positions[ball], 1572864);
            int cushion = -1;
            while ((cushion = MathUtil.nextBit(regionMask, cushion)) != -1) {
                int[] sectors = TableGeometry.getSectorIndices(cushion);
                for (int k = 0; k < sectors.length; k++) {
                    int sector = sectors[k];
                    int neighbour = TableGeometry.getNeighbour(sector, cushion);

                    // compareEdge depends only on the cushion and the ball, so when it fails every
                    // sector of that cushion is skipped in turn.
                    if (!board.compareEdge(cushion, ball)) {
                        continue;
                    }

                    // A findBlocker result of -1 is treated as a clear path throughout this class.
                    if (board.findBlocker(board.positions[ball], TableGeometry.cushionMidpoints[neighbour], 0) != -1) {
                        continue;
                    }

                    // setPocketPoint writes the sector's point on this cushion into tmpPoint.
                    TableGeometry.setPocketPoint(tmpPoint, sector, cushion);
                    tmpVector[0] = board.positions[ball][0] - tmpPoint[0];
                    tmpVector[1] = board.positions[ball][1] - tmpPoint[1];
                    Rotator.normalize(tmpVector, tmpVector);
                    // Scales the unit direction by lineWidth and adds the ball position, so
                    // tmpVector becomes the aim point.
                    tmpVector[0] = board.positions[ball][0] + (((tmpVector[0] ^ TableGeometry.lineWidth) & 0x8000000) != 0
                            ? -(int)((long)-tmpVector[0] * TableGeometry.lineWidth >> 16)
                            : (int)((long)tmpVector[0] * TableGeometry.lineWidth >> 16));
                    tmpVector[1] = board.positions[ball][1] + (((tmpVector[1] ^ TableGeometry.lineWidth) & 0x8000000) != 0
                            ? -(int)((long)-tmpVector[1] * TableGeometry.lineWidth >> 16)
                            : (int)((long)tmpVector[1] * TableGeometry.lineWidth >> 16));

                    if (board.findBlocker(board.positions[0], tmpVector, ball) != -1) {
                        continue;
                    }

                    Unit shot = new Unit();
                    // State 1 with stance 1: topSpinFor derives the spin from the cue's distance
                    // to this aim point at searchAngle's cap power.
                    shot.state = 1;
                    shot.topSpin = 0;
                    shot.pos[0] = tmpVector[0];
                    shot.pos[1] = tmpVector[1];
                    shot.pathIndex = (short)ball;
                    shot.targetIndex = (short)ball;
                    // pocket holds the neighbour index, so searchAngle measures its angle from
                    // cushionPoints[neighbour] and angleTable[neighbour].
                    shot.pocket = (short)neighbour;
                    shot.nextBall = -1;
                    shot.stance = 1;

                    if (searchAngle(shot)) {
                        this.addCandidate(shot);
                    }
                }
            }
        }
    }

    /**
     * For each reachable ball, looks for a touching shot ball that can be driven into it. The
     * shot's first contact, pathIndex, is that other ball, and targetIndex is the reachable ball,
     * sent toward its nearest pocket.
     */
    private void addLinkMoves(int shotMask, int reachableMask) {
        int ball = -1;
        while ((ball = MathUtil.nextBit(reachableMask, ball)) != -1) {
            int nearest = board.nearestPocket(ball);

            // unproject overwrites this projection on each pass, which is why it is repeated
            // inside the loop.
            board.project(tmpVector, ball, nearest, 1);

            int other = -1;
            while ((other = MathUtil.nextBit(shotMask, other)) != -1) {
                if (other == ball) {
                    continue;
                }

                if (!GameBoard.ballsTouching(other, ball)) {
                    continue;
                }

                board.project(tmpVector, ball, nearest, 1);
                // The line from the other ball to the contact spot on ball must be clear, leaving
                // ball itself out.
                if (board.findBlocker(board.positions[other], tmpVector, ball) != -1) {
                    continue;
                }

                // unproject rewrites tmpVector from ball and other; that point becomes the cue's
                // aim point.
                board.unproject(tmpVector, ball, other);

                // The cue's line to that aim point must be clear, leaving other out.
                if (board.findBlocker(board.positions[0], tmpVector, other) != -1) {
                    continue;
                }

                Unit shot = new Unit();
                // simulateAttach checks state 5 shots in two stages: the cue must first hit other,
                // and other's first contact must then be ball.
                shot.state = 5;
                shot.topSpin = 0;
                shot.pos[0] = tmpVector[0];
                shot.pos[1] = tmpVector[1];
                shot.pathIndex = (short)other;
                shot.targetIndex = (short)ball;
                shot.pocket = (short)nearest;
                shot.nextBall = -1;
                shot.stance = 1;

                if (searchAngle(shot)) {
                    this.addCandidate(shot);
                }
            }
        }
    }

    /**
     * Callers start from -1 and stop when -1 comes back.
     */
    public int nextBit(int mask, int from) {
        return MathUtil.nextBit(mask, from);
    }

    /**
     * For each sorted candidate, pathChecker holds the table without the target ball. budget
     * (branchLimit) limits how many balls with a non-empty pocket mask are expanded, and attempts
     * (3) limits accepted refinements. Both are checked only between balls. Stances start at the
     * candidate's own stance.
     */
    public boolean refinePaths() {
        boolean improved = false;

        for (int idx = 0; idx < candidateMoves.length; idx++) {
            Unit cand = candidateMoves[idx];

            int mask = board.activeMask;
            // pathChecker is reloaded for each candidate, because the ball removed from its mask
            // differs from one candidate to the next.
            pathChecker.reset(board.positions);
            int reduced = mask & ~(1 << cand.targetIndex);
            pathChecker.setMask(reduced);
            int hitMask = game.computeHitMask();

            int ball = -1;
            // budget and attempts restart for every candidate.
            int budget = branchLimit;
            int attempts = 3;

            while ((ball = nextBit(hitMask, ball)) != -1) {
                // Both limits are checked before a ball is expanded, never inside its loops, so
                // one ball can add up to four shots per pocket bit.
                if (budget <= 0 || attempts <= 0) {
                    break;
                }

                // The pocket mask comes from pathChecker, whose mask leaves out the candidate's
                // target ball.
                int pocketMask = pathChecker.getPocketMask(ball);
                if (pocketMask != 0) {
                    budget--;
                }

                int target = -1;
                while ((target = MathUtil.nextBit(pocketMask, target)) != -1) {
                    // Stances below the candidate's own are skipped, so a stance 3 candidate is
                    // refined only with stance 3.
                    for (int stance = cand.stance; stance < 4; stance++) {
                        Unit shot = cand.copy();
                        // nextBall and nextPocket tell searchDistance where the cue must come to
                        // rest; searchDistance then sets power and topSpin.
                        shot.nextBall = (short)ball;
                        shot.nextPocket = (short)target;
                        shot.stance = (short)stance;

                        if (!this.searchDistance(shot)) {
                            continue;
                        }

                        // Accepted copies go into candidates only, so they are not refined again
                        // in this call. For example, with branchLimit 1 only the first hit ball
                        // with a pocket bit is expanded; at the next ball budget is 0 and the loop
                        // ends.
                        if (this.addCandidate(shot)) {
                            attempts--;
                            improved = true;
                        }
                    }
                }
            }
        }

        return improved;
    }

    public boolean hasCandidates() {
        return !candidates.isEmpty();
    }

    /**
     * Scores first. Outside free aim, a score above maxCost rejects the shot; preferredBall feeds
     * into the priority.
     */
    public boolean addCandidate(Unit cand) {
        // The score is computed for every shot, and the priority only for those that pass the cap.
        // The method returns true only when the shot was appended.
        cand.computeScore(board);
        if (!GameBoard.isFreeAim()) {
            if (cand.score > maxCost) {
                return false;
            }
        }

        // stepCost and preferredBall are passed as they stand at this call.
        cand.computePriority(board, stepCost, preferredBall);
        candidates.addElement(cand);
        return true;
    }

    public Unit pickRandomCandidate() {
        if (candidates.isEmpty()) {
            return null;
        } else {
            // Uniform draw over all indices, 0 through size - 1.
            int idx = GameBoard.randomInRange(0, candidates.size() - 1);
            return (Unit)candidates.elementAt(idx);
        }
    }

    /**
     * Ties keep the earliest candidate. A chosen state 0 shot records its nextBall as
     * preferredBall for later priorities.
     */
    public Unit pickBestCandidate() {
        if (forceFallback) {
            return this.pickRandomCandidate();
        } else {
            Unit best = null;
            // Starts one above Integer.MIN_VALUE; the strict test keeps the earliest of equal
            // priorities.
            int bestPriority = -2147483647;

            for (int idx = 0; idx < candidates.size(); idx++) {
                Unit cand = (Unit)candidates.elementAt(idx);
                if (cand.priority > bestPriority) {
                    bestPriority = cand.priority;
                    best = cand;
                }
            }

            // Only state 0 shots change preferredBall.
            if (best != null && best.state == 0) {
                preferredBall = best.nextBall;
            }

            return best;
        }
    }

    /**
     * Needs both checks: the pocket must be reachable from the cue, and the line from the cue to
     * the projected aim point must be clear of all balls except this one.
     */
    private boolean isValidLink(int ball, int pocket) {
        if (board.isReachable(board.positions[0], ball, pocket)) {
            board.project(tmpVector, ball, pocket, 1);
            return board.findBlocker(board.positions[0], tmpVector, ball) == -1;
        } else {
            return false;
        }
    }

    /**
     * Gives the value for shot.topSpin by stance. Stance 1 divides the stunSpin for the distance from
     * the cue by power, mapping anything below -1.0 to -0.75. Stance 2 gives -0.75, stance 3
     * gives +0.75, and any other stance 0. power must be non-zero for stance 1.
     */
    private int topSpinFor(int[] point, int power, int stance) {
        int spin = 0;

        switch(stance) {
        case 1:
            int dist = MathUtil.sqrt((int)((long)(point[0] - board.positions[0][0]) *
                               (point[0] - board.positions[0][0]) >> 16) +
                         (int)((long)(point[1] - board.positions[0][1]) *
                               (point[1] - board.positions[0][1]) >> 16));

            // stunSpin gets the power scaled by dragFactor, plus the distance. Its result is
            // divided by power after a left shift of 16 to stay in 16.16. For example, if stunSpin
            // returns -0.5 (-32768) at power 0.5, spin is -1.0, which is kept because it is not
            // below -1.0.
            spin = (int)(((long)Physics.stunSpin(((power ^ Physics.dragFactor) & 0x8000000) != 0
                    ? -(int)((long)-power * Physics.dragFactor >> 16)
                    : (int)((long)power * Physics.dragFactor >> 16), dist) << 16) / power);
            if (spin < -65536) {
                spin = -49152;
            }
            break;

        case 2:
            spin = -49152;
            break;

        case 3:
            spin = 49152;
        }

        return spin;
    }

    /**
     * True when b has both coordinates smaller than a's, or a y no smaller and an x larger. With a
     * at (0, 0), b at (-1, -1) or (1, 1) gives true, and (1, -1) or (-1, 1) gives false. A b
     * directly above or below a also gives false.
     */
    private boolean isBeyond(int[] a, int[] b) {
        if (b[1] < a[1]) {
            return b[0] < a[0];
        } else {
            return b[0] > a[0];
        }
    }

    // Computes the two points beside the ball, perpendicular to the line from the given point.
    private void computeTangents(int[] from, int ball, int[] sides, int[][] points) {
        // The offset is lineWidth - 0.25 (16384) along the perpendicular. isBeyond decides which
        // slot gets the (-dy, dx) point; that slot gets -1.0 in sides and the other slot +1.0.
        deltaBuf[0] = board.positions[ball][0] - from[0];
        deltaBuf[1] = board.positions[ball][1] - from[1];
        Rotator.normalize(deltaBuf, deltaBuf);
        deltaBuf[0] = ((deltaBuf[0] ^ TableGeometry.lineWidth - 16384) & 0x8000000) != 0
                ? -(int)((long)-deltaBuf[0] * (TableGeometry.lineWidth - 16384) >> 16)
                : (int)((long)deltaBuf[0] * (TableGeometry.lineWidth - 16384) >> 16);
        deltaBuf[1] = ((deltaBuf[1] ^ TableGeometry.lineWidth - 16384) & 0x8000000) != 0
                ? -(int)((long)-deltaBuf[1] * (TableGeometry.lineWidth - 16384) >> 16)
                : (int)((long)deltaBuf[1] * (TableGeometry.lineWidth - 16384) >> 16);
        // Example: with the ball at (0, 0) and from at (0, -10.0), delta is (0, L), with L =
        // lineWidth - 0.25. isBeyond is false, so slot 1 gets (-L, 0) with -1.0, and slot 0 gets
        // (L, 0) with +1.0.
        int side = isBeyond(board.positions[ball], from) ? 0 : 1;

        tmpVertex[0] = -deltaBuf[1];
        tmpVertex[1] = deltaBuf[0];
        tmpVertex[0] = tmpVertex[0] + board.positions[ball][0];
        tmpVertex[1] = tmpVertex[1] + board.positions[ball][1];
        points[side][0] = tmpVertex[0];
        points[side][1] = tmpVertex[1];
        sides[side] = -65536;
        int other = 1 - side;

        tmpVertex[0] = deltaBuf[1];
        tmpVertex[1] = -deltaBuf[0];
        tmpVertex[0] = tmpVertex[0] + board.positions[ball][0];
        tmpVertex[1] = tmpVertex[1] + board.positions[ball][1];
        points[other][0] = tmpVertex[0];
        points[other][1] = tmpVertex[1];
        sides[other] = 65536;
    }

    /**
     * Tries the two side points in order and returns the first with a clear line from the cue that
     * searchPosition accepts, else null. sideSpin carries the ±1.0 side.
     */
    private Unit makeCandidate(int ball) {
        // Both side points are computed from the cue's current position, so callers that move the
        // cue must do so first.
        this.computeTangents(board.positions[0], ball, tangentSides, pointPair);

        for (int idx = 0; idx < 2; idx++) {
            // A side point is simulated only if the cue's line to it is clear, leaving ball out.
            if (board.findBlocker(board.positions[0], pointPair[idx], ball) == -1) {
                Unit cand = new Unit();
                cand.pos[0] = pointPair[idx][0];
                cand.pos[1] = pointPair[idx][1];
                cand.sideSpin = tangentSides[idx];
                cand.targetIndex = (short)ball;
                cand.pocket = -1;
                cand.nextBall = -1;
                // State 3 with no pocket: searchPosition sets the power and zero topSpin, and
                // simulateSlide judges where the cue ends.
                cand.state = 3;
                cand.stance = 0;

                if (searchPosition(cand)) {
                    return cand;
                }
            }
        }

        return null;
    }

    /**
     * Adds at most one side-point shot per ball in ballMask: the first side that makeCandidate
     * accepts.
     */
    private void addCandidatesFor(int ballMask, int otherMask) {
        int ball = -1;
        while ((ball = MathUtil.nextBit(ballMask, ball)) != -1) {
            Unit cand = this.makeCandidate(ball);
            if (cand != null) {
                this.addCandidate(cand);
            }
        }
    }

    /**
     * For each ball, passes both side points through mirrorAcrossCushion with rot 0 to 3. Every
     * result that searchPosition accepts is added, up to eight shots per ball.
     */
    private void addCornerMoves(int ballMask, int otherMask) {
        int ball = -1;
        while ((ball = MathUtil.nextBit(ballMask, ball)) != -1) {
            this.computeTangents(board.positions[0], ball, tangentSides, pointPair);

            for (int side = 0; side < 2; side++) {
                for (int rot = 0; rot < 4; rot++) {
                    // The mirrored result is read back from tmpPoint, so tmpPoint is reset from
                    // pointPair before each rot.
                    tmpPoint[0] = pointPair[side][0];
                    tmpPoint[1] = pointPair[side][1];
                    TableGeometry.mirrorAcrossCushion(tmpPoint, rot);
                    Unit cand = new Unit();
                    cand.pos[0] = tmpPoint[0];
                    cand.pos[1] = tmpPoint[1];
                    cand.targetIndex = (short)ball;
                    cand.pathIndex = (short)ball;
                    cand.pocket = -1;
                    cand.nextBall = -1;
                    cand.state = 4;
                    cand.sideSpin = 0;

                    if (searchPosition(cand)) {
                        this.addCandidate(cand);
                    }
                }
            }
        }
    }

    /**
     * For each ball, passes its position through two mirrors and aims the cue straight at the
     * result at power 0.75. The shot is added without any simulation, so only the score cap in
     * addCandidate can reject it.
     */
    private void addDiagonalMoves(int ballMask, int otherMask) {
        int ball = -1;
        while ((ball = MathUtil.nextBit(ballMask, ball)) != -1) {
            for (int r1 = 0; r1 < 4; r1++) {
                for (int r2 = 0; r2 < 4; r2++) {
                    // only combine a mirror along one axis with a mirror along the other
                    if ((r1 != 0 && r1 != 2 || r2 != 1 && r2 != 3) &&
                        (r1 != 1 && r1 != 3 || r2 != 0 && r2 != 2)) {
                        continue;
                    }

                    tmpPoint[0] = board.positions[ball][0];
                    tmpPoint[1] = board.positions[ball][1];
                    TableGeometry.mirrorAcrossCushion(tmpPoint, r1);
                    TableGeometry.mirrorAcrossCushion(tmpPoint, r2);
                    int sector = TableGeometry.getSector(tmpPoint);

                    int distSq = (int)((long)(tmpPoint[0] - TableGeometry.cushionMidpoints[sector][0]) *
                                         (tmpPoint[0] - TableGeometry.cushionMidpoints[sector][0]) >> 16) +
                                   (int)((long)(tmpPoint[1] - TableGeometry.cushionMidpoints[sector][1]) *
                                         (tmpPoint[1] - TableGeometry.cushionMidpoints[sector][1]) >> 16);
                    // distSq is a 16.16 squared distance, so 25 here means 25/65536 squared units.
                    // Only an image within about 0.02 of the midpoint is skipped.
                    if (distSq <= 25) {
                        continue;
                    }

                    if (board.findBlocker(board.positions[0], tmpPoint, 0) != -1) {
                        continue;
                    }

                    Unit cand = new Unit();
                    cand.pos[0] = tmpPoint[0];
                    cand.pos[1] = tmpPoint[1];
                    cand.targetIndex = (short)ball;
                    cand.pathIndex = (short)ball;
                    cand.pocket = -1;
                    cand.nextBall = -1;
                    cand.power = 65536 * 3 / 4;
                    cand.state = 4;
                    cand.sideSpin = 0;
                    this.addCandidate(cand);
                }
            }
        }
    }

    /**
     * For each shot ball and pocket bit, mirrors the aim point across every cushion that
     * getRegionFlags reports for 6.0 (24.0 - 18.0). The mirrored points that searchAngle accepts
     * are kept as state 7 shots.
     */
    private void addSplitMoves(int shotMask) {
        int ball = -1;
        while ((ball = MathUtil.nextBit(shotMask, ball)) != -1) {
            int pocketMask = board.getPocketMask(ball);
            int target = -1;
            while ((target = MathUtil.nextBit(pocketMask, target)) != -1) {
                int rotMask = TableGeometry.getRegionFlags(board.positions[ball], 1572864 - 1179648);
                int rot = -1;
                while ((rot = MathUtil.nextBit(rotMask, rot)) != -1) {
                    board.project(tmpVector, ball, target, 1);

                    tmpPoint[0] = tmpVector[0];
                    tmpPoint[1] = tmpVector[1];
                    // The projected aim point is copied into tmpPoint so the mirror acts on the
                    // copy, and tmpVector stays unmirrored.
                    TableGeometry.mirrorAcrossCushion(tmpPoint, rot);

                    Unit cand = new Unit();
                    cand.pos[0] = tmpPoint[0];
                    cand.pos[1] = tmpPoint[1];
                    cand.targetIndex = (short)ball;
                    cand.pathIndex = (short)ball;
                    cand.pocket = (short)target;
                    cand.nextBall = -1;
                    cand.state = 7;
                    cand.sideSpin = 0;

                    if (searchAngle(cand)) {
                        this.addCandidate(cand);
                    }
                }
            }
        }
    }

    /**
     * Builds a direction from the sine of angle and the sine of angle + 64.0. offsetAlongNormal
     * then writes a point into out from start, that direction, and the segment start with its unit
     * delta. Returns true only when that call succeeds and out lies in the play area.
     */
    public boolean checkSegment(int[] start, int angle, int[] from, int[] delta, int[] out) {
        sampleVector[0] = MathUtil.sin(angle);
        sampleVector[1] = MathUtil.sin(angle + 65536 * 64);
        sampleVector[2] = 0;

        return TableGeometry.offsetAlongNormal(out, start, sampleVector, from, delta) &&
               TableGeometry.isInPlayArea(out);
    }

    /**
     * Normalizes the step into deltaBuf, then tries limits[0] and then limits[1]. out keeps the
     * point from the last checkSegment call, which is the accepting one when this returns true.
     */
    public boolean checkSweep(int[] from, int[] to, int[] start, int[] angles, int[] out) {
        deltaBuf[0] = to[0] - from[0];
        deltaBuf[1] = to[1] - from[1];
        Rotator.normalize(deltaBuf, deltaBuf);

        for (int idx = 0; idx < 2; idx++) {
            if (this.checkSegment(start, angles[idx], from, deltaBuf, out)) {
                return true;
            }
        }

        return false;
    }

    /**
     * Runs the shot on the shared GameBoard.positions and restores the cue and target ball on
     * every exit. It returns 3 if the cue's first contact is not targetIndex, and 4 if the target
     * ends on the table or the cue goes out of bounds. It returns 1 if the cue rests under 48.0
     * from anchor, inside the zone limits[0]..limits[1], with a clear path back to anchor. It
     * returns 2 if the cue's path crossed a limit ray between 2.0 and 48.0 from anchor, and 0
     * otherwise.
     */
    public int simulateMove(Unit shot, int[] anchor, int[] limits) {
        game.resetFrame();

        deltaBuf[0] = shot.pos[0] - GameBoard.positions[0][0];
        deltaBuf[1] = shot.pos[1] - GameBoard.positions[0][1];
        // The shot direction is the unit vector from the cue to shot.pos; power and both spins
        // come from the shot.
        Rotator.normalize(deltaBuf, deltaBuf);
        savedState[0] = GameBoard.positions[0][0];
        savedState[1] = GameBoard.positions[0][1];
        savedState[2] = GameBoard.positions[0][2];
        game.applyForce(deltaBuf, shot.power, shot.sideSpin, shot.topSpin);

        int stepIdx;
        // Steps the cue until previewStep returns something other than -3; that value is taken as the
        // first ball hit.
        for (stepIdx = -3; stepIdx == -3;) {
            stepIdx = game.previewStep(0, false);
        }

        // Only the cue is written back on this exit; the target is not backed up until after this
        // test.
        if (stepIdx != shot.targetIndex) {
            GameBoard.positions[0][0] = savedState[0];
            GameBoard.positions[0][1] = savedState[1];
            GameBoard.positions[0][2] = savedState[2];
            game.resetFrame();
            return 3;
        }

        targetBackup[0] = GameBoard.positions[shot.targetIndex][0];
        targetBackup[1] = GameBoard.positions[shot.targetIndex][1];
        targetBackup[2] = GameBoard.positions[shot.targetIndex][2];

        // Runs the target ball until previewStep returns -2, the value that ends every motion loop in
        // this class.
        for (int step = game.previewStep(shot.targetIndex, false); step != -2;) {
            step = game.previewStep(shot.targetIndex, false);
        }

        if (!game.isOutOfBounds(shot.targetIndex)) {
            GameBoard.positions[shot.targetIndex][0] = targetBackup[0];
            GameBoard.positions[shot.targetIndex][1] = targetBackup[1];
            GameBoard.positions[shot.targetIndex][2] = targetBackup[2];
            GameBoard.positions[0][0] = savedState[0];
            GameBoard.positions[0][1] = savedState[1];
            GameBoard.positions[0][2] = savedState[2];
            game.resetFrame();
            return 4;
        }

        // The cue then resumes its own run from the contact, while the target already lies where
        // its run ended.
        prevPos[0] = GameBoard.positions[0][0];
        prevPos[1] = GameBoard.positions[0][1];
        prevPos[2] = GameBoard.positions[0][2];
        int totalDist = 0;
        int visitMask = 0;
        int flag = 0;

        int step;
        do {
            step = game.previewStep(0, false);
            curPos[0] = GameBoard.positions[0][0];
            curPos[1] = GameBoard.positions[0][1];
            curPos[2] = GameBoard.positions[0][2];
            if (game.isOutOfBounds(0)) {
                GameBoard.positions[shot.targetIndex][0] = targetBackup[0];
                GameBoard.positions[shot.targetIndex][1] = targetBackup[1];
                GameBoard.positions[shot.targetIndex][2] = targetBackup[2];
                GameBoard.positions[0][0] = savedState[0];
                GameBoard.positions[0][1] = savedState[1];
                GameBoard.positions[0][2] = savedState[2];
                game.resetFrame();
                return 4;
            }

            // Status 0 is set as soon as any step leaves the cue near its sector's cushion point,
            // and it is never cleared here.
            if (this.isNearTarget(0, GameBoard.positions[0])) {
                shot.setStatus(0);
            }

            // pathLength sums the straight distance of each step.
            totalDist += MathUtil.sqrt(
                (int)((long)(curPos[0] - prevPos[0]) * (curPos[0] - prevPos[0]) >> 16) +
                (int)((long)(curPos[1] - prevPos[1]) * (curPos[1] - prevPos[1]) >> 16));

            if (step > 0) {
                visitMask |= (1 << step);
                // Touching nextBall at any point in the run sets status 1.
                if (step == shot.nextBall) {
                    shot.setStatus(1);
                }
            }

            // Only the first crossing counts, because the sweep is not tested again once flag is
            // 2. For example, a crossing 10.0 from the anchor sets flag 2, while one at 1.0 or
            // 50.0 leaves it at 0.
            if (flag == 0 && this.checkSweep(prevPos, curPos, anchor, limits, segmentHit)) {
                int hitDist = MathUtil.sqrt((int)((long)(segmentHit[0] - anchor[0]) *
                                      (segmentHit[0] - anchor[0]) >> 16) +
                            (int)((long)(segmentHit[1] - anchor[1]) *
                                  (segmentHit[1] - anchor[1]) >> 16));
                if (hitDist < 65536 * 48 && hitDist > 65536 * 2) {
                    flag = 2;
                }
            }

            prevPos[0] = curPos[0];
            prevPos[1] = curPos[1];
            prevPos[2] = curPos[2];
        } while (step != -2);

        // cueRest receives the cue's resting position, pathLength its summed path length, and cueHits a
        // bit mask of every positive index previewStep reported.
        shot.cueRest[0] = GameBoard.positions[0][0];
        shot.cueRest[1] = GameBoard.positions[0][1];
        shot.pathLength = totalDist;
        shot.cueHits = visitMask;

        deltaBuf[0] = GameBoard.positions[0][0] - anchor[0];
        deltaBuf[1] = GameBoard.positions[0][1] - anchor[1];

        // The return value of Rotator.normalize is taken as the rest distance from the anchor.
        int dist = Rotator.normalize(deltaBuf, deltaBuf);
        int angle = TableGeometry.getAngle(deltaBuf);

        // A resting success replaces an earlier flag 2.
        if (dist < 65536 * 48 && board.inZone(angle, limits[0], limits[1]) &&
            pathChecker.findBlocker(shot.cueRest, anchor, shot.nextBall) == -1) {
            flag = 1;
        }

        GameBoard.positions[0][0] = savedState[0];
        GameBoard.positions[0][1] = savedState[1];
        GameBoard.positions[0][2] = savedState[2];
        GameBoard.positions[shot.targetIndex][0] = targetBackup[0];
        GameBoard.positions[shot.targetIndex][1] = targetBackup[1];
        GameBoard.positions[shot.targetIndex][2] = targetBackup[2];
        game.resetFrame();
        return flag;
    }

    /**
     * Turns a power step out of 28 into 16.16: value times 65536 divided by 28. So 28 gives 1.0
     * (65536), 14 gives 0.5 (32768) and 4 gives 9362. value must stay below 32768, or the first
     * shift overflows.
     */
    private int toFixedScale(int value) {
        return (int)(((long)(value << 16) << 16) / (65536 * 28));
    }

    // Binary search over shot strength until the simulated move reports a hit.
    private boolean searchDistance(Unit shot) {
        // Powers are steps out of 28. The search starts at the shot's current power: shot.power of 0.5
        // (32768) gives lowerBound 28 * 0.5 = 14.
        int upper = 28;
        int lowerBound = (((0x1c0000 ^ shot.power) & 0x8000000) != 0
                ? -(int)((long)-(65536 * 28) * shot.power >> 16)
                : (int)((long)(65536 * 28) * shot.power >> 16)) >> 16;

        shot.power = this.toFixedScale(lowerBound);
        // topSpin is computed once, from the starting power, and is not updated as the search
        // changes power.
        shot.topSpin = this.topSpinFor(shot.pos, shot.power, shot.stance);
        int mid = lowerBound;
        // The limits and the anchor both come from nextBall and nextPocket, which refinePaths sets
        // on the copy.
        boundsBuf[0] = board.getLowBound(shot.nextBall, shot.nextPocket);
        boundsBuf[1] = board.getHighBound(shot.nextBall, shot.nextPocket);
        board.project(targetDir, shot.nextBall, shot.nextPocket, 1);

        int result;
        // Outcomes 0, 3 and 4 raise the lower bound by powerStep, and any other outcome lowers the
        // upper bound. On success shot.power keeps the power that worked.
        do {
            shot.power = this.toFixedScale(mid);
            result = this.simulateMove(shot, targetDir, boundsBuf);
            if (result == 1) {
                return true;
            }

            if (result == 0) {
                lowerBound = mid + powerStep;
            } else if (result == 3) {
                lowerBound = mid + powerStep;
            } else if (result == 4) {
                lowerBound = mid + powerStep;
            } else if (result == 4) {
                upper = mid - powerStep;
            } else {
                upper = mid - powerStep;
            }

            // Example with powerStep 2, start 14 and upper 28: the first try is 14. Result 0 gives
            // lower 16 and mid 22; result 2 then gives upper 20 and mid 18. The loop ends once
            // lower reaches upper.
            mid = lowerBound + (upper - lowerBound) / 2;
        } while (result != 1 && lowerBound < upper);

        return false;
    }

    /**
     * Returns 3 when the cue stops before touching any ball, and 7 when its first contact is not
     * targetIndex. Returns 4 when scanForBlock sees the cue go out of bounds, and 6 otherwise,
     * setting status 0 if the scan found the cue near its sector's cushion point.
     */
    public int simulateSlide(Unit shot) {
        int scratch = 1;
        game.resetFrame();

        deltaBuf[0] = shot.pos[0] - GameBoard.positions[0][0];
        deltaBuf[1] = shot.pos[1] - GameBoard.positions[0][1];
        Rotator.normalize(deltaBuf, deltaBuf);
        savedState[0] = GameBoard.positions[0][0];
        savedState[1] = GameBoard.positions[0][1];
        savedState[2] = GameBoard.positions[0][2];
        game.applyForce(deltaBuf, shot.power, shot.sideSpin, shot.topSpin);

        int stepIdx;
        // -1 and -3 both keep the cue stepping; the first other value is its first contact, or -2.
        for (stepIdx = -1; stepIdx == -1 || stepIdx == -3;) {
            stepIdx = game.previewStep(0, false);
        }

        if (stepIdx == -2) {
            GameBoard.positions[0][0] = savedState[0];
            GameBoard.positions[0][1] = savedState[1];
            GameBoard.positions[0][2] = savedState[2];
            game.resetFrame();
            return 3;
        }

        if (stepIdx != shot.targetIndex) {
            GameBoard.positions[0][0] = savedState[0];
            GameBoard.positions[0][1] = savedState[1];
            GameBoard.positions[0][2] = savedState[2];
            game.resetFrame();
            return 7;
        }

        if (scratch == 0) {
            targetBackup[0] = GameBoard.positions[shot.targetIndex][0];
            targetBackup[1] = GameBoard.positions[shot.targetIndex][1];
            targetBackup[2] = GameBoard.positions[shot.targetIndex][2];

            while (stepIdx != -2 && scratch == 0) {
                stepIdx = game.previewStep(0, false);
                if (stepIdx == -1) {
                    scratch = 1;
                }
            }

            int step = 0;
            while (step != -2 && scratch == 0) {
                step = game.previewStep(shot.targetIndex, false);
                if (step == -1) {
                    scratch = 1;
                }
            }

            GameBoard.positions[shot.targetIndex][0] = targetBackup[0];
            GameBoard.positions[shot.targetIndex][1] = targetBackup[1];
            GameBoard.positions[shot.targetIndex][2] = targetBackup[2];

            if (scratch == 0) {
                GameBoard.positions[0][0] = savedState[0];
                GameBoard.positions[0][1] = savedState[1];
                GameBoard.positions[0][2] = savedState[2];
                game.resetFrame();
                return 10;
            }
        }

        // scanForBlock continues the cue from the contact for up to 100 more steps.
        int scanResult = this.scanForBlock();
        if (scanResult == 4) {
            GameBoard.positions[0][0] = savedState[0];
            GameBoard.positions[0][1] = savedState[1];
            GameBoard.positions[0][2] = savedState[2];
            game.resetFrame();
            return 4;
        }

        if (scanResult == 8) {
            shot.setStatus(0);
        }

        GameBoard.positions[0][0] = savedState[0];
        GameBoard.positions[0][1] = savedState[1];
        GameBoard.positions[0][2] = savedState[2];
        game.resetFrame();
        return 6;
    }

    /**
     * Returns 3 when the cue's first contact is not pathIndex. Returns 4 when the cue goes out of
     * bounds, when the pathIndex ball's first contact is not targetIndex, or when the target ends
     * its run in bounds. Returns 5 when the target ends out of bounds. cueRest records the cue's
     * stop point before the other balls are stepped.
     */
    public int simulateAttach(Unit shot) {
        game.resetFrame();

        deltaBuf[0] = shot.pos[0] - GameBoard.positions[0][0];
        deltaBuf[1] = shot.pos[1] - GameBoard.positions[0][1];
        Rotator.normalize(deltaBuf, deltaBuf);
        savedState[0] = GameBoard.positions[0][0];
        savedState[1] = GameBoard.positions[0][1];
        savedState[2] = GameBoard.positions[0][2];
        game.applyForce(deltaBuf, shot.power, shot.sideSpin, shot.topSpin);

        int stepIdx;
        for (stepIdx = -1; stepIdx == -1 || stepIdx == -3;) {
            stepIdx = game.previewStep(0, false);
        }

        // A cue that stops without contact returns -2 here, which never equals a ball index, so it
        // also yields 3.
        if (stepIdx != shot.pathIndex) {
            GameBoard.positions[0][0] = savedState[0];
            GameBoard.positions[0][1] = savedState[1];
            GameBoard.positions[0][2] = savedState[2];
            game.resetFrame();
            return 3;
        }

        int scanResult = this.scanForBlock();
        if (scanResult == 4) {
            GameBoard.positions[0][0] = savedState[0];
            GameBoard.positions[0][1] = savedState[1];
            GameBoard.positions[0][2] = savedState[2];
            game.resetFrame();
            return 4;
        }

        if (scanResult == 8) {
            shot.setStatus(0);
        }

        shot.cueRest[0] = GameBoard.positions[0][0];
        shot.cueRest[1] = GameBoard.positions[0][1];
        GameBoard.positions[0][0] = savedState[0];
        GameBoard.positions[0][1] = savedState[1];
        GameBoard.positions[0][2] = savedState[2];

        // For a link shot, the first-contacted ball is stepped until its own first contact and
        // then put back; only that contact is checked.
        if (shot.pathIndex != shot.targetIndex) {
            int[] pathBackup = new int[3];
            pathBackup[0] = GameBoard.positions[shot.pathIndex][0];
            pathBackup[1] = GameBoard.positions[shot.pathIndex][1];
            pathBackup[2] = GameBoard.positions[shot.pathIndex][2];

            for (stepIdx = -3; stepIdx == -3;) {
                stepIdx = game.previewStep(shot.pathIndex, false);
            }

            GameBoard.positions[shot.pathIndex][0] = pathBackup[0];
            GameBoard.positions[shot.pathIndex][1] = pathBackup[1];
            GameBoard.positions[shot.pathIndex][2] = pathBackup[2];

            // The cue was already restored above, so only resetFrame is needed on this exit.
            if (stepIdx != shot.targetIndex) {
                game.resetFrame();
                return 4;
            }
        }

        targetBackup[0] = GameBoard.positions[shot.targetIndex][0];
        targetBackup[1] = GameBoard.positions[shot.targetIndex][1];
        targetBackup[2] = GameBoard.positions[shot.targetIndex][2];

        // Empty body: steps the target until previewStep returns -2, calling it at least once.
        for (int step = 0; step != -2; step = game.previewStep(shot.targetIndex, false)) {
        }

        if (!game.isOutOfBounds(shot.targetIndex)) {
            GameBoard.positions[shot.targetIndex][0] = targetBackup[0];
            GameBoard.positions[shot.targetIndex][1] = targetBackup[1];
            GameBoard.positions[shot.targetIndex][2] = targetBackup[2];
            game.resetFrame();
            return 4;
        }

        // The target is written back on both exits, so only the outcome code survives.
        GameBoard.positions[shot.targetIndex][0] = targetBackup[0];
        GameBoard.positions[shot.targetIndex][1] = targetBackup[1];
        GameBoard.positions[shot.targetIndex][2] = targetBackup[2];
        game.resetFrame();
        return 5;
    }

    /**
     * First requires the shot to pocket at full power. It then walks the power up from 4 in steps
     * of powerStep and keeps the first step that pockets; with powerStep 2 and upper 28 that is 4,
     * 6, ..., 26. The cap drops to 21 when the target's direction from cushion point pocket differs
     * from angleTable[pocket] by 2097152 or more.
     */
    private boolean searchAngle(Unit shot) {
        deltaBuf[0] = board.positions[shot.targetIndex][0] - TableGeometry.cushionPoints[shot.pocket][0];
        deltaBuf[1] = board.positions[shot.targetIndex][1] - TableGeometry.cushionPoints[shot.pocket][1];
        Rotator.normalize(deltaBuf, deltaBuf);
        int angle = TableGeometry.getAngle(deltaBuf);

        // Absolute difference between the target's direction from the cushion point and
        // angleTable[pocket].
        int angleDiff = angle - TableGeometry.angleTable[shot.pocket] < 0 ?
                      -(angle - TableGeometry.angleTable[shot.pocket]) :
                      angle - TableGeometry.angleTable[shot.pocket];
        int upper = 28;
        if (angleDiff >= 8192 * 256) {
            upper = 21;
        }

        int lower = 4;
        // The cap power is tried first; a shot that does not give 5 there is dropped without
        // trying any lower power.
        shot.power = this.toFixedScale(upper);
        // topSpin is set once from the cap power and kept for every lower power tried below.
        shot.topSpin = this.topSpinFor(shot.pos, shot.power, shot.stance);

        if (this.simulateAttach(shot) != 5) {
            return false;
        } else {
            int result;
            do {
                // mid is always lower, so this walks upward linearly instead of bisecting; with
                // upper 21 it tries 4, 6, ..., 20.
                int mid = lower;
                shot.power = this.toFixedScale(mid);
                result = this.simulateAttach(shot);
                if (result == 5) {
                    return true;
                }

                if (result == 3) {
                    lower = mid + powerStep;
                } else if (result == 4) {
                    lower = mid + powerStep;
                } else if (result == 4) {
                    return false;
                }
            } while (result != 1 && lower < upper);

            return false;
        }
    }

    /**
     * Takes whole units and shifts the two costs into 16.16, so configure(100, 10, 2, 1) gives the
     * default values. The fields are static, so this changes the search for every Launcher.
     */
    public static void configure(int maxCostUnits, int stepCostUnits, int powerStepValue, int branchLimitValue) {
        maxCost = maxCostUnits << 16;
        stepCost = stepCostUnits << 16;
        powerStep = powerStepValue;
        branchLimit = branchLimitValue;
    }

    /**
     * A square test, not a circle: |dx| and |dy| must both be under searchRadius (3 line widths).
     * They are measured from the cushion point of the sector that GameBoard.positions[index] lies in.
     */
    public boolean isNearTarget(int index, int[] point) {
        // Every caller here passes index 0 and GameBoard.positions[0], so the cue is measured
        // against the cushion point of its own sector. With lineWidth W, an offset of (2W, 2.9W)
        // counts as near and (3W, 0) does not.
        int targetSector = TableGeometry.getSector(GameBoard.positions[index]);
        int dx = (point[0] - TableGeometry.cushionPoints[targetSector][0]) < 0 ?
                 -(point[0] - TableGeometry.cushionPoints[targetSector][0]) :
                 (point[0] - TableGeometry.cushionPoints[targetSector][0]);
        int dy = (point[1] - TableGeometry.cushionPoints[targetSector][1]) < 0 ?
                 -(point[1] - TableGeometry.cushionPoints[targetSector][1]) :
                 (point[1] - TableGeometry.cushionPoints[targetSector][1]);

        if (dx < searchRadius && dy < searchRadius) {
            return true;
        }

        return false;
    }

    /**
     * Steps the cue at most 100 times, or until -2. Returns 4 at once if the cue goes out of
     * bounds; otherwise returns 8 if any step left it near its sector's cushion point, and 9 if
     * none did. It writes nothing back, so the callers restore the cue.
     */
    public int scanForBlock() {
        int result = 0;
        int outcome = 9;
        int tries = 100;

        while (result != -2 && tries-- > 0) {
            result = game.previewStep(0, false);
            if (game.isOutOfBounds(0)) {
                return 4;
            }

            if (this.isNearTarget(0, GameBoard.positions[0])) {
                outcome = 8;
            }
        }

        return outcome;
    }

    /**
     * Same shape as searchAngle, but with simulateSlide. It checks power step 16 first (37449,
     * about 0.571), then walks upward from 3 by powerStep: 3, 5, ..., 15 with the default step.
     * Result 6 accepts, 7 and 4 reject, and 3 moves up.
     */
    private boolean searchPosition(Unit shot) {
        int upper = 16;
        int lower = 3;

        shot.power = this.toFixedScale(upper);
        shot.topSpin = 0;
        if (simulateSlide(shot) != 6) {
            return false;
        } else {
            int result;
            do {
                int mid = lower;
                shot.power = this.toFixedScale(mid);
                result = simulateSlide(shot);
                if (result == 6) {
                    return true;
                }

                if (result == 7) {
                    return false;
                }

                if (result == 3) {
                    lower = mid + powerStep;
                } else if (result == 10) {
                    lower = mid + powerStep;
                } else if (result == 4) {
                    return false;
                }
            } while (result != 1 && lower < upper);

            return false;
        }
    }

    // The table is split into a 3 x 6 grid of cells.
    private void setCellBounds(int cell) {
        // Cells are 24.0 squares indexed col + row * 3 from (-halfOuterWidth, -halfOuterLength).
        // Cell 7 is col 1, row 2, so cellMin is (24.0 - halfOuterWidth, 48.0 - halfOuterLength).
        int col = cell % 3;
        int row = cell / 3;
        cellMin[0] = col * 1572864 - TableGeometry.halfOuterWidth;
        cellMin[1] = row * 1572864 - TableGeometry.halfOuterLength;
        cellMax[0] = cellMin[0] + 1572864;
        cellMax[1] = cellMin[1] + 1572864;
    }

    private void setCellCenterFromIndex(int cell) {
        this.setCellCenter(cell % 3, cell / 3);
    }

    private void setCellCenter(int col, int row) {
        // The centre is 12.0 past the cell's minimum corner on each axis.
        cellCenter[0] = col * 1572864 - TableGeometry.halfOuterWidth + 1572864 / 2;
        cellCenter[1] = row * 1572864 - TableGeometry.halfOuterLength + 1572864 / 2;
    }

    private int cellScoreAt(int[] point) {
        // Finds the column by a 16.16 division by 24.0, dropping the fraction: 30.0 past the left
        // edge gives 1.25, so column 1. Points off the grid are clamped to the nearest edge cell,
        // so every point gets a score.
        int col = (int)(((long)(TableGeometry.halfOuterWidth + point[0]) << 16) / 1572864) >> 16;
        int row = (int)(((long)(TableGeometry.halfOuterLength + point[1]) << 16) / 1572864) >> 16;
        if (col < 0) {
            col = 0;
        } else if (col >= 3) {
            col = 2;
        }

        if (row < 0) {
            row = 0;
        } else if (row >= 6) {
            row = 5;
        }

        return cellScores[col + row * 3];
    }

    /**
     * chooseBestCell keeps the lowest score, so nearby shot balls count against a cell. Each ball
     * adds 5.0 * (outerLength - dist) / outerLength. It also adds 10.0 * (96.0 - dist) / 96.0 for
     * every bit of its pocket mask reachable from the centre. A ball at the centre with three
     * reachable bits adds 5.0 + 30.0.
     */
    private int evaluateCell(int shotMask, int cellX, int cellY) {
        int ball = -1;
        int score = 0;

        this.setCellCenter(cellX, cellY);

        while ((ball = MathUtil.nextBit(shotMask, ball)) != -1) {
            int[] pos = board.positions[ball];

            int dist = MathUtil.sqrt((int)((long)(pos[0] - cellCenter[0]) * (pos[0] - cellCenter[0]) >> 16) +
                         (int)((long)(pos[1] - cellCenter[1]) * (pos[1] - cellCenter[1]) >> 16));
            // closeness is (outerLength - dist) / outerLength in 16.16. It turns negative for a
            // ball farther away than outerLength, and then lowers the cell's score.
            int closeness = (int)(((long)(TableGeometry.outerLength - dist) << 16) / TableGeometry.outerLength);

            score += ((0x50000 ^ closeness) & 0x8000000) != 0 ? -(int)((long)(-327680) * closeness >> 16) : (int)((long)(327680) * closeness >> 16);

            int pocketMask = board.getPocketMask(ball);
            int pocket = -1;
            while ((pocket = MathUtil.nextBit(pocketMask, pocket)) != -1) {
                if (board.isReachable(cellCenter, ball, pocket)) {
                    // reach recomputes the same centre distance; past 96.0 it turns negative in
                    // the same way.
                    int reach = (int)(((long)(6291456 - MathUtil.sqrt((int)((long)(cellCenter[0] - pos[0]) * (cellCenter[0] - pos[0]) >> 16) + (int)((long)(cellCenter[1] - pos[1]) * (cellCenter[1] - pos[1]) >> 16))) << 16) / 6291456);

                    score += ((0xa0000 ^ reach) & 0x8000000) != 0 ? -(int)((long)(-655360) * reach >> 16) : (int)((long)(655360) * reach >> 16);
                }
            }
        }

        return score;
    }

    /**
     * The four early returns reject a step lying wholly on one side of the cell. The rest asks
     * lineIntersectT about each of the four edges, starting at cellMin or cellMax. It accepts a
     * value from 0 up to, but not including, 24.0, the cell's side length.
     */
    private boolean segmentCrossesCell(int[] from, int[] to) {
        if (from[0] < cellMin[0] && to[0] < cellMin[0]) {
            return false;
        } else if (from[0] >= cellMax[0] && to[0] >= cellMax[0]) {
            return false;
        } else if (from[1] < cellMin[1] && to[1] < cellMin[1]) {
            return false;
        } else if (from[1] >= cellMax[1] && to[1] >= cellMax[1]) {
            return false;
        } else {
            deltaBuf[0] = to[0] - from[0];
            deltaBuf[1] = to[1] - from[1];
            Rotator.normalize(deltaBuf, deltaBuf);

            int hit = TableGeometry.lineIntersectT(cellMin, dirDown, from, deltaBuf);
            if (hit >= 0 && hit < 1572864) {
                return true;
            }

            hit = TableGeometry.lineIntersectT(cellMin, dirRight, from, deltaBuf);
            if (hit >= 0 && hit < 1572864) {
                return true;
            }

            hit = TableGeometry.lineIntersectT(cellMax, dirUp, from, deltaBuf);
            if (hit >= 0 && hit < 1572864) {
                return true;
            }

            hit = TableGeometry.lineIntersectT(cellMax, dirLeft, from, deltaBuf);
            return hit >= 0 && hit < 1572864;
        }
    }

    /**
     * Scores all 18 cells column by column and returns the index of the lowest. The strict test
     * keeps the first minimum in that order, so indices 0, 3, 6 and on are seen before index 1.
     * Every score is also stored in cellScores for cellScoreAt.
     */
    private int chooseBestCell(int shotMask) {
        int best = -1;
        int lowest = Integer.MAX_VALUE;

        for (int cx = 0; cx < 3; cx++) {
            for (int cy = 0; cy < 6; cy++) {
                int idx = cx + cy * 3;
                int score = this.evaluateCell(shotMask, cx, cy);
                this.setCellBounds(idx);
                cellScores[idx] = score;
                if (score < lowest) {
                    best = idx;
                    lowest = score;
                }
            }
        }

        return best;
    }

    /**
     * Works like simulateMove, but the goal is the cell set by tryPlaceCandidate. Returns 1 when
     * the cue rests within 24.0 of cellCenter and 2 when its path crossed the cell. Returns 3 for
     * a wrong first contact and 4 when the cue goes out of bounds. On a miss it keeps the lowest
     * resting-cell score, and the power behind it, in bestScore and bestPower.
     */
    public int simulateTarget(Unit shot, int cell) {
        game.resetFrame();

        deltaBuf[0] = shot.pos[0] - GameBoard.positions[0][0];
        deltaBuf[1] = shot.pos[1] - GameBoard.positions[0][1];
        Rotator.normalize(deltaBuf, deltaBuf);
        savedState[0] = GameBoard.positions[0][0];
        savedState[1] = GameBoard.positions[0][1];
        savedState[2] = GameBoard.positions[0][2];
        game.applyForce(deltaBuf, shot.power, shot.sideSpin, shot.topSpin);

        int stepIdx;
        for (stepIdx = -1; stepIdx == -1 || stepIdx == -3;) {
            stepIdx = game.previewStep(0, false);
        }

        if (stepIdx != shot.targetIndex) {
            GameBoard.positions[0][0] = savedState[0];
            GameBoard.positions[0][1] = savedState[1];
            GameBoard.positions[0][2] = savedState[2];
            game.resetFrame();
            return 3;
        }

        targetBackup[0] = GameBoard.positions[shot.targetIndex][0];
        targetBackup[1] = GameBoard.positions[shot.targetIndex][1];
        targetBackup[2] = GameBoard.positions[shot.targetIndex][2];

        // The target is run to rest before the cue resumes; unlike simulateMove, its final
        // position is not tested here.
        for (int targetStep = -1; targetStep != -2;) {
            targetStep = game.previewStep(shot.targetIndex, false);
        }

        prevPos[0] = GameBoard.positions[0][0];
        prevPos[1] = GameBoard.positions[0][1];
        prevPos[2] = GameBoard.positions[0][2];
        int totalDist = 0;
        int visitMask = 0;
        int flag = 0;

        int step;
        do {
            step = game.previewStep(0, false);
            curPos[0] = GameBoard.positions[0][0];
            curPos[1] = GameBoard.positions[0][1];
            curPos[2] = GameBoard.positions[0][2];
            if (game.isOutOfBounds(0)) {
                GameBoard.positions[shot.targetIndex][0] = targetBackup[0];
                GameBoard.positions[shot.targetIndex][1] = targetBackup[1];
                GameBoard.positions[shot.targetIndex][2] = targetBackup[2];
                GameBoard.positions[0][0] = savedState[0];
                GameBoard.positions[0][1] = savedState[1];
                GameBoard.positions[0][2] = savedState[2];
                game.resetFrame();
                return 4;
            }

            if (this.isNearTarget(0, GameBoard.positions[0])) {
                shot.setStatus(0);
            }

            totalDist += MathUtil.sqrt((int)((long)(curPos[0] - prevPos[0]) * (curPos[0] - prevPos[0]) >> 16) +
                          (int)((long)(curPos[1] - prevPos[1]) * (curPos[1] - prevPos[1]) >> 16));

            if (step > 0) {
                visitMask |= (1 << step);
            }

            // As in simulateMove, only the first crossing sets flag 2.
            if (flag == 0 && this.segmentCrossesCell(prevPos, curPos)) {
                flag = 2;
            }

            prevPos[0] = curPos[0];
            prevPos[1] = curPos[1];
            prevPos[2] = curPos[2];
        } while (step != -2);

        shot.cueRest[0] = GameBoard.positions[0][0];
        shot.cueRest[1] = GameBoard.positions[0][1];
        shot.pathLength = totalDist;
        shot.cueHits = visitMask;

        int distSq = (int)((long)(GameBoard.positions[0][0] - cellCenter[0]) * (GameBoard.positions[0][0] - cellCenter[0]) >> 16) +
                  (int)((long)(GameBoard.positions[0][1] - cellCenter[1]) * (GameBoard.positions[0][1] - cellCenter[1]) >> 16);
        if (MathUtil.sqrt(distSq) <= 1572864) {
            flag = 1;
        } else {
            // cellScoreAt relies on chooseBestCell having filled cellScores.
            int score = this.cellScoreAt(GameBoard.positions[0]);
            if (score < bestScore) {
                bestScore = score;
                bestPower = shot.power;
            }
        }

        GameBoard.positions[0][0] = savedState[0];
        GameBoard.positions[0][1] = savedState[1];
        GameBoard.positions[0][2] = savedState[2];
        GameBoard.positions[shot.targetIndex][0] = targetBackup[0];
        GameBoard.positions[shot.targetIndex][1] = targetBackup[1];
        GameBoard.positions[shot.targetIndex][2] = targetBackup[2];
        game.resetFrame();
        return flag;
    }

    /**
     * Searches power steps up to 22 for a shot that leaves the cue within 24.0 of the cell centre,
     * falling back to the best recorded miss if none does. cellScore gets bestScore clamped to
     * 0..maxCost - 10.0. On that fallback power becomes bestPower plus 21845, about a third of 1.0.
     */
    private boolean tryPlaceCandidate(Unit shot, int cell) {
        setCellBounds(cell);
        setCellCenterFromIndex(cell);
        // Reset so that bestScore and bestPower reflect only misses from this search.
        bestScore = Integer.MAX_VALUE;
        bestPower = -1;
        int upper = 22;
        // Starts from the copy's current power as a step out of 28, as searchDistance does: 0.5
        // gives 14.
        int lower = ((0x1c0000 ^ shot.power) & 0x8000000) != 0 ?
                    -(int)((long)(-0x1c0000) * shot.power >> 16) :
                    (int)((long)(0x1c0000) * shot.power >> 16);
        lower = lower >> 16;
        shot.power = this.toFixedScale(lower);
        shot.topSpin = 0;
        int mid = lower;

        int result;
        do {
            shot.power = this.toFixedScale(mid);
            result = this.simulateTarget(shot, cell);

            // If the first success comes before any miss, bestScore is still Integer.MAX_VALUE,
            // and the clamp gives maxCost - 10.0, which is 90.0 with the defaults.
            if (result == 1) {
                shot.cellScore = bestScore < 0 ? 0 : bestScore > maxCost - 655360 ?
                              maxCost - 655360 : bestScore;
                return true;
            }

            if (result == 0) {
                lower = mid + powerStep;
            } else if (result == 3) {
                lower = mid + powerStep;
            } else if (result == 4) {
                // Outcome 4 lowers the cap by powerStep, while a crossing (2) lowers it by only 1.
                upper = mid - powerStep;
            } else {
                upper = mid - 1;
            }

            // Example from 14, with upper 22 and powerStep 2: result 0 gives lower 16 and mid 19.
            // Result 2 then gives upper 18 and mid 17. Result 4 then gives upper 15, and the loop
            // ends.
            mid = lower + (upper - lower) / 2;
        } while (result != 1 && lower < upper);

        if (bestScore < Integer.MAX_VALUE) {
            // The fallback power is not simulated again: a bestPower of 0.5 (32768) becomes 54613,
            // about 0.833.
            shot.power = bestPower + 21845;
            shot.cellScore = bestScore < 0 ? 0 : bestScore > maxCost - 655360 ?
                          maxCost - 655360 : bestScore;
            return true;
        } else {
            return false;
        }
    }
}
