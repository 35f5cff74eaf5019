#version 150

// Hand pass: the gun and hands lit by up to 16 lights in the hand's view space (blend ONE, ONE on RGB).
uniform sampler2D Scene;
uniform sampler2D Depth;
uniform sampler2D NoHandDepth;
uniform int Captured;
uniform mat4 InverseProjection;
uniform vec2 Size;
uniform vec4 Lights[32];      // per light: xyz + radius, then rgb + pad
uniform int Count;
uniform float Exposure;
uniform float NightVisibility;
uniform float DistanceFalloff;

in vec2 texCoord;
out vec4 fragColor;

void main() {
    ivec2 pixel = ivec2(gl_FragCoord.xy);
    float depth = texelFetch(Depth, pixel, 0).r;
    vec4 view = InverseProjection * vec4(vec3(texCoord, depth) * 2.0 - 1.0, 1.0);
    vec3 position = view.xyz / view.w;
    vec3 normal = cross(dFdx(position), dFdy(position));
    // Hand pixels: drawn after the depth clear (depth < 1), or in front of the depth without the hand.
    if (depth >= 1.0) discard;
    if (Captured != 0 && depth >= textureLod(NoHandDepth, gl_FragCoord.xy / Size, 0.0).r - 0.00001) discard;

    float normalLength = length(normal);
    normal = normalLength > 0.0 ? normal / normalLength : normalize(-position);
    if (dot(normal, position) > 0.0) normal = -normal;

    vec3 sum = vec3(0.0);
    for (int i = 0; i < 16; i++) {
        if (i >= Count) break;
        vec4 light = Lights[i * 2];
        vec3 toLight = light.xyz - position;
        float dist = length(toLight);
        if (dist >= light.w) continue;
        float lambert = dist > 0.0001 ? max(dot(normal, toLight / dist), 0.0) : 1.0;
        float r = dist / light.w;
        float amount = (1.0 - r) * (1.0 - r) * (1.0 + 2.0 * r) / (1.0 + DistanceFalloff * dist * dist) * lambert;
        sum += Lights[i * 2 + 1].rgb * amount;
    }

    vec3 scene = texelFetch(Scene, pixel, 0).rgb;
    vec3 response = mix(scene, max(scene, vec3(0.5)), NightVisibility);
    fragColor = vec4(Exposure * sum * response, 0.0);
}
