/*
 * Two screen orientations whose toString yields the capitalized label, "Portrait" or "Landscape".
 */
package pl.evdedex.metro.model.enums;

public enum Orientation
{
	PORTRAIT("Portrait"),
	LANDSCAPE("Landscape");
	
	String _orientation;
	
	Orientation(String orientation)
	{
		_orientation = orientation;
	}

	@Override
	public String toString()
	{
		return (_orientation);
	}
}
