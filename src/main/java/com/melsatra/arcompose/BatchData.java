package com.melsatra.arcompose;

/**
 * One decoded frame of a batch task, handed to {@link BatchImageFilter#filter}.
 */
public class BatchData {
    public final BatchTask task;
    public final int textureId;
    public final long framePtsUs;

    public BatchData(BatchTask task, int textureId, long framePtsUs) {
        this.task = task;
        this.textureId = textureId;
        this.framePtsUs = framePtsUs;
    }
}
