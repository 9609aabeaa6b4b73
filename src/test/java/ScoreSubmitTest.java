/*
 * Runs the local score server as a child JVM on a free port and routes the game's HTTP through it
 * as a proxy. It then forces a game to end with a score past 3000 and checks the result form and
 * the menu. The second test points the proxy at a port with no listener, so only the menu's high
 * score is checked.
 */
import java.io.File;
import java.io.IOException;
import java.net.ServerSocket;
import java.net.Socket;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.TextBox;

import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/** A new high score above 3000 is sent to the score server, here the stand-in under stubs/. */
public class ScoreSubmitTest
{
  @Test
  public void highScoreAbove3000GoesToServerAndFormShowsReply() throws Exception
  {
    final int port = freePort();
    // The java launcher runs a single source file directly, so no compile step is needed.
    // inheritIO sends the server's output to the test log.
    Process server = new ProcessBuilder(new File(System.getProperty("java.home"), "bin/java").getPath(),
                                        "stubs/ScoreServer.java", String.valueOf(port)).inheritIO().start();
    try
    {
      pointGameAt(port);
      Emulator emulator = new Emulator("memory");
      // The ë exercises the UTF-8 round trip: the server decodes the query as UTF-8, and
      // HttpFetcher decodes the reply as UTF-8.
      emulator.toMenu("Zoë Ann", "secret");
      emulator.waitUntil("the stand-in to listen", () -> listening(port));
      int score = endGameAbove3000(emulator);

      final TextBox form = (TextBox) emulator.waitFor(SFCave.ResultForm.class);
      emulator.waitUntil("the server's reply", () -> !form.getString().equals("Please wait..."));
      // The server prints null for a parameter the request lacks. Its score list starts empty, so
      // this first score ranks 1 of 1.
      assertTrue(form.getString(), form.getString().startsWith("Zoë Ann (null): " + score + " ranks 1 of 1"));

      form.setString("");
      emulator.command("OK", Command.OK, 1);
      // The first OK on the emptied form only shows this text; the second OK goes back to the
      // menu.
      assertEquals("Operation not yet completed", form.getString());
      emulator.command("OK", Command.OK, 1);
      SFCave.MenuCanvas menu = (SFCave.MenuCanvas) emulator.waitFor(SFCave.MenuCanvas.class);
      assertEquals("Hiscore: " + score, menu.hiscoreText);
    }
    finally
    {
      server.destroy();
    }
  }

  @Test
  public void withNoServerListeningMenuComesBack() throws Exception
  {
    pointGameAt(freePort());
    Emulator emulator = new Emulator("memory");
    emulator.toMenu("Ann", "secret");
    int score = endGameAbove3000(emulator);

    SFCave.MenuCanvas menu = (SFCave.MenuCanvas) emulator.waitFor(SFCave.MenuCanvas.class);
    assertEquals("Hiscore: " + score, menu.hiscoreText);
  }

  /** plays a game whose tick count is past 3000 when the ball dies, and returns its score */
  private static int endGameAbove3000(Emulator emulator)
  {
    final SFCave.GameCanvas game = emulator.startGame();
    emulator.command("Stop&Go", Command.SCREEN, 0);
    emulator.waitUntil("the pause", () -> game.paused);
    // Set during the pause so the count is in place before the game resumes. The game then counts
    // on from 3001 until the ball dies.
    game.ticks = 3001;
    emulator.command("Stop&Go", Command.SCREEN, 0);
    // the paint that finds the death sets the score just after alive
    emulator.waitUntil("the ball to die with a score past 3000", () -> !game.alive && emulator.midlet.score > 3000);
    return emulator.midlet.score;
  }

  /** the JVM's proxy setting sends the game's request for the score server's URL to this port */
  private static void pointGameAt(int port)
  {
    System.setProperty("http.proxyHost", "127.0.0.1");
    System.setProperty("http.proxyPort", String.valueOf(port));
  }

  private static int freePort() throws Exception
  {
    // Port 0 lets the OS choose an unused port. The socket is closed at once, leaving the port
    // free for the server or with no listener.
    ServerSocket socket = new ServerSocket(0);
    int port = socket.getLocalPort();
    socket.close();
    return port;
  }

  private static boolean listening(int port)
  {
    try
    {
      new Socket("127.0.0.1", port).close();
      return true;
    }
    catch (IOException e)
    {
      return false;
    }
  }
}
