/*
 * Holds one forbidden area as it is edited on a map. It keeps an enable value, a type code, flags
 * for whether it was changed or newly added, three rectangles and an int array of area data. The
 * class only stores these values, and callers decide what the rectangles and data mean.
 */
package com.brarerex.brarerexX901.entity;

import android.graphics.Rect;

import java.io.Serializable;

public class ForbiddenInfo implements Serializable {
  /**
   * This flag and isNewAdd are independent and both start false.
   */
  private boolean isModifyed;
  private int enable;
  private int fbdType;
  private boolean isNewAdd;
  private Rect pulRect;
  private Rect rotRect;
  private int[] fbdData;

  public boolean isModifyed() {
    return isModifyed;
  }

  public void setModifyed(boolean isModifyed) {
    this.isModifyed = isModifyed;
  }

  public int getEnable() {
    return enable;
  }

  public void setEnable(int enable) {
    this.enable = enable;
  }

  public int getFbdType() {
    return fbdType;
  }

  public void setFbdType(int fbdType) {
    this.fbdType = fbdType;
  }

  public boolean isNewAdd() {
    return isNewAdd;
  }

  public void setNewAdd(boolean newAdd) {
    isNewAdd = newAdd;
  }

  public Rect getPulRect() {
    return pulRect;
  }

  public void setPulRect(Rect pulRect) {
    // The Rect setters keep the passed reference, and Rect is mutable, so later changes by the
    // caller show up here.
    this.pulRect = pulRect;
  }

  public Rect getRotRect() {
    return rotRect;
  }

  public void setRotRect(Rect rotRect) {
    this.rotRect = rotRect;
  }

  public int[] getFbdData() {
    return fbdData;
  }

  /**
   * Keeps the caller's array itself rather than a copy, so later edits to that array change this
   * object's data.
   */
  public void setFbdData(int[] fbdData) {
    this.fbdData = fbdData;
  }

  private Rect delRect;

  public Rect getDelRect() {
    return delRect;
  }

  public void setDelRect(Rect delRect) {
    this.delRect = delRect;
  }
}
