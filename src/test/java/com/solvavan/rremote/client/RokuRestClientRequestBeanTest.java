package com.solvavan.rremote.client;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class RokuRestClientRequestBeanTest {

    @Test
    public void requestUrlsFollowEcp() {
        // The ButtonAction picks the path segment: KEY_PRESS gives keypress and KEY_DOWN gives
        // keydown.
        assertEquals("http://127.0.0.1:8060/keypress/InstantReplay", RokuRestClientRequestBean.newRemoteCommandInstance(
                "127.0.0.1", 8060, RokuCommand.INSTANT_REPLAY, ButtonAction.KEY_PRESS).getURL());
        assertEquals("http://127.0.0.1:8060/keydown/Up", RokuRestClientRequestBean.newRemoteCommandInstance(
                "127.0.0.1", 8060, RokuCommand.UP, ButtonAction.KEY_DOWN).getURL());
        assertEquals("http://127.0.0.1:8060/launch/12",
                RokuRestClientRequestBean.newChannelSelectInstance("127.0.0.1", 8060, "12").getURL());
        assertEquals("http://127.0.0.1:8060/keypress/Lit_a",
                RokuRestClientRequestBean.newKeypressCommandInstance("127.0.0.1", 8060, "a").getURL());
    }

    @Test
    public void onlyASingleSpecialCharacterIsEncoded() {
        // A lone character is URL-encoded, with & as %26 and a space as +, but a longer string
        // goes in raw, & included.
        assertEquals("http://h:8060/keypress/Lit_%26", RokuRestClientRequestBean.newKeypressCommandInstance("h", 8060, "&").getURL());
        assertEquals("http://h:8060/keypress/Lit_+", RokuRestClientRequestBean.newKeypressCommandInstance("h", 8060, " ").getURL());
        assertEquals("http://h:8060/keypress/Lit_a&", RokuRestClientRequestBean.newKeypressCommandInstance("h", 8060, "a&").getURL());
    }
}
