// Lighthouse audit of one page for wpa.datacollection.LightHouseDataCollector, run by
// site24x7scripts/lighthouse.sh:
//   node lighthouse.mjs --launchtimeout ms --locId l --mid m --ct t --locale en-US --url u --timeout s
//        --scrshtpath <profile folder>/ --headernames n1_sep_n2 --headervalues v1_sep_v2 --useragent ua
//        --ignoretrust b --device desktop|mobile|tablet --loglevel error [--only-categories a,b]
//        [--skip-audits a,b] [--blocked-url-patterns p1,p2] [--only-audits a,b] --output json|html|csv
//        --output-path <report file> --resolution w,h [--user name --pass password]
// Chromium (/usr/bin/chromium) runs with the profile <profile folder>/ligthouse_<mid>_<ct>, which
// the collector deletes afterwards; the report is written to the output path.
import fs from 'fs';
import path from 'path';
import { createRequire } from 'module';
import { pathToFileURL } from 'url';

// the node packages come from NODE_PATH (lighthouse.sh), which only require() reads
const require = createRequire(import.meta.url);
const puppeteer = require('puppeteer-core');
const lighthouseMain = require.resolve('lighthouse');
const lighthouse = (await import(pathToFileURL(lighthouseMain))).default;
const desktopConfig = (await import(pathToFileURL(path.join(path.dirname(lighthouseMain), 'config', 'desktop-config.js')))).default;

const args = {};
for (let i = 2; i + 1 < process.argv.length; i += 2) {
	args[process.argv[i].replace(/^--/, '')] = process.argv[i + 1] === '""' ? '' : process.argv[i + 1];
}
const list = (value) => (value ? value.split(',').map((v) => v.trim()).filter((v) => v) : undefined);

const extraHeaders = {};
const values = (args.headervalues || '').split('_sep_');
(args.headernames || '').split('_sep_').forEach((name, i) => {
	if (name.trim() && values[i] !== undefined) {
		extraHeaders[name.trim()] = values[i];
	}
});
if (args.user) {
	extraHeaders.Authorization = 'Basic ' + Buffer.from(args.user + ':' + (args.pass || '')).toString('base64');
}
const [width, height] = (args.resolution || '1024,768').split(',').map((v) => parseInt(v, 10));
const mobile = args.device === 'mobile';

let browser = null;
try {
	const chromeArgs = ['--no-sandbox', '--disable-gpu', '--disable-quic', '--no-first-run', '--disable-background-networking',
		'--disable-component-update', '--disable-sync'];
	if (String(args.ignoretrust) === 'true') {
		chromeArgs.push('--ignore-certificate-errors');
	}
	browser = await puppeteer.launch({
		executablePath: '/usr/bin/chromium',
		headless: true,
		timeout: parseInt(args.launchtimeout, 10) || 30000,
		userDataDir: path.join(args.scrshtpath || '.', 'ligthouse_' + args.mid + '_' + args.ct),
		args: chromeArgs
	});
	const flags = {
		port: parseInt(new URL(browser.wsEndpoint()).port, 10),
		output: args.output || 'json',
		logLevel: args.loglevel || 'error',
		locale: args.locale || 'en-US',
		maxWaitForLoad: (parseInt(args.timeout, 10) || 30) * 1000,
		onlyCategories: list(args['only-categories']),
		onlyAudits: list(args['only-audits']),
		skipAudits: list(args['skip-audits']),
		blockedUrlPatterns: list(args['blocked-url-patterns']),
		extraHeaders: extraHeaders,
		formFactor: mobile ? 'mobile' : 'desktop',
		screenEmulation: { mobile: mobile, width: width, height: height, deviceScaleFactor: mobile ? 3 : 1, disabled: false }
	};
	if (args.useragent) {
		flags.emulatedUserAgent = args.useragent;
	}
	const result = await lighthouse(args.url, flags, mobile ? undefined : desktopConfig);
	fs.mkdirSync(path.dirname(args['output-path']), { recursive: true });
	fs.writeFileSync(args['output-path'], Array.isArray(result.report) ? result.report[0] : result.report);
	console.log('Lighthouse report written to ' + args['output-path']);
} catch (e) {
	console.log('Lighthouse failed: ' + (e.message || e));
	process.exitCode = 1;
} finally {
	if (browser) {
		await browser.close();
	}
}
