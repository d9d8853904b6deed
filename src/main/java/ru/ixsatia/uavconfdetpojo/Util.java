/*
 * Static byte helpers: MD5 of a string, lowercase hex encoding and decoding, XOR of two arrays of
 * unequal length, and a hex dump with sixteen bytes per row.
 */
package ru.ixsatia.uavconfdetpojo;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

public class Util {
	static public byte[] md5(String in) {
	    MessageDigest digest;
	    try {
	        digest = MessageDigest.getInstance("MD5");
	    } catch (NoSuchAlgorithmException e) {
	    	System.err.println(e.getMessage());
	        // If no MD5 provider is available, the method returns an empty array instead of
	        // throwing.
	        return new byte[]{};
	    }
	    return digest.digest(in.getBytes());
	}

	static public String toHex(byte[] b) {
	    StringBuilder result = new StringBuilder();
	    for (byte e : b) {
	        result.append(String.format("%02x", e)); 
	    }
	    return result.toString();
	}	

	static public byte[] toBytes(String hex) {
		// Each byte takes two hex digits, so an odd last digit is ignored: "abc" gives the single
		// byte 0xab.
		byte[] res = new byte[hex.length()/2];
		for (int i = 0; i < res.length; i++) {
			res[i] = (byte) Integer.parseInt(hex.substring(i*2, i*2+2), 16);
		}
		return res;
	}	

	static public byte[] xor(byte[] b1, byte[] b2) {
		byte[] b3;

		// b1 - более длинный массив, его хвост копируется без изменений
		if (b1.length < b2.length) {
			b3 = b1; b1 = b2; b2 = b3;
		}

		b3 = new byte[b1.length];
		for (int i = 0; i < b2.length; i++) {
			b3[i] = (byte) ((b1[i]) ^ (b2[i]));
		}
		// Example: with lengths 5 and 3, the first 3 bytes are XORed and the last 2 are copied
		// from the longer array.
		System.arraycopy(b1, b2.length, b3, b2.length, b1.length - b2.length);
		return b3;
	}	

	static public String toHexDump(byte[] b) {
		StringBuilder res = new StringBuilder();

		for(int i = 0; i < b.length; i++) {
			int col = i % 16;
			if (col == 0) {
				res.append(String.format("%08x  ", i));
			}
			res.append(String.format("%02x ", b[i]));
			// An extra space splits each row into two groups of eight, and the last row ends
			// without a newline unless it is full.
			if (col == 7) {
				res.append(" ");
			} else if(col == 15) {
				res.append("\n");
			}
		}
		return res.toString();
	}
}
