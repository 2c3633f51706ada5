package com.melsatra.arcompose;

/**
 * Draws the frames of the batch tasks of one {@link BatchImageWorker}; called on its GL thread.
 */
public interface BatchImageFilter {
    /**
     * @return 0 on success
     */
    int init(BatchTask initTask, BatchPipelineInfo pipelineInfo);

    void deInit(BatchTask initTask, BatchPipelineInfo pipelineInfo);

    /**
     * @return 0 on success
     */
    int filter(BatchTask initTask, BatchPipelineInfo pipelineInfo, BatchData data);
}
