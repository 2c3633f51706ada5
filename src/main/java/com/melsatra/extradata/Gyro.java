package com.melsatra.extradata;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.Arrays;

import okio.ByteString;

/**
 * The gyro sample of a photo (gravity xyz first, then rotation xyz), stored as little-endian
 * floats. The type tells which camera's axes the values use.
 */
public class Gyro {

    public enum GyroType {
        AIR, ONE, ONEX
    }

    private float[] gyro;
    private GyroType gyroType;

    public Gyro(float[] gyro, GyroType gyroType) {
        this.gyro = gyro;
        this.gyroType = gyroType;
    }

    public static Gyro create(ByteString bytes, GyroType gyroType) {
        ByteBuffer buffer = ByteBuffer.wrap(bytes.toByteArray()).order(ByteOrder.LITTLE_ENDIAN);
        // at least six values, missing ones are 0
        float[] values = new float[Math.max(6, buffer.remaining() / 4)];
        for (int i = 0; buffer.remaining() >= 4; i++) {
            values[i] = buffer.getFloat();
        }
        return new Gyro(values, gyroType);
    }

    public ByteString toByteString() {
        ByteBuffer buffer = ByteBuffer.allocate(gyro.length * 4).order(ByteOrder.LITTLE_ENDIAN);
        for (float value : gyro) {
            buffer.putFloat(value);
        }
        return ByteString.of(buffer.array());
    }

    public String getStringId() {
        return gyroType + Arrays.toString(gyro);
    }

    public float[] getGyro() {
        return gyro;
    }

    public GyroType getGyroType() {
        return gyroType;
    }
}
