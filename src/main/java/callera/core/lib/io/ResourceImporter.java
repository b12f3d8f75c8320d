/*
 * Moves game resources in and out of PNG files whose metadata holds a Base64-encoded XML
 * description of the resource. On export, exportResource builds a "root" element with
 * resourceToElement, which embeds any backing files as Base64 CDATA and, for packs, each member as
 * a whole exported PNG; it then renders a picture with resourceToImage and writes both together.
 * On import, importResource dispatches on the type attribute to importSnippet, importActor or its
 * own per-type branches, each of which takes fresh IDs, writes files under the current game folder
 * and registers the result with Game. importPack runs importResource once per embedded file and
 * uses three static old-to-new ID maps, which importSnippet and importActor also fill; the maps
 * are reset only at the start of importPack.
 */
package callera.core.lib.io;

import com.jidesoft.utils.Base64;

import java.awt.Graphics2D;
import java.awt.Image;
import java.awt.image.BufferedImage;
import java.awt.image.RasterFormatException;
import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import javax.imageio.ImageIO;
import javax.swing.ImageIcon;
import javax.swing.SwingUtilities;

import org.apache.commons.io.FileUtils;
import org.apache.log4j.Logger;
import org.w3c.dom.CDATASection;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

import callera.core.api.Reference;
import callera.core.engine.actor.IActorType;
import callera.core.engine.snippet.ISnippet;
import callera.core.engine.snippet.SnippetInstance;
import callera.core.engine.sound.ISoundClip;
import callera.core.lib.AbstractResource;
import callera.core.lib.Game;
import callera.core.lib.Pack;
import callera.core.lib.Resource;
import callera.sw.SW;
import callera.sw.Session;
import callera.sw.app.forge.ForgeDownloader;
import callera.sw.data.CustomBlock;
import callera.sw.data.EditableBackground;
import callera.sw.data.EditableFont;
import callera.sw.data.EditableSprite;
import callera.sw.data.EditableTileset;
import callera.sw.data.Frame;
import callera.sw.editors.snippet.designer.Definition;
import callera.sw.io.read.CustomBlockReader;
import callera.sw.io.write.GameFileWriter;
import callera.sw.io.write.resource.CustomBlockWriter;
import callera.sw.io.write.resource.SnippetsWriter;
import callera.sw.io.write.resource.SpriteWriter;
import callera.sw.io.write.resource.TilesetWriter;
import callera.sw.loc.LanguagePack;
import callera.sw.util.FileHelper;
import callera.sw.util.Loader;
import callera.sw.util.Locations;
import callera.sw.util.gfx.ImageUtil;
import callera.thirdparty.misc.gfx.GraphicsUtilities;

public final class ResourceImporter
{
	// This class should NOT be instantiated.
	private ResourceImporter()
	{
	}

	private static final Logger log = Logger.getLogger(ResourceImporter.class);
	private static final LanguagePack lang = LanguagePack.get();

	/**
	 * Keyed by the new snippet ID. Each value maps a custom block's ID from the imported XML to
	 * the resource ID it received here. importSnippet fills it, and importPack hands it to
	 * ForgeDownloader once every file is in.
	 */
	private static HashMap<Integer, HashMap<Integer, Integer>> receiverMaps = new HashMap<Integer, HashMap<Integer, Integer>>();
	/**
	 * Maps a file's id attribute in the pack to the new resource ID; its values become the
	 * imported pack's resource list.
	 */
	private static HashMap<Integer, Integer> resourceMap = new HashMap<Integer, Integer>();
	/**
	 * Same mapping for snippets. importActor also adds its bundled snippets here, so in a pack
	 * import they join the pack's snippet list.
	 */
	private static HashMap<Integer, Integer> snippetMap = new HashMap<Integer, Integer>();

	/**
	 * Expects a document holding a "pack" element and a "files" element, where each "file" carries
	 * an id attribute and CDATA children with a Base64 PNG (the format written by the Pack branch
	 * of resourceToElement). Each PNG is imported in turn, then the pack is registered under a new
	 * ID and the UI is updated.
	 */
	@SuppressWarnings("unchecked")
	public static void importPack(Element root)
	{
		// Fresh maps for each pack, so IDs recorded by an earlier import do not end up in this
		// pack's lists.
		receiverMaps = new HashMap<Integer, HashMap<Integer, Integer>>();
		resourceMap = new HashMap<Integer, Integer>();
		snippetMap = new HashMap<Integer, Integer>();

		Element packRootTag = (Element) root.getElementsByTagName("pack").item(
				0);
		Element fileListRootTag = (Element) root.getElementsByTagName("files")
				.item(0);

		Pack p = Game.readPack(packRootTag);
		// The lists read from the XML hold the exporting game's IDs; they are refilled from the
		// maps after every file has been imported.
		p.getResourceList().clear();
		p.getSnippetList().clear();

		// Every entry is decoded to this one path and read back before the next entry overwrites
		// it.
		String tempLoc = Session.instance().getWorkspaceDir()
				+ Locations.getFolderPrefix() + "temp.png";
		NodeList fileList = fileListRootTag.getElementsByTagName("file");
		for (int r = 0; r < fileList.getLength(); r++)
		{
			Element file = (Element) fileList.item(r);
			int oldID = Integer.parseInt(file.getAttribute("id"));

			NodeList list = file.getChildNodes();
			for (int s = 0; s < list.getLength(); s++)
			{
				// Only CDATA children carry data, so whitespace text nodes are skipped. Several
				// CDATA sections under one file would all map from the same oldID, and the last
				// import wins.
				if (list.item(s) instanceof CDATASection)
				{
					try
					{
						convertCDATA((CDATASection) list.item(s), tempLoc);

						File f = new File(tempLoc);
						BufferedImage rImg = ImageUtil.readRasterImage(f);
						String metadata = ImageUtil
								.readMetadataFromPNG(f);
						// A PNG without metadata yields no resource and no map entry.
						if (metadata == null || metadata.isEmpty())
						{
							continue;
						}
						Element subRoot = FileHelper
								.readXMLFromBase64String(metadata)
								.getDocumentElement();

						int newID = importResource(rImg, subRoot, false);

						// -1 is importResource's failure result; skipping it keeps it out of the
						// pack's lists.
						if (newID == -1)
						{
							continue;
						}

						// The metadata root's type attribute, set by resourceToElement, decides
						// which list the new ID joins.
						if (subRoot.getAttribute("type").equals("snippet"))
							snippetMap.put(oldID, newID);
						else
							resourceMap.put(oldID, newID);

					}
					catch (IOException e)
					{
						log.error(e.getMessage(), e);
					}
				}
			}
		}

		// Only the values are kept, in HashMap iteration order, so the order of the original lists
		// is not kept.
		p.getResourceList().addAll(resourceMap.values());
		p.getSnippetList().addAll(snippetMap.values());

		// Runs after all files are in, so every snippet created during this import, including
		// those bundled inside actors, has its custom-block references remapped.
		for (Integer snippetID : receiverMaps.keySet())
		{
			ForgeDownloader.remapSnippetCustomBlocks((ISnippet) Game.getGame()
					.getSnippetList().get(snippetID), receiverMaps);
		}

		// The pack ID read from the XML is replaced with a fresh one from the game.
		int packID = Game.getGame().getNextPackID();
		p.setID(packID);

		Game.getGame().addResourcePack(p);

		// The Game Center updates are queued on the Swing event thread rather than run from the
		// calling thread.
		SwingUtilities.invokeLater(new Runnable()
		{
			public void run()
			{
				SW.get().getApp().getGameCenter().addPack(p);
				SW.get().getApp().getGameCenter().refreshPackPages();
				SW.get().getApp().getGameCenter().refreshCounts();
				SW.get().getApp().getGameCenter()
						.refreshPage((AbstractResource) null);
				SW.get().getApp().getGameCenter().switchToPackPage(p);
				SW.get().switchToGameCenter();
			}
		});
	}

	/**
	 * Rebuilds an actor from the metadata root's "sprite", "actor" and "snip-ref" children and the
	 * stacked sprite sheet in img. Bundled snippets are imported first so the actor XML can be
	 * rewritten to their new IDs, then the animations are cut out, then the sprite and actor are
	 * read and registered. Returns the actor's ID.
	 */
	private static int importActor(BufferedImage img, Element root,
			boolean openRes) throws IOException, RasterFormatException
	{
		int newActorID = Game.getGame().getResources().nextID();
		int newSpriteID = Game.getGame().getResources().nextID();

		Element spriteTag = null;
		Element actorTag = null;
		HashMap<Integer, Element> snipRefMap = new HashMap<Integer, Element>();

		NodeList list = root.getChildNodes();
		for (int r = 0; r < list.getLength(); r++)
		{
			if (list.item(r) instanceof Element)
			{
				Element e = (Element) list.item(r);

				if (e.getTagName().equals("sprite"))
				{
					spriteTag = e;
				}

				if (e.getTagName().equals("actor"))
				{
					actorTag = e;
				}

				// The id here is the snippet's ID in the exporting game, which is the same value
				// the actor's "snippets" list uses, so the two can be paired below.
				if (e.getTagName().equals("snip-ref"))
				{
					snipRefMap.put(Integer.valueOf(e.getAttribute("id")),
							(Element) e.getElementsByTagName("snip-root")
									.item(0));
				}
			}
		}

		// Process snippets
		Element snipTag = (Element) actorTag.getElementsByTagName("snippets")
				.item(0);
		// Requires an "actor" child with a "snippets" element; without one this throws
		// NullPointerException, which importResource does not catch.
		list = snipTag.getElementsByTagName("s");

		for (int index = 0; index < list.getLength(); index++)
		{
			Element s = (Element) list.item(index);

			int oldID = Integer.parseInt(s.getAttribute("id"));
			Element bundledSnip = snipRefMap.get(oldID);
			// Each listed id needs a matching snip-ref; a missing one gives importSnippet a null
			// root. Passing a null image makes importSnippet store the default snippet icon.
			int newID = importSnippet(null, bundledSnip, false);

			// Rewrites the id in place, so IOHelper.read below links the actor to the newly
			// imported snippets.
			s.setAttribute("id", String.valueOf(newID));
			snippetMap.put(oldID, newID);
		}

		// Write images
		int currHeight = 0;

		EditableSprite sprite = null;

		if (spriteTag != null)
		{
			NodeList animList = spriteTag.getElementsByTagName("anim");

			for (int index = 0; index < animList.getLength(); index++)
			{
				Element e = (Element) animList.item(index);

				int id = Integer.parseInt(e.getAttribute("id"));
				int width = Integer.parseInt(e.getAttribute("width"));
				int height = Integer.parseInt(e.getAttribute("height"));

				// Each animation frame strip is saved as <spriteID>-<animID>.png in the resources
				// folder.
				File imgFile = new File(Locations.getCurrentGameLocation()
						+ "resources" + File.separator + newSpriteID + "-"
						+ id + ".png");

				BufferedImage animImg;

				// Checked before getSubimage, which would throw RasterFormatException. For
				// example, on a 64x64 sheet with currHeight 32, an animation 48 high needs 80
				// rows, so it becomes blank.
				if (width > img.getWidth() || currHeight + height > img.getHeight())
				{
					log.warn("Illegal subimage dimensions. Falling back to empty animation. ");

					// Fallback: empty transparent animation of the requested size
					animImg = GraphicsUtilities.createCompatibleTransparentImage(width, height);
				}
				else
				{
					animImg = img.getSubimage(0, currHeight, width, height);
				}

				ImageIO.write(animImg, "png", imgFile);

				// Advances even after a fallback, so the animations that follow keep the same
				// offsets the exporter used.
				currHeight += height;
			}

			// If there is no sprite element, sprite stays null and the actor below is given a null
			// sprite.
			sprite = (EditableSprite) IOHelper.read(
					Reference.createReference(newSpriteID), spriteTag.getTagName(),
					spriteTag.getAttribute("name"), spriteTag);
			Game.getGame().getResources().addResource(sprite);
		}

		String actorName = actorTag.getAttribute("name");

		// The renamed form is checked again until no resource has the name.
		while (Game.getGame().hasResourceWithName(actorName))
		{
			actorName = lang.get("globals.newthing", new String[] {actorName});
		}

		// The actor is read from the edited XML, so it refers to the new snippet IDs set above.
		IActorType actor = (IActorType) IOHelper.read(
				Reference.createReference(newActorID), actorTag.getTagName(),
				actorName, actorTag);
		actor.setEventSnippetID(-1);
		Game.getGame().getResources().addResource(actor);

		// Point the actor at the newly imported sprite
		actor.setSprite(sprite);

		// openRes opens the new actor in its editor; importPack always passes false.
		if (openRes)
		{
			SW.get().getApp().tryOpenResource(actor, true, null);
		}

		// In a pack import only this ID enters resourceMap. The sprite has its own new ID, but
		// that ID is not added to the pack's resource list.
		return newActorID;
	}

	/**
	 * Imports one snippet from a "snip-root" element: its custom blocks, its "groups" design data
	 * and its code or design file. If a snippet with the same name already exists, it returns that
	 * snippet's ID and imports nothing. Otherwise it returns the newly allocated snippet ID.
	 */
	private static int importSnippet(BufferedImage img, Element root,
			boolean openRes) throws IOException, RasterFormatException
	{
		// getElementsByTagName searches all descendants. For a snip-root this is replaced below by
		// the direct "snippet" child; until then it serves the name check.
		Element snippetRoot = (Element) root.getElementsByTagName("snippet")
				.item(0);

		if (Game.getGame().hasSnippetWithName(
				snippetRoot.getAttribute("name")))
		{
			// The existing snippet is reused as is. Its custom blocks and code are not replaced,
			// and no receiverMaps entry is made for it.
			return Game.getGame()
					.getSnippetWithName(snippetRoot.getAttribute("name"))
					.getID();
		}

		int newSnippetID = Game.getGame().getNextSnippetID();

		// With ID 12 this gives "Design_12_12"; the sanitized name is appended later for design
		// and standard snippets.
		String newClassName = "Design_" + newSnippetID + "_" + newSnippetID;
		HashMap<Integer, Integer> receiverMap = new HashMap<Integer, Integer>();

		if (receiverMaps != null)
		{
			// Registered before any block is read, so importPack can later remap every snippet
			// created in this import.
			receiverMaps.put(newSnippetID, receiverMap);
		}

		ArrayList<CustomBlock> customBlocks = new ArrayList<CustomBlock>();
		Document document = FileHelper.newDocument();

		CDATASection codeSection = null;

		if (root.getTagName().equals("snip-root"))
		{
			NodeList itemList = root.getChildNodes();

			for (int item = 0; item < itemList.getLength(); item++)
			{
				if (itemList.item(item) instanceof Element)
				{
					Element element = (Element) itemList.item(item);
					String tag = element.getTagName();

					if (tag.equals("snippet"))
					{
						snippetRoot = element;
					}
					else if (tag.equals("custom-blocks"))
					{
						Element inner = (Element) itemList.item(item);
						NodeList cbList = inner.getChildNodes();

						for (int bIndex = 0; bIndex < cbList.getLength(); bIndex++)
						{
							CustomBlockReader reader = new CustomBlockReader();

							if (cbList.item(bIndex) instanceof Element)
							{
								Element cbe = (Element) cbList.item(bIndex);

								int originalID = Integer.parseInt(cbe
										.getAttribute("id"));
								// Each custom block gets a fresh resource ID, is tagged
								// "custom-<newID>", and its old ID is recorded for the receiver
								// remapping below.
								int nextID = Game.getGame().getResources()
										.nextID();

								CustomBlock cb = (CustomBlock) reader.read(
										Reference.createReference(nextID), "",
										cbe.getAttribute("name"), cbe,
										new HashMap<Integer, Integer>());

								Game.getGame().addResource(cb);
								cb.getSpec().tag = "custom-" + nextID;
								receiverMap.put(originalID, nextID);

								customBlocks.add(cb);
							}
						}
					}
					else if (tag.equals("groups"))
					{
						// The groups are copied into a separate document, which becomes the
						// .design file if the snippet is in design mode.
						Node groupNode = document.importNode(element, true);
						document.appendChild(groupNode);
					}
				}
				else if (itemList.item(item) instanceof CDATASection)
				{
					// A later CDATA child replaces an earlier one; it holds the Base64 code file
					// written by resourceToElement.
					codeSection = (CDATASection) itemList.item(item);
				}
			}
		}

		ISnippet snippet = Game.loadSnippet(Locations.getCurrentGameLocation(),
				Game.getGame(), snippetRoot);

		// loadSnippet keeps the ID from the XML. It is swapped for the new ID here and in the
		// parent folder's child list, which stores IDs.
		int resID = snippet.getID();
		snippet.setID(newSnippetID);

		if (snippet.getParentFolder() != null)
		{
			snippet.getParentFolder().getChildren().remove(resID);
			snippet.getParentFolder().getChildren().add(newSnippetID);
		}

		// This is a process-wide ImageIO setting, not limited to this import.
		ImageIO.setUseCache(false);

		// A null image comes from importActor; in that case the bundled default icon is stored as
		// snippets/<newID>.png.
		if (img == null)
		{
			// Use existing snippet default icon
			String url = "snippets/" + newSnippetID + ".png";

			ImageIcon icon = Loader.loadIcon("res/snippet/icon.png");

			snippet.setIcon(icon.getImage());
			byte[] bytes = FileHelper.readImageToByteArray(icon.getImage(),
					"png");
			FileHelper.writeToGameFile(Game.getGame(), url, bytes);
		}
		else
		{
			String iconLoc = Locations.getPath(Locations
					.getCurrentGameLocation(), "snippets")
					+ newSnippetID + ".png";
			File file = new File(iconLoc);

			ImageIO.write(img, "png", file);
			snippet.setIcon(img);
		}

		// Registered before the custom blocks are attached and the receivers are remapped.
		Game.getGame().getSnippetList().put(newSnippetID, snippet);

		for (CustomBlock cb : customBlocks)
		{
			cb.setParentSnippet(snippet);
			snippet.addCustomBlock(cb.getID(), cb);
		}

		// Each receiver is pointed at its block's new ID. A receiver whose old ID has no mapping
		// is logged and keeps the old ID.
		for (Definition receiver : snippet.getCustomReceivers().values())
		{
			int oldID = receiver.customBlockID;

			if (receiverMap.containsKey(oldID))
			{
				receiver.customBlockID = receiverMap.get(oldID);
			}
			else
			{
				log.error("Receiver map doesn't contain key: " + oldID);
			}
		}

		// For design-mode snippets, the groups document is written to the .design file, read back,
		// rewritten with the new snippet ID and each block's new ID, and saved again.
		if (snippet.isDesignMode())
		{
			String name = snippet.getName().trim();
			// Keeps only ASCII letters and digits. For example, "Move Left!" becomes "MoveLeft",
			// giving "Design_12_12_MoveLeft".
			name = name.replaceAll("[^a-zA-Z0-9]", "");
			newClassName += "_" + name;

			snippet.setClassname("scripts." + newClassName);

			File loc = new File(Locations.getPath(Locations
					.getCurrentGameLocation(), "snippets")
					+ newClassName + ".design");
			FileHelper.writeStringToFile(loc.getPath(),
					FileHelper.writeXMLToString(document));

			Document doc = FileHelper.readXMLFromFile(loc);
			Element groupRoot = doc.getDocumentElement();

			log.debug("Remapping design mode snippet's attributes: " + loc);

			final int oldSnippetID = ForgeDownloader.getOldSnippetID(doc,
					groupRoot);
			ForgeDownloader.remapSnippetDesignID(newSnippetID, doc, groupRoot);

			for (Map.Entry<Integer, Integer> entry : receiverMap.entrySet())
			{
				ForgeDownloader.remapCustomBlockAndReceiverID(entry.getKey(),
						entry.getValue(), oldSnippetID, newSnippetID, doc,
						groupRoot, false);
			}

			FileHelper.writeXMLToFile(doc, loc);
		}
		else
		{
			// Arbitrary snippets keep their class name from the XML. Their code goes to the "code"
			// folder through resolveInside, so a name that climbs out of the folder is refused
			// with an IOException.
			if (snippet.isArbitrary())
			{
				if (codeSection != null)
				{
					// Creates the folder if it is absent; if it already exists, mkdir simply
					// returns false.
					new File(Locations.getPath(Locations
							.getCurrentGameLocation(), "code")).mkdir();

					String loc = resolveInside(Locations.getPath(Locations
							.getCurrentGameLocation(), "code"),
							snippet.getClassname() + ".hx");
					convertCDATA(codeSection, loc);
				}
			}
			else
			{
				// Standard snippets get the same generated class name as design ones, and their
				// code file is written under that name in the snippets folder.
				String name = snippet.getName().trim();
				name = name.replaceAll("[^a-zA-Z0-9]", "");
				newClassName += "_" + name;

				snippet.setClassname("scripts." + newClassName);

				if (codeSection != null)
				{
					String loc = Locations.getPath(Locations
							.getCurrentGameLocation(), "snippets")
							+ newClassName + ".hx";
					convertCDATA(codeSection, loc);
				}
			}
		}

		log.info("Initializing Snippet... " + newSnippetID + " : "
				+ snippet.getName() + " : " + snippet.getClassname());

		if (openRes)
		{
			SW.get().getApp().tryOpenResource(snippet, true, null);
		}

		return newSnippetID;
	}

	/**
	 * Creates one resource from an exported PNG's image and metadata root and returns its new ID.
	 * Snippets and actors are handed off by the type attribute; every other type cuts or decodes
	 * files by the root's tag name and is then read through IOHelper. Returns -1 if an IOException
	 * or RasterFormatException occurs. Other runtime exceptions, such as a NumberFormatException
	 * from a bad attribute, propagate to the caller.
	 */
	public static int importResource(BufferedImage img, Element root,
			boolean openRes)
	{
		try
		{
			String elementName = root.getAttribute("name");
			String type = root.getTagName();

			// These two branches return before the renaming and ID allocation below, because they
			// allocate their own IDs.
			if (root.getAttribute("type").equals("snippet"))
			{
				Element snippetRootTag = (Element) root.getElementsByTagName(
						"snip-root").item(0);
				return importSnippet(img, snippetRootTag, openRes);
			}

			if (root.getAttribute("type").equals("actor"))
			{
				return importActor(img, root, openRes);
			}

			// Allocated before any file is written, since every file name below is derived from
			// it.
			int newResourceID = Game.getGame().getResources().nextID();

			// For example, if "Tree" and "New Tree" both exist, the name becomes "New New Tree".
			while (Game.getGame().hasResourceWithName(elementName))
			{
				elementName = "New " + elementName;
			}

			if (type.equals("tileset"))
			{

				// The sheet holds a tw x th grid of across by down tiles at the top left, with one
				// row per animated tile beneath it. For example, 16x16 tiles with across 8 and
				// down 4 form a 128x64 grid; a 3-frame tile then reads 48x16 at y 64, and the next
				// animated tile reads at y 80.
				int tw = Integer.parseInt(root.getAttribute("tw"));
				int th = Integer.parseInt(root.getAttribute("th"));
				int across = Integer.parseInt(root.getAttribute("across"));
				int down = Integer.parseInt(root.getAttribute("down"));
				// ch starts at the grid's bottom edge and moves down one tile row per animated
				// tile.
				int ch = th * down;

				BufferedImage tileImg = img.getSubimage(0, 0, tw * across, th
						* down);

				File imgFile = new File(Locations.getCurrentGameLocation()
						+ "resources" + File.separator + newResourceID
						+ ".png");
				ImageIO.write(tileImg, "png", imgFile);

				NodeList tileList = root.getElementsByTagName("tile");

				for (int index = 0; index < tileList.getLength(); index++)
				{
					Element e = (Element) tileList.item(index);

					int id = Integer.parseInt(e.getAttribute("id"));
					int[] dur = AbstractReader.readIntArray(e, "durations");

					// Tiles with one duration or none are static and consume no row of the sheet.
					if (dur.length > 1)
					{
						tileImg = img.getSubimage(0, ch, dur.length * tw, th);
						imgFile = new File(Locations.getCurrentGameLocation()
								+ "resources" + File.separator + newResourceID
								+ "-" + id + ".png");
						ImageIO.write(tileImg, "png", imgFile);

						ch += th;
					}
				}
			} 
			else if (type.equals("background"))
			{
				int w = Integer.parseInt(root.getAttribute("width"));
				int h = Integer.parseInt(root.getAttribute("height"));
				int frames = Integer.parseInt(root.getAttribute("numframes"));

				// Frames sit side by side, each w wide, which matches the layout resourceToImage
				// draws for backgrounds.
				for (int index = 0; index < frames; index++)
				{
					BufferedImage subImg = img.getSubimage(index * w, 0, w, h);
					File imgFile = new File(Locations.getCurrentGameLocation()
							+ "resources" + File.separator + newResourceID
							+ "-" + index + ".png");
					ImageIO.write(subImg, "png", imgFile);
				}
			} 
			else if (type.equals("font"))
			{
				// The TTF data keeps its original file name from the "filename" attribute. The
				// .fnt data and the glyph PNG are named by the new ID. If the exporter had no TTF
				// file, the "ttf" element has no CDATA and nothing is written for it.
				Element ttfXML = (Element) root.getElementsByTagName("ttf").item(0);
				Element fntXML = (Element) root.getElementsByTagName("fnt").item(0);
				NodeList nodeList = ttfXML.getChildNodes();
				String fontName = root.getAttribute("filename");

				for (int index = 0; index < nodeList.getLength(); index++)
				{
					if (nodeList.item(index) instanceof CDATASection)
					{
						CDATASection fontData = (CDATASection) nodeList.item(index);
						// resolveInside refuses a file name such as "../x.ttf" that would land
						// outside the resources folder.
						String loc = resolveInside(Locations.getCurrentGameLocation() + "resources" + File.separator, fontName);
						convertCDATA(fontData, loc);
					}
				}
				
				nodeList = fntXML.getChildNodes();
				
				for (int index = 0; index < nodeList.getLength(); index++)
				{
					if (nodeList.item(index) instanceof CDATASection)
					{
						CDATASection fontData = (CDATASection) nodeList.item(index);
						String loc = Locations.getCurrentGameLocation() + "resources" + File.separator + newResourceID + ".fnt";
						convertCDATA(fontData, loc);
					}
				}

				File imgFile = new File(Locations.getCurrentGameLocation() + "resources" + File.separator + newResourceID + ".png");
				ImageIO.write(img, "png", imgFile);
			} 
			else if (type.equals("music"))
			{
				// The "mp3" element has no CDATA if the exporter's sound file was missing; in that
				// case no .mp3 file is written.
				Element sndXML = (Element) root.getElementsByTagName("mp3").item(0);
				NodeList nodeList = sndXML.getChildNodes();

				for (int index = 0; index < nodeList.getLength(); index++)
				{
					if (nodeList.item(index) instanceof CDATASection)
					{
						CDATASection sndData = (CDATASection) nodeList.item(index);
						String loc = Locations.getCurrentGameLocation() + "resources" + File.separator + newResourceID + ".mp3";
						convertCDATA(sndData, loc);
					}
				}
			} else
			{
				// Any other type stores the whole image as <newID>.png.
				File imgFile = new File(Locations.getCurrentGameLocation()
						+ "resources" + File.separator + newResourceID
						+ ".png");
				ImageIO.write(img, "png", imgFile);
			}

			// The resource is read with the new ID and the unique name chosen above, then
			// registered.
			Resource r = IOHelper.read(Reference.createReference(newResourceID), type,
					elementName, root);

			Game.getGame().getResources().addResource(r);

			if (openRes)
			{
				SW.get().getApp().tryOpenResource(r, true, null);
			}

			return newResourceID;
		}
		catch (IOException e)
		{
			log.error(e.getMessage(), e);
		}
		catch (RasterFormatException e)
		{
			log.error(e.getMessage(), e);
		}

		return -1;
	}

	/* Util */

	private static String resolveInside(String baseDir, String name)
			throws IOException
	{
		String loc = baseDir + name;
		String basePath = new File(baseDir).getCanonicalPath();
		String targetPath = new File(loc).getCanonicalPath();

		if (!targetPath.startsWith(basePath.endsWith(File.separator) ? basePath
				: basePath + File.separator))
		{
			throw new IOException("Invalid file name: " + name);
		}

		return loc;
	}

	/**
	 * Decodes the section's Base64 text and writes the bytes to loc, replacing any existing file.
	 * Commons IO creates missing parent folders.
	 */
	public static void convertCDATA(CDATASection data, String loc)
			throws IOException
	{
		byte[] dataBytes = Base64.decode(data.getData());

		FileUtils.writeByteArrayToFile(new File(loc), dataBytes);
	}

	/**
	 * Appends to root the XML for r and sets root's type attribute, which importResource and
	 * importPack dispatch on. r's ID is set to 0 while writing and restored at the end, including
	 * after a caught IOException, so the exported XML does not carry this game's ID.
	 */
	public static void resourceToElement(AbstractResource r, Document doc,
			Element root)
	{
		int originalID = r.getID();
		r.setID(0);

		try
		{
			if (r instanceof IActorType)
			{
				IActorType actor = (IActorType) r;
				root.setAttribute("type", "actor");

				// Store ID for later reload.
				int originalSpriteID = actor.getSprite().getID();
				// The sprite is written as ID 1 beside the actor's ID 0 and is restored right
				// after both writes.
				actor.getSprite().setID(1);

				Element actorXML = IOHelper.write(doc, Game.getGame(), actor,
						actor.getReferenceCopy(),
						IOHelper.WriteType.TO_SHARE, 0);

				Element spriteXML = IOHelper.write(doc, Game.getGame(),
						actor.getSprite(), actor.getSpriteReference(),
						IOHelper.WriteType.TO_MEMORY, 0);

				root.appendChild(actorXML);
				root.appendChild(spriteXML);

				actor.getSprite().setID(originalSpriteID);

				// Each attached snippet is written as a "snip-ref" whose id is its real game ID,
				// the same value the actor XML lists. importActor uses it to pair them. The
				// recursive call sets the snip-ref's type to "snippet".
				for (SnippetInstance s : actor.getSnippets().values())
				{
					ISnippet snip = s.getSnippet();

					Element groupXML = doc.createElement("snip-ref");
					groupXML.setAttribute("id", String.valueOf(snip.getID()));

					resourceToElement(snip, doc, groupXML);
					root.appendChild(groupXML);
				}
			}
			else if (r instanceof ISnippet)
			{
				ISnippet snip = (ISnippet) r;
				snip = snip.copy();
				root.setAttribute("type", "snippet");

				// The snippet XML is written by originalID, because r's ID is 0 at this point.
				Element snippetXML = SnippetsWriter.writeSnippet(originalID,
						Game.getGame(), doc, false, null);

				HashMap<Integer, CustomBlock> customBlocks = snip
						.getCustomBlocks();
				Element customRoot = doc.createElement("custom-blocks");

				for (CustomBlock o : customBlocks.values())
				{
					int ID = o.getID();
					int originalSnipID = o.getParentSnippet().getID();
					// Each block is written while its parent snippet's ID is temporarily 0, and
					// that ID is restored after the write.
					o.getParentSnippet().setID(0);

					customRoot.appendChild(CustomBlockWriter.writeBlock(doc,
							Game.getGame(), o, Reference.createReference(ID),
							IOHelper.WriteType.TO_SHARE, ID));

					o.getParentSnippet().setID(originalSnipID);
				}

				String ext;

				if (snip.isDesignMode())
				{
					ext = ".design";
				}
				else
				{
					ext = ".hx";
				}

				// Strips the package prefix to find the file. For example,
				// "scripts.Design_3_3_Foo" becomes "Design_3_3_Foo" and "code.Bar" becomes "Bar".
				// An arbitrary class name without "code." is used whole.
				int classNameLength = snip.getClassname().length();
				int prefixLength = "scripts.".length();

				if (snip.getClassname().startsWith("code."))
				{
					prefixLength = "code.".length();
				}
				else if (snip.isArbitrary())
				{
					prefixLength = 0;
				}

				String classname = snip.getClassname().substring(prefixLength,
						classNameLength);

				File loc;

				if (snip.isArbitrary())
				{
					loc = new File(Locations
							.getGamePath(Game.getGame(), "code")
							+ classname + ext);
				}
				else
				{
					loc = new File(Locations.getGamePath(Game.getGame(),
							"snippets")
							+ classname + ext);
				}

				Element snipRoot = doc.createElement("snip-root");
				snipRoot.appendChild(snippetXML);
				snipRoot.appendChild(customRoot);

				// A design file is embedded as XML elements; any other snippet's code file is
				// embedded as Base64 CDATA, which importSnippet takes as its code section.
				if (snip.isDesignMode())
				{
					Element el = FileHelper.readXMLFromFile(loc)
							.getDocumentElement();
					Node snipFileEle = doc.importNode(el, true);
					snipRoot.appendChild(snipFileEle);
				}
				else
				{
					String fileData = Base64.encodeBytes(FileUtils
							.readFileToByteArray(loc));
					CDATASection snipFileCData = doc
							.createCDATASection(fileData);
					snipRoot.appendChild(snipFileCData);
				}

				root.appendChild(snipRoot);
			}
			else if (r instanceof EditableFont)
			{
				EditableFont f = (EditableFont) r;
				root.setAttribute("type", "font");

				Element resourceXML = IOHelper.write(doc, Game.getGame(),
						(Resource) r, ((Resource) r).getReferenceCopy(),
						IOHelper.WriteType.TO_MEMORY, 0);
				Element ttfXML = doc.createElement("ttf");
				Element fntXML = doc.createElement("fnt");
				
				// The TTF file is embedded only if the font has one. The .fnt file is always read,
				// so a missing file throws IOException and the font XML is never attached to root.
				if(f.getFile() != null)
				{
					String fileData = Base64.encodeBytes(FileUtils
						.readFileToByteArray(f.getFile()));
					CDATASection fileCData = doc.createCDATASection(fileData);
					ttfXML.appendChild(fileCData);
					resourceXML.setAttribute("filename", f.getFile().getName());
				}

				File fntFile = new File(Locations
						.getGamePath(Game.getGame(), "resources")
						+ originalID + ".fnt");
				String fntData = Base64.encodeBytes(FileUtils
						.readFileToByteArray(fntFile));
				CDATASection fileCData = doc.createCDATASection(fntData);
				fntXML.appendChild(fileCData);
				resourceXML.appendChild(ttfXML);
				resourceXML.appendChild(fntXML);
				root.appendChild(resourceXML);
			}
			else if (r instanceof ISoundClip)
			{
				Element resourceXML = IOHelper.write(doc, Game.getGame(),
						(Resource) r, ((Resource) r).getReferenceCopy(),
						IOHelper.WriteType.TO_MEMORY, 0);
				Element sndXML = doc.createElement("mp3");

				File sndFile = new File(Locations
						.getGamePath(Game.getGame(), "resources")
						+ originalID + ".mp3");

				// A missing .mp3 leaves the "mp3" element empty rather than failing the export.
				if (sndFile.exists())
				{
					String fileData = Base64.encodeBytes(FileUtils
							.readFileToByteArray(sndFile));
					CDATASection fileCData = doc.createCDATASection(fileData);
					sndXML.appendChild(fileCData);
				}

				root.setAttribute("type", resourceXML.getTagName());
				root.appendChild(resourceXML);
				resourceXML.appendChild(sndXML);
			}
			else if (r instanceof Pack)
			{
				// Each member is exported in turn as a complete PNG to one temp file, and that
				// file's bytes become a "file" element keyed by the member's game ID. This is the
				// format importPack reads.
				Pack pack = (Pack) r;

				Element resourceXML = GameFileWriter.writePack((Pack) pack, doc);
				Element fileListXML = doc.createElement("files");

				String tempLoc = Session.instance().getWorkspaceDir()
						+ Locations.getFolderPrefix() + "temp.png";

				for (int i : pack.getSnippetList())
				{
					File snipFile = new File(tempLoc);
					// Deleting first means an export that fails leaves no file, so the exists
					// check skips that member instead of reusing the previous member's bytes.
					snipFile.delete();
					exportResource((AbstractResource) Game.getGame().getSnippetList().get(i),
							snipFile);

					if (snipFile.exists())
					{
						Element fileXML = doc.createElement("file");
						String fileData = Base64.encodeBytes(FileUtils
								.readFileToByteArray(snipFile));
						CDATASection fileCData = doc
								.createCDATASection(fileData);
						fileXML.appendChild(fileCData);
						fileXML.setAttribute("id", String.valueOf(i));
						fileListXML.appendChild(fileXML);
					}
				}

				for (int i : pack.getResourceList())
				{
					File resFile = new File(tempLoc);
					resFile.delete();
					exportResource(Game.getGame().getResource(i), resFile);

					if (resFile.exists())
					{
						Element fileXML = doc.createElement("file");
						String fileData = Base64.encodeBytes(FileUtils
								.readFileToByteArray(resFile));
						CDATASection fileCData = doc
								.createCDATASection(fileData);
						fileXML.appendChild(fileCData);
						fileXML.setAttribute("id", String.valueOf(i));
						fileListXML.appendChild(fileXML);
					}
				}

				root.setAttribute("type", resourceXML.getTagName());
				root.appendChild(resourceXML);
				root.appendChild(fileListXML);
			}
			else
			{
				Element resourceXML = IOHelper.write(doc, Game.getGame(),
						(Resource) r, ((Resource) r).getReferenceCopy(),
						IOHelper.WriteType.TO_MEMORY, 0);

				root.setAttribute("type", resourceXML.getTagName());
				root.appendChild(resourceXML);
			}
		}
		catch (IOException e)
		{
			log.error(e.getMessage(), e);
		}

		r.setID(originalID);
	}

	/**
	 * Produces the image that carries the metadata: a full sprite or tileset sheet, frames side by
	 * side for backgrounds, or a stored or default icon for the other types. Returns null for any
	 * other type or after an IOException.
	 */
	public static BufferedImage resourceToImage(AbstractResource r)
	{
		try
		{
			if (r instanceof IActorType)
			{
				IActorType actor = (IActorType) r;
				EditableSprite sprite = actor.getSprite();

				return SpriteWriter.writeFullSpriteSheet(sprite);
			}
			else if (r instanceof ISnippet)
			{
				ISnippet snip = (ISnippet) r;

				if (snip.getIcon() == null)
				{
					String pngLoc = Locations.getGamePath(Game.getGame(),
							"snippets")
							+ snip.getID() + ".png";
					return ImageUtil.readRasterImage(new File(pngLoc));
				}
				else
				{
					return ImageUtil.getBufferedImage(snip.getIcon());
				}
			}
			else if (r instanceof EditableTileset)
			{
				EditableTileset ts = (EditableTileset) r;

				return TilesetWriter.writeFullTilesetImage(ts);
			}
			else if (r instanceof EditableBackground)
			{
				EditableBackground b = (EditableBackground) r;

				int width = b.getWidth();
				int height = b.getHeight();

				int drawWidth = 0;

				// For example, 3 frames of 100x50 give a 300x50 image with frames at x 0, 100 and
				// 200, the layout importResource slices.
				BufferedImage fullbackImg = new BufferedImage(width
						* b.getAnimation().getNumFrames(), height,
						BufferedImage.TYPE_INT_ARGB);
				Graphics2D g = fullbackImg.createGraphics();

				for (Frame f : b.getAnimation().getImages(Game.Scale.X1))
				{
					g.drawImage(f.getImage(), drawWidth, 0, null);
					drawWidth += width;
				}

				g.dispose();
				return fullbackImg;
			}
			else if (r instanceof EditableFont)
			{
				String pngLoc = Locations.getResourceLocation(Game.getGame(), r,
						".png", false, false);
				return ImageUtil.readRasterImage(new File(pngLoc));
			}
			else if (r instanceof ISoundClip)
			{
				Image img = Loader.loadIcon("res/menu/file/new/sound-big.png")
						.getImage();
				return ImageUtil.getBufferedImage(img);
			}
			else if (r instanceof Pack)
			{
				Pack p = (Pack) r;

				// Uses the in-memory icon first, then pack-<ID>.png in the game folder, and falls
				// back to the bundled default.
				if (p.getIcon() == null)
				{
					File file = new File(Locations.getCurrentGameLocation()
							+ "pack-" + p.getID() + ".png");

					if (!file.exists())
					{
						Image img = Loader.loadIcon(
								"res/welcome/resources.png")
								.getImage();
						return ImageUtil.getBufferedImage(img);
					}
					else
					{
						return ImageUtil.readRasterImage(file);
					}
				}
				else
				{
					return ImageUtil.getBufferedImage(p.getIcon());
				}
			}
		}
		catch (IOException e)
		{
			log.error(e.getMessage(), e);
		}

		return null;
	}

	/**
	 * Writes r to file as a PNG whose metadata is the Base64 XML form of a "root" document.
	 * Failures are logged, not thrown. resourceToImage runs after resourceToElement has restored
	 * r's ID, so lookups by ID, such as the snippet icon or pack-<ID>.png, use the real ID.
	 */
	public static void exportResource(AbstractResource r, File file)
	{
		try
		{
			Document document = FileHelper.newDocument();
			Element root = document.createElement("root");

			resourceToElement(r, document, root);

			BufferedImage img = resourceToImage(r);
			document.appendChild(root);
			String meta = FileHelper.writeXMLToBase64String(document);

			ImageUtil.writePNGWithMetadata(img, file, meta);
		}
		catch (IOException e)
		{
			log.error(e.getMessage(), e);
		}
	}
}
