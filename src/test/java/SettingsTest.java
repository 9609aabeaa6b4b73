/*
 * Uses MicroEmulator's file record store under a temporary user.home, so settings survive from one
 * Emulator start to the next within a test, and each test begins with the stores deleted. Starts
 * are chained: each Exit ends the run, and the next Emulator reads what the previous run saved.
 */
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.TextBox;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.microemu.MIDletBridge;

import static org.junit.Assert.assertEquals;

/** Settings kept in the record store between two starts of the game. */
public class SettingsTest
{
  @ClassRule
  public static TemporaryFolder home = new TemporaryFolder();

  @BeforeClass
  public static void keepRecordStoresInTemporaryHome()
  {
    // MicroEmulator's file record stores live under user.home, read once per JVM
    System.setProperty("user.home", home.getRoot().getPath());
  }

  @Before
  public void startWithNoSavedSettings() throws Exception
  {
    Emulator.endRunning();
    // Before the first start there is no emulator, and so no record store manager to clear.
    if (MIDletBridge.getMicroEmulator() != null)
    {
      MIDletBridge.getRecordStoreManager().deleteStores();
    }
  }

  @Test
  public void savedNicknameAndPasswordLeadStraightToMenu() throws Exception
  {
    Emulator emulator = new Emulator("file");
    emulator.waitFor(SFCave.NicknameForm.class);
    emulator.enter("Ann");
    emulator.waitFor(SFCave.PasswordForm.class);
    emulator.command("Exit", Command.SCREEN, 1);

    // The nickname was saved when it was confirmed, so this start goes straight to the password
    // form.
    emulator = new Emulator("file");
    emulator.waitFor(SFCave.PasswordForm.class);
    emulator.enter("secret");
    emulator.waitFor(SFCave.MenuCanvas.class);
    emulator.command("Exit", Command.SCREEN, 1);

    emulator = new Emulator("file");
    emulator.waitFor(SFCave.MenuCanvas.class);
    emulator.command("Set nick", Command.SCREEN, 1);
    assertEquals("Ann", ((TextBox) emulator.waitFor(SFCave.NicknameForm.class)).getString());
    emulator.command("Exit", Command.SCREEN, 1);
    // Exit on the nickname form ends the game as well

    emulator = new Emulator("file");
    emulator.waitFor(SFCave.MenuCanvas.class);
    emulator.command("Set pwd", Command.SCREEN, 1);
    assertEquals("secret", ((TextBox) emulator.waitFor(SFCave.PasswordForm.class)).getString());
  }

  @Test
  public void highScoreOfFinishedGameShowsAfterNextStart() throws Exception
  {
    Emulator emulator = new Emulator("file");
    emulator.toMenu("Ann", "secret");
    final SFCave cave = emulator.midlet;
    final SFCave.GameCanvas game = emulator.startGame();
    // the paint that finds the death sets the score just after alive
    emulator.waitUntil("the ball to fall and die with a score", () -> !game.alive && cave.score > 0);
    int score = cave.score;
    // A key after the ball dies returns to the menu. The next start must then show this score read
    // back from the file store.
    emulator.press('5');
    emulator.waitFor(SFCave.MenuCanvas.class);
    emulator.command("Exit", Command.SCREEN, 1);

    emulator = new Emulator("file");
    SFCave.MenuCanvas menu = (SFCave.MenuCanvas) emulator.waitFor(SFCave.MenuCanvas.class);
    assertEquals("Hiscore: " + score, menu.hiscoreText);
  }
}
