package org.obvelia.util;

public class StrConvertUtil {

	/**
	 * Appends strVal to strRet, turning each two-character backslash-n sequence into CRLF. For
	 * example "a\nb" (literal backslash) with strRet "" gives "a", CRLF, "b".
	 */
	public static String getRowString(String strVal,String strRet)
	{
		// An empty strVal leaves strRet as it is.
		if(strVal.length()<1)
		{
			return  strRet;
		}
		 int i;
		 int nStart = 0;
		 String sTemp = "";
		 // replace each literal "\n" sequence with a CRLF line break
		 while((i = strVal.indexOf("\\n", nStart))>=0)
		 {
				 sTemp = strVal.substring(nStart, i);
				 strRet += sTemp;
				 strRet += "\r\n";
				 // Skip past both characters of the backslash-n sequence.
				 nStart = i+2;
		 }
		 // Appends the text after the last sequence; when strVal ends with that sequence nothing
		 // is left to add.
		 if(nStart < strVal.length())
			 strRet +=strVal.substring(nStart);
		 
		 return strRet;
	}

}
