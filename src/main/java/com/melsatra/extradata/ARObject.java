/*
 * Reads and writes a block of extra metadata stored at the end of a media file, and exposes its
 * fields as properties inherited from PropertyBag. The static create methods accept a file path,
 * an asset name, a content URI or a remote URL, and keep each result in a static cache keyed by
 * the source string. For local sources, creation parses only the trailer index: which blocks
 * exist, where they are and how long they are. The large payloads (gyro samples, thumbnails,
 * exposure times) load later through the syncParse and asyncParse methods, using either a fresh
 * handle per call or a shared handle opened by startSequenctialRead. commit rewrites the trailer
 * in one of two layouts: a JSON record with an optional protobuf gyro block, or a chain of typed
 * blocks each followed by a six-byte header.
 */
package com.melsatra.extradata;

import android.content.Context;
import android.net.Uri;
import android.text.TextUtils;
import android.util.Log;

import com.melsatra.algorithm.Offset;
import com.melsatra.extradata.protobuf.ExtraMetadata;
import com.melsatra.extradata.protobuf.PBExtraData;
import com.melsatra.extradata.protobuf.PBGyroData;
import com.melsatra.extradata.protobuf.PBGyroDataType;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.io.File;
import java.io.IOException;
import java.lang.ref.WeakReference;
import java.lang.reflect.Type;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import okio.ByteString;

/**
 * Instances come only from the static factories because the constructor is private. While a source
 * stays cached, every caller gets the same instance, so edits made through one reference are seen
 * by all holders and are written by whichever of them calls commit.
 */
public class ARObject extends PropertyBag {
    public static final String TAG = "ARObject";
    /**
     * Values stored as the gyro calibrate mode. In this class only CALIBRATE_MODE_NO changes
     * behaviour: for non-AIR metadata it turns gyro use off. CALIBRATE_MODE_DEFAULT is what
     * setGyroEnabled(true) stores.
     */
    public static final int CALIBRATE_MODE_DEFAULT = 0;
    public static final int CALIBRATE_MODE_NO = 1;
    public static final int CALIBRATE_MODE_NORMAL = 2;
    public static final int CALIBRATE_MODE_REMOVE_YAW = 3;
    public static final int CALIBRATE_MODE_FOCUS_TO_CAMERA_BASE_ROTATION = 4;
    public static final int CALIBRATE_MODE_DIRECTIONAL = 5;
    /**
     * Trailer layout versions. FORMAT_AIR is the JSON layout written by writeVersion2; FORMAT_ONE
     * is the typed-block layout written by writeVersion3. Both commit and the payload readers
     * branch on these.
     */
    public static final int FORMAT_AIR = 2;
    public static final int FORMAT_ONE = 3;
    /**
     * Type byte that follows each payload in the FORMAT_ONE layout. readExtraData matches these
     * values while walking backwards, and writeVersion3 writes them after each block.
     */
    public static final int TYPE_META_DATA = 1;
    public static final int TYPE_THUMBNAIL_DATA = 2;
    public static final int TYPE_GYRO_DATA = 3;
    public static final int TYPE_EXPOSURE_TIME_DATA = 4;
    public static final int TYPE_EXT_THUMBNAIL_DATA = 5;
    /**
     * Source string as handed to the factory: the URL, the URI string, the absolute path or the
     * asset name. getUrl returns it; an object from createEmpty leaves it null.
     */
    private String sourcePath;
    /**
     * Held weakly, so a cached object does not keep the context from being garbage collected.
     * openSource passes null to the data source factory when the referent is gone, and also for
     * file and URL sources, which never set this field.
     */
    private WeakReference<Context> contextRef;
    /**
     * One worker thread per object, so the async parse requests on an object run one at a time, in
     * the order they were submitted.
     */
    private final ExecutorService executor = Executors.newSingleThreadExecutor();

    /**
     * When non-null, every syncParse method reads through this already opened handle and leaves it
     * open, instead of opening and closing its own. It is set by startSequenctialRead and cleared
     * by stopSequenctialRead.
     */
    private ExtraDataFile sequentialReader;

    /**
     * Keys are source strings: URL, URI string, absolute path or asset name. An entry lives until
     * destroy removes it, or until loadFromFile drops it because the file's timestamp changed.
     */
    private static HashMap<String, ARObject> cache = new HashMap<>();

    private ARObject() {
    }

    /**
     * Builds a URL-backed object without any network access. No trailer is read, so every has flag
     * stays false; isLocalFile is false because the url starts with http, so commit will not write
     * it.
     */
    private static ARObject loadFromUrl(String source) {
        if (TextUtils.isEmpty(source)) {
            return null;
        }
        // A repeated URL returns the same instance.
        if (cache.get(source) != null) {
            return cache.get(source);
        } else {
            ARObject bag = new ARObject();
            bag.sourcePath = source;
            bag.putString("url", source);

            bag.putInt("url_type", DataSourceFactory.SourceType.URL.getValue());
            // -1 records that there is no filesystem timestamp to compare for this source.
            bag.setFileLastModifiedTime(-1);
            cache.put(source, bag);
            return bag;
        }
    }

    /**
     * Context-free variant. An asset name passed here reaches loadFromAsset with a null context,
     * so it returns null unless that asset is already cached.
     */
    public static ARObject create(String source) {
        return create(null, source);
    }

    /**
     * 数据需要从硬盘读取，会触发IO操作，请在线程中调用
     */
    public synchronized static ARObject create(Context context, String source) {
        if (source == null) {
            return createEmpty();
        } else {
            if (source.toLowerCase().startsWith("http")) {
                return loadFromUrl(source);
            } else if (source.toLowerCase().startsWith("asset")) {
                return loadFromAsset(context, source);
            } else {
                return loadFromFile(new File(source));
            }
        }
    }

    /**
     * Returns the cached object for this URI string when one exists. Otherwise it opens the
     * content, parses the trailer index and caches the object. If opening or parsing throws, the
     * partly filled object is still returned but is not cached, so the next call tries again.
     */
    public synchronized static ARObject create(Context mContext, Uri fileUri) {
        if (fileUri == null) {
            return null;
        }
        ARObject model = cache.get(fileUri.toString());
        if (model != null) {
            return model;
        }

        ExtraDataFile file = null;
        // A null context returns null, whereas a failed parse still returns an object.
        if (mContext == null || fileUri == null) {
            return null;
        }

        model = new ARObject();
        model.sourcePath = fileUri.toString();
        try {
            file = DataSourceFactory.create(mContext, fileUri.toString(), DataSourceFactory.SourceType.URI);
            file.open("r");
            model.putString("url", fileUri.toString());
            model.putInt("url_type", DataSourceFactory.SourceType.URI.getValue());
            model.contextRef = new WeakReference<>(mContext);
            // A content URI gives no filesystem timestamp here, so -1 is stored.
            model.setFileLastModifiedTime(-1);
            // Parsing runs before the cache insert, so an exception skips caching and leaves
            // has_data and the index fields as far as they were filled.
            readExtraData(file, model);
            cache.put(fileUri.toString(), model);
        } catch (ExtraDataException ex) {
            ex.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            // The handle is only needed for the index read. The payload loaders later open their
            // own handle through openSource, or use the sequential reader.
            try {
                if (file != null) {
                    file.close();
                }
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        return model;
    }

    /**
     * A cached object is served only while the file's lastModified still equals the timestamp
     * recorded when it was loaded. For example, cached at 1000 and now at 2000: the entry is
     * removed and the trailer parsed into a new object, while earlier holders keep the old
     * instance.
     */
    private static ARObject loadFromFile(File file) {
        if (file != null && file.exists()) {
            if (cache.get(file.getAbsolutePath()) != null) {
                if (file.lastModified() == cache.get(file.getAbsolutePath()).getFileLastModifiedTime()) {
                    return cache.get(file.getAbsolutePath());
                } else {
                    cache.remove(file.getAbsolutePath());
                }
            }

            ARObject model = new ARObject();
            model.sourcePath = file.getAbsolutePath();

            ExtraDataFile dataFile = null;

            //在此初始化
            try {
                // File sources need no context, so null is passed to the factory.
                dataFile = DataSourceFactory.create(null, file.getAbsolutePath(), DataSourceFactory.SourceType.FILE);
                dataFile.open("r");
                model.putString("url", file.getAbsolutePath());
                model.putInt("url_type", DataSourceFactory.SourceType.FILE.getValue());
                // Recorded so that the cache check above and isFileHasChanged can notice later
                // edits to the file.
                model.setFileLastModifiedTime(file.lastModified());
                Log.i("xym", "lastModifiedTime:" + file.lastModified());
                readExtraData(dataFile, model);

                cache.put(file.getAbsolutePath(), model);
            } catch (ExtraDataException ex) {
                ex.printStackTrace();
            } catch (IOException e) {
                e.printStackTrace();
            } finally {
                try {
                    if (dataFile != null) {
                        dataFile.close();
                    }
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
            return model;
        } else {
            // For a path that does not exist, returns whatever is still cached under it, or null.
            return cache.get(file.getAbsolutePath()) == null ? null : cache.get(file.getAbsolutePath());
        }
    }

    /**
     * Same flow as the URI factory, with assets cached by name. The cache check comes before the
     * context check, so a cached asset is returned even when the context is null.
     */
    private static ARObject loadFromAsset(Context mContext, String assetfile) {
        if (cache.get(assetfile) != null) {
            return cache.get(assetfile);
        }

        ExtraDataFile dataFile = null;
        if (mContext == null || assetfile == null) {
            return null;
        }
        ARObject model = new ARObject();
        model.sourcePath = assetfile;
        try {
            dataFile = DataSourceFactory.create(mContext, assetfile, DataSourceFactory.SourceType.ASSERT);
            dataFile.open("r");
            model.putString("url", assetfile);
            model.putInt("url_type", DataSourceFactory.SourceType.ASSERT.getValue());
            model.contextRef = new WeakReference<>(mContext);
            model.setFileLastModifiedTime(-1);
            readExtraData(dataFile, model);
            cache.put(assetfile, model);
        } catch (ExtraDataException ex) {
            ex.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            try {
                if (dataFile != null) {
                    dataFile.close();
                }
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        return model;
    }

    /**
     * FORMAT_AIR is applied only when the file has no trailer yet; an existing trailer keeps its
     * stored version.
     */
    public void commit() {
        commit(FORMAT_AIR);
    }

    /**
     * Locks on the ARObject class, the same lock the static synchronized factories and write
     * helpers use, so a commit cannot interleave with them. isLocalFile rules out http URLs, and
     * isWritableFile then admits only file and URI sources, which leaves asset sources unwritable
     * as well.
     */
    public void commit(int version) {
        synchronized (getClass()) {
            if (!isLocalFile()) {
                Log.e("error", "url:" + getString("url") + " can't commit!");
                return;
            }

            if (!isWritableFile()) {
                Log.e("error", "url:" + getString("url") + " can't commit!");
                return;
            }

            // The argument matters only for a file without a trailer. Otherwise the version found
            // by readExtraData decides: commit(FORMAT_ONE) on a file holding a FORMAT_AIR trailer
            // still writes FORMAT_AIR.
            if (isFreshFile()) {
                putInt("extra_data_version", version);
            }

            if (getExtraDataVersion() == FORMAT_AIR) {
                //写入json数据
                writeVersion2();

            } else if (getExtraDataVersion() == FORMAT_ONE) {
                writeVersion3();

            } else {
                // Reached for any other stored version, for instance when no version was ever
                // stored; nothing is written.
                Log.e("error", "extra data version:" + getExtraDataVersion() + " can't commit!");
            }
        }
    }

    /**
     * Writes the FORMAT_AIR layout. An optional protobuf gyro block comes first, followed by its
     * length, eight zero bytes and a marker. Then come the JSON text, its byte length, the version
     * bytes and the fixed marker string. The file is truncated at the write start first, so
     * everything after that point is replaced.
     */
    private void writeVersion2() {
        ExtraDataFile file = null;
        try {
            String json = toJson(this);
            if (isFreshFile()) {
                Log.i("xym", "write json data:" + json);
            }
            file = openSource();

            file.open("rw");

            String jsonMetaData = json;
            // The length counts json.getBytes(), which uses the platform default charset. For
            // example, a 120-byte JSON stores 120 through IntToByteArray.
            String jsonDataLength = Utils.Bytes2HexString(Utils.IntToByteArray(jsonMetaData.getBytes().length));
            String dataVersion = Utils.Bytes2HexString(VER);
            String md5 = "8db42d694ccc418790edff439fe026bf";
            // The JSON, its length, the version and the marker form one string passed to writeHex.
            // This order defines the tail that readExtraData reads backwards from the end of the
            // file.
            String content = jsonMetaData + jsonDataLength + dataVersion + md5;
            long start;
            // A fresh file appends after its current end. Otherwise writing starts where
            // ExtraDataReader locates the existing trailer.
            if (isFreshFile()) {
                start = file.length();
            } else {
                start = ExtraDataReader.getExtraDataStart(file);
            }

            // True only when gyro bytes have been loaded or set on this object, for example by
            // syncParseVideoGyroData or a write helper.
            if (containsKey("video_gyro_data")) {
                byte[] gyroDataBuf = encodeVideoGyro(this);
                Log.i("xym", "write gyroDataBuf:" + gyroDataBuf.length);

                long uuid1offset = 0;
                if (!isFreshFile()) {
                    // For an existing trailer, the write position moves back to where the old gyro
                    // block starts, so the new block overwrites it. A result of 0 or less keeps
                    // the start found above.
                    uuid1offset = ExtraDataReader.findGyroDataStart(file, start);
                }
                if (uuid1offset > 0) {
                    start = uuid1offset;
                }
                // Truncating before writing ensures that a shorter new trailer leaves no old bytes
                // behind it.
                file.setLength(start);
                file.seek(start);
                file.write(gyroDataBuf);
                file.writeHex(Utils.Bytes2HexString(Utils.IntToByteArray(gyroDataBuf.length)));
                file.write(new byte[8]);
                file.writeHex("9c792b1ac55c40418d36ffb0d1d16b58");
            } else {

                file.setLength(start);
                file.seek(start);
            }
            file.writeHex(content);
            // Clears the fresh state, so the next commit locates and replaces this trailer instead
            // of appending another one.
            putBoolean("has_data", true);

        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            try {
                if (file != null) {
                    file.close();
                }
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Rewrites the FORMAT_ONE trailer. The current file is re-parsed into the scratch object o to
     * learn the old total_size and the old block positions. Each payload is taken from this object
     * when it has one, otherwise from the file. The file is cut at the old trailer start, then the
     * blocks are written: extended thumbnail, exposure time, gyro, thumbnail, metadata, a 32-byte
     * zero pad, the size, the version and the marker.
     */
    private void writeVersion3() {
        ExtraDataFile file = null;
        ARObject o = new ARObject();

        try {

            file = openSource();

            file.open("rw");

            // Parsing into a separate object keeps this object's edited fields from being
            // overwritten by the values in the file.
            readExtraData(file, o);
            // The merge calls must run before setLength below, because they read old payloads out
            // of the region that is about to be truncated.
            ByteString gyroData = mergeVideoGyroData(file, o, this);

            ByteString thumbnailData = mergeThumbnailData(file, o, this);

            ByteString extThumbnailData = mergeExtThumbnailData(file, o, this);
            ByteString exposureTimeData = mergeExposureTimeData(file, o, this);

            ExtraMetadata extraMetadata = bundleToExtraMetadata(this);

            byte[] extrametadataBuffer = ExtraMetadata.ADAPTER.encode(extraMetadata);
            int arbitraryDataSize = 0;

            long filesize = file.length();
            // Start of the old trailer. For example, a 10,000-byte file with total_size 1,200 is
            // cut to 8,800, and writing resumes there.
            long intsertPosition = filesize - o.getInt("total_size");
            file.setLength(intsertPosition);
            file.seek(intsertPosition);

            // Each block is its payload followed by a six-byte header (format byte, type byte,
            // four-byte size). This is the order readExtraData expects while walking backwards.
            // Each block adds its payload size plus 6 to the running total.
            if (extThumbnailData != null) {
                file.write(extThumbnailData.toByteArray());
                arbitraryDataSize += (extThumbnailData.size() + 1 + 1 + 4);
                file.writeByte(0);//format
                file.writeByte(TYPE_EXT_THUMBNAIL_DATA);
                file.writeHex(Utils.Bytes2HexString(Utils.IntToByteArray(extThumbnailData.size())));
            }

            if (exposureTimeData != null) {
                file.write(exposureTimeData.toByteArray());
                arbitraryDataSize += (exposureTimeData.size() + 1 + 1 + 4);
                file.writeByte(0);//format
                file.writeByte(TYPE_EXPOSURE_TIME_DATA);
                file.writeHex(Utils.Bytes2HexString(Utils.IntToByteArray(exposureTimeData.size())));
            }

            if (gyroData != null) {

                file.write(gyroData.toByteArray());
                arbitraryDataSize += gyroData.size() + 1 + 1 + 4;
                file.writeByte(0);//format
                file.writeByte(TYPE_GYRO_DATA);//type
                file.writeHex(Utils.Bytes2HexString(Utils.IntToByteArray(gyroData.size())));
            }

            if (thumbnailData != null) {
                file.write(thumbnailData.toByteArray());
                arbitraryDataSize += (thumbnailData.size() + 1 + 1 + 4);
                file.writeByte(0);//format
                file.writeByte(TYPE_THUMBNAIL_DATA);
                file.writeHex(Utils.Bytes2HexString(Utils.IntToByteArray(thumbnailData.size())));
            }

            file.write(extrametadataBuffer);
            arbitraryDataSize += (extrametadataBuffer.length + 1 + 1 + 4);
            // The metadata block is written with format byte 1; the other block types are written
            // with 0.
            file.writeByte(1);//format
            file.writeByte(TYPE_META_DATA);//type
            file.writeHex(Utils.Bytes2HexString(Utils.IntToByteArray(extrametadataBuffer.length)));

            // The 32 zero bytes count toward the size, and so do the 4 + 4 + 32 bytes of size,
            // version and marker written next.
            arbitraryDataSize += 32;
            file.write(new byte[32]);

            //write extra data size

            int size = arbitraryDataSize + 4 + 4 + 32;
            // Worked size: with only a 100-byte metadata block, arbitraryDataSize is 100 + 6 + 32
            // = 138, and the stored size is 138 + 40 = 178. That is the total_size readExtraData
            // later subtracts from the logical end to find the first block.
            file.writeHex(Utils.Bytes2HexString(Utils.IntToByteArray(size)));
            file.writeHex(Utils.Bytes2HexString(VER3));
            file.writeHex("8db42d694ccc418790edff439fe026bf");
            // Clears the fresh state so later commits replace this trailer.
            putBoolean("has_data", true);

        } catch (ExtraDataException ex) {
            ex.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            try {
                if (file != null) {
                    file.close();
                }
            } catch (IOException e) {
                e.printStackTrace();
            }
        }

    }

    /**
     * Loads the thumbnail payload from the recorded position and length into this object. It
     * returns true whenever the flag is set, even if the read throws. A FORMAT_AIR version returns
     * false.
     */
    private boolean readThumbnailData(ExtraDataFile file) {
        if (hasThumbnailData()) {
            int length = getInt("video_thumbnail_length");
            long position = getLong("video_thumbnail_position");
            try {
                if (getExtraDataVersion() == FORMAT_AIR) {
                    return false;
                } else if (getExtraDataVersion() == FORMAT_ONE) {
                    Log.i("xym", "thumbnail data position:" + position + " thumbnail data length:" + length);
                    byte[] bufsize = Utils.readByte(file, position, length);
                    Log.i("xym", "read file size:" + file.length() + " thumbnailByteBuffer:" + bufsize.length);
                    setThumbnailData(ByteString.of(bufsize));
                }
            } catch (IOException e) {
                e.printStackTrace();
            }
            return true;
        }
        return false;
    }

    /**
     * Frees a loaded payload from the bag. The has flag and the recorded position stay, so the
     * matching syncParse method can load it again.
     */
    public void releaseThumbnailData() {
        remove("video_thumbnail_data");
    }

    public void releaseVideoGyroData() {
        remove("video_gyro_data");
    }

    public void releaseExposureData() {
        remove("exposure_time_data");
    }

    public void releaseExtThumbnailData() {
        remove("ext_thumbnail_data");
    }

    /**
     * These flags are set by readExtraData when a matching block is found, or by the static write
     * helpers when they add a payload.
     */
    public boolean hasExposureTimeData() {
        return getBoolean("has_exposure_time_data");
    }

    public boolean hasExtThumbnailData() {
        return getBoolean("has_ext_thumbnail_data");
    }

    /**
     * Set once a metadata block or a JSON record has been parsed. The JSON path sets it before
     * parsing, so it is true even when the JSON fails to parse.
     */
    public boolean hasExtraMetaData() {
        return getBoolean("has_has_extra_meta_data");
    }

    public boolean hasThumbnailData() {
        return getBoolean("has_thumbnail_data");
    }

    public boolean hasVideoGyroData() {
        return getBoolean("has_video_gyro_data");
    }

    /**
     * 判断该文件是否是可写的文件
     */
    public boolean isWritableFile() {
        // Only file and content URI sources count as writable; URL and asset sources do not.
        int status = getInt("url_type", -1);
        return (status == DataSourceFactory.SourceType.FILE.getValue()) || (status == DataSourceFactory.SourceType.URI.getValue());
    }

    /**
     * 判断该文件当前是否是本地文件
     */
    public boolean isLocalFile() {
        // True for any non-empty url that does not start with http in any letter case. Asset names
        // and content URI strings therefore count as local.
        String url = getString("url");
        return !TextUtils.isEmpty(url) && !url.toLowerCase().startsWith("http");
    }

    /**
     * 判断该文件是否还没有写入过ExtraData
     */
    public boolean isFreshFile() {
        //如果该ExtraData 对应的文件还不存在任何ExtraData，读取到的值为false
        //如果已经有ExtraData写入过，读取到的值为true
        return !getBoolean("has_data");
    }

    /**
     * 创建空的ExtraData
     */
    private static ARObject createEmpty() {
        // Not cached and stores no url or source path. url_type marks it the same way as a remote
        // source.
        ARObject model = new ARObject();
        model.putInt("url_type", DataSourceFactory.SourceType.URL.getValue());
        model.setFileLastModifiedTime(-1);
        return model;
    }

    /**
     * Parses the trailer index, working backwards from the end of the file. It records which
     * blocks exist, with their positions and lengths. For the JSON layout or a metadata block it
     * also fills the metadata fields, but it does not load gyro, thumbnail or exposure payloads.
     * It throws ExtraDataException on an unknown version or on any length, size or position that
     * falls outside the bytes left to parse.
     */
    private static synchronized ARObject readExtraData(ExtraDataFile file, ARObject model) throws ExtraDataException, IOException {
        String source = model.getString("url");
        Log.i(TAG, "read from file,object:" + model.toString() + ";url:" + source);
        long fileLength = file.length();
        // A negative offset means no trailer marker was found. A positive offset is a count of
        // bytes after the trailer, which are skipped by moving the logical end back.
        int uuid1Offset = ExtraDataReader.readUuid1Offset(file, fileLength);

        if (uuid1Offset < 0) {
            model.putBoolean("has_data", false);
            Log.i(TAG, "read failed,uuid1offset < 0");
            return model;
        }

        // For example, a 50,000-byte file with uuid1Offset 16 is parsed as though it ended at
        // 49,984.
        long fileEndPositont = fileLength;
        if (uuid1Offset > 0) {
            fileEndPositont = fileLength - uuid1Offset;
        }

        // Set before the version is checked, so a trailer with an unsupported version still counts
        // as existing data.
        model.putBoolean("has_data", true);

        int extraDataVersion = ExtraDataReader.readVersion(file, fileEndPositont);
        if (extraDataVersion == FORMAT_AIR) {
            Log.i(TAG, "read AIR Version");
            model.putInt("extra_data_version", FORMAT_AIR);

            int jsonLength = ExtraDataReader.readJsonLength(file, fileEndPositont);
            long jsonPosition = ExtraDataReader.getJsonPosition(fileEndPositont, jsonLength);
            // Rejects a JSON length that would start before the beginning of the file or run past
            // the logical end.
            if (jsonLength < 0 || jsonPosition < 0 || jsonPosition + jsonLength > fileEndPositont) {
                throw new ExtraDataException("invalid extra data json length:" + jsonLength);
            }
            String json = Utils.readString(file, jsonPosition, jsonLength);
            parseExtraJson(model, json);

            // Steps back over the JSON and its 40-byte tail to reach the optional gyro section.
            // For example, an end of 49,984 with a 200-byte JSON leaves 49,744.
            fileEndPositont = fileEndPositont - 32 - 4 - 4 - jsonLength;
            int uuid2Offset = ExtraDataReader.readUuid2Offset(file, fileEndPositont);
            // No gyro section: the JSON alone makes up the trailer.
            if (uuid2Offset < 0) {
                return model;
            }

            if (uuid2Offset > 0) {
                fileEndPositont = fileEndPositont - uuid2Offset;
                // A non-zero offset is logged as unexpected, but the bytes are still skipped.
                Log.e(TAG, "uuid2 offset 不为0!!");
            }

            // 读取data2Length
            int data2Length = ExtraDataReader.readData2Length(file, fileEndPositont);
            long data2Position = ExtraDataReader.getData2Position(fileEndPositont, data2Length);
            if (data2Length < 0 || data2Position < 0 || data2Position + data2Length > fileEndPositont) {
                throw new ExtraDataException("invalid extra data gyro length:" + data2Length);
            }

            Log.i("xym", "read ok uuid2offset:" + uuid2Offset + " uuid2EndPosition:" + fileEndPositont + " data2Length:" + data2Length + " data2Position:" + data2Position);
            // Only the position and length are recorded; syncParseVideoGyroData decodes the
            // protobuf later.
            putVideoGyroInfo(model, data2Length, data2Position);

        } else if (extraDataVersion == FORMAT_ONE) {

            Log.i(TAG, "read ONE version");
            model.putInt("extra_data_version", FORMAT_ONE);
            int total_size = ExtraDataReader.readTotalSize(file, fileEndPositont);
            if (total_size < 0 || total_size > fileEndPositont) {
                throw new ExtraDataException("invalid extra data total size:" + total_size);
            }
            // Kept so that writeVersion3 can cut the file back to where this trailer begins.
            model.putInt("total_size", total_size);

            Log.i("xym", "Total size:" + total_size + ";fileEndPosition:" + fileEndPositont + ";fileLength:" + fileLength);

            // Blocks end 72 bytes before the logical end (32-byte pad, size, version, marker) and
            // start total_size bytes before it. With an end of 10,000 and a total of 178, reading
            // starts at 9,928 and finishes at 9,822: the header sits at 9,922, and a 100-byte
            // block then lands exactly on 9,822, which ends the loop.
            long readDataPosition = fileEndPositont - 32 - 4 - 4 - 32;
            long finishPosition = fileEndPositont - total_size;

            // each block is followed by a 6 byte header: format(1), type(1), size(4)
            while (finishPosition < readDataPosition) {
                Log.i("while", "finishPosition:" + finishPosition + " readDataPosition:" + readDataPosition + ";obj:" + model.toString());
                readDataPosition -= 4 + 1 + 1;
                // Keeps a truncated or corrupt trailer from reading a header outside the block
                // region.
                if (readDataPosition < finishPosition) {
                    throw new ExtraDataException("invalid extra data block header position:" + readDataPosition);
                }
                byte[] header = Utils.readByte(file, readDataPosition, 6);
                int formatN = Utils.toInteger(header, 0, 1);
                int typeN = Utils.toInteger(header, 1, 1);
                int sizeN = Utils.toInteger(header, 2, 4);
                // The payload must fit between its header and finishPosition.
                if (sizeN < 0 || sizeN > readDataPosition - finishPosition) {
                    throw new ExtraDataException("invalid extra data block size:" + sizeN);
                }

                if (typeN == TYPE_META_DATA) {
                    Log.i(TAG, "find metadata");
                    readDataPosition -= sizeN;
                    readMetadataBlock(file, model, sizeN, readDataPosition);
                } else if (typeN == TYPE_THUMBNAIL_DATA) {
                    Log.i(TAG, "find thumbnail");
                    readDataPosition -= sizeN;
                    putThumbnailInfo(model, sizeN, readDataPosition);
                } else if (typeN == TYPE_GYRO_DATA) {
                    Log.i(TAG, "find gyro data");
                    readDataPosition -= sizeN;
                    putVideoGyroInfo(model, sizeN, readDataPosition);
                } else if (typeN == TYPE_EXPOSURE_TIME_DATA) {
                    Log.i(TAG, "find exposure time");
                    readDataPosition -= sizeN;
                    putExposureTimeInfo(model, sizeN, readDataPosition);
                } else if (typeN == TYPE_EXT_THUMBNAIL_DATA) {
                    Log.i(TAG, "find ext thumbnail data");
                    readDataPosition -= sizeN;
                    putExtThumbnailInfo(model, sizeN, readDataPosition);
                } else {
                    // Blocks of unknown type are skipped by their size, so the walk carries on
                    // past them.
                    Log.i(TAG, "find unsupported data");
                    readDataPosition -= sizeN;
                }
                Log.i("xym", "sizeN:" + sizeN + " typeN:" + typeN + " formatN:" + formatN);

            }
        } else {
            throw new ExtraDataException("unsupport extra data version:" + extraDataVersion + " to decode!!");
        }
        return model;
    }



    /**
     * Reads the block, records its position and length, and copies the decoded protobuf fields
     * into model through readFromExtraMetadata.
     */
    private static void readMetadataBlock(ExtraDataFile file, ARObject model, int sizeN, long readDataPosition) throws IOException {
        byte[] datas = Utils.readByte(file, readDataPosition, sizeN);

        model.putBoolean("has_has_extra_meta_data", true);
        model.putInt("extra_meta_data_length", sizeN);
        model.putLong("extra_meta_data_position", readDataPosition);

        ExtraMetadata extraMetadata = ExtraMetadata.ADAPTER.decode(datas);
        readFromExtraMetadata(extraMetadata, model);
    }

    /**
     * These helpers record where a block lies, so its payload can be read later without walking
     * the trailer again.
     */
    private static void putThumbnailInfo(ARObject model, int sizeN, long readDataPosition) {
        model.putBoolean("has_thumbnail_data", true);
        model.putInt("video_thumbnail_length", sizeN);
        model.putLong("video_thumbnail_position", readDataPosition);
    }

    private static void putVideoGyroInfo(ARObject model, int sizeN, long readDataPosition) {
        model.putBoolean("has_video_gyro_data", true);
        model.putInt("video_gyro_data_length", sizeN);
        model.putLong("video_gyro_data_position", readDataPosition);
    }

    private static void putExposureTimeInfo(ARObject model, int sizeN, long readDataPosition) {
        model.putBoolean("has_exposure_time_data", true);
        model.putInt("exposure_time_data_length", sizeN);
        model.putLong("exposure_time_data_position", readDataPosition);
    }

    private static void putExtThumbnailInfo(ARObject model, int sizeN, long readDataPosition) {
        model.putBoolean("has_ext_thumbnail_data", true);
        model.putInt("ext_thumbnail_data_length", sizeN);
        model.putLong("ext_thumbnail_data_position", readDataPosition);
    }

    /**
     * Maps the FORMAT_AIR JSON into model through the Data class. Any exception while parsing or
     * copying is caught and printed, which leaves the fields set before it. Empty JSON makes Gson
     * return null, so that case ends up in the catch as well.
     */
    private static void parseExtraJson(ARObject model, final String content) {
        Log.i(TAG, "Json:" + content);
        try {
            model.putBoolean("has_has_extra_meta_data", true);
            Gson gson = new Gson();

            Type type = new TypeToken<Data>() {
            }.getType();
            Data data = gson.fromJson(content, type);

            model.setVersion(data.version);
            model.setFileType(data.fileType);
            if (data.info != null) {
                model.setOrientation(data.info.orientation);
                model.setSerialNumber(data.info.serialNumber);
                model.setCreationTime(data.info.creationTime);
                model.setExportTime(data.info.exportTime);
                model.setIp(data.info.ip);
                model.setCameraType(data.info.cameraType);
                model.setFWVersion(data.info.fwVersion);
                model.setMediaOffset(data.info.offset);
                model.setGps(data.info.gps);
                model.setGyro(data.info.gyro);
            }

            if (data.extraData != null) {
                model.setFilter(data.extraData.filter);
                model.setBeFilter(data.extraData.beFilter);
                model.setRmPurple(data.extraData.rmPurple);
                model.setEuler(data.extraData.euler);
                model.setGyroEnabled(data.extraData.gyroEnabled);
                model.setEulerEnabled(data.extraData.eulerEnabled);
            }

        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    /**
     * Runs syncParse on this object's worker thread and then calls listener.finish on that same
     * thread, not on the caller's thread. Pass null to skip the callback.
     */
    public void asyncParse(final AsyncCallback listener) {
        executor.execute(new Runnable() {
            @Override
            public void run() {
                syncParse();
                if (listener != null) {
                    listener.finish();
                }
            }
        });
    }

    /**
     * Same pattern for the gyro payload. The request queues behind any earlier async request on
     * this object.
     */
    public void asyncParseVideoGyroData(final AsyncCallback listener) {
        executor.execute(new Runnable() {
            @Override
            public void run() {
                syncParseVideoGyroData();
                if (listener != null) {
                    listener.finish();
                }
            }
        });
    }

    /**
     * Same pattern for the thumbnail payload. finish is called even when nothing was loaded.
     */
    public void asyncParseThumbnailData(final AsyncCallback listener) {
        executor.execute(new Runnable() {
            @Override
            public void run() {
                syncParseThumbnailData();
                if (listener != null) {
                    listener.finish();
                }
            }
        });
    }

    /**
     * Same pattern for the exposure time payload, run on the worker thread.
     */
    public void asyncParseExposureTimeData(final AsyncCallback listener) {
        executor.execute(new Runnable() {
            @Override
            public void run() {
                syncParseExposureTimeData();
                if (listener != null) {
                    listener.finish();
                }
            }
        });
    }

    /**
     * Same pattern for the extended thumbnail payload, run on the worker thread.
     */
    public void asyncParseExtThumbnailData(final AsyncCallback listener) {
        executor.execute(new Runnable() {
            @Override
            public void run() {
                syncParseExtThumbnailData();
                if (listener != null) {
                    listener.finish();
                }
            }
        });
    }

    /**
     * Re-reads the trailer index into this object, overwriting the index fields and any metadata
     * already held. Exceptions are printed, and the object keeps whatever was parsed before the
     * failure.
     */
    public void syncParse() {
        ExtraDataFile file = null;
        try {
            if (sequentialReader != null) {
                file = sequentialReader;
            } else {
                file = openSource();
                file.open("r");
            }
            readExtraData(file, this);

        } catch (ExtraDataException ex) {
            ex.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            // The shared sequential handle is left open; only a handle opened in this method is
            // closed here.
            if (file != null && sequentialReader != file) {
                try {
                    file.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
    }

    /**
     * Returns false only when no gyro block is recorded, and true otherwise, even if the read
     * fails. For a changed local file it first re-parses the index so the position and length are
     * current. FORMAT_AIR data is a protobuf carrying its own settings; FORMAT_ONE data is raw
     * samples whose count and settings are derived here.
     */
    public boolean syncParseVideoGyroData() {
        if (!hasVideoGyroData()) {
            return false;
        }
        ExtraDataFile file = null;
        try {
            if (sequentialReader != null) {
                file = sequentialReader;
            } else {
                file = openSource();
                file.open("r");
            }

            // The re-parse reads through the sequential reader if one is set, otherwise it opens
            // its own handle, while the handle held in file stays open.
            if (isLocalFile() && isFileHasChanged()) {
                syncParse();
            }
            int length = getInt("video_gyro_data_length");
            long position = getLong("video_gyro_data_position");

            if (getExtraDataVersion() == FORMAT_AIR) {
                Log.i("xym", "gyro data position:" + position + " gyro data length:" + length);
                byte[] bufsize = Utils.readByte(file, position, length);
                Log.i("xym", "read file size:" + file.length() + " bufsize:" + bufsize.length);
                PBExtraData pbExtraData = PBExtraData.ADAPTER.decode(bufsize);
                applyGyroProto(pbExtraData);
            } else if (getExtraDataVersion() == FORMAT_ONE) {
                Log.i("xym", "gyro data position:" + position + " gyro data length:" + length);
                byte[] gyroByteBuffer = Utils.readByte(file, position, length);
                Log.i("xym", "read file size:" + file.length() + " gyroByteBuffer:" + gyroByteBuffer.length);

                // FORMAT_ONE stores no separate gyro time offset, so the first frame timestamp
                // from the metadata is used.
                setVideoGyroTimeOffset(getFirstFrameTimestamp());
                // setVideoGyroApply is overridden below and only stores a value when getVersion()
                // is FORMAT_AIR.
                setVideoGyroApply(getGyroCalibrateMode() != CALIBRATE_MODE_NO);
                // each gyro sample takes 56 bytes
                setVideoGyroCount(gyroByteBuffer.length / 56);
                // For example, 5,600 bytes gives a count of 100. A trailing partial sample is left
                // out of the count but stays in the stored bytes.
                setVideoGyroData(ByteString.of(gyroByteBuffer));
            }

        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            if (file != null && sequentialReader != file) {
                try {
                    file.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
        return true;
    }

    /**
     * Uses the same handle handling as the gyro loader. Exposure times are read only for
     * FORMAT_ONE; for other versions nothing is loaded, yet true is still returned.
     */
    public boolean syncParseExposureTimeData() {
        if (!hasExposureTimeData()) {
            return false;
        }

        ExtraDataFile file = null;
        try {
            if (sequentialReader != null) {
                file = sequentialReader;
            } else {
                file = openSource();
                file.open("r");
            }

            if (isLocalFile() && isFileHasChanged()) {
                syncParse();
            }

            readExposureTimeData(file);

        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            if (file != null && file != sequentialReader) {
                try {
                    file.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
        return true;
    }

    /**
     * Same flow as the exposure time loader. readExtThumbnailData takes the position and length
     * from the bag itself.
     */
    public boolean syncParseExtThumbnailData() {
        if (!hasExtThumbnailData()) {
            return false;
        }

        int length = getInt("ext_thumbnail_data_length");
        long position = getLong("ext_thumbnail_data_position");
        ExtraDataFile file = null;
        try {
            if (sequentialReader != null) {
                file = sequentialReader;
            } else {
                file = openSource();
                file.open("r");
            }

            if (isLocalFile() && isFileHasChanged()) {
                syncParse();
            }

            readExtThumbnailData(file);

        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            if (file != null && file != sequentialReader) {
                try {
                    file.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
        return true;
    }

    /**
     * Returns false for FORMAT_AIR even when the flag is set. The early return still runs the
     * finally block, which closes a handle opened here.
     */
    public boolean syncParseThumbnailData() {
        if (!hasThumbnailData()) {
            return false;
        }

        ExtraDataFile file = null;
        try {
            if (sequentialReader != null) {
                file = sequentialReader;
            } else {
                file = openSource();
                file.open("r");
            }
            if (getExtraDataVersion() == FORMAT_AIR) {
                return false;
            } else if (getExtraDataVersion() == FORMAT_ONE) {
                if (isLocalFile() && isFileHasChanged()) {
                    syncParse();
                }
                int length = getInt("video_thumbnail_length");
                long position = getLong("video_thumbnail_position");
                Log.i("xym", "thumbnail data position:" + position + " thumbnail data length:" + length);
                byte[] bufsize = Utils.readByte(file, position, length);
                Log.i("xym", "read file size:" + file.length() + " thumbnailByteBuffer:" + bufsize.length);
                setThumbnailData(ByteString.of(bufsize));
            }
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            if (file != null && file != sequentialReader) {
                try {
                    file.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
        return true;
    }

    /**
     * Compares the file's lastModified with the timestamp held by the cached object for this url,
     * not by this object. It is also true when nothing is cached under the url. For a content URI
     * the url is not a real path, so lastModified gives 0 against the stored -1, and the loaders
     * re-parse the index each time.
     */
    public boolean isFileHasChanged() {
        String filepath = getString("url");
        return (cache.get(filepath) == null) || (new File(filepath).lastModified() != cache.get(filepath).getFileLastModifiedTime());
    }

    /**
     * The field is cleared in finally, so it is null afterwards even if close throws.
     */
    public void stopSequenctialRead() {
        if (sequentialReader != null) {
            try {
                sequentialReader.close();
            } catch (IOException e) {
                e.printStackTrace();
            } finally {
                sequentialReader = null;
            }
        }
    }

    /**
     * Closes any previous handle, then opens a new one read-only. On failure the field is left
     * null and false is returned, so the syncParse methods go back to opening their own handles.
     * Call stopSequenctialRead when finished.
     */
    public boolean startSequenctialRead() {
        stopSequenctialRead();
        sequentialReader = openSource();
        try {
            sequentialReader.open("r");
            return true;
        } catch (IOException e) {
            sequentialReader = null;
            e.printStackTrace();
            return false;
        }
    }

    /**
     * Creates, but does not open, a data source from the stored url and url_type. Callers must
     * open it with the mode they need.
     */
    private ExtraDataFile openSource() {
        String source = getString("url");
        return DataSourceFactory.create(contextRef != null ? contextRef.get() : null, source, DataSourceFactory.SourceType.fromValue(getInt("url_type")));
    }

    /**
     * True when an original offset exists and the current, non-empty offset differs from it,
     * meaning the offset was edited. getOffset then returns it without conversion.
     */
    private boolean hasOffsetChange() {
        String offset = super.getMediaOffset();
        String originalOffset = super.getOriginalOffset();
        return originalOffset != null && offset != null && !offset.isEmpty() && !offset.equals(originalOffset);
    }

    /**
     * Applies at most one conversion, chosen by OffsetConditions. The 120fps conversion is checked
     * first. Otherwise a crop format is chosen from the window crop heights, or, when there is no
     * crop info, an optional format 8 conversion applies. Height pairs not listed leave the offset
     * unchanged.
     */
    private String applyOffsetConversion(String offset) {
        if (OffsetConditions.isOne120fps(this) && OffsetConditions.isNormalOffset(this)) {
            return Offset.normal2One120fps(offset);
        } else if (OffsetConditions.needsCropConversion(this)) {
            ExtraMetadata.WindowCropInfo windowCropInfo = getWindowCropInfo();
            if (windowCropInfo != null) {
                // pick the conversion format from the source and target heights
                Integer mxFormatValue = null;
                if (windowCropInfo.src_height != null && windowCropInfo.dst_height != null) {
                    // Only these three exact height pairs select a format value. For example,
                    // source 1520 with destination 1504 selects 8, the same value used below when
                    // crop info is absent.
                    if (windowCropInfo.src_height == 3040 && windowCropInfo.dst_height == 2880) {
                        mxFormatValue = 10;
                    } else if (windowCropInfo.src_height == 1520 && windowCropInfo.dst_height == 1504) {
                        mxFormatValue = 8;
                    } else if (windowCropInfo.src_height == 1504 && windowCropInfo.dst_height == 1520) {
                        mxFormatValue = 9;
                    }
                }
                if (mxFormatValue != null) {
                    offset = Offset.convertOffset(mxFormatValue, offset);
                }
            } else {
                if (OffsetConditions.needs1504Conversion(this)) {
                    offset = Offset.convertOffset(8, offset);
                }
            }
        }
        return offset;
    }

    public String getUrl() {
        return this.sourcePath;
    }

    /**
     * Builds a string from the user-editable settings and the offset, then hashes it, so objects
     * with equal settings get equal ids. FORMAT_AIR leaves out the file size and the original
     * offset; other versions append them. Null values print as "null", and getEuler must return
     * non-null here.
     */
    public String calculateExtraDataStringId() {
        StringBuilder sb = new StringBuilder();
        int extraDataVersion = getExtraDataVersion();
        sb.append("filter_");
        if (extraDataVersion == FORMAT_AIR) {
            sb.append(getFilter());
            sb.append("_befilter_");
            sb.append(getBeFilter());
            sb.append("_euler_");
            sb.append(getEuler().getStringId());
            sb.append("_eulerEnabled_");
            sb.append(isEulerEnabled());
            sb.append("_gyroEnabled_");
            sb.append(isGyroEnabled());
            sb.append("_rmPurple_");
            sb.append(isRmPurple());
            sb.append("_offset_");
            sb.append(getMediaOffset());
            if (getGyro() != null) {// 可能为空
                sb.append("_gyro_");
                sb.append(getGyro().getStringId());
            }
            sb.append("_ip_");
            sb.append(getIp());
        } else {
            sb.append(getFilter());
            sb.append("_befilter_");
            sb.append(getBeFilter());
            sb.append("_euler_");
            sb.append(getEuler().getStringId());
            sb.append("_eulerEnabled_");
            sb.append(isEulerEnabled());
            sb.append("_gyroEnabled_");
            sb.append(isGyroEnabled());
            sb.append("_rmPurple_");
            sb.append(isRmPurple());
            sb.append("_offset_");
            sb.append(getMediaOffset());
            if (getGyro() != null) {// 可能为空
                sb.append("_gyro_");
                sb.append(getGyro().getStringId());
            }
            sb.append("_ip_");
            sb.append(getIp());
            sb.append("_fileSize_");
            sb.append(getFileSize());
            sb.append("_originalOffset_");
            sb.append(getOriginalOffset());
        }
        Log.i("xym", "getStringId:" + sb.toString());
        StringIdHasher hasher = new StringIdHasher();
        return hasher.hash(sb.toString());
    }

    /**
     * Returns null when no offset is stored. An edited offset, one that differs from the original,
     * is returned as it is; any other offset goes through applyOffsetConversion.
     */
    public String getOffset() {
        String offset = super.getMediaOffset();
        if (offset == null) {
            return null;
        }
        if (hasOffsetChange()) {
            return offset;
        } else {
            offset = applyOffsetConversion(offset);
        }
        return offset;
    }

    /**
     * Converts the original offset without the edit check that getOffset performs.
     */
    public String getConvertedOriginalOffset() {
        String offset = super.getOriginalOffset();
        if (offset == null) {
            return null;
        }
        return applyOffsetConversion(offset);
    }

    /**
     * Raw stored offset with no conversion. toJson and bundleToExtraMetadata write this value, not
     * the converted one.
     */
    @Override
    public String getMediaOffset() {
        return super.getMediaOffset();
    }

    @Override
    public String getOriginalOffset() {
        return super.getOriginalOffset();
    }

    /**
     * getVersion here is the metadata version field, which is separate from getExtraDataVersion.
     * For FORMAT_AIR the stored flag is used. Otherwise the flag is derived from the calibrate
     * mode, and any mode other than CALIBRATE_MODE_NO counts as enabled.
     */
    @Override
    public boolean isGyroEnabled() {
        //处理版本3
        if (getVersion() == FORMAT_AIR) {
            return super.isGyroEnabled();
        } else {
            return getGyroCalibrateMode() != CALIBRATE_MODE_NO;
        }
    }

    @Override
    public void setGyroEnabled(boolean gyroEnabled) {
        // For non-AIR versions, enabling stores CALIBRATE_MODE_DEFAULT, which replaces any more
        // specific mode already set; disabling stores CALIBRATE_MODE_NO.
        if (getVersion() == FORMAT_AIR) {
            super.setGyroEnabled(gyroEnabled);
        } else {
            setGyroCalibrateMode(gyroEnabled ? CALIBRATE_MODE_DEFAULT : CALIBRATE_MODE_NO);
        }
    }

    @Override
    public boolean isVideoGyroApply() {

        // For non-AIR versions this reads the same calibrate mode that isGyroEnabled uses, so the
        // two always agree.
        if (getVersion() == FORMAT_AIR) {
            return super.isVideoGyroApply();
        } else {
            return getVideoGyroMode() != CALIBRATE_MODE_NO;
        }
    }

    @Override
    public void setVideoGyroApply(boolean videoGyroApply) {
        // Ignored unless getVersion() is FORMAT_AIR, because other versions derive this value from
        // the calibrate mode.
        if (getVersion() == FORMAT_AIR) {
            super.setVideoGyroApply(videoGyroApply);
        }
    }

    /**
     * Aliases for the calibrate mode, so the video gyro mode and gyro enabling share one stored
     * value.
     */
    public int getVideoGyroMode() {
        return getGyroCalibrateMode();
    }

    public void setVideoGyroMode(int videoGyroMode) {
        setGyroCalibrateMode(videoGyroMode);
    }

    @Override
    public void setFirstFrameTimestamp(long millisecond) {
        // For example, setting 500 also sets the video gyro time offset to 500 when it differs.
        // readFromExtraMetadata reaches this method as well.
        super.setFirstFrameTimestamp(millisecond);
        // keep the video gyro time offset in sync with the first frame timestamp
        long timeOffset = getVideoGyroTimeOffset();
        if (timeOffset != millisecond) {
            setVideoGyroTimeOffset(millisecond);
        }
    }

    /**
     * Builds the FORMAT_AIR JSON from the current getters and mirrors parseExtraJson. A field
     * added to only one of the two will not survive a write followed by a read.
     */
    private static String toJson(ARObject o) {
        Gson gson = new Gson();
        Data data = new Data();
        data.version = o.getVersion();
        data.fileType = o.getFileType();
        data.info = new Data.Info();
        data.info.orientation = o.getOrientation();
        data.info.serialNumber = o.getSerialNumber();
        data.info.creationTime = o.getCreationTime();
        data.info.exportTime = o.getExportTime();
        data.info.ip = o.getIp();
        data.info.cameraType = o.getCameraType();
        data.info.fwVersion = o.getFWVersion();
        data.info.offset = o.getMediaOffset();
        data.info.gps = o.getGps();
        data.info.gyro = o.getGyro();
        data.extraData = new Data.ExtraData();
        data.extraData.filter = o.getFilter();
        data.extraData.beFilter = o.getBeFilter();
        data.extraData.rmPurple = o.isRmPurple();
        data.extraData.euler = o.getEuler();
        data.extraData.gyroEnabled = o.isGyroEnabled();
        data.extraData.eulerEnabled = o.isEulerEnabled();

        return gson.toJson(data);
    }

    /**
     * Same decoding as syncParseVideoGyroData, but through a handle the caller already has open
     * and without the change check. mergeVideoGyroData uses it on the scratch object.
     */
    private boolean readVideoGyroData(ExtraDataFile file) {
        if (hasVideoGyroData()) {
            int length = getInt("video_gyro_data_length");
            long position = getLong("video_gyro_data_position");
            try {
                if (getExtraDataVersion() == FORMAT_AIR) {
                    Log.i("xym", "gyro data position:" + position + " gyro data length:" + length);
                    byte[] bufsize = Utils.readByte(file, position, length);
                    Log.i("xym", "read file size:" + file.length() + " bufsize:" + bufsize.length);
                    PBExtraData pbExtraData = PBExtraData.ADAPTER.decode(bufsize);
                    applyGyroProto(pbExtraData);
                } else if (getExtraDataVersion() == FORMAT_ONE) {
                    Log.i("xym", "gyro data position:" + position + " gyro data length:" + length);
                    byte[] gyroByteBuffer = Utils.readByte(file, position, length);
                    Log.i("xym", "read file size:" + file.length() + " gyroByteBuffer:" + gyroByteBuffer.length);

                    setVideoGyroTimeOffset(getFirstFrameTimestamp());
                    setVideoGyroApply(getGyroCalibrateMode() != CALIBRATE_MODE_NO);
                    setVideoGyroCount(gyroByteBuffer.length / 56);
                    setVideoGyroData(ByteString.of(gyroByteBuffer));
                }
            } catch (IOException e) {
                e.printStackTrace();
            }

            return true;
        }
        return false;
    }

    /**
     * Copies the settings and samples from the FORMAT_AIR gyro protobuf. Its gyrodata and its type
     * must both be present.
     */
    private void applyGyroProto(PBExtraData pbExtraData) {
        Log.i(TAG, "pbExtraData:" + pbExtraData.gyrodata.toString());
        setVideoGyroTimeOffset(pbExtraData.gyrodata.timeoffset);
        setVideoGyroApply(pbExtraData.gyrodata.isApply);
        setVideoGyroCount(pbExtraData.gyrodata.count);
        setVideoGyroDataType(pbExtraData.gyrodata.type.getValue());
        setVideoGyroData(pbExtraData.gyrodata.gyroData);
    }

    /**
     * Copies each field that is set in the protobuf into o, leaving absent fields untouched, so
     * new metadata can be laid over values already read from the file, as the write helpers do.
     * The gyro type comes from the protobuf's camera type, not from o.
     */
    public static synchronized void readFromExtraMetadata(ExtraMetadata extraMetadata, ARObject o) {
        o.putBoolean("has_has_extra_meta_data", true);
        if (null != extraMetadata.camera_type) {
            o.setCameraType(extraMetadata.camera_type);
        }
        if (null != extraMetadata.creation_time) {
            o.setCreationTime(extraMetadata.creation_time);
        }
        if (null != extraMetadata.dimension) {
            if (null != extraMetadata.dimension.x && null != extraMetadata.dimension.y) {
                o.setDimension(extraMetadata.dimension.x, extraMetadata.dimension.y);
            }
        }
        if (null != extraMetadata.export_time) {
            o.setExportTime(extraMetadata.export_time);
        }
        if (null != extraMetadata.file_size) {
            o.setFileSize(extraMetadata.file_size);
        }
        if (null != extraMetadata.file_type) {
            o.setFileType(extraMetadata.file_type);
        }
        if (null != extraMetadata.first_frame_timestamp) {
            o.setFirstFrameTimestamp(extraMetadata.first_frame_timestamp);
        }
        if (null != extraMetadata.frame_rate) {
            o.setFrameRate(extraMetadata.frame_rate);
        }
        if (null != extraMetadata.fw_version) {
            o.setFWVersion(extraMetadata.fw_version);
        }
        if (null != extraMetadata.gamma_mode) {
            o.setGammaMode(extraMetadata.gamma_mode);
        }
        if (null != extraMetadata.gps) {
            o.setGps(Gps.create(extraMetadata.gps));
        }
        if (null != extraMetadata.gyro) {
            // A message without a camera type gets the AIR gyro type.
            Gyro.GyroType gyroType = parseGyroType(extraMetadata.camera_type);
            o.setGyro(Gyro.create(extraMetadata.gyro, gyroType));
        }
        if (null != extraMetadata.hdr_identifier) {
            o.setHDRIdentifier(extraMetadata.hdr_identifier);
        }
        if (null != extraMetadata.hdr_state) {
            o.setHDRState(extraMetadata.hdr_state.getValue());
        }
        if (null != extraMetadata.image_translate) {
            if (null != extraMetadata.image_translate.x && null != extraMetadata.image_translate.y) {
                o.setImageTranslate(extraMetadata.image_translate.x, extraMetadata.image_translate.y);
            }
        }
        if (null != extraMetadata.ip) {
            o.setIp(extraMetadata.ip);
        }
        if (null != extraMetadata.offset) {
            o.setMediaOffset(extraMetadata.offset);
        }
        if (null != extraMetadata.orientation) {
            o.setOrientation(Orientation.create(extraMetadata.orientation));
        }
        if (null != extraMetadata.original_offset) {
            o.setOriginalOffset(extraMetadata.original_offset);
        }
        if (null != extraMetadata.user_options) {
            if (null != extraMetadata.user_options.filter) {
                o.setFilter(extraMetadata.user_options.filter);
            }
            if (null != extraMetadata.user_options.befilter) {
                o.setBeFilter(extraMetadata.user_options.befilter);
            }
            if (null != extraMetadata.user_options.euler) {
                o.setEuler(Euler.create(extraMetadata.user_options.euler));
            }
            if (null != extraMetadata.user_options.rm_purple) {
                o.setRmPurple(extraMetadata.user_options.rm_purple);
            }
            if (null != extraMetadata.user_options.gyro_calibrate_mode) {
                o.setGyroCalibrateMode(extraMetadata.user_options.gyro_calibrate_mode);
            }
            if (null != extraMetadata.user_options.euler_enable) {
                o.setEulerEnabled(extraMetadata.user_options.euler_enable);
            }
            if (null != extraMetadata.user_options.logo_type) {
                o.setLogoType(extraMetadata.user_options.logo_type.getValue());
            }
            if (null != extraMetadata.user_options.adjustFilters) {
                o.setAdjustFilters(extraMetadata.user_options.adjustFilters);
            }
            if (null != extraMetadata.user_options.lut_filter) {
                o.setLutFilter(extraMetadata.user_options.lut_filter);
            }
            if (null != extraMetadata.user_options.offset_convert_states) {
                o.setOffsetConvertStates(extraMetadata.user_options.offset_convert_states);
            }
        }
        if (null != extraMetadata.serial_number) {
            o.setSerialNumber(extraMetadata.serial_number);
        }
        if (null != extraMetadata.total_time) {
            o.setTotalTime(extraMetadata.total_time);
        }
        if (null != extraMetadata.trigger_source) {
            o.setTriggerSource(extraMetadata.trigger_source.getValue());
        }
        if (null != extraMetadata.thumbnail_gyro_index) {
            if (null != extraMetadata.thumbnail_gyro_index.index) {
                o.setThumbGyroIndex(extraMetadata.thumbnail_gyro_index.index);
            }
            if (null != extraMetadata.thumbnail_gyro_index.timestamp) {
                o.setThumbGyroTimestamp(extraMetadata.thumbnail_gyro_index.timestamp);
            }
        }
        if (null != extraMetadata.rolling_shutter_time) {
            o.setRollShutterTime(extraMetadata.rolling_shutter_time);
        }
        if (null != extraMetadata.file_group_info) {
            if (null != extraMetadata.file_group_info.type) {
                o.setSubMediaType(extraMetadata.file_group_info.type.getValue());
            }
            if (null != extraMetadata.file_group_info.index) {
                o.setFileGroupIndex(extraMetadata.file_group_info.index);
            }
            if (null != extraMetadata.file_group_info.identify) {
                o.setFileGroupIdentify(extraMetadata.file_group_info.identify);
            }
        }
        if (null != extraMetadata.window_crop_info) {
            o.setWindowCropInfo(extraMetadata.window_crop_info);
        }
        if (null != extraMetadata.gyro_timestamp) {
            o.setGyroTimestamp(extraMetadata.gyro_timestamp);
        }
        if (null != extraMetadata.is_has_gyro_timestamp) {
            o.setIsHasGyroTimestamp(extraMetadata.is_has_gyro_timestamp);
        }
    }

    /**
     * Removes the first cache entry holding this exact instance, compared by identity. The object
     * itself stays usable, and the next create for its source builds a new instance.
     */
    public static void destroy(ARObject model) {
        for (Iterator<Map.Entry<String, ARObject>> it = cache.entrySet().iterator(); it.hasNext(); ) {
            Map.Entry<String, ARObject> rtpair = it.next();
            if (rtpair.getValue() == model) {
                it.remove();
                break;
            }
        }
    }

    /**
     * Merges new metadata, gyro and thumbnail bytes into the existing trailer at url, then commits
     * with the given version. The existing thumbnail and gyro payloads are loaded first, so
     * arguments left null keep those values. Every error, including a null metadata array, is
     * logged and swallowed. The object stays cached afterwards.
     */
    public static synchronized void write(String url, byte[] extraMetaBytes, byte[] gyroBytes, byte[] thumbnailData, int version) {

        try {
            if (extraMetaBytes == null) {
                throw new Exception("extrametadata can not be null!");
            }

            // Created without a context, so only a file path, or a source already cached, can
            // yield an object that commit will write.
            ARObject dataModel = ARObject.create(url);
            //解析数据到原有url解析出的AroObjects上面
            dataModel.syncParseThumbnailData();
            dataModel.syncParseVideoGyroData();

            if (extraMetaBytes != null) {
                try {
                    ExtraMetadata extraMetaData = ExtraMetadata.ADAPTER.decode(extraMetaBytes);
                    //解析数据到更改后的extraData 上面
                    readFromExtraMetadata(extraMetaData, dataModel);
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }

            if (gyroBytes != null) {
                // The flag is set together with the payload, so writeVersion3 and later reads
                // treat the data as present.
                dataModel.putBoolean("has_video_gyro_data", true);
                dataModel.setVideoGyroData(ByteString.of(gyroBytes));
            }

            if (thumbnailData != null) {
                dataModel.putBoolean("has_thumbnail_data", true);
                dataModel.setThumbnailData(ByteString.of(thumbnailData));
            }

            dataModel.commit(version);

        } catch (Throwable e) {
            Log.e(TAG, "write buffer failed! " + e.getMessage() + " extrametadata:" + extraMetaBytes + " gyrodata:" + gyroBytes + " thumbnaildata:" + thumbnailData);
            e.printStackTrace();
        }
    }

    /**
     * Does the same as the shorter write, and also handles exposure time and extended thumbnail
     * bytes. Existing bytes of those two kinds need no preload, because writeVersion3 reads them
     * from the file when this object has none. Afterwards the object leaves the cache, so the next
     * create re-reads the rewritten file.
     */
    public static synchronized void write(String url, byte[] extraMetaBytes, byte[] gyroBytes, byte[] thumbnailData, byte[] exposureTimeData, byte[] extThumbBytes, int version) {

        try {
            if (extraMetaBytes == null) {
                throw new Exception("extrametadata can not be null!");
            }

            ARObject dataModel = ARObject.create(url);
            //解析数据到原有url解析出的AroObjects上面
            dataModel.syncParseThumbnailData();
            dataModel.syncParseVideoGyroData();

            if (extraMetaBytes != null) {
                try {
                    ExtraMetadata extraMetaData = ExtraMetadata.ADAPTER.decode(extraMetaBytes);
                    //解析数据到更改后的extraData 上面
                    readFromExtraMetadata(extraMetaData, dataModel);
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }

            if (gyroBytes != null) {
                dataModel.putBoolean("has_video_gyro_data", true);
                dataModel.setVideoGyroData(ByteString.of(gyroBytes));
            }

            if (thumbnailData != null) {
                dataModel.putBoolean("has_thumbnail_data", true);
                dataModel.setThumbnailData(ByteString.of(thumbnailData));
            }


            if (exposureTimeData != null) {
                dataModel.putBoolean("has_exposure_time_data", true);
                dataModel.setExposureTimeData(ByteString.of(exposureTimeData));
            }

            if (extThumbBytes != null) {
                dataModel.putBoolean("has_ext_thumbnail_data", true);
                dataModel.setExtThumbnailData(ByteString.of(extThumbBytes));
            }

            dataModel.commit(version);
            destroy(dataModel);

        } catch (Throwable e) {
            Log.e(TAG, "write buffer failed! " + e.getMessage() + " extrametadata:" + extraMetaBytes + " gyrodata:" + gyroBytes + " thumbnaildata:" + thumbnailData);
            e.printStackTrace();
        }
    }

    /**
     * Builds the protobuf metadata from o for the FORMAT_ONE write. User options and file group
     * info are built unconditionally, so they are present even when their fields are unset.
     * Dimension, image translate, gps, gyro, euler and orientation are left null when o has none.
     */
    public static synchronized ExtraMetadata bundleToExtraMetadata(ARObject o) {
        ExtraMetadata.Vector2 dimension = null;
        if (o.getDimension() != null) {
            dimension = new ExtraMetadata.Vector2.Builder().x(o.getDimension()[0]).y(o.getDimension()[1]).build();
        }
        ExtraMetadata.Vector2 imageTranslate = null;
        if (o.getImageTranslate() != null) {
            imageTranslate = new ExtraMetadata.Vector2.Builder().x(o.getImageTranslate()[0]).y(o.getImageTranslate()[1]).build();
        }

        ExtraMetadata.ExtraUserOptions userOptions = new ExtraMetadata.ExtraUserOptions.Builder()
                .filter(o.getFilter())
                .befilter(o.getBeFilter())
                .euler(o.getEuler() == null?null:o.getEuler().toByteString())
                .rm_purple(o.isRmPurple())
                .gyro_calibrate_mode(o.getGyroCalibrateMode())
                .euler_enable(o.isEulerEnabled())
                .logo_type(ExtraMetadata.ExtraUserOptions.LogoType.fromValue(o.getLogoType()))
                .adjustFilters(o.getAdjustFilters())
                .lut_filter(o.getLutFilter())
                .offset_convert_states(o.getOffsetConvertStates())
                .build();

        ExtraMetadata.FileGroupInfo fileGroupInfo = new ExtraMetadata.FileGroupInfo.Builder()
                .type(ExtraMetadata.SubMediaType.fromValue(o.getSubMediaType()))
                .index(o.getFileGroupIndex())
                .identify(o.getFileGroupIdentify())
                .build();

        ExtraMetadata extraMetadata = new ExtraMetadata.Builder()
                .camera_type(o.getCameraType())
                .creation_time(o.getCreationTime())
                .dimension(dimension)
                .export_time(o.getExportTime())
                .file_size(o.getFileSize())
                .file_type(o.getFileType())
                .first_frame_timestamp(o.getFirstFrameTimestamp())
                .frame_rate(o.getFrameRate())
                .fw_version(o.getFWVersion())
                .gamma_mode(o.getGammaMode())
                .gps(o.getGps() == null ? null: o.getGps().toByteString())
                .gyro(o.getGyro() == null ? null:o.getGyro().toByteString())
                .hdr_identifier(o.getHDRIdentifier())
                .hdr_state(ExtraMetadata.HDR_STATE.fromValue(o.getHDRState()))
                .image_translate(imageTranslate)
                .ip(o.getIp())
                .offset(o.getMediaOffset())
                .orientation(o.getOrientation() == null ? null:o.getOrientation().toByteString())
                .original_offset(o.getOriginalOffset())
                .user_options(userOptions)
                .serial_number(o.getSerialNumber())
                .total_time(o.getTotalTime())
                .trigger_source(ExtraMetadata.TriggerSource.fromValue(o.getTriggerSource()))
                .rolling_shutter_time(o.getRollingShutterTime())
                .file_group_info(fileGroupInfo)
                .window_crop_info(o.getWindowCropInfo())
                .gyro_timestamp(o.getGyroTimestamp())
                .is_has_gyro_timestamp(o.getIsHasGyroTimestamp())
                .build();

        return extraMetadata;
    }

    /**
     * Matches substrings without regard to case. "one2" is tested first because any name
     * containing it also contains "one". For example, "ONE2 X" gives ONEX, "One" gives ONE, and
     * null or any other name gives AIR.
     */
    private static Gyro.GyroType parseGyroType(String cameraType) {
        if (cameraType == null) {
            return Gyro.GyroType.AIR;
        } else {
            if (cameraType.toLowerCase().contains("one2")) {
                return Gyro.GyroType.ONEX;
            } else if (cameraType.toLowerCase().contains("one")){
                return Gyro.GyroType.ONE;
            } else {
                return Gyro.GyroType.AIR;
            }
        }
    }

    /**
     * Gyro bytes already held by the current object win. Otherwise the old payload is read through
     * the scratch object and then dropped from it.
     */
    private static ByteString mergeVideoGyroData(ExtraDataFile file, ARObject oldARObject, ARObject currentARObjects) {
        // 如果currentARObjects 没有 VideoGyroData，则进行读取原值，没有就写入原值数据
        // 如果currentARObjects 存在 VideoGyroData，则写入currentARObjects 里面的值
        ByteString gyroData = currentARObjects.getVideoGyroData();
        if (gyroData != null) {
            return gyroData;
        }
        oldARObject.readVideoGyroData(file);
        ByteString oldGyroData = oldARObject.getVideoGyroData();
        oldARObject.releaseVideoGyroData();
        if (oldGyroData != null) {
            return oldGyroData;
        } else {
            return null;
        }
    }

    /**
     * The file's thumbnail is always read first. The variable oldThumnailData holds the current
     * object's bytes and wins when present; the file's thumbnail is the fallback.
     */
    private static ByteString mergeThumbnailData(ExtraDataFile file, ARObject oldARObject, ARObject currentARObjects) {
        oldARObject.readThumbnailData(file);
        ByteString thumnailData = oldARObject.getThumbnailData();
        ByteString oldThumnailData = currentARObjects.getThumbnailData();
        oldARObject.releaseThumbnailData();

        if (oldThumnailData != null) {
            return oldThumnailData;
        } else if (thumnailData != null) {
            return thumnailData;
        } else {
            return null;
        }
    }

    /**
     * The current object's bytes win; the old block is read from the file only when it has none.
     * The scratch object keeps what it loaded.
     */
    private static ByteString mergeExtThumbnailData(ExtraDataFile file, ARObject oldARObject, ARObject currentARObjects) {

        ByteString source = currentARObjects.getExtThumbnailData();
        if (source != null) {
            return source;
        }

        oldARObject.readExtThumbnailData(file);
        ByteString dis = oldARObject.getExtThumbnailData();
        if (dis != null) {
            return dis;
        } else {
            return null;
        }
    }

    /**
     * Same choice for exposure times: current bytes first, then the block in the file.
     */
    private static ByteString mergeExposureTimeData(ExtraDataFile file, ARObject oldARObject, ARObject currentARObjects) {

        ByteString source = currentARObjects.getExposureTimeData();
        if (source != null) {
            return source;
        }
        oldARObject.readExposureTimeData(file);
        ByteString dis = oldARObject.getExposureTimeData();
        if (dis != null) {
            return dis;
        } else {
            return null;
        }
    }


    /**
     * Reads only for FORMAT_ONE. Returns true whenever the flag is set, even if nothing was
     * loaded.
     */
    private boolean readExtThumbnailData(ExtraDataFile file) {
        if (hasExtThumbnailData()) {
            int length = getInt("ext_thumbnail_data_length");
            long position = getLong("ext_thumbnail_data_position");
            try {
                if (getExtraDataVersion() == FORMAT_ONE) {
                    Log.i("xym", "ext thumbnail data position:" + position + " ext thumbnail data length:" + length);
                    byte[] thumbnailByteBuffer = Utils.readByte(file, position, length);
                    Log.i("xym", "read file size:" + file.length() + " extThumbnailByteBuffer:" + thumbnailByteBuffer.length);
                    setExtThumbnailData(ByteString.of(thumbnailByteBuffer));
                }
            } catch (IOException e) {
                e.printStackTrace();
            }
            return true;
        }
        return false;
    }

    /**
     * Reads only for FORMAT_ONE. Returns true whenever the flag is set, even when the read throws.
     */
    private boolean readExposureTimeData(ExtraDataFile file) {
        if (hasExposureTimeData()) {
            int length = getInt("exposure_time_data_length");
            long position = getLong("exposure_time_data_position");
            try {
                if (getExtraDataVersion() == FORMAT_ONE) {
                    Log.i("xym", "exposure time data position:" + position + " exposure time data length:" + length);
                    byte[] exposureTimeByteBuffer = Utils.readByte(file, position, length);
                    Log.i("xym", "read file size:" + file.length() + " exposureTimeByteBuffer:" + exposureTimeByteBuffer.length);
                    setExposureTimeData(ByteString.of(exposureTimeByteBuffer));
                }
            } catch (IOException e) {
                e.printStackTrace();
            }
            return true;
        }
        return false;
    }

    /**
     * Inverse of applyGyroProto: wraps the current gyro settings and samples in PBExtraData for
     * the FORMAT_AIR gyro block that writeVersion2 writes.
     */
    private static byte[] encodeVideoGyro(ARObject object) {

        PBGyroData pbGyroData = new PBGyroData.Builder()
                .timeoffset(object.getVideoGyroTimeOffset())
                .isApply(object.isVideoGyroApply())
                .count(object.getVideoGyroCount())
                .type(PBGyroDataType.fromValue(object.getVideoGyroDataType()))
                .gyroData(object.getVideoGyroData())
                .build();

        PBExtraData pbExtraData = new PBExtraData(pbGyroData);
        return PBExtraData.ADAPTER.encode(pbExtraData);
    }

}
