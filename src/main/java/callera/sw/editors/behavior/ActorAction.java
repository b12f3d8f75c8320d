/*
 * Swing action that opens a modal chooser over a scene's MicroDesigner and lets the user pick an
 * actor, joint, region or terrain region, depending on the mode fixed by the factory that built
 * it. The picked Selection is kept in model, and refresh turns it into an icon and text on an
 * optional JLabel. The icon is sized from the width, height and padding given to the factory. The
 * no-argument chooseType works on the current document's scene. The sceneID variant returns null
 * unless that scene is open in the workspace. actionPerformed brackets the dialog with
 * TaskManager's pre- and post-dialog calls.
 */
package callera.sw.editors.behavior;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Image;
import java.awt.event.ActionEvent;
import java.awt.event.AdjustmentListener;

import javax.swing.AbstractAction;
import javax.swing.BorderFactory;
import javax.swing.Icon;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;

import callera.core.engine.actor.IActorType;
import callera.core.lib.Game;
import callera.core.lib.actor.ActorInstance;
import callera.core.lib.scene.SceneModel;
import callera.sw.SW;
import callera.sw.app.TaskManager;
import callera.sw.data.EditableAnimation;
import callera.sw.data.EditableSprite;
import callera.sw.editors.scene.Designer;
import callera.sw.editors.scene.SceneTab;
import callera.sw.editors.scene.ScrollbarListener;
import callera.sw.editors.scene.micro.MicroDesigner;
import callera.sw.editors.scene.regions.RegionSelection;
import callera.sw.editors.scene.regions.TerrainRegionSelection;
import callera.sw.editors.scene.select.ActorSelection;
import callera.sw.editors.scene.select.HingeJointSelection;
import callera.sw.editors.scene.select.JointSelection;
import callera.sw.editors.scene.select.Selection;
import callera.sw.editors.scene.select.SlidingJointSelection;
import callera.sw.editors.scene.select.StickJointSelection;
import callera.sw.lnf.Theme;
import callera.sw.loc.LanguagePack;
import callera.sw.util.Loader;
import callera.sw.util.UI;
import callera.sw.util.Util;
import callera.sw.util.comp.ButtonBarFactory;
import callera.sw.util.comp.GroupButton;
import callera.sw.util.dg.CalleraDialog;
import callera.sw.util.gfx.ImageUtil;
import callera.thirdparty.org.jbox2d.collision.CircleDef;

@SuppressWarnings("serial")
public class ActorAction extends AbstractAction
{
	private static final LanguagePack lang = LanguagePack.get();
	
	private JFrame parentFrame;
	private JLabel imageLabel;
	private Icon icon;
	
	public Selection model = null;
	
	private final String title, chooseText;
	
	private int width, height, padding;
	
	/**
	 * workingMode starts as ACTORS, and only the factory methods change it, so each action holds
	 * exactly one mode for its life.
	 */
	private static final int ACTORS = 1;
	private static final int JOINTS = 2;
	private static final int REGIONS = 3;
	private static final int TERRAIN_REGIONS = 4;

	private int workingMode = ACTORS;

	public boolean isWorkingWithActors()
	{
		return workingMode == ACTORS;
	}
	
	public boolean isWorkingWithJoints()
	{
		return workingMode == JOINTS;
	}
	
	public boolean isWorkingWithRegions()
	{
		return workingMode == REGIONS;
	}
	
	public boolean isWorkingWithTerrainRegions()
	{
		return workingMode == TERRAIN_REGIONS;
	}
	
	/**
	 * In compact mode, warning icons are the small variant, joint and region icons are downsized
	 * to width, and an empty choice shows chooseText with a warning icon.
	 */
	private boolean compact = false;
	
	/**
	 * The action name doubles as chooseText, and the ".i" string becomes the dialog title. w, h
	 * and p set the icon box and its padding.
	 */
	public static ActorAction createActorAction(JFrame parentFrame, JLabel imageLabel, int w, int h, int p)
	{
		ActorAction a = new ActorAction
			(
					lang.get("actor.choose"),
					lang.get("actor.choose.i"),
					parentFrame,
					imageLabel
			);
		
		a.width = w;
		a.height = h;
		a.padding = p;
		
		return a;
	}
	
	public static ActorAction createJointAction(JFrame parentFrame, JLabel imageLabel, int w, int h, int p)
	{
		ActorAction a = new ActorAction
			(
					lang.get("joint.choose"),
					lang.get("joint.choose.i"),
					parentFrame,
					imageLabel
			);
		
		a.workingMode = JOINTS;
		a.width = w;
		a.height = h;
		a.padding = p;
		
		return a;
	}
	
	public static ActorAction createRegionAction(JFrame parentFrame, JLabel imageLabel, int w, int h, int p)
	{
		ActorAction a = new ActorAction
			(
					lang.get("region.choose"),
					lang.get("region.choose.i"),
					parentFrame,
					imageLabel
			);
		
		a.workingMode = REGIONS;
		a.width = w;
		a.height = h;
		a.padding = p;
		
		return a;
	}
	
	public static ActorAction createTerrainRegionAction(JFrame parentFrame, JLabel imageLabel, int w, int h, int p)
	{
		ActorAction a = new ActorAction
			(
					lang.get("terrain.region.choose"),
					lang.get("terrain.region.choose.i"),
					parentFrame,
					imageLabel
			);
		
		a.workingMode = TERRAIN_REGIONS;
		a.width = w;
		a.height = h;
		a.padding = p;
		
		return a;
	}
	
	private ActorAction(String name, String title, JFrame parentFrame, JLabel imageLabel)
	{
		super(name);
		
		this.chooseText = name;
		this.title = title;
		this.parentFrame = parentFrame;
		this.imageLabel = imageLabel;		
	}	

	public void dispose()
	{
		icon = null;
		imageLabel = null;
		parentFrame = null;
		
		if(model != null)
		{
		}
		
		model = null;
	}
	
	public Selection getSelected()
	{
		return model;
	}
	
	public Icon getIcon()
	{
		return icon;
	}
	
	@Override
	public void actionPerformed(ActionEvent e)
	{			
		// A cancelled or empty choice reaches refresh as null, which keeps the previously stored
		// model.
		TaskManager.preShowDialog();
		
		refresh(chooseType());
		
		TaskManager.postShowDialog();
	}
	
	public Selection chooseType(int sceneID)
	{
		SceneModel sceneModel = Game.getGame().getScene(sceneID);
		MicroDesigner md = null;
		
		// The scene must already be open in an editor, because the designer wraps that tab's live
		// canvas model. Otherwise null is returned and no dialog appears.
		if(SW.get().getWorkspace().isResourceOpen(sceneModel))
		{
			SceneTab tab = (SceneTab) SW.get().getWorkspace().getDocumentForResource(sceneModel).getResourceEditor().getEditorComponent();
			md = new MicroDesigner(tab.getCanvas().getModel());
		}
		
		if(md == null)
		{
			return null;
		}
		
		MyDialog dg = new MyDialog(title, parentFrame, md);
		// The designer is linked to its dialog before it is shown.
		md.setParent(dg);
		
		// Only one of these four checks can match, because workingMode holds a single value.
		if(isWorkingWithActors())
		{
			md.workWithActors();
		}
		
		if(isWorkingWithJoints())
		{
			md.workWithJoints();
		}
		
		if(isWorkingWithRegions())
		{
			md.workWithRegions();
		}
		
		if(isWorkingWithTerrainRegions())
		{
			md.workWithTerrainRegions();
		}
		
		// The dialog is modal, so setVisible blocks until it is hidden, for example by cancel. The
		// designer's selection is read afterwards and may be null.
		dg.setVisible(true);
		dg.dispose();
		
		return md.getSelection();		
	}
	
	private Selection chooseType()
	{			
		// This assumes the current document's editor component is a SceneTab; any other editor
		// makes this cast throw.
		SceneTab tab = (SceneTab) SW.get().getWorkspace().getCurrentDocument().getResourceEditor().getEditorComponent();		
		Designer d = tab.getCanvas();		
		MicroDesigner md = new MicroDesigner(d.getModel());
		
		MyDialog dg = new MyDialog(title, parentFrame, md);
		md.setParent(dg);
		
		if(isWorkingWithActors())
		{
			md.workWithActors();
		}
		
		if(isWorkingWithJoints())
		{
			md.workWithJoints();
		}
		
		if(isWorkingWithRegions())
		{
			md.workWithRegions();
		}
		
		if(isWorkingWithTerrainRegions())
		{
			md.workWithTerrainRegions();
		}
		
		dg.setVisible(true);
		dg.dispose();
		
		return md.getSelection();
	}
	
	@SuppressWarnings("deprecation")
	public void refresh(Selection model)
	{
		// A null choice never clears the stored model. Only compact mode changes the label, and a
		// non-compact null leaves everything as it was.
		if(model == null)
		{	
			if(compact)
			{
				icon = Loader.getSmallWarningIcon();
				imageLabel.setIcon(icon);	
				imageLabel.setText(chooseText);
			}
			
			return;
		}
		
		// Joint icons are picked by subtype. The label text is always set to the joint's name, but
		// the icon is only placed on the label in compact mode.
		if(model instanceof JointSelection)
		{
			this.model = model;
			
			JointSelection j = (JointSelection) model;
			
			if(j instanceof StickJointSelection)
			{
				icon = Loader.loadIcon("res/toolbox/joint-stick.png");
			}
			
			else if(j instanceof HingeJointSelection)
			{
				icon = Loader.loadIcon("res/toolbox/joint-hinge.png");
			}
			
			else if(j instanceof SlidingJointSelection)
			{
				icon = Loader.loadIcon("res/toolbox/joint-sliding.png");
			}
			
			if(imageLabel != null)
			{
				imageLabel.setText(((JointSelection) model).getJoint().name);
			}
			
			if(compact)
			{
				icon = new ImageIcon(ImageUtil.downsize(((ImageIcon) icon).getImage(), width));
				imageLabel.setIcon(icon);
			}					
			
			return;
		}
		
		if(model instanceof RegionSelection)
		{
			this.model = model;
			
			RegionSelection r = (RegionSelection) model;			
			
			// Circle-shaped regions get the circle icon; every other shape gets the generic region
			// icon. The terrain branch below follows the same rule.
			if(r.getRegion().getShape() instanceof CircleDef)
			{
				icon = Loader.loadIcon("res/shape/add_circle.png");
			}
			
			else
			{
				icon = Loader.loadIcon("res/toolbox/region.png");
			}
			
			if(imageLabel != null)
			{
				imageLabel.setText(((RegionSelection) model).getRegion().getName());
			}
			
			if(compact)
			{
				icon = new ImageIcon(ImageUtil.downsize(((ImageIcon) icon).getImage(), width));
				imageLabel.setIcon(icon);
			}					
			
			return;
		}
		
		if(model instanceof TerrainRegionSelection)
		{
			this.model = model;
			
			TerrainRegionSelection r = (TerrainRegionSelection) model;			
			
			if(r.getTerrainRegion().getShape() instanceof CircleDef)
			{
				icon = Loader.loadIcon("res/shape/add_circle.png");
			}
			
			else
			{
				icon = Loader.loadIcon("res/toolbox/terrain_region.png");
			}
			
			if(imageLabel != null)
			{
				imageLabel.setText(((TerrainRegionSelection) model).getTerrainRegion().getName());
			}
			
			if(compact)
			{
				icon = new ImageIcon(ImageUtil.downsize(((ImageIcon) icon).getImage(), width));
				imageLabel.setIcon(icon);
			}					
			
			return;
		}
		
		//if we get here... we're working with ActorTypes
		
		ActorInstance actor = ((ActorSelection) model).getActor();
		
		// Any selection that is not a joint, region or terrain region is treated as an
		// ActorSelection. An actor without a type returns before model is stored, so the earlier
		// choice stays.
		IActorType t = actor.getActorType();
		
		if(t == null)
		{
			return;
		}	
		
		this.model = model;
		
		EditableSprite s = t.getSprite();
		
		if(s == null)
		{			
			icon = compact ? Loader.getSmallWarningIcon() : Loader.getWarningIcon();
			
			if(imageLabel != null)
			{
				imageLabel.setIcon(icon);
				imageLabel.setText("");
			}
		}
		
		else
		{
			// The preview is the first frame of the sprite's default animation. A missing
			// animation or frame falls back to a warning icon with empty text, as a missing sprite
			// does.
			EditableAnimation anim = s.getAnimation(s.getDefaultAnimation());
					
			if(anim == null || anim.getImage(0) == null)
			{
				icon = compact ? Loader.getSmallWarningIcon() : Loader.getWarningIcon();
				
				if(imageLabel != null)
				{
					imageLabel.setIcon(icon);
					imageLabel.setText("");
				}	
			}
			
			else
			{
				Image img = anim.getImage(0);	
				
				// With width 64, height 48 and padding 8, the frame is downsized into a 56 by 40
				// box.
				img = ImageUtil.downsize(img, width - padding, height - padding);
				
				icon = new ImageIcon(img);
				
				if(imageLabel != null)
				{
					imageLabel.setIcon(icon);
					imageLabel.setText(t.getName());
				}
			}				
		}			
	}
	
	public void setImageLabel(JLabel imageLabel)
	{
		this.imageLabel = imageLabel;
	}
	
	public void setImageSize(int width, int height)
	{
		this.width = width;
		this.height = height;		
	}
	
	public void setCompact(boolean compact)
	{
		this.compact = compact;
	}
	
	@SuppressWarnings("serial")
	private static final class MyDialog extends CalleraDialog
	{
		private MicroDesigner canvas;
				
		/**
		 * The chooser dialog is fixed at 800 by 600.
		 */
		private static final int WIDTH = 800; 
		private static final int HEIGHT = 600;
		
		public MyDialog(String phrase, JFrame f, MicroDesigner canvas)
		{
			super(f, phrase, WIDTH, HEIGHT, false);
			init(canvas);
		}
		
		private void init(MicroDesigner canvas)
		{			
			// Modality is what makes setVisible in chooseType wait for the user.
			setModal(true);
					
			this.canvas = canvas;
			
			createContentPanel();
				
	        JScrollPane scrollPane = UI.createScrollPane(canvas);	        
	        // The canvas gets the viewport, and the listener below reports every scroll on either
	        // bar back to it. Each arrow step on either bar moves 32 units.
	        canvas.setViewport(scrollPane.getViewport());
			
			scrollPane.setBorder(BorderFactory.createMatteBorder(0,1,0,1,Theme.BG_COLOR));
				
			if(!Util.isMacOSX())
			{
				scrollPane.setBackground(new Color(200,200,200));
			}
			
	        scrollPane.setHorizontalScrollBarPolicy(JScrollPane.HORIZONTAL_SCROLLBAR_ALWAYS);
	        scrollPane.getHorizontalScrollBar().setUnitIncrement(32);
	        scrollPane.setVerticalScrollBarPolicy(JScrollPane.VERTICAL_SCROLLBAR_AS_NEEDED);
	        scrollPane.getVerticalScrollBar().setUnitIncrement(32);       
			
	        AdjustmentListener scrollListener = new ScrollbarListener(canvas);
	        scrollPane.getHorizontalScrollBar().addAdjustmentListener(scrollListener);
	        scrollPane.getVerticalScrollBar().addAdjustmentListener(scrollListener);	        
	        
			add(scrollPane, BorderLayout.CENTER);
		}
		
		@Override
		public JPanel createContentPanel()
		{
			return canvas;
		}
		
		@Override
		public JPanel createButtonPanel()
		{
			JButton cancelButton = new GroupButton(0);
			
			cancelButton.setAction(new AbstractAction(lang.get("globals.cancel"))
			{
				public void actionPerformed(ActionEvent e) 
				{
					cancel();
				}		
			});
						
			return ButtonBarFactory.createCurvedButtonBar(this, new JButton[] { cancelButton }, 0);
		}
		
		@Override
		public void cancel()
		{
			// Hiding the dialog ends the modal wait in chooseType, which then reads whatever
			// selection the designer holds.
			setVisible(false);
		}
	}
}
