/*
 * Caches the display size for game screens and offers static helpers that every screen shares:
 * text wrapping, a loaded string table with placeholder filling, and a fixed-point sine table. The
 * static display must be set before any Screen is built. reset, onKey, tick, render and
 * loadResources do nothing here, so subclasses can override them. loadStrings fills strings, which
 * getString, expandString, formatString and formatOne then read, and initSineTable must run before
 * sinOf or cosOf.
 */
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Vector;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

public class Screen {

    public int screenWidth;
    public int screenHeight;
    public int centerX;
    public int centerY;

    /**
     * The constructor reads its size, so it must be assigned before the first Screen is created.
     */
    public static GameEngine display;
    public static String[] strings;
    /**
     * One entry per degree, scaled so 1.0 is 1024; null until initSineTable runs.
     */
    private static short[] sineTable = null;
    private static int fullCircle = 360;
    private static int halfCircle = 0;
    private static int quarterCircle = 0;

    public Screen()
    {
        screenWidth = display.getWidth();
        screenHeight = display.getHeight();
        centerX = screenWidth >> 1;
        centerY = screenHeight >> 1;
    }

    public void reset() {}

    public void onKey(int keyCode) {}

    public void tick() {}

    public void render(Graphics g) {}

    public void loadResources() throws IOException
    {}

    /**
     * Returns at least one line, and null or empty text gives one empty string. Each outer pass
     * builds a line from startIndex, and the inner pass extends it break by break while the
     * trimmed text fits. If "Hi" fits but "Hi there" does not, the first pass backs off to "Hi"
     * with endIndex 3 and the next pass yields "there".
     */
    public static String[] wrapText(String text, int maxWidth, Font font)
    {
        if (text == null || text.equals(""))
        {
            return new String[] {""};
        }
        Vector tempStrings = new Vector();
        int startIndex = 0;
        int endIndex = 0;
        String lastLine = null;
        int len = text.length();
        do
        {
            int nextNewlineIndex = text.indexOf('\n', endIndex);
            do
            {
                int prevIndex = endIndex;
                String previousLine = lastLine;
                endIndex = nextBreak(text, prevIndex);
                if (nextNewlineIndex > -1 && nextNewlineIndex < endIndex)
                {
                    endIndex = nextNewlineIndex;
                }
                lastLine = text.substring(startIndex, endIndex).trim();
                int lineWidth = font.stringWidth(lastLine);
                if(lineWidth > maxWidth)
                {
                    if (prevIndex == startIndex)
                    {
                        // A single word is too wide: cut it to the longest prefix that fits
                        for (int i = lastLine.length() - 1; i > 0; i--)
                        {
                            String line = lastLine.substring(0, i);
                            lineWidth = font.stringWidth(line);
                            if (lineWidth <= maxWidth)
                            {
                                lastLine = line;
                                // The next line starts with the rest of the word; if not even one
                                // character fits, the whole segment stays on its own line.
                                endIndex = prevIndex + i;
                                break;
                            }
                        }
                        break;
                    }
                    // Undoes the step that overflowed, so the overflowing word starts the next
                    // line.
                    lastLine = previousLine;
                    endIndex = prevIndex;
                    break;
                }
                if (endIndex == nextNewlineIndex)
                {
                    // Skips the newline so the next line does not start with it.
                    endIndex++;
                    break;
                }
            }
            while (endIndex < len);
            tempStrings.addElement(lastLine);
            startIndex = endIndex;
        }
        while (endIndex < len);
        String[] result = new String[tempStrings.size()];
        tempStrings.copyInto(result);
        return result;
    }

    /**
     * Returns the index just past the next break: after a wide character, before the first wide
     * character inside a word, or past the next space, else at the text end. For "ab cd" from 0 it
     * returns 3, so the space goes with "ab" and is trimmed later.
     */
    private static final int nextBreak(String text, int startIndex)
    {
        char wideChar = text.charAt(startIndex);
        if (isWideChar(wideChar))
        {
            return startIndex + 1;
        }
        int spaceIndex;
        // Matches only a space at index 0, which happens only when startIndex is 0; the search
        // then resumes from 1.
        while ((spaceIndex = text.indexOf(' ', startIndex)) == 0)
        {
            startIndex++;
        }
        int break_index = spaceIndex;
        if (break_index == -1)
        {
            break_index = text.length();
        }
        else
        {
            break_index++;
        }
        for (int i = startIndex + 1; i < break_index; i++)
        {
            wideChar = text.charAt(i);
            if (isWideChar(wideChar))
            {
                return i;
            }
        }
        return break_index;
    }

    private static final boolean isWideChar(int ch)
    {
        return  (ch >= 0x2e80 && ch < 0xac00) ||
                (ch >= 0xf900 && ch < 0xfb00) ||
                (ch >= 0xff00 && ch < 0xffe0);
    }

    /**
     * Expects a big-endian int count followed by that many DataInput modified UTF-8 strings.
     * Replaces the whole table and returns the count.
     */
    public static int loadStrings(String resourcePath) throws IOException
    {
        InputStream inputStream = Screen.class.getResourceAsStream(resourcePath);
        DataInputStream dataInputStream = new DataInputStream(inputStream);
        strings = new String[dataInputStream.readInt()];
        int totalStrings = strings.length;
        for (int i = 0; i < totalStrings; i++)
        {
            strings[i] = dataInputStream.readUTF();
        }
        dataInputStream.close();
        return strings.length;
    }

    public static String getString(int index)
    {
        return expandString(index, false);
    }

    /**
     * An index past the table yields "?: " plus the number instead of failing. With replaceValues
     * the %K tokens are filled from GameMIDlet.engine.getString, and nested lookups pass false so
     * they never expand again.
     */
    public static String expandString(int entryIndex, boolean replaceValues)
    {
        if(entryIndex < strings.length)
        {
            String loadedString = strings[entryIndex];
            if(replaceValues)
            {
                loadedString = replaceToken(loadedString, "%K5", formatOne(40, GameMIDlet.engine.getString(16)), true);
                loadedString = replaceToken(loadedString, "%K0", GameMIDlet.engine.getString(32), true);
                loadedString = replaceToken(loadedString, "%K7", GameMIDlet.engine.getString(256), true);
                loadedString = replaceToken(loadedString, "%K9", GameMIDlet.engine.getString(512), true);
                int insertPosition = loadedString.indexOf("%KM");
                if(insertPosition != -1)
                {
                    // %KM becomes entry 37 filled with four values, then entries 38 and 39, joined
                    // by '/' whenever the text so far is non-empty.
                    StringBuffer temp = new StringBuffer();
                    temp.append(formatString(37, new String[] {GameMIDlet.engine.getString(1), GameMIDlet.engine.getString(2), GameMIDlet.engine.getString(4), GameMIDlet.engine.getString(8)}));
                    if(temp.length() > 0)
                    {
                        temp.append('/');
                    }
                    temp.append(expandString(38, false));
                    if(temp.length() > 0)
                    {
                        temp.append('/');
                    }
                    temp.append(expandString(39, false));
                    loadedString = replaceToken(loadedString, "%KM", temp.toString(), true);
                }
            }
            return loadedString;
        }
        return "?: " + entryIndex;
    }

    /**
     * Each argument replaces the first %U still left, so "%U of %U" with {"3", "5"} gives "3 of
     * 5". Extra arguments are ignored and unmatched tokens stay.
     */
    public static String formatString(int entryIndex, String[] arguments)
    {
        String formatted = expandString(entryIndex, false);
        for(int i = 0; i < arguments.length; i++)
        {
            formatted = replaceToken(formatted, "%U", arguments[i], false);
        }
        return formatted;
    }

    public static String formatOne(int entryIndex, String argument)
    {
        String formatted = expandString(entryIndex, false);
        return replaceToken(formatted, "%U", argument, false);
    }

    /**
     * Searches the whole current result each time; without replaceAll it stops after the first
     * replacement.
     */
    private static String replaceToken(String input, String searchString, String replacement, boolean replaceAll)
    {
        String result = input;
        int index;
        while((index = result.indexOf(searchString)) != -1)
        {
            result = result.substring(0, index) + replacement + result.substring(index + searchString.length());
            if(!replaceAll)
            {
                break;
            }
        }

        return result;
    }

    public static void initSineTable()
    {
        halfCircle = fullCircle >> 1;
        quarterCircle = halfCircle >> 1;
        sineTable = new short[fullCircle];
        // In integer math 3600000 / 2 / 31415 is 57. accumulator holds the sine times 57 and
        // remainder a cosine-like term times 1024 times 57. Each step takes the current sine off
        // remainder and adds remainder / 57 to accumulator, so entry 1 is 1024 / 57 = 17.
        int degreesPerRadian = fullCircle * 10000 / 2 / 31415;
        int accumulator = 0;
        int remainder = 0x400 * degreesPerRadian;
        for(int i = 0; i < fullCircle; i++)
        {
            int value = accumulator / degreesPerRadian;
            sineTable[i] = (short)value;
            remainder -= value;
            accumulator += remainder / degreesPerRadian;
        }

        // Exact values at 180 and 270 degrees override the drift of the stepwise loop.
        sineTable[halfCircle] = 0;
        sineTable[halfCircle + quarterCircle] = -1 << 10;
    }

    public static short sinOf(int degrees)
    {
        int index = degrees % fullCircle;
        return sineTable[index];
    }

    public static short cosOf(int degrees)
    {
        // Cosine is the sine a quarter circle ahead, so cosOf(0) reads entry 90; angles of 360 or
        // more wrap.
        int index = (degrees + quarterCircle) % fullCircle;
        return sineTable[index];
    }
}
