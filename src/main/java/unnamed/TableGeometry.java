/*
 * Defines, in 16.16 fixed point, the geometry of a six-pocket table centred on the origin, with
 * its width along x and its length along y, and the static routines that move a ball against it.
 * The constant tables are built from a few parsed dimensions: ball-centre cushion lines
 * (cornerPoints with cushionDirections), jaw circles (cushionSegments, shared into cushionEdges),
 * pocket holes and pocket mouth midpoints. collideWithCushions is the main entry. It casts the
 * move against the cushion lines with lineIntersectT and hands pocket-mouth cases to
 * tryHitSegment, which calls resolveBallCollision and contactPoint and records the circle hit in
 * lastSegment and lastGroup. Every routine works through shared static scratch arrays, so each
 * call overwrites the previous call's results and concurrent calls would interfere;
 * initSamplePoints must run before samplePoints is read.
 */
package unnamed;

public class TableGeometry {
	/**
	 * Each ternary of this shape in the file computes the 16.16 product a * b >> 16. Only values
	 * wrapped that way are multiplied by scale. Values used bare, such as cornerGap, cornerRadius,
	 * lineWidth and the offsets in baulkLineY and blackSpotY, are not scaled.
	 */
	public static final int scale = MathUtil.parseFixed("0.39370");
	/**
	 * Half the side pocket gap along y: the side jaw circles sit at ±(cornerGap + ballMargin), and
	 * the side pocketHoles use it as their radius.
	 */
	public static final int cornerGap = MathUtil.parseFixed("2.68");
	/**
	 * 5.2 times the 0.39370 scale gives about 2.05 in 16.16.
	 */
	public static final int ballRadius = ((MathUtil.parseFixed("5.2") ^ scale) & 0x8000000) != 0
		? -(int) ((long) -MathUtil.parseFixed("5.2") * scale >> 16)
		: (int) ((long) MathUtil.parseFixed("5.2") * scale >> 16);
	public static final int ballDiameter = ballRadius * 2;
	/**
	 * 4.5 × 0.3937 ≈ 1.77; initSamplePoints stores it as the radius of every sample point.
	 */
	public static final int pocketRadius = ((MathUtil.parseFixed("4.5") ^ scale) & 0x8000000) != 0
		? -(int) ((long) -MathUtil.parseFixed("4.5") * scale >> 16)
		: (int) ((long) MathUtil.parseFixed("4.5") * scale >> 16);
	/**
	 * Jaw circles beside the side pockets use ballMargin as their radius and corner jaws use
	 * rimMargin; both equal ballRadius.
	 */
	public static final int ballMargin = ballRadius;
	/**
	 * 3.0 × 0.3937 ≈ 1.18; the side pocketHoles sit this far beyond the outer edge.
	 */
	public static final int railThickness = ((MathUtil.parseFixed("3.0") ^ scale) & 0x8000000) != 0
		? -(int) ((long) -MathUtil.parseFixed("3.0") * scale >> 16)
		: (int) ((long) MathUtil.parseFixed("3.0") * scale >> 16);
	public static final int rimMargin = ballRadius;
	/**
	 * Corner jaw circles sit this far from the corner along each rail, and it is also the radius
	 * of the four corner pocketHoles.
	 */
	public static final int cornerRadius = MathUtil.parseFixed("4.0");
	/**
	 * 364.9 × 0.3937 ≈ 143.66, and innerWidth below is 186.0 × 0.3937 ≈ 73.23; the length runs
	 * along y and the width along x.
	 */
	public static final int innerLength = ((MathUtil.parseFixed("364.9") ^ scale) & 0x8000000) != 0
		? -(int) ((long) -MathUtil.parseFixed("364.9") * scale >> 16)
		: (int) ((long) MathUtil.parseFixed("364.9") * scale >> 16);
	public static final int innerWidth = ((MathUtil.parseFixed("186.0") ^ scale) & 0x8000000) != 0
		? -(int) ((long) -MathUtil.parseFixed("186.0") * scale >> 16)
		: (int) ((long) MathUtil.parseFixed("186.0") * scale >> 16);
	/**
	 * innerLength / 4 divides the raw 16.16 value, so the result stays 16.16: about 35.92 + 2.05 ≈
	 * 37.96.
	 */
	public static final int quarterMark = innerLength / 4 + ballRadius;
	/**
	 * Adding a ball diameter to each inner size gives outerLength ≈ 147.76 and outerWidth ≈ 77.32,
	 * so halfOuterLength ≈ 73.88 and halfOuterWidth ≈ 38.66. The >> 1 halves of these positive
	 * values are exact or round down by one raw unit.
	 */
	public static final int outerLength = innerLength + ballRadius * 2;
	public static final int outerWidth = innerWidth + ballRadius * 2;
	public static final int halfOuterWidth = outerWidth >> 1;
	public static final int halfOuterLength = outerLength >> 1;
	public static final int lineWidth = MathUtil.parseFixed("2.25");
	/**
	 * tryHitSegment uses halfLineWidth (1.125) as the gap added to each jaw circle's radius.
	 */
	public static final int halfLineWidth = lineWidth >> 1;
	public static final int dRadius = MathUtil.parseFixed("11.5");
	/**
	 * With the approximate sizes, baulkLineY ≈ 73.88 − 2.05 − 29.0 ≈ 42.83 and blackSpotY ≈ 59.08.
	 * Both are measured from the centre toward +y, and headPoint negates baulkLineY.
	 */
	public static final int baulkLineY = halfOuterLength - ballRadius - MathUtil.parseFixed("29.0");
	public static final int blackSpotY = halfOuterLength - ballRadius - MathUtil.parseFixed("12.75");
	/**
	 * A quarter of the outer length, about 36.94.
	 */
	public static final int centerY = halfOuterLength / 2;
	/**
	 * railSpan ≈ 141.41 and railSpanWidth ≈ 70.98. Their halves (halfLengthLimit ≈ 70.71,
	 * halfWidthLimit ≈ 35.49) are the lines mirrorAcrossCushion reflects about and the bounds
	 * isInInnerArea tests.
	 */
	public static final int railSpan = innerLength - lineWidth;
	public static final int railSpanWidth = innerWidth - lineWidth;
	public static final int halfWidthLimit = railSpanWidth >> 1;
	public static final int halfLengthLimit = railSpan >> 1;
	/**
	 * Half sizes of the rectangle the ball centre can reach before touching a cushion: the outer
	 * half size less half a line width and one ball radius. They equal halfWidthLimit and
	 * halfLengthLimit up to shift rounding, and cornerPoints lie on them.
	 */
	public static final int innerHalfWidth = (halfOuterWidth - halfLineWidth) - ballRadius;
	public static final int innerHalfLength = (halfOuterLength - halfLineWidth) - ballRadius;
	/**
	 * Twenty-four {x, y, radius} entries, all zero until initSamplePoints fills them.
	 */
	public static int[][] samplePoints = new int[24][3];

	/**
	 * One point on each cushion line. cushionDirections gives the line direction at the same index: 0
	 * left, 1 right, 2 top, 3 bottom.
	 */
	public static final int[][] cornerPoints =
		new int[][]{new int[]{
					-halfOuterWidth + halfLineWidth + ballRadius,
					-halfOuterLength + halfLineWidth + ballRadius}, new int[]{
					halfOuterWidth - halfLineWidth - ballRadius,
					halfOuterLength - halfLineWidth - ballRadius}, new int[]{
					-halfOuterWidth + halfLineWidth + ballRadius,
					halfOuterLength - halfLineWidth - ballRadius}, new int[]{
					halfOuterWidth - halfLineWidth - ballRadius,
					-halfOuterLength + halfLineWidth + ballRadius}};

	/**
	 * Each entry pushes the matching cornerPoints corner outward diagonally by 1572864, which is
	 * 24.0 in 16.16, so it lies past the outer edge in both x and y; the sign pattern follows
	 * cornerPoints.
	 */
	public static final int[][] pocketPoints =
		new int[][]{new int[]{
					-halfOuterWidth - 1572864,
					-halfOuterLength - 1572864}, new int[]{
					halfOuterWidth + 1572864,
					halfOuterLength + 1572864}, new int[]{
					-halfOuterWidth - 1572864,
					halfOuterLength + 1572864}, new int[]{
					halfOuterWidth + 1572864,
					-halfOuterLength - 1572864}};

	public static final int[] headPoint =
		new int[]{0, -baulkLineY};

	/**
	 * Unit vectors in 16.16, where 1 << 16 is 1.0. Taken as left going +y, top going +x, right
	 * going −y and bottom going −x, they run once round the rectangle, and tryHitSegment turns jaw
	 * tangents to agree with them.
	 */
	public static final int[][] cushionDirections =
		new int[][]{new int[]{0, 1 << 16}, new int[]{0, -(1 << 16)},
				new int[]{1 << 16, 0}, new int[]{-(1 << 16), 0}};

	/**
	 * {x, y, radius} per pocket: 0 and 1 are the +y corners, 2 and 3 the side pockets at y = 0,
	 * and 4 and 5 the −y corners, with even indices on −x. cushionEdges, cushionMidpoints,
	 * cushionPoints, neighbourTable, cushionSectors and getSector all use this pocket order.
	 */
	public static final int[][] pocketHoles =
		new int[][]{new int[]{-halfOuterWidth, halfOuterLength,
					cornerRadius}, new int[]{halfOuterWidth, halfOuterLength,
					cornerRadius}, new int[]{-(halfOuterWidth + railThickness),
					0, cornerGap}, new int[]{(halfOuterWidth + railThickness), 0,
					cornerGap}, new int[]{-halfOuterWidth, -halfOuterLength,
					cornerRadius}, new int[]{halfOuterWidth, -halfOuterLength,
					cornerRadius}};

	/**
	 * Jaw circles {x, y, radius}, grouped like cushionDirections. Groups 0 and 1 list four circles
	 * from -y to +y: corner, below the side pocket, above it, corner. Groups 2 and 3 list two
	 * circles from -x to +x. tryHitSegment relies on these index positions.
	 */
	public static final int[][][] cushionSegments =
		new int[][][]{new int[][]{new int[]{-halfOuterWidth, -halfOuterLength
									+ cornerRadius + rimMargin, rimMargin},
					new int[]{-halfOuterWidth, -cornerGap - ballMargin,
					ballMargin}, new int[]{-halfOuterWidth, cornerGap
							+ ballMargin, ballMargin}, new int[]{-halfOuterWidth,
							halfOuterLength - cornerRadius - rimMargin, rimMargin
						}},
				new int[][]{new int[]{halfOuterWidth, -halfOuterLength
									+ cornerRadius + rimMargin, rimMargin},
					new int[]{halfOuterWidth, -cornerGap - ballMargin,
					ballMargin}, new int[]{halfOuterWidth, cornerGap + ballMargin,
					ballMargin}, new int[]{halfOuterWidth, halfOuterLength
							- cornerRadius - rimMargin, rimMargin}},
				new int[][]{new int[]{-halfOuterWidth + cornerRadius + rimMargin,
					halfOuterLength, rimMargin}, new int[]{halfOuterWidth
							- cornerRadius - rimMargin,
							halfOuterLength, rimMargin}},
				new int[][]{new int[]{-halfOuterWidth + cornerRadius + rimMargin,
					-halfOuterLength, rimMargin}, new int[]{halfOuterWidth
							- cornerRadius - rimMargin, -halfOuterLength,
							rimMargin}}};

	/**
	 * Grouped with the same sizes as cushionSegments (4, 4, 2, 2); every entry is an even number
	 * from 0 to 22.
	 */
	public static final int[][] sectorLookup =
		new int[][]{new int[]{0, 22, 20, 18}, new int[]{6, 8, 10, 12},
				new int[]{16, 14}, new int[]{2, 4}};

	/**
	 * The two jaw circles on either side of each pocket, in pocketHoles order. This must come
	 * after cushionSegments because static initialisers run in textual order. The inner arrays are
	 * the same objects as in cushionSegments.
	 */
	public static final int[][][] cushionEdges =
		new int[][][]{new int[][]{cushionSegments[0][3],
					cushionSegments[2][0]}, new int[][]{cushionSegments[2][1], cushionSegments[1][3]},
				new int[][]{cushionSegments[0][1],
					cushionSegments[0][2]}, new int[][]{cushionSegments[1][2],
					cushionSegments[1][1]}, new int[][]{cushionSegments[3][0],
					cushionSegments[0][0]}, new int[][]{cushionSegments[1][0], cushionSegments[3][1]}};

	/**
	 * Each entry averages a pocket's two jaw centres: ((a + b) << 16) / (1 << 17) is (a + b) / 2,
	 * done in long so the shifted sum cannot overflow, and truncated toward zero. For side pocket
	 * 2 the edges sit at y = ±(cornerGap + ballMargin), so y is 0. Side pockets 2 and 3 also move
	 * x toward the centre by halfLineWidth × 2.0 (131072), about one lineWidth, adding on −x and
	 * subtracting on +x.
	 */
	public static final int[][] cushionMidpoints =
		new int[][]{new int[]{
					(int) (((long) (cushionEdges[0][0][0] + cushionEdges[0][1][0]) << 16) / (1 << 17)),
					(int) (((long) (cushionEdges[0][0][1] + cushionEdges[0][1][1]) << 16) / (1 << 17))},
				new int[]{
					(int) (((long) (cushionEdges[1][0][0] + cushionEdges[1][1][0]) << 16) / (1 << 17)),
					(int) (((long) (cushionEdges[1][0][1] + cushionEdges[1][1][1]) << 16) / (1 << 17))},
				new int[]{
					(int) (((long) (cushionEdges[2][0][0] + cushionEdges[2][1][0]) << 16) / (1 << 17))
						+ (((halfLineWidth ^ 0x20000) & 0x8000000) != 0
							? -(int) (-halfLineWidth * 131072L >> 16)
							: (int) (halfLineWidth * 131072L >> 16)),
					(int) (((long) (cushionEdges[2][0][1] + cushionEdges[2][1][1]) << 16) / (1 << 17))},
				new int[]{
					(int) (((long) (cushionEdges[3][0][0] + cushionEdges[3][1][0]) << 16) / (1 << 17))
						- (((halfLineWidth ^ 0x20000) & 0x8000000) != 0
							? -(int) (-halfLineWidth * 131072L >> 16)
							: (int) (halfLineWidth * 131072L >> 16)),
					(int) (((long) (cushionEdges[3][0][1] + cushionEdges[3][1][1]) << 16) / (1 << 17))},
				new int[]{
					(int) (((long) (cushionEdges[4][0][0] + cushionEdges[4][1][0]) << 16) / (1 << 17)),
					(int) (((long) (cushionEdges[4][0][1] + cushionEdges[4][1][1]) << 16) / (1 << 17))},
				new int[]{
					(int) (((long) (cushionEdges[5][0][0] + cushionEdges[5][1][0]) << 16) / (1 << 17)),
					(int) (((long) (cushionEdges[5][0][1] + cushionEdges[5][1][1]) << 16) / (1 << 17))}};

	/**
	 * The pocketHoles positions with a zero third component.
	 */
	public static final int[][] cushionPoints =
		new int[][]{new int[]{pocketHoles[0][0], pocketHoles[0][1], 0},
				new int[]{pocketHoles[1][0], pocketHoles[1][1], 0},
				new int[]{pocketHoles[2][0], pocketHoles[2][1], 0},
				new int[]{pocketHoles[3][0], pocketHoles[3][1], 0},
				new int[]{pocketHoles[4][0], pocketHoles[4][1], 0},
				new int[]{pocketHoles[5][0], pocketHoles[5][1], 0}};

	/**
	 * Six entries, each a whole multiple of 2097152 (3, 5, 2, 6, 1 and 7 times). 2097152 is one
	 * eighth of the 16777216 that getAngle mirrors angles against.
	 */
	public static final int[] angleTable =
		new int[]{6291456, 10485760, 4194304,
			12582912, 2097152, 14680064};

	/**
	 * Bounds for a ball centre touching the outer edge from inside; rightLimit and topLimit mirror
	 * the negative ones.
	 */
	public static final int leftLimit = -halfOuterWidth + ballRadius;
	public static final int rightLimit = -leftLimit;
	public static final int bottomLimit = -halfOuterLength + ballRadius;
	public static final int topLimit = -bottomLimit;
	/**
	 * Along a side rail, |y| < pocketZoneMin is the side pocket mouth and |y| > pocketZoneMax is a
	 * corner mouth; both bounds are jaw circle centres in cushionSegments groups 0 and 1.
	 * cushionXLimit is the same corner bound along x for groups 2 and 3.
	 */
	public static final int pocketZoneMin = cornerGap + ballMargin;
	public static final int pocketZoneMax = halfOuterLength - cornerRadius - rimMargin;
	public static final int cushionXLimit = halfOuterWidth - cornerRadius - rimMargin;
	/**
	 * Private scratch for signedDistance, resolveBallCollision and contactPoint. Every call
	 * overwrites it, so no result may be kept in it across calls.
	 */
	private static int[] offsetScratch = new int[2];
	private static int[] normalScratch = new int[2];
	private static int[] segmentDirection = new int[2];
	private static int[] segmentNormal = new int[2];
	/**
	 * Public scratch written by contactPoint on each call. Afterwards ballPosition holds the foot
	 * of the perpendicular from the circle centre onto the path, moveDirection the unit move, and
	 * ballTarget the centre pushed out by the contact distance along the right-hand normal.
	 */
	public static int[] ballPosition = new int[2];
	public static int[] ballTarget = new int[2];
	public static int[] moveDelta = new int[2];
	public static int[] moveDirection = new int[2];
	public static int[] movePerpendicular = new int[2];
	/**
	 * Group and index in cushionSegments of the jaw circle most recently hit by tryHitSegment.
	 * They start at −1 and no method here resets them, so after a straight cushion hit they still
	 * name an earlier jaw.
	 */
	public static int lastSegment = -1;
	public static int lastGroup = -1;
	/**
	 * Shared by resolveBallCollision and collideWithCushions; collideWithCushions reads it only
	 * before calling tryHitSegment, which overwrites it.
	 */
	private static int[] hitPoint = new int[2];
	private static int[] travelDirection = new int[2];
	/**
	 * The pockets on each side of the table, indexed 0 −x, 1 +y, 2 +x, 3 −y as in setPocketPoint
	 * and mirrorAcrossCushion. This order differs from that of cushionDirections (left, right,
	 * top, bottom).
	 */
	private static final int[][] cushionSectors =
		new int[][]{new int[]{0, 2, 4}, new int[]{0, 1},
				new int[]{1, 3, 5}, new int[]{4, 5}};

	/**
	 * Row 0 maps a pocket to its image across y = 0 (0↔4, 1↔5; side pockets have none, so −1), and
	 * row 1 maps it across x = 0 (0↔1, 2↔3, 4↔5).
	 */
	private static final int[][] neighbourTable =
		new int[][]{new int[]{4, 5, -1, -1, 0, 1},
				new int[]{1, 0, 3, 2, 5, 4}};

	public static final int[] weightsA =
		new int[]{12, 5,
			4, 1, 6, 3};

	public static final int[] weightsB =
		new int[]{3, 6,
			1, 4, 9, 12};

	private static int[] firstDirection = new int[2];
	private static int[] secondDirection = new int[2];

	/**
	 * The bounds are inclusive, so a point exactly on the outer edge counts as inside.
	 */
	public final static boolean isInPlayArea(final int[] pos) {
		return (pos[0] >= -halfOuterWidth) && (pos[0] <= halfOuterWidth)
			&& (pos[1] >= -halfOuterLength) && (pos[1] <= halfOuterLength);
	}

	/**
	 * The same inclusive test against the half spans, which match the ball-centre cushion lines.
	 */
	public final static boolean isInInnerArea(final int[] pos) {
		return (pos[0] >= -halfWidthLimit) && (pos[0] <= halfWidthLimit)
			&& (pos[1] >= -halfLengthLimit) && (pos[1] <= halfLengthLimit);
	}

	/**
	 * Signed distance of point from the line through v1 and v2. It is positive when point lies to the
	 * right of v1->v2, and v1 must differ from v2.
	 */
	public static final int signedDistance(final int[] v1, final int[] v2,
			final int[] point) {
		// Worked case: v1 = (0, 0), v2 = (0, 1), point = (1, 0). The offset is (−1, 0), the
		// normalised normal is (−1, 0), and their dot product is +1, so the point is one unit
		// right of travel along +y.
		offsetScratch[0] = v1[0] - point[0];
		offsetScratch[1] = v1[1] - point[1];
		normalScratch[0] = -(v2[1] - v1[1]);
		normalScratch[1] = v2[0] - v1[0];
		// Normalising makes the dot product a distance in table units rather than one scaled by
		// |v2 − v1|.
		Rotator.normalize(normalScratch, normalScratch);
		final int dist =
			(((normalScratch[0] ^ offsetScratch[0]) & 0x8000000) != 0
					? -(int) ((long) -normalScratch[0] * offsetScratch[0] >> 16)
					: (int) ((long) normalScratch[0] * offsetScratch[0] >> 16))
				+ (((normalScratch[1] ^ offsetScratch[1]) & 0x8000000) != 0
					? -(int) ((long) -normalScratch[1] * offsetScratch[1] >> 16)
					: (int) ((long) normalScratch[1] * offsetScratch[1] >> 16));
		return dist;
	}

	/**
	 * Returns, in 16.16, the t at which the line vb + t·ib crosses the line through va along ia; t
	 * is a distance when ib is a unit vector. i is cross(ia, vb − va) and j is −cross(ia, ib), so
	 * t = i / j solves cross(ia, vb + t·ib − va) = 0. Example: va = (0, 0), ia = (0, 1), vb = (−2,
	 * 0), ib = (1, 0) gives i = 2, j = 1 and t = 2.
	 */
	public static int lineIntersectT(final int[] va, final int[] ia,
			final int[] vb, final int[] ib) {
		final int i =
			(((ia[0] ^ vb[1] - va[1]) & 0x8000000) != 0
					? -(int) ((long) -ia[0] * (vb[1] - va[1]) >> 16)
					: (int) ((long) ia[0] * (vb[1] - va[1]) >> 16))
				- (((ia[1] ^ vb[0] - va[0]) & 0x8000000) != 0
					? -(int) ((long) -ia[1] * (vb[0] - va[0]) >> 16)
					: (int) ((long) ia[1] * (vb[0] - va[0]) >> 16));
		final int j =
			(((ia[1] ^ ib[0]) & 0x8000000) != 0
					? -(int) ((long) -ia[1] * ib[0] >> 16)
					: (int) ((long) ia[1] * ib[0] >> 16))
				- (((ia[0] ^ ib[1]) & 0x8000000) != 0
					? -(int) ((long) -ia[0] * ib[1] >> 16)
					: (int) ((long) ia[0] * ib[1] >> 16));
		int result;
		// Parallel lines give j = 0 and a result of 0, which every caller rejects with its t > 0
		// test. i is widened to long before << 16 so the quotient keeps its 16.16 fraction without
		// overflowing.
		if (j != 0) {
			result = (int) (((long) i << 16) / j);
		} else {
			result = 0;
		}
		return result;
	}

	/**
	 * When the crossing is not ahead of origin, the method returns false and leaves out untouched.
	 */
	public static boolean offsetAlongNormal(final int[] out,
			final int[] origin, final int[] direction, final int[] linePoint,
			final int[] lineDirection) {
		// The crossing of the ray origin + t·direction with the line through linePoint along
		// lineDirection.
		final int t = lineIntersectT(linePoint, lineDirection, origin, direction);
		if (t > 0) {
			out[0] =
				origin[0] + (((direction[0] ^ t) & 0x8000000) != 0
					? -(int) ((long) -direction[0] * t >> 16)
					: (int) ((long) direction[0] * t >> 16));
			out[1] =
				origin[1] + (((direction[1] ^ t) & 0x8000000) != 0
					? -(int) ((long) -direction[1] * t >> 16)
					: (int) ((long) direction[1] * t >> 16));
			return true;
		} else {
			return false;
		}
	}

	/**
	 * Finds where a ball moving start->end first touches a circle at target with combined radius
	 * gap + radius. It only tries when the closest approach lies ahead of start (midDist > 0),
	 * because contactPoint measures that distance unsigned. It writes out only when the contact
	 * falls within the move length d.
	 */
	public static boolean resolveBallCollision(final int[] out,
			final int[] start, final int[] end, final int[] target,
			final int gap, final int radius) {
		segmentDirection[0] = end[0] - start[0];
		segmentDirection[1] = end[1] - start[1];
		// d is the move length returned by normalize, in the same units as the contact distance
		// measured later.
		int d = Rotator.normalize(segmentDirection, segmentDirection);
		segmentNormal[0] = -segmentDirection[1];
		segmentNormal[1] = segmentDirection[0];
		// Casting from target along the path's normal gives midDist, the distance from start to
		// the point of the path closest to target; hitPoint becomes that point.
		int midDist = lineIntersectT(target, segmentNormal, start, segmentDirection);
		if (midDist > 0) {
			hitPoint[0] =
				start[0] + (((segmentDirection[0] ^ midDist) & 0x8000000) != 0
					? -(int) ((long) -segmentDirection[0] * midDist >> 16)
					: (int) ((long) segmentDirection[0] * midDist >> 16));
			hitPoint[1] =
				start[1] + (((segmentDirection[1] ^ midDist) & 0x8000000) != 0
					? -(int) ((long) -segmentDirection[1] * midDist >> 16)
					: (int) ((long) segmentDirection[1] * midDist >> 16));
			// Each product is shifted by 16 to keep the squared distance in 16.16 before the
			// square root. A closest approach farther away than the combined radii means the path
			// misses.
			int hpDist =
				MathUtil.sqrt((int) ((long) (target[0] - hitPoint[0])
								* (target[0] - hitPoint[0]) >> 16)
						+ (int) ((long) (target[1] - hitPoint[1])
								* (target[1] - hitPoint[1]) >> 16));
			if (hpDist < (gap + radius)) {
				// This overwrites hitPoint with the contact point. The test hpDist < gap + radius
				// keeps contactPoint's square root argument non-negative.
				contactPoint(hitPoint, start, end, target, gap, radius);
				// Distance from start to the contact point; a contact past d lies beyond end and
				// is rejected.
				midDist =
					MathUtil.sqrt((int) ((long) (start[0] - hitPoint[0])
							* (start[0] - hitPoint[0]) >> 16)
							+ (int) ((long) (start[1] - hitPoint[1])
									* (start[1] - hitPoint[1]) >> 16));
				if (midDist <= d) {
					out[0] = hitPoint[0];
					out[1] = hitPoint[1];
					return true;
				}
			}
		}
		return false;
	}

	/**
	 * Writes to collisionSite the point on the path startPos→endPos that is exactly ballRadius +
	 * cushionRadius from cushionCenter, on the approach side. Example: start (0, 0), end (10, 0),
	 * centre (5, 1), gap 2. Then projDist = 1, the foot ballPosition is (5, 0), and projT = 5 − √3
	 * ≈ 3.27, so the site is (3.27, 0), which is √(3 + 1) = 2 from the centre. gap must be at
	 * least |projDist|, or the square root argument turns negative.
	 */
	public static void contactPoint(final int[] collisionSite,
			final int[] startPos, final int[] endPos, final int[] cushionCenter,
			final int ballRadius, final int cushionRadius) {
		int gap = ballRadius + cushionRadius;
		moveDelta[0] = endPos[0] - startPos[0];
		moveDelta[1] = endPos[1] - startPos[1];
		// normalize reads moveDelta and writes moveDirection, so moveDelta keeps the raw move.
		Rotator.normalize(moveDirection, moveDelta);
		// The unit normal to the right of travel, (dy, −dx).
		movePerpendicular[0] = moveDirection[1];
		movePerpendicular[1] = -moveDirection[0];
		ballTarget[0] =
			cushionCenter[0]
				+ (((movePerpendicular[0] ^ gap) & 0x8000000) != 0
					? -(int) ((long) -movePerpendicular[0] * gap >> 16)
					: (int) ((long) movePerpendicular[0] * gap >> 16));
		ballTarget[1] =
			cushionCenter[1]
				+ (((movePerpendicular[1] ^ gap) & 0x8000000) != 0
					? -(int) ((long) -movePerpendicular[1] * gap >> 16)
					: (int) ((long) movePerpendicular[1] * gap >> 16));
		// signedDistance is positive for a centre on the right, so negating it and stepping from
		// the centre along the right-hand normal lands on the path line; ballPosition is the foot
		// of the perpendicular.
		int projDist =
			-signedDistance(startPos, endPos, cushionCenter);
		ballPosition[0] =
			cushionCenter[0]
				+ (((movePerpendicular[0] ^ projDist) & 0x8000000) != 0
					? -(int) ((long) -movePerpendicular[0] * projDist >> 16)
					: (int) ((long) movePerpendicular[0] * projDist >> 16));
		ballPosition[1] =
			cushionCenter[1]
				+ (((movePerpendicular[1] ^ projDist) & 0x8000000) != 0
					? -(int) ((long) -movePerpendicular[1] * projDist >> 16)
					: (int) ((long) movePerpendicular[1] * projDist >> 16));
		// distance along the path to the projection, minus the chord half-length at contact distance
		final int projT =
			MathUtil.sqrt((int) ((long) (startPos[0] - ballPosition[0])
						* (startPos[0] - ballPosition[0]) >> 16)
					+ (int) ((long) (startPos[1] - ballPosition[1])
								* (startPos[1] - ballPosition[1]) >> 16))
				- MathUtil.sqrt((int) ((long) gap * gap >> 16)
					- (int) ((long) projDist * projDist >> 16));
		collisionSite[0] =
			(startPos[0] + (((moveDirection[0] ^ projT) & 0x8000000) != 0
				? -(int) ((long) -moveDirection[0] * projT >> 16)
				: (int) ((long) moveDirection[0] * projT >> 16)));
		collisionSite[1] =
			(startPos[1] + (((moveDirection[1] ^ projT) & 0x8000000) != 0
				? -(int) ((long) -moveDirection[1] * projT >> 16)
				: (int) ((long) moveDirection[1] * projT >> 16)));
	}

	/**
	 * Fills samplePoints as one loop round the table: 0–3 round the −x −y corner from the left
	 * rail to the bottom rail, 4–7 the +x −y corner, 8–11 the +x side pocket, 12–15 the +x +y
	 * corner, 16–19 the −x +y corner and 20–23 the −x side pocket. Later blocks copy and negate
	 * earlier ones, so blocks 0–3 and 8–11 must be set first.
	 */
	public static void initSamplePoints() {
		samplePoints[0][0] = -halfOuterWidth + ballRadius;
		samplePoints[1][0] = -halfOuterWidth;
		samplePoints[2][0] = -halfOuterWidth + cornerRadius;
		samplePoints[3][0] = -halfOuterWidth + cornerRadius + rimMargin;
		samplePoints[0][1] =
			-halfOuterLength + rimMargin + cornerRadius;
		samplePoints[1][1] = -halfOuterLength + cornerRadius;
		samplePoints[2][1] = -halfOuterLength;
		samplePoints[3][1] = -halfOuterLength + ballRadius;
		samplePoints[4][0] = -samplePoints[3][0];
		samplePoints[5][0] = -samplePoints[2][0];
		samplePoints[6][0] = -samplePoints[1][0];
		samplePoints[7][0] = -samplePoints[0][0];
		samplePoints[4][1] = samplePoints[3][1];
		samplePoints[5][1] = samplePoints[2][1];
		samplePoints[6][1] = samplePoints[1][1];
		samplePoints[7][1] = samplePoints[0][1];
		samplePoints[8][0] = halfOuterWidth - ballRadius;
		samplePoints[9][0] = halfOuterWidth;
		samplePoints[10][0] = halfOuterWidth;
		samplePoints[11][0] = halfOuterWidth - ballRadius;
		samplePoints[8][1] = -cornerGap - ballMargin;
		samplePoints[9][1] = -cornerGap;
		samplePoints[10][1] = cornerGap;
		samplePoints[11][1] = cornerGap + ballMargin;
		samplePoints[12][0] = -samplePoints[0][0];
		samplePoints[13][0] = -samplePoints[1][0];
		samplePoints[14][0] = -samplePoints[2][0];
		samplePoints[15][0] = -samplePoints[3][0];
		samplePoints[12][1] = -samplePoints[0][1];
		samplePoints[13][1] = -samplePoints[1][1];
		samplePoints[14][1] = -samplePoints[2][1];
		samplePoints[15][1] = -samplePoints[3][1];
		samplePoints[16][0] = samplePoints[3][0];
		samplePoints[17][0] = samplePoints[2][0];
		samplePoints[18][0] = samplePoints[1][0];
		samplePoints[19][0] = samplePoints[0][0];
		samplePoints[16][1] = -samplePoints[3][1];
		samplePoints[17][1] = -samplePoints[2][1];
		samplePoints[18][1] = -samplePoints[1][1];
		samplePoints[19][1] = -samplePoints[0][1];
		samplePoints[20][0] = -samplePoints[8][0];
		samplePoints[21][0] = -samplePoints[9][0];
		samplePoints[22][0] = -samplePoints[10][0];
		samplePoints[23][0] = -samplePoints[11][0];
		samplePoints[20][1] = -samplePoints[8][1];
		samplePoints[21][1] = -samplePoints[9][1];
		samplePoints[22][1] = -samplePoints[10][1];
		samplePoints[23][1] = -samplePoints[11][1];
		for (int i = 0; i < 24; i++) {
			samplePoints[i][2] = pocketRadius;
		}
	}

	/**
	 * Unit vector along the circle at hitPos: the direction to the centre turned (x, y) -> (y,
	 * -x). Like cushionDirections, it follows the surface.
	 */
	private static void computeTangent(int[] out,
			int[] hitPos, int[] seg) {
		out[0] = seg[0] - hitPos[0];
		out[1] = seg[1] - hitPos[1];
		Rotator.normalize(out, out);
		int tmp = out[0];
		out[0] = out[1];
		out[1] = -tmp;
	}

	/**
	 * Tries jaw circles idx1 and then idx2, and the first hit wins even if idx2 would be reached
	 * sooner. The contact distance is halfLineWidth plus the circle's radius. On a miss, out gets
	 * end while tangentOut, lastSegment and lastGroup are left untouched.
	 */
	private static boolean tryHitSegment(
			int[] out, int[] tangentOut,
			int group, int idx1, int idx2,
			int[] start, int[] end) {
		if (resolveBallCollision(out, start, end,
				cushionSegments[group][idx1],
				halfLineWidth,
				cushionSegments[group][idx1][2])) {
			computeTangent(tangentOut, out, cushionSegments[group][idx1]);
			// Dot product of the tangent with the group's cushion direction. A negative value
			// means the tangent runs against the loop, so it is reversed.
			if ((((tangentOut[0] ^ cushionDirections[group][0]) & 0x8000000) != 0
					? -(int) ((long) -tangentOut[0] * cushionDirections[group][0] >> 16)
					: (int) ((long) tangentOut[0] * cushionDirections[group][0] >> 16))
					+ (((tangentOut[1] ^ cushionDirections[group][1]) & 0x8000000) != 0
					? -(int) ((long) -tangentOut[1] * cushionDirections[group][1] >> 16)
					: (int) ((long) tangentOut[1] * cushionDirections[group][1] >> 16)) < 0) {
				tangentOut[0] = -tangentOut[0];
				tangentOut[1] = -tangentOut[1];
			}
			lastSegment = idx1;
			lastGroup = group;
			return true;
		} else if (resolveBallCollision(out, start, end,
				cushionSegments[group][idx2],
				halfLineWidth,
				cushionSegments[group][idx2][2])) {
			computeTangent(tangentOut, out, cushionSegments[group][idx2]);
			// The same alignment as for idx1.
			if ((((tangentOut[0] ^ cushionDirections[group][0]) & 0x8000000) != 0
					? -(int) ((long) -tangentOut[0] * cushionDirections[group][0] >> 16)
					: (int) ((long) tangentOut[0] * cushionDirections[group][0] >> 16))
					+ (((tangentOut[1] ^ cushionDirections[group][1]) & 0x8000000) != 0
					? -(int) ((long) -tangentOut[1] * cushionDirections[group][1] >> 16)
					: (int) ((long) tangentOut[1] * cushionDirections[group][1] >> 16)) < 0) {
				tangentOut[0] = -tangentOut[0];
				tangentOut[1] = -tangentOut[1];
			}
			lastSegment = idx2;
			lastGroup = group;
			return true;
		} else {
			out[0] = end[0];
			out[1] = end[1];
			return false;
		}
	}

	/**
	 * out is written only if some cushion line lies ahead with t < 1 << 24 (256.0).
	 */
	public static void findNearestCushionHit(int[] out,
			int[] origin, int[] direction) {
		int bestT = (1 << 24);
		for (int i = 0; i < 4; i++) {
			final int t = lineIntersectT(cornerPoints[i], cushionDirections[i], origin, direction);
			// The candidates are the four ball-centre cushion lines. The strict < keeps the lower
			// index when two lines are crossed at the same t, as at a corner.
			if (t > 0 && t < bestT) {
				bestT = t;
				out[0] = origin[0] + (((direction[0] ^ t) & 0x8000000) != 0
					? -(int) ((long) -direction[0] * t >> 16)
					: (int) ((long) direction[0] * t >> 16));
				out[1] = origin[1] + (((direction[1] ^ t) & 0x8000000) != 0
					? -(int) ((long) -direction[1] * t >> 16)
					: (int) ((long) direction[1] * t >> 16));
			}
		}
	}

	/**
	 * Returns true with out and tangent set on contact, and tangent follows the surface. The early
	 * false returns leave out untouched, while a jaw miss sets out to to.
	 */
	public static boolean collideWithCushions(final int[] out,
			final int[] tangent, final int[] from, final int[] to) {
		// The strict test sends a destination lying exactly on a line on to the checks below.
		if ((Math.abs(to[0]) < innerHalfWidth) && (Math.abs(to[1]) < innerHalfLength)) {
			// ball is completely on the cloth
			return false;
		}

		int segment = -1;
		int bestT = (1 << 24);
		// first, find the nearest collision on a cushion surface
		if ((Math.abs(from[0]) < innerHalfWidth) && (Math.abs(from[1]) < innerHalfLength)) {
			travelDirection[0] = to[0] - from[0];
			travelDirection[1] = to[1] - from[1];
			// The slack of 64 raw units (1/1024 in 16.16) lets a line crossed exactly at to, or
			// just past it through rounding, still count.
			int maxDist = Rotator.normalize(travelDirection, travelDirection) + 64;
			for (int i = 0; i < 4; i++) {
				final int t = lineIntersectT(cornerPoints[i], cushionDirections[i], from, travelDirection);
				// t is a distance along the unit travelDirection, so a line beyond the move's
				// reach is ignored.
				if (t > 0 && t <= maxDist && t < bestT) {
					bestT = t;
					segment = i;
				}
			}
			if (segment == -1) {
				return false;
			}
			hitPoint[0] = from[0]
					+ (((travelDirection[0] ^ bestT) & 0x8000000) != 0
						? -(int) ((long) -travelDirection[0] * bestT >> 16)
						: (int) ((long) travelDirection[0] * bestT >> 16));
			hitPoint[1] = from[1]
					+ (((travelDirection[1] ^ bestT) & 0x8000000) != 0
						? -(int) ((long) -travelDirection[1] * bestT >> 16)
						: (int) ((long) travelDirection[1] * bestT >> 16));
		} else {
			// the start point already lies beyond a cushion line: clamp it back inside
			hitPoint[0] = ((from[0] < -innerHalfWidth + 64) ? (-innerHalfWidth + 64) :
				((from[0] > innerHalfWidth - 64) ? (innerHalfWidth - 64) : from[0]));
			// The clamp keeps hitPoint 64 raw units inside each line, so the zone tests below see
			// a point on the cloth side.
			hitPoint[1] = ((from[1] < -innerHalfLength + 64) ? (-innerHalfLength + 64) :
				((from[1] > innerHalfLength - 64) ? (innerHalfLength - 64) : from[1]));
			// Past a side line, the side pocket or a corner mouth is left to the jaws. Along the
			// straight rail the code falls through with segment 0 or 1 and answers below with the
			// clamped hitPoint and the rail direction.
			if (Math.abs(from[0]) >= innerHalfWidth) {
				segment = (from[0] < 0 ? 0 : 1);
				if (Math.abs(from[1]) < pocketZoneMin) {
					return tryHitSegment(out, tangent, segment, 1, 2, from, to);
				} else if (Math.abs(from[1]) > pocketZoneMax) {
					return tryHitSegment(out, tangent, segment, 0, 3, from, to);
				}
			} else if (Math.abs(from[0]) > cushionXLimit) {
				return tryHitSegment(out, tangent, (from[1] < 0 ? 3 : 2), 0, 1, from, to);
			} else {
				// Otherwise the rail whose line lies nearer to from is picked: d1 is how far
				// inside the side line it is, and d2 how far past the end line.
				int d1 = Math.abs(from[0]) - innerHalfWidth;
				int d2 = Math.abs(from[1]) - innerHalfLength;
				if (Math.abs(d1) < Math.abs(d2)) {
					segment = (from[0] < 0 ? 0 : 1);
				} else {
					segment = (from[1] < 0 ? 3 : 2);
				}
			}
		}

		// The top and bottom rails (groups 2 and 3) have no side pocket, so only the corner mouths
		// beyond cushionXLimit need jaw circles.
		if (segment != 0 && segment != 1) {
			// check whether the hit lies beyond the straight part of the cushion
			if (Math.abs(hitPoint[0]) > cushionXLimit) {
				return tryHitSegment(out, tangent, segment, 0, 1, from, to);
			} else {
				out[0] = hitPoint[0];
				out[1] = hitPoint[1];
				// A straight-rail hit takes the fixed rail direction as its tangent, which already
				// follows the surface loop.
				tangent[0] = cushionDirections[segment][0];
				tangent[1] = cushionDirections[segment][1];
				return true;
			}
		} else {
			// Side rails: the mouth zones pick jaws 1 and 2 for the side pocket or 0 and 3 for the
			// corners, and tryHitSegment tries the lower-y jaw of each pair first.
			int absY = Math.abs(hitPoint[1]);
			if (absY < pocketZoneMin) {
				return tryHitSegment(out, tangent, segment, 1, 2, from, to);
			} else if (absY > pocketZoneMax) {
				return tryHitSegment(out, tangent, segment, 0, 3, from, to);
			} else {
				out[0] = hitPoint[0];
				out[1] = hitPoint[1];
				tangent[0] = cushionDirections[segment][0];
				tangent[1] = cushionDirections[segment][1];
				return true;
			}
		}
	}

	/**
	 * The same search as findNearestCushionHit, but it returns the index of the line hit (0 left,
	 * 1 right, 2 top, 3 bottom) and always writes outHitPos. With no line ahead it returns −1, and
	 * outHitPos is origin + direction × 256.0 because bestT stays 1 << 24.
	 */
	public static int nearestCornerIndex(int[] outHitPos, int[] origin, int[] direction) {
		int bestT = (1 << 24);
		int nearestIndex = -1;
		for (int i = 0; i < 4; i++) {
			final int t = lineIntersectT(cornerPoints[i], cushionDirections[i], origin, direction);
			if (t > 0 && t < bestT) {
				bestT = t;
				nearestIndex = i;
			}
		}
		outHitPos[0] = origin[0] + (((direction[0] ^ bestT) & 0x8000000) != 0
			? -(int) ((long) -direction[0] * bestT >> 16)
			: (int) ((long) direction[0] * bestT >> 16));
		outHitPos[1] = origin[1] + (((direction[1] ^ bestT) & 0x8000000) != 0
			? -(int) ((long) -direction[1] * bestT >> 16)
			: (int) ((long) direction[1] * bestT >> 16));
		return nearestIndex;
	}

	/**
	 * Bit flags for lying within margin of the outer edges: 0x01 near −x, 0x04 near +x, 0x08 near
	 * −y and 0x02 near +y. x and y are tested separately, so a corner sets two bits, e.g. 0x09 at
	 * the −x −y corner, and 0 means clear of all edges.
	 */
	public static int getRegionFlags(int[] p, int margin) {
		int flags = 0;
		if (p[0] < -halfOuterWidth + margin) {
			flags |= 0x01;
		} else if (p[0] > halfOuterWidth - margin) {
			flags |= 0x04;
		}
		if (p[1] < -halfOuterLength + margin) {
			flags |= 0x08;
		} else if (p[1] > halfOuterLength - margin) {
			flags |= 0x02;
		}
		return flags;
	}

	/**
	 * Returns the cushionSectors row itself, so writing to the result changes the table; a dir
	 * outside 0–3 throws ArrayIndexOutOfBoundsException.
	 */
	public static int[] getSectorIndices(int dir) {
		return cushionSectors[dir];
	}

	/**
	 * Shifts a pocket mouth midpoint by a full rail span: dir 0 toward -x, 1 toward +y, 2
	 * toward +x, 3 toward -y. Other dir values leave outPoint as it was.
	 */
	public static void setPocketPoint(int[] outPoint,
			final int pocket, final int dir) {
		switch (dir) {
			case 0:
				outPoint[0] = cushionMidpoints[pocket][0] - railSpanWidth;
				outPoint[1] = cushionMidpoints[pocket][1];
				break;
			case 1:
				outPoint[0] = cushionMidpoints[pocket][0];
				outPoint[1] = cushionMidpoints[pocket][1] + railSpan;
				break;
			case 2:
				outPoint[0] = cushionMidpoints[pocket][0] + railSpanWidth;
				outPoint[1] = cushionMidpoints[pocket][1];
				break;
			case 3:
				outPoint[0] = cushionMidpoints[pocket][0];
				outPoint[1] = cushionMidpoints[pocket][1] - railSpan;
				break;
		}
	}

	/**
	 * Top and bottom (dir 1, 3) use row 0, which swaps y, and left and right use row 1, which
	 * swaps x. Example: getNeighbour(0, 1) is 4, getNeighbour(2, 3) is −1 because a side pocket
	 * has no image across y = 0, and getNeighbour(2, 0) is 3.
	 */
	public static int getNeighbour(int sector, int dir) {
		int which = (dir == 1 || dir == 3 ? 0 : 1);
		return neighbourTable[which][sector];
	}

	/**
	 * Reflects p in place about the ball-centre cushion line on side dir, in the cushionSectors
	 * order; case 0 gives x' = −2·halfWidthLimit − x. Example: with halfWidthLimit ≈ 35.49, x =
	 * −30 lies 5.49 inside the line and becomes −40.98, 5.49 beyond it. Other dir values leave p
	 * unchanged.
	 */
	public static void mirrorAcrossCushion(int[] p, int dir) {
		switch (dir) {
			case 0:
				final int dx = halfWidthLimit + p[0];
				p[0] -= (dx << 1);
				break;
			case 1:
				final int dy = halfLengthLimit - p[1];
				p[1] += (dy << 1);
				break;
			case 2:
				final int dx2 = halfWidthLimit - p[0];
				p[0] += (dx2 << 1);
				break;
			case 3:
				final int dy2 = halfLengthLimit + p[1];
				p[1] -= (dy2 << 1);
				break;
		}
	}

	/**
	 * Normalises A→B and A→C and takes their dot product, the cosine of the angle at A. It returns
	 * |4194304 − acos(d1)|, the same 4194304 − acos form getAngle uses, made non-negative.
	 */
	public static int angleBetween(final int[] A, final int[] B, final int[] C) {
		firstDirection[0] = B[0] - A[0];
		firstDirection[1] = B[1] - A[1];
		Rotator.normalize(firstDirection, firstDirection);
		secondDirection[0] = C[0] - A[0];
		secondDirection[1] = C[1] - A[1];
		Rotator.normalize(secondDirection, secondDirection);
		final int d1 = (((firstDirection[0] ^ secondDirection[0]) & 0x8000000) != 0
				? -(int) ((long) -firstDirection[0] * secondDirection[0] >> 16)
				: (int) ((long) firstDirection[0] * secondDirection[0] >> 16))
				+ (((firstDirection[1] ^ secondDirection[1]) & 0x8000000) != 0
				? -(int) ((long) -firstDirection[1] * secondDirection[1] >> 16)
				: (int) ((long) firstDirection[1] * secondDirection[1] >> 16));
		return (4194304 - MathUtil.acos(d1)
				< 0 ? -(4194304 - MathUtil.acos(d1)) : (4194304 - MathUtil.acos(d1)));
	}

	/**
	 * vector must be non-zero because its length divides vector[1]. When x < 0 the angle is mirrored
	 * as 16777216 - angle.
	 */
	public static int getAngle(int[] vector) {
		int length = Rotator.length(vector);
		// vector[1] / length in 16.16 is the cosine of the angle between vector and +y. The result
		// depends only on direction, and the sign of x picks the half it falls in.
		int angle =
			4194304 - MathUtil.acos((int) (((long) vector[1] << 16)
					/ length));
		if (vector[0] < 0) {
			angle = 16777216 - angle;
		}
		return angle;
	}

	/**
	 * Returns the pocket index in pocketHoles order, splitting y at ±halfOuterLength / 2. x = 0
	 * counts as the left half.
	 */
	public static int getSector(int[] p) {
		// A point with y exactly ±halfOuterLength / 2 falls through to the side pocket, because
		// both tests are strict.
		if (p[0] > 0) {
			if (p[1] > (halfOuterLength >> 1)) {
				return 1;
			} else if (p[1] < -(halfOuterLength >> 1)) {
				return 5;
			} else {
				return 3;
			}
		} else {
			if (p[1] > (halfOuterLength >> 1)) {
				return 0;
			} else if (p[1] < -(halfOuterLength >> 1)) {
				return 4;
			} else {
				return 2;
			}
		}
	}
}
