/*
 * Runs a pre-game screen sequence on a full-screen canvas. A thread in run() repaints about every
 * 50 ms, each paint calls drawScreen once, and drawScreen draws the current state and picks the
 * next one from the key stored by keyPressed. All fields are static and so shared across
 * instances, including the LoadingScreen whose result decides whether the owner's startApp or
 * destroyApp(true) runs at the exit state.
 */
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class MenuCanvas extends Canvas
    implements Runnable, CommandListener, MenuIndices, TextTable
{

    MenuCanvas(GloftKBPB owner)
    {
        // Without platform double buffering, frames are drawn into a 320x213 offscreen image that
        // paint then copies to the screen.
        if(!isDoubleBuffered())
        {
            screenBuffer = Image.createImage(320, 213);
            bufferGraphics = screenBuffer.getGraphics();
        }
        setFullScreenMode(true);
        midlet = owner;
        menuScreen = new LoadingScreen(midlet);
        Display.getDisplay(midlet).setCurrent(this);
    }

    protected final void paint(Graphics target)
    {
        // Every draw helper writes through the static graphics field, so it must be set before
        // drawScreen runs.
        graphics = isDoubleBuffered() ? target : bufferGraphics;
        drawScreen();
        // Clearing the key after the frame makes each press act in one frame only.
        pressedKey = -1;
        if(!isDoubleBuffered())
            target.drawImage(screenBuffer, 0, 0, 0);
    }

    public final void run()
    {
        long time;
        // Repaint at most every 50 ms until the exit state is reached
        while(screenState != 6)  {
            time = System.currentTimeMillis();
            repaint();
            // serviceRepaints waits for the pending paint, so the measured time covers the whole
            // frame, and a frame of 50 ms or more gets no sleep.
            serviceRepaints();
            if((time = System.currentTimeMillis() - time) < 50L)
                try
                {
                    Thread.sleep(50L - time);
                }
                catch(Exception ignored) { }
        }
        // startGame is set only when loading succeeds in state 3, so every other path to state 6
        // destroys the owner.
        if(startGame)
            midlet.startApp();
        else
            midlet.destroyApp(true);
        thread = null;
    }

    // States: 0 init, 1 language menu, 2 start loading, 3 loading,
    // 4 and 5 failure screens, 6 exit
    private void drawScreen()
    {
        int nextState;
        // Any unhandled state, including 6, returns before screenState is written and so stays
        // unchanged.
        switch(screenState)
        {
        case 0:
            loadFonts();
            // State 0 skips the language menu and starts loading in menuOrder[0].
            currentLanguage = menuOrder[0];
            nextState = 2;
            break;

        default:
            return;

        case 2:
            menuScreen.start();
            nextState = 3;
            markerX = 101;
            break;

        case 4:
            graphics.setColor(0);
            graphics.fillRect(0, 0, 320, 213);
            graphics.setColor(0xffffff);
            drawCentered(entries[currentLanguage][13], 160, 106, 17);
            drawFooter(entries[currentLanguage][8], "");
            nextState = pressedKey != 1 ? 4 : 6;
            break;

        case 1:
            graphics.setColor(0);
            graphics.fillRect(0, 0, 320, 213);
            graphics.setColor(0xffffff);
            drawCentered(entries[currentLanguage][0], 160, 5, 17);
            // Each row shows the label at 1 plus its language index, so language 3 uses
            // entries[currentLanguage][4].
            for(int row = 0; row < menuOrder.length; row++)
            {
                int y = 40 + row * lineHeight();
                if(row == selected)
                {
                    graphics.setColor(0xf88028);
                    drawCentered("- " + entries[currentLanguage][1 + menuOrder[row]] + " -", 160, y, 17);
                    graphics.setColor(0xffffff);
                } else
                {
                    graphics.setColor(0xffffff);
                    drawCentered(entries[currentLanguage][1 + menuOrder[row]], 160, y, 17);
                }
            }

            nextState = 1;
            drawFooter(entries[currentLanguage][8], entries[currentLanguage][7]);
            if(pressedKey == 1)
            {
                nextState = 6;
            } else
            if(pressedKey == 0)
            {
                currentLanguage = menuOrder[selected];
                nextState = 2;
            } else
            if(pressedKey == 3)
            {
                selected++;
            } else
            if(pressedKey == 2)
                selected--;
            // Selection wraps: with three rows, down from row 2 gives 3 and becomes 0, and up from
            // 0 gives -1 and becomes 2.
            if(selected > menuOrder.length - 1)
                selected = 0;
            if(selected < 0)
                selected = menuOrder.length - 1;
            break;

        case 5:
            graphics.setColor(0);
            graphics.fillRect(0, 0, 320, 213);
            graphics.setColor(0xffffff);
            drawCentered(entries[currentLanguage][11], 160, 106, 17);
            drawFooter(entries[currentLanguage][8], entries[currentLanguage][9]);
            if(pressedKey == 1)
                nextState = 6;
            else
            if(pressedKey == 0)
                nextState = 2;
            else
                nextState = 5;
            break;

        case 3:
            graphics.setColor(0);
            graphics.fillRect(0, 0, 320, 213);
            graphics.setColor(0xffffff);
            drawCentered(entries[currentLanguage][10], 160, 106, 17);
            drawMarker(100, 163);
            drawFooter(entries[currentLanguage][8], "");
            // Back abandons loading and clears menuScreen, after which isFinished reports
            // startGame.
            if(pressedKey == 1)
            {
                menuScreen.stop();
                menuScreen = null;
                nextState = 6;
            } else
            if(menuScreen.isDone())
            {
                resultCode = menuScreen.getResult();
                menuScreen.stop();
                // Result 0 with success starts the game, result 0 without success shows the state
                // 4 message, and any other result shows the retryable state 5 message.
                if(resultCode == 0)
                {
                    if(menuScreen.isSuccessful())
                    {
                        nextState = 6;
                        startGame = true;
                    } else
                    {
                        nextState = 4;
                    }
                } else
                {
                    nextState = 5;
                }
            } else
            {
                nextState = 3;
            }
            break;
        }
        screenState = nextState;
    }

    // Draws a bar with a marker bouncing between its ends
    private static void drawMarker(int x, int y)
    {
        int previousColor = graphics.getColor();
        graphics.setColor(0xffffff);
        graphics.drawRect(x, y, 120, 5);
        graphics.setColor(0xf88028);
        graphics.fillRect(markerX, y + 1, 11, 4);
        graphics.setColor(previousColor);
        // With x 100 the bar spans 100 to 220 and the 11-wide marker steps 20 per frame: 101, 121,
        // up to 201, then 221 is clamped to 209 and it turns left, coming back until 89 is clamped
        // to 101 and it turns right.
        markerX = markerRight ? markerX + 20 : markerX - 20;
        if(markerX + 11 > x + 120)
        {
            markerX = x + 120 - 11;
            markerRight = false;
        }
        if(markerX < x + 1)
        {
            markerX = x + 1;
            markerRight = true;
        }
    }

    private static void drawCentered(String text, int x, int y, int anchor)
    {
        text = text.toUpperCase();
        wrapLines(text, 320, 213);
        int line = 0;
        int drawn = 0;
        for(; line < lineCount && drawn < maxLines; drawn++)
        {
            // The minus one drops the space or newline that ended the line; lines past maxLines
            // are not drawn.
            int length = lineOffsets[line + 1] - lineOffsets[line] - 1;
            drawSegment(text, lineOffsets[line], length, x, y, anchor);
            line++;
            y += lineHeight();
        }

    }

    // Splits the text into lines that fit maxWidth, breaking at spaces where possible
    private static void wrapLines(String text, int maxWidth, int maxHeight)
    {
        // The cache test compares references, so a wrap is reused only for the same String object;
        // on empty or null text, lineOffsets and lineCount keep their previous values.
        if(text == lastMenuText || text == "" || text == null)
            return;
        // lineOffsets[i] is where line i starts, so line i has length lineOffsets[i+1] -
        // lineOffsets[i] - 1.
        lineOffsets[0] = 0;
        lineCount = 1;
        int width = 0;
        int lastSpace = 0;
        int lastBreak = 0;
        char c;
        for(int pos = 0; pos < text.length();)
        {
            c = text.charAt(pos);
            int w = charWidth(c);
            if(width + w <= maxWidth && c != '\n')
            {
                width += w;
            } else
            {
                // A space or a newline breaks the line where it stands.
                if(c != ' ' && c != '\n')
                {
                    if(lastSpace == lastBreak)
                        lastSpace = pos;
                    // With 10-pixel characters and maxWidth 25, in "A BC" the B would reach 30, so
                    // pos rewinds to the space at 1, the next line starts at 2, and the loop
                    // resumes at B, giving "A" and "BC".
                    pos = lastSpace;
                }
                lineOffsets[lineCount] = pos + 1;
                lineCount++;
                width = 0;
                lastBreak = pos;
            }
            if(c == ' ')
                lastSpace = pos;
            pos++;
        }

        lineOffsets[lineCount] = text.length() + 1;
        lastMenuText = text;
        // maxLines is how many whole font lines fit maxHeight; for example, 213 / 15 gives 14.
        maxLines = maxHeight / lineHeight();
    }

    private static void drawSegment(String text, int start, int length, int x, int y, int anchor)
    {
        if(text == null || text == "" || length + start > text.length())
            return;
        graphics.drawString(text.substring(start, start + length), x, y, anchor);
    }

    private static int charWidth(char c)
    {
        // Control characters, newline included, count as zero width.
        return c >= ' ' ? font.charWidth(c) : 0;
    }

    private static int lineHeight()
    {
        return font.getHeight();
    }

    /**
     * Anchors 36 and 40 are BOTTOM|LEFT and BOTTOM|RIGHT, putting the labels in the bottom
     * corners; 17 elsewhere is TOP|HCENTER.
     */
    private static void drawFooter(String rightLabel, String leftLabel)
    {
        drawCentered(leftLabel, 1, 212, 36);
        drawCentered(rightLabel, 319, 212, 40);
    }

    public final void commandAction(Command command, Displayable displayable)
    {
    }

    // Key codes map to 0 select, 1 back, 2 up, 3 down
    protected final void keyPressed(int keyCode)
    {
        // Other keys leave pressedKey unchanged, and a later press before the next frame replaces
        // an earlier one.
        switch(keyCode)
        {
        case -7:
            pressedKey = 1;
            break;

        case -6:
        case 53:
            pressedKey = 0;
            break;

        case -2:
        case 56:
            pressedKey = 3;
            break;

        case -1:
        case 50:
            pressedKey = 2;
            break;

        default:
            break;
        }
    }

    private static void loadFonts()
    {
        lineOffsets = new int[64];
        // These are the system face, plain style and small size; charWidth and lineHeight need
        // this font, so it must be loaded in state 0 before any text is drawn.
        font = Font.getFont(0, 0, 8);
    }

    public static boolean isFinished()
    {
        // After back during loading clears menuScreen, this returns startGame; otherwise it asks
        // the loading screen.
        return menuScreen == null ? startGame : menuScreen.isSuccessful();
    }


    private static GloftKBPB midlet;
    public static Thread thread;
    private static LoadingScreen menuScreen;
    private static int screenState;
    /**
     * -1 means no key since the last frame.
     */
    private static int pressedKey = -1;
    private static int currentLanguage;
    private static boolean startGame;
    private static Font font;
    private static int selected = 0;
    private static int resultCode;
    private static Graphics graphics;
    private static Graphics bufferGraphics;
    private static Image screenBuffer;
    private static int[] lineOffsets;
    private static int lineCount = 0;
    private static String lastMenuText = null;
    private static int maxLines;
    private static int markerX;
    private static boolean markerRight = true;


}
