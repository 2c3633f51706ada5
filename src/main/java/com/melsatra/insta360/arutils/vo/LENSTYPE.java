package com.melsatra.insta360.arutils.vo;

/**
 * Kinds of lens, by the type carried in the low byte of an offset string's version.
 */
public enum LENSTYPE {
    B_HUAKE(1), ONEX(2), ONEXWATERPROOF(3), ONEXDIVING_AIR(4), ONEXDIVING_WATER(5);

    private final int type;

    LENSTYPE(int type) {
        this.type = type;
    }

    public int getType() {
        return type;
    }
}
