/*
 * Lists the build targets and gives each one a build string. Related targets share a string: both
 * Flash forms give one string and all three iOS forms give another. The predicates group targets
 * by identity checks only. standalone() picks the desktop target that matches the running system.
 */
package callera.sw.app;

import callera.sw.util.Util;

public enum Platform
{
	FLASH("flash"),
	FLASH_BROWSER("flash"),
	IOS_SIMULATOR("ios"),
	IOS_DEVICE("ios"),
	IOS_DEVICE_XCODE("ios"),
	ANDROID("android"),
	HTML5("html5"),
	WINDOWS("windows"),
	LINUX("linux"),
	MAC("mac"),
	CPPIA("cppia");
	
	/**
	 * Checks Windows first, then Mac OS X, and returns LINUX for any other system. It never
	 * returns CPPIA, even though isStandalone counts it.
	 */
	public static Platform standalone()
	{
		return (Util.isWindows() ? WINDOWS : (Util.isMacOSX() ? MAC : LINUX));
	}
	
	private String build;
	
	Platform(String build)
	{
		this.build = build;
	}
	
	public String getBuildString()
	{
		return build;
	}
	
	public boolean isFlash()
	{
		return (this == FLASH || this == FLASH_BROWSER);
	}
	
	public boolean isStandalone()
	{
		return (this == WINDOWS || this == LINUX || this == MAC|| this == CPPIA);
	}
	
	public boolean isWeb()
	{
		return (this == FLASH || this == FLASH_BROWSER || this == HTML5);
	}
	
	public boolean isMobile()
	{
		return (this == IOS_SIMULATOR || this == IOS_DEVICE || this == IOS_DEVICE_XCODE || this == ANDROID);
	}
	
	public boolean isIOS()
	{
		return (this == IOS_SIMULATOR || this == IOS_DEVICE || this == IOS_DEVICE_XCODE);
	}
	
	public boolean isIOSSimulator()
	{
		return (this == IOS_SIMULATOR);
	}
	
	public boolean isIOSDevice()
	{
		return (this == IOS_DEVICE || this == IOS_DEVICE_XCODE);
	}
	
	public boolean isXcode()
	{
		return (this == IOS_DEVICE_XCODE);
	}
	
	public boolean isAndroid()
	{
		return (this == ANDROID);
	}
	
	public boolean isHTML5()
	{
		return (this == HTML5);
	}
	
	public boolean isWindows()
	{
		return (this == WINDOWS);
	}
	
	public boolean isMac()
	{
		return (this == MAC);
	}
	
	public boolean isLinux()
	{
		return (this == LINUX);
	}
	
	public boolean isCppia()
	{
		return (this == CPPIA);
	}
}
