package org.a.a.a;

import org.a.d.j;

public class c_2 extends org.a.a.a.b_2
{
  @Override
  public String a(j token)
  {
    return String.format(k() + "/OAuth.action?oauth_token=%s", new Object[] { token.a() });
  }

  @Override
  public String i()
  {
    return k() + "/oauth";
  }

  @Override
  public String j()
  {
    return k() + "/oauth";
  }

  /**
   * Base address for all three endpoints. The nested subclasses override only this, so every
   * endpoint changes host together.
   */
  protected String k()
  {
    return "https://www.evernote.com";
  }

  public static class a_2 extends c_2
  {
    @Override
    protected String k()
    {
      return "https://sandbox.evernote.com";
    }
  }

  public static class b_2 extends c_2
  {
    @Override
    protected String k()
    {
      return "https://app.yinxiang.com";
    }
  }
}
