package callera.core.lib.background;

/**
 * Anything a background layer can show: an image background resource, a flat colour or a
 * gradient.
 */
public interface Background
{
	int getID();
}
