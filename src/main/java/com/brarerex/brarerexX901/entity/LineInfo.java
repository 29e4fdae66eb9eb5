package com.brarerex.brarerexX901.entity;

/**
 * A segment from (sx, sy) to (ex, ey). Two segments are equal when all four ends are equal, so a
 * segment already in a list is found with contains.
 */
public class LineInfo {
  public int sx;
  public int sy;
  public int ex;
  public int ey;

  public LineInfo(int sx, int sy, int ex, int ey) {
    this.sx = sx;
    this.sy = sy;
    this.ex = ex;
    this.ey = ey;
  }

  @Override
  public boolean equals(Object o) {
    if (this == o) return true;
    if (!(o instanceof LineInfo)) return false;
    LineInfo l = (LineInfo) o;
    // Direction counts: a segment from a to b does not equal one from b to a.
    return sx == l.sx && sy == l.sy && ex == l.ex && ey == l.ey;
  }

  @Override
  public int hashCode() {
    // The hash agrees with equals, so a segment works as a hash key. Overflow only wraps the hash.
    return ((sx * 31 + sy) * 31 + ex) * 31 + ey;
  }
}
