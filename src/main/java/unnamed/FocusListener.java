package unnamed;

/**
 * Lets a listener act on the item chosen in a Panel and open the panel it leads to.
 */
public interface FocusListener
{
   public void onItemSelected(Panel src, Container item);
   public void openPanel(Panel panel);
}
