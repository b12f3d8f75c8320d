package callera.sw.app.forge;

/**
 * A part of a store page that its owner can change, through the edit mark an EditOverlay draws
 * on it.
 */
public interface EditOverlayable
{
	public void edit();
}
