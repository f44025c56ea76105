/*
 * Parses the identifier octets of one BER element into tag class, primitive or constructed form,
 * and tag number. It keeps the raw identifier and value chars so getAsCharArray can rebuild the
 * full tag-length-value encoding. Chars are treated as octets 0 to 255. fullPath chains parent
 * paths into a slash-separated path of tag numbers.
 */
package com.lanvanix.inventory.asn1;

public class ASN1Tag
{
    public int tag = 0;
    public int length = 0;
    public char[] value = null;
    public String type = "";
    public boolean isPrimitive = false;
    private boolean is1ByteTag = false;
    private char[] byteTag = null;
    public String fullPath = "";
    public String parentTag = "";

    public ASN1Tag(char[] tagBytes, char[] valueBytes, String pTag)
    {
        byteTag = tagBytes;
        parentTag = pTag;
        if(tagBytes.length == 1) {
            is1ByteTag = true;
            // Each class range covers 0x00 to 0x3E, 0x40 to 0x7E, 0x80 to 0xBE or 0xC0 to 0xFE.
            // The single bytes 0x3F, 0x7F, 0xBF and 0xFF match no branch, which leaves type empty
            // and tag 0.
            if(tagBytes[0]>=0 && tagBytes[0]<='>') {
                type = "UNIVERSAL";
                // Bit 0x20 marks constructed form. For example, 0x30 is constructed universal with
                // tag 48 - 32 = 16.
                if(tagBytes[0]<' ') {
                    isPrimitive = true;
                    tag = tagBytes[0];
                } else {
                    isPrimitive = false;
                    tag = tagBytes[0];
                    tag -= 32;
                }
            } else if(tagBytes[0]>='@' && tagBytes[0]<='~') {
                type = "APPLICATION";
                if(tagBytes[0]<'`') {
                    isPrimitive = true;
                    tag = tagBytes[0];
                    tag -= 64;
                } else {
                    isPrimitive = false;
                    tag = tagBytes[0];
                    tag -= 96;
                }
            } else if(tagBytes[0]>='\200' && tagBytes[0]<='\276') {
                // Class bits 10 are what BER calls context-specific. For example, 0xA1 is
                // constructed with tag 161 - 160 = 1, and 0x83 is primitive with tag 3.
                type = "NORMAL";
                if(tagBytes[0]<'\240') {
                    isPrimitive = true;
                    tag = tagBytes[0];
                    tag -= 128;
                } else {
                    isPrimitive = false;
                    tag = tagBytes[0];
                    tag -= 160;
                }
            } else if(tagBytes[0]>='\300' && tagBytes[0]<='\376') {
                type = "PRIVATE";
                if(tagBytes[0]<'\340') {
                    isPrimitive = true;
                    tag = tagBytes[0];
                    tag -= 192;
                } else {
                    isPrimitive = false;
                    tag = tagBytes[0];
                    tag -= 224;
                }
            }
        } else if(tagBytes.length == 2) {
            is1ByteTag = false;
            if(tagBytes[0] == '\37') {
                type = "UNIVERSAL";
                isPrimitive = true;
                tag = tagBytes[1];
            } else if(tagBytes[0] == '\77') {
                type = "UNIVERSAL";
                isPrimitive = false;
                tag = tagBytes[1];
            } else if(tagBytes[0] == '\137') {
                type = "APPLICATION";
                isPrimitive = true;
                tag = tagBytes[1];
            } else if(tagBytes[0] == '\177') {
                type = "APPLICATION";
                isPrimitive = false;
                tag = tagBytes[1];
            } else if(tagBytes[0] == '\237') {
                type = "NORMAL";
                isPrimitive = true;
                tag = tagBytes[1];
            } else if(tagBytes[0] == '\277') {
                type = "NORMAL";
                isPrimitive = false;
                tag = tagBytes[1];
            } else if(tagBytes[0] == '\337') {
                type = "PRIVATE";
                isPrimitive = true;
                tag = tagBytes[1];
            } else if(tagBytes[0] == '\377') {
                type = "PRIVATE";
                isPrimitive = false;
                tag = tagBytes[1];
            }
        }
        // The value array is kept by reference, and length is fixed here from its size. With
        // parentTag "/16" and tag 3, fullPath becomes "/16/3".
        value = valueBytes;
        length = value.length;
        fullPath = parentTag+"/"+tag;
    }

    public char[] getAsCharArray()
    {
        // BER length octets: short form only for small primitive values, long form otherwise
        char[] lengthBytes = null;
        if(isPrimitive) {
            if(length > 127) {
                String hexLen = Integer.toHexString(length);
                // Length 300 becomes hex 12c, padded to 012c, giving 0x82 0x01 0x2C; longer lengths
                // take one more octet per two hex digits.
                if(hexLen.length() > 2) {
                    hexLen = "00"+hexLen;
                    // An even digit count drops both added zeros: "1234" becomes "001234" and then
                    // "1234", giving 0x82 0x12 0x34.
                    hexLen = hexLen.substring(2 - hexLen.length() % 2);
                    lengthBytes = new char[1 + hexLen.length()/2];
                    lengthBytes[0] = (char) (0x80 + hexLen.length()/2);
                    for(int i=1;i<lengthBytes.length;i++)
                        lengthBytes[i] = (char) Integer.parseInt(hexLen.substring(2*i-2,2*i),16);
                } else {
                    hexLen = "00"+hexLen;
                    hexLen = hexLen.substring(hexLen.length()-2);
                    lengthBytes = new char[2];
                    lengthBytes[0] = 0x81;
                    lengthBytes[1] = (char) Integer.parseInt(hexLen,16);
                }
            } else {
                lengthBytes = new char[1];
                lengthBytes[0] = (char) length;
            }
        } else {
            // Constructed elements always use long form, even when short: length 5 gives 0x81
            // 0x05, and length 0 gives 0x81 0x00.
            String hexLen = Integer.toHexString(length);
            if(hexLen.length() > 2) {
                hexLen = "00"+hexLen;
                hexLen = hexLen.substring(2 - hexLen.length() % 2);
                lengthBytes = new char[1 + hexLen.length()/2];
                lengthBytes[0] = (char) (0x80 + hexLen.length()/2);
                for(int i=1;i<lengthBytes.length;i++)
                    lengthBytes[i] = (char) Integer.parseInt(hexLen.substring(2*i-2,2*i),16);
            } else {
                hexLen = "00"+hexLen;
                hexLen = hexLen.substring(hexLen.length()-2);
                lengthBytes = new char[2];
                lengthBytes[0] = 0x81;
                lengthBytes[1] = (char) Integer.parseInt(hexLen,16);
            }
        }
        // The output is the identifier octets, then the length octets, then the value, so its size
        // is the sum of the three.
        int fullLength = byteTag.length + lengthBytes.length + length;
        char[] ret = new char[fullLength];
        int cnt = 0;
        for(int i=0;i<byteTag.length;i++) {
            ret[cnt] = byteTag[i];
            cnt++;
        }
        for(int i=0;i<lengthBytes.length;i++) {
            ret[cnt] = lengthBytes[i];
            cnt++;
        }
        for(int i=0;i<value.length;i++) {
            ret[cnt] = value[i];
            cnt++;
        }
        return ret;
    }

    /**
     * Only the emitted identifier octets change. tag, type, isPrimitive and fullPath keep the
     * values parsed in the constructor, and isPrimitive still picks the length form.
     */
    public void setByteTag(char[] newTag)
    {
        byteTag = newTag;
    }

    public char[] getByteTag()
    {
        return byteTag;
    }

    /**
     * Joins the value chars one by one into a string, for example ['4','2'] becomes "42".
     */
    public String toString()
    {
        String tmp = "";
        for(int i=0;i<value.length;i++)
            tmp += value[i];
        return tmp;
    }
}
