// Stand-in for the ksoap2 library, written from the app's callers.
package org.ksoap2.serialization;

import java.util.Hashtable;

/**
 * An object that lists its fields by index.
 */
public interface KvmSerializable {
	Object getProperty(int index);

	int getPropertyCount();

	void getPropertyInfo(int index, Hashtable properties, PropertyInfo info);

	void setProperty(int index, Object value);
}
