/*
 * Builds an API entry from one spec text and renders it three ways, as classic HTML, as flowchart
 * HTML and as JSON, each compared with exact text. The JSON is evaluated back in RhinoJS to read
 * chosen fields. The spec text and the shared argument and return row templates are fixed strings.
 */
package net.sf.torlevia.util;

import static org.junit.jupiter.api.Assertions.assertEquals;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import net.sf.torlevia.TestServer;

/**
 * L2: an API reference entry from spec text, as classic and flowchart HTML and as JSON.
 */
public class APITest {
	/**
	 * From the expected output: str maps to string and int to number, and "opt" marks an argument
	 * optional. A "cl" argument shows only in classic output and an "fc" argument only in
	 * flowchart output. The indented line continues the previous details after <br/>, "return"
	 * gives the return row with "Returns " cut, and the text after "--" is the description with
	 * [doc] and [code] markup.
	 */
	private static final String SPEC = "\n_setValue; pro:6.0.0; mobile:8.1.0; tech: Browser,Android\n"
			+ "element,element:The element\n"
			+ "value,str:The value\n  to set\n"
			+ "timeout,int,opt,cl:Wait in ms\n"
			+ "retry,bool,opt,fc:Retry on failure\n"
			+ "return,array#int:Returns the counts\n"
			+ "tfcLabel: Set Value\n"
			+ "--\nSets [doc=element.html]an element[/doc]. This API waits.\n[code]_setValue(_textbox(\"q\"), \"a<b\");[/code]\n";
	private static final String ARG = "<tr><td>@name@</td><td>@type@</td><td>@optional@</td><td>@details@</td></tr>";
	private static final String RET = "<tr><td>@type@</td><td>@details@</td></tr>";

	@BeforeAll
	static void start() throws Exception {
		TestServer.start();
	}

	@Test
	void specRendersAsClassicFlowchartAndJson() {
		API api = new API(SPEC);
		HTMLDecorator decorator = new HTMLDecorator();
		String classic = api.toString("<h2>@name@(@arguments@)</h2>@mobileVersion@ @technologies_available@<table>@argumentDetails@</table>"
				+ "<table>@returnDetails@</table>@details@", ARG, RET, decorator, "browser-actions.html", null);
		// The timeout argument is optional, so it shows as "[, timeout]" in the signature and as
		// "optional" in its row. The quotes and the "<" in the code block come out as HTML
		// entities.
		assertEquals("<h2>_setValue(element, value[, timeout])</h2>8.1.0 Browser | Android<table>"
				+ "<tr><td>element</td><td>element</td><td></td><td>The element</td></tr>"
				+ "<tr><td>value</td><td>string</td><td></td><td>The value<br/>to set</td></tr>"
				+ "<tr><td>timeout</td><td>number</td><td>optional</td><td>Wait in ms</td></tr></table>"
				+ "<table><tr><td>array</td><td>the counts</td></tr></table>\nSets <a href='element.html'>an element</a>. This API waits.\n"
				+ "<pre class=\"code\">_setValue(_textbox(&quot;q&quot;), &quot;a&lt;b&quot;);</pre>\n", classic);

		// With a null first template, the flowchart template is filled. There, "This API" reads
		// "This action" and tfcLabel gives the heading.
		String flowchart = api.toString(null, "<tr><td>@name@</td></tr>", RET, decorator, "browser-actions.html",
				"<h2>@label@</h2>@flowchartActionDetails@<table>@argumentDetails@</table><table @hideReturnDetails@>@returnDetails@</table>"
						+ "<div @hideRawScript@>@rawScript@</div><i class=\"a@hideAndroid@ j@hideJava@\"></i>");
		// Both hide markers for return details and raw script are empty. Android is listed, so
		// hideAndroid is empty, while hideJava becomes " hidden-el", turning "a@hideAndroid@
		// j@hideJava@" into "a j hidden-el".
		assertEquals("<h2>Set Value</h2>Sets <a href='element.html'>an element</a>. This action waits.<table><tr><td>element</td></tr>"
				+ "<tr><td>value</td></tr><tr><td>retry</td></tr></table><table ><tr><td>array</td><td>the counts</td></tr></table>"
				+ "<div ><pre class=\"code\">_setValue(_textbox(&quot;q&quot;), &quot;a&lt;b&quot;);</pre></div><i class=\"a j hidden-el\"></i>", flowchart);

		String json = api.toJsonString("{\"name\":\"@name@\",\"label\":\"@label@\",\"details\":\"@details@\",\"stepType\":[@stepType@]@parametersDetails@@returnDetails@}",
				",\"params\":[@paramArr@]", "{\"name\":\"@name@\",\"type\":\"@type@\"@subType@,\"optional\":@optional@,\"details\":\"@details@\"},",
				",\"returns\":[@returnArr@]", "{\"type\":\"@type@\"@subType@,\"details\":\"@details@\"},", ",\"subType\":\"@subType@\"", decorator);
		// The JSON is run as a JavaScript literal, not parsed as strict JSON.
		String read = new RhinoJS().execute("var o = " + json + "; [o.label, o.stepType, o.params.length, o.params[1].details, o.params[3].optional,"
				+ " o.returns[0].subType, o.returns[0].details, o.details].join('|')");
		// The four params are element, value, timeout and retry, so the JSON keeps both the cl and
		// the fc argument. array#int gives subType number, and the apostrophes of the link become
		// &apos;.
		assertEquals("Set Value|Assert,Store|4|The value<br/>to set|true|number|the counts|Sets <a href=&apos;element.html&apos;>an element</a>. This action waits.", read);
	}

	@Test
	void copiesKeepTheMobileVersionAndSkippedFirstArgumentsLeaveNoSeparator() {
		// The copy is what gets rendered, so copying must keep the mobile version.
		API api = new API(new API("_x; mobile:9.9.9; tech: Java\nfirst,str,fc:Only in flowcharts\nsecond,str:Both\nthird,int,opt:Maybe\nreturn,int:The count\n"));
		// The first argument is flowchart-only, so the classic signature starts at second with no
		// leading comma or bracket.
		assertEquals("9.9.9 Java _x(second[, third])<tr><td>number</td><td>The count</td></tr>", api.toString("@mobileVersion@ @technologies_available@"
				+ " @name@(@arguments@)@returnDetails@", ARG, RET, new HTMLDecorator(), "a.html", ""));
	}
}
