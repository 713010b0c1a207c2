/**
 * Holds its own copy of a byte array, made when it is built, in a public field.
 */
public final class ByteData
        implements ByteSource
{
  public byte[] data;

  public ByteData(byte[] source)
  {
    this(source, 0, source.length);
  }

  private ByteData(byte[] source, int offset, int length)
  {
    data = new byte[length];
    System.arraycopy(source, 0, data, 0, length);
  }
}
