/*
 * Pins MathEx's integer trigonometry, angle, length and random helpers to exact values. Headings
 * are degrees clockwise from up, with results scaled to 1024 and up as negative y.
 */
package velnerel.lib;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class MathExTest {
	@Test
	public void headingsAreClockwiseFromUp() {
		assertEquals(0, MathEx.sin(0));
		assertEquals(-1024, MathEx.cos(0));
		assertEquals(1024, MathEx.sin(90));
		assertEquals(1024, MathEx.cos(180));
		assertEquals(-1024, MathEx.sin(270));
		// 450 wraps round to 90.
		assertEquals(1024, MathEx.sin(450));
	}

	@Test
	public void getAngleInvertsTheHeadingInEveryQuadrant() {
		assertEquals(0, MathEx.getAngle(0, -10));
		assertEquals(45, MathEx.getAngle(10, -10));
		assertEquals(135, MathEx.getAngle(10, 10));
		assertEquals(225, MathEx.getAngle(-10, 10));
		assertEquals(315, MathEx.getAngle(-10, -10));
		assertEquals(0, MathEx.getAngle(0, 0));
		// Every multiple of 45 degrees sent through sin and cos must come back from getAngle
		// unchanged.
		for (int deg = 0; deg < 360; deg += 45)
			assertEquals(deg, MathEx.getAngle(MathEx.sin(deg), MathEx.cos(deg)));
	}

	@Test
	public void getLengthDoesNotOverflow() {
		// The squares of 50000 and -50000 sum to 5000000000, past int range, yet the length must
		// come out as 70710.
		assertEquals(70710, MathEx.getLength(50000, -50000));
		assertEquals(5, MathEx.getLength(3, 4));
	}

	@Test
	public void randIncludesBothEnds() {
		boolean low = false, high = false;
		for (int i = 0; i < 2000; i++) {
			int r = MathEx.rand(-2, 2);
			assertTrue(r >= -2 && r <= 2);
			low |= r == -2;
			high |= r == 2;
		}
		assertTrue(low && high);
		// When the low bound is above the high one, the low bound itself is returned.
		assertEquals(7, MathEx.rand(7, 3));
		assertTrue(MathEx.rate(100));
		assertTrue(!MathEx.rate(0));
	}
}
