/**
 * Interface for a named, sized step that transforms bytes between arrays, takes a ByteSource
 * listener and closes.
 */
public interface DataStore
{
	public abstract void setListener(boolean flag, ByteSource source);

    public abstract String getName();

    public abstract int getSize();

    public abstract int transform(byte input[], int i, byte output[], int j);

    public abstract void close();
}
