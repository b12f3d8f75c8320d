package callera.sw.editors.snippet.code;

import java.util.ArrayList;
import java.util.HashMap;

import org.apache.log4j.Logger;

import callera.core.engine.snippet.IVariable;
import callera.sw.editors.snippet.designer.AttributeType;
import callera.sw.loc.LanguagePack;

/**
 * Parses @:attribute annotations in Haxe source into IVariable entries, keyed by their id.
 */
public final class Annotator
{
	private static final Logger log = Logger.getLogger(Annotator.class);
	private static final LanguagePack lang = LanguagePack.get();
	
	public static HashMap<Integer, IVariable> vars;
	
	private Annotator()
	{
	}
	
	//Returns "" on success, otherwise an error message
	public static String annotateHX(String code)
	{		
		// Only NumberFormatException is caught and turned into a message; other runtime exceptions
		// from malformed text reach the caller.
		try
		{
			// Replaced on every call, so after an early return it holds only the attributes read
			// so far.
			vars = new HashMap<Integer, IVariable>();
			
		//Attribute template - @:attribute("id"='4', "order" = 99, "name"='Attribute name', "desc"='Attribute value', "type"='string value' "default"='0', "dropdown"='First option, Second option, Third option, Fourth option')
			String text = code;
			while(true)
			{
				int index = text.indexOf("@:attribute"); //ONLY PARSE IF NOT BEEN VISITED BEFORE
				
				if(index == -1)
					return "";

				index += "@:attribute".length();
				// The tag ends at the first ')' after it, so attribute values cannot contain ')'.
				int endIndex = text.indexOf(')', index);
				String att = text.substring(index, endIndex);
				if(att.contains("("))
					att = att.substring(att.indexOf('(')+1);
				// Double quotes are dropped, so keys may be quoted or not; values must sit in
				// single quotes.
				att = att.replaceAll("\"", "");
				int ID = 0;
				int order = 0;
				String name = "";
				String desc = "";
				String dropdown = "";
				String typeOverride = "";
				String defaultValue = null;
				
				String varName = "";
				String varType = "";
				
				// Renaming the first tag, which is the one just found, is what ends the loop. Both
				// tags are 11 characters, so endIndex stays valid in the changed text.
				text = text.replaceFirst("@:attribute", "@:processed"); //mark as processed
				
				int nextlineIndex = text.indexOf('\n', endIndex) + 1;
				String varDecl = text.substring(nextlineIndex); //next bit
				int endVar = varDecl.indexOf(';');
				varDecl = varDecl.substring(0, endVar); //get the variable declaration...everything before first semicolon
				
				varDecl = varDecl.trim();
				
				// A commented-out declaration is skipped, but its tag stays renamed.
				if (varDecl.startsWith("//"))
					continue;
				
				String temp;
				
				// What follows the word "var" is taken, after any other modifiers and white space:
				// "public static  var speed:Float = 5" gives "speed:Float = 5".
				if (varDecl.startsWith("public") || varDecl.startsWith("private"))
					temp = varDecl.replaceFirst("^.*?\\bvar\\s+", "");
				else if (varDecl.startsWith("var"))
					temp = varDecl.replaceFirst("^var\\s+", "");
				else
					continue; //do not process the var, not marked as public, private or var
				
				varName = temp.split("[:=]", 2)[0].trim(); //get the variable name
				varType = temp.contains(":") ? temp.substring(temp.indexOf(':') + 1).split("=", 2)[0].trim() : ""; //get the variable type, "" when none is written
				
				ArrayList<String> keys = new ArrayList<String>();
				ArrayList<String> values = new ArrayList<String>();
				
			//How it works:
			//find the [attribute name]='[attribute value]'
			//mark as found
			//continue
				
				while(true)
				{
					int nextEquals = att.indexOf('=');
					if(nextEquals == -1)
						break;
					
					String key = att.substring(0, nextEquals); //must end with an attribute name
					key = key.trim();
					att = att.substring(nextEquals+1);
					String attCopy = att;
					
					int nextQuote = att.indexOf('\'');
					att = att.substring(nextQuote+1);
					int laterQuote = att.indexOf('\'');
					att = att.substring(laterQuote+1);
					String value = attCopy.substring(nextQuote+1, nextQuote+1+laterQuote);
					
				//trim the white space
					value = value.trim();
					
					keys.add(key);
					values.add(value);
				}
				
				int counter = 0;
				for(String s : keys)
				{
					s = s.trim();
					if(s.equalsIgnoreCase("id"))
						ID = Integer.parseInt(values.get(counter));
					else if(s.equalsIgnoreCase("order"))
						order = Integer.parseInt(values.get(counter));
					else if(s.equalsIgnoreCase("name"))
						name = values.get(counter);
					else if(s.equalsIgnoreCase("desc"))
						desc = values.get(counter);
					else if(s.equalsIgnoreCase("dropdown"))
						dropdown = values.get(counter);
					else if (s.startsWith("type"))
						typeOverride = values.get(counter);
					else if (s.equalsIgnoreCase("default"))
						defaultValue = values.get(counter);

					counter++;
				}
				
				// Only these three overrides replace the declared type; other values are ignored.
				if (typeOverride.equalsIgnoreCase("animation") || typeOverride.equalsIgnoreCase("color") || typeOverride.equalsIgnoreCase("control"))
					varType = typeOverride;
				
				// ID defaults to 0, so two attributes without an id collide here.
				if(vars.containsKey(ID))
					return lang.get("annotate.error.dupe", new String[] {String.valueOf(ID), name}) + "\n";
				
				AttributeType type = AttributeType.fromTypeHX(varType);
				IVariable var = new IVariable(ID, order, varName, name, desc, type, false, dropdown);
				
				if (defaultValue != null)
				{
					try
					{
						// Numbers are tried first: '5' becomes 5.0f. Booleans are used only for
						// BOOLEAN types, and anything else is kept as text.
						var.setRealValue(Float.valueOf(defaultValue));
					}
					catch (NumberFormatException e)
					{
						if (type == AttributeType.BOOLEAN && (defaultValue.equalsIgnoreCase("true") || defaultValue.equalsIgnoreCase("false")))
							var.setRealValue(Boolean.valueOf(defaultValue));
						else
							var.setRealValue(defaultValue);
					}
				}
				
				vars.put(ID, var);
			}
		}
		catch (NumberFormatException e)
		{
			log.error(e.getMessage(), e);
			return e.toString() + ": " + e.getMessage();
		}
	}
}
