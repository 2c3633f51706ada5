package com.melsatra.arcompose;

/**
 * The camera model whose gyro layout a stream or file follows.
 */
public enum GyroType {
    Unknown(0),
    Air(1),
    One(2),
    One2(3);

    private final int mValue;

    GyroType(int value) {
        mValue = value;
    }

    public int value() {
        return mValue;
    }
}
