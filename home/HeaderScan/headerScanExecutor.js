// Security-header scan of one page, run by executePuppeteer.sh:
//   node headerScanExecutor.js <defacement.properties> <url> <result file> <timeout ms> <username> <password> <monitor id> <thread name>
// Loads the page in Chromium and writes a JSON result: the security headers the page misses,
// the headers that give away too much and the cookies without their safety attributes, each
// with its count (*_ct). On failure it writes no result and prints the error between
// DEFACEMENT_LOG markers.
const fs = require('fs');
const puppeteer = require('puppeteer-core');

const arg = (i) => (process.argv[i] === undefined || process.argv[i] === '""') ? '' : process.argv[i];
const [propsFile, url, resultFile, timeout, username, password, monitorId, threadName] = [2, 3, 4, 5, 6, 7, 8, 9].map(arg);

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

function scan(pageUrl, headers, cookies) {
	const https = pageUrl.toLowerCase().startsWith('https:');
	const expected = ['content-security-policy', 'x-frame-options', 'x-content-type-options', 'referrer-policy', 'permissions-policy'];
	if (https) {
		expected.push('strict-transport-security');
	}
	const missed = expected.filter((name) => headers[name] === undefined);
	const insecure = [];
	for (const name of ['x-powered-by', 'x-aspnet-version', 'x-aspnetmvc-version']) {
		if (headers[name] !== undefined) {
			insecure.push({ name: name, value: headers[name] });
		}
	}
	if (headers['server'] !== undefined && /\d/.test(headers['server'])) {
		insecure.push({ name: 'server', value: headers['server'] });
	}
	if (headers['x-content-type-options'] !== undefined && headers['x-content-type-options'].toLowerCase() !== 'nosniff') {
		insecure.push({ name: 'x-content-type-options', value: headers['x-content-type-options'] });
	}
	const insecureCookies = cookies.filter((c) => !c.httpOnly || (https && !c.secure) || !c.sameSite).map((c) => c.name);
	return {
		url: pageUrl,
		missed_headers: missed,
		missed_headers_ct: missed.length,
		insecure_headers: insecure,
		insecure_headers_ct: insecure.length,
		insecure_cookies: insecureCookies,
		insecure_cookies_ct: insecureCookies.length
	};
}

(async () => {
	const props = readProps(propsFile);
	let browser = null;
	try {
		browser = await puppeteer.launch({
			executablePath: props['defacement.chromium.path'] || '/usr/bin/chromium',
			headless: true,
			args: ['--no-sandbox', '--disable-gpu', '--disable-quic', '--no-first-run', '--disable-background-networking', '--disable-component-update', '--disable-sync']
		});
		const page = await browser.newPage();
		if (username) {
			await page.authenticate({ username: username, password: password });
		}
		const response = await page.goto(url, { timeout: parseInt(timeout, 10) || 30000, waitUntil: 'load' });
		if (!response) {
			throw new Error('No response from ' + url);
		}
		const result = scan(url, response.headers(), await page.cookies());
		result.status = response.status();
		fs.writeFileSync(resultFile, JSON.stringify(result));
	} catch (e) {
		console.log('DEFACEMENT_LOG' + JSON.stringify({ errors: [{ code: 'HEADERSCAN', subcode: monitorId, message: String(e.message || e) }], threadName: threadName }) + 'DEFACEMENT_LOG');
		process.exitCode = 1;
	} finally {
		if (browser) {
			await browser.close();
		}
	}
})();
