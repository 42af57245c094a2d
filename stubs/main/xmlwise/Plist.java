/*
 * Stand-in for the xmlwise library's Plist: toPlist hands the data (a Map, as FacebookManager
 * gives it) on to dd-plist and returns its XML property list text.
 */
package xmlwise;

import com.dd.plist.NSObject;

public class Plist
{
	public static String toPlist(Object data)
	{
		return NSObject.fromJavaObject(data).toXMLPropertyList();
	}
}
