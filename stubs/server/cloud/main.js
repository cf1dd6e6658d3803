// Cloud code of the Parse stand-in (README.md lists every function with its params and result).
require('./requests');
require('./calls');
require('./pro');
require('./store');
require('./users');
