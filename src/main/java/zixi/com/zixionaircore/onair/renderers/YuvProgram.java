/*
 * Compiles a shader pair that turns a two-texture YUV frame into RGB and draws it with GlProgram's
 * square vertex, texture-coordinate and index tables. The constructor links the program, binds
 * sampler s_texture_y to texture unit 0 and s_texture_uv to unit 1, and fills the client-side
 * buffers. generateTextures must run before setTextureData, because it reserves the storage that
 * setTextureData only overwrites through glTexSubImage2D; render then binds both textures and
 * draws. Every method issues GL calls, so each needs a GL context current on the calling thread.
 */
package zixi.com.zixionaircore.onair.renderers;

import android.opengl.GLES20;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;
import java.nio.ShortBuffer;

public class YuvProgram {

    /**
     * Both varyings get the same coordinate with y flipped (1.0 - y), so the Y and UV planes stay
     * aligned at every fragment.
     */
    private static final String VERTEX_SHADER_CODE =
              "uniform mat4 mvp;"
            + "attribute vec4 position;"

            + "attribute vec2 inputTextureCoordinate;"
            + "varying vec2 y_textureCoordinate;"
            + "varying vec2 uv_textureCoordinate;"
            + "void main()"
            + "{"
            + "gl_Position = mvp* position;"
            + "vec4 texConv = vec4(inputTextureCoordinate.x, 1.0 - inputTextureCoordinate.y,0,1);\n"
            + "y_textureCoordinate.x = texConv.x; y_textureCoordinate.y = texConv.y;"
            + "texConv = vec4(inputTextureCoordinate.x, 1.0 - inputTextureCoordinate.y,0,1);\n"
            + "uv_textureCoordinate.x = texConv.x; uv_textureCoordinate.y = texConv.y;"
            + "}";
    /**
     * Luma comes from the red channel of the Y texture, and the chroma pair from red and alpha of
     * the luminance-alpha UV texture, with chroma centred on zero. Luma is expanded with 1.1643 *
     * (y - 0.0625), and each channel is clamped to 0..1. Worked: y = 0.0625 with both chroma bytes
     * at 0.5 gives r = g = b = 0, black; y = 0.9 with the same chroma gives about 0.975 on all
     * three.
     */
    private static final String FRAGMENT_SHADER_CODE =
            "precision mediump float;"
            + "varying vec2 y_textureCoordinate;                            \n"
            + "varying vec2 uv_textureCoordinate;                            \n"
            + "uniform sampler2D s_texture_y;               \n"
            + "uniform sampler2D s_texture_uv;               \n"
            + "void main() {"
            + "float y = texture2D(s_texture_y, y_textureCoordinate).r;\n"
            + "float u = texture2D(s_texture_uv, uv_textureCoordinate).r -0.5 ;\n"
            + "float v = texture2D(s_texture_uv, uv_textureCoordinate).a -0.5;\n"
            + "y = 1.1643 * (y-0.0625);\n"
            + "float r = y + 1.793*v;\n"
            + "float g = y-0.213* u - 0.533*v;\n"
            + "float b = y + 2.112 * u;\n"
            + "if (r < 0.0 ) {r = 0.0;}\n else if (r > 1.0) {r = 1.0;}\n"
            + "if (g < 0.0 ) {g = 0.0;}\n else if (g > 1.0) {g = 1.0;}\n"
            + "if (b < 0.0 ) {b = 0.0;}\n else if (b > 1.0) {b = 1.0;}\n"
            + "gl_FragColor = vec4(r,g,b,1.0);\n"
            + "}";

    // handles
    private int mProgram;
    private int mMvpLocation;

    private int mTextureHandle;
    private int mPositionHandle;

    private FloatBuffer mPositionBuffer;
    private FloatBuffer mTextureBuffer;

    private ShortBuffer mIndexBuffer;
    private int[] mTextures; // 0 is Y 1 is UV
    /**
     * Set once generateTextures has run, so later calls delete the previous pair before creating
     * new ones.
     */
    private boolean mTexturesGenerated;

    public YuvProgram() {
        int vs = GlProgram.compileShader(GLES20.GL_VERTEX_SHADER, VERTEX_SHADER_CODE);
        int fs = GlProgram.compileShader(GLES20.GL_FRAGMENT_SHADER, FRAGMENT_SHADER_CODE);

        mProgram = GlProgram.linkProgram(vs, fs);

        // The shaders can be deleted right after linking, and the linked program keeps working.
        GLES20.glDeleteShader(vs);
        GLES20.glDeleteShader(fs);

        mMvpLocation = GLES20.glGetUniformLocation(mProgram, "mvp");

        mTextureHandle = GLES20.glGetAttribLocation(mProgram, "inputTextureCoordinate");

        mPositionHandle = GLES20.glGetAttribLocation(mProgram, "position");
        // The program must be current before glUniform1i, because uniform writes go to the current
        // program. Sampler values stay with the program, so render does not set them again.
        GLES20.glUseProgram(mProgram);

        int tex_y = GLES20.glGetUniformLocation(mProgram, "s_texture_y");
        GLES20.glUniform1i(tex_y, 0);

        int tex_uv = GLES20.glGetUniformLocation(mProgram, "s_texture_uv");
        GLES20.glUniform1i(tex_uv, 1);

        mTextures = new int[2];
        mTexturesGenerated = false;
        generateBuffers();
    }

    private void generateBuffers() {
        // glVertexAttribPointer and glDrawElements read these buffers from client memory, so they
        // are direct and in native byte order, sized at 4 bytes per float and 2 per short.
        // position(0) after each put rewinds the buffer so GL reads from the first element.
        ByteBuffer bb = ByteBuffer.allocateDirect(GlProgram.SQUARE_VERTICES.length * 4);
        bb.order(ByteOrder.nativeOrder());
        mPositionBuffer = bb.asFloatBuffer();
        mPositionBuffer.put(GlProgram.SQUARE_VERTICES);
        mPositionBuffer.position(0);

        ByteBuffer dlb = ByteBuffer.allocateDirect(GlProgram.SQUARE_INDEX_DATA.length * 2);
        dlb.order(ByteOrder.nativeOrder());
        mIndexBuffer = dlb.asShortBuffer();
        mIndexBuffer.put(GlProgram.SQUARE_INDEX_DATA);
        mIndexBuffer.position(0);

        ByteBuffer bb2 = ByteBuffer.allocateDirect(GlProgram.TEXTURE_VERTICES.length * 4);
        bb2.order(ByteOrder.nativeOrder());
        mTextureBuffer = bb2.asFloatBuffer();
        mTextureBuffer.put(GlProgram.TEXTURE_VERTICES);
        mTextureBuffer.position(0);
    }

    /**
     * Unit 0 gets a width x height one-byte luminance texture, and unit 1 a (width/2) x (height/2)
     * luminance-alpha texture with two bytes (U then V) per texel; null data only reserves
     * storage. Example 1280x720: Y takes 921600 bytes and UV 640*360*2 = 460800 bytes. Odd sizes
     * truncate, so width 855 gives a 427-texel chroma row.
     */
    public void generateTextures(int width, int height) {
        if (mTexturesGenerated) {
            // Deletes whatever names mTextures holds, including names stored there by
            // setTextureId.
            GLES20.glDeleteTextures(2, mTextures, 0);
        }

        // Byte rows are tightly packed. With the default alignment of 4, a row whose byte length
        // is not a multiple of 4 would be read as if padded.
        GLES20.glPixelStorei(GLES20.GL_UNPACK_ALIGNMENT, 1);
        GLES20.glGenTextures(2, mTextures, 0);
        for (int i = 0; i < 2; ++i) {

            if (i == 0) {
                GLES20.glActiveTexture(GLES20.GL_TEXTURE0 + i);
            } else {
                GLES20.glActiveTexture(GLES20.GL_TEXTURE0 + i);
            }

            GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, mTextures[i]);

            if (i == 0) {
                GLES20.glTexImage2D(GLES20.GL_TEXTURE_2D, 0, GLES20.GL_LUMINANCE, width, height, 0, GLES20.GL_LUMINANCE, GLES20.GL_UNSIGNED_BYTE, null);
            } else {
                GLES20.glTexImage2D(GLES20.GL_TEXTURE_2D, 0, GLES20.GL_LUMINANCE_ALPHA, width/2, height/2, 0, GLES20.GL_LUMINANCE_ALPHA, GLES20.GL_UNSIGNED_BYTE, null);
            }

            // Nearest filtering keeps each chroma sample unblended. In GLES 2.0, non-power-of-two
            // sizes also need clamp-to-edge and no mipmaps for the texture to be complete.
            GLES20.glTexParameterf (GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_MIN_FILTER, GLES20.GL_NEAREST);
            GLES20.glTexParameterf (GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_MAG_FILTER, GLES20.GL_NEAREST);
            GLES20.glTexParameteri (GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_WRAP_S, GLES20.GL_CLAMP_TO_EDGE);
            GLES20.glTexParameteri (GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_WRAP_T, GLES20.GL_CLAMP_TO_EDGE);
        }

        mTexturesGenerated = true;
    }

    /**
     * Replaces the names used by render, setTextureData and the getters with textures created
     * elsewhere; mTexturesGenerated is left unchanged.
     */
    public void setTextureId(int yTex, int uvTex) {
        mTextures[0] = yTex;
        mTextures[1] = uvTex;
    }

    /**
     * num selects both the texture unit and the slot (0 = Y, 1 = UV), and width and height are the
     * full frame size. The sub-image is written from offset 0,0, so it must fit the storage
     * generateTextures reserved. For num 1 the buffer must hold (width/2)*(height/2)*2 bytes of
     * interleaved chroma.
     */
    public void setTextureData(ByteBuffer buffer, int num, int width, int height) {
        GLES20.glActiveTexture(GLES20.GL_TEXTURE0 + num);
        GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, mTextures[num]);
        if (num == 0) {

            GLES20.glTexSubImage2D(
                    GLES20.GL_TEXTURE_2D,
                    0,
                    0,
                    0,
                    width,
                    height,
                    GLES20.GL_LUMINANCE,
                    GLES20.GL_UNSIGNED_BYTE,
                    buffer);
        } else {
            GLES20.glTexSubImage2D(
                    GLES20.GL_TEXTURE_2D,
                    0,
                    0,
                    0,
                    width / 2,
                    height / 2,
                    GLES20.GL_LUMINANCE_ALPHA,
                    GLES20.GL_UNSIGNED_BYTE,
                    buffer);
        }
    }

    /**
     * Y is bound to unit 0 and UV to unit 1, matching the sampler values set in the constructor.
     * Each vertex takes two floats from the client buffers, matrix becomes mvp, and 6 indices are
     * drawn as two triangles. The attribute arrays are disabled afterwards so later draws with
     * other programs do not read these pointers.
     */
    public void render(float[] matrix) {

        GLES20.glUseProgram(mProgram);

        GLES20.glActiveTexture(GLES20.GL_TEXTURE0);
        GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, mTextures[0]);

        GLES20.glActiveTexture(GLES20.GL_TEXTURE1);
        GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, mTextures[1]);


        GLES20.glEnableVertexAttribArray(mPositionHandle);
        GLES20.glVertexAttribPointer(mPositionHandle, 2, GLES20.GL_FLOAT, false, 0, mPositionBuffer);

        GLES20.glEnableVertexAttribArray(mTextureHandle);
        GLES20.glVertexAttribPointer(mTextureHandle, 2, GLES20.GL_FLOAT, false, 0, mTextureBuffer);

        GLES20.glUniformMatrix4fv(mMvpLocation, 1, false, matrix, 0);

        GLES20.glDrawElements(GLES20.GL_TRIANGLES, 6, GLES20.GL_UNSIGNED_SHORT, mIndexBuffer);
        GLES20.glDisableVertexAttribArray(mPositionHandle);
        GLES20.glDisableVertexAttribArray(mTextureHandle);

    }

    /**
     * Returns the name in slot 0, whether generated here or stored by setTextureId.
     */
    public int getYTexture() {
        return mTextures[0];
    }

    public int getUvTexture() {
        return mTextures[1];
    }
}
