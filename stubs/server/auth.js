// Auth adapters for "google" and "apple" that accept the sign-in stand-ins' tokens:
// an unsigned JWT-like string base64url(header).base64url(payload). with payload.sub = account id.
// authData: {id, id_token | token | access_token}; valid when the token's sub equals id.
const Parse = require('parse/node');

function decode(token) {
  const parts = String(token || '').split('.');
  if (parts.length < 2) return null;
  try { return JSON.parse(Buffer.from(parts[1], 'base64url').toString('utf8')); } catch (e) { return null; }
}
function adapter(provider) {
  return {
    module: {
      validateAppId: () => Promise.resolve(),
      validateAuthData: authData => {
        const token = authData && (authData.id_token || authData.token || authData.access_token);
        const payload = decode(token);
        if (!payload || !payload.sub || payload.sub !== authData.id)
          throw new Parse.Error(Parse.Error.OBJECT_NOT_FOUND, `${provider} auth is invalid for this user.`);
        return Promise.resolve();
      },
    },
  };
}
function makeToken(sub, extra) {
  const b = o => Buffer.from(JSON.stringify(o)).toString('base64url');
  return `${b({ alg: 'none', typ: 'JWT' })}.${b(Object.assign({ sub }, extra || {}))}.`;
}
module.exports = { adapter, decode, makeToken };
