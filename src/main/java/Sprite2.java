/*
 * Animates one sprite either from image frames or as a drawn effect chosen by type. load reads a
 * .sp descriptor that slices images into frames and lists frame sequences. update runs one 50 ms
 * tick per call, moving the sprite, stepping frames or effect phases, and clearing running when
 * time or repeats run out; paintFrame and paintSprite draw the current state. create builds effect
 * sprites: 2 and 4 are 20-particle bursts, 1 and 3 a pulsing ring, 6 a layered beam, and 5 a
 * horizontal drift that runs until its acceleration settles. elapsed, duration, phase, step and
 * repeats carry the state between update and painting.
 */
import java.io.InputStream;

import javax.microedition.lcdui.Graphics;

public class Sprite2 {

    public byte type;
    public int cellWidth;
    public int cellHeight;
    public boolean visible;
    /**
     * Integrated from acceleration each tick; case 5 uses its sign to detect each reversal.
     */
    public int velocity;
    /**
     * Loops or phase cycles left. -1 runs forever, since update only counts down values above 0,
     * and 0 stops frame and phase stepping.
     */
    public int repeats;
    /**
     * Per-tick x movement for frame animations and case 5. For types 1 and 3 it is the ring stage
     * 0 to 2, and for type 6 a value above 0 selects the vertical beam.
     */
    public int phase;
    /**
     * Per-tick y movement for frame animations; for types 1 and 3 it is the amount added to phase
     * each interval.
     */
    public int step;
    public boolean running;
    public boolean finishOnEnd;
    /**
     * -1 is off; update counts it down and painting jitters the sprite while it is above 0.
     */
    public int shakeTime;
    public String text;
    public int fontId;
    public boolean mirrored;
    public boolean pinned;
    public boolean cycling;
    public int scaleValue;
    public int posX;
    public int posY;
    public int acceleration;
    /** Frames per second of the frame animation; above 0 it replaces duration as the frame time. */
    public int fps;
    public Sprite2 overlay;
    public Sprite2 shadow;
    public Sprite[] frames;
    /**
     * Position within sequence, not a frame number; the frame drawn is sequence[frameIndex].
     */
    public int frameIndex;
    private byte[] sequence;
    private byte[][] sequences;
    private int elapsed;
    /**
     * Frame time or effect lifetime in milliseconds.
     */
    private int duration;
    private int color;
    /**
     * Particle offsets from posX and posY in fixed point with 10 fractional bits, so 1024 is one
     * pixel; velocities use the same scale.
     */
    private int[][] particlePositions;
    private short[][] particleVelocities;
    private byte[] particleSizes;
    private boolean[] particleAlive;

    public Sprite2(int width, int height) {
        frameIndex = 0;
        posX = 0;
        posY = 0;
        visible = true;
        type = 0;
        repeats = -1;
        running = true;
        shakeTime = -1;
        color = 0xFFE000;
        cellWidth = width;
        cellHeight = height;
    }

    public Sprite2(String resourcePath) {
        frameIndex = 0;
        posX = 0;
        posY = 0;
        visible = true;
        type = 0;
        repeats = -1;
        running = true;
        shakeTime = -1;
        color = 0xFFE000;
        load(resourcePath, null, 1);
    }

    /**
     * type only reaches load as the image type for Sprite; this.type stays 0.
     */
    public Sprite2(String resourcePath, byte type) {
        frameIndex = 0;
        posX = 0;
        posY = 0;
        visible = true;
        this.type = 0;
        repeats = -1;
        running = true;
        shakeTime = -1;
        color = 0xFFE000;
        load(resourcePath, null, type);
    }

    /**
     * Needs at least one frame, whose size becomes the cell size; the default sequence plays every
     * frame in order.
     */
    public Sprite2(Sprite[] frames) {
        frameIndex = 0;
        posX = 0;
        posY = 0;
        visible = true;
        type = 0;
        repeats = -1;
        running = true;
        shakeTime = -1;
        color = 0xFFE000;
        this.frames = frames;
        sequence = new byte[this.frames.length];
        for (byte i = 0; i < this.frames.length; i++)
            sequence[i] = i;

        cellWidth = this.frames[0].width;
        cellHeight = this.frames[0].height;
    }

    public Sprite2(String resourcePath, String resourceB, byte type) {
        frameIndex = 0;
        posX = 0;
        posY = 0;
        visible = true;
        this.type = 0;
        repeats = -1;
        running = true;
        shakeTime = -1;
        color = 0xFFE000;
        load(resourcePath, resourceB, type);
    }

    /**
     * frames, sequence and sequences are shared by reference with other. type, color, timing and
     * effect fields other than duration keep the defaults set above.
     */
    public Sprite2(Sprite2 other) {
        frameIndex = 0;
        posX = 0;
        posY = 0;
        visible = true;
        type = 0;
        repeats = -1;
        running = true;
        shakeTime = -1;
        color = 0xFFE000;
        frames = other.frames;
        sequence = other.sequence;
        frameIndex = other.frameIndex;
        posX = other.posX;
        posY = other.posY;
        velocity = other.velocity;
        visible = other.visible;
        cellWidth = other.cellWidth;
        cellHeight = other.cellHeight;
        duration = other.duration;
        sequences = other.sequences;
    }

    /**
     * Indexes at or past the sequence length are ignored.
     */
    public final void setFrame(int frameIndex) {
        if (frameIndex < sequence.length)
            this.frameIndex = (byte) frameIndex;
    }

    public final void nextFrame() {
        frameIndex++;
        if (frameIndex >= sequence.length)
            frameIndex = 0;
    }

    public final void setSequence(byte[] sequence) {
        this.sequence = sequence;
        frameIndex = 0;
        elapsed = 0;
    }

    public final void selectSequence(int sequenceIndex, boolean restart) {
        if (sequences != null && sequenceIndex < sequences.length)
            setSequence(sequences[sequenceIndex]);
    }

    /**
     * Truncates to 16 bits, so coordinates wrap outside -32768 to 32767.
     */
    public final void setPosition(int x, int y) {
        posX = (short) x;
        posY = (short) y;
    }

    // Reads the .sp descriptor: frame count, cell size, frame table, anchor, sequences and frame offsets
    private final void load(String resourcePath, String resourceFallback, int type) {
        try {
            if (resourceFallback == null)
                resourceFallback = resourcePath;
            // Each value below is one byte from read(); cell sizes are cast to byte, so they must
            // stay under 128.
            InputStream s = GameEngine.openStream(resourceFallback + ".sp");
            byte totalFrames = (byte) s.read();
            cellWidth = (byte) s.read();
            cellHeight = (byte) s.read();
            frames = new Sprite[totalFrames];
            Sprite[] baseFrames = new Sprite[totalFrames];
            try {
                Sprite base = new Sprite(resourcePath, type);
                // Cells are cut row by row, left to right. Any exception here, such as a missing
                // sheet, switches to the per-frame images below.
                int cols = base.width / cellWidth;
                int rows = base.height / cellHeight;
                int index = 0;
                for (int row = 0; row < rows; row++) {
                    for (int col = 0; col < cols; col++) {
                        baseFrames[index] = new Sprite(base, col, row, cellWidth, cellHeight);
                        index++;
                    }

                }

            }
            catch (Exception e) {
                // Fall back to one image per frame: name_00, name_01, ... If these fail too, that
                // is the error to report.
                for (int i = 0; i < totalFrames; i++) {
                    StringBuffer buffer = new StringBuffer(resourcePath);
                    buffer.append('_');
                    // Pads to two digits: frame 3 loads name_03 and frame 12 loads name_12.
                    if (i < 10)
                        buffer.append('0');
                    buffer.append(i);
                    if (type == 1)
                        baseFrames[i] = new Sprite(buffer.toString());
                    else
                        baseFrames[i] = new Sprite(buffer.toString(), type);
                }
            }
            // Each frame is a base image index plus a flags byte, so several frames can reuse one
            // base image.
            for (int i = 0; i < totalFrames; i++) {
                int baseIndex = s.read();
                int flags = s.read();
                frames[i] = new Sprite(baseFrames[baseIndex], flags);
            }

            int anchor;
            if ((anchor = s.read()) > 0) {
                for (int i = 0; i < totalFrames; i++)
                    frames[i].setAnchor(anchor, cellWidth, cellHeight);

            }
            int sequenceCount;
            if ((sequenceCount = s.read()) > 0) {
                sequences = new byte[sequenceCount][];
                // Stored in 50 ms units to match the update tick, so a byte of 4 gives 200 ms.
                duration = s.read() * 50;
                for (int i = 0; i < sequenceCount; i++) {
                    int frameCount = s.read();
                    sequences[i] = new byte[frameCount];
                    for (int j = 0; j < frameCount; j++)
                        sequences[i][j] = (byte) s.read();

                }

            }
            // Optional signed-byte offset pairs. A -1 in either coordinate ends the list, and
            // later frames stay where they are.
            for (int i = 0; i < totalFrames; i++) {
                byte x = (byte) s.read();
                byte y = (byte) s.read();
                if (x == -1 || y == -1)
                    break;
                frames[i].move(x, y);
            }

            s.close();
            if (sequences != null)
                sequence = sequences[0];
            else {
                sequence = new byte[totalFrames];
                for (byte b = 0; b < totalFrames; b++)
                    sequence[b] = b;

            }
        } catch (Throwable t) {
            // Any failure, including an IOException from the stream, propagates unchanged even
            // though load declares no exceptions.
            throw rethrow(t);
        }
    }

    /**
     * Types 2, 3 and 4 ignore frameIndex and mode and draw through paintSprite; other types draw
     * the given frame number unless hidden.
     */
    public final void paintFrame(Graphics g, int frameIndex, int offsetX, int offsetY, int mode) {
        if (type == 2 || type == 4 || type == 3) {
            paintSprite(g, offsetX, offsetY);
            return;
        }
        if (visible) {
            int paintX = posX + offsetX;
            int paintY = posY + offsetY;
            frames[frameIndex].paint(g, paintX, paintY, mode);
        }
    }

    public final void paintFrame(Graphics g, int offsetX, int offsetY, int mode) {
        // Turns the current sequence position into the frame number that the overload above expects.
        paintFrame(g, sequence[frameIndex], offsetX, offsetY, mode);
    }

    /**
     * Draws by type: particles, the type 6 beam, rings for 1 and 3, and otherwise text or the
     * current frame. Type 6 ignores the offsets.
     */
    public void paintSprite(Graphics g, int offsetX, int offsetY) {
        if (type == 2 || type == 4) {
            g.setColor(color);
            for (int i = 0; i < 20; i++)
                if (particleAlive[i])
                    g.fillRect((particlePositions[i][0] >> 10) + offsetX + posX, (particlePositions[i][1] >> 10) + offsetY + posY, particleSizes[i], particleSizes[i]);

        } else
            if (type == 6) {
                // Base width 30, narrowed to 9 while elapsed is 0 and on the tick before duration,
                // so the beam opens and closes thin. Each of the three layers narrows by a quarter
                // of the base: 30, 23, 16.
                int startHalf = 30;
                if (elapsed == 0)
                    startHalf = 9;
                if (elapsed == duration - 50)
                    startHalf = 9;
                int size = startHalf;
                int halfSize = size >> 1;
                if (phase > 0) {
                    g.setColor(0xF7941D);
                    for (int i = 0; i < 3; i++) {
                        if (i == 1)
                            g.setColor(0xFDD416);
                        else
                            if (i == 2)
                                g.setColor(0xFFF799);
                        g.fillRect(posX - halfSize, posY - 60, size, 60);
                        size -= startHalf / 4;
                        halfSize = size >> 1;
                    }

                } else {
                    g.setColor(0xFC9C76);
                    for (int i = 0; i < 3; i++) {
                        if (i == 1)
                            g.setColor(0xFCD576);
                        else
                            if (i == 2)
                                g.setColor(0xFFFFFF);
                        // Horizontal form: a disc ending at posX plus a bar from x 0 to the disc's
                        // centre.
                        g.fillArc(posX - size, posY - halfSize, size, size, 0, 360);
                        g.fillRect(0, posY - halfSize, posX - halfSize, size);
                        size -= startHalf / 4;
                        halfSize = size >> 1;
                    }

                }
            } else
                if (type == 3 || type == 1) {
                    int drawX = posX + offsetX;
                    int drawY = posY + offsetY;
                    int ringColor = type != 1 ? 0xFFFFFF : 0xFFFF00;
                    g.setClip(drawX - 8, drawY - 8, 16, 16);
                    // Phases 0 and 1 draw filled discs of growing size inside the 16 x 16 clip;
                    // phase 2 draws a double outline at full size.
                    if (phase == 0) {
                        g.setColor(0x00ffff);
                        g.fillArc(drawX - 5, drawY - 5, 10, 10, 0, 360);
                        g.setColor(ringColor);
                        g.fillArc(drawX - 3, drawY - 3, 6, 6, 0, 360);
                    } else
                        if (phase == 1) {
                            g.setColor(0x00ffff);
                            g.fillArc((drawX - 8) + 2, (drawY - 8) + 2, 12, 12, 0, 360);
                            g.setColor(ringColor);
                            g.fillArc((drawX - 8) + 4, (drawY - 8) + 4, 8, 8, 0, 360);
                        } else
                            if (phase == 2) {
                                g.setColor(0x00ffff);
                                g.drawArc(drawX - 8, drawY - 8, 16, 16, 0, 360);
                                g.drawArc((drawX - 8) + 1, (drawY - 8) + 1, 14, 14, 0, 360);
                            }
                } else
                    if (visible) {
                        int drawX = posX + offsetX;
                        int drawY = posY + offsetY;
                        // Text replaces the frame image entirely.
                        if (text != null) {
                            GameEngine.drawBitmapString(g, text, drawX, drawY, fontId, 33);
                            return;
                        }
                        if (shakeTime > 0) {
                            drawX += GameEngine.randomRange(-4, 5);
                            drawY += GameEngine.randomRange(-1, 2);
                        }
                        byte frame = sequence[frameIndex];
                        // The overlay goes under the frame on the same frame number. The shadow
                        // goes on top, and only for frame numbers below 4.
                        if (overlay != null) {
                            overlay.setFrame(frame);
                            overlay.paintSprite(g, drawX, drawY);
                        }
                        frames[frame].paint(g, drawX, drawY);
                        if (shadow != null && frame < 4) {
                            shadow.setFrame(frame);
                            shadow.paintSprite(g, drawX, drawY);
                        }
                    }
    }

    /**
     * Copies baseSprite when given, else starts empty, and without a base types 2 and 4 get 20
     * live particles at the sprite's own position. Type 2 speeds are about -4 to 4 pixels in x and
     * -2 to 2 in y per tick. Type 4 speeds are whole pixels from the remainder of nextRandom() by
     * 4, and sizes are 1 or 2. finishOnEnd makes the sprite stop once repeats run out.
     */
    public static Sprite2 create(Sprite2 baseSprite, int phase, int step, int acceleration, int repeats, int duration, byte type) {
        Sprite2 sprite = null;
        if (baseSprite != null)
            sprite = new Sprite2(baseSprite);
        else {
            sprite = new Sprite2(0, 0);
            if (type == 2 || type == 4) {
                if (type == 4)
                    sprite.color = 0xEEEEFF;
                sprite.particlePositions = new int[20][2];
                sprite.particleVelocities = new short[20][2];
                sprite.particleSizes = new byte[20];
                sprite.particleAlive = new boolean[20];
                for (int index = 0; index < 20; index++) {
                    sprite.particleAlive[index] = true;
                    if (type == 4) {
                        sprite.particleVelocities[index][0] = (short) ((GameEngine.nextRandom() % 4) << 10);
                        sprite.particleVelocities[index][1] = (short) ((GameEngine.nextRandom() % 4) << 10);
                    } else {
                        sprite.particleVelocities[index][0] = (short) (Math.abs(GameEngine.nextRandom()) % 8192 - 4096);
                        sprite.particleVelocities[index][1] = (short) (Math.abs(GameEngine.nextRandom()) % 4096 - 2048);
                    }
                    sprite.particleSizes[index] = (byte) (Math.abs(GameEngine.nextRandom()) % 2 + 1);
                }

            }
        }
        sprite.type = type;
        sprite.repeats = repeats;
        sprite.duration = duration;
        sprite.phase = phase;
        sprite.step = step;
        sprite.acceleration = acceleration;
        sprite.finishOnEnd = true;
        return sprite;
    }

    /**
     * Each call is one 50 ms tick, the unit that duration and the 400 ms settle time are measured
     * in.
     */
    public void update() {
        if (!running)
            return;
        elapsed += 50;
        if (shakeTime >= 0)
            shakeTime--;
        switch (type) {
            case 0:
            default:
                setPosition(posX + phase, posY + step);
                velocity += acceleration;
                // Frame time is 1000 / fps ms when fps is set, else duration, so with fps 10 a
                // frame lasts 100 ms, two ticks.
                if (repeats != 0 && elapsed >= (fps > 0 ? 1000 / fps : duration)) {
                    nextFrame();
                    // Only type 0 counts loops. With repeats 2 the second wrap to frame 0 reaches
                    // 0, so the last frame is held and, with finishOnEnd, the sprite stops.
                    if (type == 0 && frameIndex == 0 && repeats > 0) {
                        repeats--;
                        if (repeats <= 0) {
                            setFrame(sequence.length - 1);
                            if (finishOnEnd)
                                running = false;
                        }
                    }
                    elapsed = 0;
                }
                break;

            case 5:
                // Swings until settled: whenever velocity reaches 0 or more, acceleration is
                // reversed and halved. From velocity 0 and acceleration 4 the reversals give -2,
                // -1, then 0. repeats then becomes 1 and the sprite runs 400 ms more.
                if (repeats == -1) {
                    setPosition(posX + phase, posY);
                    velocity += acceleration;
                    if (velocity >= 0) {
                        velocity = 0;
                        acceleration = -acceleration / 2;
                        if (acceleration == 0) {
                            repeats = 1;
                            elapsed = 0;
                            return;
                        }
                    } else {
                        // While velocity is negative, acceleration rises by one each tick, turning
                        // the motion back.
                        acceleration++;
                        return;
                    }
                    break;
                }
                if (elapsed >= 400)
                    running = false;
                break;

            case 6:
                // Alternates frame positions 0 and 1 every tick.
                frameIndex = (frameIndex + 1) % 2;
                if (elapsed >= duration)
                    running = false;
                break;

            case 3:
            case 1:
                if (repeats != 0 && elapsed >= duration) {
                    phase += step;
                    // Reads as (repeats > 0 && phase == -1) || phase == 3, and overshooting is
                    // undone at the cost of a repeat. Phase 0, step 1, repeats 2 goes 1, 2, then
                    // holds 2 for two more intervals and stops.
                    if (repeats > 0 && phase == -1 || phase == 3) {
                        repeats--;
                        phase -= step;
                        if (repeats <= 0 && finishOnEnd)
                            running = false;
                    }
                    elapsed = 0;
                }
                break;

            case 2:
            case 4:
                if (type != 4)
                    color -= 0x040400;
                for (int index = 0; index < 20; index++) {
                    if (!particleAlive[index])
                        continue;
                    if (type == 4) {
                        particlePositions[index][0] += particleVelocities[index][0];
                        particlePositions[index][1] += particleVelocities[index][1];
                        // Type 4 speeds decay toward 0 by a quarter pixel per tick; as multiples
                        // of 1024 they land on 0 exactly.
                        if (particleVelocities[index][0] < 0)
                            particleVelocities[index][0] += 256;
                        else
                            if (particleVelocities[index][0] > 0)
                                particleVelocities[index][0] -= 256;
                        if (particleVelocities[index][1] < 0)
                            particleVelocities[index][1] += 256;
                        else
                            if (particleVelocities[index][1] > 0)
                                particleVelocities[index][1] -= 256;
                    } else {
                        particlePositions[index][0] += particleVelocities[index][0];
                        particlePositions[index][1] += particleVelocities[index][1];
                        // Type 2 particles fall, as the y speed gains a quarter pixel per tick.
                        particleVelocities[index][1] += 256;
                    }
                }

                if (elapsed >= duration)
                    running = false;
                break;
        }
    }

    // Rethrows any throwable without declaring checked exceptions
    private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
        // The cast is unchecked and erased, so the throwable leaves as it is; the RuntimeException
        // return type only lets callers write throw rethrow(t).
        throw (T) thrown;
    }
}
