package callera.sw.app.forge;

/**
 * Like EditOverlay, with "Add", "Change" and "Remove" marks calling the matching methods of the
 * component. Change and remove are shown only while the component allows them.
 */
public class EditOverlay3 extends EditOverlay
{
	private final EditOverlayable3 target;
	
	/**
	 * The target must be a JComponent.
	 */
	public EditOverlay3(EditOverlayable3 target)
	{
		super(target);
		this.target = target;
	}
	
	@Override
	protected String[] getLabels()
	{
		return new String[]
		{
			lang.get("forge.edit.add"),
			target.canEdit() ? lang.get("forge.edit") : null,
			target.canRemove() ? lang.get("forge.edit.remove") : null
		};
	}
	
	@Override
	protected void clicked(int mark)
	{
		if(mark == 0)
		{
			target.add();
		}
		
		else if(mark == 1)
		{
			target.edit();
		}
		
		else
		{
			target.remove();
		}
	}
}
