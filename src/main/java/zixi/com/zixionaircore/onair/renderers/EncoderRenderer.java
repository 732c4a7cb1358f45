/*
 * Draws an external texture as a full quad. The constructor compiles and links the two shaders,
 * looks up the matrix uniform and both attributes, binds the sampler to unit 0, and fills direct
 * buffers from GlProgram's quad data. Each render call binds the program and the texture on unit
 * 0, uploads the transform, points the two attributes at the buffers, and draws two indexed
 * triangles. The vertex shader passes positions through unchanged and transforms only the texture
 * coordinates.
 */
package zixi.com.zixionaircore.onair.renderers;

import android.opengl.GLES11Ext;
import android.opengl.GLES20;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;
import java.nio.ShortBuffer;

/**
 * Draws an external (OES) texture, such as the camera's, over the whole viewport, sampling through
 * the SurfaceTexture transform. The GL context must be current on the calling thread.
 */
public class EncoderRenderer {

    /**
     * No model-view-projection matrix is applied, so the quad always covers the whole viewport.
     * The 2-component coordinate attribute is widened to vec4 with z=0 and w=1 before texMatrix
     * multiplies it.
     */
    private static final String VERTEX_SHADER_CODE =
              "uniform mat4 texMatrix;\n"
            + "attribute vec4 position;\n"
            + "attribute vec4 inputTextureCoordinate;\n"
            + "varying vec2 textureCoordinate;\n"
            + "void main() {\n"
            + "gl_Position = position;\n"
            + "textureCoordinate = (texMatrix * inputTextureCoordinate).xy;\n"
            + "}\n";
    /**
     * The extension directive has to come first. An OES texture can only be sampled through
     * samplerExternalOES, not through sampler2D.
     */
    private static final String FRAGMENT_SHADER_CODE =
              "#extension GL_OES_EGL_image_external : require\n"
            + "precision mediump float;\n"
            + "varying vec2 textureCoordinate;\n"
            + "uniform samplerExternalOES s_texture;\n"
            + "void main() {\n"
            + "gl_FragColor = texture2D(s_texture, textureCoordinate);\n"
            + "}\n";

    private final int mProgram;
    private final int mTexMatrixLocation;
    private final int mPositionHandle;
    private final int mTextureHandle;
    /**
     * The GLES20 client-array calls read from native memory, so the buffers are direct and in
     * native byte order.
     */
    private final FloatBuffer mPositionBuffer = floatBuffer(GlProgram.SQUARE_VERTICES);
    private final FloatBuffer mTextureBuffer = floatBuffer(GlProgram.TEXTURE_VERTICES);
    private final ShortBuffer mIndexBuffer;

    public EncoderRenderer() {
        int vs = GlProgram.compileShader(GLES20.GL_VERTEX_SHADER, VERTEX_SHADER_CODE);
        int fs = GlProgram.compileShader(GLES20.GL_FRAGMENT_SHADER, FRAGMENT_SHADER_CODE);
        mProgram = GlProgram.linkProgram(vs, fs);
        // The shaders stay attached to the linked program, so deleting them here only marks them
        // for deletion; they are freed together with the program.
        GLES20.glDeleteShader(vs);
        GLES20.glDeleteShader(fs);

        mTexMatrixLocation = GLES20.glGetUniformLocation(mProgram, "texMatrix");
        mPositionHandle = GLES20.glGetAttribLocation(mProgram, "position");
        mTextureHandle = GLES20.glGetAttribLocation(mProgram, "inputTextureCoordinate");
        // glUniform1i applies to the program currently in use. The unit 0 set here matches the
        // glActiveTexture(GL_TEXTURE0) call in render.
        GLES20.glUseProgram(mProgram);
        GLES20.glUniform1i(GLES20.glGetUniformLocation(mProgram, "s_texture"), 0);

        // Each short takes 2 bytes, so the 6 indices need 12 bytes.
        ByteBuffer bb = ByteBuffer.allocateDirect(GlProgram.SQUARE_INDEX_DATA.length * 2);
        bb.order(ByteOrder.nativeOrder());
        mIndexBuffer = bb.asShortBuffer();
        mIndexBuffer.put(GlProgram.SQUARE_INDEX_DATA);
        // put moves the position to the end, and glDrawElements reads from the current position,
        // so it is reset to 0.
        mIndexBuffer.position(0);
    }

    private static FloatBuffer floatBuffer(float[] data) {
        // Each float takes 4 bytes, so the 8 values of a quad need 32 bytes.
        ByteBuffer bb = ByteBuffer.allocateDirect(data.length * 4);
        bb.order(ByteOrder.nativeOrder());
        FloatBuffer fb = bb.asFloatBuffer();
        fb.put(data);
        fb.position(0);
        return fb;
    }

    /** texMatrix is the 16-float SurfaceTexture transform. */
    public void render(int textureId, float[] texMatrix) {
        GLES20.glUseProgram(mProgram);
        GLES20.glActiveTexture(GLES20.GL_TEXTURE0);
        GLES20.glBindTexture(GLES11Ext.GL_TEXTURE_EXTERNAL_OES, textureId);
        GLES20.glUniformMatrix4fv(mTexMatrixLocation, 1, false, texMatrix, 0);

        GLES20.glEnableVertexAttribArray(mPositionHandle);
        // Each vertex has 2 components, matching the (x,y) and (s,t) pairs. A stride of 0 means
        // the values are tightly packed.
        GLES20.glVertexAttribPointer(mPositionHandle, 2, GLES20.GL_FLOAT, false, 0, mPositionBuffer);
        GLES20.glEnableVertexAttribArray(mTextureHandle);
        GLES20.glVertexAttribPointer(mTextureHandle, 2, GLES20.GL_FLOAT, false, 0, mTextureBuffer);

        // The 6 indices form the triangles 0,1,2 and 2,1,3, which together cover all four corners.
        GLES20.glDrawElements(GLES20.GL_TRIANGLES, 6, GLES20.GL_UNSIGNED_SHORT, mIndexBuffer);
        // Disabling the arrays again keeps them from staying enabled for other programs that share
        // this context.
        GLES20.glDisableVertexAttribArray(mPositionHandle);
        GLES20.glDisableVertexAttribArray(mTextureHandle);
    }
}
