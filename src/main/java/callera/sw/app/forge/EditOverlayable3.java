package callera.sw.app.forge;

/**
 * A list of pictures on a store page that its owner can add to, change and remove from, through
 * the marks an EditOverlay3 draws on it. Change and remove act on the picture being shown.
 */
public interface EditOverlayable3 extends EditOverlayable
{
	public void add();
	
	public void remove();
	
	public boolean canEdit();
	
	public boolean canRemove();
}
