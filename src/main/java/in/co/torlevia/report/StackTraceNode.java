/*
 * Builds a tree of call-path nodes from report lines and writes it out as nested JSON. Callers
 * start from a root made with the public constructor, then call addAndGetNode or addAndGetNodeTFC
 * on a node to find or create a child. A repeated key raises the child's occurrence count instead
 * of adding a duplicate. newNode works out each node's label and line number from the line's debug
 * info, and toJSON(int,int) writes the whole subtree, adding the depth and height figures on the
 * root.
 */
package in.co.torlevia.report;

import java.util.ArrayList;
import java.util.List;

import net.sf.torlevia.util.Utils;

class StackTraceNode {
  private String label;
  private int occurrence = 1; // a node is only created on its first occurrence
  private String debugInfo;
  private int lineNumber;
  private boolean isRoot;
  /**
   * Set by addChildren to the parent's depth plus one, so the root stays at 0 and its direct
   * children get 1.
   */
  private int depthLevel = 0;
  /**
   * rootDepth and rootHeight are only assigned by toJSON(int,int) and only written to JSON for a
   * root node.
   */
  private int rootDepth = 0;
  private int rootHeight = 1;
  private List<StackTraceNode> children = new ArrayList<StackTraceNode>();
  private static String positiveValidations = "Positive Validations";
  private static String negativevalidations = "Negative Validations";
  private static String normalPath = "Normal Path";

  private StackTraceNode(String label,String debugInfo){
	  this(label,debugInfo,false);
  }
  
  public StackTraceNode(String label,String debugInfo,boolean isRoot){
	  
	  // Gives -1 when the debug info has no "&n=" marker.
	  int n = getLineNumber(debugInfo);
	  this.label = label;
	  this.debugInfo = debugInfo;
	  this.lineNumber = n;
	  this.isRoot = isRoot;
	  this.depthLevel = 0;
  }
  
  
  public int getDepthLevel(){
	  return depthLevel;
  }
  public int getLineNumber(){
	  return lineNumber;
  }
  public void setLabel(String label){
	  this.label = label;
  }
  
  public void setOccurrence(int occurrence){
	  this.occurrence = occurrence;
  }
  
  public int getOccurrence(){
	  return this.occurrence;
  }
  
  public void setLineNumber(int n){
  	lineNumber = n;
    }
  
  /**
   * For "a/Foo.sah&n=12&x=1" this returns 12, and without a trailing "&" it parses the rest of the
   * string. Text that is not an integer makes Integer.parseInt throw, so the constructor fails
   * too.
   */
  private int getLineNumber(String debugInfo){
	  String debugPart;
	  int lIndex; // index of the next & after the line number
	  int sIndexOf = debugInfo.lastIndexOf("&n=");
	  if(sIndexOf == -1) return -1;
	  debugPart = debugInfo.substring(sIndexOf+3);
	  lIndex = debugPart.indexOf("&");
	  if(lIndex == -1)
		  return Integer.parseInt(debugPart.substring(0));
	  else
		  return Integer.parseInt(debugPart.substring(0, lIndex));
  }
  
  public StackTraceNode addAndGetNode(String steLine) {

	  // An explicit file name is used only when the line splits into exactly two tokens. With any
	  // other count, newNode derives the label from the debug info.
	  String[] ste = steLine.split(" "); // getDebugInfo, getFileName
      String debugInfo = newNode(ste).debugInfo; // unique key, decoded as the nodes store it
      for (int i = 0; i < children.size(); i++) {
    	StackTraceNode node = children.get(i);
        // Children are matched on debug info alone, and the first match wins.
        if (node.debugInfo.equals(debugInfo)) {
          node.occurrence ++;
          return node;
        } 
      }
      
      StackTraceNode node = newNode(ste);
      addChildren(node);
      return node;
    }
  
  /**
   * "x.sah&n=12 click" gives {"x.sah&n=12", "click"}. The path keeps the digits after "&n=", and
   * any trimmed remainder becomes the action.
   */
  private static String[] splitPathAndAction(String input) {
	  int nIndex = input.indexOf("&n=");
      if (nIndex == -1) {
          return new String[] { input.trim() };
      }

      int numberStart = nIndex + 3;
      int numberEnd = numberStart;

      // Read digits after &n=
      while (numberEnd < input.length() && Character.isDigit(input.charAt(numberEnd))) {
          numberEnd++;
      }

      String pathPart = input.substring(0, numberEnd).trim();
      String actionPart = "";

      if (numberEnd < input.length()) {
          actionPart = input.substring(numberEnd).trim();
      }

      // A flowchart path with no action collapses to one of three fixed group labels. These have
      // no "&n=", so the node's line number is -1 and all such lines share one node per group.
      if (Utils.isBlankOrNull(actionPart)) {
    	  if (pathPart.indexOf(".flowcharts.sah") != -1) {
    		    
      		if (pathPart.indexOf(ReportHelper.validationsPositive) != -1) {
      			
      			pathPart = positiveValidations;
      			
			} else if(pathPart.indexOf(ReportHelper.validationsNegative) != -1){
				
				pathPart = negativevalidations;
				
			} else {
				pathPart = normalPath;
			}
      		
      		
 		   }
          return new String[] { pathPart };
      }

      return new String[] { pathPart, actionPart };
  }
  
  public StackTraceNode addAndGetNodeTFC(String steLine, String label,String stepNumber) {

	  String[] ste = splitPathAndAction(steLine);
      String debugInfo = newNode(ste).debugInfo; // unique key, decoded as the nodes store it
      // A blank label leaves a new node its file-name label, so that is the one to match.
      String nodeLabel = Utils.isBlankOrNull(label) ? newNode(ste).label : label;
      for (int i = 0; i < children.size(); i++) {
    	StackTraceNode node = children.get(i);
        // Both debug info and label must match here, so the same path under different labels gives
        // separate children.
        if (node.debugInfo.equals(debugInfo) && node.label.equals(nodeLabel)) {
          node.occurrence ++;
          return node;
        } 
      }
      StackTraceNode node = newNode(ste);
      // update the info
      if(!Utils.isBlankOrNull(label)){
      node.setLabel(label);
      }
      // The step number overrides the parsed line number only on newly created nodes. A
      // non-integer value throws.
      if(!Utils.isBlankOrNull(stepNumber)){
    	  int number = Integer.parseInt(stepNumber);
      	node.setLineNumber(number);
      }
      addChildren(node);
      return node;
    }

  private StackTraceNode newNode(String[] ste) {
      String debugInfo = ste[0].trim(); 
      // From splitPathAndAction, a second element is the action, which then becomes the label.
      String fn = ste.length == 2 ? ste[1].trim() : "";
      if("".equals(fn)){
	      debugInfo = Utils.decode(debugInfo); // debuginfo may be encoded
	      // For "dir/Foo.sah&n=3" the index is 4, so the label becomes "Foo.sah". If there is no
	      // "/", a backslash is tried instead.
	      int sIndex = debugInfo.lastIndexOf("/") + 1;
	      if(sIndex == 0){
	    	  sIndex = debugInfo.lastIndexOf("\\")+1; 
	      }
	      if(sIndex == -1){
	    	  sIndex = 0;
	      }
	      if(debugInfo.indexOf("&") == -1)
	    	  fn = debugInfo.substring(sIndex);
	      else      
	          fn = debugInfo.substring(sIndex, debugInfo.indexOf("&"));
      }
      return new StackTraceNode(fn,debugInfo);
  }
  private void addChildren(StackTraceNode node){
	  children.add(node);
	  node.depthLevel = depthLevel + 1;
  }
  private String toJSON(StackTraceNode node){
	  StringBuilder sb = new StringBuilder();
	  sb.append("{");
	  sb.append("\"name\":" + Utils.quoted(node.label)+",");
	  sb.append("\"depthLevel\":" + node.depthLevel+ ",");
	  if(node.isRoot){
	  sb.append("\"isRoot\":" + node.isRoot+ ",");
	  sb.append("\"rootDepth\":" + node.rootDepth+ ",");
	  sb.append("\"rootHeight\":" + node.rootHeight+ ",");
	  }
	  sb.append("\"occurrence\":" + node.occurrence+ ",");
	  sb.append("\"debugInfo\":" + Utils.quoted(node.debugInfo) + ",");
	  sb.append("\"lineNumber\":" + node.lineNumber);
	  if (node.children.size() > 0) {
	        sb.append(",\"children\":[");
	        for (int i = 0; i < node.children.size(); i++) {
	          StackTraceNode child = node.children.get(i);
	          sb.append(toJSON(child));
	          if (i != node.children.size() - 1) sb.append(",");
	        }
	        sb.append("]");
	      }
	  sb.append("}");
	  return sb.toString();
  }
  
  /**
   * The root object is wrapped in a one-element JSON array. Recursion depth follows tree depth.
   */
  public String toJSON(int maxDepth, int maxHeight) {
	  this.rootDepth = maxDepth;
	  this.rootHeight = maxHeight;
	  	return "[" + toJSON(this) + "]";
	  }
  
  
  
  
  
  
}
