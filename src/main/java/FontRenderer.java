/*
 * Draws text in three bitmap font sizes onto the shared GameCanvas.buffer. Each glyph sheet is
 * loaded once in the static initializer. drawText first sums per-character advances from
 * charAdvance to place the string for its alignment. It then maps each character to a cell index
 * and draws the whole sheet offset and clipped so only that cell shows. Sheets hold 10 cells per
 * row; the cell size is fixed per font size, while the advance varies per character.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class FontRenderer {
   private static Image smallFont;
   private static Image mediumFont;
   private static Image largeFont;
   /**
    * Cell sizes in pixels, used both for the clip rectangle and to step across sheet columns and
    * rows.
    */
   public static int smallCharWidth = 9;
   public static int smallCharHeight = 7;
   private static int mediumCharWidth = 12;
   private static int mediumCharHeight = 11;
   private static int largeCharWidth = 13;
   private static int largeCharHeight = 13;

   static {
      // A failed load is swallowed, leaving that sheet and any sheet after it null.
      try {
         smallFont = Image.createImage("/SmallChars.i");
         mediumFont = Image.createImage("/MediumChars.i");
         largeFont = Image.createImage("/LargeChars.i");
      } catch (Exception e) {
         ;
      }
   }

   /**
    * size 1 is small, 2 medium and any other value large. align 0 puts the left edge at x, 1
    * centres on x, and anything else right-aligns so the text ends at x. Sizes outside 1 to 3
    * advance 0, so every glyph lands on the same spot.
    */
   public static void drawText(String text, int x, int y, int size, int align) {
      if(align == 2) {
         x += -1;
      }

      // The measuring loop moves x past every advance, so x - startX becomes the total width.
      int startX = x;

      // Measure the text width first
      for(int i = 0; i < text.length(); ++i) {
         x += charAdvance(text.charAt(i), size);
      }

      int drawX;
      if(align == 0) {
         drawX = startX;
      } else if(align == 1) {
         // Example: width 30 with x at 64 gives drawX 49.
         drawX = startX - (x - startX) / 2;
      } else {
         drawX = startX - (x - startX);
      }

      for(int i = 0; i < text.length(); ++i) {
         // Map the character to its glyph index in the font sheet (10 glyphs per row)
         int glyph = text.charAt(i);
         if(glyph >= 65 && glyph <= 90) {
            glyph = glyph - 65;
         } else if(glyph >= 97 && glyph <= 122) {
            glyph = glyph - 97;
         } else if(glyph >= 49 && glyph <= 57) {
            glyph = glyph - 49 + 26;
         } else if(glyph == 48) {
            glyph = 35;
         } else if(glyph == 58) {
            glyph = 36;
         } else if(glyph == 45) {
            glyph = 37;
         } else if(glyph == 40) {
            glyph = 38;
         } else if(glyph == 41) {
            glyph = 39;
         } else if(glyph == 46) {
            glyph = 40;
         } else if(glyph == 47) {
            glyph = 41;
         } else if(glyph == 38) {
            glyph = 42;
         } else if(glyph == 34) {
            glyph = 43;
         } else if(glyph == 39) {
            glyph = 43;
         } else if(glyph == 64) {
            glyph = 44;
         } else if(glyph == 33) {
            glyph = 45;
         } else if(glyph == 44) {
            glyph = 46;
         } else if(glyph == 63) {
            glyph = 47;
         } else if(glyph == 42) {
            glyph = 48;
         } else if(glyph == 35) {
            glyph = 49;
         } else {
            glyph = 50;
         }

         int advance = charAdvance(text.charAt(i), size);
         // The sheet is shifted so that cell (glyph % 10, row) lands at drawX, y. For example,
         // glyph 37 in the small font is row 3, column 7, so the sheet is drawn at drawX - 63, y -
         // 21.
         int row = glyph / 10;
         if(size == 1) {
            GameCanvas.buffer.setClip(drawX, y, smallCharWidth, smallCharHeight);
            GameCanvas.buffer.drawImage(smallFont, drawX - (glyph - row * 10) * smallCharWidth, y - smallCharHeight * row, Graphics.TOP | Graphics.LEFT);
         } else if(size == 2) {
            GameCanvas.buffer.setClip(drawX, y, mediumCharWidth, mediumCharHeight);
            GameCanvas.buffer.drawImage(mediumFont, drawX - (glyph - row * 10) * mediumCharWidth, y - mediumCharHeight * row, Graphics.TOP | Graphics.LEFT);
         } else {
            GameCanvas.buffer.setClip(drawX, y, largeCharWidth, largeCharHeight);
            GameCanvas.buffer.drawImage(largeFont, drawX - (glyph - row * 10) * largeCharWidth, y - largeCharHeight * row, Graphics.TOP | Graphics.LEFT);
         }

         drawX += advance;
      }

      // Resets the clip to the full 128x116 area so later drawing is not confined to the last
      // glyph cell.
      GameCanvas.buffer.setClip(0, 0, 128, 116);
   }

   /**
    * Picks the step by nested character groups. Characters in no group get the size's default of
    * 6, 8 or 10, and sizes outside 1 to 3 return 0.
    */
   private static int charAdvance(char c, int size) {
      if(size == 1) {
         // Small size examples: 'M' 7, '1' 4, 'I' 3, 'W' 8, '-' 8, 'A' 6.
         if(c != 71 && c != 103 && c != 77 && c != 109 && c != 78 && c != 110 && c != 35 && c != 79 && c != 111 && c != 81 && c != 113 && c != 84 && c != 116 && c != 42 && c != 86 && c != 118 && c != 88 && c != 120 && c != 89 && c != 121 && c != 38 && c != 52 && c != 53 && c != 54 && c != 55 && c != 56 && c != 57 && c != 48) {
            if(c != 49 && c != 40 && c != 41 && c != 47) {
               if(c != 73 && c != 105 && c != 46 && c != 39 && c != 44 && c != 58 && c != 33) {
                  if(c != 87 && c != 119) {
                     return c == 45?8:6;
                  } else {
                     return 8;
                  }
               } else {
                  return 3;
               }
            } else {
               return 4;
            }
         } else {
            return 7;
         }
      } else if(size == 2) {
         // Medium size examples: 'A' 9, 'C' 7, 'N' 10, '.' 4, 'M' 12, 'Y' 11, 'I' and '1' 6, '-'
         // 5, 'B' 8.
         if(c != 65 && c != 97 && c != 72 && c != 104 && c != 75 && c != 107 && c != 82 && c != 114 && c != 88 && c != 120 && c != 42 && c != 38) {
            if(c != 74 && c != 106 && c != 67 && c != 99 && c != 83 && c != 115 && c != 47 && c != 90 && c != 122 && c != 50 && c != 52 && c != 53 && c != 54 && c != 55 && c != 56 && c != 57 && c != 48 && c != 40 && c != 41 && c != 63 && c != 51) {
               if(c != 78 && c != 110 && c != 84 && c != 116) {
                  if(c != 58 && c != 33 && c != 44 && c != 46 && c != 39) {
                     if(c != 77 && c != 109 && c != 87 && c != 119) {
                        if(c != 89 && c != 121 && c != 38) {
                           if(c != 73 && c != 105 && c != 49) {
                              return c == 45?5:8;
                           } else {
                              return 6;
                           }
                        } else {
                           return 11;
                        }
                     } else {
                        return 12;
                     }
                  } else {
                     return 4;
                  }
               } else {
                  return 10;
               }
            } else {
               return 7;
            }
         } else {
            return 9;
         }
      } else if(size == 3) {
         // Large size examples: 'C' 9, 'K' 11, '2' 8, 'M' 13, 'I' 6, 'Y' 12, '?' 7, '.' and '-' 4,
         // 'A' 10.
         if(c != 67 && c != 99 && c != 74 && c != 106 && c != 79 && c != 111 && c != 64 && c != 83 && c != 115 && c != 52 && c != 53 && c != 54 && c != 64 && c != 42 && c != 35) {
            if(c != 75 && c != 107 && c != 78 && c != 110 && c != 82 && c != 114 && c != 38 && c != 84 && c != 116) {
               if(c != 50 && c != 51 && c != 55 && c != 56 && c != 57 && c != 48 && c != 90 && c != 122) {
                  if(c != 77 && c != 109 && c != 87 && c != 119) {
                     if(c != 73 && c != 105 && c != 49 && c != 40 && c != 41 && c != 47) {
                        if(c != 89 && c != 121) {
                           if(c == 63) {
                              return 7;
                           } else if(c != 59 && c != 45 && c != 46 && c != 39 && c != 58) {
                              return c == 45?5:10;
                           } else {
                              return 4;
                           }
                        } else {
                           return 12;
                        }
                     } else {
                        return 6;
                     }
                  } else {
                     return 13;
                  }
               } else {
                  return 8;
               }
            } else {
               return 11;
            }
         } else {
            return 9;
         }
      } else {
         return 0;
      }
   }
}
