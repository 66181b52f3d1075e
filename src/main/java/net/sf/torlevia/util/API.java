/*
 * Parses a plain-text spec for one scripting API into its name, version strings, technology list,
 * arguments, return details and flags, then renders it through @token@ string templates as a
 * classic HTML entry, a flowchart-action HTML card or a JSON record. The constructor splits the
 * spec at its first "--": the header line and the following lines describe the API, and everything
 * after the divider becomes the free-form details text. Rendering pulls from the same parsed
 * state. The argument and return helpers filter entries by the classic or flowchart target, and
 * the details helpers cut and rewrite the details text. The copy constructor shares the three
 * lists with its source, so later changes to their contents show in both objects.
 */
package net.sf.torlevia.util;

import java.util.ArrayList;
import java.util.List;

public class API {

    protected String name;
    /**
     * Filled in spec order from lines that contain ':' and match none of the reserved keys; this
     * order is the order of the rendered signature and detail rows.
     */
    protected List<Arg> args = new ArrayList<Arg>();
    /**
     * Only set through the copy constructor or setParentApiArgs, which marks every entry as
     * required.
     */
    protected List<Arg> parentApiArgs = new ArrayList<Arg>();
    protected List<ReturnDetails> returnDetails = new ArrayList<ReturnDetails>();
    protected String details;
    /**
     * Header tokens such as "pro:" override these defaults. "?" marks an unknown version, and an
     * AI Assist value of "NA" or empty hides the AI badge on flowchart cards.
     */
    protected String proVersion = "?";
    protected String osVersion = "?";
    protected String starterVersion = "7.0.1";
    protected String desktopVersion = "7.0.0";
    protected String mobileVersion = "7.5.0";
    protected String sapVersion = "9.0.0";
    protected String aiAssistVersion = "NA";
    /**
     * Replaced by the header's "tech:" token unless its value is "all". Because the header is
     * parsed first, every Arg built later receives the final value.
     */
    protected String technologiesAvailable = "Browser | Windows | Java | Android | iOS | SAP";
    /**
     * These six flags are set together from an "apiType" line; the rest of the flags are changed
     * only through setters.
     */
    protected boolean isFetch = false;
    protected boolean isElAction = false;
    protected boolean isAccessor = false;
    protected boolean isRelation = false;
    protected boolean autoGenerate = true;
    protected boolean generateJAssert = false;
    protected boolean isAssertion = false;
    private String parentApiName = "";

    /**
     * Stays null when the spec has no tfcApi line. Only an explicit false hides the API from
     * flowchart output, so null counts as included.
     */
    protected Boolean isTfcApi;
    protected String tfcLabel = "";
    /**
     * When still blank after parsing, the constructor derives it from whether return details
     * exist.
     */
    protected String tfcStepType = "";

    /**
     * Used in getDetailsFromApiTag to rewrite this directory name in details text into the
     * flowcharts one.
     */
    private String classicDir = "sahi-apis";
    private String flowchartsDir = "flowcharts-actions";

    public API(String spec) {

        // Only the first "--" divides the spec, so details may contain further "--". For "_click;
        // pro:5.0\n el: target--Clicks it", the head is everything before "--" and details is
        // "Clicks it"; details is not trimmed.
        int dividerIx = spec.indexOf("--");
        String apiPart = spec;
        details = "";

        if (dividerIx != -1) {
            apiPart = spec.substring(0, dividerIx);
            details = spec.substring(dividerIx + "--".length());
        }
        String[] lines = apiPart.split("\n");

        boolean firstLine = true;
        Arg lastArg = null;
        for (String line : lines) {
            line = line.trim();
            // Blank lines are skipped only until the header is found. A blank line after it has no
            // ':' and is appended to the previous argument's details as an empty line.
            if (firstLine && line.equals("")) {
                continue;
            }
            if (firstLine) {
                // For "_click; pro:5.0; tech:Browser,Windows", name becomes "_click", proVersion
                // becomes "5.0" and the technologies become "Browser | Windows". Tokens with an
                // unknown prefix are ignored.
                String[] tokens = line.split(";");
                this.name = tokens[0].trim();

                for (int i = 1; i < tokens.length; i++) {
                    String t = tokens[i].trim();
                    if (t.startsWith("pro:")) {
                        proVersion = t.substring("pro:".length()).trim();
                    } else if (t.startsWith("os:")) {
                        osVersion = t.substring("os:".length()).trim();
                    } else if (t.startsWith("starter:")) {
                        starterVersion = t.substring("starter:".length()).trim();
                    } else if (t.startsWith("desktop:")) {
                        desktopVersion = t.substring("desktop:".length()).trim();
                    } else if (t.startsWith("mobile:")) {
                        mobileVersion = t.substring("mobile:".length()).trim();
                    } else if (t.startsWith("sap:")) {
                        sapVersion = t.substring("sap:".length()).trim();
                    } else if(t.startsWith("AI Assist:")) {
                        aiAssistVersion = t.substring("AI Assist:".length()).trim();
                    } else if(t.startsWith("tech:")) {
                        String techs = t.substring("tech:".length()).trim();
                        // Comma parts are joined with " | " without trimming, so spaces around
                        // commas stay in the result. A value with no comma is kept as written.
                        if (techs.indexOf(",") != -1) {
                            String[] techsArr = techs.split(",");
                            techs = "";
                            for (int j = 0; j < techsArr.length; j++) {
                                if(j != 0) {
                                    techs += " | ";
                                }
                                techs += techsArr[j];
                            }
                        }
                        if (!techs.equalsIgnoreCase("all"))
                            technologiesAvailable = techs;
                    }
                }
                firstLine = false;
            } else {
                // The checks run in order, so an argument line that begins with "return",
                // "apiType" or "tfc..." would be taken as that key instead.
                if (line.contains(":")) {
                    if (line.startsWith("return")) {
                        returnDetails.add(new ReturnDetails(line));
                    } else if (line.startsWith("apiType")) {
                        // The flags are found by substring search anywhere on the line, so
                        // "apiType: fetch, noGen" sets isFetch and turns off autoGenerate. A
                        // second apiType line overwrites all six flags.
                        isFetch = line.contains("fetch");
                        isElAction = line.contains("elAction");
                        isAccessor = line.contains("accessor");
                        isRelation = line.contains("relation");
                        autoGenerate = !line.contains("noGen");
                        generateJAssert = line.contains("jassert");
                    } else if (line.startsWith("tfcApi")) {
                        // The value after the prefix is compared without trimming. Only the exact
                        // text "tfcApi:true" gives true; any other value, including one with a
                        // space after the colon, gives false.
                        isTfcApi = "true".equals(line.substring("tfcApi:".length()));
                    } else if (line.startsWith("tfcLabel")) {
                        tfcLabel = line.substring("tfcLabel:".length()).trim();
                    } else if (line.startsWith("tfcStepType")) {
                        tfcStepType = line.substring("tfcStepType:".length()).trim();
                    } else {
                        lastArg = new Arg(line, technologiesAvailable);
                        args.add(lastArg);
                    }
                } else {
                    // A line without ':' continues the previous argument's details, joined by a
                    // newline. Such lines are dropped if no argument has been read yet.
                    if (lastArg != null) {
                        lastArg.setDetails(lastArg.getDetails() + "\n" + line);
                    }
                }
            }
        }
        // The default step type depends only on whether any return line was parsed: an API with
        // returns becomes "Assert,Store", and one without becomes "Action".
        if (Utils.isBlankOrNull(tfcStepType)) {
            if (returnDetails.size() > 0) {
                tfcStepType = "Assert,Store";
            } else {
                tfcStepType = "Action";
            }
        }
    }

    /**
     * Leaves name and details null, so they must be assigned before any rendering method reads
     * them.
     */
    public API() {
    }

    /**
     * The args, returnDetails and parentApiArgs lists are shared with the source, not copied, so
     * changes to either list show through both objects.
     */
    public API(API api) {
        // classicDir and flowchartsDir are not copied; they keep their field defaults.
        this.name = api.name;
        this.args = api.args;
        this.returnDetails = api.returnDetails;
        this.details = api.details;

        this.proVersion = api.proVersion;
        this.osVersion = api.osVersion;
        this.starterVersion = api.starterVersion;
        this.desktopVersion = api.desktopVersion;;
        this.mobileVersion = api.mobileVersion;
        this.sapVersion = api.sapVersion;
        this.aiAssistVersion = api.aiAssistVersion;
        this.technologiesAvailable = api.technologiesAvailable;

        this.isFetch = api.isFetch;
        this.isElAction = api.isElAction;
        this.isAccessor = api.isAccessor;
        this.isRelation = api.isRelation;
        this.autoGenerate = api.autoGenerate;
        this.generateJAssert = api.generateJAssert;
        this.isAssertion = api.isAssertion;
        this.parentApiName = api.parentApiName;
        this.parentApiArgs = api.parentApiArgs;

        this.isTfcApi = api.isTfcApi;
        this.tfcLabel = api.tfcLabel;;
        this.tfcStepType = api.tfcStepType;

    }

    public String getName() {
        return name;
    }

    public String getTechnologiesAvailable() {
        return technologiesAvailable;
    }

    public void setName(String name) { this.name=name; }
    public boolean isFetch() {
        return isFetch;
    }
    public void setIsFetch(boolean isFetch) { this.isFetch = isFetch; }

    public boolean isElAction() {
        return isElAction;
    }

    public void setIsElAction(boolean isElAction) {
        this.isElAction = isElAction;
    }

    public boolean isAccessor() { return isAccessor; }

    public boolean isRelation() {
        return isRelation;
    }

    public boolean isAutoGenerate() {
        return autoGenerate;
    }

    public boolean generateJAssert() {
        return generateJAssert;
    }
    public void setGenerateJAssert(boolean generateJAssert) { this.generateJAssert = generateJAssert; }

    public void setParentApiName(String parentApiName) {
        this.parentApiName = parentApiName;
    }

    public String getParentApiName() {
        return parentApiName;
    }

    public boolean isAssertion() { return isAssertion; }
    public void setIsAssertion(boolean isAssertion) {
        this.isAssertion = isAssertion;
    }
    /**
     * May return null when no tfcApi line was parsed, which the renderers treat as included.
     */
    public Boolean isTfcApi() { return isTfcApi; }
    public void setIsTfcApi(boolean isTfcApi) { this.isTfcApi = isTfcApi; }

    public String toString(String template, String argTemplate, String apiReturnTemplate, HTMLDecorator decorator, String fileName, String flowchartsActionsTemplate) {
        if(flowchartsActionsTemplate != null && !flowchartsActionsTemplate.isEmpty() && flowchartsActionsTemplate.contains("@flowchartActionDetails@")) {
            if(fileName.equals("relation-apis.html") || (fileName.contains("accessor") && !fileName.equals("accessor-api-basics.html"))) {
                template = toStringForClassic(template, argTemplate, apiReturnTemplate, decorator, fileName);
            } else {
                template = toStringForFlowcharts(flowchartsActionsTemplate, argTemplate, apiReturnTemplate, decorator, fileName);
            }
        } else {
            template = toStringForClassic(template, argTemplate, apiReturnTemplate, decorator, fileName);
        }
        return template;
    }

    private String toStringForFlowcharts(String template, String argTemplate, String apiReturnTemplate, HTMLDecorator decorator, String fileName){
        // Returns "" to leave the card out for APIs marked tfcApi false, except _setPassword and
        // _assertSnapShot, and for APIs whose details carry a deprecation marker.
        if ( (isTfcApi != null && !isTfcApi)
                && !name.equals("_setPassword") && !name.equals("_assertSnapShot")
        ) {
            return "";
        }

        if (details.toLowerCase().contains("<danger>deprecated:")) {
            return "";
        }

        String actionName = getTFCLabelString();
        String detailsStr = getDetailsFromApiTag(decorator);

        template = template.replace("@label@", actionName)
                .replace("@flowchartActionDetails@", detailsStr)
                .replace("@argumentDetails@", getArgumentDetailsString(argTemplate, false));

        // Return rows are filtered for the flowchart target. If every return is classic-only, the
        // helper still returns its "null" row.
        if(returnDetails != null && !returnDetails.isEmpty()) {
            template = template.replace("@returnDetails@", getReturnDetailsString(apiReturnTemplate, false))
                    .replace("@hideReturnDetails@", "");
        } else {
            template = template.replace("@returnDetails@", "")
                    .replace("@hideReturnDetails@", "class=\"hidden-el\"");
        }

        // The [code] block appears on the card with its tags handled by the decorator. When there
        // is none, the whole block is hidden through a class attribute.
        String code = getRawScriptFromApiTag();
        if(!code.isEmpty()) {
            template = template.replace("@rawScript@", decorator.modifySquareTags(code, null))
                    .replace("@hideRawScript@", "");
        } else {
            template = template.replace("@rawScript@", "")
                    .replace("@hideRawScript@", "class=\"hidden-el\"");
        }

        // Each technology is tested by substring on the joined list. A missing one gets "
        // hidden-el" with a leading space, unlike the full class attribute used for the return and
        // raw-script blocks.
        if(technologiesAvailable.contains("Browser")) {
            template = template.replace("@hideBrowser@", "");
        } else {
            template = template.replace("@hideBrowser@", " hidden-el");
        }

        if(technologiesAvailable.contains("Windows")) {
            template = template.replace("@hideWindows@", "");
        } else {
            template = template.replace("@hideWindows@", " hidden-el");
        }

        if(technologiesAvailable.contains("Java")) {
            template = template.replace("@hideJava@", "");
        } else {
            template = template.replace("@hideJava@", " hidden-el");
        }

        if(technologiesAvailable.contains("Android")) {
            template = template.replace("@hideAndroid@", "");
        } else {
            template = template.replace("@hideAndroid@", " hidden-el");
        }

        if(technologiesAvailable.contains("iOS")) {
            template = template.replace("@hideIOS@", "");
        } else {
            template = template.replace("@hideIOS@", " hidden-el");
        }

        if(technologiesAvailable.contains("SAP")) {
            template = template.replace("@hideSAP@", "");
        } else {
            template = template.replace("@hideSAP@", " hidden-el");
        }

        if(!aiAssistVersion.isEmpty() && !aiAssistVersion.equals("NA")) {
            template = template.replace("@hideAiAssist@", "");
        } else {
            template = template.replace("@hideAiAssist@", " hidden-el");
        }

        // @name@ is replaced last, so any "@name@" text brought in by earlier substitutions is
        // also replaced.
        template = template.replace("@docsPage@", fileName)
                .replace("@name@", name);

        return template;
    }

    private String toStringForClassic(String template, String argTemplate, String apiReturnTemplate, HTMLDecorator decorator, String fileName) {
        // The details text goes through the decorator in full, [code] blocks included, unlike the
        // card, which splits code from prose.
        template = template.replace("@name@",name)
                .replace("@proVersion@",proVersion)
                .replace("@desktopVersion@", desktopVersion)
                .replace("@mobileVersion@", mobileVersion)
                .replace("@sapVersion@", sapVersion)
                .replace("@aiAssistVersion@", aiAssistVersion)
                .replace("@technologies_available@", technologiesAvailable)
                .replace("@arguments@",getArgumentString(argTemplate))
                .replace("@argumentDetails@",getArgumentDetailsString(argTemplate))
                .replace("@returnDetails@",getReturnDetailsString(apiReturnTemplate, true))
                .replace("@details@", decorator.modifySquareTags(details, null));

        // The flowchart link is filled only in templates that have @docsPage@. Its folder is
        // "flowcharts-actions" except for _setAccessorIgnoreCase, which points to "ui-elements".
        if(template.contains("@docsPage@")) {
            String docsFolder = "flowcharts-actions";
            if(name.equals("_setAccessorIgnoreCase")) {
                docsFolder = "ui-elements";
            }
            template = template.replace("@docsPage@", fileName)
                    .replace("@docsFolder@", docsFolder)
                    .replace("@label@", getTFCLabelString());
        }

        // && binds tighter than ||, so the _setPassword and _assertSnapShot exceptions qualify
        // only the tfcApi-false clause. The link is hidden on the listed pages, for non-TFC APIs
        // and for deprecated APIs.
        if ((fileName.contains("accessor") && !fileName.equals("accessor-api-basics.html")) || fileName.equals("relation-apis.html")
                || fileName.equals("assertions.html")
                || fileName.equals("database-apis.html") || fileName.equals("data-drive-apis.html")
                || fileName.equals("rest-apis.html") || fileName.equals("flex-apis.html")
                || (isTfcApi != null && !isTfcApi)
                && !name.equals("_setPassword") && !name.equals("_assertSnapShot")
                || details.toLowerCase().contains("<danger>deprecated:")){
            template = template.replace("@hideFlowchartsAPILink@", "hidden-el");
        } else {
            template = template.replace("@hideFlowchartsAPILink@", "");
        }

        return template;
    }

    protected String getArgumentString(String argTemplate) {
        return getArgumentString(argTemplate, true);
    }

    /**
     * Each optional argument opens a bracket and all brackets close at the end, so they nest. For
     * a, optional b and optional c this gives "a[, b[, c]]". Skipped arguments do not count toward
     * the comma logic.
     */
    protected String getArgumentString(String argTemplate, boolean forClassic) {
        StringBuilder sb = new StringBuilder();
        int optionalCount = 0;
        int shown = 0;
        for (int i = 0; i < args.size(); i++) {
            Arg arg = args.get(i);
            if((forClassic && arg.isFlowchartOnly()) || (!forClassic && arg.isClassicOnly())) {
                continue;
            }
            if (arg.isOptional()) {
                sb.append("[");
                optionalCount++;
            }
            if (shown++ != 0)
                sb.append(", ");
            sb.append(arg.getName());
        }
        for (int i = 0; i < optionalCount; i++) {
            sb.append("]");
        }
        return sb.toString();
    }

    protected String getArgumentDetailsString(String argTemplate) {
        return getArgumentDetailsString(argTemplate, true);
    }

    /**
     * The classic target skips flowchart-only arguments and the flowchart target skips
     * classic-only ones. If nothing is left, a single "None" row is returned.
     */
    protected String getArgumentDetailsString(String argTemplate, boolean forClassic) {
        StringBuilder sb = new StringBuilder();
        for (Arg arg : args) {
            if((forClassic && arg.isFlowchartOnly()) || (!forClassic && arg.isClassicOnly())) {
                continue;
            }
            sb.append(arg.toString(argTemplate));
        }
        if (sb.length() == 0)
            return "<tr><td>None</td></tr>";
        return sb.toString();
    }

    private String getReturnDetailsString(String returnTemplate) {
        return getReturnDetailsString(returnTemplate, true);
    }

    /**
     * Uses the same target filter as the argument rows. An empty result becomes a single "null"
     * row.
     */
    private String getReturnDetailsString(String returnTemplate, boolean forClassic) {
        StringBuilder sb = new StringBuilder();
        for (ReturnDetails ret : returnDetails) {
            if((forClassic && ret.isFlowchartOnly()) || (!forClassic && ret.isClassicOnly())) {
                continue;
            }
            sb.append(ret.toString(returnTemplate));
        }
        if (sb.length() == 0)
            return "<tr><td>null</td></tr>";
        return sb.toString();
    }

    public List<ReturnDetails> getReturnDetails() {
        return returnDetails;
    }

    /**
     * Replaces the list with a new one-element list, so copies that shared the old list keep the
     * old entries.
     */
    public void setReturnDetails(ReturnDetails returnDetails) {
        ArrayList<ReturnDetails> returnDetailsList = new ArrayList<>();
        returnDetailsList.add(returnDetails);
        this.returnDetails = returnDetailsList;
    }

    public List<Arg> getArgs() {
        return args;
    }

    public void setArgs(List<Arg> argCombo) {
        this.args = argCombo;
    }

    public List<Arg> getParentApiArgs() { return parentApiArgs; }

    /**
     * The passed Arg objects themselves are changed, so any other list holding them also sees them
     * as required.
     */
    public void setParentApiArgs(List<Arg> parentApiArgsCombo) {
        for (Arg arg: parentApiArgsCombo) {
            arg.setIsOptional(false);
        }
        this.parentApiArgs = parentApiArgsCombo;
    }

    /**
     * Builds the JSON record from the label, the flattened details, the quoted step types, and the
     * parameter and return arrays.
     */
    public String toJsonString(String template, String apiParametersDetailsTemplate, String apiParamTemplate, String apiReturnDetailsTemplate, String apiReturnTemplate, String apiParamSubTypeTemplate, HTMLDecorator decorator) {
        return template.replace("@name@",name).replace("@label@", getTFCLabelString()).
                replace("@details@", getFlowchartActionDetailsString(decorator)).
                replace("@stepType@", getTFCStepTypeString(tfcStepType)).replace("@parametersDetails@", getParameterDetailsJsonString(apiParametersDetailsTemplate, apiParamTemplate, apiParamSubTypeTemplate, decorator)).
                replace("@returnDetails@", getReturnDetailsJsonString(apiReturnDetailsTemplate, apiReturnTemplate, apiParamSubTypeTemplate));
    }

    /**
     * An explicit tfcLabel wins. Otherwise "_assertEqual" becomes "AssertEqual" and then "Assert
     * Equal". Spaces go only at lowercase-to-uppercase boundaries, so "_getXMLValue" gives "Get
     * XMLValue". The name needs at least one character after any leading underscore.
     */
    protected String getTFCLabelString() {
        if(!Utils.isBlankOrNull(tfcLabel)) {
            return tfcLabel;
        }
        String label = this.name;
        //cut _ if api starts with
        if (label.startsWith("_")) {
            label = label.substring(1);
        }
        //Capitalize first letter
        label = label.substring(0, 1).toUpperCase() + label.substring(1);

        return label.replaceAll("([a-z])([A-Z])", "$1 $2");
    }

    /**
     * Keeps only the text before the first "<img", removes CR, LF and tab characters, and turns
     * quotes and backslashes into HTML entities so the text can sit inside a quoted JSON string.
     */
    private String getFlowchartActionDetailsString(HTMLDecorator decorator) {
        String detailsStr = getDetailsFromApiTag(decorator);
        int imgIndex = detailsStr.indexOf("<img");
        if(imgIndex != -1) {
            detailsStr = detailsStr.substring(0, imgIndex);
        }
        detailsStr = detailsStr.trim();

        return detailsStr.replaceAll("\r", "")
                .replaceAll("\n", "")
                .replaceAll("\t", "")
                .replaceAll("'", "&apos;")
                .replaceAll("\"", "&quot;")
                .replace("\\", "&Backslash;");
    }

    /**
     * Uses only the prose before the first [code]. Every occurrence of the API name is replaced by
     * its label as plain text, so "_click" inside "_clickAll" also becomes "Click".
     */
    private String getDetailsFromApiTag(HTMLDecorator decorator) {
        String detailsStr = details;
        int index = details.indexOf("[code]");
        if(index != -1) {
            detailsStr = detailsStr.substring(0, index);
        }
        detailsStr = detailsStr.trim();

        String actionName = getTFCLabelString();

        detailsStr = decorator.docifyFile(detailsStr, null);
        detailsStr = detailsStr.replace(name, actionName);
        detailsStr = detailsStr.replace(classicDir, flowchartsDir);

        detailsStr =  detailsStr.replace("This API", "This action");
        detailsStr =  detailsStr.replace("this API", "this action");

        return detailsStr;
    }

    /**
     * The result includes both the [code] and [/code] tags. It is "" when details has no [code].
     */
    private String getRawScriptFromApiTag() {
        int startIndex = details.indexOf("[code]");
        int endIndex = details.indexOf("[/code]", startIndex) + "[/code]".length();
        String code = "";
        if(startIndex != -1) {
            code = details.substring(startIndex, endIndex);
        }
        return code;
    }

    /**
     * Turns "Assert,Store" into "Assert","Store" with each part quoted, for use as JSON array
     * items. A blank input gives "".
     */
    protected String getTFCStepTypeString(String s) {
        if (Utils.isBlankOrNull(s)){
            return "";
        }
        return "\""+s.replaceAll(",","\",\"")+"\"";
    }

    /**
     * Includes every argument with no classic or flowchart filter. It returns "" when there are
     * none, so the enclosing parameters block is left out.
     */
    protected String getParameterDetailsJsonString(String apiParametersDetailsTemplate, String argTemplate, String apiParamSubTypeTemplate, HTMLDecorator decorator) {
        StringBuilder sb = new StringBuilder();

        for (Arg arg : args) {
            sb.append(arg.toJsonString(argTemplate, apiParamSubTypeTemplate, decorator));
        }

        if (sb.length() > 0) {
            return apiParametersDetailsTemplate.replace("@paramArr@", sb.toString());
        } else {
            return "";
        }
    }

    /**
     * Includes every return entry unfiltered, and returns "" when there are none, so the returns
     * block is left out.
     */
    protected String getReturnDetailsJsonString(String apiReturnDetailsTemplate, String returnTemplate, String apiParamSubTypeTemplate) {
        StringBuilder sb = new StringBuilder();

        for (ReturnDetails ret : returnDetails) {
            sb.append(ret.toJsonString(returnTemplate, apiParamSubTypeTemplate));
        }

        if (sb.length() > 0) {
            return apiReturnDetailsTemplate.replace("@returnArr@", sb.toString());
        } else {
            return "";
        }
    }

}
