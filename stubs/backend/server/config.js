// Stands in for the app's hosted Parse backend: configuration of the local parse-server.
// The parse-server CLI require()s this file, so paths and ports are computed here.
const path = require('path');

const parsePort = Number(process.env.BAE_PARSE_PORT || 1337);
const pgPort = Number(process.env.BAE_PG_PORT || 5433);
const serverURL = `http://127.0.0.1:${parsePort}/parse`;

module.exports = {
  appId: 'baeAppId',
  masterKey: 'baeMasterKey',
  clientKey: 'baeClientKey',
  databaseURI: `postgres://parse:parse@127.0.0.1:${pgPort}/parse`,
  serverURL,
  publicServerURL: serverURL,
  host: '127.0.0.1',
  port: parsePort,
  mountPath: '/parse',
  cloud: path.join(__dirname, 'cloud', 'main.js'),
  allowClientClassCreation: true,
  // Match participants read each other's _User rows (name, pictures): users are publicly readable.
  enforcePrivateUsers: false,
  // Logs and uploaded files go under the working directory (start runs it in run/parse).
  logsFolder: './logs',
  filesAdapter: {
    module: '@parse/fs-files-adapter',
    options: { filesSubDirectory: 'bae' },
  },
  // Pushes are accepted and recorded in _PushStatus; nothing leaves the machine.
  push: { adapter: require('./push-adapter') },
  // "facebook" authData is checked against the local Graph stand-in, not Facebook.
  auth: {
    facebook: { module: path.join(__dirname, 'auth', 'facebook-local.js') },
  },
};
