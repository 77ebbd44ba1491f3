package com.calvalin.ezhabit;

/**
 * One widget row: a habit's title, type, colour and that day's record value, which is null when
 * there is no record.
 */
public class DailyItem {
	public String title;
	public byte type; // 0: Bool, 1: Five, 2: Int, 3: Double, other: text
	public String value;
	public int color;
}
