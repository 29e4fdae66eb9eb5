/*
 * Decodes big-endian byte buffers into signed or unsigned ints and map ids, and converts device
 * coordinates into a 1500-unit canvas frame by adding 750 and flipping y. It also supplies
 * geometry tests for touch gestures, virtual wall segments and four-corner forbidden zones. Wall
 * checks build on judgedVirAndCharge's point-to-segment distance. Zone checks combine getFbdData's
 * corner order, getPath to close the quadrilateral and getMaxMin for the clip bounds. jgPath,
 * jgRegion, disPoint, tempx and tempy are static objects shared by every call, so each call
 * overwrites what the previous one left.
 */
package com.brarerex.brarerexX901.utils;

import android.graphics.Path;
import android.graphics.Point;
import android.graphics.PointF;
import android.graphics.Region;
import android.view.MotionEvent;

import com.brarerex.brarerexX901.entity.LineInfo;

import java.util.ArrayList;

public class DataUtils {
	/**
	 * Scratch objects that judgeFbdAndHostCharge resets and refills on every call, so any caller
	 * holding them sees their contents change.
	 */
	public static Path jgPath = new Path();
	public static Region jgRegion = new Region();

	/**
	 * 字节转十进制（跳过前4个字节）
	 * @param arg
	 * @return
	 */
	public static ArrayList<Integer> intToHex(byte[] arg){
		ArrayList<Integer> list = new ArrayList<>();
		for(int i = 4; i < arg.length; i++){
			// Masking keeps each value in 0..255, e.g. byte -1 becomes 255; an array of 4 or fewer
			// bytes yields an empty list.
			list.add(0xFF & arg[i]);
		}
		return list;
	}
	
	public static int bytesToInt2(byte[] arg,int startIndex) {              // 高八位是低地址  低八位是高地址
		// Unsigned result in 0..65535, e.g. {0x01,0x02} gives 258; reads startIndex and
		// startIndex+1.
		return (arg[startIndex]&0xff)<<8 |(arg[startIndex+1]&0xff);
	}
	
	public static int bytesToInt(byte[] arg,int startIndex) {              // 高八位是低地址  低八位是高地址
		int temp =  (arg[startIndex]&0xff)<<8 |(arg[startIndex+1]&0xff);
		// A set sign bit in the high byte means a negative 16-bit value, so subtracting 65536
		// gives two's complement, e.g. {0xFF,0xFE} gives 65534-65536 = -2.
		if ((arg[startIndex] & 0x80) == 0x80) {
			temp -= 0xffff + 1;
		}
		return temp;
	}
	
	public static int bytesToUInt(byte[] arg,int startIndex) {              // 高八位是低地址  低八位是高地址
		int temp =  (arg[startIndex]&0xff)<<8 |(arg[startIndex+1]&0xff);
		return temp;
	}

	public static byte[] intToBytes(int arg){
		byte[] intbyte = new byte[2];
		int len = intbyte.length;
		int i = arg;
		for (int t = 0; t < len; t++) {
			// The offset is 8 for t=0 and 0 for t=1, giving the low 16 bits big-endian; higher
			// bits are dropped, so 70000 (0x11170) becomes {0x11,0x70}, and -2 becomes
			// {0xFF,0xFE}, which bytesToInt reads back as -2.
			int offset = 16 - (t + 1) * 8;
			intbyte [t] = (byte)((i >> (offset)) & 0xff);
		}
		return intbyte;
	}

	/**
	 * 数组合并，去掉bs2的前unLen个字节
	 * @param bs1
	 * @param bs2
	 * @param unLen
	 * @return
	 */
	public static byte[] concat(byte[] bs1, byte[] bs2, int unLen) {
		// unLen must lie in 0..bs2.length; e.g. bs1 of 3 bytes, bs2 of 5 and unLen 2 give 6 bytes.
		byte[] ds = new byte[(bs1.length + bs2.length) - unLen];
		System.arraycopy(bs1, 0, ds, 0, bs1.length);
		System.arraycopy(bs2, unLen, ds, bs1.length, bs2.length - unLen);
		return ds;
	}

	public static byte[] concats(byte[] bs1){
		// Arrays shorter than 3 give a negative size and throw; concats_ below does the same with
		// a 4-byte prefix.
		byte[] bs = new byte[bs1.length - 3];
		System.arraycopy(bs1, 3, bs, 0, bs1.length - 3);
		return bs;
	}

	public static byte[]concats_(byte[] bs1){
		byte[] bs = new byte[bs1.length - 4];
		System.arraycopy(bs1, 4, bs, 0, bs1.length - 4);
		return bs;
	}

	public static PointF midPoint(MotionEvent event) {
		// Reads pointers 0 and 1, so the event needs two fingers; unlike distance, nothing is
		// caught here.
		float x = (event.getX(0) + event.getX(1)) / 2;
		float y = (event.getY(0) + event.getY(1)) / 2;
		return new PointF(x, y);
	}

	public static float distance(MotionEvent event) {
		float x = 0;
		float y = 0;
		try {
			x = event.getX(0) - event.getX(1);
			y = event.getY(0) - event.getY(1);
		} catch (java.lang.IllegalArgumentException e) {
			// If getX(1) throws, x and y stay 0 and the result is 0; if getY(1) throws, the result
			// is |x|.
			e.printStackTrace();
		}
		return (float) Math.sqrt(x * x + y * y);
	}

	/**
	 * 以p0为圆心，p1p0和p0p2的夹角
	 * @param p0
	 * @param p1
	 * @param p2
	 * @return
	 */
	public static float getDegree(PointF p0, PointF p1, PointF p2) {
		// Law of cosines at p0: a and c are the sides from p0, b is the opposite side; if p1 or p2
		// equals p0, the divisor is 0 and the result is NaN.
		double a = distance2PointF(p0, p1);
		double b = distance2PointF(p1, p2);
		double c = distance2PointF(p0, p2);
		double cosP1 = (a * a + c * c - b * b) / (2 * a * c);
		// Float rounding can push the cosine just above 1, where acos returns NaN.
		if (cosP1 >= 1.0) {
			cosP1 = 1;
		}
		double angleP1 = Math.acos(cosP1);
		float multiguse = (float) (Math.toDegrees(angleP1));

		final PointF point1Tp0 = new PointF(p1.x - p0.x, p1.y - p0.y);
		final PointF point2Tp0 = new PointF(p2.x - p0.x, p2.y - p0.y);
		// The cross product sign gives the turn direction: p0=(0,0), p1=(1,0), p2=(0,1) gives cos
		// 0, cross 1, so +90, and swapping p1 and p2 gives -90.
		if (point1Tp0.x * point2Tp0.y - point1Tp0.y * point2Tp0.x < 0) {
			return -multiguse;
		}
		return multiguse;
	}
	/**
	 * Shared scratch that every obtainRoationPoint call overwrites.
	 */
	public static Point disPoint = new Point();

	/**
	 * Rotates oriPoint about rPoint by arc degrees: rPoint (0,0), oriPoint (10,0), arc 90 gives
	 * angle 0, then 90 degrees, then (0,10).
	 */
	public static Point obtainRoationPoint(Point rPoint, Point oriPoint,
			float arc) {
		disPoint.x = oriPoint.x - rPoint.x;
		disPoint.y = oriPoint.y - rPoint.y;
		Point point = new Point();
		double r = Math.sqrt(disPoint.x * disPoint.x + disPoint.y * disPoint.y);
		if (disPoint.x == 0 && disPoint.y == 0) {
			// Coincident points return the rPoint object itself, not a new Point.
			return rPoint;
		} else {

			// 第一象限
			double angle = 0;
			if (disPoint.x >= 0 && disPoint.y >= 0) {
				// Each quadrant adds its base angle to an asin term, so the angle lands in 0..2π;
				// e.g. dx=-10, dy=0 gives asin(1)+π/2 = π.
				angle = Math.asin(disPoint.y / r);
			}

			// 第二象限
			else if (disPoint.x < 0 && disPoint.y >= 0) {
				angle = Math.asin(Math.abs(disPoint.x) / r) + Math.PI / 2;
			}

			// 第三象限
			else if (disPoint.x < 0 && disPoint.y < 0) {
				angle = Math.asin(Math.abs(disPoint.y) / r) + Math.PI;
			}

			// 第四象限
			else if (disPoint.x >= 0 && disPoint.y < 0) {
				angle = Math.asin(disPoint.x / r) + Math.PI * 3 / 2;
			}

			double oriAngle = Math.toDegrees(angle);
			oriAngle += (double) arc;
			oriAngle = Math.toRadians(oriAngle);
			// Rounding to int can shift the result by up to half a unit per axis.
			point.x = (int) Math.round(r * Math.cos(oriAngle));
			point.y = (int) Math.round(r * Math.sin(oriAngle));
			point.x += rPoint.x;
			point.y += rPoint.y;
		}
		return point;
	}

	public static float distance2Point(float x1, float y1, float x2, float y2) {
		float x = x1 - x2;
		float y = y1 - y2;
		return (float) Math.sqrt(x * x + y * y);
	}

	public static float distance2PointF(PointF p1, PointF p2) {
		float x = p2.x - p1.x;
		float y = p2.y - p1.y;
		return (float) Math.sqrt(x * x + y * y);
	}

	/**
	 * 返回ax+by+c=0中c的一元二次方程(Δ)
	 * @param startX
	 * @param startY
	 * @param endX
	 * @param endY
	 * @param p
	 * @return 计算Δ
	 */
	public static double judgedVirtual(int startX, int startY, int endX, int endY, Point p) {
		if (endX == startX) {
			// For a vertical wall, the result is positive when p lies within 10 in x: startX 50,
			// p.x 55 gives 100-25 = 75.
			return 10 * 10 - (p.x - startX) * (p.x - startX);
		}
		// Substituting y = kx + b into (x-p.x)²+(y-p.y)² = 100 gives the quadratic tested below;
		// the line is unbounded, so the segment's ends are ignored.
		double k = 1.0 * (endY - startY) / (endX - startX);
		double b = endY - endX * k;
		double temp = 2 * ((k * b) - p.x - k * p.y);
		// The 10*10 term means this tests the line against a circle of radius 10 around p; the
		// result is negative when they do not meet. Vertical lines (endX == startX), whose k
		// would be infinite, are tested above by their x alone.
		final double b24ac = temp * temp - 4 * (1 + k * k) * (p.x * p.x + p.y * p.y + b * b
				- 2 * p.y * b - 10 * 10);
		return b24ac;
	}

	/**
	 * Same test as judgedVirtual, for the entity Point type.
	 */
	public static double judgedVirtual_(int startX, int startY, int endX, int endY, com.brarerex.brarerexX901.entity.Point p) {
		if (endX == startX) {
			return 10 * 10 - (p.x - startX) * (p.x - startX);
		}
		double k = 1.0 * (endY - startY) / (endX - startX);
		double b = endY - endX * k;
		double temp = 2 * ((k * b) - p.x - k * p.y);
		final double b24ac = temp * temp - 4 * (1 + k * k) * (p.x * p.x + p.y * p.y + b * b
				- 2 * p.y * b - 10 * 10);
		return b24ac;
	}

	/**
	 * 判断点到虚拟墙的距离
	 * @param x1
	 * @param y1
	 * @param x2
	 * @param y2
	 * @param p
	 * @return
	 */
	public static int judgedVirAndCharge(int x1, int y1, int x2, int y2, com.brarerex.brarerexX901.entity.Point p) {
		// x0, y0 is the foot of the perpendicular from p; for a vertical segment k is infinite and
		// x0, y0 come out NaN, hence the override below.
		double k = 1.0 * (y2 - y1) / (x2 - x1);
		double x0 = (k * k * x1 + k * (p.y - y1) + p.x) / (k * k + 1);
		double y0 = k * (x0 - (double) x1) + y1;
		if (x1 == x2) {
			x0 = x1;
			y0 = p.y;
		}
		int footX = (int) x0;
		int footY = (int) y0;
		double d;
		// When the foot lies strictly inside either span, the perpendicular distance is used,
		// otherwise the nearer endpoint: segment (0,0)-(10,0) with p (5,3) gives 3, and with p
		// (15,3) it gives the end distance 5.83, truncated to 5.
		if ((Math.min(x1, x2) < footX && footX < Math.max(x1, x2)) || (Math.min(y1, y2) < footY && footY < Math.max(y1, y2))) {

			d = Math.sqrt((p.x - x0) * (p.x - x0) + (p.y - y0) * (p.y - y0));
		} else {
			double d1 = Math.sqrt((p.x - x1) * (p.x - x1) + (p.y - y1) * (p.y - y1));
			double d2 = Math.sqrt((p.x - x2) * (p.x -x2) + (p.y - y2) * (p.y - y2));
			if (d1 < d2) {
				d = d1;
			} else {
				d = d2;
			}
		}
		return (int) d;
	}

	/**
	 * 判断路径是否碰撞
	 * @param startX
	 * @param startY
	 * @param endX
	 * @param endY
	 * @param x
	 * @param y
	 * @return
	 */
	public static boolean getPointToLineDistence(int startX, int startY, int endX, int endY, int x, int y) {
		// Segments whose x span is at most 3 count as vertical: (100,0)-(102,50) with point
		// (108,20) gives gap 8, so true; if y is outside the span, the horizontal test below runs
		// instead of returning false.
		if (Math.abs(startX - endX) >= 0 && Math.abs(startX - endX) <= 3
				&& Math.min(startY, endY) < y && y < Math.max(startY, endY)){
			double dis = Math.abs(startX - x) ;
			if (0 <= dis && dis <= 10){
				return true;
			} else {
				return false;
			}
		} else if (Math.abs(startY - endY) >= 0 && Math.abs(startY - endY) <= 3) {
			if (Math.min(startX, endX) < x && x < Math.max(startX, endX)) {
				double dis = Math.abs(startY - y) ;
				if (0 <= dis && dis <= 10){
					return true;
				} else {
					return false;
				}
			}
			else {
				return false;
			}
		} else {
			// Points must lie strictly inside the bounding box, so a point within 10 of the
			// segment but beyond its ends returns false.
			if (Math.min(startX, endX) < x && x < Math.max(startX, endX) && Math.min(startY, endY) < y && y < Math.max(startY, endY)) {
				double k = 1.0 * (endY - startY) / (endX - startX);
				double x0 = (k * k * startX + k * (y - startY) + x) / (k * k + 1);
				double y0 = k * (x0 - (double) startX) + startY;
                double dis = Math.sqrt((x - x0) * (x - x0) + (y - y0) * (y - y0));
				if (0 <= dis && dis <= 10){
					return true;
				} else {
					return false;
				}
			}
			else {
				return false;
			}
		}
	}

	/**
	 * 得到最大最小的X Y坐标
	 * @param points
	 * @return
	 */
	public static int[] getMaxAndMin(ArrayList<com.brarerex.brarerexX901.entity.Point> points) {
		// Returns {maxX, minX, maxY, minY}; an empty list throws at get(0).
		int mix = points.get(0).x;
		int miy = points.get(0).y;
		int max = mix;
		int may = miy;
		for (int i = 1; i < points.size(); i++) {
			com.brarerex.brarerexX901.entity.Point point = points.get(i);
			if (point.x > max) {
				max = point.x;
			}
			if (point.x < mix) {
				mix = point.x;
			}
			if (point.y > may) {
				may = point.y;
			}
			if (point.y < miy) {
				miy = point.y;
			}
		}
		return new int[]{max, mix, may, miy};
	}

	/**
	 * 地图有关
	 * @param lineInfos
	 * @return
	 */
	public static int[] getLineInfoMaxAndMin(ArrayList<LineInfo> lineInfos) {
		int mix = lineInfos.get(0).sx;
		int miy = lineInfos.get(0).sy;
		int max = mix;
		int may = miy;
		int size = lineInfos.size();
		// Only the first line's start point seeds the bounds; after that only end points (ex, ey)
		// are compared.
		for (int i = 0; i < size; i++) {
			LineInfo lineInfo = lineInfos.get(i);
			if (lineInfo.ex > max) {
				max = lineInfo.ex;
			}
			if (lineInfo.ex < mix) {
				mix = lineInfo.ex;
			}
			if (lineInfo.ey > may) {
				may = lineInfo.ey;
			}
			if (lineInfo.ey < miy) {
				miy = lineInfo.ey;
			}
		}
		return new int[]{max, mix, may, miy};
	}
	/**
	 * 地图Id转换
	 * @param byte0
	 * @param byte1
	 * @param byte2
	 * @param byte3
	 * @return
	 */
	public static int getMapID(byte byte0 , byte byte1 , byte byte2 ,byte byte3){
		// Each byte becomes two hex digits, joined big-endian: 0x00,0x01,0x0A,0xFF give "00010aff"
		// = 68351; a first byte of 0x80 or more exceeds int range and parseInt throws
		// NumberFormatException.
		String str0 = Integer.toHexString(0xFF & byte0);
		String str1 = Integer.toHexString(0xFF & byte1);
		String str2 = Integer.toHexString(0xFF & byte2);
		String str3 = Integer.toHexString(0xFF & byte3);
		str0 = getStr(str0);
		str1 = getStr(str1);
		str2 = getStr(str2);
		str3 = getStr(str3);
		return Integer.parseInt(str0+str1+str2+str3 , 16);
	}

	/**
	 * 辅助转换地图Id
	 * @param str
	 * @return
	 */
	public static String getStr(String str){
		// toHexString of a value in 0..255 has 1 or 2 characters, so padding always yields 2.
		if (str.length() == 1){
			return "0" + str;
		}
		return str;
	}

	/**
	 * 获取最后一个点
	 * @param tracks
	 * @return
	 */
	public static com.brarerex.brarerexX901.entity.Point  getLastPoint(byte[] tracks){
		com.brarerex.brarerexX901.entity.Point lastPoint = new com.brarerex.brarerexX901.entity.Point();
		// Fewer than 4 bytes return the Point from its no-argument constructor.
		if (tracks.length < 4){
			return lastPoint;
		}
		int x = bytesToInt(new byte[]{tracks[tracks.length - 4], tracks[tracks.length - 3]}, 0);
		int y = bytesToInt(new byte[]{tracks[tracks.length - 2], tracks[tracks.length - 1]}, 0);
		// The last 4 bytes are signed x and y, scaled by 224/100 with int division and shifted by
		// 750; y is then flipped within 1500, e.g. 100 gives 974, so y becomes 526.
		x = 224 * x / 100 + 750;
		y = 224 * y / 100 + 750;
		y = 1500 - y;
		lastPoint.set(x, y);
		return lastPoint;
	}

	/**
	 * 获取最大最小的XY坐标
	 * @param tracks
	 * @return
	 */
	public static int[] getMaxMin(int[] tracks){
		// Expects flat x,y pairs and returns {maxX, minX, maxY, minY}; an odd length throws at
		// tracks[i+1].
		int mix = tracks[0];
		int miy = tracks[1];
		int max = mix;
		int may = miy;
		for(int i = 2; i < tracks.length; i = i+2){
			int xTemp = tracks[i];
			int yTemp = tracks[i+1];
			if (xTemp > max) max = xTemp;
			if (xTemp < mix) mix = xTemp;
			if (yTemp > may) may = yTemp;
			if (yTemp < miy) miy = yTemp;
		}
		int[] tempPoint = new int[]{max, mix, may, miy};
		return tempPoint;
	}

	/**
	 * 闭合曲线有关
	 * @param br
	 * @return
	 */
	public static int[] getFbdData(byte[] br){
		// Needs at least 16 bytes holding four signed x,y corners.
		int x0 = bytesToInt(new byte[]{br[0], br[1]}, 0);
		int y0 = bytesToInt(new byte[]{br[2], br[3]}, 0);

		int x1 = bytesToInt(new byte[]{br[4], br[5]}, 0);
		int y1 = bytesToInt(new byte[]{br[6], br[7]}, 0);

		int x2 = bytesToInt(new byte[]{br[8], br[9]}, 0);
		int y2 = bytesToInt(new byte[]{br[10], br[11]}, 0);

		int x3 = bytesToInt(new byte[]{br[12], br[13]}, 0);
		int y3 = bytesToInt(new byte[]{br[14], br[15]}, 0);
		// Corners get the 750 offset without scaling, and y is flipped: x=-100, y=200 give 650 and
		// 550.
		x0 = 750 + x0;
		y0 = 1500 - (750 + y0);
		x1 = 750 + x1;
		y1 = 1500 - (750 + y1);
		x2 = 750 + x2;
		y2 = 1500 - (750 + y2);
		x3 = 750 + x3;
		y3 = 1500 - (750 + y3);

		// Corners come out in order 0, 2, 1, 3, which is the order getPath draws them.
		return new int[]{x0, y0, x2, y2, x1, y1, x3, y3};
	}

	/**
	 * 得到半径为20的圆Q上的点P
	 * 然后求出线段AB到点P的距离
	 * @param startX  A X
	 * @param startY  A Y
	 * @param endX    B X
	 * @param endY    B Y
	 */
	private static float tempx;
	private static float tempy;

	/**
	 * Intersects the line with a circle of radius 20 centred on start and picks the root toward
	 * end: start (0,0), end (30,0) gives discriminant 1600, roots ±20, so (20,0).
	 */
	public static PointF getRadiusPoint(int startX, int startY, int endX, int endY) {
		float x = 0;
		float y = 0;
		double k = 1.0 * (endY - startY) / (endX - startX);
		double b = endY - endX * k;
		double a = 1 + k * k;
		double temp = 2 * ((k * b) - (double) startX - k * (double) startY);
		final double b24ac = temp * temp - 4 * a * ((startX * startX + startY * startY) + b * b
			- 2 * startY * b - 20 * 20);
		final double x0 = (-temp + Math.sqrt(b24ac)) / (2 * a);
		final double x1 = (-temp - Math.sqrt(b24ac)) / (2 * a);
		if (endX > startX) {
			x = (float) (x0 > x1 ? x0 : x1);
		} else if (endX < startX) {
			x = (float) (x0 < x1 ? x0 : x1);
		} else {
			// A vertical line has an infinite k, so x is taken from endX and y is stepped by 20
			// below.
			x = endX;
		}
		if (endX == startX) {
			if (endY > startY) {
				y = startY + 20;
			} else if(endY < startY) {
				y = startY - 20;
			} else {
				x = tempx;
				y = tempy;
				return new PointF(x, y);
			}
		} else {
			y = (float) (k * (double) x + b);
		}
		tempx = x;
		tempy = y;
		return new PointF(x, y);
	}

	/**
	 * 判断虚拟墙和主机/充电座的关系
	 * @param startX
	 * @param startY
	 * @param endX
	 * @param endY
	 * @param pointOne
	 * @param pointTwo
	 * @return     -1 都不是
	 * 1 为主机，2为充电座
	 */

	public static int judgeVirAndHostCharge(int startX, int startY, int endX, int endY, com.brarerex.brarerexX901.entity.Point pointOne, com.brarerex.brarerexX901.entity.Point pointTwo) {
		// The host is checked first, so a wall within 10 of both points returns 1.
		if (judgedVirAndCharge(startX, startY, endX, endY, pointOne) <= 10){
			return 1;
		}else if (judgedVirAndCharge(startX, startY, endX, endY, pointTwo) <= 10){
			return 2;
		}
		return -1;
	}

	/**
	 * 判断闭合曲线和主机/充电座的关系
	 * @param fbddata 8个数据
	 * @param p1
	 * @param p2
	 * @param startPointF
	 * @param endPointF
	 * @return    -1 都不是
	 *              1     为主机
	 * 				2 	  为充电座
	 * 				3     为起点
	 * 				4     为终点
	 */
	public static int judgeFbdAndHostCharge(int[] fbddata, com.brarerex.brarerexX901.entity.Point p1, com.brarerex.brarerexX901.entity.Point p2, Path startPointF, Path endPointF) {
		// These are the shared static objects, so their contents change on every call.
		Path path = DataUtils.jgPath;
		Region region = jgRegion;
		path = getPath(path, fbddata);//构造禁区路径
		int[] maxAndMin = getMaxMin(fbddata);
		// The clip rectangle is (minX, minY, maxX, maxY) from the corners, so setPath fills the
		// whole quadrilateral.
		region.set(maxAndMin[1], maxAndMin[3], maxAndMin[0], maxAndMin[2]);
		region.setPath(path, region);//得到禁区的路径

		//判断主机是否在禁区内
		if (region.contains(p1.x, p1.y)){
			return 1;
		} else if (region.contains(p2.x, p2.y)){
			return 2;
		} else if (region.setPath(startPointF, region)){
			return 3;
		}else {
			region.setEmpty();
			region.set(maxAndMin[1], maxAndMin[3], maxAndMin[0], maxAndMin[2]);
			region.setPath(path, region);
			if (region.setPath(endPointF, region)){
				return 4;
			}
		}
		return -1;
	}


	/**
	 * Clears the given Path, needs at least 8 ints, and returns that same object as a closed
	 * quadrilateral.
	 */
	public static Path getPath(Path path ,int[] points){
		path.reset();
		path.moveTo(points[0] , points[1]);
		path.lineTo(points[2] , points[3]);
		path.lineTo(points[4] , points[5]);
		path.lineTo(points[6] , points[7]);
		path.close();
		return path;
	}
}
