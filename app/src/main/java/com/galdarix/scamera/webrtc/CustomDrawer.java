/*
 * Implements WebRTC's renderer drawer with one GLSL program per texture kind (OES, RGB, YUV), each
 * compiled on first use. Every public draw method funnels into draw, which binds the textures to
 * consecutive units, uploads the current gain and texture matrix and paints a full-viewport quad.
 * The shader and intensity fields may be changed from other threads; each frame reads them through
 * gain(), so a change shows on the next frame. release drops the programs, and a later draw
 * compiles them again.
 */
package com.galdarix.scamera.webrtc;

import android.opengl.GLES11Ext;
import android.opengl.GLES20;

import org.webrtc.GlShader;
import org.webrtc.GlUtil;
import org.webrtc.RendererCommon;

import java.nio.FloatBuffer;

/**
 * Draws OES, RGB and YUV frames with the low-light shader: shader 1 lifts dark tones by a gamma
 * that grows with the intensity index (0..2), shader 0 draws the picture as it is.
 */
public class CustomDrawer implements RendererCommon.GlDrawer {
    /**
     * Indexes into PICK, SAMPLERS and shaders.
     */
    private static final int OES = 0, RGB = 1, YUV = 2;
    private static final String VERTEX = "varying vec2 tc;\nattribute vec4 in_pos;\nattribute vec4 in_tc;\n"
            + "uniform mat4 tex_mat;\nvoid main() {\n  gl_Position = in_pos;\n  tc = (tex_mat * in_tc).xy;\n}\n";
    // Per texture type: the samplers and pick(), which returns the RGB colour at a position.
    private static final String[] PICK = {
            "uniform samplerExternalOES tex;\nvec3 pick(vec2 p) { return texture2D(tex, p).rgb; }\n",
            "uniform sampler2D tex;\nvec3 pick(vec2 p) { return texture2D(tex, p).rgb; }\n",
            "uniform sampler2D y_tex;\nuniform sampler2D u_tex;\nuniform sampler2D v_tex;\nvec3 pick(vec2 p) {\n"
                    + "  float y = (texture2D(y_tex, p).r - 0.0627) * 1.164;\n  float u = texture2D(u_tex, p).r - 0.502;\n"
                    + "  float v = texture2D(v_tex, p).r - 0.502;\n"
                    + "  return vec3(y + 1.596 * v, y - 0.391 * u - 0.813 * v, y + 2.018 * u);\n}\n"};
    private static final String[][] SAMPLERS = {{"tex"}, {"tex"}, {"y_tex", "u_tex", "v_tex"}};
    /**
     * Four corners of clip space in triangle-strip order, so two triangles cover the whole
     * viewport; TEX_COORDS gives the matching texture corners before tex_mat transforms them.
     */
    private static final FloatBuffer POSITIONS = GlUtil.createFloatBuffer(new float[]{-1, -1, 1, -1, -1, 1, 1, 1});
    private static final FloatBuffer TEX_COORDS = GlUtil.createFloatBuffer(new float[]{0, 0, 1, 0, 0, 1, 1, 1});

    // Built lazily on the GL thread that draws.
    private final GlShader[] shaders = new GlShader[3];
    private volatile int shaderIndex;
    private volatile int intensityIndex;

    public CustomDrawer(int shaderIndex, int intensityIndex) {
        this.shaderIndex = shaderIndex;
        this.intensityIndex = intensityIndex;
    }

    void setShader(int shaderIndex) {
        this.shaderIndex = shaderIndex;
    }

    void setIntensityIndex(int intensityIndex) {
        this.intensityIndex = intensityIndex;
    }

    /**
     * The brightening gamma (1 = none); the CPU frame readers apply the same curve.
     */
    public float gain() {
        // Shader 1 gives gain 1.5, 2.0 or 2.5 for intensity 0, 1 or 2, and a negative intensity
        // counts as 0; any other shader gives 1. The fragment shader raises each channel to
        // 1/gain, so with gain 2 a channel of 0.25 is shown as 0.5 while 1.0 stays 1.0.
        return shaderIndex == 1 ? 1.5f + 0.5f * Math.max(0, intensityIndex) : 1f;
    }

    @Override
    public void drawOes(int oesTextureId, float[] texMatrix, int frameWidth, int frameHeight,
                        int viewportX, int viewportY, int viewportWidth, int viewportHeight) {
        // Frame width and height are not needed: the quad always fills the viewport.
        draw(OES, new int[]{oesTextureId}, texMatrix, viewportX, viewportY, viewportWidth, viewportHeight);
    }

    @Override
    public void drawRgb(int textureId, float[] texMatrix, int frameWidth, int frameHeight,
                        int viewportX, int viewportY, int viewportWidth, int viewportHeight) {
        draw(RGB, new int[]{textureId}, texMatrix, viewportX, viewportY, viewportWidth, viewportHeight);
    }

    @Override
    public void drawYuv(int[] yuvTextures, float[] texMatrix, int frameWidth, int frameHeight,
                        int viewportX, int viewportY, int viewportWidth, int viewportHeight) {
        draw(YUV, yuvTextures, texMatrix, viewportX, viewportY, viewportWidth, viewportHeight);
    }

    private void draw(int type, int[] textures, float[] texMatrix, int x, int y, int width, int height) {
        GlShader shader = shaders[type];
        if (shader == null) {
            // The OES sampler type needs the extension directive ahead of everything else. Colours
            // are clamped before pow, since the YUV conversion can give values below 0 and GLSL
            // leaves pow of a negative base undefined.
            shader = shaders[type] = new GlShader(VERTEX, (type == OES ? "#extension GL_OES_EGL_image_external : require\n" : "")
                    + "precision mediump float;\nvarying vec2 tc;\nuniform float gain;\n" + PICK[type]
                    + "void main() {\n  gl_FragColor = vec4(pow(clamp(pick(tc), 0.0, 1.0), vec3(1.0 / gain)), 1.0);\n}\n");
            shader.useProgram();
            // Sampler uniforms keep their value in the program, so units are assigned once: for
            // YUV, y_tex reads unit 0, u_tex unit 1 and v_tex unit 2, matching the order of the
            // yuvTextures array bound below.
            for (int i = 0; i < SAMPLERS[type].length; i++) {
                GLES20.glUniform1i(shader.getUniformLocation(SAMPLERS[type][i]), i);
            }
        }
        shader.useProgram();
        GLES20.glUniform1f(shader.getUniformLocation("gain"), gain());
        GLES20.glUniformMatrix4fv(shader.getUniformLocation("tex_mat"), 1, false, texMatrix, 0);
        shader.setVertexAttribArray("in_pos", 2, POSITIONS);
        shader.setVertexAttribArray("in_tc", 2, TEX_COORDS);
        int target = type == OES ? GLES11Ext.GL_TEXTURE_EXTERNAL_OES : GLES20.GL_TEXTURE_2D;
        for (int i = 0; i < textures.length; i++) {
            GLES20.glActiveTexture(GLES20.GL_TEXTURE0 + i);
            GLES20.glBindTexture(target, textures[i]);
        }
        GLES20.glViewport(x, y, width, height);
        GLES20.glDrawArrays(GLES20.GL_TRIANGLE_STRIP, 0, 4);
        // Unbinds in reverse so texture unit 0 is the active unit left behind.
        for (int i = textures.length - 1; i >= 0; i--) {
            GLES20.glActiveTexture(GLES20.GL_TEXTURE0 + i);
            GLES20.glBindTexture(target, 0);
        }
    }

    @Override
    public void release() {
        for (int i = 0; i < shaders.length; i++) {
            if (shaders[i] != null) {
                shaders[i].release();
                // Nulling the slot makes the next draw of that type build a fresh program.
                shaders[i] = null;
            }
        }
    }
}
