/*
 * Connects a scene tab's canvas to workspace resource events. A created resource only refreshes
 * the palette; a deleted one refreshes it, removes scene content tied to the resource by kind
 * (actors, background layers, tilesets), clears the selection, then walks every snippet instance
 * of the scene and nulls attribute values that point at the deleted resource. Modify, group and
 * revert events do nothing, and the remaining methods forward to the tab.
 */
package callera.sw.editors.scene;

import java.util.HashMap;
import java.util.List;
import java.util.Set;

import org.apache.log4j.Logger;

import callera.core.engine.actor.IActorType;
import callera.core.engine.snippet.IVariable;
import callera.core.engine.snippet.SnippetInstance;
import callera.core.lib.AbstractResource;
import callera.core.lib.scene.BackgroundLayer;
import callera.core.lib.scene.LayerBase;
import callera.core.lib.scene.SceneModel;
import callera.sw.app.doc.AbstractEditor;
import callera.sw.data.EditableBackground;
import callera.sw.data.EditableSprite;
import callera.sw.data.EditableTileset;
import callera.sw.editors.scene.select.ActorSelection;
import callera.sw.editors.scene.undo.DeletedResource;
import callera.sw.editors.snippet.designer.AttributeType;
import callera.sw.editors.snippet.designer.Definition;
import callera.sw.editors.snippet.designer.SnippetDesigner;
import callera.sw.io.write.resource.HXError;

/**
 * Reacts to resource events that affect the scene.
 */
public class SceneEditor extends AbstractEditor
{
	private static final Logger log = Logger.getLogger(SceneEditor.class);
	
	/**
	 * The tab whose canvas and snippet designer every method reaches; nulled by dispose.
	 */
	private SceneTab designer;
		
	public SceneEditor(SceneModel r, SceneTab component)
	{
		super(r, component);
		designer = component;
	}
	
	@Override
	public void onCreateResource(AbstractResource resource) 
	{
		Designer canvas = designer.getCanvas();
		canvas.refreshPalette();
	}
	
	@Override
	public void onDeleteResource(AbstractResource resource) 
	{
		// A null resource is logged and ignored before any canvas work.
		if(resource == null)
		{
			log.error("Attempted to remove actors of a non-existent type from a scene.");
			return;
		}
		
		Designer canvas = designer.getCanvas();
		EditorSceneModel model = canvas.getModel();
		SceneModel baseModel = model.getModel();
		
		canvas.refreshPalette();

		//Actor
			
		if(resource instanceof IActorType)
		{
			IActorType actor = (IActorType) resource;
			// Actors of the deleted type leave the scene, and undo history is reset to a single
			// DeletedResource edit so earlier edits cannot restore them.
			model.removeAllActorsOfType(actor);
			
			canvas.getUndoManager().discardAllEdits();
			canvas.getUndoManager().addEdit(new DeletedResource());
		}
		
		//Background
		
		else if(resource instanceof EditableBackground)
		{
			EditableBackground bg = (EditableBackground) resource;
			
			Set<Integer> keys = baseModel.getLayers().keySet();
			
			// Keys are copied to an array because matching layers are removed from the same map
			// inside the loop.
			for(Integer i: keys.toArray(new Integer[keys.size()]))
			{
				LayerBase l = baseModel.getLayers().get(i);
		
				if(l instanceof BackgroundLayer)
				{
					BackgroundLayer bgl = (BackgroundLayer) l;
					
					// Matched by identity, so only layers holding this exact background object are
					// removed.
					if(bgl.getBackground() == bg)
					{
						//Remove the physical data and then the model layer info
						baseModel.getLayers().remove(i);
						// The layer goes from both the base scene's map and the editor model,
						// under the same key.
						model.deleteLayer(i);
					}
				}
			}
			
			canvas.markAsDirty();
		}
		
		//Sprite
		
		else if(resource instanceof EditableSprite)
		{
			//No special delete code
		}

		//Tileset
		else if(resource instanceof EditableTileset)
		{
			EditableTileset t = (EditableTileset) resource;
			// Tileset removal is handled by the model, and undo history is cleared.
			model.onDeleteTileset(t);
			canvas.clearUndo();
			canvas.markAsDirty();
		}
		
		// Selection is cleared after every deletion, whatever the resource kind.
		canvas.getSelectionController().deselect();
		canvas.repaint();
		
		//Clean up Snippet Values
		
		HashMap<Integer, SnippetInstance> snippets = baseModel.getSnippets();
		
		for(SnippetInstance si: snippets.values())
		{
			for(int ID: si.getValues().keySet())
			{
				// Instances with no snippet, and values whose ID has no declared variable, are
				// skipped.
				if(si.getSnippet() == null)
				{
					continue;
				}
				
				Object value = si.getValues().get(ID);
				
				IVariable var = si.getSnippet().getVariables().get(ID);
				
				if(var == null)
				{
					continue;
				}
				
				AttributeType type = si.getSnippet().getVariables().get(ID).getType();
				
				//****** Direct References
				
				//No longer valid?
				if(value == resource)
				{
					// Any value that is the deleted resource itself is cleared.
					si.getValues().put(ID, null);
					canvas.markAsDirty();
				}
				
				//One more check - does the actor revolve around this resource?
				
				//Actor
				
				if(resource instanceof IActorType)
				{
					if(type == AttributeType.ACTOR && value != null)
					{
						try
						{
							// Actor attributes hold a scene actor ID as text. With "12" as the
							// value and actor 12 no longer in the scene (already removed above),
							// the lookup is null, the deleted type ID is assumed, and the value is
							// cleared; a surviving actor of another type is kept.
							int deletedActorTypeID = ((IActorType) resource).getID();
	
							int actorID = Integer.parseInt(value.toString());
							
							ActorSelection as = model.getActor(actorID);												
							int actorTypeID = as == null ? deletedActorTypeID : as.getActor().getActorType().getID();
							
							if(actorTypeID == deletedActorTypeID)
							{
								si.getValues().put(ID, null);
								canvas.markAsDirty();
							}
						}
						
						catch(NumberFormatException e)
						{
							// A non-numeric actor value is logged and left unchanged.
							log.error("Could not remove actors of the following type from scene: " + resource, e);
						}
					}						
				}
			}
		}
	}

	@Override
	public void onModifyResource(AbstractResource resource) 
	{
	}

	@Override
	public void onModifyGroup() 
	{
	}

	@Override
	public void onRevert() 
	{
	}	
	
	public void highlightDesignModeErrors(List<HXError> errorOutput)
	{
		designer.highlightDesignModeErrors(errorOutput);
	}
	
	@Override
	public void dispose()
	{
		// The tab reference is dropped before the base class disposes.
		designer = null;
		
		super.dispose();
	}

	public SnippetDesigner getSnippetDesigner()
	{
		return designer.getSnippetDesigner();
	}
	
	public void highlightDefinition(Definition def) 
	{
		designer.highlightDefinition(def);
	}
}
