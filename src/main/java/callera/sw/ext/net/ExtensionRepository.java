/*
 * Client for a remote extension repository that answers over HTTP with JSON and plain-text bodies.
 * The constructor asks the server's access endpoint for its API versions and keeps the highest
 * one, which becomes the vN segment of every later request path. loadExtensions fills one
 * NotifierHashMap per type with NetExtension entries, fetching each entry's icon, info properties
 * and sorted version list. Other calls return the newest version for the running build, return a
 * changeset map, or download one version to a file. The helpers log read and JSON failures and
 * return null or empty results instead of throwing.
 */
package callera.sw.ext.net;

import java.awt.Image;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;

import javax.imageio.ImageIO;
import javax.swing.Icon;
import javax.swing.ImageIcon;

import org.apache.commons.io.IOUtils;
import org.apache.log4j.Logger;

import callera.sw.Launcher;
import callera.sw.ext.ExtensionDependency;
import callera.sw.ext.ExtensionManifest;
import callera.sw.loc.LanguagePack;
import callera.sw.util.FileHelper;
import callera.sw.util.Loader;
import callera.sw.util.NotifierHashMap;
import callera.sw.util.ProgressBar;
import callera.thirdparty.misc.Version;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ExtensionRepository
{
	private static final Logger log = Logger.getLogger(ExtensionRepository.class);

	private final String url;
	/**
	 * Highest API version the server advertised, or -1 if the access document could not be read.
	 * With 3, paths look like url/v3/....
	 */
	private final int apiVersion;
	
	/**
	 * Keyed by type. The constructor creates maps only for ENGINE and TOOLSET, the two types
	 * loadExtensions fetches.
	 */
	public HashMap<ExtensionType, NotifierHashMap<String, NetExtension>> allExtensions;
	/**
	 * Set before fetching starts, so repeated calls do nothing even when the first load found no
	 * entries.
	 */
	public boolean loadStarted;
	
	public ExtensionRepository(String url)
	{
		 this.url = url;
		 // Makes a network request during construction. An exception while reading the access
		 // document leaves the constructor uncaught.
		 apiVersion = getVersion();
		 allExtensions = new HashMap<ExtensionType, NotifierHashMap<String, NetExtension>>();
		 allExtensions.put(ExtensionType.ENGINE, new NotifierHashMap<String, NetExtension>());
		 allExtensions.put(ExtensionType.TOOLSET, new NotifierHashMap<String, NetExtension>());
		 loadStarted = false;
	}
	
	public String getUrl()
	{
		return url;
	}
	
	public static boolean verifyUrl(String url)
	{
		// Any exception, including one from the constructor, means the URL is rejected. Otherwise
		// the URL is accepted only if a version above zero is advertised.
		try
		{
			ExtensionRepository repo = new ExtensionRepository(url);
			return repo.getVersion() > 0;
		}
		catch(Exception ex)
		{
			return false;
		}
	}
	
	private int getVersion()
	{
		final JSONObject o = jsonFromUrl("%s/access/", url);
		if(o == null)
			return -1;
		
		final JSONArray versions = o.getJSONArray("versions");
		int highest = -1;
		for(Object version : versions)
		{
			// Drops the first character and parses the rest, so ["v1", "v3", "v2"] yields 3.
			final int v = Integer.parseInt(((String) version).substring(1));
			if(v > highest)
			{
				highest = v;
			}
		}
		
		return highest;
	}

	public void loadExtensions()
	{
		if(loadStarted)
			return;
	
		loadStarted = true;
		
		loadExtensions(ExtensionType.ENGINE);
		loadExtensions(ExtensionType.TOOLSET);
	}
	
	private void loadExtensions(ExtensionType type)
	{
		final NotifierHashMap<String, NetExtension> emap = allExtensions.get(type);
		final JSONObject o = jsonFromUrl("%s/v%d/%s/list/", url, apiVersion, type.toString());
		if(o == null)
			return;
		
		final JSONArray extensions = o.getJSONArray("extensions");
		for(Object extension : extensions)
		{
			String id = (String) extension;
			NetExtension ext = new NetExtension(type, id);
			// Each listed id costs three more requests: the icon, the info text and the versions.
			// The icon is null if the image cannot be read.
			ext.icon = iconFromUrl("%s/v%d/%s/%s/get/%s", url, apiVersion, ext.type.toString(), ext.id, "icon");
			final String info = dataFromUrl("%s/v%d/%s/%s/get/%s", url, apiVersion, ext.type.toString(), ext.id, "info");
			
			final HashMap<String, String> properties = new HashMap<String, String>();
			// The info text is split into lines and parsed as key/value pairs. A failed fetch
			// gives an empty string here.
			Loader.putLinesInMap(Arrays.asList(info.split("\n")), properties);
			
			ext.name = properties.get("Name");
			ext.author = properties.get("Author");
			ext.description = properties.get("Description");
			ext.website = properties.get("Website");
			// The category is parsed only for toolset entries.
			if(type == ExtensionType.TOOLSET)
				ext.cat = ExtensionManifest.ExtensionCategory.fromString(properties.get("Type"));
			ext.repository = url;
			ext.versions = loadVersions(ext);
			// A repeated id replaces the earlier entry in the map.
			emap.put(ext.id, ext);
		}
	}
	
	public List<ExtensionVersion> loadVersions(NetExtension ext)
	{
		final List<ExtensionVersion> versions = new ArrayList<>();
		final JSONObject o = jsonFromUrl("%s/v%d/%s/%s/versions?format=json", url, apiVersion, ext.type.toString(), ext.id);
		if(o==null)
			return versions;
		
		final JSONArray versions_json = o.getJSONArray("versions");
		versions_json.forEach(j -> versions.add(ExtensionVersion.fromJSON((JSONObject) j, ext.type.toExtensionDependencyType())));
		// Sorted ascending by Version, so the newest version ends up last.
		versions.sort((v1, v2) -> v1.version.compareTo(v2.version));
		return versions;
	}
	
	public Version getLatestVersionForThisBuild(NetExtension ext)
	{
		final JSONObject o = jsonFromUrl("%s/v%d/%s/%s/versions?format=json&latest=true&callera=%s", url, apiVersion, ext.type.toString(), ext.id, Launcher.CALLERA_VERSION);
		// Version 0.0.0 stands for both a failed request and an empty answer.
		if(o==null)
			return new Version(0, 0, 0);
		
		final JSONArray versions = o.getJSONArray("versions");
		if(versions.length() == 0)
			return new Version(0, 0, 0);
		// Only the first entry of the returned array is used.
		final JSONObject version = versions.getJSONObject(0);
		return new Version(version.getString("version"));
	}
	
	public HashMap<String, String> getChangesetFrom(NetExtension ext, Version version)
	{
		final HashMap<String, String> vmap = new HashMap<String, String>();
		final JSONObject o = jsonFromUrl("%s/v%d/%s/%s/versions?format=json&from=%s", url, apiVersion, ext.type.toString(), ext.id, version);
		if(o==null)
			return vmap;
		
		final JSONArray versions = o.getJSONArray("versions");
		final int size =  versions.length();
		// Each version string maps to its changes text. If a version string repeats, the later
		// entry wins.
		for(int i = 0; i < size; ++i)
		{
			final JSONObject v = versions.getJSONObject(i);
			final String number = v.getString("version");
			final String changes = v.getString("changes");
			vmap.put(number, changes);
		}
		
		return vmap;
	}
	
	public void downloadExtension(ExtensionType type, String id, Version version, File downloadTo, Runnable callback, ProgressBar bar)
	{
		// The Version object is put into the path through its string form.
		final String downloadUrl = String.format("%s/v%d/%s/%s/get/%s", url, apiVersion, type.toString(), id, version);
		FileHelper.downloadFile(downloadUrl, "Extension", "Failed to download extension.", downloadTo, LanguagePack.get(), callback, bar);
	}
	
	public static class ExtensionVersion
	{
		String changes;
		Version version;
		ExtensionDependency[] dependencies;
		
		/**
		 * The dependencies arrive as one string. Entries without an explicit type get defaultType.
		 */
		static ExtensionVersion fromJSON(JSONObject j, ExtensionDependency.Type defaultType)
		{
			final ExtensionVersion v = new ExtensionVersion();
			v.changes = j.getString("changes");
			v.version = new Version(j.getString("version"));
			v.dependencies = ExtensionDependency.fromStringList(j.getString("dependencies"), defaultType);
			return v;
		}
		
		public ExtensionDependency[] getDependencies()
		{
			return dependencies;
		}
	}
	
	private String dataFromUrl(String url)
	{
		// Try-with-resources closes the stream. Any IOException is logged and turned into an empty
		// string.
		try(final InputStream in = new URL(url).openStream())
		{
			return IOUtils.toString(in);
		}
		catch(IOException e)
		{
			log.error(e.getMessage(), e);
			return "";
		}
	}
	
	private JSONObject jsonFromUrl(String url, Object... formatting)
	{
		try
		{
			// An empty string from a failed read also fails JSON parsing, so network errors and
			// bad JSON both end as null.
			return new JSONObject(dataFromUrl(String.format(url, formatting)));
		}
		catch(JSONException ex)
		{
			log.error(ex.getMessage(), ex);
			return null;
		}
	}
	
	private Icon iconFromUrl(String url, Object... formatting)
	{
		try
		{
			// ImageIO reads the URL directly, so a failed read surfaces as an IOException.
			final Image image = ImageIO.read(new URL(String.format(url, formatting)));
			//ImageIO returns null when the data is not a readable image
			if(image == null)
				return null;
			return new ImageIcon(image);
		}
		catch(IOException e)
		{
			log.error(e.getMessage(), e);
			return null;
		}
	}
	
	private String dataFromUrl(String url, Object... formatting)
	{
		// For a call with a single String, Java picks the non-varargs overload, so this delegation
		// does not call itself.
		return dataFromUrl(String.format(url, formatting));
	}
}
