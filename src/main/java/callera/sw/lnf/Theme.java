package callera.sw.lnf;

import java.awt.Color;

/**
 * The colours of the program's dark look. Backgrounds go from DARK_BG_COLOR (darkest) through
 * APP_COLOR, EDITOR_BG_COLOR, BG_COLOR and NEUTRAL_BG_COLOR to LIGHT_BG_COLOR, LIGHT_BG_COLOR2 and
 * LIGHT_BG_COLOR3 (lightest). The _START and _END pairs are the top and bottom of vertical
 * gradients.
 */
public final class Theme
{
	public static final Color TEXT_COLOR = new Color(0xE2E2E2);
	public static final Color BORDER_COLOR = new Color(0x1C1C1C);
	public static final Color DIALOG_BORDER = new Color(0x6B6B6B);
	public static final Color INPUT_COLOR = new Color(0xDADADA);
	
	public static final Color DARK_BG_COLOR = new Color(0x222222);
	public static final Color APP_COLOR = new Color(0x2B2B2B);
	public static final Color EDITOR_BG_COLOR = new Color(0x323232);
	public static final Color BG_COLOR = new Color(0x393939);
	public static final Color NEUTRAL_BG_COLOR = new Color(0x3E3E3E);
	public static final Color LIGHT_BG_COLOR = new Color(0x464646);
	public static final Color LIGHT_BG_COLOR2 = new Color(0x505050);
	public static final Color LIGHT_BG_COLOR3 = new Color(0x595959);
	
	public static final Color COMMAND_BAR_START = new Color(0x5E5E5E);
	public static final Color COMMAND_BAR_MID = new Color(0x4C4C4C);
	public static final Color COMMAND_BAR_END = new Color(0x3B3B3B);
	
	public static final Color BUTTON_BAR_START = new Color(0x515151);
	public static final Color BUTTON_BAR_END = new Color(0x3D3D3D);
	public static final Color LIGHT_BUTTON_BAR_START = new Color(0x5F5F5F);
	public static final Color LIGHT_BUTTON_BAR_END = new Color(0x4E4E4E);
	
	public static final Color RED_START = new Color(0xC2524E);
	public static final Color RED_END = new Color(0x7C2B28);
	public static final Color GREEN_START = new Color(0x50966C);
	public static final Color GREEN_END = new Color(0x285040);
	
	private Theme()
	{
	}
}
