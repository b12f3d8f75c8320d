/*
 * Records which strings VerificationHelper accepts, giving boundary cases for its number checks
 * and for its name, bundle ID and email formats.
 */
package callera.sw.util;

import static org.junit.Assert.*;

import org.junit.Test;

public class VerificationHelperTest
{
	@Test
	public void numberChecks()
	{
		assertTrue(VerificationHelper.isInteger(" 5 "));
		// Spaces around a number are allowed, but blank text is not an integer.
		assertFalse(VerificationHelper.isInteger("  "));
		assertFalse(VerificationHelper.isInteger("5.0"));
		// Positive excludes 0 and non-negative includes it. The range check includes both ends: 10
		// passes for 1 to 10, 11 does not.
		assertFalse(VerificationHelper.isPositiveInteger("0"));
		assertTrue(VerificationHelper.isNonNegativeInteger("0"));
		assertTrue(VerificationHelper.isIntegerWithinRange("10", 1, 10));
		assertFalse(VerificationHelper.isIntegerWithinRange("11", 1, 10));

		assertTrue(VerificationHelper.isPositiveFloat("1e5"));
		assertFalse(VerificationHelper.isNonNegativeFloat("-0.5"));
		assertFalse(VerificationHelper.isFloatWithinRange("NaN", 0, 1));

		// A clean number has no leading zeros and no bare trailing point, though zeros after the
		// point are allowed.
		assertTrue(VerificationHelper.isCleanNumber("0.50"));
		assertFalse(VerificationHelper.isCleanNumber("007"));
		assertFalse(VerificationHelper.isCleanNumber("3."));
	}

	@Test
	public void nameChecks()
	{
		// Inner double spaces and underscores are accepted, but a leading space or punctuation is
		// not.
		assertTrue(VerificationHelper.isValidGameName("My  Game_2"));
		assertFalse(VerificationHelper.isValidGameName(" Game"));
		assertFalse(VerificationHelper.isValidGameName("Game!"));

		assertTrue(VerificationHelper.isValidClassName("Player_1"));
		assertFalse(VerificationHelper.isValidClassName("player"));
		assertTrue(VerificationHelper.isValidPackageName("my_pkg.sub"));
		assertFalse(VerificationHelper.isValidPackageName("pkg."));

		// Case matters here: Class passes and class does not.
		assertTrue(VerificationHelper.isValidAttributeInternalName("Class"));
		assertFalse(VerificationHelper.isValidAttributeInternalName("class"));

		assertTrue(VerificationHelper.isValidBundleID("com.company.game"));
		// Two dot-separated parts are expected to fail where three pass. An email domain without a
		// dot fails.
		assertFalse(VerificationHelper.isValidBundleID("com.game"));
		assertTrue(VerificationHelper.isEmail("a.b@mail.example.org"));
		assertFalse(VerificationHelper.isEmail("a@b"));

		assertEquals("ab c", VerificationHelper.removeNonAlphanumericUnderscoreSpace("a-b c!"));
	}
}
