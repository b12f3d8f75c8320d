package callera.sw.app.modes;

/**
 * A restricted block palette for a reduced mode of the program. The full program has none, so
 * AppCapabilities.getPalette() gives null.
 */
public final class CustomPalette
{
}
