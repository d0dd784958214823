/*
 * Pagination of one EPUB chapter for the old reader (EpubViewBase, which loads this file into
 * the chapter's head, then sets defaultFontSize and defaultProgression or defaultPageIndex).
 *
 * The chapter lies in #mltext, laid out in columns one screen wide, one column a page. Page 0
 * holds the blank #mlstart and the last page the blank #mlend: reaching either of them makes the
 * Java side turn to the previous or next chapter. A progression is a place in the chapter from
 * 0 to 10000, counted over the pages between those two.
 *
 * Everything goes to the Java side through alert(): "log:<text>", "event:ready" and
 * "event:<name>(<comma-separated integers>)".
 */

var defaultFontSize = 18;
var defaultProgression = 0;
var defaultPageIndex = 1;
var numJsResumed = 0;

var MARGIN = 20;
var MARGIN_BOTTOM = 40;

var pageWidth = 1;
var pageCount = 0;
var scrollTimer = null;
var ready = false;

function send(name, values) {
	alert("event:" + name + "(" + values.join(",") + ")");
}

function log(text) {
	alert("log:" + text);
}

function byId(id) {
	return document.getElementById(id);
}

/* Lays the chapter out for the window and tells the new sizes. */
function layout() {
	var width = window.innerWidth;
	var columnWidth = width - 2 * MARGIN;
	var columnHeight = window.innerHeight - MARGIN - MARGIN_BOTTOM;
	var text = byId("mltext");

	pageWidth = width;
	document.body.style.width = width + "px";
	text.style.width = columnWidth + "px";
	text.style.height = columnHeight + "px";
	text.style.margin = MARGIN + "px";
	text.style.webkitColumnWidth = columnWidth + "px";
	text.style.columnWidth = columnWidth + "px";
	text.style.webkitColumnGap = (2 * MARGIN) + "px";
	text.style.columnGap = (2 * MARGIN) + "px";
	byId("mlstart").style.height = columnHeight + "px";
	byId("mlend").style.height = columnHeight + "px";

	var end = byId("mlend").getBoundingClientRect().left + window.pageXOffset;
	pageCount = Math.round((end - MARGIN) / width) + 1;
	document.body.style.width = (pageCount * width) + "px";

	send("innerWidth", [width]);
	send("pageCount", [pageCount]);
	send("documentWidth", [pageCount * width]);
}

function clampPage(page) {
	return Math.max(0, Math.min(pageCount - 1, page));
}

function closestPage() {
	return clampPage(Math.round(window.pageXOffset / pageWidth));
}

/* The start and end progression of a page. */
function pageRange(page) {
	var pages = pageCount - 2;
	if (pages < 1) {
		return [0, 10000];
	}
	var start = Math.min(Math.max(page - 1, 0), pages);
	var end = Math.min(Math.max(page, 0), pages);
	return [Math.round(start * 10000 / pages), Math.round(end * 10000 / pages)];
}

/* The page holding a progression. */
function pageOf(progression) {
	var pages = pageCount - 2;
	if (pages < 1) {
		return clampPage(1);
	}
	return Math.min(pages, 1 + Math.floor(progression * pages / 10000));
}

function sendPosition(page) {
	var range = pageRange(page);
	send("closestPageIndex", [page]);
	send("progression", [range[0], range[0], range[1]]);
}

/* The page is reached: direction is -1 backwards, 1 forwards, 0 in place. */
function finishScroll(page, direction) {
	sendPosition(page);
	send("finishScroll", [page, pageCount, direction]);
}

function stopAnimation() {
	if (scrollTimer != null) {
		clearInterval(scrollTimer);
		scrollTimer = null;
	}
}

/* Scrolls to a page, in duration milliseconds when given. */
function goToPage(page, duration) {
	stopAnimation();
	var target = clampPage(page);
	var from = window.pageXOffset;
	var to = target * pageWidth;
	var direction = to > from ? 1 : (to < from ? -1 : 0);
	if (!duration || duration <= 0 || from == to) {
		window.scrollTo(to, 0);
		finishScroll(target, direction);
		return;
	}
	var start = new Date().getTime();
	scrollTimer = setInterval(function () {
		var t = Math.min(1, (new Date().getTime() - start) / duration);
		var eased = 1 - (1 - t) * (1 - t);
		window.scrollTo(Math.round(from + (to - from) * eased), 0);
		if (t >= 1) {
			stopAnimation();
			finishScroll(target, direction);
		}
	}, 16);
}

function goToClosestPage(duration) {
	goToPage(closestPage(), duration);
}

function stopScroll() {
	stopAnimation();
	send("closestPageIndex", [closestPage()]);
}

function setX(x) {
	stopAnimation();
	window.scrollTo(x, 0);
	updateX();
}

function updateX() {
	sendPosition(closestPage());
}

/* Lays the chapter out again and goes back to the same place in it. */
function relayout() {
	if (!ready) {
		return;
	}
	stopAnimation();
	var progression = pageRange(closestPage())[0];
	layout();
	var page = pageOf(progression);
	window.scrollTo(page * pageWidth, 0);
	finishScroll(page, 0);
}

function setFontSize(size) {
	byId("mltext").style.fontSize = size + "px";
	relayout();
}

window.onerror = function (message, source, line) {
	log(message + " (line " + line + ")");
};

window.addEventListener("resize", relayout, false);

window.addEventListener("load", function () {
	if (defaultFontSize > 0) {
		byId("mltext").style.fontSize = defaultFontSize + "px";
	}
	layout();
	var page;
	if (defaultProgression > 0) {
		page = pageOf(defaultProgression);
	} else if (defaultPageIndex < 0) {
		page = pageCount + defaultPageIndex;
	} else {
		page = defaultPageIndex;
	}
	page = clampPage(page);
	window.scrollTo(page * pageWidth, 0);
	finishScroll(page, 0);
	ready = true;
	alert("event:ready");
}, false);
