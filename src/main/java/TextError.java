/** An unchecked error about the length or form of text or data. */
public class TextError extends RuntimeException {
   /**
    * Unchecked, so a throwing method needs no throws clause.
    */
   public TextError() {
   }

   public TextError(String message) {
      super(message);
   }
}
