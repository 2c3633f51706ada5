/*
 * Holds the settings for one thumbnail export, copied from a Builder when build is called.
 * ThumbExportManager reads the sizes, URLs and timestamp to start the export. ThumbExportFilter
 * reads the rest to pick the effect strategy, render model, filter passes and matrices. check is
 * its only logic.
 */
package com.melsatra.insta360.export2.thumb;

import android.text.TextUtils;

import com.melsatra.android.gpuimage.GPUImageFilter;
import com.melsatra.insta360.export2.render.FilterParam;

import java.util.ArrayList;
import java.util.List;

import org.rajawali3d.math.Matrix4;
import org.rajawali3d.math.Quaternion;

public class ThumbExportParam {
    /**
     * Only PERSPECTIVE, LITTLE_START and MAGIC_BALL select their own strategy for a panoramic
     * source; FISH_EYE, SLOMO and any other value fall back to fish-eye.
     */
    public static final int STRATEGY_FISH_EYE = 0;
    public static final int STRATEGY_PERSPECTIVE = 1;
    public static final int STRATEGY_SLOMO = 2;
    public static final int STRATEGY_LITTLE_START = 3;
    public static final int STRATEGY_MAGIC_BALL = 4;


    private int targetW;
    private int targetH;
    /**
     * Zero in either source dimension makes the manager read the size from the input file instead.
     */
    private int sourceWidth;
    private int sourceHeight;
    private String[] inputUrl;
    private String outputUrl;

    /**
     * Passed to the exporter cast to int, together with the output URL.
     */
    private long timeStamp;
    private boolean useSeamless;
    /**
     * The constructor replaces this default with the builder's value, which is null unless
     * setPreMatrix was called.
     */
    private Matrix4 preMatrix = new Matrix4();
    /**
     * fov and distance reach the little-star, magic-ball and fish-eye strategies only when both
     * are positive; perspective uses them unchanged.
     */
    private double fov;
    private double distance;
    /**
     * Null leaves the perspective strategy's default orientation in place.
     */
    private Quaternion initOrientation = null;
    private int strategyType;
    /**
     * Selects the planar model family when true and the spherical family when false.
     */
    private boolean isPanoOutPut;
    /**
     * When false, the strategy is always a default fish-eye, whatever strategyType says.
     */
    private boolean isPanaSource;
    private List<FilterParam> filterParams;
    /**
     * A non-empty value overrides the offset read from the input file, both for the render model
     * and for the texture source.
     */
    private String offset;

    /**
     * Consulted only for panoramic output; without stitching that output uses a plain planar
     * model.
     */
    private boolean needStitch;
    private boolean needGyro;

    public int getTargetW() {
        return targetW;
    }

    public int getTargetH() {
        return targetH;
    }

    public int getSourceWidth() {
        return sourceWidth;
    }

    public int getSourceHeight() {
        return sourceHeight;
    }

    public String[] getInputUrl() {
        return inputUrl;
    }

    public String getOutputUrl() {
        return outputUrl;
    }

    public boolean isPanoOutPut() {
        return isPanoOutPut;
    }

    public boolean isPanaSource() {
        return isPanaSource;
    }

    public long getTimeStamp() {
        return timeStamp;
    }

    public boolean useSeamless() {
        return useSeamless;
    }

    public Matrix4 getPreMatrix() {
        return preMatrix;
    }

    public double getFov() {
        return fov;
    }

    public double getDistance() {
        return distance;
    }

    public Quaternion getInitOrientation() {
        return initOrientation;
    }

    public int getStrategyType() {
        return strategyType;
    }

    public String getOffset() {
        return offset;
    }

    /**
     * Returns the builder's own list instance, in the order the filters were added.
     */
    public List<FilterParam> getFilterParams() {
        return filterParams;
    }

    public boolean isNeedStitch() {
        return needStitch;
    }

    public boolean isNeedGyro() {
        return needGyro;
    }

    /**
     * Arrays, the matrix, the orientation and the filter list are shared with the builder, not
     * copied.
     */
    private ThumbExportParam(Builder builder) {
        targetW = builder.targetW;
        targetH = builder.targetH;
        sourceWidth = builder.sourceWidth;
        sourceHeight = builder.sourceHeight;
        inputUrl = builder.inputUrl;
        outputUrl = builder.outputUrl;
        timeStamp = builder.timeStamp;
        useSeamless = builder.useSeamless;
        preMatrix = builder.preMatrix;
        fov = builder.fov;
        distance = builder.distance;
        initOrientation = builder.initOrientation;
        strategyType = builder.strategyType;
        isPanoOutPut = builder.isPanoOutPut;
        isPanaSource = builder.isPanaSource;
        offset = builder.offset;
        filterParams = builder.filterParams;
        needStitch = builder.needStitch;
        needGyro = builder.needGyro;

    }

    public boolean check() {
        // Needs at least one input URL and a non-empty output URL; sizes, strategy and offset are
        // not validated here.
        return inputUrl != null && inputUrl.length > 0 && !TextUtils.isEmpty(outputUrl);
    }

    @StrategyType
    public @interface StrategyType {
    }

    /**
     * Defaults are zero, null or false, except that needStitch and needGyro start true and the
     * filter list starts empty.
     */
    public static final class Builder {
        private int targetW;
        private int targetH;
        private int sourceWidth;
        private int sourceHeight;
        private String[] inputUrl;
        private String outputUrl;
        private long timeStamp;
        private boolean useSeamless;
        private Matrix4 preMatrix;
        private double fov;
        private double distance;
        private Quaternion initOrientation;
        private int strategyType;
        private boolean isPanoOutPut;
        private boolean isPanaSource;
        private List<FilterParam> filterParams;
        private String offset;
        private boolean needStitch = true;
        private boolean needGyro = true;

        public Builder() {
            this.filterParams = new ArrayList<>();
        }

        public Builder setTargetW(int targetW) {
            this.targetW = targetW;
            return this;
        }

        public Builder setTargetH(int targetH) {
            this.targetH = targetH;
            return this;
        }

        public Builder setSourceWidth(int sourceWidth) {
            this.sourceWidth = sourceWidth;
            return this;
        }

        public Builder setSourceHeight(int sourceHeight) {
            this.sourceHeight = sourceHeight;
            return this;
        }

        public Builder setInputUrl(String[] inputUrl) {
            this.inputUrl = inputUrl;
            return this;
        }

        public Builder setOutputUrl(String mOutputUrl) {
            this.outputUrl = mOutputUrl;
            return this;
        }

        public Builder setTimeStamp(long timeStamp) {
            this.timeStamp = timeStamp;
            return this;
        }

        public Builder setUseSeamless(boolean useSeamless) {
            this.useSeamless = useSeamless;
            return this;
        }

        public Builder setPreMatrix(Matrix4 preMatrix) {
            this.preMatrix = preMatrix;
            return this;
        }

        public Builder setFov(double fov) {
            this.fov = fov;
            return this;
        }

        public Builder setDistance(double distance) {
            this.distance = distance;
            return this;
        }


        public Builder setInitOrientation(Quaternion initOrientation) {
            this.initOrientation = initOrientation;
            return this;
        }

        public Builder setStrategyType(@StrategyType int strategyType) {
            this.strategyType = strategyType;
            return this;
        }

        public Builder setIsPanoOutPut(boolean isPanoOutPut) {
            this.isPanoOutPut = isPanoOutPut;
            return this;
        }


        public Builder setIsPanaSource(boolean isPanaSource) {
            this.isPanaSource = isPanaSource;
            return this;
        }

        /**
         * Like the beauty, watermark and LUT setters, this appends a pass instead of replacing
         * one, so call order sets pass order and repeated calls add more passes.
         */
        public Builder setStyleFilter(GPUImageFilter filterParams) {
            this.filterParams.add(FilterParam.create(filterParams));
            return this;
        }

        public Builder setBeautyFilter(GPUImageFilter filterParams) {
            this.filterParams.add(FilterParam.create(filterParams));
            return this;
        }


        public Builder setNeedStitch(boolean needStitch) {
            this.needStitch = needStitch;
            return this;
        }

        public Builder setNeedGyro(boolean needGyro) {
            this.needGyro = needGyro;
            return this;
        }

        public Builder setWaterMarkFilter(GPUImageFilter filterParams) {
            this.filterParams.add(FilterParam.create(filterParams));
            return this;
        }

        public Builder setLutFilter(GPUImageFilter filterParams) {
            this.filterParams.add(FilterParam.create(filterParams));
            return this;
        }

        public Builder setOffset(String offset) {
            this.offset = offset;
            return this;
        }

        /**
         * Every instance built from one builder shares its filter list, so filters added after a
         * build also appear in instances already built.
         */
        public ThumbExportParam build() {
            return new ThumbExportParam(this);
        }
    }
}
