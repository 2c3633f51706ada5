/*
 * Produces a work's thumbnail file when it is missing. It loads the work's extra data and
 * thumbnail frame, plus a second-stream frame and gyro data when needed, writes the file, and
 * reports the result on the main thread. loadWorkThumbnail chains these loads as RxJava stages.
 * Each stage wraps one asynchronous IWork load and turns errorCode 0 into an emission and any
 * other code into an error. A SaveThumbnailBundle carries the results forward. Loads run on the IO
 * scheduler. The save runs on one HandlerThread when two frames must be decoded and stitched, and
 * on IO otherwise.
 */
package insta360.melsatra.com.sdk.support.thumbnail;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Handler;
import android.os.HandlerThread;

import com.melsatra.arcompose.ImageDecoder;
import com.melsatra.extradata.ARObject;

import insta360.melsatra.com.sdk.support.IWork;
import insta360.melsatra.com.sdk.support.utils.FileUtils;
import insta360.melsatra.com.sdk.support.utils.Logger;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.concurrent.Executor;

import rx.Observable;
import rx.Scheduler;
import rx.Subscriber;
import rx.android.schedulers.AndroidSchedulers;
import rx.functions.Func1;
import rx.schedulers.Schedulers;

public class WorkThumbnailManager {

    /**
     * Created on the first getInstance call and shared afterwards.
     */
    private static WorkThumbnailManager                      sInstance;
    /**
     * Runs the stitching saves for dual-stream videos one at a time, in submission order.
     */
    private        SingleThumbnailGeneratorThread            mSingleThreadExecutor;
    private static Logger                                    sLogger = Logger.getLogger(WorkThumbnailManager.class);

    //////////////////////////////////////////////////////////////////////////////////////////////////////////////////
    // init methods
    //////////////////////////////////////////////////////////////////////////////////////////////////////////////////

    public static WorkThumbnailManager getInstance() {
        if (sInstance == null) {
            sInstance = new WorkThumbnailManager();
        }
        return sInstance;
    }

    private WorkThumbnailManager() {
        mSingleThreadExecutor = new SingleThumbnailGeneratorThread("WorkThumbnailManager");
        // Started at construction so its looper can handle work when a stitching save is
        // scheduled.
        mSingleThreadExecutor.start();
    }

    //////////////////////////////////////////////////////////////////////////////////////////////////////////////////
    // api methods
    //////////////////////////////////////////////////////////////////////////////////////////////////////////////////

    public void loadWorkThumbnail(final IWork work, final ILoadThumbnailCallback loadThumbnailCallback) {
        // An invalid work fails at once, and a work whose thumbnail file already exists succeeds
        // at once; neither case loads anything.
        if (!work.isValid()) {
            if (loadThumbnailCallback != null) {
                loadThumbnailCallback.onError(work);
            }
            return;
        }

        // Only the file's existence is checked, not its contents.
        File thumbnailFile = new File(work.getThumbnailPath());
        if (thumbnailFile.exists()) {
            if (loadThumbnailCallback != null) {
                loadThumbnailCallback.onSuccess(work);
            }
            return;
        }

        // If any load for this work is already in progress, the call returns without starting a
        // pipeline, and loadThumbnailCallback is not invoked for this request.
        if (!work.isLoadingThumbnail() && !work.isLoadingExtThumbnail()
                && !work.isLoadingGyro() && !work.isLoadingExtraData()) {
            // first get extra data, then get thumbnail data in IO thread

            getLoadWorkExtraDataObservable(work)
                    .flatMap(new Func1<Void, Observable<byte[]>>() {
                        @Override
                        public Observable<byte[]> call(Void aVoid) {
                            // The extra-data stage has no subscribeOn, so it is subscribed on the
                            // calling thread; the thumbnail load from here runs on the IO
                            // scheduler. The Void value is only a signal to proceed.
                            return getLoadWorkThumbnailObservable(work).subscribeOn(Schedulers.io());
                        }
                    }).flatMap(new Func1<byte[], Observable<SaveThumbnailBundle>>() {
                @Override
                public Observable<SaveThumbnailBundle> call(final byte[] thumbnailData) {
                    // Validity is checked again here because the work may have become invalid
                    // while an earlier asynchronous load was pending; an invalid work ends the
                    // chain with onError.
                    if (!work.isValid()) {
                        return Observable.create(new Observable.OnSubscribe<SaveThumbnailBundle>() {
                            @Override
                            public void call(Subscriber<? super SaveThumbnailBundle> subscriber) {
                                subscriber.onError(new Exception("work is not valid"));
                            }
                        });
                    }

                    // A new bundle per thumbnail emission collects the data for the later stages.
                    final SaveThumbnailBundle saveThumbnailBundle = new SaveThumbnailBundle();
                    saveThumbnailBundle.mThumbnailData = thumbnailData;
                    // Only a dual-stream video needs the second frame; any other work passes the
                    // bundle on with mExtraThumbnailData left null.
                    if (work.isVideo() && work.isDualStream()) {
                        return getLoadWorkExtraThumbnailObservable(work)
                                .map(new Func1<byte[], SaveThumbnailBundle>() {
                                    @Override
                                    public SaveThumbnailBundle call(byte[] extraThumbnailData) {
                                        saveThumbnailBundle.mExtraThumbnailData = extraThumbnailData;
                                        return saveThumbnailBundle;
                                    }
                                }).subscribeOn(Schedulers.io());
                    } else {
                        return Observable.create(new Observable.OnSubscribe<SaveThumbnailBundle>() {
                            @Override
                            public void call(Subscriber<? super SaveThumbnailBundle> subscriber) {
                                subscriber.onNext(saveThumbnailBundle);
                                subscriber.onCompleted();
                            }
                        });
                    }

                }
            }).flatMap(new Func1<SaveThumbnailBundle, Observable<SaveThumbnailBundle>>() {
                @Override
                public Observable<SaveThumbnailBundle> call(final SaveThumbnailBundle saveThumbnailBundle) {
                    // Same recheck as the previous stage, since the second-frame load is also
                    // asynchronous.
                    if (!work.isValid()) {
                        return Observable.create(new Observable.OnSubscribe<SaveThumbnailBundle>() {
                            @Override
                            public void call(Subscriber<? super SaveThumbnailBundle> subscriber) {
                                subscriber.onError(new Exception("work is not valid"));
                            }
                        });
                    }

                    // Gyro data is loaded only for bullet-time works; for others mGyroData stays
                    // null and the save passes null on.
                    if (work.isBulletTime()) {
                        return getLoadGyroDataObservable(work)
                                .map(new Func1<byte[], SaveThumbnailBundle>() {
                                    @Override
                                    public SaveThumbnailBundle call(byte[] gyroData) {
                                        saveThumbnailBundle.mGyroData = gyroData;
                                        return saveThumbnailBundle;
                                    }
                                }).subscribeOn(Schedulers.io());
                    } else {
                        return Observable.create(new Observable.OnSubscribe<SaveThumbnailBundle>() {
                            @Override
                            public void call(Subscriber<? super SaveThumbnailBundle> subscriber) {
                                subscriber.onNext(saveThumbnailBundle);
                                subscriber.onCompleted();
                            }
                        });
                    }
                }
            }).flatMap(new Func1<SaveThumbnailBundle, Observable<Void>>() {
                @Override
                public Observable<Void> call(SaveThumbnailBundle saveThumbnailBundle) {
                    Scheduler scheduler;
                    // A non-null second frame means the save will decode and stitch two frames, so
                    // it is serialized on mSingleThreadExecutor; a plain byte save goes to IO.
                    if (saveThumbnailBundle.mExtraThumbnailData == null) {
                        scheduler = Schedulers.io();
                    } else {
                        scheduler = Schedulers.from(mSingleThreadExecutor);
                    }
                    return getSaveThumbnailObservable(work, saveThumbnailBundle.mThumbnailData, saveThumbnailBundle.mExtraThumbnailData, saveThumbnailBundle.mGyroData).subscribeOn(scheduler);
                }
            }).observeOn(AndroidSchedulers.mainThread())
                    .subscribe(new Subscriber<Void>() {
                        // Success is reported when the save stage completes. An error from any
                        // stage goes to onError, which logs it and calls the callback's onError
                        // with the same work.
                        @Override
                        public void onCompleted() {
                            if (loadThumbnailCallback != null) {
                                loadThumbnailCallback.onSuccess(work);
                            }
                        }

                        @Override
                        public void onError(Throwable e) {
                            sLogger.e(e.toString());
                            if (loadThumbnailCallback != null) {
                                loadThumbnailCallback.onError(work);
                            }
                        }

                        @Override
                        public void onNext(Void aVoid) {
                        }
                    });
        }
    }

    //////////////////////////////////////////////////////////////////////////////////////////////////////////////////
    // local methods
    //////////////////////////////////////////////////////////////////////////////////////////////////////////////////

    private Observable<Void> getLoadWorkExtraDataObservable(final IWork work) {
        // Emits a single null when extra data is already present or has just loaded with errorCode
        // 0; a nonzero code becomes an error.
        return Observable.create(new Observable.OnSubscribe<Void>() {
            @Override
            public void call(final Subscriber<? super Void> subscriber) {
                if (!work.isValid()) {
                    subscriber.onError(new Exception("work is not valid"));
                    return;
                }
                if (work.hasExtraData()) {
                    // Extra data already present, so loadExtraData is not called again.
                    subscriber.onNext(null);
                    subscriber.onCompleted();
                } else {
                    work.loadExtraData(new IWork.ILoadExtraDataListener() {
                        @Override
                        public void onExtraDataLoadFinish(int errorCode, byte[] extraData) {
                            sLogger.d("get extraData, errorCode: " + errorCode + ", work: " + work);
                            if (errorCode == 0) {
                                subscriber.onNext(null);
                                subscriber.onCompleted();
                            } else {
                                subscriber.onError(new Exception("no extra data, work: " + work));
                            }
                        }
                    });
                }
            }
        });
    }

    private Observable<byte[]> getLoadWorkThumbnailObservable(final IWork work) {
        // Completes inside the IWork listener, so the next stage continues on whatever thread
        // loadThumbnail calls back on; observeOn later moves the result to the main thread.
        return Observable.create(new Observable.OnSubscribe<byte[]>() {
            @Override
            public void call(final Subscriber<? super byte[]> subscriber) {
                if (!work.isValid()) {
                    subscriber.onError(new Exception("work is not valid"));
                    return;
                }
                work.loadThumbnail(new IWork.ILoadThumbnailListener() {
                    @Override
                    public void onThumbnailLoadFinish(int errorCode, byte[] thumbnailData) {
                        sLogger.d("get thumbnail data, errorCode: " + errorCode + ", work: " + work);
                        if (errorCode == 0) {
                            subscriber.onNext(thumbnailData);
                            subscriber.onCompleted();
                        } else {
                            subscriber.onError(new Exception("load thumbnail fail, work: " + work));
                        }
                    }
                });
            }
        });
    }

    private Observable<byte[]> getLoadWorkExtraThumbnailObservable(final IWork work) {
        // Loads the second stream's frame for dual-stream videos; errorCode 0 emits the bytes, any
        // other code fails the chain.
        return Observable.create(new Observable.OnSubscribe<byte[]>() {
            @Override
            public void call(final Subscriber<? super byte[]> subscriber) {
                if (!work.isValid()) {
                    subscriber.onError(new Exception("work is not valid"));
                    return;
                }
                work.loadExtThumbnail(new IWork.ILoadExtThumbnailListener() {
                    @Override
                    public void onExtThumbnailLoadFinish(int errorCode, byte[] thumbnailData) {
                        sLogger.d("get extra thumbnail data, errorCode: " + errorCode + ", work: " + work);
                        if (errorCode == 0) {
                            subscriber.onNext(thumbnailData);
                            subscriber.onCompleted();
                        } else {
                            subscriber.onError(new Exception("load extra thumbnail fail, work: " + work));

                        }
                    }
                });
            }
        });
    }

    private Observable<byte[]> getLoadGyroDataObservable(final IWork work) {
        // Loads gyro data for bullet-time works with the same errorCode 0 rule.
        return Observable.create(new Observable.OnSubscribe<byte[]>() {
            @Override
            public void call(final Subscriber<? super byte[]> subscriber) {
                if (!work.isValid()) {
                    subscriber.onError(new Exception("work is not valid"));
                    return;
                }
                work.loadGyro(new IWork.ILoadGyroListener() {
                    @Override
                    public void onGyroLoadFinish(int errorCode, byte[] bytes) {
                        sLogger.d("get gyro data, errorCode: " + errorCode + ", work: " + work);
                        if (errorCode == 0) {
                            subscriber.onNext(bytes);
                            subscriber.onCompleted();
                        } else {
                            subscriber.onError(new Exception("load extra thumbnail fail, work: " + work));
                        }
                    }
                });
            }
        });
    }

    private Observable<Void> getSaveThumbnailObservable(final IWork work, final byte[] thumbnailData,
                                                        final byte[] extraThumbnailData, final byte[] gyroData) {
        // Writes thumbnailFilePath in one of two ways, then emits a single null and completes; any
        // write failure becomes onError.
        return Observable.create(new Observable.OnSubscribe<Void>() {
            @Override
            public void call(final Subscriber<? super Void> subscriber) {
                if (!work.isValid()) {
                    subscriber.onError(new Exception("work is not valid"));
                    return;
                }
                String thumbnailFilePath = work.getThumbnailPath();
                // The raw frame bytes are saved as they are unless the work is a dual-stream video
                // with a second frame; in that case both frames are decoded and stitched into one
                // JPEG.
                if (!(work.isVideo() && work.isDualStream()
                        && extraThumbnailData != null)) {
                    boolean result = FileUtils.saveToFile(new File(thumbnailFilePath), thumbnailData);
                    if (result) {
                        // Runs only after the bytes are saved; it passes the work's extra data and
                        // gyro data (null for non-bullet-time works) to ARObject.write for the
                        // same path.
                        ARObject.write(thumbnailFilePath, work.getExtraData(),
                                gyroData, null, ARObject.FORMAT_ONE);
                        subscriber.onNext(null);
                        subscriber.onCompleted();
                    } else {
                        subscriber.onError(new Exception("save file to path fail, work: " + work));
                    }
                } else {
                    Bitmap bitmap1;
                    // The first frame is decoded before the existence check below, so it is
                    // decoded even when the file is then kept.
                    bitmap1 = createBitmapFromH264Frame(thumbnailData);
                    FileOutputStream out = null;
                    try {
                        File file = new File(thumbnailFilePath);
                        // If the file appeared in the meantime, it is kept and the stage succeeds
                        // without writing.
                        if (file.exists()) {
                            subscriber.onNext(null);
                            subscriber.onCompleted();
                        } else {
                            // Parent directories are created first; a failure in createNewFile or
                            // in opening the stream raises IOException and ends the chain with an
                            // error.
                            file.getParentFile().mkdirs();
                            file.createNewFile();
                            out = new FileOutputStream(file);
                            Bitmap bitmap2 = createBitmapFromH264Frame(extraThumbnailData);
                            Bitmap resultBitmap = stitchBitmap(bitmap1, bitmap2);
                            // Quality 100 is the highest JPEG setting; all three bitmaps are
                            // recycled only after the stream is flushed.
                            resultBitmap.compress(Bitmap.CompressFormat.JPEG, 100, out);
                            out.flush();
                            bitmap1.recycle();
                            bitmap2.recycle();
                            resultBitmap.recycle();
                            // As in the single-frame path, extra and gyro data are written only
                            // after the image is fully saved.
                            ARObject.write(thumbnailFilePath, work.getExtraData(),
                                    gyroData, null, ARObject.FORMAT_ONE);
                            subscriber.onNext(null);
                            subscriber.onCompleted();
                        }
                    } catch (IOException e) {
                        sLogger.e(e.toString());
                        subscriber.onError(new Exception("save video thumbnail fail! work: " + work));
                    } finally {
                        // Closes the stream on every path that opened it; a close failure is
                        // ignored because the outcome has already been emitted.
                        if (out != null) {
                            try {
                                out.close();
                            } catch (IOException e) {
                                // ignore
                            }
                        }
                    }
                }
            }
        });
    }

    /**
     * Decodes one H.264 frame through ImageDecoder and copies its pixels into a new ARGB_8888
     * bitmap of the decoded size; copyPixelsFromBuffer needs rawImg.data to hold at least width ×
     * height × 4 bytes.
     */
    private Bitmap createBitmapFromH264Frame(byte[] thumbnailData) {
        int lenth = thumbnailData.length;
        ImageDecoder.RawImg rawImg = ImageDecoder.decode(thumbnailData, 0, lenth, "h264",
                720, 720, 0);
        Bitmap bitmap = Bitmap.createBitmap(rawImg.width, rawImg.height, Bitmap.Config.ARGB_8888);
        bitmap.copyPixelsFromBuffer(ByteBuffer.wrap(rawImg.data));
        return bitmap;
    }

    /**
     * Places bitmap1 at the left and bitmap2 directly to its right, on a canvas as wide as both
     * and as tall as the taller. Example: 100×50 and 80×60 give 180×60, with bitmap2 drawn at x =
     * 100 and the strip below bitmap1 left transparent.
     */
    private Bitmap stitchBitmap(Bitmap bitmap1, Bitmap bitmap2) {
        int width = bitmap1.getWidth() + bitmap2.getWidth();
        int height = bitmap1.getHeight() > bitmap2.getHeight() ? bitmap1.getHeight() : bitmap2
                .getHeight();
        Bitmap resultBitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(resultBitmap);
        canvas.drawBitmap(bitmap1, 0, 0, null);
        canvas.drawBitmap(bitmap2, bitmap1.getWidth(), 0, null);
        return resultBitmap;
    }

    //////////////////////////////////////////////////////////////////////////////////////////////////////////////////
    // interface
    //////////////////////////////////////////////////////////////////////////////////////////////////////////////////

    public interface ILoadThumbnailCallback {
        /**
         * After the pipeline runs, calls come on the main thread; the early returns in
         * loadWorkThumbnail call it directly on the caller's thread.
         */
        void onSuccess(IWork work);

        void onError(IWork work);
    }

    //////////////////////////////////////////////////////////////////////////////////////////////////////////////////
    // inner classes
    //////////////////////////////////////////////////////////////////////////////////////////////////////////////////

    private class SaveThumbnailBundle {
        /**
         * Frame from loadThumbnail; set as soon as the bundle is created.
         */
        private byte[] mThumbnailData;
        /**
         * Second-stream frame, set only for dual-stream videos; its presence selects both the
         * stitching save and the single-thread scheduler.
         */
        private byte[] mExtraThumbnailData;
        /**
         * Set only for bullet-time works; null otherwise.
         */
        private byte[] mGyroData;
    }

    private static class SingleThumbnailGeneratorThread extends HandlerThread implements Executor {

        /**
         * Assigned by onLooperPrepared on this thread once its looper is running.
         */
        Handler mHandler;

        public SingleThumbnailGeneratorThread(String name) {
            super(name);
        }

        @Override
        protected void onLooperPrepared() {
            mHandler = new Handler();
            super.onLooperPrepared();
        }

        @Override
        public void execute(Runnable command) {
            // Uses the handler assigned in onLooperPrepared; posted commands run one at a time in
            // posting order.
            mHandler.post(command);
        }
    }
}
