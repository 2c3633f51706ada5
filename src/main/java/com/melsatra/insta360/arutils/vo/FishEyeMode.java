/*
 * Groups the lenses of one capture and builds them from an underscore-separated offset string.
 * parseOffset reads the lens count and source frame size, derives lens and offset versions from an
 * optional packed trailing field, asks FishEyeModeFactory for a mode with lenses of those
 * versions, then fills each lens's circle, angles and frame size in place.
 */
package com.melsatra.insta360.arutils.vo;

import android.text.TextUtils;

public class FishEyeMode {

    private int lensCount;
    private IFishEyeLens[] lenses;

    public FishEyeMode(int lensCount, IFishEyeLens[] lenses) {
        // Counts of zero or below are raised to 1, so getLensCount never reports fewer than one
        // lens.
        this.lensCount = Math.max(lensCount, 1);
        this.lenses = lenses;
    }

    @Override
    public String toString() {
        StringBuilder lensStr = new StringBuilder();
        if (lenses != null) {
            for (int i = 0; i < lenses.length; i++) {
                lensStr.append(" " + (i + 1) + ":");
                lensStr.append(lenses[i].toString());
            }
        }
        return "FishEyeTextureVO[" +
                "  mCount:" + lensCount +
                " mLens:" + lensStr.toString() +
                "]";
    }

    public int getLensCount() {
        return lensCount;
    }

    /**
     * Indexes outside [0, lensCount) give null instead of throwing.
     */
    public IFishEyeLens getLens(int index) {
        if (index < 0 || index >= getLensCount()) {
            return null;
        }
        return lenses[index];
    }

    public static FishEyeMode parseOffset(String offsetStr) {

        // parse string: count, six values per lens, width, height, optional version
        String[] items = offsetStr.split("_");
        int lensCount = Integer.parseInt(items[0]);
        // With 2 lenses, items 1..12 hold lens values, width is item 13, height item 14 and the
        // version would be item 15, so at least 15 items are required and fewer returns null.
        int sizeIndex = 6 * lensCount;
        int versionIndex = sizeIndex + 3;
        if (items.length < versionIndex) {
            return null;
        }
        int originWidth = Integer.parseInt(items[sizeIndex + 1]);
        int originHeight = Integer.parseInt(items[sizeIndex + 2]);

        // create mode by lens version and offset version
        int lensVersion = LENSTYPE.B_HUAKE.getType();
        int offsetVersion = 1;
        if (items.length > versionIndex && !TextUtils.isEmpty(items[versionIndex])) {
            int version = Integer.parseInt(items[versionIndex].trim());
            // The low byte is the lens type and the next byte the offset version; e.g. 515
            // (0x0203) gives lens type 3 and offset version 2, while a zero second byte keeps
            // offset version 1.
            lensVersion = version & 0xff;
            int packedOffsetVersion = version >> 8 & 0xff;
            if (packedOffsetVersion != 0) {
                offsetVersion = packedOffsetVersion;
            }
        }
        FishEyeMode mode = FishEyeModeFactory.create(lensCount, lensVersion, offsetVersion);

        // fill in lens
        int index = 1;
        for (int i = 0; i < lensCount; i++) {
            IFishEyeLens lens = mode.lenses[i];
            // Per-lens order in the string is radius, centerX, centerY, yaw, pitch, roll; this
            // differs from the x, y, r order of the fields.
            lens.setCenterR(Float.parseFloat(items[index++]));
            lens.setCenterX(Float.parseFloat(items[index++]));
            lens.setCenterY(Float.parseFloat(items[index++]));
            lens.setYawAngle(Float.parseFloat(items[index++]));
            lens.setPitchAngle(Float.parseFloat(items[index++]));
            lens.setRollAngle(Float.parseFloat(items[index++]));
            lens.setOriginWidth(originWidth);
            lens.setOriginHeight(originHeight);
        }

        return mode;
    }
}
