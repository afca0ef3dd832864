/*
 * Holds seven values for one setting entry, each exposed both as a public field and through a
 * getter and setter pair that read or write it with no checks, so any int or boolean value is kept
 * as given.
 */
package com.galbedex.devicehelper.bean;

public final class RemoteControlSettingItem extends BaseModel {
    public int index;
    public int mid;
    public int mapping;

    public boolean reverse;

    public int min;
    public int max;

    public int ooc;

    public final int getIndex() {
        return this.index;
    }

    public final int getMapping() {
        return this.mapping;
    }

    public final int getMax() {
        return this.max;
    }

    public final int getMid() {
        return this.mid;
    }

    public final int getMin() {
        return this.min;
    }

    public final int getOoc() {
        return this.ooc;
    }

    public final boolean getReverse() {
        return this.reverse;
    }

    public final void setIndex(int index) {
        this.index = index;
    }

    public final void setMapping(int mapping) {
        this.mapping = mapping;
    }

    public final void setMax(int max) {
        this.max = max;
    }

    public final void setMid(int mid) {
        this.mid = mid;
    }

    public final void setMin(int min) {
        this.min = min;
    }

    public final void setOoc(int ooc) {
        this.ooc = ooc;
    }

    public final void setReverse(boolean reverse) {
        this.reverse = reverse;
    }

}
