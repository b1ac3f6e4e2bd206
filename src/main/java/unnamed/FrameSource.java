/*
 * Keeps an image's encoded bytes and decodes them only when asked, caching one copy reduced to the
 * last requested scale factor. getScaled decodes at factor 16 and shrinks the copy further with
 * scaleImage when a larger factor is requested. clearCache drops the copy, so the next request
 * decodes again.
 */
package unnamed;

import javax.microedition.lcdui.Image;

import evdenix.EvdeNix;

public final class FrameSource {
    
    public int id;
    public Image image;
    public byte[] data;
    public short pad;
    public int scale = 1;

    public FrameSource(int id) {
        this.id = id;
    }
    
    public final synchronized Image getScaled(int scale) {
        if (data == null)
            return null;
        if (image != null && scale == this.scale)
            return image;
        try {
            // A reduced copy cannot be enlarged, so a decode is needed when nothing is cached or
            // when a finer factor than the cached one is asked for; a fresh decode counts as
            // factor 16.
            if (image == null || scale < this.scale) {
                image = Util.decodeImage(data, 0, data.length, 131072);
                this.scale = 16;
            }
            if (scale > this.scale) {
                // The copy shrinks from the cached one: 160 px at factor 16 asked for 32 gives
                // 160*16/32 = 80, stored as 81 px after the +1 below.
                int w = image.getWidth() * this.scale / scale;
                int h = image.getHeight() * this.scale / scale;
                // A size that rounds to zero yields null; the cache keeps its copy and scale.
                if (w == 0 || h == 0) {
                    return null;
                }
                image = scaleImage(image, image.getWidth() * this.scale / scale + 1,
                           image.getHeight() * this.scale / scale + 1);
            }
        } catch (Exception ex) {
            // nothing to do
        }
        // Factors below 16 return the full decoded image, but the requested factor is still
        // recorded.
        this.scale = scale;
        return image;
    }
    
    public final void clearCache() {
        image = null;
        scale = 1;
    }
    
    public final void setData(byte[] data, byte[] color) {
        this.data = data;
    }

    /**
     * Scales an image with nearest-neighbour sampling.
     * 
     * @param src an image
     * @param width desired width
     * @param height desired height
     * @return scaled image.
     */
    public static Image scaleImage(Image src, int width, int height) {
        int sourceWidth = src.getWidth();
        int sourceHeight = src.getHeight();
        Image result = null;
        try {
            int[] srcRow = new int[sourceWidth];
            int[] dstBuffer = new int[width * height];
            // Source columns per output column, in fixed point with three fraction bits: going
            // from 100 to 40 columns gives step 20, so columns 0, 2, 5 and 7 are sampled first.
            int step = (sourceWidth << 3) / width;
            for (int y = 0; y < height; ++y) {
                src.getRGB(srcRow, 0, sourceWidth, 0, y * sourceHeight / height,
                           sourceWidth, 1);
                int acc = 0;
                int base = y * width;
                for (int x = 0; x < width; ++x) {
                    dstBuffer[base + x] = srcRow[acc >> 3];
                    acc += step;
                }
            }
            result = Image.createRGBImage(dstBuffer, width, height, true);
        } catch (OutOfMemoryError ex) {
            // When memory runs out, asks for memory to be freed and returns null.
            EvdeNix.instance().collectMemory(40960);
        } catch (Exception ex) {
            // nothing to do
        }
        return result;
    }
    
}
