/*
 * An immutable triple: a rating level and the inclusive lower and upper fraction-lost bounds it
 * covers. The constructor stores the values as given and does not check that the lower bound is
 * below the upper one.
 */
package com.weldano.playrtc;

/**
 * 패킷 손실률(fraction lost) 구간과 그 등급. from..to (양 끝 포함) 이면 rating 등급이다.
 */
public class LossRating {
    private final int level;
    private final float minValue;
    private final float maxValue;

    public LossRating(int rating, float fromFractionLost, float toFractionLost) {
        this.level = rating;
        this.minValue = fromFractionLost;
        this.maxValue = toFractionLost;
    }

    public int getLevel() {
        return level;
    }

    public float getMinValue() {
        return minValue;
    }

    public float getMaxValue() {
        return maxValue;
    }
}
