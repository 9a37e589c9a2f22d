// Builds files/map/world-geometry.bin, the world map that WorldGeometryCodec decodes.
//
//   npm install --prefix /tmp/mapdata world-atlas@2.0.2 world-countries@5.1.0 topojson-client@3.1.0
//   node tools/map/build-world-geometry.js /tmp/mapdata/node_modules \
//     001_brivofen/src/main/resources/composeResources/com.brivofen.ui.resources/files/map/world-geometry.bin
//
// Sources: country shapes from world-atlas (Natural Earth 1:110m admin-0, public domain), ISO codes
// from world-countries (ODbL 1.0). Shapes without an ISO code of their own (N. Cyprus, Somaliland)
// are merged into the ISO country whose territory they are (CYP, SOM); Kosovo is matched by name.
//
// Format (see WorldGeometryCodec.kt), little-endian:
//   "VVWG" · u8 version 1 · u8 lodCount · u16 0 · u32 countryCount · u32 scale · u32 lodTolerance[k]
//   · u32 totalRings · u32 totalVertices, then per country
//   code[3] · iso2[2] · u8 len · name · u8 len · abbrev · i32 labelX · i32 labelY · varint polygons,
//   per polygon varint rings, per ring varint vertices then per vertex
//   varint (zigzag(dx) << 2 | lod) · varint zigzag(dy), deltas restarting at 0 in every ring.
// Coordinates are degrees × SCALE. A vertex's lod is the coarsest level that keeps it: level k keeps
// the Douglas–Peucker points of tolerance LOD_TOLERANCES[k] (grid units), so level 0 is the coarsest.
// Countries are written largest first, so their labels win collisions.
'use strict';
const path = require('path');
const fs = require('fs');
const { createRequire } = require('module');

const [modulesDir, outFile] = process.argv.slice(2);
if (!modulesDir || !outFile) {
  console.error('usage: node build-world-geometry.js NODE_MODULES_DIR OUT_FILE');
  process.exit(2);
}
const load = createRequire(path.resolve(modulesDir) + path.sep);
const topology = load('world-atlas/countries-110m.json');
const countries = load('world-countries');
const topojson = load('topojson-client');

const SCALE = 1000;
const LOD_TOLERANCES = [40, 20, 0];
const MERGED_INTO = { 'N. Cyprus': 'CYP', Somaliland: 'SOM' };

// ISO record per atlas geometry: by numeric code, else by common name.
const byNumeric = new Map(countries.filter((c) => c.ccn3).map((c) => [c.ccn3, c]));
const byName = new Map(countries.map((c) => [c.name.common, c]));
const groups = new Map();
for (const geometry of topology.objects.countries.geometries) {
  const name = geometry.properties.name;
  const iso = MERGED_INTO[name]
    ? countries.find((c) => c.cca3 === MERGED_INTO[name])
    : byNumeric.get(geometry.id) || byName.get(name);
  if (!iso) throw new Error(`no ISO code for ${name} (${geometry.id})`);
  const group = groups.get(iso.cca3) || { iso, name: null, geometries: [] };
  if (!MERGED_INTO[name]) group.name = name;
  group.geometries.push(geometry);
  groups.set(iso.cca3, group);
}

const records = [];
for (const { iso, name, geometries } of groups.values()) {
  const geo = geometries.length === 1
    ? topojson.feature(topology, geometries[0]).geometry
    : topojson.merge(topology, geometries);
  const polygons = (geo.type === 'Polygon' ? [geo.coordinates] : geo.coordinates)
    .flatMap(splitAtAntimeridian)
    .map((polygon) => polygon.map(toGridRing).filter((ring) => ring.length >= 3))
    .filter((rings) => rings.length > 0);
  const largest = polygons.reduce((a, b) => (area(b[0]) > area(a[0]) ? b : a));
  records.push({
    code: iso.cca3,
    iso2: iso.cca2,
    name,
    abbrev: iso.cca3,
    label: labelPoint(largest),
    polygons,
    area: polygons.reduce((sum, rings) => sum + area(rings[0]), 0),
  });
}
records.sort((a, b) => b.area - a.area);

// An outer ring that crosses ±180° twice (Fiji, eastern Russia) becomes two polygons, one on each
// side, so no edge runs across the whole map. Antarctica's single crossing is its southern edge.
function splitAtAntimeridian([outer, ...holes]) {
  const points = outer.slice(0, -1);
  const n = points.length;
  const jumps = points.map((_, i) => i).filter((i) => Math.abs(points[(i + 1) % n][0] - points[i][0]) > 180);
  if (jumps.length !== 2) return [[outer, ...holes]];
  const sides = [[], []];
  for (let k = 0; k < n; k++) sides[k < jumps[1] - jumps[0] ? 0 : 1].push(points[(jumps[0] + 1 + k) % n]);
  return [[sides[0], ...holes], [sides[1]]];
}

// Degrees to grid units, without GeoJSON's closing point and repeated points.
function toGridRing(ring) {
  const out = [];
  for (const [lon, lat] of ring) {
    const p = [Math.round(lon * SCALE), Math.round(lat * SCALE)];
    const last = out[out.length - 1];
    if (!last || last[0] !== p[0] || last[1] !== p[1]) out.push(p);
  }
  const first = out[0];
  const last = out[out.length - 1];
  if (out.length > 1 && first[0] === last[0] && first[1] === last[1]) out.pop();
  return out;
}

function area(ring) {
  let sum = 0;
  for (let i = 0, j = ring.length - 1; i < ring.length; j = i++) {
    sum += ring[j][0] * ring[i][1] - ring[i][0] * ring[j][1];
  }
  return Math.abs(sum / 2);
}

// Centroid of the outer ring; when that falls outside the polygon (or in a hole), the middle of the
// widest inside span on the centroid's row.
function labelPoint(rings) {
  const outer = rings[0];
  let cx = 0;
  let cy = 0;
  let a = 0;
  for (let i = 0, j = outer.length - 1; i < outer.length; j = i++) {
    const f = outer[j][0] * outer[i][1] - outer[i][0] * outer[j][1];
    cx += (outer[j][0] + outer[i][0]) * f;
    cy += (outer[j][1] + outer[i][1]) * f;
    a += f;
  }
  const centroid = [Math.round(cx / (3 * a)), Math.round(cy / (3 * a))];
  const xs = [];
  for (const ring of rings) {
    for (let i = 0, j = ring.length - 1; i < ring.length; j = i++) {
      const [x0, y0] = ring[j];
      const [x1, y1] = ring[i];
      if ((y1 > centroid[1]) !== (y0 > centroid[1])) {
        xs.push(x0 + ((centroid[1] - y0) * (x1 - x0)) / (y1 - y0));
      }
    }
  }
  xs.sort((p, q) => p - q);
  let best = null;
  for (let i = 0; i + 1 < xs.length; i += 2) {
    if (xs[i] <= centroid[0] && centroid[0] <= xs[i + 1]) return centroid;
    if (!best || xs[i + 1] - xs[i] > best[1] - best[0]) best = [xs[i], xs[i + 1]];
  }
  return best ? [Math.round((best[0] + best[1]) / 2), centroid[1]] : centroid;
}

// Douglas–Peucker significance per vertex of a closed ring: a vertex survives tolerance t while its
// value is above t. Children never exceed their parent, so the levels nest.
function significance(ring) {
  const n = ring.length;
  const sig = new Float64Array(n);
  let far = 0;
  for (let i = 1; i < n; i++) if (dist2(ring[i], ring[0]) > dist2(ring[far], ring[0])) far = i;
  sig[0] = Infinity;
  sig[far] = Infinity;
  const stack = [[0, far, Infinity], [far, n, Infinity]];
  while (stack.length) {
    const [from, to, bound] = stack.pop();
    let best = -1;
    let bestDist = -1;
    for (let k = from + 1; k < to; k++) {
      const d = segmentDistance(ring[k], ring[from], ring[to % n]);
      if (d > bestDist) {
        bestDist = d;
        best = k;
      }
    }
    if (best < 0) continue;
    sig[best] = Math.min(bestDist, bound);
    stack.push([from, best, sig[best]], [best, to, sig[best]]);
  }
  // Every ring keeps at least three vertices on the coarsest level, so it stays an area there.
  const order = [...sig.keys()].sort((p, q) => sig[q] - sig[p]);
  for (const i of order.slice(0, 3)) sig[i] = Infinity;
  return sig;
}

function dist2(p, q) {
  return (p[0] - q[0]) ** 2 + (p[1] - q[1]) ** 2;
}

function segmentDistance(p, a, b) {
  const len2 = dist2(a, b);
  if (len2 === 0) return Math.sqrt(dist2(p, a));
  const t = Math.max(0, Math.min(1, ((p[0] - a[0]) * (b[0] - a[0]) + (p[1] - a[1]) * (b[1] - a[1])) / len2));
  return Math.sqrt(dist2(p, [a[0] + t * (b[0] - a[0]), a[1] + t * (b[1] - a[1])]));
}

// Encoding.
const body = [];
let totalRings = 0;
let totalVertices = 0;
const zigzag = (v) => (v << 1) ^ (v >> 31);
function u8(v) { body.push(v & 0xff); }
function i32(v, out = body) { for (let s = 0; s < 32; s += 8) out.push((v >>> s) & 0xff); }
function varint(v) {
  let rest = v >>> 0;
  while (rest >= 0x80) {
    body.push((rest & 0x7f) | 0x80);
    rest >>>= 7;
  }
  body.push(rest);
}
function text(s, fixed) {
  const bytes = Buffer.from(s, 'utf8');
  if (fixed !== undefined && bytes.length !== fixed) throw new Error(`'${s}' is not ${fixed} bytes`);
  if (fixed === undefined) u8(bytes.length);
  for (const b of bytes) u8(b);
}

for (const r of records) {
  text(r.code, 3);
  text(r.iso2, 2);
  text(r.name);
  text(r.abbrev);
  i32(r.label[0]);
  i32(r.label[1]);
  varint(r.polygons.length);
  for (const rings of r.polygons) {
    varint(rings.length);
    for (const ring of rings) {
      const sig = significance(ring);
      const kept = [];
      ring.forEach((p, i) => {
        const lod = LOD_TOLERANCES.findIndex((t) => sig[i] > t);
        if (lod >= 0) kept.push([p[0], p[1], lod]);
      });
      varint(kept.length);
      let x = 0;
      let y = 0;
      for (const [px, py, lod] of kept) {
        varint((zigzag(px - x) << 2) | lod);
        varint(zigzag(py - y));
        x = px;
        y = py;
      }
      totalRings++;
      totalVertices += kept.length;
    }
  }
}

const header = [...Buffer.from('VVWG'), 1, LOD_TOLERANCES.length, 0, 0];
for (const v of [records.length, SCALE, ...LOD_TOLERANCES, totalRings, totalVertices]) i32(v, header);
fs.writeFileSync(outFile, Buffer.from([...header, ...body]));
console.error(`${outFile}: ${records.length} countries, ${totalRings} rings, ${totalVertices} vertices, ` +
  `${header.length + body.length} bytes`);
