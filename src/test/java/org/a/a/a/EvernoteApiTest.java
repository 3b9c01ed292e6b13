package org.a.a.a;

import static org.junit.Assert.*;

import org.junit.Test;
import org.scribe.builder.ServiceBuilder;
import org.scribe.model.Token;
import org.scribe.model.Verb;

public class EvernoteApiTest {
    private static String authUrl(Class<? extends c_2> api) {
        return new ServiceBuilder().provider(api).apiKey("key").apiSecret("secret").build()
                .getAuthorizationUrl(new Token("tok", "sec"));
    }

    @Test
    public void eachHostGivesItsEndpoints() {
        assertEquals("https://www.evernote.com/OAuth.action?oauth_token=tok", authUrl(c_2.class));
        assertEquals("https://sandbox.evernote.com/OAuth.action?oauth_token=tok", authUrl(c_2.Sandbox.class));
        assertEquals("https://app.yinxiang.com/OAuth.action?oauth_token=tok", authUrl(c_2.Yinxiang.class));
        c_2 api = new c_2.Sandbox();
        assertEquals("https://sandbox.evernote.com/oauth", api.getRequestTokenEndpoint());
        assertEquals(api.getRequestTokenEndpoint(), api.getAccessTokenEndpoint());
        assertEquals(Verb.POST, api.getRequestTokenVerb());
        assertEquals(Verb.POST, api.getAccessTokenVerb());
    }
}
