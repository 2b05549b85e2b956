// Stands in for parse-server's "facebook" auth adapter, which checks tokens with graph.facebook.com:
// this one asks the local Graph stand-in (../../graph/server.js) instead. authData {id, access_token} is
// valid when GET /me with that token answers that id. graphGet is also used by cloud/main.js.
const fs = require('fs');
const https = require('https');
const path = require('path');

const GRAPH_DIR = process.env.BAE_GRAPH_DIR || path.join(__dirname, '..', '..', 'run', 'graph');
const GRAPH_PORT = Number(process.env.BAE_GRAPH_PORT || 443);

// GET https://graph.fb.test/v2.8/<graphPath> with the token; resolves to the parsed answer.
function graphGet(graphPath, accessToken) {
  const sep = graphPath.includes('?') ? '&' : '?';
  return new Promise((resolve, reject) => {
    https.get({
      host: '127.0.0.1', port: GRAPH_PORT, servername: 'graph.fb.test', headers: { host: 'graph.fb.test' },
      path: '/v2.8/' + graphPath + sep + 'access_token=' + encodeURIComponent(accessToken),
      ca: fs.readFileSync(path.join(GRAPH_DIR, 'cert.pem')),
    }, (res) => {
      let text = '';
      res.setEncoding('utf8');
      res.on('data', (c) => { text += c; });
      res.on('end', () => {
        try {
          const json = JSON.parse(text);
          if (json.error) reject(new Error(json.error.message)); else resolve(json);
        } catch (e) { reject(e); }
      });
    }).on('error', reject);
  });
}

module.exports = {
  validateAuthData(authData) {
    const Parse = require('parse/node').Parse;
    const invalid = () => new Parse.Error(Parse.Error.OBJECT_NOT_FOUND, 'Facebook auth is invalid for this user.');
    if (!authData || !authData.id || typeof authData.access_token !== 'string') {
      return Promise.reject(invalid());
    }
    return graphGet('me?fields=id', authData.access_token).then(
      (me) => { if (me.id !== authData.id) throw invalid(); },
      () => { throw invalid(); });
  },
  validateAppId() {
    return Promise.resolve();
  },
  graphGet,
};
