/*
 * Drives whole games through Emulator and checks the game canvas's public fields: ball height and
 * life, the tick counter, the frame delay, the ring index writeIndex and the obstacle positions.
 * Several tests pause with Stop&Go, set fields directly while no ticks run, then resume, so the
 * next frames start from known values.
 */
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Form;

import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/** Playing a game in the emulator. */
public class GameTest
{
  @Test
  public void thrustLiftsBallReleaseLetsItDieAndMenuShowsScore() throws Exception
  {
    final Emulator emulator = new Emulator("memory");
    emulator.toMenu("Ann", "secret");
    // Timer threads are counted before the first game. Once the second game has started, exactly
    // one more than this count means the first game's timer ended and only the new one runs.
    final int timers = timerThreads();
    final SFCave.GameCanvas game = emulator.startGame();
    final int middle = emulator.midlet.boardHeight / 2;

    emulator.press('5');
    // Screen y grows downward, so a height below half the board means the ball is above the
    // middle.
    emulator.waitUntil("the ball to rise above the middle", () -> game.ballHeights[game.headIndex] < middle);
    emulator.release('5');
    // the paint that finds the death sets the score just after alive
    emulator.waitUntil("the ball to fall and die with a score", () -> !game.alive && emulator.midlet.score > 0);

    int score = emulator.midlet.score;
    // A key after the ball dies returns to the menu. In a fresh store this game's score is both
    // the last score and the high score.
    emulator.press('5');
    SFCave.MenuCanvas menu = (SFCave.MenuCanvas) emulator.waitFor(SFCave.MenuCanvas.class);
    assertEquals("Score: " + score, menu.scoreText);
    assertEquals("Hiscore: " + score, menu.hiscoreText);

    emulator.startGame();
    emulator.waitUntil("the last game's timer to end", () -> timerThreads() == timers + 1);
  }

  @Test
  public void stopAndGoFreezesAndResumesTicks() throws Exception
  {
    Emulator emulator = new Emulator("memory");
    emulator.toMenu("Ann", "secret");
    final SFCave.GameCanvas game = emulator.startGame();
    emulator.command("Stop&Go", Command.SCREEN, 0);
    // The sleeps give a tick already under way time to land before the frozen count is taken and
    // compared.
    Thread.sleep(200);
    final int frozen = game.ticks;
    Thread.sleep(300);
    assertEquals(frozen, game.ticks);

    // obstacles out of the ball's way; from -40 each painted frame steps the accumulator by 3
    for (int i = 0; i < game.obstacleX.length; i++)
    {
      game.obstacleX[i] = 200;
    }
    game.thrusting = false;
    game.accumulator = -40;
    final int written = game.writeIndex;
    emulator.command("Stop&Go", Command.SCREEN, 0);
    emulator.waitUntil("the ticks to run again", () -> game.ticks > frozen + 4);
    emulator.command("Stop&Go", Command.SCREEN, 0);
    Thread.sleep(200);
    // writeIndex wraps at 20, so the frame count is taken modulo 20. Going from 18 to 3 gives (3 -
    // 18 + 20) % 20 = 5.
    int frames = (game.writeIndex - written + 20) % 20;
    assertTrue(frames > 0);
    assertEquals(-40 + 3 * frames, game.accumulator);
  }

  @Test
  public void speedUpShortensTheFrame() throws Exception
  {
    final Emulator emulator = new Emulator("memory");
    emulator.toMenu("Ann", "secret");
    final SFCave.GameCanvas game = emulator.startGame();
    emulator.command("Stop&Go", Command.SCREEN, 0);
    // with another screen shown no frame is painted, so the ball cannot die while ticks count
    Display.getDisplay(emulator.midlet).setCurrent(new Form("Call"));
    // commandAction is called directly with a null command. With frameDelay at 11 and startTime at
    // 0, the test expects that call to bring the delay down to 10.
    game.frameDelay = 11;
    game.startTime = 0;
    game.commandAction(null, game);
    emulator.waitUntil("the speed-up", () -> game.frameDelay == 10);
    int from = game.ticks;
    Thread.sleep(500);
    // 10 ms frames give about 50 ticks, 30 ms ones about 17
    assertTrue(game.ticks - from > 30);
  }

  @Test
  public void obstacleReentersAtRightEdgeWithNextTableValueAndIndexWraps() throws Exception
  {
    final Emulator emulator = new Emulator("memory");
    final SFCave cave = emulator.midlet;
    emulator.toMenu("Ann", "secret");
    final SFCave.GameCanvas game = emulator.startGame();
    emulator.command("Stop&Go", Command.SCREEN, 0);
    Thread.sleep(200);

    // two obstacles reach x 0 on the next paint; the others stay out of the ball's way
    for (int i = 0; i < game.obstacleX.length; i++)
    {
      game.obstacleX[i] = i < 2 ? 1 : 200;
    }
    // With the index on the last entry, the assertions expect it to wrap. With 64 entries it goes
    // from 63 to 0 for the first obstacle (values[0]), then to 1 for the second (values[1]).
    game.obstacleIndex = LookupTable.values.length - 1;
    game.repaint();
    emulator.waitUntil("the obstacles to re-enter", () -> game.obstacleIndex == 1);

    assertEquals(cave.boardWidth, game.obstacleX[0]);
    assertEquals(cave.boardWidth, game.obstacleX[1]);
    assertEquals(LookupTable.values[0] % cave.boardHeight, game.obstacleY[0]);
    assertEquals(LookupTable.values[1] % cave.boardHeight, game.obstacleY[1]);
  }

  /**
   * java.util.Timer names its threads Timer-0, Timer-1 and so on, so this counts every live Timer
   * thread in the JVM.
   */
  private static int timerThreads()
  {
    int count = 0;
    for (Thread thread : Thread.getAllStackTraces().keySet())
    {
      if (thread.getName().startsWith("Timer-"))
      {
        count++;
      }
    }
    return count;
  }
}
