package callera.sw.editors.scene.palette;

/**
 * What the pencil puts down: tiles or an actor. The canvas has no brush while erasing.
 */
public abstract class Brush
{
}
