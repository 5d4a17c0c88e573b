/*
 * Holds one version-query reply as seven strings, each with a getter and a setter, and all null
 * until set. The field names match the qu_ret, qu_desc, qu_verno, qu_verstr, qu_verdesc,
 * qu_veraddr and qu_vertime tags in XMLHelp.NodeNames. That lets values read by getInfoFromXml be
 * copied in by key.
 */
package org.obvelia.util;

public class VerInfo {
	/**
	 * Fields are public, so callers can set them directly without going through the setters.
	 */
	public String quRet;
	public String quDesc;
	public String quVerno;
	public String quVerstr;
	public String quVerdesc;
	public String quVeraddr;
	public String quVertime;
	public String getQuRet() {
		return quRet;
	}
	public void setQuRet(String quRet) {
		this.quRet = quRet;
	}
	public String getQuDesc() {
		return quDesc;
	}
	public void setQuDesc(String quDesc) {
		this.quDesc = quDesc;
	}
	public String getQuVerno() {
		return quVerno;
	}
	public void setQuVerno(String quVerno) {
		this.quVerno = quVerno;
	}
	public void setQuVerstr(String quVerstr) {
		this.quVerstr = quVerstr;
	}
	public String getQuVerstr() {
		return quVerstr;
	}
	public String getQuVerdesc() {
		return quVerdesc;
	}
	public void setQuVerdesc(String quVerdesc) {
		this.quVerdesc = quVerdesc;
	}
	public String getQuVeraddr() {
		return quVeraddr;
	}
	public void setQuVeraddr(String quVeraddr) {
		this.quVeraddr = quVeraddr;
	}
	public String getQuVertime() {
		return quVertime;
	}
	public void setQuVertime(String quVertime) {
		this.quVertime = quVertime;
	}
	
}
