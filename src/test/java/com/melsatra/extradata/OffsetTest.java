/*
 * Checks how an underscore-separated offset string is split into lenses by FishEyeMode and
 * converted by Offset. It also checks that ARObject returns the offset unchanged for a
 * 3040-to-2880 window crop. The constant holds a lens-type field, two groups of six lens values,
 * then width, height and a packed version field.
 */
package com.melsatra.extradata;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import com.melsatra.algorithm.Offset;
import com.melsatra.extradata.protobuf.ExtraMetadata;
import com.melsatra.insta360.arutils.vo.FishEyeMode;
import com.melsatra.insta360.arutils.vo.IFishEyeLens;
import com.melsatra.insta360.arutils.vo.LENSTYPE;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The lens model of an offset string, and the offset conversions of com.melsatra.algorithm.
 */
@RunWith(RobolectricTestRunner.class)
public class OffsetTest {
    // lens type 2 (ONEX) in the low byte, offset version 3 in the next
    private static final String OFFSET = "2_1500_1520_1510_0_0_0_1490_4560_1530_0_0_180_6080_3040_770";

    @Test
    public void parsesLensesOfOffset() {
        FishEyeMode mode = FishEyeMode.parseOffset(OFFSET);
        // The two lens groups are 1500_1520_1510_0_0_0 and 1490_4560_1530_0_0_180.
        assertEquals(2, mode.getLensCount());
        IFishEyeLens lens = mode.getLens(1);
        assertEquals(1490, lens.getCenterR(), 0);
        assertEquals(4560, lens.getCenterX(), 0);
        assertEquals(180, lens.getRollAngle(), 0);
        assertEquals(6080, lens.getOriginWidth());
        assertEquals(LENSTYPE.ONEX.getType(), lens.getLenVersion());
        assertEquals(3, lens.getOffsetVersion());
        // Index 2 is past the two lenses, so it is null, and a string of only four fields yields
        // no mode.
        assertNull(mode.getLens(2));
        assertNull(FishEyeMode.parseOffset("2_1_2_3"));
    }

    @Test
    public void offsetLensParamsAndConversions() {
        // Each lens-1 value comes back halved: center x 4560 becomes 2280, 1530 becomes 765 and
        // 1490 becomes 745.
        Offset.OffsetLenParam[] params = Offset.getOffsetLenParam(OFFSET, new int[]{3040, 3040}, new int[]{1520, 1520});
        assertEquals(2, params.length);
        assertEquals(2280, params[1].cx, 1e-9);
        assertEquals(765, params[1].cy, 1e-9);
        assertEquals(745, params[1].fx, 1e-9);
        // For this offset, both conversions return the input string unchanged.
        assertEquals(OFFSET, Offset.convertOffset(Offset.ConverType.ONEX_3040_2880, OFFSET));
        assertEquals(OFFSET, Offset.normal2One120fps(OFFSET));
    }

    @Test
    public void convertedOffsetOfCroppedMedia() {
        ARObject o = ARObject.create((String) null);
        o.setCameraType("Insta360 One2");
        o.setMediaOffset(OFFSET);
        o.setOriginalOffset(OFFSET);
        o.setWindowCropInfo(new ExtraMetadata.WindowCropInfo.Builder().src_height(3040).dst_height(2880).build());
        // With a crop from 3040 to 2880 rows, both the offset and the converted original offset
        // equal the string that was set.
        assertEquals(OFFSET, o.getOffset());
        assertEquals(OFFSET, o.getConvertedOriginalOffset());
    }
}
