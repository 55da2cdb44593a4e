// Stand-in for the ksoap2 library, written from the app's callers.
package org.ksoap2.serialization;

/**
 * One named property of a SoapObject. On the wire it is an element called name, holding value.
 * The type is recorded but does not change what is written.
 */
public class PropertyInfo {
	public static final Class<Integer> INTEGER_CLASS = Integer.class;

	public String name;
	public Object type;
	Object value;

	public void setName(String name) {
		this.name = name;
	}

	public void setValue(Object value) {
		this.value = value;
	}

	public void setType(Object type) {
		this.type = type;
	}
}
