/*
 * Wraps an image, or a rectangle of one, with a draw offset and a MIDP transform, and draws it
 * with drawImage or drawRegion. Images come from GameEngine's resource bytes or from the jar; one
 * constructor caches them in the static imageCache, another can recolor a PNG first by editing its
 * palette chunk and rewriting that chunk's CRC before decoding. Derived sprites share the parent's
 * Image object. setAnchor sets offsetX and offsetY for a box, move shifts them afterwards, and
 * paint adds them to the given position.
 */
import java.util.Hashtable;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class Sprite {

   	// 快表
    public static Hashtable imageCache = new Hashtable();
    private Image image;
    private boolean isRegion = false; // is image a clip of another image
    private int regionX; // 在图片region内的偏移      象素
    private int regionY; // 在图片region内的偏移      象素
    public int width; // 区域宽度  象素
    public int height; // 区域高度   象素
    public int offsetX; // 横向偏移  象素
    public int offsetY; // 纵向偏移  象素
    /**
     * 0 lets paint use drawImage when the sprite is not a region; only the copy constructor sets
     * other values.
     */
    private int transform; // 改动方向
    
    /**
     * recolorPng reads rows in pairs: row type lists colours to find and row type + 1 the
     * replacements at the same index, each as r, g, b from 0 to 255.
     */
    private static short[][][] paletteTable = new short[][][]{
        {{38,66,187},{71,156,255}},
        {{0,116,107},{71,255,145}},
        {{5,28,112},{38,66,187},{71,156,255}},
        {{122,0,38},{158,0,57},{237,28,36}},
        {{47,100,0},{91,195,0},{150,255,57}},
        {{53,0,100},{104,0,195},{161,57,255}},
        {{47,100,0},{91,195,0},{150,255,57}},
        {{123,46,0},{242,101,34},{253,198,137}},
        {{47,100,0},{91,195,0},{150,255,57}},
        {{38,66,187},{71,156,255},{0,255,255}},
        {{73,19,96},{146,39,143},{234,124,238}},
        {{120,15,8},{206,85,12},{255,132,57}},
        {{125,73,0},{255,204,0},{255,247,153}},
        {{158,0,93},{237,20,91},{254,139,177}},
        {{5,28,112},{38,66,187},{95,203,253}},
        {{122,0,38},{176,5,58},{252,71,63}},
        {{239,247,219},{220,224,209},{197,195,189},{188,182,186},{164,152,156},{148,125,155},{121,108,111},{93,79,82}},
        {{253,230,183},{226,216,173},{207,198,119},{189,182,106},{168,160,84},{157,148,84},{137,129,71},{120,110,74}},
        {{239,247,219},{220,224,209},{197,195,189},{188,182,186},{164,152,156},{148,125,155},{121,108,111},{93,79,82}},
        {{109,157,115},{99,130,108},{84,98,93},{74,88,82},{63,62,73},{60,44,66},{40,35,35},{8,6,4}},
        {{5,28,112},{38,66,187},{71,156,255}},
        {{5,5,5},{89,89,89},{142,142,142}},
        {{120,120,140},{218,218,218}},
        {{215,175,14},{255,254,0}},
        {{38,66,187},{71,156,255}},
        {{215,175,14},{255,254,0}},
        {{38,66,187},{71,156,255}},
        {{134,150,171},{191,208,229}},
        {{38,66,187},{71,156,255}},
        {{16,5,128},{131,45,163}},
        {{38,66,187},{95,203,253},{255,242,0},{5,28,112}},
        {{161,108,0},{245,211,0},{38,66,187},{95,56,4}}
    };
    /**
     * 创建一个补丁图片  可于原图片独立移动
     */
    public Sprite(Sprite sprite, int _x, int _y, int _width, int _height) {
        this.image = sprite.image; // share image data
        this.width = _width;
        this.height = _height;
        // x and y count tiles of the new size: with x = 2 and width 16 the region starts 32 pixels
        // right of the parent's region. Offsets and transform start at 0.
        this.regionX = sprite.regionX + (_x * _width);
        this.regionY = sprite.regionY + (_y * _height);
        this.isRegion = true;
    }

    /**
     * 复制指定图片
     */
    public Sprite(Sprite sprite, int transform) {
        this.image = sprite.image;
        this.width = sprite.width;
        this.height = sprite.height;
        this.offsetX = sprite.offsetX;
        this.offsetY = sprite.offsetY;
        this.regionX = sprite.regionX;
        this.regionY = sprite.regionY;
        this.isRegion = sprite.isRegion;
        
        // 取值为 MIDP Sprite 的 TRANS_* 常量
        this.transform = 0;
        // Only the first set bit in the order 0x01, 0x02, 0x04, 0x08, 0x10 counts; for example
        // 0x03 gives 2 and 0x0C gives 6, and no such bit leaves 0.
        if ((transform & 0x01) != 0) this.transform = 2; // TRANS_MIRROR
        else if ((transform & 0x02) != 0) this.transform = 1; // TRANS_MIRROR_ROT180
        else if ((transform & 0x04) != 0) this.transform = 6; // TRANS_ROT270
        else if ((transform & 0x08) != 0) this.transform = 3; // TRANS_ROT180
        else if ((transform & 0x10) != 0) this.transform = 5; // TRANS_ROT90
    }

    /**
     * 加载资源路径下指定的图片
     */
    public Sprite(String res) {
        this.image = loadImage(res);
        this.width = (short) this.image.getWidth();
        this.height = (short) this.image.getHeight();
        this.isRegion = false;
    }

    /**
     * 从资源目录中创建一张图片   并加入快表
     */
    public Sprite(String res, boolean addTable) {
        // The cache key is the path with the number 1 appended, so "hero" is stored under "hero1",
        // and a hit reuses the same Image object.
        String resVersion = res + 1;
        this.image = (Image) imageCache.get(resVersion);
        if (image == null) {
            image = loadImage(res);
            imageCache.put(resVersion, image);
        }
        this.width = (short) this.image.getWidth();
        this.height = (short) this.image.getHeight();
        this.isRegion = false;
    }

    /**
     * 加载一张图片 并修改其颜色
     * @param res   路径
     * @param type  -1  黑白化    1 原色     其他  paletteTable 中的换色类型
     */
    public Sprite(String res, int type) {
        String resVersion = res + type;
        if (image == null) {
            // Type 1 loads the file unchanged; any other value, including -1 for grey, goes
            // through loadRecoloredImage.
            if (type == 1) {
                image = loadImage(res);
            } else {
                image = loadRecoloredImage(res, type);
            }
        }
        this.width = image.getWidth();
        this.height = image.getHeight();
    }

    /**
     * 按锚点计算图片在指定区域内的偏移
     */
    public final void setAnchor(int anchor, int width, int height) {
        // Region sprites keep their offsets; only whole-image sprites are aligned.
        if (isRegion) return;
        int mappedHori = anchor & (Graphics.LEFT | Graphics.HCENTER | Graphics.RIGHT);
        int mappedVert = anchor & (Graphics.TOP | Graphics.VCENTER | Graphics.BOTTOM);

        // A horizontal mirror swaps left and right alignment, and transform 1 swaps top and
        // bottom, so the anchor applies to the drawn result.
        if (transform == 2) { // TRANS_MIRROR
            if ((mappedHori & Graphics.LEFT) != 0) mappedHori = Graphics.RIGHT;
            else if ((mappedHori & Graphics.RIGHT) != 0) mappedHori = Graphics.LEFT;
        } else if (transform == 1) { // TRANS_MIRROR_ROT180
            if ((mappedVert & Graphics.TOP) != 0) mappedVert = Graphics.BOTTOM;
            else if ((mappedVert & Graphics.BOTTOM) != 0) mappedVert = Graphics.TOP;
        }

        int mappedAnchor = mappedHori | mappedVert;
        // With a 100-wide box and a 40-wide sprite, RIGHT gives 60 and HCENTER gives 30; LEFT and
        // TOP leave the current offset untouched.
        if ((mappedAnchor & Graphics.RIGHT) != 0) offsetX = width - this.width;
        else if ((mappedAnchor & Graphics.HCENTER) != 0) offsetX = (width - this.width) >> 1;
        if ((mappedAnchor & Graphics.BOTTOM) != 0) offsetY = height - this.height;
        else if ((mappedAnchor & Graphics.VCENTER) != 0) offsetY = (height - this.height) >> 1;
    }

    public final void move(int x, int y) {
        offsetX += x;
        offsetY += y;
    }

    public final void paint(Graphics g, int x, int y) {
        paint(g, x, y, Graphics.LEFT | Graphics.TOP);
    }

    public final void paint(Graphics g, int x, int y, int anchor) {
        if (!isRegion && transform == 0) {
            // quick draw if no nead to clip
            g.drawImage(image, x + offsetX, y + offsetY, anchor);
        } else {
            // For a whole-image sprite with a transform, regionX and regionY are 0 and width and
            // height cover the full image, so the whole image is transformed.
            g.drawRegion(image, regionX, regionY, width, height, transform, x + offsetX, y + offsetY, anchor);
        }
    }

    /**
     * 修改png调色板(PLTE块)的颜色并重算其CRC
     * @param png     png数组
     * @param type    颜色转换类型  -1 为黑白化
     */
    private static void recolorPng(byte[] png, int type) {
        try {
            // The CRC starts at all ones, covers the four chunk-type bytes and every palette byte
            // after its edit, and is complemented at the end, as PNG chunk CRCs are.
            int i = 0, chunk_length = 0, temp_crc = 0xffffffff;
            // 查找 PLTE 块类型的位置
            for (int p = 0; p < png.length - 3; p++) {
                if (png[p] == 0x50 && png[p + 1] == 0x4c && png[p + 2] == 0x54 && png[p + 3] == 0x45) {
                    i = p;
                    break;
                }
            }
            for (int p = 0; p < 4; p++) {	// CRC 包含块类型
                temp_crc = updateCRC(png[i + p], temp_crc);
            }
            // length ( i-4 , i-3 , i-2 , i-1 )
            chunk_length = ((png[i - 4] & 0xff) << 24) | ((png[i - 3] & 0xff) << 16) | ((png[i - 2] & 0xff) << 8) | (png[i - 1] & 0xff);
            int start = i + 4; // 块数据的起始位置

            // Each palette entry is three bytes, so k steps by 3; with type 0 an entry equal to
            // row 0's second colour becomes row 1's second colour, and unmatched entries stay as
            // they are.
            for (int k = 0; k < chunk_length; k += 3) {
                int r = (png[start + k] & 0xff);
                int g = (png[start + k + 1] & 0xff);
                int b = (png[start + k + 2] & 0xff);
                if (type != -1) {
                    short[][] fromColor = paletteTable[type];
                    short[][] toColor = paletteTable[type + 1];
                    for (int j = 0; j < fromColor.length; j++) {
                        if (fromColor[j][0] == r && fromColor[j][1] == g && fromColor[j][2] == b) {
                            png[start + k] = (byte) toColor[j][0];
                            png[start + k + 1] = (byte) toColor[j][1];
                            png[start + k + 2] = (byte) toColor[j][2];
                            break;
                        }
                    }
                } else {
                    // 黑白化
                    int ave = (r + g + b) / 3;
                    // For example 30, 60, 90 average to 60, which is written to all three
                    // channels.
                    r = ave;
                    g = ave;
                    b = ave;
                    png[start + k] = (byte) r;
                    png[start + k + 1] = (byte) g;
                    png[start + k + 2] = (byte) b;
                }
                // The CRC takes the byte now stored in the array, so it matches the edited
                // palette.
                temp_crc = updateCRC(png[start + k], temp_crc);
                temp_crc = updateCRC(png[start + k + 1], temp_crc);
                temp_crc = updateCRC(png[start + k + 2], temp_crc);
            }
            temp_crc = ~temp_crc;
            // The four CRC bytes follow the chunk data big-endian and overwrite the file's old
            // CRC.
            png[start + chunk_length] = (byte) (temp_crc >> 24);
            png[start + chunk_length + 1] = (byte) (temp_crc >> 16);
            png[start + chunk_length + 2] = (byte) (temp_crc >> 8);
            png[start + chunk_length + 3] = (byte) (temp_crc);
        } catch (Exception e) {
            return;
        }
    }

    private static int updateCRC(byte data, int crc) {  // CRC for bytes
        /* Calculate the CRC value */
        int tail = crc ^ (data & 0x0ff);
        // Processes one byte bit by bit, least significant bit first, with the reflected
        // polynomial 0xedb88320.
        for (int k = 0; k < 8; ++k) {
            if ((tail & 0x01) != 0) {
                tail = ((tail >>> 1) & 0x07fffffff) ^ 0xedb88320;
            } else {
                tail = (tail >>> 1) & 0x07fffffff;
            }
        }
        /* Return the CRC value */
        return tail;
    }

    private static Image loadImage(String res) {
        Image image = null;
        try {
            // Bytes from GameEngine.loadResourceBytes take precedence; null falls back to the .png
            // at the jar root, and any exception yields null.
            byte[] data = GameEngine.loadResourceBytes(res + ".png");
            if (data == null) {
           	 	image = Image.createImage("/" + res + ".png");
            } else {
            	image = Image.createImage(data, 0, data.length);
            }
            return image;
        } catch (Exception e) {
        }
        return image;
    }

    private static Image loadRecoloredImage(String res, int type) {
        byte[] data = null;
        try {
            // find png
            byte[] fresh_data = GameEngine.loadResourceBytes(res + ".png");
            // A missing resource falls back to GameEngine.loadImageBytes with the bare path.
            if (fresh_data == null) {   	
                fresh_data = GameEngine.loadImageBytes(res);
            }
            
            if (fresh_data == null) {
                return null;
            }
            // recolorPng edits the array in place, so it works on a copy and the loader's array
            // keeps its original bytes.
            data = new byte[fresh_data.length];
            System.arraycopy(fresh_data, 0, data, 0, fresh_data.length);    	
            recolorPng(data, type);
        } catch (Exception e) {
            return null;
        }
        return Image.createImage(data, 0, data.length);
    }
}
