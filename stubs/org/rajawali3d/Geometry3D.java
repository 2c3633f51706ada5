// Stand-in for the 3D engine's (modified Rajawali fork) geometry: the vertex, normal, texture
// coordinate (two sets), colour and index buffers of an object. Kept in Java buffers only.
package org.rajawali3d;

import android.opengl.GLES20;

import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;
import java.nio.IntBuffer;

/**
 * The buffers of one object. The second texture coordinate set falls back to the first while it
 * has not been set.
 */
public class Geometry3D {

    private final BufferInfo mVertexBufferInfo = new BufferInfo(GLES20.GL_ARRAY_BUFFER, GLES20.GL_STATIC_DRAW);
    private final BufferInfo mNormalBufferInfo = new BufferInfo(GLES20.GL_ARRAY_BUFFER, GLES20.GL_STATIC_DRAW);
    private final BufferInfo mTexCoordBufferInfo = new BufferInfo(GLES20.GL_ARRAY_BUFFER, GLES20.GL_STATIC_DRAW);
    private final BufferInfo mTexCoord2BufferInfo = new BufferInfo(GLES20.GL_ARRAY_BUFFER, GLES20.GL_STATIC_DRAW);
    private final BufferInfo mColorBufferInfo = new BufferInfo(GLES20.GL_ARRAY_BUFFER, GLES20.GL_STATIC_DRAW);
    private final BufferInfo mIndexBufferInfo = new BufferInfo(GLES20.GL_ELEMENT_ARRAY_BUFFER, GLES20.GL_STATIC_DRAW);

    /**
     * The createVBOs flag is ignored in this stub, and the data stays only in direct Java buffers,
     * so no bufferHandle is ever set; Rajawali's Geometry3D, when asked, also creates and fills GL
     * buffer objects for these arrays.
     */
    public void setData(float[] vertices, int verticesUsage, float[] normals, int normalsUsage,
                        float[] textureCoords, int textureCoordsUsage, float[] colors, int colorsUsage,
                        int[] indices, int indicesUsage, boolean createVBOs) {
        set(mVertexBufferInfo, floats(vertices), verticesUsage);
        set(mNormalBufferInfo, floats(normals), normalsUsage);
        set(mTexCoordBufferInfo, floats(textureCoords), textureCoordsUsage);
        set(mColorBufferInfo, floats(colors), colorsUsage);
        set(mIndexBufferInfo, ints(indices), indicesUsage);
    }

    private static void set(BufferInfo info, Buffer buffer, int usage) {
        info.buffer = buffer;
        info.usage = usage;
    }

    private static FloatBuffer floats(float[] values) {
        if (values == null) {
            return null;
        }
        FloatBuffer buffer = ByteBuffer.allocateDirect(values.length * 4).order(ByteOrder.nativeOrder()).asFloatBuffer();
        buffer.put(values).position(0);
        return buffer;
    }

    private static IntBuffer ints(int[] values) {
        if (values == null) {
            return null;
        }
        IntBuffer buffer = ByteBuffer.allocateDirect(values.length * 4).order(ByteOrder.nativeOrder()).asIntBuffer();
        buffer.put(values).position(0);
        return buffer;
    }

    public void setVertices(float[] vertices, boolean override) {
        FloatBuffer current = getVertices();
        if (current == null || override || current.capacity() < vertices.length) {
            mVertexBufferInfo.buffer = floats(vertices);
        } else {
            current.position(0);
            current.put(vertices).position(0);
        }
    }

    public void setIndices(int[] indices, boolean override) {
        IntBuffer current = getIndices();
        if (current == null || override || current.capacity() < indices.length) {
            mIndexBufferInfo.buffer = ints(indices);
        } else {
            current.position(0);
            current.put(indices).position(0);
        }
    }

    public void setTextureCoords2(float[] textureCoords) {
        mTexCoord2BufferInfo.buffer = floats(textureCoords);
    }

    /**
     * Puts newData into the buffer at element index. With resize, or when it does not fit, the
     * buffer is replaced by newData instead.
     */
    public void changeBufferData(BufferInfo bufferInfo, Buffer newData, int index, boolean resize) {
        // This stub only changes the Java buffer; Rajawali's version also uploads the new data to
        // the GL buffer object.
        newData.rewind();
        Buffer current = bufferInfo.buffer;
        if (resize || current == null || current.capacity() < index + newData.limit()) {
            bufferInfo.buffer = newData;
        } else if (current instanceof FloatBuffer) {
            ((FloatBuffer) current).position(index);
            ((FloatBuffer) current).put((FloatBuffer) newData);
            current.position(0);
        } else {
            ((IntBuffer) current).position(index);
            ((IntBuffer) current).put((IntBuffer) newData);
            current.position(0);
        }
        newData.rewind();
    }

    public void changeBufferData(BufferInfo bufferInfo, Buffer newData, int index) {
        changeBufferData(bufferInfo, newData, index, false);
    }

    public int getNumVertices() {
        FloatBuffer vertices = getVertices();
        return vertices == null ? 0 : vertices.limit() / 3;
    }

    public FloatBuffer getVertices() {
        return (FloatBuffer) mVertexBufferInfo.buffer;
    }

    public FloatBuffer getTextureCoords() {
        return (FloatBuffer) mTexCoordBufferInfo.buffer;
    }

    public FloatBuffer getTextureCoords2() {
        return mTexCoord2BufferInfo.buffer != null ? (FloatBuffer) mTexCoord2BufferInfo.buffer : getTextureCoords();
    }

    public IntBuffer getIndices() {
        return (IntBuffer) mIndexBufferInfo.buffer;
    }

    public BufferInfo getVertexBufferInfo() {
        return mVertexBufferInfo;
    }

    public BufferInfo getTexCoordBufferInfo() {
        return mTexCoordBufferInfo;
    }

    public BufferInfo getIndexBufferInfo() {
        return mIndexBufferInfo;
    }
}
