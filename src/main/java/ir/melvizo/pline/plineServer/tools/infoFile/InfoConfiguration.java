/*
 * Collects the ordered entries, includes and template names for one configuration block, along
 * with a description and a banner flag. Every addElement variant turns a Boolean value into "yes"
 * or "no", wraps the value in an ElementObject and appends it to elements. Entries therefore keep
 * the order of the calls. Templates form a list, and getTemplate reads its first entry.
 */
package ir.melvizo.pline.plineServer.tools.infoFile;

import ir.melvizo.pline.enums.AssignMark;

import java.util.ArrayList;
import java.util.List;

import lombok.Data;

@Data
public class InfoConfiguration {
	/**
	 * Kept as a list so addTemplate can stack names, while setTemplate and getTemplate work with
	 * the first one only.
	 */
	private List<String> templates = new ArrayList<>();
	private final String context;
	/**
	 * Both constructors set this, so the add methods never meet a null list.
	 */
	private List<ElementObject> elements;
	private boolean banner = false;
	private String description = "";

	public void addElement(String key, Object value) {
		ElementObject e;
		if (value instanceof Boolean) {
			// The Boolean is stored as text: addElement("nat", true) stores "yes" and false stores
			// "no".
			e = new ElementObject(key, (boolean) value ? "yes" : "no");
		} else {
			e = new ElementObject(key, value);
		}
		elements.add(e);
	}
	public void addElement(String key, Object value,String description) {
		ElementObject e;
		if (value instanceof Boolean) {
			e = new ElementObject(key, (boolean) value ? "yes" : "no");
		} else {
			e = new ElementObject(key, value);
		}
		e.setDescription(description);
		elements.add(e);
	}
	/**
	 * PriorityOperator maps to "=>", Equal maps to "=", and any other constant maps to the empty
	 * string. A null argument throws NullPointerException at the switch.
	 */
	private String getAssignMark(AssignMark assignMark) {
		String s;
		switch (assignMark) {
			case PriorityOperator:
				s = "=>";
				break;
			case Equal:
				s = "=";
				break;
			default:
				s = "";
				break;
		}
		return s;
	}
	public void addElement(String key, Object value , AssignMark assignMark) {
		ElementObject e;
		if (value instanceof Boolean) {
			e = new ElementObject(key, (boolean) value ? "yes" : "no" , getAssignMark(assignMark));
		} else {
			e = new ElementObject(key, value , getAssignMark(assignMark));
		}
		elements.add(e);
	}
	public void addElement(String key, Object value ,AssignMark assignMark, String description) {
		ElementObject e;
		if (value instanceof Boolean) {
			e = new ElementObject(key, (boolean) value ? "yes" : "no" , getAssignMark(assignMark));
		} else {
			e = new ElementObject(key, value , getAssignMark(assignMark));
		}
		e.setDescription(description);
		elements.add(e);
	}
	/**
	 * Uses the fixed key "include", so repeated calls add duplicate include entries.
	 */
	public void addInclude(Object value) {
		elements.add(new ElementObject("include", value));
	}

	/**
	 * Drops every earlier template, leaving exactly one.
	 */
	public void setTemplate(String template) {
		if(!templates.isEmpty()){
			templates.clear();
		}
		templates.add(template);
	}
	/**
	 * Returns the empty string, not null, when no template is set.
	 */
	public String getTemplate() {
		if(templates.isEmpty()){
			return "";
		}
		return templates.get(0);
	}
	/**
	 * Appends without clearing, so getTemplate keeps returning the first name added.
	 */
	public void addTemplate(String template) {
		templates.add(template);
	}
	public InfoConfiguration(String context){
		 this.context=context;
		 elements=new ArrayList<>();
	}
	/**
	 * Leaves context null.
	 */
	public InfoConfiguration(){
		context=null;
		elements=new ArrayList<>();
	}
}
