/*
 * Loads a page of forge resources from the server into the list model. Each refresh clears the
 * list and posts a request built from the fields fixed at construction, plus an optional search
 * term. It then parses the XML reply and adds one OnlineResource for each resource element under
 * the root. searchOnce sets the search term for a single refresh only, so later refreshes return
 * to the plain view endpoint. An IOException during sending or XML reading is logged and shown in
 * an error dialog, and the list is left empty.
 */
package callera.sw.app.forge;

import java.io.IOException;

import org.apache.log4j.Logger;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

import callera.sw.app.lists.AbstractListModel;
import callera.sw.loc.LanguagePack;
import callera.sw.util.Addresses;
import callera.sw.util.FileHelper;
import callera.sw.util.Util;
import callera.sw.util.dg.MessageDialog;
import callera.thirdparty.pulpcore.net.Upload;

@SuppressWarnings("serial")
public class OnlinePageListModel extends AbstractListModel<OnlineResource>
{
	private static final Logger log = Logger.getLogger(OnlinePageListModel.class);
	private static final LanguagePack lang = LanguagePack.get();
	
	private final String type;
	private final boolean self;
	private final String sorter;
	private final boolean unread;
	private final String filter;
	
	/**
	 * Non-null only while searchOnce runs; it switches refresh to the search endpoint and adds the
	 * "search" field.
	 */
	private String searchTerm;
	
	public OnlinePageListModel(String type, boolean self, String sorter, boolean unread, String filter)
	{
		this.type = type;
		this.self = self;
		this.sorter = sorter;
		this.unread = unread;
		this.filter = filter;
	}
	
	public void searchOnce(String searchTerm)
	{
		log.debug("Search For: " + searchTerm);
		this.searchTerm = searchTerm;
		refresh();
		// Cleared right after the synchronous refresh, so the term applies to exactly that one
		// request.
		this.searchTerm = null;
	}
	
	public void refresh()
	{
		// Cleared up front, so a failed request leaves an empty list rather than stale entries.
		removeAllElements();
		
		String response = "";
		
		try
		{
			Upload u;
			
			if(searchTerm != null)
			{
				u = Addresses.createForgeRequest("http://www.forge-host.example/forge/resources/search/");
				u.addField("search", searchTerm);
			}
			
			else
			{
				u = Addresses.createForgeRequest("http://www.forge-host.example/forge/resources/view/");
			}
			
			if(self)
			{
				u.addField("justown", "true");
			}
			
			// When listing one's own resources with type "self", the type field is sent empty; in
			// every other case the constructor's type is passed through.
			if(self && type.equals("self"))
			{
				u.addField("type", "");
			}
			
			else
			{
				u.addField("type", type);
			}
			
			if(sorter != null)
			{
				u.addField("sort", sorter);
			}
			
			if(filter != null)
			{
				u.addField("metadata", filter);
			}
				
			if(unread)
			{
				u.addField("unread", "true");
			}
			
			u.sendNow();
			response = u.getResponse();
		}
		
		catch (IOException e) 
		{
			log.error(e.getMessage(), e);
			showError();
			return;
		} 
		
		try 
		{
			String xml = response;
			log.debug(xml);
			Document doc = FileHelper.readXMLFromString(xml);
			Element root = doc.getDocumentElement();
			NodeList itemList = root.getChildNodes();

			// Only element children tagged "resource" are read; whitespace text nodes and other
			// tags are skipped.
			for(int i = 0; i < itemList.getLength(); i++)
			{
				if(itemList.item(i) instanceof Element)
				{
					Element e = (Element) itemList.item(i);

					if(e.getTagName().equals("resource"))
					{
						int ID = Integer.parseInt(e.getAttribute("id"));
						
						String resourceName = e.getAttribute("title");
						String authorName = e.getAttribute("name");
						String description = e.getAttribute("description");
						String date = e.getAttribute("date");
						
						// DOM returns "" for a missing attribute, so a missing, empty or
						// whitespace-only depends value yields no dependencies.
						String ds = e.getAttribute("depends").trim();
						int[] dependencies = new int[0];
						
						if(!ds.isEmpty())
						{
							dependencies = Util.readIntArray(ds);
						}						
						
						int reviews = Integer.parseInt(e.getAttribute("reviews"));
						float rating = Float.parseFloat(e.getAttribute("rating")); 
						int downloads = Integer.parseInt(e.getAttribute("downloads"));
						int comments = Integer.parseInt(e.getAttribute("comments"));
						String resourceType = e.getAttribute("type");
						boolean hasThumbnail = true;
						
						if(resourceType.equals("sound"))
						{
							hasThumbnail = false;
						}
						
						// The flags use different encodings: private and preview are true only for
						// "t", featured only for "1".
						boolean isPrivate = e.getAttribute("private").equals("t");
						boolean isFeatured = e.getAttribute("featured").equals("1");
						boolean hasSWF = e.getAttribute("preview").equals("t");
						String metadata = e.getAttribute("metadata");
						int license = Integer.parseInt(e.getAttribute("license"));
						String url = e.getAttribute("url");
						
						addElement(new OnlineResource(ID, dependencies, resourceName, authorName, 
								date, description, resourceType, reviews, rating, downloads, comments, 
								hasThumbnail, isPrivate, isFeatured, metadata, hasSWF, license, url, Integer.parseInt(e.getAttribute("version"))));
					}
				}
			}
		} 
		
		catch (IOException e) 
		{
			log.error(e.getMessage(), e);
			showError();
		}	
	}
	
	/**
	 * Static, so it can be called without a model instance; it shows the localized error dialog
	 * and logs the failure.
	 */
	public static void showError()
	{
		MessageDialog.showErrorDialog(lang.get("forge.error1"), lang.get("forge.error2"));
		log.error("Timeout. Could not load page.");
	}
}
