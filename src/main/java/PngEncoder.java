/*
 * Builds an indexed-colour PNG in memory from raw palette-index pixels and turns it into an LCDUI
 * Image. encodeImage writes the signature and header chunk, a palette chunk, an optional
 * transparency chunk, one data chunk holding a zlib stream with a single uncompressed block, and
 * the end chunk, computing every CRC-32 and the Adler-32 itself. The buffer, write position and
 * chunk start are static and shared by all helpers, so one encode must finish before the next
 * begins.
 */
import java.io.IOException;
import java.io.InputStream;

import javax.microedition.lcdui.Image;

public final class PngEncoder
{
  private static int[] crcTable = new int[256];
  private static int pos;
  private static int chunkStart;
  private static int chunkLength;
  private static byte[] buffer;
  private static byte[] pngHeaderBytes = { -119, 80, 78, 71, 13, 10, 26, 10, 0, 0, 0, 13, 73, 72, 68, 82, 0, 0, 0, 0, 0, 0, 0, 0, 8, 3, 0, 0, 0 };
  private static byte[] pngEndBytes = { 0, 0, 0, 0, 73, 69, 78, 68, -82, 66, 96, -126 };

  static
  {
    // CRC-32 lookup table
    for (int i = 0; i < 256; i++)
    {
      int j = i;
      int k = 8;
      while (--k >= 0)
      {
        if ((j & 1) != 0)
          j = -306674912 ^ j >>> 1;
        else
          j >>>= 1;
      }
      crcTable[i] = j;
    }
  }

  // Builds an indexed-colour PNG from raw palette indices, optionally rotated or mirrored.
  public static Image encodeImage(int width, int height, int paletteSize, byte[] pixels, byte[] palette, int transparentIndex, int transform, int frame, int reserved)
  {
    // Frames lie back to back, each width*height bytes, so frame 2 of an 11x9 sheet starts at 198.
    int frameOffset = width * height * frame;
    int n;
    // odd transforms turn the image by a quarter, so width and height swap
    if (transform % 2 == 1)
    {
      n = width;
      width = height;
      height = n;
    }
    // Sized exactly: palette bytes, a filter byte plus width pixels per row, and 80 bytes of fixed
    // chunk overhead; 11x9 with 256 colours gives 768 + 108 + 80 = 956, and transparency adds its
    // entries plus 12 bytes of framing.
    chunkLength = (paletteSize * 3 + (width + 1) * height + 80);
    if (transparentIndex > -1)
      chunkLength += transparentIndex + 13;
    buffer = new byte[chunkLength];
    for (n = 0; n < pngHeaderBytes.length; n++)
      buffer[n] = pngHeaderBytes[n];
    // Only the low byte of each four-byte size field is set, so width and height must stay below
    // 256.
    buffer[19] = ((byte)width);
    buffer[23] = ((byte)height);
    pos = 29;
    // The CRC covers the 17 bytes from offset 12, the header chunk's type and data but not its
    // length.
    writeInt32(crc32(buffer, 12, 17));
    writeInt32(paletteSize * 3);
    chunkStart = pos;
    writeInt32(1347179589L); // "PLTE"
    for (n = 0; n < paletteSize * 3; n++)
      buffer[(pos++)] = palette[n];
    writeInt32(crc32(buffer, chunkStart, pos - chunkStart));
    if (transparentIndex > -1)
    {
      // Entries before transparentIndex get alpha 255 and the entry at transparentIndex gets 0, so
      // only that index is see-through.
      writeInt32(transparentIndex + 1);
      chunkStart = pos;
      writeInt32(1951551059L); // "tRNS"
      for (n = 0; n < transparentIndex; n++)
        buffer[(pos++)] = -1;
      buffer[(pos++)] = 0;
      writeInt32(crc32(buffer, chunkStart, pos - chunkStart));
    }
    n = (width + 1) * height;
    // Two zlib header bytes, five block header bytes, n data bytes and four checksum bytes.
    writeInt32(n + 11);
    chunkStart = pos;
    writeInt32(1229209940L); // "IDAT"
    // zlib header followed by a single stored (uncompressed) deflate block
    buffer[(pos++)] = 120;
    buffer[(pos++)] = -38;
    // Final stored block, then LEN and its complement NLEN, little-endian, so n must not exceed
    // 65535.
    buffer[(pos++)] = 1;
    buffer[(pos++)] = ((byte)n);
    buffer[(pos++)] = ((byte)(n >>> 8));
    buffer[pos] = ((byte)(255 - buffer[(pos - 2)]));
    pos += 1;
    buffer[pos] = ((byte)(255 - buffer[(pos - 2)]));
    pos += 1;
    int dataStart = pos;

    // each scanline starts with filter type 0
    int src;
    switch (transform)
    {
    case 0:
      src = frameOffset;
      for (int row = 0; row < height; row++)
      {
        buffer[(pos++)] = 0;
        for (int col = 0; col < width; col++)
          buffer[(pos++)] = pixels[src++];
      }
      break;
    case 1:
      for (int row = 0; row < height; row++)
      {
        // Output row r is source column r read upward; after the swap the source is height pixels
        // wide, hence the stride.
        src = (width - 1) * height + frameOffset + row;
        buffer[(pos++)] = 0;
        for (int col = 0; col < width; col++)
        {
          buffer[(pos++)] = pixels[src];
          src -= height;
        }
      }
      break;
    case 2:
      for (int row = 0; row < height; row++)
      {
        // Both rows and pixels run backwards from the last source pixel.
        src = (height - row) * width - 1 + frameOffset;
        buffer[(pos++)] = 0;
        for (int col = 0; col < width; col++)
          buffer[(pos++)] = pixels[src--];
      }
      break;
    case 3:
      for (int row = 0; row < height; row++)
      {
        // Output row r is source column height-1-r read downward.
        src = height + frameOffset - 1 - row;
        buffer[(pos++)] = 0;
        for (int col = 0; col < width; col++)
        {
          buffer[(pos++)] = pixels[src];
          src += height;
        }
      }
      break;
    case 4:
      for (int row = 0; row < height; row++)
      {
        src = (row + 1) * width - 1 + frameOffset;
        buffer[(pos++)] = 0;
        for (int col = 0; col < width; col++)
          buffer[(pos++)] = pixels[src--];
      }
      break;
    case 5:
      for (int row = 0; row < height; row++)
      {
        // Output row r is source column height-1-r read upward.
        src = width * height - 1 + frameOffset - row;
        buffer[(pos++)] = 0;
        for (int col = 0; col < width; col++)
        {
          buffer[(pos++)] = pixels[src];
          src -= height;
        }
      }
      break;
    case 6:
      for (int row = 0; row < height; row++)
      {
        src = (height - row - 1) * width + frameOffset;
        buffer[(pos++)] = 0;
        for (int col = 0; col < width; col++)
          buffer[(pos++)] = pixels[src++];
      }
      break;
    case 7:
      for (int row = 0; row < height; row++)
      {
        src = frameOffset + row;
        buffer[(pos++)] = 0;
        for (int col = 0; col < width; col++)
        {
          buffer[(pos++)] = pixels[src];
          src += height;
        }
      }
      break;
    default:
      break;
    }
    // Adler-32 checksum of the uncompressed data
    int s1 = 1;
    int s2 = 0;
    for (int index = 0; index < n; index++)
    {
      // Masking turns the signed byte into 0 to 255 before summing.
      int sum = s1 + (buffer[(dataStart + index)] & 0xFF);
      int total = sum + s2;
      s1 = sum % 65521;
      s2 = total % 65521;
    }
    writeInt32(s2 << 16 | s1);
    writeInt32(crc32(buffer, chunkStart, pos - chunkStart));
    for (n = 0; n < pngEndBytes.length; n++)
      buffer[(pos++)] = pngEndBytes[n];
    Image image = javax.microedition.lcdui.Image.createImage(buffer, 0, pos);
    // Drops the array so it can be collected once the image exists.
    buffer = null;
    return image;
  }

  // writes the value big-endian
  private static void writeInt32(long value)
  {
    buffer[(pos++)] = ((byte)(int)(255L & value >>> 24));
    buffer[(pos++)] = ((byte)(int)(255L & value >>> 16));
    buffer[(pos++)] = ((byte)(int)(255L & value >>> 8));
    buffer[(pos++)] = ((byte)(int)(255L & value));
  }

  private static long crc32(byte[] data, int offset, int length)
  {
    // Starts at all ones and inverts at the end; the mask gives the 32-bit result as a
    // non-negative long for writeInt32.
    int crc = -1;
    while (--length >= 0)
      crc = crcTable[((crc ^ data[(offset++)]) & 0xFF)] ^ crc >>> 8;
    return ~crc & 0xFFFFFFFFL;
  }

  public static byte[] readResource(String path)
  {
    try
    {
      // first pass only counts the bytes, second pass reads them
      InputStream input = path.getClass().getResourceAsStream(path);
      // path.getClass() is String.class, so names without a leading slash resolve relative to its
      // package.
      int size = 0;
      while (input.read() != -1)
        size++;
      input.close();
      input = path.getClass().getResourceAsStream(path);
      byte[] data = new byte[size];
      try
      {
        AdHost.readFully(input, 0, data);
      }
      finally
      {
        input.close();
      }
      return data;
    }
    catch (IOException e)
    {
    }
    // An I/O error in either pass gives null, never a partial array.
    return null;
  }
}
