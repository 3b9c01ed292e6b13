package org.a.a.a;

import org.a.c.d;
import org.a.c.e;
import org.a.c.f;
import org.a.c.g;
import org.a.d.j;
import org.a.d.k;

/**
 * Subclasses supply the three endpoint strings. Both request-method getters return POST.
 */
public abstract class b_2 implements a_2
{
  public abstract String a(j token);

  public org.a.c.a_2 a()
  {
    return new g();
  }

  @Override
  public org.a.e.b_2 a(org.a.d.a_2 config)
  {
    return new org.a.e.a_2(this, config);
  }

  public org.a.c.b_2 b()
  {
    return new org.a.c.c_2();
  }

  public d c()
  {
    return new e();
  }

  public f d()
  {
    return new g();
  }

  public org.a.f.e e()
  {
    return new org.a.f.d();
  }

  public org.a.f.f f()
  {
    return new org.a.f.g();
  }

  public k g()
  {
    return k.POST;
  }

  public k h()
  {
    return k.POST;
  }

  public abstract String i();

  public abstract String j();
}
