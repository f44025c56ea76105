/*
 * Converts text to and from a form with two hex digits per character, using a fixed 8-bit XOR key
 * and an offset of 42. Both encode and decode are static and wrap modulo 256, so characters below
 * 256 survive a round trip. The command-line entry and the two-argument constructor only pick a
 * direction and print the result, and ConfigReader calls decode on stored credential values.
 */
package com.lanvanix.inventory;

public class Coder
{

  public static void main(String[] args)
  {
    // Fewer than two arguments prints the usage text and exits with status 1. Any arguments after
    // the second are ignored.
    if (args.length < 2) {
      System.out.println("Usage: java coder d|e String");
      System.out.println("  d is for decoding, e is for encoding the String");
      System.exit(1);
    }
    new Coder(args[0], args[1]);
  }

  public Coder(String direction, String data)
  {
    try {
      // Only the exact string "e" encodes; any other value, "E" included, decodes.
      if (direction.matches("e")) {
        String enc = encode(data);
        System.out.println(enc);
      }
      else {
        String dec = decode(data);
        System.out.println(dec);
      }
    }
    catch (Exception e) {
      e.printStackTrace();
    }
  }

  public Coder()
  {
  }

  // Reverses encode: each hex pair minus 42, XORed bitwise with the key.
  public static String decode(String data)
  {
    // Non-hex input gives "". An odd length makes the last substring throw, and the catch below
    // also turns that into "".
    if (!data.toLowerCase().matches("[0-9a-f]*")) {
      return "";
    }
    String tString = "";
    int ascValue = 0;
    String binary = "";
    String key = ("00000000" + Integer.toBinaryString(40));
    key = key.substring(key.length() - 8);
    
    String result = "";

    int currentValue = 0;
    try{
	    for (int i = 0; i < data.length(); i +=2) {
	      currentValue = Integer.parseInt(data.substring(i, i+2),16);
	      // For pairs below 2a the difference is negative. The last 8 of toBinaryString's 32
	      // two's-complement bits then keep it modulo 256, so "24" (36) gives -6, which is
	      // 11111010 = 250.
	      binary = ("00000000" + Integer.toBinaryString(currentValue -42));
	      binary = binary.substring(binary.length() - 8 );
	      result = "";
	      for (int chr = 0; chr < 8; chr++) {
	        if ((binary.substring(chr, chr + 1).matches("1")) && (key.substring(chr, chr + 1).matches("1")))
	          result = new StringBuffer().append(result).append("0").toString();
	        else if ((!binary.substring(chr, chr + 1).matches("1")) && (!key.substring(chr, chr + 1).matches("1")))
	          result = new StringBuffer().append(result).append("0").toString();
	        else
	          result = new StringBuffer().append(result).append("1").toString();
	      }
	  
	      ascValue = 0;
	      // The bit at index j-1 has weight 2^(8-j), so 01101001 reads as 105.
	      for (int j = 8; j > 0; j--) {
	        if (result.substring(j - 1, j).matches("1"))
	          ascValue += ((int)Math.pow(2.0D, 8-j));
	      }
	      tString = new StringBuffer().append(tString).append((char)ascValue).toString();
	    }
	    return tString;
    }catch(Exception e){
        return "";
    }
  }

  // XORs the low 8 bits of each char with the key, adds 42 and emits two hex digits.
  public static String encode(String input)
  {
    String tString = "";

    int ascValue = 0;
    String binary = "";
    char[] data_char = input.toCharArray();
    
    String key = ("00000000" + Integer.toBinaryString(40));
    key = key.substring(key.length() - 8);
    
    String result = "";
    int currentValue = 0;

    for (int i = 0; i < input.length(); i++)
    {
      binary = ("00000000" + Integer.toBinaryString(data_char[i]));
      binary = binary.substring(binary.length() - 8);

      result = "";
      for (int chr = 0; chr < 8; chr++) {
        if ((binary.substring(chr, chr + 1).matches("1")) && (key.substring(chr, chr + 1).matches("1")))
          result = new StringBuffer().append(result).append("0").toString();
        else if ((!binary.substring(chr, chr + 1).matches("1")) && (!key.substring(chr, chr + 1).matches("1")))
          result = new StringBuffer().append(result).append("0").toString();
        else
          result = new StringBuffer().append(result).append("1").toString();
      }
      ascValue = 0;
      for (int j = 8; j > 0; j--) {
        if (result.substring(j - 1, j).matches("1")) {
          ascValue += ((int)Math.pow(2.0D, 8-j));
        }
      }
      // Worked example: 'A' (65) is 01000001, XOR 00101000 gives 01101001 = 105, plus 42 is 147,
      // written "93".
      ascValue +=42;

      // Keeping the last two hex digits wraps sums above 255. For example 250+42 = 292 = 0x124
      // becomes "24", which decode maps back to 250.
      result = ("00" + Integer.toHexString(ascValue));
      result = result.substring(result.length()-2, result.length());
      tString = new StringBuffer().append(tString).append(result).toString();
    }
    return tString;
  }
}
