/*
 * Saves a game's snippets to disk. It first flushes open editors into their models, then writes an
 * XML index of every snippet with its variables, custom blocks and events, plus a PNG icon per
 * snippet. Next it writes the source of open documents into the game folder and copies every
 * snippet's source to its export location. If asked, it also converts every snippet into a build
 * file on four worker threads. The location helpers resolve paths in three cases: design-mode
 * snippets use a ".design" file, arbitrary snippets use their full class name, and other snippets
 * drop the "scripts." prefix. The static counter is reset by the open-document copy and increased
 * by each conversion task to drive the progress message.
 */
package callera.sw.io.write.resource;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

import javax.imageio.ImageIO;

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.IOUtils;
import org.apache.log4j.Logger;
import org.w3c.dom.Document;
import org.w3c.dom.Element;

import callera.core.engine.actor.IActorType;
import callera.core.engine.snippet.BehaviorEvent;
import callera.core.engine.snippet.ISnippet;
import callera.core.engine.snippet.IVariable;
import callera.core.engine.snippet.SnippetInstance;
import callera.core.lib.Game;
import callera.core.lib.io.IOHelper;
import callera.core.lib.io.read.ActorTypeReader;
import callera.core.lib.scene.SceneModel;
import callera.sw.SW;
import callera.sw.app.doc.AbstractEditorComponent;
import callera.sw.app.doc.CalleraDoc;
import callera.sw.editors.actor.ActorEditor;
import callera.sw.editors.actor.ActorTab;
import callera.sw.editors.scene.SceneEditor;
import callera.sw.editors.scene.SceneTab;
import callera.sw.editors.snippet.SnippetDesignEditor;
import callera.sw.editors.snippet.SnippetDesignTab;
import callera.sw.editors.snippet.code.SnippetCodeEditor;
import callera.sw.editors.snippet.code.SnippetCodeTab;
import callera.sw.editors.snippet.designer.AttributeType;
import callera.sw.editors.snippet.designer.Definition;
import callera.sw.editors.snippet.designer.codebuilder.CodeBuilder;
import callera.sw.editors.snippet.designer.codebuilder.DesignModeCodeBuilder;
import callera.sw.editors.snippet.designer.codebuilder.XMLCodeBuilder;
import callera.sw.loc.LanguagePack;
import callera.sw.util.FileHelper;
import callera.sw.util.Loader;
import callera.sw.util.Locations;
import callera.sw.util.dg.MessageDialogWithTextArea;
import callera.sw.util.gfx.ImageUtil;

public final class SnippetsWriter
{
	/**
	 * The private constructor keeps this a class of static methods only.
	 */
	private SnippetsWriter()
	{
	}

	private static final Logger log = Logger.getLogger(SnippetsWriter.class);
	private static final LanguagePack lang = LanguagePack.get();
	/**
	 * Guards the counter increments made by the concurrent conversion tasks in copyAll.
	 */
	private static Object lock = new Object();
	/**
	 * Reset to zero by copyOpenedSnippetsToDisk and raised once per finished conversion. convert
	 * reads it for the progress text "counter of total + 4".
	 */
	public static int counter = 0;

	//======================================================================
	// Write Snippets List
	//======================================================================
	
	public static boolean write(Set<CalleraDoc> toSave, boolean writeSnippets, Game game)
	{
		// create a backup before we write to disk in case anything goes horribly wrong
		FileHelper.createBackup(Locations.getGamePath(game) + Locations.SNIPPETS_LIST);

		// An IOException from building or writing the XML index skips all source copying, and the
		// method then returns false.
		try
		{
			Document document = FileHelper.newDocument();
			// The root "pack" element is attached to the document only after every snippet child
			// has been appended to it.
			Element root = document.createElement("pack");

			// Open snippet, scene and actor documents are flushed into their models first, so the
			// index below serializes current edits. Closed documents are left as they are.
			for(CalleraDoc d : toSave) {
				if(d.getResource() instanceof ISnippet && d.isOpen()) {
					d.getResourceEditor().getEditorComponent().save(false);
				} else if(d.getResource() instanceof SceneModel && d.isOpen()) {
					((SceneTab) d.getResourceEditor().getEditorComponent()).saveSnippet();
				} else if(d.getResource() instanceof IActorType && d.isOpen()) {
					((ActorTab) d.getResourceEditor().getEditorComponent()).saveSnippet();
				}
			}

			// Null entries are skipped, so the index lists only snippets that exist.
			for (Integer i : game.getSnippetList().keySet())
			{
				ISnippet s = game.getSnippetList().get(i);
				if (s == null)
					continue;
				// With sub false, writeSnippet looks up the id i in the game's list and ignores
				// the last argument.
				root.appendChild(writeSnippet(i, game, document, false, null));
				// Each icon is named by the snippet ID and placed in the snippets folder, e.g. ID
				// 12 gives "12.png".
				File file = new File(Locations.getGamePath (Game.getGame(), "snippets") + s.getID() + ".png");
					
				try
				{
					// A missing icon, or one that reports a non-positive width, is replaced by the
					// default icon, which is also stored back on the snippet.
					if(s.getIcon() == null || s.getIcon().getWidth(null) <= 0)
					{
						s.setIcon(Loader.loadIcon("res/snippet/icon.png").getImage());
					}
						
					ImageIO.write(ImageUtil.getBufferedImage(s.getIcon()), "png", file);
				} catch (NullPointerException e) {
					log.error(e.getMessage(), e);
				} catch (IOException e1) {
					log.error(e1.getMessage(), e1);
				}
			}

			document.appendChild(root);
			
			File loc = new File(Locations.getGamePath(game, "snippets") + "list.xml");
			// The index goes to list.xml in the game's snippets folder, after the backup made at
			// the top of the method.
			FileHelper.writeXMLToFile(document, loc);
			
			// Both branches write opened snippets to disk, and only writeSnippets also converts
			// every snippet. An opened snippet that can't be written, or an IOException here,
			// returns false.
			if(writeSnippets)
			{
				// Opened sources are written before conversion starts. copyAll always returns
				// true, so the result is that of the copy.
				boolean written = copyOpenedSnippetsToDisk(game, toSave);
				return copyAll(game) && written;
			}
			
			else
			{
				return copyOpenedSnippetsToDisk(game, toSave);
			}
		}

		catch (IOException e)
		{
			log.error(e.getMessage(), e);
		}
		
		// Reached only when an IOException was caught above.
		return false;
	}
	
	/**
	 * Builds one "snippet" element. With sub false, i must map to a non-null snippet in the game's
	 * list. With sub true, i is ignored and child must be non-null, because its snippet is used.
	 * The class-name rewrite below changes the snippet object itself, not just the XML.
	 */
	public static Element writeSnippet(int i, Game game, Document document, boolean sub, SnippetInstance child)
	{
		Element snippet = document.createElement("snippet");
		ISnippet s = game.getSnippetList().get(i);
		if (sub)
			s = child.getSnippet();

		// Locale.ENGLISH keeps the lowercased type name independent of the system locale.
		snippet.setAttribute("type", s.getType().name().toLowerCase(Locale.ENGLISH));
		snippet.setAttribute("id", String.valueOf(s.getID()));
		snippet.setAttribute("name", s.getName());
		snippet.setAttribute("desc", s.getDescription());
		
		//Rename the old "code." class prefix to "scripts."
		if(s.getClassname().startsWith("code."))
		{
			// Example: "code.Jump" becomes "scripts.Jump". The path helpers later strip the
			// "scripts." prefix, so they see the new name.
			s.setClassname("scripts." + s.getClassname().substring("code.".length()));
		}

		snippet.setAttribute("package", s.getPackageName());
		snippet.setAttribute("class", s.getClassname());
		// The same class name is written under both "class" and "classname".
		snippet.setAttribute("classname", s.getClassname());
		snippet.setAttribute("shared", String.valueOf(s.isShared()));
		snippet.setAttribute("oid", String.valueOf(s.getOnlineID()));

		// Non-drawable snippets always record a draw order of 0.
		if (s.isDrawable())
			snippet.setAttribute("drawOrder", String.valueOf(s.getDrawOrder()));
		else
			snippet.setAttribute("drawOrder", "0");

		snippet.setAttribute("description", s.getDescription());
		snippet.setAttribute("scenespecific", String.valueOf(s.isSceneSpecific()));

		// The "sceneid" attribute is written only for scene-specific snippets.
		if (s.isSceneSpecific())
			snippet.setAttribute("sceneid", String.valueOf(s.getSceneID()));
		
		snippet.setAttribute("attachedevent", String.valueOf(s.isAttachedEvent()));
		snippet.setAttribute("design", String.valueOf(s.isDesignMode()));
		
		// Variables become direct children of the snippet element, ahead of the blocks and events
		// elements appended below.
		writeVariables(s, document, snippet);

		// Write Custom Blocks
		Element customBlocks = document.createElement("blocks");

		for (Definition d : s.getCustomReceivers().values())
		{
			Element c;
			
			// Definitions whose tag starts with "receiver" become "receiver" elements. Every other
			// tag becomes "ureceiver".
			if(d.tag.startsWith("receiver"))
			{
				c = document.createElement("receiver");
			}
			
			else
			{
				c = document.createElement("ureceiver");
			}
			
			c.setAttribute("id", String.valueOf(d.ID));
			c.setAttribute("blockID", String.valueOf(d.customBlockID));

			customBlocks.appendChild(c);
		}

		// Write Event Info
		Element events = document.createElement("events");

		for (BehaviorEvent e : s.getEvents().values())
		{
			Element event = document.createElement("event");

			event.setAttribute("id", String.valueOf(e.getID()));
			// The order attribute comes from the event itself, not from the iteration order of the
			// map.
			event.setAttribute("order", String.valueOf(e.getOrder()));
			event.setAttribute("name", e.getName());
			event.setAttribute("displayName", e.getDisplayName());
			event.setAttribute("repeats", String.valueOf(e.isRepeats()));
			event.setAttribute("enabled", String.valueOf(e.isEnabled()));

			events.appendChild(event);
		}

		// Blocks are appended before events, after the variables.
		snippet.appendChild(customBlocks);
		snippet.appendChild(events);

		return snippet;
	}
	
	/**
	 * Appends one child element to e per variable, named after the tag of the variable's attribute
	 * type. For LIST and MAP variables, getRealValue must return an ArrayList of the matching
	 * element class, or the cast fails. Other types store their string value directly.
	 */
	public static void writeVariables(ISnippet s, Document doc, Element e)
	{
		//Variables
		for (Integer varID : s.getVariables().keySet())
		{
			IVariable v = s.getVariables().get(varID);

			Element var = doc.createElement(v.getType().getTag());

			var.setAttribute("id", String.valueOf(v.getID()));
			var.setAttribute("order", String.valueOf(v.getOrder()));
			var.setAttribute("name", v.getName());
			var.setAttribute("fullname", v.getDisplayName());
			var.setAttribute("desc", v.getDescription());
			var.setAttribute("dropdown", v.getDropdownData());
			
			// List entries become ordered children. For example, entries [a, b] get order 0 and
			// order 1, following the list's order.
			if(v.getType() == AttributeType.LIST) 
			{
				var.setAttribute("default", "list");
				var.setAttribute("defaultValue", "list");
				
				ArrayList<ActorTypeReader.ListElement> arr = (ArrayList<ActorTypeReader.ListElement>) v.getRealValue();
				
				// This local counter shadows the static field, so list serialization does not
				// touch the progress count.
				int counter = 0;
				
				for(ActorTypeReader.ListElement le : arr) 
				{
					Element listChild = doc.createElement(le.type.getTag());
					
					listChild.setAttribute("order", String.valueOf(counter));
					listChild.setAttribute("value", le.value.toString());
					
					var.appendChild(listChild);
					
					counter++;
				}
			}
			
			else if(v.getType() == AttributeType.MAP) 
			{
				// Map variables put "map" into value and defaultValue. Each entry becomes a child
				// that holds its key, its value and its position.
				var.setAttribute("value", "map");
				var.setAttribute("defaultValue", "map");
				
				ArrayList<ActorTypeReader.MapElement> arr = (ArrayList<ActorTypeReader.MapElement>) v.getRealValue();
				
				int counter = 0;
				
				for(ActorTypeReader.MapElement le : arr) 
				{
					Element listChild = doc.createElement(le.type.getTag());
					
					listChild.setAttribute("order", String.valueOf(counter));
					listChild.setAttribute("key", le.key);
					listChild.setAttribute("value", le.value.toString());
					
					var.appendChild(listChild);
					
					counter++;
				}
			}
			
			else
			{
				// Scalar variables carry the same string in both default and defaultValue.
				var.setAttribute("default", v.getValue());
				var.setAttribute("defaultValue", v.getValue());
			}
			
			var.setAttribute("hidden", String.valueOf(v.isHidden()));

			e.appendChild(var);
		}
	}
	
	//======================================================================
	// Write Snippets
	//======================================================================

	@SuppressWarnings("unchecked")
	public static boolean copyOpenedSnippetsToDisk(Game game, Set<CalleraDoc> toSave)
	{
		// Resetting here makes the progress count of a following copyAll start at zero.
		counter = 0;
		boolean written = true;
		
		for(CalleraDoc d : toSave)
		{
			// Scenes and actors contribute their event snippet, which is looked up in the current
			// game by its event snippet ID.
			if(d.getResource() instanceof ISnippet || d.getResource() instanceof SceneModel || d.getResource() instanceof IActorType)
			{
				ISnippet snip;
				
				if(d.getResource() instanceof ISnippet)
				{
					snip = (ISnippet) d.getResource();
				}
				
				else if(d.getResource() instanceof SceneModel)
				{
					SceneModel sm = (SceneModel) d.getResource();
					snip = Game.getGame().getSnippetList().get(sm.getEventSnippetID());
				}
				
				else
				{
					IActorType a = (IActorType) d.getResource();
					snip = Game.getGame().getSnippetList().get(a.getEventSnippetID());
				}
				
				// New documents are preloaded into the workspace and marked as written before
				// their source path is used.
				if(d.isNew())
				{
					SW.get().getWorkspace().preloadSnippet(d, snip);
					d.writtenToDisk();
				}
				
				String snippetLoc = getSourceLocation(game, snip);
				String source = "";
				
				// Only documents still open in the workspace are written. If the editor is none of
				// the four kinds below, an empty source is written.
				if(SW.get().getWorkspace().isResourceOpen(d.getResource()))
				{
					log.debug("Copy from opened to disk: " + snip.getName());
					
					if(d.getResourceEditor() instanceof SnippetCodeEditor)
					{
						SnippetCodeEditor editor = (SnippetCodeEditor) d.getResourceEditor();
						SnippetCodeTab tab = (SnippetCodeTab) editor.getEditorComponent();
						source = tab.getSource();
					}
					
					else if(d.getResourceEditor() instanceof SnippetDesignEditor)
					{
						SnippetDesignEditor editor = (SnippetDesignEditor) d.getResourceEditor();
						SnippetDesignTab tab = (SnippetDesignTab) editor.getEditorComponent();
						source = tab.getSource();
					}
					
					else if(d.getResourceEditor() instanceof SceneEditor)
					{
						SceneEditor editor = (SceneEditor) d.getResourceEditor();
						SceneTab tab = (SceneTab) editor.getEditorComponent();
						source = tab.getSource();
					}
					
					else if(d.getResourceEditor() instanceof ActorEditor)
					{
						ActorEditor editor = (ActorEditor) d.getResourceEditor();
						ActorTab tab = (ActorTab) editor.getEditorComponent();
						source = tab.getSource();
					}
					
					String classname = "";
					
					// Arbitrary snippets keep package plus class name. Others drop the "scripts."
					// prefix, so "scripts.Jump" maps to behavior-hx/Jump.hx.
					if(snip.isArbitrary())
					{
						classname = snip.getPackageName() + "." + snip.getClassname();
					}
					
					else
					{
						classname = snip.getClassname().substring("scripts.".length());
					}
					
					String sourceLoc = Locations.getGamePath(game, "behavior-hx") + classname + ".hx";
					
					// Delete the cached Haxe source of this snippet
					File cache = new File(sourceLoc);
					// The cached Haxe file for this class is deleted every time an open snippet is
					// written.
					FileHelper.delete(cache);
					
					// The document is marked clean before the write is tried, so after a failed
					// write only the false return reports the failure.
					d.markAsClean();
					
					log.debug("Copied to: " + snippetLoc);
					
					try
					{
						FileHelper.writeStringToFile(snippetLoc, source);
					}
					
					catch (IOException e)
					{
						log.error(e.getMessage(), e);
						// One failed write makes the result false, but the remaining documents are
						// still processed.
						written = false;
					}
				}
			}
		}
		
		// Every snippet, open or not, is copied from the game folder to its export location. Copy
		// failures here are only logged and do not affect the result.
		for(ISnippet s : game.getSnippets())
		{
			// Update Export location
			File placeA = new File(getSourceLocation(game, s));
			File placeB = new File(getFTempSourceLocation(s));
			
			try
			{
				FileUtils.copyFile(placeA, placeB);
			}
			
			catch(IOException e)
			{
				log.error(e.getMessage(), e);
			}
		}
		
		return written;
	}
	
	// Converts all the snippet to Behaviors to Haxe
	public static boolean copyAll(final Game game)
	{
		// Four worker threads, each task converting one snippet.
		ExecutorService taskExecutor = Executors.newFixedThreadPool(4);
		
		//Go through all Snippets and start to try to save or convert them
	    for(Map.Entry<Integer, ISnippet> entry : game.getSnippetList().entrySet())  
	    {
	    	final ISnippet s = entry.getValue();
	    	
	    	if (s == null)
			{
	    		log.debug("Snippet " + entry.getKey() + " does not exist. Skip.");
				continue;
			}
	    		
			taskExecutor.execute
			(
				new Runnable()
				{
					public void run()
					{
						// The total passed on is the size of the list, which includes any null
						// entries that were skipped.
						convert(s, game.getSnippetList().size());
												
						// The counter is raised only after a conversion finishes, under the shared
						// lock.
						synchronized(lock)
								{
									counter++;
								}
							}							
						}
					);							
		}

		// shutdown accepts no new tasks. The wait below, with Long.MAX_VALUE nanoseconds, blocks
		// until every queued conversion ends.
		taskExecutor.shutdown();
		
		try 
		{
			taskExecutor.awaitTermination(Long.MAX_VALUE, TimeUnit.NANOSECONDS);
		}
		
		catch (InterruptedException e) 
		{
			// An interrupt is logged, and the method still returns true.
			log.error(e.getMessage(), e);;
		} 
				
		return true;
	}
	
	/**
	 * Writes the build file for one snippet and returns its path. Design snippets are generated
	 * into Haxe, while others are copied from the temp game copy. IOExceptions are logged, and the
	 * path is returned anyway.
	 */
	public static String convert(ISnippet s, int total)
	{
		// "build" is created before "build/code" because mkdir does not create parent folders. The
		// scripts folder uses mkdirs.
		new File(Locations.getPath(Locations.getSandboxLocation(), "build")).mkdir();
		new File(Locations.getPath(Locations.getSandboxLocation(), "build", "code")).mkdir();
		new File(Locations.getPath(Locations.getFlashGameLocation(), "scripts")).mkdirs();
		
		String loc = getBuildLocation(s);
		
		try
		{
			if(s.isDesignMode())
			{
				long start = System.currentTimeMillis();
				
				// When the snippet is open in a design, scene or actor tab, its edit area is
				// verified before code generation.
				if(SW.get().getWorkspace().isResourceOpen(s))
				{
					AbstractEditorComponent tab = SW.get().getWorkspace().getDocumentForResource(s).getResourceEditor().getEditorComponent();
					
					if(tab instanceof SnippetDesignTab)
					{
						((SnippetDesignTab) tab).getSnippetDesigner().getEditArea().verify();
					}
					
					else if(tab instanceof SceneTab)
					{
						((SceneTab) tab).getSnippetDesigner().getEditArea().verify();
					}
					
					else if(tab instanceof ActorTab)
					{
						((ActorTab) tab).getSnippetDesigner().getEditArea().verify();
					}
				}
				
				// The XML builder is tried first. If it reports failure, DesignModeCodeBuilder
				// regenerates the source from the snippet.
				CodeBuilder builder = new XMLCodeBuilder();
				String source = builder.writeToString(s);				
				
				if(!builder.wasSuccess())
				{
					source = new DesignModeCodeBuilder().writeToString(s);
				}
				
				// Mask backslash-u sequences in the generated source
				source = source.replace("\\u", "~x");
				
				// The ".design" suffix of the build path is swapped for ".hx", so
				// ".../scripts/Jump.design" becomes ".../scripts/Jump.hx", and that is the path
				// returned.
				loc = loc.substring(0, loc.length() - ".design".length()) + ".hx";
				
				FileHelper.writeStringToFile(loc, source);
				
				log.debug("Writing Design Snippet to " + loc + ". Took " + (System.currentTimeMillis() - start) + " ms.");
			}
			
			else
			{
				// Non-design snippets are copied from the temp game source location to the build
				// location unchanged.
				String ziploc = getTempGameSourceLocation(s);
				log.debug("Copying " + ziploc + " to " + loc);
				FileUtils.copyFile(new File(ziploc), new File(loc));
			}
		}
		
		catch(IOException e)
		{
			log.error(e.getMessage(), e);
		}
		
		if(total > 1)
		{
			// The progress text reads counter before this task has increased it, and shows total +
			// 4 as the denominator.
			SW.get().getApp().getTaskManager().showProgress(String.format(lang.get("test.game.progress1"), counter, total + 4));
		}
		return loc;
	}
	
	/**
	 * Reads the whole source as UTF-8. Try-with-resources closes the stream even when reading
	 * fails.
	 */
	public static String writeSourceToString(ISnippet s) throws IOException
	{
		try(InputStream is = getSourceAsStream(s)) 
		{
			return IOUtils.toString(is, "UTF-8");
		}
	}
	
	/**
	 * Design snippets return their ".design" resource directly. For other snippets, a missing
	 * ".hx" file in the game folder is first created by copying the ".as" file of the same name,
	 * and a porting warning dialog is built. A failed copy is logged, and the resource is still
	 * opened.
	 */
	public static InputStream getSourceAsStream(ISnippet s) throws IOException
	{
		String className = s.getClassname();
		final int prefixLength = "scripts.".length();
		
		if(s.isDesignMode())
		{
			return IOHelper.getResourceAsStream("snippets/" + className.substring(prefixLength) + ".design");
		}
		
		if(!new File(getSourceLocation(Game.getGame(), s)).exists())
		{
			try
			{
				log.debug("Converting AS to HX: " + getSourceLocation(Game.getGame(), s, true) );
				FileUtils.copyFile(
						new File(getSourceLocation(Game.getGame(), s, true)),
						new File(getSourceLocation(Game.getGame(), s)));
				
				new MessageDialogWithTextArea("", 
						"Warning: Port this Code Behavior", 
						"Starting with 3.0, Callera uses the Haxe language, rather than ActionScript 3. Port this behavior before using. Consult Stencylpedia for a rundown of the differences and a sample template.",
						"http://help.example/view/haxe/");
			}
			
			catch (IOException e)
			{
				log.error(e.getMessage(), e);
			}
		}
		
		// Resource paths are relative: "code/<full class name>.hx" for arbitrary snippets, or
		// "snippets/<name without prefix>.hx" for the rest.
		if (s.isArbitrary())
		{
			return IOHelper.getResourceAsStream("code/" + className + ".hx");
		}

		else
		{
			return IOHelper.getResourceAsStream("snippets/" + className.substring(prefixLength) + ".hx");
		}
	}
	
	public static String getSourceLocation(Game game, ISnippet s)
	{
		return getSourceLocation(game, s, false);
	}
	
	/**
	 * forceOld selects ".as" over ".hx" but is ignored for design snippets. For example,
	 * "scripts.Jump" resolves to <game>/snippets/Jump.hx, or to Jump.as when forceOld is true.
	 */
	public static String getSourceLocation(Game game, ISnippet s, boolean forceOld)
	{
		String className = s.getClassname();
		String gameDir = Locations.getGameLocation(game);
		final int prefixLength = "scripts.".length();
		
		if(s.isDesignMode())
		{
			return Locations.getPath(gameDir, "snippets") + className.substring(prefixLength) + ".design";
		}

		final String ext = forceOld ? ".as" : ".hx";
	
		if(s.isArbitrary())
		{
			return Locations.getPath(gameDir, "code") + className + ext;
		}
		
		else
		{
			return Locations.getPath(gameDir, "snippets") + className.substring(prefixLength) + ext;
		}
	}
	
	/**
	 * The same three cases as getSourceLocation, but under the temp game location, with a literal
	 * "/" separator and ".hx" as the only code extension.
	 */
	public static String getTempGameSourceLocation(ISnippet s)
	{
		String className = s.getClassname();
		final int prefixLength = "scripts.".length();
		
		if(s.isDesignMode())
		{
			return Locations.getTempGameLocation() + "snippets/" + className.substring(prefixLength) + ".design";
		}
	
		if(s.isArbitrary())
		{
			return Locations.getTempGameLocation() + "code/" + className + ".hx";
		}
		
		else
		{
			return Locations.getTempGameLocation() + "snippets/" + className.substring(prefixLength) + ".hx";
		}
	}
	
	/**
	 * Defaults alwaysSource to false, so design snippets resolve to their ".design" file.
	 */
	public static String getFTempSourceLocation(ISnippet s)
	{
		return getFTempSourceLocation(s, false);
	}
	
	/**
	 * This is mostly for when we need to get to where the Snippet should be compiled regardless of
	 * whether the Snippet is a .design because we know it's been converted already
	 */
	public static String getFTempSourceLocation(ISnippet s, boolean alwaysSource)
	{
		String className = s.getClassname();
		final int prefixLength = "scripts.".length();
		
		// With alwaysSource true, a design snippet falls through to the ".hx" path of the scripts
		// folder.
		if(s.isDesignMode() && !alwaysSource)
		{
			return Locations.getPath(Locations.getFlashGameLocation(), "scripts") + className.substring(prefixLength) + ".design";
		}
	
		if(s.isArbitrary())
		{
			// The package is split on dots and blank segments are dropped, so "a..b" yields a/b/.
			// The folders are created as a side effect of resolving the path.
			String[] packageFolders = s.getPackageName().split("\\.");
	        StringBuilder path = new StringBuilder();
	        for(int i = 0; i<packageFolders.length; i++)
	        {
	        	if(!packageFolders[i].trim().isEmpty())
	        	{
	        		path.append(packageFolders[i]).append(File.separator);
	        	}
	        }
	        
	        File f = new File(Locations.getFlashGameLocation() + path.toString());
	        
	        f.mkdirs();      
	        
	        log.debug("Arbitrary Check: " + f.getAbsolutePath() + File.separator + className + ".hx");
	        
	        return f.getAbsolutePath() + File.separator + className + ".hx";
		}
		
		else
		{
			return Locations.getPath(Locations.getFlashGameLocation(), "scripts") + className.substring(prefixLength) + ".hx";
		}
	}
	
	/**
	 * Returns the same paths as getFTempSourceLocation(s, false). convert writes here, and
	 * replaces a ".design" result with ".hx".
	 */
	public static String getBuildLocation(ISnippet s)
	{
		String className = s.getClassname();
		final int prefixLength = "scripts.".length();
		
		if(s.isDesignMode())
		{
			return Locations.getPath(Locations.getFlashGameLocation(), "scripts") + className.substring(prefixLength) + ".design";
		}
	
		if(s.isArbitrary())
		{
			// As in getFTempSourceLocation, the package folders are created while the path is
			// resolved.
			String[] packageFolders = s.getPackageName().split("\\.");
	        StringBuilder path = new StringBuilder();
	        for(int i = 0; i<packageFolders.length; i++)
	        {
	        	if(!packageFolders[i].trim().isEmpty())
	        	{
	        		path.append(packageFolders[i]).append(File.separator);
	        	}
	        }
	        
	        File f = new File(Locations.getFlashGameLocation() + path.toString());
	        
	        f.mkdirs();      
	        
	        log.debug("Arbitrary Check: " + f.getAbsolutePath() + File.separator + className + ".hx");
	        
	        return f.getAbsolutePath() + File.separator + className + ".hx";
		}
		
		else
		{
			return Locations.getPath(Locations.getFlashGameLocation(), "scripts") + className.substring(prefixLength) + ".hx";
		}
	}
}
