/*
 * Fetches one forge resource by id and builds an OnlineResource from the first resource element of
 * the reply, mapping the attributes the same way as the list model. fetch returns null when
 * sending or XML reading throws IOException, or when the reply holds no resource element. fetch
 * logs failures but shows no dialog; the static showError offers that dialog separately.
 */
package callera.sw.app.forge;

import java.io.IOException;

import org.apache.log4j.Logger;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

import callera.sw.loc.LanguagePack;
import callera.sw.util.Addresses;
import callera.sw.util.FileHelper;
import callera.sw.util.Util;
import callera.sw.util.dg.MessageDialog;
import callera.thirdparty.pulpcore.net.Upload;

public class SingleResourceLoader 
{
	private static final Logger log = Logger.getLogger(SingleResourceLoader.class);
	private static final LanguagePack lang = LanguagePack.get();
	
	/**
	 * Sent as the "resourceID" field of the request.
	 */
	private final int resourceID;	
	
	public SingleResourceLoader(int resourceID)
	{
		this.resourceID = resourceID;
	}
	
	public OnlineResource fetch()
	{
		try
		{
			Upload u = Addresses.createForgeRequest("http://www.forge-host.example/forge/resources/viewspecific/");
			u.addField("resourceID", String.valueOf(resourceID));
			u.sendNow();
			String xml = u.getResponse();
			
			Document doc = FileHelper.readXMLFromString(xml);
			Element root = doc.getDocumentElement();
			NodeList itemList = root.getChildNodes();

			// Returns on the first resource element, so any further ones in the reply are ignored.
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
						
						// An empty or missing depends attribute yields no dependencies; any other
						// value is parsed by Util.readIntArray.
						String ds = e.getAttribute("depends");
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
						
						// Sound resources are marked as having no thumbnail, so the renderer shows
						// its generic sound picture for them.
						if(resourceType.equals("sound"))
						{
							hasThumbnail = false;
						}
						
						boolean isPrivate = e.getAttribute("private").equals("t");
						boolean isFeatured = e.getAttribute("featured").equals("1");
						
						String metadata = e.getAttribute("metadata");
						boolean hasSWF = e.getAttribute("preview").equals("t");
						
						int license = Integer.parseInt(e.getAttribute("license"));
						String url = e.getAttribute("url");
						
						return new OnlineResource(ID, dependencies, resourceName, authorName, 
								date, description, resourceType, reviews, rating, downloads, comments, 
								hasThumbnail, isPrivate, isFeatured, metadata, hasSWF, license, url, Integer.parseInt(e.getAttribute("version")));
					}
				}
			}
		} 
		
		catch (IOException e) 
		{
			log.error(e.getMessage(), e);
		}
		
		// Reached after a logged IOException, or when the reply contained no resource element.
		return null;
	}
	
	public static void showError()
	{
		MessageDialog.showErrorDialog(lang.get("forge.error1"), lang.get("forge.error2"));
		log.error("Timeout. Could not load page.");
	}
}
