#version 150

// World light pass: tiled point lights added (blend ONE, ONE on RGB) over the copied frame.
uniform sampler2D Scene;
uniform sampler2D Depth;
uniform sampler2D Lights;     // 2 x 256 RGBA32F: texel 0 = view xyz + radius, texel 1 = rgb
uniform usampler2D Tiles;     // 33 x 576 R16UI: row = tile y * 32 + x, texel 0 = count, then light rows
uniform sampler2D NoHandDepth;
uniform int HasNoHandDepth;
uniform mat4 InverseProjection;
uniform mat4 Projection;
uniform vec2 Size;
uniform vec4 Warp;            // centre xy, band xy
uniform float WarpGain;
uniform float Exposure;
uniform float NightVisibility;
uniform float DistanceFalloff;
uniform int ContactShadows;

in vec2 texCoord;
out vec4 fragColor;

// LightTiles.warp / unwarp for one axis.
float warpAxis(float v, float c, float b, float g) {
    float lo = c - b / g, hi = c + b / g;
    if (v < lo) return v * (c - b) / max(lo, 0.00001);
    if (v > hi) return c + b + (v - hi) * (1.0 - c - b) / max(1.0 - hi, 0.00001);
    return c + (v - c) * g;
}

float unwarpAxis(float v, float c, float b, float g) {
    float lo = c - b, hi = c + b;
    if (v < lo) return v * (c - b / g) / max(lo, 0.00001);
    if (v > hi) return c + b / g + (v - hi) * (1.0 - c - b / g) / max(1.0 - hi, 0.00001);
    return c + (v - c) / g;
}

vec2 toScreen(vec2 uv) {
    return WarpGain > 1.0 ? vec2(warpAxis(uv.x, Warp.x, Warp.z, WarpGain), warpAxis(uv.y, Warp.y, Warp.w, WarpGain)) : uv;
}

vec2 fromScreen(vec2 uv) {
    return WarpGain > 1.0 ? vec2(unwarpAxis(uv.x, Warp.x, Warp.z, WarpGain), unwarpAxis(uv.y, Warp.y, Warp.w, WarpGain)) : uv;
}

vec3 viewPosition(vec2 uv, float depth) {
    vec4 view = InverseProjection * vec4(vec3(uv, depth) * 2.0 - 1.0, 1.0);
    return view.xyz / view.w;
}

// Marches from the surface toward the light through the depth snapshot; true when nearer geometry
// (in front of the ray by more than a bias, within a plausible thickness) covers part of the way.
bool occluded(vec3 from, vec3 to) {
    const int STEPS = 10;
    for (int i = 1; i < STEPS; i++) {
        vec3 p = mix(from, to, float(i) / float(STEPS));
        if (p.z > -0.05) break;
        vec4 clip = Projection * vec4(p, 1.0);
        vec2 uv = clip.xy / clip.w * 0.5 + 0.5;
        if (any(lessThan(uv, vec2(0.0))) || any(greaterThan(uv, vec2(1.0)))) break;
        float depth = textureLod(Depth, toScreen(uv), 0.0).r;
        if (depth >= 1.0) continue;
        float gap = viewPosition(uv, depth).z - p.z;
        if (gap > 0.02 - 0.004 * p.z && gap < 1.5) return true;
    }
    return false;
}

void main() {
    ivec2 pixel = ivec2(gl_FragCoord.xy);
    float depth = texelFetch(Depth, pixel, 0).r;
    vec3 position = viewPosition(fromScreen(texCoord), depth);
    vec3 normal = cross(dFdx(position), dFdy(position));
    if (depth >= 1.0) discard;
    if (HasNoHandDepth != 0 && abs(textureLod(NoHandDepth, gl_FragCoord.xy / Size, 0.0).r - depth) > 0.00001) discard;

    float normalLength = length(normal);
    normal = normalLength > 0.0 ? normal / normalLength : normalize(-position);
    if (dot(normal, position) > 0.0) normal = -normal;

    ivec2 tile = clamp(ivec2(floor(gl_FragCoord.xy / Size * vec2(32.0, 18.0))), ivec2(0), ivec2(31, 17));
    int row = tile.y * 32 + tile.x;
    int count = int(texelFetch(Tiles, ivec2(0, row), 0).r);
    vec3 start = position + normal * (0.01 - 0.002 * position.z);
    vec3 sum = vec3(0.0);
    for (int i = 1; i <= 32; i++) {
        if (i > count) break;
        int index = int(texelFetch(Tiles, ivec2(i, row), 0).r);
        vec4 light = texelFetch(Lights, ivec2(0, index), 0);
        vec3 toLight = light.xyz - position;
        float dist = length(toLight);
        if (dist >= light.w) continue;
        float lambert = dist > 0.0001 ? max(dot(normal, toLight / dist), 0.0) : 1.0;
        if (lambert <= 0.0) continue;
        float r = dist / light.w;
        float amount = (1.0 - r) * (1.0 - r) * (1.0 + 2.0 * r) / (1.0 + DistanceFalloff * dist * dist) * lambert;
        if (ContactShadows != 0 && occluded(start, light.xyz)) amount *= 0.15;
        sum += texelFetch(Lights, ivec2(1, index), 0).rgb * amount;
    }

    vec3 scene = texelFetch(Scene, pixel, 0).rgb;
    vec3 response = mix(scene, max(scene, vec3(0.5)), NightVisibility);
    fragColor = vec4(Exposure * sum * response, 0.0);
}
