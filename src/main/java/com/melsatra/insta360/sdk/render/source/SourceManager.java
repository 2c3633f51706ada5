/*
 * Keeps an ordered list of playable sources and tracks which one is current, moving forward or
 * backward through the list with wrap-around, with or without a type filter. A switch first sets
 * the new current source and then asks the renderer, held only through a weak reference, to mark
 * its texture dirty. If the renderer refuses, the previous source is restored, so a failed switch
 * leaves the selection unchanged. Load completion and errors clear the texture-loading flag and
 * are passed on to an optional listener.
 */
package com.melsatra.insta360.sdk.render.source;

import com.melsatra.insta360.arutils.exception.SourceException;
import com.melsatra.insta360.arutils.source.ISource;
import com.melsatra.insta360.arutils.source.SOURCE_TYPE;
import com.melsatra.insta360.arutils.utils.Insta360Log;

import java.lang.ref.WeakReference;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Multiple input resources to play
 *
 */
public class SourceManager {

    /**
     * Every use checks both for a null field, which release leaves behind, and for a cleared
     * referent, so a renderer that has been collected makes switches return false.
     */
    private WeakReference<SourceListener> renderer;

    // Sources list
    private List<ISource> sources = null;

    // Current source
    private ISource mCurrentSource;

    // Whether a texture is currently being loaded
    private boolean mTextureLoading = false;

    private OnLoadSourceListener mOnLoadSourceListener;

    public SourceManager(SourceListener renderer) {
        // The same list is shared by the synchronized get and switch methods and by the add and
        // remove methods, which are not synchronized on the manager.
        sources = Collections.synchronizedList(new CopyOnWriteArrayList<ISource>());
        this.renderer = new WeakReference<>(renderer);
    }

    /**
     * After release, getSourceSize returns 0, getSource returns null, the switch methods return
     * false and setModelDirty does nothing.
     */
    public void release() {
        if (sources != null) {
            sources.clear();
            sources = null;
        }
        mCurrentSource = null;
        renderer = null;
        mOnLoadSourceListener = null;
    }

    public void setTextureLoading(boolean loading) {
        this.mTextureLoading = loading;
    }

    public boolean isTextureLoading() {
        return mTextureLoading;
    }

    public void setOnLoadSourceListener(OnLoadSourceListener listener) {
        this.mOnLoadSourceListener = listener;
    }

    public void onLoadSourceFinish(ISource source) {
        // The flag is cleared before the listener is called, so the listener already sees that
        // loading has stopped.
        mTextureLoading = false;
        if (mOnLoadSourceListener != null) {
            mOnLoadSourceListener.loadSourceFinish(source);
        }
    }

    public void onLoadSourceError(SourceException exception) {
        mTextureLoading = false;
        if (mOnLoadSourceListener != null) {
            mOnLoadSourceListener.loadSourceError(exception);
        }
    }

    /**
     * Get Current source
     */
    public ISource getCurrentSource() {
        return mCurrentSource;
    }

    /**
     * Set Current source
     */
    public void setCurrentSource(ISource source) {
        mCurrentSource = source;
    }

    /**
     * Get the next source, and loop to the list
     *
     * @return Return null, if Sources are empty
     */
    public synchronized ISource getNextSource() {
        if (getSourceSize() <= 0) {
            return null;
        }
        // Gives -1 when there is no current source or it is no longer in the list, which makes the
        // next index 0. With 3 sources and the current one at index 2, the result wraps to 0.
        int lastIndex = findSource(getCurrentSource());
        Insta360Log.i("SourceManager", "lastIndex :" + lastIndex);
        int currentIndex = (lastIndex + 1) % getSourceSize();
        Insta360Log.i("SourceManager", "currentIndex :" + currentIndex + " sourceSize :" + getSourceSize());
        return sources.get(currentIndex);
    }

    /**
     * Switch the next source
     */
    public synchronized boolean switchNextSource() {
        if (getSourceSize() <= 0) {
            return false;
        }
        if (renderer == null || renderer.get() == null) {
            return false;
        }
        ISource lastSource = mCurrentSource;
        ISource nextSource = getNextSource();
        if (nextSource == null) {
            return false;
        }
        // The new source is set before the renderer is asked; if setTextureDirty returns false,
        // the lines below put the previous source back.
        this.mCurrentSource = nextSource;
        Insta360Log.i("SourceManager", "mCurrentSource :" + mCurrentSource.getData().toString());

        // Mark the texture dirty; restore the previous source if that fails
        boolean available = renderer.get().setTextureDirty();
        if (!available) {
            setCurrentSource(lastSource);
        }

        return available;
    }

    /**
     * Get next source, specify type
     */
    public synchronized ISource getNextSource(SOURCE_TYPE type) {
        // A null type falls back to the plain, unfiltered forward step.
        if (type == null) {
            return getNextSource();
        }
        if (getSourceSize() <= 0) {
            return null;
        }
        int lastIndex = findSource(getCurrentSource());
        Insta360Log.i("SourceManager", "lastIndex :" + lastIndex);
        // Scans at most one full lap, starting just after the current source and checking the
        // current one last. With 3 sources and the current one at index 1, the order is 2, 0, 1,
        // so the current source is returned if it is the only one of that type.
        int count = 0;
        while (count < getSourceSize()) {
            count++;
            int currentIndex = (lastIndex + 1) % getSourceSize();
            Insta360Log.i("SourceManager", "currentIndex :" + currentIndex + " sourceSize :" + getSourceSize());
            ISource ISource = sources.get(currentIndex);
            if (ISource.getType().equals(type)) {
                return ISource;
            }
            lastIndex = currentIndex;
            if (count == getSourceSize()) {
                return null;
            }
        }
        return null;
    }

    /**
     * Switch the next source, specify type
     */
    public synchronized boolean switchNextSource(SOURCE_TYPE type) {
        if (type == null) {
            return switchNextSource();
        }
        if (getSourceSize() <= 0) {
            return false;
        }
        if (renderer == null || renderer.get() == null) {
            return false;
        }

        ISource lastSource = mCurrentSource;
        ISource nextSource = getNextSource(type);
        if (nextSource == null) {
            return false;
        }

        this.mCurrentSource = nextSource;
        Insta360Log.i("SourceManager", "mCurrentSource :" + mCurrentSource.getData().toString());

        // Mark the texture dirty; restore the previous source if that fails
        boolean available = renderer.get().setTextureDirty();
        if (!available) {
            setCurrentSource(lastSource);
        }

        return available;
    }

    /**
     * Render the specified sources
     */
    public synchronized boolean start(ISource source) {
        // The source is added and made current before the renderer check, so both changes stay
        // when false is returned because the renderer is missing; the rollback below only undoes
        // the current source, not the add.
        ISource lastSource = mCurrentSource;
        addSource(source);
        setCurrentSource(source);
        if (renderer == null || renderer.get() == null) {
            return false;
        }
        boolean available = renderer.get().setTextureDirty();
        if (!available) {
            setCurrentSource(lastSource);
        }
        return available;
    }

    /**
     * Find the source in the list, return the index, not found then return -1;
     */
    public int findSource(ISource source) {
        // Null elements are skipped and a null source yields -1. An element matches by equals
        // first and then by equal data, so separate objects that carry the same data count as the
        // same source, and the lowest such index wins.
        for (int i = 0; i < sources.size(); i++) {
            if (source == null || sources.get(i) == null) {
                continue;
            }
            if (sources.get(i).equals(source)) {
                return i;
            }
            if (sources.get(i).getData().equals(source.getData())) {
                return i;
            }
        }
        return -1;
    }

    /**
     * Get the previous one source, and loop to the list
     *
     * @return Return null, if Sources are empty
     */
    public synchronized ISource getPrevSource() {
        if (getSourceSize() <= 0) {
            return null;
        }
        int lastIndex = findSource(getCurrentSource());
        // Adding the size keeps the index non-negative. With 3 sources, index 0 gives 2 and a
        // missing current (-1) gives 1; with one source the result is always 0.
        int currentIndex = (lastIndex - 1 + getSourceSize()) % getSourceSize();
        Insta360Log.i("SourceManager", "currentIndex :" + currentIndex + " sourceSize :" + getSourceSize());
        return sources.get(currentIndex);
    }

    /**
     * Switch the prev source
     */
    public synchronized boolean switchPrevSource() {
        if (getSourceSize() <= 0) {
            return false;
        }
        if (renderer == null || renderer.get() == null) {
            return false;
        }
        ISource lastSource = mCurrentSource;
        ISource prevSource = getPrevSource();
        if (prevSource == null) {
            return false;
        }
        this.mCurrentSource = prevSource;

        // Mark the texture dirty; restore the previous source if that fails
        boolean available = renderer.get().setTextureDirty();
        if (!available) {
            setCurrentSource(lastSource);
        }

        return available;
    }

    /**
     * Get prev one source, specify type
     */
    public synchronized ISource getPrevSource(SOURCE_TYPE type) {
        if (type == null) {
            return getPrevSource();
        }
        if (getSourceSize() <= 0) {
            return null;
        }
        int lastIndex = findSource(getCurrentSource());
        Insta360Log.i("SourceManager", "lastIndex :" + lastIndex);
        int count = 0;
        while (count < getSourceSize()) {
            count++;
            // This is the same one-lap scan as the typed forward search, but it steps backward and
            // also checks the current source last.
            int currentIndex = (lastIndex - 1 + getSourceSize()) % getSourceSize();
            Insta360Log.i("SourceManager", "currentIndex :" + currentIndex + " sourceSize :" + getSourceSize());
            ISource ISource = sources.get(currentIndex);
            if (ISource.getType().equals(type)) {
                return ISource;
            }
            lastIndex = currentIndex;
            if (count == getSourceSize()) {
                return null;
            }
        }
        return null;
    }

    /**
     * Switch the prev source, specify type
     */
    public synchronized boolean switchPrevSource(SOURCE_TYPE type) {
        if (type == null) {
            return switchPrevSource();
        }
        if (getSourceSize() <= 0) {
            return false;
        }
        if (renderer == null || renderer.get() == null) {
            return false;
        }

        ISource lastSource = mCurrentSource;
        ISource prevSource = getPrevSource(type);
        if (prevSource == null) {
            return false;
        }

        this.mCurrentSource = prevSource;

        // Mark the texture dirty; restore the previous source if that fails
        boolean available = renderer.get().setTextureDirty();
        if (!available) {
            setCurrentSource(lastSource);
        }

        return available;
    }

    /**
     * Get the number of resources to play
     */
    public int getSourceSize() {
        // Returns 0 after release, which is what makes every get and switch method stop early.
        return sources == null ? 0 : sources.size();
    }

    /**
     * Get the specified source
     */
    public ISource getSource(int index) {
        return sources == null ? null : sources.get(index);
    }

    /**
     * Add source
     */
    public void addSource(ISource source) {
        sources.add(source);
        // Only the first source added to an empty selection becomes current; later adds do not
        // change the selection.
        if (mCurrentSource == null) {
            mCurrentSource = source;
        }
    }


    /**
     * Set model dirty
     */
    public void setModelDirty() {
        if (renderer == null || renderer.get() == null) {
            return;
        }
        renderer.get().setModelDirty();
    }

    /**
     * Add source at the specified location
     */
    public void addSource(int index, ISource source) {
        sources.add(index, source);
        if (mCurrentSource == null) {
            mCurrentSource = source;
        }
    }

    /**
     * Batch add sources
     */
    public void addSource(Collection<? extends ISource> source) {
        sources.addAll(source);
        // When nothing is current, the first element of the whole list becomes current, which is
        // not necessarily the first element of the added batch.
        if (mCurrentSource == null && sources.size() > 0) {
            mCurrentSource = sources.get(0);

        }
    }

    /**
     * Remove specified source
     */
    public void removeSource(int index) {
        // The current source is left as it is; if it was the one removed, findSource returns -1,
        // so the next switch goes to index 0 and the previous one to index size minus 2.
        sources.remove(index);
    }

    /**
     * Remove specify source
     */
    public void removeSource(ISource source) {
        sources.remove(source);
    }

    /**
     * Clear source
     */
    public void removeAllSource() {
        // Clearing the list keeps mCurrentSource, so getCurrentSource can still return a source
        // that is no longer in the list.
        sources.clear();
    }

}
