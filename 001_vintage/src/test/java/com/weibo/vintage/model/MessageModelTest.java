/*
 * Checks the message models. Config maps must survive a JSON round trip and decode the server's
 * URL-encoded form, and response packets must read text or JSON bodies. Status code and action
 * parsers must map or reject text, and a response message must keep several values per header.
 */
package com.weibo.vintage.model;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.fail;

import com.weibo.vintage.exception.VintageException;

import java.net.URLEncoder;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

import org.junit.Test;

public class MessageModelTest {

    @Test
    public void configMapRoundTripKeepsValuesAndParserDecodesServerValues() throws Exception {
        Map<String, String> values = new HashMap<String, String>();
        // The value mixes a plus sign, JSON punctuation, non-ASCII text and a percent sign, all
        // characters that an escaping or decoding step could alter.
        values.put("k", "a+b {\"x\":\"中文\"} 100%");
        StaticsConfigMap configMap = new StaticsConfigMap("group", values);
        configMap.setSign("s1");

        StaticsConfigMap parsed = StaticsConfigMap.parser(configMap.toJson());

        assertEquals("group", parsed.getGroupId());
        assertEquals("s1", parsed.getSign());
        assertEquals("a+b {\"x\":\"中文\"} 100%", parsed.getKey("k"));
        // the server sends URL-encoded values; a percent sign that starts no escape is kept
        parsed = StaticsConfigMap.parser("{\"nodes\":[{\"key\":\"k\",\"value\":\""
                + URLEncoder.encode("a b 中文", "UTF-8") + "\"},{\"key\":\"p\",\"value\":\"100%\"}]}");
        // URLEncoder writes the spaces as plus signs and the non-ASCII characters as percent
        // escapes, and both are expected back as the original text.
        assertEquals("a b 中文", parsed.getKey("k"));
        assertEquals("100%", parsed.getKey("p"));
        // Input without a nodes array is expected to parse to null.
        assertNull(StaticsConfigMap.parser("{\"groupId\":\"group\",\"sign\":\"s1\"}"));
    }

    @Test
    public void responsePacketParsesTextAndJsonBodies() {
        ResponsePacket text = ResponsePacket.parser("{\"code\":\"503\",\"body\":\"down\"}");
        assertEquals(HttpStatusCode.SERVICE_UNAVAILABLE, text.getStatusCode());
        assertEquals("down", text.getBody());

        // The second argument asks for the body as a JSON node, and the text body then stays null.
        ResponsePacket json = ResponsePacket.parser("{\"code\":\"200\",\"body\":{\"sign\":\"x\"}}", true);
        assertEquals(HttpStatusCode.OK, json.getStatusCode());
        assertEquals("x", json.getJsonNodeBody().get("sign").getTextValue());
        assertNull(json.getBody());
    }

    @Test
    public void statusCodeAndActionParsers() {
        assertEquals(HttpStatusCode.BAD_REQUEST, HttpStatusCode.parser("400"));
        assertEquals(HttpStatusCode.OK, HttpStatusCode.parser("404"));
        try {
            // An unknown action name is expected to throw the library's exception.
            NamingServiceAction.parser("bogus");
            fail();
        } catch (VintageException expected) {
        }
    }

    @Test
    public void responseMessageHeaders() {
        DefaultHttpResponseMessage message = new DefaultHttpResponseMessage();
        message.addHeader("Accept", "a");
        message.addHeader("Accept", "b");
        message.setHeader("Host", "h");

        assertEquals(Arrays.asList("a", "b"), message.getHeaders("Accept"));
        assertEquals("a", message.getHeader("Accept"));
        // removeHeader returns the removed values in the order they were added.
        assertEquals(Arrays.asList("a", "b"), message.removeHeader("Accept"));
        assertFalse(message.containsHeader("Accept"));
        message.clearHeaders();
        assertEquals(0, message.getHeaderNames().size());
    }
}
