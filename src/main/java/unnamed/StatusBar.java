/*
 * Pairs a scrolling header with an 8-wide ScrollBar at the right edge and keeps the bar matched to
 * it: layout sets the bar's range from the header's content height after the header lays out, and
 * onEnter and handleKeys pass it the negated header.scrollY.
 */
package unnamed;

public class StatusBar extends Panel2
{
   public ScrollPanel header = new ScrollPanel();
   public ScrollBar     gauge = new ScrollBar(2);
   public StatusBar()
   {
      super(1);
      super.addChild(header, GameScreen.screenWidth - 8);
      super.addChild(gauge, 8);
      gauge.bounds.width = 8;
      gauge.pageSize = GameScreen.screenHeight;
   }
   public void layout()
   {
      header.bounds.width  = bounds.width;
      header.bounds.height = bounds.height;   
      
      gauge.bounds.x = (short)(bounds.width - 8);
      gauge.bounds.width = 8;
      super.layout();
      header.layout();
      gauge.range = header.contentBounds.height;
      gauge.pageSize = bounds.height;
   }
   public void onEnter()
   {
      super.onEnter();
      gauge.setValue(-header.scrollY);
   }
   
   public boolean handleKeys(int keys, int digit)
   {
      boolean handled;
      handled = super.handleKeys(keys, digit);
      gauge.setValue(-header.scrollY);
      return handled;
   }
}
