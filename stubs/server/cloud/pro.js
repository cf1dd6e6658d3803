// Professional availability and the professional lists (getProfessionalStats).
// Professional.status values: "online", "offline", "busy", "unavailable" (ProfessionalStatus(Enum).getValue()).
const { E, M, fail, needUser, q, get, professionalOf } = require('./lib');
const bool = v => v === true || v === 'true' || v === 1;

async function myPro(req) {
  if (!req.user) fail(E.NotLoggedIn);
  const pro = await professionalOf(req.user);
  if (!pro) fail(E.InvalidPro);
  return pro;
}
Parse.Cloud.define('setProfessionalAvailable2', async req => {
  const pro = await myPro(req);
  const unavailable = bool(req.params.unavailable);
  if (unavailable) {
    const pending = await q('CallRequest').equalTo('professional', pro).equalTo('status', 'PENDING').count(M);
    if (pending > 0) fail(E.HavePendingRequests);
  }
  const hours = parseFloat(req.params.unavailableHours) || 0;
  pro.set({ unavailable, unavailablePeriod: req.params.unavailablePeriod == null ? null : req.params.unavailablePeriod,
    unavailableUntil: unavailable && hours > 0 ? new Date(Date.now() + hours * 3600e3) : null });
  if (unavailable) pro.set('status', 'unavailable');
  else if (pro.get('status') === 'unavailable') pro.set('status', pro.get('isOnline') ? 'online' : 'offline');
  await pro.save(null, M);
  return unavailable ? 'unavailable' : pro.get('status') || 'offline';
});
Parse.Cloud.define('setProfessionalAvailableForCall', async req => {
  const pro = await myPro(req);
  pro.set('availableForCall', bool(req.params.available));
  await pro.save(null, M);
  return pro.get('availableForCall') ? 'online' : 'offline';
});
Parse.Cloud.define('setProfessionalAvailableForVideoCall', async req => {
  const pro = await myPro(req);
  pro.set('availableForVideoCall', bool(req.params.available));
  await pro.save(null, M);
  return pro.get('availableForVideoCall') ? 'online' : 'offline';
});
Parse.Cloud.define('setProfessionalOnline', async req => {
  const pro = await myPro(req);
  const s = String(req.params.status || 'offline');
  const online = s.toLowerCase() === 'online';
  pro.set({ status: s, isOnline: online, unavailable: s.toLowerCase() === 'unavailable' });
  await pro.save(null, M);
  return s;
});

async function stats(pro) {
  const reqs = await q('CallRequest').equalTo('professional', pro).limit(1000).find(M);
  const pending = reqs.filter(r => r.get('status') === 'PENDING').length;
  const answered = reqs.filter(r => r.get('triggeredAt'));
  const avg = answered.length
    ? answered.reduce((s, r) => s + (r.get('triggeredAt') - r.createdAt) / 1000, 0) / answered.length
    : pro.get('avgResponseTime') || 0;
  const calls = await q('CallDetail').equalTo('professional', pro).containedIn('status', ['COMPLETED', 'ENDED']).count(M);
  return { pending, avg, calls };
}
Parse.Cloud.define('getProfessionalStats', async req => {
  const p = req.params;
  if (p.professionalId) {
    const pro = await get('Professional', p.professionalId);
    if (!pro) fail(E.ProfessionalNotFound);
    const s = await stats(pro);
    return [{ avgResponseTime: s.avg, pendingCount: s.pending, completedCalls: s.calls,
      rating: pro.get('rating') || 0, ratingCount: pro.get('ratingCount') || 0 }];
  }
  const service = p.serviceType || p.uploadType;
  const query = q('Professional').notEqualTo('hidden', true).limit(1000);
  if (service) query.containsAll('services', [service]);
  const pros = (await query.find(M)).filter(x => !p.language || !x.get('language') || x.get('language') === p.language
    || (x.get('languages') || []).includes(p.language));
  const out = [];
  for (const pro of pros) {
    const s = await stats(pro);
    out.push({ Professional: pro, rating: pro.get('rating') || 0, ratingCount: pro.get('ratingCount') || 0,
      stats: { avgResponseTime: s.avg, completedCalls: s.calls, rating: pro.get('rating') || 0 },
      pendingCount: s.pending });
  }
  return out;
});
