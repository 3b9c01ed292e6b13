package org.a.a.a;

import org.scribe.model.Token;

public class c_2 extends org.a.a.a.b_2
{
  @Override
  public String getAuthorizationUrl(Token token)
  {
    return String.format(serviceUrl() + "/OAuth.action?oauth_token=%s", new Object[] { token.getToken() });
  }

  @Override
  public String getRequestTokenEndpoint()
  {
    return serviceUrl() + "/oauth";
  }

  @Override
  public String getAccessTokenEndpoint()
  {
    return serviceUrl() + "/oauth";
  }

  /**
   * Base address for all three endpoints. The nested subclasses override only this, so every
   * endpoint changes host together.
   */
  protected String serviceUrl()
  {
    return "https://www.evernote.com";
  }

  public static class Sandbox extends c_2
  {
    @Override
    protected String serviceUrl()
    {
      return "https://sandbox.evernote.com";
    }
  }

  public static class Yinxiang extends c_2
  {
    @Override
    protected String serviceUrl()
    {
      return "https://app.yinxiang.com";
    }
  }
}
