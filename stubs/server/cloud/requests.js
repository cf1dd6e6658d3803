// Call-me-back requests (class CallRequest: user, professional, status, voiceOnly, videoCall).
// PENDING -> CANCELLED | TRIGGERED -> CONSUMED | ERROR | REJECTED_BY_USER | USER_TIMEOUT;
// PENDING -> REJECTED | TIMEOUT (professional side).
const { E, M, fail, needUser, ptr, q, get, professionalOf } = require('./lib');

const view = r => ({ requestId: r.id, status: r.get('status'), voiceOnly: !!r.get('voiceOnly'),
  userId: r.get('user') && r.get('user').id, professionalId: r.get('professional') && r.get('professional').id });

async function ownRequest(req, who) {
  const user = needUser(req);
  const r = await get('CallRequest', req.params.requestId);
  if (!r) fail(E.RequestNotFound);
  if (who === 'user' && r.get('user').id !== user.id) fail(E.RequestNotFound);
  if (who === 'pro') {
    const pro = await professionalOf(user);
    if (!pro) fail(E.InvalidPro);
    if (r.get('professional').id !== pro.id) fail(E.RequestNotFound);
  }
  return r;
}
async function move(r, from, to, extra) {
  if (from && !from.includes(r.get('status'))) fail(E.RequestNotFound);
  r.set('status', to);
  r.set(to.toLowerCase() + 'At', new Date());
  for (const k in extra || {}) r.set(k, extra[k]);
  await r.save(null, M);
  return view(r);
}

Parse.Cloud.define('setUserCallmeActive', async req => {
  const user = needUser(req);
  const active = req.params.isActive === true || req.params.isActive === 'true';
  user.set('callMeActive', active);
  await user.save(null, M);
  return { callMeActive: active };
});

Parse.Cloud.define('userCreateCallBackRequest', async req => {
  const user = needUser(req);
  const pro = await get('Professional', req.params.professionalId);
  if (!pro) fail(E.ProfessionalNotFound);
  const existing = await q('CallRequest').equalTo('user', user).equalTo('professional', pro)
    .equalTo('status', 'PENDING').first(M);
  if (existing) fail(E.ExistingPendingRequest);
  const voiceOnly = req.params.voiceOnly === true || req.params.voiceOnly === 'true';
  const r = new Parse.Object('CallRequest');
  r.set({ user: ptr('_User', user.id), professional: ptr('Professional', pro.id), status: 'PENDING',
    voiceOnly, videoCall: !voiceOnly });
  const acl = new Parse.ACL(); acl.setReadAccess(user.id, true);
  if (pro.get('user')) acl.setReadAccess(pro.get('user').id, true);
  r.setACL(acl);
  await r.save(null, M);
  return view(r);
});

Parse.Cloud.define('userCancelCallBackRequest', async req =>
  move(await ownRequest(req, 'user'), ['PENDING'], 'CANCELLED'));
Parse.Cloud.define('userConsumeCallBackRequest', async req =>
  move(await ownRequest(req, 'user'), ['TRIGGERED', 'PENDING'], 'CONSUMED'));
Parse.Cloud.define('userCallBackRequest_error', async req =>
  move(await ownRequest(req, 'user'), null, 'ERROR'));
Parse.Cloud.define('userRejectIncomingCallRequest', async req =>
  move(await ownRequest(req, 'user'), ['TRIGGERED', 'PENDING'], 'REJECTED_BY_USER'));
Parse.Cloud.define('userCallBackRequest_timeout', async req =>
  move(await ownRequest(req, 'user'), ['TRIGGERED', 'PENDING'], 'USER_TIMEOUT'));

Parse.Cloud.define('proListPendingCallRequests', async req => {
  const user = needUser(req);
  const pro = await professionalOf(user);
  if (!pro) fail(E.InvalidPro);
  return q('CallRequest').equalTo('professional', pro).equalTo('status', 'PENDING')
    .include('user').include('professional').ascending('createdAt').limit(1000).find(M);
});
Parse.Cloud.define('proCallRequestTimeout', async req =>
  move(await ownRequest(req, 'pro'), ['PENDING', 'TRIGGERED'], 'TIMEOUT'));
Parse.Cloud.define('proRejectCallRequest', async req =>
  move(await ownRequest(req, 'pro'), ['PENDING'], 'REJECTED'));
Parse.Cloud.define('proTriggerCallback', async req => {
  const r = await ownRequest(req, 'pro');
  if (r.get('status') !== 'PENDING') fail(E.RequestNotFound);
  const customer = await get('_User', r.get('user').id);
  if (!customer || !customer.get('isOnline') || customer.get('callMeActive') === false) fail(E.UserNotAvailableToReceiveCall);
  const pro = await get('Professional', r.get('professional').id);
  if (pro.get('inCall')) fail(E.ProAlreadyHaveACall);
  return move(r, ['PENDING'], 'TRIGGERED');
});
