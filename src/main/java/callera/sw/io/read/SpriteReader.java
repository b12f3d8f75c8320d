package callera.sw.io.read;

import java.util.HashMap;

import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

import callera.core.api.Reference;
import callera.core.lib.Resource;
import callera.core.lib.io.AbstractReader;
import callera.sw.data.EditableSprite;

/**
 * Reads a sprite element, as SpriteWriter writes it, with one anim child per animation (read by
 * AnimationReader, which also loads the frames).
 */
public final class SpriteReader extends AbstractReader
{
	@Override
	public boolean accepts(String type)
	{
		return type.equals("sprite");
	}
	
	@Override
	public Resource read(Reference r, String type, String name, Element e, HashMap<Integer, Integer> map)
	{
		EditableSprite sprite = new EditableSprite(r, name, readString(e, "desc"), readBool(e, "shared"), readInt(e, "oid", -1), 
				Math.max(0, readInt(e, "atlasID", 0)), readInt(e, "defaultAnimation", -1), readInt(e, "width", 0), readInt(e, "height", 0));
		
		NodeList anims = e.getElementsByTagName("anim");
		
		for(int i = 0; i < anims.getLength(); i++)
		{
			Element anim = (Element) anims.item(i);
			sprite.addAnimation(AnimationReader.read(sprite, readInt(anim, "id"), anim.getAttribute("name"), anim));
		}
		
		return sprite;
	}
}
