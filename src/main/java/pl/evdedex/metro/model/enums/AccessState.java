/*
 * Maps a case-insensitive access string to one of three states. It returns null for null input or
 * any text other than free, metered or protected.
 */
package pl.evdedex.metro.model.enums;

public enum AccessState 
{
	FREE,
	METERED,
	PROTECTED;
	
	public static AccessState parse(String value)
	{
		AccessState ret = null;
		
		if (value != null)
		{
			String lcValue = value.toLowerCase();
			
			if (lcValue.equals("free"))
			{
				ret = FREE;
			}
			else if (lcValue.equals("metered"))
			{
				ret = METERED;
			}
			else if (lcValue.equals("protected"))
			{
				ret = PROTECTED;
			}
		}
		
		return (ret);
	}
}
