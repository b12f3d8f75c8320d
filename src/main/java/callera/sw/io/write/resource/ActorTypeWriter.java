package callera.sw.io.write.resource;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

import callera.core.api.Reference;
import callera.core.engine.actor.IActorType;
import callera.core.lib.Game;
import callera.core.lib.Resource;
import callera.core.lib.io.AbstractWriter;
import callera.core.lib.io.IOHelper;
import callera.thirdparty.org.jbox2d.dynamics.BodyDef;

/**
 * Writes an IActorType as the actor element that ActorTypeReader reads: its body settings, its
 * group, atlas and sprite, and its snippets in a snippets child (as SceneWriter writes a scene's).
 * The sprite is a resource of its own, written by SpriteWriter.
 */
public final class ActorTypeWriter implements AbstractWriter
{
	@Override
	public boolean accepts(Resource r)
	{
		return r instanceof IActorType;
	}
	
	@Override
	public Element write(Document document, Game game, Resource r, Reference ref, IOHelper.WriteType type, int originalID)
	{
		IActorType actor = (IActorType) r;
		BodyDef b = actor.getBody();
		
		Element e = document.createElement("actor");
		e.setAttribute("id", String.valueOf(actor.getID()));
		e.setAttribute("name", actor.getName());
		e.setAttribute("desc", actor.getDescription());
		e.setAttribute("shared", String.valueOf(actor.isShared()));
		e.setAttribute("oid", String.valueOf(actor.getOnlineID()));
		e.setAttribute("atlasID", String.valueOf(actor.getAtlasID()));
		e.setAttribute("gid", String.valueOf(actor.getGroupID()));
		// A sprite given by setSprite (as on duplicating) is newer than the reference.
		e.setAttribute("sprite", actor.getSprite() != null ? String.valueOf(actor.getSprite().getID()) : actor.getSpriteReference().toString());
		e.setAttribute("eventsnippetid", String.valueOf(actor.getEventSnippetID()));
		e.setAttribute("physicsMode", String.valueOf(actor.getPhysicsMode()));
		e.setAttribute("ascale", String.valueOf(actor.getAutoScale()));
		e.setAttribute("continuous", String.valueOf(actor.isContinuous()));
		e.setAttribute("pausable", String.valueOf(actor.isPausable()));
		
		e.setAttribute("bodytype", String.valueOf(b.bodyType));
		e.setAttribute("static", String.valueOf(b.isStatic));
		e.setAttribute("fixedrot", String.valueOf(b.fixedRotation));
		e.setAttribute("ignoreg", String.valueOf(b.ignoreGravity));
		e.setAttribute("mass", String.valueOf(b.massData.mass));
		e.setAttribute("inertia", String.valueOf(b.massData.I));
		e.setAttribute("fric", String.valueOf(b.friction));
		e.setAttribute("rest", String.valueOf(b.restitution));
		e.setAttribute("ldamp", String.valueOf(b.linearDamping));
		e.setAttribute("adamp", String.valueOf(b.angularDamping));
		
		e.appendChild(SceneWriter.writeSnippets(document, actor.getSnippets(), game));
		
		return e;
	}
}
