/*
 * Lays out text inside a rectangle and pages through it, caching the character count of each
 * wrapped line. With the cache, earlier pages can be found again without measuring from the start.
 * Most layout state is static, so every instance shares one text, one line cache and one scroll
 * position. setBounds() and setText() reset that state, and layoutLines() measures lines from
 * topLine down to the height limit and sets the scrolling flag. paint() draws the lines layout
 * counted. handleInput() and scrollDown() move topLine and re-run layout, while scrollUp() only
 * moves topLine.
 */
import javax.microedition.lcdui.Graphics;

public final class TextScroller {
   public Main game;
   public static String text;
   public long position;
   public int x;
   public int y;
   public int maxWidth;
   public int fontHeight;
   public static int lineStart;
   public static int lineIndex;
   public boolean multiline = true;
   public boolean singleLine = false;
   public boolean bottomAligned = false;
   // measurement
   public static int topLine;
   public static int visibleLines;
   public static int charOffset;
   // character count of each laid-out line, -1 while not yet measured
   public static short[] lineLengths = new short[100];
   /**
    * Time of the last accepted scroll. It is passed back to hasPendingTap, and only a non-negative
    * result from that call lets a scroll happen.
    */
   public static long lastScrollTime;

   public TextScroller(Main game) {
      this.game = game;
   }

   public final void setBounds(long position, int maxWidth, int fontHeight) {
      this.position = position;
      this.x = Main.xOf(position);
      this.y = Main.yOf(position);
      this.maxWidth = maxWidth;
      this.fontHeight = fontHeight;
      topLine = 0;
      charOffset = 0;
      scrolling = true;
      this.clearLineLengths();
   }

   public final void setText(String newText) {
      text = newText;
      this.clearLineLengths();
      this.reset();
      this.layoutLines();
   }

   public final void handleInput() {
      long now;
      if ((now = this.game.hasPendingTap(lastScrollTime, 2000)) >= 0L) {
         int key = this.game.readDirectionKey();
         int previousTop = topLine;
         if (key == 1) {
            this.scrollUp();
         } else if (key == 4) {
            topLine += visibleLines;
         }

         if (topLine < 0) {
            topLine = 0;
         } else if (topLine > previousTop && !this.isScrolling()) {
            topLine = previousTop;
         }

         if (topLine != previousTop) {
            this.layoutLines();
            GameFlow.markDirty(true);
            lastScrollTime = now;
         }

      }
   }

   public final void layoutLines() {
      // The y value from the bounds position is the limit for lineY. lineY starts just after
      // lineStart, which is 0 right after reset, since reset sets lineStart to -1.
      int lineY = lineStart + 1;
      visibleLines = 0;
      // charOffset becomes the first character of topLine, summed from the cached lengths of the
      // lines above it.
      this.computeCharOffset();

      int len = charOffset;
      int limit = -1;

      while(len < text.length() && lineY < this.y && topLine + visibleLines < 100) {
         limit = this.game.measureLine(limit, text, len, this.fontHeight, this.maxWidth);
         // Each line is measured once, and later passes reuse its cached count.
         if (lineLengths[topLine + visibleLines] < 0) {
            lineLengths[topLine + visibleLines] = (short)this.game.measureChars(limit, this.x, text, len);
         }

         lineY += game.lineAdvance(limit);
         // In single-line mode the line must end strictly above y and visibleLines stays 0.
         // Otherwise a line ending exactly at y still counts.
         if (singleLine ? lineY < this.y : lineY <= this.y) {
            len += lineLengths[topLine + visibleLines];
            if (!this.singleLine) {
               ++visibleLines;
            }
         }
      }

      if (this.multiline) {
         // Text left after the last fitting line, with cache room to spare, means another page
         // exists.
         if (len < text.length() && topLine + visibleLines < 100) {
            setScrolling(true);
         } else {
            setScrolling(false);
         }
      } else {
         if (charOffset < text.length()) {
            setScrolling(true);
         } else {
            setScrolling(false);
         }
      }
   }

   public final void paint(Graphics graphics) {
      this.game.setClipPosition(this.position);
      // 17 and 20 equal the Graphics HCENTER|TOP and LEFT|TOP anchor combinations.
      int anchor = this.bottomAligned ? 17 : 20;
      this.game.drawText(graphics, text, charOffset, lineStart + lineIndex + 1, lineLengths, topLine, visibleLines, this.fontHeight, this.maxWidth, anchor);
      this.game.restoreClip();
   }

   public final void scrollDown() {
      // Unlike key 4 in handleInput, this advances even when isScrolling() is false.
      topLine += visibleLines;
      this.layoutLines();
      GameFlow.markDirty(true);
   }

   public final boolean canScroll() {
      return true;
   }

   public static boolean scrolling;

   public final boolean isScrolling() {
      return scrolling;
   }

   // only refreshes the game state when the scrolling flag actually changes
   public final void setScrolling(boolean scroll) {
      if (scroll != scrolling) {
         scrolling = scroll;
         GameFlow.refreshState();
      }
   }

   public final void clearLineLengths() {
      int index = 0;

      while(true) {
         if (index >= 100) {
            return;
         }

         lineLengths[index] = -1;
         ++index;
      }
   }

   public final void reset() {
      topLine = 0;
      charOffset = 0;
      scrolling = true;
      lineStart = -1;
      lineIndex = 0;
   }

   public final void computeCharOffset() {
      charOffset = 0;

      for(int index = 0; index < topLine; ++index) {
         // The lines above topLine are cached because topLine advances only by visibleLines, which
         // counts lines that layoutLines has just measured.
         charOffset += lineLengths[index];
      }

   }

   public final void scrollUp() {
      int offset = charOffset;
      int height = this.game.lineAdvance(this.game.measureLine(-1, text, offset, this.fontHeight, this.maxWidth));

      while(height <= this.y && topLine > 0) {
         --topLine;
         // Stepping back by the cached length of the previous line puts offset at that line's
         // first character.
         offset -= lineLengths[topLine];
         int line = this.game.measureLine(-1, text, offset, this.fontHeight, this.maxWidth);
         height += this.game.lineAdvance(line);
      }

   }
}
