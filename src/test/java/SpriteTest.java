import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Method;
import java.util.zip.CRC32;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import org.junit.BeforeClass;
import org.junit.Test;

public class SpriteTest {

    @BeforeClass
    public static void start() throws Exception {
        Phone.start();
    }

    /** Recolours the body sheet's palette and checks the colour and the chunk's CRC. */
    private static void checkRecolour(int type, int red, int green, int blue) throws Exception {
        byte[] png = GameEngine.loadResourceBytes("pf0.png");
        Method recolour = Sprite.class.getDeclaredMethod("recolorPng", byte[].class, int.class);
        recolour.setAccessible(true);
        recolour.invoke(null, png, type);
        int plte = new String(png, "ISO-8859-1").indexOf("PLTE");
        assertEquals(red, png[plte + 4] & 0xff);
        assertEquals(green, png[plte + 5] & 0xff);
        assertEquals(blue, png[plte + 6] & 0xff);
        CRC32 crc = new CRC32();
        crc.update(png, plte, 4 + 3);
        int stored = ((png[plte + 7] & 0xff) << 24) | ((png[plte + 8] & 0xff) << 16) | ((png[plte + 9] & 0xff) << 8) | (png[plte + 10] & 0xff);
        assertEquals((int) crc.getValue(), stored);
    }

    @Test
    public void recolourRewritesThePaletteAndItsCrc() throws Exception {
        checkRecolour(2, 158, 0, 57);
        checkRecolour(-1, 97, 97, 97);
        checkRecolour(4, 38, 66, 187);
        // The same rewrite through Sprite's loading: side-2 palette 2 shows the body red.
        Image image = Image.createImage(4, 4);
        new Sprite("pf0", 2).paint(image.getGraphics(), 0, 0);
        int[] pixel = new int[1];
        image.getRGB(pixel, 0, 1, 0, 0, 1, 1);
        assertEquals(0x9e0039, pixel[0] & 0xffffff);
    }

    @Test
    public void spLoadsFramesAndSequencesThatUpdatePlays() {
        Sprite2 body = new Sprite2("pf0", "f0", (byte) 1);
        assertEquals(7, body.frames.length);
        assertEquals(32, body.cellWidth);
        assertEquals(48, body.cellHeight);
        assertEquals(32, body.frames[6].width);
        // Sequence 0 has two frames of two ticks; two repeats end on the last frame.
        Sprite2 sprite = Sprite2.create(body, 0, 0, 5, 2, 100, (byte) 0);
        sprite.velocity = -15;
        for (int tick = 0; tick < 7; tick++) {
            sprite.update();
        }
        assertTrue(sprite.running);
        assertEquals(20, sprite.velocity);
        sprite.update();
        assertFalse(sprite.running);
        assertEquals(1, sprite.frameIndex);
        // fps replaces the frame time: 20 a second is a frame every tick.
        sprite = Sprite2.create(body, 0, 0, 0, 1, 1000, (byte) 0);
        sprite.fps = 20;
        sprite.update();
        sprite.update();
        assertFalse(sprite.running);
    }

    @Test
    public void anchorsPlaceTheImageVerticallyAndFlipWithIt() {
        Sprite head = new Sprite("heads_00");
        head.setAnchor(Graphics.HCENTER | Graphics.VCENTER, 30, 30);
        assertEquals(10, head.offsetX);
        assertEquals(10, head.offsetY);
        // Flag 2 mirrors the image top to bottom, so its top anchor becomes the bottom.
        Sprite flipped = new Sprite(new Sprite("heads_00"), 2);
        flipped.setAnchor(Graphics.LEFT | Graphics.TOP, 30, 30);
        assertEquals(20, flipped.offsetY);
    }
}
