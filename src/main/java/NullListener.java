/**
 * ByteSource implementation that declares no members of its own.
 */
public final class NullListener implements ByteSource
{
	public NullListener()
    {
    }
}
