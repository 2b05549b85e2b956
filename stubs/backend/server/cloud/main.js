// Stands in for the cloud code of the app's hosted Parse backend: the cloud functions the app
// calls, computed from the data. Errors the app interprets are code 141 carrying
// {code, message, ...} as JSON in the message (ParseErrorHandler.java).
const crypto = require('crypto');
const { graphGet } = require('../auth/facebook-local.js');

const master = { useMasterKey: true };

function appError(code, message, extra) {
  return new Parse.Error(Parse.Error.SCRIPT_FAILED, JSON.stringify(Object.assign({ code, message }, extra)));
}

// The caller with all its fields and its Settings.
function currentUser(request) {
  if (!request.user) {
    throw new Parse.Error(Parse.Error.SESSION_MISSING, 'A session token is required.');
  }
  return new Parse.Query(Parse.User).include('settings').get(request.user.id, master);
}

function getUser(id) {
  return new Parse.Query(Parse.User).include('settings').get(id, master);
}

// A Settings value of the user, or the default when unset.
function setting(user, key, dflt) {
  const settings = user.get('settings');
  const value = settings && settings.get(key);
  return value === undefined || value === null ? dflt : value;
}

// Whether user wants to see someone of that gender (Settings.male/female, else _User.preferences).
function wants(user, gender) {
  const settings = user.get('settings');
  const prefs = settings ? settings.attributes : (user.get('preferences') || {});
  return prefs[gender] === true;
}

function push(userId, data) {
  const where = new Parse.Query(Parse.Installation).equalTo('user', Parse.User.createWithoutData(userId));
  data.parsePushId = crypto.randomBytes(10).toString('hex');
  return Parse.Push.send({ where, data }, master);
}

function participants(match, userIds) {
  const ids = match.get('users').map((u) => u.id);
  if (!userIds.every((id) => ids.includes(id))) {
    throw new Parse.Error(Parse.Error.OBJECT_NOT_FOUND, 'Not a participant of this match.');
  }
}

// ---- Account Kit: the code is "akcode:" + e-mail; the Account Kit id is derived from the e-mail.
function redeem(code) {
  if (typeof code !== 'string' || !code.startsWith('akcode:')) {
    throw appError(Parse.Error.OBJECT_NOT_FOUND, 'Invalid Account Kit authorization code.');
  }
  const email = code.slice('akcode:'.length).trim().toLowerCase();
  return { email, id: 'ak' + crypto.createHash('sha256').update(email).digest('hex').slice(0, 16) };
}

async function newSessionToken(user) {
  const sessionToken = 'r:' + crypto.randomBytes(16).toString('hex');
  await Parse.CoreManager.getRESTController().request('POST', 'sessions', {
    sessionToken,
    user: user.toPointer(),
    createdWith: { action: 'login', authProvider: 'accountkit' },
    expiresAt: { __type: 'Date', iso: new Date(Date.now() + 365 * 24 * 3600 * 1000).toISOString() },
  }, master);
  return sessionToken;
}

Parse.Cloud.define('accountKitSignUp', async (request) => {
  const ak = redeem(request.params.authorizationCode);
  const taken = await Parse.Query.or(
    new Parse.Query(Parse.User).equalTo('email', ak.email),
    new Parse.Query(Parse.User).equalTo('username', ak.email),
    new Parse.Query(Parse.User).equalTo('accountKitUserId', ak.id)).first(master);
  if (taken) {
    // Unwrapped (code 202): the sign-up caller skips its generic toast only for 202/203/210.
    throw new Parse.Error(Parse.Error.USERNAME_TAKEN, 'Account already exists for this email address.');
  }
  const user = new Parse.User();
  user.set({ username: ak.email, email: ak.email, password: crypto.randomBytes(24).toString('hex'), accountKitUserId: ak.id });
  await user.save(null, master);
  return newSessionToken(user);
});

Parse.Cloud.define('accountKitLogin', async (request) => {
  const ak = redeem(request.params.authorizationCode);
  const user = await new Parse.Query(Parse.User).equalTo('accountKitUserId', ak.id).first(master);
  if (!user) {
    throw appError(210, 'No user found for this Account Kit account.',
      { accountKitUserId: ak.id, accountKitUserEmail: { address: ak.email } });
  }
  return newSessionToken(user);
});

// ---- Swipe deck
Parse.Cloud.define('usersNearby', async (request) => {
  const me = await currentUser(request);
  const location = me.get('Location');
  if (!location) {
    return [];
  }
  const maxAge = setting(me, 'maxAge', 66);
  const query = new Parse.Query(Parse.User)
    .withinMiles('Location', location, setting(me, 'distance', 50))
    .greaterThanOrEqualTo('age', setting(me, 'minAge', 18))
    .containedIn('gender', ['male', 'female'].filter((g) => wants(me, g)))
    .notContainedIn('objectId', [me.id].concat(me.get('likes') || [], me.get('dislikes') || []))
    .include('settings')
    .limit(100);
  if (maxAge < 66) { // 66 stands for "65+"
    query.lessThanOrEqualTo('age', maxAge);
  }
  const users = await query.find(master);
  return users.filter((u) => wants(u, me.get('gender')));
});

Parse.Cloud.define('updateLocation', async (request) => {
  const me = await currentUser(request);
  const { latitude, longitude } = request.params.location;
  me.set('Location', new Parse.GeoPoint(latitude, longitude));
  await me.save(null, master);
  return 'Location updated';
});

Parse.Cloud.define('syncSwipesLeft', async (request) => {
  const me = await currentUser(request);
  me.set('swipesLeft', request.params.swipesLeft);
  if (request.params.enabledForSwiping) {
    me.set('enabledForSwiping', new Date(request.params.enabledForSwiping));
  }
  await me.save(null, master);
  return 'swipesLeft synced: ' + me.get('swipesLeft');
});

Parse.Cloud.define('syncSettings', async (request) => {
  const me = await currentUser(request);
  const settings = me.get('settings');
  if (!settings) {
    // The client saves the Settings it made, and points the user at it, alongside this call.
    return 'No settings to sync';
  }
  for (const key of ['distance', 'minAge', 'maxAge', 'male', 'female', 'notifications',
    'messageNotifications', 'timerNotifications', 'inAppVibrations']) {
    if (request.params[key] !== undefined) {
      settings.set(key, request.params[key]);
    }
  }
  await settings.save(null, master);
  return 'Settings synced';
});

Parse.Cloud.define('dislikeUser', async (request) => {
  const me = await currentUser(request);
  const other = await getUser(request.params.userId);
  me.addUnique('dislikes', other.id);
  me.increment('totalLeftSwipes');
  await me.save(null, master);
  return { status: 'disliked ' + other.id };
});

// A Match of both users (push type 1 to each whose Settings.notifications allows it).
async function createMatch(me, other) {
  const users = [me, other];
  const firstMatch = users.filter((u) => !u.get('hadFirstMatch')).map((u) => u.id);
  const acl = new Parse.ACL();
  const badgesInfo = {};
  for (const u of users) {
    acl.setReadAccess(u.id, true);
    acl.setWriteAccess(u.id, true);
    badgesInfo[u.id] = 0;
  }
  const match = new Parse.Object('Match', {
    users: users.map((u) => Parse.User.createWithoutData(u.id)),
    firstMatch, badgesInfo, messages: [], messagesCount: 0, unread: [],
  });
  match.setACL(acl);
  await match.save(null, master);
  const now = new Date();
  for (const u of users) {
    if (!u.get('hadFirstMatch')) {
      u.set('hadFirstMatch', true);
      u.set('firstMatchDate', now);
    }
    u.increment('matchesCount');
    u.set('lastMatchDate', now);
  }
  await Parse.Object.saveAll(users, master);
  for (const [to, from] of [[me, other], [other, me]]) {
    if (setting(to, 'notifications', true)) {
      const args = { matchId: match.id, otherUserName: from.get('name') || '', otherUserId: from.id, firstMatch: firstMatch.includes(to.id) };
      if (from.get('profilePicture')) {
        args.otherUserPic = from.get('profilePicture').url();
      }
      await push(to.id, { alert: 'You and ' + args.otherUserName + ' are a match!', type: 1, object: { matchId: match.id }, args });
    }
  }
}

Parse.Cloud.define('likeUser', async (request) => {
  const me = await currentUser(request);
  const other = await getUser(request.params.userId);
  me.addUnique('likes', other.id);
  me.increment('totalRightSwipes');
  if (request.params.shouldDecrementSwipes && me.get('swipesLeft') > 0) {
    me.increment('swipesLeft', -1);
  }
  const matched = (other.get('likes') || []).includes(me.id) && !(await new Parse.Query('Match')
    .containsAll('users', [Parse.User.createWithoutData(me.id), Parse.User.createWithoutData(other.id)]).first(master));
  if (matched) {
    await createMatch(me, other);
  } else {
    await me.save(null, master);
  }
  return { status: (matched ? 'matched ' : 'liked ') + other.id, hadFirstMatch: me.get('hadFirstMatch') === true, swipesLeft: me.get('swipesLeft') || 0 };
});

// ---- Matches and chat
Parse.Cloud.define('sendMessage', async (request) => {
  const me = await currentUser(request);
  const { message, matchId, userId } = request.params;
  const match = await new Parse.Query('Match').get(matchId, master);
  participants(match, [me.id, userId]);
  const msg = new Parse.Object('Message', { matchId, sender: me.id, text: String(message.text) });
  msg.setACL(match.getACL());
  await msg.save(null, master);
  const badgesInfo = Object.assign({}, match.get('badgesInfo'));
  badgesInfo[userId] = (badgesInfo[userId] || 0) + 1;
  match.add('messages', msg);
  match.increment('messagesCount');
  match.set('lastMessage', msg);
  match.set('lastMessageSent', msg.createdAt);
  match.set('badgesInfo', badgesInfo);
  match.addUnique('unread', userId);
  await match.save(null, master);
  me.increment('numberOfMessagesSent');
  await me.save(null, master);
  const receiver = await getUser(userId);
  if (setting(receiver, 'messageNotifications', true)) {
    await push(userId, { alert: (me.get('name') || 'New message') + ': ' + msg.get('text'), type: 0, object: { matchId } });
  }
  return 'Message sent';
});

Parse.Cloud.define('areThereUnreadMessages', async (request) => {
  const me = await currentUser(request);
  const matches = await new Parse.Query('Match').containsAll('users', [Parse.User.createWithoutData(me.id)]).limit(1000).find(master);
  const unreadMessages = matches.reduce((sum, m) => sum + ((m.get('badgesInfo') || {})[me.id] || 0), 0);
  return { unreadMessages };
});

Parse.Cloud.define('markMatchAsRead', async (request) => {
  const me = await currentUser(request);
  const match = await new Parse.Query('Match').get(request.params.matchId, master);
  participants(match, [me.id]);
  match.set('badgesInfo', Object.assign({}, match.get('badgesInfo'), { [me.id]: 0 }));
  match.remove('unread', me.id);
  await match.save(null, master);
  return 'Match marked as read';
});

// Facebook friends both users have on the Graph stand-in, asked with each user's own token, as
// [{id?, first_name, picture: {data: {url}}}]; id (Facebook's) only for friends linked to a user of
// the app, those first. [] when either user is not linked to Facebook.
Parse.Cloud.define('mutualFriends', async (request) => {
  const users = [await currentUser(request), await getUser(request.params.otherUserId)];
  const links = users.map((u) => (u.get('authData') || {}).facebook);
  if (!links[0] || !links[1]) {
    return [];
  }
  const [mine, theirs] = await Promise.all(links.map((fb) =>
    graphGet(fb.id + '/friends?fields=id,first_name,picture&limit=100', fb.access_token)));
  const theirIds = new Set(theirs.data.map((f) => f.id));
  const common = mine.data.filter((f) => theirIds.has(f.id));
  // one query each: $in on a field inside authData finds nothing on PostgreSQL
  const onApp = await Promise.all(common.map((f) =>
    new Parse.Query(Parse.User).equalTo('authData.facebook.id', f.id).first(master)));
  const appIds = new Set(common.filter((f, i) => onApp[i]).map((f) => f.id));
  const friend = (f) => Object.assign(appIds.has(f.id) ? { id: f.id } : {},
    { first_name: f.first_name, picture: { data: { url: f.picture.data.url } } });
  return common.filter((f) => appIds.has(f.id)).concat(common.filter((f) => !appIds.has(f.id))).map(friend);
});

Parse.Cloud.define('reportUser', async (request) => {
  const me = await currentUser(request);
  const other = await getUser(request.params.userId);
  const report = new Parse.Object('Report', { userId: other.id, reporterId: me.id });
  report.setACL(new Parse.ACL());
  await report.save(null, master);
  return 'User reported';
});

Parse.Cloud.define('inviteFriends', async (request) => {
  const me = await currentUser(request);
  const invites = (me.get('invites') || []).slice();
  let successful = 0;
  let failed = 0;
  for (const raw of request.params.invites || []) {
    const address = typeof raw === 'string' ? raw.trim() : '';
    if (address && !invites.includes(address)) {
      invites.push(address);
      successful++;
    } else {
      failed++;
    }
  }
  me.set('invites', invites);
  await me.save(null, master);
  return { successful_sends: successful, failed_sends: failed };
});

// A File written over REST without its url cannot be encoded again after a _User trigger
// (parse-server then stops): such files get their url here.
function withUrl(file) {
  return file instanceof Parse.File && !file.url()
    ? Parse.File.fromJSON({ __type: 'File', name: file.name(), url: `${Parse.serverURL}/files/${Parse.applicationId}/${file.name()}` })
    : file;
}

// numberOfPics always equals the user's photo count (profilePicture plus profilePictures).
Parse.Cloud.beforeSave(Parse.User, (request) => {
  const user = request.object;
  for (const key of ['profilePicture', 'profilePictures']) {
    const value = user.get(key);
    if (user.dirty(key) && [].concat(value).some((f) => withUrl(f) !== f)) {
      user.set(key, Array.isArray(value) ? value.map(withUrl) : withUrl(value));
    }
  }
  const count = (user.get('profilePicture') ? 1 : 0) + (user.get('profilePictures') || []).filter(Boolean).length;
  if (user.get('numberOfPics') !== count) {
    user.set('numberOfPics', count);
  }
});
