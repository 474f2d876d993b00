/*
 * Maps the characters of a string to frame indices in a sprite-sheet font, then uses those indices
 * to measure and draw text. The constructor builds a table covering the span from the lowest to
 * the highest character of the glyph string. Each slot holds that character's position in the
 * string, and unused slots hold -1. findGlyph reads the table, and mapChar adds fallbacks for
 * characters that have no glyph. measureText and drawText both walk a string through mapChar with
 * the same spacing rules. The clip array and the missing-glyph flag are static, so all renderers
 * share them.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;

public class BitmapTextRenderer {	
    private String glyphChars;
    
    public SpriteSheet font;
    private short glyphIndex[];
        
    /**
     * maxChar starts at 0 and minChar at 0xff, and the loop below narrows both to the real range;
     * if every glyph character is above 0xff, minChar stays 0xff.
     */
    private short maxChar = 0x0000;
    private short minChar = 0x00ff;
    
    private int maxAdvance = 0;
    
    public int charGap = 1;
    public int spaceWidth = 4;
    public int maxGlyphWidth = 0;
    public int baselineY = 0;
    
    public int lineHeight = 0;
    public int glyphPadding = 0;
    public int extraSpacing = 0;
    
    public String fontName;
    
    /**
     * Records whether the latest mapChar call had to fall back; being static, it reflects the last
     * call on any renderer.
     */
    private static boolean missingGlyph = false;
    
    /**
     * Holds x, y, width and height of the clip window and is refilled on each drawText call
     * instead of allocating a new array.
     */
    private static int clipRect[] = new int[4];
    
    public BitmapTextRenderer(ImageSet images, String fontName) { // Takes the pending glyph characters and looks up the font's sprite sheet.
        
        if (images == null) return;
        
        this.glyphChars = ImageSet.textBuffer;
        
        ImageSet.textBuffer = null;
        
        this.fontName = fontName;
        
        this.font = images.getEntry(this.fontName);
        
        if (this.font == null) return;
        
        // maxGlyphWidth is the widest frame in the whole sheet, not only among the mapped
        // characters.
        for (short i = 0; i < this.font.frameCount; i++) {
            maxGlyphWidth = this.font.getWidth(i) > maxGlyphWidth ? this.font.getWidth(i) : maxGlyphWidth;
        }
        
        for (short i = 0; i < this.glyphChars.length(); i++) {
            
            if (glyphChars.charAt(i) > maxChar) {
                maxChar = (short)glyphChars.charAt(i);
            }
            
            if (glyphChars.charAt(i) < minChar) {
                minChar = (short)glyphChars.charAt(i);
            }
            
        }
        
        // The table spans minChar to maxChar inclusive; for example, the glyph string "AB0" gives
        // a minimum of 48, a maximum of 66 and 19 slots.
        glyphIndex = new short[maxChar - minChar + 1];
        
        for (short i = 0; i < maxChar - minChar + 1; i++) {
            glyphIndex[i] = -1;
        }
        
        for (short i = 0; i < this.glyphChars.length(); i++) {
            // The frame index equals the character's position in the glyph string; if a character
            // repeats, the later position wins.
            glyphIndex[(short)glyphChars.charAt(i) - minChar] = i;
            
            maxAdvance = this.font.getWidth(i) > maxAdvance ? this.font.getWidth(i) : maxAdvance;
        }
        
    }
    
    public final short findGlyph(char c) {
        // With minChar 48, 'A' (65) maps to slot 17; anything below minChar or above maxChar falls
        // outside the range and yields -1.
        int mapped = (short)c - minChar;
        
        if (mapped >= 0 && mapped <= maxChar - minChar) {
            return glyphIndex[mapped];
        }
        
        return -1;
    }
    
    public final short mapChar(char c) {
        short def = findGlyph(c);
        
        // Characters 0, 9, 10, 26 and space count as expected gaps: they return -1 with no
        // fallback and clear missingGlyph.
        if (def == -1 && c != 0 && c != 9 && c != 10 && c != 26 && c != 32) {
            missingGlyph = true;
            
            String strA = "\u00c3\u00af\u00c2\u00bf\u00c2\u00bd\u00c3\u00af\u00c2\u00bf\u00c2\u00bd\u00c3\u00af\u00c2\u00bf\u00c2\u00bd\u00c3\u00af\u00c2\u00bf\u00c2\u00bd";
            String strE = "\u00c3\u00af\u00c2\u00bf\u00c2\u00bd\u00c3\u00af\u00c2\u00bf\u00c2\u00bd\u00c3\u00af\u00c2\u00bf\u00c2\u00bd";
            String strI = "\u00c3\u00af\u00c2\u00bf\u00c2\u00bd\u00c3\u00af\u00c2\u00bf\u00c2\u00bd\u00c3\u00af\u00c2\u00bf\u00c2\u00bd\u00c3\u00af\u00c2\u00bf\u00c2\u00bd";
            String strO = "\u00c3\u00af\u00c2\u00bf\u00c2\u00bd\u00c3\u00af\u00c2\u00bf\u00c2\u00bd\u00c3\u00af\u00c2\u00bf\u00c2\u00bd\u00c3\u00af\u00c2\u00bf\u00c2\u00bd";
            String strU = "\u00c3\u00af\u00c2\u00bf\u00c2\u00bd\u00c3\u00af\u00c2\u00bf\u00c2\u00bd\u00c3\u00af\u00c2\u00bf\u00c2\u00bd\u00c3\u00af\u00c2\u00bf\u00c2\u00bd";
            
            // Each constant string is searched for c, and a match substitutes the glyph of the
            // base letter named in that branch.
            if (strA.indexOf(c) >= 0) {
                return findGlyph('A');
            }
            
            if (strE.indexOf(c) >= 0) {
                return findGlyph('E');
            }
            
            if (strI.indexOf(c) >= 0) {
                return findGlyph('I');
            }

            if (strO.indexOf(c) >= 0) {
                return findGlyph('O');
            }

            if (strU.indexOf(c) >= 0) {
                return findGlyph('U');
            }

            if ("\u00c3\u00af\u00c2\u00bf\u00c2\u00bd".indexOf(c) >= 0) {
                return findGlyph('N');
            }

            if ("\u00c3\u00af\u00c2\u00bf\u00c2\u00bd".indexOf(c) >= 0) {
                return findGlyph('C');
            }
            
            // A lowercase letter not matched above uses its uppercase glyph, which may itself be
            // -1.
            if (Character.isLowerCase(c)) {
                return findGlyph(Character.toUpperCase(c));
            }
            
            // The last resort is the '$' glyph, then 'X', and otherwise -1.
            def = findGlyph('$');
            
            if (def == -1) {
                def = findGlyph('X');
            }
            
            return def;
        }
        
        missingGlyph = false;
        
        return def;
    }
    
    public short measureText(String text) { // Returns line length.
        
        // Sums pixel widths: e.g. "AB" with frame widths 5 and 6, charGap 1 and zero padding gives
        // 5 + 1 + 6 = 12; unmapped characters add only the gap.
        int textWidth = 0;
        int l = text.length();
        
        for (int i = 0; i < l; i++) {
            
            char currentChar = text.charAt(i);
            
            if (currentChar == ' ') {
                
                textWidth += spaceWidth;
                
            } else {
                
                short glyph = mapChar(currentChar);

                if (glyph != -1) {
                    textWidth += this.font.getWidth(glyph) + glyphPadding + extraSpacing;
                }
            }
            
            if (i < l - 1) {
                textWidth += charGap;
            }
        }
        
        // The cast to short wraps any width above 32767.
        return (short)textWidth;
    }
    
    public void drawText(Graphics g, String text, int x, int y, Rect clipWindow) {
        
        clipRect[0] = clipWindow.x;
        clipRect[1] = clipWindow.y;
        clipRect[2] = clipWindow.width;
        clipRect[3] = clipWindow.height;
    
        int l = text.length();
        int xAdvance = x;
        
        for (int i = 0; i < l; i++) {
            
            char currentChar = text.charAt(i);
            
            if (currentChar == ' ') {
                
                xAdvance += spaceWidth;
                
            } else {
                
                short glyph = mapChar(currentChar);

                if (glyph != -1) {
                    
                    // Each glyph is drawn glyphPadding pixels right of the pen and baselineY
                    // pixels below y.
                    this.font.drawFrameClipped(g, glyph, xAdvance + glyphPadding, y + baselineY, clipRect);
                    
                    xAdvance += this.font.getWidth(glyph) + glyphPadding + extraSpacing;
                }
                
            }
            
            // The gap follows every character, including the last, so the pen ends charGap past x
            // plus the measured width.
            xAdvance += charGap;
        }
    }

}
