// Renders one page of a website defacement monitor, run by site24x7scripts/executePuppeteer.sh for
// websitedefacement.datacollection.WebpageDefacementDataCollector:
//   node PuppeteerExecute.js <defacement.properties> <url> <output base> <timeout ms> <username> <password>
//        <site scan true|false> <ignored domains a.com,(.*).b.com> <proxy host> <proxy port> <proxy username>
//        <proxy password> <link id> <thread name>
// It writes, next to <output base>: .html the page's DOM after it loaded, .png its screenshot, .json
// the requests it made and .txt one LINKS_<url> line per link and resource of the page (the suffixes
// can be set with defacement.browser.image / .network / .domains). Requests to the ignored domains
// are not made. With a proxy host the browser makes its requests through that proxy; the proxy's
// login is answered only when the page has no login of its own. On failure it writes no page and
// prints the error between DEFACEMENT_LOG markers.
const fs = require('fs');
const puppeteer = require('puppeteer-core');

const arg = (i) => (process.argv[i] === undefined || process.argv[i] === '""') ? '' : process.argv[i];
const [propsFile, url, base, timeout, username, password, , ignoredDomains, proxyHost, proxyPort, proxyUsername, proxyPassword, linkId, threadName] = [2, 3, 4, 5, 6, 7, 8, 9, 10, 11, 12, 13, 14, 15].map(arg);

function readProps(file) {
	const props = {};
	try {
		for (const line of fs.readFileSync(file, 'utf8').split(/\r?\n/)) {
			const i = line.indexOf('=');
			if (i > 0 && !line.trim().startsWith('#')) {
				props[line.substring(0, i).trim()] = line.substring(i + 1).trim();
			}
		}
	} catch (e) {
		// no properties: the defaults hold
	}
	return props;
}

// a.com matches a.com and its subdomains; (.*).a.com is a regular expression on the host
const ignored = ignoredDomains.split(',').map((d) => d.trim()).filter((d) => d);
function isIgnored(requestUrl) {
	let host;
	try {
		host = new URL(requestUrl).hostname;
	} catch (e) {
		return false;
	}
	return ignored.some((d) => (d.includes('(.*)') ? new RegExp('^' + d + '$').test(host) : host === d || host.endsWith('.' + d)));
}

(async () => {
	const props = readProps(propsFile);
	const requests = [];
	let browser = null;
	try {
		browser = await puppeteer.launch({
			executablePath: props['defacement.chromium.path'] || '/usr/bin/chromium',
			headless: true,
			args: ['--no-sandbox', '--disable-gpu', '--disable-quic', '--no-first-run', '--disable-background-networking', '--disable-component-update', '--disable-sync']
				.concat(proxyHost ? ['--proxy-server=' + proxyHost + ':' + proxyPort] : [])
		});
		const page = await browser.newPage();
		await page.setViewport({ width: 1366, height: 768 });
		if (username || proxyUsername) {
			await page.authenticate(username ? { username: username, password: password } : { username: proxyUsername, password: proxyPassword });
		}
		await page.setRequestInterception(true);
		page.on('request', (request) => (isIgnored(request.url()) ? request.abort() : request.continue()));
		page.on('response', (response) => requests.push({ url: response.url(), status: response.status(), type: response.request().resourceType() }));
		const response = await page.goto(url, { timeout: parseInt(timeout, 10) || 45000, waitUntil: 'load' });
		if (!response) {
			throw new Error('No response from ' + url);
		}
		const links = await page.evaluate(() => Array.from(document.querySelectorAll('a[href], link[href], script[src], img[src], iframe[src]'))
			.map((e) => e.href || e.src));
		fs.writeFileSync(base + '.html', await page.content());
		fs.writeFileSync(base + (props['defacement.browser.network'] || '.json'), JSON.stringify(requests));
		fs.writeFileSync(base + (props['defacement.browser.domains'] || '.txt'), links.map((l) => 'LINKS_' + l).join('\n') + '\n');
		await page.screenshot({ path: base + (props['defacement.browser.image'] || '.png'), fullPage: true });
	} catch (e) {
		console.log('DEFACEMENT_LOG' + JSON.stringify({ errors: [{ code: 'PAGE_LOAD', subcode: linkId, message: String(e.message || e) }], threadName: threadName, pagesCount: 0 }) + 'DEFACEMENT_LOG');
		process.exitCode = 1;
	} finally {
		if (browser) {
			await browser.close();
		}
	}
})();
