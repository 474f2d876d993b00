/*
 * Draws a sprite frame inside a one-pixel white outline over a black shadow offset down and right,
 * either as a static helper or as a scrolling item clipped to the game viewport. Clipped drawing
 * sets the shared SpriteSheet.clipDirty flag, and unclipped drawing resets the full clip first
 * whenever that flag is set.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;

public class BorderedLabel extends ScrollingItem
{
   /**
    * Both sides grow by 3 so the bounds cover the outline and shadow that paintBordered adds
    * around the frame.
    */
   public BorderedLabel(SpriteSheet atlas, int frame)
   {
      super(atlas, frame);
      bounds.width  += 3;
      bounds.height += 3;
   }

   /**
    * Example: a 20×10 frame at (5,5) gets its shadow filled at (7,7) sized 22×12, the frame at
    * (6,6), and an outline at (5,5) spanning 21×11.
    */
   public static void paintBordered(Graphics g, SpriteSheet atlas, int frame, 
                                    int x, int y, int[] clip)
   {
      if (clip == null)
      {
         if (SpriteSheet.clipDirty)
         {
            g.setClip(0, 0, GameScreen.screenWidth * 2, GameScreen.screenHeight * 2);
            SpriteSheet.clipDirty = false;
         }
         g.setColor(0);
         g.fillRect(x + 2, y + 2, atlas.getWidth(frame) + 2, 
                                  atlas.getHeight(frame) + 2);
         atlas.drawFrame(g, frame, x + 1, y + 1);
         // Checked again after drawFrame so the outline is drawn with the full clip if the flag
         // was set in between.
         if (SpriteSheet.clipDirty)
         {
            g.setClip(0, 0, GameScreen.screenWidth * 2, GameScreen.screenHeight * 2);
            SpriteSheet.clipDirty = false;
         }
         g.setColor(0xffffff);
         g.drawRect(x, y, atlas.getWidth(frame) + 1, 
                                  atlas.getHeight(frame) + 1);
      }
      else
      {
         g.setClip(clip[0], clip[1], clip[2], clip[3]);
         SpriteSheet.clipDirty = true; 
         g.setColor(0);
         g.fillRect(x + 2, y + 2, atlas.getWidth(frame) + 2, 
                                  atlas.getHeight(frame) + 2);
         atlas.drawFrameClipped(g, frame, x + 1, y + 1, clip);
         g.setClip(clip[0], clip[1], clip[2], clip[3]);
         SpriteSheet.clipDirty = true;
         g.setColor(0xffffff);
         g.drawRect(x, y, atlas.getWidth(frame) + 1, 
                                  atlas.getHeight(frame) + 1);
      }
   }
   
   public void paint(Graphics g)
   {
      clipBounds[0] = GameScreen.viewport.x;
      clipBounds[1] = GameScreen.viewport.y;
      clipBounds[2] = GameScreen.viewport.width;
      clipBounds[3] = GameScreen.viewport.height;
      paintBordered(g, atlas, frame, bounds.x, bounds.y, clipBounds);
   }
}
