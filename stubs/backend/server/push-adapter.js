// Stands in for the push service (GCM/APNs) of the hosted backend: every push to an
// android or ios installation is reported as sent. parse-server keeps each push with its
// payload in _PushStatus, where tests read it.
module.exports = {
  getValidPushTypes() {
    return ['android', 'ios'];
  },
  send(body, installations) {
    return Promise.resolve(installations.map((installation) => ({
      transmitted: true,
      device: { deviceToken: installation.deviceToken, deviceType: installation.deviceType },
    })));
  },
};
