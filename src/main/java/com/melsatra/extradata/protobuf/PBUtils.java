package com.melsatra.extradata.protobuf;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.ArrayList;
import java.util.List;

import okio.ByteString;

/**
 * Reads the gyro data of a media source: records of 56 bytes, each an int64 timestamp in
 * milliseconds, then three doubles of gravity and three of rotation, all little-endian.
 */
public class PBUtils {
    public static final int GYRO_RECORD_SIZE = 56;

    /**
     * Never null; a trailing partial record is left out.
     */
    public static List<GyroInfo> toGyroInfoList(ByteString data) {
        List<GyroInfo> list = new ArrayList<>();
        if (data == null) {
            return list;
        }
        ByteBuffer buffer = data.asByteBuffer().order(ByteOrder.LITTLE_ENDIAN);
        while (buffer.remaining() >= GYRO_RECORD_SIZE) {
            list.add(new GyroInfo(buffer.getLong(), buffer.getDouble(), buffer.getDouble(), buffer.getDouble(),
                    buffer.getDouble(), buffer.getDouble(), buffer.getDouble()));
        }
        return list;
    }
}
