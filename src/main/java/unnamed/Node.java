/*
 * Base for painted elements; bounds start covering the whole screen until changed.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;

public abstract class Node
{
   public Rect bounds;

   public Node()
   {     
      bounds = new Rect(0, 0, GameScreen.screenWidth, GameScreen.screenHeight);
   }
   
   public abstract void paint(Graphics g);

   public void onUpdate() {}
}
