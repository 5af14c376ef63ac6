// Stand-in replacement of the maker's library net.ralsania.web.api for this project (only what the project calls).
package net.ralsania.web.api;

import java.io.IOException;

/** An HTTP answer with a status other than 2xx; the message carries the server's answer. */
public class ApiException extends IOException
{
  private final int statusCode;

  public ApiException(int aStatusCode, String aMessage)
  {
    super(aMessage);
    statusCode = aStatusCode;
  }

  public int statusCode() { return statusCode; }
}
