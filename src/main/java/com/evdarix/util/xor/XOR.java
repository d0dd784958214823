/*
 * Scrambles text by XOR-ing each character with a repeating key, then wraps the result in Base64
 * of its UTF-8 bytes. decode undoes this by unwrapping the Base64 and XOR-ing again with the same
 * key, since XOR-ing twice with the same value restores the original characters.
 */
package com.evdarix.util.xor;

import net.arnx.jsonic.util.Base64;

import java.io.IOException;
import java.io.UnsupportedEncodingException;

public class XOR {

    public static final String DEFAULT_ENCODING = "UTF-8";
    
    private static String base64encode(String text) {
        String ret = null;
        try {
            ret = Base64.encode(text.getBytes(DEFAULT_ENCODING));
        } catch (UnsupportedEncodingException e) {
            // Nothing to do
        }
        return ret;
    }
    
    private static String base64decode(String text) {
        String ret = null;
        try {
            ret = new String(Base64.decode(text), DEFAULT_ENCODING);
        } catch (IOException e) {
            // Nothing to do
        }
        return ret;
    }
    
    public static String encode(String message, String key) {
        return message == null ? null : base64encode(compute(message, key));
    }
    
    public static String decode(String message, String key) {
        return message == null ? null : compute(base64decode(message), key);
    }
    
	public static String compute(String message, String key) {
	    String ret = null;
	    if (message != null && key != null) {
	        try {
                char[] keys = key.toCharArray();
                char[] mesg = message.toCharArray();

                int ml = mesg.length;
                // An empty key makes kl zero, so the modulo below throws for any non-empty
                // message; the catch then leaves the result null.
                int kl = keys.length;
                char[] newmsg = new char[ml];
                for (int i = 0; i < ml; i++) {
                    // The key repeats by index modulo its length: with a three-character key,
                    // character 4 uses keys[1].
                    newmsg[i] = (char) (mesg[i] ^ keys[i % kl]);
                }
                ret = new String(newmsg);
            } catch (Exception e) {
                // Nothing to do
            }
	    }
        return ret;
	}
}
