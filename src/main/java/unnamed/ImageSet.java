/*
 * Loads a text index that maps rectangles in image files to SpriteSheet entries and caches the
 * images they use. Each line is read as name/key_code:x,y,w,h; lines sharing a key become frames
 * of one sheet in index order, and each name before the slash becomes one of that sheet's image
 * files. The constructor counts frames per key, sizes each sheet's arrays, then parses every line
 * into a region. Loaded images are found again through a static list of constructed sets, and
 * getCachedImage keeps only the last file loaded.
 */
package unnamed;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.lcdui.Image;

public class ImageSet
{
   private Hashtable   entries      = new Hashtable();
   private static Image           currentImage = null;
   private static String          currentName;
   /**
    * Each instance whose index resource opened and did not report size 0 is added here; findImage
    * searches them in construction order.
    */
   private static Vector imageSetInstances = new Vector();
   private String[]                lines = null;

   /**
    * Rebuilt by each constructor: empty when collectText is set, else null, then one character per
    * index line taken from the three-digit code after the underscore.
    */
   public static String textBuffer;
   
   public ImageSet(String indexFile, boolean boldOnly, boolean preload, boolean collectText) 
   {
      int lineIndex = 0;
      int lineStart = 0;
      int count = 0;
      int charsRead = 0;
      if (collectText)
         textBuffer = "";
      else
         textBuffer = null;
      // A missing resource leaves the set empty and unregistered in imageSetInstances.
      InputStream stream = getClass().getResourceAsStream(indexFile);
      if (stream == null) 
         return;
      InputStreamReader in = new InputStreamReader(stream);
      char[] indexData = null;

      GameMidlet.reportMemory();
      try {
         // the whole index is read in one call sized by available()
         int size = stream.available();
         if (size == 0) {
            System.out.println(" InputStreamReader::available() failure! Imagesets wont load.");
            stream.close();
            return;
         }        
         indexData = new char[size];
         if (indexData != null)      
            charsRead = in.read(indexData, 0, size);         
         in = null;
         stream.close();
         stream = null;
      } catch (IOException ex) {
         try { stream.close(); } catch (IOException e) {}
      }
      // Only newline-terminated lines count, so text after the final newline is ignored.
      for (int i = 0; i < charsRead; i++)      
         if (indexData[i] == '\n')         
            count++;
      lines = new String[count];
      for (int i = 0; i < charsRead; i++) 
      {
         if (indexData[i] == '\n') 
         {
            lines[lineIndex] = new String(indexData, lineStart, i - lineStart);
            lineIndex++;
            lineStart = i + 1;
         }
      }
      Vector hashKeys = new Vector(); // distinct keys
      for (int i = 0; i < count; i++) 
      {
         String key = extractKey(lines[i]);
         SpriteSheet s = (SpriteSheet) entries.get(key);
         if (s == null) 
         {
            s = new SpriteSheet();
            s.frameCount = 0;
            s.rowCount = 0;
            entries.put(key, s);
            hashKeys.addElement(new String(key));
         }
         s.addName(extractName(lines[i]));
         s.frameCount++;
      }
      for (int i = 0; i < hashKeys.size(); i++) 
      {
         String key = (String) hashKeys.elementAt(i);
         SpriteSheet s = (SpriteSheet) entries.get(key);
         // Four shorts per frame, filled by setRegion during parseLine.
         s.regions = new short[s.frameCount * 4];
         // frameIndex maps each frame to one of the sheet's image names and exists only when the
         // sheet has more than one name; with a single name loadSlot uses image 0.
         if (s.names.size() > 1) 
            s.frameIndex = new byte[s.frameCount];
         s.images = new Image[s.names.size()];
      }
      // Registered before parsing so that, when preloading, loadImage can find files this set
      // already loaded for earlier lines.
      imageSetInstances.addElement(this);
      for (int i = 0; i < count; i++) 
      {
         parseLine(lines[i], preload);
         lines[i] = null;
      }
      lines = null;
      currentImage = null;
      GameMidlet.collectGarbage();
   }
   /**
    * Returns an image already held by a registered set before reading the file; filename needs the
    * leading slash that findLoadedImage adds to stored names. A failed read gives null.
    */
   public static Image loadImage(String filename) 
   {
      Image image = findImage(filename);
      if (image != null)      
         return image;
      GameMidlet.collectGarbage();
      GameMidlet.reportMemory();
      try 
      {
         image = Image.createImage(filename);
      } catch (IOException ioe) 
      {
         System.out.println("** Failed loading PNG " + filename + " **");
         image = null;
      }
      return image;
   }
   public SpriteSheet getEntry(String key) 
   {
      return (SpriteSheet) entries.get(key);
   }
   
   private String extractKey(String line) 
   {
      String key = null;
      try {
         int sep = line.indexOf('/');
         int sep2 = line.indexOf('_', sep);         
         key = new String(line.substring(sep + 1, sep2));
      } catch (Exception ex) {
         ex.printStackTrace();
      }
      return key;
   }
   
   private String extractName(String line) 
   {
      int first = 0;
      int sep = line.indexOf('/', first);
      return new String(line.substring(first, sep));
   }   
   /**
    * Example: the line a.png/btn_012:4,0,16,8 adds frame rowCount to sheet btn with region
    * 4,0,16,8 from a.png and, when text is collected, appends the character with code 12.
    */
   private void parseLine(String line, boolean preload) 
   {
      String key = extractKey(line);
      String name = extractName(line);
      int sep1 = line.indexOf('/', 0);
      int sep2 = line.indexOf('_', sep1);
      int sep3 = line.indexOf(':', 0);
      int sep4 = line.indexOf(',', sep3 + 1);
      int sep5 = line.indexOf(',', sep4 + 1);
      int sep6 = line.indexOf(',', sep5 + 1);
      int sep7 = line.length();
      int x = Integer.parseInt(line.substring(sep3 + 1, sep4));
      int y = Integer.parseInt(line.substring(sep4 + 1, sep5));
      int w = Integer.parseInt(line.substring(sep5 + 1, sep6));
      int h = Integer.parseInt(line.substring(sep6 + 1, sep7));
      SpriteSheet s = (SpriteSheet) entries.get(key);

      if (s.frameIndex != null)      
         s.frameIndex[s.rowCount] = (byte) s.indexOf(name);     
      s.setRegion(s.rowCount, x, y, w, h);

      if (preload)  
         loadSlot(s, s.rowCount);   
      if (textBuffer != null) 
      {
         String token = line.substring(sep2 + 1, sep3);
         String digits = token.substring(0, 3);
         int index = Integer.parseInt(digits);
         textBuffer = textBuffer + (char) index;
      }
      s.rowCount++;
   }   

   /**
    * Reloads only when the name differs from the last file requested, so consecutive frames from
    * one file reuse a single Image; the name comes without the leading slash.
    */
   public static Image getCachedImage(String file) 
   {     
      if (currentImage == null || (currentName.compareTo(file) != 0)) 
      {         
         currentImage = null;
         currentImage = loadImage("/" + file);
         currentName = file;
      }      
      return currentImage;
   } 
   /**
    * slot is a frame number; frameIndex turns it into an image index, and the image is loaded only
    * if that entry is still empty.
    */
   public static void loadSlot(SpriteSheet s, int slot) 
   {
      byte index = (s.frameIndex != null) ? s.frameIndex[slot] : 0;
      if (s.images[index] == null) 
      {
         String file = (String) s.names.elementAt(index);
         s.images[index] = getCachedImage(file);
      }
   }
   public void releaseImages() 
   {
      Enumeration en = entries.elements();
      while (en.hasMoreElements())
         ((SpriteSheet) en.nextElement()).releaseImages();
   }
   public void loadImages() 
   {
      Enumeration en = entries.elements();
      while (en.hasMoreElements())
         ((SpriteSheet) en.nextElement()).loadImages();
   }
   public static Image findImage(String filename) 
   {
      for (int i = 0; i < imageSetInstances.size(); i++) 
      {
         ImageSet is = (ImageSet) imageSetInstances.elementAt(i);
         Image image = is.findLoadedImage(filename);
         if (image != null)         
            return image;
      }
      return null;
   }
   /**
    * Compares against each stored name with a slash prepended and skips images not yet loaded.
    */
   public Image findLoadedImage(String filename) 
   {
      Enumeration en = entries.elements();
      while (en.hasMoreElements()) 
      {
         SpriteSheet s = (SpriteSheet) en.nextElement();
         for (int i = 0; i < s.names.size(); i++)
         {          
            String itemName = (String) s.names.elementAt(i);
            if (s.images[i] != null && filename.equals("/" + itemName)) 
            {
               System.out.println("found image " + filename 
                                  + " in cache. matched:" + itemName);
               return s.images[i];
            }
         }
      }
      return null;
   }
}
