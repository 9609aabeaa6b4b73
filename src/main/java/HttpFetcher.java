/*
 * Reads the reply body in 256-byte chunks until end of stream and decodes it only once all bytes
 * are in, so a multi-byte UTF-8 character split across two chunks still decodes whole. The finally
 * block closes the stream before the connection, even when a read throws.
 */
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

import javax.microedition.io.Connector;
import javax.microedition.io.HttpConnection;

/**
 * Fetches a URL with an HTTP GET through MIDP's Connector.
 **/
public class HttpFetcher {

  /** Returns the reply's body as UTF-8 text. */
  public static String fetch(String url) throws IOException
  {
    HttpConnection connection = null;
    InputStream in = null;
    try
    {
      connection = (HttpConnection) Connector.open(url);
      connection.setRequestMethod(HttpConnection.GET);
      in = connection.openInputStream();

      ByteArrayOutputStream body = new ByteArrayOutputStream();
      byte[] buffer = new byte[256];
      for (int read = in.read(buffer); read != -1; read = in.read(buffer))
      {
        body.write(buffer, 0, read);
      }
      return new String(body.toByteArray(), "UTF-8");
    }
    finally
    {
      // The null checks cover an open or request that threw before the stream or connection was
      // assigned.
      if (in != null)
      {
        in.close();
      }
      if (connection != null)
      {
        connection.close();
      }
    }
  }
}
