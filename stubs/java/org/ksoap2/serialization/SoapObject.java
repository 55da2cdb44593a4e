// Stand-in for the ksoap2 library, written from the app's callers.
package org.ksoap2.serialization;

import java.util.ArrayList;
import java.util.List;

/**
 * A named, ordered list of properties. As a request it is the operation element and its
 * parameters. In a response it is an element with children, or an empty element (then named
 * anyType, so that toString() is "anyType{}").
 */
public class SoapObject {
	final String namespace;
	final String name;
	private final List<PropertyInfo> properties = new ArrayList<PropertyInfo>();

	public SoapObject(String namespace, String name) {
		this.namespace = namespace;
		this.name = name;
	}

	public void addProperty(String name, Object value) {
		PropertyInfo info = new PropertyInfo();
		info.name = name;
		info.value = value;
		properties.add(info);
	}

	public void addProperty(PropertyInfo info) {
		properties.add(info);
	}

	public int getPropertyCount() {
		return properties.size();
	}

	PropertyInfo getPropertyInfo(int index) {
		return properties.get(index);
	}

	public Object getProperty(int index) {
		return properties.get(index).value;
	}

	/** The first property of that name. Throws when there is none. */
	public Object getProperty(String name) {
		PropertyInfo info = find(name);
		if (info == null) {
			throw new RuntimeException("No property named " + name);
		}
		return info.value;
	}

	public boolean hasProperty(String name) {
		return find(name) != null;
	}

	public String getPropertyAsString(int index) {
		return getProperty(index).toString();
	}

	/** The property's text, or defaultValue when there is no such property or it is null. */
	public String getPropertySafelyAsString(String name, String defaultValue) {
		PropertyInfo info = find(name);
		if (info == null || info.value == null) {
			return defaultValue;
		}
		return info.value.toString();
	}

	private PropertyInfo find(String name) {
		for (PropertyInfo info : properties) {
			if (name.equals(info.name)) {
				return info;
			}
		}
		return null;
	}

	/** Name{prop=value; prop2=value2; } */
	@Override
	public String toString() {
		StringBuilder text = new StringBuilder(name).append('{');
		for (PropertyInfo info : properties) {
			text.append(info.name).append('=').append(info.value).append("; ");
		}
		return text.append('}').toString();
	}
}
