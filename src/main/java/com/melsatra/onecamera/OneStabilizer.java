/*
 * Runs a background handler thread that takes batches of gyro and accelerometer samples,
 * optionally rotates them by a rebase matrix, feeds them to GyroStabilizer and caches one
 * time-stamped 4x4 smoothed rotation per sample. Callers then ask for the matrix at a frame
 * timestamp, and MatrixList interpolates between the two nearest cached rotations by quaternion
 * slerp. Public methods post messages, so work runs in the order it was requested;
 * updateGyroRebaseMatrix and stopRecordGyro block until their message is handled. The same thread
 * keeps a rolling window of recent samples, copies samples from the first frame onward into a
 * recording between startRecordGyro and stopRecordGyro, and can write samples to a text file.
 * getStabilizerMatrix and getLatestIDRGyro run on caller threads, which is why the matrix list and
 * the sample window are guarded by their own locks.
 */
package com.melsatra.onecamera;

import android.content.Context;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Message;
import android.util.Log;

import com.melsatra.algorithm.GyroStabilizer;

import java.io.FileOutputStream;
import java.io.IOException;
import java.io.PrintStream;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedList;

import org.rajawali3d.math.Matrix4;
import org.rajawali3d.math.Quaternion;

public class OneStabilizer {
    private static final String TAG = "OneStabilizer";

    private HandlerThread mHandlerThread;
    private Handler mHandler;

    private MatrixList mMatrixList;
    private GyroStabilizer mGyroStabilizer;

    private static final long LEADING_DURATION_NS = 200000000L; // 200ms
    /**
     * The window trims after each add, so once it holds 400 samples the 401st add removes the
     * oldest and the size stays at 400.
     */
    private static final int MAX_CACHE_ITEMS = 400;
    /**
     * Read from caller threads by getLatestIDRGyro, so every access locks on this list; its binary
     * search assumes samples are in ascending timestamp order.
     */
    private LinkedList<OneGyroField> mLatestGryoData = new LinkedList<>(); // 最多缓存 MAX_CACHE_ITEMS 个gyro

    private boolean mReleased;
    /**
     * Set and cleared on the caller thread, while mRecording below is switched on the handler
     * thread when the start and stop messages are processed.
     */
    private boolean mRecordStarted;
    private boolean mRecording;
    private OneGyroDataCollection mRecordResult;
    /**
     * Samples with timestamps before this value are left out of the recording.
     */
    private long mFirstFrameNs;

    /**
     * Only the first 9 entries are used, as a row-major 3x3 matrix (see applyMatrix).
     */
    private float[] mGyroRebaseMatrix;

    private boolean mWithoutYawRotation;

    private long originLastGyroTsMs;
    /**
     * Makes the first recorded sample's offset from the first frame be logged once per recording;
     * stopRecordGyro resets it.
     */
    private boolean bFirstGyroTS;
    private boolean mDumpDataStarted;
    private PrintStream mPrintStream;
    private FileOutputStream mDumpFos;

    /**
     * Read and written only on the handler thread; it selects which branch onFeedGyro takes.
     */
    private boolean mCalculateMatrix;

    private static final int MSG_START_DUMP_DATA = 3;
    private static final int MSG_STOP_DUMP_DATA = 4;
    private static final int MSG_START_RECORD_GYRO = 5;
    private static final int MSG_STOP_RECORD_GYRO = 6;
    private static final int MSG_CALCULATE_MATRIX = 8;
    private static final int MSG_UPDATE_GYRO_REBASE_MATRIX = 9;
    private static final int MSG_FEED_GYRO_DATA = 10;

    /**
     * Clones the rebase matrix so later changes to the caller's array have no effect. The handler
     * is created last, bound to the looper of the thread started just before it; the matrix list
     * holds at most 1000 entries.
     */
    public OneStabilizer(Context context, float[] gyroRebaseMatrix, int gyroType) {
        if (gyroRebaseMatrix != null) {
            mGyroRebaseMatrix = gyroRebaseMatrix.clone();
            Log.i(TAG, "gyro rebase matrix: " + Arrays.toString(gyroRebaseMatrix));
        }
        mHandlerThread = new HandlerThread(TAG);
        mHandlerThread.start();
        mMatrixList = new MatrixList(1000);
        mGyroStabilizer = new GyroStabilizer(gyroType, 6);
        mHandler = new StabilizerHandler(mHandlerThread.getLooper(), this);
    }

    /**
     * The list is not copied; it is read later on the handler thread, so the caller must not
     * change it after posting.
     */
    public void setMsgFeedGyroData(LinkedList<OneGyroField> mGyroList) {
        mHandler.sendMessage(mHandler.obtainMessage(MSG_FEED_GYRO_DATA, mGyroList));
    }

    /**
     * The yaw flag is stored at once on the caller thread, and only when enabling; the enable or
     * disable itself takes effect in order with feeds already queued.
     */
    public void calculateMatrix(boolean calculateMatrix, boolean withoutYawRotation) {
        if (calculateMatrix) {
            mWithoutYawRotation = withoutYawRotation;
        }
        mHandler.sendMessage(mHandler.obtainMessage(MSG_CALCULATE_MATRIX, calculateMatrix ? 1 : 0, 0));
    }

    /**
     * Disabling clears the cached matrices so that lookups cannot return rotations from before the
     * pause; enabling does not reset the stabilizer.
     */
    private void onCalculateMatrix(boolean calculateMatrix) {
        mCalculateMatrix = calculateMatrix;
        if (!calculateMatrix) {
            Log.i(TAG, "clear cached matrix");
            synchronized (mMatrixList) {
                mMatrixList.clear();
            }
        }
    }

    /**
     * Blocks until the handler thread has swapped the matrix, so any feed posted after this call
     * returns is rotated by the new matrix.
     */
    public void updateGyroRebaseMatrix(float[] gyroRebaseMatrix) {
        TaskWaiter waiter = new TaskWaiter();
        mHandler.sendMessage(mHandler.obtainMessage(MSG_UPDATE_GYRO_REBASE_MATRIX, new Object[]{gyroRebaseMatrix, waiter}));
        waiter.await();
    }

    private void onUpdateGyroRebaseMatrix(float[] gyroRebaseMatrix) {
        if (gyroRebaseMatrix != null) {
            mGyroRebaseMatrix = gyroRebaseMatrix.clone();
        } else {
            mGyroRebaseMatrix = null;
        }
    }

    /**
     * HandlerThread.quit drops messages still queued, and join waits until no handler callback is
     * running before the dump file and the stabilizer are torn down. After this mHandler is null,
     * so the methods that post messages must not be called again.
     */
    public void release() {
        if (mReleased) {
            return;
        }

        if (mRecordStarted) {
            Log.w(TAG, "release record: recording not stopped");
        }

        if (mHandlerThread != null) {
            mHandlerThread.quit();
            try {
                mHandlerThread.join();
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
            mHandlerThread = null;
            mHandler = null;
        }

        if (mDumpFos != null) {
            onStopDumpData();
        }

        if (mGyroStabilizer != null) {
            mGyroStabilizer.release();
            mGyroStabilizer = null;
        }
        mReleased = true;
    }


    @Override
    protected void finalize() throws Throwable {
        release();

        super.finalize();
    }

    /**
     * mFirstFrameNs and mRecordResult are set before the message is posted, so the handler thread
     * sees them when it handles the start.
     */
    public void startRecordGyro(long systemTimeNs) {
        if (mRecordStarted) {
            throw new RuntimeException("gyro record started already");
        }
        Log.i(TAG, "first frame sys time: " + systemTimeNs);

        mRecordStarted = true;
        mFirstFrameNs = systemTimeNs;
        mRecordResult = new OneGyroDataCollection();

        mHandler.sendMessage(mHandler.obtainMessage(MSG_START_RECORD_GYRO));
    }

    /**
     * Example: with the first frame at 1,000,000,000 ns, a sample at 999,000,000 ns gives
     * -1,000,000 and is skipped, while one at 1,000,000,000 ns gives 0 and is kept.
     */
    private void addValidGyro(OneGyroField gyroField) {
        long relativeTsNs = gyroField.timestampNs - mFirstFrameNs;

        if (relativeTsNs >= 0) {
            if (!bFirstGyroTS) {
                bFirstGyroTS = true;
                Log.i(TAG, "first gyro timestampNs distance " + relativeTsNs);
            }
            mRecordResult.gyroFields.add(gyroField);
        } else {
            // don't record invalid gyro data
            Log.w(TAG, "gyro data too early ahead of the first frame, won't record currently(" + (gyroField.timestampNs - mFirstFrameNs));
        }
    }

    /**
     * Samples from before the start call are only available while they are still in the window;
     * later feeds append directly because mRecording is now true.
     */
    private void onStartRecordGyro() {
        mRecording = true;

        // move the valid gyro data before recording began to result
        synchronized (mLatestGryoData) {
            for (OneGyroField gyroField : mLatestGryoData) {
                addValidGyro(gyroField);
            }
        }
    }

    /**
     * Waiting for the stop message ensures the handler thread has cleared mRecording, so nothing
     * else is appended while the result is rotated and returned. If no recording was started, it
     * returns a new empty collection instead.
     */
    public OneGyroDataCollection stopRecordGyro() {
        if (!mRecordStarted) {
            Log.w(TAG, "gyro record not start yet");
            return new OneGyroDataCollection();
        }
        mRecordStarted = false;
        bFirstGyroTS = false;

        TaskWaiter waiter = new TaskWaiter();
        mHandler.sendMessage(mHandler.obtainMessage(MSG_STOP_RECORD_GYRO, waiter));
        waiter.await();

        OneGyroDataCollection result = mRecordResult;
        mRecordResult = null;

        if (mGyroRebaseMatrix != null) {
            for (OneGyroField gyroField : result.gyroFields) {
                gyroField.accels = applyMatrix(gyroField.accels, mGyroRebaseMatrix);
                gyroField.gyros = applyMatrix(gyroField.gyros, mGyroRebaseMatrix);
            }
        }

        return result;
    }

    private void onStopRecordGyro() {
        mRecording = false;
    }

    private void inputGyro(double[] mAccelerationData, double[] mGyroBiasRet, double timeStamp) {
        mGyroStabilizer.inputGyroData(mAccelerationData, mGyroBiasRet, timeStamp);
    }

    /**
     * With matrix calculation on, the stabilizer gets rotated copies while the window and
     * recording keep the raw sample, and a sample is kept only if its matrix was accepted, meaning
     * its timestamp is not older than the last cached one. With calculation off, every sample is
     * kept and may be written to the dump.
     */
    private void onFeedGyro(LinkedList<OneGyroField> mGyroList) {
        synchronized (mLatestGryoData) {
            if (mCalculateMatrix) {
                synchronized (mMatrixList) {
                    for (int i = 0; i < mGyroList.size(); i++) {
                        OneGyroField gyroField = mGyroList.get(i);
                        // Nanoseconds to seconds, e.g. 1,500,000,000 ns becomes 1.5.
                        double tsS = gyroField.timestampNs / 1e9;
                        // Filled with 9 values by getSmoothedMatrix, then widened to the 4x4
                        // layout by matrix3x3To4x4.
                        double[] retM3x3 = new double[9];

                        if (mGyroRebaseMatrix != null) {
                            double[] accels = applyMatrix(gyroField.accels, mGyroRebaseMatrix);
                            double[] gyros = applyMatrix(gyroField.gyros, mGyroRebaseMatrix);
                            inputGyro(accels, gyros, tsS);
                        } else {
                            inputGyro(gyroField.accels, gyroField.gyros, tsS);
                        }

                        if (mWithoutYawRotation) {
                            mGyroStabilizer.getSmoothedMatrix(retM3x3, -1);
                        } else {
                            mGyroStabilizer.getSmoothedMatrix(retM3x3, -1);
                        }

                        OneMatrixInfo matrixInfo = new OneMatrixInfo();
                        float[] mat4x4 = new float[16];
                        matrix3x3To4x4(retM3x3, mat4x4);
                        matrixInfo.matrix4x4 = mat4x4;
                        matrixInfo.timestampNs = gyroField.timestampNs;

                        if (mMatrixList.addMatrix(matrixInfo)) {
                            // add gyro data only when matrix added successfully
                            mLatestGryoData.addLast(gyroField);
                            if (mRecording) addValidGyro(gyroField);
                            // 队列超出最大容量，删掉队头数据
                            if (mLatestGryoData.size() > MAX_CACHE_ITEMS) {
                                mLatestGryoData.removeFirst();
                            }
                        }
                    }
                }
            } else {
                for (int i = 0; i < mGyroList.size(); i++) {
                    OneGyroField gyroField = mGyroList.get(i);
                    mLatestGryoData.addLast(gyroField);
                    if (mRecording) addValidGyro(gyroField);
                    // 队列超出最大容量，删掉队头数据
                    if (mLatestGryoData.size() > MAX_CACHE_ITEMS) {
                        mLatestGryoData.removeFirst();
                    }

                    // Each line reads timestamp_gx_gy_gz_ax_ay_az; the dump is written only in
                    // this branch, i.e. while matrix calculation is off.
                    if (mDumpDataStarted) {
                        mPrintStream.print(gyroField.timestampNs);
                        mPrintStream.print('_');
                        mPrintStream.print(gyroField.gyros[0]);
                        mPrintStream.print('_');
                        mPrintStream.print(gyroField.gyros[1]);
                        mPrintStream.print('_');
                        mPrintStream.print(gyroField.gyros[2]);
                        mPrintStream.print('_');
                        mPrintStream.print(gyroField.accels[0]);
                        mPrintStream.print('_');
                        mPrintStream.print(gyroField.accels[1]);
                        mPrintStream.print('_');
                        mPrintStream.print(gyroField.accels[2]);
                        mPrintStream.println();
                    }
                }
            }
        }
    }

    /**
     * Returns M·v, with M taken row-major from the first 9 floats. Example: rows {0,1,0}, {1,0,0},
     * {0,0,1} turn (1,2,3) into (2,1,3).
     */
    private double[] applyMatrix(double[] direction, float[] matrix) {
        double[] data = new double[3];
        for(int i=0;i<3;i++){
            data[i] = matrix[i * 3] * direction[0] +  matrix[i * 3 + 1] * direction[1] + matrix[i * 3 + 2] * direction[2];
        }
        return data;
    }

    /**
     * The weak reference keeps queued messages from holding the stabilizer alive, so finalize can
     * still run; messages that arrive after it has been collected are ignored.
     */
    private static class StabilizerHandler extends Handler {
        private WeakReference<OneStabilizer> mStabilizer;

        public StabilizerHandler(Looper looper, OneStabilizer sensorService) {
            super(looper);
            mStabilizer = new WeakReference<>(sensorService);
        }

        @Override
        public void handleMessage(Message msg) {
            OneStabilizer stabilizer = mStabilizer.get();
            if (stabilizer == null) {
                return;
            }

            switch (msg.what) {
                case MSG_START_RECORD_GYRO:
                    stabilizer.onStartRecordGyro();
                    break;
                case MSG_STOP_RECORD_GYRO: {
                    stabilizer.onStopRecordGyro();

                    TaskWaiter waiter = (TaskWaiter) msg.obj;
                    // Releases the caller blocked in stopRecordGyro.
                    waiter.done();
                    break;
                }
                case MSG_FEED_GYRO_DATA: {
                    LinkedList<OneGyroField> gyroList = (LinkedList<OneGyroField>) msg.obj;
                    stabilizer.onFeedGyro(gyroList);
                    break;
                }
                case MSG_CALCULATE_MATRIX:
                    boolean calculateMatrix = msg.arg1 == 0 ? false : true;
                    stabilizer.onCalculateMatrix(calculateMatrix);
                    break;
                case MSG_UPDATE_GYRO_REBASE_MATRIX: {
                    float[] gyroRebaseMatrix = (float[]) ((Object[]) msg.obj)[0];
                    TaskWaiter waiter = (TaskWaiter) ((Object[]) msg.obj)[1];
                    stabilizer.onUpdateGyroRebaseMatrix(gyroRebaseMatrix);
                    waiter.done();
                    break;
                }

                case MSG_START_DUMP_DATA:
                    stabilizer.onStartDumpData();
                    break;
                case MSG_STOP_DUMP_DATA:
                    stabilizer.onStopDumpData();
                    break;
                default:
                    Log.e(TAG, "unknown message: " + msg.what);
                    break;
            }
        }
    }

    /**
     * Copies 16 floats into matrix, which must hold at least that many. It returns false when
     * there is nothing to copy: the cache is empty, or the timestamp is past the last entry and
     * useLatestOnNull is false. The lookup also discards older entries (see getMatrix).
     */
    public boolean getStabilizerMatrix(long mediaTimestampNs, float[] matrix, boolean useLatestOnNull) {
        float[] mat;
        synchronized (mMatrixList) {
            mat = mMatrixList.getMatrix(mediaTimestampNs, useLatestOnNull);
        }
        if (mat == null) {
            return false;
        }
        System.arraycopy(mat, 0, matrix, 0, 16);
        return true;
    }

    private static class OneMatrixInfo {
        float[] matrix4x4;
        long timestampNs;
    }

    /**
     * Timestamps in the list never decrease, because addMatrix rejects anything older than the
     * tail; getMatrix depends on that for its binary search.
     */
    private static class MatrixList {
        private ArrayList<OneMatrixInfo> mQueue;
        private int mCapacity;
        private boolean mTrace = false;

        public MatrixList(int capacity) {
            mCapacity = capacity;
            mQueue = new ArrayList<OneMatrixInfo>();
        }

        public synchronized void clear() {
            mQueue.clear();
        }

        /**
         * An equal timestamp is accepted, which can give two entries with the same time. When
         * full, the oldest entry is dropped before the new one is added.
         */
        public synchronized boolean addMatrix(OneMatrixInfo matrix) {
            if (!mQueue.isEmpty() && mQueue.get(mQueue.size() - 1).timestampNs > matrix.timestampNs) {
                Log.e(TAG, "matrix info error, failed add matrix " + mQueue.get(mQueue.size() - 1).timestampNs + " new add ts " + matrix.timestampNs);
                return false;
            }

            if (mQueue.size() >= mCapacity) {
                mQueue.remove(0);
            }
            mQueue.add(matrix);

            return true;
        }

        /**
         * Removes the first startIndex entries, one remove(0) at a time.
         */
        private void removeOldGyro(int startIndex) {
            for (int i = 0; i < startIndex; ++i) {
                mQueue.remove(0);
            }
        }

        /**
         * Lookups are expected to arrive in non-decreasing timestamp order. Entries before the
         * bracketing pair are discarded, so an earlier timestamp asked later falls into the first
         * branch and gets the oldest remaining matrix.
         */
        public synchronized float[] getMatrix(long timestampNs, boolean useLatestOnNull) {
            if (mQueue.isEmpty()) {
                Log.w(TAG, "mQueue.isEmpty() ts timestampNs " + timestampNs);
                return null;
            }

            if (timestampNs < mQueue.get(0).timestampNs) {
                Log.e(TAG, "early ts timestampNs " + timestampNs + " mQueue.get(0).timestampNs " + mQueue.get(0).timestampNs + " mQueue.size() " + mQueue.size());
                return mQueue.get(0).matrix4x4;

            } else if (timestampNs > mQueue.get(mQueue.size() - 1).timestampNs) {
                // 删掉除最后一个以外的数据
                removeOldGyro(mQueue.size() - 1);
                if (useLatestOnNull) {
                    Log.w(TAG, "late ts " + timestampNs + " mQueue.get(mQueue.size() - 1).timestampNs "
                            + mQueue.get(mQueue.size() - 1).timestampNs + " mQueue.size() " + mQueue.size() + " use last one ");
                    return mQueue.get(mQueue.size() - 1).matrix4x4;
                } else {
                    return null;
                }

            } else {
                OneMatrixInfo lastGyro, nextGyro;
                int lastIdx, nextIdx;

                // 1.二分查找最邻近的 gyro
                if (timestampNs == mQueue.get(0).timestampNs) {
                    if (mTrace)
                        Log.d(TAG, "found gyro 0 and size is " + mQueue.size() + " ts " + timestampNs);

                    return mQueue.get(0).matrix4x4;
                } else if (mQueue.get(mQueue.size() - 1).timestampNs == timestampNs) {
                    if (mTrace)
                        Log.d(TAG, "found gyro " + (mQueue.size() - 1) + " and size is " + mQueue.size() + " ts " + timestampNs);

                    return mQueue.get(mQueue.size() - 1).matrix4x4;
                }

                int l = 0;
                int r = mQueue.size() - 1;

                // Keeps the index of the last entry whose timestamp is at most timestampNs. m is
                // rounded up so the range shrinks even when r = l + 1. Example: timestamps
                // [10,20,30,40] and ts 25 give m=2 (30>25) so r=1, then m=1 (20≤25) so l=1.
                while (l != r) {
                    int m = (l + r + 1) / 2;
                    if (mQueue.get(m).timestampNs > timestampNs) {
                        r = m - 1;
                    } else {
                        l = m;
                    }
                }

                lastIdx = l;
                nextIdx = l + 1;
                // Keeps nextIdx inside the list, falling back to the lower entry itself.
                if (nextIdx >= mQueue.size()) {
                    nextIdx = lastIdx;
                }
                if (mTrace)
                    Log.d(TAG, "found gyro ([" + lastIdx + "] " + mQueue.get(lastIdx).timestampNs + "), " + timestampNs
                            + ",([" + nextIdx + "] + " + mQueue.get(nextIdx).timestampNs
                            + ") and size is " + mQueue.size());
                lastGyro = mQueue.get(lastIdx);
                nextGyro = mQueue.get(nextIdx);

                // 删掉多余数据
                removeOldGyro(lastIdx);

                long timeDiff = nextGyro.timestampNs - lastGyro.timestampNs;
                // Equal neighbours, which addMatrix allows, would divide by zero, so the lower
                // matrix is returned directly.
                if (timeDiff == 0) {
                    return lastGyro.matrix4x4;
                }

                // 2.插值
                Quaternion lastDegree = new Quaternion();
                lastDegree.fromMatrix(new Matrix4(lastGyro.matrix4x4));
                Quaternion nextDegree = new Quaternion();
                nextDegree.fromMatrix(new Matrix4(nextGyro.matrix4x4));
                // The fraction is the share of the gap already covered, e.g. ts 25 between 20 and
                // 30 gives 0.5.
                lastDegree.slerp(nextDegree, (float) ((double) (timestampNs - lastGyro.timestampNs) / (double) timeDiff));

                // 注意，这里要做矩阵的转置~
                return lastDegree.toRotationMatrix().transpose().getFloatValues();
            }
        }

    }

    /**
     * Copies each row of the 3x3 into the first three slots of a row of four, leaving zero
     * translation and 1 in the last slot; e.g. m3x3[3] goes to mOut[4].
     */
    private static void matrix3x3To4x4(double m3x3[], float mOut[]) {
        mOut[0] = (float) m3x3[0];
        mOut[1] = (float) m3x3[1];
        mOut[2] = (float) m3x3[2];
        mOut[3] = 0.0f;
        mOut[4] = (float) m3x3[3];
        mOut[5] = (float) m3x3[4];
        mOut[6] = (float) m3x3[5];
        mOut[7] = 0.0f;
        mOut[8] = (float) m3x3[6];
        mOut[9] = (float) m3x3[7];
        mOut[10] = (float) m3x3[8];
        mOut[11] = 0.0f;
        mOut[12] = 0.0f;
        mOut[13] = 0.0f;
        mOut[14] = 0.0f;
        mOut[15] = 1.0f;
    }

    /**
     * Returns the latest cached sample at or before idrFrameTsNs, or the first cached sample if
     * every sample is later. Each LinkedList.get walks the list, so one search costs more than its
     * log-many steps suggest.
     */
    public synchronized OneGyroField getLatestIDRGyro(long idrFrameTsNs) {
        synchronized (mLatestGryoData) {
            if (mLatestGryoData.isEmpty()) {
                return null;
            }

            int left = 0;
            int right = mLatestGryoData.size() - 1;

            // Same rounded-up midpoint search as in MatrixList.getMatrix, applied to the sample
            // window.
            while (left != right) {
                int mid = (left + right + 1) / 2;
                if (mid >= mLatestGryoData.size()) {
                    Log.e(TAG, "error startPos " + left + " endPos " + right + " mid " + mid + " size "
                            + mLatestGryoData.size());
                    throw new IndexOutOfBoundsException(" getLatestIDRGyro");
                }
                if (mLatestGryoData.get(mid).timestampNs > idrFrameTsNs) {
                    right = mid - 1;
                } else {
                    left = mid;
                }
            }

            OneGyroField nearest = mLatestGryoData.get(left);

            return nearest;
        }
    }

    /**
     * Opens the file on the caller thread, truncating any existing file, and wraps a failure to
     * open it in RuntimeException. Writing starts only once the handler thread handles the start
     * message, in order with feeds.
     */
    public void startDumpData(String path) {
        if (mDumpDataStarted) {
            return;
        }

        try {
            mDumpFos = new FileOutputStream(path);
            mPrintStream = new PrintStream(mDumpFos);
        } catch (IOException e) {
            throw new RuntimeException(e);
        }
        mHandler.sendMessage(mHandler.obtainMessage(MSG_START_DUMP_DATA, 10));
    }

    private void onStartDumpData() {
        Log.i(TAG, "start dump data");
        mDumpDataStarted = true;
    }

    /**
     * Closing happens on the handler thread after feeds queued before this call have been written.
     */
    public void stopDumpData() {
        if (!mDumpDataStarted) {
            return;
        }

        mHandler.sendMessage(mHandler.obtainMessage(MSG_STOP_DUMP_DATA));
    }

    /**
     * Runs on the handler thread, or directly from release after that thread has ended, so it
     * never runs at the same time as a write.
     */
    private void onStopDumpData() {
        Log.i(TAG, "stop dump data");
        mDumpDataStarted = false;

        try {
            mPrintStream.close();
            mDumpFos.close();
        } catch (IOException e) {
            e.printStackTrace();
        }

        mDumpFos = null;
    }

    private void onDumpData() {
    }

}
