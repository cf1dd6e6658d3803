// Shared helpers for the cloud code. E / V = the app's enums raw/Errors.java and raw/VideoCallErrors.java.
const crypto = require('crypto');
const E = {
  UnhandledError: 141, DataError: 1, VoicePackageNotFound: 2, UserBalanceNotFound: 3,
  ProfessionalNotFound: 4, CouldNotCreateCharge: 5, InsufficientFunds: 6, VoicePackageNotFound2: 7,
  TransactionIdAlreadyExist: 8, InvalidReceipt: 9, NotEnoughBalance: 10, AlreadyBought: 11,
  AlreadyTipped: 12, NotEnoughBalanceTip: 13, DataErrorTip1: 14, DataErrorTip2: 15, DataErrorTip3: 16,
  LanguageChanged: 17, ErrorModifyingUserData: 18, HavePendingRequests: 19, InvalidPro: 20, NotLoggedIn: 21,
  CampaignTakenByUserBefore: 22, CampaignTakenByDeviceBefore: 23, CampaignNotForThisUser: 24,
  CampaignNotFoundOrHasEnded: 25, ExistingPendingRequest: 26, RequestNotFound: 27,
  UserNotAvailableToReceiveCall: 28, ProAlreadyHaveACall: 29, VerificationUnhandledError: 30, InvalidKey: 31,
  ExceededHourlyLimit: 32, SmsFailed: 33, VerificationWrongSecret: 34, VerificationNotFound: 35,
  CallAlreadyInitiated: 36, InvalidCode: 37, VerificationNotAllowed: 38,
};
const V = {
  DataError: 100, DataError2: 101, NotAbleToNotifyPro: 102, NotAbleToNotifyPro2: 103, NotEnoughBalance: 104,
  ProInCall: 105, ProNotAvailableForCall: 106, ProNotFound: 107, UserBalanceNotFound: 108, UserInCall: 109,
};
const M = { useMasterKey: true };

/** Business error: code 141, message = the numeric app code as text. */
function fail(code, text) {
  const e = new Parse.Error(Parse.Error.SCRIPT_FAILED, String(code));
  if (text) e.detail = text;
  throw e;
}
/** A hasError map as the store callers read it. */
function errMap(code, text, extra) {
  const name = Object.keys(E).find(k => E[k] === code) || 'Error';
  return Object.assign({ hasError: true, errorCode: code, error: text || name }, extra || {});
}
function needUser(req) { if (!req.user) fail(E.NotLoggedIn); return req.user; }
const ptr = (cls, id) => Parse.Object.extend(cls).createWithoutData(id);
const q = cls => new Parse.Query(cls);
async function get(cls, id) {
  if (!id || typeof id !== 'string') return null;
  try { return await q(cls).get(id, M); } catch (e) { return null; }
}
async function professionalOf(user) {
  const p = user.get('professional');
  return p ? get('Professional', p.id) : null;
}
/** Row of a per-user (and per-professional) balance class, created with 0 when missing. */
async function balanceRow(cls, user, pro, create = true) {
  const query = q(cls).equalTo('user', user);
  if (pro) query.equalTo('professional', pro);
  let row = await query.first(M);
  if (!row && create) {
    row = new Parse.Object(cls);
    row.set('user', ptr('_User', user.id)); row.set('balance', 0);
    if (pro) row.set('professional', ptr('Professional', pro.id));
    const acl = new Parse.ACL(); acl.setReadAccess(user.id, true); row.setACL(acl);
  }
  return row;
}
async function addBalance(cls, user, pro, amount) {
  const row = await balanceRow(cls, user, pro);
  row.increment('balance', amount);
  await row.save(null, M);
  return row.get('balance');
}
const walletRow = user => balanceRow('UserBalance', user, null);
const num = v => (typeof v === 'number' ? v : parseFloat(v) || 0);
const rndHex = n => crypto.randomBytes(n).toString('hex');
const sha256 = s => crypto.createHash('sha256').update(String(s), 'utf8').digest('hex');
/** The app's InitConfigActivity.derivePassword: lowercase hex SHA-256 of the UTF-8 text. */
const derivePassword = s => sha256(s);
function userAcl(user, publicRead) {
  const acl = new Parse.ACL(); if (user) { acl.setReadAccess(user.id, true); acl.setWriteAccess(user.id, true); }
  if (publicRead) acl.setPublicReadAccess(true);
  return acl;
}
module.exports = { E, V, M, fail, errMap, needUser, ptr, q, get, professionalOf, balanceRow, addBalance,
  walletRow, num, rndHex, sha256, derivePassword, userAcl };
