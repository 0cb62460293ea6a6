/*
 * Reads a sprite sheet description from a data stream and draws its animation frames. load fills
 * parallel tables: bitmap rectangles in coords, per-animation runs of four-byte entries located
 * through spanStarts and spanCounts, optional box bytes, per-action frame and duration lists, and
 * motion records. drawFrame walks one animation's run, looks up each bitmap rectangle, applies
 * offsets and flips, clips to a 176 by 208 area and draws through GameCanvas. drawFrame needs load
 * to have run and reads sheetImage, which load does not set.
 */
import java.io.DataInputStream;

import javax.microedition.lcdui.Image;

public final class SpriteSheet {
  public final void drawFrame(int frameIndex, int x, int y, boolean flipH, boolean flipV) {
     byte[] animData = entries;
     // spanStarts and spanCounts count entries, so both are multiplied by 4 to get byte positions;
     // with a start of 3 and a count of 2 the loop reads bytes 12 to 19.
     int frameEnd = spanStarts[frameIndex] * 4 + spanCounts[frameIndex] * 4;
     // each entry: 14-bit sprite index with 2 flip bits, then x and y offsets
     for (int bufferOffset = spanStarts[frameIndex] * 4; bufferOffset < frameEnd; bufferOffset += 4) {
         // With entry bytes 5 and 0xC1, flipBits is 3 and spriteIndex is 5 + (1 << 8) = 261.
         int flipBits = (animData[bufferOffset + 1] & 255) >> 6;
         int spriteIndex = ((animData[bufferOffset + 0] & 255) + ((animData[bufferOffset + 1] & 63) << 8));
         short srcX = 0;
         short srcY = 0;
         short drawW = 0;
         short drawH = 0;
         // With halfStride each bitmap has two shorts, width and height, and is read from source
         // 0,0. Otherwise it has four, x, y, width and height, so index 261 starts at
         // coords[1044].
         if (halfStride) {
             spriteIndex = spriteIndex << 1;
             drawW = coords[spriteIndex + 0];
             drawH = coords[spriteIndex + 1];
         } else {
             spriteIndex = spriteIndex << 2;
             srcX = coords[spriteIndex + 0];
             srcY = coords[spriteIndex + 1];
             drawW = coords[spriteIndex + 2];
             drawH = coords[spriteIndex + 3];
         }
         int drawX = x;
         int drawY = y;
         // Mirroring the whole frame negates the entry's offset and toggles that axis's flip bit,
         // so an entry stored flipped is drawn unflipped.
         if (flipH) {
             drawX -= animData[bufferOffset + 2];
             flipBits ^= 2;
         } else {
             drawX += animData[bufferOffset + 2];
         }
         if (flipV) {
             drawY -= animData[bufferOffset + 3];
             flipBits ^= 1;
         } else {
             drawY += animData[bufferOffset + 3];
         }
         int frameWidth = drawW;
         int frameHeight = drawH;
         // On a flipped axis the position is pulled back by the bitmap size, so the image extends
         // left or up from the computed point.
         if ((flipBits & 2) != 0) {
             drawX -= frameWidth;
         }
         if ((flipBits & 1) != 0) {
             drawY -= frameHeight;
         }
         int clipLeft = drawX;
         int clipTop = drawY;
         int clipRight = clipLeft + frameWidth;
         int clipBottom = clipTop + frameHeight;
         // Only the right and bottom edges are clamped; with drawX 170 and width 20, the clip is 6
         // pixels wide. Entries lying wholly left of or above the screen fail the test below and
         // are skipped.
         if (clipRight > 176) {
             clipRight = 176;
         }
         if (clipBottom > 208) {
             clipBottom = 208;
         }
         if ((clipRight > 0) && (clipBottom > 0) && (clipRight - clipLeft) > 0 && (clipBottom - clipTop) > 0) {
             GameCanvas.currentGraphics.setClip(clipLeft, clipTop, clipRight - clipLeft, clipBottom - clipTop);
             SpriteSheet.clipped = true;
             GameCanvas.drawRotatedImage(GameCanvas.directGraphics, sheetImage, srcX, srcY, drawW, drawH, flipBits, drawX, drawY, GameCanvas.currentGraphics);
         }
     }
 }
 /**
  * Reads the sections in a fixed order: header, bitmap rectangles, animations, actions, then
  * motions.
  */
 public final void load(DataInputStream dis) throws Exception {
     frameCount = GameCanvas.readInt(dis);
     // This unsigned short is read and discarded.
     GameCanvas.readUnsignedShort(dis);
     int bitmapCount = GameCanvas.readUnsignedShort(dis);
     // coords is always sized for four shorts per bitmap, and halfStride is set false here, so
     // four planes are read.
     coords = new short[bitmapCount << 2];
     halfStride = false;
     int coordPlanes = (halfStride) ? 2 : 4;
     for (int i = 0; i < bitmapCount; i++) {
         for (int j = 0; j < coordPlanes; j++) {
             coords[i * coordPlanes + j] = GameCanvas.readShort(dis);
         }
     }
     int animationCount = GameCanvas.readUnsignedShort(dis);
     frameBoxes = new short[animationCount << 3];
     spanCounts = new byte[animationCount];
     spanStarts = new short[animationCount];
     short entriesOffset = 0;
     // The stored count is in entries, so it is multiplied by 4 to get bytes.
     entries = new byte[GameCanvas.readUnsignedShort(dis) << 2];
     for (int i = 0; i < animationCount; i++) {
         byte flags = GameCanvas.readByte(dis);
         byte spanWidth = GameCanvas.readByte(dis);
         spanCounts[i] = spanWidth;
         // Spans are laid out back to back: widths 2 and 3 give starts 0 and 2, covering bytes 0
         // to 7 and 8 to 19.
         spanStarts[i] = entriesOffset;
         int offset = entriesOffset << 2;
         entriesOffset += spanWidth;
         int length = spanWidth << 2;
         while (--length >= 0) {
             entries[offset++] = GameCanvas.readUnsignedByte(dis);
         }
         // Each animation owns eight frameBoxes slots. Flag 128 fills the first four and flag 64
         // the last four; groups not present stay 0.
         if ((flags & 128) != 0) {
             frameBoxes[i * 8 + 0] = GameCanvas.readUnsignedByte(dis);
             frameBoxes[i * 8 + 1] = GameCanvas.readUnsignedByte(dis);
             frameBoxes[i * 8 + 2] = GameCanvas.readUnsignedByte(dis);
             frameBoxes[i * 8 + 3] = GameCanvas.readUnsignedByte(dis);
         }
         if ((flags & 64) != 0) {
             frameBoxes[i * 8 + 4] = GameCanvas.readUnsignedByte(dis);
             frameBoxes[i * 8 + 5] = GameCanvas.readUnsignedByte(dis);
             frameBoxes[i * 8 + 6] = GameCanvas.readUnsignedByte(dis);
             frameBoxes[i * 8 + 7] = GameCanvas.readUnsignedByte(dis);
         }
     }
     int actionCount = GameCanvas.readUnsignedShort(dis);
     actionFrameCounts = new byte[actionCount];
     actionFrames = new byte[actionCount][];
     actionMotions = new byte[actionCount];
     for (int i = 0; i < actionCount; i++) {
         byte actionFrameCount = GameCanvas.readByte(dis);
         actionFrameCounts[i] = actionFrameCount;
         // Each action stores a frame and a duration byte per frame.
         actionFrames[i] = new byte[2 * actionFrameCount];
         // A frame count of 3 reads 6 bytes.
         GameCanvas.readBytesInto(dis, actionFrames[i], 0, 2 * actionFrameCount);
         actionMotions[i] = GameCanvas.readByte(dis);
     }
     int motionCount = GameCanvas.readByte(dis);
     // The stored byte is one less than the motion count, so 0 means one motion.
     motionCount = motionCount + 1;
     // Each motion is four shorts.
     motions = new short[motionCount << 2];
     for (int i = 0; i < motionCount; i++) {
         motions[(i * 4) + 0] = GameCanvas.readShort(dis);
         motions[(i * 4) + 1] = GameCanvas.readShort(dis);
         motions[(i * 4) + 2] = GameCanvas.readShort(dis);
         motions[(i * 4) + 3] = GameCanvas.readShort(dis);
     }
 }
 public static long[] entryKeys;
 public static int[] frameCounts;
 static boolean clipped = false;
 public int frameCount;
 public short[] coords;
 public byte[] entries;
 public short[] motions;
 public byte[] spanCounts;
 public short[] spanStarts;
 public Image sheetImage;
 public byte[] actionFrameCounts;
 public short[] frameBoxes;
 public byte[][] actionFrames;
 public byte[] actionMotions;
 public boolean halfStride;
 // drawFrame passes the flip bits as 2 (left-right) and 1 (top-bottom).
 static boolean simpleFlipFlags = true;
 }
