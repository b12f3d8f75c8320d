package callera.sw.util.dg;

/**
 * A DialogPanel without a background of its own, for the light popups: the popup's colour shows
 * through.
 */
@SuppressWarnings("serial")
public class LightDialogPanel extends DialogPanel
{
	public LightDialogPanel()
	{
		super(null);
	}
}
