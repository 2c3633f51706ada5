precision mediump float;
uniform sampler2D uTexture;
uniform int uFrameCounter;
uniform float uAlpha;
uniform int uHorizontalMirrorImage;
varying vec2 vTextureCoord;

void main() {
    vec2 coord = vTextureCoord;
    if (uHorizontalMirrorImage == 1) {
        coord.x = 1.0 - coord.x;
    }
    vec4 color = texture2D(uTexture, coord);
    gl_FragColor = vec4(color.rgb, color.a * uAlpha);
}
