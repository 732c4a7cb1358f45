/*
 * Callbacks a camera renderer raises for refresh, texture regeneration and texture readiness.
 */
package zixi.com.zixionaircore.onair.interfaces;

public interface ICameraRendererEvents {
    void onRequestRefresh();
    void requestRegenTextures();
    void onHaveTexture(int renderedTextureId);

}
