/*
 * Decodes strings that start with "enc", using a keystream from a 32-bit integer hash that is
 * seeded with the caller's key, or cryptKey when that key is 0. Each pair of input characters
 * becomes one output character.
 */
package org.libsdl.app;

public class StringDecoder {

    public long cryptKey = 1595182411L;
    
    private long randseed = 0;
    
    public long inthash(long key)
	{
	  key = (key ^ 61 ^ (key >> 16));
	  key = ((key + (key << 3)) & 0xffffffffL);
	  key = (key ^ (key >> 4));
	  key = ((key * 0x27d4eb2d) & 0xffffffffL);
	  key = (key ^ (key >> 15));
	  return key;
	}
    
    long nextkey() {
    	randseed = inthash(randseed);
    	return randseed;
    }
	
	public String decode(String msg, long randkey)
	{
		// Needs the "enc" prefix and an even number of characters after it; any other input
		// returns "".
		if (msg.startsWith("enc") && (((msg.length()-3) % 2) <= 0)) {
			msg = msg.replace("!", "<");
			msg = msg.replace("#", ":");
			msg = msg.replace("$", "?");
			msg = msg.replace("&", "\\");
			
			randseed = randkey != 0 ? randkey : cryptKey;
			String rstr = "";
			long lo, hi, b, actkey;
			
			for (int i=3; i < msg.length(); i++) {
		        actkey = nextkey();
		        lo = ((msg.charAt(i)) - 40 - ((actkey >> 10) % 70)) & 0xff;
		        hi = ((msg.charAt(++i)) - 40 - ((actkey >> 18) % 70)) & 0xff;
		        b = ((hi*16)+lo) & 0xff;
		        b = (actkey & 0xff) ^ b;
		        rstr = rstr + ((char) b);
			}
			
			return rstr;		
		}
		else return "";
	}
	
}
