/*
 * A mutable holder whose fields start as empty strings and an empty list; setList_item puts an
 * empty list in place of null. ConfigModels fills the name and value.
 */
package com.welnorel.wearcam.wasp.models;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * One camera setting: its name, its current value and the options the camera offers.
 */
public class PrencesMode implements Serializable {
	public String def_str = "";
	public String def_str_value = "";
	public List<String> list_item = new ArrayList<String>();

	public String getDef_str_value() {
		return def_str_value;
	}

	public List<String> getList_item() {
		return list_item;
	}

	public void setList_item(List<String> list_item) {
		this.list_item = list_item == null ? new ArrayList<String>() : list_item;
	}
}
