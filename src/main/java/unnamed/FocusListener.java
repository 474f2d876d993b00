package unnamed;

/**
 * Lets a listener follow which item of a Panel holds focus.
 */
public interface FocusListener
{
   public void onFocusChanged(Panel src, Container item);
   public void onFocusCleared(Panel item);
}
