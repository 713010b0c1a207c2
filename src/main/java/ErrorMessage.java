/**
 * Error type that is created either empty or with a message passed to TextError.
 */
public final class ErrorMessage extends TextError
{
  public ErrorMessage()
  {
  }

  public ErrorMessage(String message)
  {
    super(message);
  }
}
