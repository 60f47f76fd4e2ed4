/*
 * One stored location message. groupSn, usn and regDate come from table columns; the rest comes
 * from the row's JSON as read by loadMessages.
 */
package com.vellario.android.catchloc.libs;

public class MessageItem {
	public int groupSn;
	public int usn;
	public String name;
	public String message;
	public String imgName;
	public int mode;
	public String path;
	public double latitude;
	public double longitude;
	public float accuracy;
	public String status;
	public String address;
	public long regDate;
	public long locationDate;
}
