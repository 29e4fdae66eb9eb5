/*
 * Turns packed alarm data into display text and lists: each bit of a weekday byte stands for one
 * day (0x01 Monday through 0x40 Sunday, with 0x80 read by some methods as a one-off flag), and the
 * methods expand such a byte into localized labels, bit values or day numbers. Hour and minute
 * bytes are padded to HH:mm and shifted between GMT and the device zone, and the current clock is
 * packed into bytes. Two static lists are shared by the methods that fill them, so a returned list
 * can change on a later call. A helper binds a TimePicker to two labels.
 */
package com.brarerex.brarerexX901.utils;

import android.content.Context;
import android.widget.TextView;
import android.widget.TimePicker;

import com.brarerex.brarerexX901.R;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.TimeZone;

public class TimeUtil {

	private final static String TAG = "TimeUtil";
	private final static String FORMAT = "HH:mm";
	/**
	 * Shared target of getExitWeekLists; nothing in this class clears it, so bit values from every
	 * call accumulate here.
	 */
	static ArrayList<Byte> exitWeekList = new ArrayList<Byte>();
	/**
	 * Shared result of getNumByWeek, cleared at the start of each call, so a list returned earlier
	 * changes when the method runs again.
	 */
	static ArrayList<Byte> numList = new ArrayList<Byte>();

	public static String getWeek(Context context, byte weekBits) {
		// Days are appended in bit order from Monday to Sunday, then the one-off flag. The first
		// label found uses the plain resource and each later one its `_` resource. Zero gives an
		// empty string, and 0x03 gives the Monday string followed by the Tuesday `_` string.
		StringBuilder s = new StringBuilder();
		if ((weekBits & 0x01) == 0x01) {
			s.append(context.getString(R.string.clock_aty_time_mon));
		}
		if ((weekBits & 0x02) == 0x02) {
			if (s.length() == 0) {
				s.append(context.getString(R.string.clock_aty_time_tues));
			} else {
				s.append(context.getString(R.string.clock_aty_time_tues_));
			}
		}
		if ((weekBits & 0x04) == 0x04) {
			if (s.length() == 0) {
				s.append(context.getString(R.string.clock_aty_time_wed));
			} else {
				s.append(context.getString(R.string.clock_aty_time_wed_));
			}
		}
		if ((weekBits & 0x08) == 0x08) {
			if (s.length() == 0) {
				s.append(context.getString(R.string.clock_aty_time_thur));
			} else {
				s.append(context.getString(R.string.clock_aty_time_thur_));
			}
		}
		if ((weekBits & 0x10) == 0x10) {
			if (s.length() == 0) {
				s.append(context.getString(R.string.clock_aty_time_fri));
			} else {
				s.append(context.getString(R.string.clock_aty_time_fri_));
			}
		}
		if ((weekBits & 0x20) == 0x20) {
			if (s.length() == 0) {
				s.append(context.getString(R.string.clock_aty_time_sta));
			} else {
				s.append(context.getString(R.string.clock_aty_time_sta_));
			}
		}
		if ((weekBits & 0x40) == 0x40) {
			if (s.length() == 0) {
				s.append(context.getString(R.string.clock_aty_time_sun));
			} else {
				s.append(context.getString(R.string.clock_aty_time_sun_));
			}
		}
		if ((weekBits & 0x80) == 0x80) {
			if (s.length() == 0) {
				s.append(context.getString(R.string.clock_aty_time_once));
			} else {
				s.append(context.getString(R.string.clock_aty_time_once_));
			}
		}

		return s.toString();

	}

	/**
	 * 用于闹钟列表展示
	 */
	public static String getWeek_780(Context context, byte weekBits) {
		// Same scheme as getWeek but with the "every" resources, and bit 0x80 is not checked, so a
		// one-off flag adds nothing.
		StringBuilder s = new StringBuilder();
		if ((weekBits & 0x01) == 0x01) {
			s.append(context.getString(R.string.clock_aty_time_every_mon));
		}
		if ((weekBits & 0x02) == 0x02) {
			if (s.length() == 0) {
				s.append(context.getString(R.string.clock_aty_time_every_tues));
			} else {
				s.append(context.getString(R.string.clock_aty_time_every_tues_));
			}
		}
		if ((weekBits & 0x04) == 0x04) {
			if (s.length() == 0) {
				s.append(context.getString(R.string.clock_aty_time_every_wed));
			} else {
				s.append(context.getString(R.string.clock_aty_time_every_wed_));
			}
		}
		if ((weekBits & 0x08) == 0x08) {
			if (s.length() == 0) {
				s.append(context.getString(R.string.clock_aty_time_every_thur));
			} else {
				s.append(context.getString(R.string.clock_aty_time_every_thur_));
			}
		}
		if ((weekBits & 0x10) == 0x10) {
			if (s.length() == 0) {
				s.append(context.getString(R.string.clock_aty_time_every_fri));
			} else {
				s.append(context.getString(R.string.clock_aty_time_every_fri_));
			}
		}
		if ((weekBits & 0x20) == 0x20) {
			if (s.length() == 0) {
				s.append(context.getString(R.string.clock_aty_time_every_sta));
			} else {
				s.append(context.getString(R.string.clock_aty_time_every_sta_));
			}
		}
		if ((weekBits & 0x40) == 0x40) {
			if (s.length() == 0) {
				s.append(context.getString(R.string.clock_aty_time_every_sun));
			} else {
				s.append(context.getString(R.string.clock_aty_time_every_sun_));
			}
		}

		return s.toString();

	}

	public static void getExitWeekList(ArrayList<Byte> exitWeekList,
			byte weekBits) {
		// A null list is left alone and nothing is reported to the caller.
		if (exitWeekList == null) {
			return;
		}

		// Each set bit is added as its own value, in bit order, skipping values already present,
		// so 0x05 on an empty list gives [1, 4]. Bit 0x80 is stored as the byte -128, which both
		// the contains check and the add produce, so it too is added only once.
		if ((weekBits & 0x01) == 0x01&&!exitWeekList.contains((byte)0x01)) {
			exitWeekList.add((byte) 1);
		}
		
		if ((weekBits & 0x02) == 0x02&&!exitWeekList.contains((byte)0x02)) {
			exitWeekList.add((byte) 2);
		}
		if ((weekBits & 0x04) == 0x04&&!exitWeekList.contains((byte)0x04)) {
			exitWeekList.add((byte) 4);
		}
		if ((weekBits & 0x08) == 0x08&&!exitWeekList.contains((byte)0x08)) {
			exitWeekList.add((byte) 8);
		}

		if ((weekBits & 0x10) == 0x10&&!exitWeekList.contains((byte)0x10)) {
			exitWeekList.add((byte) 16);
		}
		if ((weekBits & 0x20) == 0x20&&!exitWeekList.contains((byte)0x20)) {
			exitWeekList.add((byte) 32);
		}
		if ((weekBits & 0x40) == 0x40&&!exitWeekList.contains((byte)0x40)) {
			exitWeekList.add((byte) 64);
		}
		if ((weekBits & 0x80) == 0x80&&!exitWeekList.contains((byte)0x80)) {
			exitWeekList.add((byte) 128);
		}
		return;
	}

	public static ArrayList<Byte> getExitWeekLists(byte weekBits) {
		// Works like getExitWeekList but on the shared static list, and returns that list itself,
		// so callers see values added by later calls.
		if (exitWeekList == null) {
			return null;
		}

		if ((weekBits & 0x01) == 0x01&&!exitWeekList.contains((byte)0x01)) {
			exitWeekList.add((byte) 1);
		}
		
		if ((weekBits & 0x02) == 0x02&&!exitWeekList.contains((byte)0x02)) {
			exitWeekList.add((byte) 2);
		}
		if ((weekBits & 0x04) == 0x04&&!exitWeekList.contains((byte)0x04)) {
			exitWeekList.add((byte) 4);
		}
		if ((weekBits & 0x08) == 0x08&&!exitWeekList.contains((byte)0x08)) {
			exitWeekList.add((byte) 8);
		}

		if ((weekBits & 0x10) == 0x10&&!exitWeekList.contains((byte)0x10)) {
			exitWeekList.add((byte) 16);
		}
		if ((weekBits & 0x20) == 0x20&&!exitWeekList.contains((byte)0x20)) {
			exitWeekList.add((byte) 32);
		}
		if ((weekBits & 0x40) == 0x40&&!exitWeekList.contains((byte)0x40)) {
			exitWeekList.add((byte) 64);
		}
		if ((weekBits & 0x80) == 0x80&&!exitWeekList.contains((byte)0x80)) {
			exitWeekList.add((byte) 128);
		}
		return exitWeekList;
	}
	public static int getHour(byte hour){
		// Masking reads the byte unsigned, so (byte) 0xC8 gives 200 rather than -56.
		int newHour = hour & 0xFF;
		return newHour;
	}
	public static int getMinute(byte minute){
		int newminute = minute & 0xFF;
		return  newminute;
	}
	/**
     * Local time conversion
     * @param hour hour
     * @param minutes minutes
     * @return UTC time
     */
	public  static String Local2UTC( byte hour, byte minutes) {
		// The text is built without padding (9 and 5 give "9:5"), which the lenient parse still
		// reads as 09:05 local time on the epoch day. Formatting it in GMT applies the device
		// zone's offset, so with a zone of UTC+8, 15:30 gives "07:30". A parse failure prints the
		// stack trace and returns null.
		SimpleDateFormat utcTime = new SimpleDateFormat(FORMAT);
		SimpleDateFormat localTime = new SimpleDateFormat(FORMAT);
		utcTime.setTimeZone(TimeZone.getTimeZone("gmt"));
		localTime.setTimeZone(TimeZone.getDefault());
		String s = hour +":" +minutes;
		String ret =null;
		try {
			Date temDate = localTime.parse(s);
			 ret = utcTime.format(temDate);
		} catch (ParseException e) {
			e.printStackTrace();
		}
		return ret;
    }

	/**
	 * String type converted to Date type
	 */
	public static Date parseDate(String str) {
		// The pattern carries no date, so the result is that clock time on the epoch day in the
		// default zone. Text that does not parse yields null after the stack trace is printed.
		SimpleDateFormat formatter = new SimpleDateFormat(FORMAT);
		Date date = null;
		try {
			date = formatter.parse(str);
		} catch (ParseException e) {
			e.printStackTrace();
		}
		return date;
	}

	/**
	 * Shifts an HH:mm time from one time zone to another
	 *
	 * @return If UTC + 8 to UTC + 0, time is 3 PM, will return a time of 7 o'clock
	 */
	public static Date changeTimeZone(String time,
			TimeZone currentTimeZone, TimeZone newTimeZone) {
		// Only raw offsets are compared, so daylight saving in either zone is ignored. The offset
		// difference is subtracted from the parsed instant: from UTC+8 to UTC+0 it is +8 hours, so
		// 15:00 moves back to 07:00. Unparseable text gives null.
		Date date = parseDate(time);
		Date newDate = null;
		if (date != null) {
			long currentTime = date.getTime();
			int timeOffset = currentTimeZone.getRawOffset()- newTimeZone.getRawOffset() ;
			currentTime = currentTime - timeOffset;
			newDate = new Date(currentTime);
		}
		return newDate;
	}

	/**
	 * According to the exist time is obtained Date Format:HH:mm
	 */
	public static String genExistTime(byte exitHour, byte exitMin) {
		// Pads each part to two digits, reads the time as GMT and shifts it to the default zone,
		// and the Date getters then read hour and minute in that zone. With the device at UTC+8,
		// 23 and 5 become "23:05", move forward 8 hours to the next day's 07:05, and come back as
		// "07:05".
		String exitTime = (exitHour<10?"0" : "")
				+ exitHour + ":"
				+(exitMin<10?"0" : "")
				+ exitMin;
		Date d = changeTimeZone(exitTime, TimeZone.getTimeZone("GMT"),
				TimeZone.getDefault());
		return (d.getHours() >= 0 && d.getHours() < 10 ? "0" + d.getHours()
				: d.getHours())
				+ ":"
				+ (d.getMinutes() >=0 && d.getMinutes()< 10 ? "0"+ d.getMinutes()
						: d.getMinutes());
	}

	public static String genExistTime_(byte exitHour, byte exitMin) {
		// Same padding as genExistTime without any zone shift, so 7 and 30 give "07:30".
		String exitTime = (exitHour < 10 ? "0" : "")
				+ exitHour + ":"
				+ (exitMin < 10 ? "0" : "")
				+ exitMin;
		return exitTime;
	}

	public static String getShowTime(int hours, int minute) {
		// Values under 10 get a leading zero and larger ones are printed as they are, so 9 and 5
		// give "09:05".
		String timeString = (hours < 10 ? "0" + hours : hours) + ":"
				+ (minute < 10 ? "0" + minute : minute);
		return timeString;
	}

	/**
	 * get timer course alarm clock used time, Minutes
	 */
	public static long getMinuteTime(TimeZone currentTimeZone) {
		// Formats now as wall-clock text in the given zone, then parses that text in the default
		// zone, so the result is minutes since the epoch of that zone's clock reading taken as a
		// default-zone time. The pattern drops seconds, and a parse failure leaves 0. When the
		// given zone is the default one, the value is the current time floored to whole minutes.
		long minuteTime = 0;
		SimpleDateFormat dateformat = new SimpleDateFormat("yyyy-MM-dd HH:mm");
		dateformat.setTimeZone(currentTimeZone);
		String time = dateformat.format(new Date());
		SimpleDateFormat formatter;
		formatter = new SimpleDateFormat("yyyy-MM-dd HH:mm");
		Date date;
		try {
			date = formatter.parse(time);
			long millisecond = date.getTime();
			minuteTime = millisecond / 1000 / 60;
		} catch (ParseException e) {
			e.printStackTrace();
		}
		return minuteTime;
	}

	/**
	 * Time information is obtained in byte array
	 *
	 * @return Year as high and low byte, then month, day, weekday,
	 *         hour, minute and second.
	 */
	public static byte[] getTimeBytes() {
		// The year goes out high byte first, and month is made 1-based. Calendar numbers Sunday 1
		// through Saturday 7; the remap gives Monday 1 through Sunday 7, so Sunday becomes 7 and
		// Monday (2) becomes 1, matching the day numbers from getNumByWeek.
		Calendar c = Calendar.getInstance();
		c.setTimeZone(TimeZone.getDefault());
		int year = c.get(Calendar.YEAR);
		int month = c.get(Calendar.MONTH) + 1;
		int day = c.get(Calendar.DAY_OF_MONTH);
		int week = c.get(Calendar.DAY_OF_WEEK);
		return new byte[]{
				(byte) ((year & 0xff00) >> 8),
				(byte) (year & 0x00ff),
				(byte) (month), (byte) (day),
				(byte) (week == 1 ? 7 : week - 1),
				(byte) (c.get(Calendar.HOUR_OF_DAY)),
				(byte) (c.get(Calendar.MINUTE)),
				(byte) (c.get(Calendar.SECOND))
		};
	}

	public static ArrayList<Byte> getNumByWeek(byte weekBits) {
		// Bits 0x01 to 0x40 become day numbers 1 to 7 and 0x80 is ignored, so 0x41 gives [1, 7].
		// Clearing first keeps earlier results from piling up in the shared list.
		numList.clear();
		if ((weekBits & 0x01) == 0x01) {
			numList.add((byte) 1);
		}
		if ((weekBits & 0x02) == 0x02) {
			numList.add((byte) 2);
		}
		if ((weekBits & 0x04) == 0x04) {
			numList.add((byte) 3);
		}
		if ((weekBits & 0x08) == 0x08) {
			numList.add((byte) 4);
		}
		if ((weekBits & 0x10) == 0x10) {
			numList.add((byte) 5);
		}
		if ((weekBits & 0x20) == 0x20) {
			numList.add((byte) 6);
		}
		if ((weekBits & 0x40) == 0x40) {
			numList.add((byte) 7);
		}
		return numList;
	}

	/**
	 * 转换智能锁闹钟的周期
	 */
	public static ArrayList<Integer> getClockRoomID(byte roomBit) {
		// roomBit is a byte and is read unsigned, so only bits 0..7 can be set and the higher
		// tests (0x100 and up) never match.
		ArrayList<Integer> roomList = new ArrayList<Integer>();
		// The low eight bits map to 11 through 18 in bit order, so 0x05 gives [11, 13]; zero gives
		// an empty list.
		if ((roomBit & 0x01) == 0x01) {
			roomList.add(11);
		}
		if ((roomBit & 0x02) == 0x02) {
			roomList.add(12);
		}
		if ((roomBit & 0x04) == 0x04) {
			roomList.add(13);
		}
		if ((roomBit & 0x08) == 0x08) {
			roomList.add(14);
		}
		if ((roomBit & 0x10) == 0x10) {
			roomList.add(15);
		}
		if ((roomBit & 0x20) == 0x20) {
			roomList.add(16);
		}
		if ((roomBit & 0x40) == 0x40) {
			roomList.add(17);
		}
		if ((roomBit & 0x80) == 0x80) {
			roomList.add(18);
		}
		if (((roomBit & 0xFF) & 0x100) == 0x100) {
			roomList.add(19);
		}
		if (((roomBit & 0xFF) & 0x200) == 0x200) {
			roomList.add(20);
		}

		if (((roomBit & 0xFF) & 0x400) == 0x400) {
			roomList.add(21);
		}
		if (((roomBit & 0xFF) & 0x800) == 0x800) {
			roomList.add(22);
		}
		if (((roomBit & 0xFF) & 0x1000) == 0x1000) {
			roomList.add(23);
		}
		if (((roomBit & 0xFF) & 0x2000) == 0x2000) {
			roomList.add(24);
		}

		if (((roomBit & 0xFF) & 0x4000) == 0x4000) {
			roomList.add(25);
		}
		if (((roomBit & 0xFF) & 0x8000) == 0x8000) {
			roomList.add(26);
		}

		return roomList;
	}

	/**
	 * 转换智能锁闹钟的周期
	 */
	public static ArrayList<Integer> getClockRoomID_(byte roomBit) {
		// Each set bit is returned as its own value. Bits above 0x80 never match, as in
		// getClockRoomID.
		ArrayList<Integer> roomList = new ArrayList<Integer>();
		// Low bits come back as their own weight in bit order, so 0x81 gives [1, 128]; the
		// sign-extended byte still passes the 0x80 test.
		if ((roomBit & 0x01) == 0x01) {
			roomList.add(1);
		}
		if ((roomBit & 0x02) == 0x02) {
			roomList.add(2);
		}
		if ((roomBit & 0x04) == 0x04) {
			roomList.add(4);
		}
		if ((roomBit & 0x08) == 0x08) {
			roomList.add(8);
		}
		if ((roomBit & 0x10) == 0x10) {
			roomList.add(16);
		}
		if ((roomBit & 0x20) == 0x20) {
			roomList.add(32);
		}
		if ((roomBit & 0x40) == 0x40) {
			roomList.add(64);
		}
		if ((roomBit & 0x80) == 0x80) {
			roomList.add(128);
		}
		if (((roomBit & 0xFF) & 0x100) == 0x100) {
			roomList.add(256);
		}
		if (((roomBit & 0xFF) & 0x200) == 0x200) {
			roomList.add(512);
		}

		if (((roomBit & 0xFF) & 0x400) == 0x400) {
			roomList.add(1024);
		}
		if (((roomBit & 0xFF) & 0x800) == 0x800) {
			roomList.add(2048);
		}
		return roomList;
	}

	public static int getLocalTime(int hour, int minite) {
		// Minutes since midnight: 7 and 30 give 450.
		return (int) (hour * 60 + minite);
	}

	public static void setTimePickerTime(final Context context,
			TimePicker timePicker, final String timeMod, final TextView tv_time,
			final TextView tv_pm) {
		// In "24" mode the hour is shown unchanged and the am/pm label follows hour >= 12. In "12"
		// mode hours above 12 are shown minus 12 with pm, 12 shows as 12 with pm, and 0 shows as
		// "00" with am. Any other mode string leaves both labels untouched.
		TimePicker.OnTimeChangedListener listener = new TimePicker.OnTimeChangedListener() {

			@Override
			public void onTimeChanged(TimePicker view, int hourOfDay,
					int minute) {
				if(timeMod.equals("24")) {			
					tv_time.setText(getShowTime(hourOfDay,
							minute));
					tv_pm.setText(hourOfDay >= 12 ? context
							.getString(R.string.clock_aty_pm) : context
							.getString(R.string.clock_aty_am));
				}else if(timeMod.equals("12")) {
					// For example 15:07 shows "03:07" with the pm label.
					if(hourOfDay>12) {
						tv_time.setText(getShowTime(hourOfDay-12,
								minute));
						tv_pm.setText(context
								.getString(R.string.clock_aty_pm));
					}else {
					tv_time.setText(getShowTime(hourOfDay,
							minute));
						tv_pm.setText(hourOfDay == 12 ? context
								.getString(R.string.clock_aty_pm)
								: context
										.getString(R.string.clock_aty_am));
					}

				}
			}

		};
		timePicker.setOnTimeChangedListener(listener);
	}
}
