// Accounts: auth providers, e-mail check, phone codes, campaigns, blocked devices, delete, installations.
const outbox = require('../outbox');
const { E, M, fail, needUser, ptr, q, get, rndHex, derivePassword } = require('./lib');

async function blocked(deviceId) {
  return !!deviceId && !!(await q('BlackListedDevices').equalTo('deviceIdentifier', deviceId).first(M));
}
async function enabledLanguages() {
  const cfg = await Parse.Config.get({ useMasterKey: true });
  return cfg.get('EnabledLanguages') || [];
}
// Sign-up: refused from a blocked device (CampaignTakenByDeviceBefore is not it: a plain 141 "blocked"),
// and with LanguageChanged when the language is not enabled.
Parse.Cloud.beforeSave(Parse.User, async req => {
  const u = req.object;
  if (req.original || req.master) return;
  if (await blocked(u.get('deviceIdentifier'))) throw new Parse.Error(Parse.Error.SCRIPT_FAILED, 'blocked device');
  const lang = u.get('language');
  const langs = await enabledLanguages();
  if (lang && langs.length && !langs.includes(lang)) fail(E.LanguageChanged);
  if (u.get('email')) u.set('email', String(u.get('email')).trim().toLowerCase());
});
Parse.Cloud.beforeLogin(async req => {
  if (await blocked(req.object.get('deviceIdentifier'))) throw new Parse.Error(Parse.Error.SCRIPT_FAILED, 'blocked device');
});

const hits = {};
function rateLimit(key, max) {
  const now = Date.now();
  hits[key] = (hits[key] || []).filter(t => now - t < 60000).concat(now);
  if (hits[key].length > max) throw new Parse.Error(Parse.Error.REQUEST_LIMIT_EXCEEDED, 'Too many requests');
}
function providersOf(u) {
  const a = u.get('authData') || {};
  const out = [];
  if (a.google || u.get('googleId')) out.push('google');
  if (a.apple || u.get('appleId')) out.push('apple');
  if (u.get('phoneSignup') || u.get('mobileUser')) out.push('phone');
  if (u.get('emailSignup') || (!out.length && u.get('email'))) out.push('email');
  return out;
}
Parse.Cloud.define('getUserAuthProviders', async req => {
  const p = req.params;
  const email = String(p.email || '').trim().toLowerCase();
  rateLimit('providers:' + (req.ip || '') + email, 20);
  const queries = [];
  if (email) queries.push(q('_User').equalTo('email', email), q('_User').equalTo('contactEmail', email), q('_User').equalTo('linkedEmail', email));
  if (p.googleAccountId) queries.push(q('_User').equalTo('googleId', p.googleAccountId));
  if (p.appleAccountId) queries.push(q('_User').equalTo('appleId', p.appleAccountId));
  if (!queries.length) throw new Parse.Error(Parse.Error.OBJECT_NOT_FOUND, 'No account');
  const users = await Parse.Query.or(...queries).limit(10).find(M);
  const out = [];
  for (const u of users) for (const provider of providersOf(u)) {
    const item = { provider, username: u.get('username') };
    if (provider === 'phone') item.mobileToken = u.get('phoneNumber') || u.get('username');
    out.push(item);
  }
  if (!out.length) throw new Parse.Error(Parse.Error.OBJECT_NOT_FOUND, 'No account');
  return out;
});
Parse.Cloud.define('validateEmailAddress', async req => {
  const email = String(req.params.email || '').trim();
  return /^[^\s@]+@[^\s@]+\.[^\s@]{2,}$/.test(email) && !/@(example|test)\.invalid$/i.test(email);
});
Parse.Cloud.define('addFbUserVideoTutorial', async req => {
  if (req.user) { req.user.set('videoTutorial', true); await req.user.save(null, M); }
  return true;
});
Parse.Cloud.define('syncUserChannels', async req => {
  const user = needUser(req);
  const channels = ['user_' + user.id, 'lang_' + (user.get('language') || 'en')];
  if (user.get('professional')) channels.push('professionals');
  const installs = await q(Parse.Installation).equalTo('user', user).find(M);
  for (const i of installs) { i.set('channels', channels); await i.save(null, M); }
  return channels;
});
Parse.Cloud.define('deleteUser', async req => {
  const user = needUser(req);
  if (user.get('professional')) return { hasError: true, errorCode: E.ErrorModifyingUserData };
  for (const cls of ['UserVoiceBalance', 'UserVideoCallBalance', 'UserProfessionalBalance', 'UserBalance']) {
    const rows = await q(cls).equalTo('user', user).limit(1000).find(M);
    await Parse.Object.destroyAll(rows, M);
  }
  const sessions = await q(Parse.Session).equalTo('user', user).find(M);
  await Parse.Object.destroyAll(sessions, M);
  await user.destroy(M);
  return { hasError: false, errorCode: 0 };
});

// ---- Campaigns (class Campaign: campaignId, campaignType, active, endDate, userIds?; CampaignRegistration rows)
async function campaignCheck(req, user) {
  const p = req.params;
  const c = await q('Campaign').equalTo('campaignId', p.campaignId).first(M);
  if (!c || c.get('active') === false || (c.get('endDate') && c.get('endDate') < new Date())) fail(E.CampaignNotFoundOrHasEnded);
  if (!p.campaignType || (c.get('campaignType') && c.get('campaignType') !== p.campaignType)) fail(E.DataError);
  if (c.get('userIds') && user && !c.get('userIds').includes(user.id)) fail(E.CampaignNotForThisUser);
  if (user && await q('CampaignRegistration').equalTo('campaignId', p.campaignId).equalTo('user', user).first(M))
    fail(E.CampaignTakenByUserBefore);
  if (p.deviceIdentifier && await q('CampaignRegistration').equalTo('campaignId', p.campaignId)
    .equalTo('deviceIdentifier', p.deviceIdentifier).first(M)) fail(E.CampaignTakenByDeviceBefore);
  if (await blocked(p.deviceIdentifier)) fail(E.CampaignTakenByDeviceBefore);
  return c;
}
async function register(req, kind, needsUser) {
  const user = needsUser ? needUser(req) : req.user;
  const c = await campaignCheck(req, user);
  const p = req.params;
  const r = new Parse.Object('CampaignRegistration');
  r.set({ campaignId: p.campaignId, campaignType: p.campaignType, channel: p.channel || '', kind,
    deviceIdentifier: p.deviceIdentifier || '', installationId: p.installationId || '', branchData: p.branchData || '' });
  if (user) r.set('user', ptr('_User', user.id));
  r.setACL(new Parse.ACL()); await r.save(null, M);
  const bonus = +c.get('promoValue') || 0;     // minutes-free wallet bonus
  if (user && bonus > 0) await require('./lib').addBalance('UserBalance', user, null, bonus);
  return { registered: true, campaignId: p.campaignId, promoValue: bonus };
}
Parse.Cloud.define('checkRegisterCampaignForUser', async req => { await campaignCheck(req, needUser(req)); return true; });
Parse.Cloud.define('registerCampaignForUser', req => register(req, 'campaign', true));
Parse.Cloud.define('registerSignupCampaignForUser', req => register(req, 'signup', true));
Parse.Cloud.define('registerSignupCampaignForInstallation', req => register(req, 'installation', false));

// ---- Phone codes (VerificationUtils). Class PhoneVerification: phone, secret, code, tries, expiresAt, called, used.
const ok = extra => Object.assign({ hasError: false, errorCode: 0, error: '' }, extra);
const bad = (code, error) => ({ hasError: true, errorCode: code, error });
async function phoneOf(p) {
  if (p.phone || p.phoneNumber) return String(p.phone || p.phoneNumber).trim();
  if (p.sessionToken) {
    const s = await q(Parse.Session).equalTo('sessionToken', p.sessionToken).include('user').first(M);
    if (!s) throw new Parse.Error(Parse.Error.INVALID_SESSION_TOKEN, 'Invalid session token');
    return s.get('user').get('phoneNumber') || '';
  }
  return '';
}
Parse.Cloud.define('sendCode', async req => {
  const phone = await phoneOf(req.params);
  if (!/^\+?\d{6,15}$/.test(phone)) return bad(E.InvalidKey, 'invalid phone number');
  if (await blocked(req.params.deviceIdentifier)) return bad(E.SmsFailed, 'blocked device');
  const hourAgo = new Date(Date.now() - 3600e3);
  if (await q('PhoneVerification').equalTo('phone', phone).greaterThan('createdAt', hourAgo).count(M) >= 5)
    return bad(E.ExceededHourlyLimit, 'too many codes this hour');
  const code = String(require('crypto').randomInt(0, 1e6)).padStart(6, '0');
  const v = new Parse.Object('PhoneVerification');
  v.set({ phone, secret: rndHex(16), code, tries: 0, called: false, used: false, expiresAt: new Date(Date.now() + 600e3) });
  v.setACL(new Parse.ACL()); await v.save(null, M);
  outbox.write({ kind: 'sms', to: phone, text: `Your Basirly code is ${code}`, code, secret: v.get('secret') });
  return ok({ secret: v.get('secret'), phone });
});
async function verification(p) {
  const v = p.secret ? await q('PhoneVerification').equalTo('secret', p.secret).first(M) : null;
  return v;
}
Parse.Cloud.define('verifyCode', async req => {
  const p = req.params;
  const v = await verification(p);
  if (!v) return bad(E.VerificationNotFound, 'unknown verification');
  const phone = (await phoneOf(p)) || v.get('phone');
  if (phone !== v.get('phone')) return bad(E.VerificationWrongSecret, 'secret of another phone');
  if (v.get('used') || v.get('expiresAt') < new Date() || v.get('tries') >= 5) return bad(E.VerificationNotAllowed, 'code expired');
  if (String(p.code || '').trim() !== v.get('code')) {
    v.increment('tries'); await v.save(null, M);
    return bad(E.InvalidCode, 'wrong code');
  }
  v.set('used', true); await v.save(null, M);
  let user = await Parse.Query.or(q('_User').equalTo('username', phone), q('_User').equalTo('phoneNumber', phone)).first(M);
  if (!user) { user = new Parse.User(); user.set({ username: phone, phoneNumber: phone, phoneSignup: true, mobileUser: true }); }
  user.set({ password: derivePassword(phone + v.get('code')), mobileVerified: true, verified: true });
  await user.save(null, M);
  return ok({ phone, userId: user.id });
});
Parse.Cloud.define('requestCodeCall', async req => {
  const p = req.params;
  const v = await verification(p);
  if (!v) return bad(E.VerificationNotFound, 'unknown verification');
  const phone = await phoneOf(p);
  if (phone && phone !== v.get('phone')) return bad(E.VerificationWrongSecret, 'secret of another phone');
  if (v.get('used') || v.get('expiresAt') < new Date()) return bad(E.VerificationNotFound, 'code expired');
  if (v.get('called')) return bad(E.CallAlreadyInitiated, 'call already made');
  v.set('called', true); await v.save(null, M);
  outbox.write({ kind: 'voice', to: v.get('phone'), text: `Your Basirly code is ${v.get('code').split('').join(' ')}`,
    code: v.get('code'), secret: v.get('secret') });
  return ok({ callStarted: true });
});

// ---- Installations (GeneralActivity)
async function installationOf(req) {
  const id = req.params.installationId || req.installationId;
  return id ? q(Parse.Installation).equalTo('installationId', id).first(M) : null;
}
Parse.Cloud.define('saveTokenToUser', async req => {
  const user = needUser(req);
  const i = await installationOf(req);
  if (i) {
    i.set('user', ptr('_User', user.id));
    if (user.get('professional')) i.set('professional', ptr('Professional', user.get('professional').id));
    if (req.params.pushSubscriptionId) i.set('pushSubscriptionId', req.params.pushSubscriptionId);
    await i.save(null, M);
  }
  return true;
});
Parse.Cloud.define('logOut2', async req => {
  const i = await installationOf(req);
  if (i) { i.unset('user'); i.unset('professional'); await i.save(null, M); }
  if (req.user) { req.user.set('isOnline', false); await req.user.save(null, M); }
  return true;
});
