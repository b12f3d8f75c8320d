/*
 * Shows the resources of one resource pack as a grid page, with a gradient title bar holding the
 * pack name and, outside chooser mode, buttons for properties, share and export. The list content
 * comes from a PackListModel built on the pack, and actions from the title and preview buttons
 * come back to actionPerformed, which handles the properties command here and passes everything
 * else to AbstractPage. The title panel must exist before a properties action arrives, because
 * actionPerformed writes the renamed pack into its label. Deleting asks whether to drop the
 * resource from this pack only or from every pack.
 */
package callera.sw.app.center;

import com.explodingpixels.macwidgets.HudWidgetFactory;
import com.jidesoft.swing.PaintPanel;

import java.awt.Dimension;
import java.awt.event.ActionEvent;
import java.awt.image.BufferedImage;

import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.DefaultListModel;
import javax.swing.JLabel;
import javax.swing.JPanel;

import org.w3c.dom.Element;

import callera.core.lib.AbstractResource;
import callera.core.lib.Game;
import callera.core.lib.Pack;
import callera.sw.SW;
import callera.sw.actions.SAction;
import callera.sw.app.TaskManager;
import callera.sw.app.center.create.PackPropertiesDialog;
import callera.sw.app.lists.AbstractList;
import callera.sw.app.lists.pack.PackItemRenderer;
import callera.sw.app.lists.pack.PackListModel;
import callera.sw.app.notice.RemoveEvent;
import callera.sw.lnf.Theme;
import callera.sw.loc.LanguagePack;
import callera.sw.util.Fonts;
import callera.sw.util.UI;
import callera.sw.util.comp.CapsuleButton;
import callera.sw.util.comp.GenQuickListFilterField;
import callera.sw.util.dg.MessageDialog;

public class PackPage extends AbstractPage<AbstractResource>
{	
	private static final LanguagePack lang = LanguagePack.get();
	
	/**
	 * Item cell size in pixels; with PADDING of 0 the renderer draws at the full 120 by 90 cell.
	 */
	private static final int ITEM_WIDTH = 120;
	private static final int ITEM_HEIGHT = 90;
	private static final int PADDING = 0;
	
	/**
	 * Opens the pack properties dialog; its name is the same localized string that actionPerformed
	 * matches against.
	 */
	private final SAction props;
	
	/**
	 * Set by createTitlePanel and read by actionPerformed to refresh the shown pack name.
	 */
	private TitlePanel titlePanel;
	private final Pack pack;
	
	public PackPage(Pack p)
	{
		super(null, false, true, false);
		pack = p;
		props = new SAction("menu.gameedit", lang.get("library.menu.props.pack"));
		
		init(null, false, false, false, true, false);
	}
	
	public PackPage(Pack p, boolean isChooser)
	{
		super(null, isChooser, true, false);
		pack = p;
		props = new SAction("menu.gameedit", lang.get("library.menu.props.pack"));
			
		init(null, false, false, false, true, false);
	}
	
	@Override
	public void create(Object result)
	{
		
	}
	
	@Override
	public void create()
	{
		MessageDialog.showGenericDialog(lang.get("temp.followinst"), lang.get("temp.resourcepack"));
	}
	
	public Pack getPack()
	{
		return pack;
	}
	
	@Override
	protected AbstractList<AbstractResource> createList(GenQuickListFilterField<AbstractResource> field)
	{
		// The renderer gets the cell size minus PADDING, so 120 - 0 by 90 - 0 here, while the list
		// itself uses the full cell size.
		return new AbstractList<AbstractResource>(this, isChooser, new PackItemRenderer(ITEM_WIDTH, ITEM_HEIGHT, ITEM_WIDTH - PADDING, ITEM_HEIGHT - PADDING), this, field.getGenDisplayListModel(), ITEM_WIDTH, ITEM_HEIGHT);
	}

	@Override
	protected DefaultListModel<AbstractResource> getModel()
	{
		// A fresh model on each call, filled from this page's pack rather than from a resource
		// type.
		return new PackListModel(pack);
	}

	@Override
	public String getPageName()
	{
		// The page is titled with the pack's own name, not a fixed localized label.
		return pack.getName();
	}
	
	@Override
	public String getPageNameSingular() 
	{
		return lang.get("library.pack");
	}

	@Override
	protected JPanel createPreviewPanel()
	{
		return new PreviewPanel(this, true, true, false);
	}
	
	@Override
	public void nothingSelected()
	{
		super.nothingSelected();
		
		// Runs after super so that share and export stay enabled whatever the base class set, as
		// both act on the whole pack rather than the selection.
		share.setEnabled(true);
		export.setEnabled(true);
	}
	
	@Override
	public void somethingSelected()
	{
		super.somethingSelected();
		
		// Same as in nothingSelected: re-enabled after super so the base class cannot leave them
		// off.
		share.setEnabled(true);
		export.setEnabled(true);
	}
	
	@Override
	protected JPanel createTitlePanel(String name)
	{
		return titlePanel = new TitlePanel(this, name);
	}
	
	/**
	 * Title bar: a vertical gradient with a 6 pixel indent, the pack name, then glue that pushes
	 * any buttons to the right edge.
	 */
	private final class TitlePanel extends PaintPanel
	{
		private final JLabel label;
		
		public TitlePanel(AbstractPage<AbstractResource> page, String name)
		{
			setVertical(true);
			setStartColor(Theme.COMMAND_BAR_START);
			setEndColor(Theme.COMMAND_BAR_END);
			
			setLayout(new BoxLayout(this, BoxLayout.X_AXIS));
			// Width 1 leaves the width to the layout; only the 35 pixel height is fixed.
			setPreferredSize(new Dimension(1, 35));
			// Two pixels of empty space on top and a one pixel line along the bottom edge.
			setBorder(BorderFactory.createCompoundBorder(BorderFactory.createEmptyBorder(2, 0, 0, 0), BorderFactory.createMatteBorder(0, 0, 1, 0, Theme.BORDER_COLOR)));
			
			label = HudWidgetFactory.createHudLabel(name);
			label.setForeground(Theme.TEXT_COLOR);
			label.setFont(Fonts.getTitleBoldFont());
			
			add(Box.createHorizontalStrut(6));
			add(label);
			add(Box.createHorizontalGlue());
			
			// In chooser mode the title shows only the name; no action buttons or listeners are
			// set up.
			if(!isChooser)
			{
				add(Box.createHorizontalStrut(8));
				
				// The add button is set up but disabled and never shown
				CapsuleButton b = new CapsuleButton();
				b.setAction(create);
				b.useGreenTheme();
				b.setAlignmentY(0.45f);
				b.setText(lang.get("library.menu.add.pack"));
				b.setToolTipText(lang.get("library.menu.add.pack"));
				create.addListener(page);
				b.setEnabled(false);
				
				add(Box.createHorizontalStrut(8));
				
				b = new CapsuleButton();
				b.setAction(props);
				b.setText(lang.get("library.menu.props.pack"));
				b.setToolTipText(lang.get("library.menu.props.pack"));
				// Each action gets the page as listener, so clicks reach this page's
				// actionPerformed.
				props.addListener(page);
				add(b);
				
				add(Box.createHorizontalStrut(8));
				
				b = new CapsuleButton();
				b.setAction(share);
				b.setText(lang.get("library.menu.share.pack"));
				b.setToolTipText(lang.get("library.menu.share.pack"));
				share.addListener(page);
				add(b);
				
				add(Box.createHorizontalStrut(8));
				
				b = new CapsuleButton();
				b.setAction(export);
				b.setText(lang.get("library.menu.export.pack"));
				b.setToolTipText(lang.get("library.menu.export.pack"));
				export.addListener(page);
				add(b);
			}
			
			add(Box.createHorizontalStrut(8));
		}
	}

	@Override
	public void actionPerformed(ActionEvent e)
	{
		String command = e.getActionCommand();
		
		// The command is compared with the localized properties label, so it only matches while
		// the action and this check use the same key.
		if(command.equals(lang.get("library.menu.props.pack")))
		{
			// The dialog is bracketed by the task manager's pre and post calls.
			TaskManager.preShowDialog();
			new PackPropertiesDialog(SW.get(), pack);
			TaskManager.postShowDialog();
			
			// Rereads the pack name after the dialog so a rename shows in the title, then
			// refreshes the library's pack list.
			titlePanel.label.setText(pack.getName());
			SW.get().getApp().getGameCenter().getLibrary().refreshResourcePacks();
		}

		else
		{
			super.actionPerformed(e);
		}
	}
	
	@Override
	public void delete()
	{
		AbstractResource r = getSelectedValue();
		UI.Choice result = UI.showYesNoCancelPrompt(lang.get("globals.confirmdelete.pack", new String[]{r.getName()}), lang.get("globals.confirmdelete.packi"), lang.get("globals.remove"), lang.get("globals.exclude"), lang.get("globals.cancel"));
		
		// NO removes the resource from this pack only and leaves other packs and the workspace
		// untouched; CANCEL or any other choice does nothing.
		if(result == UI.Choice.NO)
		{
			pack.remove(r);
			getListModel().refresh();
			selectFirst();
			
			SW.get().getApp().getGameCenter().getLibrary().refreshCounts();
		}
		
		else if(result == UI.Choice.YES)
		{
			// YES removes the resource from every resource pack of the game, then tells the
			// workspace with a RemoveEvent.
			for(Pack p : Game.getGame().getResourcePacks())
			{
				p.remove(r);
			}

			RemoveEvent evt = new RemoveEvent(r);
			SW.get().getWorkspace().broadcastEvent(evt);
			
			getListModel().refresh();
			selectFirst();
			
			SW.get().getApp().getGameCenter().getLibrary().refreshCounts();
			// All pack pages are refreshed because the removal touched packs other than this one.
			SW.get().getApp().getGameCenter().refreshPackPages();
		}
	}
	
	@Override
	public void dropImage(BufferedImage img, Element root, boolean openAfterwards)
	{
		
	}
}
