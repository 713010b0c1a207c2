/**
 * Unchecked exception, built with or without a message, needing no throws declaration.
 */
public class AppException extends RuntimeException
{
	public AppException()
    {
    }

    public AppException(String s)
    {
        super(s);
    }
}
