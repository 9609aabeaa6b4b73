import javax.microedition.lcdui.Command;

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
    final SFCave.GameCanvas game = emulator.startGame();
    final int middle = emulator.midlet.boardHeight / 2;

    emulator.press('5');
    emulator.waitUntil("the ball to rise above the middle", () -> game.ballHeights[game.headIndex] < middle);
    emulator.release('5');
    emulator.waitUntil("the ball to fall and die", () -> !game.alive);

    int score = emulator.midlet.score;
    assertTrue(score > 0);
    emulator.press('5');
    SFCave.MenuCanvas menu = (SFCave.MenuCanvas) emulator.waitFor(SFCave.MenuCanvas.class);
    assertEquals("Score: " + score, menu.scoreText);
    assertEquals("Hiscore: " + score, menu.hiscoreText);
  }

  @Test
  public void stopAndGoFreezesAndResumesTicks() throws Exception
  {
    Emulator emulator = new Emulator("memory");
    emulator.toMenu("Ann", "secret");
    final SFCave.GameCanvas game = emulator.startGame();
    emulator.command("Stop&Go", Command.SCREEN, 0);
    Thread.sleep(200);
    final int frozen = game.ticks;
    Thread.sleep(300);
    assertEquals(frozen, game.ticks);

    emulator.command("Stop&Go", Command.SCREEN, 0);
    emulator.waitUntil("the ticks to run again", () -> game.ticks > frozen);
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
    game.obstacleIndex = LookupTable.values.length - 1;
    game.repaint();
    emulator.waitUntil("the obstacles to re-enter", () -> game.obstacleIndex == 1);

    assertEquals(cave.boardWidth, game.obstacleX[0]);
    assertEquals(cave.boardWidth, game.obstacleX[1]);
    assertEquals(LookupTable.values[0] % cave.boardHeight, game.obstacleY[0]);
    assertEquals(LookupTable.values[1] % cave.boardHeight, game.obstacleY[1]);
  }
}
