package com.brarerex.brarerexX901.entity;

/**
 * A map point in grid or path units. Two points are equal when x and y are equal, since callers
 * test lists with contains/remove on newly built points.
 */
public class Point {
  public int x;
  public int y;

  public Point() {
  }

  public Point(int x, int y) {
    this.x = x;
    this.y = y;
  }

  public void set(int x, int y) {
    this.x = x;
    this.y = y;
  }

  public int getX() {
    return x;
  }

  public void setX(int x) {
    this.x = x;
  }

  public int getY() {
    return y;
  }

  public void setY(int y) {
    this.y = y;
  }

  @Override
  public boolean equals(Object o) {
    if (this == o) return true;
    if (!(o instanceof Point)) return false;
    Point p = (Point) o;
    return x == p.x && y == p.y;
  }

  @Override
  public int hashCode() {
    // The hash agrees with equals. x and y are public and mutable, so a point changed while inside
    // a hash set can no longer be found there.
    return 31 * x + y;
  }
}
