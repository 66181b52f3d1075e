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

    /**
     * Parses "x,type[,cl|fc][#subType]:details". For example, "r,int,cl#x:Count" gives the type
     * for "int", classic-only, the subtype for "x" and details "Count". A line with no colon, or
     * with fewer than two comma fields before it, throws.
     */
    public ReturnDetails(String line) {
        line = line.trim();
        int ix = line.indexOf(":");
        String leftPart = line.substring(0, ix);
        String firstPart, secondPart;
        int ix2 = leftPart.indexOf("#");
        if (ix2 == -1){
            firstPart = leftPart;
            secondPart = "";
        }
        else {
            firstPart = leftPart.substring(0, ix2);
            secondPart = leftPart.substring(ix2 + 1);
        }

        this.details = line.substring(ix + 1);
        String[] split = firstPart.split(",");
        String string = split[1];
        this.type = HTMLDecorator.getJsType(string);
        if (split.length > 2) {
            string = split[2];
            // Only "cl" or "fc" in the third field sets a flag, and at most one of the two is set.
            if (string.equals("cl") && !isFlowchartOnly) {
                this.isClassicOnly = true;
            } else if (string.equals("fc") && !this.isClassicOnly) {
                this.isFlowchartOnly = true;
            }
        }
        // Without "#", an empty string is passed to getJsSubType.
        String[] splitST = secondPart.split(",");
        String stringST = splitST[0];
        this.subType = HTMLDecorator.getJsSubType(stringST);

    }

    public String toString(String returnTemplate) {
        return returnTemplate
                .replace("@type@", type)
                .replace("@details@", HTMLDecorator.newlineToBR(details))
                .replace("Returns ", "");
    }
    public String toJsonString(String returnTemplate, String apiParamSubTypeTemplate) {
        // The subtype template is inserted only when a subtype exists; otherwise @subType@ is
        // replaced with nothing.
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
