// Stand-in for the vendored slick exception: a font could not be made.
package callera.thirdparty.org.newdawn.slick;

public class SlickException extends Exception
{
	public SlickException(String message, Throwable cause)
	{
		super(message, cause);
	}
}
