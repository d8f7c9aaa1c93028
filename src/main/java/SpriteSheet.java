/*
 * Parses one binary sprite record into module, frame, box, animation, palette and variant tables,
 * then cuts per-palette images out of the embedded PNG and draws modules, frames and animation
 * frames with Graphics.drawRegion. load must run first. buildImages or setPalette then fill
 * images[palette][module] through cut, which decodes the PNG lazily in source() and recolours
 * pixels in the static buffer that every sheet shares. drawFrame places each remapped module
 * around an origin, drawAnimFrame adds an aframe's offset and flags, and drawAnimated steps a
 * counter kept per animation. frameBox and animFrameBox work out the same geometry as rectangles
 * without drawing, and releaseData drops the PNG bytes once no other palette can need recutting.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;

/**
 * SpriteSheet - one sheet of a sprite pack: modules (rectangles of one PNG), frames (modules
 * placed around an origin, plus collision boxes), animations (timed frames), palettes and
 * weapon variants. Flags everywhere: bit 0 = flip X, bit 1 = flip Y; higher bits are ignored.
 * <p>
 * Record layout, as handed to {@link #load} (all little-endian):
 * <pre>
 * s32  format                      bit 0x40000 = wide (7-byte) aframes
 * u16  M; M x (s16 x, s16 y, s16 w, s16 h)             module rectangles in the PNG
 * u16  F; F x (u8 parts, u8 boxes)                      per-frame counts
 *      sum(parts) x (s16 module, s16 dx, s16 dy, s16 flags)   -> frameModules
 *      sum(boxes) x (s16 left, s16 top, s16 right, s16 bottom) box k of a frame = type k
 * u16  A; A x u8 aframes                                -> frameCounts
 *      sum(aframes) x aframe, copied as is into frameData:
 *        narrow (5 bytes): u8 frame, u8 duration, s8 dx, s8 dy, u8 flags
 *        wide   (7 bytes): u8 frame, u8 duration, s16 dx, s16 dy, u8 flags
 * u8   P (>= 1) palettes; u16 C; P x C x s32 ARGB       row 0 = colours as in the PNG,
 *                                                       row k = their replacements in palette k
 * u8   V variants; V x (u8 n, n x (s16 from, s16 to))  module remaps while variant v is on
 * s32  L; L bytes PNG                                   L = 0: pixels come from another sheet
 * </pre>
 * Duration 0 holds the aframe forever. A missing animation, frame or module draws nothing.
 */
final class SpriteSheet {
   // flags -> MIDP transform: flip X = mirror, flip Y = mirror rot 180, both = rot 180
   private static final int[] TRANSFORMS = {Sprite.TRANS_NONE, Sprite.TRANS_MIRROR, Sprite.TRANS_MIRROR_ROT180, Sprite.TRANS_ROT180};
   // the record of an empty sheet (readRecord gives null for an empty entry)
   private static final byte[] EMPTY = {0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 1, 0, 0, 0, 0, 0, 0, 0};
   /**
    * One recolouring buffer for all sheets. cut grows it when a module has more than 240 * 320
    * pixels and never shrinks it, and its contents only matter during a single cut call.
    */
   static int[] pixels = new int[240 * 320];
   /**
    * Only bit 0x40000 of it is read here, to pick the aframe stride.
    */
   int format;
   /**
    * Per animation, the index of its first aframe counted in aframes; multiply by stride to get
    * the byte offset in frameData.
    */
   short[] frameStart;
   /**
    * Aframes per animation. A count of 0 makes hasAnim false, so that animation draws nothing.
    */
   short[] frameCounts;
   /**
    * Raw aframes, stride bytes each, decoded on every draw.
    */
   byte[] frameData;
   /**
    * Prefix sums of module parts per frame, F + 1 entries. Frame f owns parts frameOffsets[f] up
    * to frameOffsets[f + 1] - 1, and each part is four shorts in frameModules.
    */
   short[] frameOffsets;
   /**
    * Four shorts per part: module, dx, dy, flags.
    */
   short[] frameModules;
   /**
    * Its length is the module count that every range check uses.
    */
   short[] moduleWidths;
   /**
    * images[palette][module]; a slot stays null until cut fills it.
    */
   Image[][] images;
   /**
    * Row drawModule uses; setPalette maps any out-of-range value to 0.
    */
   int palette;
   private short[] moduleX;
   private short[] moduleY;
   private short[] moduleHeights;
   /**
    * Prefix sums of boxes per frame, laid out like frameOffsets.
    */
   private short[] boxOffsets;
   /**
    * Four shorts per box: left, top, right, bottom.
    */
   private short[] boxes;
   /**
    * Row 0 holds source colours and row k the replacement at the same index.
    */
   private int[][] palettes;
   /**
    * Per variant, flat (from, to) module pairs.
    */
   private short[][] variantMaps;
   /**
    * -1 makes remap return every module unchanged.
    */
   private int variant = -1;
   /**
    * Current aframe per animation for drawAnimated. Every draw of one animation on this sheet
    * through drawAnimated advances the same counter.
    */
   private int[] animFrame;
   /**
    * Ticks already spent on the current aframe.
    */
   private int[] animTick;
   /**
    * Bytes per aframe: 5 for narrow records, 7 for wide ones.
    */
   private int stride;
   /**
    * Bit p set once setPalette has built palette p.
    */
   private int paletteReady;
   /**
    * Record bytes, kept for decoding the PNG until releaseData clears them.
    */
   private byte[] data;
   /**
    * Read cursor into data, advanced by every u8 call.
    */
   private int pos;
   /**
    * Where the PNG starts inside data.
    */
   private int pngOff;
   /**
    * PNG length; 0 means this sheet has no pixels of its own.
    */
   private int pngLen;
   /**
    * Decoded PNG, cached by source().
    */
   private Image source;

   /**
    * Reads the record strictly in layout order through the pos cursor, so the statement order must
    * match the layout. A null record becomes EMPTY, whose 18 bytes give format 0, no modules,
    * frames or animations, one palette of no colours, no variants and a PNG length of 0.
    */
   void load(byte[] d, int off) {
      if (d == null) {
         d = EMPTY;
         off = 0;
      }
      data = d;
      pos = off;
      format = s32();
      stride = (format & 0x40000) != 0 ? 7 : 5;
      // n is reused as the count of each section in turn.
      int n = s16();
      int i;
      int j;
      moduleX = new short[n];
      moduleY = new short[n];
      moduleWidths = new short[n];
      moduleHeights = new short[n];
      for (i = 0; i < n; i++) {
         moduleX[i] = (short) s16();
         moduleY[i] = (short) s16();
         moduleWidths[i] = (short) s16();
         moduleHeights[i] = (short) s16();
      }
      // frames: counts first, then all module entries, then all boxes
      n = s16();
      // With n + 1 entries, frame f's range is [frameOffsets[f], frameOffsets[f + 1]) and entry 0
      // stays 0. For example, part counts 2 and 3 give {0, 2, 5}.
      frameOffsets = new short[n + 1];
      boxOffsets = new short[n + 1];
      for (i = 0; i < n; i++) {
         // The counts come interleaved: each frame's u8 part count, then its u8 box count.
         frameOffsets[i + 1] = (short) (frameOffsets[i] + u8());
         boxOffsets[i + 1] = (short) (boxOffsets[i] + u8());
      }
      // All parts follow all the counts, four shorts each; 5 parts give 20 shorts.
      frameModules = shorts(frameOffsets[n] << 2);
      // The boxes come after every part.
      boxes = shorts(boxOffsets[n] << 2);
      // animations: counts, then the raw aframes
      n = s16();
      frameStart = new short[n];
      frameCounts = new short[n];
      animFrame = new int[n];
      animTick = new int[n];
      // j keeps the running aframe total, so frameStart[i] is the number of aframes before
      // animation i. For example, counts 3 and 2 give frameStart {0, 3} and j = 5.
      for (i = j = 0; i < n; i++) {
         frameStart[i] = (short) j;
         j += frameCounts[i] = (short) u8();
      }
      frameData = new byte[j * stride];
      System.arraycopy(d, pos, frameData, 0, frameData.length);
      pos += frameData.length;
      // Java evaluates array dimensions left to right, so the u8 palette count is read before the
      // u16 colour count, as the layout requires. Every palette has the same colour count.
      palettes = new int[u8()][s16()];
      for (i = 0; i < palettes.length; i++) {
         for (j = 0; j < palettes[i].length; j++) palettes[i][j] = s32();
      }
      // Each map is a u8 pair count followed by two shorts per pair.
      variantMaps = new short[u8()][];
      for (i = 0; i < variantMaps.length; i++) variantMaps[i] = shorts(u8() << 1);
      // The PNG is only located here, not decoded, so data must still be held when source() first
      // runs.
      pngLen = s32();
      pngOff = pos;
   }

   /**
    * Masking turns the signed byte into 0..255.
    */
   private int u8() {
      return data[pos++] & 0xFF;
   }

   /**
    * Little-endian: low byte first. The short cast sign-extends, so bytes 0xFF, 0xFF read as -1.
    */
   private int s16() {
      return (short) (u8() | u8() << 8);
   }

   /**
    * The byte shifted by 24 supplies the sign bit on its own.
    */
   private int s32() {
      return u8() | u8() << 8 | u8() << 16 | u8() << 24;
   }

   private short[] shorts(int n) {
      short[] a = new short[n];
      for (int i = 0; i < n; i++) a[i] = (short) s16();
      return a;
   }

   /** Builds images[pal][first..last] (last -1 = every module). The reserved argument is unused. */
   void buildImages(int pal, int first, int last, int reserved) {
      // Allocated only once, sized by the palette and module counts at that moment.
      if (images == null) images = new Image[palettes.length][moduleWidths.length];
      // first and last must be valid module indexes; last -1 stands for the final module.
      if (last == -1) last = moduleWidths.length - 1;
      for (int m = first; m <= last; m++) {
         // Modules already built are skipped. cut gives null without a PNG, which leaves the slot
         // null so a later call tries again.
         if (images[pal][m] == null) images[pal][m] = cut(pal, m);
      }
   }

   /** Same, with this sheet's rectangles cut from the PNG and palettes of src. */
   void buildImages(int pal, int first, int last, SpriteSheet src) {
      // Borrows the other sheet's PNG bytes, PNG position, decoded image and palettes; only the
      // rectangles are this sheet's own. src must still hold its PNG, as bytes or decoded, or
      // nothing gets cut.
      data = src.data;
      pngOff = src.pngOff;
      pngLen = src.pngLen;
      source = src.source;
      palettes = src.palettes;
      buildImages(pal, first, last, -1);
   }

   /** Drops the PNG; kept while other palettes may still need building. Tables and images stay. */
   void releaseData() {
      // With one palette, every image this sheet can use comes from palette 0, which buildImages
      // has already cut. With two or more, setPalette may still have to recolour from the PNG.
      if (palettes.length < 2) {
         data = null;
         source = null;
      }
   }

   private Image source() {
      // Decodes at most once and caches the result; it needs a PNG length above 0 and bytes still
      // held.
      if (source == null && pngLen > 0 && data != null) source = Image.createImage(data, pngOff, pngLen);
      return source;
   }

   // image of module m in palette p, or null without a PNG
   private Image cut(int p, int m) {
      // Palette 0 returns the module region as it is. Any other palette reads the ARGB pixels and
      // swaps every pixel that exactly matches a row 0 colour for the colour at the same index in
      // row p; pixels that match nothing keep their colour.
      Image src = source();
      if (src == null) return null;
      int x = moduleX[m];
      int y = moduleY[m];
      int w = moduleWidths[m];
      int h = moduleHeights[m];
      if (p == 0) return Image.createImage(src, x, y, w, h, 0);
      if (pixels.length < w * h) pixels = new int[w * h];
      src.getRGB(pixels, 0, w, x, y, w, h);
      int[] from = palettes[0];
      int[] to = palettes[p];
      // Every pixel is tested against up to C colours, so the cost is w * h * C. The first match
      // wins, so a colour listed twice in row 0 always maps through its first index.
      for (int i = w * h; --i >= 0; ) {
         for (int c = 0; c < from.length; c++) {
            if (pixels[i] == from[c]) {
               pixels[i] = to[c];
               break;
            }
         }
      }
      // The alpha flag is true, so transparent pixels stay transparent in the recoloured image.
      return Image.createRGBImage(pixels, w, h, true);
   }

   /** Selects the palette for later draws; the first time, builds it for every module already built. */
   void setPalette(int p) {
      // Builds palette p only once, and only for modules that some other palette already built.
      // For example, with modules 0..3 built in palette 0, setPalette(2) cuts exactly those four
      // in palette 2. After releaseData nothing new is built.
      if (p < 0 || p >= palettes.length) p = 0;
      palette = p;
      if (images != null && data != null && (paletteReady & 1 << p) == 0) {
         paletteReady |= 1 << p;
         for (int m = 0; m < images[p].length; m++) {
            // The loop stops as soon as the slot is filled. Slot p itself is still null when it is
            // tested, so it never triggers a cut.
            for (int q = 0; q < images.length && images[p][m] == null; q++) {
               if (images[q][m] != null) images[p][m] = cut(p, m);
            }
         }
      }
   }

   /** Weapon variant: -1 = none, else the remap installed by setFrameSet (or the record's). */
   void setVariant(int v) {
      // No range check here; remap ignores a variant it has no map for.
      variant = v;
   }

   int getVariant() {
      return variant;
   }

   /** map holds (from, to) module pairs used while variant v is on. */
   void setFrameSet(int v, short[] map) {
      // Grows the table so v can go past the record's variant count. Slots in between stay null,
      // meaning no remap, and v's map from the record is replaced.
      if (v >= variantMaps.length) {
         short[][] t = new short[v + 1][];
         System.arraycopy(variantMaps, 0, t, 0, variantMaps.length);
         variantMaps = t;
      }
      variantMaps[v] = map;
   }

   /**
    * Linear search of the pairs: the first matching from wins, and an unmatched module passes
    * through. A trailing odd entry is never read.
    */
   private int remap(int m) {
      short[] map;
      if (variant >= 0 && variant < variantMaps.length && (map = variantMaps[variant]) != null) {
         for (int i = 0; i + 1 < map.length; i += 2) {
            if (map[i] == m) return map[i + 1];
         }
      }
      return m;
   }

   private boolean hasAnim(int anim) {
      return anim >= 0 && anim < frameCounts.length && frameCounts[anim] > 0;
   }

   /** Aframes of anim; 1 for a missing one, so callers can use it as a modulus. */
   int frameCount(int anim) {
      // Returning 1 keeps a modulus by frameCount from ever dividing by zero.
      return hasAnim(anim) ? frameCounts[anim] : 1;
   }

   int frameDuration(int anim, int aframe) {
      if (!hasAnim(anim) || aframe < 0 || aframe >= frameCounts[anim]) return 1;
      // Duration is the byte at +1. It is 1 for an invalid aframe, and 0 means hold forever.
      return frameData[(frameStart[anim] + aframe) * stride + 1] & 0xFF;
   }

   // signed aframe offsets at +2 (x) and +3 or +4 (y)
   private int aframeX(int k) {
      // Wide: the unsigned low byte plus the signed high byte shifted, giving an s16. For example,
      // 0x10, 0xFF gives 16 - 256 = -240. Narrow: the byte is already signed.
      return stride == 7 ? (frameData[k + 2] & 0xFF) + (frameData[k + 3] << 8) : frameData[k + 2];
   }

   private int aframeY(int k) {
      // The wide y sits at +4 and +5, the narrow y at +3.
      return stride == 7 ? (frameData[k + 4] & 0xFF) + (frameData[k + 5] << 8) : frameData[k + 3];
   }

   /** Draws module m with its top-left at (x, y), flipped in place. Works before buildImages too. */
   void drawModule(Graphics g, int m, int x, int y, int flags) {
      if (m < 0 || m >= moduleWidths.length) return;
      // Built images are used first.
      Image img = images != null ? images[palette][m] : null;
      int sx = 0;
      int sy = 0;
      // Fallbacks: with palette 0 the region is drawn straight from the whole PNG at the module's
      // position, so nothing is cut. Any other palette cuts a fresh recoloured image on every such
      // draw without caching it.
      if (img == null) {
         // not built: recolour it, or draw straight from the PNG
         if (palette != 0) {
            img = cut(palette, m);
         } else if ((img = source()) != null) {
            sx = moduleX[m];
            sy = moduleY[m];
         }
         if (img == null) return;
      }
      // Anchor 20 is Graphics.TOP | Graphics.LEFT. drawRegion puts the transformed region's
      // top-left at (x, y), so the flip happens in place.
      g.drawRegion(img, sx, sy, moduleWidths[m], moduleHeights[m], TRANSFORMS[flags & 3], x, y, 20);
   }

   /** Draws frame with its origin at (x - offX, y - offY). */
   void drawFrame(Graphics g, int frame, int x, int y, int flags, int offX, int offY) {
      // frameOffsets.length - 1 is the frame count.
      if (frame < 0 || frame >= frameOffsets.length - 1) return;
      x -= offX;
      y -= offY;
      // Parts draw in record order, so later parts cover earlier ones.
      for (int i = frameOffsets[frame] << 2; i < frameOffsets[frame + 1] << 2; i += 4) {
         int m = remap(frameModules[i]);
         if (m < 0 || m >= moduleWidths.length) continue;
         // Flipping X mirrors the part offset around the origin and subtracts the width. For dx 4,
         // width 10 and x 100 the module's left edge is at 104 unflipped, and at 86 flipped, with
         // its right edge at 96.
         int px = (flags & 1) != 0 ? x - frameModules[i + 1] - moduleWidths[m] : x + frameModules[i + 1];
         int py = (flags & 2) != 0 ? y - frameModules[i + 2] - moduleHeights[m] : y + frameModules[i + 2];
         // Part flags are XORed with the frame flags, so a flipped part inside a flipped frame
         // comes out unflipped.
         drawModule(g, m, px, py, (flags ^ frameModules[i + 3]) & 3);
      }
   }

   void drawAnimFrame(Graphics g, int anim, int aframe, int x, int y, int flags, int offX, int offY) {
      if (!hasAnim(anim) || aframe < 0 || aframe >= frameCounts[anim]) return;
      int k = (frameStart[anim] + aframe) * stride;
      int dx = aframeX(k);
      int dy = aframeY(k);
      // The aframe offset is mirrored by the caller's flags, and the aframe's flags, in its last
      // byte, are XORed in.
      drawFrame(g, frameData[k] & 0xFF, (flags & 1) != 0 ? x - dx : x + dx, (flags & 2) != 0 ? y - dy : y + dy,
            flags ^ frameData[k + stride - 1] & 0xFF, offX, offY);
   }

   /**
    * Draws anim on its own counter and advances it one tick. True once the last aframe has run:
    * with loop it starts over, without it stays there and keeps returning true.
    */
   boolean drawAnimated(Graphics g, int anim, int x, int y, int flags, int offX, int offY, boolean loop) {
      // A missing animation reports done at once, so callers that wait for the end never hang.
      if (!hasAnim(anim)) return true;
      int f = animFrame[anim];
      drawAnimFrame(g, anim, f, x, y, flags, offX, offY);
      int d = frameDuration(anim, f);
      // Done when the last aframe is shown and it either holds forever (duration 0) or is on its
      // final tick. With 3 aframes of duration 2, calls 1 and 2 show aframe 0, calls 3 and 4 show
      // aframe 1, and call 6 returns true.
      if (f == frameCounts[anim] - 1 && (d == 0 || animTick[anim] >= d - 1)) {
         if (loop) {
            animFrame[anim] = 0;
            animTick[anim] = 0;
         }
         return true;
      }
      // Duration 0 never advances.
      if (d != 0 && ++animTick[anim] >= d) {
         animTick[anim] = 0;
         animFrame[anim]++;
      }
      return false;
   }

   /** {0, 0, w, h} of module m. */
   void moduleBox(short[] out, int m) {
      // An invalid module leaves all zeros.
      out[0] = out[1] = out[2] = out[3] = 0;
      if (m < 0 || m >= moduleWidths.length) return;
      out[2] = moduleWidths[m];
      out[3] = moduleHeights[m];
   }

   /**
    * [left, top, right, bottom] of frame: type -1 = union of its modules, else its box of that
    * type. A missing box gives {0, 0, 0, 0} with no flip or offset applied.
    */
   void frameBox(short[] out, int frame, int type, int flags, int offX, int offY) {
      out[0] = out[1] = out[2] = out[3] = 0;
      if (frame < 0 || frame >= frameOffsets.length - 1) return;
      int l;
      int t;
      int r;
      int b;
      // Type -1 unions the part rectangles in frame space, using remapped module sizes. Part flags
      // are ignored, since a flipped part covers the same rectangle.
      if (type < 0) {
         int i = frameOffsets[frame] << 2;
         if (i == frameOffsets[frame + 1] << 2) return;
         l = t = Integer.MAX_VALUE;
         r = b = Integer.MIN_VALUE;
         for (; i < frameOffsets[frame + 1] << 2; i += 4) {
            int m = remap(frameModules[i]);
            if (m < 0 || m >= moduleWidths.length) continue;
            l = Math.min(l, frameModules[i + 1]);
            t = Math.min(t, frameModules[i + 2]);
            r = Math.max(r, frameModules[i + 1] + moduleWidths[m]);
            b = Math.max(b, frameModules[i + 2] + moduleHeights[m]);
         }
         // l > r only when every part's module was out of range, which leaves the MAX and MIN
         // starting values in place.
         if (l > r) return;
      } else {
         // Type k is the frame's k-th box; a frame with fewer boxes gives zeros.
         if (type >= boxOffsets[frame + 1] - boxOffsets[frame]) return;
         int i = (boxOffsets[frame] + type) << 2;
         l = boxes[i];
         t = boxes[i + 1];
         r = boxes[i + 2];
         b = boxes[i + 3];
      }
      // Flipping negates and swaps the edges so left stays at most right: l -5 and r 10 become -10
      // and 5. Then offX is subtracted, as drawFrame does.
      out[0] = (short) (((flags & 1) != 0 ? -r : l) - offX);
      out[1] = (short) (((flags & 2) != 0 ? -b : t) - offY);
      out[2] = (short) (((flags & 1) != 0 ? -l : r) - offX);
      out[3] = (short) (((flags & 2) != 0 ? -t : b) - offY);
   }

   /** frameBox of the aframe's frame, moved by the aframe offset like drawAnimFrame. */
   void animFrameBox(short[] out, int anim, int aframe, int type, int flags, int offX, int offY) {
      out[0] = out[1] = out[2] = out[3] = 0;
      if (!hasAnim(anim) || aframe < 0 || aframe >= frameCounts[anim]) return;
      int k = (frameStart[anim] + aframe) * stride;
      frameBox(out, frameData[k] & 0xFF, type, flags ^ frameData[k + stride - 1] & 0xFF, offX, offY);
      // A missing box stays all zero so callers can test for it. A real box of exactly {0, 0, 0,
      // 0} is also left unmoved.
      if (out[0] == 0 && out[1] == 0 && out[2] == 0 && out[3] == 0) return;
      // The offset sign follows only the caller's flags, as in drawAnimFrame.
      int dx = (flags & 1) != 0 ? -aframeX(k) : aframeX(k);
      int dy = (flags & 2) != 0 ? -aframeY(k) : aframeY(k);
      out[0] += dx;
      out[1] += dy;
      out[2] += dx;
      out[3] += dy;
   }
}
