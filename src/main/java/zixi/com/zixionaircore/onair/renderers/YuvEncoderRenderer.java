package zixi.com.zixionaircore.onair.renderers;

import android.opengl.Matrix;

/**
 * Draws the preview's shared Y and UV textures as RGB over the whole encoder surface. The GL
 * context must be current on the calling thread.
 */
public class YuvEncoderRenderer {

    private final YuvProgram mYuvProgram = new YuvProgram();
    private final float[] mIdentity = new float[16];

    public YuvEncoderRenderer() {
        Matrix.setIdentityM(mIdentity, 0);
    }

    public void render(int yTexId, int uvTexId) {
        mYuvProgram.setTextureId(yTexId, uvTexId);
        mYuvProgram.render(mIdentity);
    }
}
