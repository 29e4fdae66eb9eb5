/*
 * Holds one virtual wall as it is edited on a map: an enable value, changed and newly-added flags,
 * a Region, three rectangles and an int array of wall data. It follows the same pattern as
 * ForbiddenInfo but adds a Region and does not implement Serializable. Each setter stores the
 * reference or value it is given, without copying or checks.
 */
package com.brarerex.brarerexX901.entity;

import android.graphics.Rect;
import android.graphics.Region;

public class VirTualInfo {
    private boolean isModifyed;
    private int enable;
    /**
     * Region is mutable, and the stored object is the caller's, so changes made after setRegion
     * are seen here.
     */
    private Region region;
    private boolean isNewAdd;
    private Rect VirRect;
    private Rect DelRect;
    private Rect PulRect;
    private int[] virData;

    public boolean isModifyed() {
        return isModifyed;
    }

    public void setModifyed(boolean modifyed) {
        isModifyed = modifyed;
    }

    public int getEnable() {
        return enable;
    }

    public void setEnable(int enable) {
        this.enable = enable;
    }

    public Region getRegion() {
        return region;
    }

    public void setRegion(Region region) {
        this.region = region;
    }

    public boolean isNewAdd() {
        return isNewAdd;
    }

    public void setNewAdd(boolean newAdd) {
        isNewAdd = newAdd;
    }

    public Rect getVirRect() {
        return VirRect;
    }

    /**
     * The parameter is named enmRect but is stored as VirRect.
     */
    public void setVirRect(Rect enmRect) {
        this.VirRect = enmRect;
    }

    public Rect getDelRect() {
        return DelRect;
    }

    public void setDelRect(Rect delRect) {
        this.DelRect = delRect;
    }

    public Rect getPulRect() {
        return PulRect;
    }

    public void setPulRect(Rect pulRect) {
        this.PulRect = pulRect;
    }

    public int[] getVirData() {
        return virData;
    }

    public void setVirData(int[] virData) {
        // Keeps the passed array itself, so the caller and this object share its contents.
        this.virData = virData;
    }
}
