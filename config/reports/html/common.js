<!--
--><js><![CDATA[
/*
 * Script of the report pages. The XSL pages inline the text of this file (document('common.js'))
 * or, for offline reports with js.include_inline=false, link the copy beside them. The first two
 * lines and the last one make the file an XML document as well (<js>text</js>): they must stay,
 * and the code must not contain the CDATA end marker.
 * Each function works on the elements of its page and does nothing on other pages.
 */
var reportsURL = "/_s_/dyn/pro/DBReports_";

function reportParam(name) {
	var m = new RegExp("[?&]" + name + "=([^&#]*)").exec(location.search);
	return m ? decodeURIComponent(m[1].replace(/\+/g, " ")) : null;
}

function reportEl(tag, text, cls) {
	var el = document.createElement(tag);
	if (text != null) el.appendChild(document.createTextNode(text));
	if (cls) el.className = cls;
	return el;
}

/* JSON of the report XML; a comma before a closing brace or bracket is dropped when it does not parse. */
function parseReportJSON(text) {
	try {
		return JSON.parse(text);
	} catch (e) {
		return JSON.parse(text.replace(/,\s*([}\]])/g, "$1"));
	}
}

/* Failure report: a JSON step list becomes an ordered list, a JSON failure tree nested lists. */
function renderJsonLists() {
	var els = document.querySelectorAll(".json-list");
	for (var i = 0; i < els.length; i++) {
		try {
			var arr = parseReportJSON(els[i].textContent);
			var ol = reportEl("ol");
			for (var j = 0; j < arr.length; j++) ol.appendChild(reportEl("li", String(arr[j])));
			els[i].parentNode.replaceChild(ol, els[i]);
		} catch (e) {
		}
	}
}

function treeNode(node) {
	var li = reportEl("li");
	li.appendChild(reportEl("span", "x" + node.occurrence, "count"));
	li.appendChild(reportEl("span", node.name));
	if (node.lineNumber != null && node.lineNumber != -1) li.appendChild(reportEl("span", " (step " + node.lineNumber + ")"));
	if (node.debugInfo) li.appendChild(reportEl("span", node.debugInfo, "debug"));
	if (node.children && node.children.length) {
		var ul = reportEl("ul", null, "tree");
		for (var i = 0; i < node.children.length; i++) ul.appendChild(treeNode(node.children[i]));
		li.appendChild(ul);
	}
	return li;
}

function renderJsonTrees() {
	var els = document.querySelectorAll(".json-tree");
	for (var i = 0; i < els.length; i++) {
		try {
			var roots = parseReportJSON(els[i].textContent);
			var ul = reportEl("ul", null, "tree");
			for (var j = 0; j < roots.length; j++) ul.appendChild(treeNode(roots[j]));
			els[i].parentNode.replaceChild(ul, els[i]);
		} catch (e) {
		}
	}
}

/* Run history: the filter form builds the q parameter that DBReports.runHistory reads:
   key__SAHI_PROPS_DELIMITER__value pairs joined by __SAHIDELIMITER__. */
var filterKeys = ["suite_name_flt", "script_name_flt", "user_id_flt", "browser_name_flt", "status_flt", "machineName_flt", "comment_flt"];

function historyURL(q, pageNumber, pageSize, scriptName) {
	return reportsURL + "runHistory?q=" + encodeURIComponent(q) + "&filterInfo=" + encodeURIComponent(q)
		+ "&scriptName=" + encodeURIComponent(scriptName) + "&pageNumber=" + pageNumber + "&pageSize=" + pageSize;
}

function applyFilter(form) {
	var parts = [];
	for (var i = 0; i < filterKeys.length; i++) {
		var v = form.elements[filterKeys[i]].value;
		if (v) parts.push(filterKeys[i] + "__SAHI_PROPS_DELIMITER__" + v);
	}
	var from = form.elements["from"].value, to = form.elements["to"].value;
	if (from || to) parts.push("range_flt__SAHI_PROPS_DELIMITER__" + (from || "1970-01-01") + ":::" + (to || "9999-12-31"));
	location.href = historyURL(parts.join("__SAHIDELIMITER__"), 1, form.elements["pageSize"].value, form.elements["script_name_flt"].value);
	return false;
}

function fillFilter() {
	var form = document.getElementById("filterForm");
	if (!form) return;
	var q = reportParam("q") || "";
	var parts = q.split("__SAHIDELIMITER__");
	for (var i = 0; i < parts.length; i++) {
		var kv = parts[i].split("__SAHI_PROPS_DELIMITER__");
		if (kv.length != 2) continue;
		if (kv[0] == "range_flt") {
			var range = kv[1].split(":::");
			form.elements["from"].value = range[0];
			form.elements["to"].value = range[1];
		} else if (form.elements[kv[0]]) {
			form.elements[kv[0]].value = kv[1];
		}
	}
	var size = reportParam("pageSize");
	if (size) {
		var select = form.elements["pageSize"];
		if (!select.querySelector("option[value='" + parseInt(size, 10) + "']")) select.appendChild(new Option(parseInt(size, 10)));
		select.value = parseInt(size, 10);
	}
	var excel = document.getElementById("excelLink");
	if (excel) excel.href = reportsURL + "runHistory" + (location.search ? location.search + "&" : "?") + "type=excel";
	var paging = document.getElementById("paging");
	if (!paging) return;
	var total = parseInt(paging.getAttribute("data-total"), 10) || 0;
	var pageSize = parseInt(size, 10) || 50;
	var pageNumber = parseInt(reportParam("pageNumber"), 10) || 1;
	var pages = Math.max(1, Math.ceil(total / pageSize));
	var scriptName = reportParam("scriptName") || "";
	if (pageNumber > 1) {
		var prev = reportEl("a", "previous page");
		prev.href = historyURL(q, pageNumber - 1, pageSize, scriptName);
		paging.appendChild(prev);
	}
	paging.appendChild(reportEl("span", "page " + pageNumber + " of " + pages));
	if (pageNumber < pages) {
		var next = reportEl("a", "next page");
		next.href = historyURL(q, pageNumber + 1, pageSize, scriptName);
		paging.appendChild(next);
	}
}

function checkedSuiteIds() {
	var boxes = document.querySelectorAll("input[name^='cb_']");
	var ids = [];
	for (var i = 0; i < boxes.length; i++) if (boxes[i].checked && ids.indexOf(boxes[i].value) == -1) ids.push(boxes[i].value);
	return ids;
}

function compareSelected() {
	var ids = checkedSuiteIds();
	if (ids.length < 2) {
		alert("Select two or more runs to compare.");
		return false;
	}
	location.href = reportsURL + "suiteReport?id=" + encodeURIComponent(ids[0]) + "&compareIds=" + encodeURIComponent(ids.slice(1).join(","));
	return false;
}

function confirmDelete() {
	var n = checkedSuiteIds().length;
	if (n == 0) {
		alert("Select the runs to delete.");
		return false;
	}
	return confirm("Delete " + n + " run(s) with their scripts, steps and screenshots?");
}

/* Suite report: the comment, and the console-logs link shown only when the run has logs. */
function saveComment(form) {
	var body = "id=" + encodeURIComponent(form.elements["id"].value) + "&comment=" + encodeURIComponent(form.elements["comment"].value);
	fetch(reportsURL + "updateComment", {method: "POST", headers: {"Content-Type": "application/x-www-form-urlencoded"}, body: body})
		.then(function (r) { return r.text(); })
		.then(function (t) { if (t.indexOf("SUCCESS") == 0) location.reload(); else alert("Comment not saved: " + t); });
	return false;
}

function checkConsoleLogs() {
	var els = document.querySelectorAll("[data-console-logs]");
	for (var i = 0; i < els.length; i++) {
		(function (el) {
			fetch(reportsURL + "hasConsoleLogs?suiteReportId=" + encodeURIComponent(el.getAttribute("data-console-logs")))
				.then(function (r) { return r.text(); })
				.then(function (t) { if (t.trim() == "true") el.style.display = ""; });
		})(els[i]);
	}
}

/* Screenshot comparison: otherScreenShots holds the rows [STEPMESSAGE, DEBUGINFORMATION,
   SCREENSHOT] of each compared script, each script's rows after its own header row. */
var imagesDir = null;

/* A served page shows an image through DBReports_viewFile, which needs its path in the images
   folder (Configuration_getImagesDir); an offline page names the copy beside it. */
function imageURL(name) {
	var prefix = document.body.getAttribute("data-images");
	if (prefix.indexOf(reportsURL) != 0) return prefix + encodeURIComponent(name);
	if (imagesDir == null) {
		var xhr = new XMLHttpRequest();
		xhr.open("GET", "/_s_/dyn/Configuration_getImagesDir", false);
		xhr.send();
		imagesDir = xhr.responseText;
	}
	return prefix + encodeURIComponent(imagesDir + "/" + name);
}

function showImages() {
	var els = document.querySelectorAll("[data-image]");
	for (var i = 0; i < els.length; i++) {
		els[i].setAttribute(els[i].tagName == "IMG" ? "src" : "href", imageURL(els[i].getAttribute("data-image")));
	}
}

function renderUICompare() {
	var src = document.getElementById("otherScreenShots");
	if (!src) return;
	var ids = src.getAttribute("data-ids").split(",");
	var scriptPath = src.getAttribute("data-script-path");
	var groups = [];
	try {
		var rows = parseReportJSON(src.textContent);
		for (var i = 0; i < rows.length; i++) {
			if (rows[i][0] == "STEPMESSAGE" && rows[i][2] == "SCREENSHOT") groups.push([]);
			else if (groups.length) groups[groups.length - 1].push(rows[i]);
		}
	} catch (e) {
		return;
	}
	var table = reportEl("table", null, "compare");
	var head = reportEl("tr");
	head.appendChild(reportEl("th", "#"));
	for (var g = 0; g < groups.length; g++) head.appendChild(reportEl("th", ids[g] || ""));
	table.appendChild(head);
	var max = 0;
	for (g = 0; g < groups.length; g++) max = Math.max(max, groups[g].length);
	for (var r = 0; r < max; r++) {
		var tr = reportEl("tr");
		tr.appendChild(reportEl("td", String(r + 1)));
		for (g = 0; g < groups.length; g++) {
			var td = reportEl("td");
			var row = groups[g][r];
			if (row) {
				td.appendChild(reportEl("pre", row[0]));
				td.appendChild(reportEl("div", row[1], "debug"));
				var images = String(row[2]).split(",");
				for (var k = 0; k < images.length; k++) {
					if (!images[k]) continue;
					var a = reportEl("a");
					a.href = imageURL(images[k]);
					var img = reportEl("img", null, "screenshot");
					img.src = imageURL(images[k]);
					img.alt = images[k];
					img.setAttribute("data-name", images[k]);
					a.appendChild(img);
					td.appendChild(a);
				}
				var first = groups[0][r];
				if (g > 0 && first) {
					var firstImage = String(first[2]).split(",")[0];
					var cmp = reportEl("a", "compare with the first");
					cmp.href = reportsURL + "compare?logFile1=" + encodeURIComponent(firstImage) + "&logFile2=" + encodeURIComponent(images[0]);
					td.appendChild(reportEl("br"));
					td.appendChild(cmp);
					showDissimilar(firstImage, images[0], td);
				}
				if (g == 0) td.appendChild(referenceButton(row[0], images[0], scriptPath));
			}
			tr.appendChild(td);
		}
		table.appendChild(tr);
	}
	src.parentNode.replaceChild(table, src);
}

function referenceButton(stepMessage, actualImage, scriptPath) {
	var b = reportEl("button", "save as reference image", "noprint");
	b.onclick = function () {
		fetch(reportsURL + "saveActualImageAsReference?stepMessage=" + encodeURIComponent(stepMessage)
			+ "&actualImage=" + encodeURIComponent(actualImage) + "&scriptPath=" + encodeURIComponent(scriptPath))
			.then(function (r) { return r.text(); })
			.then(function (t) { alert(t); });
	};
	var div = reportEl("div");
	div.appendChild(b);
	return div;
}

/* DBReports_getDissimilar answers "" for equal images, else a data URL of the differing pixels. */
function showDissimilar(image1, image2, cell) {
	fetch(reportsURL + "getDissimilar?id1=" + encodeURIComponent(image1) + "&id2=" + encodeURIComponent(image2))
		.then(function (r) { return r.text(); })
		.then(function (t) {
			if (t.trim() == "") {
				cell.appendChild(reportEl("div", "same as the first"));
				return;
			}
			var imgs = cell.querySelectorAll("img.screenshot");
			for (var i = 0; i < imgs.length; i++) imgs[i].className += " dissimilar";
			cell.appendChild(reportEl("div", "differences:", "error"));
			var diff = reportEl("img", null, "screenshot");
			diff.src = t.trim();
			diff.alt = "differences";
			cell.appendChild(diff);
		});
}

window.addEventListener("load", function () {
	renderJsonLists();
	renderJsonTrees();
	fillFilter();
	checkConsoleLogs();
	renderUICompare();
	showImages();
});
//]]></js>
