package net.sf.torlevia.util;

/**
 * One argument line of an API spec: "name,type[,flag...][#subType]:details", the flags "opt"
 * (optional), "cl" (classic pages only) and "fc" (flowchart pages only). Example:
 * "timeout,int,opt:Milliseconds to wait".
 */
public class Arg {
	private final String name;
	private final String type;
	private final String subType;
	private final String technologies;
	private String details;
	private boolean isOptional;
	private boolean isClassicOnly;
	private boolean isFlowchartOnly;

	/**
	 * technologies: those of the API, which the argument shows as @technologies@.
	 */
	public Arg(String line, String technologies) {
		int ix = line.indexOf(":");
		String[] typeAndSubType = line.substring(0, ix).split("#", 2);
		String[] fields = typeAndSubType[0].split(",");
		this.name = fields[0].trim();
		this.type = HTMLDecorator.getJsType(fields.length > 1 ? fields[1] : "string");
		for (int i = 2; i < fields.length; i++) {
			String flag = fields[i].trim();
			isOptional |= "opt".equals(flag);
			isClassicOnly |= "cl".equals(flag);
			isFlowchartOnly |= "fc".equals(flag);
		}
		this.subType = HTMLDecorator.getJsSubType(typeAndSubType.length > 1 ? typeAndSubType[1] : "");
		this.details = line.substring(ix + 1).trim();
		this.technologies = technologies;
	}

	public String getName() {
		return name;
	}

	public String getDetails() {
		return details;
	}

	public void setDetails(String details) {
		this.details = details;
	}

	public boolean isOptional() {
		return isOptional;
	}

	public void setIsOptional(boolean isOptional) {
		this.isOptional = isOptional;
	}

	public boolean isClassicOnly() {
		return isClassicOnly;
	}

	public boolean isFlowchartOnly() {
		return isFlowchartOnly;
	}

	/**
	 * The row of the argument table: @name@, @type@, @optional@ ("optional" or ""), @technologies@
	 * and @details@ (newlines as line breaks).
	 */
	public String toString(String argTemplate) {
		return argTemplate.replace("@name@", name).replace("@type@", type).replace("@optional@", isOptional ? "optional" : "")
				.replace("@technologies@", technologies).replace("@details@", HTMLDecorator.newlineToBR(details));
	}

	/**
	 * As toString, @optional@ being true or false, @subType@ filled from apiParamSubTypeTemplate
	 * when the spec names a subtype, and the doc links of the details made; quotes and backslashes
	 * of the details are escaped as the API's flowchart details are.
	 */
	public String toJsonString(String argTemplate, String apiParamSubTypeTemplate, HTMLDecorator decorator) {
		String subTypeJson = Utils.isBlankOrNull(subType) ? "" : apiParamSubTypeTemplate.replace("@subType@", subType);
		return argTemplate.replace("@name@", name).replace("@type@", type).replace("@optional@", "" + isOptional)
				.replace("@subType@", subTypeJson).replace("@technologies@", technologies)
				.replace("@details@", HTMLDecorator.newlineToBR(decorator.docifyFile(details, null)).replace("\"", "&quot;").replace("\\", "&Backslash;"));
	}
}
