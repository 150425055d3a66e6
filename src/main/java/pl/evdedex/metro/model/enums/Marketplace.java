package pl.evdedex.metro.model.enums;

/**
 * Marketplaces supported. Extend when required.
 * 
 */
public enum Marketplace 
{
	/**
	 * valueOf() and name() use these identifiers, so renaming one changes the strings they accept
	 * and return.
	 */
	GOOGLE, NONE;
}
