// Seeds the stand-in through its own REST API (master key). Idempotent: every row is looked up by a key first.
const zlib = require('zlib');
const crypto = require('crypto');
const env = process.env;
const BASE = (env.BASIRLY_API_URL || 'http://127.0.0.1:1337/parse/').replace(/\/$/, '');
const APP_ID = (env.BASIRLY_APP_ID_1 || 'basirly') + (env.BASIRLY_APP_ID_2 || '-local');
const MASTER = env.BASIRLY_MASTER_KEY || 'master-key-local';
const derivePassword = s => crypto.createHash('sha256').update(s, 'utf8').digest('hex');

async function rest(method, path, body, type) {
  const headers = { 'X-Parse-Application-Id': APP_ID, 'X-Parse-Master-Key': MASTER,
    'Content-Type': type || 'application/json' };
  const r = await fetch(BASE + path, { method, headers, body: body == null ? undefined : type ? body : JSON.stringify(body) });
  const j = await r.json().catch(() => ({}));
  if (!r.ok) throw new Error(`${method} ${path}: ${r.status} ${JSON.stringify(j)}`);
  return j;
}
const P = (className, objectId) => ({ __type: 'Pointer', className, objectId });
const where = w => '?where=' + encodeURIComponent(JSON.stringify(w));
/** Finds a row by `key` fields, creates it with `fields` when missing; returns its objectId. */
async function ensure(cls, key, fields) {
  const path = cls === '_User' ? '/users' : `/classes/${cls}`;
  const found = (await rest('GET', path + where(key) + '&limit=1')).results[0];
  if (found) return found.objectId;
  return (await rest('POST', path, Object.assign({}, key, fields))).objectId;
}
async function file(name, bytes, type) {
  const found = await rest('GET', `/classes/SeedFile${where({ key: name })}`);
  if (found.results[0]) return found.results[0].file;
  const f = await rest('POST', `/files/${name}`, bytes, type);
  const ref = { __type: 'File', name: f.name, url: f.url };
  await rest('POST', '/classes/SeedFile', { key: name, file: ref, ACL: {} });
  return ref;
}
function png(w, h, rgb) {
  const crcTable = Array.from({ length: 256 }, (_, n) => { let c = n; for (let k = 0; k < 8; k++) c = c & 1 ? 0xedb88320 ^ (c >>> 1) : c >>> 1; return c >>> 0; });
  const crc = b => { let c = 0xffffffff; for (const x of b) c = crcTable[(c ^ x) & 0xff] ^ (c >>> 8); return (c ^ 0xffffffff) >>> 0; };
  const chunk = (t, d) => { const l = Buffer.alloc(4); l.writeUInt32BE(d.length); const td = Buffer.concat([Buffer.from(t), d]);
    const c = Buffer.alloc(4); c.writeUInt32BE(crc(td)); return Buffer.concat([l, td, c]); };
  const ihdr = Buffer.alloc(13); ihdr.writeUInt32BE(w, 0); ihdr.writeUInt32BE(h, 4); ihdr[8] = 8; ihdr[9] = 2;
  const raw = Buffer.alloc((w * 3 + 1) * h);
  for (let y = 0; y < h; y++) for (let x = 0; x < w; x++) raw.set(rgb, y * (w * 3 + 1) + 1 + x * 3);
  return Buffer.concat([Buffer.from([137, 80, 78, 71, 13, 10, 26, 10]), chunk('IHDR', ihdr),
    chunk('IDAT', zlib.deflateSync(raw)), chunk('IEND', Buffer.alloc(0))]);
}

const LANGS = ['ar', 'en', 'fr', 'tr', 'pt', 'es'];
function config(serviceUrl) {
  const c = { BusyThreshold: 5, ProfessionalMajorVersionAndroid: 1, ProfessionalUpdateVersionAndroid: 1, StripeOffer: 0,
    VoiceDisabledAppVersionAndroid: 0, ParseCallTimeout: 20000, ParseConnectTimeout: 10000, ParseReadTimeout: 15000,
    ParseWriteTimeout: 15000, ParseMaxRetries: 2, TwitterVideoShareBonus: 1.0, FacebookVideoShareBonus: 1.0,
    RewardedAdsBonus: 1.0, FacebookVideoShareDaysOffset: 7, TwitterVideoShareDaysOffset: 7,
    isSubscriptionEnabled: true, DSA: false, EnableDraft: true, InterstitialAdsEnabled: false, InterstitialAdsAppOpen: false,
    ArchiveBaseUrl: serviceUrl + 'archive/', ShareVoiceDns: '127.0.0.1', SinchEnvironmentHost: '127.0.0.1',
    SipServerIp: '127.0.0.1', SipServerPort: '5060', SipPrefix: 'sip:', BasirlyTvUrl: serviceUrl + 'tv/',
    FacebookMigrationLink: serviceUrl + 'migrate', ProfAppLinkAndroid: serviceUrl + 'pro-app',
    ProfEnAppLinkAndroid: serviceUrl + 'pro-app', DSAI: [], EnabledLanguages: LANGS, EnabledStores: LANGS,
    QueryCachingAge: { Professional: 0, UserVoiceBalance: 0, UserVideoCallBalance: 0, UserProfessionalBalance: 0 } };
  for (const n of [9, 11, 13, 14, 15, 16, 17, 18, 19, 20, 22, 27]) c['RequestType' + n] = true;
  for (const l of LANGS) Object.assign(c, {
    ['FacebookInviteBonus_' + l]: 1.0, ['FacebookShareBonus_' + l]: 1.0, ['TwitterShareBonus_' + l]: 1.0,
    ['ExchangeRate_' + l]: 1.0, ['FacebookInviteDaysOffset_' + l]: 7, ['FacebookShareDaysOffset_' + l]: 7,
    ['TwitterShareDaysOffset_' + l]: 7, ['RequestType12_' + l]: true, ['RequestType21_' + l]: true,
    ['RequestType24_' + l]: true, ['EnableTok_' + l]: true, ['EnableTokLog_' + l]: true,
    ['ShareVoiceUrl_' + l]: serviceUrl + 's/voice/', ['Tutorial_' + l]: serviceUrl + 'tutorial',
    ['Faq_' + l]: serviceUrl + 'faq', ['Tou_' + l]: serviceUrl + 'terms' });
  return c;
}

async function main() {
  const serviceUrl = env.BASIRLY_SERVICE_URL || 'http://127.0.0.1:8090/';
  await rest('PUT', '/config', { params: config(serviceUrl) });
  await clp();

  const acl = (...ids) => Object.fromEntries(ids.map(id => [id, { read: true, write: true }]));
  const pub = { '*': { read: true } };
  const customer = await ensure('_User', { username: 'customer@basirly.local' }, {
    password: 'Customer123!', email: 'customer@basirly.local', emailVerified: true, name: 'Local Customer',
    language: 'en', appLanguage: 'en', signupLanguage: 'en', contentLanguage: 'en', emailSignup: true, verified: true });
  for (const u of [customer]) await rest('PUT', `/users/${u}`, { emailVerified: true });
  const phone = '+15550000001';
  const phoneUser = await ensure('_User', { username: phone }, {
    password: derivePassword(phone + '123456'), phoneNumber: phone, phoneCode: '+1', phoneSignup: true, mobileUser: true,
    mobileVerified: true, verified: true, language: 'en', appLanguage: 'en', contentLanguage: 'en', name: 'Phone Customer' });
  const proUser = await ensure('_User', { username: 'pro@basirly.local' }, {
    password: 'Pro12345!', email: 'pro@basirly.local', emailVerified: true, name: 'Basira Local', language: 'en', appLanguage: 'en' });

  const image = await file('professional.png', png(64, 64, [150, 60, 160]), 'image/png');
  const prices = { RequestType1: 10, RequestType2: 10, RequestType3: 8, RequestType5: 8, RequestType7: 12,
    RequestType12: 2, RequestType21: 3 };
  const pro = await ensure('Professional', { name: 'Basira Local' }, Object.assign({
    user: P('_User', proUser), image, status: 'online', isOnline: true, isBusy: false, inCall: false, unavailable: false,
    availableForCall: true, availableForVideoCall: true, services: Object.keys(prices), tags: ['tarot', 'coffee'],
    language: 'en', languages: ['en', 'ar'], locale: 'en_US', rating: 4.8, ratingCount: 25, avgResponseTime: 3600,
    ACL: Object.assign({}, pub, acl(proUser)) }, prices));
  await rest('PUT', `/users/${proUser}`, { professional: P('Professional', pro), emailVerified: true });

  for (const [u, wallet] of [[customer, 500], [phoneUser, 100]]) {
    await ensure('UserBalance', { user: P('_User', u) }, { balance: wallet, ACL: { [u]: { read: true } } });
    await ensure('UserVoiceBalance', { user: P('_User', u), professional: P('Professional', pro) }, { balance: 30, ACL: { [u]: { read: true } } });
    await ensure('UserVideoCallBalance', { user: P('_User', u), professional: P('Professional', pro) }, { balance: 20, ACL: { [u]: { read: true } } });
    await ensure('UserProfessionalBalance', { user: P('_User', u), professional: P('Professional', pro) }, { balance: 60, ACL: { [u]: { read: true } } });
  }
  const voice = [['voice.10', 'Starter', 10, 0, 20], ['voice.30', 'Regular', 30, 40, 50], ['voice.60', 'Plus', 60, 90, 90]];
  for (const [productId, name, minutes, offer, price] of voice)
    await ensure('VoicePackage', { productId }, { name, description: `${minutes} minutes`, minutes, offerMinutes: offer,
      hasOffer: offer > 0, price, active: true, ACL: pub });
  const video = [['video.10', 'Video 10', 10, 0, 30], ['video.30', 'Video 30', 30, 45, 80]];
  for (const [productId, name, minutes, promo, price] of video)
    await ensure('VideoCallPackage', { productId }, { name, details: `${minutes} video minutes`, minutes,
      promotionMinutes: promo, isPromotion: promo > 0, price, active: true, ACL: pub });
  for (const [key, amount] of [['tip.small', 5], ['tip.big', 20]])
    await ensure('TipsBundle', { key }, { amount, ACL: pub });

  const thumb = await file('tv-video-1.png', png(32, 18, [20, 20, 90]), 'image/png');
  const clip = await file('tv-video-1.mp4', Buffer.from('00000018667479706d703432000000006d703432', 'hex'), 'video/mp4');
  await ensure('VideoPackage', { productId: 'tv.video.1' }, { name: 'Welcome to Basirly TV', description: 'A short local video',
    price: 5, order: 1, video: clip, image: thumb, language: 'en', active: true, ACL: pub });
  await ensure('VideoPackage', { productId: 'tv.video.all' }, { name: 'All videos', description: 'Every video', price: 20,
    order: 99, image: thumb, language: 'en', active: true, ACL: pub });

  await ensure('UserNotification', { key: 'welcome-customer' }, { user: P('_User', customer), type: 'GeneralMessage',
    messageLevel: 'green', title: 'Welcome to Basirly', message: 'Your account is ready. Ask your first question!',
    url: '', openInBrowser: false, openInWebView: false, imageUrl: '', showExpiry: false,
    expiryDate: { __type: 'Date', iso: new Date(Date.now() + 365 * 864e5).toISOString() }, professionalName: 'Basira Local',
    professional: P('Professional', pro), language: 'en', ACL: { [customer]: { read: true, write: true } } });
  await ensure('Campaign', { campaignId: 'welcome' }, { campaignType: 'REGULAR', active: true, promoValue: 10, ACL: {} });
  await ensure('ConfigExtra', { key: 'contact' }, Object.assign({ ACL: pub },
    Object.fromEntries(LANGS.map(l => ['ContactUsDelay_' + l, false]))));
  await ensure('BlackListedDevices', { deviceIdentifier: 'blocked-device-0001' }, { ACL: pub });
  console.log('seeded: customer@basirly.local / Customer123!, phone +15550000001 (code 123456), pro@basirly.local / Pro12345!');
}

// Schemas (fields typed up front, so cloud queries on a still empty class work) and class-level
// permissions: money, call and verification rows are written by the cloud code only.
const S = 'String', N = 'Number', B = 'Boolean', D = 'Date', F = 'File', O = 'Object', A = 'Array';
const ptrTo = targetClass => ({ type: 'Pointer', targetClass });
const U = ptrTo('_User'), PRO = ptrTo('Professional');
const SCHEMAS = {
  UserBalance: { user: U, balance: N }, UserVoiceBalance: { user: U, professional: PRO, balance: N },
  UserVideoCallBalance: { user: U, professional: PRO, balance: N },
  UserProfessionalBalance: { user: U, professional: PRO, balance: N },
  Transaction: { user: U, kind: S, transactionId: S, productId: S, professional: PRO, price: N, minutes: N,
    deviceIdentifier: S, paymentIntentId: S, rechargeProductType: S, status: S, paid: B },
  CallDetail: { user: U, professional: PRO, status: S, isVoice: B, requestId: S, sessionId: S, token: S,
    startedAt: D, endedAt: D, minutes: N, charged: N, minutesLeft: N },
  CallRequest: { user: U, professional: PRO, status: S, voiceOnly: B, videoCall: B, triggeredAt: D },
  PhoneVerification: { phone: S, secret: S, code: S, tries: N, called: B, used: B, expiresAt: D },
  Campaign: { campaignId: S, campaignType: S, active: B, endDate: D, userIds: A, promoValue: N },
  CampaignRegistration: { campaignId: S, campaignType: S, channel: S, kind: S, deviceIdentifier: S,
    installationId: S, branchData: S, user: U },
  Subscription: { user: U, productId: S, token: S, orderId: S, language: S, active: B, state: S, expiresAt: D, expiryDate: D },
  Receipt: { user: U, productId: S, price: N, transactionId: S, purchaseType: S, isError: B, error: S },
  VoicePackage: { productId: S, name: S, description: S, minutes: N, offerMinutes: N, hasOffer: B, price: N,
    language: S, active: B },
  VideoCallPackage: { productId: S, name: S, details: S, minutes: N, promotionMinutes: N, isPromotion: B, price: N,
    language: S, active: B },
  VideoPackage: { productId: S, name: S, description: S, price: N, order: N, video: F, image: F, language: S, active: B },
  VideoPackagePromotion: { productId: S, discount: N, startDate: D, endDate: D },
  TipsBundle: { key: S, amount: N }, SeedFile: { key: S, file: F }, ThreeDSource: { user: U, sourceId: S, status: S },
  PlayPurchase: { token: S, paid: B },
  BlackListedDevices: { deviceIdentifier: S }, ConfigExtra: { key: S },
};
const OPEN_SCHEMAS = {   // the app writes these itself
  UserVideoPackage: { user: U, productId: S, language: S, price: N },
  ProfessionalTips: { tipper: U, user: U, language: S, amount: N, tipsBundle: ptrTo('TipsBundle'), infoReply: ptrTo('InfoReply') },
  InfoReply: { audio: F, deleted: B },   // a reader's voice reply (UserNotification.infoReply)
  UserNotification: { user: U, professional: PRO, key: S, type: S, title: S, message: S, language: S,
    infoReply: ptrTo('InfoReply') },
  Professional: { user: U, name: S, status: S, isOnline: B, inCall: B, isBusy: B, unavailable: B, services: A, language: S,
    languages: A, hidden: B, locale: S, tags: A, availableForCall: B, availableForVideoCall: B, rating: N, ratingCount: N,
    avgResponseTime: N, unavailableUntil: D },
  _User: { contactEmail: S, linkedEmail: S, googleId: S, appleId: S, phoneNumber: S, phoneCode: S, deviceIdentifier: S,
    isOnline: B, callMeActive: B, professional: PRO, phoneSignup: B, mobileUser: B, emailSignup: B, mobileVerified: B,
    language: S, appLanguage: S, contentLanguage: S, signupLanguage: S, blocked: B, name: S, verified: B, accountLinked: B },
  _Installation: { user: U, professional: PRO, pushSubscriptionId: S, analyticsToken: S, extraValue: S, language: S },
};
async function clp() {
  const readOnly = { find: { '*': true }, get: { '*': true }, count: { '*': true }, create: {}, update: {}, delete: {},
    addField: {}, protectedFields: { '*': [] } };
  const existing = {};
  for (const sc of (await rest('GET', '/schemas')).results) existing[sc.className] = sc.fields;
  for (const [cls, fields, perms] of [...Object.entries(SCHEMAS).map(([c, f]) => [c, f, readOnly]),
    ...Object.entries(OPEN_SCHEMAS).map(([c, f]) => [c, f, null])]) {
    const have = existing[cls] || {};
    const add = {};
    for (const [k, v] of Object.entries(fields)) if (!have[k]) add[k] = typeof v === 'string' ? { type: v } : v;
    const body = { className: cls, fields: add };
    if (perms) body.classLevelPermissions = perms;
    if (!existing[cls]) await rest('POST', `/schemas/${cls}`, body);
    else if (Object.keys(add).length || perms) await rest('PUT', `/schemas/${cls}`, body);
  }
}
main().catch(e => { console.error('seed failed:', e.message); process.exit(1); });
