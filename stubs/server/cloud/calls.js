// Voice and video calls (TokCallUtils). Class CallDetail: user, professional, status, isVoice, requestId,
// sessionId, token (= userToken = sessionToken = proToken), startedAt, endedAt, minutes, charged.
// REQUESTED -> ACTIVE -> COMPLETED | ENDED; REQUESTED -> CANCELLED | DECLINED | TIMEOUT | NO_ANSWER | ERROR.
const { V, M, fail, needUser, ptr, q, get, professionalOf, balanceRow, rndHex } = require('./lib');
const OPEN = ['REQUESTED', 'ACTIVE'];
const VOICE_RATE = 'RequestType12', VIDEO_RATE = 'RequestType21';

function view(c) {
  const t = c.get('token');
  return { callId: c.id, status: c.get('status'), isVoice: !!c.get('isVoice'), sessionId: c.get('sessionId'),
    token: t, userToken: t, sessionToken: t, proToken: t, requestId: c.get('requestId') || '',
    professionalId: c.get('professional').id, userId: c.get('user').id,
    minutes: c.get('minutes') || 0, charged: c.get('charged') || 0 };
}
async function openCallOf(field, obj) {
  return q('CallDetail').equalTo(field, obj).containedIn('status', OPEN).first(M);
}
/** The call named by callId, or else the caller's open call (user side, or professional side). */
async function findCall(req) {
  const user = needUser(req);
  const p = req.params;
  let c = await get('CallDetail', p.callId || p.sessionId);
  if (!c) {
    const pro = await professionalOf(user);
    if (pro) c = await openCallOf('professional', pro);
    if (!c && p.professionalId) c = await q('CallDetail').equalTo('user', user)
      .equalTo('professional', ptr('Professional', p.professionalId)).containedIn('status', OPEN).descending('createdAt').first(M);
    if (!c) c = await q('CallDetail').equalTo('user', user).containedIn('status', OPEN).descending('createdAt').first(M);
  }
  if (!c) fail(V.DataError);
  const pro = await professionalOf(user);
  if (c.get('user').id !== user.id && !(pro && c.get('professional').id === pro.id)) fail(V.DataError2);
  return c;
}
async function setBusy(proId, inCall) {
  const pro = await get('Professional', proId);
  if (!pro) return;
  pro.set({ inCall, isBusy: inCall });
  await pro.save(null, M);
}
/** Minutes of one kind that the user holds with this professional. */
async function minutesLeft(user, pro, isVoice) {
  const row = await balanceRow(isVoice ? 'UserVoiceBalance' : 'UserVideoCallBalance', user, pro, false);
  return row ? row.get('balance') || 0 : null;
}
async function charge(c) {
  if (!c.get('startedAt') || c.get('charged')) return 0;
  const end = c.get('endedAt') || new Date();
  const minutes = Math.max(1, Math.ceil((end - c.get('startedAt')) / 60000));
  const user = ptr('_User', c.get('user').id), pro = await get('Professional', c.get('professional').id);
  const row = await balanceRow(c.get('isVoice') ? 'UserVoiceBalance' : 'UserVideoCallBalance', user, pro);
  const used = Math.min(minutes, Math.max(0, row.get('balance') || 0));
  row.increment('balance', -used); await row.save(null, M);
  if (!c.get('isVoice')) {     // video credit with the professional goes down by the rate
    const credit = await balanceRow('UserProfessionalBalance', user, pro);
    credit.increment('balance', -used * (+pro.get(VIDEO_RATE) || 1)); await credit.save(null, M);
  }
  c.set({ minutes, charged: used });
  return used;
}
async function finish(req, status, from) {
  const c = await findCall(req);
  if (!OPEN.includes(c.get('status'))) return view(c);            // already over: idempotent
  if (from && !from.includes(c.get('status'))) fail(V.DataError);
  c.set({ status, endedAt: new Date() });
  if (status === 'COMPLETED' || status === 'ENDED') await charge(c);
  await c.save(null, M);
  await setBusy(c.get('professional').id, false);
  return view(c);
}

async function requestCall(req) {
  const user = needUser(req);
  const p = req.params;
  const isVoice = p.isVoice === true || p.isVoice === 'true';
  const pro = await get('Professional', p.professionalId);
  if (!pro) fail(V.ProNotFound);
  if (await openCallOf('user', user)) fail(V.UserInCall);
  if (pro.get('inCall') || await openCallOf('professional', pro)) fail(V.ProInCall);
  const available = isVoice ? pro.get('availableForCall') : pro.get('availableForVideoCall');
  if (!pro.get('isOnline') || pro.get('unavailable') || available === false) fail(V.ProNotAvailableForCall);
  const left = await minutesLeft(user, pro, isVoice);
  if (left === null) fail(V.UserBalanceNotFound);
  if (left <= 0) fail(V.NotEnoughBalance);
  if (!pro.get('user')) fail(V.NotAbleToNotifyPro);
  const c = new Parse.Object('CallDetail');
  c.set({ user: ptr('_User', user.id), professional: ptr('Professional', pro.id), status: 'REQUESTED', isVoice,
    requestId: p.requestId || '', sessionId: 'session-' + rndHex(8), token: 'token-' + rndHex(12), minutesLeft: left });
  const acl = new Parse.ACL(); acl.setReadAccess(user.id, true); acl.setReadAccess(pro.get('user').id, true);
  c.setACL(acl);
  await c.save(null, M);
  await setBusy(pro.id, true);
  return view(c);
}
Parse.Cloud.define('requestCall', requestCall);
Parse.Cloud.define('startCall', requestCall);

async function join(req) {
  const user = needUser(req);
  const pro = await professionalOf(user);
  let c = await get('CallDetail', req.params.callId || req.params.sessionId);
  if (!c && pro) {
    const query = q('CallDetail').equalTo('professional', pro).equalTo('status', 'REQUESTED');
    if (req.params.userId) query.equalTo('user', ptr('_User', req.params.userId));
    c = await query.descending('createdAt').first(M);
  }
  if (!c) fail(V.DataError);
  if (!pro || c.get('professional').id !== pro.id) fail(V.ProNotFound);
  if (c.get('status') === 'ACTIVE') return view(c);
  if (c.get('status') !== 'REQUESTED') fail(V.DataError2);
  c.set({ status: 'ACTIVE', startedAt: new Date() });
  await c.save(null, M);
  return view(c);
}
Parse.Cloud.define('joinCall', join);
Parse.Cloud.define('joinVideoCall', join);
Parse.Cloud.define('fetchSessionInfo', async req => findCall(req));
Parse.Cloud.define('checkCallStatus', async req => findCall(req));
Parse.Cloud.define('endCall', req => finish(req, 'ENDED'));
Parse.Cloud.define('completeCall', req => finish(req, 'COMPLETED'));
Parse.Cloud.define('cancelCall', req => finish(req, 'CANCELLED', ['REQUESTED']));
Parse.Cloud.define('declineCall', req => finish(req, 'DECLINED', ['REQUESTED']));
Parse.Cloud.define('timeoutCall', req => finish(req, 'TIMEOUT', ['REQUESTED']));
Parse.Cloud.define('reportNoAnswer', req => finish(req, 'NO_ANSWER', ['REQUESTED']));
Parse.Cloud.define('logCallError', async req => {
  const user = needUser(req);
  const log = new Parse.Object('TokClientCallLog');
  log.set({ user: ptr('_User', user.id), callSessionId: String(req.params.callId || ''),
    message: String(req.params.source || 'error'), errorDescription: String(req.params.message || '') });
  await log.save(null, M);
  return true;
});
