// Loads one page in Chromium for the homepage and screenshot monitors; run by
// site24x7scripts/executePuppeteer.sh for wpa.datacollection.PuppeteerRequestHandler:
//   node puppeteer.js --host h --port p --launchtimeout ms --locId l --mid m --ct t --url u --method G|P
//        --timeout s --sendheaders b --scrshtpath <folder>/<mid>_<locId>_<ct> --headernames n1_sep_n2
//        --headervalues v1_sep_v2 --useragent ua --sendresponse b --ignoretrust b --redrLmt n
//        [--data body] [--user name --pass password]
// It writes the screenshot as <folder>/ss_<mid>_<locId>_<ct>.png and prints
//   PUPPETEER_RESPSPLITTER_<Url .../>_RESPSPLITTER_ [_HTMLRESPONSESPLITTER_<page source>_HTMLRESPONSESPLITTER_]
// The <Url> root carries availability, error_code, the page's status code, timings (ms) and sizes;
// its URLDETAILS children are the resources the page loaded. --host and --port name a browser
// shared between runs: this plain script launches its own Chromium (/usr/bin/chromium) each run.
const path = require('path');
const puppeteer = require('puppeteer-core');

const args = {};
for (let i = 2; i + 1 < process.argv.length; i += 2) {
	args[process.argv[i].replace(/^--/, '')] = process.argv[i + 1] === '""' ? '' : process.argv[i + 1];
}
const flag = (name) => String(args[name]).toLowerCase() === 'true';

function esc(value) {
	return String(value === undefined || value === null ? '' : value).replace(/&/g, '&amp;').replace(/</g, '&lt;')
		.replace(/>/g, '&gt;').replace(/"/g, '&quot;').replace(/\r?\n/g, ' ');
}

function headerText(headers) {
	return Object.keys(headers).map((name) => name + ': ' + headers[name]).join('<br/>');
}

// net:: error of Chromium -> the agent's data collection error code
function errorCode(message) {
	const codes = [['ERR_CONNECTION_REFUSED', 5309], ['ERR_NAME_NOT_RESOLVED', 5306], ['ERR_CONNECTION_RESET', 5307],
		['ERR_ADDRESS_UNREACHABLE', 5305], ['ERR_INTERNET_DISCONNECTED', 5311], ['ERR_CERT', 5310], ['ERR_SSL', 5310],
		['Navigation timeout', 5308], ['TOO_MANY_REDIRECTS', 5303]];
	const found = codes.find(([text]) => message.includes(text));
	return found ? found[1] : 5314;
}

function kind(resourceType) {
	return { document: 'html', stylesheet: 'css', image: 'images', script: 'script' }[resourceType] || 'others';
}

(async () => {
	const base = args.scrshtpath || '';
	const screenshot = path.join(path.dirname(base), 'ss_' + path.basename(base) + '.png');
	const attrs = { locid: args.locId, mid: args.mid, ct: args.ct };
	const resources = [];
	let html = null;
	let browser = null;
	try {
		browser = await puppeteer.launch({
			executablePath: '/usr/bin/chromium',
			headless: true,
			timeout: parseInt(args.launchtimeout, 10) || 30000,
			acceptInsecureCerts: flag('ignoretrust'),
			args: ['--no-sandbox', '--disable-gpu', '--disable-quic', '--no-first-run', '--disable-background-networking',
				'--disable-component-update', '--disable-sync']
		});
		const page = await browser.newPage();
		await page.setViewport({ width: 1366, height: 768 });
		if (args.useragent) {
			await page.setUserAgent(args.useragent);
		}
		const names = (args.headernames || '').split('_sep_');
		const values = (args.headervalues || '').split('_sep_');
		const extraHeaders = {};
		names.forEach((name, i) => {
			if (name.trim() && values[i] !== undefined) {
				extraHeaders[name.trim()] = values[i];
			}
		});
		await page.setExtraHTTPHeaders(extraHeaders);
		if (args.user) {
			await page.authenticate({ username: args.user, password: args.pass || '' });
		}
		if (args.method === 'P') {
			await page.setRequestInterception(true);
			page.on('request', (request) => {
				if (request.isNavigationRequest() && request.frame() === page.mainFrame() && request.redirectChain().length === 0) {
					request.continue({ method: 'POST', postData: args.data || '' });
				} else {
					request.continue();
				}
			});
		}
		page.on('response', (response) => resources.push(response));

		const response = await page.goto(args.url, { timeout: (parseInt(args.timeout, 10) || 30) * 1000, waitUntil: 'load' });
		if (!response) {
			throw new Error('No response from ' + args.url);
		}
		if (response.request().redirectChain().length > (parseInt(args.redrLmt, 10) || 10)) {
			throw new Error('TOO_MANY_REDIRECTS');
		}
		const timing = await page.evaluate(() => JSON.parse(JSON.stringify({
			nav: performance.getEntriesByType('navigation')[0],
			res: performance.getEntriesByType('resource')
		})));
		const nav = timing.nav;
		const body = await response.buffer().catch(() => Buffer.alloc(0));
		const status = response.status();
		Object.assign(attrs, {
			responseCode: status,
			resolvedip: response.remoteAddress().ip || '',
			responseTime: Math.round(nav.responseEnd),
			loadtime: Math.round(nav.loadEventEnd || nav.domComplete),
			dnstime: Math.round(nav.domainLookupEnd - nav.domainLookupStart),
			connectiontime: Math.round(nav.connectEnd - nav.connectStart),
			sslhandshaketime: nav.secureConnectionStart > 0 ? Math.round(nav.connectEnd - nav.secureConnectionStart) : 0,
			firstbytetime: Math.round(nav.responseStart - nav.requestStart),
			lastbytetime: Math.round(nav.responseEnd - nav.responseStart),
			contentLength: body.length,
			error_code: 0,
			availability: status < 400 ? 1 : 0
		});
		if (flag('sendheaders') || status >= 400) {
			attrs.requestHeaders = headerText(response.request().headers());
			attrs.responseHeaders = headerText(response.headers());
		}
		const entries = {};
		for (const entry of [nav].concat(timing.res)) {
			entries[entry.name] = entry;
		}
		const counts = { linkscount: 0, htmlcount: 0, csscount: 0, imagescount: 0, scriptcount: 0, otherscount: 0, totalsize: 0 };
		attrs.details = resources.map((res) => {
			const entry = entries[res.url()] || {};
			const size = entry.decodedBodySize || parseInt(res.headers()['content-length'], 10) || 0;
			counts.linkscount++;
			counts[kind(res.request().resourceType()) + 'count']++;
			counts.totalsize += size;
			let detail = '<URL a="' + esc(res.url()) + '" rc="' + res.status() + '" type="' + kind(res.request().resourceType())
				+ '" size="' + size + '" st="' + Math.round(entry.startTime || 0) + '" dt="' + Math.round(entry.duration || 0) + '"';
			if (flag('sendheaders')) {
				detail += ' req-hr="' + esc(Object.keys(res.request().headers()).map((n) => n + ': ' + res.request().headers()[n]).join('<br>'))
					+ '" res-hr="' + esc(Object.keys(res.headers()).map((n) => n + ': ' + res.headers()[n]).join('<br>')) + '"';
			}
			return detail + '/>';
		}).join('\n');
		Object.assign(attrs, counts);
		await page.screenshot({ path: screenshot, fullPage: true });
		if (flag('sendresponse')) {
			html = await page.content();
		}
	} catch (e) {
		const message = String(e.message || e);
		Object.assign(attrs, { availability: 0, error_code: errorCode(message), REASON: message });
	} finally {
		if (browser) {
			await browser.close();
		}
	}
	const details = attrs.details || '';
	delete attrs.details;
	const availability = attrs.availability;
	delete attrs.availability;
	let xml = '<?xml version="1.0" standalone="no"?>\n<Url';
	for (const name of Object.keys(attrs)) {
		xml += ' ' + name + '="' + esc(attrs[name]) + '"';
	}
	xml += ' ADDITIONAL_ATTRIBUTES="$ADDITIONAL_ATTRIBUTES$" dfsbid="#dfsBlockId#" dfsfp="#dfsFilePath#" availability="' + availability + '">\n';
	xml += '<URLDETAILS>\n' + details + (details ? '\n' : '') + '</URLDETAILS>\n</Url>';
	let out = 'PUPPETEER_RESPSPLITTER_' + xml + '_RESPSPLITTER_';
	if (html !== null) {
		out += '\n_HTMLRESPONSESPLITTER_' + html + '_HTMLRESPONSESPLITTER_';
	}
	console.log(out);
})();
