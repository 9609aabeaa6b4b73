/*
 * Stand-in for the game's high-score server, which can't be had. It is not the real server: it
 * serves only the path the game calls, keeps the scores it is sent while it runs, and answers with
 * one line of plain text computed from them.
 *
 * Start it with: java stubs/ScoreServer.java PORT
 * It listens on 127.0.0.1. The game reaches it through the JVM's proxy setting
 * (-Dhttp.proxyHost=127.0.0.1 -Dhttp.proxyPort=PORT); see the README.
 */
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.util.Hashtable;
import java.util.Vector;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

public class ScoreServer implements HttpHandler {

  /** the longest reply the game's result form can show */
  private static final int MAX_REPLY = 256;

  private final Vector<Integer> scores = new Vector<Integer>();

  public static void main(String[] args) throws IOException
  {
    HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", Integer.parseInt(args[0])), 0);
    server.createContext("/cgi-bin/FreeBall/FreeBall.rb", new ScoreServer());
    server.start();
    System.out.println("score server on 127.0.0.1:" + args[0]);
  }

  public void handle(HttpExchange exchange) throws IOException
  {
    Hashtable<String, String> params = parseQuery(exchange.getRequestURI().getRawQuery());
    String reply;
    int status = 200;
    try
    {
      int score = Integer.parseInt(params.get("highscore"));
      int rank = 1;
      synchronized (scores)
      {
        for (int i = 0; i < scores.size(); i++)
        {
          if (scores.elementAt(i) > score)
          {
            rank++;
          }
        }
        scores.addElement(score);
        reply = params.get("nickname") + " (" + params.get("email") + "): " + score
                + " ranks " + rank + " of " + scores.size();
      }
    }
    catch (NumberFormatException e)
    {
      status = 400;
      reply = "no highscore given";
    }
    if (reply.length() > MAX_REPLY)
    {
      reply = reply.substring(0, MAX_REPLY);
    }

    byte[] body = reply.getBytes("UTF-8");
    exchange.getResponseHeaders().set("Content-Type", "text/plain; charset=UTF-8");
    exchange.sendResponseHeaders(status, body.length);
    OutputStream out = exchange.getResponseBody();
    out.write(body);
    out.close();
  }

  /** Splits a raw query into its parameters, decoding the percent-encoding as UTF-8. */
  private static Hashtable<String, String> parseQuery(String query) throws IOException
  {
    Hashtable<String, String> params = new Hashtable<String, String>();
    if (query != null)
    {
      String[] pairs = query.split("&");
      for (int i = 0; i < pairs.length; i++)
      {
        int eq = pairs[i].indexOf('=');
        if (eq > 0)
        {
          params.put(URLDecoder.decode(pairs[i].substring(0, eq), "UTF-8"),
                     URLDecoder.decode(pairs[i].substring(eq + 1), "UTF-8"));
        }
      }
    }
    return params;
  }
}
