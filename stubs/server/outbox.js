// Local outbox: every mail, SMS and voice code goes to .outbox/<time>-<kind>.json (OUTBOX_DIR).
const fs = require('fs');
const path = require('path');
const DIR = path.resolve(process.env.OUTBOX_DIR || path.join(__dirname, '.outbox'));
let seq = 0;

function write(entry) {
  fs.mkdirSync(DIR, { recursive: true });
  const e = Object.assign({ time: new Date().toISOString() }, entry);
  const name = `${Date.now()}-${String(++seq).padStart(4, '0')}-${e.kind}.json`;
  fs.writeFileSync(path.join(DIR, name), JSON.stringify(e, null, 1));
  return e;
}
function list() {
  if (!fs.existsSync(DIR)) return [];
  return fs.readdirSync(DIR).filter(f => f.endsWith('.json')).sort()
    .map(f => JSON.parse(fs.readFileSync(path.join(DIR, f), 'utf8')));
}
function clear() {
  if (fs.existsSync(DIR)) for (const f of fs.readdirSync(DIR)) fs.unlinkSync(path.join(DIR, f));
}
const link = text => (String(text || '').match(/https?:\/\/\S+/) || [])[0];
const emailAdapter = {
  sendMail: ({ to, subject, text }) => { write({ kind: 'mail', to, subject, text, link: link(text) }); return Promise.resolve(); },
};
module.exports = { write, list, clear, emailAdapter, DIR };
