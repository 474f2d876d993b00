package unnamed;

/**
 * Ball dynamics in 16.16 fixed point. Distances are table units (TableGeometry), time is seconds
 * (GameMidlet.scaledDelta), so speeds are units per second and the friction constants are
 * decelerations in units per second squared.
 *
 * Each ball has a velocity vel {x, y}, a heading {x, y} (unit vector, zero at rest) and a spin
 * {side, top}. Both spins are surface speeds: top spin is the speed the ball would roll at, along
 * heading, so a ball rolls without slipping when vel equals heading * top. A heading is kept
 * pointing the way the ball moves, so top spin is positive for follow and negative for screw.
 * Side spin is the clockwise (seen from above) surface speed; it only acts at the cushions and
 * on the balls it touches.
 *
 * A sliding ball is slowed by slideFactor against its slip (vel - heading * top), while the
 * same friction turns its spin towards the slip at 5/2 that rate (a solid sphere), so the slip
 * closes at 7/2 slideFactor. A rolling ball only loses rollFactor of speed per second.
 */
public class Physics {
	/**
	 * Launch speed at full power: a stun shot slides and rolls about a table length in its first
	 * second and some two and a half lengths in all, cushions included.
	 */
	public static final int maxSpeed = MathUtil.parseFixed("180");
	/**
	 * Spin of a full tip offset per unit of speed. A cue tip half a radius off centre gives a
	 * spin of 5/2 * 1/2 = 1.25 times the launch speed.
	 */
	public static final int spinScale = maxSpeed * 5 / 4;
	/**
	 * Sliding friction: the deceleration of a ball that slips on the cloth.
	 */
	public static final int slideFactor = MathUtil.parseFixed("60");
	/**
	 * Rate at which side spin wears off on the cloth.
	 */
	public static final int spinDecay = MathUtil.parseFixed("12");
	/**
	 * Ball-on-ball coefficient of restitution.
	 */
	public static final int restitution = MathUtil.parseFixed("0.95");
	/**
	 * Pull, as an acceleration, on a ball that overhangs a pocket edge.
	 */
	public static final int pocketPull = MathUtil.parseFixed("200");
	/**
	 * Turns a power (0..1.0) into a launch speed for stunSpin.
	 */
	public static final int dragFactor = maxSpeed;
	/**
	 * Rolling resistance: the deceleration of a ball that rolls.
	 */
	private static final int rollFactor = MathUtil.parseFixed("16");
	/**
	 * Share of the speed into a cushion that comes back out.
	 */
	private static final int cushionRestitution = MathUtil.parseFixed("0.75");
	/**
	 * Cushion friction: the largest tangential impulse as a share of the normal one.
	 */
	private static final int cushionFriction = MathUtil.parseFixed("0.2");
	/**
	 * A slip below this (1/1024 unit per second) counts as rolling.
	 */
	private static final int rollEpsilon = 64;
	/**
	 * Shared scratch vectors: the methods here must not overlap or run on two threads. travel,
	 * step and collide all overwrite dir.
	 */
	private static int[] dir = new int[2];
	private static int[] slip = new int[2];
	private static int[] roll = new int[2];

	private static int mul(int a, int b) {
		// The long product keeps the 32.32 intermediate from overflowing: 1.5 * 2.0 is 98304 *
		// 131072 >> 16 = 196608 (3.0).
		return (int) ((long) a * b >> 16);
	}

	private static int div(int a, int b) {
		// A b of 0 throws ArithmeticException.
		return (int) (((long) a << 16) / b);
	}

	private static int sign(int value) {
		return value > 0 ? 1 : value < 0 ? -1 : 0;
	}

	// Time to cover dist from speed under a constant deceleration (negative accelerates), or the
	// time to stop when dist is out of reach: t = 2d / (v + sqrt(v^2 - 2ad)).
	private static int timeFor(int speed, int decel, int dist) {
		// A negative discriminant means the ball stops before covering dist.
		long disc = (long) speed * speed - 2L * decel * dist;
		if (disc < 0) {
			return div(speed, decel);
		}
		int denominator = speed + MathUtil.root(disc);
		if (denominator <= 0) {
			return 0;
		}
		return div(2 * dist, denominator);
	}

	// Speed at the end of the slide of a ball moving at speed along its heading with top spin:
	// (5 * speed + 2 * spin) / 7. Negative when screw brings the ball back before it rolls.
	private static int slideEndSpeed(int speed, int spin) {
		// Integer division truncates towards zero. Speed 70 with no spin gives 50, and speed 70
		// with natural spin (70) stays 70.
		return (5 * speed + 2 * spin) / 7;
	}

	/**
	 * Top spin of a ball rolling without slip at the given speed.
	 */
	public static int naturalSpin(int speed) {
		return speed;
	}

	/**
	 * Time until a ball moving straight at speed with this top spin stops slipping.
	 */
	public static int slideTime(int speed, int spin) {
		int gap = speed - spin;
		// The slip closes at 7/2 slideFactor: speed 180 with no spin slides 360 / 420, about 0.86
		// s.
		return div((gap < 0 ? -gap : gap) * 2, slideFactor * 7);
	}

	/**
	 * Where a ball moving straight at speed with this top spin comes to rest, as a distance along
	 * its motion. It is negative when screw overcomes the speed and the ball rolls back past its
	 * start.
	 */
	public static int travelDistance(int speed, int spin) {
		int end = slideEndSpeed(speed, spin);
		int slide = mul((speed + end) / 2, slideTime(speed, spin));
		// Rolled distance is end^2 / (2 * rollFactor), with the square in long. An end of 50 rolls
		// 2500 / 32, about 78 units.
		int rolled = (int) (((long) end * end) / (2 * rollFactor));
		// With screw the slide goes forward and the roll comes back, so the two are subtracted.
		return end < 0 ? slide - rolled : slide + rolled;
	}

	/**
	 * Time that travelDistance takes.
	 */
	public static int travelTime(int speed, int spin) {
		int end = slideEndSpeed(speed, spin);
		return slideTime(speed, spin) + div(end < 0 ? -end : end, rollFactor);
	}

	/**
	 * Top spin after sliding for time at speed: it moves towards the speed at 5/2 the sliding
	 * friction. It is not clamped, so a caller can see it cross the natural spin.
	 */
	public static int updateSpin(int spin, int speed, int time, int slideFactor) {
		// The 5/2 factor is the solid sphere's ratio of spin change to speed change. The
		// slideFactor parameter hides the field of the same name.
		return spin + sign(speed - spin) * (mul(slideFactor, time) * 5 / 2);
	}

	/**
	 * Side spin after time: it falls towards 0 by spinDecay per second.
	 */
	public static int decaySpin(int spin, int time, int spinDecay) {
		int loss = mul(spinDecay, time);
		// The loss never carries the spin past 0.
		if (spin > loss) {
			return spin - loss;
		}
		if (spin < -loss) {
			return spin + loss;
		}
		return 0;
	}

	/**
	 * Moves the state of a ball on along a straight path of length dist: the speed falls (or
	 * rises, with follow) keeping the direction of vel, the spins change to match, and once the
	 * slide ends the heading turns to the direction of travel. Returns the time taken, which is
	 * the time to stop when dist is out of reach (vel is then 0).
	 */
	public static int travel(int[] vel, int[] spin, int[] heading, int dist) {
		int speed = Rotator.normalize(dir, vel);
		if (speed == 0) {
			return 0;
		}
		int top = spin[1];
		int time = 0;
		int gap = speed - top;
		// A slip within rollEpsilon is taken as rolling and goes straight to the rolling part.
		if (gap > rollEpsilon || gap < -rollEpsilon) {
			int decel = sign(gap) * slideFactor;
			int slide = slideTime(speed, top);
			int end = slideEndSpeed(speed, top);
			// With screw only the forward distance to the stop, v^2 / (2 * slideFactor), is
			// reachable in this segment. Otherwise the reach is the mean speed times the slide
			// time.
			int reach = end < 0 ? (int) (((long) speed * speed) / (2 * slideFactor)) : mul((speed + end) / 2, slide);
			if (dist < reach) {
				time = timeFor(speed, decel, dist);
				top = updateSpin(top, speed, time, slideFactor);
				speed -= mul(decel, time);
				dist = 0;
			} else if (end < 0) {
				// Screw stops the ball before it rolls; it turns back on a later segment.
				time = div(speed, slideFactor);
				top = updateSpin(top, speed, time, slideFactor);
				speed = 0;
				dist = 0;
			} else {
				time = slide;
				speed = end;
				top = end;
				dist -= reach;
				// The heading turns only when the slide finishes within this segment.
				heading[0] = dir[0];
				heading[1] = dir[1];
			}
		}
		if (dist > 0) {
			// When dist is out of reach timeFor gives the time to stop, so speed is clamped at 0.
			int t = timeFor(speed, rollFactor, dist);
			time += t;
			speed -= mul(rollFactor, t);
			if (speed < 0) {
				speed = 0;
			}
			top = naturalSpin(speed);
		}
		vel[0] = mul(dir[0], speed);
		vel[1] = mul(dir[1], speed);
		spin[1] = top;
		// Side spin decays over the whole time taken, slide and roll together.
		spin[0] = decaySpin(spin[0], time, spinDecay);
		return time;
	}

	/**
	 * Bounces a ball off a cushion. tangent is the unit vector along the cushion surface at the
	 * contact (as TableGeometry.collideWithCushions gives it). The part of vel into the cushion is
	 * reversed and cut to cushionRestitution; along the cushion, friction works against the slip
	 * of the contact point, which side spin changes, within cushionFriction of the normal impulse.
	 * Returns the new side spin.
	 */
	public static int cushionSpin(int side, int[] vel, int[] tangent) {
		int along = mul(vel[0], tangent[0]) + mul(vel[1], tangent[1]);
		slip[0] = vel[0] - mul(tangent[0], along);
		slip[1] = vel[1] - mul(tangent[1], along);
		// slip now holds the unit vector into the cushion, and into its length.
		int into = Rotator.normalize(slip, slip);
		if (into == 0) {
			return side;
		}
		// +1 or -1: how the clockwise side spin moves the contact point along tangent.
		int turn = sign(mul(slip[0], tangent[1]) - mul(slip[1], tangent[0]));
		// Slip of the contact point along the cushion: the ball's own motion less what side spin
		// moves it.
		int contactSlip = along - side * turn;
		// For a solid sphere of unit mass, an impulse of 2/7 of the slip stops the slip.
		int impulse = contactSlip * 2 / 7;
		// The normal impulse is into * (1 + cushionRestitution). An into of 100 caps friction at
		// 175 * 0.2 = 35.
		int limit = mul(cushionFriction, into + mul(cushionRestitution, into));
		impulse = impulse > limit ? limit : impulse < -limit ? -limit : impulse;
		along -= impulse;
		// The impulse moves the spin surface speed by 5/2 of itself, the same sphere ratio.
		side += impulse * 5 / 2 * turn;
		int out = mul(cushionRestitution, into);
		// The part into the cushion comes back out, reversed and cut.
		vel[0] = mul(tangent[0], along) - mul(slip[0], out);
		vel[1] = mul(tangent[1], along) - mul(slip[1], out);
		return side;
	}

	/**
	 * Advances one ball by dt. With rolling set (the ball rolled at the end of the last step, or
	 * has just left a cushion) it rolls: the speed falls by the rolling resistance and the spin
	 * follows it. Otherwise the slip decides: friction acts against it until it closes, and the
	 * rest of the step is rolled. Returns true when the ball ends the step rolling.
	 */
	public static boolean step(int dt, int[] vel, int[] spin, int[] heading, boolean rolling) {
		// Side spin decays over the full dt, whether sliding or rolling.
		spin[0] = decaySpin(spin[0], dt, spinDecay);
		if (!rolling) {
			roll[0] = mul(heading[0], spin[1]);
			roll[1] = mul(heading[1], spin[1]);
			slip[0] = vel[0] - roll[0];
			slip[1] = vel[1] - roll[1];
			int gap = Rotator.normalize(slip, slip);
			if (gap > rollEpsilon) {
				// The same formula as slideTime, applied to the length of the slip.
				int slide = div(gap * 2, slideFactor * 7);
				if (slide > dt) {
					int friction = mul(slideFactor, dt);
					vel[0] -= mul(slip[0], friction);
					vel[1] -= mul(slip[1], friction);
					roll[0] += mul(slip[0], friction * 5 / 2);
					roll[1] += mul(slip[1], friction * 5 / 2);
					int top = Rotator.normalize(dir, roll);
					if (top != 0) {
						// The heading takes the side of the spin axis that faces the motion (or,
						// for a ball at rest, the old heading), so screw shows as negative top spin.
						int facing = mul(dir[0], vel[0]) + mul(dir[1], vel[1]);
						if (facing == 0) {
							facing = mul(dir[0], heading[0]) + mul(dir[1], heading[1]);
						}
						if (facing < 0) {
							top = -top;
							dir[0] = -dir[0];
							dir[1] = -dir[1];
						}
						heading[0] = dir[0];
						heading[1] = dir[1];
					}
					spin[1] = top;
					return false;
				}
				// The slip closes within this step, so friction acts only for the slide time and
				// the rest of dt is rolled below.
				int friction = mul(slideFactor, slide);
				vel[0] -= mul(slip[0], friction);
				vel[1] -= mul(slip[1], friction);
				dt -= slide;
			}
		}
		// A ball that stops loses its top spin, while its side spin is kept.
		int speed = Rotator.normalize(dir, vel) - mul(rollFactor, dt);
		if (speed <= 0) {
			vel[0] = 0;
			vel[1] = 0;
			spin[1] = 0;
			return true;
		}
		heading[0] = dir[0];
		heading[1] = dir[1];
		vel[0] = mul(dir[0], speed);
		vel[1] = mul(dir[1], speed);
		spin[1] = naturalSpin(speed);
		return true;
	}

	/**
	 * Impact of ball A on ball B (equal masses): the parts of both velocities along the line of
	 * centres are exchanged, less the share that restitution loses; the parts across it stay.
	 * Balls already moving apart are left alone. The spins do not change in the impact, so the
	 * top spin of A (topSpinA) shows afterwards, when step turns it into follow or screw.
	 */
	public static void collide(int[] velA, int[] velB, int[] posA, int[] posB, int topSpinA) {
		dir[0] = posB[0] - posA[0];
		dir[1] = posB[1] - posA[1];
		// With coincident centres the line of centres is taken along A's velocity.
		if (Rotator.normalize(dir, dir) == 0) {
			Rotator.normalize(dir, velA);
		}
		int closing = mul(velA[0] - velB[0], dir[0]) + mul(velA[1] - velB[1], dir[1]);
		// Balls that are not closing get no impulse.
		if (closing <= 0) {
			return;
		}
		// (1 + e) / 2 of the closing speed moves across. With e = 0.95 a head-on hit at 100 leaves
		// A at 2.5 and B at 97.5.
		int exchange = mul(closing, (65536 + restitution) / 2);
		velA[0] -= mul(dir[0], exchange);
		velA[1] -= mul(dir[1], exchange);
		velB[0] += mul(dir[0], exchange);
		velB[1] += mul(dir[1], exchange);
	}

	/**
	 * Side spin rubs off between touching balls like gears: B takes an eighth of A's side spin
	 * turning the other way, and A loses as much.
	 */
	public static void transferSpin(int[] spinA, int[] spinB) {
		// The division truncates towards 0, so a side spin under 8 raw units passes nothing on.
		int share = spinA[0] / 8;
		spinA[0] -= share;
		spinB[0] -= share;
	}

	/**
	 * Top spin, in units of spinScale, that a ball struck at speed must carry so that it slides
	 * dist and arrives with no spin at all (a stun). Screw is spent at 5/2 slideFactor while the
	 * ball slows by slideFactor: the arrival time t solves dist = speed * t - slideFactor * t^2 / 2
	 * and the spin is -5/2 * slideFactor * t. When the ball cannot slide that far the result is
	 * -2.0, beyond any cue offset.
	 */
	public static int stunSpin(int speed, int dist) {
		// v^2 < 2 * slideFactor * dist means the ball stops before dist.
		if ((long) speed * speed < 2L * slideFactor * dist) {
			return -131072;
		}
		int time = timeFor(speed, slideFactor, dist);
		// Speed 180 over 90 units arrives after about 0.55 s, needing a spin of 2.5 * 60 * 0.55 =
		// 82.6, or about -0.37 of spinScale (225).
		return div(-(mul(slideFactor, time) * 5 / 2), spinScale);
	}
}
