#!/usr/bin/env node
// Stands in for Facebook's Graph API (https://graph.<facebook domain>/v2.8/...) as the app and the
// backend call it: the user (/me), albums, photos and their images, friends. Answers from data.json.
// Node's built-in modules only.
//
//   node server.js --dir <run dir> --port 443 --data data.json
//
// At start it makes a self-signed certificate for graph.fb.test (openssl), a PKCS12 trust store of it
// (keytool) and a hosts file "127.0.0.1 localhost graph.fb.test", all in --dir (the test JVM uses them through
// -Djdk.net.hosts.file and -Djavax.net.ssl.trustStore), listens on 127.0.0.1:<port>, writes <dir>/server.pid
// and prints "READY <port>".
//
// data.json: users by id; a user with a "token" can call the API with it (access_token). A user's albums
// give their number of photos; the photos are made up from it (ids <album id><nnn>), and every image is a
// small PNG of one colour.
'use strict';
const https = require('https');
const fs = require('fs');
const path = require('path');
const zlib = require('zlib');
const { execFileSync } = require('child_process');

const HOST = 'graph.fb.test';

function arg(name, dflt) {
  const i = process.argv.indexOf('--' + name);
  return i > 0 ? process.argv[i + 1] : dflt;
}
const DIR = path.resolve(arg('dir', path.join(__dirname, 'run')));
const PORT = Number(arg('port', '443'));
const DATA_FILE = path.resolve(arg('data', path.join(__dirname, 'data.json')));

function prepare() {
  fs.mkdirSync(DIR, { recursive: true });
  const key = path.join(DIR, 'key.pem'), cert = path.join(DIR, 'cert.pem'), store = path.join(DIR, 'truststore.p12');
  for (const f of [key, cert, store]) fs.rmSync(f, { force: true });
  execFileSync('openssl', ['req', '-x509', '-newkey', 'rsa:2048', '-nodes', '-keyout', key, '-out', cert,
    '-days', '30', '-subj', '/CN=' + HOST, '-addext', 'subjectAltName=DNS:' + HOST], { stdio: 'pipe' });
  execFileSync('keytool', ['-importcert', '-noprompt', '-alias', 'graph-standin', '-file', cert,
    '-keystore', store, '-storetype', 'PKCS12', '-storepass', 'changeit'], { stdio: 'pipe' });
  fs.writeFileSync(path.join(DIR, 'hosts'), '127.0.0.1 localhost ' + HOST + '\n');
  return { key: fs.readFileSync(key), cert: fs.readFileSync(cert) };
}

// ---------- images: a PNG of one colour ----------
const CRC = Array.from({ length: 256 }, (_, n) => {
  let c = n;
  for (let k = 0; k < 8; k++) c = c & 1 ? 0xedb88320 ^ (c >>> 1) : c >>> 1;
  return c >>> 0;
});
function crc32(buf) {
  let c = 0xffffffff;
  for (const b of buf) c = CRC[(c ^ b) & 0xff] ^ (c >>> 8);
  return (c ^ 0xffffffff) >>> 0;
}
function png(width, height, rgb) {
  const chunk = (type, data) => {
    const len = Buffer.alloc(4); len.writeUInt32BE(data.length);
    const body = Buffer.concat([Buffer.from(type, 'ascii'), data]);
    const crc = Buffer.alloc(4); crc.writeUInt32BE(crc32(body));
    return Buffer.concat([len, body, crc]);
  };
  const ihdr = Buffer.alloc(13);
  ihdr.writeUInt32BE(width, 0); ihdr.writeUInt32BE(height, 4);
  ihdr[8] = 8; ihdr[9] = 2; // 8 bits, RGB
  const row = Buffer.alloc(1 + width * 3);
  for (let x = 0; x < width; x++) row.set(rgb, 1 + x * 3);
  const raw = Buffer.concat(Array(height).fill(row));
  return Buffer.concat([Buffer.from([137, 80, 78, 71, 13, 10, 26, 10]), chunk('IHDR', ihdr),
    chunk('IDAT', zlib.deflateSync(raw)), chunk('IEND', Buffer.alloc(0))]);
}
const colour = id => { const h = crc32(Buffer.from(id)); return [h & 0xff, (h >>> 8) & 0xff, (h >>> 16) & 0xff]; };

// ---------- Graph objects from the data file ----------
function objects(origin) {
  const data = JSON.parse(fs.readFileSync(DATA_FILE, 'utf8')); // read per request: edit freely
  const byId = {}, byToken = {};
  for (const [id, u] of Object.entries(data.users)) {
    const albums = (u.albums || []).map(a => Object.assign({}, a, {
      photos: Array.from({ length: a.photos }, (_, i) => {
        const pid = a.id + String(i + 1).padStart(3, '0');
        return { id: pid, picture: `${origin}/img/${pid}/picture.png`, source: `${origin}/img/${pid}/source.png`,
          created_time: a.created_time };
      }),
    }));
    const user = Object.assign({ id }, u, {
      picture: { data: { url: `${origin}/img/${id}/picture.png`, is_silhouette: false } }, albums });
    delete user.token;
    byId[id] = { type: 'user', value: user };
    if (u.token) byToken[u.token] = id;
    for (const album of albums) {
      byId[album.id] = { type: 'album', value: album };
      for (const photo of album.photos) byId[photo.id] = { type: 'photo', value: photo };
    }
  }
  return { byId, byToken };
}

const albumView = a => Object.assign({ id: a.id, name: a.name, created_time: a.created_time, count: a.photos.length },
  a.photos.length ? { cover_photo: { id: a.photos[0].id, created_time: a.created_time } } : {});
const friendsOf = (user, byId) => (user.friends || []).filter(id => byId[id]).map(id => byId[id].value);

// "id,picture.width(100).height(100),cover_photo{id}" -> ["id", "picture", "cover_photo"]
function fieldNames(fields) {
  const names = [];
  let depth = 0, cur = '';
  for (const ch of fields) {
    if (ch === '{' || ch === '(') depth++;
    if (ch === '}' || ch === ')') depth--;
    if (ch === ',' && depth === 0) { names.push(cur); cur = ''; } else cur += ch;
  }
  names.push(cur);
  return names.map(s => s.trim().replace(/[.{(].*$/, '')).filter(Boolean);
}
function pick(obj, fields, dflt) {
  const out = {};
  for (const f of fieldNames(fields || dflt)) if (obj[f] !== undefined) out[f] = obj[f];
  return out;
}

const b64 = s => Buffer.from(s, 'utf8').toString('base64');
const unb64 = s => Buffer.from(s, 'base64').toString('utf8');

// An edge page: limit (default 25) and "after" cursor (base64 of the last id), paging.next while more follow.
function page(items, params, selfUrl, dflt) {
  const limit = Math.max(1, Math.min(100, Number(params.limit) || 25));
  let start = 0;
  if (params.after) { const i = items.findIndex(x => x.id === unb64(params.after)); start = i < 0 ? items.length : i + 1; }
  const slice = items.slice(start, start + limit);
  const out = { data: slice.map(x => pick(x, params.fields, dflt)) };
  if (slice.length) {
    out.paging = { cursors: { before: b64(slice[0].id), after: b64(slice[slice.length - 1].id) } };
    if (start + limit < items.length) {
      const next = new URL(selfUrl);
      next.searchParams.set('after', out.paging.cursors.after);
      out.paging.next = next.toString();
    }
  }
  return out;
}

function graphError(status, message, type, code) {
  return { status, json: { error: { message, type, code, fbtrace_id: 'standin' } } };
}

function graph(method, parts, params, selfUrl, origin) {
  const { byId, byToken } = objects(origin);
  const me = byToken[params.access_token];
  if (method !== 'GET') return graphError(400, 'Unsupported ' + method + ' request.', 'GraphMethodException', 100);
  if (!me) return graphError(400, 'Invalid OAuth access token.', 'OAuthException', 190);
  const node = byId[parts[0] === 'me' ? me : parts[0]];
  if (!node || parts.length > 2) return graphError(404, '(#803) Some of the aliases you requested do not exist: ' + parts.join('/'), 'OAuthException', 803);
  const edge = parts[1];
  if (!edge) {
    const value = node.type === 'album' ? albumView(node.value) : node.value;
    return { status: 200, json: Object.assign(pick(value, params.fields, node.type === 'user' ? 'id,name' : 'id'), { id: value.id }) };
  }
  if (node.type === 'user' && edge === 'albums') return { status: 200, json: page(node.value.albums.map(albumView), params, selfUrl, 'id,name,created_time') };
  if (node.type === 'user' && edge === 'friends') {
    const friends = friendsOf(node.value, byId);
    return { status: 200, json: Object.assign(page(friends, params, selfUrl, 'id,name'), { summary: { total_count: friends.length } }) };
  }
  if (node.type === 'album' && edge === 'photos') return { status: 200, json: page(node.value.photos, params, selfUrl, 'id,created_time') };
  return graphError(400, '(#100) Tried accessing nonexisting field (' + edge + ')', 'OAuthException', 100);
}

const tls = prepare();
const server = https.createServer(tls, (req, res) => {
  req.resume(); // bodies (the SDK's app events) are not read
  req.on('end', () => {
    const origin = 'https://' + (req.headers.host || HOST);
    const url = new URL(req.url, origin);
    const parts = url.pathname.split('/').filter(Boolean);
    let status, body, type = 'application/json; charset=UTF-8';
    try {
      const img = /^\/img\/(\w+)\/(picture|source)\.png$/.exec(url.pathname);
      if (img) {
        status = 200; type = 'image/png';
        body = img[2] === 'source' ? png(64, 48, colour(img[1])) : png(16, 16, colour(img[1]));
      } else {
        if (/^v\d+\.\d+$/.test(parts[0] || '')) parts.shift();
        const r = graph(req.method, parts, Object.fromEntries(url.searchParams), url.toString(), origin);
        status = r.status; body = JSON.stringify(r.json);
      }
    } catch (e) {
      status = 500; body = JSON.stringify({ error: { message: String(e), type: 'StandInError', code: 1 } });
    }
    res.writeHead(status, { 'Content-Type': type, 'Content-Length': Buffer.byteLength(body) });
    res.end(body);
    process.stdout.write(`${new Date().toISOString()} ${req.method} ${url.pathname}${url.search.replace(/access_token=[^&]*/, 'access_token=…')} ${status}\n`);
  });
});
server.listen(PORT, '127.0.0.1', () => {
  fs.writeFileSync(path.join(DIR, 'server.pid'), String(process.pid));
  process.stdout.write('READY ' + PORT + '\n');
});
for (const sig of ['SIGTERM', 'SIGINT']) process.on(sig, () => {
  fs.rmSync(path.join(DIR, 'server.pid'), { force: true });
  process.exit(0);
});
