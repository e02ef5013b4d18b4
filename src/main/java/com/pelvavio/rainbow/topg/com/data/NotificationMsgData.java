/*
 * Plain holder with no validation: a setter stores its value as given. number stays 0 until it is
 * set.
 */
package com.pelvavio.rainbow.topg.com.data;

/**
 * Texts of the grouped new-message notification (DBUtil.getNotificationMsgData).
 * number -1 means there is nothing to show. Read by the push listener (GcmMsgListenerService).
 */
public class NotificationMsgData {

	private String shortTitle;
	private String shortText;
	/**
	 * The listener posts only when this is above zero, so both 0 and -1 suppress the notification.
	 */
	private int number;
	/**
	 * bigTitle, bigText and summaryText feed BigTextStyle. shortTitle and shortText are the
	 * collapsed title and text.
	 */
	private String bigTitle;
	private String bigText;
	private String summaryText;

	public void setShortTitle(String shortTitle) {
		this.shortTitle = shortTitle;
	}

	public void setShortText(String shortText) {
		this.shortText = shortText;
	}

	public void setNumber(int number) {
		this.number = number;
	}

	public void setBigTitle(String bigTitle) {
		this.bigTitle = bigTitle;
	}

	public void setBigText(String bigText) {
		this.bigText = bigText;
	}

	public void setSummaryText(String summaryText) {
		this.summaryText = summaryText;
	}

	public String getShortTitle() {
		return shortTitle;
	}

	public String getShortText() {
		return shortText;
	}

	public int getNumber() {
		return number;
	}

	public String getBigTitle() {
		return bigTitle;
	}

	public String getBigText() {
		return bigText;
	}

	public String getSummaryText() {
		return summaryText;
	}
}
