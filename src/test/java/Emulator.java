/*
 * Each instance starts one run of SFCave in MicroEmulator's Headless host, takes the MIDlet it
 * created and that MIDlet's DisplayAccess, and sends key and command events through that access to
 * whatever screen is current. Tests observe the game only by polling its fields through waitUntil,
 * which fails the JUnit test after 10 seconds. A static reference to the last MIDlet started lets
 * the next constructor, or a test's setup, end that MIDlet before another start.
 */
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.TextBox;

import org.microemu.DisplayAccess;
import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

import static org.junit.Assert.fail;

/**
 * Starts SFCave in MicroEmulator's Headless host and drives it as the emulator does: keys and
 * commands go to the shown screen, and every wait polls with a timeout.
 **/
public class Emulator
{
  public interface Condition
  {
    boolean holds();
  }

  /**
   * Shared by all instances and tests in one JVM; endRunning reads it even before any Emulator
   * exists, when it is still null.
   */
  private static SFCave running;

  public final SFCave midlet;
  private final DisplayAccess displayAccess;

  /**
   * rms is "memory" for a fresh store, or "file" for one kept under user.home. A MIDlet still
   * running from an earlier start is ended first, as its save would otherwise land in the new store.
   */
  public Emulator(String rms) throws Exception
  {
    endRunning();
    Headless.main(new String[] {"--rms", rms, "--appclassloader", "system", "SFCave"});
    // The code relies on Headless.main having created the MIDlet by the time it returns, so the
    // bridge's current MIDlet is the one just started.
    midlet = (SFCave) MIDletBridge.getCurrentMIDlet();
    running = midlet;
    displayAccess = MIDletBridge.getMIDletAccess(midlet).getDisplayAccess();
  }

  /** ends the MIDlet of the last start, if it still runs, as its Exit command would */
  public static void endRunning() throws Exception
  {
    // A null context means the MIDlet has already ended, for example through its own Exit command,
    // so it is not destroyed twice.
    if (running != null && MIDletBridge.getMIDletContext(running) != null)
    {
      MIDletBridge.getMIDletAccess(running).destroyApp(true);
    }
  }

  public Displayable current()
  {
    return Display.getDisplay(midlet).getCurrent();
  }

  public void waitUntil(String what, Condition condition)
  {
    // Polls every 20 ms for up to 10 s. fail throws an AssertionError, so a timeout ends the test
    // instead of returning.
    long end = System.currentTimeMillis() + 10000;
    while (!condition.holds())
    {
      if (System.currentTimeMillis() > end)
      {
        fail("timed out waiting for " + what + "; showing " + current());
      }
      try
      {
        Thread.sleep(20);
      }
      catch (InterruptedException e)
      {
        fail("interrupted");
      }
    }
  }

  public Displayable waitFor(final Class screen)
  {
    waitUntil(screen.getName(), () -> screen.isInstance(current()));
    return current();
  }

  public void command(String label, int type, int priority)
  {
    displayAccess.commandAction(new Command(label, type, priority), current());
  }

  public void press(int keyCode)
  {
    displayAccess.keyPressed(keyCode);
  }

  public void release(int keyCode)
  {
    displayAccess.keyReleased(keyCode);
  }

  /** types text into the shown nickname or password form and confirms it with Ok */
  public void enter(String text)
  {
    ((TextBox) current()).setString(text);
    command("Ok", Command.OK, 1);
  }

  /** answers the first start's forms and waits for the painted menu */
  public SFCave.MenuCanvas toMenu(String nickname, String password)
  {
    waitFor(SFCave.NicknameForm.class);
    enter(nickname);
    waitFor(SFCave.PasswordForm.class);
    enter(password);
    SFCave.MenuCanvas menu = (SFCave.MenuCanvas) waitFor(SFCave.MenuCanvas.class);
    // boardWidth stays 0 until the menu's first paint. Waiting on it keeps callers from reading
    // the board before it is sized.
    waitUntil("the menu's first paint", () -> midlet.boardWidth > 0);
    return menu;
  }

  /** a key on the menu starts a game */
  public SFCave.GameCanvas startGame()
  {
    press('5');
    release('5');
    return (SFCave.GameCanvas) waitFor(SFCave.GameCanvas.class);
  }
}
