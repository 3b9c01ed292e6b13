package org.a.a.a;

import org.scribe.extractors.HeaderExtractor;
import org.scribe.extractors.HeaderExtractorImpl;
import org.scribe.extractors.RequestTokenExtractor;
import org.scribe.extractors.TokenExtractorImpl;
import org.scribe.model.Token;
import org.scribe.model.Verb;

/**
 * Subclasses supply the three endpoint strings. Both request-method getters return POST.
 */
public abstract class b_2 extends org.scribe.builder.api.DefaultApi10a
{
  public abstract String getAuthorizationUrl(Token token);

  public org.scribe.extractors.AccessTokenExtractor getAccessTokenExtractor()
  {
    return new TokenExtractorImpl();
  }

  @Override
  public org.scribe.oauth.OAuthService createService(org.scribe.model.OAuthConfig config)
  {
    return new org.scribe.oauth.OAuth10aServiceImpl(this, config);
  }

  public org.scribe.extractors.BaseStringExtractor getBaseStringExtractor()
  {
    return new org.scribe.extractors.BaseStringExtractorImpl();
  }

  public HeaderExtractor getHeaderExtractor()
  {
    return new HeaderExtractorImpl();
  }

  public RequestTokenExtractor getRequestTokenExtractor()
  {
    return new TokenExtractorImpl();
  }

  public org.scribe.services.SignatureService getSignatureService()
  {
    return new org.scribe.services.HMACSha1SignatureService();
  }

  public org.scribe.services.TimestampService getTimestampService()
  {
    return new org.scribe.services.TimestampServiceImpl();
  }

  public Verb getAccessTokenVerb()
  {
    return Verb.POST;
  }

  public Verb getRequestTokenVerb()
  {
    return Verb.POST;
  }

  public abstract String getRequestTokenEndpoint();

  public abstract String getAccessTokenEndpoint();
}
