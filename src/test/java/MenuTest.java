/*
 * Checks the first-start flow and each menu command by sending keys and commands through Emulator,
 * then reading the resulting screen or the MIDlet's board fields. Each test starts with a fresh
 * in-memory record store, so no nickname, password or score carries over from another test.
 */
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.TextBox;

import org.junit.Test;
import org.microemu.MIDletBridge;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

/** The first start's forms and the menu's commands, run in the emulator. */
public class MenuTest
{
  @Test
  public void firstStartAsksNicknameThenPasswordThenShowsMenu() throws Exception
  {
    Emulator emulator = new Emulator("memory");
    assertEquals("Set your nickname", ((TextBox) emulator.waitFor(SFCave.NicknameForm.class)).getTitle());
    emulator.enter("Ann");
    assertEquals("Set your password", ((TextBox) emulator.waitFor(SFCave.PasswordForm.class)).getTitle());
    emulator.enter("secret");
    SFCave.MenuCanvas menu = (SFCave.MenuCanvas) emulator.waitFor(SFCave.MenuCanvas.class);
    // An empty store gives zero for both the last score and the high score.
    assertEquals("Score: 0", menu.scoreText);
    assertEquals("Hiscore: 0", menu.hiscoreText);
  }

  @Test
  public void exitOnNicknameFormEndsMidlet() throws Exception
  {
    final Emulator emulator = new Emulator("memory");
    emulator.waitFor(SFCave.NicknameForm.class);
    emulator.command("Exit", Command.SCREEN, 1);
    // The MIDlet's context becomes null once the MIDlet has ended.
    emulator.waitUntil("the MIDlet to end", () -> MIDletBridge.getMIDletContext(emulator.midlet) == null);
  }

  @Test
  public void aboutOpensAndBackReturnsToMenu() throws Exception
  {
    Emulator emulator = new Emulator("memory");
    emulator.toMenu("Ann", "secret");
    emulator.command("About", Command.HELP, 1);
    emulator.waitFor(SFCave.MenuCanvas.AboutCanvas.class);
    emulator.command("Back", Command.BACK, 0);
    emulator.waitFor(SFCave.MenuCanvas.class);
  }

  @Test
  public void setSizeGrowsShrinksAndCancelRestores() throws Exception
  {
    final Emulator emulator = new Emulator("memory");
    final SFCave cave = emulator.midlet;
    emulator.toMenu("Ann", "secret");
    // The board stays centred. 43 + 90 + 43 = 176, and each growth step of 2 takes 1 off each
    // offset, so a 92 board sits at 42 and a 94 board at 41.
    assertEquals("90x90 at 43,43", board(cave));

    emulator.command("Set size", Command.SCREEN, 1);
    final Canvas size = (Canvas) emulator.waitFor(SFCave.SizeCanvas.class);
    // getKeyCode turns the game action UP into this device's key code, so the test does not depend
    // on the emulated phone's key layout.
    emulator.press(size.getKeyCode(Canvas.UP));
    emulator.waitUntil("UP to grow the board", () -> board(cave).equals("92x92 at 42,42"));
    emulator.command("Cancel", Command.CANCEL, 3);
    emulator.waitFor(SFCave.MenuCanvas.class);
    // Cancel restores the size the board had when the size screen opened, even though UP had
    // already changed the live board.
    assertEquals("90x90 at 43,43", board(cave));

    emulator.command("Set size", Command.SCREEN, 1);
    emulator.waitFor(SFCave.SizeCanvas.class);
    // RIGHT and UP each grow the side by 2; LEFT and DOWN each shrink it by 2.
    emulator.press(size.getKeyCode(Canvas.RIGHT));
    emulator.press(size.getKeyCode(Canvas.UP));
    emulator.waitUntil("RIGHT and UP to grow the board", () -> board(cave).equals("94x94 at 41,41"));
    emulator.press(size.getKeyCode(Canvas.LEFT));
    emulator.waitUntil("LEFT to shrink the board", () -> board(cave).equals("92x92 at 42,42"));
    emulator.press(size.getKeyCode(Canvas.DOWN));
    emulator.waitUntil("DOWN to shrink the board", () -> board(cave).equals("90x90 at 43,43"));
    emulator.press(size.getKeyCode(Canvas.UP));
    emulator.waitUntil("UP to grow the board", () -> board(cave).equals("92x92 at 42,42"));
    emulator.command("OK", Command.OK, 4);
    emulator.waitFor(SFCave.MenuCanvas.class);
    assertEquals("92x92 at 42,42", board(cave));
  }

  @Test
  public void keyCodeAtOrBelowMinus20StartsNoGame() throws Exception
  {
    final Emulator emulator = new Emulator("memory");
    emulator.toMenu("Ann", "secret");
    emulator.press(-20);
    // a call queued behind the key runs once the key has been handled
    final boolean[] handled = new boolean[1];
    // callSerially runs its task on the event thread after the events already queued, so once it
    // has run the -20 key has been handled. The null gameScreen then shows that key started
    // nothing.
    Display.getDisplay(emulator.midlet).callSerially(() -> handled[0] = true);
    emulator.waitUntil("the key to be handled", () -> handled[0]);
    assertNull(emulator.midlet.gameScreen);
    emulator.waitFor(SFCave.MenuCanvas.class);

    // the blink does not sleep on the event thread, so the next key is handled at once
    long pressed = System.currentTimeMillis();
    emulator.press(-19);
    emulator.waitFor(SFCave.GameCanvas.class);
    // -19 is the first key code above the limit and starts a game. A start within 300 ms shows the
    // menu did not hold up the event thread.
    assertTrue(System.currentTimeMillis() - pressed < 300);
  }

  private static String board(SFCave cave)
  {
    // Gives, for example, "90x90 at 43,43" as width x height at offsetX,offsetY.
    return cave.boardWidth + "x" + cave.boardHeight + " at " + cave.offsetX + "," + cave.offsetY;
  }
}
