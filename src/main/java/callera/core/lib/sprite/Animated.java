package callera.core.lib.sprite;

/**
 * Anything the animation timer drives: it is told how much time passed, and when to pause or
 * stop.
 */
public interface Animated
{
	void refreshAnimation(int timeElapsed);

	void pauseAnimation();

	void endAnimation();
}
