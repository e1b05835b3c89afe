/*
 * Holds two constant icon id arrays, with one and two entries.
 */
package tw.torsarix;

public final class IconIds
{

	public static final int primaryIconIds[] = { 
		0x7f020001
	};
	public static final int secondaryIconIds[] = { 
		0x7f020000, 0x7f020002
	};

	public IconIds()
	{
	}

}
