// Loopback stand-ins: Parse Server (port PARSE_PORT, mount /parse) and the HTTP service (SERVICE_PORT).
// Started by start.sh with cwd = stubs/server/.data (files land in .data/files).
const path = require('path');
const fs = require('fs');
const crypto = require('crypto');
const express = require('express');
const { ParseServer } = require('parse-server');
const FSFilesAdapter = require('@parse/fs-files-adapter');
const outbox = require('./outbox');
const auth = require('./auth');
const service = require('./service');

const env = process.env;
const HOST = '127.0.0.1';
const PARSE_PORT = +(env.PARSE_PORT || 1337);
const SERVICE_PORT = +(env.SERVICE_PORT || 8090);
const APP_ID = (env.BASIRLY_APP_ID_1 || '') + (env.BASIRLY_APP_ID_2 || '') || 'basirly-local';
const CLIENT_KEY = (env.BASIRLY_CLIENT_KEY_1 || '') + (env.BASIRLY_CLIENT_KEY_2 || '') || 'client-key-local';
const MASTER_KEY = env.BASIRLY_MASTER_KEY || 'master-key-local';
const SERVER_URL = `http://${HOST}:${PARSE_PORT}/parse`;
const API_URL = env.BASIRLY_API_URL || SERVER_URL + '/';
const FILES_DIR = path.resolve('files');

async function main() {
  const server = new ParseServer({
    databaseURI: env.DATABASE_URI || 'postgres://basirly:basirly@127.0.0.1:5433/basirly',
    appId: APP_ID,
    clientKey: CLIENT_KEY,
    masterKey: MASTER_KEY,
    masterKeyIps: ['127.0.0.1', '::1', '::ffff:127.0.0.1'],
    serverURL: SERVER_URL,
    publicServerURL: SERVER_URL,
    appName: 'Basirly',
    cloud: path.join(__dirname, 'cloud', 'main.js'),
    filesAdapter: new FSFilesAdapter(),
    auth: { google: auth.adapter('google'), apple: auth.adapter('apple') },
    verifyUserEmails: true,
    preventLoginWithUnverifiedEmail: false,
    // ForgotPasswordActivity tells an unknown address apart (ParseException.EMAIL_NOT_FOUND)
    passwordPolicy: { resetPasswordSuccessOnInvalidEmail: false },
    emailAdapter: outbox.emailAdapter,
    allowClientClassCreation: true,
    encodeParseObjectInCloudFunction: true,
    enforcePrivateUsers: false,
    logLevel: env.PARSE_LOG_LEVEL || 'warn',
    silent: !env.PARSE_VERBOSE,
  });
  await server.start();

  const app = express();
  // Older Parse servers answered an unknown reset address with EMAIL_NOT_FOUND (205), which
  // ForgotPasswordActivity tells apart; parse-server 8 says OBJECT_NOT_FOUND (101).
  app.use('/parse/requestPasswordReset', (req, res, next) => {
    const json = res.json.bind(res);
    res.json = b => json(b && b.code === 101 ? { ...b, code: 205 } : b);
    next();
  });
  app.use('/parse', server.app);
  // Files by name (DefaultConfig.FILES_BASE_URL = http://host:port/files-by-name/)
  app.get('/files-by-name/:name', (req, res) => sendFile(res, req.params.name));
  app.get('/outbox', (req, res) => res.json(outbox.list()));
  app.delete('/outbox', (req, res) => { outbox.clear(); res.json([]); });
  app.get('/health', (req, res) => res.json({ status: 'ok' }));
  app.listen(PARSE_PORT, HOST, () => console.log(`parse ${SERVER_URL}/`));

  const svc = express();
  service.mount(svc, { apiUrl: API_URL, appId: APP_ID, clientKey: CLIENT_KEY, masterKey: MASTER_KEY, serverURL: SERVER_URL,
    filesDir: FILES_DIR, sendFile, baseUrl: `http://${HOST}:${SERVICE_PORT}`,
    filesBaseUrl: `http://${HOST}:${PARSE_PORT}/files-by-name/` });
  svc.listen(SERVICE_PORT, HOST, () => console.log(`service http://${HOST}:${SERVICE_PORT}/api/`));
}

const MIME = { '.png': 'image/png', '.jpg': 'image/jpeg', '.jpeg': 'image/jpeg', '.mp4': 'video/mp4',
  '.mp3': 'audio/mpeg', '.m4a': 'audio/mp4', '.aac': 'audio/aac', '.txt': 'text/plain' };
function sendFile(res, name) {
  const file = path.join(FILES_DIR, encodeURIComponent(name));
  if (!name || name.includes('/') || !fs.existsSync(file)) return res.status(404).send('not found');
  res.type(MIME[path.extname(name).toLowerCase()] || 'application/octet-stream');
  res.setHeader('Content-Length', fs.statSync(file).size);
  fs.createReadStream(file).pipe(res);
}

main().catch(e => { console.error(e); process.exit(1); });
