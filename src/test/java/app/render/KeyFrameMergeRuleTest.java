/*
 * Checks that KeyFrameMergeRule merges percent keys and box keys only when they lie within the
 * merge distances IxleDex gives for the same argument 0 the rule is built with.
 */
package app.render;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.ixledex.IxleDex;
import com.ixledex.math.Percent;
import com.ixledex.math.Vec3;
import com.ixledex.visibility.Box;

import org.junit.Test;

public class KeyFrameMergeRuleTest
{
	@Test
	public void keysWithinTheSceneToleranceMerge()
	{
		final KeyFrameMergeRule rule = new KeyFrameMergeRule(0);
		final float d = IxleDex.get().getPercentMergeDistance(0);
		// These keys are half the percent merge distance apart.
		assertTrue(rule.isCompress(new Percent(0.5f), new Percent(0.5f + d / 2)));
		// Farther in either direction is kept
		assertFalse(rule.isCompress(new Percent(0f), new Percent(2 * d + 1)));
		assertFalse(rule.isCompress(new Percent(2 * d + 1), new Percent(0f)));

		final float p = IxleDex.get().getPositionMergeDistance(0);
		final Box box = new Box(new Vec3(0, 0, 0), new Vec3(1, 1, 1));
		// Only the max corner's z differs, by half the position merge distance; the next box's
		// differs by 1 + 2p.
		assertTrue(rule.isCompress(box, new Box(new Vec3(0, 0, 0), new Vec3(1, 1, 1 + p / 2))));
		assertFalse(rule.isCompress(box, new Box(new Vec3(0, 0, 0), new Vec3(1, 1, 2 + 2 * p))));
	}
}
