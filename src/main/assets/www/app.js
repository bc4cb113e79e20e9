/* The page's script: calls ZendanexNative (the app's bridge) and shows what the app answers. */
(function () {
  'use strict';
  var native = window.ZendanexNative;
  var seq = 0;
  var messages = [];
  var session = null;
  var orderId = '';
  var payUrl = '';
  var stream = null;

  function $(id) { return document.getElementById(id); }
  function nextId(prefix) { seq += 1; return prefix + seq; }
  function parse(text) { try { return JSON.parse(text); } catch (e) { return {}; } }
  function errorText(data) { return 'Error ' + (data.code || '') + ': ' + (data.message || 'no answer'); }
  function on(id, handler) { $(id).addEventListener('click', handler); }
  function say(text) { $('status').textContent = text; }

  /* A reply handler that shows render(data), or the error's code and message. */
  function reply(el, render) {
    return function (id, ok, json) {
      var data = parse(json);
      $(el).textContent = ok ? render(data) : errorText(data);
      return data;
    };
  }

  function translateOptions() {
    return JSON.stringify({ text: $('text').value, from: $('from').value, to: $('to').value });
  }

  function renderPlaces(data) {
    var list = $('places');
    list.textContent = '';
    (data.places || []).forEach(function (place) {
      var item = document.createElement('li');
      item.textContent = place.name + ' — ' + place.city + ', ' + place.country
        + (place.address ? ' (' + place.address + ')' : '');
      var report = document.createElement('button');
      report.textContent = 'Report';
      report.addEventListener('click', function () { native.placeReport(place.id, nextId('r')); });
      item.appendChild(report);
      list.appendChild(item);
    });
    return (data.places || []).length + ' place(s)';
  }

  function startVideo() {
    navigator.mediaDevices.getUserMedia({ video: true }).then(function (media) {
      stream = media;
      $('video').srcObject = media;
      $('video').hidden = false;
      $('capture').hidden = false;
    }, function (error) { $('photoResult').textContent = 'Camera: ' + error.name; });
  }

  function sendPhoto(dataUrl) {
    $('photoResult').textContent = 'Reading the photo…';
    native.camera(JSON.stringify({ image: dataUrl, to: $('to').value }), nextId('c'));
  }

  window.__zendanexNative = {
    onTranslate: function (id, ok, json) {
      var data = reply('result', function (d) { return d.text; })(id, ok, json);
      if (ok) messages.push(data.text);
    },
    onPreview: function (id, ok, json) {
      $('preview').textContent = ok ? parse(json).text : '';
    },
    onSummary: reply('summary', function (d) { return d.summary; }),
    onMe: reply('account', function (d) { return 'Plan: ' + d.plan; }),
    onCamera: reply('photoResult', function (d) { return d.text + '\n→ ' + d.translation; }),
    onCameraPermission: function (source, ok) {
      if (ok) startVideo(); else $('photoResult').textContent = 'Camera permission denied';
    },
    onConfig: function (id, ok, json) {
      var data = reply('account', function (d) { return (d.plans || []).length + ' plan(s)'; })(id, ok, json);
      $('plans').textContent = '';
      (data.plans || []).forEach(function (plan) {
        var option = document.createElement('option');
        option.value = plan.id;
        option.textContent = plan.title + ' — ' + plan.price + ' ' + plan.currency;
        $('plans').appendChild(option);
      });
    },
    onPay: function (id, ok, json) {
      var data = reply('account', function (d) { return 'Order ' + d.orderId + ': pay at ' + d.url; })(id, ok, json);
      if (ok) { orderId = data.orderId; payUrl = data.url; $('openPay').hidden = false; }
    },
    onConfirm: reply('account', function () { return 'Payment confirmed'; }),
    onActivate: reply('account', function () { return 'Code activated'; }),
    onLocation: function (id, ok, json) {
      var data = parse(json);
      $('locationResult').textContent = ok ? data.lat + ', ' + data.lon : 'Location unavailable';
    },
    onPlacesList: reply('cities', renderPlaces),
    onPlacesCities: reply('cities', function (d) { return 'Cities: ' + d.cities.join(', '); }),
    onPlaceCreated: function (id, ok, json) {
      var data = reply('placeError', function () { return ''; })(id, ok, json);
      if (!ok) return;
      $('placeDialog').close();
      native.toast('Saved: ' + data.place.name);
      native.placesList(JSON.stringify({ country: data.place.country, city: data.place.city }), nextId('l'));
    },
    onPlaceReported: function (id, ok, json) {
      native.toast(ok ? 'Thanks, the place is reported' : errorText(parse(json)));
    },
    onSpeech: function (id, type, text) {
      if (id !== session) return;
      if (type === 'start') $('speech').textContent = 'Listening…';
      else if (type === 'partial') $('speech').textContent = text + '…';
      else if (type === 'final') { $('text').value = text; $('speech').textContent = ''; }
      else if (type === 'error') $('speech').textContent = 'Dictation error: ' + text;
      else if (type === 'end') session = null;
    },
    onTts: function (id) { $('tts').textContent = 'Done speaking'; },
    onResume: function () { say('Welcome back'); }
  };

  window.zendanexShare = function (text) {
    $('text').value = text;
    say('Shared text received');
  };

  if (!native) { say('Open this page in the app'); return; }

  $('version').textContent = 'v' + parse(native.info()).version;
  native.setLabels(JSON.stringify({
    lang: 'en', updateAvailable: 'Update available', updateNow: 'Update', updateLater: 'Later',
    updateDownload: 'Download', updateClose: 'Close', updateDefaultNotes: 'A new version is ready.'
  }));

  on('updates', function () { native.checkUpdates(); });
  on('translate', function () { native.translate(nextId('t'), translateOptions()); });
  var typing = 0;
  $('text').addEventListener('input', function () {
    clearTimeout(typing);
    typing = setTimeout(function () { native.preview(nextId('p'), translateOptions()); }, 400);
  });
  on('speak', function () {
    $('tts').textContent = 'Speaking…';
    native.speak($('result').textContent, $('to').value, $('route').value, 1, nextId('s'), $('gender').value, 1);
  });
  on('speakStop', function () { native.speakStop(); });
  on('testVoice', function () {
    native.testVoice('This is how I sound.', $('gender').value, $('from').value, 1);
  });
  on('listenStart', function () { session = nextId('m'); native.listenStart(session, $('from').value, true); });
  on('listenStop', function () { if (session) native.listenStop(session); });
  on('listenCancel', function () { if (session) native.listenCancel(session); });
  on('summarize', function () {
    native.summarize(JSON.stringify({ messages: messages, lang: $('to').value }), nextId('y'));
  });
  $('photo').addEventListener('change', function () {
    var file = $('photo').files[0];
    if (!file) return;
    var reader = new FileReader();
    reader.onload = function () { sendPhoto(reader.result); };
    reader.readAsDataURL(file);
  });
  on('useCamera', function () { native.requestCamera('camera'); });
  on('capture', function () {
    var video = $('video'), canvas = $('canvas');
    canvas.width = video.videoWidth;
    canvas.height = video.videoHeight;
    canvas.getContext('2d').drawImage(video, 0, 0);
    stream.getTracks().forEach(function (track) { track.stop(); });
    video.hidden = true;
    $('capture').hidden = true;
    sendPhoto(canvas.toDataURL('image/png'));
  });
  on('placesList', function () {
    native.placesList(JSON.stringify({ country: $('country').value, city: $('city').value, q: $('q').value }), nextId('l'));
  });
  on('placesCities', function () { native.placesCities($('country').value, nextId('k')); });
  on('placeAdd', function () { $('placeError').textContent = ''; $('placeDialog').showModal(); });
  on('placeSave', function () {
    var form = {};
    new FormData($('placeForm')).forEach(function (value, key) { form[key] = value; });
    native.placeCreate(JSON.stringify(form), nextId('n'));
  });
  on('location', function () { $('locationResult').textContent = 'Locating…'; native.locationGet(nextId('g')); });
  on('me', function () { native.me(nextId('a')); });
  on('config', function () { native.config(nextId('f')); });
  on('pay', function () {
    native.pay(JSON.stringify({ planId: $('plans').value, email: $('email').value }), nextId('o'));
  });
  on('openPay', function () { native.openUrl(payUrl); });
  on('confirm', function () { native.confirm(JSON.stringify({ orderId: orderId }), nextId('v')); });
  on('activate', function () { native.activate(JSON.stringify({ code: $('code').value }), nextId('x')); });
  native.config(nextId('f'));
}());
