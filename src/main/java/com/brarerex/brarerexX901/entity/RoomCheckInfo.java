/*
 * Pairs a room's float oval bounds and integer rectangle with a checked flag that starts false; it
 * only stores these values and does no hit testing.
 */
package com.brarerex.brarerexX901.entity;

import android.graphics.Rect;
import android.graphics.RectF;

public class RoomCheckInfo {
  private RectF ovalRect;
  private Rect rect;
  private boolean checked;

  public RectF getOvalRect() {
    return ovalRect;
  }

  public void setOvalRect(RectF rect) {
    this.ovalRect = rect;
  }

  public Rect getRect() {
    return rect;
  }

  public void setRect(Rect rect) {
    this.rect = rect;
  }

  public boolean isChecked() {
    return checked;
  }

  public void setChecked(boolean checked) {
    this.checked = checked;
  }
}
