// The HTTP "service" (SERVICE-CONTRACT.md): {service_url}{mp_api_suffix}<Method>, here /api/<Method>.
const fs = require('fs');
const path = require('path');
const crypto = require('crypto');
const express = require('express');

const rnd = n => crypto.randomBytes(n).toString('hex');
const sent = res => res.type('application/json').send('"sent"');

function mount(app, o) {
  const store = { contacts: [], sessions: {}, live: {}, links: {}, uploads: [] };
  const dir = path.resolve('service');
  fs.mkdirSync(path.join(dir, 'uploads'), { recursive: true });
  const keep = (name, obj) => fs.appendFileSync(path.join(dir, name + '.jsonl'), JSON.stringify(obj) + '\n');
  const json = express.json({ limit: '5mb', type: () => true });
  const api = express.Router();

  api.post('/StartSession', json, (req, res) => {
    const b = req.body || {};
    const token = b.PreviousToken || 'an-' + rnd(12);
    store.sessions[token] = { started: Date.now(), udid: b.OpenUDID };
    res.json({ Token: token, Country: 'US', City: 'Local', IP: '127.0.0.1', GeoLatitude: 0.0, GeoLongitude: 0.0 });
  });
  api.post('/GetConfigurations', json, (req, res) => res.json({
    MajorVersion: process.env.MP_MAJOR_VERSION || '1', MinorVersion: process.env.MP_MINOR_VERSION || '1',
    BAC: o.apiUrl, UnderMaintenance: process.env.MP_UNDER_MAINTENANCE || 'False',
    UnderMaintenanceProf: process.env.MP_UNDER_MAINTENANCE_PROF || 'False',
    PCR: 'sip@basirly.local', PCG: 'sipuser', PCB: 'sippass', Language: '',
    HideArticleBannerAd: 'true', TimelineBannerAd: 'false', TimelineRectAd: 'false',
  }));
  api.post('/EndSession', json, (req, res) => { delete store.sessions[(req.body || {}).Token]; res.json('ok'); });
  api.post('/RegisterLiveUser', json, (req, res) => { store.live[(req.body || {}).OpenUDID] = Date.now(); res.json('ok'); });
  api.post('/RemoveLiveUser', json, (req, res) => { delete store.live[(req.body || {}).OpenUDID]; res.json('ok'); });
  api.get('/LiveUsers', (req, res) => res.json({ count: Object.keys(store.live).length }));

  const contact = kind => (req, res) => {
    const b = req.body || {};
    const entry = { kind, time: new Date().toISOString(), body: b };
    store.contacts.push(entry); keep('contacts', entry);
    if (kind === 'files') {
      const missing = (b.fileList || []).filter(f => !fs.existsSync(path.join(dir, 'uploads', String(f.guidRef))));
      if (missing.length) return res.status(400).json({ error: 'missing uploads', missing });
    }
    sent(res);
  };
  api.post('/SendContactUs', json, contact('contact'));
  api.post('/SendContactUsWithFiles', json, contact('files'));
  api.post('/SendContactRequest', json, contact('request'));
  api.get('/Contacts', (req, res) => res.json(store.contacts));

  // Retrofit upload: raw bytes, headers authToken + epoch; answers the guidRef as a JSON string.
  api.post('/Upload', express.raw({ type: () => true, limit: '50mb' }), (req, res) => {
    if (!req.get('authToken') || !req.get('epoch')) return res.status(401).json('missing authToken or epoch');
    const guid = req.get('guidRef') || crypto.randomUUID();
    fs.writeFileSync(path.join(dir, 'uploads', guid), req.body || Buffer.alloc(0));
    store.uploads.push(guid);
    res.json(guid);
  });

  const shortLink = (req, res) => {
    const b = req.body || {};
    if (!b.URL) return res.status(400).json('URL missing');
    const id = rnd(4);
    store.links[id] = b.URL;
    res.json(`${o.baseUrl}/s/${id}`);
  };
  api.post('/CreateShareLink', json, shortLink);
  api.post('/GetCustomShortURL', json, shortLink);
  api.get('/GetProxyInfo', (req, res) => res.json({ error: '', proxy: '', country: 'US', ISPName: 'Loopback' }));
  api.post('/GetProxyInfo', (req, res) => res.json({ error: '', proxy: '', country: 'US', ISPName: 'Loopback' }));

  // TV video URL: POST {InstallationId, ProductId, SessionToken, UserId} -> JSON string URL.
  api.post('/GetVideoUrl', json, async (req, res) => {
    const b = req.body || {};
    try {
      const me = await parseRest(o, 'GET', '/users/me', null, b.SessionToken);
      if (!me || me.objectId !== b.UserId) return res.status(401).json('invalid session');
      const where = encodeURIComponent(JSON.stringify({ productId: b.ProductId }));
      const pkgs = (await parseRest(o, 'GET', `/classes/VideoPackage?where=${where}`, null, null, true)).results || [];
      if (!pkgs.length) return res.status(404).json('video not found');
      const own = (await parseRest(o, 'GET', `/classes/UserVideoPackage?where=${encodeURIComponent(JSON.stringify({
        user: { __type: 'Pointer', className: '_User', objectId: me.objectId } }))}`, null, null, true)).results || [];
      const owned = own.some(v => v.productId === b.ProductId || String(v.productId).endsWith('.all'));
      if (!owned && pkgs[0].price > 0) return res.status(403).json('not bought');
      const file = pkgs[0].video;
      res.json(file ? o.filesBaseUrl + file.name : pkgs[0].videoUrl || '');
    } catch (e) { res.status(500).json(String(e.message || e)); }
  });

  app.use('/api', api);
  app.get('/s/:id', (req, res) => store.links[req.params.id] ? res.redirect(store.links[req.params.id]) : res.status(404).send('not found'));
  // Archive audio (ParseConfig ArchiveBaseUrl = http://127.0.0.1:8090/archive/): files by name, 404 otherwise.
  app.get('/archive/*path', (req, res) => o.sendFile(res, [].concat(req.params.path).join('/').split('/').pop()));
}

async function parseRest(o, method, p, body, session, master) {
  const headers = { 'X-Parse-Application-Id': o.appId, 'X-Parse-Client-Key': o.clientKey, 'Content-Type': 'application/json' };
  if (session) headers['X-Parse-Session-Token'] = session;
  if (master) headers['X-Parse-Master-Key'] = o.masterKey;
  const r = await fetch(o.serverURL + p, { method, headers, body: body ? JSON.stringify(body) : undefined });
  const j = await r.json();
  if (!r.ok) throw new Error(j.error || r.status);
  return j;
}
module.exports = { mount };
