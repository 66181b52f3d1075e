/*
 * Parses one line describing a return value into a type, an optional sub-type, a classic-only or
 * flowchart-only flag and free-text details, then fills caller-supplied templates with them. The
 * expected shape is "x,type[,cl|fc][#subType,...]:details"; for example "r,string,cl#a,b:Some
 * text" gives the type mapped from "string", classicOnly true, the sub-type mapped from "a" and
 * the details "Some text". HTMLDecorator maps the type and sub-type strings.
 */
package net.sf.torlevia.util;

public class ReturnDetails {
    private String type = "string";
    private String subType = "";
    private String details;
    private boolean isClassicOnly = false;
    private boolean isFlowchartOnly = false;

    public String getType() {
        return type;
    }

    public String getSubType() {
        return subType;
    }

    public boolean isClassicOnly() {
        return isClassicOnly;
    }

    public void setClassicOnly(boolean classicOnly) {
        isClassicOnly = classicOnly;
    }

    public boolean isFlowchartOnly() {
        return isFlowchartOnly;
    }

    public void setFlowchartOnly(boolean flowchartOnly) {
        isFlowchartOnly = flowchartOnly;
    }

    public ReturnDetails(String line) {
        line = line.trim();
        // The line must contain a colon, or indexOf returns -1 and substring throws; only the
        // first colon splits, so the details may contain colons.
        int ix = line.indexOf(":");
        String leftPart = line.substring(0, ix);
        String firstPart, secondPart;
        int hashIx = leftPart.indexOf("#");
        if (hashIx == -1){
            firstPart = leftPart;
            secondPart = "";
        }
        else {
            firstPart = leftPart.substring(0, hashIx);
            secondPart = leftPart.substring(hashIx + 1);
        }

        this.details = line.substring(ix + 1);
        String[] split = firstPart.split(",");
        // At least two comma fields are needed before '#' or ':', otherwise split[1] throws.
        String field = split[1];
        this.type = HTMLDecorator.getJsType(field);
        if (split.length > 2) {
            field = split[2];
            if (field.equals("cl") && !isFlowchartOnly) {
                this.isClassicOnly = true;
            } else if (field.equals("fc") && !this.isClassicOnly) {
                this.isFlowchartOnly = true;
            }
        }
        String[] splitST = secondPart.split(",");
        // Only the first comma field after '#' is used; with no '#', secondPart is "" and
        // getJsSubType receives "".
        this.subType = HTMLDecorator.getJsSubType(splitST[0]);

    }

    public String toString(String returnTemplate) {
        return returnTemplate
                .replace("@type@", type)
                .replace("@details@", HTMLDecorator.newlineToBR(details))
                .replace("Returns ", "");
    }
    public String toJsonString(String returnTemplate, String apiParamSubTypeTemplate) {
        // The sub-type placeholder gets the sub-type template only when a sub-type exists;
        // otherwise it is replaced by an empty string.
        String subTypeJson = (!Utils.isBlankOrNull(subType)) ? apiParamSubTypeTemplate.replace("@subType@", subType) : "";
        return returnTemplate
                .replace("@type@", type)
                .replace("@subType@", subTypeJson)
                .replace("@details@", HTMLDecorator.newlineToBR(details))
                .replace("Returns ", "");
    }

    public boolean isVoid() {
        return "void".equals(type);
    }

    public String toString() {
        return type;
    }

    public String getDetails() {
        return details;
    }


}
