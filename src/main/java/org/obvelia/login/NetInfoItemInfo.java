package org.obvelia.login;

/**
 * One row of a record list from the server (recharges, calls or messages). The lists are sorted
 * by info1, then info2.
 */
public class NetInfoItemInfo implements Comparable<NetInfoItemInfo> {

	public String info1;
	public String info2;
	public String info3;
	public String info4;

	public void setInfo1(String info1) {
		this.info1 = info1;
	}

	public void setInfo2(String info2) {
		this.info2 = info2;
	}

	public void setInfo3(String info3) {
		this.info3 = info3;
	}

	public void setInfo4(String info4) {
		this.info4 = info4;
	}

	@Override
	public int compareTo(NetInfoItemInfo other) {
		// String.valueOf turns a null field into "null", so nulls sort as that text instead of
		// throwing.
		int result = String.valueOf(info1).compareTo(String.valueOf(other.info1));
		return result != 0 ? result : String.valueOf(info2).compareTo(String.valueOf(other.info2));
	}
}
