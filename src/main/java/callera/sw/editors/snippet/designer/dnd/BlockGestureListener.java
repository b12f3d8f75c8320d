package callera.sw.editors.snippet.designer.dnd;

/**
 * A component that takes part in block drags: the drag manager sends drag, hover and drop events
 * to the nearest such component under the mouse.
 */
public interface BlockGestureListener
{
}
