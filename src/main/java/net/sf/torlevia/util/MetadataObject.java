package net.sf.torlevia.util;

import net.sf.torlevia.playback.ApplicationType;

/**
 * One element entry of the editor metadata, as RhinoJS.loadMetadata reads it from JSON.
 */
public class MetadataObject {
	private final String name;
	private final String className;
	private final String tag;
	private final String[] attributes;
	private final String action;
	private final String value;
	private final String type;
	private final ApplicationType applicationType;
	private final String itemCount;
	private final String matchWith;
	private final String selectedIndex;
	private final String selectedValue;
	private final String selectAction;
	private final String[] since;
	private final String assertType;

	public MetadataObject(String name, String className, String tag, String[] attributes, String action, String value,
			String type, ApplicationType applicationType, String itemCount, String matchWith, String selectedIndex,
			String selectedValue, String selectAction, String[] since, String assertType) {
		this.name = name;
		this.className = className;
		this.tag = tag;
		this.attributes = attributes;
		this.action = action;
		this.value = value;
		this.type = type;
		this.applicationType = applicationType;
		this.itemCount = itemCount;
		this.matchWith = matchWith;
		this.selectedIndex = selectedIndex;
		this.selectedValue = selectedValue;
		this.selectAction = selectAction;
		this.since = since;
		this.assertType = assertType;
	}

	public String getName() {
		return name;
	}

	public String getClassName() {
		return className;
	}

	public String getTag() {
		return tag;
	}

	public String[] getAttributes() {
		return attributes;
	}

	public String getAction() {
		return action;
	}

	public String getValue() {
		return value;
	}

	public ApplicationType getApplicationType() {
		return applicationType;
	}

	public String getItemCount() {
		return itemCount;
	}

	public String[] getSince() {
		return since;
	}
}
