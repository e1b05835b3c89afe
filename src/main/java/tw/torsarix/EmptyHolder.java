/*
 * Declares a final class with no fields and an empty constructor.
 */
package tw.torsarix;

public final class EmptyHolder
{

	public EmptyHolder()
	{
	}
}
