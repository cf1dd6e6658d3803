// Packages, recharges, card payments (stand-in: unpaid until a test marks them paid with the master key), TV videos,
// tips, subscriptions, receipts.
// Wallet ("Basirlees"): UserBalance.balance. Voice minutes with a professional: UserVoiceBalance.balance;
// video minutes: UserVideoCallBalance.balance, video credit: UserProfessionalBalance.balance (minutes x RequestType21).
const { E, M, fail, errMap, needUser, ptr, q, get, balanceRow, addBalance, walletRow, num, rndHex } = require('./lib');
const VIDEO_RATE = 'RequestType21';

const voicePkgView = p => ({ productId: p.get('productId'), name: p.get('name'), description: p.get('description') || '',
  minutes: p.get('minutes'), offerMinutes: p.get('offerMinutes') || 0, price: p.get('price'), hasOffer: !!p.get('hasOffer') });
const videoPkgView = p => ({ productId: p.get('productId'), name: p.get('name'), details: p.get('details') || '',
  minutes: p.get('minutes'), promotionMinutes: p.get('promotionMinutes') || 0, price: p.get('price'),
  isPromotion: !!p.get('isPromotion') });
async function packages(cls, language) {
  const all = await q(cls).notEqualTo('active', false).ascending('price').limit(100).find(M);
  const mine = all.filter(p => !language || !p.get('language') || p.get('language') === language);
  return mine.length ? mine : all;
}
Parse.Cloud.define('getVoicePackages', async req => {
  const pro = await get('Professional', req.params.professionalId);
  if (!pro) fail(E.ProfessionalNotFound);
  return [{ info: pro, packages: (await packages('VoicePackage', req.params.language)).map(voicePkgView) }];
});
Parse.Cloud.define('getVideoCallPackages', async req => {
  const pro = await get('Professional', req.params.professionalId);
  if (!pro) fail(E.ProfessionalNotFound);
  return [{ professional: pro, packages: (await packages('VideoCallPackage', req.params.language)).map(videoPkgView) }];
});

/** Adds a package's minutes to the user's balance with the professional: an offer's minutes in place of the
 *  regular ones, as the store shows them. */
async function credit(user, pro, pkg, isVoice) {
  if (isVoice) {
    const minutes = num(pkg.get(pkg.get('hasOffer') ? 'offerMinutes' : 'minutes'));
    return { minutes, balance: await addBalance('UserVoiceBalance', user, pro, minutes) };
  }
  const minutes = num(pkg.get(pkg.get('isPromotion') ? 'promotionMinutes' : 'minutes'));
  await addBalance('UserProfessionalBalance', user, pro, minutes * (num(pro.get(VIDEO_RATE)) || 1));
  return { minutes, balance: await addBalance('UserVideoCallBalance', user, pro, minutes) };
}
async function transaction(user, kind, fields) {
  const t = new Parse.Object('Transaction');
  t.set(Object.assign({ user: ptr('_User', user.id), kind, transactionId: 'tx_' + rndHex(10) }, fields));
  t.setACL(new Parse.ACL(user)); await t.save(null, M);
  return t.get('transactionId');
}
function recharge(isVoice) {
  return async req => {
    const user = needUser(req);
    const p = req.params;
    const pkg = await q(isVoice ? 'VoicePackage' : 'VideoCallPackage').equalTo('productId', p.productId).first(M);
    if (!pkg) return errMap(E.VoicePackageNotFound, 'package not found', { transactionId: '' });
    const pro = await get('Professional', p.professionalId);
    if (!pro) return errMap(E.ProfessionalNotFound, 'professional not found', { transactionId: '' });
    const wallet = await balanceRow('UserBalance', user, null, false);
    if (!wallet) return errMap(E.UserBalanceNotFound, 'user balance not found', { transactionId: '' });
    const price = num(pkg.get('price'));
    if (num(wallet.get('balance')) < price) return errMap(E.InsufficientFunds, 'insufficient funds', { transactionId: '' });
    wallet.increment('balance', -price); await wallet.save(null, M);
    const got = await credit(user, pro, pkg, isVoice);
    const transactionId = await transaction(user, isVoice ? 'voice' : 'video', { productId: p.productId,
      professional: ptr('Professional', pro.id), price, minutes: got.minutes, deviceIdentifier: p.deviceIdentifier || '' });
    return { hasError: false, errorCode: 0, error: '', transactionId, minutes: got.minutes, balance: got.balance,
      walletBalance: wallet.get('balance') };
  };
}
Parse.Cloud.define('rechargeVoiceBalanceV3', recharge(true));
Parse.Cloud.define('rechargeVideoCallBalanceV3', recharge(false));

// Card payments: no Stripe here. An intent starts unpaid ("requires_payment_method": the app shows the
// PaymentSheet stand-in, which cancels unless a test sets Completed); it is paid only once a test marks its
// Transaction row paid (master key: paid = true), and checkPaymentIntent then credits the package once.
Parse.Cloud.define('createPaymentIntent', async req => {
  const user = needUser(req);
  const p = req.params;
  const isVoice = p.rechargeProductType !== 'VideoCall';
  const pkg = await q(isVoice ? 'VoicePackage' : 'VideoCallPackage').equalTo('productId', p.rechargeProductId).first(M);
  const pro = await get('Professional', p.professionalId);
  if (!pkg || !pro) return { hasError: true, error: pkg ? 'professional not found' : 'package not found',
    errorCode: pkg ? E.ProfessionalNotFound : E.VoicePackageNotFound, paymentIntentStatus: 'failed' };
  const id = 'pi_' + rndHex(12);
  await transaction(user, 'card', { productId: pkg.get('productId'), paymentIntentId: id, price: pkg.get('price'),
    rechargeProductType: p.rechargeProductType || 'VoiceCall', professional: ptr('Professional', pro.id),
    status: 'requires_payment_method' });
  return { hasError: false, paymentIntentId: id, paymentIntentStatus: 'requires_payment_method', paymentIntent: id + '_secret_' + rndHex(6),
    customerId: 'cus_' + user.id, ephemeralKeySecret: 'ek_' + rndHex(8), amount: pkg.get('price'), error: '' };
});
Parse.Cloud.define('checkPaymentIntent', async req => {
  const user = needUser(req);
  const t = await q('Transaction').equalTo('user', user).equalTo('paymentIntentId', req.params.paymentIntentId).first(M);
  const paid = !!t && t.get('paid') === true;
  if (paid && t.get('status') === 'requires_payment_method') {
    const isVoice = t.get('rechargeProductType') !== 'VideoCall';
    const pkg = await q(isVoice ? 'VoicePackage' : 'VideoCallPackage').equalTo('productId', t.get('productId')).first(M);
    const pro = await get('Professional', t.get('professional').id);
    const got = await credit(user, pro, pkg, isVoice);
    t.set({ status: 'succeeded', minutes: got.minutes }); await t.save(null, M);
  }
  return { hasError: false, paymentIntentFound: paid, error: paid ? '' : 'payment intent not paid', errorCode: paid ? 0 : E.DataError };
});
// 3-D Secure: a source starts "pending" (the bank's page, then the return URL with source and client_secret);
// it turns "chargeable" only when the bank approves (here: an operator/test sets ThreeDSource.status).
Parse.Cloud.define('create3DSource', async req => {
  const user = needUser(req);
  const s = new Parse.Object('ThreeDSource');
  const id = 'src_' + rndHex(10), secret = id + '_secret_' + rndHex(6);
  s.set(Object.assign({}, req.params, { user: ptr('_User', user.id), sourceId: id, clientSecret: secret, status: 'pending' }));
  s.setACL(new Parse.ACL(user)); await s.save(null, M);
  return { hasError: false, error: '', threeDsecure: { id, client_secret: secret, status: 'pending',
    redirect: { failureReason: null, url: 'http://127.0.0.1:1337/3ds/' + id, returnUrl: req.params.redirectUrl || '' } } };
});
Parse.Cloud.define('get3DSource', async req => {
  needUser(req);
  const s = await q('ThreeDSource').equalTo('sourceId', req.params.sourceId).first(M);
  return s ? { hasError: false, status: s.get('status') } : { hasError: true, error: 'source not found', status: 'failed' };
});
// The charge of a chargeable source (CardInfoActivity -> the store's rechargeProduct, under the name its intent
// gives): only the user's own source, once; the package is credited as the store shows it.
async function chargeThreeDSource(req) {
  const user = needUser(req);
  const p = req.params;
  const s = await q('ThreeDSource').equalTo('sourceId', p.sourceId).equalTo('user', user).first(M);
  if (!s || s.get('status') !== 'chargeable') return errMap(E.CouldNotCreateCharge, 'source not chargeable', { transactionId: '' });
  const isVoice = p.rechargeProductType !== 'VideoCall';
  const pkg = await q(isVoice ? 'VoicePackage' : 'VideoCallPackage').equalTo('productId', p.rechargeProductId).first(M);
  const pro = await get('Professional', p.professionalId);
  if (!pkg || !pro) return errMap(pkg ? E.ProfessionalNotFound : E.VoicePackageNotFound, 'not found', { transactionId: '' });
  s.set('status', 'consumed'); await s.save(null, M);
  const got = await credit(user, pro, pkg, isVoice);
  const transactionId = await transaction(user, 'card', { productId: pkg.get('productId'), professional: ptr('Professional', pro.id),
    price: num(pkg.get('price')), minutes: got.minutes, rechargeProductType: p.rechargeProductType || 'VoiceCall', status: 'succeeded' });
  return { hasError: false, errorCode: 0, error: '', transactionId, minutes: got.minutes };
}
Parse.Cloud.define('rechargeVoiceBalance3D', chargeThreeDSource);
Parse.Cloud.define('rechargeVideoCallBalance3D', chargeThreeDSource);
Parse.Cloud.define('hasStripeCustomerV2', async req => {
  const user = needUser(req);
  const hasCards = !!(await q('Transaction').equalTo('user', user).equalTo('kind', 'card').first(M));
  return { hasError: false, hasCustomer: hasCards, customerId: 'cus_' + user.id, cards: [] };
});

// TV videos: VideoPackage rows; MyVideos = the user's UserVideoPackage rows.
Parse.Cloud.define('getVideos', async req => {
  const user = needUser(req);
  const now = new Date();
  return {
    VideoPackages: await q('VideoPackage').notEqualTo('active', false).ascending('order').limit(200).find(M),
    MyVideos: await q('UserVideoPackage').equalTo('user', user).limit(1000).find(M),
    VideoPromotions: await q('VideoPackagePromotion').lessThanOrEqualTo('startDate', now)
      .greaterThanOrEqualTo('endDate', now).limit(100).find(M),
  };
});
Parse.Cloud.beforeSave('UserVideoPackage', async req => {
  if (req.master || req.original) return;
  const user = needUser(req);
  const o = req.object;
  const video = await q('VideoPackage').equalTo('productId', o.get('productId')).first(M);
  if (!video) fail(E.DataError);
  const owned = await q('UserVideoPackage').equalTo('user', user).equalTo('productId', o.get('productId')).first(M);
  if (owned) fail(E.AlreadyBought);
  const price = num(video.get('price'));
  const wallet = await walletRow(user);
  if (num(wallet.get('balance')) < price) fail(E.NotEnoughBalance);
  wallet.increment('balance', -price); await wallet.save(null, M);
  o.set({ user: ptr('_User', user.id), price });
  o.setACL(new Parse.ACL(user));
});
Parse.Cloud.beforeSave('ProfessionalTips', async req => {
  if (req.master || req.original) return;
  const user = needUser(req);
  const o = req.object;
  const bundle = o.get('tipsBundle') && await get('TipsBundle', o.get('tipsBundle').id);
  if (!bundle) fail(E.DataErrorTip1);
  if (!o.get('infoReply')) fail(E.DataErrorTip2);
  const again = await q('ProfessionalTips').equalTo('infoReply', o.get('infoReply')).equalTo('tipper', user).first(M);
  if (again) fail(E.AlreadyTipped);
  const amount = num(bundle.get('amount'));
  const wallet = await walletRow(user);
  if (num(wallet.get('balance')) < amount) fail(E.NotEnoughBalanceTip);
  wallet.increment('balance', -amount); await wallet.save(null, M);
  o.set({ tipper: ptr('_User', user.id), amount });
});

// Subscriptions (Google Play) and receipts
Parse.Cloud.define('registerSubscriptionForAndroid', async req => {
  const user = needUser(req);
  const p = req.params;
  // Google Play's side: a purchase token is paid only when a test marked it (master key: a PlayPurchase row
  // with that token and paid = true).
  const purchase = p.token && await q('PlayPurchase').equalTo('token', p.token).equalTo('paid', true).first(M);
  if (!p.subscriptionId || !purchase) return errMap(E.InvalidReceipt, 'invalid receipt');
  if (await q('Subscription').equalTo('token', p.token).first(M)) return errMap(E.TransactionIdAlreadyExist, 'already registered');
  const s = new Parse.Object('Subscription');
  s.set({ user: ptr('_User', user.id), productId: p.subscriptionId, token: p.token, orderId: p.orderId || '',
    language: p.appLanguage || '', active: true, state: 'ACTIVE', expiresAt: new Date(Date.now() + 30 * 864e5) });
  s.set('expiryDate', s.get('expiresAt'));
  s.setACL(new Parse.ACL(user)); await s.save(null, M);
  return { hasError: false, errorCode: 0, error: '' };
});
Parse.Cloud.define('getActiveSubscriptions', async req => {
  const user = needUser(req);
  return q('Subscription').equalTo('user', user).equalTo('active', true).greaterThan('expiresAt', new Date()).find(M);
});
// In-app receipts (PurchaseStoreActivity.registerReceipt): recorded; the answer is only logged.
Parse.Cloud.define('registerReceipt', async req => {
  const user = needUser(req);
  const p = req.params;
  if (p.transactionId && await q('Receipt').equalTo('transactionId', p.transactionId).first(M))
    return errMap(E.TransactionIdAlreadyExist, 'transaction already registered');
  const r = new Parse.Object('Receipt');
  r.set({ user: ptr('_User', user.id), productId: p.productId || '', price: num(p.price), transactionId: p.transactionId || '',
    purchaseType: String(p.purchaseType || ''), isError: !!p.isError, error: p.error == null ? '' : String(p.error) });
  r.setACL(new Parse.ACL(user)); await r.save(null, M);
  return { hasError: false, errorCode: 0, error: '' };
});
