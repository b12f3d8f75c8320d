// Part of the stand-in for the maker's web services (see StandIn): the online resource store and
// the arcade, kept in store.xml and files/ of the stand-in's folder.
package callera.standin;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerException;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.apache.commons.io.FileUtils;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;
import org.xml.sax.SAXException;

import fi.iki.elonen.NanoHTTPD.Response;
import fi.iki.elonen.NanoHTTPD.Response.Status;

/**
 * What is shared: each resource is a "resource" element of store.xml with the attributes a
 * listing shows, and "comment", "vote" and "shot" (screenshot) elements inside; its files are
 * files/assets/ID.zip, ID.swf, tID.png (the picture) and ID-html/, and its screenshots
 * files/screenshots/ID-N.png. Games published to the arcade are "game" elements and files/games/
 * (ID.swf and the logo ID.png), each with a page at /game/play/ID; bug reports are "report"
 * elements.
 * 
 * Replies are text ("200", "403", an ID) or, for listings, comments and screenshots, XML.
 */
final class Store
{
	/**
	 * The attributes a listing gives for a resource, the counts among them worked out.
	 */
	private static final String[] LISTED = {"id", "title", "name", "description", "date", "depends", "reviews", "rating",
		"downloads", "comments", "type", "private", "featured", "preview", "metadata", "license", "url", "version"};
	
	private final StandIn server;
	private final File storeFile;
	private final File files;
	private final Document doc;
	
	Store(StandIn server, File dir) throws IOException
	{
		this.server = server;
		this.storeFile = new File(dir, "store.xml");
		this.files = new File(dir, "files");
		
		try
		{
			if(storeFile.exists())
			{
				doc = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(storeFile);
			}
			
			else
			{
				doc = DocumentBuilderFactory.newInstance().newDocumentBuilder().newDocument();
				doc.appendChild(doc.createElement("store"));
			}
		}
		
		catch(ParserConfigurationException | SAXException e)
		{
			throw new IOException(e);
		}
	}
	
	/**
	 * Answers a request to /forge/... or /game/....
	 */
	synchronized Response serve(String path, Map<String, String> p, Map<String, byte[]> upload) throws IOException
	{
		String[] account = server.account(p);
		String user = account == null ? null : account[0];
		boolean admin = account != null && account[1].equals("admin");
		String op = path.replaceAll("^/|/$", "");
		Element r = find("resource", p.getOrDefault("resourceID", ""));
		boolean owner = r != null && r.getAttribute("name").equalsIgnoreCase(user);
		boolean editor = owner || r != null && admin;
		String reply = "403";
		
		if(op.equals("forge/resources/view") || op.equals("forge/resources/search"))
		{
			return xml(listing(p, user, admin));
		}
		
		else if(op.equals("forge/resources/viewspecific"))
		{
			Element list = doc.createElement("resources");
			
			if(r != null && (!r.getAttribute("private").equals("t") || editor))
			{
				list.appendChild(listed(r));
			}
			
			return xml(list);
		}
		
		else if(op.startsWith("forge/comment/view/"))
		{
			Element list = doc.createElement("comments");
			r = find("resource", op.substring("forge/comment/view/".length()));
			
			for(Element c : r == null ? new ArrayList<Element>() : children(r, "comment"))
			{
				Element copy = (Element) c.cloneNode(true);
				copy.removeAttribute("unread");
				list.appendChild(copy);
			}
			
			return xml(list);
		}
		
		else if(op.equals("forge/editresource/getslideshow"))
		{
			Element list = doc.createElement("slideshow");
			
			for(Element shot : r == null ? new ArrayList<Element>() : children(r, "shot"))
			{
				Element item = doc.createElement("item");
				item.setAttribute("imageID", shot.getAttribute("id"));
				list.appendChild(item);
			}
			
			return xml(list);
		}
		
		else if(op.equals("forge/resources/checkownership"))
		{
			reply = owner ? "200" : "403";
		}
		
		else if(op.equals("forge/resources/download") && r != null)
		{
			count(r, "downloads", 1);
			reply = "200";
		}
		
		else if(op.equals("forge/publisher/publish"))
		{
			reply = publish(p, user, r, owner);
		}
		
		else if(op.equals("forge/publisher/upload") && editor)
		{
			String id = r.getAttribute("id");
			
			for(Map.Entry<String, byte[]> f : upload.entrySet())
			{
				String name = f.getKey().equals("thumbnail") ? "t" + id + ".png" : f.getKey().equals("zip") ? id + ".zip"
					: f.getKey().equals("swf") ? id + ".swf" : id + "-html/" + new File(f.getKey()).getName();
				FileUtils.writeByteArrayToFile(new File(files, "assets/" + name), f.getValue());
			}
			
			if(upload.containsKey("swf"))
			{
				r.setAttribute("preview", "t");
			}
			
			reply = "200";
		}
		
		else if(op.equals("forge/resources/delete") && editor)
		{
			deleteFiles(r.getAttribute("id"), !"true".equals(p.get("partial")));
			
			if(!"true".equals(p.get("partial")))
			{
				r.getParentNode().removeChild(r);
			}
			
			reply = "200";
		}
		
		else if(op.equals("forge/privacy/set") && editor)
		{
			r.setAttribute("private", "true".equals(p.get("privacy")) ? "t" : "f");
			reply = "200";
		}
		
		else if(op.equals("forge/featured/set") && r != null && admin)
		{
			r.setAttribute("featured", "1".equals(p.get("featured")) ? "1" : "0");
			reply = "200";
		}
		
		else if(op.equals("forge/comment/add") && r != null && user != null)
		{
			Element c = doc.createElement("comment");
			c.setAttribute("name", user);
			c.setAttribute("date", now());
			c.setAttribute("unread", owner ? "f" : "t");
			c.setTextContent(p.getOrDefault("text", ""));
			r.appendChild(c);
			reply = "200";
		}
		
		else if(op.equals("forge/rating/vote") && r != null && user != null)
		{
			int rating = Math.max(1, Math.min(5, Integer.parseInt(p.getOrDefault("rating", "0"))));
			Element vote = vote(r, user);
			
			if(vote == null)
			{
				vote = doc.createElement("vote");
				vote.setAttribute("name", user);
				r.appendChild(vote);
			}
			
			vote.setAttribute("value", String.valueOf(rating));
			reply = "200";
		}
		
		else if(op.equals("forge/rating/own"))
		{
			Element vote = r == null || user == null ? null : vote(r, user);
			return StandIn.text(Status.OK, vote == null ? "0" : vote.getAttribute("value"));
		}
		
		else if(op.startsWith("forge/editresource/") && editor)
		{
			reply = edit(op.substring("forge/editresource/".length()), r, p, upload);
		}
		
		else if(op.equals("forge/report/add"))
		{
			Element report = doc.createElement("report");
			
			for(String field : new String[] {"catID", "title", "resourceID", "resourceName", "author", "reporter"})
			{
				report.setAttribute(field, p.getOrDefault(field, ""));
			}
			
			report.setAttribute("date", now());
			report.setTextContent(p.getOrDefault("msg", ""));
			doc.getDocumentElement().appendChild(report);
			reply = "200";
		}
		
		else if(op.equals("game/swCheckOwner"))
		{
			Element game = find("game", p.getOrDefault("gameID", ""));
			reply = game != null && game.getAttribute("owner").equalsIgnoreCase(user) ? "200" : "403";
		}
		
		else if(op.startsWith("game/play/"))
		{
			Element game = find("game", op.substring("game/play/".length()));
			return game == null ? StandIn.text(Status.NOT_FOUND, "404") : play(game);
		}
		
		else if(op.equals("game/swPublishGame"))
		{
			reply = publishGame(p, upload, user);
		}
		
		else if(!op.matches("forge/.*|game/sw.*"))
		{
			return StandIn.text(Status.NOT_FOUND, "404");
		}
		
		save();
		return StandIn.text(Status.OK, reply);
	}
	
	/**
	 * A new resource, or the owner's update of one, with a new ID or the same; "-1" without an
	 * account. An update keeps the licence and counts one more version.
	 */
	private String publish(Map<String, String> p, String user, Element r, boolean owner)
	{
		if(user == null)
		{
			return "-1";
		}
		
		if(!("true".equals(p.get("update")) && owner))
		{
			r = doc.createElement("resource");
			r.setAttribute("id", nextID("nextID"));
			r.setAttribute("name", user);
			r.setAttribute("downloads", "0");
			r.setAttribute("private", "f");
			r.setAttribute("featured", "0");
			r.setAttribute("preview", "f");
			r.setAttribute("url", "");
			r.setAttribute("license", p.getOrDefault("license", ""));
			r.setAttribute("version", "0");
			doc.getDocumentElement().appendChild(r);
		}
		
		else
		{
			count(r, "version", 1);
		}
		
		for(String field : new String[] {"title", "description", "type", "depends", "hidden", "metadata"})
		{
			r.setAttribute(field, p.getOrDefault(field, ""));
		}
		
		r.setAttribute("date", now());
		return r.getAttribute("id");
	}
	
	private String edit(String what, Element r, Map<String, String> p, Map<String, byte[]> upload) throws IOException
	{
		String id = r.getAttribute("id");
		Element shot = null;
		
		for(Element s : children(r, "shot"))
		{
			shot = s.getAttribute("id").equals(p.get("imageID")) ? s : shot;
		}
		
		if(what.equals("description"))
		{
			r.setAttribute("description", p.getOrDefault("text", ""));
		}
		
		else if(what.equals("url"))
		{
			r.setAttribute("url", p.getOrDefault("url", ""));
		}
		
		else if(what.equals("setlogo") && upload.containsKey("logo"))
		{
			FileUtils.writeByteArrayToFile(new File(files, "assets/t" + id + ".png"), upload.get("logo"));
		}
		
		else if(what.equals("addSlideshow") && upload.containsKey("slideshow"))
		{
			shot = doc.createElement("shot");
			shot.setAttribute("id", String.valueOf(children(r, "shot").stream().mapToInt(s -> Integer.parseInt(s.getAttribute("id"))).max().orElse(0) + 1));
			r.appendChild(shot);
			FileUtils.writeByteArrayToFile(new File(files, "screenshots/" + id + "-" + shot.getAttribute("id") + ".png"), upload.get("slideshow"));
		}
		
		else if(what.equals("editSlideshow") && shot != null && upload.containsKey("slideshow"))
		{
			FileUtils.writeByteArrayToFile(new File(files, "screenshots/" + id + "-" + shot.getAttribute("id") + ".png"), upload.get("slideshow"));
		}
		
		else if(what.equals("removeslideshow") && shot != null)
		{
			r.removeChild(shot);
			new File(files, "screenshots/" + id + "-" + shot.getAttribute("id") + ".png").delete();
		}
		
		else
		{
			return "403";
		}
		
		return "200";
	}
	
	/**
	 * An arcade game: new (gameID -1) or the owner's replacement. Replies its ID, or "-1" without an
	 * account or for another's game.
	 */
	private String publishGame(Map<String, String> p, Map<String, byte[]> upload, String user) throws IOException
	{
		Element game = find("game", p.getOrDefault("gameID", ""));
		
		if(user == null || game != null && !game.getAttribute("owner").equalsIgnoreCase(user))
		{
			return "-1";
		}
		
		if(game == null)
		{
			game = doc.createElement("game");
			game.setAttribute("id", nextID("nextGame"));
			game.setAttribute("owner", user);
			doc.getDocumentElement().appendChild(game);
		}
		
		for(String field : new String[] {"gameName", "description", "width", "height", "scale", "wip"})
		{
			game.setAttribute(field, p.getOrDefault(field, ""));
		}
		
		game.setAttribute("date", now());
		
		for(String part : new String[] {"swf", "logo"})
		{
			if(upload.containsKey(part))
			{
				FileUtils.writeByteArrayToFile(new File(files, "games/" + game.getAttribute("id") + (part.equals("swf") ? ".swf" : ".png")), upload.get(part));
			}
		}
		
		return game.getAttribute("id");
	}
	
	/**
	 * The arcade's page of a game: its name, description and SWF (served at /game/files/ID.swf).
	 */
	private static Response play(Element game) throws IOException
	{
		String name = html(game.getAttribute("gameName"));
		String page = "<html><head><title>" + name + "</title></head><body><h1>" + name + "</h1><p>" + html(game.getAttribute("description"))
			+ "</p><embed src=\"/game/files/" + game.getAttribute("id") + ".swf\" width=\"" + html(game.getAttribute("width"))
			+ "\" height=\"" + html(game.getAttribute("height")) + "\"></body></html>";
		return StandIn.bytes("text/html; charset=UTF-8", page.getBytes("UTF-8"));
	}
	
	private static String html(String text)
	{
		return text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
	}
	
	/**
	 * The resources a listing asks for, that the user may see, in the order asked for. Hidden
	 * resources (shared only as others' dependencies) are never listed. Listing the ones with unread
	 * comments marks those comments read.
	 */
	private Element listing(Map<String, String> p, String user, boolean admin)
	{
		String type = p.getOrDefault("type", "");
		String search = p.containsKey("search") ? p.get("search").toLowerCase(Locale.ENGLISH) : null;
		boolean unread = "true".equals(p.get("unread"));
		List<Element> found = new ArrayList<Element>();
		
		for(Element r : children(doc.getDocumentElement(), "resource"))
		{
			boolean mine = r.getAttribute("name").equalsIgnoreCase(user);
			boolean hasUnread = children(r, "comment").stream().anyMatch(c -> c.getAttribute("unread").equals("t"));
			
			if(!r.getAttribute("hidden").equals("t")
				&& (!r.getAttribute("private").equals("t") || mine || admin)
				&& (type.isEmpty() || type.equals("home") || type.equals(r.getAttribute("type")))
				&& (!"true".equals(p.get("justown")) || mine)
				&& (!p.containsKey("metadata") || p.get("metadata").equals(r.getAttribute("metadata")))
				&& (!unread || mine && hasUnread)
				&& (search == null || (r.getAttribute("title") + " " + r.getAttribute("description")).toLowerCase(Locale.ENGLISH).contains(search)))
			{
				found.add(r);
			}
		}
		
		Comparator<Element> newest = Comparator.comparingInt((Element r) -> Integer.parseInt(r.getAttribute("id"))).reversed();
		String sort = p.getOrDefault("sort", "official");
		
		found.sort(sort.equals("best") ? Comparator.comparingDouble((Element r) -> -rating(r)).thenComparing(newest)
			: sort.equals("popular") ? Comparator.comparingInt((Element r) -> -Integer.parseInt(r.getAttribute("downloads"))).thenComparing(newest)
			: sort.equals("useful") ? Comparator.comparingInt((Element r) -> -children(r, "vote").size()).thenComparing(newest)
			: sort.equals("new") ? newest
			: Comparator.comparing((Element r) -> !r.getAttribute("featured").equals("1")).thenComparing(newest));
		
		Element list = doc.createElement("resources");
		
		for(Element r : found)
		{
			list.appendChild(listed(r));
			
			for(Element c : unread ? children(r, "comment") : new ArrayList<Element>())
			{
				c.setAttribute("unread", "f");
			}
		}
		
		if(unread)
		{
			save();
		}
		
		return list;
	}
	
	private Element listed(Element r)
	{
		Element e = doc.createElement("resource");
		
		for(String a : LISTED)
		{
			e.setAttribute(a, r.getAttribute(a));
		}
		
		e.setAttribute("reviews", String.valueOf(children(r, "vote").size()));
		e.setAttribute("rating", String.valueOf(rating(r)));
		e.setAttribute("comments", String.valueOf(children(r, "comment").size()));
		return e;
	}
	
	private double rating(Element r)
	{
		return children(r, "vote").stream().mapToInt(v -> Integer.parseInt(v.getAttribute("value"))).average().orElse(0);
	}
	
	private Element vote(Element r, String user)
	{
		for(Element v : children(r, "vote"))
		{
			if(v.getAttribute("name").equalsIgnoreCase(user))
			{
				return v;
			}
		}
		
		return null;
	}
	
	/**
	 * A file of the store: pictures and screenshots for anyone, a resource's archive and preview
	 * for a signed-in user who may see the resource.
	 */
	synchronized Response serveFile(String path, Map<String, String> p) throws IOException
	{
		java.util.regex.Matcher m = java.util.regex.Pattern.compile("assets/(\\d+)\\.(zip|swf)").matcher(path);
		
		if(m.matches())
		{
			Element r = find("resource", m.group(1));
			String[] account = server.account(p);
			
			if(r == null || account == null || r.getAttribute("private").equals("t")
				&& !r.getAttribute("name").equalsIgnoreCase(account[0]) && !account[1].equals("admin"))
			{
				return StandIn.text(Status.FORBIDDEN, "403");
			}
		}
		
		return StandIn.file(files, path);
	}
	
	private void deleteFiles(String id, boolean screenshots)
	{
		for(String name : new String[] {"t" + id + ".png", id + ".zip", id + ".swf", id + "-html"})
		{
			FileUtils.deleteQuietly(new File(files, "assets/" + name));
		}
		
		File[] shots = new File(files, "screenshots").listFiles((d, name) -> name.startsWith(id + "-"));
		
		for(File f : screenshots && shots != null ? shots : new File[0])
		{
			f.delete();
		}
	}
	
	// ------------------------------------------------------------ The document
	
	private Element find(String tag, String id)
	{
		for(Element e : children(doc.getDocumentElement(), tag))
		{
			if(e.getAttribute("id").equals(id))
			{
				return e;
			}
		}
		
		return null;
	}
	
	private static List<Element> children(Element parent, String tag)
	{
		List<Element> list = new ArrayList<Element>();
		NodeList nodes = parent.getChildNodes();
		
		for(int i = 0; i < nodes.getLength(); i++)
		{
			if(nodes.item(i) instanceof Element && ((Element) nodes.item(i)).getTagName().equals(tag))
			{
				list.add((Element) nodes.item(i));
			}
		}
		
		return list;
	}
	
	private String nextID(String counter)
	{
		Element root = doc.getDocumentElement();
		int id = root.hasAttribute(counter) ? Integer.parseInt(root.getAttribute(counter)) : 1;
		root.setAttribute(counter, String.valueOf(id + 1));
		return String.valueOf(id);
	}
	
	private static void count(Element e, String attribute, int by)
	{
		e.setAttribute(attribute, String.valueOf(Integer.parseInt(e.getAttribute(attribute)) + by));
	}
	
	private static String now()
	{
		return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.ENGLISH).format(new Date());
	}
	
	private static String write(Element e) throws IOException
	{
		try
		{
			Transformer t = TransformerFactory.newInstance().newTransformer();
			t.setOutputProperty(OutputKeys.ENCODING, "UTF-8");
			java.io.StringWriter out = new java.io.StringWriter();
			t.transform(new DOMSource(e), new StreamResult(out));
			return out.toString();
		}
		
		catch(TransformerException ex)
		{
			throw new IOException(ex);
		}
	}
	
	private Response xml(Element e) throws IOException
	{
		return StandIn.bytes("text/xml; charset=UTF-8", write(e).getBytes("UTF-8"));
	}
	
	private void save()
	{
		try
		{
			Files.write(storeFile.toPath(), write(doc.getDocumentElement()).getBytes("UTF-8"));
		}
		
		catch(IOException e)
		{
			throw new IllegalStateException("The store could not be saved: " + storeFile, e);
		}
	}
}
