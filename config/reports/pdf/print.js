<!--
--><js><![CDATA[
/*
 * Script of the pdf pages (common.xsl inlines it after ../html/common.js; as there, the first two
 * lines and the last one make the file an XML document too). net.sf.torlevia.cdp.CDPPrintToPdf
 * opens a page with threadId, pageWSUrl (the page's own DevTools target), uuid, commandId and
 * sahiPort in its query. Such a page, once loaded with its images, prints itself through pageWSUrl
 * (Page.printToPDF), posts the PDF to DBReports_printPDFContent and goes on to the file the answer
 * names, with the same query; an empty answer ends. A page opened without them does nothing.
 */
function printParams() {
	var names = ["threadId", "pageWSUrl", "uuid", "commandId", "sahiPort"];
	var parts = [];
	for (var i = 0; i < names.length; i++) parts.push(names[i] + "=" + encodeURIComponent(reportParam(names[i])));
	return parts.join("&");
}

function whenImagesLoaded(then) {
	for (var i = 0; i < document.images.length; i++) {
		if (!document.images[i].complete) return setTimeout(function () { whenImagesLoaded(then); }, 100);
	}
	then();
}

/* DBReports.printPDFContent reads the body after its first line, URL-decoded; it answers the next
   file: a URL, or an encoded path that a file URL is made of as CDPPrintToPdf makes the first. */
function postPDF(base64) {
	var url = "http://localhost:" + reportParam("sahiPort") + reportsURL + "printPDFContent?uuid="
		+ encodeURIComponent(reportParam("uuid")) + "&threadId=" + encodeURIComponent(reportParam("threadId"));
	fetch(url, {method: "POST", body: "pdf\n" + encodeURIComponent(base64)})
		.then(function (r) { return r.text(); })
		.then(function (next) {
			if (!next) return;
			if (!/^https?:/.test(next)) next = "file:///" + next;
			location.href = next + (next.indexOf("?") == -1 ? "?" : "&") + printParams();
		});
}

function printToPDF() {
	var id = parseInt(reportParam("commandId"), 10);
	var ws = new WebSocket(reportParam("pageWSUrl"));
	ws.onopen = function () {
		// Scaled so that the widest table fits the printable width of a letter page (8.5in less two
		// 0.4in margins, 96px an inch); never enlarged, nor below the least scale the browser takes.
		var scale = Math.max(0.1, Math.min(1, (8.5 - 2 * 0.4) * 96 / document.documentElement.scrollWidth));
		ws.send(JSON.stringify({id: id, method: "Page.printToPDF", params: {printBackground: true, scale: scale}}));
	};
	ws.onmessage = function (event) {
		var reply = JSON.parse(event.data);
		if (reply.id != id) return;
		ws.close();
		postPDF(reply.result.data);
	};
}

window.addEventListener("load", function () {
	if (reportParam("pageWSUrl")) whenImagesLoaded(printToPDF);
});
//]]></js>
