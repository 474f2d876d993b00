/*
 * Lays out a vertical list of Container items, spacing the visible ones evenly down the panel, and
 * moves a wrapping focus among those that are active and not hidden. addItem points each item's
 * panel field back at this group. onEnter settles focus, calls onUpdate on every item and then
 * lays them out, while handleKeys maps newly pressed key bits to focus moves or to activating the
 * focused item.
 */
package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Graphics;

/**
 * Items whose hidden flag is false are the ones laid out and painted. Focus skips items that are
 * inactive or have that flag set.
 */
public class FocusGroup extends Panel
{
   public Vector items;
   /**
    * The focus methods wrap it back into 0..size-1 after each step.
    */
   public int focusIndex = 0;
   /**
    * When true every item starts at the left edge of a column as wide as the widest visible item,
    * centred in the panel; otherwise each item is centred on its own width.
    */
   public boolean centered = false;
   
   public FocusGroup()
   {
      items = new Vector();
   }

   public void addItem(Container item)
   {
      items.addElement(item);
      item.panel = this;
   }

   public Container getFocused()
   {
      return (Container) items.elementAt(focusIndex);
   }
     
   /**
    * Steps back one index at a time, wrapping from 0 to the last item, until it finds one that is
    * active and not hidden; after 2×size steps it stops wherever it is. Example: with three items,
    * focus 0 becomes 2.
    */
   public void focusPrevious()
   {
      int failsafe = items.size() * 2;
      Container item;
      do
      {
         focusIndex--;
         int start = 0;
         int end =  items.size() - 1;
         while (focusIndex < start) 
            focusIndex += end - start + 1;
         while (focusIndex > end) 
            focusIndex -= end - start + 1;
         
         item = (Container)items.elementAt(focusIndex);
      } while (--failsafe > 0 && (!item.active || item.hidden));
   }

   public void focusNext()
   {
      int failsafe = items.size() * 2;
      Container item;
      do 
      {
         focusIndex++;
         int start = 0;
         int end = items.size() - 1;
         while (focusIndex < start) 
            focusIndex += end - start + 1;
         while (focusIndex > end) 
            focusIndex -= end - start + 1;
         item = (Container)items.elementAt(focusIndex);
      } while (--failsafe > 0 && (!item.active || item.hidden));
   }
   
   private void activateFocused()
   {
      ((Container)items.elementAt(focusIndex)).activate();
   }

   /**
    * The decrement makes the loop's first increment land on the current index again, so the
    * current item keeps focus if it can take it; otherwise focus moves forward to the next item
    * that can.
    */
   public void onEnter()
   {
      focusIndex--;
      int failsafe = items.size() * 2;
      Container item;
      do 
      {
         focusIndex++;
         int start = 0;
         int end =  items.size() - 1;
         while (focusIndex < start) 
            focusIndex += end - start + 1;
         while (focusIndex > end) 
            focusIndex -= end - start + 1;
         item = (Container)items.elementAt(focusIndex);
      } while (--failsafe > 0 && (!item.active || item.hidden));
      for (int i = 0; i < items.size(); i++)
         ((Container)items.elementAt(i)).onUpdate();   
      layout();
   }
   public void onLeave(){};
   
   public void layout()
   {
      int i;    
      int size = items.size();
      int totalHeight = 0;
      int visibleItems = 0;
      short itemWidth = 0;

      for (i = 0; i < size; i++)
      {
         Container item = (Container)items.elementAt(i);
         if (!item.hidden)
         {
            totalHeight += item.bounds.height;
            if (item.bounds.width > itemWidth) 
               itemWidth = item.bounds.width;
            visibleItems++;
         }
      }
      // Example: panel height 100 with visible items 20 and 30 high gives padding 50/3 = 16,
      // placing them at offsets 16 and 52.
      int padding = (bounds.height - totalHeight) 
                              / (visibleItems + 1);
      int itemPos = padding;
      for (i = 0; i < size; i++)
      {
         Container item = (Container)items.elementAt(i);
         if (!item.hidden)
         {                           
            Rect bounds = item.bounds;
            
            if (centered)
               bounds.x = (short)(this.bounds.x + (this.bounds.width - itemWidth) / 2);
            else
               bounds.x = (short)(this.bounds.x + (this.bounds.width - bounds.width) / 2);     
             
            bounds.y = (short)(this.bounds.y + itemPos);
            itemPos += bounds.height + padding;            
         }
      }
   }

   public void paint(Graphics g)
   {
      int size = items.size();      
      for (int i = 0; i < size; i++)
      {
        Container item = (Container)items.elementAt(i);
        if (!item.hidden)
          item.paint(g);
      }
   }

   public boolean handleKeys(int keys, int digit)
   {
      // reacts only to keys pressed since the previous frame
      if (((GameScreen.keyState ^ GameScreen.prevKeyState) & GameScreen.keyState & 1) != 0)
         focusPrevious();
      else if (((GameScreen.keyState ^ GameScreen.prevKeyState) & GameScreen.keyState & 8) != 0)
         focusNext();
      else if (((GameScreen.keyState ^ GameScreen.prevKeyState) & GameScreen.keyState & 0x210) != 0)
         activateFocused();
      // Bit 1 moves focus back, bit 8 forward, and 0x10 or 0x200 activate, but only bits in 0x19
      // are reported as handled, so a new 0x200 press activates and returns false.
      return ((GameScreen.keyState ^ GameScreen.prevKeyState) & GameScreen.keyState & 0x19) != 0 ;
   }
}
