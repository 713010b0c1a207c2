/** Marks a source of key or parameter bytes that a DataStore takes. */
public interface ByteSource {
}
