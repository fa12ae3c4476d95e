/*
 * Encrypts a string with the corrected block TEA cipher (XXTEA) into lowercase hex, and turns such
 * hex back into the string. Both directions turn the text and the first 16 password characters
 * into bytes and pack them into little-endian 32-bit words. The key is zero-padded to four words,
 * and the block rounds run over the whole word array before the words are unpacked again. Encrypt
 * emits hex, while decrypt parses hex first and decodes the bytes into a trimmed string.
 */
package com.lanteza.wms.security.encryption;

import java.util.Arrays;

import com.lanteza.util.JSON;

public class TEA  // interface for Corrected Block Tiny Encryption Algorithm
{
    public static String encrypt(String plaintext, String password)
    {
        int v[] = TEA.bytesToInts(stringToBytes(plaintext));
        // Only the first four key words are used below, so characters past the sixteenth, or key
        // bytes past 16 when the charset uses several bytes per character, have no effect.
        final int k[] = TEA.bytesToInts(stringToBytes(password.length() > 16 ? password.substring(0, 16) : password)); // simple key scheduling - pad to 128 bits
        final int k2[] = new int[4];
        
        // Copies up to four key words and leaves the rest zero; a 5-byte key gives two words, the
        // second holding a single byte, then two zero words.
        for (int i=0; i<k2.length; i++)
            k2[i] = i < k.length ? k[i] : 0;

        int n = v.length;

        if (n == 0) return ""; // nothing to encrypt
        // Any text of one to four bytes gets a zero second word, so its output is 16 hex
        // characters; output is always eight hex characters per word.
        if (n == 1) // algorithm doesn't work for n=1, so pad to two words
        {
            v = Arrays.copyOf(v, 2);
            n = 2;
        }

        int z = v[n-1];
        int y = v[0];
        int delta = 0x9e3779b9;
        int sum = 0;
        int e;
        // Round count is 6 + 52/n with integer division, e.g. 32 rounds for two words and 19 for
        // four.
        int q = (int)Math.floor(6 + 52/n);
        int p;
        
        while (q-- > 0)
        {
            sum += delta;
            // e picks which key words this round uses, combined below with the low two bits of the
            // word index.
            e = (sum >>> 2) & 3;

            for (p=0; p<n-1; p++)
            {
                y = v[p+1];
                // Mixes word p with its already updated left neighbour z and its not yet updated
                // right neighbour y; z carries the new value into the next iteration.
                z = v[p] += ((z>>>5) ^ (y<<2)) + ((y>>>3) ^ (z<<4)) ^ (sum^y) + (k2[(p & 3) ^ e] ^ z);
            }

            // The last word wraps around and mixes with the new v[0]; p equals n-1 here after the
            // loop.
            y = v[0];
            z = v[n-1] += ((z>>>5) ^ (y<<2)) + ((y>>>3) ^ (z<<4)) ^ (sum^y) + (k2[(p & 3) ^ e] ^ z);
        }

        final byte bytes[] = intsToBytes(v);

        return bytesToHex(bytes);
    }
    
    public static String decrypt(String ciphertext, String password)
    {
        final int v[] = TEA.bytesToInts(hexToBytes(ciphertext));
        final int k[] = TEA.bytesToInts(stringToBytes(password.length() > 16 ? password.substring(0, 16) : password)); // simple key scheduling - pad to 128 bits
        final int k2[] = new int[4];
        
        for (int i=0; i<k2.length; i++)
            k2[i] = i < k.length ? k[i] : 0;

        final int n = v.length;

        if (n == 0) return "";    

        int z = v[n-1];
        int y = v[0];
        int delta = 0x9e3779b9;
        int sum = 0;
        int e;
        int q = (int)Math.floor(6 + 52/n);
        int p;

        // Starts sum at its value after the final encryption round, wrapping in 32-bit arithmetic;
        // delta is odd, so sum reaches zero only after exactly q subtractions and the loop runs q
        // rounds.
        sum = q*delta;

        while (sum != 0)
        {
            e = (sum >>> 2) & 3;
            
            // Undoes the rounds from the last word down to word 1, using the left neighbour z and
            // the already restored right neighbour y.
            for (p=n-1; p>0; p--)
            {
                z = v[p-1];
                y = v[p] -= ((z>>>5) ^ (y<<2)) + ((y>>>3) ^ (z<<4)) ^ (sum^y) + (k2[(p & 3) ^ e] ^ z);
            }

            z = v[n-1];
            // p is 0 after the loop, matching the key index encryption used for the last word's
            // update.
            y = v[0] -= ((z>>>5) ^ (y<<2)) + ((y>>>3) ^ (z<<4)) ^ (sum^y) + (k2[(p & 3) ^ e] ^ z);
            sum -= delta;
        }

        final byte bytes[] = intsToBytes(v);

        return bytesToString(bytes);
    }

    private static int[] bytesToInts(byte bytes[])
    {
        // Word count rounds up, e.g. 5 bytes give two words; missing high bytes of the last word
        // stay zero.
        final int ints[] = new int[(int)Math.ceil(((double)bytes.length)/4)];
        for (int i=0; i<ints.length; i++) 
        {
            ints[i] = 0;
            // Builds each word from its highest byte down, so byte 4i ends up in the lowest 8
            // bits.
            if ((i<<2)+3 < bytes.length) ints[i] |=  (int)(bytes[(i<<2)+3] & 0xff);
            ints[i] <<= 8;
            if ((i<<2)+2 < bytes.length) ints[i] |= (int)(bytes[(i<<2)+2] & 0xff);
            ints[i] <<= 8;
            if ((i<<2)+1 < bytes.length) ints[i] |= (int)(bytes[(i<<2)+1] & 0xff);
            ints[i] <<= 8;
            // The lowest byte needs no bounds check because i is always below ceil(length/4).
            ints[i] |= (int)(bytes[(i<<2)] & 0xff);
        }

        return ints;
    }    

    private static byte[] intsToBytes(int ints[])
    {
        // Always four bytes per word, so zero padding added on the way in is kept.
        final byte bytes[] = new byte[ints.length<<2];
        
        for (int i=0; i<ints.length; i++) 
        {
            bytes[(i<<2)+0] = (byte)(ints[i] & 0xff);
            bytes[(i<<2)+1] = (byte)((ints[i]>>8) & 0xff);
            bytes[(i<<2)+2] = (byte)((ints[i]>>16) & 0xff);
            bytes[(i<<2)+3] = (byte)((ints[i]>>24) & 0xff);
        }

        return bytes;
    }

    private static String bytesToHex(byte bytes[])
    {
        String hex = "";
        String s;
        int i;
        int ints[] = new int[bytes.length];
        
        for (i=0; i<bytes.length; i++)
        {
            // Masking with 0xff keeps negative bytes from turning into eight hex digits.
            ints[i] = (int)(bytes[i] & 0xff);
            s = Integer.toHexString(ints[i]);
            if (s.length() < 2) s = "0" + s; // each byte must be represented by a 2 hex chars string
            hex += s;
        }
        
        return hex;
    }

    private static byte[] hexToBytes(String hex)
    {
        int i;
        // An odd trailing character is ignored; a pair that isn't hex makes Integer.parseInt throw
        // NumberFormatException, which neither this method nor decrypt catches.
        final byte bytes[] = new byte[(hex.length()/2)];
        
        for (i=0; i<hex.length()/2; i++)
            bytes[i] = (byte)(Integer.parseInt(hex.substring(i<<1, (i<<1)+2), 16) & 0xff);
        
        return bytes;
    }

    private static String bytesToString(byte bytes[])
    {
        String str = null;
        
        try
        {
            str = new String(bytes, JSON.split("", 114 - 84));
            // trim drops characters up to U+0020 at both ends, which removes NULs that zero
            // padding decodes to, and also any leading or trailing whitespace of the original
            // text.
            str = str.trim();
        }
        catch (Exception ex) {}
        
        // Null when decoding threw.
        return str;
    }

    private static byte[] stringToBytes(String str)
    {
        byte bytes[] = null;
        
        try
        {
            bytes = str.getBytes(JSON.split("", 493 / 136));
        }
        catch (Exception ex) {}
        
        // Null when encoding threw.
        return bytes;
    }
}
