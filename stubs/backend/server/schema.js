// Stands in for the database schema of the app's hosted Parse backend: creates the classes and
// columns that are queried before any row may hold them (PostgreSQL fails a query on a column
// that does not exist). Run by ../start once parse-server answers; adds only what is missing,
// through the REST schema API, so classes keep parse-server's default permissions.
const { serverURL, appId, masterKey } = require('./config');

const classes = {
  _User: { accountKitUserId: { type: 'String' }, Location: { type: 'GeoPoint' }, age: { type: 'Number' }, gender: { type: 'String' } },
  _Installation: { user: { type: 'Pointer', targetClass: '_User' } },
  Settings: { userId: { type: 'String' } },
  ProfilePrivacy: { userId: { type: 'String' }, type: { type: 'Number' } },
  Match: { users: { type: 'Array' }, messagesCount: { type: 'Number' }, lastMessageSent: { type: 'Date' } },
  Message: { matchId: { type: 'String' } },
};
const headers = { 'X-Parse-Application-Id': appId, 'X-Parse-Master-Key': masterKey, 'Content-Type': 'application/json' };

(async () => {
  for (const [className, fields] of Object.entries(classes)) {
    const found = await fetch(`${serverURL}/schemas/${className}`, { headers });
    const existing = found.ok ? (await found.json()).fields : null;
    const missing = Object.fromEntries(Object.entries(fields).filter(([name]) => !existing || !existing[name]));
    if (Object.keys(missing).length > 0) {
      const res = await fetch(`${serverURL}/schemas/${className}`,
        { method: existing ? 'PUT' : 'POST', headers, body: JSON.stringify({ className, fields: missing }) });
      if (!res.ok) {
        throw new Error(`schema of ${className}: ${await res.text()}`);
      }
    }
  }
})().catch((e) => {
  console.error(e.message);
  process.exit(1);
});
