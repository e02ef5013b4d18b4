/*
 * Mutable holder with no validation. read defaults to 0, so a new instance counts as unread until
 * it is set.
 */
package com.pelvavio.rainbow.topg.com.data;

/**
 * A row of the local table push_msg_info (DBAdapter): the message thread, its last midx and its
 * read flag.
 */
public class PushMsgInfo {

	private String msgNo;
	private int mIdx;
	private int read;

	public void setMsgNo(String msgNo) {
		this.msgNo = msgNo;
	}

	public int getmIdx() {
		return mIdx;
	}

	public void setmIdx(int mIdx) {
		this.mIdx = mIdx;
	}

	/** 1: read, 0: unread */
	public int getRead() {
		return read;
	}

	public void setRead(int read) {
		this.read = read;
	}
}
